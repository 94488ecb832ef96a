/*
 * Implements the Quagmire unique skill. Every tick it matches its toggle passives to the toggle
 * and mastery state and runs the Quagmire Laplace factor upkeep. Learning it initializes that
 * factor and adds magicule regeneration, and forgetting removes every modifier it added. Pressing
 * it learns the magic of a targeted projectile or caster. Static hooks keep an overcharge gauge in
 * the tag of a held Quagmire magic, and onDamageEntity scales that magic's damage by the gauge,
 * capped by config.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.platform.config.MisariaConfig;
import com.misaria.shared.progression.SkillGrantService;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

/**
 * Unique skill Quagmire. Pressing it performs Arcane Appraisal: target a magic
 * projectile or a caster to learn that magic. While toggled on it adds a +3.0
 * total multiplier to ability learning/mastery gain and 20% melee/projectile
 * dodge chance (30% once mastered). Learning it adds magicule regeneration,
 * and held Quagmire magic builds up an overcharge damage multiplier.
 */
public final class QuagmireSkill extends Skill {
    /**
     * Fixed modifier ids let later calls replace or remove the same modifier instead of stacking
     * new ones.
     */
    private static final ResourceLocation MANA_FONT = ResourceLocation.fromNamespaceAndPath(
            "misaria", "quagmire_mana_font");
    private static final ResourceLocation PRODIGY_LEARNING = ResourceLocation.fromNamespaceAndPath(
            "misaria", "quagmire_prodigy_learning");
    private static final ResourceLocation PRODIGY_MASTERY = ResourceLocation.fromNamespaceAndPath(
            "misaria", "quagmire_prodigy_mastery");
    private static final ResourceLocation DODGE_MELEE = ResourceLocation.fromNamespaceAndPath(
            "misaria", "quagmire_dodge_melee");
    private static final ResourceLocation DODGE_PROJECTILE = ResourceLocation.fromNamespaceAndPath(
            "misaria", "quagmire_dodge_projectile");
    /**
     * Tag key on the magic instance for the current overcharge gauge, starting at 1.
     */
    public static final String OVERCHARGE_MULTIPLIER = "quagmire_overcharge_multiplier";
    /**
     * Hold duration in ticks at which the gauge next rises.
     */
    static final String OVERCHARGE_NEXT_PULSE = "quagmire_overcharge_next_pulse";

