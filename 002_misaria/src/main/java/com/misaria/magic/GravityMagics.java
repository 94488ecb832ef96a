/*
 * Implements a set of gravity spells, plus the server-side state that keeps their lasting effects
 * running between casts. Each spell class extends a shared base that builds gravity damage sources
 * and checks resistance. Instant spells act in onRelease, while pins, the forward push wave and
 * the planetary pull field are stored in static maps keyed by the caster's UUID. tickFields is
 * meant to run each server tick per player and advances, in order, pull recovery, pins, the push
 * wave and the pull field. The pull field lifts terrain into a floating sphere and checkpoints the
 * lifted blocks into the player's persistent data so air cells can be refilled after an
 * interruption. It ends in a slam or an unfold, and clearRuntime refills lifted cells and empties
 * every map.
 */
package com.misaria.magic;

import com.misaria.config.MisariaMagicRaceConfig;
import com.misaria.data.MisariaTags;
import com.misaria.registry.MisariaMagics;
import com.misaria.util.AbilitySessionRegistry;
import com.misaria.util.GravitySphereLayout;
import com.misaria.util.MisariaAllyHelper;
import com.misaria.world.ProgressiveTerrainOperations;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.MagicUtils;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GravityMagics {
    /**
     * Active planetary pull per caster UUID; while an entry exists, a new release resolves that
     * field instead of starting another (see AlmightyPull.onRelease and getCastingTime).
     */
    private static final AbilitySessionRegistry.Channel<PullField> PULL_FIELDS =
            AbilitySessionRegistry.channel(ResourceLocation.fromNamespaceAndPath("misaria", "gravity/pull"));
    /**
     * Push wave per caster UUID, read, advanced and removed by tickPushWave under the same key.
     */
    private static final AbilitySessionRegistry.Channel<PushWave> PUSH_WAVES =
            AbilitySessionRegistry.channel(ResourceLocation.fromNamespaceAndPath("misaria", "gravity/push"));
    /**
     * Area pins per caster. The map is concurrent, but each inner ArrayList is changed in place by
     * removeIf during ticking, and a caster's list is removed from the map once it empties.
     */
    private static final Map<UUID, List<AreaPin>> AREA_PINS = new ConcurrentHashMap<>();
    /**
     * Target pins per caster, kept and pruned the same way as the area pins.
     */
    private static final Map<UUID, List<TargetPin>> TARGET_PINS = new ConcurrentHashMap<>();
    /**
     * Key in the player's persistent data where checkpointPull saves lifted blocks and
     * recoverInterruptedPull reads them back.
     */
    private static final String PULL_RECOVERY = "MisariaAlmightyPullRecovery";
    /**
     * isOre checks both the c and forge ore tags, so a block in either tag counts as ore for the
     * planetary ore filter.
     */
    private static final TagKey<Block> COMMON_ORES = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("c", "ores"));
    private static final TagKey<Block> LEGACY_FORGE_ORES = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("forge", "ores"));
    /**
     * Height above an area pin's center that its search box reaches; the box reaches only 16
     * blocks below, so entities high above a floor circle are still pressed down.
     */
    private static final double PIN_VERTICAL_REACH = 96.0;

    private GravityMagics() {}

    /**
     * Shared base that fixes the aspect and circle variant to gravity and reads the base cast time
     * from config. It gives subclasses damage, resistance and burden helpers, which the static
     * tick code also uses by casting a stored instance's skill back to this type.
     */
    private abstract static class GravityBase extends MushokuAspectualMagic {
        protected GravityBase(String ignoredNativeIcon) {
            super(AspectualMagic.AspectualType.GRAVITY, MagicCircleVariant.GRAVITY, ignoredNativeIcon);
        }

        @Override protected int configuredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.gravity.baseCastTicks.get();
        }
        protected final SoundEvent sound() { return TensuraSoundEvents.CAST_EARTH.get(); }
        /**
         * Uses the library's entity picker with the given reach; every caller treats null as no
         * target and returns early.
         */
        protected final LivingEntity target(LivingEntity caster, double range) {
            return ObjectSelectionHelper.getTargetingEntity(caster, range, false, true);
        }

        /**
         * Wraps the library's entity damage source and, when it is the library's extended source
         * type, tags it with the skill instance, mode, magicule cost and gravity element. Any
         * other source type is returned unchanged.
         */
        @Override
        public DamageSource createSource(ManasSkillInstance instance, LivingEntity attacker,
                                         ResourceKey<DamageType> type, int mode) {
            DamageSource source = TensuraDamageTypes.getEntityDamageSource(attacker.level(), type, attacker);
            if (source instanceof TensuraDamageSource tensura) {
                tensura.tensura$setAbilityInstance(instance);
                tensura.tensura$setAbilityMode(mode);
                tensura.tensura$setMagiculeCost(getMagiculeCost(attacker, instance, mode));
                tensura.tensura$setElement(getAspectualType().getElement());
            }
            return source;
        }

        /**
         * Press-typed damage, used by the single-target spells, the pins and the pull field.
         */
        protected final boolean gravityDamage(ManasSkillInstance instance, LivingEntity caster, LivingEntity victim,
                                              int mode, double amount) {
            return gravityDamage(instance, caster, victim, mode, amount, TensuraDamageTypes.GRAVITY_PRESS);
        }

        /**
         * Explosion-typed damage, used by the push wave and the slam.
         */
        protected final boolean gravityExplosionDamage(ManasSkillInstance instance, LivingEntity caster,
                                                       LivingEntity victim, int mode, double amount) {
            return gravityDamage(instance, caster, victim, mode, amount, TensuraDamageTypes.GRAVITY_EXPLODE);
        }

        /**
         * Returns false without calling hurt when the amount is zero or negative, the victim is
         * the caster, or the ally helper protects the victim; otherwise it returns what hurt
         * reports.
         */
        private boolean gravityDamage(ManasSkillInstance instance, LivingEntity caster, LivingEntity victim,
                                      int mode, double amount, ResourceKey<DamageType> type) {
            if (amount <= 0.0 || victim == caster || MisariaAllyHelper.isProtected(caster, victim)) return false;
            return victim.hurt(createSource(instance, caster, type, mode), (float) amount);
        }
        /**
         * A mastered nullification makes every spell here skip the entity entirely.
         */
        protected final boolean gravityNullified(LivingEntity e) {
            return SkillUtils.isSkillMastered(e, ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        }
        /**
         * A mastered resistance keeps the entity targetable, but each caller switches to weaker
         * forces and lower effect levels.
         */
        protected final boolean gravityResisted(LivingEntity e) {
            return SkillUtils.isSkillMastered(e, ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        }
        /**
         * Applies burden with the caster as source; the amplifier is clamped at zero, and the
         * instance is ambient, without particles, with an icon shown.
         */
        protected final void burden(LivingEntity caster, LivingEntity target, int duration, int amplifier) {
            TensuraMobEffect.addEffect(target,
                    new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN),
                            duration, Math.max(0, amplifier), true, false, true),
                    caster, this);
        }
    }

    /**
     * Single-target shove away from the caster, reaching 30 blocks.
     */
    public static final class Push extends GravityBase {
        public Push() { super("textures/magic/aspectual/burden.png"); }
        @Override protected long requiredEp() { return MisariaMagicRaceConfig.VALUES.gravity.pushEp.get(); }
        @Override protected double configuredCost(LivingEntity e, ManasSkillInstance i, int m) {
            return MisariaMagicRaceConfig.VALUES.gravity.pushCost.get();
        }
        @Override public void onRelease(ManasSkillInstance i, LivingEntity e, int held, int k, int m) {
            if (!finishCast(i, e, held, m, sound())) return;
            LivingEntity t = target(e, 30.0);
            if (t == null || gravityNullified(t) || MisariaAllyHelper.isProtected(e, t)) return;
            // The horizontal shove follows the caster-to-target line, while the lift is fixed.
            // Example: unresisted adds 2.2 times the unit direction's x and z plus 0.35 up;
            // resisted adds 0.6 times plus 0.02 up.
            Vec3 shove = t.position().subtract(e.position()).normalize();
            boolean resisted = gravityResisted(t);
            double force = resisted ? 0.6 : 2.2;
            t.setDeltaMovement(t.getDeltaMovement().add(shove.x * force, resisted ? 0.02 : 0.35, shove.z * force));
            // hurtMarked makes the server send the new velocity to clients, which player targets
            // need for the push to take effect.
            t.hurtMarked = true;
            // Protection was already checked above, so only the amount and caster checks in
            // gravityDamage can still stop this damage.
            gravityDamage(i, e, t, m, MisariaMagicRaceConfig.VALUES.gravity.pushDamage.get());
        }
    }

    /**
     * Single-target pull toward the caster's eyes; because the direction runs eye to eye, it can
     * also raise or lower the target.
     */
    public static final class Pull extends GravityBase {
        public Pull() { super("textures/magic/aspectual/float.png"); }
        @Override protected long requiredEp() { return MisariaMagicRaceConfig.VALUES.gravity.pullEp.get(); }
        @Override protected double configuredCost(LivingEntity e, ManasSkillInstance i, int m) {
            return MisariaMagicRaceConfig.VALUES.gravity.pullCost.get();
        }
        @Override public void onRelease(ManasSkillInstance i, LivingEntity e, int held, int k, int m) {
            if (!finishCast(i, e, held, m, sound())) return;
            LivingEntity t = target(e, 30.0);
            if (t == null || gravityNullified(t) || MisariaAllyHelper.isProtected(e, t)) return;
            // Resisted targets get 0.3 horizontal force and no vertical part; unresisted targets
            // get 1.8 along all three axes, so a target below the caster is drawn upward.
            Vec3 draw = e.getEyePosition().subtract(t.getEyePosition()).normalize();
            boolean resisted = gravityResisted(t);
            double force = resisted ? 0.3 : 1.8;
            t.setDeltaMovement(t.getDeltaMovement().add(draw.x * force,
                    resisted ? 0.0 : draw.y * force, draw.z * force));
            t.hurtMarked = true;
            gravityDamage(i, e, t, m, MisariaMagicRaceConfig.VALUES.gravity.pullDamage.get());
        }
    }

    /**
     * Floor-circle pin that presses entities standing within a horizontal radius of an aimed floor
     * point for a configured duration.
     */
    public static final class CircleAmplification extends GravityBase {
        public CircleAmplification() { super("textures/magic/aspectual/gravity_field.png"); }
        @Override protected long requiredEp() { return MisariaMagicRaceConfig.VALUES.gravity.circlePinEp.get(); }
        @Override protected double configuredCost(LivingEntity e, ManasSkillInstance i, int m) {
            return MisariaMagicRaceConfig.VALUES.gravity.circlePinCost.get();
        }
        @Override protected boolean usesNativeCastingCircle() { return false; }
        /**
         * While charging, shows a floor preview using the same mastered or unmastered radius that
         * the released pin will use.
         */
        @Override protected void applyCastingVisual(ManasSkillInstance instance, Player caster,
                                                    int heldTicks, int mode, int castTime) {
            super.applyCastingVisual(instance, caster, heldTicks, mode, castTime);
            double radius = instance.isMastered(caster)
                    ? MisariaMagicRaceConfig.VALUES.gravity.circleRadiusMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.circleRadius.get();
            GravityMagicVisuals.updateFloorPreview(instance, caster, mode, "MisariaGravityAreaPreview",
                    radius, 30.0, getMagiculeCost(caster, instance, mode));
        }
        @Override public void onRelease(ManasSkillInstance i, LivingEntity e, int held, int k, int m) {
            // The aim point is read and the preview discarded before finishCast, so a cast that
            // fails still removes its preview.
            Vec3 center = GravityMagicVisuals.aimedFloor(e, 30.0);
            GravityMagicVisuals.discardTaggedCircle(e, i, "MisariaGravityAreaPreview");
            if (!finishCast(i, e, held, m, sound()) || !(e instanceof ServerPlayer player)) return;
            boolean mastered = i.isMastered(e);
            double radius = mastered
                    ? MisariaMagicRaceConfig.VALUES.gravity.circleRadiusMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.circleRadius.get();
            int duration = mastered
                    ? MisariaMagicRaceConfig.VALUES.gravity.pinDurationMasteredTicks.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.pinDurationTicks.get();
            // The circle is given 8 ticks beyond the pin's lifetime, and tickPins discards it when
            // the pin expires.
            UUID circle = GravityMagicVisuals.spawnFloorCircle(player.serverLevel(), player, i, center,
                    radius, duration + 8);
            // The pin keeps a copy of the instance and an absolute expiry tick. Example: game time
            // 1000 with a 200-tick duration expires at 1200.
            AreaPin pin = new AreaPin(player.level().dimension(), center, radius,
                    player.level().getGameTime() + duration, i.copy(), m, circle);
            // computeIfAbsent creates the caster's list on the first pin, and several area pins
            // can be active at once.
            AREA_PINS.computeIfAbsent(player.getUUID(), ignored -> new ArrayList<>()).add(pin);
            // Running the first tick now with initial true applies the one-time pin damage and the
            // effects at cast time, not on the next server tick.
            tickAreaPin(player, pin, true);
        }
    }

    /**
     * Single-target pin that follows one entity by UUID and drags it down until the pin expires or
     * the target dies, becomes protected or nullifies gravity.
     */
    public static final class Amplification extends GravityBase {
        public Amplification() { super("textures/magic/aspectual/burden.png"); }

        @Override protected long requiredEp() { return MisariaMagicRaceConfig.VALUES.gravity.pinEp.get(); }

        @Override protected double configuredCost(LivingEntity e, ManasSkillInstance i, int m) {
            return MisariaMagicRaceConfig.VALUES.gravity.pinCost.get();
        }

        @Override protected boolean usesNativeCastingCircle() { return false; }

        @Override protected void applyCastingVisual(ManasSkillInstance instance, Player caster,
                                                    int heldTicks, int mode, int castTime) {
            super.applyCastingVisual(instance, caster, heldTicks, mode, castTime);
            // The preview is removed whenever no valid target is under the aim, so it does not
            // stay on a previous target.
            LivingEntity target = target(caster, 40.0);
            if (target == null || target == caster) {
                GravityMagicVisuals.discardTaggedCircle(caster, instance, "MisariaGravityTargetPreview");
                return;
            }
            // The circle radius is 0.8 times the target's width, but at least 1.2. A mob 0.6 wide
            // gets 1.2, and a mob 3 wide gets 2.4.
            GravityMagicVisuals.updateTargetPreview(instance, caster, target, mode,
                    "MisariaGravityTargetPreview", Math.max(1.2, target.getBbWidth() * 0.8),
                    getMagiculeCost(caster, instance, mode));
        }

        @Override public void onRelease(ManasSkillInstance i, LivingEntity e, int held, int k, int m) {
            LivingEntity target = target(e, 40.0);
            GravityMagicVisuals.discardTaggedCircle(e, i, "MisariaGravityTargetPreview");
            // Every target check runs before finishCast, so an invalid target makes the method
            // return before finishCast is called.
            if (target == null || target == e || gravityNullified(target)
                    || MisariaAllyHelper.isProtected(e, target)
                    || !finishCast(i, e, held, m, sound()) || !(e instanceof ServerPlayer player)) return;
            int duration = i.isMastered(e)
                    ? MisariaMagicRaceConfig.VALUES.gravity.pinDurationMasteredTicks.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.pinDurationTicks.get();
            UUID circle = GravityMagicVisuals.spawnBodyCircle(player.serverLevel(), player, i, target,
                    Math.max(1.2, target.getBbWidth() * 0.8), duration + 8);
            TargetPin pin = new TargetPin(player.level().dimension(), target.getUUID(),
                    player.level().getGameTime() + duration, i.copy(), m, circle);
            TARGET_PINS.computeIfAbsent(player.getUUID(), ignored -> new ArrayList<>()).add(pin);
            // The initial tick applies the effects now; unlike the area pin, the extra damage here
            // is dealt just after, at 1.5 times pinDamage.
            tickTargetPin(player, pin, true);
            gravityDamage(i, e, target, m, MisariaMagicRaceConfig.VALUES.gravity.pinDamage.get() * 1.5);
        }
    }

    /**
     * Toggle that grants player flight and charges energy once per second while it is on.
     */
    public static final class Flight extends GravityBase {
        public Flight() { super("textures/magic/aspectual/float.png"); }
        @Override protected long requiredEp() { return MisariaMagicRaceConfig.VALUES.gravity.flightEp.get(); }
        /**
         * Zero cost and a one-tick cast; the running cost is charged in onTick instead.
         */
        @Override protected double configuredCost(LivingEntity e, ManasSkillInstance i, int m) { return 0.0; }
        @Override protected int configuredCastTicks() { return 1; }
        @Override protected boolean usesNativeCastingCircle() { return false; }
        @Override public boolean onHeld(ManasSkillInstance i, LivingEntity e, int held, int m) { return false; }
        /**
         * Any non-negative mastery allows toggling.
         */
        @Override public boolean canBeToggled(ManasSkillInstance i, LivingEntity e) { return i.getMastery() >= 0.0; }
        @Override public boolean canTick(ManasSkillInstance i, LivingEntity e) { return i.isToggled(); }

        @Override public void onToggleOn(ManasSkillInstance i, LivingEntity e) {
            if (e instanceof Player player && !player.isSpectator()) {
                player.getAbilities().mayfly = true;
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
            }
        }

        @Override public void onToggleOff(ManasSkillInstance i, LivingEntity e) {
            // Creative and spectator players are skipped, so turning the toggle off does not take
            // away flight that their game mode grants.
            if (e instanceof Player player && !player.isCreative() && !player.isSpectator()) {
                player.getAbilities().mayfly = false;
                player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        }

        @Override public void onTick(ManasSkillInstance i, LivingEntity player) {
            // Runs once per 20 ticks of the entity's own tick count, which is why the configured
            // cost is per second.
            if (player.tickCount % 20 != 0) return;
            // When energy runs out, the toggle is cleared, onToggleOff is called through the
            // instance and the instance is marked dirty; otherwise each paid second earns 0.05
            // mastery.
            if (isOutOfEnergy(player, i, 0.0, MisariaMagicRaceConfig.VALUES.gravity.flightCostPerSecond.get())) {
                i.setToggled(false);
                i.onToggleOff(player);
                i.markDirty();
            } else {
                i.addMasteryPoint(player, 0.05);
            }
        }
    }

    /**
     * Charged cone push. Holding past the cast time builds charge, and release stores a PushWave
     * that tickPushWave advances over later ticks.
     */
    public static final class AlmightyPush extends GravityBase {
        public AlmightyPush() { super("textures/magic/aspectual/gravity_explosion.png"); }
        @Override protected long requiredEp() { return MisariaMagicRaceConfig.VALUES.gravity.almightyPushEp.get(); }
        @Override protected double configuredCost(LivingEntity e, ManasSkillInstance i, int m) {
            return MisariaMagicRaceConfig.VALUES.gravity.almightyPushCost.get();
        }
        @Override protected int configuredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.gravity.almightyPushCastTicks.get();
        }
        @Override protected int configuredMasteredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.gravity.almightyPushMasteredCastTicks.get();
        }
        @Override protected float castingCircleSize(ManasSkillInstance i, LivingEntity e, int m) { return 0.72F; }
        @Override protected int configuredCooldownSeconds(LivingEntity e, ManasSkillInstance i, int m) {
            return i.isMastered(e)
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushCooldownSecondsMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPushCooldownSeconds.get();
        }
        /**
         * A mastered caster with chant annulment uses a separate configured cast time.
         */
        @Override public int getCastingTime(ManasSkillInstance i, LivingEntity e) {
            if (i.isMastered(e) && MagicUtils.hasChantAnnulment(e)) {
                return MisariaMagicRaceConfig.VALUES.gravity.almightyPushAnnulledCastTicks.get();
            }
            return super.getCastingTime(i, e);
        }
        /**
         * The hold limit is the cast time plus a channel window, and ticks held inside that window
         * become charge.
         */
        @Override public int getMaxHeldTime(ManasSkillInstance i, LivingEntity e) {
            int channel = i.isMastered(e)
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushChannelTicksMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPushChannelTicks.get();
            return getCastingTime(i, e) + channel;
        }

        @Override public void onRelease(ManasSkillInstance i, LivingEntity e, int held, int k, int m) {
            if (!finishCast(i, e, held, m, sound()) || !(e instanceof ServerPlayer player)) return;
            int cast = getCastingTime(i, e);
            int channelMax = i.isMastered(e)
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushChannelTicksMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPushChannelTicks.get();
            // Charge is the fraction of the channel window held beyond the cast time, clamped to
            // 0..1. Example: cast 40, channel 60 and held 70 give 30/60 = 0.5; held 30 gives 0.
            double charge = Math.min(1.0, Math.max(0.0, held - cast) / Math.max(1, channelMax));
            int configuredRange = i.isMastered(e)
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushRadiusMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPushRadius.get();
            // Range scales from 75% to 100% of the configured radius with charge, and is never
            // below 48. Example: radius 80 at charge 0.5 gives 80 * 0.875 = 70.
            double range = Math.max(48.0, configuredRange * (0.75 + charge * 0.25));
            // Damage runs from 45% at zero charge to full damage at charge 1.
            double damage = MisariaMagicRaceConfig.VALUES.gravity.almightyPushDamage.get()
                    * (0.45 + 0.55 * charge);
            Vec3 forward = e.getLookAngle().normalize();
            // The wave starts 0.8 blocks ahead of the eyes, along the look direction.
            Vec3 origin = e.getEyePosition().add(forward.scale(0.8));
            // The widths also scale with charge: the initial width from 82% to 100% and the
            // terminal width from 72% to 100%. The PushWave constructor then clamps both.
            PUSH_WAVES.put(e.getUUID(), new PushWave(e.level().dimension(), origin, forward,
                    e.level().getGameTime(), range,
                    (i.isMastered(e)
                            ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushInitialWidthMastered.get()
                            : MisariaMagicRaceConfig.VALUES.gravity.almightyPushInitialWidth.get()) * (0.82 + charge * 0.18),
                    (i.isMastered(e)
                            ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushTerminalWidthMastered.get()
                            : MisariaMagicRaceConfig.VALUES.gravity.almightyPushTerminalWidth.get()) * (0.72 + charge * 0.28),
                    damage, i.copy(), m, charge));
        }
    }

    /**
     * Planetary pull. The first cast creates a PullField that lifts terrain into a floating
     * sphere, and with a field active the next release picks how it ends. The toggle serves as the
     * ore filter switch, not as an on/off switch for the spell.
     */
    public static final class AlmightyPull extends GravityBase {
        public AlmightyPull() { super("textures/magic/aspectual/gravity_collapse.png"); }
        @Override protected long requiredEp() { return MisariaMagicRaceConfig.VALUES.gravity.almightyPullEp.get(); }
        @Override protected double configuredCost(LivingEntity e, ManasSkillInstance i, int m) {
            return MisariaMagicRaceConfig.VALUES.gravity.almightyPullCost.get();
        }
        @Override protected int configuredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.gravity.almightyPullCastTicks.get();
        }
        @Override protected int configuredMasteredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.gravity.almightyPullMasteredCastTicks.get();
        }
        /**
         * No cooldown is set at cast; finishResolution sets it when the field ends.
         */
        @Override protected int configuredCooldownSeconds(LivingEntity e, ManasSkillInstance i, int m) { return 0; }
        @Override protected boolean usesNativeCastingCircle() { return false; }
        @Override public boolean canBeToggled(ManasSkillInstance i, LivingEntity e) { return true; }
        /**
         * On first learning, the filter tag is created as true and the toggle is turned on, so
         * ores are excluded by default; an existing tag is left as it is.
         */
        @Override public void onLearnSkill(ManasSkillInstance i, LivingEntity e) {
            super.onLearnSkill(i, e);
            if (!i.getOrCreateTag().contains("misaria_planetary_ore_filter")) {
                i.getOrCreateTag().putBoolean("misaria_planetary_ore_filter", true);
                i.setToggled(true);
                i.markDirty();
            }
        }

        /**
         * Toggling on writes true to the filter tag and tells the player that ores are protected;
         * toggling off writes false.
         */
        @Override public void onToggleOn(ManasSkillInstance i, LivingEntity e) {
            i.getOrCreateTag().putBoolean("misaria_planetary_ore_filter", true);
            i.markDirty();
            if (e instanceof Player player) player.displayClientMessage(
                    Component.translatable("message.misaria.planetary_ores_protected"), true);
        }

        @Override public void onToggleOff(ManasSkillInstance i, LivingEntity e) {
            i.getOrCreateTag().putBoolean("misaria_planetary_ore_filter", false);
            i.markDirty();
            if (e instanceof Player player) player.displayClientMessage(
                    Component.translatable("message.misaria.planetary_ores_included"), true);
        }

        /**
         * With a field already active the cast takes one tick, so the second press resolves it
         * almost at once.
         */
        @Override public int getCastingTime(ManasSkillInstance i, LivingEntity e) {
            if (PULL_FIELDS.containsKey(e.getUUID())) return 1;
            if (i.isMastered(e) && MagicUtils.hasChantAnnulment(e)) {
                return MisariaMagicRaceConfig.VALUES.gravity.almightyPullAnnulledCastTicks.get();
            }
            return super.getCastingTime(i, e);
        }

        /**
         * Once a mastered field has finished forming, holding steers its core toward the aimed
         * floor point plus the stored core height, at most 0.22 blocks per tick. Returning true
         * while a field exists keeps the hold going whatever the base result would be.
         */
        @Override public boolean onHeld(ManasSkillInstance i, LivingEntity e, int held, int m) {
            PullField active = PULL_FIELDS.get(e.getUUID());
            if (active != null && active.mastered && active.formationComplete && e instanceof ServerPlayer player) {
                Vec3 aimed = GravityMagicVisuals.aimedFloor(e, MisariaMagicRaceConfig.VALUES.gravity.almightyPullRange.get())
                        .add(0.0, active.coreHeight, 0.0);
                active.moveToward(aimed, 0.22);
            }
            return PULL_FIELDS.containsKey(e.getUUID()) || super.onHeld(i, e, held, m);
        }

        @Override protected void applyCastingVisual(ManasSkillInstance instance, Player caster,
                                                    int heldTicks, int mode, int castTime) {
            super.applyCastingVisual(instance, caster, heldTicks, mode, castTime);
            // No preview is drawn for the one-tick resolving press or while a field is active.
            if (castTime <= 1 || PULL_FIELDS.containsKey(caster.getUUID())) return;
            GravityMagicVisuals.updateFloorPreview(instance, caster, mode, "MisariaAlmightyPullPreview",
                    2.200, MisariaMagicRaceConfig.VALUES.gravity.almightyPullRange.get(),
                    getMagiculeCost(caster, instance, mode));
        }

        @Override public void onRelease(ManasSkillInstance i, LivingEntity e, int held, int k, int m) {
            PullField active = PULL_FIELDS.get(e.getUUID());
            // A release with an active field does not cast: sneaking picks UNFOLD, otherwise SLAM,
            // and beginResolution ignores the call once the field is already resolving. Only the
            // server side changes the field.
            if (active != null) {
                if (!e.level().isClientSide) active.beginResolution(e.isShiftKeyDown()
                        ? PullResolution.UNFOLD : PullResolution.SLAM,
                        e.level().getGameTime());
                return;
            }
            Vec3 ground = GravityMagicVisuals.aimedFloor(e, MisariaMagicRaceConfig.VALUES.gravity.almightyPullRange.get());
            GravityMagicVisuals.discardTaggedCircle(e, i, "MisariaAlmightyPullPreview");
            // The grief game rule is checked before finishCast, so with griefing off the player
            // gets a message and finishCast is never called.
            if (!TensuraGameRules.canSkillGrief(e.level())) {
                if (e instanceof Player player) player.displayClientMessage(
                        Component.literal("Planetary Devastation requires Tensura skill griefing to be enabled."), true);
                return;
            }
            if (!finishCast(i, e, held, m, sound()) || !(e instanceof ServerPlayer player)) return;
            boolean mastered = i.isMastered(e);
            double coreHeight = mastered
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullCoreHeightMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPullCoreHeight.get();
            Vec3 center = ground.add(0.0, coreHeight, 0.0);
            int radius = mastered
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullRadiusMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPullRadius.get();
            int verticalRadius = mastered
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullVerticalRadiusMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPullVerticalRadius.get();
            int duration = mastered
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullDurationMasteredTicks.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPullDurationTicks.get();
            int sphereRadius = mastered
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullSphereRadiusMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPullSphereRadius.get();
            // Mastered casters use their own block cap; unmastered casters use the general
            // per-cast cap.
            int blockCap = mastered
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullMovedBlocksMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.maximumMovedBlocksPerCast.get();
            // The field copies the ore filter at cast time, so toggling later affects only future
            // casts.
            PullField field = new PullField(player.level().dimension(), ground, center,
                    player.level().getGameTime(), player.level().getGameTime() + duration,
                    radius, verticalRadius, sphereRadius, blockCap,
                    mastered, i.getOrCreateTag().getBoolean("misaria_planetary_ore_filter"), i.copy(),
                    m);
            PULL_FIELDS.put(e.getUUID(), field);
            // An initial checkpoint is written at once, holding an empty block list.
            checkpointPull(player, field);
            player.serverLevel().playSound(null, center.x, center.y, center.z,
                    SoundEvents.END_PORTAL_SPAWN,
                    TensuraSkill.ABILITY_SOUND, 1.7F, 0.58F);
        }
    }

    /**
     * Order matters here: recovery runs first and is skipped whenever a live field exists, so it
     * only replays a checkpoint that remains when no field is present in the map.
     */
    public static void tickFields(ServerPlayer player) {
        recoverInterruptedPull(player);
        tickPins(player);
        tickPushWave(player);
        tickPullField(player);
    }

    /**
     * Refills each lifted block's cell where that cell is now air and removes its display, then
     * clears the owner's checkpoint if that player is online. All four maps are emptied after
     * that; pins and waves hold no block changes, so they are simply dropped.
     */
    public static void clearRuntime(MinecraftServer server) {
        for (var entry : PULL_FIELDS.entrySet()) {
            PullField field = entry.getValue();
            ServerLevel level = server.getLevel(field.dimension);
            if (level == null) continue;
            for (CapturedBlock captured : field.captured) {
                // getChunkAt loads the chunk, so cells in unloaded areas are refilled as well.
                level.getChunkAt(captured.pos);
                if (level.getBlockState(captured.pos).isAir()) {
                    level.setBlock(captured.pos, captured.state, 3);
                }
                if (captured.display != null) {
                    Entity display = level.getEntity(captured.display);
                    if (display != null) display.discard();
                }
            }
            ServerPlayer owner = server.getPlayerList().getPlayer(entry.getKey());
            if (owner != null) owner.getPersistentData().remove(PULL_RECOVERY);
        }
        PULL_FIELDS.clear();
        PUSH_WAVES.clear();
        AREA_PINS.clear();
        TARGET_PINS.clear();
    }

    /**
     * A pin and its circle are removed when the player is in another dimension or the game time
     * reaches the pin's expiry; target pins also end when tickTargetPin returns false.
     */
    private static void tickPins(ServerPlayer player) {
        List<AreaPin> areas = AREA_PINS.get(player.getUUID());
        if (areas != null) {
            areas.removeIf(pin -> {
                if (!player.level().dimension().equals(pin.dimension)
                        || player.level().getGameTime() >= pin.expiresAt) {
                    GravityMagicVisuals.discardCircle(player.serverLevel(), pin.circle);
                    return true;
                }
                tickAreaPin(player, pin, false);
                return false;
            });
            if (areas.isEmpty()) AREA_PINS.remove(player.getUUID());
        }

        List<TargetPin> targets = TARGET_PINS.get(player.getUUID());
        if (targets != null) {
            targets.removeIf(pin -> {
                if (!player.level().dimension().equals(pin.dimension)
                        || player.level().getGameTime() >= pin.expiresAt
                        || !tickTargetPin(player, pin, false)) {
                    GravityMagicVisuals.discardCircle(player.serverLevel(), pin.circle);
                    return true;
                }
                return false;
            });
            if (targets.isEmpty()) TARGET_PINS.remove(player.getUUID());
        }
    }

    /**
     * The search box spans the radius horizontally, 16 blocks below and PIN_VERTICAL_REACH above
     * the center, and the predicate trims it to a vertical cylinder of that radius.
     */
    private static void tickAreaPin(ServerPlayer player, AreaPin pin, boolean initial) {
        GravityBase magic = (GravityBase) pin.instance.getSkill();
        AABB area = new AABB(pin.center.x - pin.radius, pin.center.y - 16.0, pin.center.z - pin.radius,
                pin.center.x + pin.radius, pin.center.y + PIN_VERTICAL_REACH, pin.center.z + pin.radius);
        for (LivingEntity victim : player.serverLevel().getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != player && horizontalDistanceSqr(entity.position(), pin.center)
                        <= pin.radius * pin.radius)) {
            if (MisariaAllyHelper.isProtected(player, victim) || magic.gravityNullified(victim)) continue;
            boolean resisted = magic.gravityResisted(victim);
            Vec3 movement = victim.getDeltaMovement();
            // Downward speed grows with height above the center: 0.38 plus 0.018 per block, capped
            // at 1.15. Example: 20 blocks up gives 0.38 + 0.36 = 0.74, and about 43 or more blocks
            // up reaches the cap; resisted victims get a flat 0.12.
            double down = resisted
                    ? -0.12
                    : -Math.min(1.15, 0.38 + Math.max(0.0, victim.getY() - pin.center.y) * 0.018);
            // Math.min keeps any faster fall already under way, and horizontal speed is damped to
            // 42% each tick (82% when resisted).
            victim.setDeltaMovement(movement.x * (resisted ? 0.82 : 0.42),
                    Math.min(movement.y, down), movement.z * (resisted ? 0.82 : 0.42));
            victim.hurtMarked = true;
            // The effects last 14 ticks and are refreshed every 8 ticks of the caster's tick
            // count, so they overlap and stay on for as long as the pin lasts.
            if (initial || player.tickCount % 8 == 0) {
                magic.burden(player, victim, 14, resisted ? 0 : 3);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        14, resisted ? 2 : 9, false, false, true), player);
            }
            // Only the cast-time call deals damage; later ticks only press and slow.
            if (initial) {
                magic.gravityDamage(pin.instance, player, victim, pin.mode,
                        MisariaMagicRaceConfig.VALUES.gravity.pinDamage.get());
            }
        }
    }

    /**
     * Returns false, which ends the pin, when the target is not found, not living, dead, protected
     * or nullifying gravity.
     */
    private static boolean tickTargetPin(ServerPlayer player, TargetPin pin, boolean initial) {
        Entity entity = player.serverLevel().getEntity(pin.target);
        if (!(entity instanceof LivingEntity victim) || !victim.isAlive()) return false;
        GravityBase magic = (GravityBase) pin.instance.getSkill();
        if (MisariaAllyHelper.isProtected(player, victim) || magic.gravityNullified(victim)) return false;
        boolean resisted = magic.gravityResisted(victim);
        Vec3 movement = victim.getDeltaMovement();
        // A stronger grip than the area pin: horizontal speed is kept at 25% (75% when resisted),
        // and fall speed is at least 0.95 (0.16 when resisted).
        victim.setDeltaMovement(movement.x * (resisted ? 0.75 : 0.25),
                Math.min(movement.y, resisted ? -0.16 : -0.95), movement.z * (resisted ? 0.75 : 0.25));
        victim.hurtMarked = true;
        GravityMagicVisuals.moveBodyCircle(player.serverLevel(), pin.circle, victim);
        if (initial || player.tickCount % 8 == 0) {
            magic.burden(player, victim, 14, resisted ? 1 : 5);
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    14, resisted ? 3 : 19, false, false, true), player);
        }
        return true;
    }

    /**
     * The front advances over a duration of at least 12 ticks, otherwise about range/3, which is
     * roughly 3 blocks per tick. Example: range 70 gives duration 24, and at age 10 this tick's
     * slab runs from 70*9/24 = 26.25 to 70*10/24 ≈ 29.17.
     */
    private static void tickPushWave(ServerPlayer player) {
        PushWave wave = PUSH_WAVES.get(player.getUUID());
        if (wave == null) return;
        if (!player.level().dimension().equals(wave.dimension)) { PUSH_WAVES.remove(player.getUUID()); return; }
        long age = player.level().getGameTime() - wave.started;
        int duration = Math.max(12, (int) Math.ceil(wave.range / 3.0));
        // The wave is dropped two ticks after its front reaches full range.
        if (age > duration + 2L) { PUSH_WAVES.remove(player.getUUID()); return; }
        double previous = wave.range * Math.max(0.0, age - 1.0) / duration;
        double current = wave.range * Math.min((double) duration, age) / duration;
        // Obstruction is checked only once the front is past 2 blocks. On a hit, both the front
        // and the wave's range shrink to the blocked distance, so the hit limit and the damage
        // falloff use the shorter range.
        if (current > 2.0 && substantialPushObstruction(player.serverLevel(), wave,
                Math.max(2.0, previous), current)) {
            current = Math.max(previous, wave.blockedDistance);
            wave.range = current;
        }

        // The search box covers this tick's slab with 1 block of slack at each end, inflated by
        // the cone's width at the front plus 3.
        Vec3 sweptStart = wave.origin.add(wave.forward.scale(Math.max(0.0, previous - 1.0)));
        Vec3 sweptEnd = wave.origin.add(wave.forward.scale(current + 1.0));
        double lateral = wave.radiusAt(current);
        AABB area = new AABB(sweptStart, sweptEnd).inflate(lateral + 3.0);
        GravityBase magic = (GravityBase) wave.instance.getSkill();
        // Entities already in hit are excluded, so each one is pushed and damaged at most once per
        // wave.
        for (LivingEntity victim : player.serverLevel().getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != player && !wave.hit.contains(entity.getUUID()))) {
            Vec3 relative = victim.getBoundingBox().getCenter().subtract(wave.origin);
            double along = relative.dot(wave.forward);
            // along is the distance of the entity's center along the axis; it must fall in this
            // tick's slab, widened by the entity's width, and not beyond the range.
            if (along < Math.max(0.0, previous - victim.getBbWidth()) || along > current + victim.getBbWidth()
                    || along > wave.range) continue;
            double perpendicular = relative.subtract(wave.forward.scale(along)).length();
            double permitted = wave.radiusAt(along);
            // The entity must also be within the cone's width at its own distance and have an
            // unobstructed line from the wave origin.
            if (perpendicular > permitted || MisariaAllyHelper.isProtected(player, victim)
                    || magic.gravityNullified(victim) || !GravityMagicVisuals.unobstructed(
                    player.serverLevel(), player, wave.origin, victim.getBoundingBox().getCenter())) continue;
            wave.hit.add(victim.getUUID());
            boolean resisted = magic.gravityResisted(victim);
            Vec3 radial = victim.getBoundingBox().getCenter().subtract(
                    wave.origin.add(wave.forward.scale(along)));
            // The direction is mostly forward, with a slight outward spread of 0.035 times the
            // offset from the axis.
            Vec3 direction = wave.forward.add(radial.scale(0.035)).normalize();
            double force = resisted ? 0.75 : 3.2;
            // Charge scales the force from 0.72 times at zero charge to 1.27 times at full charge.
            force *= 0.72 + wave.charge * 0.55;
            // Existing velocity is cut to a quarter before the push is added.
            victim.setDeltaMovement(victim.getDeltaMovement().scale(0.25)
                    .add(direction.scale(force)).add(0.0, resisted ? 0.04 : 0.28, 0.0));
            victim.hurtMarked = true;
            // Damage falls linearly from full at the origin to 12% at the end of the range.
            // Example: along 35 of range 70 gives 1 - 0.88*0.5 = 0.56.
            double distanceFalloff = Math.max(0.12,
                    1.0 - 0.88 * Math.min(1.0, along / Math.max(1.0, wave.range)));
            magic.gravityExplosionDamage(wave.instance, player, victim, wave.mode,
                    wave.damage * distanceFalloff);
        }
        processPushTerrain(player, wave, previous, current, age);
        GravityMagicVisuals.renderPushFront(player.serverLevel(), player,
                wave.origin, wave.forward, current, wave.radiusAt(current), age);

        // A wave that met an obstruction is removed only after this tick's hits, terrain changes
        // and visuals.
        if (wave.blockedDistance >= 0.0) PUSH_WAVES.remove(player.getUUID());
    }

    /**
     * Samples about one point per block between previous and current, on the central axis only,
     * skipping unloaded chunks. On a hit it records blockedDistance half a block before the block,
     * never below previous.
     */
    private static boolean substantialPushObstruction(ServerLevel level, PushWave wave,
                                                      double previous, double current) {
        // Any solid, non-surface block stops the cone.
        // Vegetation, surface details and weak blocks are deliberately ignored.
        int samples = Math.max(1, (int) Math.ceil(current - previous));
        for (int sample = 1; sample <= samples; ++sample) {
            // Example: previous 26.25 and current 29.17 give 3 samples, at about 27.22, 28.19 and
            // 29.17.
            double distance = previous + (current - previous) * sample / samples;
            BlockPos position = BlockPos.containing(wave.origin.add(wave.forward.scale(distance)));
            if (!level.hasChunkAt(position)) continue;
            BlockState state = level.getBlockState(position);
            if (!state.isAir() && !isPushSurfaceMaterial(state)
                    && !state.canBeReplaced()) {
                wave.blockedDistance = Math.max(previous, distance - 0.5);
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless the vegetation griefing config, the grief game rule and the pre-grief
     * event all allow it.
     */
    private static void processPushTerrain(ServerPlayer player, PushWave wave,
                                           double previous, double current, long age) {
        if (!MisariaMagicRaceConfig.VALUES.gravity.allowWeakVegetationGriefing.get()
                || !TensuraGameRules.canSkillGrief(player.level())
                || TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(wave.instance, player.serverLevel(), player,
                wave.origin.x, wave.origin.y, wave.origin.z).isFalse()) return;
        // budget counts sample points per tick, not blocks; each point tests three stacked
        // positions.
        int budget = MisariaMagicRaceConfig.VALUES.gravity.almightyPushTerrainBudgetPerTick.get();
        if (budget <= 0 || current <= previous) return;
        // right and up form a frame across the look direction. Looking straight up or down makes
        // the cross product nearly zero, so world x is used instead.
        Vec3 right = wave.forward.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0E-6) right = new Vec3(1.0, 0.0, 0.0);
        right = right.normalize();
        Vec3 up = right.cross(wave.forward).normalize();
        // visited stops the same block from being tested twice in one tick when sample points
        // share a cell.
        Set<Long> visited = new HashSet<>();
        // A fixed multiplier and angle step scatter the points along the slab and around the axis,
        // while sqrt((index+0.5)/budget) spreads their radii evenly over the disc's area.
        for (int index = 0; index < budget; ++index) {
            double sequence = age * (double) budget + index + 0.5;
            double distance = previous + (current - previous)
                    * fractional(sequence * 0.754877666);
            double width = wave.radiusAt(distance);
            double radial = width * Math.sqrt((index + 0.5) / budget);
            double angle = sequence * 2.399963229728653;
            Vec3 point = wave.origin.add(wave.forward.scale(distance))
                    .add(right.scale(Math.cos(angle) * radial))
                    .add(up.scale(Math.sin(angle) * radial));
            for (int vertical = -1; vertical <= 1; vertical++) {
                BlockPos position = BlockPos.containing(point.add(0.0, vertical, 0.0));
                if (!visited.add(position.asLong()) || !player.serverLevel().hasChunkAt(position)) continue;
                BlockState state = player.serverLevel().getBlockState(position);
                // Grass is checked first, so it is turned to dirt rather than removed; any other
                // surface material becomes air.
                if (state.is(Blocks.GRASS_BLOCK)) {
                    ProgressiveTerrainOperations.replace(player.serverLevel(), position,
                            Blocks.DIRT.defaultBlockState());
                } else if (isPushSurfaceMaterial(state)) {
                    ProgressiveTerrainOperations.replace(player.serverLevel(), position, Blocks.AIR.defaultBlockState());
                }
            }
        }
        // The post-grief event fires once per tick, after all samples.
        TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(wave.instance, player.serverLevel(),
                player, wave.origin.x, wave.origin.y, wave.origin.z);
    }

    /**
     * Treats replaceable blocks, plant and wood tags, wool, glass and loose soils as surface
     * material. That set is both what the push may strip and what does not stop the wave.
     */
    private static boolean isPushSurfaceMaterial(BlockState state) {
        return !state.isAir() && (state.canBeReplaced() || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS) || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS)
                || state.is(BlockTags.WOOL) || state.is(BlockTags.WOODEN_DOORS)
                || state.is(BlockTags.WOODEN_FENCES) || state.is(Blocks.GLASS)
                || state.is(Blocks.GLASS_PANE) || state.is(Blocks.DIRT)
                || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT)
                || state.is(Blocks.SAND) || state.is(Blocks.RED_SAND)
                || state.is(Blocks.GRAVEL));
    }

    /**
     * Leaving the field's dimension refills the lifted blocks' cells and ends the field with no
     * slam or unfold.
     */
    private static void tickPullField(ServerPlayer player) {
        PullField field = PULL_FIELDS.get(player.getUUID());
        if (field == null) return;
        if (!player.level().dimension().equals(field.dimension)) {
            restoreInterruptedPull(player, field);
            PULL_FIELDS.remove(player.getUUID());
            return;
        }
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // Formation ends at expiry; the field then holds for up to 1200 more ticks
        // before unfolding on its own.
        if (field.resolution == PullResolution.FORMING && now >= field.expiresAt + 1200L) {
            field.beginResolution(PullResolution.UNFOLD, now);
        } else if (field.resolution == PullResolution.FORMING && now >= field.expiresAt) {
            field.formationComplete = true;
        }
        // Terrain is captured only while forming and before expiry; after that the field just
        // holds what it has.
        if (field.resolution == PullResolution.FORMING && !field.formationComplete) {
            captureTerrain(player, field, now);
        }

        // Attraction, display motion and the core visual all use the same center for the tick, and
        // during a slam that center drops toward the drop target.
        Vec3 activeCenter = field.currentCenter(now);
        attractEntities(player, field, activeCenter, now);
        updateCapturedDisplays(level, field, activeCenter, now);
        GravityMagicVisuals.renderPullCore(level, activeCenter, field.effectiveSphereRadius(),
                now - field.started, field.mastered);

        // 40 ticks after resolution starts, finishResolution runs and the field and its checkpoint
        // are removed. Until then, the checkpoint is rewritten on any tick that captured blocks
        // and on every tenth tick of the player's tick count.
        if (field.resolution != PullResolution.FORMING && now - field.resolutionStarted >= 40L) {
            finishResolution(player, field, activeCenter);
            PULL_FIELDS.remove(player.getUUID());
            player.getPersistentData().remove(PULL_RECOVERY);
        } else if (field.capturedSinceCheckpoint || player.tickCount % 10 == 0) {
            checkpointPull(player, field);
            field.capturedSinceCheckpoint = false;
        }
    }

    /**
     * The search box joins the growing influence ellipsoid around the ground point with a cube
     * around the core, so entities near a core that has been steered away are still reached.
     */
    private static void attractEntities(ServerPlayer player, PullField field, Vec3 center, long now) {
        double influence = field.currentInfluenceRadius(now);
        double verticalInfluence = field.currentVerticalInfluenceRadius(now);
        AABB source = new AABB(field.ground, field.ground).inflate(influence, verticalInfluence, influence);
        double coreReach = Math.max(field.effectiveSphereRadius() + 8.0, influence * 0.35);
        AABB area = source.minmax(new AABB(center, center).inflate(coreReach));
        GravityBase magic = (GravityBase) field.instance.getSkill();

        // Display entities are skipped so the field's own visuals are not pulled, and falling
        // blocks are absorbed into the sphere rather than moved.
        for (Entity entity : player.serverLevel().getEntities(player, area, Entity::isAlive)) {
            if (entity instanceof Display) continue;
            if (entity instanceof FallingBlockEntity falling) {
                captureFallingBlock(player, field, falling, now);
                continue;
            }
            if (entity instanceof LivingEntity living && MisariaAllyHelper.isProtected(player, living)) continue;
            if (entity instanceof LivingEntity living && magic.gravityNullified(living)) continue;

            Vec3 entityCenter = entity.getBoundingBox().getCenter();
            Vec3 fromGround = entityCenter.subtract(field.ground);
            // normalized is the ellipsoid distance from the ground point, where above 1 means
            // outside the influence; an entity outside is still pulled when within coreReach of
            // the core.
            double normalized = fromGround.x * fromGround.x / (influence * influence)
                    + fromGround.z * fromGround.z / (influence * influence)
                    + fromGround.y * fromGround.y / (verticalInfluence * verticalInfluence);
            Vec3 delta = center.subtract(entityCenter);
            double distance = Math.max(0.75, delta.length());
            if (normalized > 1.0 && distance > coreReach) continue;

            boolean resisted = entity instanceof LivingEntity living && magic.gravityResisted(living);
            double growth = field.formationProgress(now);
            double proximity = 1.0 - Math.min(1.0, distance / Math.max(1.0, influence));
            // Example: growth 0.5 and proximity 0.6 give 0.035 + 0.08 + 0.18 = 0.295, under the
            // 0.72 cap; resisted entities get 0.018 to 0.036 and no vertical pull.
            double force = resisted ? 0.018 + growth * 0.018
                    : Math.min(0.72, 0.035 + growth * 0.16 + proximity * 0.30);
            Vec3 pull = delta.normalize().scale(force);
            // Existing velocity is damped to 74% (91% when resisted) before the pull is added.
            entity.setDeltaMovement(entity.getDeltaMovement().scale(resisted ? 0.91 : 0.74)
                    .add(pull.x, resisted ? 0.0 : pull.y, pull.z));
            entity.hurtMarked = true;

            double solidRadius = field.effectiveSphereRadius();
            // An entity inside the solid sphere is moved onto its surface, half its width outside,
            // along the line from the core; the 0.01 floor skips an entity sitting at the core
            // itself.
            if (distance < solidRadius && distance > 0.01) {
                Vec3 surface = center.subtract(delta.normalize().scale(solidRadius + entity.getBbWidth() * 0.5));
                entity.setPos(surface.x, surface.y, surface.z);
            }
            // Living entities touching the sphere take damage once per 20 ticks of the player's
            // tick count.
            if (entity instanceof LivingEntity living && player.tickCount % 20 == 0
                    && distance <= field.effectiveSphereRadius() + Math.max(0.75, living.getBbWidth() * 0.5)) {
                magic.gravityDamage(field.instance, player, living, field.mode,
                        MisariaMagicRaceConfig.VALUES.gravity.almightyPullDamagePerSecond.get());
            }
        }
    }

    /**
     * Returns early when lifting is turned off in config, the cap is already reached or the
     * pre-grief event denies it.
     */
    private static void captureTerrain(ServerPlayer player, PullField field, long now) {
        if (!MisariaMagicRaceConfig.VALUES.gravity.allowAlmightyPullBlockLifting.get()
                || field.captured.size() >= field.blockCap) return;
        ServerLevel level = player.serverLevel();
        if (TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(field.instance, level, player,
                field.ground.x, field.ground.y, field.ground.z).isFalse()) return;
        // The capture frontier grows with the square of formation progress.
        double growth = field.formationProgress(now);
        // Example: at growth 0.5, only offsets with normalized distance up to 0.25 are taken, and
        // at most 96 + 160 = 256 offsets are examined this tick.
        double frontierLimit = growth * growth;
        int workBudget = Math.min(field.blockCap - field.captured.size(),
                96 + (int) Math.round(640.0 * growth * growth));
        // The frontier is a best-first flood fill from the ground point, ordered by ellipsoid
        // distance. When the nearest pending offset lies beyond the limit, capture waits for
        // formation to grow.
        while (workBudget-- > 0 && !field.frontier.isEmpty()) {
            VoxelOffset offset = field.frontier.peek();
            if (offset.normalizedDistance > frontierLimit) break;
            field.frontier.poll();
            // Neighbors are queued whether or not this cell is eligible, so the fill passes
            // through air and excluded blocks.
            field.expand(offset);
            BlockPos pos = BlockPos.containing(field.ground).offset(offset.x, offset.y, offset.z);
            // positions holds the cells already taken, including the cells of absorbed falling
            // blocks.
            if (!level.hasChunkAt(pos) || field.positions.contains(pos.asLong())) continue;
            BlockState state = level.getBlockState(pos);
            if (!eligiblePullBlock(level, pos, state, field.excludeOres)) continue;
            double blockCost = MisariaMagicRaceConfig.VALUES.gravity.almightyPullCostPerBlock.get();
            // Each block is paid for separately, and running out of energy switches the field to
            // UNFOLD.
            if (blockCost > 0.0 && field.instance.getSkill() instanceof Magic magic
                    && magic.isOutOfEnergy(player, field.instance, 0.0, blockCost)) {
                field.beginResolution(PullResolution.UNFOLD, now);
                break;
            }
            // The display is built from the state that was read before the cell is set to air.
            field.positions.add(pos.asLong());
            addCapturedBlock(player, field, pos, state, now);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            field.capturedSinceCheckpoint = true;
        }
        TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(field.instance, level,
                player, field.ground.x, field.ground.y, field.ground.z);
    }

    /**
     * A block must carry the pullable tag, must not be an ore while the filter is on, and must be
     * allowed by the terrain helper.
     */
    private static boolean eligiblePullBlock(ServerLevel level, BlockPos pos, BlockState state, boolean excludeOres) {
        return state.is(MisariaTags.ALMIGHTY_PULL_BLOCKS)
                && !(excludeOres && isOre(state)) && ProgressiveTerrainOperations.mayModify(level, pos, state);
    }

    private static boolean isOre(BlockState state) {
        return state.is(COMMON_ORES) || state.is(LEGACY_FORGE_ORES);
    }

    /**
     * While forming and under the cap, falling blocks in range join the sphere, except air and
     * filtered ores. The current cell is recorded, so a later refill puts the block there if the
     * cell is air; a block whose cell is already taken is discarded without being recorded.
     */
    private static void captureFallingBlock(ServerPlayer player, PullField field,
                                            FallingBlockEntity falling, long now) {
        if (field.resolution != PullResolution.FORMING || field.captured.size() >= field.blockCap) return;
        BlockState state = falling.getBlockState();
        if (state.isAir() || field.excludeOres && isOre(state)) return;
        BlockPos pos = falling.blockPosition();
        if (!field.positions.add(pos.asLong())) { falling.discard(); return; }
        addCapturedBlock(player, field, pos, state, now);
        falling.discard();
        field.capturedSinceCheckpoint = true;
    }

    /**
     * index is the block's place in capture order, and it fixes the block's slot in the sphere
     * layout.
     */
    private static void addCapturedBlock(ServerPlayer player, PullField field, BlockPos pos,
                                         BlockState state, long now) {
        ServerLevel level = player.serverLevel();
        int index = field.captured.size();
        Display.BlockDisplay display = createBlockDisplay(level, player, pos, state);
        CapturedBlock captured = new CapturedBlock(pos.immutable(), state, now, index,
                display == null ? null : display.getUUID());
        field.captured.add(captured);
    }

    /**
     * Builds a block display by saving its default data, adding the block state and view and
     * teleport settings, and loading that data back, then tags the display with the owner's UUID.
     * Returns null when the level does not add the entity, leaving that captured block with no
     * visual.
     */
    private static Display.BlockDisplay createBlockDisplay(ServerLevel level, ServerPlayer player,
                                                           BlockPos pos, BlockState state) {
        Display.BlockDisplay display = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, level);
        CompoundTag data = new CompoundTag();
        display.saveWithoutId(data);
        data.put("block_state", NbtUtils.writeBlockState(state));
        data.putFloat("view_range", 8.0F);
        data.putInt("teleport_duration", 4);
        display.load(data);
        display.setPos(pos.getX(), pos.getY(), pos.getZ());
        display.getPersistentData().putBoolean("MisariaAlmightyPullDisplay", true);
        display.getPersistentData().putUUID("MisariaAlmightyPullOwner", player.getUUID());
        return level.addFreshEntity(display) ? display : null;
    }

    /**
     * Moves each display from its original block position to its slot on a sphere around the given
     * center.
     */
    private static void updateCapturedDisplays(ServerLevel level, PullField field, Vec3 center, long now) {
        double sphereRadius = field.effectiveSphereRadius();
        boolean centerMoved = field.lastVisualCenter == null
                || field.lastVisualCenter.distanceToSqr(center) > 1.0E-8;
        for (CapturedBlock captured : field.captured) {
            if (captured.display == null) continue;
            Entity visual = level.getEntity(captured.display);
            if (!(visual instanceof Display.BlockDisplay display)) continue;
            // Only the first entrance needs animated motion. After the block reaches its
            // sphere slot it is static and receives a new target only when the aimed center
            // itself changes.
            double travel = Math.min(1.0, Math.max(0.0, now - captured.capturedAt) / 42.0);
            if (travel >= 1.0 && !centerMoved && captured.settled) continue;
            // Smoothstep easing: 0.5 stays 0.5, while 0.25 becomes 0.15625.
            travel = travel * travel * (3.0 - 2.0 * travel);
            Vec3 target = denseSphereBlockPosition(center, sphereRadius, captured.index);
            Vec3 start = Vec3.atLowerCornerOf(captured.pos);
            Vec3 position = start.lerp(target, travel);
            display.setPos(position.x, position.y, position.z);
            // Once settled, a display is updated again only when the center moves, and since
            // travel is then already 1 it jumps straight to its new slot.
            captured.settled = travel >= 1.0;
            display.hurtMarked = true;
        }
        field.lastVisualCenter = center;
    }

    /**
     * The layout helper gives the offset for this radius and index, which is added to the core
     * center.
     */
    private static Vec3 denseSphereBlockPosition(Vec3 center, double radius, int index) {
        GravitySphereLayout.Offset offset =
                GravitySphereLayout.blockLowerCornerOffset(radius, index);
        return center.add(offset.x(), offset.y(), offset.z());
    }

    /**
     * SLAM damages and knocks back entities around the drop target, carves a crater and scatters
     * debris; UNFOLD blasts entities outward from the core. Both then discard the displays and set
     * the cooldown, and the lifted blocks are not placed back.
     */
    private static void finishResolution(ServerPlayer player, PullField field, Vec3 center) {
        GravityBase magic = (GravityBase) field.instance.getSkill();
        if (field.resolution == PullResolution.SLAM) {
            Vec3 impact = field.dropTarget;
            // massScale is the cube root of captured/4096, clamped to 0.35..2.25 (2.75 when
            // mastered). Example: 32768 blocks give cbrt(8) = 2, and 512 blocks give 0.5.
            double massScale = Math.clamp(
                    Math.cbrt(Math.max(1, field.captured.size()) / 4096.0), 0.35,
                    field.mastered ? 2.75 : 2.25);
            double configuredCrater = field.mastered
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullCraterRadiusMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPullCraterRadius.get();
            // The crater radius is the larger of configured times massScale and 1.25 sphere radii,
            // capped at 2.5 times the configured radius and at least 3. Example: configured 10,
            // massScale 2 and sphere 8 give max(20, 10) = 20.
            double craterRadius = Math.max(3.0, Math.min(configuredCrater * 2.5,
                    Math.max(configuredCrater * massScale, field.effectiveSphereRadius() * 1.25)));
            // The blast reaches 1.75 crater radii or 2.25 sphere radii, whichever is larger.
            double blastRadius = Math.max(craterRadius * 1.75, field.effectiveSphereRadius() * 2.25);
            double damage = (field.mastered
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullSlamDamageMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPullSlamDamage.get()) * massScale;
            for (LivingEntity victim : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                    new AABB(impact, impact).inflate(blastRadius), entity -> entity != player)) {
                if (MisariaAllyHelper.isProtected(player, victim) || magic.gravityNullified(victim)) continue;
                // Falloff is linear to the blast edge with a 12% floor and scales both damage and
                // knockback; the upward push is at least 0.45.
                double falloff = Math.max(0.12, 1.0 - victim.position().distanceTo(impact) / blastRadius);
                magic.gravityExplosionDamage(field.instance, player, victim, field.mode, damage * falloff);
                Vec3 away = victim.position().subtract(impact).normalize();
                victim.push(away.x * 2.6 * falloff, Math.max(0.45, away.y * 2.6 * falloff),
                        away.z * 2.6 * falloff);
            }
            destroyCrater(player, field, impact, craterRadius);
            scatterSlamDebris(player.serverLevel(), field, impact, blastRadius);
            // The first captured block's state sets the look of the slam visual, with stone used
            // when nothing was captured.
            BlockState sample = field.captured.isEmpty()
                    ? Blocks.STONE.defaultBlockState() : field.captured.get(0).state;
            GravityMagicVisuals.renderSlam(player.serverLevel(), impact, blastRadius,
                    sample, field.mastered);
        } else {
            // UNFOLD reaches the field radius or three sphere radii, whichever is larger, and each
            // victim takes four times the per-second damage.
            double range = Math.max(field.radius, field.effectiveSphereRadius() * 3.0);
            for (LivingEntity victim : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(range), entity -> entity != player)) {
                if (MisariaAllyHelper.isProtected(player, victim) || magic.gravityNullified(victim)) continue;
                Vec3 away = victim.position().subtract(center).normalize();
                boolean resisted = magic.gravityResisted(victim);
                double force = resisted ? 1.1 : 4.0;
                victim.push(away.x * force, Math.max(0.5, away.y * force), away.z * force);
                magic.gravityDamage(field.instance, player, victim, field.mode,
                        MisariaMagicRaceConfig.VALUES.gravity.almightyPullDamagePerSecond.get() * 4.0);
            }
        }
        discardDisplays(player.serverLevel(), field);
        // The cooldown goes on the caster's own skill instance, looked up again here, because the
        // field holds only a copy.
        SkillAPI.getSkillsFrom(player).getSkill(MisariaMagics.ALMIGHTY_PULL.get())
                .ifPresent(skill -> skill.setCoolDown(field.mastered
                        ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullCooldownSecondsMastered.get()
                        : MisariaMagicRaceConfig.VALUES.gravity.almightyPullCooldownSeconds.get(),
                        field.mode));
    }

    /**
     * Sends one block particle per debris index and places at most 32 real blocks, on even indices
     * only.
     */
    private static void scatterSlamDebris(ServerLevel level, PullField field, Vec3 impact, double blastRadius) {
        if (field.captured.isEmpty()) return;
        // One debris item per 24 captured blocks, kept within 12..96. Example: 1200 blocks give
        // 50.
        int count = Math.min(96, Math.max(12, field.captured.size() / 24));
        int placed = 0;
        for (int index = 0; index < count; ++index) {
            // Stepping by 73 modulo the list size picks blocks spread across the capture order.
            CapturedBlock block = field.captured.get(Math.floorMod(index * 73, field.captured.size()));
            double angle = index * 2.399963229728653;
            double speed = 0.18 + 0.34 * (index % 9 / 8.0);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block.state),
                    impact.x, impact.y + 0.8, impact.z, 0,
                    Math.cos(angle) * speed, 0.20 + speed * 0.90, Math.sin(angle) * speed, 1.0);
            // Only a small number of actual blocks are placed back as debris.
            if (placed < 32 && (index & 1) == 0) {
                // The placement distance ranges from 45% to about 78% of the blast radius, and is
                // at least 4.
                double distance = Math.max(4.0, blastRadius * (0.45 + index % 7 * 0.055));
                BlockPos target = BlockPos.containing(impact.add(Math.cos(angle) * distance,
                        1.0 + (index % 4), Math.sin(angle) * distance));
                // Drops the target down until the block below it is not air, the build floor is
                // near or its chunk is not loaded.
                while (target.getY() > level.getMinBuildHeight() + 1 && level.hasChunkAt(target)
                        && level.getBlockState(target.below()).isAir()) {
                    target = target.below();
                }
                // Places a block only into air resting on a non-air block, and only states with no
                // fluid and no block entity.
                if (level.hasChunkAt(target) && level.getBlockState(target).isAir()
                        && !level.getBlockState(target.below()).isAir()
                        // Fluids are not part of a solid sphere.
                        && block.state.getFluidState().isEmpty()
                        && !block.state.hasBlockEntity()) {
                    level.setBlock(target, block.state, 3);
                    placed++;
                }
            }
        }
    }

    /**
     * Needs both the grief game rule and the pre-grief event to allow it.
     */
    private static void destroyCrater(ServerPlayer player, PullField field, Vec3 impact, double radius) {
        ServerLevel level = player.serverLevel();
        if (!TensuraGameRules.canSkillGrief(level)
                || TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(field.instance, level, player,
                impact.x, impact.y, impact.z).isFalse()) return;
        BlockPos origin = BlockPos.containing(impact);
        // cap is twice the field's block cap, kept between 4096 and 262144.
        int cap = Math.max(4096, Math.min(262144, field.blockCap * 2));
        // Limit the crater to a sphere whose volume matches the block budget.
        double budgetRadius = Math.cbrt((cap * 3.0) / (4.0 * Math.PI));
        // Example: cap 4096 gives budgetRadius = cbrt(12288/(4π)) ≈ 9.93, so a 20-block crater is
        // cut to about 9.93.
        double impactRadius = Math.min(radius, budgetRadius);
        int removed = 0;
        int horizontal = (int) Math.ceil(impactRadius);
        // The vertical half-height is 82% of the radius, at least 4, which flattens the crater.
        // Example: 9.93 gives horizontal 10 and vertical 9.
        int vertical = Math.max(4, (int) Math.ceil(impactRadius * 0.82));
        // Scans from the top layer downward.
        for (int y = vertical; y >= -vertical; --y) {
            for (int x = -horizontal; x <= horizontal; ++x) {
                for (int z = -horizontal; z <= horizontal; ++z) {
                    double nx = x / Math.max(1.0, impactRadius);
                    double nz = z / Math.max(1.0, impactRadius);
                    double ny = y / Math.max(1.0, vertical);
                    if (nx * nx + nz * nz + ny * ny > 1.0) continue;
                    BlockPos pos = origin.offset(x, y, z);
                    if (!level.hasChunkAt(pos)) continue;
                    BlockState state = level.getBlockState(pos);
                    // Skips air, the unbreakable and labyrinth tags, block entities, fluids and
                    // blocks with negative hardness.
                    if (state.isAir() || state.is(TensuraBlockTags.SKILL_UNBREAKABLE)
                            || state.is(TensuraBlockTags.LABYRINTH_BLOCKS)
                            || state.hasBlockEntity() || !state.getFluidState().isEmpty()
                            || state.getDestroySpeed(level, pos) < 0.0F) continue;
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    removed++;
                }
            }
        }
        TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(field.instance, level, player,
                impact.x, impact.y, impact.z);
    }

    /**
     * Writes the whole capture list every time rather than only the changes; each entry holds the
     * packed position, the numeric state id and the display UUID when there is one.
     */
    private static void checkpointPull(ServerPlayer player, PullField field) {
        CompoundTag root = new CompoundTag();
        root.putString("dimension", field.dimension.location().toString());
        root.putLong("updated", player.level().getGameTime());
        ListTag blocks = new ListTag();
        for (CapturedBlock block : field.captured) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", block.pos.asLong());
            entry.putInt("state", Block.getId(block.state));
            if (block.display != null) entry.putUUID("display", block.display);
            blocks.add(entry);
        }
        root.put("blocks", blocks);
        // Overwrites any earlier checkpoint under the same key.
        player.getPersistentData().put(PULL_RECOVERY, root);
    }

    /**
     * Runs only when the player has no live field and a compound checkpoint is present (tag type
     * 10); a dimension id that fails to parse falls back to the player's current dimension.
     */
    private static void recoverInterruptedPull(ServerPlayer player) {
        if (PULL_FIELDS.containsKey(player.getUUID())
                || !player.getPersistentData().contains(PULL_RECOVERY, 10)) return;
        CompoundTag root = player.getPersistentData().getCompound(PULL_RECOVERY);
        ResourceLocation dimensionId = ResourceLocation.tryParse(root.getString("dimension"));
        ResourceKey<Level> dimension = dimensionId == null ? player.level().dimension()
                : ResourceKey.create(Registries.DIMENSION, dimensionId);
        // Without that level, the checkpoint is kept unchanged and retried on the next tick.
        ServerLevel level = player.server.getLevel(dimension);
        if (level == null) return;
        ListTag blocks = root.getList("blocks", 10);
        ListTag remaining = new ListTag();
        for (int index = 0; index < blocks.size(); ++index) {
            CompoundTag entry = blocks.getCompound(index);
            BlockPos pos = BlockPos.of(entry.getLong("pos"));
            // An entry's display is looked up and discarded before its chunk is checked, so this
            // happens for loaded and unloaded cells alike.
            if (entry.hasUUID("display")) {
                Entity visual = level.getEntity(entry.getUUID("display"));
                if (visual != null) visual.discard();
            }
            if (!level.hasChunkAt(pos)) {
                // Keep the entry until its chunk is loaded and it can be restored.
                remaining.add(entry.copy());
            } else if (level.getBlockState(pos).isAir()) {
                // Only air cells are refilled, so anything placed there since the capture is left
                // alone.
                level.setBlock(pos, Block.stateById(entry.getInt("state")), 3);
            }
        }
        // Entries in unloaded chunks are kept and retried on later ticks, and the checkpoint is
        // removed once none remain.
        if (remaining.isEmpty()) player.getPersistentData().remove(PULL_RECOVERY);
        else {
            root.put("blocks", remaining);
            player.getPersistentData().put(PULL_RECOVERY, root);
        }
    }

    /**
     * Unlike recovery, this loads each chunk with getChunkAt, so every air cell is refilled at
     * once; then the displays and the checkpoint are removed.
     */
    private static void restoreInterruptedPull(ServerPlayer player, PullField field) {
        ServerLevel level = player.server.getLevel(field.dimension);
        if (level == null) return;
        for (CapturedBlock block : field.captured) {
            level.getChunkAt(block.pos);
            if (level.getBlockState(block.pos).isAir()) {
                level.setBlock(block.pos, block.state, 3);
            }
        }
        discardDisplays(level, field);
        player.getPersistentData().remove(PULL_RECOVERY);
    }

    private static void discardDisplays(ServerLevel level, PullField field) {
        for (CapturedBlock block : field.captured) {
            if (block.display == null) continue;
            Entity display = level.getEntity(block.display);
            if (display != null) display.discard();
        }
    }

    /**
     * Squared distance on x and z only, so the pin cylinder ignores height inside its box.
     */
    private static double horizontalDistanceSqr(Vec3 left, Vec3 right) {
        double x = left.x - right.x;
        double z = left.z - right.z;
        return x * x + z * z;
    }

    /**
     * Fractional part in [0, 1); using floor keeps it non-negative for negative inputs too.
     */
    private static double fractional(double value) { return value - Math.floor(value); }

    /**
     * Pin data with an absolute expiry tick; circle is the UUID of the floor visual that tickPins
     * discards.
     */
    private record AreaPin(ResourceKey<Level> dimension, Vec3 center, double radius, long expiresAt,
                           ManasSkillInstance instance, int mode, UUID circle) {}

    /**
     * Same as AreaPin, but it follows the target's UUID instead of a fixed point.
     */
    private record TargetPin(ResourceKey<Level> dimension, UUID target, long expiresAt,
                             ManasSkillInstance instance, int mode, UUID circle) {}

    /**
     * Mutable wave state: range can shrink, and blockedDistance is set when an obstruction is hit
     * (-1 means not blocked), while hit records the entities already struck.
     */
    private static final class PushWave {
        final ResourceKey<Level> dimension;
        final Vec3 origin;
        final Vec3 forward;
        final long started;
        double range;
        final double initialRadius;
        final double terminalRadius;
        final double damage;
        final ManasSkillInstance instance;
        final int mode;
        final double charge;
        final Set<UUID> hit = new HashSet<>();
        double blockedDistance = -1.0;

        PushWave(ResourceKey<Level> dimension, Vec3 origin, Vec3 forward, long started,
                 double range, double initialRadius, double terminalRadius, double damage,
                 ManasSkillInstance instance, int mode, double charge) {
            this.dimension = dimension;
            this.origin = origin;
            this.forward = forward;
            this.started = started;
            this.range = range;
            // The initial width is at least 1 and the terminal width at least the initial one, so
            // the cone never narrows.
            this.initialRadius = Math.max(1.0, initialRadius);
            this.terminalRadius = Math.max(this.initialRadius, terminalRadius);
            this.damage = damage;
            this.instance = instance;
            this.mode = mode;
            this.charge = charge;
        }

        /**
         * Width grows with the square root of the distance fraction, so it widens fastest near the
         * origin. Example: initial 4, terminal 20, a quarter of the range out gives 4 + 16 * 0.5 =
         * 12.
         */
        double radiusAt(double distance) {
            double progress = Math.clamp(distance / Math.max(1.0, range), 0.0, 1.0);
            return initialRadius + (terminalRadius - initialRadius) * Math.sqrt(progress);
        }
    }

    /**
     * FORMING covers lifting and holding; SLAM and UNFOLD are the two endings, each lasting 40
     * ticks.
     */
    private enum PullResolution { FORMING, SLAM, UNFOLD }

    /**
     * State of one planetary pull: ground is the aimed floor point, center the core, and
     * dropTarget the slam point, which follows the core when it is steered. frontier and
     * frontierVisited drive the capture flood fill, while positions and captured record what has
     * been lifted.
     */
    private static final class PullField {
        final ResourceKey<Level> dimension;
        final Vec3 ground;
        Vec3 center;
        Vec3 dropTarget;
        final double coreHeight;
        final long started;
        final long expiresAt;
        final int radius;
        final int verticalRadius;
        final int configuredSphereRadius;
        final int blockCap;
        final boolean mastered;
        final boolean excludeOres;
        final ManasSkillInstance instance;
        final int mode;
        final List<CapturedBlock> captured = new ArrayList<>();
        final Set<Long> positions = new HashSet<>();
        final PriorityQueue<VoxelOffset> frontier = new PriorityQueue<>(
                Comparator.comparingDouble(VoxelOffset::normalizedDistance));
        final Set<Long> frontierVisited = new HashSet<>();
        Vec3 lastVisualCenter;
        boolean capturedSinceCheckpoint;
        boolean formationComplete;
        PullResolution resolution = PullResolution.FORMING;
        long resolutionStarted;

        PullField(ResourceKey<Level> dimension, Vec3 ground, Vec3 center, long started,
                  long expiresAt, int radius, int verticalRadius, int configuredSphereRadius,
                  int blockCap, boolean mastered, boolean excludeOres, ManasSkillInstance instance, int mode) {
            this.dimension = dimension;
            this.ground = ground;
            this.center = center;
            this.dropTarget = ground;
            // coreHeight keeps the core's height above ground, so steering holds that height.
            this.coreHeight = center.y - ground.y;
            this.started = started;
            this.expiresAt = expiresAt;
            this.radius = radius;
            this.verticalRadius = Math.max(1, verticalRadius);
            this.configuredSphereRadius = configuredSphereRadius;
            // A negative configured cap becomes 0, and captureTerrain then takes nothing.
            this.blockCap = Math.max(0, blockCap);
            this.mastered = mastered;
            this.excludeOres = excludeOres;
            this.instance = instance;
            this.mode = mode;
            // Seeding offset zero starts the flood fill at the ground block.
            addFrontier(0, 0, 0);
        }

        /**
         * Only the first call after forming counts, and resolutionStarted times the 40-tick
         * ending.
         */
        void beginResolution(PullResolution next, long now) {
            if (resolution != PullResolution.FORMING) return;
            resolution = next;
            resolutionStarted = now;
        }

        /**
         * Moves the core at most maximumPerTick blocks toward desired, and moves dropTarget by the
         * same fraction toward the floor point below desired. Example: 2.2 blocks away at 0.22 per
         * tick gives a step of 0.1.
         */
        void moveToward(Vec3 desired, double maximumPerTick) {
            if (resolution != PullResolution.FORMING) return;
            Vec3 delta = desired.subtract(center);
            if (delta.lengthSqr() < 1.0E-6) return;
            double step = Math.min(1.0, maximumPerTick / delta.length());
            center = center.add(delta.scale(step));
            dropTarget = dropTarget.lerp(desired.subtract(0.0, coreHeight, 0.0), step);
        }

        /**
         * During SLAM the core falls toward one block above dropTarget over 40 ticks with
         * quadratic easing, so 20 ticks in it has covered a quarter of the way.
         */
        Vec3 currentCenter(long now) {
            if (resolution != PullResolution.SLAM) {
                return center;
            }
            double progress = Math.min(1.0, Math.max(0.0, (now - resolutionStarted) / 40.0));
            progress *= progress;
            return center.lerp(dropTarget.add(0.0, 1.0, 0.0), progress);
        }

        /**
         * Fraction of the formation time that has passed, in 0..1; the max with 1 avoids dividing
         * by zero when the duration is zero.
         */
        double formationProgress(long now) {
            return Math.min(1.0, Math.max(0.0,
                    (double) (now - started) / Math.max(1L, expiresAt - started)));
        }

        /**
         * Influence grows quadratically from 16 (24 when mastered) toward radius, and min caps it
         * at radius. Example: radius 64, unmastered, halfway gives 16 + 48 * 0.25 = 28.
         */
        double currentInfluenceRadius(long now) {
            double progress = formationProgress(now);
            double initial = mastered ? 24.0 : 16.0;
            return Math.min(radius, initial + (radius - initial) * progress * progress);
        }

        double currentVerticalInfluenceRadius(long now) {
            double progress = formationProgress(now);
            double initial = mastered ? 12.0 : 8.0;
            return Math.min(verticalRadius, initial + (verticalRadius - initial) * progress * progress);
        }

        /**
         * Example: 1000 blocks give cbrt(3000/(4π)) ≈ 6.2, and times 1.32 that is about 8.2,
         * unless the configured radius is smaller.
         */
        double effectiveSphereRadius() {
            if (captured.isEmpty()) return 1.25;
            // Grows with the captured volume, capped at the configured size.
            double natural = Math.cbrt((captured.size() * 3.0) / (4.0 * Math.PI)) * 1.32;
            return Math.max(1.25, Math.min(configuredSphereRadius, natural));
        }

        /**
         * Queues the six face neighbors, so the fill spreads cell by cell.
         */
        void expand(VoxelOffset offset) {
            addFrontier(offset.x + 1, offset.y, offset.z);
            addFrontier(offset.x - 1, offset.y, offset.z);
            addFrontier(offset.x, offset.y + 1, offset.z);
            addFrontier(offset.x, offset.y - 1, offset.z);
            addFrontier(offset.x, offset.y, offset.z + 1);
            addFrontier(offset.x, offset.y, offset.z - 1);
        }

        /**
         * Drops offsets outside the box or with ellipsoid distance above 1; frontierVisited makes
         * sure each offset is queued only once.
         */
        private void addFrontier(int x, int y, int z) {
            if (Math.abs(x) > radius || Math.abs(z) > radius || Math.abs(y) > verticalRadius) return;
            double normalized = ProgressiveTerrainOperations.ellipsoidDistance(
                    x, y, z, radius, verticalRadius);
            if (normalized > 1.0) return;
            long packed = BlockPos.asLong(x, y, z);
            if (frontierVisited.add(packed)) frontier.add(new VoxelOffset(x, y, z, normalized));
        }
    }

    /**
     * Offset from the ground block, with its ellipsoid distance cached as the queue priority.
     */
    private record VoxelOffset(int x, int y, int z, double normalizedDistance) {}

    /**
     * pos and state are the original block, capturedAt starts the display's travel, and settled
     * marks a display that has reached its slot.
     */
    private static final class CapturedBlock {
        final BlockPos pos;
        final BlockState state;
        final long capturedAt;
        final int index;
        UUID display;
        boolean settled;

        CapturedBlock(BlockPos pos, BlockState state, long capturedAt, int index, UUID display) {
            this.pos = pos;
            this.state = state;
            this.capturedAt = capturedAt;
            this.index = index;
            this.display = display;
        }
    }
}
