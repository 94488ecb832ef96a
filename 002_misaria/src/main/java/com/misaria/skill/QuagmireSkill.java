/*
 * A unique skill that gives its holder permanent attribute bonuses, builds up an overcharge
 * multiplier on magic held past its casting time, and lets a player learn a magic they are looking
 * at. Each bonus is written under a fixed id with addOrReplacePermanentModifier, so the per-tick
 * reapplication replaces rather than stacks, and onForgetSkill removes every bonus by the same
 * ids. Overcharge runs in order: beginMagicCast seeds the cast's tag, onMagicHeld raises the
 * multiplier in steps while the cast is held, and onDamageEntity reads it back through
 * OverchargeCastState to scale the damage. The Laplace-factor helper is initialized on learning
 * and kept up on every tick.
 */
package com.misaria.skill;

import com.misaria.config.MisariaConfig;
import com.misaria.util.SkillGrantService;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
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
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

public final class QuagmireSkill extends Skill {
    /**
     * Modifier ids; each one is both the key that addOrReplace overwrites and the key
     * removeModifier deletes, so all adds and removes for a bonus must use the same id.
     */
    private static final ResourceLocation MANA_FONT = ResourceLocation.fromNamespaceAndPath("misaria", "quagmire_mana_font");
    private static final ResourceLocation PRODIGY_LEARNING = ResourceLocation.fromNamespaceAndPath("misaria", "quagmire_prodigy_learning");
    private static final ResourceLocation PRODIGY_MASTERY = ResourceLocation.fromNamespaceAndPath("misaria", "quagmire_prodigy_mastery");
    private static final ResourceLocation DODGE_MELEE = ResourceLocation.fromNamespaceAndPath("misaria", "quagmire_dodge_melee");
    private static final ResourceLocation DODGE_PROJECTILE = ResourceLocation.fromNamespaceAndPath("misaria", "quagmire_dodge_projectile");
    /**
     * Tag keys stored on the casting magic's instance, not on this skill's instance; the
     * multiplier key is public so other code can read the value.
     */
    public static final String OVERCHARGE_MULTIPLIER = "quagmire_overcharge_multiplier";
    static final String OVERCHARGE_NEXT_PULSE = "quagmire_overcharge_next_pulse";

    public QuagmireSkill() {
        super(SkillType.UNIQUE);
    }