    public QuagmireSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    public int getMaxMastery() {
        return 100;
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria",
                "textures/skill/unique/quagmire.png");
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // There is a single mode, so every mode index maps to the same id.
        return "quagmire.arcane_appraisal";
    }

    /**
     * Always ticks, so the upkeep runs whether or not the skill is toggled.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Keep the toggle passives aligned with the toggle and mastery state.
        reconcileTogglePassives(instance, entity);
        QuagmireLaplaceFactorHelper.maintain(entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        QuagmireLaplaceFactorHelper.initialize(entity);
        // Adds one point to the magicule regeneration multiplier.
        AttributeInstance regen = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (regen != null) {
            // Adds 1 as a flat amount to the regeneration multiplier; the fixed id keeps
            // relearning from stacking it.
            regen.addOrReplacePermanentModifier(new AttributeModifier(MANA_FONT, 1D,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        // Aligns the passives with whatever toggle state the instance already has.
        reconcileTogglePassives(instance, entity);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) {
        performArcaneAppraisal(entity);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user,
                                  LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // Only Tensura damage carrying an ability instance is considered; everything else is left
        // as is.
        if (!(source instanceof TensuraDamageSource tensuraSource)) return true;
        // Damage dealt directly by a projectile is not scaled here.
        if (source.getDirectEntity() instanceof TensuraProjectile) return true;
        ManasSkillInstance attack = tensuraSource.tensura$getAbilityInstance();
        if (attack == null || !(attack.getSkill() instanceof Magic)) return true;

        // A multiplier of 1 or below leaves the damage alone. Above that, the damage is multiplied
        // by min(cap, multiplier); for example, 4 with a cap of 3 gives ×3.
        double multiplier = OverchargeCastState.damageMultiplier(source, 2);
        if (multiplier > 1.0D) {
            damage.set((float) (damage.get() * Math.min(
                    MisariaConfig.VALUES.quagmireOverchargeCap.get(), multiplier)));
        }
        return true;
    }

    /** Starts the overcharge gauge at 1x when a Quagmire magic cast begins. */
    public static void beginMagicCast(ManasSkillInstance magic, LivingEntity caster, int mode) {
        if (!(magic.getSkill() instanceof Magic spell)
                || !OverchargeCastState.isQuagmireCast(magic, caster)) return;
        magic.getOrCreateTag().putDouble(OVERCHARGE_MULTIPLIER, 1.0D);
        // The first raise is due one interval after casting ends; for example, casting time 20 and
        // interval 40 give tick 60. The casting time counts as at least 1.
        magic.getOrCreateTag().putInt(OVERCHARGE_NEXT_PULSE,
                Math.max(1, spell.getCastingTime(magic, caster))
                        + MisariaConfig.VALUES.quagmireOverchargeIntervalTicks.get());
        magic.markDirty();
    }

    /** Raises the gauge by one every configured interval while the magic is held past its casting time. */
    public static void onMagicHeld(ManasSkillInstance magic, LivingEntity caster,
                                   int durationTicks, int mode) {
        if (!(magic.getSkill() instanceof Magic spell)
                || !OverchargeCastState.isQuagmireCast(magic, caster)) return;
        int castingTime = Math.max(1, spell.getCastingTime(magic, caster));
        // Nothing happens while still casting or on the client.
        if (durationTicks <= castingTime || caster.level().isClientSide) return;

        // A missing tag value reads as 0, so the gauge is never taken below 1.
        double gauge = Math.max(1.0D, magic.getOrCreateTag().getDouble(OVERCHARGE_MULTIPLIER));
        // The next raise is scheduled from the current duration, so raises stay one interval apart
        // even if a tick is late.
        if (durationTicks >= magic.getOrCreateTag().getInt(OVERCHARGE_NEXT_PULSE)) {
            double cap = MisariaConfig.VALUES.quagmireOverchargeCap.get();
            if (gauge < cap) {
                // The last step stops at the cap; for example, gauge 4.5 with cap 5 becomes 5.
                gauge = Math.min(cap, gauge + 1.0D);
                magic.getOrCreateTag().putDouble(OVERCHARGE_MULTIPLIER, gauge);
                magic.getOrCreateTag().putInt(OVERCHARGE_NEXT_PULSE,
                        durationTicks + MisariaConfig.VALUES.quagmireOverchargeIntervalTicks.get());
                magic.markDirty();
                OverchargeCastState.syncCurrentCarriers(magic, caster);
                caster.level().playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                        SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                        0.25F, 0.75F + (float) gauge * 0.05F);
                if (caster.level() instanceof ServerLevel serverLevel) {
                    // Particle count grows with the gauge: 8 + 2 × gauge, e.g. 14 at gauge 3.
                    serverLevel.sendParticles(ParticleTypes.ENCHANT,
                            caster.getX(), caster.getY() + caster.getBbHeight() * 0.55D,
                            caster.getZ(), 8 + (int) gauge * 2,
                            0.25D, 0.35D, 0.25D, 0.03D);
                }
            }
        }
        // The action bar shows the truncated gauge on every held tick past casting time, not only
        // when it rises.
        if (caster instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                            "message.misaria.overcharge",
                            (int) (gauge))
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /** Hands the cast's overcharge state to the projectile carrying it. */
    public static void captureProjectileCharge(TensuraProjectile projectile,
                                               ManasSkillInstance magicInstance) {
        OverchargeCastState.capture(projectile, magicInstance);
    }

    // ---- Arcane Appraisal -- learn targeted magic ----

    public static void performArcaneAppraisal(LivingEntity user) {
        // Feedback goes to the action bar, so only server-side players can appraise.
        if (user.level().isClientSide || !(user instanceof Player player)) return;
        ManasSkill observed = findObservedMagic(user);
        if (observed == null) {
            player.displayClientMessage(Component.translatable(
                    "message.misaria.arcane_appraisal.target_required")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // A user whose storage can't be reached gets no message.
        if (!(user instanceof StorageHolder holder)) return;
        Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
        // A grant that changes nothing is reported as already known.
        boolean learned = SkillGrantService.grant(skills, user, observed, false, true).changed();
        if (learned) {
            player.displayClientMessage(Component.translatable(
                            "message.misaria.arcane_appraisal.learned",
                            observed.getName())
                    .withStyle(ChatFormatting.AQUA), true);
        } else {
            player.displayClientMessage(Component.translatable(
                            "message.misaria.arcane_appraisal.known")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        applyProdigy(entity, true);
        applyDodge(instance, entity);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        applyProdigy(entity, false);
        removeDodge(entity);
    }

    /**
     * Removes every modifier this skill added and clears the owner's overcharge state.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The mana font modifier is removed by id, so forgetting undoes exactly what learning
        // added.
        removeModifier(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MANA_FONT);
        applyProdigy(entity, false);
        removeModifier(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE);
        removeModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE);
        OverchargeCastState.clearOwnerState(entity);
        // This skill no longer ticks, so one last upkeep drops the Laplace-factor corrections.
        QuagmireLaplaceFactorHelper.maintain(entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery raises dodge from 20 to 30 while toggled, so the passives are applied again.
        reconcileTogglePassives(instance, entity);
    }

    // ---- Internal helpers -------------------------------------------------

    /** Adds or removes the +3.0 total multiplier on ability learning and mastery gain. */
    private static void applyProdigy(LivingEntity entity, boolean on) {
        // Both modifiers use fixed ids, so turning prodigy on repeatedly never stacks them.
        if (on) {
            addMultiplier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, PRODIGY_LEARNING);
            addMultiplier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, PRODIGY_MASTERY);
        } else {
            removeModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, PRODIGY_LEARNING);
            removeModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, PRODIGY_MASTERY);
        }
    }

    private static void addMultiplier(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attr);
        if (instance != null) {
            // ADD_MULTIPLIED_TOTAL of 3.0 makes the final gain four times larger.
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, 3.0D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void applyDodge(ManasSkillInstance skill, LivingEntity entity) {
        // A flat ADD_VALUE of 20, or 30 once mastered, on each dodge chance attribute.
        double chance = skill.isMastered(entity) ? 30.0D : 20.0D;
        addValue(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE, chance);
        addValue(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE, chance);
    }

    /** Idempotently matches Quagmire's passives to the toggle state. */
    private static void reconcileTogglePassives(ManasSkillInstance skill, LivingEntity entity) {
        // Called every tick, so a dodge value set before mastery is replaced once the skill is
        // mastered.
        applyProdigy(entity, skill.isToggled());
        if (skill.isToggled()) applyDodge(skill, entity);
        else removeDodge(entity);
    }

    private static void removeDodge(LivingEntity entity) {
        removeModifier(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE);
        removeModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE);
    }

    private static void addValue(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id, double value) {
        AttributeInstance instance = entity.getAttribute(attr);
        if (instance != null) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, value,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attr, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attr);
        if (instance != null) instance.removeModifier(id);
    }

    private static ManasSkill findObservedMagic(LivingEntity user) {
        // A targeted magic projectile within 20 blocks is checked first, and only if it carries a
        // Magic skill.
        if (ObjectSelectionHelper.getTargetingEntity(user, 20D, 1D, false, false)
                instanceof TensuraProjectile circle && circle.getSkill() != null) {
            ManasSkill candidate = circle.getSkill().getSkill();
            if (candidate instanceof Magic) return candidate;
        }

        // Otherwise the entity in view within 20 blocks is used; no target gives null.
        LivingEntity targeted = ObjectSelectionHelper.getTargetingEntity(user, 20D, false);
        if (targeted == null) return null;
        // Takes the first held skill that is a Magic, so which one is chosen follows the order
        // getHeldSkills returns; null if the target holds none.
        return (ManasSkill) SkillAPI.getSkillsFrom(targeted).getHeldSkills().stream()
                .map(ticking -> ticking.getSkill())
                .filter(Magic.class::isInstance)
                .findFirst()
                .orElse(null);
    }
}
