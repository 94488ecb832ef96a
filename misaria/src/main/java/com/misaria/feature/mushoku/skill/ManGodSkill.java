/*
 * Implements an ultimate skill with seven modes, which nextMode cycles and onPressed dispatches:
 * area subjugation or single-target charm, a toggled camouflage, travel into and out of a void
 * dimension, two food-chain modes that copy skills between the user and a subordinate they
 * permanently own, an area void collapse, and a void-call menu. Learning the skill grants a fixed
 * set of nullification and extra skills, and the tick repeats that grant once for instances
 * lacking the repair flag, while the dodge attribute modifiers are reapplied every tick.
 * Per-instance state lives in the skill instance's tag: camouflage activity and ownership flags,
 * the repair flag, and the pending food-chain target and action. The food chain needs two calls in
 * order: openFoodChainSelection stores the target and action and opens the creation menu, and
 * onCreateAbility later reads them back to perform the copy. While toggled, the skill also scales
 * down incoming damage.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.time.magic.TimeMagicRuntime;
import com.misaria.feature.voidstorage.menu.VoidCallMenu;
import com.misaria.feature.voidstorage.runtime.VoidTravelRuntime;
import com.misaria.feature.voidstorage.world.VoidDimension;
import com.misaria.platform.config.CopyRulesConfig;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.inventory.SyntheticBodySafety;
import com.misaria.shared.persistence.MisariaPlayerData;
import com.misaria.shared.progression.EpQueries;
import com.misaria.shared.progression.SkillGrantService;
import com.misaria.shared.relationship.MisariaAllyHelper;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.entity.template.subclass.IArenaBoss;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ManGodSkill extends Skill implements IAbilityCreator {
    /**
     * Mode indices 0 to 6 match the count returned by getModes; getModeId maps every index other
     * than 1 to 6 to the subjugation id.
     */
    private static final int SUBJUGATION_MODE = 0;
    private static final int CAMOUFLAGE_MODE = 1;
    private static final int VOID_MODE = 2;
    private static final int RECEIVE_FOOD_CHAIN_MODE = 3;
    private static final int GRANT_FOOD_CHAIN_MODE = 4;
    private static final int VOID_COLLAPSE_MODE = 5;
    private static final int VOID_CALL_MODE = 6;

    private static final double VOID_TARGET_RANGE = 8.0D;
    private static final int VOID_SELF_COOLDOWN = 5;
    private static final int VOID_TARGET_COOLDOWN = 60;
    private static final int RECEIVE_FOOD_CHAIN_COOLDOWN = 120;
    private static final int GRANT_FOOD_CHAIN_COOLDOWN = 300;
    private static final double FOOD_CHAIN_RANGE = 20.0D;
    /**
     * Keys in the instance tag. The OWNS flags record which camouflage effects this skill applied
     * itself, so clearCamouflage removes only those and leaves effects from other sources in
     * place.
     */
    private static final String CAMOUFLAGE_ACTIVE = "man_god_spatial_camouflage_active";
    private static final String CAMOUFLAGE_OWNS_INVISIBILITY = "man_god_camouflage_owns_invisibility";
    private static final String CAMOUFLAGE_OWNS_CONCEALMENT = "man_god_camouflage_owns_concealment";
    private static final String CAMOUFLAGE_OWNS_SILENCE = "man_god_camouflage_owns_silence";
    /**
     * Set once the inherited grants have run, so onTick performs them only for instances that do
     * not yet carry the flag.
     */
    private static final String INHERITANCE_REPAIRED = "man_god_inheritance_repaired";
    /**
     * The pending food-chain selection: the subordinate's UUID and the mode index, written by
     * openFoodChainSelection and read back by onCreateAbility and getCreationCooldown.
     */
    private static final String FOOD_CHAIN_TARGET = "man_god_food_chain_target";
    private static final String FOOD_CHAIN_ACTION = "man_god_food_chain_action";

    /**
     * Five nullification skills that grantNullifications passes one by one to
     * DragonKingSkill.forceGrantSkill.
     */
    private static final java.util.List<RegistrySupplier<? extends ManasSkill>> MAN_GOD_NULLIFICATIONS = java.util.List.of(
            ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION,
            ResistanceSkills.MAGIC_NULLIFICATION,
            ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION,
            ResistanceSkills.SPATIAL_ATTACK_NULLIFICATION,
            ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION);

    /**
     * Fixed modifier ids let add replace the same modifier on every tick instead of stacking a new
     * one, and let remove find it again when the skill is forgotten.
     */
    private static final ResourceLocation DODGE_MELEE = ResourceLocation.fromNamespaceAndPath(
            "misaria", "man_god_dodge_melee");
    private static final ResourceLocation DODGE_PROJECTILE = ResourceLocation.fromNamespaceAndPath(
            "misaria", "man_god_dodge_projectile");

    public ManGodSkill() {
        super(SkillType.ULTIMATE);
    }

    public int getMaxMastery() {
        return 100;
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/man_god.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int modeID) {
        return super.shouldShowCoolDown(instance, entity, modeID);
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 7;
    }

    /**
     * floorMod wraps in both directions, so going back from 0 gives 6 and going forward from 6
     * gives 0. When the step lands on void call while it is unavailable, one more step is taken:
     * forward from 5 reaches 6 and then 0, and back from 0 reaches 6 and then 5. A single extra
     * step suffices because mode 5 and mode 0 are never skipped.
     */
    public int nextMode(net.minecraft.world.entity.LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean back) {
        int next = Math.floorMod(currentMode + (back ? -1 : 1), this.getModes(instance));
        if (next == VOID_CALL_MODE && voidCallUnavailable(entity)) {
            next = Math.floorMod(next + (back ? -1 : 1), this.getModes(instance));
        }
        return next;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case CAMOUFLAGE_MODE -> "man_god.spatial_camouflage";
            case VOID_MODE -> "man_god.the_void";
            case RECEIVE_FOOD_CHAIN_MODE -> "man_god.food_chain_receive";
            case GRANT_FOOD_CHAIN_MODE -> "man_god.food_chain_grant";
            case VOID_COLLAPSE_MODE -> "man_god.void_collapse";
            case VOID_CALL_MODE -> "man_god.void_call";
            default -> "man_god.absolute_subjugation";
        };
    }


    /**
     * On the server, void call counts as unavailable for a player on a non-dedicated server. Other
     * server-side entities get false. On the client, the check goes through reflection so that
     * this class never links client-only types and still loads on a dedicated server.
     */
    private static boolean voidCallUnavailable(net.minecraft.world.entity.LivingEntity entity) {
        if (entity instanceof ServerPlayer serverPlayer) {
            return !serverPlayer.server.isDedicatedServer();
        }
        if (!entity.level().isClientSide) {
            return false;
        }
        // Client side: looked up reflectively, unavailable while an integrated server is running
        try {
            Class<?> clientClass = Class.forName("net.minecraft.client.Minecraft");
            Object client = clientClass.getMethod("getInstance").invoke(null);
            return (Boolean) clientClass.getMethod("hasSingleplayerServer").invoke(client);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Harmful effects are first collected into a list and only then removed, so that removal
        // does not change the active-effect collection while the stream is still reading it.
        entity.getActiveEffects().stream()
                .filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                .map(MobEffectInstance::getEffect)
                .toList()
                .forEach(entity::removeEffect);
        grantNullifications(entity);
        grantInheritedExtras(entity);
        applyDodge(entity);
        // Setting the flag here means onTick will not run the same grants a second time for this
        // instance.
        instance.getOrCreateTag().putBoolean(INHERITANCE_REPAIRED, true);
        instance.markDirty();
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs on every tick on both sides. The modifiers are replaced by id, so the dodge bonus
        // stays at a single 50-point modifier.
        applyDodge(entity);
        // Camouflage effects last 220 ticks and are refreshed here on every server tick while the
        // toggle is on, so they do not lapse while the skill stays active.
        if (!entity.level().isClientSide && instance.getOrCreateTag().getBoolean(CAMOUFLAGE_ACTIVE)) {
            maintainCamouflage(instance, entity);
        }

        if (!entity.level().isClientSide && !instance.getOrCreateTag().getBoolean(INHERITANCE_REPAIRED)) {
            grantNullifications(entity);
            grantInheritedExtras(entity);
            instance.getOrCreateTag().putBoolean(INHERITANCE_REPAIRED, true);
            instance.markDirty();
        }
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The dodge modifiers are removed by their ids and camouflage is cleared before the
        // superclass runs. The skills granted on learning are not taken back here.
        remove(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE);
        remove(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE);
        clearCamouflage(instance, entity);
        super.onForgetSkill(instance, entity);
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled()) {
            // Only while toggled: mastered users take a quarter of the damage and others half. For
            // example, 20 damage becomes 5 when mastered and 10 otherwise. The method returns true
            // in every case.
            amount.set(amount.get() * (instance.isMastered(entity) ? 0.25F : 0.5F));
        }
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (mode == SUBJUGATION_MODE) {
            // Sneaking charms one looked-at target; standing still subjugates an area. Each path
            // shares the mode 0 cooldown, set in config seconds and only when the action reports
            // success.
            if (entity.isShiftKeyDown()) {
                if (!instance.onCoolDown(SUBJUGATION_MODE) && charmSingle(instance, entity, mode)) {
                    instance.setCoolDown(instance.isMastered(entity)
                            ? MisariaConfig.VALUES.charmCooldownMasteredSeconds.get()
                            : MisariaConfig.VALUES.charmCooldownSeconds.get(), SUBJUGATION_MODE);
                }
            } else if (!instance.onCoolDown(SUBJUGATION_MODE) && absoluteSubjugation(entity)) {
                instance.setCoolDown(instance.isMastered(entity)
                        ? MisariaConfig.VALUES.subjugationCooldownMasteredSeconds.get()
                        : MisariaConfig.VALUES.subjugationCooldownSeconds.get(), SUBJUGATION_MODE);
            }
        } else if (mode == VOID_MODE) {
            useVoid(instance, entity);
        } else if (mode == VOID_COLLAPSE_MODE) {
            voidCollapse(instance, entity);
        } else if (mode == VOID_CALL_MODE) {
            // On a non-dedicated server the press only shows an action-bar message. Otherwise the
            // menu opens only inside the void dimension and off cooldown, and the sneak state is
            // passed through to it.
            if (entity instanceof ServerPlayer serverPlayer && !serverPlayer.server.isDedicatedServer()) {
                serverPlayer.displayClientMessage(Component.translatable("message.misaria.void_call.singleplayer")
                        .withStyle(ChatFormatting.GRAY), true);
                return;
            }
            if (entity instanceof ServerPlayer serverPlayer && VoidDimension.isVoid(serverPlayer.level()) && !instance.onCoolDown(mode)) {
                VoidCallMenu.open(serverPlayer, instance, mode, serverPlayer.isShiftKeyDown());
            }
        } else if (mode == RECEIVE_FOOD_CHAIN_MODE || mode == GRANT_FOOD_CHAIN_MODE) {
            openFoodChainSelection(instance, entity, mode);
        } else if (!entity.level().isClientSide) {
            boolean active = !instance.getOrCreateTag().getBoolean(CAMOUFLAGE_ACTIVE);
            instance.getOrCreateTag().putBoolean(CAMOUFLAGE_ACTIVE, active);
            instance.markDirty();
            if (active) {
                maintainCamouflage(instance, entity);
            } else {
                clearCamouflage(instance, entity);
            }
        }
    }

    private void voidCollapse(ManasSkillInstance instance, LivingEntity entity) {
        // Only a server player can cast this, and only off cooldown. The cooldown is set at the
        // end, after every effect has run.
        if (!(entity instanceof ServerPlayer player) || instance.onCoolDown(VOID_COLLAPSE_MODE)) {
            return;
        }
        var values = MisariaConfig.VALUES;
        double range = MisariaConfig.range(values.voidCollapseRange.get(), instance.getSkillId());
        // The impact centre is the hit location along the player's view, up to the configured
        // range, with fluids ignored.
        net.minecraft.world.phys.BlockHitResult hit = io.github.manasmods.tensura.util.ObjectSelectionHelper.getPlayerPOVHitResult(player.level(), player, net.minecraft.world.level.ClipContext.Fluid.NONE, range);
        net.minecraft.world.phys.Vec3 center = hit.getLocation();
        boolean mastered = instance.isMastered(player);
        // Mastery widens the radius by half, so a configured radius of 6 becomes 9.
        double radius = values.voidCollapseRadius.get() * (mastered ? 1.5D : 1.0D);
        double magicScale = mastered ? values.voidCollapseMagicScaleMastered.get() : values.voidCollapseMagicScale.get();
        // Magic is max magicule divided by 10,000, floored at 1. Damage is the larger of the
        // configured base and magic times the scale. For example, 500,000 magicule gives 50, and
        // with a scale of 2 that gives 100, which replaces any base below 100. Inside the void the
        // result is multiplied by 1.5.
        double magic = Math.max(1.0D, player.getAttributeValue(io.github.manasmods.tensura.registry.attribute.TensuraAttributes.MAX_MAGICULE) / 10_000.0D);
        float baseDamage = (float) Math.max(mastered ? values.voidCollapseDamageMastered.get() : values.voidCollapseDamage.get(), magic * magicScale);
        if (VoidDimension.isVoid(player.level())) {
            baseDamage *= 1.5F;
        }
        net.minecraft.world.damagesource.DamageSource source = createSource(instance, player, com.misaria.registry.MisariaDamageTypes.VOID, VOID_COLLAPSE_MODE);
        // The dodge, resistance and barrier bypasses are set only when the created source is a
        // TensuraDamageSource.
        if (source instanceof io.github.manasmods.tensura.damage.TensuraDamageSource voidSource) {
            voidSource.tensura$setDodgeBypass();
            voidSource.tensura$setResistanceBypassLevel(10.0F);
            voidSource.tensura$setBarrierBypassLevel(10.0F);
        }

        // The search box is a cube 2 × radius wide around the centre, so entities in its corners,
        // farther than radius away, are still hit. Entities that MisariaAllyHelper protects for
        // this player are excluded.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(center, center).inflate(radius);
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, box, candidate ->
                !com.misaria.shared.relationship.MisariaAllyHelper.isProtected(player, candidate))) {
            net.minecraft.world.phys.Vec3 toCenter = center.subtract(target.position());
            // Distance is floored at 1 so that the pull and the falloff never divide by a value
            // near zero.
            double distance = Math.max(1.0D, toCenter.length());
            // Current velocity is cut to 15% and a pull toward the centre is added, with magnitude
            // radius/distance capped at 3.2. With radius 9, a target 3 blocks away is pulled at
            // 3.0 and one 1.5 blocks away is capped at 3.2. hurtMarked makes the server send the
            // new velocity to clients.
            target.setDeltaMovement(target.getDeltaMovement().scale(0.15D).add(toCenter.normalize().scale(Math.min(3.2D, radius / distance))));
            target.hurtMarked = true;
            // Clearing invulnerability frames lets the hit land even on a target that was just
            // damaged.
            target.invulnerableTime = 0;
            // The falloff factor is 1 − d/(1.35·r), floored at 0.35. With r = 9, a target at d = 3
            // takes about 75% (100 damage gives 75.3), and one at d = 9 would get 0.26, which is
            // raised to the 0.35 floor.
            target.hurt(source, baseDamage * (float) Math.max(0.35D, 1.0D - (distance / (radius * 1.35D))));
        }

        ServerLevel level = player.serverLevel();
        // Five dust rings at radii r × 1, 0.84, 0.68, 0.52 and 0.36, each with 48 points. Each
        // ring is rotated by a further 0.30 rad and raised a further 0.18 blocks.
        for (int ring = 0; ring < 5; ++ring) {
            double ringRadius = radius * (1.0D - ring * 0.16D);
            for (int i = 0; i < 48; ++i) {
                double angle = Math.PI * 2.0D * i / 48.0D + ring * 0.30D;
                level.sendParticles(new DustParticleOptions(new Vector3f(0.16F, 0.02F, 0.28F), 1.4F),
                        center.x + Math.cos(angle) * ringRadius,
                        center.y + 0.25D + ring * 0.18D,
                        center.z + Math.sin(angle) * ringRadius,
                        1, 0, 0, 0, 0);
            }
        }
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, center.x, center.y + 0.8D, center.z, 180,
                radius * 0.55D, radius * 0.35D, radius * 0.55D, 0.12D);
        level.playSound(null, BlockPos.containing(center), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.3F, 0.48F);

        instance.setCoolDown(mastered ? values.voidCollapseCooldownMastered.get() : values.voidCollapseCooldown.get(), VOID_COLLAPSE_MODE);
        instance.markDirty();
    }

    private static boolean charmSingle(ManasSkillInstance instance, LivingEntity user, int mode) {
        // The target must be within 20 blocks and not protected.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(user, 20.0D, false);
        if (target == null || MisariaAllyHelper.isProtected(user, target)) {
            return false;
        }
        // Success is judged after the charm call by whether the target's permanent owner is now
        // the user. A target the user already owned also yields true.
        CharmSkill.charm(instance, user, mode);
        IExistence data = TensuraStorages.getExistenceFrom(target);
        return data != null && user.getUUID().equals(data.getPermanentOwner());
    }

    private static void maintainCamouflage(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        var concealment = io.github.manasmods.tensura.registry.effect.TensuraMobEffects.getReference(
                io.github.manasmods.tensura.registry.effect.TensuraMobEffects.PRESENCE_CONCEALMENT);
        boolean changed = false;
        // For each effect there are three cases. If it is absent, it is applied and marked as
        // owned. If it is present and owned, it is refreshed. If it is present from another
        // source, it is left untouched and not owned. The applied effects are not ambient, show no
        // particles and show no icon.
        if (!entity.hasEffect(concealment)) {
            tag.putBoolean(CAMOUFLAGE_OWNS_CONCEALMENT, true);
            changed = true;
            entity.addEffect(new MobEffectInstance(concealment, 220, 4, false, false, false));
        } else if (tag.getBoolean(CAMOUFLAGE_OWNS_CONCEALMENT)) {
            entity.addEffect(new MobEffectInstance(concealment, 220, 4, false, false, false));
        }

        if (!entity.hasEffect(MobEffects.INVISIBILITY)) {
            tag.putBoolean(CAMOUFLAGE_OWNS_INVISIBILITY, true);
            changed = true;
            entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 220, 0, false, false, false));
        } else if (tag.getBoolean(CAMOUFLAGE_OWNS_INVISIBILITY)) {
            entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 220, 0, false, false, false));
        }
        // Silence is claimed only when the entity was not already silent, so clearCamouflage never
        // unsilences an entity that something else silenced.
        if (!entity.isSilent()) {
            tag.putBoolean(CAMOUFLAGE_OWNS_SILENCE, true);
            changed = true;
            entity.setSilent(true);
        }
        // The instance is marked dirty only when a new ownership flag was written. Plain refreshes
        // change no stored state.
        if (changed) {
            instance.markDirty();
        }
    }

    /**
     * Only the effects this skill owns are removed. All four keys are then dropped, so the next
     * activation works out ownership afresh.
     */
    private static void clearCamouflage(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getBoolean(CAMOUFLAGE_OWNS_CONCEALMENT)) {
            entity.removeEffect(io.github.manasmods.tensura.registry.effect.TensuraMobEffects.getReference(
                    io.github.manasmods.tensura.registry.effect.TensuraMobEffects.PRESENCE_CONCEALMENT));
        }
        if (tag.getBoolean(CAMOUFLAGE_OWNS_INVISIBILITY)) {
            entity.removeEffect(MobEffects.INVISIBILITY);
        }
        if (tag.getBoolean(CAMOUFLAGE_OWNS_SILENCE)) {
            entity.setSilent(false);
        }
        tag.remove(CAMOUFLAGE_ACTIVE);
        tag.remove(CAMOUFLAGE_OWNS_CONCEALMENT);
        tag.remove(CAMOUFLAGE_OWNS_INVISIBILITY);
        tag.remove(CAMOUFLAGE_OWNS_SILENCE);
        instance.markDirty();
    }

    private static void useVoid(ManasSkillInstance instance, LivingEntity entity) {
        // Branch order matters. Sneaking with a target sends that target. Sneaking without one
        // opens void storage. Inside the void the player returns. Otherwise the player enters the
        // void. A player frozen by time magic can do none of these.
        if (!(entity instanceof ServerPlayer player) || TimeMagicRuntime.isFrozen(player)) {
            return;
        }
        double targetRange = MisariaConfig.range(MisariaConfig.VALUES.voidTargetRange.get(), instance.getSkillId());
        LivingEntity target = io.github.manasmods.tensura.util.ObjectSelectionHelper.getTargetingEntity(player, targetRange, false);

        if (player.isShiftKeyDown() && target != null) {
            if (!instance.onCoolDown(VOID_MODE) && moveTargetThroughVoid(player, target)) {
                // Sending a target uses its own configured cooldown, separate from self-travel,
                // though both share the VOID_MODE slot.
                instance.setCoolDown(MisariaConfig.VALUES.voidTargetCooldownSeconds.get(), VOID_MODE);
                instance.markDirty();
                player.level().playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.85F, 0.62F);
            }
            return;
        }

        // Opening void storage sets no cooldown. If the player lacks the void storage skill,
        // nothing happens.
        if (player.isShiftKeyDown() && target == null && player instanceof StorageHolder holder) {
            Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
            skills.getSkill((ManasSkill) MisariaSkills.VOID_STORAGE.get())
                    .ifPresent(storage -> ((ISpatialStorage) storage.getSkill()).openSpatialStorage(player, player, storage));
            return;
        }

        if (VoidDimension.isVoid(player.level())) {
            // Inside the void a press always returns the player, and the cooldown is set only if
            // the return succeeds.
            if (!instance.onCoolDown(VOID_MODE) && VoidTravelRuntime.returnFromVoid(player)) {
                instance.setCoolDown(MisariaConfig.VALUES.voidSelfCooldownSeconds.get(), VOID_MODE);
                instance.markDirty();
            }
            return;
        }

        if (instance.onCoolDown(VOID_MODE)) {
            return;
        }
        // If the void level is not loaded, or recordEntry yields no destination, nothing is
        // teleported and no cooldown is set.
        ServerLevel voidLevel = player.server.getLevel(VoidDimension.LEVEL_KEY);
        if (voidLevel == null) {
            return;
        }
        // The entry is recorded from the player's current dimension and position before
        // teleporting, and the returned point is used as the arrival position.
        Vec3 destination = VoidTravelRuntime.recordEntry(player, player, player.level().dimension(), player.position(), voidLevel);
        if (destination == null) {
            return;
        }

        // The UUID is captured beforehand and the entity is looked up again in the void level,
        // because a cross-dimension teleport can leave the entity as a different object. The
        // arrival guard goes on whatever is found, and no cooldown is set if nothing is found.
        UUID travelerId = player.getUUID();
        player.teleportTo(voidLevel, destination.x, destination.y, destination.z, player.getYRot(), player.getXRot());
        Entity arrived = voidLevel.getEntity(travelerId);
        if (arrived == null) {
            return;
        }
        VoidTravelRuntime.markArrivalGuard(arrived);
        instance.setCoolDown(MisariaConfig.VALUES.voidSelfCooldownSeconds.get(), VOID_MODE);
        instance.markDirty();
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.85F, 0.72F);
    }

    private static boolean moveTargetThroughVoid(ServerPlayer user, LivingEntity target) {
        // Fails if either side is frozen by time magic. The boolean decides whether useVoid starts
        // the target cooldown.
        if (TimeMagicRuntime.isFrozen(user) || TimeMagicRuntime.isFrozen(target)) {
            return false;
        }
        // A target already inside the void is sent back out instead of being sent deeper.
        if (VoidDimension.isVoid(target.level())) {
            return VoidTravelRuntime.returnFromVoid(target);
        }

        ServerLevel voidLevel = user.server.getLevel(VoidDimension.LEVEL_KEY);
        if (voidLevel == null) {
            return false;
        }
        Vec3 destination = VoidTravelRuntime.recordEntry(user, target, target.level().dimension(), target.position(), voidLevel);
        if (destination == null) {
            return false;
        }

        UUID travelerId = target.getUUID();
        // An empty relative-movement set means the destination coordinates and rotation are
        // applied as absolute values.
        target.teleportTo(voidLevel, destination.x, destination.y, destination.z, java.util.Set.of(), target.getYRot(), target.getXRot());
        Entity arrived = voidLevel.getEntity(travelerId);
        if (arrived == null) {
            return false;
        }
        VoidTravelRuntime.markArrivalGuard(arrived);
        return true;
    }

    /**
     * Client-side calls do nothing. The return value is true only if at least one entity was
     * tamed, so the cooldown in onPressed starts only on success.
     */
    private static boolean absoluteSubjugation(LivingEntity user) {
        if (user.level().isClientSide) {
            return false;
        }
        // Targets whose max EP is at or above this limit are skipped. With a user at 1,000,000 EP
        // and a ratio of 0.8, the limit is 800,000, so a 900,000 target is skipped and a 600,000
        // target can be tamed.
        double epLimit = EpQueries.maximum(user) * MisariaConfig.VALUES.subjugationEpRatio.get();
        boolean tamedAny = false;
        for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class,
                user.getBoundingBox().inflate(MisariaConfig.VALUES.subjugationRadius.get()),
                candidate -> !MisariaAllyHelper.isProtected(user, candidate))) {
            IExistence data = TensuraStorages.getExistenceFrom(target);
            // A target is skipped if it has no existence data, is already owned by the user, is
            // over the EP limit, cannot be mind-controlled, or if any force-tame listener returns
            // false.
            if (data == null || user.getUUID().equals(data.getPermanentOwner())
                    || EpQueries.maximum(target) >= epLimit
                    || !CharmSkill.canMindControl(target, user.level(), true, true)
                    || TensuraEntityEvents.FORCE_TAME_EVENT.invoker().tame(target, user, true).isFalse()) {
                continue;
            }
            data.setPermanentOwner(user.getUUID());
            // Clearing the temporary owner leaves the user as the sole controller.
            data.setTemporaryOwner(null);
            data.markDirty();
            // A tamed target is recorded as powerful if it is boss-class or has at least half the
            // user's EP. This threshold does not depend on the config ratio: in the example above,
            // the 600,000 target is recorded (at least 500,000), and a 300,000 one only if it is
            // boss-class.
            if (isBossClass(target) || EpQueries.maximum(target) >= EpQueries.maximum(user) * 0.5D) {
                if (user instanceof net.minecraft.world.entity.player.Player player) {
                    MisariaPlayerData.addPowerfulSubjugatedTarget(player, target.getUUID());
                }
            }
            // Clearing the mob's attack target stops a newly tamed mob from carrying on an attack
            // against the user.
            if (target instanceof Mob mob) mob.setTarget(null);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.RAID_OMEN);
            TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.RAID_OMEN, 2.0D);
            tamedAny = true;
        }
        if (tamedAny) {
            user.level().playSound(null, user.getX(), user.getY(), user.getZ(), TensuraSoundEvents.DEBUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1.2F, 0.5F);
        }
        return tamedAny;
    }

    /**
     * Boss-class covers the dragon, the wither, arena bosses and every entity type in the raiders
     * tag.
     */
    private static boolean isBossClass(LivingEntity target) {
        return target instanceof EnderDragon
                || target instanceof WitherBoss
                || target instanceof IArenaBoss
                || target.getType().is(EntityTypeTags.RAIDERS);
    }

    /**
     * In receive mode the subordinate is the source and the user the destination; in grant mode it
     * is the reverse. Each direction checks its own mode's cooldown.
     */
    private void openFoodChainSelection(ManasSkillInstance manSkill, LivingEntity entity, int modeID) {
        if (!(entity instanceof ServerPlayer player) || manSkill.onCoolDown(modeID)) {
            return;
        }
        var target = ObjectSelectionHelper.getTargetingEntity(entity, MisariaConfig.VALUES.foodChainRange.get(), false);
        // If the looked-at entity is not a permanent-owned subordinate, or the user has no skill
        // storage, the user gets a red message and nothing is stored.
        if (!isSubordinate(entity, target) || !(entity instanceof StorageHolder ownerHolder)) {
            player.sendSystemMessage(Component.translatable("message.misaria.food_chain.target_required").withStyle(ChatFormatting.RED));
            return;
        }
        Skills destinationSkills = modeID == RECEIVE_FOOD_CHAIN_MODE
                ? ownerHolder.manasCore$getStorage(SkillStorage.getKey()) : ((StorageHolder) target).manasCore$getStorage(SkillStorage.getKey());
        var sourceStorage = modeID == RECEIVE_FOOD_CHAIN_MODE
                ? ((StorageHolder) target).manasCore$getStorage(SkillStorage.getKey()) : ownerHolder.manasCore$getStorage(SkillStorage.getKey());
        // A skill is offered if it passes eligibleFoodChainSkill, passes the copy rules (checked
        // against the entity that holds it), and the destination either lacks it or holds it with
        // negative mastery. For example, a destination copy at mastery −1 still lets the skill be
        // offered.
        List<ResourceLocation> choices = sourceStorage.getLearnedSkills().stream()
                .filter(ManGodSkill::eligibleFoodChainSkill)
                .filter(learned -> CopyRulesConfig.canCopy(learned.getSkill(), "man_god_hitogami",
                        modeID == RECEIVE_FOOD_CHAIN_MODE ? target : entity))
                .filter(learned -> destinationSkills.getSkill(learned.getSkill())
                        .map(existing -> existing.getMastery() < 0.0D)
                        .orElse(true))
                .map(learned -> learned.getSkill().getRegistryName())
                .toList();
        if (choices.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.misaria.food_chain.no_skills").withStyle(ChatFormatting.RED));
            return;
        }
        // The target and action are stored before the menu opens, so onCreateAbility can find them
        // after the choice.
        manSkill.getOrCreateTag().putUUID(FOOD_CHAIN_TARGET, target.getUUID());
        manSkill.getOrCreateTag().putInt(FOOD_CHAIN_ACTION, modeID);
        manSkill.markDirty();
        openSkillCreationMenu(manSkill, player, modeID, choices);
    }

    public int getCreationCooldown(ManasSkillInstance manSkill, Player player) {
        // A missing action reads as 0, so any value other than the grant mode gets the receive
        // cooldown.
        int action = manSkill.getOrCreateTag().getInt(FOOD_CHAIN_ACTION);
        return action == GRANT_FOOD_CHAIN_MODE
                ? MisariaConfig.VALUES.foodChainGrantCooldownSeconds.get()
                : MisariaConfig.VALUES.foodChainReceiveCooldownSeconds.get();
    }

    public int getCreatedSkillTimer(ManasSkillInstance manSkill, Player player) {
        return 0;
    }

    public void onGainingCreatingMastery(ManasSkillInstance manSkill, Player player) {
    }

    public void onCreateAbility(ManasSkillInstance manSkill, Player player, ManasSkillInstance createdSkill) {
        // This runs before any check, so every created instance is marked, including ones that are
        // then rejected.
        SkillGrantService.markNativeCreationHandled(createdSkill);
        if (!(player instanceof ServerPlayer owner) || !manSkill.getOrCreateTag().hasUUID(FOOD_CHAIN_TARGET)) {
            return;
        }
        // Everything is checked again here, because the subordinate, its ownership and the skills
        // may have changed between opening the menu and choosing. The target key is removed as
        // soon as it is read, so a stale selection cannot be reused.
        UUID targetId = manSkill.getOrCreateTag().getUUID(FOOD_CHAIN_TARGET);
        LivingEntity target = findEntity(owner, targetId);
        int action = manSkill.getOrCreateTag().getInt(FOOD_CHAIN_ACTION);
        manSkill.getOrCreateTag().remove(FOOD_CHAIN_TARGET);
        // The target is found by UUID in any loaded level. If it cannot be found, or is no longer
        // a subordinate, the choice is dropped without a cooldown.
        if (!isSubordinate(player, target) || !(target instanceof StorageHolder targetHolder) || !eligibleFoodChainSkill(createdSkill)) {
            return;
        }
        Skills ownerSkills = ((StorageHolder) player).manasCore$getStorage(SkillStorage.getKey());
        Skills targetSkills = targetHolder.manasCore$getStorage(SkillStorage.getKey());
        Skills sourceSkills = action == RECEIVE_FOOD_CHAIN_MODE ? targetSkills : ownerSkills;
        // The chosen skill must still be present in the source storage and pass both the
        // eligibility check and the copy rules.
        ManasSkillInstance current = sourceSkills.getSkill(createdSkill.getSkill()).orElse(null);
        if (current == null || !eligibleFoodChainSkill(current) || !CopyRulesConfig.canCopy(current.getSkill(), "man_god_hitogami", action == RECEIVE_FOOD_CHAIN_MODE ? target : player)) {
            return;
        }
        boolean changed;
        if (action == RECEIVE_FOOD_CHAIN_MODE) {
            // The copy goes into the user's storage with the subordinate as source. changed is
            // false when nothing was added, and then the message reports that the skill is already
            // known.
            changed = SkillGrantService.grantCopied(ownerSkills, player, createdSkill.getSkill(), false,
                    true, "man_god_hitogami", target).changed();
            player.sendSystemMessage(Component.literal(changed
                    ? "Food Chain received " + createdSkill.getSkill().getName().getString() + "."
                    : "You already know " + createdSkill.getSkill().getName().getString() + ".")
                    .withStyle(ChatFormatting.AQUA));
        } else {
            changed = SkillGrantService.grantCopied(targetSkills, target, createdSkill.getSkill(), false,
                    true, "man_god_hitogami", player).changed();
            player.sendSystemMessage(Component.literal(changed
                    ? "Food Chain granted " + createdSkill.getSkill().getName().getString() + " to your subordinate."
                    : "That subordinate already knows " + createdSkill.getSkill().getName().getString() + ".")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // The cooldown is set only when a skill was actually copied, and it goes into the slot of
        // the mode that was used.
        if (changed) {
            manSkill.setCoolDown(action == GRANT_FOOD_CHAIN_MODE
                    ? MisariaConfig.VALUES.foodChainGrantCooldownSeconds.get()
                    : MisariaConfig.VALUES.foodChainReceiveCooldownSeconds.get(), action);
            manSkill.markDirty();
        }
    }

    /**
     * A subordinate must pass the synthetic-body transfer check, have skill storage, not be the
     * source itself, and have the source as its permanent owner.
     */
    private static boolean isSubordinate(LivingEntity source, LivingEntity target) {
        if (!SyntheticBodySafety.canTransfer(source, target)) return false;
        if (!(target instanceof StorageHolder) || target == source) return false;
        IExistence data = TensuraStorages.getExistenceFrom(target);
        return data != null && source.getUUID().equals(data.getPermanentOwner());
    }

    /**
     * Rejected skills are temporary skills, skills tagged against plundering, the void storage
     * skill, created uniques, resist skills with negative mastery, and every ultimate skill, which
     * includes this one.
     */
    private static boolean eligibleFoodChainSkill(ManasSkillInstance skill) {
        if (skill.isTemporarySkill() || skill.is(TensuraSkillTags.NO_PLUNDERING) || skill.getSkill().equals(MisariaSkills.VOID_STORAGE.get())) {
            return false;
        }
        if (SkillGrantService.isCreatedUnique(skill)) return false;
        if (skill.getSkill() instanceof ResistSkill && skill.getMastery() < 0.0D) return false;
        return !(skill.getSkill() instanceof Skill baseSkill && baseSkill.getType() == SkillType.ULTIMATE);
    }

    /**
     * Searches every server level and returns the first living entity with the UUID. It returns
     * null if the entity is not loaded or is not living.
     */
    private static LivingEntity findEntity(ServerPlayer source, UUID entityId) {
        for (ServerLevel level : source.server.getAllLevels()) {
            Entity entity = level.getEntity(entityId);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    private static void applyDodge(LivingEntity entity) {
        add(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE);
        add(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE);
    }

    private static void add(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            // Adds a flat 50 to the dodge-chance attribute. Reusing the same id replaces the
            // earlier modifier rather than adding another, and entities without the attribute are
            // skipped.
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, 50.00D, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void remove(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    /**
     * Server-side only, and only for storage holders. It returns the names of the skills for which
     * forceGrantSkill returned true, and an empty list otherwise.
     */
    private static List<String> grantNullifications(LivingEntity entity) {
        List<String> granted = new ArrayList<>();
        if (entity.level().isClientSide || !(entity instanceof StorageHolder holder)) {
            return granted;
        }
        Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
        Registry<ManasSkill> registry = entity.registryAccess().registryOrThrow(SkillRegistry.KEY);

        for (RegistrySupplier<? extends ManasSkill> promised : MAN_GOD_NULLIFICATIONS) {
            ManasSkill skill = promised.get();
            if (DragonKingSkill.forceGrantSkill(skills, entity, skill)) {
                granted.add(skill.getName().getString());
            }
        }

        // The extra resistance is looked up by id in the skill registry and skipped when the
        // registry has no such entry.
        ManasSkill voidResistance = registry.get(ResourceLocation.fromNamespaceAndPath("trnightmare", "void_resistance"));
        if (voidResistance != null) {
            if (DragonKingSkill.forceGrantSkill(skills, entity, voidResistance)) {
                granted.add(voidResistance.getName().getString());
            }
        }
        return granted;
    }

    /**
     * Same guards and return value as grantNullifications, here for three extra skills plus the
     * void storage skill that useVoid opens when sneaking without a target.
     */
    private static List<String> grantInheritedExtras(LivingEntity entity) {
        List<String> granted = new ArrayList<>();
        if (entity.level().isClientSide || !(entity instanceof StorageHolder holder)) {
            return granted;
        }

        Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
        if (DragonKingSkill.forceGrantSkill(skills, entity, ExtraSkills.LAW_MANIPULATION.get())) {
            granted.add(ExtraSkills.LAW_MANIPULATION.get().getName().getString());
        }
        if (DragonKingSkill.forceGrantSkill(skills, entity, ExtraSkills.GRAVITY_MANIPULATION.get())) {
            granted.add(ExtraSkills.GRAVITY_MANIPULATION.get().getName().getString());
        }
        if (DragonKingSkill.forceGrantSkill(skills, entity, ExtraSkills.UNIVERSAL_PERCEPTION.get())) {
            granted.add(ExtraSkills.UNIVERSAL_PERCEPTION.get().getName().getString());
        }
        if (DragonKingSkill.forceGrantSkill(skills, entity, MisariaSkills.VOID_STORAGE.get())) {
            granted.add(MisariaSkills.VOID_STORAGE.get().getName().getString());
        }
        return granted;
    }
}
