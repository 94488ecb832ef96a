/*
 * Keeps per-owner ability state in channels named by resource ids, created lazily and shared by
 * id. Plain channels are bare maps from owner UUID to a value; timed channels hold an action
 * stepped at most once per game tick through tickOwner; managed channels hold sessions and hand
 * each removed session to a cleanup callback with a reason. clearOwner empties one owner from all
 * three kinds, and clearAll empties every channel, running cleanups for timed and managed entries
 * and logging any that fail.
 */
package com.misaria.shared.ability;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.LoggerFactory;

public final class AbilitySessionRegistry {
    private static final Map<ResourceLocation, Channel<?>> CHANNELS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, TimedChannel> TIMED_CHANNELS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, ManagedChannel<?>> MANAGED_CHANNELS = new ConcurrentHashMap<>();

    /**
     * Carried in SessionMetadata; this class only reads the caster field of that metadata.
     */
    public enum ActivationType { PRESS, HOLD, TOGGLE, CHANT_RELEASE, CHANT_CHANNEL, CONTEXTUAL_REACTIVATION, PASSIVE_TOGGLE, TIMED_FIELD }

    public enum LifecycleState { CREATED, ACTIVE, RELEASING, COMPLETED, CANCELLED, INTERRUPTED, EXHAUSTED, INVALIDATED }

    public enum CleanupReason { RELEASED, COMPLETED, REPLACED, INTERRUPTED, EXHAUSTED, INVALIDATED }

    public record SessionMetadata(UUID caster, ResourceLocation abilityId, int mode, long nonce,
                                  ActivationType activationType, long startedAt, long endsAt) {}

    public interface ManagedSession { SessionMetadata metadata(); }

    /**
     * The same id always returns the same map, so every caller of an id must use the same value
     * type or the unchecked cast fails later at a read.
     */
    @SuppressWarnings("unchecked")
    public static <T> Channel<T> channel(ResourceLocation id) {
        return (Channel<T>) CHANNELS.computeIfAbsent(id, Channel::new);
    }

    public static TimedChannel timedChannel(ResourceLocation id) {
        return TIMED_CHANNELS.computeIfAbsent(id, TimedChannel::new);
    }

    /**
     * Only the first call for an id supplies the cleanup callback; later calls get the existing
     * channel and their callback is ignored.
     */
    public static <T extends ManagedSession> ManagedChannel<T> managedChannel(
            ResourceLocation id, BiConsumer<T, CleanupReason> cleanup) {
        return (ManagedChannel<T>) MANAGED_CHANNELS.computeIfAbsent(id, ignored -> new ManagedChannel<>(id, cleanup));
    }

    public static void tickOwner(LivingEntity owner) {
        // Timed actions run only on the server side; a null owner does nothing.
        if (owner == null || owner.level().isClientSide) return;
        long now = owner.level().getGameTime();
        // Every timed channel is asked, but each runs only if it has an entry for this owner.
        TIMED_CHANNELS.values().forEach(channel -> channel.tick(owner, now));
    }

    public static void clearOwner(UUID owner) {
        if (owner == null) return;
        // Plain channel entries are removed without any callback, unlike the timed and managed
        // ones on the next two lines.
        CHANNELS.values().forEach(channel -> channel.remove(owner));
        TIMED_CHANNELS.values().forEach(channel -> channel.cancel(owner));
        MANAGED_CHANNELS.values().forEach(channel -> channel.end(owner, CleanupReason.INVALIDATED));
    }

    public static void clearAll() {
        // Plain channels are maps, so clearing them drops values with no cleanup.
        CHANNELS.values().forEach(Map::clear);
        TIMED_CHANNELS.values().forEach(TimedChannel::clear);
        MANAGED_CHANNELS.values().forEach(ManagedChannel::clear);
    }

    private static void logCleanupFailure(ResourceLocation channel, RuntimeException failure) {
        LoggerFactory.getLogger(AbilitySessionRegistry.class)
                .error("Ability channel {} failed during shutdown cleanup", channel, failure);
    }

    /**
     * Extends ConcurrentHashMap so callers use map methods directly, keyed by owner UUID; as with
     * any ConcurrentHashMap, null values are rejected.
     */
    public static final class Channel<T> extends ConcurrentHashMap<UUID, T> {
        private final ResourceLocation id;

        private Channel(ResourceLocation id) { this.id = id; }
        public ResourceLocation id() { return id; }
    }

