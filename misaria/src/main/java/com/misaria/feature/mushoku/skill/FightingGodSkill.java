/*
 * Turns a golden-shell style skill into a five-mode ultimate: a toggled golden armor, heavy
 * impact, kinetic absorb, a body command switch and a shockwave slam. All of its state sits in the
 * skill instance's tag: the armor flag, body mass, command, shockwave timing and a
 * post-reformation invulnerability deadline. The entity's persistent data carries only the armor
 * visual flag. The server-side fastTickFamily keeps the armor, the fragments, the body-stage
 * penalties and any running shockwave in step with that state each tick. The damage hooks soften
 * incoming hits while armored and turn direct melee into severance hits. The death hooks spend
 * body mass to split the owner and its fragments instead of letting them die.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.mushoku.effect.AntiRegenerationEffect;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.shared.combat.PhysicalMoveScaling;
import com.misaria.shared.progression.EpQueries;
import com.misaria.shared.relationship.MisariaAllyHelper;
import com.misaria.shared.terrain.TerrainProtection;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Heavy impact and kinetic absorb are started by inherited methods. This class only tunes their
 * radius, damage, fragility amplifier and duration through the overrides near the end, and it
 * reuses the inherited attribute and body-scale helpers.
 */
public final class FightingGodSkill extends GoldenShellSkill {
    /**
     * Mode indices 0 to 4 must stay in step with getModes, getModeId and the dispatch in
     * onPressed.
     */
    public static final int GOLDEN_ARMOR_MODE = 0;
    public static final int ULTIMATE_HEAVY_IMPACT_MODE = 1;
    public static final int ULTIMATE_KINETIC_ABSORB_MODE = 2;
    public static final int BODY_COMMAND_MODE = 3;
    public static final int SHOCKWAVE_SLAM_MODE = 4;

    /**
     * GOLDEN_ARMOR_ACTIVE and BODY_MASS are keys in the skill tag. GOLDEN_ARMOR_VISUAL is a key in
     * the entity's persistent data, set while the armor is shown and removed when it is taken
     * down.
     */
    public static final String GOLDEN_ARMOR_ACTIVE = "misaria_golden_armor_active";
    public static final String GOLDEN_ARMOR_VISUAL = "misaria_golden_armor_visual";
    public static final String BODY_MASS = "misaria_fighting_god_mass";

    /**
     * BODY_COMMAND holds 1 for merge and 0 for fight, in the skill tag and in fragment persistent
     * data. REFORM_INVULNERABLE_UNTIL holds an absolute game time.
     */
    private static final String BODY_COMMAND = "misaria_fighting_god_command";
    private static final String REFORM_INVULNERABLE_UNTIL =
        "misaria_immortal_demon_king_invulnerable_until";
    /**
     * A positive SHOCKWAVE_STARTED game time marks a slam in progress. SHOCKWAVE_AIRBORNE records
     * whether the user has left the ground since the launch.
     */
    private static final String SHOCKWAVE_STARTED = "misaria_shockwave_started";
    private static final String SHOCKWAVE_AIRBORNE = "misaria_shockwave_airborne";

    /**
     * Each modifier id is used both to add and to remove its modifier, so apply and remove calls
     * must pass the same id for the same attribute.
     */
    private static final ResourceLocation ARMOR_BONUS =
        id("fighting_god_armor_bonus");
    private static final ResourceLocation ARMOR_TOUGHNESS =
        id("fighting_god_armor_toughness");
    private static final ResourceLocation KNOCKBACK =
        id("fighting_god_knockback_immunity");
    private static final ResourceLocation MOVEMENT =
        id("fighting_god_movement");
    private static final ResourceLocation BODY_STAGE_MOVEMENT =
        id("fighting_god_body_stage_movement");
    private static final ResourceLocation BODY_STAGE_ATTACK_SPEED =
        id("fighting_god_body_stage_attack_speed");
    /**
     * Set while onDamageEntity deals its own severance hit, so the nested hurt call, which
     * re-enters this hook, returns at once instead of recursing. It is per thread and reset in a
     * finally block.
     */
    private static final ThreadLocal<Boolean> PRIMEVAL_REENTRY =
        ThreadLocal.withInitial(() -> false);

