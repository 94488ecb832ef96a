/*
 * Server-side runtime for three time magics: a divination window that can dodge hits, a time stop
 * that freezes nearby entities around its caster, and a time reverse that replays recorded
 * history. All live state sits in per-UUID channels from AbilitySessionRegistry. activateTimeStop
 * opens a stop, tickEntity pins entities inside the nearest stop, and tickPlayer pays upkeep, ends
 * aftermath penalties and captures history frames every fourth tick. recordBlockChange and
 * recordNonPlayerDeath feed the journals that rewind and tickRewindChannel later undo, and
 * finishRewind settles the cost. clearPlayer and clearAll tear the state down and restore frozen
 * entities.
 */
package com.misaria.magic;

import com.misaria.config.MisariaMagicRaceConfig;
import com.misaria.race.DemonDragonRace;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.util.AbilitySessionRegistry;
import com.misaria.util.EpQueries;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Has only static members, and the private constructor below keeps it from being instantiated, so
 * every caller shares the same channels.
 */
public final class TimeMagicRuntime {
    /**
     * The radius setters accept only these two kind values and ignore any other. Methods that
     * branch on kind treat anything other than TIME_STOP_KIND as the reverse kind.
     */
    public static final int TIME_STOP_KIND = 0;
    public static final int TIME_REVERSE_KIND = 1;
    /**
     * Keys in the player's persistent data that remember the last chosen radius for each kind.
     * selectedRadius falls back to them only when no matching skill carries SYNCED_RADIUS.
     */
    private static final String STOP_RADIUS = "MisariaTimeStopRadius";
    private static final String REVERSE_RADIUS = "MisariaTimeReverseRadius";
    /**
     * Skill-tag copy of the chosen radius. setSelectedRadius writes it onto every learned matching
     * skill, and selectedRadius reads it first on either side.
     */
    private static final String SYNCED_RADIUS = "MisariaSelectedTimeRadius";
    /**
     * Boolean skill-tag flag set while a stop runs. The client-side branch of hasActiveTimeStop
     * reads it, because STOPS entries are only ever created for server players.
     */
    private static final String STOP_ACTIVE = "MisariaTimeStopActive";
    /**
     * Fixed id of the transient regeneration-penalty modifier. Reusing one id means a second stop
     * replaces the modifier instead of stacking it, and removeModifier can find it again.
     */
    private static final ResourceLocation AFTERMATH = ResourceLocation.fromNamespaceAndPath("misaria", "time_stop_aftermath");
    /**
     * Stores the absolute game time at which the divination window ends, keyed by caster UUID.
     */
    private static final AbilitySessionRegistry.Channel<Long> DIVINATION = channel("time/divination");
    private static final AbilitySessionRegistry.Channel<TimeStopState> STOPS = channel("time/stop");
    /**
     * Keyed by the frozen entity's UUID, not by the owner of the stop that froze it.
     */
    private static final AbilitySessionRegistry.Channel<FrozenState> FROZEN = channel("time/frozen");
    private static final AbilitySessionRegistry.Channel<Long> AFTERMATH_EXPIRY = channel("time/aftermath");
    private static final AbilitySessionRegistry.Channel<History> HISTORIES = channel("time/history");
    private static final AbilitySessionRegistry.Channel<RewindSession> REWINDS = channel("time/rewind");
    private static final AbilitySessionRegistry.Channel<CastingBoundary> CASTING_BOUNDARIES = channel("time/casting_boundary");
    /**
     * Players whose stale STOP_ACTIVE flags were already cleared while they had no stop. This
     * limits the skill scan to once per player, until clearPlayer or clearAll forgets them.
     */
    private static final Set<UUID> STOP_TAG_AUDITED = ConcurrentHashMap.newKeySet();
    private static final AtomicBoolean GUARDS_INSTALLED = new AtomicBoolean();
    /**
     * Last server seen by a cast or a tick. clearAll has no player to ask, so it uses this to
     * resolve dimensions when discarding circles.
     */
    private static volatile MinecraftServer activeServer;

    private TimeMagicRuntime() {}

    private static <T> AbilitySessionRegistry.Channel<T> channel(String path) {
        return AbilitySessionRegistry.channel(ResourceLocation.fromNamespaceAndPath("misaria", path));
    }

    /**
     * Registers two skill-event listeners that veto activation and toggling for any frozen owner.
     */
    public static void installSkillGuards() {
        // compareAndSet lets only the first call register the listeners, so later calls cannot add
        // duplicates.
        if (!GUARDS_INSTALLED.compareAndSet(false, true)) return;
        // Frozen entities can neither activate nor toggle skills.
        SkillEvents.ACTIVATE_SKILL.register((SkillEvents.SkillActivationEvent) (changed, owner, key, mode) -> isFrozen(owner) ? EventResult.interruptFalse() : EventResult.pass());
        SkillEvents.TOGGLE_SKILL.register((SkillEvents.SkillToggleEvent) (changed, owner) -> isFrozen(owner) ? EventResult.interruptFalse() : EventResult.pass());
    }

    /**
     * Client-side calls are ignored. Example: a cast at tick 1000 with duration 200 stores 1200,
     * and dodges are possible until the game time reaches 1200.
     */
    public static void activateDivination(LivingEntity caster, int duration) {
        if (!caster.level().isClientSide) DIVINATION.put(caster.getUUID(), caster.level().getGameTime() + duration);
    }

    /**
     * Returns whether this hit is dodged. An expired window is removed lazily here, on the first
     * hit after it ends, and then reports false.
     */
    public static boolean tryDivinationDodge(LivingEntity target, DamageSource source) {
        Long expiry = DIVINATION.get(target.getUUID());
        if (expiry == null) return false;
        if (target.level().getGameTime() >= expiry) {
            DIVINATION.remove(target.getUUID());
            return false;
        }
        // The floor of 1.0 keeps both thresholds positive when the target reports no EP. An
        // attacker that is not a living entity is rated equal to the target.
        double maximum = Math.max(1.0, EpQueries.maximum(target));
        double attacker = source.getEntity() instanceof LivingEntity living ? EpQueries.maximum(living) : maximum;
        MisariaMagicRaceConfig.Time settings = MisariaMagicRaceConfig.VALUES.time;
        // Picks the chance by comparing the attacker's maximum EP with multiples of the target's.
        // Example with thresholds 0.5 and 1.0 and a target of 1000: an attacker of 400 is always
        // dodged, one of 800 gets the reduced chance, and one of 1500 gets the overwhelmed chance.
        double chance = attacker < maximum * settings.divinationGuaranteedThreshold.get() ? 1.0D : attacker < maximum * settings.divinationReducedThreshold.get() ? settings.divinationReducedChance.get() : settings.divinationOverwhelmedChance.get();
        return target.getRandom().nextDouble() < chance;
    }

