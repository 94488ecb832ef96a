/*
 * Implements a sword skill with two selectable abilities, a dash that damages everything along its
 * path and a multi-strike flurry on one target, plus a passive drawing stance that boosts a melee
 * hit after a period without attacking. Melee hits reach onDamageEntity, which scales damage and,
 * when the stance is ready, starts a bleed on the target. The bleed and flurry are held in static
 * maps keyed by the user's UUID and shared by every instance of the skill. Both are advanced from
 * the tick callbacks against game time. Every attack re-arms the stance's ready time, which is
 * stored in the skill instance's tag.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaTags;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class FencerSkill extends Skill {
    /**
     * Modes 0 and 1 are the ones players can select. Mode 90 lies outside the getModes range and
     * only tags the bleed's damage sources, so it never shows a cooldown and its raw aura cost
     * falls to the 0.0 default.
     */
    protected static final int FLASH_STEP_MODE = 0;
    protected static final int BLADE_TEMPEST_MODE = 1;
    protected static final int INTERNAL_BLEED_MODE = 90;

    /**
     * Tag key holding the game tick from which the next melee hit counts as a drawing strike.
     */
    private static final String DRAWING_READY_AT = "fencer_drawing_ready_at";
    /**
     * Owner UUID to a map of target UUID to bleed timers. An owner can bleed several targets at
     * once, and each target has at most one entry per owner.
     */
    private static final Map<UUID, Map<UUID, BleedState>> ACTIVE_BLEEDS = new ConcurrentHashMap<>();
    /**
     * At most one running flurry per user; starting a new one replaces the old state.
     */
    private static final Map<UUID, TempestState> ACTIVE_TEMPESTS = new ConcurrentHashMap<>();

    public FencerSkill() {
        this(SkillType.UNIQUE);
    }

    protected FencerSkill(SkillType type) {
        super(type);
        NorthSwordPathEvents.installSkillGuards();
    }

    public int getMaxMastery() {
        return 100;
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/unique/fencer.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int modes = getModes(instance);
        // Wraps in both directions across the two modes: from mode 0, reverse gives floorMod(-1,
        // 2) = 1, and from mode 1, forward gives 2 % 2 = 0.
        return reverse ? Math.floorMod(mode - 1, modes) : (mode + 1) % modes;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case FLASH_STEP_MODE -> "fencer.flash_step";
            case BLADE_TEMPEST_MODE -> "fencer.blade_tempest";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double cost = switch (mode) {
            case FLASH_STEP_MODE -> MisariaConfig.VALUES.sword.flashStepAuraCost.get();
            case BLADE_TEMPEST_MODE -> MisariaConfig.VALUES.sword.bladeTempestAuraCost.get();
            default -> 0.0D;
        };
        return MisariaConfig.auraCost(cost, instance.getSkillId());
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Limits the cooldown display to real modes, which excludes the internal bleed mode.
        return mode >= 0 && mode < getModes(instance) && super.shouldShowCoolDown(instance, entity, mode);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Learning arms the stance rather than readying it, so the first drawing strike becomes
        // possible only after the full delay.
        armDrawingStance(instance, entity);
        instance.markDirty();
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        super.onSkillMastered(instance, entity);
        // Re-arms with the mastered delay, which armDrawingStance picks once isMastered is true.
        armDrawingStance(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Drops this user's pending bleeds and flurry so that no damage is dealt after the skill
        // is gone.
        ACTIVE_BLEEDS.remove(entity.getUUID());
        ACTIVE_TEMPESTS.remove(entity.getUUID());
        super.onForgetSkill(instance, entity);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Both tick entry points run the same work. Pulses and strikes are gated by stored game
        // ticks that move forward when they fire, so a second call in the same tick finds nothing
        // due (a bleed that has fallen behind catches up one pulse per call).
        fastTick(instance, entity);
    }

    public void fastTick(ManasSkillInstance instance, LivingEntity entity) {
        tickBleedingTargets(instance, entity);
        tickBladeTempest(instance, entity);
    }

    public void clearRuntimeState(ManasSkillInstance instance, LivingEntity entity) {
        ACTIVE_BLEEDS.remove(entity.getUUID());
        ACTIVE_TEMPESTS.remove(entity.getUUID());
    }

    public static void clearAllTransientCombatState() {
        ACTIVE_BLEEDS.clear();
        ACTIVE_TEMPESTS.clear();
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) {
        // Abilities run only on the server, and each mode checks its own cooldown.
        if (entity.level().isClientSide || instance.onCoolDown(activeMode)) {
            return;
        }
        switch (activeMode) {
            case FLASH_STEP_MODE -> flashStep(instance, entity);
            case BLADE_TEMPEST_MODE -> bladeTempest(instance, entity);
            default -> {
            }
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        if (MisariaAllyHelper.isProtected(user, target)) {
            return true;
        }
        // The battlewill boost is applied before the filter below, so it also reaches indirect or
        // non-physical sources, as long as they come from a Battlewill ability.
        applyBattlewillMultiplier(instance, user, source, damage);
        // Only direct physical hits by the user count. Damage created by this same skill (dash,
        // flurry, bleed) is excluded so that it cannot trigger the stance or a new bleed.
        if (source.getDirectEntity() != user || !TensuraDamageHelper.isPhysicalAttack(source) || isOwnSource(instance, source)) {
            return true;
        }

        if (instance.isToggled() && user.getMainHandItem().is(MisariaTags.FENCER_WEAPONS)) {
            boolean ultimate = instance.getSkill() instanceof SwordGodGalFarionSkill;
            // There are four multipliers, chosen by whether the skill is the Sword God variant and
            // whether it is mastered. They apply only while the skill is toggled on and a tagged
            // weapon is held.
            double swordMultiplier = ultimate
                    ? (instance.isMastered(user) ? (double) MisariaConfig.VALUES.sword.swordGodSwordDamageMultiplierMastered.get()
                    : (double) MisariaConfig.VALUES.sword.swordGodSwordDamageMultiplier.get())
                    : (instance.isMastered(user) ? (double) MisariaConfig.VALUES.sword.fencerSwordDamageMultiplierMastered.get()
                    : (double) MisariaConfig.VALUES.sword.fencerSwordDamageMultiplier.get());
            damage.set((float) (damage.get() * swordMultiplier));
        }

        long now = user.level().getGameTime();
        // The readiness check must come before recordAttackAttempt, because that call moves the
        // ready tick forward and would make every hit look unready.
        boolean drawingStance = now >= instance.getOrCreateTag().getLong(DRAWING_READY_AT);
        recordAttackAttempt(instance, user);
        if (!drawingStance) {
            return true;
        }

        // A strike from a ready drawing stance deals bonus damage, bleeds the target and crits.
        damage.set(damage.get() * MisariaConfig.VALUES.sword.drawingDamageMultiplier.get().floatValue());
        applyBleed(instance, user, target);
        instance.addMasteryPoint(user);

        if (user instanceof Player player) {
            player.crit(target);
        }
        user.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_CRIT, ABILITY_SOUND, 1.1F, 0.8F);
        if (user.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                    target.getZ(), 18, 0.35D, 0.45D, 0.35D, 0.25D);
        }
        return true;
    }

    protected double battlewillMultiplier(ManasSkillInstance instance, LivingEntity user) {
        // Subclasses can override this to supply their own battlewill scaling.
        // applyBattlewillMultiplier stays final and always routes through it.
        return instance.isMastered(user)
                ? (double) MisariaConfig.VALUES.sword.fencerBattlewillMultiplierMastered.get()
                : (double) MisariaConfig.VALUES.sword.fencerBattlewillMultiplier.get();
    }

    protected final void applyBattlewillMultiplier(ManasSkillInstance instance, LivingEntity user,
                                                   DamageSource source, Changeable<Float> damage) {
        if (instance.isToggled()
                && source instanceof TensuraDamageSource tensura
                && tensura.tensura$getAbilityInstance() != null
                && (Object) tensura.tensura$getAbilityInstance().getSkill() instanceof Battlewill) {
            damage.set((float) (damage.get() * battlewillMultiplier(instance, user)));
        }
    }

    /**
     * Matches by skill identity rather than by instance, so any source created by this skill type
     * counts as its own.
     */
    protected static boolean isOwnSource(ManasSkillInstance instance, DamageSource source) {
        return source instanceof TensuraDamageSource tensura
                && tensura.tensura$getAbilityInstance() != null
                && tensura.tensura$getAbilityInstance().getSkill() == instance.getSkill();
    }

    /**
     * Every attack, whether melee, dash or flurry, resets the stance so that it has to recharge.
     */
    public static void recordAttackAttempt(ManasSkillInstance instance, LivingEntity user) {
        armDrawingStance(instance, user);
        instance.markDirty();
    }

    private static void armDrawingStance(ManasSkillInstance instance, LivingEntity user) {
        // The config gives whole seconds, which are converted to ticks at 20 per second. A
        // 3-second delay armed at tick 5000 makes the stance ready at tick 5060.
        long delay = (instance.isMastered(user)
                ? (int) MisariaConfig.VALUES.sword.drawingDelayMasteredSeconds.get()
                : (int) MisariaConfig.VALUES.sword.drawingDelaySeconds.get()) * 20L;
        instance.getOrCreateTag().putLong(DRAWING_READY_AT, user.level().getGameTime() + delay);
    }

    private void flashStep(ManasSkillInstance instance, LivingEntity user) {
        Vec3 start = user.position();
        boolean ultimate = instance.getSkill() instanceof SwordGodGalFarionSkill;
        // The Sword God variant ignores the configured distance and always tries 10 blocks.
        double distance = ultimate ? 10.0D : (double) MisariaConfig.VALUES.sword.flashStepDistance.get();
        Vec3 end = safeForwardPosition(user, distance);
        // The dash is cancelled when the clear path is under 0.5 blocks (0.25 squared distance),
        // for example when looking straight up or down or facing a wall, or when energy is short.
        // In that case no cooldown is set.
        if (end.distanceToSqr(start) < 0.25D || EnergyHelper.isOutOfEnergy(user, instance, FLASH_STEP_MODE)) {
            return;
        }

        recordAttackAttempt(instance, user);
        // Teleporting must happen before the hit box below is built, because that box is derived
        // from the user's bounding box at the end point.
        user.teleportTo(end.x, end.y, end.z);
        // Clears accumulated fall distance so that a dash taken mid-fall does not end in fall
        // damage.
        user.resetFallDistance();

        float weaponDamage = (float) user.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Damage scales with the weapon but has a configured floor. With attack 10, a 1.5
        // multiplier and a minimum of 6, the damage is 15; the mastered Sword God variant then
        // doubles it to 30.
        float damage = instance.isMastered(user)
                ? Math.max(MisariaConfig.VALUES.sword.flashStepMinimumDamageMastered.get().floatValue(),
                weaponDamage * MisariaConfig.VALUES.sword.flashStepWeaponMultiplierMastered.get().floatValue())
                : Math.max(MisariaConfig.VALUES.sword.flashStepMinimumDamage.get().floatValue(),
                weaponDamage * MisariaConfig.VALUES.sword.flashStepWeaponMultiplier.get().floatValue());
        if (ultimate) {
            damage *= instance.isMastered(user) ? 2.0F : 1.6F;
        }
        DamageSource source = createSource(instance, user, DamageTypes.PLAYER_ATTACK, FLASH_STEP_MODE);
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setDodgeBypass();
            tensura.tensura$setResistanceBypassLevel(0.5F);
        }

        // Moves the end-point box back by (start minus end) to cover the start, then unions it
        // with the current box, so it spans the whole dash. The box is a broad filter, and the
        // segment test below decides the actual hits.
        net.minecraft.world.phys.AABB path = user.getBoundingBox()
                .move(start.subtract(end))
                .minmax(user.getBoundingBox())
                .inflate(ultimate ? 1.35D : 0.75D);
        end.subtract(start);
        // A target is hit when its centre lies within half its width plus a 0.9-block margin (1.5
        // for the Sword God variant) of the dash line. Allies are skipped.
        for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class, path,
                candidate -> !MisariaAllyHelper.isProtected(user, candidate)
                        && distanceToSegmentSqr(candidate.getBoundingBox().getCenter(), start, end)
                        <= Math.pow(candidate.getBbWidth() * 0.5D + (ultimate ? 1.5D : 0.9D), 2.0D))) {
            // Clearing invulnerability frames lets the dash land even on targets that were just
            // hit.
            target.invulnerableTime = 0;
            target.hurt(source, damage);
        }

        int cooldown = instance.isMastered(user)
                ? (int) MisariaConfig.VALUES.sword.flashStepCooldownMasteredSeconds.get()
                : (int) MisariaConfig.VALUES.sword.flashStepCooldownSeconds.get();
        if (ultimate) {
            // The Sword God variant cuts one second (two if mastered) with a floor of 1, so a
            // 5-second cooldown becomes 3.
            cooldown = Math.max(1, cooldown - (instance.isMastered(user) ? 2 : 1));
        }
        instance.setCoolDown(cooldown, FLASH_STEP_MODE);
        instance.addMasteryPoint(user);
        instance.markDirty();
        user.level().playSound(null, end.x, end.y, end.z, net.minecraft.sounds.SoundEvents.PLAYER_TELEPORT,
                ABILITY_SOUND, 0.9F, 1.5F);
        if (user.level() instanceof ServerLevel level) {
            spawnFlashTrail(level, start, end);
        }
    }

    private void bladeTempest(ManasSkillInstance instance, LivingEntity user) {
        double range = instance.isMastered(user)
                ? (double) MisariaConfig.VALUES.sword.bladeTempestRangeMastered.get()
                : (double) MisariaConfig.VALUES.sword.bladeTempestRange.get();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(user, range, false);
        // The flurry needs a non-allied target under the crosshair within range, and enough
        // energy. Otherwise nothing is consumed and no cooldown is set.
        if (target == null || MisariaAllyHelper.isProtected(user, target)
                || EnergyHelper.isOutOfEnergy(user, instance, BLADE_TEMPEST_MODE)) {
            return;
        }

        recordAttackAttempt(instance, user);
        int interval = bladeTempestInterval(user);
        // The first strike is scheduled for the current tick, so the immediate tickBladeTempest
        // call below delivers it at once. The cooldown starts at activation, not when the flurry
        // ends.
        ACTIVE_TEMPESTS.put(user.getUUID(), new TempestState(target.getUUID(),
                bladeTempestStrikes(instance, user), interval, user.level().getGameTime()));
        instance.setCoolDown(instance.isMastered(user)
                ? (int) MisariaConfig.VALUES.sword.bladeTempestCooldownMasteredSeconds.get()
                : (int) MisariaConfig.VALUES.sword.bladeTempestCooldownSeconds.get(), BLADE_TEMPEST_MODE);
        instance.markDirty();
        tickBladeTempest(instance, user);
    }

    protected int bladeTempestStrikes(ManasSkillInstance instance, LivingEntity user) {
        return (int) MisariaConfig.VALUES.sword.bladeTempestStrikes.get();
    }

    private static int bladeTempestInterval(LivingEntity user) {
        // A tagged fencer weapon always strikes every 2 ticks.
        if (user.getMainHandItem().is(MisariaTags.FENCER_WEAPONS)) {
            return 2;
        }
        // Attack speed has a floor of 0.1 so the division stays finite. For example, 1.6 gives
        // ceil(2.0) = 2, 0.8 gives 4, and the floor itself gives 32. The result is never below 2.
        double attackSpeed = Math.max(0.1D, user.getAttributeValue(Attributes.ATTACK_SPEED));
        return Math.max(2, (int) Math.ceil(3.2D / attackSpeed));
    }

    private void tickBladeTempest(ManasSkillInstance instance, LivingEntity user) {
        if (!(user.level() instanceof ServerLevel level)) {
            return;
        }
        TempestState tempest = ACTIVE_TEMPESTS.get(user.getUUID());
        if (tempest == null || level.getGameTime() < tempest.nextStrike) {
            return;
        }
        // The flurry is cancelled if the target is unloaded, dead, now an ally, or more than 10
        // blocks away. No mastery is awarded on cancellation.
        if (!(level.getEntity(tempest.target) instanceof LivingEntity target)
                || !target.isAlive() || MisariaAllyHelper.isProtected(user, target)
                || target.distanceToSqr(user) > 100.0D) {
            ACTIVE_TEMPESTS.remove(user.getUUID());
            return;
        }

        float hitDamage = (float) user.getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (instance.getSkill() instanceof SwordGodGalFarionSkill) {
            hitDamage *= instance.isMastered(user) ? 1.75F : 1.4F;
        }
        DamageSource source = createSource(instance, user, DamageTypes.PLAYER_ATTACK, BLADE_TEMPEST_MODE);
        // Resetting both hurt timers lets strikes 2 ticks apart register, and lets the first
        // strike land even after the target was just hit.
        target.invulnerableTime = 0;
        target.hurtTime = 0;
        boolean connected = target.hurt(source, hitDamage);
        user.swing(InteractionHand.MAIN_HAND, true);

        int completed = tempest.totalStrikes - tempest.remainingStrikes;
        // Blade particles step evenly around the target and rise from 0.25 to 0.85 of its height.
        // With 5 strikes they sit 72 degrees apart at heights 0.25, 0.40, 0.55, 0.70 and 0.85. The
        // max(1, ...) term avoids dividing by zero when there is a single strike.
        double bladeAngle = completed * (Math.PI * 2.0D / tempest.totalStrikes);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                target.getX() + Math.cos(bladeAngle) * 0.8D,
                target.getY() + target.getBbHeight() * (0.25D + completed * (0.6D / Math.max(1, tempest.totalStrikes - 1))),
                target.getZ() + Math.sin(bladeAngle) * 0.8D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, ABILITY_SOUND, 0.8F,
                1.15F + completed * 0.06F);

        if (connected) {
            tempest.connected = true;
        }
        tempest.remainingStrikes--;
        if (tempest.remainingStrikes <= 0) {
            ACTIVE_TEMPESTS.remove(user.getUUID());
            // Mastery is granted once per flurry, and only if at least one strike actually dealt
            // damage.
            if (tempest.connected) {
                instance.addMasteryPoint(user);
            }
        } else {
            tempest.nextStrike = level.getGameTime() + tempest.intervalTicks;
        }
    }

    private void applyBleed(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        long now = owner.level().getGameTime();
        // Re-applying to the same target replaces its timers, which restarts the duration. The
        // first pulse comes 20 ticks after the hit.
        ACTIVE_BLEEDS.computeIfAbsent(owner.getUUID(), ignored -> new ConcurrentHashMap<>())
                .put(target.getUUID(), new BleedState(now
                        + MisariaConfig.VALUES.sword.drawingBleedSeconds.get() * 20L, now + 20L));
    }

    private void tickBleedingTargets(ManasSkillInstance instance, LivingEntity owner) {
        if (!(owner.level() instanceof ServerLevel level)) {
            return;
        }
        Map<UUID, BleedState> targets = ACTIVE_BLEEDS.get(owner.getUUID());
        if (targets == null || targets.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        Iterator<Map.Entry<UUID, BleedState>> iterator = targets.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, BleedState> entry = iterator.next();
            BleedState bleed = entry.getValue();
            if (!(level.getEntity(entry.getKey()) instanceof LivingEntity target)
                    || !target.isAlive() || now > bleed.until) {
                // Removing through the iterator prunes dead, unloaded or expired targets while the
                // map is being walked.
                iterator.remove();
                continue;
            }
            if (now >= bleed.nextPulse) {
                // The next pulse advances from its scheduled tick, not from now, so the rhythm
                // stays fixed at one second.
                bleed.nextPulse += 20L;
                // Damage has a floor: attack 8 with a 0.25 multiplier gives 2, unless the
                // configured minimum is higher.
                float bleedDamage = Math.max(MisariaConfig.VALUES.sword.drawingBleedMinimumDamage.get().floatValue(),
                        (float) owner.getAttributeValue(Attributes.ATTACK_DAMAGE)
                                * MisariaConfig.VALUES.sword.drawingBleedWeaponMultiplier.get().floatValue());
                DamageSource source = createSource(instance, owner, DamageTypes.PLAYER_ATTACK, INTERNAL_BLEED_MODE);
                target.invulnerableTime = 0;
                target.hurt(source, bleedDamage);
                level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(),
                        target.getY() + target.getBbHeight() * 0.6D, target.getZ(), 7, 0.25D, 0.3D, 0.25D, 0.05D);
            }
        }
        // Drops the owner's empty inner map so that the next tick returns early.
        if (targets.isEmpty()) {
            ACTIVE_BLEEDS.remove(owner.getUUID());
        }
    }

    protected static Vec3 safeForwardPosition(LivingEntity entity, double distance) {
        Vec3 look = entity.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        // When looking almost straight up or down there is no horizontal direction, so the current
        // position is returned and the caller's minimum-distance check rejects the dash.
        if (horizontal.lengthSqr() < 1.0E-6D) {
            return entity.position();
        }
        Vec3 direction = horizontal.normalize();
        Vec3 start = entity.position();
        Vec3 best = start;
        // Probes every 0.25 blocks and stops at the first position where the moved box collides,
        // returning the last clear one. The small epsilon keeps the final step (for example 6.0 of
        // 6) despite floating-point accumulation.
        for (double travelled = 0.25D; travelled <= distance + 0.0001D; travelled += 0.25D) {
            Vec3 candidate = start.add(direction.scale(travelled));
            if (!entity.level().noCollision(entity, entity.getBoundingBox().move(candidate.subtract(start)))) {
                break;
            }
            best = candidate;
        }
        return best;
    }

    protected static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSqr = segment.lengthSqr();
        // A zero-length segment falls back to the plain distance from the start.
        if (lengthSqr < 1.0E-8D) {
            return point.distanceToSqr(start);
        }
        // Projects the point onto the segment, clamped to its ends. For start (0,0,0), end (4,0,0)
        // and point (5,1,0), the ratio is 20/16 = 1.25, clamped to 1, so the closest point is
        // (4,0,0) and the squared distance is 2.
        double projection = Math.max(0.0D, Math.min(1.0D, point.subtract(start).dot(segment) / lengthSqr));
        return point.distanceToSqr(start.add(segment.scale(projection)));
    }

    private static void spawnFlashTrail(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        // Places about two samples per block with at least 4, and the loop includes both ends. A
        // 6-block dash gives 12 samples and 13 puffs.
        int samples = Math.max(4, (int) Math.ceil(segment.length() * 2.0D));
        for (int index = 0; index <= samples; index++) {
            Vec3 position = start.add(segment.scale(index / (double) samples));
            level.sendParticles(ParticleTypes.CLOUD, position.x, position.y + 0.9D, position.z, 2,
                    0.08D, 0.15D, 0.08D, 0.01D);
        }
        TensuraParticleHelper.spawnServerParticles(level, TensuraParticleUtils.getColorlessWave(0.6F, 1.8F),
                end.x, end.y + 0.8D, end.z);
    }

    /**
     * Per-target bleed timers: a fixed expiry tick and the mutable tick of the next pulse.
     */
    private static final class BleedState {
        private final long until;
        private long nextPulse;

        private BleedState(long until, long nextPulse) {
            this.until = until;
            this.nextPulse = nextPulse;
        }
    }

    /**
     * Mutable flurry progress: the target and strike counts are fixed, while the remaining count,
     * next strike tick and connected flag change as it runs.
     */
    private static final class TempestState {
        private final UUID target;
        private final int totalStrikes;
        private final int intervalTicks;
        private int remainingStrikes;
        private long nextStrike;
        private boolean connected;

        private TempestState(UUID target, int totalStrikes, int intervalTicks, long nextStrike) {
            this.target = target;
            this.totalStrikes = totalStrikes;
            this.intervalTicks = intervalTicks;
            this.remainingStrikes = totalStrikes;
            this.nextStrike = nextStrike;
        }
    }
}
