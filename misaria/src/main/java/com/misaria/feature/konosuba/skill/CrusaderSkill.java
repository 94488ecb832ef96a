/*
 * Implements a two-mode crusader skill: while it is learned, each server tick keeps health,
 * spiritual-health, armor and dodge attribute modifiers in place. Toggling it adds speed penalties
 * and extra damage negation, and pressing it either opens a one-hit guard window or starts a taunt
 * that pulls nearby mobs onto the user. Per-user timers live in the skill instance tag, while each
 * taunted mob carries its own claim (owner UUID, activation tick, end tick) and a snapshot of its
 * prior target and anger in its persistent data. onTick refreshes claims through maintainDecoy
 * while the taunt lasts and calls cleanupDecoy once it ends; tickTaggedDecoyMob lets a mob drop a
 * stale claim by itself, and restoreMobDecoy is the one path that puts the snapshot back and
 * erases the claim. Damage hooks apply the guard counter, flat negation and a miss chance on the
 * user's own physical hits.
 */
package com.misaria.feature.konosuba.skill;

import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.feature.mushoku.magic.NativeCircleVfx;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A FortressGoddessSkill instance gets the upgraded values for every setting read through
 * inheritedUpgrade, whether or not it is mastered.
 */
public class CrusaderSkill extends Skill {
    /**
     * Mode indices used by onPressed and getModeId; any mode other than PUNISHING_GUARD falls back
     * to the decoy.
     */
    public static final int DECOY = 0, PUNISHING_GUARD = 1;
    /**
     * Keys in the skill instance tag: the tick the current taunt started, which serves as its
     * identity when matching mob claims, the tick it ends, and the tick the guard window closes.
     */
    protected static final String DECOY_UNTIL = "crusader_decoy_until";
    protected static final String DECOY_ACTIVATION = "crusader_decoy_activation";
    protected static final String GUARD_UNTIL = "crusader_guard_until";
    /**
     * Keys in each mob's persistent data: the claim (owner UUID string, activation tick, end tick)
     * and the snapshot of what the mob was doing before it was taunted.
     */
    private static final String MOB_DECOY_OWNER = "misaria_decoy_owner";
    private static final String MOB_DECOY_ACTIVATION = "misaria_decoy_activation";
    private static final String MOB_DECOY_UNTIL = "misaria_decoy_until";
    private static final String MOB_PREVIOUS_TARGET = "misaria_decoy_previous_target";
    private static final String MOB_PREVIOUS_LAST_HURT = "misaria_decoy_previous_last_hurt";
    private static final String MOB_PREVIOUS_ANGER = "misaria_decoy_previous_anger";
    private static final String MOB_PREVIOUS_ANGER_TIME = "misaria_decoy_previous_anger_time";
    /**
     * Per-owner record of the last activation that already counted toward decoy progress;
     * clearMobDecoyData leaves it in place, so one activation counts a given mob at most once.
     */
    private static final String MOB_COUNTED_ACTIVATIONS = "misaria_decoy_counted_activations";
    /**
     * Fixed modifier ids, so replace overwrites the same modifier on every call instead of
     * stacking, and remove can find it later.
     */
    protected static final ResourceLocation HEALTH = id("crusader_health"), SOUL = id("crusader_soul");
    protected static final ResourceLocation ARMOR = id("crusader_armor"), DODGE_M = id("crusader_no_dodge_m"), DODGE_P = id("crusader_no_dodge_p");
    private static final ResourceLocation STANCE_SPEED = id("crusader_stance_speed");
    private static final ResourceLocation STANCE_ATTACK_SPEED = id("crusader_stance_attack_speed");