    @Override public int getMaxMastery() { return 100; }
    @Override public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/unique/quagmire.png");
    }
    /**
     * The same mode id is returned whatever mode is asked for, so the skill offers only the
     * appraisal on key press.
     */
    @Override public String getModeId(ManasSkillInstance instance, int mode) { return "quagmire.arcane_appraisal"; }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Reapplying every tick keeps the dodge amount in step with mastery (20 or 30); because
        // the id is fixed, the value is replaced, not added again.
        applyDodge(instance, entity);
        QuagmireLaplaceFactorHelper.maintain(entity);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        QuagmireLaplaceFactorHelper.initialize(entity);
        var regeneration = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (regeneration != null) {
            // Adds a flat 1.0 to the magicule regeneration multiplier; replacing by id means
            // relearning does not raise it to 2.0.
            regeneration.addOrReplacePermanentModifier(new AttributeModifier(MANA_FONT, 1.0D,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        applyDodge(instance, entity);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) {
        performArcaneAppraisal(entity);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        // Only magic damage is scaled: damage whose direct entity is a TensuraProjectile, whose
        // ability instance is missing, or whose ability is not Magic passes through unchanged, and
        // every path returns true. Example with a cap of 5: 10 damage at multiplier 3 becomes 30,
        // and at multiplier 7 it is clamped to 10 × 5 = 50.
        if (source instanceof TensuraDamageSource tensura) {
            if (source.getDirectEntity() instanceof TensuraProjectile) return true;
            ManasSkillInstance casting = tensura.tensura$getAbilityInstance();
            if (casting == null || !(casting.getSkill() instanceof Magic)) return true;
            // Scale magic damage by the overcharge multiplier, limited to the configured cap.
            double multiplier = OverchargeCastState.damageMultiplier(source, 2);
            if (multiplier > 1.0D) damage.set((float) (damage.get()
                    * Math.min(MisariaConfig.VALUES.quagmireOverchargeCap.get(), multiplier)));
            return true;
        }
        return true;
    }

    /**
     * Seeds a Quagmire magic cast with multiplier 1.0 and the first pulse tick at casting time
     * plus interval. Example: casting time 20 and interval 10 give a first pulse at 30; a casting
     * time of 0 is raised to 1, giving 11.
     */
    public static void beginMagicCast(ManasSkillInstance casting, LivingEntity entity, int mode) {
        if (casting.getSkill() instanceof Magic magic && OverchargeCastState.isQuagmireCast(casting, entity)) {
            casting.getOrCreateTag().putDouble(OVERCHARGE_MULTIPLIER, 1.0D);
            casting.getOrCreateTag().putInt(OVERCHARGE_NEXT_PULSE,
                    Math.max(1, magic.getCastingTime(casting, entity))
                            + MisariaConfig.VALUES.quagmireOverchargeIntervalTicks.get());
            casting.markDirty();
        }
    }

    public static void onMagicHeld(ManasSkillInstance casting, LivingEntity entity, int heldTicks, int mode) {
        if (!(casting.getSkill() instanceof Magic magic) || !OverchargeCastState.isQuagmireCast(casting, entity)) return;
        int baseCastTime = Math.max(1, magic.getCastingTime(casting, entity));
        // Nothing changes until the hold passes the base casting time, and the multiplier only
        // advances on the server.
        if (heldTicks <= baseCastTime || entity.level().isClientSide) return;
        // A missing tag reads as 0.0, which is lifted to 1.0 so the display never shows x0.
        double displayed = Math.max(1.0D, casting.getOrCreateTag().getDouble(OVERCHARGE_MULTIPLIER));
        // Each pulse adds 1 and schedules the next one an interval later. Example with base 20,
        // interval 10, cap 5: held tick 30 gives x2 and the next pulse at 40, 40 gives x3, and so
        // on until x5, after which pulses stop.
        if (heldTicks >= casting.getOrCreateTag().getInt(OVERCHARGE_NEXT_PULSE)
                && displayed < MisariaConfig.VALUES.quagmireOverchargeCap.get()) {
            displayed = Math.min(MisariaConfig.VALUES.quagmireOverchargeCap.get(), displayed + 1.0D);
            casting.getOrCreateTag().putDouble(OVERCHARGE_MULTIPLIER, displayed);
            casting.getOrCreateTag().putInt(OVERCHARGE_NEXT_PULSE,
                    heldTicks + MisariaConfig.VALUES.quagmireOverchargeIntervalTicks.get());
            casting.markDirty();
            // The raised multiplier is pushed to carriers already created for this cast, so they
            // do not keep the older value.
            OverchargeCastState.syncCurrentCarriers(casting, entity);
            // Pitch and particle count grow with the multiplier: at x2 the pitch is 0.75 + 0.10 =
            // 0.85 and 8 + 4 = 12 particles are sent.
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.25F,
                    0.75F + (float) displayed * 0.05F);
            if (entity.level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.ENCHANT, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55D,
                        entity.getZ(), 8 + (int) displayed * 2, 0.25D, 0.35D, 0.25D, 0.03D);
            }
        }
        // The action-bar message is sent on every server tick after the base time, whether or not
        // a pulse happened, so the shown value stays current.
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal("Overcharge x" + (int) displayed)
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Hands the cast's current overcharge state to a projectile, so damage dealt later by that
     * projectile can still be scaled.
     */
    public static void captureProjectileCharge(TensuraProjectile projectile, ManasSkillInstance casting) {
        OverchargeCastState.capture(projectile, casting);
    }

    public static void performArcaneAppraisal(LivingEntity entity) {
        // Only server-side players can appraise; for any other entity the call does nothing.
        if (entity.level().isClientSide || !(entity instanceof Player player)) return;
        ManasSkill observedMagic = findObservedMagic(entity);
        if (observedMagic == null) {
            player.displayClientMessage(Component.literal(
                    "Arcane Appraisal requires a visible active magic circle or caster.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // If the entity is not a StorageHolder, a found magic is neither granted nor reported.
        if (entity instanceof StorageHolder holder) {
            Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
            // The message depends on whether the grant changed the skill storage: a new magic is
            // reported in aqua, and one already held is reported in gray.
            if (SkillGrantService.grant(skills, entity, observedMagic, false, true).changed()) {
                player.displayClientMessage(Component.literal(
                        "Arcane Appraisal learned " + observedMagic.getName().getString() + ".")
                        .withStyle(ChatFormatting.AQUA), true);
            } else {
                player.displayClientMessage(Component.literal("Arcane Appraisal already knows that magic.")
                        .withStyle(ChatFormatting.GRAY), true);
            }
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling on and off only adds or removes the learning and mastery gain multipliers; the
        // other bonuses stay in place either way.
        applyProdigy(entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        applyProdigy(entity, false);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Every modifier this skill adds is removed by the same id it was added under, along with
        // any overcharge state owned by this entity. The Laplace-factor corrections are dropped by
        // one last upkeep, since this skill no longer ticks.
        removeModifier(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MANA_FONT);
        applyProdigy(entity, false);
        removeModifier(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE);
        removeModifier(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE);
        OverchargeCastState.clearOwnerState(entity);
        QuagmireLaplaceFactorHelper.maintain(entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        // Reapplies dodge at once on mastery so the chance rises from 20 to 30 without waiting for
        // the next tick.
        applyDodge(instance, entity);
    }

    private static void applyProdigy(LivingEntity entity, boolean enabled) {
        if (enabled) {
            addMultiplier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, PRODIGY_LEARNING);
            addMultiplier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, PRODIGY_MASTERY);
        } else {
            removeModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, PRODIGY_LEARNING);
            removeModifier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, PRODIGY_MASTERY);
        }
    }

    /**
     * Uses ADD_MULTIPLIED_TOTAL with 3.0, so the attribute's final value is multiplied by 4: a
     * gain of 1.0 becomes 4.0.
     */
    private static void addMultiplier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        var instance = entity.getAttribute(attribute);
        if (instance != null) instance.addOrReplacePermanentModifier(new AttributeModifier(
                id, 3.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void applyDodge(ManasSkillInstance skill, LivingEntity entity) {
        // Both melee and projectile dodge get the same flat chance: 20 before mastery, 30 after.
        double chance = skill.isMastered(entity) ? 30.0D : 20.0D;
        addValue(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE, chance);
        addValue(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE, chance);
    }

    private static void addValue(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double value) {
        var instance = entity.getAttribute(attribute);
        if (instance != null) instance.addOrReplacePermanentModifier(new AttributeModifier(
                id, value, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Entities without the attribute are skipped, so removing a bonus that was never added is
     * harmless.
     */
    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        var instance = entity.getAttribute(attribute);
        if (instance != null) instance.removeModifier(id);
    }

    /**
     * First checks a targeted TensuraProjectile within 20 blocks that carries a Magic skill,
     * treating it as a visible magic circle. Failing that, it takes the targeted caster and
     * returns the first Magic among its held skills, in the order getHeldSkills gives them. It
     * returns null when neither is found.
     */
    private static ManasSkill findObservedMagic(LivingEntity user) {
        var observedEntity = ObjectSelectionHelper.getTargetingEntity(user, 20.0D, 1.0D, false, false);
        if (observedEntity instanceof TensuraProjectile circle
                && circle.getSkill() != null && circle.getSkill().getSkill() instanceof Magic magic) {
            return magic;
        }
        var caster = ObjectSelectionHelper.getTargetingEntity(user, 20.0D, false);
        if (caster == null) return null;
        return SkillAPI.getSkillsFrom(caster).getHeldSkills().stream()
                .map(TickingSkill::getSkill)
                .filter(Magic.class::isInstance)
                .findFirst().orElse(null);
    }
}