    public static final class ManagedChannel<T extends ManagedSession> {
        private final ResourceLocation id;
        private final Map<UUID, T> entries = new ConcurrentHashMap<>();
        private final BiConsumer<T, CleanupReason> cleanup;

        private ManagedChannel(ResourceLocation id, BiConsumer<T, CleanupReason> cleanup) {
            this.id = id;
            // A null cleanup becomes a no-op, so the calls to accept below need no null check.
            this.cleanup = cleanup == null ? (ignored, reason) -> {} : cleanup;
        }

        public ResourceLocation id() { return id; }
        public T get(UUID owner) { return owner == null ? null : entries.get(owner); }
        public boolean active(UUID owner) { return get(owner) != null; }
        public Iterable<T> values() { return entries.values(); }

        public void start(T session) {
            // Sessions with no metadata or no caster are dropped silently, since the caster is the
            // map key.
            if (session == null || session.metadata() == null || session.metadata().caster() == null) return;
            T previous = entries.put(session.metadata().caster(), session);
            // Starting the same instance again does not clean it up; a different earlier session
            // for that caster is cleaned up with REPLACED.
            if (previous != null && previous != session) cleanup.accept(previous, CleanupReason.REPLACED);
        }

        /**
         * Removes without running cleanup, so the caller takes over ending the session.
         */
        public T take(UUID owner) { return owner == null ? null : entries.remove(owner); }

        public void end(UUID owner, CleanupReason reason) {
            T removed = take(owner);
            // A null reason is reported as INVALIDATED.
            if (removed != null) cleanup.accept(removed, reason == null ? CleanupReason.INVALIDATED : reason);
        }

        private void clear() {
            SessionDrain.clear(entries, entry -> cleanup.accept(entry, CleanupReason.INVALIDATED),
                    failure -> logCleanupFailure(id, failure));
        }
    }

    /**
     * COMPLETE and CANCEL are handled the same in tick: both remove the entry and run its cleanup;
     * only CONTINUE keeps it.
     */
    public enum Result { CONTINUE, COMPLETE, CANCEL }

    @FunctionalInterface
    public interface TimedAction {
        Result tick(LivingEntity owner, long now);
    }

    public static final class TimedChannel {
        private final ResourceLocation id;
        private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();

        private TimedChannel(ResourceLocation id) { this.id = id; }
        public ResourceLocation id() { return id; }
        public boolean active(UUID owner) { return owner != null && entries.containsKey(owner); }

        public void start(LivingEntity owner, TimedAction action, Runnable cleanup) {
            if (owner == null || action == null) return;
            // The new entry gets a fresh cadence; the previous entry's cleanup runs after the new
            // one is already in place.
            Entry previous = entries.put(owner.getUUID(), new Entry(action, cleanup == null ? () -> {} : cleanup));
            if (previous != null) previous.cleanup.run();
        }

        public void cancel(UUID owner) {
            if (owner == null) return;
            Entry removed = entries.remove(owner);
            if (removed != null) removed.cleanup.run();
        }

        private void tick(LivingEntity owner, long now) {
            Entry entry = entries.get(owner.getUUID());
            // The cadence lets an entry act once per game time, so two tickOwner calls at time 100
            // run the action once, and a call at 101 runs it again.
            if (entry == null || !entry.cadence.advance(now)) return;
            Result result;
            try {
                result = entry.action.tick(owner, now);
            } catch (RuntimeException failure) {
                LoggerFactory.getLogger(AbilitySessionRegistry.class)
                        .error("Cancelling ability channel {} for owner {} after tick failure", id, owner.getUUID(), failure);
                result = Result.CANCEL;
            }
            // The two-argument remove succeeds only if this same entry is still stored; if the
            // action replaced itself through start, that already ran this entry's cleanup, and the
            // new entry stays.
            if (result != Result.CONTINUE && entries.remove(owner.getUUID(), entry)) entry.cleanup.run();
        }

        private void clear() {
            SessionDrain.clear(entries, entry -> entry.cleanup.run(),
                    failure -> logCleanupFailure(id, failure));
        }

        private static final class Entry {
            private final TimedAction action;
            private final Runnable cleanup;
            /**
             * Each entry has its own cadence, so a restarted action may step in the same tick the
             * old one did.
             */
            private final TickCadence cadence = new TickCadence();
            private Entry(TimedAction action, Runnable cleanup) { this.action = action; this.cleanup = cleanup; }
        }
    }

    private AbilitySessionRegistry() {}
}
