/*
 * Adds or upgrades a skill in an entity's ManasCore skill storage from server-side code and
 * reports what changed as a Result. `grant` either creates a new instance at zero mastery, or
 * revives a held instance with negative mastery by firing UNLOCK_SKILL. It can then run the
 * mastery event. Both grant paths set the NoMagiculeCost flag, which the unlock hook from
 * `registerProtectionHooks` uses to tell granted Misaria Unique Skills from natural ones. The tag
 * helpers at the end record created provenance and a one-shot creation-handled marker.
 */
package com.misaria.util;

import com.misaria.config.MisariaConfig;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Grants Tensura skills through their native storage path and reports the result.
 */
public final class SkillGrantService {
	/**
	 * NBT key that `markCreated` sets on every created instance and `isCreated` reads.
	 */
	public static final String CREATED_PROVENANCE = "misaria_created_technique";
	/** Marks created Unique Skills, which cannot be plundered. */
	public static final String CREATED_UNIQUE = "misaria_created_unique";
	/**
	 * One-shot NBT key, set by `markNativeCreationHandled` and cleared by
	 * `consumeNativeCreationHandled`.
	 */
	public static final String CREATION_ALREADY_HANDLED = "misaria_creation_already_handled";
	/**
	 * Makes `registerProtectionHooks` add its listeners only once, even when it is called
	 * repeatedly or from several threads.
	 */
	private static final AtomicBoolean REGISTERED = new AtomicBoolean();

	public static void registerProtectionHooks() {
		if (!REGISTERED.compareAndSet(false, true)) return;
		TensuraSkillEvents.SKILL_PLUNDER.register((target, user, force, changed) -> {
			// Passes when the target has no skill storage or the plunder names no skill. Otherwise
			// it cancels only if the target's instance of that skill carries CREATED_UNIQUE.
			if (!(target instanceof StorageHolder holder) || changed.get() == null) return EventResult.pass();
			final Skills targetSkills = holder.manasCore$getStorage(SkillStorage.getKey());
			return targetSkills.getSkill(changed.get()).filter(SkillGrantService::isCreatedUnique).isPresent()
					? EventResult.interruptFalse()
					: EventResult.pass();
		});

		/*
		 * While natural acquisition is disabled, Misaria Unique Skills only
		 * unlock when the instance carries NoMagiculeCost, as set by grant.
		 * Lineage skills additionally obey Truly Unique exclusivity.
		 */
		SkillEvents.UNLOCK_SKILL.register((instance, owner, message) -> {
			// Rejects only when natural acquisition is off and the instance is a Tensura Unique
			// skill in the misaria namespace that lacks NoMagiculeCost. `Boolean.TRUE.equals`
			// makes a null config value count as off.
			if (!Boolean.TRUE.equals(MisariaConfig.VALUES.enableNaturalAcquisition.get())
					&& "misaria".equals(instance.getSkillId().getNamespace())
					&& instance.getSkill() instanceof Skill skill
					&& skill.getType() == Skill.SkillType.UNIQUE
					&& !instance.getOrCreateTag().getBoolean("NoMagiculeCost")) {
				return EventResult.interruptFalse();
			}
			// The lineage check applies only to player owners; other owners and non-lineage skills
			// pass.
			if (owner instanceof ServerPlayer player && DemonicSoulExclusivity.isLineageSkill(instance.getSkill())) {
				return DemonicSoulExclusivity.canClaim(player) ? EventResult.pass() : EventResult.interruptFalse();
			}
			return EventResult.pass();
		});
	}

	public enum Result {
		ACQUIRED(true), LEARNED(true), MASTERED(true), ALREADY_USABLE(false), UNAVAILABLE(false);
		private final boolean changed;
		Result(boolean changed) { this.changed = changed; }
		public boolean changed() { return changed; }
	}

	public static Result grant(final LivingEntity owner, final ManasSkill skill, final boolean master, final boolean notify) {
		// A client-side call, an owner without skill storage or a null skill gives UNAVAILABLE
		// without touching storage.
		if (owner.level().isClientSide || !(owner instanceof StorageHolder holder) || skill == null) return Result.UNAVAILABLE;
		final Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
		return grant(skills, owner, skill, master, notify);
	}

