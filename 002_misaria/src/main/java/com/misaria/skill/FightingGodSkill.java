/*
 * Implements an ultimate skill with five modes on top of GoldenShellSkill: a golden armor toggle,
 * the inherited heavy impact and kinetic absorb, a body command toggle, and a shockwave slam.
 * Per-skill state sits in the instance tag: the armor flag, body mass, command, reform deadline
 * and shockwave start and airborne flags. The server-side fastTickFamily reads that state every
 * tick to keep armor and energy in place, feed players, drive fragments, set mass-based speed
 * penalties and advance the slam. Damage hooks nullify or reduce incoming hits and turn direct
 * melee into severance damage scaled by body mass. While armor is on, deaths split body mass into
 * fragments instead of ending the entity.
 */
package com.misaria.skill;

import com.misaria.compat.TensuraEnergyAccess;
import com.misaria.config.MisariaConfig;
import com.misaria.effect.AntiRegenerationEffect;
import com.misaria.util.PhysicalMoveScaling;
import com.misaria.util.MisariaAllyHelper;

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

public final class FightingGodSkill extends GoldenShellSkill {
    /**
     * Mode indices match getModes, which returns 5, so valid modes are 0 to 4; getModeId maps any
     * other value to the golden armor id.
     */
    public static final int GOLDEN_ARMOR_MODE = 0, ULTIMATE_HEAVY_IMPACT_MODE = 1, ULTIMATE_KINETIC_ABSORB_MODE = 2, BODY_COMMAND_MODE = 3, SHOCKWAVE_SLAM_MODE = 4;
    /**
     * Kept in the skill instance tag; isGoldenArmorActive reads it, and every other system goes
     * through that method.
     */
    public static final String GOLDEN_ARMOR_ACTIVE = "misaria_golden_armor_active";
    /**
     * Kept in the entity's persistent data rather than the skill tag, and set or cleared alongside
     * the armor flag.
     */
    public static final String GOLDEN_ARMOR_VISUAL = "misaria_golden_armor_visual";
    public static final String BODY_MASS = "misaria_fighting_god_mass";
    /**
     * BODY_COMMAND is 0 for Fight and 1 for Merge; owners store it in the skill tag, fragments in
     * their own persistent data. The reform key and SHOCKWAVE_STARTED hold game times, and a
     * SHOCKWAVE_STARTED of 0 means no slam is in progress.
     */
    private static final String BODY_COMMAND = "misaria_fighting_god_command", REFORM_INVULNERABLE_UNTIL = "misaria_immortal_demon_king_invulnerable_until", SHOCKWAVE_STARTED = "misaria_shockwave_started", SHOCKWAVE_AIRBORNE = "misaria_shockwave_airborne";
    /**
     * Each modifier has a fixed id, so the remove helpers target exactly the modifier that the
     * matching add placed.
     */
    private static final ResourceLocation ARMOR_BONUS = id("fighting_god_armor_bonus"), ARMOR_TOUGHNESS = id("fighting_god_armor_toughness"), KNOCKBACK = id("fighting_god_knockback_immunity"), MOVEMENT = id("fighting_god_movement"), BODY_STAGE_MOVEMENT = id("fighting_god_body_stage_movement"), BODY_STAGE_ATTACK_SPEED = id("fighting_god_body_stage_attack_speed");
    // Guards against re-entering onDamageEntity while dealing the converted severance hit.
    private static final ThreadLocal<Boolean> PRIMEVAL_REENTRY = ThreadLocal.withInitial(() -> false);