    /**
     * Acts as a toggle and works only for server players. A cast while a stop is already open ends
     * that stop instead of starting another.
     */
    public static void activateTimeStop(LivingEntity caster, ManasSkillInstance instance, int mode) {
        if (!(caster instanceof ServerPlayer player)) return;
        activeServer = player.getServer();
        long now = player.level().getGameTime();
        if (STOPS.containsKey(player.getUUID())) {
            stopTimeStop(player);
            return;
        }
        // The radius comes from the player's current selection, clamped to the configured range by
        // selectedRadius.
        double radius = selectedRadius(player, TIME_STOP_KIND);
        // The barrier circle's size is the diameter (twice the radius), and it lasts the maximum
        // stop length in ticks, so it never outlives an unended stop.
        List<UUID> boundaryCircles = NativeCircleVfx.boundary(
                player.serverLevel(),
                player,
                instance,
                MagicCircleVariant.BARRIER,
                player.position(),
                (float) (radius * 2.0D),
                MisariaMagicRaceConfig.VALUES.time.timeStopMaximumSeconds.get() * 20
        );
        // maximumEnd is the start tick plus the configured seconds times 20. Example: a 10-second
        // limit cast at tick 5000 expires at tick 5200 in tickStopOwner.
        STOPS.put(player.getUUID(), new TimeStopState(player.getUUID(), player.level().dimension(), player.position(), now, now + MisariaMagicRaceConfig.VALUES.time.timeStopMaximumSeconds.get() * 20L, radius, instance, mode, boundaryCircles));
        // Marks the stop on the skill tag and marks it dirty, so the client-side hasActiveTimeStop
        // can see it.
        SkillAPI.getSkillsFrom(player).getSkill(instance.getSkill()).ifPresent(skill -> {
            skill.getOrCreateTag().putBoolean(STOP_ACTIVE, true);
            skill.markDirty();
        });
    }

    /**
     * On the server the STOPS channel answers directly. On the client only the STOP_ACTIVE flag on
     * a learned TimeStop skill is available.
     */
    public static boolean hasActiveTimeStop(Player player) {
        if (player == null) return false;
        if (!player.level().isClientSide) return STOPS.containsKey(player.getUUID());
        return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .anyMatch(skill -> skill.getSkill() instanceof TimeMagics.TimeStop && skill.getOrCreateTag().getBoolean(STOP_ACTIVE));
    }

    /**
     * When no stop is open it still clears any leftover STOP_ACTIVE flags, which brings a desynced
     * client indicator back in line.
     */
    public static void stopTimeStop(ServerPlayer player) {
        if (STOPS.containsKey(player.getUUID())) finishStop(player, player.level().getGameTime());
        else clearStopActiveTag(player);
    }