	public static Result grant(final Skills skills, final LivingEntity owner, final ManasSkill skill,
			final boolean master, final boolean notify) {
		// This overload can be called directly with any Skills, so it repeats the side and null
		// checks.
		if (owner.level().isClientSide || skill == null) return Result.UNAVAILABLE;
		final Optional<ManasSkillInstance> existing = skills.getSkill(skill);
		if (existing.isPresent()) {
			final ManasSkillInstance learned = existing.get();
			// An instance held with negative mastery is learned in place. Its earlier mastery and
			// remove time are saved first so that a rejected unlock can restore them.
			if (learned.getMastery() < 0D) {
				final double previousMastery = learned.getMastery();
				final int previousRemoveTime = learned.getRemoveTime();
				learned.setMastery(0D);
				learned.setRemoveTime(-1);
				// Set before firing UNLOCK_SKILL, because the hook above rejects Misaria Unique
				// Skills lacking this flag while natural acquisition is disabled.
				learned.getOrCreateTag().putBoolean("NoMagiculeCost", true);
				// Listeners may replace or clear this message through the Changeable. It starts as
				// null when notify is false.
				final Changeable<MutableComponent> unlockMessage = Changeable.of(notify ? nativeAcquiredMessage(learned) : null);
				final EventResult unlockResult = SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(learned, owner, unlockMessage);
				// On rejection every change above is rolled back, including the NoMagiculeCost
				// flag, and both the instance and the storage are marked dirty.
				if (unlockResult.isFalse()) {
					learned.setMastery(previousMastery);
					learned.setRemoveTime(previousRemoveTime);
					learned.getOrCreateTag().remove("NoMagiculeCost");
					learned.markDirty();
					skills.markDirty();
					return Result.UNAVAILABLE;
				}
				learned.onLearnSkill(owner);
				if (unlockMessage.isPresent()) owner.sendSystemMessage(unlockMessage.get());
				// When master is false, the short-circuit skips the mastery event entirely.
				// MASTERED is returned only when the instance actually reached its mastered state.
				final boolean mastered = master && masterInstance(learned, owner);
				learned.markDirty();
				skills.markDirty();
				if (notify && mastered) sendNativeMastered(owner, learned);
				return mastered ? Result.MASTERED : Result.LEARNED;
			}
			// For an already learned instance, the result is ALREADY_USABLE when mastery was not
			// asked for, is already reached, or the mastery attempt fails. Only a successful
			// mastery marks anything dirty.
			if (!master || learned.isMastered(owner)) return Result.ALREADY_USABLE;
			if (!masterInstance(learned, owner)) return Result.ALREADY_USABLE;
			learned.markDirty();
			skills.markDirty();
			if (notify) sendNativeMastered(owner, learned);
			return Result.MASTERED;
		}

		final ManasSkillInstance learned = skill.createDefaultInstance();
		// A fresh default instance is attached to this storage before `learnSkill` is called.
		learned.setOwningStorage(skills);
		learned.setRemoveTime(-1);
		/* Granted skills start at zero mastery and carry no magicule cost. */
		learned.setMastery(0D);
		learned.getOrCreateTag().putBoolean("NoMagiculeCost", true);
		final MutableComponent message = notify ? nativeAcquiredMessage(learned) : null;
		// If the storage refuses the instance, UNAVAILABLE is returned and no mastery is
		// attempted.
		if (!skills.learnSkill(learned, message)) return Result.UNAVAILABLE;
		final boolean mastered = master && masterInstance(learned, owner);
		if (notify && mastered) sendNativeMastered(owner, learned);
		learned.markDirty();
		skills.markDirty();
		return mastered ? Result.MASTERED : Result.ACQUIRED;
	}

	/**
	 * CREATED_PROVENANCE is set every time, and CREATED_UNIQUE only when unique is true.
	 * CREATED_UNIQUE makes the plunder hook cancel any plunder of this instance.
	 */
	public static void markCreated(final ManasSkillInstance learned, final boolean unique) {
		learned.getOrCreateTag().putBoolean(CREATED_PROVENANCE, true);
		if (unique) learned.getOrCreateTag().putBoolean(CREATED_UNIQUE, true);
		learned.setRemoveTime(-1);
		learned.markDirty();
	}

	public static boolean isCreated(final ManasSkillInstance instance) {
		return instance != null && instance.getOrCreateTag().getBoolean(CREATED_PROVENANCE);
	}

	public static boolean isCreatedUnique(final ManasSkillInstance instance) {
		return instance != null && instance.getOrCreateTag().getBoolean(CREATED_UNIQUE);
	}

	/**
	 * Flags the selected instance so the next consumeNativeCreationHandled
	 * call reports it as already handled.
	 */
	public static void markNativeCreationHandled(final ManasSkillInstance selected) {
		if (selected == null) return;
		selected.getOrCreateTag().putBoolean(CREATION_ALREADY_HANDLED, true);
	}

	/**
	 * Returns true once per mark, because the read that finds the flag removes it; a second call
	 * returns false.
	 */
	public static boolean consumeNativeCreationHandled(final ManasSkillInstance selected) {
		if (selected == null || !selected.getOrCreateTag().getBoolean(CREATION_ALREADY_HANDLED)) return false;
		selected.getOrCreateTag().remove(CREATION_ALREADY_HANDLED);
		return true;
	}

	private static MutableComponent nativeAcquiredMessage(final ManasSkillInstance learned) {
		return SkillHelper.getAcquiringMessage(learned);
	}

	private static boolean masterInstance(final ManasSkillInstance learned, final LivingEntity owner) {
		/* Runs the native mastery event and applies the mastery it requests. */
		final Changeable<Double> requested = Changeable.of((double) learned.getMaxMastery());
		final EventResult masterResult = SkillEvents.SKILL_MASTERY.invoker().master(learned, owner, requested);
		if (masterResult.isFalse()) return false;
		learned.setMastery(Math.min(requested.get(), learned.getMaxMastery()));
		// A listener that lowers the request can leave the instance unmastered. The lowered
		// mastery stays applied, but `onSkillMastered` is not called and false is returned.
		if (!learned.isMastered(owner)) return false;
		learned.onSkillMastered(owner);
		return true;
	}

	private static void sendNativeMastered(final LivingEntity owner, final ManasSkillInstance learned) {
		owner.sendSystemMessage(Component.translatable("tensura.skill.mastery", learned.getChatDisplayName(true)));
	}

	private SkillGrantService() {
	}
}