    /**
     * Defaults to a unique skill; the protected constructor lets a subclass choose its type.
     */
    public CrusaderSkill() { this(SkillType.UNIQUE); }
    protected CrusaderSkill(SkillType type) { super(type); }
    @Override public int getMaxMastery() { return 100; }
    @Override public ResourceLocation getSkillIcon() { return id("textures/skill/unique/crusader.png"); }
    @Override public int getModes(ManasSkillInstance instance) { return 2; }
    /**
     * Cycles through the two modes with wraparound: going in reverse from 0, floorMod(-1, 2) gives
     * 1, where % would give -1.
     */
    @Override public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }
    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        return mode == PUNISHING_GUARD ? "crusader.punishing_guard" : "crusader.decoy";
    }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    /**
     * Applies the stance penalties at once rather than waiting for the next tick's reconcile; the
     * circle, particles and sound are sent only on the server.
     */
    @Override public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        reconcileStance(entity, true);
        if (entity.level() instanceof ServerLevel l) {
            NativeCircleVfx.forward(l, entity, instance, MagicCircleVariant.BARRIER, inheritedUpgrade(instance, entity) ? 4.5F : 3.5F, 18, 1.25);
            l.sendParticles(new DustParticleOptions(new Vector3f(1F, .78F, .2F), 1.2F), entity.getX(), entity.getY() + entity.getBbHeight() * .5, entity.getZ(), 28, .65, .8, .65, .02);
            l.playSound(null, entity.blockPosition(), TensuraSoundEvents.DEFENCE_ACTIVATE.get(), SoundSource.PLAYERS, 1.15F, .92F);
        }
    }
    /**
     * Removes only the stance penalties; the health, armor and dodge modifiers stay because
     * reconcile keeps them for as long as the skill is held.
     */
    @Override public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        reconcileStance(entity, false);
        if (!entity.level().isClientSide) entity.level().playSound(null, entity.blockPosition(), TensuraSoundEvents.DEFENCE_DEACTIVATE.get(), SoundSource.PLAYERS, .9F, 1.12F);
    }
    /**
     * Applies the modifiers at once, so they hold before the first tick.
     */
    @Override public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) { super.onLearnSkill(instance, entity); reconcile(instance, entity); }
    /**
     * Restores taunted mobs and drops the guard window, then removes by id all seven modifiers
     * that reconcile and reconcileStance add.
     */
    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        clearTransientState(instance, entity); remove(entity, Attributes.MAX_HEALTH, HEALTH); remove(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, SOUL);
        remove(entity, Attributes.ARMOR, ARMOR); remove(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_M);
        remove(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_P); remove(entity, Attributes.MOVEMENT_SPEED, STANCE_SPEED); remove(entity, Attributes.ATTACK_SPEED, STANCE_ATTACK_SPEED); super.onForgetSkill(instance, entity);
    }
    /**
     * Releases every mob this user has claimed and closes any open guard window, leaving the
     * attribute modifiers alone.
     */
    public void clearTransientState(ManasSkillInstance instance, LivingEntity entity) {
        cleanupDecoy(instance, entity);
        instance.getOrCreateTag().remove(GUARD_UNTIL); instance.markDirty();
    }
    /**
     * Server only. An absent DECOY_UNTIL reads as 0, which gives three cases: taunt running
     * (refresh claims), taunt just expired (cleanup, which deletes the key so this branch runs
     * once) and no taunt.
     */
    @Override public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide) return; reconcile(instance, entity); long now = entity.level().getGameTime();
        long until = instance.getOrCreateTag().getLong(DECOY_UNTIL);
        if (until > now) { maintainDecoy(instance, entity); }
        else if (until > 0) cleanupDecoy(instance, entity);
    }
    /**
     * Each mode has its own cooldown, checked before anything happens; presses on the client do
     * nothing.
     */
    @Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) { if (entity.level().isClientSide || instance.onCoolDown(mode)) return; if (mode == PUNISHING_GUARD) activateGuard(instance, entity, mode); else activateDecoy(instance, entity, mode); }
    protected void activateDecoy(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The duration is set in seconds and turned into ticks: a 10-second setting started at
        // game tick 1000 makes DECOY_UNTIL 1200.
        boolean enhanced = inheritedUpgrade(instance, entity); int seconds = enhanced ? KonosubaConfig.VALUES.crusader.decoyDurationMastered.get() : KonosubaConfig.VALUES.crusader.decoyDuration.get();
        long activation = entity.level().getGameTime();
        // A new press changes the activation tick, so claims from an earlier press no longer count
        // as this user's current claim.
        instance.getOrCreateTag().putLong(DECOY_ACTIVATION, activation);
        instance.getOrCreateTag().putLong(DECOY_UNTIL, activation + seconds * 20L);
        // Claims mobs in the same tick instead of waiting for onTick.
        maintainDecoy(instance, entity);
        instance.setCoolDown(enhanced ? KonosubaConfig.VALUES.crusader.decoyCooldownMastered.get() : KonosubaConfig.VALUES.crusader.decoyCooldown.get(), mode);
        if (entity.level() instanceof ServerLevel level) { double radius = decoyRadius(instance, entity); decoyActivationVfx(level, entity, radius); }
        entity.level().playSound(null, entity.blockPosition(), TensuraSoundEvents.COERCION.get(), SoundSource.PLAYERS, 1.8F, .72F);
        instance.addMasteryPoint(entity); instance.markDirty();
    }
    private void maintainDecoy(ManasSkillInstance instance, LivingEntity entity) {
        // Runs every tick while the taunt lasts. The entity query uses a box inflated by the
        // radius, and the distance check below trims it to a sphere.
        if (!(entity.level() instanceof ServerLevel level)) return; double radius = decoyRadius(instance, entity);
        long activation = instance.getOrCreateTag().getLong(DECOY_ACTIVATION);
        long until = instance.getOrCreateTag().getLong(DECOY_UNTIL);
        UUID ownerId = entity.getUUID();
        // Allies that MisariaAllyHelper protects are never pulled in.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(radius), candidate ->
                candidate.isAlive() && !MisariaAllyHelper.isProtected(entity, candidate))) {
            if (mob.distanceToSqr(entity) > radius * radius) continue;
            CompoundTag data = mob.getPersistentData();
            // A stored string that fails to parse yields null here even though the text is not
            // blank, and the second branch below catches that case.
            UUID claimedOwner = readClaimOwner(data);
            // A claim is ours only if both owner and activation match; our own claim from an
            // earlier press is handled like a foreign one.
            boolean sameClaim = ownerId.equals(claimedOwner) && data.getLong(MOB_DECOY_ACTIVATION) == activation;
            // A foreign claim that is still valid wins, and the mob is left alone; an invalid one
            // is undone first, so the snapshot taken next reflects the mob's own state rather than
            // the old taunt.
            if (!sameClaim && claimedOwner != null) {
                if (isCurrentDecoyClaimValid(level, mob, claimedOwner)) continue;
                restoreMobDecoy(level, mob, claimedOwner);
                data = mob.getPersistentData();
            } else if (!sameClaim && !data.getString(MOB_DECOY_OWNER).isBlank()) {
                // For an unreadable owner, passing null makes restoreMobDecoy reset target, last
                // attacker and anger unconditionally.
                restoreMobDecoy(level, mob, null);
                data = mob.getPersistentData();
            }
            // Snapshot and claim happen only on first contact per activation; later ticks just
            // renew the end tick and the target.
            if (!sameClaim) {
                snapshotMobState(mob, data);
                data.putString(MOB_DECOY_OWNER, ownerId.toString());
                data.putLong(MOB_DECOY_ACTIVATION, activation);
                recordDecoyProgressOnce(entity, data, activation);
            }
            data.putLong(MOB_DECOY_UNTIL, until);
            // Target and last attacker are set again every tick, so the mob's own AI cannot switch
            // away for long; neutral mobs also get their persistent anger aimed at the user.
            mob.setTarget(entity); mob.setLastHurtByMob(entity);
            if (mob instanceof NeutralMob neutral) { neutral.setPersistentAngerTarget(ownerId); neutral.startPersistentAngerTimer(); }
        }
        // Refresh the ring visuals every 4 ticks.
        if (entity.tickCount % 4 == 0) decoyLoopVfx(level, entity, radius);
    }
    /**
     * The mastered radius applies when inheritedUpgrade holds. Claim validation calls this on the
     * owner's live instance, so gaining mastery changes the radius mid-taunt.
     */
    protected double decoyRadius(ManasSkillInstance instance, LivingEntity entity) { return (inheritedUpgrade(instance, entity) ? KonosubaConfig.VALUES.crusader.decoyRadiusMastered.get() : KonosubaConfig.VALUES.crusader.decoyRadius.get()).doubleValue(); }
    /**
     * Scans the larger configured radius plus 24 blocks, so mobs that walked out of the ring are
     * still found; with radii of 8 and 12 the box reaches 36 blocks out. Only mobs whose claim
     * names this user are restored, and passing this user's id keeps any target they picked since.
     */
    private void cleanupDecoy(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        double range = Math.max(KonosubaConfig.VALUES.crusader.decoyRadius.get(), KonosubaConfig.VALUES.crusader.decoyRadiusMastered.get()) + 24.0;
        for (Mob mob : entity.level().getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(range))) {
            CompoundTag data = mob.getPersistentData();
            if (!entity.getUUID().toString().equals(data.getString(MOB_DECOY_OWNER))) continue;
            restoreMobDecoy(level, mob, entity.getUUID());
        }
        instance.getOrCreateTag().remove(DECOY_UNTIL); instance.getOrCreateTag().remove(DECOY_ACTIVATION); instance.markDirty();
    }
    /**
     * Lets each tagged mob check its own claim, throttled to every tenth mob tick, so mobs whose
     * owner no longer ticks nearby are still released. An unreadable owner is treated as invalid.
     */
    public static void tickTaggedDecoyMob(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level) || mob.tickCount % 10 != 0) return;
        CompoundTag data = mob.getPersistentData();
        if (data.getString(MOB_DECOY_OWNER).isBlank()) return;
        UUID ownerId = readClaimOwner(data);
        if (ownerId == null || !isCurrentDecoyClaimValid(level, mob, ownerId)) restoreMobDecoy(level, mob, ownerId);
    }
    /**
     * Returns null for a missing, blank or malformed UUID string instead of throwing.
     */
    private static UUID readClaimOwner(CompoundTag data) {
        String ownerText = data.getString(MOB_DECOY_OWNER);
        if (ownerText.isBlank()) return null;
        try { return UUID.fromString(ownerText); } catch (IllegalArgumentException ignored) { return null; }
    }
    /**
     * Clears the old snapshot first, so a field that is now empty, such as having no target, is
     * not restored from an earlier snapshot. Anger time is stored for every neutral mob, even one
     * without an anger target.
     */
    private static void snapshotMobState(Mob mob, CompoundTag data) {
        data.remove(MOB_PREVIOUS_TARGET); data.remove(MOB_PREVIOUS_LAST_HURT); data.remove(MOB_PREVIOUS_ANGER); data.remove(MOB_PREVIOUS_ANGER_TIME);
        if (mob.getTarget() != null) data.putUUID(MOB_PREVIOUS_TARGET, mob.getTarget().getUUID());
        if (mob.getLastHurtByMob() != null) data.putUUID(MOB_PREVIOUS_LAST_HURT, mob.getLastHurtByMob().getUUID());
        if (mob instanceof NeutralMob neutral) {
            if (neutral.getPersistentAngerTarget() != null) data.putUUID(MOB_PREVIOUS_ANGER, neutral.getPersistentAngerTarget());
            data.putInt(MOB_PREVIOUS_ANGER_TIME, neutral.getRemainingPersistentAngerTime());
        }
    }
    /**
     * Only players earn progress. The mob keeps, per owner UUID, the activation already counted; a
     * mob counted for activation 1000 adds nothing more until that owner presses again.
     */
    private static void recordDecoyProgressOnce(LivingEntity owner, CompoundTag data, long activation) {
        if (!(owner instanceof Player player)) return;
        CompoundTag counted = data.getCompound(MOB_COUNTED_ACTIVATIONS); String ownerKey = owner.getUUID().toString();
        // 99 matches any numeric tag type
        if (!counted.contains(ownerKey, 99) || counted.getLong(ownerKey) != activation) {
            // getCompound hands back a detached empty tag when the key is missing, so the tag is
            // put back into data after writing.
            counted.putLong(ownerKey, activation); data.put(MOB_COUNTED_ACTIVATIONS, counted); KonosubaData.add(player, "crusader_decoy_mobs");
        }
    }
    /**
     * A claim is valid only while its end tick is in the future, its owner is alive in this level
     * and not an ally of the mob, the owner's skill still runs the same activation with the same
     * end tick, and the mob is inside the owner's current radius.
     */
    private static boolean isCurrentDecoyClaimValid(ServerLevel level, Mob mob, UUID ownerId) {
        CompoundTag data = mob.getPersistentData(); long now = level.getGameTime();
        if (data.getLong(MOB_DECOY_UNTIL) <= now) return false;
        LivingEntity owner = null;
        // An online player in this level is preferred; otherwise any entity with that UUID in this
        // level is tried, which covers non-player owners.
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(ownerId);
        if (online != null && online.level() == level) owner = online;
        if (owner == null && level.getEntity(ownerId) instanceof LivingEntity living) owner = living;
        if (owner == null || !owner.isAlive() || MisariaAllyHelper.isProtected(owner, mob)) return false;
        long activation = data.getLong(MOB_DECOY_ACTIVATION);
        ManasSkillInstance active = activeDecoyInstance(owner, activation, now);
        if (!(active != null && active.getSkill() instanceof CrusaderSkill crusader)) return false;
        long activeUntil = active.getOrCreateTag().getLong(DECOY_UNTIL);
        // A different end tick means the claim came from another press, even if the activation
        // ticks coincide.
        if (activeUntil != data.getLong(MOB_DECOY_UNTIL)) return false;
        double radius = crusader.decoyRadius(active, owner);
        return mob.distanceToSqr(owner) <= radius * radius;
    }
    /**
     * Checks the fortress goddess skill before the crusader skill and returns the first whose
     * activation matches and whose taunt has not ended; a user holding neither gets null.
     */
    private static ManasSkillInstance activeDecoyInstance(LivingEntity owner, long activation, long now) {
        SkillStorage skills = SkillAPI.getSkillsFrom(owner);
        for (CrusaderSkill skill : List.of((CrusaderSkill) MisariaSkills.FORTRESS_GODDESS.get(), (CrusaderSkill) MisariaSkills.CRUSADER.get())) {
            ManasSkillInstance instance = skills.getSkill(skill).orElse(null);
            if (instance != null && instance.getOrCreateTag().getLong(DECOY_ACTIVATION) == activation && instance.getOrCreateTag().getLong(DECOY_UNTIL) > now) return instance;
        }
        return null;
    }
    /**
     * Target, last attacker and anger are each put back only if they still point at the claiming
     * owner or are empty, so a mob that turned on someone else keeps that choice. A null ownerId
     * skips those checks and restores all three. Snapshot entities that are dead or not in this
     * level restore as null.
     */
    private static void restoreMobDecoy(ServerLevel level, Mob mob, UUID ownerId) {
        CompoundTag data = mob.getPersistentData(); LivingEntity restore = null;
        if (data.hasUUID(MOB_PREVIOUS_TARGET) && level.getEntity(data.getUUID(MOB_PREVIOUS_TARGET)) instanceof LivingEntity living && living.isAlive()) restore = living;
        if (ownerId == null || mob.getTarget() == null || mob.getTarget().getUUID().equals(ownerId)) mob.setTarget(restore);
        LivingEntity previousLastHurt = null;
        if (data.hasUUID(MOB_PREVIOUS_LAST_HURT) && level.getEntity(data.getUUID(MOB_PREVIOUS_LAST_HURT)) instanceof LivingEntity lastHurt && lastHurt.isAlive()) previousLastHurt = lastHurt;
        if (ownerId == null || mob.getLastHurtByMob() == null || mob.getLastHurtByMob().getUUID().equals(ownerId)) mob.setLastHurtByMob(previousLastHurt);
        if (mob instanceof NeutralMob neutral) {
            UUID currentAnger = neutral.getPersistentAngerTarget();
            if (ownerId == null || currentAnger == null || ownerId.equals(currentAnger)) {
                neutral.setPersistentAngerTarget(data.hasUUID(MOB_PREVIOUS_ANGER) ? data.getUUID(MOB_PREVIOUS_ANGER) : null);
                // The anger time is written back even when no previous anger target was stored.
                neutral.setRemainingPersistentAngerTime(data.getInt(MOB_PREVIOUS_ANGER_TIME));
            }
        }
        // The claim is wiped in every case, so the mob counts as unclaimed afterwards.
        clearMobDecoyData(data);
    }
    private static void clearMobDecoyData(CompoundTag data) {
        data.remove(MOB_DECOY_OWNER); data.remove(MOB_DECOY_ACTIVATION); data.remove(MOB_DECOY_UNTIL);
        data.remove(MOB_PREVIOUS_TARGET); data.remove(MOB_PREVIOUS_LAST_HURT); data.remove(MOB_PREVIOUS_ANGER); data.remove(MOB_PREVIOUS_ANGER_TIME);
    }
    /**
     * Unlike the decoy duration, the guard window is configured directly in ticks, and the magic
     * circle lasts exactly that window. No mastery point is given here, only on a triggered
     * counter.
     */
    private void activateGuard(ManasSkillInstance instance, LivingEntity entity, int mode) { boolean enhanced = inheritedUpgrade(instance, entity); int ticks = enhanced ? KonosubaConfig.VALUES.crusader.guardWindowMastered.get() : KonosubaConfig.VALUES.crusader.guardWindow.get(); instance.getOrCreateTag().putLong(GUARD_UNTIL, entity.level().getGameTime() + ticks); instance.setCoolDown(enhanced ? KonosubaConfig.VALUES.crusader.guardCooldownMastered.get() : KonosubaConfig.VALUES.crusader.guardCooldown.get(), mode); if (entity.level() instanceof ServerLevel l) { NativeCircleVfx.forward(l, entity, instance, MagicCircleVariant.BARRIER, enhanced ? 4.5F : 3.5F, ticks, 1.35); l.sendParticles(new DustParticleOptions(new Vector3f(1,.78F,.2F),1.3F), entity.getX(), entity.getY()+entity.getBbHeight()*.55, entity.getZ(), 28, .65,.8,.65, .015); } entity.level().playSound(null, entity.blockPosition(),TensuraSoundEvents.DEFENCE_ACTIVATE.get(), SoundSource.PLAYERS, 1.25F, .82F); instance.markDirty(); }
    /**
     * The guard runs first, so its reduction and the negation multiply: 20 damage with a 0.5 guard
     * reduction and 0.3 negation becomes 20 × 0.5 × 0.7 = 7. The window closes on the first hit
     * inside it, whatever the source.
     */
    @Override public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> damage) {
        long now = entity.level().getGameTime();
        if (instance.getOrCreateTag().getLong(GUARD_UNTIL) > now) { instance.getOrCreateTag().remove(GUARD_UNTIL); instance.markDirty(); counter(instance, entity, source, damage); }
        // Negation reads isMastered, not inheritedUpgrade, so the fortress goddess form gets
        // mastered values here only once mastered. The toggled stance adds its own share, and the
        // total is capped at 0.95: 0.6 plus 0.5 would give 1.1 but applies as 0.95, leaving 5% of
        // the hit.
        double negation = instance.isMastered(entity) ? KonosubaConfig.VALUES.crusader.negationMastered.get() : KonosubaConfig.VALUES.crusader.negation.get();
        if (instance.isToggled()) negation += instance.isMastered(entity) ? KonosubaConfig.VALUES.crusader.stanceNegationMastered.get() : KonosubaConfig.VALUES.crusader.stanceNegation.get();
        damage.set((float)(damage.get() * (1D - Math.min(.95D, negation)))); return true;
    }
    /**
     * The reduction applies even without a living attacker; retaliation needs the source's entity
     * to be living and not an ally. The particles, sound and mastery point come with every
     * triggered guard.
     */
    private void counter(ManasSkillInstance instance, LivingEntity defender, DamageSource incoming, Changeable<Float> damage) {
        boolean en = inheritedUpgrade(instance, defender); double reduction=en?KonosubaConfig.VALUES.crusader.guardReductionMastered.get():KonosubaConfig.VALUES.crusader.guardReduction.get(); damage.set((float)(damage.get()*(1D-reduction)));
        if (incoming.getEntity() instanceof LivingEntity attacker && !MisariaAllyHelper.isProtected(defender, attacker)) {
            float counterDamage = en ? KonosubaConfig.VALUES.crusader.guardCounterDamageMastered.get().floatValue() : KonosubaConfig.VALUES.crusader.guardCounterDamage.get().floatValue();
            // The effects are not ambient and show both particles and icon. Slowness uses one
            // amplifier for both tiers, while weakness switches both its duration and its
            // amplifier with the upgrade.
            attacker.hurt(createSource(instance, defender, DamageTypes.THORNS,1), counterDamage); KonosubaConfig.Crusader c=KonosubaConfig.VALUES.crusader; attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,en?c.guardSlownessTicksMastered.get():c.guardSlownessTicks.get(),c.guardSlownessAmplifier.get(),false,true,true)); attacker.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,en?c.guardWeaknessTicksMastered.get():c.guardWeaknessTicks.get(),en?c.guardWeaknessAmplifierMastered.get():c.guardWeaknessAmplifier.get(),false,true,true)); Vec3Push.away(attacker,defender,en?c.guardKnockbackMastered.get():c.guardKnockback.get(),c.guardVerticalKnockback.get());
        }
        if(defender.level() instanceof ServerLevel l) counterVfx(l, defender); defender.level().playSound(null,defender.blockPosition(),SoundEvents.ANVIL_LAND,SoundSource.PLAYERS,1.5F,1.15F); instance.addMasteryPoint(defender); instance.markDirty();
    }
    /**
     * A miss needs a direct hit by the user itself rather than a projectile, a source not tied to
     * an ability instance, and a physical attack; a random roll below the miss chance then zeroes
     * the damage, so a 0.25 chance misses on rolls from 0.0 up to 0.25. Players see a translated
     * action-bar message.
     */
    @Override public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> damage) { if (source.getDirectEntity()==entity && !(source instanceof TensuraDamageSource t&&t.tensura$getAbilityInstance()!=null) && TensuraDamageHelper.isPhysicalAttack(source) && entity.getRandom().nextDouble()<(instance.isMastered(entity)?KonosubaConfig.VALUES.crusader.missChanceMastered.get():KonosubaConfig.VALUES.crusader.missChance.get())){ damage.set(0F); if(entity instanceof Player p) p.displayClientMessage(Component.translatable("message.misaria.crusader.missed"),true);} return true; }

    /**
     * Called on every server tick and on learn, and replace overwrites by id, so repeated calls do
     * not stack. Health and spiritual health share one multiplier on the base value: 0.5 adds 10
     * to a base of 20. Both auto-dodge chances get -1000 added, which drives them far below zero.
     */
    protected void reconcile(ManasSkillInstance instance, LivingEntity entity) { boolean mastered=instance.isMastered(entity); double health=mastered?KonosubaConfig.VALUES.crusader.healthMastered.get():KonosubaConfig.VALUES.crusader.health.get(); replace(entity,Attributes.MAX_HEALTH,HEALTH,health,AttributeModifier.Operation.ADD_MULTIPLIED_BASE); replace(entity,TensuraAttributes.MAX_SPIRITUAL_HEALTH,SOUL,health,AttributeModifier.Operation.ADD_MULTIPLIED_BASE); replace(entity,Attributes.ARMOR,ARMOR,mastered?KonosubaConfig.VALUES.crusader.armorMastered.get():KonosubaConfig.VALUES.crusader.armor.get(),AttributeModifier.Operation.ADD_VALUE); replace(entity,TensuraAttributes.AUTO_MELEE_DODGE_CHANCE,DODGE_M,-1000,AttributeModifier.Operation.ADD_VALUE); replace(entity,TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE,DODGE_P,-1000,AttributeModifier.Operation.ADD_VALUE); reconcileStance(entity, instance.isToggled()); }
    /**
     * The penalties use ADD_MULTIPLIED_TOTAL, which scales the final value after the other
     * modifiers: -0.2 multiplies the resulting speed by 0.8.
     */
    private static void reconcileStance(LivingEntity entity, boolean active) { if (active) { replace(entity,Attributes.MOVEMENT_SPEED,STANCE_SPEED,KonosubaConfig.VALUES.crusader.stanceSpeedPenalty.get(),AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL); replace(entity,Attributes.ATTACK_SPEED,STANCE_ATTACK_SPEED,KonosubaConfig.VALUES.crusader.stanceAttackSpeedPenalty.get(),AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL); } else { remove(entity,Attributes.MOVEMENT_SPEED,STANCE_SPEED); remove(entity,Attributes.ATTACK_SPEED,STANCE_ATTACK_SPEED); } }
    /**
     * True when mastered, and for any FortressGoddessSkill instance.
     */
    protected boolean inheritedUpgrade(ManasSkillInstance instance, LivingEntity entity){return instance.isMastered(entity) || (this instanceof FortressGoddessSkill);}
    /**
     * One flash, then three rings at one, two and three thirds of the radius, each of 72 particles
     * spaced 5 degrees apart and raised 0.1 per ring.
     */
    private static void decoyActivationVfx(ServerLevel l, LivingEntity e, double radius){ l.sendParticles(ParticleTypes.FLASH, e.getX(), e.getY()+e.getBbHeight()*.6, e.getZ(), 1,0,0,0,0); for(int ring=1; ring<=3; ring++){double r=radius*ring/3.0; for(int n=0;n<72;n++){double a=n*Math.PI*2.0/72.0; l.sendParticles(new DustParticleOptions(new Vector3f(1,.68F,.12F),1.25F),e.getX()+Math.cos(a)*r,e.getY()+.12+ring*.1,e.getZ()+Math.sin(a)*r,1,0,0,0,0);}}}
    /**
     * Sixteen particles rotate 0.04 radians per game tick around the user, at most 3 blocks out
     * however large the radius, stacked on four heights by n % 4.
     */
    private static void decoyLoopVfx(ServerLevel l, LivingEntity e, double radius){ long t=l.getGameTime(); for(int n=0;n<16;n++){double a=n*Math.PI*2.0/16.0+t*.04; l.sendParticles(new DustParticleOptions(new Vector3f(1,.78F,.22F),.9F),e.getX()+Math.cos(a)*Math.min(radius,3),e.getY()+.25+(n%4)*.5,e.getZ()+Math.sin(a)*Math.min(radius,3),1,0,0,0,0);} }
    private static void counterVfx(ServerLevel l, LivingEntity e){ l.sendParticles(ParticleTypes.CRIT,e.getX(),e.getY()+e.getBbHeight()*.6,e.getZ(),45,1,.9,1,.25); l.sendParticles(new DustParticleOptions(new Vector3f(1,.82F,.28F),1.8F),e.getX(),e.getY()+e.getBbHeight()*.55,e.getZ(),40,1.1,.7,1.1,.08); }
    /**
     * replace and remove do nothing when the entity lacks the attribute. Vec3Push scales the x and
     * z of the normalised origin-to-target direction by horizontal, and uses the origin's look
     * direction when the two nearly overlap (squared distance under 0.001). It sets hurtMarked so
     * the new motion is sent to clients.
     */
    protected static ResourceLocation id(String p){return ResourceLocation.fromNamespaceAndPath("misaria",p);} protected static void replace(LivingEntity e, Holder<Attribute> a, ResourceLocation id,double v, AttributeModifier.Operation op){AttributeInstance i=e.getAttribute(a); if(i!=null)i.addOrReplacePermanentModifier(new AttributeModifier(id,v,op));} protected static void remove(LivingEntity e,Holder<Attribute>a, ResourceLocation id){AttributeInstance i=e.getAttribute(a);if(i!=null)i.removeModifier(id);} private static final class Vec3Push{private static void away(LivingEntity target, LivingEntity origin, double horizontal, double vertical){ Vec3 dir=target.position().subtract(origin.position()); if(dir.lengthSqr()<.001) dir=origin.getLookAngle(); dir=dir.normalize(); target.push(dir.x*horizontal,vertical,dir.z*horizontal); target.hurtMarked=true; }}
}