    public FightingGodSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath(
            "misaria",
            "textures/skill/ultimate/fighting_god.png"
        );
    }

    @Override
    public int getModes(ManasSkillInstance skill) {
        // Five modes, matching the constants 0 to 4.
        return 5;
    }

    @Override
    public String getModeId(ManasSkillInstance skill, int mode) {
        // Any index outside 1 to 4 falls back to the golden armor id, as mode 0 does.
        return switch (mode) {
            case ULTIMATE_HEAVY_IMPACT_MODE -> "fighting_god.heavy_impact";
            case ULTIMATE_KINETIC_ABSORB_MODE ->
                "fighting_god.kinetic_absorb";
            case BODY_COMMAND_MODE -> "fighting_god.body_command";
            case SHOCKWAVE_SLAM_MODE -> "fighting_god.shockwave_slam";
            default -> "fighting_god.golden_armor";
        };
    }

    @Override
    public boolean shouldShowCoolDown(
        ManasSkillInstance skill,
        LivingEntity entity,
        int mode
    ) {
        // Cycling the body command never sets a cooldown, so its indicator is hidden.
        return mode != BODY_COMMAND_MODE
            && super.shouldShowCoolDown(skill, entity, mode);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance skill, LivingEntity entity) {
        // Mass and command are only seeded when no mass is stored yet. Relearning therefore keeps
        // whatever mass the tag already holds.
        if (!skill.getOrCreateTag().contains(BODY_MASS)) {
            skill.getOrCreateTag().putInt(BODY_MASS, FightingGodFragments.maxMass());
            skill.getOrCreateTag().putInt(BODY_COMMAND, 0);
            skill.markDirty();
        }
        super.onLearnSkill(skill, entity);
    }

    @Override
    public void onPressed(
        ManasSkillInstance skill,
        LivingEntity entity,
        int required,
        int mode
    ) {
        // All mode logic runs on the server only. The client press does nothing here.
        if (entity.level().isClientSide) {
            return;
        }

        switch (mode) {
            case GOLDEN_ARMOR_MODE -> toggleGoldenArmor(skill, entity);
            case ULTIMATE_HEAVY_IMPACT_MODE -> startHeavyImpact(skill, entity, mode);
            case ULTIMATE_KINETIC_ABSORB_MODE -> startKineticAbsorb(skill, entity, mode);
            case BODY_COMMAND_MODE -> cycleBodyCommand(skill, entity);
            case SHOCKWAVE_SLAM_MODE -> startShockwave(skill, entity);
            default -> { }
        }
    }

    /**
     * Runs each tick on the server in a fixed order: the armor upkeep, then player food and
     * fragment ticking, then a once-per-second body-stage penalty refresh, and last the shockwave
     * landing check. The armor attributes are reapplied only every 20 ticks, so max EP changes
     * show up within a second.
     */
    @Override
    protected void fastTickFamily(ManasSkillInstance skill, LivingEntity entity) {
        if (entity.level().isClientSide) {
            return;
        }

        boolean active = isGoldenArmorActive(skill);
        if (active) {
            if (entity.tickCount % 20 == 0) {
                applyGoldenArmorAttributes(entity);
            }

            if (entity instanceof ServerPlayer player) {
                // For players the armor depends on an armor transaction: an existing one must keep
                // passing maintain, and a missing one is created through activate. If either
                // fails, the armor is switched off in the tag and its attributes and visual are
                // stripped on this same tick.
                if (FightingGodArmorTransaction.hasTransaction(player)) {
                    if (!FightingGodArmorTransaction.maintain(player)) {
                        skill.getOrCreateTag().putBoolean(GOLDEN_ARMOR_ACTIVE, false);
                        skill.markDirty();
                        removeGoldenArmorAttributes(entity);
                        entity.getPersistentData().remove(GOLDEN_ARMOR_VISUAL);
                        active = false;
                    }
                } else if (!FightingGodArmorTransaction.activate(player, skill)) {
                    skill.getOrCreateTag().putBoolean(GOLDEN_ARMOR_ACTIVE, false);
                    skill.markDirty();
                    removeGoldenArmorAttributes(entity);
                    entity.getPersistentData().remove(GOLDEN_ARMOR_VISUAL);
                    active = false;
                }
            } else {
                // Non-players have no transaction. Their magicule is instead pinned to a fraction
                // of their maximum, never below 1. For example, max 1000 with fraction 0.5 pins it
                // to 500. The 0.01 tolerance avoids writing the same value every tick.
                double max = EnergyHelper.getMaxMagicule(entity);
                double lock = Math.max(
                    1.0D,
                    max * MisariaConfig.VALUES.fightingGodArmorMagiculeLockFraction.get()
                );
                if (
                    Math.abs(TensuraEnergyAccess.getMagicule(entity) - lock) > 0.01D
                ) {
                    TensuraEnergyAccess.setMagicule(entity, lock);
                }
            }
            // Rechecked because the transaction branch above may have just turned the armor off.
            // While it holds, magicule poison is cleared each tick.
            if (active) {
                entity.getPersistentData().putBoolean(GOLDEN_ARMOR_VISUAL, true);
                entity.removeEffect(
                    TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON)
                );
                ImmortalArmorVfx.armorAura(entity);
            }
        } else {
            // While the armor is off, a leftover player transaction is restored on the first tick
            // it is seen. The attribute and visual cleanup only runs once a second.
            if (
                entity instanceof ServerPlayer armorPlayer
                && FightingGodArmorTransaction.hasTransaction(armorPlayer)
            ) {
                FightingGodArmorTransaction.restore(armorPlayer);
            }
            if (entity.tickCount % 20 == 0) {
                removeGoldenArmorAttributes(entity);
                entity.getPersistentData().remove(GOLDEN_ARMOR_VISUAL);
            }
        }

        if (entity instanceof Player player) {
            // Players wielding this skill have food and saturation refilled to 20 once a second,
            // armor or not.
            if (player.tickCount % 20 == 0) {
                player.getFoodData().setFoodLevel(20);
                player.getFoodData().setSaturation(20.0F);
            }
            int command = skill.getOrCreateTag().getInt(BODY_COMMAND);
            // The fragments are driven by the owner's current command every tick: 1 to merge, 0 to
            // fight.
            FightingGodFragments.tickOwner(player, skill, command);
        }

        if (entity.tickCount % 20 == 0) {
            reconcileBodyStagePenalties(skill, entity);
        }
        tickShockwave(skill, entity);
    }

    @Override
    protected double getBodyScale(ManasSkillInstance skill, LivingEntity entity) {
        // Stored mass is normalized before scaling, so a missing or out-of-range tag value still
        // yields a body scale.
        int mass = FightingGodFragments.normalizeMass(
            skill.getOrCreateTag().getInt(BODY_MASS)
        );
        return FightingGodFragments.bodyScale(mass);
    }

    /**
     * Returning true lets the effect apply and false rejects it. The checks run in order: active
     * anti-regeneration allows everything, no armor allows everything, magicule poison is refused,
     * and any remaining harmful effect is refused unless it is anti-regeneration itself.
     */
    public boolean onEffectAdded(
        ManasSkillInstance skill,
        LivingEntity entity,
        Entity source,
        Changeable<MobEffectInstance> effect
    ) {
        // Active regeneration suppression overrides the armor's effect immunity.
        if (AntiRegenerationEffect.isActive(entity)) {
            return true;
        }
        if (!isGoldenArmorActive(skill)) {
            return true;
        }
        MobEffectInstance added = effect.get();
        if (added.getEffect().equals(
            TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON)
        )) {
            return false;
        }
        // While the armor is active, harmful effects are rejected except
        // anti-regeneration.
        return added.getEffect().value() instanceof AntiRegenerationEffect
            || added.getEffect().value().getCategory() != MobEffectCategory.HARMFUL;
    }

    @Override
    public boolean onTakenDamage(
        ManasSkillInstance skill,
        LivingEntity entity,
        DamageSource source,
        Changeable<Float> amount
    ) {
        // The parent's mitigation runs first. Everything below works on the amount it leaves, and
        // stops early if that is already zero.
        super.onTakenDamage(skill, entity, source, amount);
        if (amount.get() <= 0.0F) {
            return true;
        }
        // The fragment, reformation and shockwave checks come before the armor check, so they zero
        // damage even when the armor is off.
        if (
            FightingGodFragments.isFragment(entity)
            && FightingGodFragments.isInvulnerable(entity)
        ) {
            amount.set(0.0F);
            return true;
        }

        // Brief invulnerable window right after a reformation.
        if (
            entity.level().getGameTime()
                < skill.getOrCreateTag().getLong(REFORM_INVULNERABLE_UNTIL)
        ) {
            amount.set(0.0F);
            return true;
        }

        // Fall damage is cancelled for the whole time a shockwave is running, covering the landing
        // tick as well as the airborne phase.
        if (
            skill.getOrCreateTag().getLong(SHOCKWAVE_STARTED) > 0L
            && source.is(DamageTypeTags.IS_FALL)
        ) {
            amount.set(0.0F);
            return true;
        }

        if (!isGoldenArmorActive(skill)) {
            return true;
        }
        if (source.is(TensuraDamageTypes.MAGICULE_POISON)) {
            amount.set(0.0F);
            return true;
        }
        // While armored, magic damage is nullified outright and physical or battlewill damage is
        // scaled by one minus the mitigation. For example, 20 damage with mitigation 0.75 becomes
        // 5. Other damage types pass unchanged.
        if (isMagicDamage(source)) {
            amount.set(0.0F);
        } else if (TensuraDamageHelper.isPhysicalOrBattlewill(source, entity)) {
            amount.set(amount.get()
                * (float) (1.0D
                    - MisariaConfig.VALUES.fightingGodPhysicalMitigation.get()));
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(
        ManasSkillInstance skill,
        LivingEntity user,
        LivingEntity target,
        DamageSource source,
        Changeable<Float> amount
    ) {
        // Inside our own severance hit, skip every adjustment so that hit lands at the damage
        // computed below.
        if (PRIMEVAL_REENTRY.get()) {
            return true;
        }
        super.onDamageEntity(skill, user, target, source, amount);

        // Owned fragments check ally protection on behalf of their owner.
        LivingEntity behaviorOwner = user instanceof CloneEntity clone
            && FightingGodFragments.isFragment(clone)
            && clone.getOwner() != null
            ? clone.getOwner()
            : user;
        if (
            MisariaAllyHelper.isProtectedFromOrdinaryDamage(
                behaviorOwner,
                target
            )
        ) {
            amount.set(0.0F);
            return true;
        }

        // Only direct melee is converted. Projectiles, non-physical hits and damage from this
        // skill's own moves keep their original amount.
        if (amount.get() <= 0.0F
            || !isDirectMelee(user, source)
            || isOwnAbility(skill, source)) {
            return true;
        }

        // Direct melee is replaced by a severance hit scaled by body stage
        // and, while the armor is active, the melee multiplier.
        float damage = amount.get() * bodyStageOutput(skill);
        if (isGoldenArmorActive(skill)) {
            damage *= MisariaConfig.VALUES.fightingGodMeleeMultiplier.get()
                .floatValue();
        }
        amount.set(0.0F);

        PRIMEVAL_REENTRY.set(true);
        try {
            DamageSource severance = TensuraDamageTypes.getEntityDamageSource(
                user.level(),
                TensuraDamageTypes.SEVERANCE,
                user
            );
            // Only a landed severance hit interrupts the target's item use, such as a raised
            // shield or eating, and applies 6 seconds of fragility: amplifier 2 when mastered, 1
            // otherwise.
            if (target.hurt(severance, damage)) {
                if (target.isUsingItem()) {
                    target.stopUsingItem();
                }
                target.addEffect(
                    new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),
                        120,
                        skill.isMastered(user) ? 2 : 1,
                        false,
                        true,
                        true
                    ),
                    user
                );
            }
        } finally {
            PRIMEVAL_REENTRY.set(false);
        }
        return true;
    }

    /**
     * Returns false only after reforming the owner, and true lets the death go ahead. Fragments,
     * client calls, an inactive armor, active anti-regeneration, kill commands and falling out of
     * the world all return true.
     */
    public boolean onDeath(
        ManasSkillInstance skill,
        LivingEntity entity,
        DamageSource source
    ) {
        if (FightingGodFragments.isFragment(entity)) {
            // Fragment deaths are handled through onSubordinateDeath.
            return true;
        }
        if (entity.level().isClientSide || !isGoldenArmorActive(skill)) {
            return true;
        }
        if (preventsReformation(entity, source)) {
            return true;
        }

        FightingGodFragments.mist(entity.position(), entity.level(), 70);
        int currentMass = FightingGodFragments.normalizeMass(
            skill.getOrCreateTag().getInt(BODY_MASS)
        );
        // With 1 or fewer Body Points there is nothing left to split, so every owned fragment is
        // removed and the owner dies.
        if (currentMass <= 1) {
            // The last Body Point cannot split; the whole body dies.
            FightingGodFragments.removeOwnedFragments(entity, skill);
            return true;
        }
        // Integer halving: mass 8 gives a fragment of 4 and leaves the owner 4. Mass 5 gives a
        // fragment of 2 and leaves the owner 2. The fragment spawns 1.5 blocks behind the owner's
        // facing, with command 0.
        int splitMass = currentMass / 2;
        CloneEntity fragment = FightingGodFragments.spawn(
            skill,
            entity,
            entity.position().add(entity.getLookAngle().reverse().scale(1.5D)),
            splitMass,
            0
        );
        if (fragment == null) {
            // Without a fragment to carry the split half, the death proceeds.
            return true;
        }

        // Mass and command are written only after the fragment exists. The body is then rescaled
        // from the new mass before health is restored, so the health fraction is taken from the
        // new maximum.
        skill.getOrCreateTag().putInt(BODY_MASS, splitMass);
        skill.getOrCreateTag().putInt(BODY_COMMAND, 0);
        applyBaseBody(entity, getBodyScale(skill, entity));
        // Restore health to a configured fraction of the new maximum.
        entity.setHealth(Math.max(1.0F, entity.getMaxHealth()
            * MisariaConfig.VALUES.fightingGodReformationHealthFraction
                .get()
                .floatValue()));
        entity.setDeltaMovement(Vec3.ZERO);
        entity.stopUsingItem();
        entity.clearFire();
        // 60 ticks of invulnerability, stored on the skill for onTakenDamage and passed to the
        // fragment logic through lockOwner.
        long lockedUntil = entity.level().getGameTime() + 60L;
        skill.getOrCreateTag().putLong(REFORM_INVULNERABLE_UNTIL, lockedUntil);
        FightingGodFragments.lockOwner(skill, lockedUntil);
        skill.markDirty();
        entity.level().playSound(
            null,
            entity.getX(),
            entity.getY(),
            entity.getZ(),
            SoundEvents.TOTEM_USE,
            SoundSource.PLAYERS,
            1.35F,
            0.55F
        );
        return false;
    }

    /**
     * Handles a fragment's death for its owner. The persistent owner UUID must match, and the
     * handled flag guarantees each fragment death is processed once even if the hook fires again.
     * The fragment is untracked before the armor and anti-regeneration checks, so it leaves
     * tracking even when no reformation follows.
     */
    public void onSubordinateDeath(
        ManasSkillInstance skill,
        LivingEntity owner,
        LivingEntity subordinate,
        DamageSource source
    ) {
        if (!FightingGodFragments.isFragment(subordinate)) {
            return;
        }
        CompoundTag fragmentData = subordinate.getPersistentData();
        if (
            !fragmentData.hasUUID("misaria_fighting_god_owner")
            || !owner.getUUID()
                .equals(fragmentData.getUUID("misaria_fighting_god_owner"))
            || fragmentData.getBoolean("misaria_fragment_death_handled")
        ) {
            return;
        }
        fragmentData.putBoolean("misaria_fragment_death_handled", true);
        FightingGodFragments.untrack(skill, subordinate.getUUID());

        if (!isGoldenArmorActive(skill)) {
            return;
        }
        if (preventsReformation(subordinate, source)) {
            return;
        }

        // The children inherit the dying fragment's own command, not the owner's current one.
        int command = subordinate.getPersistentData()
            .getInt(BODY_COMMAND);
        Vec3 deathPosition = subordinate.position();
        int dyingMass = FightingGodFragments.mass(subordinate);
        // A fragment of mass 1 or less, or one dying in a different level from its owner, is not
        // split in place. It is queued to reform with its full mass after 40 ticks.
        if (dyingMass <= 1 || owner.level() != subordinate.level()) {
            FightingGodFragments.queueReform(
                skill,
                subordinate.level(),
                deathPosition,
                dyingMass,
                command,
                40
            );
            return;
        }

        int childMass = dyingMass / 2;
        // The halves are placed 0.75 blocks to either side, perpendicular to the look direction.
        // Looking straight up or down makes the cross product zero, so the x axis is used instead.
        // For example, dying mass 6 gives two children of 3, and mass 5 gives two children of 2.
        Vec3 sideways = subordinate.getLookAngle().cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (sideways.lengthSqr() < 0.000001D) {
            sideways = new Vec3(1.0D, 0.0D, 0.0D);
        }
        sideways = sideways.normalize().scale(0.75D);

        // If either half fails to spawn, discard the other and queue the
        // whole body for a later reformation instead.
        CloneEntity first = FightingGodFragments.spawn(
            skill,
            owner,
            deathPosition.add(sideways),
            childMass,
            command
        );
        CloneEntity second = FightingGodFragments.spawn(
            skill,
            owner,
            deathPosition.subtract(sideways),
            childMass,
            command
        );
        // Any spawned half is untracked and removed, and the full dying mass is queued to reform
        // after a shorter 20 tick delay.
        if (first == null || second == null) {
            if (first != null) {
                FightingGodFragments.untrack(skill, first.getUUID());
                first.remove();
            }
            if (second != null) {
                FightingGodFragments.untrack(skill, second.getUUID());
                second.remove();
            }
            FightingGodFragments.queueReform(
                skill,
                subordinate.level(),
                deathPosition,
                dyingMass,
                command,
                20
            );
        }
    }

    @Override
    public void onRespawn(ManasSkillInstance skill, ServerPlayer player, boolean conquered) {
        skill.getOrCreateTag().putInt(BODY_MASS, FightingGodFragments.maxMass());
        skill.getOrCreateTag().putInt(BODY_COMMAND, 0);
        skill.getOrCreateTag().remove(REFORM_INVULNERABLE_UNTIL);
        skill.markDirty();
        FightingGodFragments.removeOwnedFragments(player, skill);
        if (isGoldenArmorActive(skill)) {
            FightingGodArmorTransaction.maintain(player);
        } else if (FightingGodArmorTransaction.hasTransaction(player)) {
            FightingGodArmorTransaction.restore(player);
        }
        applyBaseBody(player, getBodyScale(skill, player));
    }

    @Override
    public void onForgetSkill(ManasSkillInstance skill, LivingEntity entity) {
        // Players get their transaction restored. Other entities only have manifested pieces to
        // remove. The attribute, visual and fragment cleanup then runs before the parent's own
        // forget logic.
        if (entity instanceof ServerPlayer player) {
            FightingGodArmorTransaction.restore(player);
        } else {
            FightingGodArmorTransaction.removeManifestedPieces(entity);
        }
        removeGoldenArmorAttributes(entity);
        removeModifier(
            entity,
            Attributes.MOVEMENT_SPEED,
            BODY_STAGE_MOVEMENT
        );
        removeModifier(
            entity,
            Attributes.ATTACK_SPEED,
            BODY_STAGE_ATTACK_SPEED
        );
        entity.getPersistentData().remove(GOLDEN_ARMOR_VISUAL);
        FightingGodFragments.removeOwnedFragments(entity, skill);
        super.onForgetSkill(skill, entity);
    }

    public static boolean isGoldenArmorActive(ManasSkillInstance skill) {
        // A null skill counts as inactive, so the static callers below can pass an instance that
        // may not exist.
        return skill != null
            && skill.getOrCreateTag().getBoolean(GOLDEN_ARMOR_ACTIVE);
    }

    public static boolean isImmortalArmorActive(ManasSkillInstance skill) {
        return isGoldenArmorActive(skill);
    }

    public static float bodyStageOutput(ManasSkillInstance skill) {
        int mass = FightingGodFragments.normalizeMass(
            skill.getOrCreateTag().getInt(BODY_MASS)
        );
        // Output scales from 25% up to 100% with the remaining body mass.
        return 0.25F + 0.75F * ((float) mass / FightingGodFragments.maxMass());
    }

    /**
     * Refreshed once a second from fastTickFamily.
     */
    private static void reconcileBodyStagePenalties(
        ManasSkillInstance skill,
        LivingEntity entity
    ) {
        double output = bodyStageOutput(skill);
        // A complete body is unaffected; lost output lowers Speed and
        // Attack Speed proportionally.
        double penalty = -0.60D * (1.0D - output);
        addModifier(
            entity,
            Attributes.MOVEMENT_SPEED,
            BODY_STAGE_MOVEMENT,
            penalty,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
        addModifier(
            entity,
            Attributes.ATTACK_SPEED,
            BODY_STAGE_ATTACK_SPEED,
            penalty,
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }

    public static boolean blocksMagic(ManasSkillInstance skill) {
        return isGoldenArmorActive(skill);
    }

    /**
     * Switching off is always allowed. Switching on is refused while mode 0 is on cooldown, and
     * the cooldown only starts when the armor is switched off.
     */
    private void toggleGoldenArmor(
        ManasSkillInstance skill,
        LivingEntity entity
    ) {
        boolean active = isGoldenArmorActive(skill);
        if (active || !skill.onCoolDown(GOLDEN_ARMOR_MODE)) {
            skill.getOrCreateTag()
                .putBoolean(GOLDEN_ARMOR_ACTIVE, !active);
            skill.markDirty();
            // Turning off restores or removes the armor pieces, strips the attributes and visual,
            // and sets the command to 1 so the fragments merge. The cooldown is the mastered or
            // unmastered configured value.
            if (active) {
                if (entity instanceof ServerPlayer player) {
                    FightingGodArmorTransaction.restore(player);
                } else {
                    FightingGodArmorTransaction.removeManifestedPieces(entity);
                }
                removeGoldenArmorAttributes(entity);
                entity.getPersistentData().remove(GOLDEN_ARMOR_VISUAL);
                skill.getOrCreateTag().putInt(
                    BODY_COMMAND,
                    1
                );
                skill.setCoolDown(
                    skill.isMastered(entity)
                        ? MisariaConfig.VALUES
                            .fightingGodArmorCooldownMasteredSeconds
                            .get()
                        : MisariaConfig.VALUES
                            .fightingGodArmorCooldownSeconds
                            .get(),
                    GOLDEN_ARMOR_MODE
                );
                entity.level().playSound(
                    null,
                    entity.getX(),
                    entity.getY(),
                    entity.getZ(),
                    SoundEvents.BEACON_DEACTIVATE,
                    SoundSource.PLAYERS,
                    1.0F,
                    0.65F
                );
                ImmortalArmorVfx.armorDisable(entity);
            } else {
                // Held magic is cancelled before the armor goes up. A player whose transaction
                // cannot be activated has the flag reverted and gets no attributes, visual or
                // command change.
                cancelHeldMagic(entity);
                if (
                    entity instanceof ServerPlayer player
                    && !FightingGodArmorTransaction.activate(player, skill)
                ) {
                    skill.getOrCreateTag()
                        .putBoolean(GOLDEN_ARMOR_ACTIVE, false);
                    skill.markDirty();
                    return;
                }
                // Non-players get their magicule set to the same lock value that fastTickFamily
                // then maintains.
                if (!(entity instanceof ServerPlayer)) {
                    double max = EnergyHelper.getMaxMagicule(entity);
                    TensuraEnergyAccess.setMagicule(
                        entity,
                        Math.max(
                            1.0D,
                            max
                                * MisariaConfig.VALUES
                                    .fightingGodArmorMagiculeLockFraction
                                    .get()
                        )
                    );
                }
                applyGoldenArmorAttributes(entity);
                // Activation resets the command to 0, so the fragments fight.
                skill.getOrCreateTag().putInt(
                    BODY_COMMAND,
                    0
                );
                entity.getPersistentData().putBoolean(GOLDEN_ARMOR_VISUAL, true);
                ImmortalArmorVfx.armorActivate(entity);
            }
        }
    }

    /**
     * Drops every held skill whose skill is a Magic and removes the attribute modifiers tied to
     * the held mode. The storage is marked dirty only if something was removed.
     */
    private static void cancelHeldMagic(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        boolean changed = storage.getHeldSkills().removeIf(held -> {
            if (!(held.getSkill() instanceof Magic)) {
                return false;
            }
            storage.getSkill(held.getSkill()).ifPresent(skill ->
                skill.removeAttributeModifiers(entity, held.getMode())
            );
            return true;
        });
        if (changed) {
            storage.markDirty();
        }
    }

    private void cycleBodyCommand(
        ManasSkillInstance skill,
        LivingEntity entity
    ) {
        // Command 1 merges the fragments, command 0 lets them fight.
        int current = skill.getOrCreateTag().getInt(BODY_COMMAND);
        // Any stored value other than 1, including a missing one, moves to 1. The message is sent
        // to the action bar.
        int next = current == 1
            ? 0
            : 1;
        skill.getOrCreateTag().putInt(BODY_COMMAND, next);
        skill.markDirty();
        if (entity instanceof Player player) {
            player.displayClientMessage(
                Component.translatable(
                    "message.misaria.body_command",
                    Component.translatable(
                        next == 1
                        ? "message.misaria.body_command.merge"
                        : "message.misaria.body_command.fight"
                    )
                ).withStyle(ChatFormatting.BLUE),
                true
            );
        }
    }

    private void startShockwave(
        ManasSkillInstance skill,
        LivingEntity entity
    ) {
        // A slam needs the user on the ground and out of liquid, with the mode off cooldown and no
        // slam already running.
        if (
            !entity.onGround()
            || entity.isInLiquid()
            || skill.onCoolDown(SHOCKWAVE_SLAM_MODE)
            || skill.getOrCreateTag().getLong(SHOCKWAVE_STARTED) > 0L
        ) {
            return;
        }
        // The start time and the cooldown are recorded at launch, so the cooldown runs even if the
        // slam ends on the timeout rather than on a landing.
        skill.getOrCreateTag()
            .putLong(SHOCKWAVE_STARTED, entity.level().getGameTime());
        skill.getOrCreateTag().putBoolean(SHOCKWAVE_AIRBORNE, false);
        skill.setCoolDown(
            skill.isMastered(entity)
                ? MisariaConfig.VALUES.fightingGodShockwaveCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.fightingGodShockwaveCooldownSeconds.get(),
            SHOCKWAVE_SLAM_MODE
        );
        skill.markDirty();

        // The slam keeps 0.3 of the horizontal look direction and takes its vertical speed from
        // config. hurtMarked makes the server push the new velocity to the client.
        Vec3 forward = entity.getLookAngle().multiply(0.3D, 0.0D, 0.3D);
        entity.setDeltaMovement(
            forward.x,
            MisariaConfig.VALUES.fightingGodShockwaveLaunchVelocity.get(),
            forward.z
        );
        entity.hurtMarked = true;
        entity.level().playSound(
            null,
            entity.getX(),
            entity.getY(),
            entity.getZ(),
            SoundEvents.WIND_CHARGE_BURST.value(),
            SoundSource.PLAYERS,
            1.0F,
            0.7F
        );
    }

    private void tickShockwave(
        ManasSkillInstance skill,
        LivingEntity entity
    ) {
        long startedAt = skill.getOrCreateTag().getLong(SHOCKWAVE_STARTED);
        if (startedAt <= 0L) {
            return;
        }
        // Fall distance is reset every tick while the slam runs, on top of the fall damage cancel
        // in onTakenDamage.
        entity.resetFallDistance();
        long age = entity.level().getGameTime() - startedAt;
        if (!entity.onGround()) {
            skill.getOrCreateTag().putBoolean(SHOCKWAVE_AIRBORNE, true);
        }
        // A landing needs the user to have left the ground and be on it again, at least 3 ticks
        // after the launch. A lingering ground contact right after the launch therefore does not
        // end the slam. Otherwise the slam ends when the configured maximum air time runs out.
        boolean landed = skill.getOrCreateTag().getBoolean(SHOCKWAVE_AIRBORNE)
            && entity.onGround()
            && age >= 3L;
        if (
            landed
            || age >= MisariaConfig.VALUES.fightingGodShockwaveMaximumAirTicks.get()
        ) {
            finishShockwave(skill, entity);
        }
    }

    private void finishShockwave(
        ManasSkillInstance skill,
        LivingEntity entity
    ) {
        // The state is cleared before any damage is dealt, so the next tick's tickShockwave exits
        // early and the slam cannot fire twice.
        skill.getOrCreateTag().remove(SHOCKWAVE_STARTED);
        skill.getOrCreateTag().remove(SHOCKWAVE_AIRBORNE);
        skill.addMasteryPoint(entity);
        skill.markDirty();

        boolean mastered = skill.isMastered(entity);
        // The slam's damage is built from the configured minimum, the effective fist damage and
        // the weapon multiplier, each with mastered and unmastered variants.
        double fistBase = effectiveFistDamage(skill, entity);
        float damage = PhysicalMoveScaling.greaterOfMinimumOrAttack(
            mastered
                ? MisariaConfig.VALUES.fightingGodShockwaveDamageMastered.get()
                : MisariaConfig.VALUES.fightingGodShockwaveDamage.get(),
            fistBase,
            mastered
                ? MisariaConfig.VALUES.fightingGodShockwaveWeaponMultiplierMastered.get()
                : MisariaConfig.VALUES.fightingGodShockwaveWeaponMultiplier.get(),
            1.0D
        );
        double radius = MisariaConfig.VALUES.fightingGodShockwaveRadius.get()
            * MisariaConfig.rangeMultiplier(skill.getSkillId());
        // The box reaches radius horizontally and 5 blocks up and down. The filter then trims it
        // to a horizontal circle, dropping dead and protected entities.
        AABB area = entity.getBoundingBox().inflate(radius, 5.0D, radius);
        for (LivingEntity target : entity.level().getEntitiesOfClass(
            LivingEntity.class,
            area,
            candidate -> candidate.isAlive()
                && horizontalDistanceSqr(candidate.position(), entity.position())
                    <= radius * radius
                && !MisariaAllyHelper.isProtected(entity, candidate)
        )) {
            // The effects below apply only when the hurt call succeeds.
            if (
                target.hurt(
                    createSource(skill, entity, DamageTypes.PLAYER_ATTACK, 4),
                    damage
                )
            ) {
                target.addEffect(
                    new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),
                        MisariaConfig.VALUES.fightingGodFragilitySeconds.get() * 20,
                        skill.isMastered(entity) ? 2 : 1,
                        false,
                        true,
                        true
                    ),
                    entity
                );
                // Targets that block crowd control keep the fragility but skip the knockback and
                // slowness. The push is 0.09 of the horizontal offset, so a target 10 blocks away
                // gets 0.9, plus the launch velocity upward and slowness at amplifier 4.
                if (!FightingGodHooks.blocksCrowdControl(target)) {
                    Vec3 away = target.position()
                        .subtract(entity.position())
                        .multiply(0.09D, 0.0D, 0.09D);
                    target.setDeltaMovement(
                        away.x,
                        MisariaConfig.VALUES.fightingGodShockwaveLaunchVelocity.get(),
                        away.z
                    );
                    target.addEffect(
                        new MobEffectInstance(
                            MobEffects.MOVEMENT_SLOWDOWN,
                            MisariaConfig.VALUES.fightingGodShockwaveSlownessSeconds.get() * 20,
                            4,
                            false,
                            true,
                            true
                        ),
                        entity
                    );
                }
            }
        }

        entity.level().playSound(
            null,
            entity.getX(),
            entity.getY(),
            entity.getZ(),
            SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.PLAYERS,
            1.6F,
            0.45F
        );
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(
                ParticleTypes.EXPLOSION,
                entity.getX(),
                entity.getY() + 0.15D,
                entity.getZ(),
                7,
                1.0D,
                0.10D,
                1.0D,
                0.03D
            );
            level.sendParticles(
                ParticleTypes.WAX_ON,
                entity.getX(),
                entity.getY() + 0.20D,
                entity.getZ(),
                120,
                radius * 0.4D,
                0.35D,
                radius * 0.4D,
                0.14D
            );
            TensuraParticleHelper.spawnServerParticles(
                level,
                TensuraParticleUtils.getColorlessWave(1.25F, (float) radius),
                entity.getX(),
                entity.getY() + 0.10D,
                entity.getZ()
            );
        }
        // Terrain damage runs after the damage, sound and particles. It has its own gamerule and
        // event checks.
        destroyShockwaveTerrain(skill, entity, radius);
    }

    @Override
    protected boolean canNullifyDamage(
        ManasSkillInstance skill,
        LivingEntity entity,
        DamageSource source
    ) {
        // Every damage source can be nullified by the parent's logic except kill commands and
        // falling out of the world.
        return !source.is(DamageTypes.GENERIC_KILL)
            && !source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    private static void destroyShockwaveTerrain(
        ManasSkillInstance skill,
        LivingEntity entity,
        double radius
    ) {
        // Block breaking needs the skill-grief gamerule and a pre-grief event that is not
        // cancelled.
        if (
            !(entity.level() instanceof ServerLevel level)
            || !TensuraGameRules.canSkillGrief(level)
        ) {
            return;
        }
        Vec3 origin = entity.position();
        var event = TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(
            skill,
            level,
            entity,
            origin.x,
            origin.y,
            origin.z
        );
        if (event.isFalse()) {
            return;
        }

        // The center is the block under the user's feet. For example, radius 6 caps breaking at 6
        // × 6 × 4 = 144 blocks, radius 3 gets the 128 floor, and radius 20 gets the 1536 ceiling.
        BlockPos center = BlockPos.containing(origin).below();
        int horizontal = (int) Math.ceil(radius);
        int broken = 0;
        int maximum = Math.min(1536, Math.max(128, horizontal * horizontal * 4));
        // Walk outward ring by ring so the break cap is spent near the center first.
        for (int layer = 0; layer <= horizontal && broken < maximum; layer++) {
            for (int rx = -layer; rx <= layer && broken < maximum; rx++) {
                for (int rz = -layer; rz <= layer && broken < maximum; rz++) {
                    double distance = Math.sqrt(rx * rx + rz * rz);
                    // Cells outside the radius are skipped. So are cells more than one block
                    // inside the current ring, since earlier layers covered them. A cell can be
                    // visited again by the next layer, but a block broken there is air by then and
                    // is skipped.
                    if (distance > radius || distance < layer - 1.0D) {
                        continue;
                    }
                    // The crater is 3 blocks deep inside 24 percent of the radius and 2 inside 58
                    // percent, else 1. The height above ties off at the edge: at the center of
                    // radius 10 it clears ceil(4.5) = 5 blocks up, and near the rim 1.
                    int depth = distance < radius * 0.24D
                        ? 3
                        : distance < radius * 0.58D ? 2 : 1;
                    int upward = Math.max(
                        1,
                        (int) Math.ceil((1.0D - distance / radius) * radius * 0.45D)
                    );
                    for (int y = -depth + 1; y <= upward && broken < maximum; y++) {
                        BlockPos position = center.offset(rx, y, rz);
                        if (!level.isLoaded(position)) {
                            continue;
                        }
                        BlockState state = level.getBlockState(position);
                        float hardness = state.getDestroySpeed(level, position);
                        // Blocks are skipped if they are air, tagged unbreakable or labyrinth,
                        // have a block entity, hold fluid, are unbreakable (negative hardness) or
                        // harder than 50, or fail terrain protection. A failed destroyBlock also
                        // skips the block. Broken blocks drop nothing.
                        if (
                            state.isAir()
                            || state.is(TensuraBlockTags.SKILL_UNBREAKABLE)
                            || state.is(TensuraBlockTags.LABYRINTH_BLOCKS)
                            || state.hasBlockEntity()
                            || !state.getFluidState().isEmpty()
                            || hardness < 0.0F
                            || hardness > 50.0F
                            || !TerrainProtection.allows(
                                level,
                                position,
                                null,
                                skill,
                                entity
                            )
                            || !level.destroyBlock(position, false, entity)
                        ) {
                            continue;
                        }
                        TerrainProtection.changed(level, position, skill, entity);
                        broken++;
                    }
                }
            }
        }

        // The post-grief event and the terrain effects fire only if at least one block broke.
        if (broken > 0) {
            TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(
                skill,
                level,
                entity,
                origin.x,
                origin.y,
                origin.z
            );
            ImmortalArmorVfx.shockwaveTerrain(level, origin, radius, broken);
        }
    }

    private static boolean isDirectMelee(
        LivingEntity user,
        DamageSource source
    ) {
        // Both the causing and the direct entity must be the user, which excludes projectiles and
        // hits through other entities.
        return source.getEntity() == user
            && source.getDirectEntity() == user
            && TensuraDamageHelper.isPhysicalAttack(source);
    }

    private static boolean isOwnAbility(
        ManasSkillInstance skill,
        DamageSource source
    ) {
        // True for damage carrying an ability instance of this same skill, such as heavy impact or
        // the shockwave. Those hits are kept out of the severance conversion.
        return source instanceof TensuraDamageSource tensura
            && tensura.tensura$getAbilityInstance() != null
            && tensura.tensura$getAbilityInstance()
                .getSkill()
                .equals(skill.getSkill());
    }

    private static boolean preventsReformation(
        LivingEntity entity,
        DamageSource source
    ) {
        // Anti-regeneration, kill commands and falling out of the world bypass every split and
        // reformation, for the owner and for fragments alike.
        return AntiRegenerationEffect.isActive(entity)
            || source.is(DamageTypes.GENERIC_KILL)
            || source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    private static double horizontalDistanceSqr(
        Vec3 first,
        Vec3 second
    ) {
        // Y is ignored, so the shockwave circle is a vertical cylinder capped only by the 5 block
        // box inflate.
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }

    private static void applyGoldenArmorAttributes(LivingEntity entity) {
        // Armor grows with maximum EP: for example, 10000 EP with a fraction of 0.001 adds 10
        // armor. Toughness, knockback resistance and movement use flat configured values.
        double maximumEp = EpQueries.maximum(entity);
        addModifier(
            entity,
            Attributes.ARMOR,
            ARMOR_BONUS,
            maximumEp * MisariaConfig.VALUES
                .fightingGodEpArmorFraction
                .get(),
            AttributeModifier.Operation.ADD_VALUE
        );
        addModifier(
            entity,
            Attributes.ARMOR_TOUGHNESS,
            ARMOR_TOUGHNESS,
            MisariaConfig.VALUES.fightingGodArmorToughness.get(),
            AttributeModifier.Operation.ADD_VALUE
        );
        addModifier(
            entity,
            Attributes.KNOCKBACK_RESISTANCE,
            KNOCKBACK,
            MisariaConfig.VALUES
                .fightingGodArmorKnockbackResistance
                .get(),
            AttributeModifier.Operation.ADD_VALUE
        );
        addModifier(
            entity,
            Attributes.MOVEMENT_SPEED,
            MOVEMENT,
            MisariaConfig.VALUES
                .fightingGodArmorMovementBonus
                .get(),
            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );
    }

    /**
     * Removes the same four ids that applyGoldenArmorAttributes adds. The body-stage modifiers are
     * left alone.
     */
    private static void removeGoldenArmorAttributes(LivingEntity entity) {
        removeModifier(entity, Attributes.ARMOR, ARMOR_BONUS);
        removeModifier(entity, Attributes.ARMOR_TOUGHNESS, ARMOR_TOUGHNESS);
        removeModifier(entity, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK);
        removeModifier(entity, Attributes.MOVEMENT_SPEED, MOVEMENT);
    }

    @Override
    protected int getKineticAbsorbDurationTicks() {
        // Seconds are converted to ticks at 20 per second.
        return MisariaConfig.VALUES.fightingGodKineticDurationSeconds.get() * 20;
    }

    @Override
    protected double getHeavyImpactRadius(ManasSkillInstance skill) {
        // The configured radius is scaled by the skill's range multiplier, the same factor the
        // shockwave uses.
        return MisariaConfig.VALUES.fightingGodHeavyImpactRadius.get()
            * MisariaConfig.rangeMultiplier(skill.getSkillId());
    }

    @Override
    protected float getHeavyImpactDamage(
        ManasSkillInstance skill,
        LivingEntity entity
    ) {
        // The parent's configured damage serves as the minimum. The attack-based value uses the
        // same effective fist damage as the shockwave.
        float configured = super.getHeavyImpactDamage(skill, entity);
        double multiplier = skill.isMastered(entity)
            ? MisariaConfig.VALUES.fightingGodHeavyImpactWeaponMultiplierMastered.get()
            : MisariaConfig.VALUES.fightingGodHeavyImpactWeaponMultiplier.get();
        return PhysicalMoveScaling.greaterOfMinimumOrAttack(
            configured,
            effectiveFistDamage(skill, entity),
            multiplier,
            1.0D
        );
    }

    /**
     * Combines the attack attribute with the golden-shell multipliers, a flat bonus (×1.5 when
     * mastered), the skill's damage multiplier, body-stage output, and the melee multiplier while
     * armored. A weaker body therefore weakens the slam and the heavy impact as well as melee.
     */
    private static double effectiveFistDamage(
        ManasSkillInstance skill,
        LivingEntity entity
    ) {
        boolean mastered = skill.isMastered(entity);
        double bodyMultiplier = mastered
            ? MisariaConfig.VALUES.goldenShellSizeMeleeMultiplierMastered.get()
            : MisariaConfig.VALUES.goldenShellSizeMeleeMultiplier.get();
        double fixedBonus = MisariaConfig.VALUES.goldenShellAdditiveDamage.get()
            * (mastered ? 1.5D : 1.0D);
        double armorMultiplier = isGoldenArmorActive(skill)
            ? MisariaConfig.VALUES.fightingGodMeleeMultiplier.get()
            : 1.0D;

        return PhysicalMoveScaling.effectiveFistDamage(
            entity.getAttributeValue(Attributes.ATTACK_DAMAGE),
            MisariaConfig.VALUES.goldenShellMultiplicativeDamage.get(),
            bodyMultiplier,
            fixedBonus,
            MisariaConfig.damageMultiplier(skill.getSkillId()),
            bodyStageOutput(skill),
            armorMultiplier
        );
    }

    @Override
    protected int getHeavyImpactFragilityAmplifier(
        ManasSkillInstance skill,
        LivingEntity entity
    ) {
        // Matches the fragility amplifier used by severance hits and the shockwave.
        return skill.isMastered(entity) ? 2 : 1;
    }

    @Override
    protected double getTargetAttackSpeed(
        ManasSkillInstance skill,
        LivingEntity entity,
        double current
    ) {
        // A sword always gets the fixed sword speed. Any other held item slower than the
        // slow-weapon target is raised to it. Empty hands and items already at or above the target
        // are scaled by the general multiplier.
        if (entity.getMainHandItem().is(ItemTags.SWORDS)) {
            return MisariaConfig.VALUES.fightingGodSwordAttackSpeed.get();
        }
        double slowWeaponTarget =
            MisariaConfig.VALUES.fightingGodSlowWeaponAttackSpeed.get();
        return !entity.getMainHandItem().isEmpty()
                && current < slowWeaponTarget
            ? slowWeaponTarget
            : current * MisariaConfig.VALUES
                .fightingGodGeneralAttackSpeedMultiplier
                .get();
    }
}
