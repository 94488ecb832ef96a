/*
 * Defines a unique skill with two modes, charm and spatial camouflage, plus a passive guard that
 * blocks harmful effects while the skill is toggled. Learning the skill strips current harmful
 * effects and force-grants two extra skills, and onTick repeats that grant once for any instance
 * whose tag lacks the repair flag. Charm delegates to CharmSkill and compares the target's
 * ownership data before and after, so each newly controlled target is counted once in player data.
 * Camouflage state lives in the instance tag as an active flag plus ownership flags that record
 * which of concealment, invisibility and silence the skill applied itself, so clearing removes
 * only those.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.mushoku.effect.AntiRegenerationEffect;
import com.misaria.platform.compat.TensuraCompatibility;
import com.misaria.shared.persistence.MisariaPlayerData;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ManipulatorSkill extends Skill {

    /**
     * Mode indices; getModes reports two modes, and nextMode swaps between these.
     */
    private static final int CHARM_MODE = 0;
    private static final int CAMOUFLAGE_MODE = 1;
    /**
     * Keys in the skill instance tag; the three OWNS keys record which effects clearCamouflage may
     * undo.
     */
    private static final String CAMOUFLAGE_ACTIVE = "spatial_camouflage_active";
    private static final String CAMOUFLAGE_OWNS_INVISIBILITY = "spatial_camouflage_owns_invisibility";
    private static final String CAMOUFLAGE_OWNS_CONCEALMENT = "spatial_camouflage_owns_concealment";
    private static final String CAMOUFLAGE_OWNS_SILENCE = "spatial_camouflage_owns_silence";
    /**
     * Set once the extra skills have been granted, which stops onTick from granting them again.
     */
    private static final String INHERITANCE_REPAIRED = "manipulator_inheritance_repaired";

    public ManipulatorSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public int getMaxMastery() {
        return 100;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Effects are collected into a list before removal, so the active-effect collection is not
        // changed while it is being streamed.
        entity.getActiveEffects().stream()
                .filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                .map(MobEffectInstance::getEffect)
                .toList()
                .forEach(entity::removeEffect);
        // Grants happen only on the server and only for entities with manas storage; otherwise the
        // flag stays unset and onTick retries.
        if (!entity.level().isClientSide && entity instanceof StorageHolder holder) {
            Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
            announceInheritedExtras(entity, grantInheritedExtras(skills, entity));
            instance.getOrCreateTag().putBoolean(INHERITANCE_REPAIRED, true);
            instance.markDirty();
        }
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide && instance.getOrCreateTag().getBoolean(CAMOUFLAGE_ACTIVE)) {
            maintainCamouflage(instance, entity);
        }
        // Retries the grant for instances whose tag lacks the flag. The flag is written after the
        // first attempt even when forceGrantSkill granted nothing, so this branch runs once.
        if (!entity.level().isClientSide && !instance.getOrCreateTag().getBoolean(INHERITANCE_REPAIRED)
                && entity instanceof StorageHolder holder) {
            Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
            announceInheritedExtras(entity, grantInheritedExtras(skills, entity));
            instance.getOrCreateTag().putBoolean(INHERITANCE_REPAIRED, true);
            instance.markDirty();
        }
    }

    private static int grantInheritedExtras(Skills skills, LivingEntity entity) {
        // Counts how many of the two forceGrantSkill calls return true, giving a result from 0 to
        // 2.
        int granted = 0;
        if (DragonKingSkill.forceGrantSkill(skills, entity, (ManasSkill) ExtraSkills.LAW_MANIPULATION.get())) granted++;
        if (DragonKingSkill.forceGrantSkill(skills, entity, (ManasSkill) ExtraSkills.GRAVITY_MANIPULATION.get())) granted++;
        return granted;
    }

    private static void announceInheritedExtras(LivingEntity entity, int granted) {
        // No message is sent when nothing was granted or the entity is not a player.
        if (granted <= 0 || !(entity instanceof Player player)) return;
        player.sendSystemMessage(Component.translatable("message.misaria.manipulator.extras")
                .withStyle(ChatFormatting.AQUA));
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/unique/manipulator.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // reverse is ignored, because with two modes either direction lands on the other one.
        return mode == CHARM_MODE ? CAMOUFLAGE_MODE : CHARM_MODE;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == CHARM_MODE ? "manipulator.charm" : "manipulator.spatial_camouflage";
    }

    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source,
                                 Changeable<MobEffectInstance> effect) {
        // An untoggled skill lets every effect through. While toggled, anti-regeneration itself
        // passes, as does any effect added while anti-regeneration is active; other harmful
        // effects return false, and all remaining effects return true.
        if (!instance.isToggled()) return true;
        if (effect.get().getEffect().value() instanceof AntiRegenerationEffect || AntiRegenerationEffect.isActive(entity)) {
            return true;
        }
        if (effect.get().getEffect().value().getCategory() == MobEffectCategory.HARMFUL) return false;
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) {
        if (activeMode == CHARM_MODE) {
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, TensuraCompatibility.nativeCharmRange(), false);
            // Ownership is read before charming so that a success can be told apart from a target
            // that was already held. Example: a target with no owner that is not neutral gives
            // alreadyControlled false; if charm then sets this entity as permanent owner,
            // succeeded is true and the counter rises once.
            IExistence before = target == null ? null : TensuraStorages.getExistenceFrom(target);
            // A missing target or missing existence data counts as controlled, which skips the
            // tally.
            boolean alreadyControlled = target == null || before == null
                    || entity.getUUID().equals(before.getPermanentOwner())
                    || entity.getUUID().equals(before.getTemporaryOwner())
                    || before.isTargetNeutral(entity.getUUID());
            CharmSkill.charm(instance, entity, activeMode);
            if (!entity.level().isClientSide && !alreadyControlled && target != null
                    && entity instanceof ServerPlayer player) {
                IExistence after = TensuraStorages.getExistenceFrom(target);
                boolean succeeded = after != null && (entity.getUUID().equals(after.getPermanentOwner())
                        || entity.getUUID().equals(after.getTemporaryOwner())
                        || after.isTargetNeutral(entity.getUUID()));
                if (succeeded) {
                    String countedKey = "misaria_counted_manipulation_target";
                    // The persistent flag on the target limits the tally to once per target across
                    // every charm by any player, and targets already marked by the name tally are
                    // not counted again.
                    if (!target.getPersistentData().getBoolean(countedKey)
                            && !target.getPersistentData().getBoolean("misaria_counted_tensura_name")) {
                        target.getPersistentData().putBoolean(countedKey, true);
                        MisariaPlayerData.addManipulationTame(player);
                    }
                }
            }
            return;
        }
        // Camouflage toggles on the server only; the new state is stored before the effects are
        // applied or cleared.
        if (entity.level().isClientSide || activeMode != CAMOUFLAGE_MODE) return;
        boolean active = !instance.getOrCreateTag().getBoolean(CAMOUFLAGE_ACTIVE);
        instance.getOrCreateTag().putBoolean(CAMOUFLAGE_ACTIVE, active);
        instance.markDirty();
        if (active) maintainCamouflage(instance, entity);
        else clearCamouflage(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Clears the effects the camouflage applied, so none outlive the skill.
        clearCamouflage(instance, entity);
        super.onForgetSkill(instance, entity);
    }

    private static void maintainCamouflage(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        Holder<MobEffect> concealment = TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT);
        boolean ownershipChanged = false;
        // An absent effect is claimed and applied. A present, owned effect is refreshed to 220
        // ticks on each call, so it lasts while onTick runs. An effect present from another source
        // is left untouched and not claimed.
        if (!entity.hasEffect(concealment)) {
            tag.putBoolean(CAMOUFLAGE_OWNS_CONCEALMENT, true);
            ownershipChanged = true;
            entity.addEffect(new MobEffectInstance(concealment, 220, 4, false, false, false));
        } else if (tag.getBoolean(CAMOUFLAGE_OWNS_CONCEALMENT)) {
            entity.addEffect(new MobEffectInstance(concealment, 220, 4, false, false, false));
        }
        if (!entity.hasEffect(MobEffects.INVISIBILITY)) {
            tag.putBoolean(CAMOUFLAGE_OWNS_INVISIBILITY, true);
            ownershipChanged = true;
            entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 220, 0, false, false, false));
        } else if (tag.getBoolean(CAMOUFLAGE_OWNS_INVISIBILITY)) {
            entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 220, 0, false, false, false));
        }
        // Silence is claimed only when the entity is not already silent, and clearCamouflage
        // unsilences only when it was claimed.
        if (!entity.isSilent()) {
            tag.putBoolean(CAMOUFLAGE_OWNS_SILENCE, true);
            ownershipChanged = true;
            entity.setSilent(true);
        }
        // The instance is saved only when an effect was applied after being absent; pure refreshes
        // do not mark it dirty.
        if (ownershipChanged) {
            instance.markDirty();
        }
    }

    private static void clearCamouflage(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        // Only effects this skill claimed are removed, so invisibility the entity already had
        // before activation survives.
        if (tag.getBoolean(CAMOUFLAGE_OWNS_CONCEALMENT)) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.PRESENCE_CONCEALMENT));
        }
        if (tag.getBoolean(CAMOUFLAGE_OWNS_INVISIBILITY)) entity.removeEffect(MobEffects.INVISIBILITY);
        if (tag.getBoolean(CAMOUFLAGE_OWNS_SILENCE)) entity.setSilent(false);
        // All keys are dropped so that the next activation checks ownership from scratch.
        tag.remove(CAMOUFLAGE_ACTIVE);
        tag.remove(CAMOUFLAGE_OWNS_CONCEALMENT);
        tag.remove(CAMOUFLAGE_OWNS_INVISIBILITY);
        tag.remove(CAMOUFLAGE_OWNS_SILENCE);
        instance.markDirty();
    }
}
