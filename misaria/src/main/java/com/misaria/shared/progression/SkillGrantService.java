/*
 * Grants skills to living entities on the server and guards skill use through event hooks. The
 * grant overloads resolve the skill storage and then either revive an instance whose mastery is
 * negative, add a new instance through learnSkill, or master one already learned, reporting the
 * outcome as a Result. The source of a grant reaches the UNLOCK_SKILL listener through a
 * thread-local set only around the unlock call, and each source is kept as a bit in the instance's
 * tag so later code can ask which sources granted it. Provenance and creation-handled flags live
 * in the same tag, and registerProtectionHooks installs its listeners once, ignoring later calls.
 */
package com.misaria.shared.progression;

import com.misaria.platform.config.CopyRulesConfig;
import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.shared.inventory.SyntheticBodySafety;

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
    /**
     * changed() is true for the three outcomes that learn or master the skill; ALREADY_USABLE may
     * still add a source bit but is not counted as a change.
     */
    public enum Result {
        ACQUIRED, LEARNED, MASTERED, ALREADY_USABLE, UNAVAILABLE;
        public boolean changed() { return this == ACQUIRED || this == LEARNED || this == MASTERED; }
    }
    /**
     * Each source owns one bit: ORDINARY is 1 and FORTUNE_STATUS is 2, so an instance granted by
     * both stores 3 in its tag.
     */
    public enum GrantSource {
        ORDINARY(1),
        FORTUNE_STATUS(1 << 1);
        private final int bit;

        GrantSource(int bit) { this.bit = bit; }
    }

    public static final String CREATED_PROVENANCE = "misaria_created_technique";
    public static final String CREATED_UNIQUE = "misaria_created_unique";
    /**
     * Tag key holding the OR of the bits of every source that has granted the instance.
     */
    private static final String ACQUISITION_SOURCES =
            "misaria_acquisition_sources";
    public static final String CREATION_ALREADY_HANDLED = "misaria_creation_already_handled";
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    /**
     * Set only while an unlock or learnSkill call runs, so a listener on the same thread can tell
     * which source is granting; when empty, the unlock was not started by this class.
     */
    private static final ThreadLocal<GrantSource> ACTIVE_SOURCE =
            new ThreadLocal<>();

    public static void registerProtectionHooks() {
        // compareAndSet lets exactly one caller register; without it a second call would add every
        // listener again and each event would be handled twice.
        if (!REGISTERED.compareAndSet(false, true)) return;
        // Terrain damage by a skill is blocked only when a balance policy exists for it and
        // disallows that damage; a skill with no policy passes.
        TensuraSkillEvents.SKILL_GRIEF_PRE.register((instance, level, owner, x, y, z) -> {
            if (instance == null) return EventResult.pass();
            ServerBalanceConfig.Ability policy = ServerBalanceConfig.ability(instance.getSkillId());
            return policy == null || policy.allowTerrainDamage.get() ? EventResult.pass() : EventResult.interruptFalse();
        });
        // Refuses to plunder a skill the target holds as a created unique; a target without
        // storage or a null changed skill passes.
        TensuraSkillEvents.SKILL_PLUNDER.register((target, user, force, changed) -> {
            if (target instanceof StorageHolder holder && changed.get() != null) {
                Skills targetSkills = holder.manasCore$getStorage(SkillStorage.getKey());
                return targetSkills.getSkill(changed.get()).filter(SkillGrantService::isCreatedUnique)
                        .isPresent() ? EventResult.interruptFalse() : EventResult.pass();
            }
            return EventResult.pass();
        });
        // Applies to every unlock, including the ones this class triggers: availability and
        // balance config come first, then lineage exclusivity for players, which only checks and
        // does not record a claim.
        SkillEvents.UNLOCK_SKILL.register((instance, owner, message) -> {
            if (!ContentAvailability.isAvailable(instance.getSkill(), owner)
                    || !ServerBalanceConfig.mayAcquire(instance.getSkillId())) {
                return EventResult.interruptFalse();
            }
            if (owner instanceof ServerPlayer player
                    && DemonicSoulExclusivity.isLineageSkill(instance.getSkill())
                    && !DemonicSoulExclusivity.canClaim(player)) {
                return EventResult.interruptFalse();
            }
            // Record the source of the grant in progress, or ordinary if none.
            markSource(instance, Optional.ofNullable(
                    ACTIVE_SOURCE.get()).orElse(GrantSource.ORDINARY));
            return EventResult.pass();
        });
        // The same availability gate applies to activation, toggling, scrolling and each pre-tick,
        // interrupting the action when it fails.
        SkillEvents.ACTIVATE_SKILL.register((changed, owner, mode, heldTicks) ->
                ContentAvailability.isAvailable(changed.get().getSkill(), owner)
                        ? EventResult.pass() : EventResult.interruptFalse());
        SkillEvents.TOGGLE_SKILL.register((changed, owner) ->
                ContentAvailability.isAvailable(changed.get().getSkill(), owner)
                        ? EventResult.pass() : EventResult.interruptFalse());
        SkillEvents.SKILL_SCROLL.register((changed, owner, mode, value) ->
                ContentAvailability.isAvailable(changed.get().getSkill(), owner)
                        ? EventResult.pass() : EventResult.interruptFalse());
        SkillEvents.SKILL_PRE_TICK.register((instance, owner) ->
                ContentAvailability.isAvailable(instance.getSkill(), owner)
                        ? EventResult.pass() : EventResult.interruptFalse());
    }

    public static Result grant(
            LivingEntity owner, ManasSkill skill, boolean master, boolean feedback) {
        return grant(owner, skill, master, feedback, GrantSource.ORDINARY);
    }

    /**
     * Copying is an ordinary acquisition, but synthetic bodies and skills
     * that may not be copied are rejected.
     */
    public static Result grantCopied(
            LivingEntity owner, ManasSkill skill, boolean master, boolean feedback) {
        return SyntheticBodySafety.isSynthetic(owner) || !CopyRulesConfig.canCopy(skill)
                ? Result.UNAVAILABLE : grant(owner, skill, master, feedback);
    }

    public static Result grantCopied(
            Skills skills, LivingEntity owner, ManasSkill skill, boolean master,
            boolean feedback) {
        return SyntheticBodySafety.isSynthetic(owner) || !CopyRulesConfig.canCopy(skill)
                ? Result.UNAVAILABLE : grant(skills, owner, skill, master, feedback);
    }

    /**
     * Passes the copier and source to the copy rules as well; the grant itself is still recorded
     * as ORDINARY.
     */
    public static Result grantCopied(
            LivingEntity owner, ManasSkill skill, boolean master, boolean feedback,
            String copier, LivingEntity source) {
        return SyntheticBodySafety.isSynthetic(owner)
                || !CopyRulesConfig.canCopy(skill, copier, source) ? Result.UNAVAILABLE
                : grant(owner, skill, master, feedback);
    }

    public static Result grantCopied(
            Skills skills, LivingEntity owner, ManasSkill skill, boolean master,
            boolean feedback, String copier, LivingEntity source) {
        return SyntheticBodySafety.isSynthetic(owner)
                || !CopyRulesConfig.canCopy(skill, copier, source) ? Result.UNAVAILABLE
                : grant(skills, owner, skill, master, feedback);
    }

    public static Result grant(
            LivingEntity owner, ManasSkill skill, boolean master,
            boolean feedback, GrantSource source) {
        // Client side, entities without storage and a null skill are UNAVAILABLE before any
        // storage lookup.
        if (owner.level().isClientSide || !(owner instanceof StorageHolder holder)
                || skill == null) return Result.UNAVAILABLE;
        Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
        return grant(skills, owner, skill, master, feedback, source);
    }

    public static Result grant(
            Skills skills, LivingEntity owner, ManasSkill skill,
            boolean master, boolean feedback) {
        return grant(skills, owner, skill, master, feedback, GrantSource.ORDINARY);
    }

    public static Result grant(
            Skills skills, LivingEntity owner, ManasSkill skill, boolean master,
            boolean feedback, GrantSource source) {
        // Checked again because this overload can be called directly with a storage already in
        // hand.
        if (owner.level().isClientSide || skill == null) return Result.UNAVAILABLE;
        Optional<ManasSkillInstance> existing = skills.getSkill(skill);
        if (existing.isPresent()) {
            ManasSkillInstance learned = existing.get();
            // An instance with negative mastery is treated as not yet learned: it goes through the
            // unlock event and reports LEARNED rather than ACQUIRED.
            if (learned.getMastery() < 0) {
                // Old mastery and remove time are saved so that a refused unlock can restore them
                // exactly.
                double previousMastery = learned.getMastery();
                int previousRemoveTime = learned.getRemoveTime();
                learned.setMastery(0);
                learned.setRemoveTime(-1);
                learned.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                // Changeable lets listeners replace or clear the message; without feedback it
                // starts as null and nothing is sent.
                Changeable<MutableComponent> unlockMessage =
                        Changeable.of(feedback ? nativeAcquiredMessage(learned) : null);
                // The finally block clears the source even if a listener throws, so it cannot leak
                // into a later unlock on this thread.
                ACTIVE_SOURCE.set(source);
                EventResult unlockResult;
                try {
                    unlockResult = SkillEvents.UNLOCK_SKILL.invoker()
                            .unlockSkill(learned, owner, unlockMessage);
                } finally {
                    ACTIVE_SOURCE.remove();
                }
                if (unlockResult.isFalse()) {
                    // Roll back the placeholder state when the unlock is refused.
                    learned.setMastery(previousMastery);
                    learned.setRemoveTime(previousRemoveTime);
                    learned.getOrCreateTag().remove("NoMagiculeCost");
                    learned.markDirty();
                    skills.markDirty();
                    return Result.UNAVAILABLE;
                }
                // The learn callback and the source bit run only after the unlock event has
                // passed.
                learned.onLearnSkill(owner);
                markSource(learned, source);
                if (unlockMessage.isPresent()) owner.sendSystemMessage(unlockMessage.get());
                // Short-circuits, so no mastery event fires when master is false.
                boolean mastered = master && masterInstance(learned, owner);
                learned.markDirty();
                skills.markDirty();
                if (feedback && mastered) sendNativeMastered(owner, learned);
                // Example: a negative-mastery instance granted with master true whose mastery
                // event passes returns MASTERED; with master false it returns LEARNED.
                return mastered ? Result.MASTERED : Result.LEARNED;
            }
            // For an already learned instance, only mastering can change it; a refused mastery
            // reports ALREADY_USABLE. A repeated grant still adds its source bit.
            markSource(learned, source);
            if (master && !learned.isMastered(owner)) {
                if (!masterInstance(learned, owner)) return Result.ALREADY_USABLE;
                learned.markDirty();
                skills.markDirty();
                if (feedback) sendNativeMastered(owner, learned);
                return Result.MASTERED;
            }
            return Result.ALREADY_USABLE;
        }

        // A new instance gets the same setup as a revived one, and its source bit is written
        // before learnSkill so the tag already carries it when the instance is stored.
        ManasSkillInstance learned = skill.createDefaultInstance();
        learned.setOwningStorage(skills);
        learned.setRemoveTime(-1);
        learned.setMastery(0);
        learned.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        markSource(learned, source);
        MutableComponent message = feedback ? nativeAcquiredMessage(learned) : null;
        ACTIVE_SOURCE.set(source);
        boolean acquired;
        try {
            acquired = skills.learnSkill(learned, message);
        } finally {
            ACTIVE_SOURCE.remove();
        }
        // A refused learn discards the new instance without marking anything dirty.
        if (!acquired) return Result.UNAVAILABLE;
        // Mastery is attempted only after learning succeeded, so a failed mastery still leaves
        // ACQUIRED.
        boolean mastered = master && masterInstance(learned, owner);
        if (feedback && mastered) sendNativeMastered(owner, learned);
        learned.markDirty();
        skills.markDirty();
        return mastered ? Result.MASTERED : Result.ACQUIRED;
    }

    /**
     * Sets the created flag, plus the unique flag only when asked; passing false never clears a
     * unique flag set earlier, and that flag is what the plunder hook checks.
     */
    public static void markCreated(ManasSkillInstance learned, boolean unique) {
        learned.getOrCreateTag().putBoolean(CREATED_PROVENANCE, true);
        if (unique) learned.getOrCreateTag().putBoolean(CREATED_UNIQUE, true);
        learned.setRemoveTime(-1);
        learned.markDirty();
    }

    public static boolean isCreated(ManasSkillInstance instance) {
        // A missing key reads as false, so an instance that was never marked counts as not
        // created.
        return instance != null && instance.getOrCreateTag().getBoolean(CREATED_PROVENANCE);
    }

    public static boolean isCreatedUnique(ManasSkillInstance instance) {
        return instance != null && instance.getOrCreateTag().getBoolean(CREATED_UNIQUE);
    }

    /**
     * A bit set records every source that has granted this instance.
     */
    public static boolean hasSource(
            ManasSkillInstance instance, GrantSource source) {
        // Example: with a stored 3 and FORTUNE_STATUS (2), 3 & 2 = 2, so true; a missing key reads
        // 0 and gives false.
        return instance != null && (instance.getOrCreateTag()
                .getInt(ACQUISITION_SOURCES) & source.bit) != 0;
    }

    /** True if any source other than the given one has granted this instance. */
    public static boolean hasSourceOtherThan(
            ManasSkillInstance instance, GrantSource source) {
        if (instance == null) return false;
        int sources = instance.getOrCreateTag().getInt(ACQUISITION_SOURCES);
        // Example: a stored 2 with FORTUNE_STATUS gives 2 & ~2 = 0, so false; a stored 3 gives 1,
        // so true, because ORDINARY also granted it.
        return (sources & ~source.bit) != 0;
    }

    public static void removeSource(
            ManasSkillInstance instance, GrantSource source) {
        if (instance == null) return;
        // Clears only this source's bit, so 3 minus FORTUNE_STATUS leaves 1; when no bits remain,
        // the key is removed instead of storing 0.
        int sources = instance.getOrCreateTag().getInt(ACQUISITION_SOURCES)
                & ~source.bit;
        if (sources == 0) instance.getOrCreateTag().remove(ACQUISITION_SOURCES);
        else instance.getOrCreateTag().putInt(ACQUISITION_SOURCES, sources);
        instance.markDirty();
    }

    private static void markSource(
            ManasSkillInstance instance, GrantSource source) {
        // OR-ing makes repeated marks harmless, and a null instance or source is skipped.
        if (instance == null || source == null) return;
        int sources = instance.getOrCreateTag().getInt(ACQUISITION_SOURCES);
        instance.getOrCreateTag().putInt(
                ACQUISITION_SOURCES, sources | source.bit);
        instance.markDirty();
    }

    /**
     * Flags an instance whose creation has already been handled; the flag is
     * cleared once by consumeNativeCreationHandled.
     */
    public static void markNativeCreationHandled(ManasSkillInstance selected) {
        if (selected != null) selected.getOrCreateTag().putBoolean(
                CREATION_ALREADY_HANDLED, true);
    }

    public static boolean consumeNativeCreationHandled(
            ManasSkillInstance selected) {
        // Returns true once per mark: the first call that sees the flag removes it, so the next
        // call returns false.
        if (selected == null || !selected.getOrCreateTag().getBoolean(
                CREATION_ALREADY_HANDLED)) return false;
        selected.getOrCreateTag().remove(CREATION_ALREADY_HANDLED);
        return true;
    }

    private static MutableComponent nativeAcquiredMessage(
            ManasSkillInstance learned) {
        return SkillHelper.getAcquiringMessage(learned);
    }

    private static boolean masterInstance(
            ManasSkillInstance learned, LivingEntity owner) {
        // The event asks for full mastery; listeners may change the requested amount, but the
        // value set is capped at the maximum.
        Changeable<Double> requested = Changeable.of((double) learned.getMaxMastery());
        EventResult result = SkillEvents.SKILL_MASTERY.invoker()
                .master(learned, owner, requested);
        // A refused event returns before mastery is touched.
        if (result.isFalse()) return false;
        // Saved so the value can be restored when the new amount does not reach mastery.
        double previousMastery = learned.getMastery();
        learned.setMastery(Math.min(requested.get(), learned.getMaxMastery()));
        // If a listener lowers the amount and the instance stays unmastered, the previous mastery
        // is restored, this returns false and the mastered callback never runs.
        if (!learned.isMastered(owner)) {
            learned.setMastery(previousMastery);
            return false;
        }
        // The mastered callback runs only after isMastered confirms the new value.
        learned.onSkillMastered(owner);
        return true;
    }

    private static void sendNativeMastered(
            LivingEntity owner, ManasSkillInstance learned) {
        // Uses the translation key tensura.skill.mastery with the skill's chat display name as its
        // argument.
        owner.sendSystemMessage(Component.translatable(
                "tensura.skill.mastery", learned.getChatDisplayName(true)));
    }

    private SkillGrantService() {}
}
