/*
 * Runs the server side of a set of gravity spells. Pull and Push each nudge a single target on
 * release, the two pin spells hold a creature or a floor circle down for a while, AlmightyPush
 * sends a widening wave forward, PlanetaryDevastation builds a terrain-eating sphere, and Flight
 * is a toggle. Each spell's onRelease stores per-owner state in PULL_FIELDS, PUSH_WAVES, AREA_PINS
 * or TARGET_PINS, and tickFields advances that state one step for one owner. A pull field moves
 * from FORMING to ARMED and then to SLAM or UNFOLD. While it runs, it checkpoints its captured
 * blocks into the player's persistent data, so recoverInterruptedPull can put the terrain back
 * after a dimension change, a logout or a server stop. clearOwner and clearRuntime tear the state
 * down, and they write or restore the checkpoint before dropping a field.
 */
package com.misaria.feature.gravity.magic;

import com.misaria.feature.gravity.GravityCapturePacing;
import com.misaria.feature.gravity.entity.GravitySphereEntity;
import com.misaria.feature.gravity.network.GravityFragmentNetwork;
import com.misaria.feature.mushoku.magic.MushokuAspectualMagic;
import com.misaria.feature.mushoku.skill.OverchargeCastState;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.registry.MisariaEntities;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaTags;
import com.misaria.shared.ability.AbilitySessionRegistry;
import com.misaria.shared.combat.OwnedAttributeModifiers;
import com.misaria.shared.relationship.MisariaAllyHelper;
import com.misaria.shared.terrain.ProgressiveTerrainOperations;
import com.misaria.shared.terrain.TerrainProtection;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.MagicUtils;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.magic.field.MagicExplosion;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import net.minecraft.nbt.Tag;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