    /**
     * Puts the same cooldown on every mode of every learned time magic. A configured value of zero
     * or less leaves cooldowns untouched.
     */
    public static void applySharedCooldown(LivingEntity caster, boolean mastered) {
        int cooldown = mastered ? MisariaMagicRaceConfig.VALUES.time.sharedTimeCooldownMasteredSeconds.get() : MisariaMagicRaceConfig.VALUES.time.sharedTimeCooldownSeconds.get();
        if (cooldown <= 0) return;
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(caster).getLearnedSkills()) {
            if (!(skill.getSkill() instanceof TimeMagics.TimeMagic)) continue;
            // Math.max ensures mode 0 still gets a cooldown when a skill reports zero modes.
            int modes = Math.max(1, skill.getSkill().getModes(skill));
            for (int mode = 0; mode < modes; mode++) skill.setCoolDown(cooldown, mode);
            skill.markDirty();
        }
    }

    /**
     * Resolves the radius in this order: SYNCED_RADIUS from the first matching learned skill, then
     * the persistent-data key, then the configured default. The result is always clamped to the
     * selectable range.
     */
    public static int selectedRadius(Player player, int kind) {
        MisariaMagicRaceConfig.Time settings = MisariaMagicRaceConfig.VALUES.time;
        int configured = kind == TIME_STOP_KIND ? settings.timeStopRadius.get() : settings.timeReverseRadius.get();
        int maximum = kind == TIME_STOP_KIND ? settings.timeStopMaximumRadius.get() : settings.timeReverseMaximumRadius.get();
        String key = kind == TIME_STOP_KIND ? STOP_RADIUS : REVERSE_RADIUS;
        // Integer.MIN_VALUE serves as the "no synced value" marker, so a stored radius of that
        // exact value would be treated as absent.
        int synced = SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(skill -> kind == TIME_STOP_KIND ? skill.getSkill() instanceof TimeMagics.TimeStop : skill.getSkill() instanceof TimeMagics.TimeReverse)
                .filter(skill -> skill.getOrCreateTag().contains(SYNCED_RADIUS))
                .mapToInt(skill -> skill.getOrCreateTag().getInt(SYNCED_RADIUS))
                .findFirst()
                .orElse(Integer.MIN_VALUE);
        int stored = synced != Integer.MIN_VALUE ? synced : player.getPersistentData().contains(key) ? player.getPersistentData().getInt(key) : configured;
        // The lower bound is taken as min(minimumSelectableRadius, maximum) because Math.clamp
        // throws when min exceeds max. Example: a minimum of 5 with a maximum of 3 gives the range
        // 3..3.
        return Math.clamp(stored, Math.min(settings.minimumSelectableRadius.get(), maximum), maximum);
    }

    /**
     * Only the sign of direction counts. Example: radius 8, step 2 and direction -5 give 6. A zero
     * direction, a null player or an unknown kind is ignored.
     */
    public static void adjustSelectedRadius(Player player, int kind, int direction) {
        if (player == null || direction == 0 || kind < TIME_STOP_KIND || kind > TIME_REVERSE_KIND) return;
        MisariaMagicRaceConfig.Time settings = MisariaMagicRaceConfig.VALUES.time;
        int maximum = kind == TIME_STOP_KIND ? settings.timeStopMaximumRadius.get() : settings.timeReverseMaximumRadius.get();
        int minimum = Math.min(settings.minimumSelectableRadius.get(), maximum);
        setSelectedRadius(player, kind, Math.clamp(selectedRadius(player, kind) + Integer.signum(direction) * settings.radiusSelectionStep.get(), minimum, maximum), false);
    }

    /**
     * With requireHeldMagic set, the change applies only while a matching skill is held. The value
     * is then saved to persistent data and to every matching learned skill's tag.
     */
    public static void setSelectedRadius(Player player, int kind, int requested, boolean requireHeldMagic) {
        if (player == null || kind < TIME_STOP_KIND || kind > TIME_REVERSE_KIND) return;
        if (requireHeldMagic) {
            boolean heldMagic = SkillAPI.getSkillsFrom(player).getHeldSkills().stream()
                    .anyMatch(skill -> kind == TIME_STOP_KIND ? skill.getSkill() instanceof TimeMagics.TimeStop : skill.getSkill() instanceof TimeMagics.TimeReverse);
            if (!heldMagic) return;
        }
        MisariaMagicRaceConfig.Time settings = MisariaMagicRaceConfig.VALUES.time;
        int maximum = kind == TIME_STOP_KIND ? settings.timeStopMaximumRadius.get() : settings.timeReverseMaximumRadius.get();
        int minimum = Math.min(settings.minimumSelectableRadius.get(), maximum);
        int radius = Math.clamp(requested, minimum, maximum);
        // While a reverse session is open its radius cannot change, so the request is replaced by
        // the session's own radius and the stored value stays consistent with it.
        RewindSession heldReverse = kind == TIME_REVERSE_KIND ? REWINDS.get(player.getUUID()) : null;
        if (heldReverse != null) radius = (int) Math.round(heldReverse.radius);
        player.getPersistentData().putInt(kind == TIME_STOP_KIND ? STOP_RADIUS : REVERSE_RADIUS, radius);
        for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            boolean matches = kind == TIME_STOP_KIND ? skill.getSkill() instanceof TimeMagics.TimeStop : skill.getSkill() instanceof TimeMagics.TimeReverse;
            if (!matches) continue;
            skill.getOrCreateTag().putInt(SYNCED_RADIUS, radius);
            // markDirty runs only on the server, where skill changes are presumably synced out. On
            // the client the tag is just updated locally.
            if (!player.level().isClientSide) skill.markDirty();
        }
        if (!player.level().isClientSide) {
            // During an open rewind the action bar keeps the rewind progress display instead of
            // showing the radius message.
            if (heldReverse != null && player instanceof ServerPlayer serverPlayer) {
                displayRewindHud(serverPlayer, heldReverse, true);
            } else {
                player.displayClientMessage(Component.literal("Radius: " + radius + " blocks").withStyle(ChatFormatting.GREEN), true);
            }
        }
    }

    /**
     * Upkeep multiplier that grows with the square of the radius relative to the configured
     * default, with a floor of 0.25. Example: default 10 and radius 20 give 4.0, and radius 3
     * gives 0.09, which is raised to 0.25.
     */
    private static double radiusCostScale(double radius, double configuredRadius) {
        double ratio = radius / Math.max(1.0D, configuredRadius);
        return Math.max(0.25D, ratio * ratio);
    }

    /**
     * Keeps one barrier circle per player on screen while a stop or reverse is being cast, and
     * moves and resizes it each call. During a rewind it is anchored to the session's position and
     * radius.
     */
    public static void updateCastingBoundary(ServerPlayer player, ManasSkillInstance instance, int kind) {
        activeServer = player.getServer();
        RewindSession heldReverse = kind == TIME_REVERSE_KIND ? REWINDS.get(player.getUUID()) : null;
        double radius = heldReverse == null ? selectedRadius(player, kind) : heldReverse.radius;
        Vec3 anchor = heldReverse == null ? player.position() : heldReverse.anchor;
        CastingBoundary boundary = CASTING_BOUNDARIES.get(player.getUUID());
        // A new circle is spawned only when none exists, the kind or dimension changed, or none of
        // its circles are still live. Otherwise the same circles are reused.
        if (boundary == null
                || boundary.kind != kind
                || !boundary.dimension.equals(player.level().dimension())
                || !NativeCircleVfx.hasLiveCircle(player.serverLevel(), boundary.circles)) {
            clearCastingBoundary(player);
            List<UUID> circles = NativeCircleVfx.boundary(
                    player.serverLevel(),
                    player,
                    instance,
                    MagicCircleVariant.BARRIER,
                    anchor,
                    (float) (radius * 2.0D),
                    20 * 60 * 60
            );
            boundary = new CastingBoundary(kind, player.level().dimension(), circles);
            CASTING_BOUNDARIES.put(player.getUUID(), boundary);
        }
        NativeCircleVfx.moveAndResizeFloor(
                player.serverLevel(),
                player,
                boundary.circles,
                anchor,
                (float) (radius * 2.0D)
        );
    }

    /**
     * Removes the entry first, then discards its circles in the dimension they were spawned in,
     * which may differ from the player's current one.
     */
    public static void clearCastingBoundary(ServerPlayer player) {
        CastingBoundary boundary = CASTING_BOUNDARIES.remove(player.getUUID());
        if (boundary == null) return;
        ServerLevel level = player.getServer().getLevel(boundary.dimension);
        if (level != null) NativeCircleVfx.discard(level, boundary.circles);
    }

    public static boolean isFrozen(Entity entity) {
        return entity != null && FROZEN.containsKey(entity.getUUID());
    }

    /**
     * Runs each tick for each entity and decides whether it is frozen and by whose stop. A stop
     * never freezes its own owner, and only stops in the entity's dimension whose radius contains
     * it count.
     */
    public static void tickEntity(Entity entity) {
        if (entity.level().isClientSide) return;
        // With no stops anywhere, any leftover frozen entry for this entity is restored and
        // dropped.
        if (STOPS.isEmpty()) {
            FrozenState stale = FROZEN.remove(entity.getUUID());
            if (stale != null) restoreFrozenEntity(entity.getUUID(), stale, entity.getServer());
            return;
        }
        TimeStopState chosen = null;
        double chosenDistance = Double.MAX_VALUE;
        for (TimeStopState state : STOPS.values()) {
            if (entity.getUUID().equals(state.owner) || !entity.level().dimension().equals(state.dimension)) continue;
            double radius = state.radius;
            double distance = entity.position().distanceToSqr(state.center);
            if (distance > radius * radius) continue;
            // Chooses the stop whose center is nearest. On an exact tie the smaller owner UUID
            // wins, so the choice does not depend on map iteration order.
            if (chosen == null
                    || distance < chosenDistance
                    || (distance == chosenDistance && state.owner.compareTo(chosen.owner) < 0)) {
                chosen = state;
                chosenDistance = distance;
            }
        }
        if (chosen == null) {
            FrozenState stale = FROZEN.remove(entity.getUUID());
            if (stale != null) restoreFrozenEntity(entity.getUUID(), stale, entity.getServer());
            return;
        }
        TimeStopState active = chosen;
        FrozenState existing = FROZEN.get(entity.getUUID());
        // When a different stop now claims the entity, its original gravity, velocity and AI are
        // put back first. The entry created below then records those values, not the frozen ones.
        if (existing != null && !existing.stopOwner.equals(active.owner)) {
            restoreFrozenEntity(entity.getUUID(), existing, entity.getServer());
            FROZEN.remove(entity.getUUID());
        }
        // The snapshot is taken only once per freeze, so the position stays where the entity was
        // first caught. oldNoAi is null for non-mobs, which marks that AI must not be touched on
        // release.
        FrozenState frozen = FROZEN.computeIfAbsent(entity.getUUID(), ignored -> new FrozenState(
                active.owner,
                entity.level().dimension(),
                entity.level() instanceof ServerLevel level ? level.getServer() : null,
                entity.position(),
                entity.getDeltaMovement(),
                entity.isNoGravity(),
                entity instanceof Mob mob ? mob.isNoAi() : null
        ));
        // Pinning is reapplied every tick: snap back to the frozen position, cancel motion and
        // gravity, and reset fallDistance so no fall damage builds up while held in mid-air.
        entity.teleportTo(frozen.position.x, frozen.position.y, frozen.position.z);
        entity.setDeltaMovement(Vec3.ZERO);
        entity.setNoGravity(true);
        entity.fallDistance = 0.0F;
        if (entity instanceof LivingEntity living) {
            living.hurtTime = 0;
            // Resets hurtTime and sets the no-action timer every tick while the entity stays
            // frozen.
            living.setNoActionTime(20);
        }
        if (entity instanceof Mob mob) mob.setNoAi(true);
    }

    /**
     * Per-tick driver for a caster. Stop upkeep and aftermath run first for every player. History
     * recording runs only when time reverse is enabled and the player has the skill.
     */
    public static void tickPlayer(ServerPlayer player, boolean hasReverse) {
        activeServer = player.getServer();
        long now = player.level().getGameTime();
        tickStopOwner(player, now);
        tickAftermath(player, now);
        clearOrphanedCastingBoundary(player);
        // When reverse is unavailable, any open session ends without feedback, the recorded
        // history is dropped, and only a reverse-kind boundary is removed, so a stop boundary
        // survives.
        if (!MisariaMagicRaceConfig.VALUES.time.enableTimeReverse.get() || !hasReverse) {
            if (REWINDS.containsKey(player.getUUID())) finishRewind(player, false);
            HISTORIES.remove(player.getUUID());
            CastingBoundary reverseBoundary = CASTING_BOUNDARIES.get(player.getUUID());
            if (reverseBoundary != null && reverseBoundary.kind == TIME_REVERSE_KIND) clearCastingBoundary(player);
            return;
        }
        // Caps how many players keep a history. Once the cap is reached, a new caster is not
        // recorded at all until a slot frees up.
        if (!HISTORIES.containsKey(player.getUUID()) && HISTORIES.size() >= MisariaMagicRaceConfig.VALUES.time.rewindMaximumCasters.get()) return;
        History history = HISTORIES.computeIfAbsent(player.getUUID(), History::new);
        RewindSession rewind = REWINDS.get(player.getUUID());
        if (rewind != null) {
            if (!rewind.dimension.equals(player.level().dimension())) {
                finishRewind(player, false);
                return;
            }
            // The caster is held at the rewind anchor while the session is active.
            player.teleportTo(rewind.anchor.x, rewind.anchor.y, rewind.anchor.z);
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0.0F;
            return;
        }
        // The center and dimension update every tick, so block and death journaling follows the
        // caster. Frames are captured only on ticks divisible by 4, which is five per second.
        history.center = player.position();
        history.dimension = player.level().dimension();
        if (now % 4L != 0L) return;
        captureFrame(player, history, now);
    }

    /**
     * Removes the casting boundary once the player no longer holds a skill of the boundary's kind.
     */
    private static void clearOrphanedCastingBoundary(ServerPlayer player) {
        CastingBoundary boundary = CASTING_BOUNDARIES.get(player.getUUID());
        if (boundary == null) return;
        boolean stillHeld = SkillAPI.getSkillsFrom(player).getHeldSkills().stream()
                .anyMatch(skill -> boundary.kind == TIME_STOP_KIND
                        ? skill.getSkill() instanceof TimeMagics.TimeStop
                        : skill.getSkill() instanceof TimeMagics.TimeReverse);
        if (!stillHeld) clearCastingBoundary(player);
    }

    /**
     * Keeps an open stop running or ends it. With no stop, stale STOP_ACTIVE flags are cleared the
     * first time this player is seen.
     */
    private static void tickStopOwner(ServerPlayer player, long now) {
        TimeStopState state = STOPS.get(player.getUUID());
        if (state == null) {
            if (STOP_TAG_AUDITED.add(player.getUUID())) {
                clearStopActiveTag(player);
            }
            return;
        }
        // Refreshes a 6-tick tint on the owner and on each player in the owner's level within the
        // stop radius. The effect lapses soon after the stop ends or a player leaves the area.
        for (ServerPlayer fellow : player.serverLevel().players()) {
            if (fellow == player || fellow.distanceToSqr(state.center) <= state.radius * state.radius) {
                fellow.addEffect(new MobEffectInstance(MisariaMobEffects.TIME_STOP_TINT, 6, 0, false, false, false));
            }
        }
        // The stop ends once its time limit is reached, the owner dies or changes dimension, or
        // the owner no longer has the skill.
        boolean expired = now >= state.maximumEnd || !player.isAlive() || !player.level().dimension().equals(state.dimension)
                || SkillAPI.getSkillsFrom(player).getSkill(state.instance.getSkill()).isEmpty();
        // Upkeep is charged every 20 ticks counted from the start tick, so at tick offsets 0, 20,
        // 40 and so on. Failing to pay ends the stop on the same tick.
        if (!expired && (now - state.startedAt) % 20L == 0L) {
            double cost = state.instance.isMastered(player) ? MisariaMagicRaceConfig.VALUES.time.timeStopMasteredCostPerSecond.get() : MisariaMagicRaceConfig.VALUES.time.timeStopCostPerSecond.get();
            cost *= radiusCostScale(state.radius, MisariaMagicRaceConfig.VALUES.time.timeStopRadius.get());
            expired = state.instance.getSkill() instanceof TimeMagics.TimeMagic magic
                    ? magic.isOutOfEnergy(player, state.instance, 0.0D, cost)
                    : EnergyHelper.isOutOfEnergy(player, 0.0D, cost);
            if (!expired) {
                double damage = MisariaMagicRaceConfig.VALUES.time.timeStopDamagePerSecond.get();
                if (damage > 0.0D) {
                    double radius = state.radius;
                    // Damage uses a cube of half-size radius around the center, not a sphere, and
                    // hits every living entity in it except the owner, whether or not it is
                    // frozen.
                    for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, new AABB(state.center, state.center).inflate(radius), entity -> entity != player)) {
                        target.hurt(((TimeMagics.TimeMagic) state.instance.getSkill())
                                .createSource(state.instance, player, TensuraDamageTypes.MAGIC_GENERIC, state.mode), (float) damage);
                    }
                }
            }
        }
        if (expired) finishStop(player, now);
    }

    /**
     * Ends a stop and applies its aftermath. The state is removed before releaseFrozen runs, so
     * frozen entities can be handed only to other stops still open.
     */
    private static void finishStop(ServerPlayer player, long now) {
        TimeStopState state = STOPS.remove(player.getUUID());
        if (state == null) return;
        releaseFrozen(player.getServer(), player.getUUID());
        ServerLevel stopBoundaryLevel = player.getServer().getLevel(state.dimension);
        if (stopBoundaryLevel != null) NativeCircleVfx.discard(stopBoundaryLevel, state.boundaryCircles);
        int cooldown = state.instance.isMastered(player) ? MisariaMagicRaceConfig.VALUES.time.timeStopMasteredCooldownSeconds.get() : MisariaMagicRaceConfig.VALUES.time.timeStopCooldownSeconds.get();
        // Clears the flag and puts the cooldown on the specific mode the stop was cast with.
        // applySharedCooldown then covers every time magic mode.
        SkillAPI.getSkillsFrom(player).getSkill(state.instance.getSkill()).ifPresent(skill -> {
            skill.getOrCreateTag().remove(STOP_ACTIVE);
            skill.setCoolDown(cooldown, state.mode);
            skill.markDirty();
        });
        applySharedCooldown(player, state.instance.isMastered(player));
        MisariaMagicRaceConfig.Time settings = MisariaMagicRaceConfig.VALUES.time;
        // Aftermath length is seconds × 20 × the race multiplier, at least 1 tick. Example: 5
        // seconds with a 0.5 multiplier gives 50 ticks.
        int penaltyTicks = Math.max(1, (int) Math.round(settings.timeStopAftermathSeconds.get() * 20.0D * DemonDragonRace.aftereffectMultiplier(player)));
        // The configured fragility level is 1-based, so one is subtracted to get the amplifier,
        // floored at 0.
        player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), penaltyTicks, Math.max(0, settings.timeStopAftermathFragilityLevel.get() - 1), false, true, true), player);
        AttributeInstance attribute = player.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        // The expiry is recorded only when the attribute exists, so tickAftermath has something to
        // remove.
        if (attribute != null) {
            attribute.addOrUpdateTransientModifier(new AttributeModifier(AFTERMATH, settings.timeStopAftermathRegenerationPenalty.get(), AttributeModifier.Operation.ADD_VALUE));
            AFTERMATH_EXPIRY.put(player.getUUID(), now + penaltyTicks);
        }
    }

    private static void clearStopActiveTag(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player).getLearnedSkills().stream()
                .filter(skill -> skill.getSkill() instanceof TimeMagics.TimeStop)
                .filter(skill -> skill.getOrCreateTag().getBoolean(STOP_ACTIVE))
                .forEach(skill -> {
                    skill.getOrCreateTag().remove(STOP_ACTIVE);
                    skill.markDirty();
                });
    }

    /**
     * Releases the entities frozen by one owner. Each goes to the nearest other stop in the same
     * dimension that still covers its frozen position, keeping its original saved values, or else
     * it is restored.
     */
    private static void releaseFrozen(MinecraftServer server, UUID owner) {
        List<UUID> remove = new ArrayList<>();
        for (Map.Entry<UUID, FrozenState> entry : FROZEN.entrySet()) {
            FrozenState frozen = entry.getValue();
            if (!frozen.stopOwner.equals(owner)) continue;
            TimeStopState next = STOPS.values().stream()
                    .filter(state -> !state.owner.equals(owner))
                    .filter(state -> state.dimension.equals(frozen.dimension))
                    .filter(state -> frozen.position.distanceToSqr(state.center) <= state.radius * state.radius)
                    .min(Comparator.comparingDouble(state -> frozen.position.distanceToSqr(state.center)))
                    .orElse(null);
            if (next != null) {
                FROZEN.put(entry.getKey(), new FrozenState(next.owner, frozen.dimension, frozen.server, frozen.position, frozen.oldVelocity, frozen.oldNoGravity, frozen.oldNoAi));
            } else {
                restoreFrozenEntity(entry.getKey(), frozen, server);
                remove.add(entry.getKey());
            }
        }
        // Removals are collected and applied after the loop, so the entry set is not changed
        // structurally while it is being iterated.
        remove.forEach(FROZEN::remove);
    }

    /**
     * Puts back an entity's saved gravity, velocity and AI flag. It looks in the recorded
     * dimension first, then in every other level, and does nothing if the entity no longer exists.
     */
    private static void restoreFrozenEntity(UUID entityId, FrozenState state, MinecraftServer fallbackServer) {
        MinecraftServer storedServer = state.server != null ? state.server : fallbackServer;
        if (storedServer == null) return;
        ServerLevel level = storedServer.getLevel(state.dimension);
        Entity entity = level == null ? null : level.getEntity(entityId);
        if (entity == null) {
            for (ServerLevel candidate : storedServer.getAllLevels()) {
                if (candidate == level) continue;
                entity = candidate.getEntity(entityId);
                if (entity != null) break;
            }
        }
        if (entity == null) return;
        entity.setNoGravity(state.oldNoGravity);
        entity.setDeltaMovement(state.oldVelocity);
        if (entity instanceof Mob mob && state.oldNoAi != null) mob.setNoAi(state.oldNoAi);
        // Setting hurtMarked makes the server send the restored velocity to clients.
        entity.hurtMarked = true;
    }

    /**
     * Removes the regeneration penalty once the game time reaches the expiry that finishStop
     * recorded.
     */
    private static void tickAftermath(ServerPlayer player, long now) {
        Long expiry = AFTERMATH_EXPIRY.get(player.getUUID());
        if (expiry == null || now < expiry) return;
        AttributeInstance regeneration = player.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (regeneration != null) regeneration.removeModifier(AFTERMATH);
        AFTERMATH_EXPIRY.remove(player.getUUID());
    }

    /**
     * Records one frame: a snapshot of the caster and of every live entity within the maximum
     * reverse radius. A flagged overflow first wipes the whole history, so recording starts fresh.
     */
    private static void captureFrame(ServerPlayer player, History history, long now) {
        if (history.overflow) history.resetAfterOverflow();
        int maximumEntities = MisariaMagicRaceConfig.VALUES.time.rewindMaximumEntitiesPerFrame.get();
        double radius = MisariaMagicRaceConfig.VALUES.time.timeReverseMaximumRadius.get();
        // The search box is a cube sized by the maximum radius, not the selected one, so a later
        // rewind at any allowed radius finds its entities.
        List<Entity> nearby = player.level().getEntities(player, new AABB(player.position(), player.position()).inflate(radius), Entity::isAlive);
        // Too many entities marks an overflow and skips the frame. The next capture then clears
        // everything.
        if (nearby.size() > maximumEntities) {
            history.overflow = true;
            return;
        }
        Map<UUID, EntitySnapshot> entities = new HashMap<>();
        entities.put(player.getUUID(), EntitySnapshot.capture(player));
        for (Entity entity : nearby) {
            entities.put(entity.getUUID(), EntitySnapshot.capture(entity));
        }
        Frame frame = new Frame(now, player.level().dimension(), player.position(), entities);
        history.frames.addLast(frame);
        // The cap is the smaller of the configured frame limit and seconds × 5 + 1. Example: 10
        // seconds gives 51 frames, enough to span 200 ticks at 4-tick spacing plus the current
        // frame.
        int frameCap = Math.min(
                MisariaMagicRaceConfig.VALUES.time.rewindMaximumFramesPerCaster.get(),
                MisariaMagicRaceConfig.VALUES.time.timeReverseMaximumSeconds.get() * 5 + 1
        );
        while (history.frames.size() > frameCap) history.frames.removeFirst();
        // Journal entries older than the earliest frame are dropped because no rewind can reach
        // back to them. The byte estimate is then recomputed from scratch.
        history.pruneJournalsBeforeEarliestFrame();
        history.recomputeEstimatedBytes();
        if (history.estimatedBytes > MisariaMagicRaceConfig.VALUES.time.rewindMaximumEstimatedBytesPerCaster.get()) {
            history.overflow = true;
        }
    }

    /**
     * Journals a block's previous state into each history in the same dimension whose caster stood
     * within the maximum reverse radius.
     */
    public static void recordBlockChange(ServerLevel level, BlockPos pos, BlockState oldState, CompoundTag oldBlockEntityTag) {
        // Changes to blocks carrying block-entity data are not journaled.
        if (oldBlockEntityTag != null) return;
        long now = level.getGameTime();
        int maximum = MisariaMagicRaceConfig.VALUES.time.rewindMaximumBlockEventsPerCaster.get();
        double radius = MisariaMagicRaceConfig.VALUES.time.timeReverseMaximumRadius.get();
        for (History history : HISTORIES.values()) {
            // Histories that overflowed, or have not yet been ticked (null dimension), take no
            // entries.
            if (history.overflow || history.dimension == null || !history.dimension.equals(level.dimension())) continue;
            if (history.center.distanceToSqr(Vec3.atCenterOf(pos)) > radius * radius) continue;
            // A full block journal sets overflow instead of evicting older entries.
            if (history.blocks.size() >= maximum) {
                history.overflow = true;
                continue;
            }
            CompoundTag copy = oldBlockEntityTag == null ? null : oldBlockEntityTag.copy();
            BlockChange change = new BlockChange(now, pos.immutable(), oldState, copy);
            history.blocks.add(change);
            // The estimate grows incrementally here. captureFrame later recomputes it exactly.
            history.estimatedBytes = saturatingAdd(history.estimatedBytes, change.estimatedBytes());
            if (history.estimatedBytes > MisariaMagicRaceConfig.VALUES.time.rewindMaximumEstimatedBytesPerCaster.get()) {
                history.overflow = true;
            }
        }
    }

    /**
     * Journals a non-player death as saved entity data, so a rewind to before the death can
     * respawn the entity. Nothing is recorded if the entity refuses to save.
     */
    public static void recordNonPlayerDeath(LivingEntity victim) {
        if (victim instanceof Player || !(victim.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        CompoundTag data = new CompoundTag();
        if (!victim.save(data)) return;
        // Strips inventories, equipment, drop chances and trade offers, so a revived entity comes
        // back without the items it carried.
        for (String key : List.of("Inventory", "Items", "HandItems", "ArmorItems", "HandDropChances", "ArmorDropChances", "Offers")) {
            data.remove(key);
        }
        double radius = MisariaMagicRaceConfig.VALUES.time.timeReverseMaximumRadius.get();
        for (History history : HISTORIES.values()) {
            if (history.overflow || history.dimension == null || !history.dimension.equals(level.dimension())) continue;
            if (history.center.distanceToSqr(victim.position()) > radius * radius) continue;
            // Each history gets its own copy of the data, so one rewind that edits the tag cannot
            // affect another.
            DeathRecord death = new DeathRecord(now, victim.getUUID(), data.copy());
            history.deaths.add(death);
            history.estimatedBytes = saturatingAdd(history.estimatedBytes, death.estimatedBytes());
            if (history.estimatedBytes > MisariaMagicRaceConfig.VALUES.time.rewindMaximumEstimatedBytesPerCaster.get()) {
                history.overflow = true;
            }
        }
    }

    /**
     * One-shot rewind by whole seconds. canRewind has already confirmed that a frame at or before
     * the target exists in this dimension, so the stream below finds one.
     */
    public static boolean rewind(LivingEntity entity, int seconds) {
        if (!(entity instanceof ServerPlayer player)) return false;
        if (!canRewind(player, seconds, true)) return false;
        History history = HISTORIES.get(player.getUUID());
        long target = player.level().getGameTime() - seconds * 20L;
        Frame frame = history.frames.stream()
                .filter(candidate -> candidate.time <= target && candidate.dimension.equals(player.level().dimension()))
                .max(Comparator.comparingLong(Frame::time))
                .orElse(null);
        ServerLevel level = player.serverLevel();
        double radius = selectedRadius(player, TIME_REVERSE_KIND);
        Set<UUID> snapshotIds = new HashSet<>(frame.entities.keySet());
        // Drops, falling blocks and experience orbs near the frame center that did not exist in
        // the snapshot are removed. This box is sized by the configured default radius.
        AABB removeBox = new AABB(frame.center, frame.center).inflate(MisariaMagicRaceConfig.VALUES.time.timeReverseRadius.get());
        for (Entity candidate : level.getEntities(player, removeBox, ignored -> ignored instanceof ItemEntity
                || ignored instanceof FallingBlockEntity
                || ignored instanceof ExperienceOrb)) {
            if (!snapshotIds.contains(candidate.getUUID())) candidate.discard();
        }
        // Changes newer than the frame are undone newest first, so the oldest old state is written
        // last. Example: stone became dirt at t=10 and dirt became air at t=20, so dirt is
        // written, then stone.
        List<BlockChange> changes = history.blocks.stream()
                .filter(change -> change.time > frame.time)
                .filter(change -> Vec3.atCenterOf(change.pos).distanceToSqr(frame.center) <= radius * radius)
                .sorted(Comparator.comparingLong(BlockChange::time).reversed())
                .toList();
        for (BlockChange change : changes) {
            if (!level.hasChunkAt(change.pos)) continue;
            level.setBlock(change.pos, change.oldState, Block.UPDATE_ALL);
        }
        for (EntitySnapshot snapshot : frame.entities.values()) {
            Entity restored = level.getEntity(snapshot.uuid);
            if (restored != null && restored.isAlive()) snapshot.apply(restored);
        }
        // Revives only entities that died after the frame, are not present now and appear in the
        // frame. DeathTime is removed and health is kept at 0.01 or more so they do not reload as
        // dying.
        for (DeathRecord death : history.deaths) {
            if (death.time <= frame.time || level.getEntity(death.uuid) != null) continue;
            EntitySnapshot snapshot = frame.entities.get(death.uuid);
            if (snapshot == null || !level.hasChunkAt(net.minecraft.core.BlockPos.containing(snapshot.position))) continue;
            CompoundTag data = death.data.copy();
            data.remove("DeathTime");
            if (snapshot.health != null) data.putFloat("Health", Math.max(0.01F, snapshot.health));
            Entity restored = EntityType.loadEntityRecursive(data, level, candidate -> candidate);
            if (restored == null) continue;
            snapshot.apply(restored);
            level.addFreshEntity(restored);
        }
        // The history is wiped after a rewind because its frames and journals no longer match the
        // world.
        history.resetAfterRewind();
        player.displayClientMessage(Component.translatable("misaria.magic.time_reverse.success", seconds).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return true;
    }

    /**
     * One tick of a held rewind channel, where activeTicks is how many ticks the channel has been
     * held. It returns false when the channel should stop.
     */
    public static boolean tickRewindChannel(ServerPlayer player, ManasSkillInstance instance, int mode, int activeTicks) {
        if (!MisariaMagicRaceConfig.VALUES.time.enableTimeReverse.get()) return false;
        History history = HISTORIES.get(player.getUUID());
        if (history == null || history.overflow || history.frames.isEmpty()) {
            if (activeTicks == 1) fail(player, history != null && history.overflow ? "misaria.magic.time_reverse.safety_abort" : "misaria.magic.time_reverse.no_history");
            return false;
        }
        // The session is created on the first tick. Its timeline starts at the latest frame time,
        // and it keeps a copy of the skill instance and the radius selected at that moment.
        RewindSession session = REWINDS.computeIfAbsent(player.getUUID(), ignored -> new RewindSession(player.level().getGameTime(), player.level().dimension(), player.position(), history.frames.peekLast().time, instance.copy(), mode, selectedRadius(player, TIME_REVERSE_KIND)));
        if (!session.dimension.equals(player.level().dimension())) {
            finishRewind(player, false);
            return false;
        }
        player.teleportTo(session.anchor.x, session.anchor.y, session.anchor.z);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        int maximum = MisariaMagicRaceConfig.VALUES.time.timeReverseMaximumSeconds.get() * 20;
        // Requested ticks are clamped to 0..maximum seconds × 20. requiredSeconds rounds up: 45
        // ticks needs 3 paid seconds.
        int requested = Math.min(maximum, Math.max(0, activeTicks));
        int requiredSeconds = (requested + 19) / 20;
        // Each rewound second is paid for before it is used. If the history has no frame that far
        // back, the channel stays open and simply stops advancing.
        while (session.paidSeconds < requiredSeconds) {
            int nextSecond = session.paidSeconds + 1;
            long targetTime = session.timelineStart - nextSecond * 20L;
            if (!hasFrameAt(history, targetTime, player.level().dimension())) {
                displayRewindHud(player, session, activeTicks % 2 == 0);
                return true;
            }
            double cost = instance.isMastered(player) ? MisariaMagicRaceConfig.VALUES.time.timeReverseMasteredCostPerSecond.get() : MisariaMagicRaceConfig.VALUES.time.timeReverseCostPerSecond.get();
            cost *= radiusCostScale(session.radius, MisariaMagicRaceConfig.VALUES.time.timeReverseRadius.get());
            // Running out of energy ends the session with feedback. The ticks already applied
            // still count toward mastery and cooldown.
            if (instance.getSkill() instanceof TimeMagics.TimeMagic magic && magic.isOutOfEnergy(player, instance, 0.0D, cost)) {
                finishRewind(player, true);
                return false;
            }
            session.paidSeconds = nextSecond;
        }
        // The target moves back one tick per held tick. frameAt then snaps to the nearest frame at
        // or before it, so the world moves in 4-tick steps.
        long target = session.timelineStart - requested;
        Frame frame = frameAt(history, target, player.level().dimension());
        if (frame == null) {
            displayRewindHud(player, session, activeTicks % 2 == 0);
            return true;
        }
        // baseline false leaves the caster out of the replay, so the caster stays at the anchor.
        applyFrame(player, history, frame, false, session.radius, session.anchor);
        session.appliedTicks = requested;
        displayRewindHud(player, session, activeTicks == 1 || activeTicks % 2 == 0);
        return true;
    }

    public static int activeRewindTicks(Player player) {
        RewindSession session = REWINDS.get(player.getUUID());
        return session == null ? 0 : session.appliedTicks;
    }

    /**
     * Closes the session and returns how many ticks were rewound. History, mastery, cooldowns and
     * sound apply only if at least one frame was applied.
     */
    public static int finishRewind(ServerPlayer player, boolean feedback) {
        RewindSession session = REWINDS.remove(player.getUUID());
        if (session == null) return 0;
        clearCastingBoundary(player);
        History history = HISTORIES.get(player.getUUID());
        // A history is reset only after a real rewind, because only then do its frames stop
        // matching the world.
        if (history != null && session.appliedTicks > 0) history.resetAfterRewind();
        if (session.appliedTicks > 0) {
            SkillAPI.getSkillsFrom(player).getSkill(session.instance.getSkill()).ifPresent(skill -> {
                // Mastery and cooldown apply only once a rewind has taken effect.
                skill.addMasteryPoint(player);
                int cooldown = skill.isMastered(player) ? MisariaMagicRaceConfig.VALUES.time.timeReverseMasteredCooldownSeconds.get() : MisariaMagicRaceConfig.VALUES.time.timeReverseCooldownSeconds.get();
                skill.setCoolDown(cooldown, session.mode);
                skill.markDirty();
            });
            player.level().playSound(
                    null,
                    player.getX(),
                    player.getY(),
                    player.getZ(),
                    TensuraSoundEvents.CAST_SPACE.get(),
                    TensuraSkill.ABILITY_SOUND,
                    1.0f,
                    0.7f
            );
            applySharedCooldown(player, session.instance.isMastered(player));
        }
        if (feedback && session.appliedTicks > 0) {
            player.displayClientMessage(Component.translatable("misaria.magic.time_reverse.success", session.appliedTicks / 20.0D).withStyle(ChatFormatting.GREEN), true);
        }
        return session.appliedTicks;
    }

    /**
     * Updates the action bar only when asked to, which callers limit to every other tick or the
     * first tick.
     */
    private static void displayRewindHud(ServerPlayer player, RewindSession session, boolean durationChanged) {
        if (!durationChanged) return;
        double appliedSeconds = session.appliedTicks / 20.0D;
        double maximumSeconds = MisariaMagicRaceConfig.VALUES.time.timeReverseMaximumSeconds.get();
        player.displayClientMessage(Component.literal(String.format(Locale.ROOT,
                "Time Reverse: %.1f / %.1fs", appliedSeconds, maximumSeconds)).withStyle(ChatFormatting.GREEN), true);
    }

    private static boolean hasFrameAt(History history, long target, ResourceKey<Level> dimension) {
        return frameAt(history, target, dimension) != null;
    }

    /**
     * Latest frame at or before target in the given dimension, found by a linear scan, or null
     * when none is that old.
     */
    private static Frame frameAt(History history, long target, ResourceKey<Level> dimension) {
        return history.frames.stream()
                .filter(candidate -> candidate.time <= target && candidate.dimension.equals(dimension))
                .max(Comparator.comparingLong(Frame::time))
                .orElse(null);
    }

    /**
     * Restores a frame within a sphere of radius around center, except that stray drops are
     * removed from the enclosing cube. Block and death handling matches the one-shot rewind.
     */
    private static void applyFrame(ServerPlayer player, History history, Frame frame, boolean baseline, double radius, Vec3 center) {
        ServerLevel level = player.serverLevel();
        Set<UUID> snapshotIds = new HashSet<>(frame.entities.keySet());
        AABB removeBox = new AABB(center, center).inflate(radius);
        for (Entity candidate : level.getEntities(player, removeBox, ignored -> ignored instanceof ItemEntity
                || ignored instanceof FallingBlockEntity
                || ignored instanceof ExperienceOrb)) {
            if (!snapshotIds.contains(candidate.getUUID())) candidate.discard();
        }
        List<BlockChange> changes = history.blocks.stream()
                .filter(change -> change.time > frame.time)
                .filter(change -> Vec3.atCenterOf(change.pos).distanceToSqr(center) <= radius * radius)
                .sorted(Comparator.comparingLong(BlockChange::time).reversed())
                .toList();
        for (BlockChange change : changes) {
            if (!level.hasChunkAt(change.pos)) continue;
            BlockState state = change.oldState;
            level.setBlock(change.pos, state, Block.UPDATE_ALL);
        }
        for (EntitySnapshot snapshot : frame.entities.values()) {
            // Because && binds tighter than ||, a snapshot is skipped when it is the caster
            // outside baseline mode, or when it lies outside the radius.
            if (!baseline && snapshot.uuid.equals(player.getUUID())
                    || snapshot.position.distanceToSqr(center) > radius * radius) continue;
            Entity entity = level.getEntity(snapshot.uuid);
            if (entity != null && entity.isAlive()) snapshot.apply(entity);
        }
        for (DeathRecord death : history.deaths) {
            if (death.time <= frame.time || level.getEntity(death.uuid) != null) continue;
            EntitySnapshot snapshot = frame.entities.get(death.uuid);
            // A victim whose snapshot is outside the sphere is skipped. A victim missing from the
            // frame is skipped on the next line.
            if (snapshot != null && snapshot.position.distanceToSqr(center) > radius * radius) continue;
            if (snapshot == null || !level.hasChunkAt(net.minecraft.core.BlockPos.containing(snapshot.position))) continue;
            CompoundTag data = death.data.copy();
            data.remove("DeathTime");
            if (snapshot.health != null) data.putFloat("Health", Math.max(0.01F, snapshot.health));
            Entity entity = EntityType.loadEntityRecursive(data, level, candidate -> candidate);
            if (entity == null) continue;
            snapshot.apply(entity);
            level.addFreshEntity(entity);
        }
    }

    /**
     * Public check that always shows a red action-bar message on failure and is false for anything
     * but a server player.
     */
    public static boolean canRewind(LivingEntity entity, int seconds) {
        return entity instanceof ServerPlayer player && canRewind(player, seconds, true);
    }

    /**
     * Fails when no history exists, it has overflowed, or no frame in the current dimension
     * reaches back the requested seconds.
     */
    private static boolean canRewind(ServerPlayer player, int seconds, boolean messages) {
        History history = HISTORIES.get(player.getUUID());
        if (history == null || history.overflow) {
            if (messages) fail(player, "misaria.magic.time_reverse.safety_abort");
            return false;
        }
        long target = player.level().getGameTime() - seconds * 20L;
        boolean available = history.frames.stream().anyMatch(frame -> frame.time <= target && frame.dimension.equals(player.level().dimension()));
        if (!available) {
            if (messages) fail(player, "misaria.magic.time_reverse.no_history");
            return false;
        }
        return true;
    }

    /**
     * Always returns false, so it can end a check in a single return.
     */
    private static boolean fail(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        return false;
    }

    /**
     * Tears down one player's state. The rewind is finished first while its history still exists,
     * and the stop is removed before releaseFrozen so frozen entities move only to other owners'
     * stops. No cooldown or aftermath is applied.
     */
    public static void clearPlayer(ServerPlayer player) {
        UUID id = player.getUUID();
        if (REWINDS.containsKey(id)) finishRewind(player, false);
        TimeStopState stop = STOPS.remove(id);
        if (stop != null) {
            ServerLevel level = player.getServer().getLevel(stop.dimension);
            if (level != null) NativeCircleVfx.discard(level, stop.boundaryCircles);
        }
        releaseFrozen(player.getServer(), id);
        clearCastingBoundary(player);
        clearStopActiveTag(player);
        AttributeInstance regeneration = player.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (regeneration != null) regeneration.removeModifier(AFTERMATH);
        DIVINATION.remove(id);
        AFTERMATH_EXPIRY.remove(id);
        HISTORIES.remove(id);
        REWINDS.remove(id);
        // Forgetting the audit makes tickStopOwner clear leftover STOP_ACTIVE flags again the next
        // time this player ticks.
        STOP_TAG_AUDITED.remove(id);
    }

    /**
     * Discards circles only when a server has been seen. Frozen entities are restored even then,
     * using the server recorded in each frozen entry.
     */
    public static void clearAll() {
        MinecraftServer server = activeServer;
        if (server != null) {
            for (TimeStopState state : STOPS.values()) {
                ServerLevel level = server.getLevel(state.dimension);
                if (level != null) NativeCircleVfx.discard(level, state.boundaryCircles);
            }
            for (CastingBoundary boundary : CASTING_BOUNDARIES.values()) {
                ServerLevel level = server.getLevel(boundary.dimension);
                if (level != null) NativeCircleVfx.discard(level, boundary.circles);
            }
        }
        for (Map.Entry<UUID, FrozenState> entry : FROZEN.entrySet()) restoreFrozenEntity(entry.getKey(), entry.getValue(), server);
        DIVINATION.clear();
        STOPS.clear();
        FROZEN.clear();
        AFTERMATH_EXPIRY.clear();
        HISTORIES.clear();
        REWINDS.clear();
        CASTING_BOUNDARIES.clear();
        STOP_TAG_AUDITED.clear();
        activeServer = null;
    }

    /**
     * Mutable state of one held rewind. paidSeconds counts seconds already charged, appliedTicks
     * is how far back the world was last moved, and timelineStart is the latest frame time when
     * the channel began.
     */
    private static final class RewindSession {
        final long startedAt;
        final ResourceKey<Level> dimension;
        final Vec3 anchor;
        final long timelineStart;
        final ManasSkillInstance instance;
        final int mode;
        final double radius;
        int paidSeconds;
        int appliedTicks;
        RewindSession(long startedAt, ResourceKey<Level> dimension, Vec3 anchor, long timelineStart, ManasSkillInstance instance, int mode, double radius) {
            this.startedAt = startedAt;
            this.dimension = dimension;
            this.anchor = anchor;
            this.timelineStart = timelineStart;
            this.instance = instance;
            this.mode = mode;
            this.radius = radius;
        }
    }

    private record TimeStopState(UUID owner, ResourceKey<Level> dimension, Vec3 center, long startedAt, long maximumEnd, double radius, ManasSkillInstance instance, int mode, List<UUID> boundaryCircles) {}
    /**
     * oldNoAi is boxed so that null can mean the entity was not a mob.
     */
    private record FrozenState(UUID stopOwner, ResourceKey<Level> dimension, MinecraftServer server, Vec3 position, Vec3 oldVelocity, boolean oldNoGravity, Boolean oldNoAi) {}
    private record CastingBoundary(int kind, ResourceKey<Level> dimension, List<UUID> circles) {}
    /**
     * Size estimate for a frame: a fixed 96 bytes plus each snapshot's estimate, added with
     * saturation.
     */
    private record Frame(long time, ResourceKey<Level> dimension, Vec3 center, Map<UUID, EntitySnapshot> entities) {
        private long estimatedBytes() {
            long total = 96L;
            for (EntitySnapshot snapshot : entities.values()) total = saturatingAdd(total, snapshot.estimatedBytes());
            return total;
        }
    }
    /**
     * Estimated as 128 bytes plus two bytes per character of the tag's text form. A null tag adds
     * nothing.
     */
    private record BlockChange(long time, BlockPos pos, BlockState oldState, CompoundTag oldBlockEntityTag) {
        private long estimatedBytes() {
            return 128L + (oldBlockEntityTag == null ? 0L : oldBlockEntityTag.toString().length() * 2L);
        }
    }
    /**
     * Estimated as 256 bytes plus two bytes per character of the saved data's text form, so large
     * entities weigh more.
     */
    private record DeathRecord(long time, UUID uuid, CompoundTag data) {
        private long estimatedBytes() {
            return 256L + data.toString().length() * 2L;
        }
    }
    /**
     * Restorable view of one entity. health is null for non-living entities, and apply then leaves
     * health and effects alone.
     */
    private record EntitySnapshot(UUID uuid, Vec3 position, Vec3 velocity, float yRot, float xRot, Float health, List<MobEffectInstance> effects) {
        private static EntitySnapshot capture(Entity entity) {
            Float health = entity instanceof LivingEntity living ? living.getHealth() : null;
            // Each effect is copied at capture time, so later changes to the live effect do not
            // alter the snapshot.
            List<MobEffectInstance> effects = entity instanceof LivingEntity living ? living.getActiveEffects().stream().map(MobEffectInstance::new).toList() : List.of();
            return new EntitySnapshot(entity.getUUID(), entity.position(), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot(), health, effects);
        }
        private void apply(Entity entity) {
            // Nothing is applied if the saved position is in an unloaded chunk.
            if (!entity.level().hasChunkAt(net.minecraft.core.BlockPos.containing(position))) return;
            entity.teleportTo(position.x, position.y, position.z);
            entity.setDeltaMovement(velocity);
            entity.setYRot(yRot);
            entity.setXRot(xRot);
            entity.hurtMarked = true;
            if (entity instanceof LivingEntity living && health != null) {
                // Health is capped at the entity's current maximum. Effects are replaced with
                // fresh copies, so the same snapshot can be applied on later channel ticks.
                living.setHealth(Math.min(health, living.getMaxHealth()));
                living.removeAllEffects();
                for (MobEffectInstance effect : effects) living.addEffect(new MobEffectInstance(effect));
            }
        }

        private long estimatedBytes() {
            return 112L + effects.size() * 64L;
        }
    }

    /**
     * One caster's recording: a rolling window of frames plus journals of block changes and
     * deaths. dimension stays null until the first tickPlayer, which keeps the journals from
     * recording anything before then.
     */
    private static final class History {
        private final UUID owner;
        private final Deque<Frame> frames = new ArrayDeque<>();
        private final List<BlockChange> blocks = new ArrayList<>();
        private final List<DeathRecord> deaths = new ArrayList<>();
        private ResourceKey<Level> dimension;
        private Vec3 center = Vec3.ZERO;
        private long estimatedBytes;
        /**
         * Once set, journaling stops and rewinds are refused until the next captureFrame wipes the
         * history.
         */
        private boolean overflow;
        private History(UUID owner) { this.owner = owner; }

        /**
         * Removes journal entries older than the earliest frame. With no frames at all, both
         * journals are emptied.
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
         * Rebuilds the byte estimate from every frame and journal entry, replacing any drift from
         * the incremental additions.
         */
        private void recomputeEstimatedBytes() {
            long total = 0L;
            for (Frame frame : frames) total = saturatingAdd(total, frame.estimatedBytes());
            for (BlockChange change : blocks) total = saturatingAdd(total, change.estimatedBytes());
            for (DeathRecord death : deaths) total = saturatingAdd(total, death.estimatedBytes());
            estimatedBytes = total;
        }

        private void resetAfterOverflow() {
            resetAfterRewind();
        }

        /**
         * Empties frames and journals and clears the overflow flag. The center and dimension are
         * kept.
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
     * Clamps at Long.MAX_VALUE for a positive addend. Example: Long.MAX_VALUE - 5 plus 10 gives
     * Long.MAX_VALUE. A negative addend is added unchecked.
     */
    private static long saturatingAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return left + right;
    }
}
