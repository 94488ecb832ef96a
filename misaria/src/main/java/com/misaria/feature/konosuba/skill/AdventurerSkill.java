/*
 * Runs a four-mode skill: random skill theft, random item pickpocketing, a timed stealth state
 * called lurk, and a teleporting backstab that strikes after a delay. Alongside the modes, it
 * keeps passive dodge modifiers and a luck effect in sync every tick, multiplies rear hits, and
 * drains energy on direct hits while toggled. Lurk state lives in the skill instance tag. The
 * in-flight backstab flag and the owned-luck marker live in the entity's persistent data. A
 * pending backstab runs as a timed session keyed by the user's UUID. Subclasses change behaviour
 * through the protected hooks, and FortuneGodSkill is also detected with instanceof.
 */
package com.misaria.feature.konosuba.skill;

import com.misaria.feature.konosuba.KonosubaCombat;
import com.misaria.feature.konosuba.TheftService;
import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.shared.ability.AbilitySessionRegistry;
import com.misaria.shared.combat.PhysicalMoveScaling;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class AdventurerSkill extends Skill {
    /**
     * Mode indices, in the order nextMode cycles them; getModeId maps any unknown index to the
     * steal skill id.
     */
    public static final int STEAL_SKILL = 0, PICKPOCKET = 1, LURK = 2, DEADLY_BACKSTAB = 3;
    /**
     * LURK_UNTIL holds the game tick at which lurk ends, and a missing or zero value means not
     * lurking. ACTIVE_BACKSTAB sits in the user's persistent data only while a backstab hit is
     * applied, so onDamageEntity can skip the rear multiplier.
     */
    protected static final String LURK_UNTIL = "konosuba_lurk_until", ACTIVE_BACKSTAB = "konosuba_active_backstab";
    private static final String BACKSTAB_TARGET = "konosuba_backstab_target";
    private static final String BACKSTAB_DUE = "konosuba_backstab_due";
    private static final String BACKSTAB_DAMAGE = "konosuba_backstab_damage";
    private static final String BACKSTAB_EXECUTE = "konosuba_backstab_execute";
    private static final String BACKSTAB_MODE = "konosuba_backstab_mode";
    private static final String BACKSTAB_START_X = "konosuba_backstab_start_x";
    private static final String BACKSTAB_START_Y = "konosuba_backstab_start_y";
    private static final String BACKSTAB_START_Z = "konosuba_backstab_start_z";
    private static final String BACKSTAB_TARGET_YAW = "konosuba_backstab_target_yaw";
    private static final String BACKSTAB_TARGET_PITCH = "konosuba_backstab_target_pitch";
    /**
     * Set when lurk applied the invisibility itself, so clearLurk never strips an effect that came
     * from elsewhere.
     */
    private static final String LURK_OWNED_INVISIBILITY = "konosuba_lurk_owned_invisibility";
    /**
     * Kept in entity persistent data rather than the skill tag, so removeOwnedLuck can find it
     * from onForgetSkill.
     */
    private static final String OWNED_LUCK_AMPLIFIER = "konosuba_owned_luck_amplifier";
    /**
     * Fixed modifier ids: replace overwrites the same modifier instead of stacking, and remove
     * targets only these.
     */
    private static final ResourceLocation LUCK = id("adventurer_luck"),
            DODGE_MELEE = id("adventurer_dodge_melee"),
            DODGE_PROJECTILE = id("adventurer_dodge_projectile"),
            CONCEALMENT = id("adventurer_lurk_concealment");
    /**
     * One timed session per user UUID; onForgetSkill and clearTransientState cancel it so a
     * pending strike cannot fire afterwards.
     */
    private static final AbilitySessionRegistry.TimedChannel BACKSTABS = AbilitySessionRegistry.timedChannel(id("runtime/backstab"));

    public AdventurerSkill() {
        this(SkillType.UNIQUE);
    }

    protected AdventurerSkill(SkillType type) {
        super(type);
    }

    public int getMaxMastery() {
        return 100;
    }

    public ResourceLocation getSkillIcon() {
        return id("textures/skill/unique/adventurer.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod wraps in both directions: mode 0 reversed gives -1 mod 4 = 3, and mode 3
        // forward gives 4 mod 4 = 0.
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case PICKPOCKET -> "adventurer.pickpocket";
            case LURK -> "adventurer.lurk";
            case DEADLY_BACKSTAB -> "adventurer.deadly_backstab";
            default -> "adventurer.steal_skill";
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance s, LivingEntity e) {
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        reconcilePassives(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Uses clearLurk rather than endLurk, so forgetting the skill sets no lurk cooldown; the
        // pending backstab and passives go before super runs.
        clearLurk(instance, entity);
        BACKSTABS.cancel(entity.getUUID());
        removePassives(entity);
        if (this instanceof FortuneGodSkill && entity instanceof Player player) {
            KonosubaData.resetStatus(player);
            FortuneGodSkill.resetStatusGrants(player);
        }
        super.onForgetSkill(instance, entity);
    }

    /**
     * Unlike onForgetSkill, this goes through endLurk, so an interrupted lurk still starts its
     * cooldown.
     */
    public void clearTransientState(ManasSkillInstance s, LivingEntity e) {
        if (isLurking(s)) endLurk(s, e);
        BACKSTABS.cancel(e.getUUID());
    }

    /**
     * Passives are reconciled on every tick, which also keeps the short luck effect refreshed.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        reconcilePassives(instance, entity);
        long until = instance.getOrCreateTag().getLong(LURK_UNTIL);
        if (until > 0L) {
            long now = entity.level().getGameTime();
            if (now >= until) {
                endLurk(instance, entity);
            } else if (!entity.hasEffect(MobEffects.INVISIBILITY)) {
                instance.getOrCreateTag().putBoolean(LURK_OWNED_INVISIBILITY, true);
                entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        MobEffects.INVISIBILITY, (int) Math.min(Integer.MAX_VALUE, until - now), 0,
                        false, false, true));
            }
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        // All effects run server-side only.
        if (entity.level().isClientSide) return;
        // Pressing lurk while lurking ends it even if the mode is on cooldown, and endLurk then
        // starts the cooldown.
        if (mode == LURK && instance.getOrCreateTag().getLong(LURK_UNTIL) > 0L) {
            endLurk(instance, entity);
        } else if (!instance.onCoolDown(mode)) {
            switch (mode) {
                case STEAL_SKILL -> randomSkillTheft(instance, entity, mode);
                case PICKPOCKET -> randomPickpocket(instance, entity, mode);
                case LURK -> startLurk(instance, entity);
                case DEADLY_BACKSTAB -> deadlyBackstab(instance, entity, mode);
            }
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user,
                                  LivingEntity target, DamageSource source,
                                  Changeable<Float> damage) {
        // Only hits whose direct entity is the user count, so projectiles or other indirect
        // sources skip the multiplier, the drain and the lurk break.
        if (source.getDirectEntity() != user) return true;
        // The rear multiplier is skipped while a backstab resolves, so the backstab's own damage
        // is not multiplied again.
        if (!user.getPersistentData().getBoolean(ACTIVE_BACKSTAB) && KonosubaCombat.isRearHit(user, target)) {
            damage.set((float) (damage.get() * rearMultiplier(instance, user)));
        }
        if (instance.isToggled()) drainCurrent(instance, user, target);
        // Any direct hit ends lurk and starts its cooldown.
        if (instance.getOrCreateTag().getLong(LURK_UNTIL) > 0L) endLurk(instance, user);
        return true;
    }

    protected double rearMultiplier(ManasSkillInstance instance, LivingEntity owner) {
        return instance.isMastered(owner)
                ? KonosubaConfig.VALUES.adventurer.rearMultiplierMastered.get()
                : KonosubaConfig.VALUES.adventurer.rearMultiplier.get();
    }

    protected void randomSkillTheft(ManasSkillInstance instance, LivingEntity user, int mode) {
        if (!(user instanceof Player player)) return;
        // Non-player users return above without feedback. A missing or protected target yields an
        // empty option list, which reports no skill.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(user, KonosubaConfig.VALUES.adventurer.stealRange.get(), false);
        List<ManasSkillInstance> options = target == null || MisariaAllyHelper.isProtected(user, target)
                ? List.of() : TheftService.transferableSkills(user, target, false);
        if (options.isEmpty()) {
            feedback(user, "message.misaria.theft.no_skill", ChatFormatting.RED);
            return;
        }
        // Picks uniformly at random among the transferable skills.
        ManasSkillInstance selected = options.get(user.getRandom().nextInt(options.size()));
        if (!TheftService.transferSkill(user, target, selected, false)) {
            feedback(user, "message.misaria.theft.failed", ChatFormatting.RED);
            return;
        }
        // Stats, mastery and the cooldown are applied only after a successful transfer; failure
        // paths leave the mode ready again.
        KonosubaData.add(player, "skill_thefts");
        KonosubaData.add(player, "total_thefts");
        instance.addMasteryPoint(user);
        setCooldown(instance, user, mode,
                KonosubaConfig.VALUES.adventurer.stealCooldown.get(),
                KonosubaConfig.VALUES.adventurer.stealCooldownMastered.get());
        // The message says copied or stole depending on ServerBalanceConfig.skillCopy for this
        // target.
        feedback(user, ServerBalanceConfig.skillCopy(target)
                        ? "message.misaria.theft.copied" : "message.misaria.theft.stole",
                ChatFormatting.AQUA, selected.getSkill().getName());
    }

    protected void randomPickpocket(ManasSkillInstance instance, LivingEntity user, int mode) {
        LivingEntity selected = ObjectSelectionHelper.getTargetingEntity(user, KonosubaConfig.VALUES.adventurer.stealRange.get(), false);
        // A non-player user, no target, a protected target or a failed steal all fall into the
        // no-item branch; feedback reaches players only, and no cooldown is set.
        if (!(user instanceof Player thief) || selected == null || MisariaAllyHelper.isProtected(user, selected)
                || !TheftService.stealRandomItem(thief, selected, instance.isMastered(user))) {
            feedback(user, "message.misaria.theft.no_item", ChatFormatting.RED);
            return;
        }
        KonosubaData.add(thief, "total_thefts");
        instance.addMasteryPoint(user);
        setCooldown(instance, user, mode,
                KonosubaConfig.VALUES.adventurer.stealCooldown.get(),
                KonosubaConfig.VALUES.adventurer.stealCooldownMastered.get());
        feedback(user, "message.misaria.theft.pickpocket_success", ChatFormatting.GOLD);
    }

    protected void startLurk(ManasSkillInstance instance, LivingEntity user) {
        // startLurk sets no cooldown itself; the cooldown starts when endLurk runs.
        int seconds = lurkDuration(instance, user);
        // Seconds become ticks at 20 per second, computed in long: 30 seconds at game time 1000
        // gives an end tick of 1600.
        instance.getOrCreateTag().putLong(LURK_UNTIL, user.level().getGameTime() + seconds * 20L);
        replace(user, TensuraAttributes.PRESENCE_CONCEALMENT, CONCEALMENT,
                this instanceof FortuneGodSkill
                        ? KonosubaConfig.VALUES.adventurer.fortuneLurkConcealment.get()
                        : KonosubaConfig.VALUES.adventurer.lurkConcealment.get());
        // Lurk claims invisibility only when none is active, so an existing potion effect is
        // neither replaced nor later removed.
        boolean ownsInvisibility = !user.hasEffect(MobEffects.INVISIBILITY);
        instance.getOrCreateTag().putBoolean(LURK_OWNED_INVISIBILITY, ownsInvisibility);
        if (ownsInvisibility) {
            // Amplifier 0, not ambient, hidden particles and a shown icon: clearLurk and onTick
            // rely on these exact flags to recognise this effect.
            user.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    MobEffects.INVISIBILITY, seconds * 20, 0, false, false, true));
        }
        instance.addMasteryPoint(user);
        instance.markDirty();
        user.level().playSound(null, user.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.PLAYERS, 0.5F, 1.6F);
    }

    protected void endLurk(ManasSkillInstance instance, LivingEntity user) {
        // Guard makes repeated calls harmless, so the cooldown is set once per lurk.
        if (!isLurking(instance)) return;
        clearLurk(instance, user);
        // Both cooldowns are passed, and setCooldown chooses between them by current mastery.
        setCooldown(instance, user, LURK,
                lurkCooldown(instance, user, false),
                lurkCooldown(instance, user, true));
    }

    protected int lurkDuration(ManasSkillInstance instance, LivingEntity user) {
        return instance.isMastered(user)
                ? KonosubaConfig.VALUES.adventurer.lurkDurationMastered.get()
                : KonosubaConfig.VALUES.adventurer.lurkDuration.get();
    }

    protected int lurkCooldown(ManasSkillInstance instance, LivingEntity user, boolean mastered) {
        return mastered
                ? KonosubaConfig.VALUES.adventurer.lurkCooldownMastered.get()
                : KonosubaConfig.VALUES.adventurer.lurkCooldown.get();
    }

    protected static boolean isLurking(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getLong(LURK_UNTIL) > 0L;
    }

    private static void clearLurk(ManasSkillInstance instance, LivingEntity user) {
        // Tears lurk down without touching cooldowns.
        long until = instance.getOrCreateTag().getLong(LURK_UNTIL);
        if (instance.getOrCreateTag().getBoolean(LURK_OWNED_INVISIBILITY)) {
            MobEffectInstance current = user.getEffect(MobEffects.INVISIBILITY);
            // Remaining ticks the lurk effect should have now. For example, with an end tick of
            // 1600 at tick 1500, 100 is expected: an effect at 99 counts as lurk's, but a separate
            // 600-tick effect does not.
            long expectedRemaining = Math.max(0L, until - user.level().getGameTime());
            // Only remove invisibility that still looks like the one lurk applied
            boolean stillOwned = current != null
                    && current.getAmplifier() == 0
                    && !current.isAmbient()
                    && !current.isVisible()
                    && current.showIcon()
                    && Math.abs(current.getDuration() - expectedRemaining) <= 2L;
            if (stillOwned) user.removeEffect(MobEffects.INVISIBILITY);
        }
        // Tag keys and the concealment modifier are cleared whether or not the invisibility was
        // removed.
        instance.getOrCreateTag().remove(LURK_UNTIL);
        instance.getOrCreateTag().remove(LURK_OWNED_INVISIBILITY);
        remove(user, TensuraAttributes.PRESENCE_CONCEALMENT, CONCEALMENT);
        instance.markDirty();
    }

    protected void deadlyBackstab(ManasSkillInstance instance, LivingEntity user, int mode) {
        boolean mastered = instance.isMastered(user);
        double range = backstabRange(mastered);
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(user, range, false);
        // Without a target, or against a protected one, the cast quietly does nothing and sets no
        // cooldown.
        if (target == null || MisariaAllyHelper.isProtected(user, target)) return;

        Vec3 start = user.position();
        // A null result means no safe spot behind the target, and the user stays put.
        Vec3 end = KonosubaCombat.safePositionBehind(user, target);
        if (end == null) {
            feedback(user, "message.misaria.backstab.no_space", ChatFormatting.RED);
            return;
        }

        user.teleportTo(end.x, end.y, end.z);
        // Clears accumulated fall distance so the teleport does not carry earlier falling into a
        // landing.
        user.resetFallDistance();
        user.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        // Paralysis keeps the target held for the stun window between cast and strike.
        target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                backstabStunTicks(mastered), 0, false, true));

        UUID targetId = target.getUUID();
        // The execute decision and the target's facing are captured at cast time, not at the
        // strike.
        boolean execute = backstabExecutes(user, target);
        float lockedYaw = target.getYRot();
        float lockedPitch = target.getXRot();
        // The strike tick is the cast tick plus the mastery-dependent delay.
        long strikeTick = user.level().getGameTime() + backstabDelayTicks(mastered);
        // The session cancels as soon as the level is not a server level, the target cannot be
        // found, or either party is dead or removed.
        BACKSTABS.start(user, (owner, now) -> {
            if (!(owner.level() instanceof ServerLevel level)
                    || !(level.getEntity(targetId) instanceof LivingEntity pending)
                    || !owner.isAlive() || !pending.isAlive() || pending.isRemoved()) {
                return AbilitySessionRegistry.Result.CANCEL;
            }
            // Each tick until the strike, the target's rotation is pinned to the captured angles
            // and its motion zeroed, and hurtMarked flags the velocity change to be sent out.
            pending.setYRot(lockedYaw);
            pending.setXRot(lockedPitch);
            pending.setYHeadRot(lockedYaw);
            pending.yBodyRot = lockedYaw;
            pending.setDeltaMovement(Vec3.ZERO);
            pending.hurtMarked = true;
            // Ticks before the strike tick only hold the target; the strike runs once, and then
            // the session completes.
            if (now < strikeTick) return AbilitySessionRegistry.Result.CONTINUE;

            owner.swing(InteractionHand.MAIN_HAND, true);
            resolveBackstab(instance, owner, targetId, mode, execute, start);
            return AbilitySessionRegistry.Result.COMPLETE;
        }, () -> {});
        // The cooldown starts at cast time, so it still applies if the session is later cancelled.
        setCooldown(instance, user, mode,
                backstabCooldown(false), backstabCooldown(true));
    }

    private void resolveBackstab(ManasSkillInstance instance, LivingEntity user, UUID targetId,
                                 int mode, boolean execute, Vec3 start) {
        // Everything is checked again at strike time, protection included. The squared distance is
        // compared against max(8, range + 4) squared: a range of 6 allows 10 blocks, which is 100
        // squared.
        if (!(user.level() instanceof ServerLevel level)
                || !(level.getEntity(targetId) instanceof LivingEntity target)
                || !user.isAlive() || !target.isAlive() || target.isRemoved()
                || MisariaAllyHelper.isProtected(user, target)
                || user.distanceToSqr(target) > Math.pow(Math.max(8.0, backstabRange(instance.isMastered(user)) + 4.0), 2.0)) {
            return;
        }

        DamageSource source = createSource(instance, user, DamageTypes.PLAYER_ATTACK, mode);
        if (source instanceof TensuraDamageSource tensura) {
            // The dodge bypass keeps auto-dodge chances from evading the strike; subclasses can
            // adjust the source further.
            tensura.tensura$setDodgeBypass();
            configureBackstabSource(tensura);
        }
        // The flag is set before the hurt call and removed in finally, so an exception cannot
        // leave rear multipliers switched off.
        user.getPersistentData().putBoolean(ACTIVE_BACKSTAB, true);
        boolean damaged;
        boolean mastered = instance.isMastered(user);
        // Damage comes from the mastery floor, the user's attack damage attribute and the mastery
        // multiplier, through PhysicalMoveScaling.
        float damage = PhysicalMoveScaling.greaterOfMinimumOrAttack(
                backstabDamageFloor(mastered),
                user.getAttributeValue(Attributes.ATTACK_DAMAGE),
                backstabDamageMultiplier(mastered), 1.0D);
        try {
            // Zeroing invulnerableTime keeps recent-hit immunity frames from swallowing the
            // strike.
            target.invulnerableTime = 0;
            // An execute kills outright, except against creative-mode players, who take the normal
            // damage instead.
            if (execute && (!(target instanceof Player player) || !player.isCreative())) {
                target.setHealth(0.0F);
                target.die(source);
                damaged = true;
            } else {
                damaged = target.hurt(source, damage);
            }
        } finally {
            user.getPersistentData().remove(ACTIVE_BACKSTAB);
        }
        // Mastery is earned only when the hit or the kill landed.
        if (damaged) instance.addMasteryPoint(user);

        // Knockback runs along the target's horizontal facing, which is still the pinned yaw,
        // scaled by mastery, plus a fixed vertical component.
        Vec3 push = target.getLookAngle().multiply(1, 0, 1).normalize()
                .scale(backstabKnockback(instance.isMastered(user)));
        target.setDeltaMovement(target.getDeltaMovement().add(push.x, backstabVerticalKnockback(), push.z));
        target.hurtMarked = true;
        // The trail runs from the position before the teleport to where the user stands now.
        KonosubaCombat.dashTrail(user, start, user.position(), backstabTrailColour());
        user.level().playSound(null, target.blockPosition(),
                SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS,
                backstabSoundVolume(), backstabSoundPitch());
    }

    protected double backstabRange(boolean mastered) {
        return mastered
                ? KonosubaConfig.VALUES.adventurer.backstabRangeMastered.get()
                : KonosubaConfig.VALUES.adventurer.backstabRange.get();
    }

    protected int backstabDelayTicks(boolean mastered) {
        return mastered
                ? KonosubaConfig.VALUES.adventurer.backstabDelayTicksMastered.get()
                : KonosubaConfig.VALUES.adventurer.backstabDelayTicks.get();
    }

    protected int backstabStunTicks(boolean mastered) {
        return mastered
                ? KonosubaConfig.VALUES.adventurer.backstabParalysisTicksMastered.get()
                : KonosubaConfig.VALUES.adventurer.backstabParalysisTicks.get();
    }

    protected float backstabDamageFloor(boolean mastered) {
        return mastered
                ? KonosubaConfig.VALUES.adventurer.activeFloorMastered.get().floatValue()
                : KonosubaConfig.VALUES.adventurer.activeFloor.get().floatValue();
    }

    protected float backstabDamageMultiplier(boolean mastered) {
        return mastered
                ? KonosubaConfig.VALUES.adventurer.activeMultiplierMastered.get().floatValue()
                : KonosubaConfig.VALUES.adventurer.activeMultiplier.get().floatValue();
    }

    /**
     * Hook for subclasses; the base skill never executes.
     */
    protected boolean backstabExecutes(LivingEntity user, LivingEntity target) {
        return false;
    }

    /**
     * Hook for subclasses to adjust the backstab damage source; a no-op here.
     */
    protected void configureBackstabSource(TensuraDamageSource source) {
    }

    protected double backstabKnockback(boolean mastered) {
        return mastered
                ? KonosubaConfig.VALUES.adventurer.backstabKnockbackMastered.get()
                : KonosubaConfig.VALUES.adventurer.backstabKnockback.get();
    }

    protected double backstabVerticalKnockback() {
        return KonosubaConfig.VALUES.adventurer.backstabVerticalKnockback.get();
    }

    protected int backstabCooldown(boolean mastered) {
        return mastered
                ? KonosubaConfig.VALUES.adventurer.backstabCooldownMastered.get()
                : KonosubaConfig.VALUES.adventurer.backstabCooldown.get();
    }

    protected int backstabTrailColour() {
        // Packed RGB colour for the dash trail.
        return 0x8EEBFF;
    }

    protected float backstabSoundVolume() {
        return 1F;
    }

    protected float backstabSoundPitch() {
        return 0.72f;
    }

    /**
     * Moves a share, rate, of the target's magicule and aura to the user. Each amount is capped by
     * the user's missing capacity, floored at 0, so what the target loses always equals what the
     * user gains. For example, target 1000 magicule at rate 0.05 gives 50, but a user at 980 of
     * 1000 can take only 20.
     */
    protected void drainCurrent(ManasSkillInstance instance, LivingEntity user, LivingEntity target) {
        double rate = instance.isMastered(user)
                ? KonosubaConfig.VALUES.adventurer.drainCurrentMastered.get()
                : KonosubaConfig.VALUES.adventurer.drainCurrent.get();
        double magic = Math.min(TensuraEnergyAccess.getMagicule(target) * rate,
                Math.max(0, EnergyHelper.getMaxMagicule(user) - TensuraEnergyAccess.getMagicule(user)));
        double aura = Math.min(TensuraEnergyAccess.getAura(target) * rate,
                Math.max(0, EnergyHelper.getMaxAura(user) - TensuraEnergyAccess.getAura(user)));
        TensuraEnergyAccess.setMagicule(target, TensuraEnergyAccess.getMagicule(target) - magic);
        TensuraEnergyAccess.setAura(target, TensuraEnergyAccess.getAura(target) - aura);
        TensuraEnergyAccess.setMagicule(user, TensuraEnergyAccess.getMagicule(user) + magic);
        TensuraEnergyAccess.setAura(user, TensuraEnergyAccess.getAura(user) + aura);
    }

    protected void reconcilePassives(ManasSkillInstance instance, LivingEntity entity) {
        boolean mastered = instance.isMastered(entity);
        // Any luck attribute modifier under the LUCK id is removed each tick; luck is granted
        // through the effect below instead.
        remove(entity, Attributes.LUCK, LUCK);
        double dodge = mastered ? KonosubaConfig.VALUES.adventurer.dodgeChanceMastered.get() : KonosubaConfig.VALUES.adventurer.dodgeChance.get();
        replace(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE, dodge);
        replace(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE, dodge);
        reconcileLuck(entity, mastered
                ? KonosubaConfig.VALUES.adventurer.luckAmplifierMastered.get()
                : KonosubaConfig.VALUES.adventurer.luckAmplifier.get());
    }

    protected void removePassives(LivingEntity entity) {
        // Covers every modifier id this skill adds, including concealment left over from lurk,
        // then releases the luck effect only if it is still ours.
        remove(entity, Attributes.LUCK, LUCK);
        remove(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE);
        remove(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE);
        remove(entity, TensuraAttributes.PRESENCE_CONCEALMENT, CONCEALMENT);
        removeOwnedLuck(entity);
    }

    protected static void setCooldown(ManasSkillInstance instance, LivingEntity owner, int mode, int base, int mastered) {
        // Mastery is read when the cooldown is set, so mastering mid-lurk gives the mastered lurk
        // cooldown.
        instance.setCoolDown(instance.isMastered(owner) ? mastered : base, mode);
        instance.markDirty();
    }

    protected static void feedback(LivingEntity entity, String key, ChatFormatting colour, Object... arguments) {
        // Non-player entities receive nothing.
        if (entity instanceof Player player) player.sendSystemMessage(Component.translatable(key, arguments).withStyle(colour));
    }

    protected static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("misaria", path);
    }

    // The marker stores amplifier + 1 so that 0 means no owned luck effect
    private static void reconcileLuck(LivingEntity entity, int desiredAmplifier) {
        // Owned means the live effect has the marked amplifier and no more than a refresh window
        // left, so a separate potion longer than the window is not taken for ours. If a foreign
        // effect of equal or higher amplifier is active, it is left alone and the marker dropped.
        // Otherwise a refresh-length effect is applied and the marker rewritten: desired 1 stores
        // 2.
        int refreshTicks = KonosubaConfig.VALUES.adventurer.luckRefreshTicks.get();
        MobEffectInstance current = entity.getEffect(MobEffects.LUCK);
        int marker = entity.getPersistentData().getInt(OWNED_LUCK_AMPLIFIER);
        boolean owned = marker > 0 && current != null && current.getAmplifier() == marker - 1
                && current.getDuration() <= refreshTicks;
        if (current != null && !owned && current.getAmplifier() >= desiredAmplifier) {
            entity.getPersistentData().remove(OWNED_LUCK_AMPLIFIER);
            return;
        }
        entity.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                MobEffects.LUCK, refreshTicks, desiredAmplifier, false, false, true));
        entity.getPersistentData().putInt(OWNED_LUCK_AMPLIFIER, desiredAmplifier + 1);
    }

    private static void removeOwnedLuck(LivingEntity entity) {
        // Removes the effect only if it still matches what reconcileLuck applied; the marker is
        // cleared either way.
        int refreshTicks = KonosubaConfig.VALUES.adventurer.luckRefreshTicks.get();
        int marker = entity.getPersistentData().getInt(OWNED_LUCK_AMPLIFIER);
        MobEffectInstance current = entity.getEffect(MobEffects.LUCK);
        if (marker > 0 && current != null && current.getAmplifier() == marker - 1
                && current.getDuration() <= refreshTicks) {
            entity.removeEffect(MobEffects.LUCK);
        }
        entity.getPersistentData().remove(OWNED_LUCK_AMPLIFIER);
    }

    /**
     * Adds or overwrites a permanent flat modifier under a fixed id; entities without the
     * attribute are skipped.
     */
    private static void replace(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.addOrReplacePermanentModifier(
                new AttributeModifier(id, value, AttributeModifier.Operation.ADD_VALUE));
    }

    private static void remove(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // Does nothing when the entity lacks the attribute.
        if (instance != null) instance.removeModifier(id);
    }
}
