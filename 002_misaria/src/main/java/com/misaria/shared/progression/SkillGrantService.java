/*
 * Grants skills on the server and records on each skill instance which acquisition paths produced
 * it, as OR-ed bits in the instance tag, so one path can be withdrawn without touching the others.
 * grant resolves the entity's skill storage and then takes one of three paths. It either revives a
 * negative-mastery instance through the UNLOCK_SKILL event, masters an existing one, or creates
 * and learns a new one, optionally mastering it through SKILL_MASTERY. registerProtectionHooks
 * installs listeners, once, that block unavailable or disallowed skills and block the plunder of
 * created unique skills. Its unlock listener reads a thread-local source that grant sets around
 * its unlock and learn calls, so those unlocks are tagged with the caller's source.
 */
package com.misaria.shared.progression;

import com.misaria.platform.config.ServerBalanceConfig;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class SkillGrantService {
    /** Tag key marking created skills. */
    public static final String CREATED_PROVENANCE = "misaria_created_technique";
    /**
     * Set only by markCreated with unique=true; the plunder hook refuses any instance carrying it.
     */
    public static final String CREATED_UNIQUE = "misaria_created_unique";
    /**
     * Int tag holding the OR of GrantSource bits; a missing key reads as 0, meaning no recorded
     * source.
     */
    private static final String ACQUISITION_SOURCES = "misaria_acquisition_sources";
    /**
     * One-shot flag written by markNativeCreationHandled and cleared by
     * consumeNativeCreationHandled.
     */
    public static final String CREATION_ALREADY_HANDLED = "misaria_creation_already_handled";
    /**
     * compareAndSet lets only the first registerProtectionHooks call through, so listeners are
     * never added twice.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    /**
     * The source of the grant in progress on this thread. It is set only around grant's event or
     * learn call and removed in finally, so a later unrelated unlock on the same thread falls back
     * to ORDINARY.
     */
    private static final ThreadLocal<GrantSource> ACTIVE_SOURCE = new ThreadLocal<>();

    public static void registerProtectionHooks() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        // Terrain damage is blocked only when the skill has a balance entry that forbids it; a
        // skill with no entry passes.
        TensuraSkillEvents.SKILL_GRIEF_PRE.register((instance, level, owner, x, y, z) -> {
            var config = ServerBalanceConfig.ability(instance.getSkillId());
            return config == null || config.allowTerrainDamage.get() ? EventResult.pass() : EventResult.interruptFalse();
        });
        // Plunder is refused when the targeted skill exists in the target's storage and is tagged
        // created-unique. A target without storage, or a null changed value, passes.
        TensuraSkillEvents.SKILL_PLUNDER.register((target, user, force, changed) -> {
            if (!(target instanceof StorageHolder holder) || changed.get() == null) return EventResult.pass();
            Skills skills = (Skills) holder.manasCore$getStorage(SkillStorage.getKey());
            return skills.getSkill(changed.get()).filter(SkillGrantService::isCreatedUnique).isPresent()
                    ? EventResult.interruptFalse()
                    : EventResult.pass();
        });
        // Unlocks fail for content unavailable to the player or disallowed by balance config, and
        // lineage skills fail for a server player who cannot claim them. A passing unlock gets the
        // thread's active source bit, or ORDINARY when no grant is running.
        SkillEvents.UNLOCK_SKILL.register((ability, player, message) -> {
            if (!ContentAvailability.isAvailable(ability.getSkill(), player)
                    || !ServerBalanceConfig.mayAcquire(ability.getSkillId())) {
                return EventResult.interruptFalse();
            }
            if (player instanceof ServerPlayer serverPlayer
                    && DemonicSoulExclusivity.isLineageSkill(ability.getSkill())
                    && !DemonicSoulExclusivity.canClaim(serverPlayer)) {
                return EventResult.interruptFalse();
            }
            markSource(ability, Optional.ofNullable(ACTIVE_SOURCE.get()).orElse(GrantSource.ORDINARY));
            return EventResult.pass();
        });
        // The activate, toggle, scroll and pre-tick listeners apply the same availability check,
        // so a skill that is already held but unavailable cannot be used.
        SkillEvents.ACTIVATE_SKILL.register((ability, player, type, ticks) -> ContentAvailability.isAvailable(ability.get().getSkill(), player)
                ? EventResult.pass()
                : EventResult.interruptFalse());
        SkillEvents.TOGGLE_SKILL.register((ability, player) -> ContentAvailability.isAvailable(ability.get().getSkill(), player)
                ? EventResult.pass()
                : EventResult.interruptFalse());
        SkillEvents.SKILL_SCROLL.register((ability, player, direction, scrollAmount) -> ContentAvailability.isAvailable(ability.get().getSkill(), player)
                ? EventResult.pass()
                : EventResult.interruptFalse());
        SkillEvents.SKILL_PRE_TICK.register((ability, player) -> ContentAvailability.isAvailable(ability.getSkill(), player)
                ? EventResult.pass()
                : EventResult.interruptFalse());
    }

    /**
     * ACQUIRED is a newly created instance, LEARNED a revived negative-mastery one, and MASTERED
     * any grant that ended mastered. ALREADY_USABLE is a held skill this call neither learned nor
     * mastered, and UNAVAILABLE is a refusal or unusable input.
     */
    public enum Result {
        ACQUIRED,
        LEARNED,
        MASTERED,
        ALREADY_USABLE,
        UNAVAILABLE;

        public boolean changed() { return this == ACQUIRED || this == LEARNED || this == MASTERED; }
    }

    /** A bit that can be removed independently from every other acquisition path. */
    public enum GrantSource {
        /**
         * Each constant owns a distinct power-of-two bit, so sources combine with OR and can be
         * cleared one by one; a new constant needs an unused bit such as 4.
         */
        ORDINARY(1),
        FORTUNE_STATUS(2);

        private final int bit;

        GrantSource(int bit) { this.bit = bit; }
    }

    /**
     * Shorthand that records the grant under ORDINARY.
     */
    public static Result grant(LivingEntity entity, ManasSkill skill, boolean master, boolean notify) {
        return grant(entity, skill, master, notify, GrantSource.ORDINARY);
    }

    /**
     * Returns UNAVAILABLE on the client, for an entity that is not a storage holder, or for a null
     * skill; otherwise it fetches the entity's skill storage and delegates.
     */
    public static Result grant(LivingEntity entity, ManasSkill skill, boolean master, boolean notify,
                               GrantSource source) {
        if (entity.level().isClientSide || !(entity instanceof StorageHolder holder) || skill == null) {
            return Result.UNAVAILABLE;
        }
        Skills skills = (Skills) holder.manasCore$getStorage(SkillStorage.getKey());
        return grant(skills, entity, skill, master, notify, source);
    }

    public static Result grant(Skills skills, LivingEntity entity, ManasSkill skill, boolean master, boolean notify) {
        return grant(skills, entity, skill, master, notify, GrantSource.ORDINARY);
    }

    /**
     * Every result other than UNAVAILABLE leaves the given source bit recorded on the instance.
     */
    public static Result grant(Skills skills, LivingEntity entity, ManasSkill skill, boolean master, boolean notify,
                               GrantSource source) {
        if (entity.level().isClientSide || skill == null) return Result.UNAVAILABLE;
        var existing = skills.getSkill(skill);
        if (existing.isPresent()) {
            ManasSkillInstance instance = existing.get();
            // Negative mastery means held but not learned. The old mastery and remove time are
            // saved so that a refused unlock can restore them exactly.
            if (instance.getMastery() < 0.0D) {
                double previousMastery = instance.getMastery();
                int previousRemoveTime = instance.getRemoveTime();
                instance.setMastery(0.0D);
                instance.setRemoveTime(-1);
                // The granted state, including NoMagiculeCost, is in place before the event so
                // listeners see it, and it is undone on refusal.
                instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                Changeable<MutableComponent> acquisition = Changeable.of(notify
                        ? nativeAcquiredMessage(instance)
                        : null);
                // Set around the event so this class's UNLOCK_SKILL listener tags the instance
                // with the caller's source rather than ORDINARY.
                ACTIVE_SOURCE.set(source);
                EventResult permission;
                try {
                    permission = SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(instance, entity, acquisition);
                } finally {
                    ACTIVE_SOURCE.remove();
                }
                // A refusal rolls back mastery, remove time and tag, and marks both instance and
                // storage dirty before reporting UNAVAILABLE.
                if (permission.isFalse()) {
                    instance.setMastery(previousMastery);
                    instance.setRemoveTime(previousRemoveTime);
                    instance.getOrCreateTag().remove("NoMagiculeCost");
                    instance.markDirty();
                    skills.markDirty();
                    return Result.UNAVAILABLE;
                }
                instance.onLearnSkill(entity);
                markSource(instance, source);
                if (acquisition.isPresent()) entity.sendSystemMessage(acquisition.get());
                // Mastery is tried only when requested; if SKILL_MASTERY refuses, the skill stays
                // learned and the result is LEARNED.
                boolean mastered = master && masterInstance(instance, entity);
                instance.markDirty();
                skills.markDirty();
                if (notify && mastered) sendNativeMastered(entity, instance);
                return mastered ? Result.MASTERED : Result.LEARNED;
            }
            // An existing usable skill only gains the source bit when mastery was not requested or
            // is already reached.
            if (!master || instance.isMastered(entity)) {
                markSource(instance, source);
                return Result.ALREADY_USABLE;
            }
            markSource(instance, source);
            // A mastery refused by listeners leaves the instance as it was, apart from the new
            // source bit. It reports ALREADY_USABLE without marking the storage dirty.
            if (!masterInstance(instance, entity)) return Result.ALREADY_USABLE;
            instance.markDirty();
            skills.markDirty();
            if (notify) sendNativeMastered(entity, instance);
            return Result.MASTERED;
        }

        // A new instance gets remove time -1, mastery 0 and its source bit before learnSkill, so
        // it enters storage already tagged.
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.setOwningStorage(skills);
        instance.setRemoveTime(-1);
        instance.setMastery(0.0D);
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        markSource(instance, source);
        MutableComponent acquired = notify ? nativeAcquiredMessage(instance) : null;
        // Set around learnSkill so that any UNLOCK_SKILL listener called during learning records
        // this source; it is cleared in finally even if learning throws.
        ACTIVE_SOURCE.set(source);
        boolean learned;
        try {
            learned = skills.learnSkill(instance, acquired);
        } finally {
            ACTIVE_SOURCE.remove();
        }
        // A refused learn returns before any mastery attempt or dirty marking.
        if (!learned) return Result.UNAVAILABLE;
        boolean mastered = master && masterInstance(instance, entity);
        if (notify && mastered) sendNativeMastered(entity, instance);
        instance.markDirty();
        skills.markDirty();
        return mastered ? Result.MASTERED : Result.ACQUIRED;
    }

    /**
     * Tags the instance as created, and also as created-unique when asked, which makes the plunder
     * hook refuse it. Remove time -1 is set as grant does.
     */
    public static void markCreated(ManasSkillInstance instance, boolean unique) {
        instance.getOrCreateTag().putBoolean(CREATED_PROVENANCE, true);
        if (unique) instance.getOrCreateTag().putBoolean(CREATED_UNIQUE, true);
        instance.setRemoveTime(-1);
        instance.markDirty();
    }

    public static boolean isCreated(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean(CREATED_PROVENANCE);
    }

    public static boolean isCreatedUnique(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean(CREATED_UNIQUE);
    }

    /**
     * True when the source's bit is among the stored bits; for example, stored 3 checked for
     * FORTUNE_STATUS gives 3 & 2 = 2, so true.
     */
    public static boolean hasSource(ManasSkillInstance instance, GrantSource source) {
        return instance != null && (instance.getOrCreateTag().getInt(ACQUISITION_SOURCES) & source.bit) != 0;
    }

    /**
     * Masks out the given bit and tests for any left; for example, stored 2 checked for
     * FORTUNE_STATUS gives 2 & ~2 = 0, false, so that source alone holds the skill.
     */
    public static boolean hasSourceOtherThan(ManasSkillInstance instance, GrantSource source) {
        if (instance == null) return false;
        int sources = instance.getOrCreateTag().getInt(ACQUISITION_SOURCES);
        return (sources & ~source.bit) != 0;
    }

    /**
     * Clears one bit, and deletes the tag once no bits remain, so a sourceless instance carries no
     * key. For example, 3 without ORDINARY leaves 2, which is stored back. The skill itself is not
     * removed.
     */
    public static void removeSource(ManasSkillInstance instance, GrantSource source) {
        if (instance == null) return;
        int sources = instance.getOrCreateTag().getInt(ACQUISITION_SOURCES) & ~source.bit;
        if (sources == 0) {
            instance.getOrCreateTag().remove(ACQUISITION_SOURCES);
        } else {
            instance.getOrCreateTag().putInt(ACQUISITION_SOURCES, sources);
        }
        instance.markDirty();
    }

    /**
     * OR-ing makes marking the same source twice a no-op; a null instance or source is ignored.
     */
    private static void markSource(ManasSkillInstance instance, GrantSource source) {
        if (instance == null || source == null) return;
        int sources = instance.getOrCreateTag().getInt(ACQUISITION_SOURCES);
        instance.getOrCreateTag().putInt(ACQUISITION_SOURCES, sources | source.bit);
        instance.markDirty();
    }

    /** Marks a selection whose native creation has already been handled. */
    public static void markNativeCreationHandled(ManasSkillInstance selected) {
        if (selected != null) selected.getOrCreateTag().putBoolean(CREATION_ALREADY_HANDLED, true);
    }

    /**
     * True at most once per mark: the flag is removed when found, so a second call returns false
     * until it is marked again.
     */
    public static boolean consumeNativeCreationHandled(ManasSkillInstance selected) {
        if (selected == null || !selected.getOrCreateTag().getBoolean(CREATION_ALREADY_HANDLED)) return false;
        selected.getOrCreateTag().remove(CREATION_ALREADY_HANDLED);
        return true;
    }

    private static MutableComponent nativeAcquiredMessage(ManasSkillInstance instance) {
        return SkillHelper.getAcquiringMessage(instance);
    }

    private static boolean masterInstance(ManasSkillInstance instance, LivingEntity entity) {
        // Proposes full mastery. Listeners may change the value, which is then capped at the
        // maximum, and isMastered is rechecked because a listener may have lowered it; if so the
        // previous mastery is restored.
        Changeable<Double> mastery = Changeable.of((double) instance.getMaxMastery());
        // A false result refuses mastery before anything is changed.
        if (SkillEvents.SKILL_MASTERY.invoker().master(instance, entity, mastery).isFalse()) return false;
        double previousMastery = instance.getMastery();
        instance.setMastery(Math.min(mastery.get(), instance.getMaxMastery()));
        if (!instance.isMastered(entity)) {
            instance.setMastery(previousMastery);
            return false;
        }
        // onSkillMastered runs only after the new mastery has been confirmed by isMastered.
        instance.onSkillMastered(entity);
        return true;
    }

    private static void sendNativeMastered(LivingEntity entity, ManasSkillInstance instance) {
        entity.sendSystemMessage(Component.translatable("tensura.skill.mastery", instance.getChatDisplayName(true)));
    }

    private SkillGrantService() {
    }
}