public final class GravityMagics {
    /**
     * Holds at most one pull field per owner UUID. While an entry exists,
     * PlanetaryDevastation.onRelease arms or resolves that field instead of starting a new one,
     * and recoverInterruptedPull leaves the owner's checkpoint alone.
     */
    private static final AbilitySessionRegistry.Channel<PullField> PULL_FIELDS = AbilitySessionRegistry.channel(
            ResourceLocation.fromNamespaceAndPath("misaria", "gravity/pull"));
    /**
     * Holds one push wave per owner UUID. AlmightyPush.onRelease uses put, so a new cast replaces
     * any wave still in flight, along with that wave's hit set.
     */
    private static final AbilitySessionRegistry.Channel<PushWave> PUSH_WAVES = AbilitySessionRegistry.channel(
            ResourceLocation.fromNamespaceAndPath("misaria", "gravity/push"));
    /**
     * Stores pins as per-owner lists that are created on the first cast. tickPins removes the map
     * entry as soon as a list becomes empty, so an owner with no pins has no key here.
     */
    private static final Map<UUID, List<AreaPin>> AREA_PINS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<TargetPin>> TARGET_PINS = new ConcurrentHashMap<>();
    /**
     * Names the persistent-data compound that holds the recovery checkpoint. It contains the
     * dimension, the game time of the last update, an optional sphere UUID, and the positions,
     * palette and state_indices arrays written by writeRecoveryBlocks.
     */
    private static final String PULL_RECOVERY = "MisariaPlanetaryDevastationRecovery";
    /**
     * Holds the other recovery key. migrateLegacyRecovery moves its contents under PULL_RECOVERY,
     * but only when PULL_RECOVERY is not already present.
     */
    private static final String LEGACY_PULL_RECOVERY = "MisariaAlmightyPullRecovery";
    /**
     * These three ore tags in the c, forge and tensura namespaces are what isOre checks when a
     * pull field was cast with the ore filter on. A block in any one of them is skipped.
     */
    private static final TagKey<Block> COMMON_ORES = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("c", "ores"));
    private static final TagKey<Block> LEGACY_FORGE_ORES = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("forge", "ores"));
    private static final TagKey<Block> TENSURA_MAGIC_ORES = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("tensura", "magic_ores"));
    /**
     * Sets how far the area-pin search column reaches above the pin centre. The column reaches
     * only 16 blocks below it, so flying creatures well above the circle are still pressed down.
     */
    private static final double PIN_VERTICAL_REACH = 96.0D;

    /**
     * Recovery runs first. recoverInterruptedPull returns at once while the owner has an active
     * field, so this restores blocks only when no field is running. The pins, the push wave and
     * the pull field are then advanced in that order.
     */
    public static void tickFields(ServerPlayer owner) {
        recoverInterruptedPull(owner);
        tickPins(owner);
        tickPushWave(owner);
        tickPullField(owner);
    }

    /**
     * Removing the pull field before calling recoverInterruptedPull is required, because recovery
     * skips owners still present in PULL_FIELDS. The fresh checkpoint is then read back straight
     * away: loaded air positions are refilled, and the saved sphere entity is discarded if it can
     * be found. A push wave is dropped with no further effect. Pin circles are discarded in each
     * pin's own dimension.
     */
    public static void clearOwner(ServerPlayer owner) {
        if (owner == null) {
            return;
        }
        UUID ownerId = owner.getUUID();
        PUSH_WAVES.remove(ownerId);
        PullField pull = PULL_FIELDS.remove(ownerId);
        if (pull != null) {
            checkpointPull(owner, pull);
        }
        recoverInterruptedPull(owner);
        List<AreaPin> areas = AREA_PINS.remove(ownerId);
        if (areas != null) {
            for (AreaPin pin : areas) {
                discardCircle(owner.getServer(), pin.dimension, pin.circle);
            }
        }
        List<TargetPin> targets = TARGET_PINS.remove(ownerId);
        if (targets != null) {
            for (TargetPin pin : targets) {
                discardCircle(owner.getServer(), pin.dimension, pin.circle);
            }
        }
    }

    /**
     * Carries any pending terrain recovery over to the respawned player object. The original is
     * migrated first, so data under the other key is not lost. copy() keeps the two players from
     * sharing one mutable tag.
     */
    public static void copyRecovery(Player original, Player respawned) {
        if (original == null || respawned == null) return;
        migrateLegacyRecovery(original);
        if (original.getPersistentData().contains(PULL_RECOVERY, Tag.TAG_COMPOUND)) {
            respawned.getPersistentData().put(PULL_RECOVERY,
                    original.getPersistentData().getCompound(PULL_RECOVERY).copy());
        }
    }

    /**
     * Resolves the pin's own dimension through the server, because the owner may already be in
     * another dimension. A null server, a null circle or an unloaded level makes this a no-op.
     */
    private static void discardCircle(MinecraftServer server, ResourceKey<Level> dimension, UUID circle) {
        if (server == null || circle == null) {
            return;
        }
        ServerLevel level = server.getLevel(dimension);
        if (level != null) {
            GravityMagicVisuals.discardCircle(level, circle);
        }
    }

    /**
     * Fields whose level is not loaded are skipped entirely. For an online owner, the field is
     * checkpointed and then restored at once. restoreInterruptedPull then either removes the
     * record or rewrites it with the blocks it could not place. For an owner who is offline, only
     * the sphere entity is discarded here. Afterwards, every map is emptied.
     */
    public static void clearRuntime(MinecraftServer server) {
        for (var entry : PULL_FIELDS.entrySet()) {
            PullField field = entry.getValue();
            ServerLevel level = server.getLevel(field.dimension);
            if (level == null) continue;
            ServerPlayer owner = server.getPlayerList().getPlayer(entry.getKey());
            if (owner != null) {
                checkpointPull(owner, field);
            }
            if (owner != null) {
                restoreInterruptedPull(owner, field);
            }
            discardSphere(level, field);
        }
        PULL_FIELDS.clear();
        PUSH_WAVES.clear();
        AREA_PINS.clear();
        TARGET_PINS.clear();
    }

    /**
     * A pin survives only while the owner stands in the pin's dimension and the game time is
     * before expiresAt. A target pin is also dropped when tickTargetPin reports false. Each
     * dropped pin has its circle discarded. Emptied lists are removed from the map.
     */
    private static void tickPins(ServerPlayer owner) {
        List<AreaPin> areas = AREA_PINS.get(owner.getUUID());
        if (areas != null) {
            areas.removeIf(pin -> {
                if (owner.level().dimension().equals(pin.dimension) && owner.level().getGameTime() < pin.expiresAt) {
                    tickAreaPin(owner, pin, false);
                    return false;
                }
                discardCircle(owner.getServer(), pin.dimension, pin.circle);
                return true;
            });
            if (areas.isEmpty()) {
                AREA_PINS.remove(owner.getUUID());
            }
        }
        List<TargetPin> targets = TARGET_PINS.get(owner.getUUID());
        if (targets != null) {
            targets.removeIf(pin -> {
                if (owner.level().dimension().equals(pin.dimension)
                        && owner.level().getGameTime() < pin.expiresAt
                        && tickTargetPin(owner, pin, false)) {
                    return false;
                }
                discardCircle(owner.getServer(), pin.dimension, pin.circle);
                return true;
            });
            if (targets.isEmpty()) {
                TARGET_PINS.remove(owner.getUUID());
            }
        }
    }

    /**
     * Gathers candidates from a box that is 2×radius wide and spans 16 blocks below to
     * PIN_VERTICAL_REACH above the centre. The filter then keeps only entities inside the
     * horizontal circle. The owner, protected allies and nullifying victims are never affected. On
     * the initial call, effects and damage are applied immediately. After that, burden and
     * slowness refresh every 8 owner ticks with a 14-tick duration, so they overlap and never
     * lapse, and damage pulses every 10 ticks.
     */
    private static void tickAreaPin(ServerPlayer owner, AreaPin pin, boolean initial) {
        GravityBase magic = (GravityBase) pin.instance.getSkill();
        AABB column = new AABB(pin.center.x - pin.radius, pin.center.y - 16.0D, pin.center.z - pin.radius,
                pin.center.x + pin.radius, pin.center.y + PIN_VERTICAL_REACH, pin.center.z + pin.radius);
        for (LivingEntity victim : owner.serverLevel().getEntitiesOfClass(LivingEntity.class, column,
                entity -> entity != owner && horizontalDistanceSqr(entity.position(), pin.center) <= pin.radius * pin.radius)) {
            if (MisariaAllyHelper.isProtected(owner, victim) || magic.gravityNullified(victim)) {
                continue;
            }
            boolean resisted = magic.gravityResisted(victim);
            Vec3 movement = victim.getDeltaMovement();
            // The downward pull grows with height above the centre. At 20 blocks up it is 0.38 +
            // 20×0.018 = 0.74. At 50 blocks up it would be 1.28, so it is capped at 1.15. Taking
            // Math.min with the current y speed never slows a victim who is already falling
            // faster.
            double down = resisted ? -0.12D : -Math.min(1.15D, 0.38D + Math.max(0.0D, victim.getY() - pin.center.y) * 0.018D);
            victim.setDeltaMovement(movement.x * (resisted ? 0.82D : 0.42D),
                    Math.min(movement.y, down), movement.z * (resisted ? 0.82D : 0.42D));
            victim.hurtMarked = true;
            if (initial || owner.tickCount % 8 == 0) {
                magic.burden(owner, victim, 14, resisted ? 0 : 3);
                victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 14,
                        resisted ? 2 : 9, false, false, true), owner);
            }
            if (initial || owner.tickCount % 10 == 0) {
                // The cast tick deals a quarter of the configured pinDamage. Each later pulse
                // deals half of it.
                double pulse = MisariaMagicRaceConfig.VALUES.gravity.pinDamage.get() * (initial ? 0.25D : 0.5D);
                magic.gravityDamage(pin.instance, owner, victim, pin.mode, pulse);
            }
        }
    }

    /**
     * A false result tells tickPins to drop the pin and its circle. That happens when the target
     * UUID no longer resolves to a living entity in the owner's level, or when the victim is now
     * protected or nullifies gravity. This single-target pin clamps harder than the area pin: it
     * keeps a quarter of horizontal speed, forces at least 0.95 downward, and deals 1.5 times the
     * area pin's damage.
     */
    private static boolean tickTargetPin(ServerPlayer owner, TargetPin pin, boolean initial) {
        if (!(owner.serverLevel().getEntity(pin.target) instanceof LivingEntity victim) || !victim.isAlive()) {
            return false;
        }
        GravityBase magic = (GravityBase) pin.instance.getSkill();
        if (MisariaAllyHelper.isProtected(owner, victim) || magic.gravityNullified(victim)) {
            return false;
        }
        boolean resisted = magic.gravityResisted(victim);
        Vec3 movement = victim.getDeltaMovement();
        victim.setDeltaMovement(movement.x * (resisted ? 0.75D : 0.25D),
                Math.min(movement.y, resisted ? -0.16D : -0.95D), movement.z * (resisted ? 0.75D : 0.25D));
        victim.hurtMarked = true;
        // The body circle is moved onto the victim every tick, so it follows a victim who is
        // sliding or still falling.
        GravityMagicVisuals.moveBodyCircle(owner.serverLevel(), pin.circle, victim);
        if (initial || owner.tickCount % 8 == 0) {
            magic.burden(owner, victim, 14, resisted ? 1 : 5);
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 14,
                    resisted ? 3 : 19, false, false, true), owner);
        }
        if (initial || owner.tickCount % 10 == 0) {
            double pulse = MisariaMagicRaceConfig.VALUES.gravity.pinDamage.get() * 1.5D
                    * (initial ? 0.25D : 0.5D);
            magic.gravityDamage(pin.instance, owner, victim, pin.mode, pulse);
        }
        return true;
    }

    /**
     * The wave front moves linearly from 0 to range over duration ticks. The wave is dropped once
     * age exceeds duration + 2, or when the owner has left its dimension.
     */
    private static void tickPushWave(ServerPlayer owner) {
        PushWave wave = PUSH_WAVES.get(owner.getUUID());
        if (wave == null) return;
        if (!owner.level().dimension().equals(wave.dimension)) {
            PUSH_WAVES.remove(owner.getUUID());
            return;
        }
        long age = owner.level().getGameTime() - wave.started;
        double blocksPerTick = wave.instance.isMastered(owner)
                ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushTravelSpeedMastered.get()
                : MisariaMagicRaceConfig.VALUES.gravity.almightyPushTravelSpeed.get();
        // duration is the travel time at the configured blocks-per-tick, and never less than 12
        // ticks. For example, a range of 48 at 2 blocks per tick gives 24 ticks. A range of 10 at
        // the same speed would give 5, which rises to 12.
        int duration = Math.max(12, (int) Math.ceil(wave.range / blocksPerTick));
        if (age > duration + 2L) {
            PUSH_WAVES.remove(owner.getUUID());
            return;
        }
        // previous and current are the front's distances one tick ago and now. With range 48,
        // duration 24 and age 6, they are 10 and 12. At age 0, both are 0.
        double previous = wave.range * Math.max(0.0D, age - 1) / duration;
        double current = wave.range * Math.min(duration, age) / duration;
        // Obstruction is checked only once the front is past 2 blocks, and sampling starts at 2 or
        // more, so blocks right at the caster's eyes never stop the wave. When a block is hit, the
        // front is cut back to the blocked distance, but never behind previous.
        if (current > 2.0D && substantialPushObstruction(owner.serverLevel(), wave, Math.max(2.0D, previous), current)) {
            current = Math.max(previous, wave.blockedDistance);
        }
        // The search box reaches one block behind previous and one block ahead of current. It is
        // widened by the radius at the front plus 3, so wide hitboxes are included. The exact cone
        // test follows in the loop.
        Vec3 sweptStart = wave.origin.add(wave.forward.scale(Math.max(0.0D, previous - 1.0D)));
        Vec3 sweptEnd = wave.origin.add(wave.forward.scale(current + 1.0D));
        double lateral = wave.radiusAt(current);
        AABB area = new AABB(sweptStart, sweptEnd).inflate(lateral + 3.0D);
        GravityBase magic = (GravityBase) wave.instance.getSkill();
        // The hit set is checked in the filter and filled below, so each entity is struck at most
        // once per wave, even though the box overlaps from tick to tick.
        for (LivingEntity victim : owner.serverLevel().getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity != owner && !wave.hit.contains(entity.getUUID()))) {
            Vec3 relative = victim.getBoundingBox().getCenter().subtract(wave.origin);
            double along = relative.dot(wave.forward);
            // The victim's centre must project into this tick's slice, with a tolerance of one
            // hitbox width on each side. It must also not project past the wave's full range.
            if (along < Math.max(0.0D, previous - victim.getBbWidth()) || along > current + victim.getBbWidth()
                    || along > wave.range) continue;
            double perpendicular = relative.subtract(wave.forward.scale(along)).length();
            double permitted = wave.radiusAt(along);
            // perpendicular is the distance from the wave's axis. The cone's radius at that depth
            // comes from radiusAt, so victims further along face a wider allowance.
            if (perpendicular > permitted || MisariaAllyHelper.isProtected(owner, victim) || magic.gravityNullified(victim)) continue;
            if (!GravityMagicVisuals.unobstructed(owner.serverLevel(), owner, wave.origin, victim.getBoundingBox().getCenter())) continue;
            wave.hit.add(victim.getUUID());
            boolean resisted = magic.gravityResisted(victim);
            Vec3 radial = victim.getBoundingBox().getCenter().subtract(wave.origin.add(wave.forward.scale(along)));
            // The shove mostly follows the wave direction, tilted slightly away from the axis by
            // 3.5% of the radial offset. Victims therefore spread out a little as they are pushed.
            Vec3 direction = wave.forward.add(radial.scale(0.035D)).normalize();
            // The configured knockback is scaled by 0.85 + 0.75×charge. That is 0.85 at zero
            // charge and 1.6 at full charge. Resisting victims use their own smaller base.
            double force = (resisted
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushResistedKnockback.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPushKnockback.get()) * (0.85D + wave.charge * 0.75D);
            // The victim keeps a quarter of its existing motion before the shove is added. The
            // vertical lift is 0.55, or 0.08 when the victim resists.
            victim.setDeltaMovement(victim.getDeltaMovement().scale(0.25D)
                    .add(direction.scale(force))
                    .add(0.0D, resisted ? 0.08D : 0.55D, 0.0D));
            victim.hurtMarked = true;
            // Damage falls off linearly from 1.0 at the origin to a floor of 0.12 at full range.
            // For example, halfway along gives 1 − 0.88×0.5 = 0.56.
            double distanceFalloff = Math.max(0.12D, 1.0D - 0.88D * Math.min(1.0D, along / Math.max(1.0D, wave.range)));
            magic.gravityExplosionDamage(wave.instance, owner, victim, wave.mode, wave.damage * distanceFalloff);
        }
        // Terrain stripping and the visual both use current, which may already have been cut back
        // by an obstruction.
        processPushTerrain(owner, wave, previous, current, age);
        GravityMagicVisuals.renderPushFront(owner.serverLevel(), owner, wave.origin, wave.forward, current,
                wave.radiusAt(current), age);
        // blockedDistance starts at −1 and is set only by substantialPushObstruction. A wall
        // therefore ends the wave after this tick's hits, terrain work and rendering.
        if (wave.blockedDistance >= 0.0D) {
            PUSH_WAVES.remove(owner.getUUID());
        }
    }

    /**
     * Takes one sample per block of the front's movement along the axis. The first loaded block
     * that is not air, not a push-surface material and not replaceable stops the wave, and
     * blockedDistance is set half a block before it. Unloaded positions are treated as open.
     */
    private static boolean substantialPushObstruction(ServerLevel level, PushWave wave,
            double previous, double current) {
        int samples = Math.max(1, (int) Math.ceil(current - previous));
        for (int sample = 1; sample <= samples; sample++) {
            double distance = previous + (current - previous) * sample / samples;
            BlockPos pos = BlockPos.containing(wave.origin.add(wave.forward.scale(distance)));
            if (!level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && !isPushSurfaceMaterial(state) && !state.canBeReplaced()) {
                wave.blockedDistance = Math.max(previous, distance - 0.5D);
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing unless the config allows weak vegetation griefing and the skill-grief game rule
     * is on. The budget limits the number of block lookups, not just the number of samples. checks
     * is incremented even for positions that were already visited or are unloaded, so each tick
     * examines at most budget positions, which means about budget / 3 sample points.
     */
    private static void processPushTerrain(ServerPlayer owner, PushWave wave,
            double previous, double current, long age) {
        if (!MisariaMagicRaceConfig.VALUES.gravity.allowWeakVegetationGriefing.get()
                || !TensuraGameRules.canSkillGrief(owner.level())) return;
        int budget = MisariaMagicRaceConfig.VALUES.gravity.almightyPushTerrainBudgetPerTick.get();
        if (budget <= 0 || current <= previous) return;
        // Builds a frame around the wave axis. When the wave points straight up or down, the cross
        // product with world up is almost zero, so the x axis is used instead. Otherwise the
        // normalise call would produce NaN.
        Vec3 right = wave.forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 0.000001D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.normalize();
        Vec3 up = right.cross(wave.forward).normalize();
        Set<Long> visited = new HashSet<>();
        int checks = 0;
        // Spread samples over the swept slice using a low-discrepancy sequence and a golden-angle spiral
        for (int index = 0; index < budget && checks < budget; index++) {
            // Offsetting by age×budget continues the sequence from tick to tick, so successive
            // slices do not reuse the same pattern. Taking the square root of the index fraction
            // spreads points evenly over the disc area rather than bunching them near the axis.
            double sequence = age * budget + index + 0.5D;
            double distance = previous + (current - previous) * fractional(sequence * 0.754877666D);
            double width = wave.radiusAt(distance);
            double radial = width * Math.sqrt((index + 0.5D) / budget);
            double angle = sequence * 2.399963229728653D;
            Vec3 point = wave.origin.add(wave.forward.scale(distance))
                    .add(right.scale(Math.cos(angle) * radial))
                    .add(up.scale(Math.sin(angle) * radial));
            for (int vertical = -1; vertical <= 1 && checks < budget; vertical++, checks++) {
                BlockPos pos = BlockPos.containing(point.add(0.0D, vertical, 0.0D));
                if (!visited.add(pos.asLong()) || !owner.serverLevel().isLoaded(pos)) continue;
                BlockState state = owner.serverLevel().getBlockState(pos);
                // Grass blocks become dirt instead of being removed. Every other push-surface
                // material becomes air, and both changes go through ProgressiveTerrainOperations.
                if (state.is(Blocks.GRASS_BLOCK)) {
                    ProgressiveTerrainOperations.replace(owner.serverLevel(), pos,
                            Blocks.DIRT.defaultBlockState(), wave.instance, owner);
                } else if (isPushSurfaceMaterial(state)) {
                    ProgressiveTerrainOperations.replace(owner.serverLevel(), pos,
                            Blocks.AIR.defaultBlockState(), wave.instance, owner);
                }
            }
        }
        // Fires a single grief event per tick, located at the wave origin rather than at each
        // block that was changed.
        TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(wave.instance, owner.serverLevel(),
                owner, wave.origin.x, wave.origin.y, wave.origin.z);
    }

    /**
     * Returns false for air, so for the obstruction test air is handled separately. The same
     * predicate decides which blocks the wave strips and which blocks it passes through without
     * stopping.
     */
    private static boolean isPushSurfaceMaterial(BlockState state) {
        return !state.isAir() && (state.canBeReplaced()
                || state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)
                || state.is(BlockTags.PLANKS) || state.is(BlockTags.WOOL)
                || state.is(BlockTags.WOODEN_DOORS) || state.is(BlockTags.WOODEN_FENCES)
                || state.is(Blocks.GLASS) || state.is(Blocks.GLASS_PANE)
                || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.ROOTED_DIRT)
                || state.is(Blocks.SAND) || state.is(Blocks.RED_SAND) || state.is(Blocks.GRAVEL));
    }

    /**
     * Works through the field's timeouts first and then does the per-tick work. Leaving the
     * dimension removes the field, checkpoints it and restores it in the same call, because by
     * then the field is no longer in PULL_FIELDS.
     */
    private static void tickPullField(ServerPlayer owner) {
        PullField field = PULL_FIELDS.get(owner.getUUID());
        if (field == null) return;
        if (!owner.level().dimension().equals(field.dimension)) {
            PULL_FIELDS.remove(owner.getUUID());
            checkpointPull(owner, field);
            recoverInterruptedPull(owner);
            return;
        }
        ServerLevel level = owner.serverLevel();
        long now = level.getGameTime();
        // The longer timeout has to be tested first. Once FORMING has run 1200 ticks (60 s) past
        // expiresAt, the field unfolds on its own. Between expiresAt and that point, the field
        // stays FORMING with formationComplete set, so it keeps attracting entities but no longer
        // lifts terrain. A field that is ARMED unfolds 1200 ticks after it was armed.
        if (field.resolution == PullResolution.FORMING && now >= field.expiresAt + 20L * 60L) {
            field.beginResolution(PullResolution.UNFOLD, now);
        } else if (field.resolution == PullResolution.FORMING && now >= field.expiresAt) {
            field.formationComplete = true;
        } else if (field.resolution == PullResolution.ARMED && now >= field.armedAt + 20L * 60L) {
            field.beginResolution(PullResolution.UNFOLD, now);
        }
        if (field.resolution == PullResolution.FORMING && !field.formationComplete) {
            captureTerrain(owner, field, now);
        }
        // Only a field that is still forming pulls entities in. In every other phase, only the
        // owner is pushed out of the sphere each tick.
        Vec3 activeCenter = field.currentCenter(now);
        if (field.resolution == PullResolution.FORMING) {
            attractEntities(owner, field, activeCenter, now);
        } else {
            enforceSphereSurface(owner, activeCenter, field.effectiveSphereRadius());
        }
        // The sphere is refreshed, and re-spawned if it is missing, before fragments are flushed.
        // That way the flush can find the sphere entity this tick.
        updateSphereVisual(level, field, activeCenter);
        flushFragmentBatch(level, field);
        GravityMagicVisuals.renderPullCore(level, activeCenter, field.effectiveSphereRadius(),
                now - field.started, field.mastered);
        // SLAM and UNFOLD run for 40 ticks, or end immediately when steering caused a collision
        // crash. After the resolution, the recovery record is deleted, so blocks captured by a
        // completed cast are not put back.
        if ((field.resolution == PullResolution.SLAM || field.resolution == PullResolution.UNFOLD)
                && (field.collisionCrash || now - field.resolutionStarted >= 40L)) {
            finishResolution(owner, field, activeCenter);
            PULL_FIELDS.remove(owner.getUUID());
            owner.getPersistentData().remove(PULL_RECOVERY);
            return;
        }
        // Checkpoints every 20 ticks, or sooner when 512 or more blocks have been captured since
        // the last checkpoint. This limits how much terrain a crash between checkpoints could lose
        // track of.
        if (now - field.lastCheckpointAt >= 20L || field.captured.size() - field.lastCheckpointMass >= 512) {
            checkpointPull(owner, field);
            field.lastCheckpointAt = now;
            field.lastCheckpointMass = field.captured.size();
        }
    }

    /**
     * Probes a 5×5 grid on a plane just ahead of the sphere, with samples spaced 0.42×radius
     * apart. Corner samples are skipped when (v² + l²)/4 > 1.05. For example, v=2, l=1 gives 1.25
     * and is skipped, while v=2, l=0 gives 1.0 and is kept, leaving 21 points in a rough disc. The
     * method returns the first solid sample once three colliding blocks are found, and null
     * otherwise.
     */
    private static Vec3 steeringCollision(ServerLevel level, Vec3 center, Vec3 direction, double radius) {
        Vec3 right = new Vec3(-direction.z, 0.0D, direction.x);
        Vec3 front = center.add(direction.scale(radius + 0.35D));
        int solid = 0;
        Vec3 first = null;
        for (int vertical = -2; vertical <= 2; vertical++) {
            for (int lateral = -2; lateral <= 2; lateral++) {
                double normalized = (vertical * vertical + lateral * lateral) / 4.0D;
                if (normalized > 1.05D) continue;
                Vec3 sample = front.add(right.scale(lateral * radius * 0.42D))
                        .add(0.0D, vertical * radius * 0.42D, 0.0D);
                BlockPos pos = BlockPos.containing(sample);
                if (!level.isLoaded(pos)) continue;
                BlockState state = level.getBlockState(pos);
                if (!state.isAir() && !state.canBeReplaced()
                        && !state.getCollisionShape(level, pos).isEmpty()) {
                    if (first == null) first = sample;
                    solid++;
                    if (solid >= 3) return first;
                }
            }
        }
        return null;
    }

    /**
     * Queries the union of two boxes: the influence ellipsoid around the ground point, and a core
     * box around the sphere. An entity outside the ellipsoid is still processed when it is within
     * coreReach of the sphere. getEntities with owner as the excluded entity leaves the caster out
     * of the loop, so the caster is only kept outside the sphere.
     */
    private static void attractEntities(ServerPlayer owner, PullField field, Vec3 center, long now) {
        double influence = field.currentInfluenceRadius(now);
        double verticalInfluence = field.currentVerticalInfluenceRadius(now);
        AABB sourceArea = new AABB(field.ground, field.ground)
                .inflate(influence, verticalInfluence, influence);
        double coreReach = Math.max(field.effectiveSphereRadius() + 8.0D, influence * 0.35D);
        AABB coreArea = new AABB(center, center).inflate(coreReach);
        AABB area = sourceArea.minmax(coreArea);
        GravityBase magic = (GravityBase) field.instance.getSkill();
        enforceSphereSurface(owner, center, field.effectiveSphereRadius());
        for (Entity entity : owner.serverLevel().getEntities(owner, area, Entity::isAlive)) {
            if (entity instanceof GravitySphereEntity) continue;
            Vec3 entityCenter = entity.getBoundingBox().getCenter();
            Vec3 fromGround = entityCenter.subtract(field.ground);
            // Values of 1 or less mean the entity lies inside the ellipsoid, whose horizontal
            // radius is influence and vertical radius is verticalInfluence. Both radii grow as the
            // field forms.
            double normalized = (fromGround.x * fromGround.x) / (influence * influence)
                    + (fromGround.z * fromGround.z) / (influence * influence)
                    + (fromGround.y * fromGround.y) / (verticalInfluence * verticalInfluence);
            Vec3 delta = center.subtract(entityCenter);
            double distance = Math.max(0.75D, delta.length());
            if (normalized > 1.0D && distance > coreReach) continue;
            if (entity instanceof FallingBlockEntity falling) {
                captureFallingBlock(owner, field, falling, now);
                continue;
            }
            // The sphere surface is enforced before the ally and nullification checks. Protected
            // allies and nullifiers are therefore still kept outside the sphere, but they are not
            // pulled or damaged.
            enforceSphereSurface(entity, center, field.effectiveSphereRadius());
            if (entity instanceof LivingEntity protectedLiving
                    && MisariaAllyHelper.isProtected(owner, protectedLiving)) continue;
            if (entity instanceof LivingEntity nullifiedLiving && magic.gravityNullified(nullifiedLiving)) continue;
            boolean resisted = entity instanceof LivingEntity resistedLiving
                    && magic.gravityResisted(resistedLiving);
            double growth = field.formationProgress(now);
            double proximity = 1.0D - Math.min(1.0D, distance / Math.max(1.0D, influence));
            // Unresisted pull strength grows with formation and proximity, capped at 1.35. For
            // example, growth 0.5 and proximity 0.5 give 0.11 + 0.17 + 0.36 = 0.64. A resisting
            // victim gets at most 0.072, and no vertical component.
            double force = resisted ? 0.032D + growth * 0.04D
                    : Math.min(1.35D, 0.11D + growth * 0.34D + proximity * 0.72D);
            Vec3 pull = delta.normalize().scale(force);
            entity.setDeltaMovement(entity.getDeltaMovement().scale(resisted ? 0.88D : 0.56D)
                    .add(pull.x, resisted ? 0.0D : pull.y, pull.z));
            entity.hurtMarked = true;
            // Damage is applied once every 20 owner ticks, and only to living entities touching
            // the sphere: their distance must be within its radius plus half their width, with a
            // minimum of 0.75.
            if (entity instanceof LivingEntity pulledLiving && owner.tickCount % 20 == 0
                    && distance <= field.effectiveSphereRadius()
                    + Math.max(0.75D, pulledLiving.getBbWidth() * 0.5D)) {
                magic.gravityDamage(field.instance, owner, pulledLiving, field.mode,
                        MisariaMagicRaceConfig.VALUES.gravity.almightyPullDamagePerSecond.get());
            }
        }
    }

    /**
     * Keeps the entity's centre at least radius plus half its width (0.25 minimum) from the sphere
     * centre, by teleporting it outward along the line between the two centres. An entity sitting
     * exactly on the centre is sent along +x. setPos takes the feet position, so half the height
     * is subtracted.
     */
    private static void enforceSphereSurface(Entity entity, Vec3 center, double radius) {
        Vec3 entityCenter = entity.getBoundingBox().getCenter();
        Vec3 outward = entityCenter.subtract(center);
        double allowance = Math.max(0.25D, entity.getBbWidth() * 0.5D);
        double minimum = radius + allowance;
        if (outward.lengthSqr() >= minimum * minimum) return;
        if (outward.lengthSqr() < 0.00000001D) outward = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 surfaceCenter = center.add(outward.normalize().scale(minimum));
        entity.setPos(surfaceCenter.x, surfaceCenter.y - entity.getBbHeight() * 0.5D, surfaceCenter.z);
        entity.hurtMarked = true;
    }

    /**
     * Capture is gated three times: the config must allow block lifting, the grief game rule must
     * be on, and a pre-grief event fired at the ground point must not return false. No capture
     * happens once blockCap is reached. The scanned region grows with the square of formation
     * progress, so early ticks take blocks near the centre first.
     */
    private static void captureTerrain(ServerPlayer owner, PullField field, long now) {
        if (!MisariaMagicRaceConfig.VALUES.gravity.allowAlmightyPullBlockLifting.get()
                || !TensuraGameRules.canSkillGrief(owner.level())
                || field.captured.size() >= field.blockCap) return;
        ServerLevel level = owner.serverLevel();
        if (TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(field.instance, level, owner,
                field.ground.x, field.ground.y, field.ground.z).isFalse()) return;
        double growth = field.formationProgress(now);
        // For example, growth 0.5 gives frontierLimit 0.25. With about 16 755 estimated voxels,
        // desiredScanned is 4 189, and the backlog is whatever has not been scanned yet. Each tick
        // works through at least 96 offsets, or the whole backlog, but never more than the
        // configured scan budget.
        double frontierLimit = growth * growth;
        long desiredScanned = (long) Math.ceil(field.estimatedVoxelCount * frontierLimit);
        long backlog = Math.max(0L, desiredScanned - field.scannedVoxels);
        int scanLimit = MisariaMagicRaceConfig.VALUES.gravity.almightyPullScanBudgetPerTick.get();
        int workBudget = (int) Math.min(scanLimit, Math.max(96L, backlog));
        // captureTarget from GravityCapturePacing also caps how many blocks may be held at this
        // point in the formation time, separately from the scan budget.
        int captureTarget = GravityCapturePacing.targetMass(field.blockCap,
                now - field.started, field.expiresAt - field.started);
        while (workBudget-- > 0 && !field.frontier.isEmpty()
                && field.captured.size() < captureTarget) {
            // The frontier is a min-heap ordered by normalized distance. Seeing the nearest offset
            // beyond the current limit therefore means nothing else is ready this tick.
            VoxelOffset offset = field.frontier.peek();
            if (offset.normalizedDistance > frontierLimit) {
                break;
            }
            field.frontier.poll();
            field.scannedVoxels++;
            // Neighbours are queued before the eligibility checks. The search thus grows through
            // air, protected blocks and blocks that are too hard, not just through blocks it
            // captures.
            field.expand(offset);
            BlockPos pos = BlockPos.containing(field.ground).offset(offset.x, offset.y, offset.z);
            if (!level.isLoaded(pos) || field.positions.contains(pos.asLong())) continue;
            BlockState state = level.getBlockState(pos);
            if (!eligiblePullBlock(level, pos, state, field.excludeOres)
                    || !TerrainProtection.allows(level, pos, null, field.instance, owner)) continue;
            // The per-block energy cost is checked before anything is removed. Running out of
            // energy starts UNFOLD and stops the loop, so the block that could not be paid for
            // stays in place.
            double blockCost = MisariaMagicRaceConfig.VALUES.gravity.almightyPullCostPerBlock.get();
            if (blockCost > 0.0D && field.instance.getSkill() instanceof Magic magic
                    && magic.isOutOfEnergy(owner, field.instance, 0.0D, blockCost)) {
                field.beginResolution(PullResolution.UNFOLD, now);
                break;
            }
            // Captures a block only after setBlock succeeds. Its packed absolute position then
            // goes into positions, which stops the same block from being taken twice.
            if (!level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3)) continue;
            field.positions.add(pos.asLong());
            addCapturedBlock(owner, field, pos, state, now);
            TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(field.instance, level, owner,
                    pos.getX(), pos.getY(), pos.getZ());
        }
        TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(field.instance, level, owner,
                field.ground.x, field.ground.y, field.ground.z);
    }

    /**
     * Rejects blocks that ProgressiveTerrainOperations may not modify, blocks in the exclusion
     * tag, and ores when the filter is on. A negative destroy speed, which marks an unbreakable
     * block, also fails the hardness test.
     */
    private static boolean eligiblePullBlock(ServerLevel level, BlockPos pos, BlockState state, boolean excludeOres) {
        if (!ProgressiveTerrainOperations.mayModify(level, pos, state)
                || state.is(MisariaTags.PLANETARY_DEVASTATION_EXCLUDED_BLOCKS)
                || excludeOres && isOre(state)) {
            return false;
        }
        float hardness = state.getDestroySpeed(level, pos);
        return hardness >= 0.0F
                && hardness <= MisariaMagicRaceConfig.VALUES.gravity.almightyPullMaximumHardness.get();
    }

    private static boolean isOre(BlockState state) {
        return state.is(COMMON_ORES) || state.is(LEGACY_FORGE_ORES)
                || state.is(TENSURA_MAGIC_ORES);
    }

    /**
     * Only a field that is still forming, below its cap and allowed to grief can absorb falling
     * blocks. positions.add doubles as the duplicate check, so a second falling block reporting
     * the same position is ignored. The block is recorded at the entity's current position, and
     * that is where recovery would later place it.
     */
    private static void captureFallingBlock(ServerPlayer owner, PullField field, FallingBlockEntity falling, long now) {
        if (field.resolution != PullResolution.FORMING || field.captured.size() >= field.blockCap
                || !TensuraGameRules.canSkillGrief(owner.level())) return;
        BlockState state = falling.getBlockState();
        if (!eligiblePullBlock(owner.serverLevel(), falling.blockPosition(), state, field.excludeOres)) return;
        BlockPos pos = falling.blockPosition();
        if (TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(field.instance, owner.serverLevel(),
                owner, pos.getX(), pos.getY(), pos.getZ()).isFalse() || !field.positions.add(pos.asLong())) return;
        addCapturedBlock(owner, field, pos, state, now);
        falling.discard();
    }

    /**
     * Every captured block is recorded for recovery and debris. Only full, opaque blocks become
     * visual fragments. At most 8 distinct states enter the palette that colours the sphere.
     */
    private static void addCapturedBlock(ServerPlayer owner, PullField field, BlockPos pos, BlockState state, long now) {
        field.captured.add(new CapturedBlock(pos.immutable(), state));
        if (visibleSphereMaterial(owner.serverLevel(), pos, state)) {
            if (!field.palette.contains(state) && field.palette.size() < 8) field.palette.add(state);
            field.pendingFragments.add(new GravityFragmentNetwork.Fragment(
                    pos.asLong(), Block.getId(state)));
        }
    }

    private static boolean visibleSphereMaterial(ServerLevel level, BlockPos pos, BlockState state) {
        return state.canOcclude() && state.isCollisionShapeFullBlock(level, pos)
                && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.FLOWERS)
                && !state.is(Blocks.GLASS) && !state.is(Blocks.GLASS_PANE);
    }

    /**
     * Sends at most 64 fragments per tick, and the rest wait for later ticks. The batch is copied
     * before the sublist is cleared, because clearing the sublist view removes those same elements
     * from the backing list.
     */
    private static void flushFragmentBatch(ServerLevel level, PullField field) {
        if (field.pendingFragments.isEmpty() || field.sphere == null
                || !(level.getEntity(field.sphere) instanceof GravitySphereEntity sphere)) {
            return;
        }
        int count = Math.min(64, field.pendingFragments.size());
        List<GravityFragmentNetwork.Fragment> batch = List.copyOf(field.pendingFragments.subList(0, count));
        field.pendingFragments.subList(0, count).clear();
        GravityFragmentNetwork.send(sphere, batch, field.mastered ? 28 : 32);
    }

    /**
     * Spawns a replacement sphere when the stored UUID is null or no longer resolves to a sphere
     * entity in this level. If adding the replacement fails, this tick is skipped and the next
     * tick tries again.
     */
    private static void updateSphereVisual(ServerLevel level, PullField field, Vec3 center) {
        GravitySphereEntity sphere = field.sphere == null ? null
                : level.getEntity(field.sphere) instanceof GravitySphereEntity existing ? existing : null;
        if (sphere == null) {
            sphere = new GravitySphereEntity(MisariaEntities.GRAVITY_SPHERE.get(), level);
            sphere.setPos(center.x, center.y, center.z);
            if (!level.addFreshEntity(sphere)) {
                return;
            }
            field.sphere = sphere.getUUID();
        }
        sphere.setPos(center.x, center.y, center.z);
        sphere.updateVisual((float) field.effectiveSphereRadius(), field.captured.size(),
                field.palette.isEmpty() ? List.of(Blocks.STONE.defaultBlockState()) : field.palette);
        sphere.hurtMarked = true;
    }

    /**
     * In SLAM, the blast scale follows the cube root of the captured mass relative to 4096 blocks.
     * For example, 4096 blocks gives 1, 32 768 gives 2, and 100 gives 0.29, which is raised to
     * 0.35. The upper bound is 2.25, or 2.75 when mastered. Every other resolution unfolds around
     * the current centre instead. The skill's cooldown is set here, on the owner's learned
     * instance rather than the stored copy, because configuredCooldownSeconds returns 0 for this
     * spell.
     */
    private static void finishResolution(ServerPlayer owner, PullField field, Vec3 center) {
        GravityBase magic = (GravityBase) field.instance.getSkill();
        if (field.resolution == PullResolution.SLAM) {
            Vec3 impact = field.dropTarget;
            double massScale = Math.clamp(Math.cbrt(Math.max(1, field.captured.size()) / 4096.0D),
                    0.35D, field.mastered ? 2.75D : 2.25D);
            double configuredCrater = field.mastered
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullCraterRadiusMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPullCraterRadius.get();
            // craterRadius is at least 3 and at most 2.5 times the configured crater radius. For
            // example, with a configured radius of 10, a massScale of 1 and a sphere radius of 8:
            // max(12, 12) = 12, which stays within the 25 cap. The blast radius is then max(24,
            // 22) = 24.
            double craterRadius = Math.max(3.0D, Math.min(
                    configuredCrater * 2.5D,
                    Math.max(configuredCrater * massScale * 1.2D,
                            field.effectiveSphereRadius() * 1.5D)));
            double blastRadius = Math.max(craterRadius * 2.0D,
                    field.effectiveSphereRadius() * 2.75D);
            double damage = (field.mastered
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullSlamDamageMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPullSlamDamage.get()) * massScale;
            for (LivingEntity victim : owner.serverLevel().getEntitiesOfClass(LivingEntity.class,
                    new AABB(impact, impact).inflate(blastRadius), entity -> entity != owner)) {
                if (MisariaAllyHelper.isProtected(owner, victim) || magic.gravityNullified(victim)) continue;
                // Linear falloff from the impact with a floor of 0.12. A victim 12 blocks away in
                // a 24-block blast takes half damage. Every knocked-back victim gets an upward
                // push of at least 0.45.
                double falloff = Math.max(0.12D, 1.0D - victim.position().distanceTo(impact) / blastRadius);
                magic.gravityExplosionDamage(field.instance, owner, victim, field.mode, damage * falloff);
                Vec3 away = victim.position().subtract(impact).normalize();
                victim.push(away.x * 2.6D * falloff, Math.max(0.45D, away.y * 2.6D * falloff),
                        away.z * 2.6D * falloff);
            }
            destroyCrater(owner, field, impact, craterRadius);
            scatterSlamDebris(owner, field, impact, blastRadius);
            BlockState sample = field.captured.isEmpty()
                    ? Blocks.STONE.defaultBlockState()
                    : field.captured.get(0).state;
            GravityMagicVisuals.renderSlam(owner.serverLevel(), impact, blastRadius,
                    sample, field.mastered);
            spawnPlanetaryExplosionVisual(owner.serverLevel(), owner, field, impact, blastRadius);
        } else {
            // Reaches the larger of the field radius and three sphere radii. The outward push is
            // 4, or 1.1 when resisted, and the damage equals four seconds of pull damage in one
            // hit.
            double range = Math.max(field.radius, field.effectiveSphereRadius() * 3.0D);
            for (LivingEntity victim : owner.serverLevel().getEntitiesOfClass(LivingEntity.class,
                    new AABB(center, center).inflate(range), entity -> entity != owner)) {
                if (MisariaAllyHelper.isProtected(owner, victim) || magic.gravityNullified(victim)) continue;
                Vec3 away = victim.position().subtract(center).normalize();
                boolean resisted = magic.gravityResisted(victim);
                double force = resisted ? 1.1D : 4.0D;
                victim.push(away.x * force, Math.max(0.5D, away.y * force), away.z * force);
                magic.gravityDamage(field.instance, owner, victim, field.mode,
                        MisariaMagicRaceConfig.VALUES.gravity.almightyPullDamagePerSecond.get() * 4.0D);
            }
        }
        discardSphere(owner.serverLevel(), field);
        SkillAPI.getSkillsFrom(owner).getSkill(MisariaMagics.PLANETARY_DEVASTATION.get())
                .ifPresent(learned -> learned.setCoolDown(field.mastered
                        ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullCooldownSecondsMastered.get()
                        : MisariaMagicRaceConfig.VALUES.gravity.almightyPullCooldownSeconds.get(), field.mode));
    }

    /**
     * Spawns an explosion entity only for its look: visual-only, with zero primary and secondary
     * damage, at least 4 blocks across, lasting 36 ticks.
     */
    private static void spawnPlanetaryExplosionVisual(ServerLevel level, ServerPlayer owner,
            PullField field, Vec3 impact, double blastRadius) {
        MagicExplosion visual = new MagicExplosion(level, owner);
        visual.setVisualOnly(true);
        visual.setLimitedGriefing(true);
        visual.setDamage(0.0F);
        visual.setSecondaryDamage(0.0F);
        visual.setSkill(owner, field.instance, (GravityBase) field.instance.getSkill(), field.mode);
        visual.setSize((float) Math.max(4.0D, blastRadius));
        visual.setVisualSize((float) Math.max(4.0D, blastRadius));
        visual.setLife(36);
        visual.setPos(impact.add(0.0D, 0.2D, 0.0D));
        level.addFreshEntity(visual);
    }

    /**
     * Spawns up to 96 particle bursts, and at least 12 while any block was captured. Picking the
     * block at index×73 modulo the list size spreads the choices across the whole capture order.
     * Every even index may also place one real block, up to 32 in total. Fluids and blocks with
     * block entities are never placed.
     */
    private static void scatterSlamDebris(ServerPlayer owner, PullField field,
            Vec3 impact, double blastRadius) {
        ServerLevel level = owner.serverLevel();
        if (field.captured.isEmpty()) return;
        int count = Math.min(96, Math.max(12, field.captured.size() / 24));
        int placed = 0;
        for (int index = 0; index < count; index++) {
            CapturedBlock block = field.captured.get(Math.floorMod(index * 73, field.captured.size()));
            double angle = index * 2.399963229728653D;
            double speed = 0.18D + 0.34D * (index % 9 / 8.0D);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block.state),
                    impact.x, impact.y + 0.8D, impact.z, 0,
                    Math.cos(angle) * speed, 0.20D + speed * 0.9D, Math.sin(angle) * speed, 1.0D);
            if (placed >= 32 || (index & 1) != 0) continue;
            // Places debris between 0.45 and 0.78 times the blast radius from the impact, but
            // never nearer than 4 blocks. It starts 1 to 4 blocks above the impact height.
            double distance = Math.max(4.0D, blastRadius * (0.45D + (index % 7) * 0.055D));
            BlockPos target = BlockPos.containing(impact.add(Math.cos(angle) * distance,
                    1.0D + (index % 4), Math.sin(angle) * distance));
            // Drop the debris down onto the first solid surface
            while (target.getY() > level.getMinBuildHeight() + 1 && level.isLoaded(target)
                    && level.getBlockState(target.below()).isAir()) {
                target = target.below();
            }
            if (!level.isLoaded(target) || !level.getBlockState(target).isAir()
                    || level.getBlockState(target.below()).isAir()
                    || !block.state.getFluidState().isEmpty()
                    || block.state.hasBlockEntity()) continue;
            if (TerrainProtection.restore(level, target, block.state, field.instance, owner)) placed++;
        }
    }

    /**
     * Limits the crater to the radius of a sphere whose volume equals the cap. The cap is twice
     * blockCap, kept between 4096 and 262 144. For example, a cap of 4096 gives cbrt(4096×3/4π) ≈
     * 9.9. The vertical radius is 0.82 of the horizontal radius and at least 4. The last argument
     * limits carving work to at most 4096 per tick.
     */
    private static void destroyCrater(ServerPlayer owner, PullField field, Vec3 impact, double radius) {
        ServerLevel level = owner.serverLevel();
        if (radius <= 0.0D || !TensuraGameRules.canSkillGrief(level)
                || TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(field.instance, level, owner,
                impact.x, impact.y, impact.z).isFalse()) return;
        BlockPos origin = BlockPos.containing(impact);
        int cap = Math.max(4096, Math.min(262144, field.blockCap * 2));
        double budgetRadius = Math.cbrt(cap * 3.0D / (4.0D * Math.PI));
        double impactRadius = Math.min(radius, budgetRadius);
        int vertical = Math.max(4, (int) Math.ceil(impactRadius * 0.82D));
        ProgressiveTerrainOperations.carveEllipsoid(level, origin, impactRadius, vertical,
                field.instance, owner, field.mode,
                Math.min(4096, MisariaMagicRaceConfig.VALUES.gravity
                        .almightyPullScanBudgetPerTick.get()));
    }

    /**
     * Replaces the whole recovery compound each time. The stored list is therefore the full
     * captured list at the time of the call, and any entries left over from earlier checkpoints
     * are dropped.
     */
    private static void checkpointPull(ServerPlayer owner, PullField field) {
        CompoundTag root = new CompoundTag();
        root.putString("dimension", field.dimension.location().toString());
        root.putLong("updated", owner.level().getGameTime());
        if (field.sphere != null) {
            root.putUUID("sphere", field.sphere);
        }
        writeRecoveryBlocks(root, field.captured);
        owner.getPersistentData().put(PULL_RECOVERY, root);
    }

    // Stores positions alongside palette indices into a deduplicated block state palette
    private static void writeRecoveryBlocks(CompoundTag root, List<CapturedBlock> blocks) {
        // A LinkedHashMap hands out palette slots in first-seen order, using the map size before
        // each insertion. For example, the states A, B, A give palette [A, B] and indices [0, 1,
        // 0]. Removing blocks keeps the reader from ever falling back to that list.
        long[] positions = new long[blocks.size()];
        int[] stateIndices = new int[blocks.size()];
        Map<Integer, Integer> paletteIndex = new LinkedHashMap<>();
        for (int index = 0; index < blocks.size(); index++) {
            CapturedBlock block = blocks.get(index);
            positions[index] = block.pos.asLong();
            int stateId = Block.getId(block.state);
            stateIndices[index] = paletteIndex.computeIfAbsent(stateId, ignored -> paletteIndex.size());
        }
        int[] palette = new int[paletteIndex.size()];
        paletteIndex.forEach((stateIdx, paletteSlot) -> palette[paletteSlot] = stateIdx);
        root.putLongArray("positions", positions);
        root.putIntArray("palette", palette);
        root.putIntArray("state_indices", stateIndices);
        root.remove("blocks");
    }

    /**
     * Reads the arrays when their lengths match and the palette is not empty, and skips any index
     * outside the palette. In every other case, it reads a list of compounds under blocks, each
     * holding pos and state. An empty capture has an empty palette, so it takes the fallback path
     * and, because writeRecoveryBlocks removed blocks, returns an empty list.
     */
    private static List<CapturedBlock> readRecoveryBlocks(CompoundTag root) {
        List<CapturedBlock> blocks = new ArrayList<>();
        long[] positions = root.getLongArray("positions");
        int[] palette = root.getIntArray("palette");
        int[] indices = root.getIntArray("state_indices");
        if (positions.length == indices.length && palette.length > 0) {
            for (int index = 0; index < positions.length; index++) {
                int paletteIndex = indices[index];
                if (paletteIndex < 0 || paletteIndex >= palette.length) {
                    continue;
                }
                blocks.add(new CapturedBlock(BlockPos.of(positions[index]),
                        Block.stateById(palette[paletteIndex])));
            }
            return blocks;
        }
        ListTag legacy = root.getList("blocks", Tag.TAG_COMPOUND);
        for (int legacyIndex = 0; legacyIndex < legacy.size(); legacyIndex++) {
            CompoundTag entry = legacy.getCompound(legacyIndex);
            blocks.add(new CapturedBlock(BlockPos.of(entry.getLong("pos")),
                    Block.stateById(entry.getInt("state"))));
        }
        return blocks;
    }

    /**
     * Positions in unloaded chunks are kept for a later attempt. Loaded air positions are
     * refilled. Loaded positions that are now occupied are dropped. A missing or unparsable
     * dimension falls back to the owner's current one, and an unknown level leaves the record
     * untouched. Restoration uses a fresh default PLANETARY_DEVASTATION instance, because the
     * checkpoint does not store the casting instance.
     */
    private static void recoverInterruptedPull(ServerPlayer owner) {
        migrateLegacyRecovery(owner);
        if (PULL_FIELDS.containsKey(owner.getUUID())
                || !owner.getPersistentData().contains(PULL_RECOVERY, Tag.TAG_COMPOUND)) return;
        CompoundTag root = owner.getPersistentData().getCompound(PULL_RECOVERY);
        ResourceLocation dimensionId = ResourceLocation.tryParse(root.getString("dimension"));
        ResourceKey<Level> dimension = dimensionId == null ? owner.level().dimension()
                : ResourceKey.create(Registries.DIMENSION, dimensionId);
        ServerLevel level = owner.server.getLevel(dimension);
        if (level == null) return;
        if (root.hasUUID("sphere")) {
            Entity sphere = level.getEntity(root.getUUID("sphere"));
            if (sphere != null) {
                sphere.discard();
            }
        }
        List<CapturedBlock> remaining = new ArrayList<>();
        for (CapturedBlock block : readRecoveryBlocks(root)) {
            BlockPos pos = block.pos;
            if (!level.isLoaded(pos)) {
                remaining.add(block);
            } else if (level.getBlockState(pos).isAir()) {
                ManasSkillInstance skill = MisariaMagics.PLANETARY_DEVASTATION.get().createDefaultInstance();
                if (!TerrainProtection.restore(level, pos, block.state, skill, owner)) {
                    remaining.add(block);
                }
            }
        }
        // Removes the record once nothing remains. Otherwise the same compound is rewritten with
        // only the blocks still pending. Its other keys, such as the dimension and sphere, are
        // kept.
        if (remaining.isEmpty()) {
            owner.getPersistentData().remove(PULL_RECOVERY);
        } else {
            writeRecoveryBlocks(root, remaining);
            owner.getPersistentData().put(PULL_RECOVERY, root);
        }
    }

    /**
     * Accepts a null player. Only moves the compound when PULL_RECOVERY is absent, so a newer
     * record is never overwritten by the one stored under the other key.
     */
    private static void migrateLegacyRecovery(Player player) {
        if (player == null || player.getPersistentData().contains(PULL_RECOVERY, Tag.TAG_COMPOUND)
                || !player.getPersistentData().contains(LEGACY_PULL_RECOVERY, Tag.TAG_COMPOUND)) {
            return;
        }
        player.getPersistentData().put(PULL_RECOVERY,
                player.getPersistentData().getCompound(LEGACY_PULL_RECOVERY).copy());
        player.getPersistentData().remove(LEGACY_PULL_RECOVERY);
    }

    /**
     * Works from the live captured list rather than the checkpoint. Loaded, occupied positions are
     * dropped. Unloaded positions, and restores that TerrainProtection refuses, stay pending.
     * getCompound yields an empty compound when no record exists, so a new record is still written
     * with the dimension and the remaining blocks.
     */
    private static void restoreInterruptedPull(ServerPlayer owner, PullField field) {
        ServerLevel level = owner.server.getLevel(field.dimension);
        if (level == null) return;
        List<CapturedBlock> remaining = new ArrayList<>();
        for (CapturedBlock block : field.captured) {
            if (!level.isLoaded(block.pos) || !level.getBlockState(block.pos).isAir()) {
                if (!level.isLoaded(block.pos)) {
                    remaining.add(block);
                }
                continue;
            }
            if (!TerrainProtection.restore(level, block.pos, block.state, field.instance, owner)) {
                remaining.add(block);
            }
        }
        discardSphere(level, field);
        if (remaining.isEmpty()) {
            owner.getPersistentData().remove(PULL_RECOVERY);
        } else {
            CompoundTag root = owner.getPersistentData().getCompound(PULL_RECOVERY);
            root.putString("dimension", field.dimension.location().toString());
            writeRecoveryBlocks(root, remaining);
            owner.getPersistentData().put(PULL_RECOVERY, root);
        }
    }

    /**
     * Clears the UUID even when the entity could not be found, so a later updateSphereVisual
     * spawns a fresh sphere instead of searching for the old one.
     */
    private static void discardSphere(ServerLevel level, PullField field) {
        if (field.sphere != null) {
            Entity sphere = level.getEntity(field.sphere);
            if (sphere != null) sphere.discard();
            field.sphere = null;
        }
    }

    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        double x = first.x - second.x;
        double z = first.z - second.z;
        return x * x + z * z;
    }

    /**
     * Returns the part above the floor, always in [0, 1). That holds for negative inputs too:
     * −0.25 gives 0.75.
     */
    private static double fractional(double value) {
        return value - Math.floor(value);
    }

    private GravityMagics() {
    }

    /**
     * Shares the cast time, sound, targeting, damage-source tagging and resistance checks used by
     * every gravity spell below.
     */
    private abstract static class GravityBase extends MushokuAspectualMagic {
        protected GravityBase(String ignoredNativeIcon) {
            super(AspectualMagic.AspectualType.GRAVITY, MagicCircleVariant.GRAVITY, ignoredNativeIcon);
        }

        @Override
        protected int configuredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.gravity.baseCastTicks.get();
        }

        protected final SoundEvent sound() {
            return TensuraSoundEvents.CAST_EARTH.get();
        }

        /**
         * Returns only living targets, as chosen by Tensura's selection helper. targetEntity below
         * can also return non-living entities.
         */
        protected final LivingEntity target(LivingEntity caster, double range) {
            return ObjectSelectionHelper.getTargetingEntity(caster, range, false, true);
        }

        /**
         * Casts the look ray to range, against every live, non-spectator entity in a box around
         * the ray widened by 1.25. Each candidate's box is inflated by 0.3 for the hit test. The
         * nearest entry point wins. Magic circles and gravity spheres are left out, so a spell's
         * own visuals never block targeting.
         */
        protected final Entity targetEntity(LivingEntity caster, double range) {
            Vec3 eye = caster.getEyePosition();
            Vec3 end = eye.add(caster.getLookAngle().scale(range));
            AABB search = new AABB(eye, end).inflate(1.25D);
            Entity best = null;
            double nearest = range * range;
            for (Entity candidate : caster.level().getEntities(caster, search,
                    entity -> entity.isAlive() && !entity.isSpectator()
                            && !(entity instanceof MagicCircle)
                            && !(entity instanceof GravitySphereEntity))) {
                Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.3D).clip(eye, end);
                if (hit.isEmpty()) {
                    continue;
                }
                double distance = eye.distanceToSqr(hit.get());
                if (distance < nearest) {
                    nearest = distance;
                    best = candidate;
                }
            }
            return best;
        }

        /**
         * Attaches the instance, mode, magicule cost and element when Tensura supplies its own
         * damage source type. OverchargeCastState.capture runs for every source.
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
            OverchargeCastState.capture(source, instance, attacker, mode);
            return source;
        }

        protected final boolean gravityDamage(ManasSkillInstance instance, LivingEntity caster,
                LivingEntity victim, int mode, double amount) {
            return gravityDamage(instance, caster, victim, mode, amount, TensuraDamageTypes.GRAVITY_PRESS);
        }

        protected final boolean gravityExplosionDamage(ManasSkillInstance instance, LivingEntity caster,
                LivingEntity victim, int mode, double amount) {
            return gravityDamage(instance, caster, victim, mode, amount, TensuraDamageTypes.GRAVITY_EXPLODE);
        }

        /**
         * Returns false without calling hurt when the amount is zero or less, when the victim is
         * the caster, or when the victim is a protected ally. Otherwise it returns whatever hurt
         * returns.
         */
        private boolean gravityDamage(ManasSkillInstance instance, LivingEntity caster,
                LivingEntity victim, int mode, double amount, ResourceKey<DamageType> type) {
            return !(amount <= 0.0D) && victim != caster && !MisariaAllyHelper.isProtected(caster, victim)
                    && victim.hurt(createSource(instance, caster, type, mode), (float) amount);
        }

        /**
         * Both checks test mastery of the matching resistance skill, so merely owning the skill
         * without mastery has no effect here.
         */
        protected final boolean gravityNullified(LivingEntity victim) {
            return SkillUtils.isSkillMastered(victim, ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get());
        }

        protected final boolean gravityResisted(LivingEntity victim) {
            return SkillUtils.isSkillMastered(victim, ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        }

        /**
         * Negative amplifiers are raised to 0, which is why callers can pass 0 for resisted
         * victims.
         */
        protected final void burden(LivingEntity caster, LivingEntity victim, int duration, int amplifier) {
            TensuraMobEffect.addEffect(victim, new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.BURDEN), duration,
                    Math.max(0, amplifier), true, false, true), caster, this);
        }
    }

    /**
     * Gives a single target up to 30 blocks away a pull toward the caster's eyes. Non-living
     * entities can be pulled too, but only living targets take damage, and only on a normal
     * (non-sneaking) cast.
     */
    public static final class Pull extends GravityBase {
        public Pull() {
            super("textures/magic/aspectual/float.png");
        }

        @Override
        protected long requiredEp() {
            return MisariaMagicRaceConfig.VALUES.gravity.pullEp.get();
        }

        @Override
        protected double configuredCost(LivingEntity e, ManasSkillInstance i, int m) {
            return MisariaMagicRaceConfig.VALUES.gravity.pullCost.get();
        }

        /**
         * The extra 60 ticks match the 60-tick charge window used for the sneaking cast in
         * onRelease.
         */
        @Override
        public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
            return getCastingTime(instance, entity) + 60;
        }

        @Override
        public void onRelease(ManasSkillInstance instance, LivingEntity caster, int held, int key, int mode) {
            if (!finishCast(instance, caster, held, mode, sound())) return;
            Entity victim = targetEntity(caster, 30.0D);
            if (victim == null) return;
            if (victim instanceof LivingEntity living
                    && (gravityNullified(living) || MisariaAllyHelper.isProtected(caster, living))) {
                return;
            }
            Vec3 toward = caster.getEyePosition().subtract(victim.getBoundingBox().getCenter()).normalize();
            boolean resisted = victim instanceof LivingEntity resistedLiving
                    && gravityResisted(resistedLiving);
            boolean utility = caster.isShiftKeyDown();
            // Sneaking charges by the ticks held beyond the casting time. For example, held = cast
            // + 30 gives charge 0.5 and an unresisted strength of 1.8 × (0.25 + 0.375) = 1.125. A
            // normal cast always uses full charge.
            double charge = utility
                    ? Math.clamp((held - getCastingTime(instance, caster)) / 60.0D, 0.0D, 1.0D)
                    : 1.0D;
            double strength = (resisted ? 0.3D : 1.8D) * (0.25D + charge * 0.75D);
            victim.setDeltaMovement(victim.getDeltaMovement().add(toward.x * strength,
                    resisted ? 0.0D : toward.y * strength, toward.z * strength));
            victim.hurtMarked = true;
            if (!utility && victim instanceof LivingEntity livingTarget) {
                gravityDamage(instance, caster, livingTarget, mode,
                        MisariaMagicRaceConfig.VALUES.gravity.pullDamage.get());
            }
        }
    }

    /**
     * Pushes a single target up to 30 blocks away horizontally away from the caster. The lift is a
     * fixed 0.35, or 0.02 when resisted, and is not scaled by charge. Only a non-sneaking cast
     * deals damage.
     */
    public static final class Push extends GravityBase {
        public Push() {
            super("textures/magic/aspectual/burden.png");
        }

        @Override
        protected long requiredEp() {
            return MisariaMagicRaceConfig.VALUES.gravity.pushEp.get();
        }

        @Override
        protected double configuredCost(LivingEntity e, ManasSkillInstance i, int m) {
            return MisariaMagicRaceConfig.VALUES.gravity.pushCost.get();
        }

        @Override
        public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
            return getCastingTime(instance, entity) + 60;
        }

        @Override
        public void onRelease(ManasSkillInstance instance, LivingEntity caster, int held, int key, int mode) {
            if (!finishCast(instance, caster, held, mode, sound())) return;
            Entity victim = targetEntity(caster, 30.0D);
            if (victim == null) return;
            if (victim instanceof LivingEntity living
                    && (gravityNullified(living) || MisariaAllyHelper.isProtected(caster, living))) {
                return;
            }
            Vec3 away = victim.position().subtract(caster.position()).normalize();
            boolean resisted = victim instanceof LivingEntity resistedLiving
                    && gravityResisted(resistedLiving);
            boolean utility = caster.isShiftKeyDown();
            double charge = utility
                    ? Math.clamp((held - getCastingTime(instance, caster)) / 60.0D, 0.0D, 1.0D)
                    : 1.0D;
            double strength = (resisted ? 0.6D : 2.2D) * (0.25D + charge * 0.75D);
            victim.setDeltaMovement(victim.getDeltaMovement().add(away.x * strength,
                    resisted ? 0.02D : 0.35D, away.z * strength));
            victim.hurtMarked = true;
            if (!utility && victim instanceof LivingEntity livingTarget) {
                gravityDamage(instance, caster, livingTarget, mode,
                        MisariaMagicRaceConfig.VALUES.gravity.pushDamage.get());
            }
        }
    }

    /**
     * Pins one living target. The target preview is redrawn while charging, and the tagged circle
     * is discarded on release before any check, so it disappears even when the cast fails.
     */
    public static final class Amplification extends GravityBase {
        public Amplification() {
            super("textures/magic/aspectual/burden.png");
        }

        @Override
        protected long requiredEp() {
            return MisariaMagicRaceConfig.VALUES.gravity.pinEp.get();
        }

        @Override
        protected double configuredCost(LivingEntity e, ManasSkillInstance i, int m) {
            return MisariaMagicRaceConfig.VALUES.gravity.pinCost.get();
        }

        @Override
        protected boolean usesNativeCastingCircle() {
            return false;
        }

        @Override
        protected void applyCastingVisual(ManasSkillInstance instance, Player caster,
                int heldTicks, int mode, int castTime) {
            super.applyCastingVisual(instance, caster, heldTicks, mode, castTime);
            LivingEntity victim = target(caster, 40.0D);
            if (victim == null || victim == caster) {
                GravityMagicVisuals.discardTaggedCircle(caster, instance, "MisariaGravityTargetPreview");
                return;
            }
            GravityMagicVisuals.updateTargetPreview(instance, caster, victim, mode,
                    "MisariaGravityTargetPreview",
                    Math.max(1.2D, victim.getBbWidth() * 0.8D), getMagiculeCost(caster, instance, mode));
        }

        @Override
        public void onRelease(ManasSkillInstance instance, LivingEntity caster, int held, int key, int mode) {
            LivingEntity victim = target(caster, 40.0D);
            GravityMagicVisuals.discardTaggedCircle(caster, instance, "MisariaGravityTargetPreview");
            // The target checks come before finishCast. Targeting nobody, yourself, a protected
            // ally or a nullifier therefore returns before finishCast is ever called.
            if (victim == null || victim == caster || gravityNullified(victim)
                    || MisariaAllyHelper.isProtected(caster, victim)
                    || !finishCast(instance, caster, held, mode, sound())) return;
            if (!(caster instanceof ServerPlayer owner)) return;
            int duration = instance.isMastered(caster)
                    ? MisariaMagicRaceConfig.VALUES.gravity.pinDurationMasteredTicks.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.pinDurationTicks.get();
            // The circle lives 8 ticks longer than the pin, so tickPins removes the pin, and
            // discards the circle, before the circle's own lifetime ends. The pin stores a copy of
            // the instance, and the initial tick applies slowness and a quarter-strength hit
            // straight away.
            UUID circle = GravityMagicVisuals.spawnBodyCircle(owner.serverLevel(), owner, instance,
                    victim, Math.max(1.2D, victim.getBbWidth() * 0.8D), duration + 8);
            TargetPin pin = new TargetPin(owner.level().dimension(), victim.getUUID(),
                    owner.level().getGameTime() + duration, instance.copy(), mode, circle);
            TARGET_PINS.computeIfAbsent(owner.getUUID(), ignored -> new ArrayList<>()).add(pin);
            tickTargetPin(owner, pin, true);
        }
    }

    /**
     * Pins a floor circle. The aimed floor is read before the preview is discarded, so the pin
     * lands where the preview showed. Only a ServerPlayer caster creates a pin.
     */
    public static final class CircleAmplification extends GravityBase {
        public CircleAmplification() {
            super("textures/magic/aspectual/gravity_field.png");
        }

        @Override
        protected long requiredEp() {
            return MisariaMagicRaceConfig.VALUES.gravity.circlePinEp.get();
        }

        @Override
        protected double configuredCost(LivingEntity e, ManasSkillInstance i, int m) {
            return MisariaMagicRaceConfig.VALUES.gravity.circlePinCost.get();
        }

        @Override
        protected boolean usesNativeCastingCircle() {
            return false;
        }

        @Override
        protected void applyCastingVisual(ManasSkillInstance instance, Player caster,
                int heldTicks, int mode, int castTime) {
            super.applyCastingVisual(instance, caster, heldTicks, mode, castTime);
            double radius = instance.isMastered(caster)
                    ? MisariaMagicRaceConfig.VALUES.gravity.circleRadiusMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.circleRadius.get();
            GravityMagicVisuals.updateFloorPreview(instance, caster, mode, "MisariaGravityAreaPreview",
                    radius, 30.0D, getMagiculeCost(caster, instance, mode));
        }

        @Override
        public void onRelease(ManasSkillInstance instance, LivingEntity caster, int held, int key, int mode) {
            Vec3 center = GravityMagicVisuals.aimedFloor(caster, 30.0D);
            GravityMagicVisuals.discardTaggedCircle(caster, instance, "MisariaGravityAreaPreview");
            if (!finishCast(instance, caster, held, mode, sound())) return;
            if (!(caster instanceof ServerPlayer owner)) return;
            boolean mastered = instance.isMastered(caster);
            double radius = mastered
                    ? MisariaMagicRaceConfig.VALUES.gravity.circleRadiusMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.circleRadius.get();
            int duration = mastered
                    ? MisariaMagicRaceConfig.VALUES.gravity.pinDurationMasteredTicks.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.pinDurationTicks.get();
            UUID circle = GravityMagicVisuals.spawnFloorCircle(owner.serverLevel(), owner, instance, center,
                    radius, duration + 8);
            AreaPin pin = new AreaPin(owner.level().dimension(), center, radius,
                    owner.level().getGameTime() + duration, instance.copy(), mode, circle);
            AREA_PINS.computeIfAbsent(owner.getUUID(), ignored -> new ArrayList<>()).add(pin);
            tickAreaPin(owner, pin, true);
        }
    }

    /**
     * Casts the staged terrain-capture sphere. The first release creates a field. The next release
     * arms it, and the one after that slams it or, while sneaking, unfolds it. The toggle state is
     * kept in the instance tag and controls the ore filter.
     */
    public static final class PlanetaryDevastation extends GravityBase {
        public PlanetaryDevastation() {
            super("textures/magic/planetary_devastation.png");
        }

        @Override
        protected long requiredEp() {
            return MisariaMagicRaceConfig.VALUES.gravity.almightyPullEp.get();
        }

        @Override
        protected double configuredCost(LivingEntity e, ManasSkillInstance i, int m) {
            return MisariaMagicRaceConfig.VALUES.gravity.almightyPullCost.get();
        }

        @Override
        protected int configuredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.gravity.almightyPullCastTicks.get();
        }

        @Override
        protected int configuredMasteredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.gravity.almightyPullMasteredCastTicks.get();
        }

        @Override
        protected int configuredCooldownSeconds(LivingEntity e, ManasSkillInstance i, int m) {
            return 0;
        }

        @Override
        protected boolean usesNativeCastingCircle() {
            return false;
        }

        /**
         * Can only be learned once GRAVITY_BOULDER is learned and mastered, on top of the base
         * learning rules.
         */
        @Override
        public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
            ManasSkillInstance boulder = SkillAPI.getSkillsFrom(entity)
                    .getSkill(MisariaMagics.GRAVITY_BOULDER.get()).orElse(null);
            return boulder != null && boulder.isMastered(entity) && super.canLearnSkill(instance, entity);
        }

        @Override
        public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
            return true;
        }

        /**
         * Turns the ore filter and the toggle on only when the tag key is absent. A player's later
         * choice is therefore not reset by learning the skill again.
         */
        @Override
        public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
            super.onLearnSkill(instance, entity);
            if (!instance.getOrCreateTag().contains("misaria_planetary_ore_filter")) {
                instance.getOrCreateTag().putBoolean("misaria_planetary_ore_filter", true);
                instance.setToggled(true);
                instance.markDirty();
            }
        }

        @Override
        public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
            instance.getOrCreateTag().putBoolean("misaria_planetary_ore_filter", true);
            instance.markDirty();
        }

        @Override
        public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
            instance.getOrCreateTag().putBoolean("misaria_planetary_ore_filter", false);
            instance.markDirty();
        }

        /**
         * Returns 1 while a field exists, so the follow-up presses that arm, slam or unfold act
         * almost immediately instead of replaying the full cast.
         */
        @Override
        public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
            if (PULL_FIELDS.containsKey(entity.getUUID())) {
                return 1;
            }
            return instance.isMastered(entity) && MagicUtils.hasChantAnnulment(entity)
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullAnnulledCastTicks.get()
                    : super.getCastingTime(instance, entity);
        }

        /**
         * Only a mastered, armed field can be steered. Each held tick moves it at most
         * controlSpeedPerTick toward the aimed floor raised to the core height. If the probe ahead
         * of the proposed position hits terrain, the field slams onto that point instead of
         * moving. The method reports true for as long as a field exists, rather than deferring to
         * the base behaviour.
         */
        @Override
        public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
            PullField active = PULL_FIELDS.get(entity.getUUID());
            if (active != null && active.mastered && active.resolution == PullResolution.ARMED
                    && entity instanceof ServerPlayer player) {
                Vec3 aimed = GravityMagicVisuals.aimedFloor(entity,
                        MisariaMagicRaceConfig.VALUES.gravity.almightyPullRange.get())
                        .add(0.0D, active.coreHeight, 0.0D);
                Vec3 delta = aimed.subtract(active.center);
                if (delta.lengthSqr() > 0.000001D) {
                    Vec3 direction = delta.normalize();
                    Vec3 proposed = active.center.add(direction.scale(active.controlSpeedPerTick()));
                    Vec3 collision = GravityMagics.steeringCollision(player.serverLevel(),
                            proposed, direction, active.effectiveSphereRadius());
                    if (collision != null) {
                        active.dropTarget = collision;
                        active.collisionCrash = true;
                        active.beginResolution(PullResolution.SLAM, player.level().getGameTime());
                    } else {
                        active.moveToward(aimed, active.controlSpeedPerTick());
                    }
                }
            }
            return active != null || super.onHeld(instance, entity, heldTicks, mode);
        }

        @Override
        protected void applyCastingVisual(ManasSkillInstance instance, Player caster,
                int heldTicks, int mode, int castTime) {
            super.applyCastingVisual(instance, caster, heldTicks, mode, castTime);
            if (castTime <= 1 || PULL_FIELDS.containsKey(caster.getUUID())) return;
            GravityMagicVisuals.updateFloorPreview(instance, caster, mode,
                    "MisariaAlmightyPullPreview", 2.2D,
                    MisariaMagicRaceConfig.VALUES.gravity.almightyPullRange.get(),
                    getMagiculeCost(caster, instance, mode));
        }

        @Override
        public void onRelease(ManasSkillInstance instance, LivingEntity caster, int held, int key, int mode) {
            // The follow-up transitions run on the server only. Shift chooses UNFOLD, and a plain
            // release chooses SLAM.
            PullField active = PULL_FIELDS.get(caster.getUUID());
            if (active != null) {
                if (!caster.level().isClientSide()) {
                    long now = caster.level().getGameTime();
                    if (active.resolution == PullResolution.FORMING) {
                        active.arm(now);
                    } else if (active.resolution == PullResolution.ARMED) {
                        active.beginResolution(caster.isShiftKeyDown()
                                ? PullResolution.UNFOLD : PullResolution.SLAM, now);
                    }
                }
            } else {
                Vec3 ground = GravityMagicVisuals.aimedFloor(caster,
                        MisariaMagicRaceConfig.VALUES.gravity.almightyPullRange.get());
                GravityMagicVisuals.discardTaggedCircle(caster, instance, "MisariaAlmightyPullPreview");
                // Refuses to cast while the skill-grief game rule is off and shows the player why.
                // The check runs before finishCast.
                if (!TensuraGameRules.canSkillGrief(caster.level())) {
                    if (caster instanceof Player player) {
                        player.displayClientMessage(Component.literal(
                                "Planetary Devastation requires Tensura skill griefing to be enabled."), true);
                    }
                    return;
                }
                if (!finishCast(instance, caster, held, mode, sound()) || !(caster instanceof ServerPlayer owner)) {
                    return;
                }
                boolean mastered = instance.isMastered(caster);
                double coreHeight = mastered
                        ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullCoreHeightMastered.get()
                        : MisariaMagicRaceConfig.VALUES.gravity.almightyPullCoreHeight.get();
                Vec3 center = ground.add(0.0D, coreHeight, 0.0D);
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
                int blockCap = mastered
                        ? MisariaMagicRaceConfig.VALUES.gravity.almightyPullMovedBlocksMastered.get()
                        : MisariaMagicRaceConfig.VALUES.gravity.maximumMovedBlocksPerCast.get();
                // The ore filter is read from the instance tag once, at cast time, so toggling it
                // later does not affect a field already running.
                PullField field = new PullField(caster.level().dimension(), ground, center,
                        caster.level().getGameTime(),
                        caster.level().getGameTime() + duration, radius, verticalRadius,
                        sphereRadius, blockCap, mastered,
                        instance.getOrCreateTag().getBoolean("misaria_planetary_ore_filter"),
                        instance.copy(), mode);
                GravitySphereEntity sphere = new GravitySphereEntity(
                        MisariaEntities.GRAVITY_SPHERE.get(), owner.serverLevel());
                sphere.setPos(center.x, center.y, center.z);
                sphere.updateVisual(1.25F, 0, List.of(Blocks.STONE.defaultBlockState()));
                // The field is registered even if the first sphere cannot be spawned.
                // updateSphereVisual retries every tick.
                if (owner.serverLevel().addFreshEntity(sphere)) {
                    field.sphere = sphere.getUUID();
                }
                PULL_FIELDS.put(caster.getUUID(), field);
                // Writes the recovery record immediately, so a record exists from the first tick,
                // before any periodic checkpoint.
                checkpointPull(owner, field);
                owner.serverLevel().playSound(null, center.x, center.y, center.z,
                        SoundEvents.END_PORTAL_SPAWN, TensuraSkill.ABILITY_SOUND, 1.7F, 0.58F);
            }
        }
    }

    /**
     * Releases a widening push wave from just in front of the caster's eyes. Range, damage and
     * width all scale with how long the spell was channelled past its casting time.
     */
    public static final class AlmightyPush extends GravityBase {
        public AlmightyPush() {
            super("textures/magic/aspectual/gravity_explosion.png");
        }

        @Override
        protected long requiredEp() {
            return MisariaMagicRaceConfig.VALUES.gravity.almightyPushEp.get();
        }

        @Override
        protected double configuredCost(LivingEntity e, ManasSkillInstance i, int m) {
            return MisariaMagicRaceConfig.VALUES.gravity.almightyPushCost.get();
        }

        @Override
        protected int configuredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.gravity.almightyPushCastTicks.get();
        }

        @Override
        protected int configuredMasteredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.gravity.almightyPushMasteredCastTicks.get();
        }

        @Override
        protected float castingCircleSize(ManasSkillInstance instance, LivingEntity entity, int mode) {
            return 0.72F;
        }

        @Override protected int configuredCooldownSeconds(LivingEntity e, ManasSkillInstance i, int m) {
            return i.isMastered(e)
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushCooldownSecondsMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPushCooldownSeconds.get();
        }

        /**
         * A mastered caster with chant annulment uses the configured annulled cast time. Everyone
         * else uses the base cast time.
         */
        @Override public int getCastingTime(ManasSkillInstance instance, LivingEntity entity) {
            return instance.isMastered(entity) && MagicUtils.hasChantAnnulment(entity)
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushAnnulledCastTicks.get()
                    : super.getCastingTime(instance, entity);
        }

        /**
         * Allows holding for the full channel window past the casting time. onRelease measures
         * charge against the same window.
         */
        @Override public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
            int channel = instance.isMastered(entity)
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushChannelTicksMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPushChannelTicks.get();
            return getCastingTime(instance, entity) + channel;
        }

        @Override public void onRelease(ManasSkillInstance instance, LivingEntity caster, int held, int key, int mode) {
            if (!finishCast(instance, caster, held, mode, sound())
                    || !(caster instanceof ServerPlayer owner)) return;
            int cast = getCastingTime(instance, caster);
            int channelMax = instance.isMastered(caster)
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushChannelTicksMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPushChannelTicks.get();
            // Charge is the fraction of the channel window held beyond the cast, between 0 and 1.
            // Math.max(1, channelMax) avoids dividing by zero when the channel is set to 0.
            double charge = Math.min(1.0D, Math.max(0, held - cast) / (double) Math.max(1, channelMax));
            double maximum = instance.isMastered(caster)
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushRadiusMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPushRadius.get();
            // Range is at least 48 blocks. For example, a maximum of 80 at charge 0.5 gives 80 ×
            // 0.875 = 70. Damage scales from 45% at zero charge to 100% at full charge.
            double requestedRange = Math.max(48.0D, maximum * (0.75D + charge * 0.25D));
            double damage = MisariaMagicRaceConfig.VALUES.gravity.almightyPushDamage.get()
                    * (0.45D + charge * 0.55D);
            Vec3 forward = caster.getLookAngle().normalize();
            Vec3 origin = caster.getEyePosition().add(forward.scale(0.8D));
            double initialWidth = instance.isMastered(caster)
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushInitialWidthMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPushInitialWidth.get();
            double terminalWidth = instance.isMastered(caster)
                    ? MisariaMagicRaceConfig.VALUES.gravity.almightyPushTerminalWidthMastered.get()
                    : MisariaMagicRaceConfig.VALUES.gravity.almightyPushTerminalWidth.get();
            // Charge widens the cone. The start width ranges from 82% to 100% of its configured
            // value, and the end width from 72% to 100%.
            initialWidth *= 0.82D + charge * 0.18D;
            terminalWidth *= 0.72D + charge * 0.28D;

            PUSH_WAVES.put(caster.getUUID(), new PushWave(caster.level().dimension(), origin, forward,
                    caster.level().getGameTime(), requestedRange, initialWidth, terminalWidth,
                    damage, instance.copy(), mode, charge));
        }
    }

    /**
     * A toggle that grants creative-style flight through an owned attribute modifier, and charges
     * a per-second energy cost while it is on.
     */
    public static final class Flight extends GravityBase {
        private static final ResourceLocation FLIGHT_PERMISSION = ResourceLocation.fromNamespaceAndPath(
                "misaria", "gravity_magic_flight");

        public Flight() {
            super("textures/magic/aspectual/float.png");
        }

        @Override
        protected long requiredEp() {
            return MisariaMagicRaceConfig.VALUES.gravity.flightEp.get();
        }

        @Override
        protected double configuredCost(LivingEntity e, ManasSkillInstance i, int m) {
            return 0.0D;
        }

        @Override
        protected int configuredCastTicks() {
            return 1;
        }

        @Override
        protected boolean usesNativeCastingCircle() {
            return false;
        }

        /**
         * Returns false so holding the key does nothing. The spell works only through its toggle.
         */
        @Override
        public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
            return false;
        }

        @Override
        public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
            return instance.getMastery() >= 0.0D;
        }

        @Override
        public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
            return instance.isToggled();
        }

        @Override
        public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
            if (entity instanceof Player player && !player.isSpectator()) {
                OwnedAttributeModifiers.reconcile(player, NeoForgeMod.CREATIVE_FLIGHT, FLIGHT_PERMISSION,
                        true, 1.0D, AttributeModifier.Operation.ADD_VALUE);
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
            }
        }

        /**
         * Clears the flying flag only when nothing else still lets the player fly, so another
         * flight source keeps the player in the air.
         */
        @Override
        public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
            if (entity instanceof Player player) {
                OwnedAttributeModifiers.remove(player, NeoForgeMod.CREATIVE_FLIGHT, FLIGHT_PERMISSION);
                if (!player.mayFly()) player.getAbilities().flying = false;
                player.onUpdateAbilities();
            }
        }

        /**
         * Charges once every 20 ticks of the entity. Running out of energy toggles the spell off
         * and strips the flight modifier. Each paid second adds 0.05 mastery.
         */
        @Override
        public void onTick(ManasSkillInstance instance, LivingEntity entity) {
            if (entity.tickCount % 20 != 0) return;
            if (isOutOfEnergy(entity, instance, 0.0D,
                    MisariaMagicRaceConfig.VALUES.gravity.flightCostPerSecond.get())) {
                instance.setToggled(false);
                instance.onToggleOff(entity);
                instance.markDirty();
            } else {
                instance.addMasteryPoint(entity, 0.05D);
            }
        }
    }

    /**
     * Mutable state of one pull field. ground is the aimed floor point, and the frontier offsets
     * are relative to its block. center is the sphere's resting position before any lift or slam
     * easing.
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
        /**
         * Holds captured blocks in capture order. This list is what checkpoints save, what sizes
         * the sphere, and what debris samples. positions holds their packed absolute coordinates
         * for duplicate checks.
         */
        final List<CapturedBlock> captured = new ArrayList<>();
        final List<BlockState> palette = new ArrayList<>(8);
        final List<GravityFragmentNetwork.Fragment> pendingFragments = new ArrayList<>();
        final Set<Long> positions = new HashSet<>();
        /**
         * Orders the search by ellipsoid distance, so terrain is taken from the inside out.
         * frontierVisited holds packed relative offsets, so each offset is queued only once.
         */
        final PriorityQueue<VoxelOffset> frontier = new PriorityQueue<>(
                Comparator.comparingDouble(VoxelOffset::normalizedDistance));
        final Set<Long> frontierVisited = new HashSet<>();
        final long estimatedVoxelCount;
        long scannedVoxels;
        long lastCheckpointAt;
        int lastCheckpointMass;
        UUID sphere;
        boolean formationComplete;
        PullResolution resolution = PullResolution.FORMING;
        long armedAt;
        long resolutionStarted;
        boolean collisionCrash;

        /**
         * Clamps the vertical radius to at least 1 and the block cap to at least 0.
         * estimatedVoxelCount is the ellipsoid volume. For example, radius 20 and vertical radius
         * 10 give 4/3·π·400·10 ≈ 16 755. The search is seeded at the ground block itself.
         */
        PullField(ResourceKey<Level> dimension, Vec3 ground, Vec3 center, long started, long expiresAt,
                int radius, int verticalRadius, int configuredSphereRadius, int blockCap,
                boolean mastered, boolean excludeOres, ManasSkillInstance instance, int mode) {
            this.dimension = dimension;
            this.ground = ground;
            this.center = center;
            this.dropTarget = ground;
            this.coreHeight = center.y - ground.y;
            this.started = started;
            this.expiresAt = expiresAt;
            this.radius = radius;
            this.verticalRadius = Math.max(1, verticalRadius);
            this.configuredSphereRadius = configuredSphereRadius;
            this.blockCap = Math.max(0, blockCap);
            this.mastered = mastered;
            this.excludeOres = excludeOres;
            this.instance = instance;
            this.mode = mode;
            this.estimatedVoxelCount = Math.max(1L, (long) Math.ceil((4.0D / 3.0D) * Math.PI
                    * radius * radius * this.verticalRadius));
            this.lastCheckpointAt = started;
            addFrontier(0, 0, 0);
        }

        /**
         * Only a forming field can be armed. Arming also marks formation complete, which stops
         * terrain capture.
         */
        void arm(long now) {
            if (resolution == PullResolution.FORMING) {
                formationComplete = true;
                resolution = PullResolution.ARMED;
                armedAt = now;
            }
        }

        /**
         * Accepts only SLAM or UNFOLD, and only from FORMING or ARMED. Once a resolution has
         * begun, later requests are ignored, so the first trigger wins.
         */
        void beginResolution(PullResolution next, long now) {
            if ((next == PullResolution.SLAM || next == PullResolution.UNFOLD)
                    && (resolution == PullResolution.FORMING || resolution == PullResolution.ARMED)) {
                resolution = next;
                resolutionStarted = now;
            }
        }

        /**
         * Moves only horizontally, keeping the current height. The drop target follows by the same
         * fraction and keeps its own y. For example, a 10-block gap with 0.5 per tick gives step
         * 0.05.
         */
        void moveToward(Vec3 desired, double maximumPerTick) {
            if (resolution != PullResolution.ARMED) {
                return;
            }
            Vec3 horizontalDesired = new Vec3(desired.x, center.y, desired.z);
            Vec3 delta = horizontalDesired.subtract(center);
            if (delta.lengthSqr() < 0.000001D) {
                return;
            }
            double step = Math.min(1.0D, maximumPerTick / delta.length());
            center = center.add(delta.scale(step));
            dropTarget = dropTarget.lerp(new Vec3(horizontalDesired.x, dropTarget.y, horizontalDesired.z), step);
        }

        /**
         * Larger spheres steer more slowly. A radius of 8 gives 0.52 / 1.6 = 0.325 blocks per
         * tick, and the speed never drops below 0.06.
         */
        double controlSpeedPerTick() {
            double sizePenalty = 1.0D + effectiveSphereRadius() * 0.075D;
            return Math.max(0.06D, 0.52D / sizePenalty);
        }

        /**
         * During SLAM, the position eases from the lifted centre to one block above the drop
         * target, using progress squared over 40 ticks. At 20 ticks, the sphere has covered a
         * quarter of the distance.
         */
        Vec3 currentCenter(long now) {
            Vec3 lifted = center.add(0.0D, visualLift(), 0.0D);
            if (resolution != PullResolution.SLAM) {
                return lifted;
            }
            double progress = Math.min(1.0D, Math.max(0.0D,
                    (now - resolutionStarted) / 40.0D));
            progress *= progress;
            return lifted.lerp(dropTarget.add(0.0D, 1.0D, 0.0D), progress);
        }

        /**
         * Returns 0 to 1 across the formation window. Math.max(1L, …) avoids dividing by zero when
         * the duration is 0.
         */
        double formationProgress(long now) {
            return Math.min(1.0D, Math.max(0.0D,
                    (double) (now - started) / Math.max(1L, expiresAt - started)));
        }

        /**
         * Grows from 16, or 24 when mastered, toward radius with the square of progress. For
         * example, a radius of 64 at progress 0.5 gives 16 + 48×0.25 = 28. Math.min returns radius
         * when radius is smaller than the starting value. The vertical version below follows the
         * same curve.
         */
        double currentInfluenceRadius(long now) {
            double progress = formationProgress(now);
            double initial = mastered ? 24.0D : 16.0D;
            return Math.min(radius, initial + (radius - initial) * progress * progress);
        }

        double currentVerticalInfluenceRadius(long now) {
            double progress = formationProgress(now);
            double initial = mastered ? 12.0D : 8.0D;
            return Math.min(verticalRadius, initial + (verticalRadius - initial) * progress * progress);
        }

        /**
         * Sizes the sphere so its volume matches the captured count, then scales it by 1.32, with
         * bounds of 1.25 and the configured radius. For example, 4096 blocks gives about 9.9 ×
         * 1.32 ≈ 13.1 before the cap.
         */
        double effectiveSphereRadius() {
            if (captured.isEmpty()) {
                return 1.25D;
            }
            double natural = Math.cbrt(captured.size() * 3.0D / (4.0D * Math.PI)) * 1.32D;
            return Math.max(1.25D, Math.min(configuredSphereRadius, natural));
        }

        /**
         * Raises the visual centre by 0.35 blocks for each block of radius above the minimum,
         * capped at 8, or 12 when mastered.
         */
        double visualLift() {
            double limit = mastered ? 12.0D : 8.0D;
            return Math.min(limit, Math.max(0.0D, effectiveSphereRadius() - 1.25D) * 0.35D);
        }

        void expand(VoxelOffset offset) {
            addFrontier(offset.x + 1, offset.y, offset.z);
            addFrontier(offset.x - 1, offset.y, offset.z);
            addFrontier(offset.x, offset.y + 1, offset.z);
            addFrontier(offset.x, offset.y - 1, offset.z);
            addFrontier(offset.x, offset.y, offset.z + 1);
            addFrontier(offset.x, offset.y, offset.z - 1);
        }

        /**
         * Rejects offsets outside the bounding box before computing the ellipsoid distance. It
         * also rejects any offset whose normalized distance exceeds 1.
         */
        private void addFrontier(int x, int y, int z) {
            if (Math.abs(x) > radius || Math.abs(z) > radius || Math.abs(y) > verticalRadius) {
                return;
            }
            double normalized = ProgressiveTerrainOperations.ellipsoidDistance(
                    x, y, z, radius, verticalRadius);
            if (normalized > 1.0D) {
                return;
            }
            long packed = BlockPos.asLong(x, y, z);
            if (frontierVisited.add(packed)) {
                frontier.add(new VoxelOffset(x, y, z, normalized));
            }
        }
    }

    /**
     * FORMING captures terrain and pulls entities in. ARMED holds the sphere and lets a mastered
     * caster steer it. SLAM drops the sphere and carves a crater. UNFOLD blasts entities outward.
     */
    private enum PullResolution { FORMING, ARMED, SLAM, UNFOLD }

    /**
     * State of one travelling push wave. hit makes each entity struck at most once.
     * blockedDistance stays −1 until an obstruction is found.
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
        double blockedDistance = -1.0D;

        PushWave(ResourceKey<Level> dimension, Vec3 origin, Vec3 forward, long started, double range,
                double initialRadius, double terminalRadius, double damage,
                ManasSkillInstance instance, int mode, double charge) {
            this.dimension = dimension;
            this.origin = origin;
            this.forward = forward;
            this.started = started;
            this.range = range;
            // The start radius is at least 1, and the end radius is never smaller than the start
            // radius, so the cone never narrows.
            this.initialRadius = Math.max(1.0D, initialRadius);
            this.terminalRadius = Math.max(this.initialRadius, terminalRadius);
            this.damage = damage;
            this.instance = instance;
            this.mode = mode;
            this.charge = charge;
        }

        /**
         * Widens with the square root of the distance fraction, so the cone flares quickly near
         * the origin. For example, with radii 4 and 20, a quarter of the range gives 4 + 16×0.5 =
         * 12. Distances past the range use the end radius.
         */
        double radiusAt(double distance) {
            double progress = Math.clamp(distance / Math.max(1.0D, range), 0.0D, 1.0D);
            return initialRadius + (terminalRadius - initialRadius) * Math.sqrt(progress);
        }
    }

    private record CapturedBlock(BlockPos pos, BlockState state) {
    }

    /**
     * The target is stored by UUID and resolved again each tick, so the pin ends once that entity
     * cannot be found in the owner's level.
     */
    private record TargetPin(ResourceKey<Level> dimension, UUID target, long expiresAt,
                             ManasSkillInstance instance, int mode, UUID circle) {
    }

    /**
     * The centre is fixed at cast time. Victims are matched by horizontal distance only, inside
     * the vertical column.
     */
    private record AreaPin(ResourceKey<Level> dimension, Vec3 center, double radius, long expiresAt,
                           ManasSkillInstance instance, int mode, UUID circle) {
    }

    /**
     * Offsets are relative to the ground block. normalizedDistance is the ellipsoid distance that
     * orders the frontier and is compared with the growth limit.
     */
    private record VoxelOffset(int x, int y, int z, double normalizedDistance) {
    }
}
