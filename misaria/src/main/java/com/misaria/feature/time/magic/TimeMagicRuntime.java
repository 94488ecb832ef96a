/*
 * Server-side runtime for the time magics: a toggled time stop that freezes entities inside a
 * sphere around its caster, a channelled or one-shot time reverse that replays recorded frames of
 * nearby entities and block changes, a divination dodge window, and the radius selection both
 * spells use. Runtime state sits in static AbilitySessionRegistry channels keyed by UUID, with the
 * chosen radius also kept in skill tags and player persistent data. Callers drive it through
 * hooks: tickPlayer for each server player, tickEntity for each entity, recordBlockChange and
 * recordNonPlayerDeath from world events, and the activate, channel and finish methods from the
 * skills. Radius changes arrive as scroll packets through TimeRadiusNetwork and are checked
 * against a per-cast nonce and sequence before the stored radius moves. clearPlayer and clearAll
 * restore frozen physics, discard magic circles and empty the channels.
 */
package com.misaria.feature.time.magic;

import com.misaria.feature.demondragon.race.DemonDragonRace;
import com.misaria.feature.mushoku.magic.NativeCircleVfx;
import com.misaria.feature.time.TimeFieldRules;
import com.misaria.feature.time.TimeRadiusProtocol;
import com.misaria.feature.time.TimeRewindMath;
import com.misaria.feature.time.network.TimeRadiusNetwork;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.shared.ability.AbilitySessionRegistry;
import com.misaria.shared.progression.EpQueries;
import com.misaria.shared.relationship.MisariaAllyHelper;
import com.misaria.shared.terrain.TerrainProtection;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TimeMagicRuntime {
    /**
     * Kind codes shared with the radius packets; beginOrRefreshRadiusCast, handleRadiusRequest and
     * acceptRadiusSync reject values outside 0..1, while selectedRadius and setSelectedRadius
     * treat any value other than TIME_STOP_KIND as reverse.
     */
    public static final int TIME_STOP_KIND = 0;
    public static final int TIME_REVERSE_KIND = 1;

    /**
     * Player persistent-data keys holding the last chosen radius per kind; selectedRadius only
     * falls back to them when no matching learned skill carries SYNCED_RADIUS.
     */
    private static final String STOP_RADIUS = "MisariaTimeStopRadius";
    private static final String REVERSE_RADIUS = "MisariaTimeReverseRadius";
    /**
     * Skill-tag key that setSelectedRadius writes on every learned Time Stop or Time Reverse
     * instance; when reading, it takes priority over the persistent-data keys.
     */
    private static final String SYNCED_RADIUS = "MisariaSelectedTimeRadius";
    /**
     * Boolean skill tag set while a stop runs; the client never fills STOPS, so hasActiveTimeStop
     * reads this tag there instead.
     */
    private static final String STOP_ACTIVE = "MisariaTimeStopActive";
    /**
     * Identifier of the transient regeneration modifier added when a stop ends and removed by
     * tickAftermath or clearPlayer.
     */
    private static final ResourceLocation AFTERMATH = ResourceLocation.fromNamespaceAndPath("misaria", "time_stop_aftermath");
    /**
     * DIVINATION and AFTERMATH_EXPIRY hold absolute game-time expiries; STOPS, HISTORIES, REWINDS,
     * CASTING_BOUNDARIES and RADIUS_CASTS are keyed by the caster, while FROZEN is keyed by the
     * frozen entity and points back at its stop owner.
     */
    private static final AbilitySessionRegistry.Channel<Long> DIVINATION = channel("time/divination");
    private static final AbilitySessionRegistry.Channel<TimeStopState> STOPS = channel("time/stop");
    private static final AbilitySessionRegistry.Channel<FrozenState> FROZEN = channel("time/frozen");
    private static final AbilitySessionRegistry.Channel<Long> AFTERMATH_EXPIRY = channel("time/aftermath");
    private static final AbilitySessionRegistry.Channel<History> HISTORIES = channel("time/history");
    private static final AbilitySessionRegistry.Channel<RewindSession> REWINDS = channel("time/rewind");
    private static final AbilitySessionRegistry.Channel<CastingBoundary> CASTING_BOUNDARIES = channel("time/casting_boundary");
    private static final AbilitySessionRegistry.Channel<RadiusCastSession> RADIUS_CASTS = channel("time/radius_cast");
    /**
     * Players whose stale STOP_ACTIVE tags have been cleared once; tickStopOwner does this on the
     * first tick without a stop, and clearPlayer and clearAll empty the set so the check repeats
     * later.
     */
    private static final Set<UUID> STOP_TAG_AUDITED = ConcurrentHashMap.newKeySet();
    /**
     * Lets installSkillGuards register its listeners at most once, however often it is called.
     */
    private static final AtomicBoolean GUARDS_INSTALLED = new AtomicBoolean();
    /**
     * Source of radius-cast nonces. The start value is masked to non-negative and raised to at
     * least 1, and updateAndGet wraps Long.MAX_VALUE back to 1, so every issued nonce is positive.
     */
    private static final AtomicLong NEXT_RADIUS_NONCE = new AtomicLong(Math.max(1L, System.nanoTime() & Long.MAX_VALUE));
    /**
     * Server captured on each stop cast, boundary update and player tick so clearAll, which takes
     * no arguments, can still find levels for circles and frozen entities.
     */
    private static volatile MinecraftServer activeServer;

    private TimeMagicRuntime() {
    }

    /**
     * Puts every channel path under the misaria namespace.
     */
    private static <T> AbilitySessionRegistry.Channel<T> channel(String path) {
        return AbilitySessionRegistry.channel(ResourceLocation.fromNamespaceAndPath("misaria", path));
    }

    /**
     * Frozen entities can neither activate nor toggle skills. Scrolling on a time magic is always
     * cut off on both the client and server events; the client listener first turns a non-zero
     * wheel delta into a single +1 or -1 step and sends it with the matching kind, so the radius
     * only changes through handleRadiusRequest.
     */
    public static void installSkillGuards() {
        if (GUARDS_INSTALLED.compareAndSet(false, true)) {
            SkillEvents.ACTIVATE_SKILL.register((changed, owner, key, mode) ->
                    isFrozen(owner) ? EventResult.interruptFalse() : EventResult.pass());
            SkillEvents.TOGGLE_SKILL.register((changed, owner) ->
                    isFrozen(owner) ? EventResult.interruptFalse() : EventResult.pass());
            SkillEvents.SKILL_SCROLL_CLIENT.register((instance, owner, mode, delta) -> {
                if (!(instance.getSkill() instanceof TimeMagics.TimeMagic)) {
                    return EventResult.pass();
                }
                if (owner instanceof Player player && owner.level().isClientSide() && delta != 0.0D) {
                    // Only Time Stop and Time Reverse map to a kind; any other TimeMagic subtype
                    // gets -1, sends nothing, and still has its scroll cut off below.
                    int kind = instance.getSkill() instanceof TimeMagics.TimeStop ? TIME_STOP_KIND :
                            instance.getSkill() instanceof TimeMagics.TimeReverse ? TIME_REVERSE_KIND : -1;
                    if (kind >= 0) {
                        TimeRadiusNetwork.sendScroll(player, instance.getSkillId(), kind, mode.get(), delta > 0.0D ? 1 : -1);
                    }
                }
                return EventResult.interruptFalse();
            });
            SkillEvents.SKILL_SCROLL.register((changed, owner, mode, delta) ->
                    changed.get() != null && changed.get().getSkill() instanceof TimeMagics.TimeMagic
                            ? EventResult.interruptFalse() : EventResult.pass());
        }
    }

    /**
     * Stores an absolute expiry, so a second activation replaces the window instead of extending
     * it: cast at tick 1000 for 200 ticks, the window ends at 1200. Calls on the client are
     * ignored.
     */
    public static void activateDivination(LivingEntity caster, int durationTicks) {
        if (!caster.level().isClientSide()) {
            DIVINATION.put(caster.getUUID(), caster.level().getGameTime() + durationTicks);
        }
    }

    /**
     * An entry found expired is dropped on that first hit. The chance falls in three bands by the
     * attacker's maximum EP against the target's: below targetEp times the guaranteed threshold it
     * always dodges, below the reduced threshold it uses the reduced chance, otherwise the
     * overwhelmed chance. With target EP 1000 and thresholds 0.5 and 1.5, an attacker at 400
     * always dodges, one at 1200 gets the reduced chance, one at 2000 the overwhelmed chance.
     */
    public static boolean tryDivinationDodge(LivingEntity target, DamageSource source) {
        Long expiry = DIVINATION.get(target.getUUID());
        if (expiry == null) {
            return false;
        }
        if (target.level().getGameTime() >= expiry) {
            DIVINATION.remove(target.getUUID());
            return false;
        }
        // Target EP is floored at 1 so the threshold products stay positive. Damage without a
        // living source counts as an equal-EP attacker, landing in whichever band a ratio of 1
        // falls in.
        double targetEp = Math.max(1.0D, EpQueries.maximum(target));
        double attackerEp = source.getEntity() instanceof LivingEntity attacker ? EpQueries.maximum(attacker) : targetEp;
        var time = MisariaMagicRaceConfig.VALUES.time;
        double chance = attackerEp < targetEp * time.divinationGuaranteedThreshold.get() ? 1.0D
                : attackerEp < targetEp * time.divinationReducedThreshold.get() ? time.divinationReducedChance.get()
                : time.divinationOverwhelmedChance.get();
        return target.getRandom().nextDouble() < chance;
    }

    /**
     * Acts as a toggle: a second activation while a stop exists ends it through stopTimeStop.
     * Otherwise the stop is anchored at the caster's current position with the selected radius and
     * ends by timeStopMaximumSeconds later, e.g. started at tick 5000 with 10 seconds it must end
     * by 5200; the barrier circle gets the same lifetime. Non-player casters are ignored.
     */
    public static void activateTimeStop(LivingEntity caster, ManasSkillInstance instance, int mode) {
        if (caster instanceof ServerPlayer player) {
            activeServer = player.getServer();
            long now = player.level().getGameTime();
            if (STOPS.containsKey(player.getUUID())) {
                stopTimeStop(player);
                return;
            }
            double radius = selectedRadius(player, TIME_STOP_KIND);
            List<UUID> boundary = NativeCircleVfx.boundary(
                    player.serverLevel(), player, instance, MagicCircleVariant.BARRIER, player.position(),
                    (float) (radius * 2.0D), MisariaMagicRaceConfig.VALUES.time.timeStopMaximumSeconds.get() * 20
            );
            STOPS.put(player.getUUID(), new TimeStopState(
                    player.getUUID(), player.level().dimension(), player.position(), now,
                    now + MisariaMagicRaceConfig.VALUES.time.timeStopMaximumSeconds.get() * 20L, radius, instance, mode, boundary
            ));
            // Marks the learned instance so clients can tell a stop is running; finishStop and
            // clearStopActiveTag remove the mark.
            SkillAPI.getSkillsFrom(player).getSkill(instance.getSkill()).ifPresent(learned -> {
                learned.getOrCreateTag().putBoolean(STOP_ACTIVE, true);
                learned.markDirty();
            });
        }
    }

    /**
     * The server answers from STOPS; the client scans learned Time Stop instances for the
     * STOP_ACTIVE tag because stops are only registered for ServerPlayer casters.
     */
    public static boolean hasActiveTimeStop(Player player) {
        if (player == null) {
            return false;
        }
        if (!player.level().isClientSide()) {
            return STOPS.containsKey(player.getUUID());
        }
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream().anyMatch(instance ->
                instance.getSkill() instanceof TimeMagics.TimeStop
                        && instance.getOrCreateTag().getBoolean(STOP_ACTIVE));
    }

    /**
     * Ends a running stop with its cooldowns and aftermath; with no stop, only a leftover
     * STOP_ACTIVE tag is removed.
     */
    public static void stopTimeStop(ServerPlayer player) {
        if (STOPS.containsKey(player.getUUID())) {
            finishStop(player, player.level().getGameTime());
        } else {
            clearStopActiveTag(player);
        }
    }

    /**
     * Puts every mode of every learned time magic on the same cooldown after a spell ends. A
     * non-positive configured value skips this. Skills reporting zero modes still get mode 0
     * because of the max(1, ...).
     */
    public static void applySharedCooldown(LivingEntity caster, boolean mastered) {
        int seconds = mastered ? MisariaMagicRaceConfig.VALUES.time.sharedTimeCooldownMasteredSeconds.get()
                : MisariaMagicRaceConfig.VALUES.time.sharedTimeCooldownSeconds.get();
        if (seconds <= 0) {
            return;
        }
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(caster).getLearnedSkills()) {
            if (learned.getSkill() instanceof TimeMagics.TimeMagic) {
                int modes = Math.max(1, learned.getSkill().getModes(learned));
                for (int mode = 0; mode < modes; mode++) {
                    learned.setCoolDown(seconds, mode);
                }
                learned.markDirty();
            }
        }
    }

    /**
     * Reads the SYNCED_RADIUS tag on the first matching learned skill, then the kind's
     * persistent-data key, then the configured default. The result is clamped to
     * [min(minimumSelectableRadius, maximum), maximum]: with minimum 3 and maximum 20 a stored 25
     * reads as 20 and a stored 1 as 3, and with a minimum configured at 30 the lower bound becomes
     * 20 so the clamp never gets min above max.
     */
    public static int selectedRadius(Player player, int kind) {
        var time = MisariaMagicRaceConfig.VALUES.time;
        int fallback = kind == TIME_STOP_KIND ? time.timeStopRadius.get() : time.timeReverseRadius.get();
        int maximum = kind == TIME_STOP_KIND ? time.timeStopMaximumRadius.get() : time.timeReverseMaximumRadius.get();
        String key = kind == TIME_STOP_KIND ? STOP_RADIUS : REVERSE_RADIUS;
        int synchronizedValue = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(learned -> kind == TIME_STOP_KIND ? learned.getSkill() instanceof TimeMagics.TimeStop : learned.getSkill() instanceof TimeMagics.TimeReverse)
                .filter(learned -> learned.getOrCreateTag().contains(SYNCED_RADIUS))
                .mapToInt(learned -> learned.getOrCreateTag().getInt(SYNCED_RADIUS))
                .findFirst()
                .orElse(Integer.MIN_VALUE);
        int stored = synchronizedValue != Integer.MIN_VALUE ? synchronizedValue : player.getPersistentData().contains(key) ? player.getPersistentData().getInt(key) : fallback;
        return Math.clamp(stored, Math.min(time.minimumSelectableRadius.get(), maximum), maximum);
    }

    /**
     * Same kind, mode, skill and dimension only refreshes lastSeenAt. Anything else closes the old
     * session with a final inactive sync and starts a new one with a fresh nonce, sending the
     * current radius at sequence 0 with the active flag set.
     */
    public static void beginOrRefreshRadiusCast(ServerPlayer player, ManasSkillInstance instance, int kind, int mode) {
        if (player == null || instance == null || kind < TIME_STOP_KIND || kind > TIME_REVERSE_KIND) {
            return;
        }
        ResourceLocation magicId = instance.getSkillId();
        RadiusCastSession session = RADIUS_CASTS.get(player.getUUID());
        long now = player.level().getGameTime();
        if (session != null && session.kind == kind && session.mode == mode
                && session.magicId.equals(magicId) && session.dimension.equals(player.level().dimension())) {
            session.lastSeenAt = now;
            return;
        }
        if (session != null) {
            endRadiusCast(player);
        }
        long nonce = NEXT_RADIUS_NONCE.updateAndGet(value -> value == Long.MAX_VALUE ? 1L : value + 1L);
        session = new RadiusCastSession(magicId, kind, mode, nonce, player.level().dimension(), now);
        RADIUS_CASTS.put(player.getUUID(), session);
        TimeRadiusNetwork.sync(player, magicId, kind, mode, nonce, 0, selectedRadius(player, kind), true);
    }

    /**
     * With no open session the server only answers with the current radius and the active flag
     * cleared. Otherwise a step is applied only when the request matches the session's kind, mode,
     * skill and dimension, the session was refreshed within the last 5 ticks, the player holds
     * that skill in that mode, TimeRadiusProtocol accepts the nonce and sequence, and direction is
     * non-zero; any failure resends the session's authoritative radius instead.
     */
    public static void handleRadiusRequest(
            ServerPlayer player, ResourceLocation magicId, int kind, int mode,
            long nonce, int sequence, int direction
    ) {
        if (magicId == null || kind < TIME_STOP_KIND || kind > TIME_REVERSE_KIND) {
            return;
        }
        RadiusCastSession session = RADIUS_CASTS.get(player.getUUID());
        if (session == null) {
            TimeRadiusNetwork.sync(player, magicId, kind, mode, nonce, 0, selectedRadius(player, kind), false);
            return;
        }
        boolean validIdentity = session.kind == kind && session.mode == mode
                && session.magicId.equals(magicId)
                && session.dimension.equals(player.level().dimension())
                && player.level().getGameTime() - session.lastSeenAt <= 5L;
        ManasSkillInstance learned = SkillAPI.getSkillsFrom(player).getSkill(magicId).orElse(null);
        boolean held = learned != null && SkillAPI.getSkillsFrom(player).getHeldSkills().stream()
                .anyMatch(ticking -> ticking.getSkill() == learned.getSkill() && ticking.getMode() == mode);
        boolean fresh = TimeRadiusProtocol.accepts(session.nonce, session.lastSequence, nonce, sequence);
        if (!validIdentity || !held || !fresh || direction == 0) {
            TimeRadiusNetwork.sync(player, session.magicId, session.kind, session.mode, session.nonce, session.lastSequence, selectedRadius(player, session.kind), true);
            return;
        }
        // lastSequence is what the next request is checked against and what later resyncs echo
        // back.
        session.lastSequence = sequence;
        session.lastSeenAt = player.level().getGameTime();
        var time = MisariaMagicRaceConfig.VALUES.time;
        int maximum = kind == TIME_STOP_KIND ? time.timeStopMaximumRadius.get() : time.timeReverseMaximumRadius.get();
        int minimum = Math.min(time.minimumSelectableRadius.get(), maximum);
        // One step per request whatever the wheel delta: signum limits direction to ±1, so with
        // step 2, radius 10, minimum 3 and maximum 20 a downward request gives 8, while at 20 an
        // upward request stays 20.
        int adjusted = Math.clamp(selectedRadius(player, kind) + Integer.signum(direction) * time.radiusSelectionStep.get(), minimum, maximum);
        setSelectedRadius(player, kind, adjusted);
        TimeRadiusNetwork.sync(player, magicId, kind, mode, nonce, sequence, adjusted, true);
    }

    /**
     * Client entry for a server sync; it goes through setSelectedRadius so the client's tags and
     * persistent data match what selectedRadius reads.
     */
    public static void acceptRadiusSync(Player player, int kind, int radius) {
        if (player != null && player.level().isClientSide() && kind >= TIME_STOP_KIND && kind <= TIME_REVERSE_KIND) {
            setSelectedRadius(player, kind, radius);
        }
    }

    /**
     * Writes the clamped radius to the kind's persistent-data key and to the SYNCED_RADIUS tag of
     * every matching learned skill. On the server the skills are marked dirty and the player sees
     * either the new radius or, during a rewind, the rewind HUD.
     */
    private static void setSelectedRadius(Player player, int kind, int requested) {
        var time = MisariaMagicRaceConfig.VALUES.time;
        int maximum = kind == TIME_STOP_KIND ? time.timeStopMaximumRadius.get() : time.timeReverseMaximumRadius.get();
        int minimum = Math.min(time.minimumSelectableRadius.get(), maximum);
        int adjusted = Math.clamp(requested, minimum, maximum);
        // Only the reverse kind is held by a running rewind; the stop radius is never locked here.
        RewindSession activeRewind = kind == TIME_REVERSE_KIND ? REWINDS.get(player.getUUID()) : null;
        if (activeRewind != null) {
            // An active rewind keeps the radius it started with.
            adjusted = (int) Math.round(activeRewind.radius);
        }
        player.getPersistentData().putInt(kind == TIME_STOP_KIND ? STOP_RADIUS : REVERSE_RADIUS, adjusted);
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            boolean matching = kind == TIME_STOP_KIND ? learned.getSkill() instanceof TimeMagics.TimeStop
                    : learned.getSkill() instanceof TimeMagics.TimeReverse;
            if (matching) {
                learned.getOrCreateTag().putInt(SYNCED_RADIUS, adjusted);
                if (!player.level().isClientSide()) {
                    learned.markDirty();
                }
            }
        }
        if (!player.level().isClientSide()) {
            if (activeRewind != null && player instanceof ServerPlayer serverPlayer) {
                displayRewindHud(serverPlayer, activeRewind, true);
            } else {
                player.displayClientMessage(Component.translatable("message.misaria.radius", adjusted)
                        .withStyle(ChatFormatting.GREEN), true);
            }
        }
    }

    /**
     * Drops the session and sends a last sync with the session's nonce, sequence and current
     * radius, with the active flag cleared.
     */
    private static void endRadiusCast(ServerPlayer player) {
        RadiusCastSession session = RADIUS_CASTS.remove(player.getUUID());
        if (session != null) {
            TimeRadiusNetwork.sync(
                    player, session.magicId, session.kind, session.mode,
                    session.nonce, session.lastSequence, selectedRadius(player, session.kind), false
            );
        }
    }

    /**
     * The multiplier grows with the square of radius over default and is floored at 0.25: radius
     * 10 against default 5 gives 4, radius 2 against default 10 gives 0.04, raised to 0.25. A
     * default below 1 counts as 1, so the division never uses zero.
     */
    private static double radiusCostScale(double radius, double defaultRadius) {
        double ratio = radius / Math.max(1.0D, defaultRadius);
        return Math.max(0.25D, ratio * ratio);
    }

    /**
     * Called while a time spell is held. The circle set is rebuilt when none exists, when the kind
     * or dimension changed, or when NativeCircleVfx.hasLiveCircle finds none of the circles alive;
     * new circles get a 72,000-tick lifetime and are then moved and resized on every call. During
     * a rewind the circle stays on the rewind's anchor and radius instead of following the player.
     */
    public static void updateCastingBoundary(ServerPlayer player, ManasSkillInstance instance, int kind, int mode) {
        activeServer = player.getServer();
        RewindSession rewind = kind == TIME_REVERSE_KIND ? REWINDS.get(player.getUUID()) : null;
        double radius = rewind == null ? selectedRadius(player, kind) : rewind.radius;
        Vec3 center = rewind == null ? player.position() : rewind.anchor;
        CastingBoundary current = CASTING_BOUNDARIES.get(player.getUUID());
        if (current == null || current.kind != kind || !current.dimension.equals(player.level().dimension())
                || !NativeCircleVfx.hasLiveCircle(player.serverLevel(), current.circles)) {
            clearCastingBoundary(player);
            List<UUID> ids = NativeCircleVfx.boundary(
                    player.serverLevel(), player, instance,
                    MagicCircleVariant.BARRIER, center, (float) (radius * 2.0D), 72_000
            );
            current = new CastingBoundary(kind, player.level().dimension(), ids);
            CASTING_BOUNDARIES.put(player.getUUID(), current);
        }
        // Refreshing the radius session here is what keeps handleRadiusRequest's 5-tick window
        // open.
        beginOrRefreshRadiusCast(player, instance, kind, mode);
        NativeCircleVfx.moveAndResizeFloor(
                player.serverLevel(), player, current.circles, center, (float) (radius * 2.0D)
        );
    }

    /**
     * Ends the radius session even when no circles exist, then discards circles in the level they
     * were made in, which may differ from the player's current level.
     */
    public static void clearCastingBoundary(ServerPlayer player) {
        endRadiusCast(player);
        CastingBoundary current = CASTING_BOUNDARIES.remove(player.getUUID());
        if (current == null) {
            return;
        }
        ServerLevel level = player.getServer().getLevel(current.dimension);
        if (level != null) {
            NativeCircleVfx.discard(level, current.circles);
        }
    }

    /**
     * Membership in FROZEN is the whole test, so an entity counts as frozen from the tick it is
     * caught until its record is removed.
     */
    public static boolean isFrozen(Entity entity) {
        return entity != null && FROZEN.containsKey(entity.getUUID());
    }

    /**
     * Server tick deciding which stop, if any, holds this entity. Stops owned by the entity, in
     * another dimension, or whose owner protects it are skipped. Among the rest whose sphere
     * contains the bounding-box center, the nearest center wins, and equal distances go to the
     * lower owner UUID so the pick stays the same tick to tick. An entity outside every field gets
     * its saved physics back.
     */
    public static void tickEntity(Entity entity) {
        if (entity.level().isClientSide()) {
            return;
        }
        // With no stops anywhere, any frozen record left for this entity is released at once.
        if (STOPS.isEmpty()) {
            FrozenState stale = FROZEN.remove(entity.getUUID());
            if (stale != null) {
                restoreFrozenEntity(entity.getUUID(), stale, entity.getServer());
            }
            return;
        }
        TimeStopState chosen = null;
        double chosenDistance = Double.MAX_VALUE;
        for (TimeStopState stop : STOPS.values()) {
            if (entity.getUUID().equals(stop.owner) || !entity.level().dimension().equals(stop.dimension)
                    || isProtectedFromStop(stop, entity, entity.getServer())) {
                continue;
            }
            double radius = stop.radius;
            Vec3 entityCenter = entity.getBoundingBox().getCenter();
            // Squared distance is only used for ranking; the sphere test itself is done by
            // TimeFieldRules.
            double distance = entityCenter.distanceToSqr(stop.center);
            if (!TimeFieldRules.withinSphere(
                    entityCenter.x, entityCenter.y, entityCenter.z,
                    stop.center.x, stop.center.y, stop.center.z,
                    radius
            )) {
                continue;
            }
            if (chosen == null || distance < chosenDistance || distance == chosenDistance
                    && stop.owner.compareTo(chosen.owner) < 0) {
                chosen = stop;
                chosenDistance = distance;
            }
        }
        if (chosen == null) {
            FrozenState stale = FROZEN.remove(entity.getUUID());
            if (stale != null) {
                restoreFrozenEntity(entity.getUUID(), stale, entity.getServer());
            }
            return;
        }
        TimeStopState activeStop = chosen;
        FrozenState existing = FROZEN.get(entity.getUUID());
        // Moving to a different stop restores the entity first, so the new record captures its
        // saved velocity and gravity instead of the frozen values.
        if (existing != null && !existing.stopOwner.equals(activeStop.owner)) {
            restoreFrozenEntity(entity.getUUID(), existing, entity.getServer());
            FROZEN.remove(entity.getUUID());
        }
        // computeIfAbsent keeps the first record, so the entity stays at the spot where it was
        // caught and later ticks never overwrite its saved velocity, gravity or AI flag. oldNoAi
        // stays null for non-mobs.
        FrozenState state = FROZEN.computeIfAbsent(entity.getUUID(), ignored -> new FrozenState(
                activeStop.owner,
                entity.level().dimension(),
                entity.level() instanceof ServerLevel active ? active.getServer() : null,
                entity.position(),
                entity.getDeltaMovement(),
                entity.isNoGravity(),
                entity instanceof Mob mob ? mob.isNoAi() : null
        ));
        // Each tick the entity is pinned back to that spot with zero velocity and no gravity; fall
        // distance and hurt animation are reset, living entities get 20 ticks of no-action time,
        // and mobs have their AI switched off.
        entity.teleportTo(state.position.x, state.position.y, state.position.z);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.setNoGravity(true);
        entity.fallDistance = 0.0F;
        if (entity instanceof LivingEntity living) {
            living.hurtTime = 0;
            living.setNoActionTime(20);
        }
        if (entity instanceof Mob mob) {
            mob.setNoAi(true);
        }
    }

    /**
     * Stop upkeep, aftermath expiry and orphaned-boundary cleanup always run; the rest keeps the
     * Time Reverse history. With Time Reverse disabled or not learned, a rewind is ended, history
     * dropped and a reverse preview cleared. During a rewind the player is held at the anchor and
     * no frames are taken; otherwise the history center follows the player each tick and a frame
     * is captured on game times divisible by 4, five per second.
     */
    public static void tickPlayer(ServerPlayer player, boolean hasTimeReverse) {
        activeServer = player.getServer();
        long now = player.level().getGameTime();
        tickStopOwner(player, now);
        tickAftermath(player, now);
        clearOrphanedCastingBoundary(player);

        if (!MisariaMagicRaceConfig.VALUES.time.enableTimeReverse.get() || !hasTimeReverse) {
            if (REWINDS.containsKey(player.getUUID())) {
                finishRewind(player, false);
            }
            HISTORIES.remove(player.getUUID());
            CastingBoundary boundary = CASTING_BOUNDARIES.get(player.getUUID());
            if (boundary != null && boundary.kind == TIME_REVERSE_KIND) {
                clearCastingBoundary(player);
            }
            return;
        }
        // New histories are refused once rewindMaximumCasters are tracked; players who already
        // have one keep recording.
        if (!HISTORIES.containsKey(player.getUUID())
                && HISTORIES.size() >= MisariaMagicRaceConfig.VALUES.time.rewindMaximumCasters.get()) {
            return;
        }
        History history = HISTORIES.computeIfAbsent(player.getUUID(), History::new);
        RewindSession rewind = REWINDS.get(player.getUUID());
        if (rewind != null) {
            if (!rewind.dimension.equals(player.level().dimension())) {
                finishRewind(player, false);
                return;
            }
            player.teleportTo(rewind.anchor.x, rewind.anchor.y, rewind.anchor.z);
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0.0F;
            return;
        }
        history.center = player.position();
        history.dimension = player.level().dimension();
        if (now % 4L == 0L) {
            captureFrame(player, history, now);
        }
    }

    /**
     * Clears the preview and radius session once the player no longer holds any skill of the
     * session's kind; the boundary's kind is used when both exist.
     */
    private static void clearOrphanedCastingBoundary(ServerPlayer player) {
        CastingBoundary boundary = CASTING_BOUNDARIES.get(player.getUUID());
        RadiusCastSession radiusCast = RADIUS_CASTS.get(player.getUUID());
        if (boundary == null && radiusCast == null) {
            return;
        }
        int kind = boundary != null ? boundary.kind : radiusCast.kind;
        boolean stillHeld = SkillAPI.getSkillsFrom(player).getHeldSkills().stream().anyMatch(held ->
                kind == TIME_STOP_KIND ? held.getSkill() instanceof TimeMagics.TimeStop
                        : held.getSkill() instanceof TimeMagics.TimeReverse);
        if (!stillHeld) {
            clearCastingBoundary(player);
        }
    }

    /**
     * Renews the tint, then ends the stop at maximumEnd, when the owner dies or changes dimension,
     * or when the skill is no longer learned. Otherwise it charges this tick's share of the cost
     * and ends the stop if the owner cannot pay; on every 20th tick from the start it also damages
     * living entities inside the sphere that the owner does not protect.
     */
    private static void tickStopOwner(ServerPlayer owner, long now) {
        TimeStopState stop = STOPS.get(owner.getUUID());
        if (stop == null) {
            // add returns true only the first time for this player, so the tag scan runs once
            // instead of every tick.
            if (STOP_TAG_AUDITED.add(owner.getUUID())) {
                clearStopActiveTag(owner);
            }
            return;
        }
        for (ServerPlayer viewer : owner.serverLevel().players()) {
            Vec3 viewerCenter = viewer.getBoundingBox().getCenter();
            if (viewer == owner || TimeFieldRules.withinSphere(
                    viewerCenter.x, viewerCenter.y, viewerCenter.z,
                    stop.center.x, stop.center.y, stop.center.z,
                    stop.radius
            )) {
                // Short effect renewed every tick, so it wears off once the stop ends
                // or the viewer leaves the field.
                viewer.addEffect(new MobEffectInstance(
                        MisariaMobEffects.TIME_STOP_TINT, 6, 0, false, false, false
                ));
            }
        }
        boolean finish = now >= stop.maximumEnd || !owner.isAlive()
                || !owner.level().dimension().equals(stop.dimension)
                || SkillAPI.getSkillsFrom(owner).getSkill(stop.instance.getSkill()).isEmpty();
        if (!finish) {
            double cost = stop.instance.isMastered(owner)
                    ? MisariaMagicRaceConfig.VALUES.time.timeStopMasteredCostPerSecond.get()
                    : MisariaMagicRaceConfig.VALUES.time.timeStopCostPerSecond.get();
            // Per-tick charge is the per-second cost times radiusCostScale divided by 20: 40 per
            // second at double the default radius gives scale 4 and 8 per tick.
            cost *= radiusCostScale(stop.radius, MisariaMagicRaceConfig.VALUES.time.timeStopRadius.get()) / 20.0D;
            finish = stop.instance.getSkill() instanceof TimeMagics.TimeMagic magic
                    ? magic.isOutOfEnergy(owner, stop.instance, 0.0D, cost)
                    : EnergyHelper.isOutOfEnergy(owner, 0.0D, cost);
            // Damage lands where elapsed time is a multiple of 20: a stop started at tick 100 hits
            // on ticks 100, 120, 140 and so on whenever this runs on them.
            if (!finish && (now - stop.startedAt) % 20L == 0L) {
                double damage = MisariaMagicRaceConfig.VALUES.time.timeStopDamagePerSecond.get();
                if (damage > 0.0D) {
                    double radius = stop.radius;
                    // The box query is a cube around the center; the sphere test below trims its
                    // corners.
                    for (LivingEntity victim : owner.level().getEntitiesOfClass(
                            LivingEntity.class,
                            new AABB(stop.center, stop.center).inflate(radius),
                            entity -> entity != owner
                    )) {
                        Vec3 victimCenter = victim.getBoundingBox().getCenter();
                        if (TimeFieldRules.withinSphere(
                                victimCenter.x, victimCenter.y, victimCenter.z,
                                stop.center.x, stop.center.y, stop.center.z,
                                radius
                        ) && !MisariaAllyHelper.isProtected(owner, victim)) {
                            victim.hurt(((TimeMagics.TimeMagic) stop.instance.getSkill())
                                    .createSource(stop.instance, owner, TensuraDamageTypes.MAGIC_GENERIC, stop.mode), (float) damage);
                        }
                    }
                }
            }
        }
        if (finish) {
            finishStop(owner, now);
        }
    }

    /**
     * Removing the stop from STOPS first makes any later call return early. Frozen entities are
     * handed over or restored, the barrier circle discarded, the tag removed, the spell's cooldown
     * for the cast mode and the shared cooldown applied, and the owner gets fragility and a
     * regeneration penalty for the aftermath.
     */
    private static void finishStop(ServerPlayer owner, long now) {
        TimeStopState stopped = STOPS.remove(owner.getUUID());
        if (stopped == null) {
            return;
        }
        releaseFrozen(owner.getServer(), owner.getUUID());
        ServerLevel stoppedLevel = owner.getServer().getLevel(stopped.dimension);
        if (stoppedLevel != null) {
            NativeCircleVfx.discard(stoppedLevel, stopped.boundaryCircles);
        }
        int cooldown = stopped.instance.isMastered(owner)
                ? MisariaMagicRaceConfig.VALUES.time.timeStopMasteredCooldownSeconds.get()
                : MisariaMagicRaceConfig.VALUES.time.timeStopCooldownSeconds.get();
        SkillAPI.getSkillsFrom(owner).getSkill(stopped.instance.getSkill()).ifPresent(learned -> {
            learned.getOrCreateTag().remove(STOP_ACTIVE);
            learned.setCoolDown(cooldown, stopped.mode);
            learned.markDirty();
        });
        applySharedCooldown(owner, stopped.instance.isMastered(owner));
        var time = MisariaMagicRaceConfig.VALUES.time;
        // Aftermath length scales with the owner's race multiplier and is at least one tick: 5
        // seconds with a multiplier of 1.5 gives 150 ticks. The configured fragility level is
        // one-based, so level 1 becomes amplifier 0.
        int aftermathTicks = Math.max(1, (int) Math.round(time.timeStopAftermathSeconds.get() * 20.0D
                * DemonDragonRace.aftereffectMultiplier(owner)));
        owner.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), aftermathTicks,
                Math.max(0, time.timeStopAftermathFragilityLevel.get() - 1), false, true, true
        ), owner);
        // The expiry is only stored when the attribute exists. addOrUpdateTransientModifier keeps
        // a repeat stop from stacking a second copy of the modifier.
        AttributeInstance regen = owner.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (regen != null) {
            regen.addOrUpdateTransientModifier(new AttributeModifier(
                    AFTERMATH, time.timeStopAftermathRegenerationPenalty.get(),
                    AttributeModifier.Operation.ADD_VALUE
            ));
            AFTERMATH_EXPIRY.put(owner.getUUID(), now + aftermathTicks);
        }
    }

    private static void clearStopActiveTag(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(instance -> instance.getSkill() instanceof TimeMagics.TimeStop)
                .filter(instance -> instance.getOrCreateTag().getBoolean(STOP_ACTIVE))
                .forEach(instance -> {
                    instance.getOrCreateTag().remove(STOP_ACTIVE);
                    instance.markDirty();
                });
    }

    /**
     * An entity still inside another stop of the same dimension, whose owner does not protect it,
     * moves to the nearest such stop instead of being restored. The rest are restored and
     * collected, and removed only after the loop so the entry set is not shrunk while being
     * walked.
     */
    private static void releaseFrozen(MinecraftServer server, UUID stopOwner) {
        List<UUID> released = new ArrayList<>();
        for (Map.Entry<UUID, FrozenState> entry : FROZEN.entrySet()) {
            FrozenState state = entry.getValue();
            if (!state.stopOwner.equals(stopOwner)) {
                continue;
            }
            ServerLevel frozenLevel = server == null ? null : server.getLevel(state.dimension);
            Entity frozenEntity = frozenLevel == null ? null : frozenLevel.getEntity(entry.getKey());
            // Distances are taken from the frozen position, where the entity is pinned. When the
            // entity is not loaded, protection cannot be checked and that filter passes.
            TimeStopState replacement = STOPS.values().stream()
                    .filter(stop -> !stop.owner.equals(stopOwner))
                    .filter(stop -> stop.dimension.equals(state.dimension))
                    .filter(stop -> state.position.distanceToSqr(stop.center) <= stop.radius * stop.radius)
                    .filter(stop -> frozenEntity == null || !isProtectedFromStop(stop, frozenEntity, server))
                    .min(Comparator.comparingDouble(stop -> state.position.distanceToSqr(stop.center)))
                    .orElse(null);
            if (replacement != null) {
                // Hand the entity over to the nearest remaining stop, keeping its original physics state.
                FROZEN.put(entry.getKey(), new FrozenState(
                        replacement.owner, state.dimension, state.server, state.position,
                        state.oldVelocity, state.oldNoGravity, state.oldNoAi
                ));
                continue;
            }
            restoreFrozenEntity(entry.getKey(), state, server);
            released.add(entry.getKey());
        }
        released.forEach(FROZEN::remove);
    }

    /**
     * Living targets are judged directly and projectiles by their living shooter; anything else,
     * or a stop whose owner is offline, is not protected.
     */
    private static boolean isProtectedFromStop(TimeStopState stop, Entity target, MinecraftServer server) {
        if (server == null || target == null) {
            return false;
        }
        ServerPlayer owner = server.getPlayerList().getPlayer(stop.owner);
        if (owner == null) {
            return false;
        }
        LivingEntity relationshipSource = target instanceof LivingEntity living ? living
                : target instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity shooter
                ? shooter : null;
        return relationshipSource != null && MisariaAllyHelper.isProtected(owner, relationshipSource);
    }

    /**
     * Restores the gravity, velocity and AI flag saved when the entity was caught. The server
     * stored at freeze time is preferred over the caller's, and the entity is searched first in
     * its recorded dimension and then in every other level. hurtMarked makes the restored velocity
     * go out to clients.
     */
    private static void restoreFrozenEntity(UUID entityId, FrozenState state, MinecraftServer fallbackServer) {
        MinecraftServer server = state.server != null ? state.server : fallbackServer;
        if (server != null) {
            ServerLevel storedLevel = server.getLevel(state.dimension);
            Entity entity = storedLevel == null ? null : storedLevel.getEntity(entityId);
            if (entity == null) {
                for (ServerLevel candidate : server.getAllLevels()) {
                    if (candidate == storedLevel) {
                        continue;
                    }
                    entity = candidate.getEntity(entityId);
                    if (entity != null) {
                        break;
                    }
                }
            }
            if (entity != null) {
                entity.setNoGravity(state.oldNoGravity);
                entity.setDeltaMovement(state.oldVelocity);
                if (entity instanceof Mob mob && state.oldNoAi != null) {
                    mob.setNoAi(state.oldNoAi);
                }
                entity.hurtMarked = true;
            }
        }
    }

    /**
     * Removes the regeneration penalty once game time reaches the stored expiry and drops the
     * expiry.
     */
    private static void tickAftermath(ServerPlayer player, long now) {
        Long expiry = AFTERMATH_EXPIRY.get(player.getUUID());
        if (expiry == null || now < expiry) {
            return;
        }
        AttributeInstance regen = player.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (regen != null) {
            regen.removeModifier(AFTERMATH);
        }
        AFTERMATH_EXPIRY.remove(player.getUUID());
    }

    /**
     * A history flagged as overflowed is wiped first and starts over. Entities come from a cube
     * sized by the maximum reverse radius, so any radius chosen later is covered; the caster is
     * added separately because the query excludes it. Too many entities flags overflow and skips
     * the frame. The deque keeps at most min(rewindMaximumFramesPerCaster, maxSeconds * 5 + 1)
     * frames: 10 seconds allows 51 frames, 50 four-tick gaps spanning 200 ticks.
     */
    private static void captureFrame(ServerPlayer caster, History history, long now) {
        if (history.overflow) {
            history.resetAfterOverflow();
        }
        int cap = MisariaMagicRaceConfig.VALUES.time.rewindMaximumEntitiesPerFrame.get();
        double radius = MisariaMagicRaceConfig.VALUES.time.timeReverseMaximumRadius.get();
        List<Entity> entities = caster.level().getEntities(
                caster,
                new AABB(caster.position(), caster.position()).inflate(radius),
                Entity::isAlive
        );
        if (entities.size() > cap) {
            history.overflow = true;
            return;
        }
        Map<UUID, EntitySnapshot> snapshots = new HashMap<>();
        snapshots.put(caster.getUUID(), EntitySnapshot.capture(caster));
        for (Entity entity : entities) {
            snapshots.put(entity.getUUID(), EntitySnapshot.capture(entity));
        }
        Frame frame = new Frame(now, caster.level().dimension(), caster.position(), snapshots);
        history.frames.addLast(frame);
        int frameCap = Math.min(MisariaMagicRaceConfig.VALUES.time.rewindMaximumFramesPerCaster.get(),
                MisariaMagicRaceConfig.VALUES.time.timeReverseMaximumSeconds.get() * 5 + 1);
        while (history.frames.size() > frameCap) {
            history.frames.removeFirst();
        }
        // Journals older than the oldest kept frame are dropped, then the size estimate is rebuilt
        // from what remains.
        history.pruneJournalsBeforeEarliestFrame();
        history.recomputeEstimatedBytes();
        // Exceeding the byte budget only flags overflow; the wipe happens on the next capture, and
        // until then journaling and rewinding both refuse this history.
        if (history.estimatedBytes > MisariaMagicRaceConfig.VALUES.time.rewindMaximumEstimatedBytesPerCaster.get()) {
            history.overflow = true;
        }
    }

    /**
     * Journals a block's previous state into every history whose center lies within the maximum
     * reverse radius in the same dimension; changes that come with block-entity data are not
     * recorded. A history at the block-event cap is flagged as overflowed instead, and one whose
     * estimate passes the byte budget after adding is flagged too; other histories in range still
     * record.
     */
    public static void recordBlockChange(ServerLevel level, BlockPos pos, BlockState oldState, CompoundTag oldBlockEntityTag) {
        if (oldBlockEntityTag != null) {
            return;
        }
        long now = level.getGameTime();
        int cap = MisariaMagicRaceConfig.VALUES.time.rewindMaximumBlockEventsPerCaster.get();
        double radius = MisariaMagicRaceConfig.VALUES.time.timeReverseMaximumRadius.get();
        Vec3 center = Vec3.atCenterOf(pos);
        for (History history : HISTORIES.values()) {
            if (history.overflow || history.dimension == null || !history.dimension.equals(level.dimension())
                    || history.center.distanceToSqr(center) > radius * radius) {
                continue;
            }
            if (history.blocks.size() >= cap) {
                history.overflow = true;
                continue;
            }
            CompoundTag copied = oldBlockEntityTag == null ? null : oldBlockEntityTag.copy();
            BlockChange change = new BlockChange(now, pos.immutable(), oldState, copied);
            history.blocks.add(change);
            history.estimatedBytes = saturatingAdd(history.estimatedBytes, change.estimatedBytes());
            if (history.estimatedBytes > MisariaMagicRaceConfig.VALUES.time.rewindMaximumEstimatedBytesPerCaster.get()) {
                history.overflow = true;
            }
        }
    }

    /**
     * Item and trade lists are stripped from the saved data, so a restored entity returns without
     * them. Each history in range gets its own copy of the tag and adds its size estimate; nothing
     * is stored when save reports failure.
     */
    public static void recordNonPlayerDeath(LivingEntity victim) {
        if (victim instanceof Player || !(victim.level() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        CompoundTag tag = new CompoundTag();
        if (!victim.save(tag)) {
            return;
        }
        for (String key : List.of("Inventory", "Items", "HandItems", "ArmorItems", "HandDropChances", "ArmorDropChances", "Offers")) {
            tag.remove(key);
        }
        double radius = MisariaMagicRaceConfig.VALUES.time.timeReverseMaximumRadius.get();
        for (History history : HISTORIES.values()) {
            if (history.overflow || history.dimension == null || !history.dimension.equals(level.dimension())
                    || history.center.distanceToSqr(victim.position()) > radius * radius) {
                continue;
            }
            DeathRecord death = new DeathRecord(now, victim.getUUID(), tag.copy());
            history.deaths.add(death);
            history.estimatedBytes = saturatingAdd(history.estimatedBytes, death.estimatedBytes());
            if (history.estimatedBytes > MisariaMagicRaceConfig.VALUES.time.rewindMaximumEstimatedBytesPerCaster.get()) {
                history.overflow = true;
            }
        }
    }

    /**
     * Rewinds to the newest frame at least seconds old. canRewind has just confirmed such a frame
     * exists in this dimension for the same target time, so target is non-null. Within the
     * selected radius, loose items, falling blocks and orbs missing from that frame are discarded
     * and later block changes undone; every recorded snapshot, the caster's included, is
     * reapplied, killed entities are respawned, and the history is then wiped.
     */
    public static boolean rewind(LivingEntity caster, int seconds) {
        if (!(caster instanceof ServerPlayer player) || !canRewind(player, seconds, true)) {
            return false;
        }
        History history = HISTORIES.get(player.getUUID());
        long targetTime = player.level().getGameTime() - seconds * 20L;
        Frame target = history.frames.stream().filter(frame -> frame.time <= targetTime
                        && frame.dimension.equals(player.level().dimension())).max(Comparator.comparingLong(Frame::time))
                .orElse(null);
        ServerLevel level = player.serverLevel();
        double radius = selectedRadius(player, TIME_REVERSE_KIND);

        // Discard dropped items, falling blocks and experience orbs that are not in the target frame.
        Set<UUID> targetIds = new HashSet<>(target.entities.keySet());
        AABB area = new AABB(target.center, target.center).inflate(radius);
        for (Entity entity : level.getEntities(player, area,
                e -> e instanceof ItemEntity || e instanceof FallingBlockEntity || e instanceof ExperienceOrb)) {
            if (!targetIds.contains(entity.getUUID())) {
                entity.discard();
            }
        }
        // Newest change first: if stone became dirt at tick 110 and dirt became air at 120,
        // undoing 120 then 110 leaves stone, the state before the target frame.
        List<BlockChange> orderedChanges = history.blocks.stream()
                .filter(change -> change.time > target.time)
                .filter(change -> Vec3.atCenterOf(change.pos).distanceToSqr(target.center) <= radius * radius)
                .sorted(Comparator.comparingLong(BlockChange::time).reversed())
                .toList();
        for (BlockChange change : orderedChanges) {
            if (!level.isLoaded(change.pos)) {
                continue;
            }
            restoreTerrain(player, change.pos, change.oldState);
        }
        for (EntitySnapshot snapshot : target.entities.values()) {
            Entity entity = level.getEntity(snapshot.uuid);
            if (entity != null && entity.isAlive()) {
                snapshot.apply(entity);
            }
        }
        // A death is undone only if it happened after the target frame, the entity is absent now,
        // and it was alive in that frame, which supplies position and health. Health is kept above
        // zero and DeathTime is dropped from the copy before loading.
        for (DeathRecord death : history.deaths) {
            if (death.time <= target.time || level.getEntity(death.uuid) != null) {
                continue;
            }
            EntitySnapshot snapshot = target.entities.get(death.uuid);
            if (snapshot == null || !level.isLoaded(BlockPos.containing(snapshot.position))) {
                continue;
            }
            CompoundTag data = death.data.copy();
            data.remove("DeathTime");
            if (snapshot.health != null) {
                data.putFloat("Health", Math.max(0.01F, snapshot.health));
            }
            Entity restored = EntityType.loadEntityRecursive(data, level, entity -> entity);
            if (restored != null) {
                snapshot.apply(restored);
                level.addFreshEntity(restored);
            }
        }
        history.resetAfterRewind();
        player.displayClientMessage(
                Component.translatable("misaria.magic.time_reverse.success", seconds).withStyle(ChatFormatting.LIGHT_PURPLE),
                true
        );
        return true;
    }

    /**
     * Returns whether to keep channelling. A missing, overflowed or empty history fails only on
     * the first channel tick, with recovery cooldowns. The session is created once and fixes
     * anchor, radius and timelineStart, the newest frame's time. Each tick the caster is pinned,
     * TimeRewindMath gives the target depth, and world ticks are paid one by one up to it; running
     * out of energy ends the rewind. The newest frame at or before timelineStart minus the depth
     * is applied around the anchor, leaving the caster alone.
     */
    public static boolean tickRewindChannel(ServerPlayer player, ManasSkillInstance instance, int mode, int channelTicks) {
        if (!MisariaMagicRaceConfig.VALUES.time.enableTimeReverse.get()) {
            return false;
        }
        History history = HISTORIES.get(player.getUUID());
        if (history == null || history.overflow || history.frames.isEmpty()) {
            if (channelTicks == 1) {
                fail(player, history != null && history.overflow
                        ? "misaria.magic.time_reverse.safety_abort" : "misaria.magic.time_reverse.no_history");
                applyRewindRecovery(player, instance, mode, false);
            }
            return false;
        }

        // The session keeps instance.copy() for the recovery step in finishRewind.
        RewindSession session = REWINDS.computeIfAbsent(player.getUUID(), ignored -> new RewindSession(
                player.level().getGameTime(),
                player.level().dimension(),
                player.position(),
                history.frames.peekLast().time,
                instance.copy(),
                mode,
                selectedRadius(player, TIME_REVERSE_KIND)
        ));
        if (!session.dimension.equals(player.level().dimension())) {
            finishRewind(player, false);
            return false;
        }
        player.teleportTo(session.anchor.x, session.anchor.y, session.anchor.z);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;

        int maximumTicks = MisariaMagicRaceConfig.VALUES.time.timeReverseMaximumSeconds.get() * 20;
        int desiredTicks = TimeRewindMath.worldTicksForChannel(
                channelTicks, instance.isMastered(player), maximumTicks
        );
        // Paying stops at a whole-second boundary with no frame behind it: with timelineStart
        // 1000, paying tick 40 targets 960, and if no frame at or before 960 exists the method
        // returns true with 39 paid and nothing applied this tick.
        while (session.paidWorldTicks < desiredTicks) {
            int next = session.paidWorldTicks + 1;
            long nextTarget = session.timelineStart - next;
            if (next % 20 == 0 && !hasFrameAt(history, nextTarget, player.level().dimension())) {
                // Stop paying once the history has no frame for the next full second.
                displayRewindHud(player, session, channelTicks % 2 == 0);
                return true;
            }
            double cost = instance.isMastered(player)
                    ? MisariaMagicRaceConfig.VALUES.time.timeReverseMasteredCostPerSecond.get()
                    : MisariaMagicRaceConfig.VALUES.time.timeReverseCostPerSecond.get();
            // Same per-tick cost rule as the stop, scaled by the radius fixed at session start.
            cost *= radiusCostScale(session.radius, MisariaMagicRaceConfig.VALUES.time.timeReverseRadius.get()) / 20.0D;
            if (instance.getSkill() instanceof TimeMagics.TimeMagic magic
                    && magic.isOutOfEnergy(player, instance, 0.0D, cost)) {
                finishRewind(player, true);
                return false;
            }
            session.paidWorldTicks = next;
        }

        // Reached only once paid ticks have caught up with the desired depth, so the applied frame
        // never goes past what was paid for.
        long targetTime = session.timelineStart - desiredTicks;
        Frame target = frameAt(history, targetTime, player.level().dimension());
        if (target == null) {
            // No frame for the paid time yet; nothing is applied this tick.
            displayRewindHud(player, session, channelTicks % 2 == 0);
            return true;
        }
        // The caster is excluded because the session pins it at the anchor; appliedTicks records
        // the depth actually shown.
        applyFrame(player, history, target, false, session.radius, session.anchor);
        session.appliedTicks = desiredTicks;
        displayRewindHud(player, session, channelTicks == 1 || channelTicks % 2 == 0);
        return true;
    }

    /**
     * Depth in ticks the running rewind has applied, 0 when none is running.
     */
    public static int activeRewindTicks(Player player) {
        RewindSession session = REWINDS.get(player.getUUID());
        return session == null ? 0 : session.appliedTicks;
    }

    /**
     * Returns the ticks applied. The preview is cleared; history is wiped only when something was
     * applied, so a channel that never reached a frame leaves it usable. Recovery cooldowns follow
     * when TimeRewindMath.requiresCooldown(true) says so, with a mastery point only for an applied
     * rewind, and sound and message also need a non-zero depth. appliedTicks / 20 gives seconds,
     * so 70 ticks shows 3.5.
     */
    public static int finishRewind(ServerPlayer player, boolean feedback) {
        RewindSession session = REWINDS.remove(player.getUUID());
        if (session == null) {
            return 0;
        }
        clearCastingBoundary(player);
        History history = HISTORIES.get(player.getUUID());
        if (history != null && session.appliedTicks > 0) {
            history.resetAfterRewind();
        }
        if (TimeRewindMath.requiresCooldown(true)) {
            applyRewindRecovery(
                    player, session.instance, session.mode, session.appliedTicks > 0
            );
        }
        if (session.appliedTicks > 0) {
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    TensuraSoundEvents.CAST_SPACE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 0.7F);
        }
        if (feedback && session.appliedTicks > 0) {
            player.displayClientMessage(Component.translatable(
                            "misaria.magic.time_reverse.success", session.appliedTicks / 20.0D)
                    .withStyle(ChatFormatting.GREEN), true);
        }
        return session.appliedTicks;
    }

    /**
     * Looks up the currently learned skill of the snapshot's type, so cooldown and mastery point
     * land on the live instance. The spell's own cooldown uses the live mastery state; the shared
     * cooldown uses the snapshot's.
     */
    private static void applyRewindRecovery(
            ServerPlayer player, ManasSkillInstance snapshot, int mode, boolean awardMastery
    ) {
        SkillAPI.getSkillsFrom(player).getSkill(snapshot.getSkill()).ifPresent(learned -> {
            if (awardMastery) {
                learned.addMasteryPoint(player);
            }
            int cooldown = learned.isMastered(player)
                    ? MisariaMagicRaceConfig.VALUES.time.timeReverseMasteredCooldownSeconds.get()
                    : MisariaMagicRaceConfig.VALUES.time.timeReverseCooldownSeconds.get();
            learned.setCoolDown(cooldown, mode);
            learned.markDirty();
        });
        applySharedCooldown(player, snapshot.isMastered(player));
    }

    /**
     * Action-bar readout of applied seconds against the configured maximum, e.g. 3.5 / 10.0s.
     * Callers pass update false on odd channel ticks, so it is sent every other tick.
     */
    private static void displayRewindHud(ServerPlayer player, RewindSession session, boolean update) {
        if (!update) {
            return;
        }
        double seconds = session.appliedTicks / 20.0D;
        double maximum = MisariaMagicRaceConfig.VALUES.time.timeReverseMaximumSeconds.get();
        player.displayClientMessage(
                Component.literal(String.format(Locale.ROOT, "Time Reverse: %.1f / %.1fs", seconds, maximum))
                        .withStyle(ChatFormatting.GREEN), true
        );
    }

    private static boolean hasFrameAt(History history, long targetTime, ResourceKey<Level> dimension) {
        return frameAt(history, targetTime, dimension) != null;
    }

    /**
     * Newest frame at or before targetTime in the given dimension, or null; a linear scan over a
     * deque whose size captureFrame caps.
     */
    private static Frame frameAt(History history, long targetTime, ResourceKey<Level> dimension) {
        return history.frames.stream()
                .filter(frame -> frame.time <= targetTime && frame.dimension.equals(dimension))
                .max(Comparator.comparingLong(Frame::time))
                .orElse(null);
    }

    /**
     * Block restores go through TerrainProtection with the player's learned Time Reverse instance,
     * or null when it is not learned.
     */
    private static void restoreTerrain(ServerPlayer player, BlockPos pos, BlockState state) {
        ManasSkillInstance skill = SkillAPI.getSkillsFrom(player)
                .getSkill(MisariaMagics.TIME_REVERSE.get())
                .orElse(null);
        TerrainProtection.restore(player.serverLevel(), pos, state, skill, player);
    }

    /**
     * Like rewind, but the drop sweep, block undo, snapshots and respawns are all limited to the
     * sphere around effectCenter, and the caster's own snapshot is skipped unless includeCaster is
     * set.
     */
    private static void applyFrame(
            ServerPlayer player, History history, Frame target, boolean includeCaster,
            double radius, Vec3 effectCenter
    ) {
        ServerLevel level = player.serverLevel();
        Set<UUID> targetIds = new HashSet<>(target.entities.keySet());
        AABB area = new AABB(effectCenter, effectCenter).inflate(radius);
        for (Entity entity : level.getEntities(player, area,
                e -> e instanceof ItemEntity || e instanceof FallingBlockEntity || e instanceof ExperienceOrb)) {
            if (!targetIds.contains(entity.getUUID())) {
                entity.discard();
            }
        }
        // Only changes newer than the frame and centered inside the sphere are undone, in the same
        // newest-first order as rewind.
        List<BlockChange> orderedChanges = history.blocks.stream()
                .filter(change -> change.time > target.time)
                .filter(change -> Vec3.atCenterOf(change.pos).distanceToSqr(effectCenter) <= radius * radius)
                .sorted(Comparator.comparingLong(BlockChange::time).reversed())
                .toList();
        for (BlockChange change : orderedChanges) {
            if (!level.isLoaded(change.pos)) {
                continue;
            }
            restoreTerrain(player, change.pos, change.oldState);
        }
        // The test uses the recorded position: an entity that was outside the sphere at frame time
        // is not moved even if it is inside now.
        for (EntitySnapshot snapshot : target.entities.values()) {
            if ((!includeCaster && snapshot.uuid.equals(player.getUUID()))
                    || snapshot.position.distanceToSqr(effectCenter) > radius * radius) {
                continue;
            }
            Entity entity = level.getEntity(snapshot.uuid);
            if (entity != null && entity.isAlive()) {
                snapshot.apply(entity);
            }
        }
        for (DeathRecord death : history.deaths) {
            if (death.time <= target.time || level.getEntity(death.uuid) != null) {
                continue;
            }
            EntitySnapshot snapshot = target.entities.get(death.uuid);
            // Respawns are limited the same way, by where the entity stood in the frame.
            if (snapshot == null || snapshot.position.distanceToSqr(effectCenter) > radius * radius) {
                continue;
            }
            if (!level.isLoaded(BlockPos.containing(snapshot.position))) {
                continue;
            }
            CompoundTag data = death.data.copy();
            data.remove("DeathTime");
            if (snapshot.health != null) {
                data.putFloat("Health", Math.max(0.01F, snapshot.health));
            }
            Entity restored = EntityType.loadEntityRecursive(data, level, entity -> entity);
            if (restored != null) {
                snapshot.apply(restored);
                level.addFreshEntity(restored);
            }
        }
    }

    /**
     * Public check before a one-shot rewind; failures are always reported to the player.
     */
    public static boolean canRewind(LivingEntity caster, int seconds) {
        return caster instanceof ServerPlayer player && canRewind(player, seconds, true);
    }

    /**
     * Fails when there is no history or it is overflowed, both shown as a safety abort, or when no
     * frame in the current dimension is at least seconds old. seconds * 20L is computed as long,
     * so large values cannot overflow int.
     */
    private static boolean canRewind(ServerPlayer player, int seconds, boolean feedback) {
        History history = HISTORIES.get(player.getUUID());
        if (history == null || history.overflow) {
            if (feedback) {
                fail(player, "misaria.magic.time_reverse.safety_abort");
            }
            return false;
        }
        long targetTime = player.level().getGameTime() - seconds * 20L;
        boolean available = history.frames.stream().anyMatch(frame -> frame.time <= targetTime
                && frame.dimension.equals(player.level().dimension()));
        if (!available) {
            if (feedback) {
                fail(player, "misaria.magic.time_reverse.no_history");
            }
            return false;
        }
        return true;
    }

    /**
     * Shows a red action-bar message and always returns false.
     */
    private static boolean fail(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        return false;
    }

    /**
     * A running rewind and stop are finished first so their cooldowns and cleanups run; then
     * entities the player still holds are released, the preview and tags cleared, the aftermath
     * modifier removed at once, and the caster-keyed entries dropped.
     */
    public static void clearPlayer(ServerPlayer player) {
        UUID id = player.getUUID();
        if (REWINDS.containsKey(id)) {
            finishRewind(player, false);
        }
        if (STOPS.containsKey(id)) {
            finishStop(player, player.level().getGameTime());
        }
        releaseFrozen(player.getServer(), id);
        clearCastingBoundary(player);
        clearStopActiveTag(player);
        AttributeInstance regen = player.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (regen != null) {
            regen.removeModifier(AFTERMATH);
        }
        DIVINATION.remove(id);
        AFTERMATH_EXPIRY.remove(id);
        HISTORIES.remove(id);
        REWINDS.remove(id);
        STOP_TAG_AUDITED.remove(id);
    }

    /**
     * Circles are discarded through the last seen server; with none known they are left, and
     * frozen entities are restored only if their own record kept a server. Every channel and the
     * audit set are then emptied.
     */
    public static void clearAll() {
        MinecraftServer server = activeServer;
        if (server != null) {
            for (TimeStopState stop : STOPS.values()) {
                ServerLevel level = server.getLevel(stop.dimension);
                if (level != null) {
                    NativeCircleVfx.discard(level, stop.boundaryCircles);
                }
            }
            for (CastingBoundary boundary : CASTING_BOUNDARIES.values()) {
                ServerLevel level = server.getLevel(boundary.dimension);
                if (level != null) {
                    NativeCircleVfx.discard(level, boundary.circles);
                }
            }
        }
        for (Map.Entry<UUID, FrozenState> entry : FROZEN.entrySet()) {
            restoreFrozenEntity(entry.getKey(), entry.getValue(), server);
        }
        DIVINATION.clear();
        STOPS.clear();
        FROZEN.clear();
        AFTERMATH_EXPIRY.clear();
        HISTORIES.clear();
        REWINDS.clear();
        CASTING_BOUNDARIES.clear();
        RADIUS_CASTS.clear();
        STOP_TAG_AUDITED.clear();
        activeServer = null;
    }

    /**
     * Sticks at Long.MAX_VALUE instead of wrapping when a positive right side would overflow; the
     * byte estimates only ever add non-negative amounts.
     */
    private static long saturatingAdd(long left, long right) {
        return right > 0L && left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Per-caster rewind record: frames oldest first plus journals of block changes and deaths.
     * center and dimension follow the caster each tick and decide which world events are
     * journaled. overflow blocks journaling and rewinding until the next capture wipes everything.
     */
    private static final class History {
        private final UUID owner;
        private final Deque<Frame> frames = new ArrayDeque<>();
        private final List<BlockChange> blocks = new ArrayList<>();
        private final List<DeathRecord> deaths = new ArrayList<>();
        private ResourceKey<Level> dimension;
        private Vec3 center = Vec3.ZERO;
        private long estimatedBytes;
        private boolean overflow;

        private History(UUID owner) {
            this.owner = owner;
        }

        /**
         * A rewind only undoes events after its target frame, so journal entries older than the
         * earliest frame are never used; with no frames both journals are emptied.
         */
        private void pruneJournalsBeforeEarliestFrame() {
            Frame earliest = frames.peekFirst();
            if (earliest == null) {
                blocks.clear();
                deaths.clear();
                return;
            }
            long earliestTime = earliest.time;
            blocks.removeIf(change -> change.time < earliestTime);
            deaths.removeIf(death -> death.time < earliestTime);
        }

        /**
         * Rebuilds the estimate after frames are trimmed, replacing the running total that
         * recordBlockChange and recordNonPlayerDeath add to between captures.
         */
        private void recomputeEstimatedBytes() {
            long total = 0L;
            for (Frame frame : frames) {
                total = saturatingAdd(total, frame.estimatedBytes());
            }
            for (BlockChange change : blocks) {
                total = saturatingAdd(total, change.estimatedBytes());
            }
            for (DeathRecord death : deaths) {
                total = saturatingAdd(total, death.estimatedBytes());
            }
            estimatedBytes = total;
        }

        private void resetAfterOverflow() {
            resetAfterRewind();
        }

        /**
         * Empties frames and journals and clears overflow; center and dimension stay, so
         * journaling in range resumes at once.
         */
        private void resetAfterRewind() {
            frames.clear();
            blocks.clear();
            deaths.clear();
            estimatedBytes = 0L;
            overflow = false;
        }
    }

    /**
     * Surroundings at one game time. The estimate is 96 bytes plus each snapshot's, so three
     * snapshots without effects come to 96 + 3 * 112 = 432.
     */
    private record Frame(long time, ResourceKey<Level> dimension, Vec3 center, Map<UUID, EntitySnapshot> entities) {
        private long estimatedBytes() {
            long total = 96L;
            for (EntitySnapshot snapshot : entities.values()) {
                total = saturatingAdd(total, snapshot.estimatedBytes());
            }
            return total;
        }
    }

    /**
     * Position, motion, rotation and, for living entities, health and effects at capture time;
     * capture and apply each build new MobEffectInstance copies, so the stored list is never
     * handed to an entity.
     */
    private record EntitySnapshot(
            UUID uuid, Vec3 position, Vec3 velocity, float yRot, float xRot,
            Float health, List<MobEffectInstance> effects
    ) {
        private static EntitySnapshot capture(Entity entity) {
            Float health = entity instanceof LivingEntity living ? living.getHealth() : null;
            List<MobEffectInstance> effects = entity instanceof LivingEntity living
                    ? living.getActiveEffects().stream().map(MobEffectInstance::new).toList()
                    : List.of();
            return new EntitySnapshot(
                    entity.getUUID(), entity.position(), entity.getDeltaMovement(),
                    entity.getYRot(), entity.getXRot(), health, effects
            );
        }

        /**
         * Skipped when the recorded position is not loaded. Health is capped at the entity's
         * current maximum and all current effects are replaced by the recorded ones; non-living
         * entities only get position, motion and rotation back. hurtMarked sends the new motion to
         * clients.
         */
        private void apply(Entity entity) {
            if (!entity.level().isLoaded(BlockPos.containing(position))) {
                return;
            }
            entity.teleportTo(position.x, position.y, position.z);
            entity.setDeltaMovement(velocity);
            entity.setYRot(yRot);
            entity.setXRot(xRot);
            entity.hurtMarked = true;
            if (entity instanceof LivingEntity living && health != null) {
                living.setHealth(Math.min(health, living.getMaxHealth()));
                living.removeAllEffects();
                for (MobEffectInstance effect : effects) {
                    living.addEffect(new MobEffectInstance(effect));
                }
            }
        }

        /**
         * 112 bytes per snapshot plus 64 per effect; two effects give 240.
         */
        private long estimatedBytes() {
            return 112L + effects.size() * 64L;
        }
    }

    private record BlockChange(long time, BlockPos pos, BlockState oldState, CompoundTag oldBlockEntityTag) {
        /**
         * 128 bytes plus two per character of the block-entity tag's text form when one is
         * present.
         */
        private long estimatedBytes() {
            return 128L + (oldBlockEntityTag == null ? 0L : oldBlockEntityTag.toString().length() * 2L);
        }
    }

    private record DeathRecord(long time, UUID uuid, CompoundTag data) {
        /**
         * 256 bytes plus two per character of the saved tag's text; a 500-character tag counts as
         * 1256.
         */
        private long estimatedBytes() {
            return 256L + data.toString().length() * 2L;
        }
    }

    /**
     * A running stop: where and when it started, its hard end tick, radius, the skill instance and
     * mode charged and cooled down, and the barrier circle ids to discard.
     */
    private record TimeStopState(
            UUID owner, ResourceKey<Level> dimension, Vec3 center, long startedAt,
            long maximumEnd, double radius, ManasSkillInstance instance, int mode,
            List<UUID> boundaryCircles
    ) {
    }

    /**
     * Preview circle ids with the kind and dimension they were made for; a change in either makes
     * updateCastingBoundary rebuild them.
     */
    private record CastingBoundary(int kind, ResourceKey<Level> dimension, List<UUID> circles) {
    }

    /**
     * Identity fields fix which skill, kind, mode and dimension requests must match; lastSequence
     * and lastSeenAt change on accepted requests and refreshes.
     */
    private static final class RadiusCastSession {
        final ResourceLocation magicId;
        final int kind;
        final int mode;
        final long nonce;
        final ResourceKey<Level> dimension;
        int lastSequence;
        long lastSeenAt;

        RadiusCastSession(
                ResourceLocation magicId, int kind, int mode, long nonce,
                ResourceKey<Level> dimension, long lastSeenAt
        ) {
            this.magicId = magicId;
            this.kind = kind;
            this.mode = mode;
            this.nonce = nonce;
            this.dimension = dimension;
            this.lastSeenAt = lastSeenAt;
        }
    }

    /**
     * Physics saved when an entity was caught, plus which stop holds it. oldNoAi is null for
     * non-mobs, so restoring leaves their AI flag alone.
     */
    private record FrozenState(
            UUID stopOwner, ResourceKey<Level> dimension, MinecraftServer server, Vec3 position,
            Vec3 oldVelocity, boolean oldNoGravity, Boolean oldNoAi
    ) {}

    /**
     * anchor and radius are fixed at start; timelineStart is the newest frame time that depths are
     * measured back from. paidWorldTicks counts ticks charged so far, and appliedTicks the depth
     * of the last applied frame, which can lag behind.
     */
    private static final class RewindSession {
        final long startedAt;
        final ResourceKey<Level> dimension;
        final Vec3 anchor;
        final long timelineStart;
        final ManasSkillInstance instance;
        final int mode;
        final double radius;
        int paidWorldTicks;
        int appliedTicks;

        RewindSession(
                long startedAt, ResourceKey<Level> dimension, Vec3 anchor,
                long timelineStart, ManasSkillInstance instance, int mode, double radius
        ) {
            this.startedAt = startedAt;
            this.dimension = dimension;
            this.anchor = anchor;
            this.timelineStart = timelineStart;
            this.instance = instance;
            this.mode = mode;
            this.radius = radius;
        }
    }
}