    public FightingGodSkill() { super(Skill.SkillType.ULTIMATE); }
    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/fighting_god.png"); }
    @Override public int getModes(ManasSkillInstance instance) { return 5; }
    @Override public String getModeId(ManasSkillInstance instance, int mode) { return switch (mode) { case ULTIMATE_HEAVY_IMPACT_MODE -> "fighting_god.heavy_impact"; case ULTIMATE_KINETIC_ABSORB_MODE -> "fighting_god.kinetic_absorb"; case BODY_COMMAND_MODE -> "fighting_god.body_command"; case SHOCKWAVE_SLAM_MODE -> "fighting_god.shockwave_slam"; default -> "fighting_god.golden_armor"; }; }
    @Override public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) { return mode != BODY_COMMAND_MODE && super.shouldShowCoolDown(instance, entity, mode); }
    /**
     * Initialises only when BODY_MASS is missing, so relearning keeps the stored mass; a new body
     * starts at full mass in Fight command.
     */
    @Override public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) { if (!instance.getOrCreateTag().contains(BODY_MASS)) { instance.getOrCreateTag().putInt(BODY_MASS, FightingGodFragments.maxMass()); instance.getOrCreateTag().putInt(BODY_COMMAND, 0); instance.markDirty(); } super.onLearnSkill(instance, entity); }
    /**
     * Runs on the server only; heavy impact and kinetic absorb use the inherited start methods
     * with the active mode passed through.
     */
    @Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) { if (entity.level().isClientSide) return; switch (activeMode) { case GOLDEN_ARMOR_MODE -> toggleGoldenArmor(instance, entity); case ULTIMATE_HEAVY_IMPACT_MODE -> startHeavyImpact(instance, entity, activeMode); case ULTIMATE_KINETIC_ABSORB_MODE -> startKineticAbsorb(instance, entity, activeMode); case BODY_COMMAND_MODE -> cycleBodyCommand(instance, entity); case SHOCKWAVE_SLAM_MODE -> startShockwave(instance, entity); default -> {} } }
    @Override protected void fastTickFamily(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide) {
            return;
        }
        boolean armorActive = isGoldenArmorActive(instance);
        if (armorActive) {
            // Reapplied once a second so the EP-based armor bonus follows changes in max EP.
            if (entity.tickCount % 20 == 0) {
                applyGoldenArmorAttributes(entity);
            }
            if (entity instanceof ServerPlayer player) {
                if (FightingGodArmorTransaction.hasTransaction(player)) {
                    // A failed maintain turns the armor off with the same teardown as a manual
                    // toggle, except that no cooldown is started.
                    if (!FightingGodArmorTransaction.maintain(player)) {
                        instance.getOrCreateTag().putBoolean(GOLDEN_ARMOR_ACTIVE, false);
                        instance.markDirty();
                        removeGoldenArmorAttributes(entity);
                        entity.getPersistentData().remove(GOLDEN_ARMOR_VISUAL);
                        armorActive = false;
                    }
                } else if (!FightingGodArmorTransaction.activate(player, instance)) {
                    instance.getOrCreateTag().putBoolean(GOLDEN_ARMOR_ACTIVE, false);
                    instance.markDirty();
                    removeGoldenArmorAttributes(entity);
                    entity.getPersistentData().remove(GOLDEN_ARMOR_VISUAL);
                    armorActive = false;
                }
            } else {
                // Non-players have no transaction, so their magicule is pinned at a fraction of
                // max with a floor of 1. For example, a max of 1000 with a fraction of 0.1 gives
                // 100. The 0.01 tolerance avoids rewriting the value every tick.
                double lockedMagicule = Math.max(1D, EnergyHelper.getMaxMagicule(entity)
                        * MisariaConfig.VALUES.fightingGodArmorMagiculeLockFraction.get());
                if (Math.abs(TensuraEnergyAccess.getMagicule(entity) - lockedMagicule) > 0.01D) {
                    TensuraEnergyAccess.setMagicule(entity, lockedMagicule);
                }
            }
            // Checked again because either branch above may have just cleared the armor.
            if (armorActive) {
                entity.getPersistentData().putBoolean(GOLDEN_ARMOR_VISUAL, true);
                // Magicule poison is stripped every tick while armored, in addition to being
                // refused in onEffectAdded.
                entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
                ImmortalArmorVfx.armorAura(entity);
            }
        } else {
            // A leftover transaction is restored right away. Attributes and the visual flag are
            // only cleared on the once-a-second check, so they can linger for up to 19 ticks.
            if (entity instanceof ServerPlayer player && FightingGodArmorTransaction.hasTransaction(player)) {
                FightingGodArmorTransaction.restore(player);
            }
            if (entity.tickCount % 20 == 0) {
                removeGoldenArmorAttributes(entity);
                entity.getPersistentData().remove(GOLDEN_ARMOR_VISUAL);
            }
        }
        if (entity instanceof Player player) {
            // Players are kept at full food and saturation once a second whether or not the armor
            // is on.
            if (player.tickCount % 20 == 0) {
                net.minecraft.world.food.FoodData food = player.getFoodData();
                food.setFoodLevel(20);
                food.setSaturation(20.0F);
            }
            int command = instance.getOrCreateTag().getInt(BODY_COMMAND);
            // The owner's current command is passed on every tick so fragments can follow it.
            FightingGodFragments.tickOwner(player, instance, command);
        }
        if (entity.tickCount % 20 == 0) {
            reconcileBodyStagePenalties(instance, entity);
        }
        // The slam advances every server tick regardless of armor state, because it is tracked
        // only through the tag keys.
        tickShockwave(instance, entity);
    }
    /**
     * Mass is normalised before scaling, so an odd stored value never reaches bodyScale directly.
     */
    @Override protected double getBodyScale(ManasSkillInstance instance, LivingEntity entity) { int mass = FightingGodFragments.normalizeMass(instance.getOrCreateTag().getInt(BODY_MASS)); return FightingGodFragments.bodyScale(mass); }
    /**
     * Returns true with no filtering when anti-regeneration is active or the armor is off. While
     * armored, it returns false for magicule poison and for any other harmful effect that is not
     * an AntiRegenerationEffect.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        if (AntiRegenerationEffect.isActive(entity)) return true;
        if (!isGoldenArmorActive(instance)) return true;
        MobEffectInstance added = effect.get();
        if (added.getEffect().equals(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON))) return false;
        return added.getEffect().value() instanceof AntiRegenerationEffect || added.getEffect().value().getCategory() != MobEffectCategory.HARMFUL;
    }
    @Override public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> damage) {
        // The parent hook runs first, so every check below sees its adjusted damage.
        super.onTakenDamage(instance, entity, source, damage);
        if (damage.get() <= 0.0F) return true;
        // Checks are ordered so that fragment invulnerability, the post-reform window and slam
        // fall immunity all apply even with the armor off.
        if (FightingGodFragments.isFragment(entity) && FightingGodFragments.isInvulnerable(entity)) { damage.set(0.0F); return true; }
        if (entity.level().getGameTime() < instance.getOrCreateTag().getLong(REFORM_INVULNERABLE_UNTIL)) { damage.set(0.0F); return true; }
        // Fall damage is dropped while a slam is in progress; tickShockwave also resets fall
        // distance every tick.
        if (instance.getOrCreateTag().getLong(SHOCKWAVE_STARTED) > 0L && source.is(DamageTypeTags.IS_FALL)) { damage.set(0.0F); return true; }
        if (!isGoldenArmorActive(instance)) return true;
        if (source.is(TensuraDamageTypes.MAGICULE_POISON)) { damage.set(0.0F); return true; }
        if (isMagicDamage(source)) damage.set(0.0F);
        else if (TensuraDamageHelper.isPhysicalOrBattlewill(source, entity)) damage.set(damage.get() * (float) (1.0D - MisariaConfig.VALUES.fightingGodPhysicalMitigation.get()));
        return true;
    }
    @Override public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // target.hurt below calls back into this hook for the severance source; the flag makes
        // that nested call return at once, so the hit is not converted twice or looped.
        if (PRIMEVAL_REENTRY.get()) {
            return true;
        }
        super.onDamageEntity(instance, user, target, source, damage);
        // Fragments are checked against their owner's allies, so a fragment treats the same
        // targets as protected as its owner does.
        LivingEntity protectionOwner = user instanceof CloneEntity fragment && FightingGodFragments.isFragment(fragment) && fragment.getOwner() != null
                ? fragment.getOwner()
                : user;
        if (MisariaAllyHelper.isProtectedFromOrdinaryDamage(protectionOwner, target)) {
            damage.set(0.0F);
            return true;
        }
        // Only hits dealt directly by the user with a physical attack are converted; projectiles,
        // indirect sources and this skill's own ability damage pass unchanged.
        if (damage.get() <= 0.0F || !isDirectMelee(user, source) || isOwnAbility(instance, source)) {
            return true;
        }
        // Scaled by body stage, then by the armor multiplier. For example, 10 damage at half mass
        // gives output 0.625 and 6.25 damage; with a multiplier of 2, that becomes 12.5.
        float totalDamage = damage.get() * bodyStageOutput(instance);
        if (isGoldenArmorActive(instance)) {
            totalDamage *= MisariaConfig.VALUES.fightingGodMeleeMultiplier.get().floatValue();
        }
        // The original hit is zeroed so that only the severance hit below lands.
        damage.set(0.0F);

        // Re-deal the melee hit as severance damage.
        PRIMEVAL_REENTRY.set(true);
        try {
            DamageSource primeval = TensuraDamageTypes.getEntityDamageSource(
                    user.level(), TensuraDamageTypes.SEVERANCE, user);
            // Side effects apply only if the severance hit lands. The target's item use is
            // interrupted, and it gains Fragility for 120 ticks at amplifier 2 when mastered, or 1
            // otherwise.
            if (target.hurt(primeval, totalDamage)) {
                if (target.isUsingItem()) {
                    target.stopUsingItem();
                }
                target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(
                        TensuraMobEffects.FRAGILITY), 120, instance.isMastered(user) ? 2 : 1,
                        false, true, true), user);
            }
        } finally {
            // Cleared in finally so that an exception from hurt cannot leave later hits on this
            // thread skipped.
            PRIMEVAL_REENTRY.set(false);
        }
        return true;
    }
    /**
     * Fragment deaths go through onSubordinateDeath instead. Every early exit returns true, and
     * only a completed reformation returns false.
     */
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) { if (FightingGodFragments.isFragment(entity)) return true; if (entity.level().isClientSide || !isGoldenArmorActive(instance) || preventsReformation(entity, source)) return true;
        FightingGodFragments.mist(entity.position(), entity.level(), 70);
        // At mass 1 or less, nothing is left to split, so the owner's fragments are removed and
        // the death proceeds.
        int currentMass = FightingGodFragments.normalizeMass(instance.getOrCreateTag().getInt(BODY_MASS)); if (currentMass <= 1) { FightingGodFragments.removeOwnedFragments(entity, instance); return true; }
        // Split off half of the body as a fragment and keep the rest alive.
        int remaining = currentMass / 2; CloneEntity remainder = FightingGodFragments.spawn(instance, entity, entity.position().add(entity.getLookAngle().reverse().scale(1.5D)), remaining, 0); if (remainder == null) return true;
        // The smaller mass is written first so that getBodyScale returns the reduced size. Health
        // is set to a configured fraction of max, with a floor of 1.
        instance.getOrCreateTag().putInt(BODY_MASS, remaining); instance.getOrCreateTag().putInt(BODY_COMMAND, 0); applyBaseBody(entity, getBodyScale(instance, entity)); entity.setHealth(Math.max(1.0F, entity.getMaxHealth() * MisariaConfig.VALUES.fightingGodReformationHealthFraction.get().floatValue())); entity.setDeltaMovement(Vec3.ZERO); entity.stopUsingItem(); entity.clearFire();
        // Grants 60 ticks (3 seconds) of invulnerability through onTakenDamage, and passes the
        // same deadline to lockOwner.
        long until = entity.level().getGameTime() + 60L; instance.getOrCreateTag().putLong(REFORM_INVULNERABLE_UNTIL, until); FightingGodFragments.lockOwner(instance, until); instance.markDirty(); entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.35F, 0.55F); return false; }
    /**
     * The fragment is untracked first. A fragment of mass 1 or less queues a mass-1 reform after
     * 40 ticks. A larger one splits into two children of mass / 2, placed 0.75 blocks to either
     * side across its look direction, with the x axis used when looking straight up or down. If
     * either spawn fails, any child that did spawn is removed and the full mass is queued to
     * reform after 20 ticks.
     */
    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingEntity subordinate, DamageSource source) { if (!FightingGodFragments.isFragment(subordinate)) return; FightingGodFragments.untrack(instance, subordinate.getUUID()); if (!isGoldenArmorActive(instance) || preventsReformation(subordinate, source)) return; int command = subordinate.getPersistentData().getInt(BODY_COMMAND); Vec3 position = subordinate.position(); int mass = FightingGodFragments.mass(subordinate); if (mass <= 1) { FightingGodFragments.queueReform(instance, owner, position, 1, command, 40); return; } int childMass = mass / 2; Vec3 side = subordinate.getLookAngle().cross(new Vec3(0.0D, 1.0D, 0.0D)); if (side.lengthSqr() < 1.0E-6D) side = new Vec3(1.0D, 0.0D, 0.0D); side = side.normalize().scale(0.75D); CloneEntity first = FightingGodFragments.spawn(instance, owner, position.add(side), childMass, command); CloneEntity second = FightingGodFragments.spawn(instance, owner, position.subtract(side), childMass, command); if (first == null || second == null) { if (first != null) { FightingGodFragments.untrack(instance, first.getUUID()); first.remove(); } if (second != null) { FightingGodFragments.untrack(instance, second.getUUID()); second.remove(); } FightingGodFragments.queueReform(instance, owner, position, mass, command, 20); } }
    @Override public void onRespawn(ManasSkillInstance instance, ServerPlayer player, boolean conquered) {
        // Respawning always returns to a full, unsplit body in Fight command, with no
        // invulnerability window and no fragments.
        instance.getOrCreateTag().putInt(BODY_MASS, FightingGodFragments.maxMass());
        instance.getOrCreateTag().putInt(BODY_COMMAND, 0);
        instance.getOrCreateTag().remove(REFORM_INVULNERABLE_UNTIL);
        instance.markDirty();
        FightingGodFragments.removeOwnedFragments(player, instance);
        if (isGoldenArmorActive(instance)) {
            // The armor flag survives respawn, so an armored player's transaction is maintained
            // and an unarmored player's leftover one is restored.
            FightingGodArmorTransaction.maintain(player);
        } else if (FightingGodArmorTransaction.hasTransaction(player)) {
            FightingGodArmorTransaction.restore(player);
        }
        applyBaseBody(player, getBodyScale(instance, player));
    }
    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Clears armor pieces, attributes, body-stage penalties, the visual flag and fragments
        // before the parent's own cleanup.
        if (entity instanceof ServerPlayer player) {
            FightingGodArmorTransaction.restore(player);
        } else {
            FightingGodArmorTransaction.removeManifestedPieces(entity);
        }
        removeGoldenArmorAttributes(entity);
        removeModifier(entity, Attributes.MOVEMENT_SPEED, BODY_STAGE_MOVEMENT);
        removeModifier(entity, Attributes.ATTACK_SPEED, BODY_STAGE_ATTACK_SPEED);
        entity.getPersistentData().remove(GOLDEN_ARMOR_VISUAL);
        FightingGodFragments.removeOwnedFragments(entity, instance);
        super.onForgetSkill(instance, entity);
    }
    /**
     * A null instance counts as inactive.
     */
    public static boolean isGoldenArmorActive(ManasSkillInstance instance) { return instance != null && instance.getOrCreateTag().getBoolean(GOLDEN_ARMOR_ACTIVE); }
    public static boolean isImmortalArmorActive(ManasSkillInstance instance) { return isGoldenArmorActive(instance); }

    /**
     * Output scales linearly from 0.25 at mass 0 up to 1.0 at full mass; half of max mass gives
     * 0.625.
     */
    public static float bodyStageOutput(ManasSkillInstance instance) {
        int mass = FightingGodFragments.normalizeMass(instance.getOrCreateTag().getInt(BODY_MASS));
        return 0.25F + 0.75F * ((float) mass / FightingGodFragments.maxMass());
    }

    private static void reconcileBodyStagePenalties(ManasSkillInstance instance, LivingEntity entity) {
        double output = bodyStageOutput(instance);
        // Full mass gives no penalty, and output 0.25 gives the largest, -0.45. For example,
        // output 0.4375 gives -0.3375, which cuts speed by about a third as a total multiplier.
        double debt = -0.60D * (1.0D - output);
        addModifier(entity, Attributes.MOVEMENT_SPEED, BODY_STAGE_MOVEMENT, debt,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        addModifier(entity, Attributes.ATTACK_SPEED, BODY_STAGE_ATTACK_SPEED, debt,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public static boolean blocksMagic(ManasSkillInstance instance) {
        return isGoldenArmorActive(instance);
    }
    /**
     * Turning off is always allowed: it restores the pieces, clears the attributes and visual,
     * switches the command to Merge and starts the cooldown. Turning on is refused during
     * cooldown. It cancels held magic, then either opens a player transaction, reverting the flag
     * if that fails, or pins a non-player's magicule; finally it applies the attributes and sets
     * the command to Fight.
     */
    private void toggleGoldenArmor(ManasSkillInstance instance, LivingEntity entity) { boolean active = isGoldenArmorActive(instance); if (!active && instance.onCoolDown(GOLDEN_ARMOR_MODE)) return; instance.getOrCreateTag().putBoolean(GOLDEN_ARMOR_ACTIVE, !active); instance.markDirty(); if (active) { if (entity instanceof ServerPlayer player) FightingGodArmorTransaction.restore(player); else FightingGodArmorTransaction.removeManifestedPieces(entity); removeGoldenArmorAttributes(entity); entity.getPersistentData().remove(GOLDEN_ARMOR_VISUAL); instance.getOrCreateTag().putInt(BODY_COMMAND, 1); instance.setCoolDown(instance.isMastered(entity) ? MisariaConfig.VALUES.fightingGodArmorCooldownMasteredSeconds.get() : MisariaConfig.VALUES.fightingGodArmorCooldownSeconds.get(), GOLDEN_ARMOR_MODE); entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 1.0F, 0.65F); ImmortalArmorVfx.armorDisable(entity); }
        else { cancelHeldMagic(entity); if (entity instanceof ServerPlayer player) {
            if (!FightingGodArmorTransaction.activate(player, instance)) {
                instance.getOrCreateTag().putBoolean(GOLDEN_ARMOR_ACTIVE, false);
                instance.markDirty();
                return;
            }
        } else {
            TensuraEnergyAccess.setMagicule(entity, Math.max(1D,
                    EnergyHelper.getMaxMagicule(entity)
                            * MisariaConfig.VALUES.fightingGodArmorMagiculeLockFraction.get()));
        } applyGoldenArmorAttributes(entity); instance.getOrCreateTag().putInt(BODY_COMMAND, 0); entity.getPersistentData().putBoolean(GOLDEN_ARMOR_VISUAL, true); ImmortalArmorVfx.armorActivate(entity); } }
    private static void cancelHeldMagic(LivingEntity entity) {
        // Drops every held skill that is Magic, removes that mode's attribute modifiers first, and
        // marks storage dirty only if something was removed.
        SkillStorage skills = SkillAPI.getSkillsFrom(entity);
        boolean changed = skills.getHeldSkills().removeIf(held -> {
            if (!(held.getSkill() instanceof Magic)) return false;
            skills.getSkill(held.getSkill()).ifPresent(skill -> skill.removeAttributeModifiers(entity, held.getMode()));
            return true;
        });
        if (changed) skills.markDirty();
    }
    /**
     * Any stored value other than 1 moves to Merge (1), and 1 moves back to Fight (0). The message
     * goes to the action bar because of the true flag.
     */
    private void cycleBodyCommand(ManasSkillInstance instance, LivingEntity entity) { int next = instance.getOrCreateTag().getInt(BODY_COMMAND) == 1 ? 0 : 1; instance.getOrCreateTag().putInt(BODY_COMMAND, next); instance.markDirty(); if (entity instanceof Player player) player.displayClientMessage(Component.literal("Body Command: " + (next == 1 ? "Merge" : "Fight")).withStyle(ChatFormatting.BLUE), true); }
    /**
     * Requires solid ground, no liquid, no cooldown and no slam in progress. The cooldown starts
     * at launch, not on landing. The player is launched upward by the configured velocity with 0.3
     * of the look direction horizontally, and hurtMarked sends the new motion to the client.
     */
    private void startShockwave(ManasSkillInstance instance, LivingEntity entity) { if (!entity.onGround() || entity.isInLiquid() || instance.onCoolDown(SHOCKWAVE_SLAM_MODE) || instance.getOrCreateTag().getLong(SHOCKWAVE_STARTED) > 0L) return; instance.getOrCreateTag().putLong(SHOCKWAVE_STARTED, entity.level().getGameTime()); instance.getOrCreateTag().putBoolean(SHOCKWAVE_AIRBORNE, false); instance.setCoolDown(instance.isMastered(entity) ? MisariaConfig.VALUES.fightingGodShockwaveCooldownMasteredSeconds.get() : MisariaConfig.VALUES.fightingGodShockwaveCooldownSeconds.get(), SHOCKWAVE_SLAM_MODE); instance.markDirty(); Vec3 motion = entity.getLookAngle().multiply(0.3D, 0.0D, 0.3D); entity.setDeltaMovement(motion.x, MisariaConfig.VALUES.fightingGodShockwaveLaunchVelocity.get(), motion.z); entity.hurtMarked = true; entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 1.0F, 0.7F); }
    /**
     * A landing counts only after the entity has been seen in the air and at least 3 ticks have
     * passed, so the launch tick, while still grounded, does not end the slam at once. The
     * configured maximum air time ends it anyway.
     */
    private void tickShockwave(ManasSkillInstance instance, LivingEntity entity) { long started = instance.getOrCreateTag().getLong(SHOCKWAVE_STARTED); if (started <= 0L) return; entity.resetFallDistance(); long elapsed = entity.level().getGameTime() - started; if (!entity.onGround()) instance.getOrCreateTag().putBoolean(SHOCKWAVE_AIRBORNE, true); boolean landed = instance.getOrCreateTag().getBoolean(SHOCKWAVE_AIRBORNE) && entity.onGround() && elapsed >= 3L; if (landed || elapsed >= MisariaConfig.VALUES.fightingGodShockwaveMaximumAirTicks.get()) finishShockwave(instance, entity); }
    /**
     * State is cleared before any damage, so the slam cannot fire twice. Damage is the greater of
     * the configured minimum and the effective fist damage times the weapon multiplier, and the
     * radius is scaled by the skill's range multiplier.
     */
    private void finishShockwave(ManasSkillInstance instance, LivingEntity entity) { instance.getOrCreateTag().remove(SHOCKWAVE_STARTED); instance.getOrCreateTag().remove(SHOCKWAVE_AIRBORNE); instance.addMasteryPoint(entity); instance.markDirty(); boolean mastered = instance.isMastered(entity); double fist = effectiveFistDamage(instance, entity); float damage = PhysicalMoveScaling.greaterOfMinimumOrAttack(mastered ? MisariaConfig.VALUES.fightingGodShockwaveDamageMastered.get() : MisariaConfig.VALUES.fightingGodShockwaveDamage.get(), fist, mastered ? MisariaConfig.VALUES.fightingGodShockwaveWeaponMultiplierMastered.get() : MisariaConfig.VALUES.fightingGodShockwaveWeaponMultiplier.get(), 1.0D); double radius = MisariaConfig.VALUES.fightingGodShockwaveRadius.get() * MisariaConfig.rangeMultiplier(instance.getSkillId());
        // The box reaches 5 blocks up and down, and candidates are then filtered to a horizontal
        // circle. Every target that is hurt gets Fragility; unless crowd control is blocked, it is
        // also thrown outward at 0.09 of its offset, launched upward, and given Slowness at
        // amplifier 4.
        AABB area = entity.getBoundingBox().inflate(radius, 5.0D, radius); for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, area, candidate -> candidate.isAlive() && horizontalDistanceSqr(candidate.position(), entity.position()) <= radius * radius && !MisariaAllyHelper.isProtected(entity, candidate))) { if (target.hurt(createSource(instance, entity, DamageTypes.PLAYER_ATTACK, 4), damage)) { target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), MisariaConfig.VALUES.fightingGodFragilitySeconds.get() * 20, instance.isMastered(entity) ? 2 : 1, false, true, true), entity); if (!FightingGodHooks.blocksCrowdControl(target)) { Vec3 push = target.position().subtract(entity.position()).multiply(0.09D, 0.0D, 0.09D); target.setDeltaMovement(push.x, MisariaConfig.VALUES.fightingGodShockwaveLaunchVelocity.get(), push.z); target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, MisariaConfig.VALUES.fightingGodShockwaveSlownessSeconds.get() * 20, 4, false, true, true), entity); } } }
        // Terrain breaking runs last, after the sound and particles.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.6F, 0.45F); if (entity.level() instanceof ServerLevel world) { world.sendParticles(ParticleTypes.EXPLOSION, entity.getX(), entity.getY() + 0.15D, entity.getZ(), 7, 1.0D, 0.1D, 1.0D, 0.03D); world.sendParticles(ParticleTypes.WAX_ON, entity.getX(), entity.getY() + 0.2D, entity.getZ(), 120, radius * 0.4D, 0.35D, radius * 0.4D, 0.14D); TensuraParticleHelper.spawnServerParticles(world, TensuraParticleUtils.getColorlessWave(1.25F, (float) radius), entity.getX(), entity.getY() + 0.1D, entity.getZ()); } destroyShockwaveTerrain(instance, entity, radius); }
    /**
     * Only the kill command and the void are excluded from damage nullification.
     */
    @Override protected boolean canNullifyDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source) { return !source.is(DamageTypes.GENERIC_KILL) && !source.is(DamageTypes.FELL_OUT_OF_WORLD); }

    private static void destroyShockwaveTerrain(ManasSkillInstance instance, LivingEntity entity, double radius) {
        // Does nothing unless skill griefing is allowed and no pre-grief listener cancels it.
        if (!(entity.level() instanceof ServerLevel world) || !TensuraGameRules.canSkillGrief(world)) {
            return;
        }
        Vec3 center = entity.position();
        if (TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(
                instance, world, entity, center.x, center.y, center.z).isFalse()) {
            return;
        }
        // Starts from the block under the caster's feet.
        BlockPos origin = BlockPos.containing(center).below();
        int horizontal = (int) Math.ceil(radius);
        int changed = 0;
        // Caps the number of blocks broken by a single slam.
        int budget = Math.min(1536, Math.max(128, horizontal * horizontal * 4));
        // Rings grow outward, so the budget is spent near the centre first. Positions closer than
        // ring - 1 were covered by earlier rings and are skipped; re-visited blocks already broken
        // read as air.
        for (int ring = 0; ring <= horizontal && changed < budget; ring++) {
            for (int x = -ring; x <= ring && changed < budget; x++) {
                for (int z = -ring; z <= ring && changed < budget; z++) {
                    double distance = Math.sqrt(x * x + z * z);
                    if (distance > radius || distance < ring - 1.0D) {
                        continue;
                    }
                    // The crater is 3 blocks deep within 24% of the radius, 2 within 58%, and 1
                    // beyond. The rise tapers outward: at a radius of 10, the centre clears 5
                    // blocks up and a distance of 9 clears 1.
                    int depth = distance < radius * 0.24D ? 3 : distance < radius * 0.58D ? 2 : 1;
                    int rise = Math.max(1, (int) Math.ceil((1.0D - distance / radius) * radius * 0.45D));
                    for (int y = -depth + 1; y <= rise && changed < budget; y++) {
                        BlockPos pos = origin.offset(x, y, z);
                        // Positions in unloaded chunks are skipped, so the slam never loads
                        // chunks.
                        if (!world.hasChunkAt(pos)) {
                            continue;
                        }
                        BlockState state = world.getBlockState(pos);
                        float hardness = state.getDestroySpeed(world, pos);
                        // Skips air, tagged unbreakable and labyrinth blocks, block entities,
                        // fluids, unbreakable blocks (negative hardness) and anything harder than
                        // 50.
                        if (state.isAir()
                                || state.is(TensuraBlockTags.SKILL_UNBREAKABLE)
                                || state.is(TensuraBlockTags.LABYRINTH_BLOCKS)
                                || state.hasBlockEntity()
                                || !state.getFluidState().isEmpty()
                                || hardness < 0.0F
                                || hardness > 50.0F) {
                            continue;
                        }
                        // Blocks are destroyed without drops, with the caster credited as the
                        // breaker.
                        world.destroyBlock(pos, false, entity);
                        changed++;
                    }
                }
            }
        }
        // The post-grief event and terrain visuals fire only when at least one block broke.
        if (changed > 0) {
            TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(
                    instance, world, entity, center.x, center.y, center.z);
            ImmortalArmorVfx.shockwaveTerrain(world, center, radius, changed);
        }
    }

    private static boolean isDirectMelee(LivingEntity user, DamageSource source) {
        // Both the causing and the direct entity must be the user, which rules out projectiles and
        // summons.
        return source.getEntity() == user && source.getDirectEntity() == user
                && TensuraDamageHelper.isPhysicalAttack(source);
    }

    private static boolean isOwnAbility(ManasSkillInstance instance, DamageSource source) {
        // Matches when the damage carries an ability instance whose skill is this same skill.
        return source instanceof TensuraDamageSource tensuraSource
                && tensuraSource.tensura$getAbilityInstance() != null
                && tensuraSource.tensura$getAbilityInstance().getSkill().equals(instance.getSkill());
    }

    private static boolean preventsReformation(LivingEntity entity, DamageSource source) {
        // Anti-regeneration, the kill command and the void all stop both owner and fragment
        // reformation.
        return AntiRegenerationEffect.isActive(entity) || source.is(DamageTypes.GENERIC_KILL)
                || source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    /**
     * Ignores height, so the slam's circle test is purely horizontal.
     */
    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) { double x = first.x - second.x, z = first.z - second.z; return x * x + z * z; }
    /**
     * Armor equals max EP times a fraction, never negative; for example, 500 EP at 0.02 gives 10.
     * Toughness, knockback resistance and the movement bonus come straight from config.
     */
    private static void applyGoldenArmorAttributes(LivingEntity entity) { addModifier(entity, Attributes.ARMOR, ARMOR_BONUS, Math.max(0.0D, EnergyHelper.getMaxEP(entity) * MisariaConfig.VALUES.fightingGodEpArmorFraction.get()), AttributeModifier.Operation.ADD_VALUE); addModifier(entity, Attributes.ARMOR_TOUGHNESS, ARMOR_TOUGHNESS, MisariaConfig.VALUES.fightingGodArmorToughness.get(), AttributeModifier.Operation.ADD_VALUE); addModifier(entity, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK, MisariaConfig.VALUES.fightingGodArmorKnockbackResistance.get(), AttributeModifier.Operation.ADD_VALUE); addModifier(entity, Attributes.MOVEMENT_SPEED, MOVEMENT, MisariaConfig.VALUES.fightingGodArmorMovementBonus.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL); }
    private static void removeGoldenArmorAttributes(LivingEntity entity) { removeModifier(entity, Attributes.ARMOR, ARMOR_BONUS); removeModifier(entity, Attributes.ARMOR_TOUGHNESS, ARMOR_TOUGHNESS); removeModifier(entity, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK); removeModifier(entity, Attributes.MOVEMENT_SPEED, MOVEMENT); }
    /**
     * The config value is in seconds and is converted to ticks.
     */
    @Override protected int getKineticAbsorbDurationTicks() { return MisariaConfig.VALUES.fightingGodKineticDurationSeconds.get() * 20; }
    @Override protected double getHeavyImpactRadius(ManasSkillInstance instance) { return MisariaConfig.VALUES.fightingGodHeavyImpactRadius.get() * MisariaConfig.rangeMultiplier(instance.getSkillId()); }
    /**
     * Takes the inherited damage as a minimum, and uses the fist-based figure times the weapon
     * multiplier when that is larger.
     */
    @Override protected float getHeavyImpactDamage(ManasSkillInstance instance, LivingEntity entity) { float configured = super.getHeavyImpactDamage(instance, entity); double multiplier = instance.isMastered(entity) ? MisariaConfig.VALUES.fightingGodHeavyImpactWeaponMultiplierMastered.get() : MisariaConfig.VALUES.fightingGodHeavyImpactWeaponMultiplier.get(); return PhysicalMoveScaling.greaterOfMinimumOrAttack(configured, effectiveFistDamage(instance, entity), multiplier, 1.0D); }
    /**
     * Builds fist damage from base attack, the golden shell multipliers and flat bonus (1.5 times
     * when mastered), the skill damage multiplier, body-stage output, and the armor melee
     * multiplier when armored.
     */
    private static double effectiveFistDamage(ManasSkillInstance instance, LivingEntity entity) { boolean mastered = instance.isMastered(entity); double bodyMultiplier = mastered ? MisariaConfig.VALUES.goldenShellSizeMeleeMultiplierMastered.get() : MisariaConfig.VALUES.goldenShellSizeMeleeMultiplier.get(); double bodyFlat = MisariaConfig.VALUES.goldenShellAdditiveDamage.get() * (mastered ? 1.5D : 1.0D); double skillMultiplier = isGoldenArmorActive(instance) ? MisariaConfig.VALUES.fightingGodMeleeMultiplier.get() : 1.0D; return PhysicalMoveScaling.effectiveFistDamage(entity.getAttributeValue(Attributes.ATTACK_DAMAGE), MisariaConfig.VALUES.goldenShellMultiplicativeDamage.get(), bodyMultiplier, bodyFlat, MisariaConfig.damageMultiplier(instance.getSkillId()), FightingGodSkill.bodyStageOutput(instance), skillMultiplier); }
    @Override protected int getHeavyImpactFragilityAmplifier(ManasSkillInstance instance, LivingEntity entity) { return instance.isMastered(entity) ? 2 : 1; }
    /**
     * Swords get a fixed attack speed. Other held items slower than the configured floor are
     * raised to it, and bare hands or faster items are scaled by the general multiplier.
     */
    @Override protected double getTargetAttackSpeed(ManasSkillInstance instance, LivingEntity entity, double current) { if (entity.getMainHandItem().is(ItemTags.SWORDS)) return MisariaConfig.VALUES.fightingGodSwordAttackSpeed.get(); double weapon = MisariaConfig.VALUES.fightingGodSlowWeaponAttackSpeed.get(); if (!entity.getMainHandItem().isEmpty() && current < weapon) return weapon; return current * MisariaConfig.VALUES.fightingGodGeneralAttackSpeedMultiplier.get(); }
}
