/*
 * Defines three time spells on a shared base that makes casting free, uses the space-cast sound,
 * and lets the two area spells change a per-player radius by scrolling. Divination charges for 40
 * ticks. On release it hands its effect and a shared cooldown to TimeMagicRuntime. TimeStop and
 * TimeReverse draw their own area boundary while held, updating it each continuing tick and
 * clearing it on release, on freeze, or when the rewind ends. Holding TimeStop while one is active
 * ends it. TimeReverse keeps channelling the rewind past its cast time until the runtime stops it
 * or the key is released. isTimeMagic lets other code recognise any of the three.
 */
package com.misaria.magic;

import com.misaria.config.MisariaMagicRaceConfig;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.MagicUtils;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Time magic abilities. */
public final class TimeMagics {
    /**
     * Subclasses supply only their texture path; every time spell uses the MISC aspect with the
     * BARRIER circle variant.
     */
    public abstract static class TimeMagic extends MushokuAspectualMagic {
        protected TimeMagic(String fileName) {
            super(AspectualMagic.AspectualType.MISC,
                    MagicCircleVariant.BARRIER, fileName);
        }

        @Override
        protected double configuredCost(
                LivingEntity caster,
                ManasSkillInstance instance,
                int mode
        ) {
            // Time magic has no configured casting cost.
            return 0.0D;
        }

        /**
         * Passed to finishCast by the subclasses that complete a normal cast.
         */
        protected final SoundEvent sound() { return TensuraSoundEvents.CAST_SPACE.get(); }

        @Override
        public void onScroll(
                ManasSkillInstance instance,
                LivingEntity caster,
                double scrollDelta,
                int keyNumber
        ) {
            // Only the sign of the scroll delta matters, and it becomes a single step: a delta of
            // 3.0 adjusts the radius by +1 and −0.5 by −1.
            if (!(caster instanceof Player player) || scrollDelta == 0.0D) return;
            // The index 0 for TimeStop and 1 for TimeReverse is the same one used by
            // selectedRadius and updateCastingBoundary. Divination gets −1 and is ignored.
            int ability = this instanceof TimeStop ? 0
                    : this instanceof TimeReverse ? 1 : -1;
            if (ability >= 0) TimeMagicRuntime.adjustSelectedRadius(
                    player,
                    ability,
                    scrollDelta > 0.0D ? 1 : -1
            );
        }

        @Override
        public boolean canScroll(
                ManasSkillInstance instance,
                LivingEntity caster,
                int keyNumber
        ) {
            // Only the two area spells scroll, matching the abilities onScroll accepts.
            return this instanceof TimeStop || this instanceof TimeReverse;
        }

        protected final void renderTimeCastHud(
                Player player,
                String label,
                int held,
                int required,
                int radius
        ) {
            // Refresh the action bar every fourth tick and once the cast is complete.
            if (held % 4 != 0 && held < required) return;
            // Held time is capped at the required time, so an overheld cast reads as complete.
            // With required 40 and held 8 the bar shows "0.4 / 2.0s", held 6 shows nothing, and
            // held 50 shows "2.0 / 2.0s".
            double heldSeconds = Math.min(held, required) / 20.0D;
            double requiredSeconds = required / 20.0D;
            player.displayClientMessage(Component.literal(String.format(
                    Locale.ROOT,
                    "%s: %.1f / %.1fs | Radius: %d blocks",
                    label,
                    heldSeconds,
                    requiredSeconds,
                    radius
            )).withStyle(ChatFormatting.GREEN), true);
        }
    }

    public static final class Divination extends TimeMagic {
        public Divination() {
            super("textures/magic/aspectual/clairvoyance.png");
        }
        @Override protected long requiredEp() { return MisariaMagicRaceConfig.VALUES.time.divinationEp.get(); }
        @Override protected int configuredCastTicks() { return 40; }
        /**
         * The cooldown always lasts at least one second longer than the
         * divination itself.
         */
        @Override protected int configuredCooldownSeconds(LivingEntity caster,
                                                          ManasSkillInstance instance,
                                                          int key) {
            // Duration in seconds is rounded up. For example, 90 ticks gives 4.5, which becomes 5,
            // so the cooldown is at least 6 seconds.
            int durationSeconds = (int) Math.ceil(
                    MisariaMagicRaceConfig.VALUES.time.divinationDurationTicks.get()
                            / 20.0);
            int intended = instance.isMastered(caster)
                    ? MisariaMagicRaceConfig.VALUES.time.divinationMasteredCooldownSeconds.get()
                    : MisariaMagicRaceConfig.VALUES.time.divinationCooldownSeconds.get();
            return Math.max(intended, durationSeconds + 1);
        }
        @Override
        public void onRelease(ManasSkillInstance instance, LivingEntity caster, int held, int unused, int key) {
            // When finishCast rejects the release, neither the divination nor the cooldown is
            // applied.
            if (!finishCast(instance, caster, held, key, sound())) return;
            TimeMagicRuntime.activateDivination(caster, MisariaMagicRaceConfig.VALUES.time.divinationDurationTicks.get());
            TimeMagicRuntime.applySharedCooldown(caster, instance.isMastered(caster));
        }
    }

    public static final class TimeStop extends TimeMagic {
        public TimeStop() { super("textures/magic/aspectual/infinite_prison.png"); }
        @Override protected long requiredEp() { return MisariaMagicRaceConfig.VALUES.time.timeStopEp.get(); }
        @Override protected int configuredCastTicks() { return MisariaMagicRaceConfig.VALUES.time.timeStopCastTicks.get(); }
        @Override protected int configuredMasteredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.time.timeStopMasteredCastTicks.get();
        }
        /**
         * Order of precedence: ending an active stop, then chant annulment, then the mastered or
         * normal cast ticks. Each result is clamped to at least 1 tick, so a configured 0 still
         * casts.
         */
        @Override public int getCastingTime(ManasSkillInstance instance, LivingEntity caster) {
            // Ending an active time stop takes a single tick.
            Player activeOwner = caster instanceof Player player ? player : null;
            if (TimeMagicRuntime.hasActiveTimeStop(activeOwner)) return 1;
            if (MagicUtils.hasChantAnnulment(caster)) return Math.max(
                    1,
                    MisariaMagicRaceConfig.VALUES.time.timeStopAnnulledCastTicks.get()
            );
            return Math.max(1, instance.isMastered(caster)
                    ? configuredMasteredCastTicks()
                    : configuredCastTicks());
        }
        /**
         * Has no cooldown of its own.
         */
        @Override protected int configuredCooldownSeconds(LivingEntity c, ManasSkillInstance i, int k) { return 0; }
        @Override
        protected boolean usesNativeCastingCircle() {
            // The inherited native casting circle is turned off. During the cast, onHeld draws the
            // boundary through TimeMagicRuntime.updateCastingBoundary instead.
            return false;
        }

        @Override
        protected boolean castingCircleAtFeet(ManasSkillInstance instance, LivingEntity caster, int mode) {
            return true;
        }

        @Override
        protected float castingCircleSize(ManasSkillInstance instance, LivingEntity caster, int mode) {
            // Diameter is twice the chosen radius, so a radius of 12 gives a 24-block circle.
            // Casters that are not players use a fixed 50.
            return caster instanceof Player player
                    ? TimeMagicRuntime.selectedRadius(player, 0) * 2.0f
                    : 50.0f;
        }

        @Override
        protected void applyCastingVisual(
                ManasSkillInstance instance,
                Player caster,
                int held,
                int keyNumber,
                int castTime
        ) {
            renderTimeCastHud(
                    caster,
                    "Casting Time Stop",
                    held,
                    castTime,
                    TimeMagicRuntime.selectedRadius(caster, 0)
            );
        }

        @Override
        public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int held, int keyNumber) {
            // A frozen player cannot keep charging. The boundary is removed and returning false
            // ends the hold.
            if (caster instanceof ServerPlayer player && TimeMagicRuntime.isFrozen(player)) {
                TimeMagicRuntime.clearCastingBoundary(player);
                return false;
            }
            if (caster instanceof ServerPlayer player
                    && TimeMagicRuntime.hasActiveTimeStop(player)) {
                // Ending the active time stop skips the normal held-cast handling.
                TimeMagicRuntime.clearCastingBoundary(player);
                TimeMagicRuntime.stopTimeStop(player);
                return false;
            }
            // The boundary is redrawn only while the inherited charging logic reports that the
            // hold continues.
            boolean continuing = super.onHeld(instance, caster, held, keyNumber);
            if (continuing
                    && caster instanceof ServerPlayer player) {
                TimeMagicRuntime.updateCastingBoundary(player, instance, 0);
            }
            return continuing;
        }

        @Override
        public void onRelease(ManasSkillInstance instance, LivingEntity caster, int held, int unused, int key) {
            // The boundary is cleared before anything else, so it never lingers whether the
            // release ends a stop, fails or activates one.
            if (caster instanceof ServerPlayer player) {
                TimeMagicRuntime.clearCastingBoundary(player);
            }
            // A release while a stop is active ends it instead of starting a new one.
            if (caster instanceof ServerPlayer player
                    && TimeMagicRuntime.hasActiveTimeStop(player)) {
                TimeMagicRuntime.stopTimeStop(player);
                return;
            }
            if (!finishCast(instance, caster, held, key, sound())) return;
            // The runtime receives its own copy of the skill instance together with the key used.
            TimeMagicRuntime.activateTimeStop(caster, instance.copy(), key);
        }
    }

    public static final class TimeReverse extends TimeMagic {
        public TimeReverse() { super("textures/magic/aspectual/reincarnation.png"); }
        @Override protected long requiredEp() { return MisariaMagicRaceConfig.VALUES.time.timeReverseEp.get(); }
        @Override protected int configuredCastTicks() { return MisariaMagicRaceConfig.VALUES.time.timeReverseCastTicks.get(); }
        @Override protected int configuredMasteredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.time.timeReverseMasteredCastTicks.get();
        }
        @Override
        public int getCastingTime(ManasSkillInstance instance, LivingEntity caster) {
            // Same precedence as TimeStop's casting time, without the check for an active effect.
            if (MagicUtils.hasChantAnnulment(caster)) return Math.max(
                    1,
                    MisariaMagicRaceConfig.VALUES.time.timeReverseAnnulledCastTicks.get()
            );
            return Math.max(1, instance.isMastered(caster)
                    ? configuredMasteredCastTicks()
                    : configuredCastTicks());
        }
        @Override
        public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity caster) {
            // The rewind may be held without a time limit.
            return -1;
        }
        @Override
        public boolean shouldTriggerReleaseOnHeldInterrupt(
                ManasSkillInstance instance,
                LivingEntity caster,
                int keyNumber,
                int otherKey
        ) {
            // Always true, so an interrupted hold goes through onRelease, which clears the
            // boundary and finishes the rewind.
            return true;
        }
        @Override protected int configuredCooldownSeconds(LivingEntity c, ManasSkillInstance i, int k) { return 0; }
        @Override
        protected boolean usesNativeCastingCircle() {
            return false;
        }

        @Override
        protected boolean castingCircleAtFeet(ManasSkillInstance instance, LivingEntity caster, int mode) {
            return true;
        }

        @Override
        protected float castingCircleSize(ManasSkillInstance instance, LivingEntity caster, int mode) {
            // Diameter is twice the chosen radius, as for TimeStop, but casters that are not
            // players use a fixed 64.
            return caster instanceof Player player
                    ? TimeMagicRuntime.selectedRadius(player, 1) * 2.0f
                    : 64.0f;
        }

        @Override
        protected void applyCastingVisual(
                ManasSkillInstance instance,
                Player caster,
                int held,
                int keyNumber,
                int castTime
        ) {
            // The HUD appears only while charging. Once held reaches the cast time, the rewind
            // channel runs without it.
            if (held < castTime) {
                renderTimeCastHud(
                        caster,
                        "Casting Time Reverse",
                        held,
                        castTime,
                        TimeMagicRuntime.selectedRadius(caster, 1)
                );
            }
        }

        @Override
        public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int held, int keyNumber) {
            if (caster instanceof ServerPlayer player && TimeMagicRuntime.isFrozen(player)) {
                TimeMagicRuntime.clearCastingBoundary(player);
                // Passes false here, while a normal release passes true, so the runtime can tell a
                // freeze from a voluntary end.
                TimeMagicRuntime.finishRewind(player, false);
                return false;
            }
            boolean continuing = super.onHeld(instance, caster, held, keyNumber);
            if (continuing
                    && caster instanceof ServerPlayer heldPlayer) {
                TimeMagicRuntime.updateCastingBoundary(heldPlayer, instance, 1);
            }
            // Past the cast time the hold becomes a rewind channel. With a cast time of 60 and
            // held at 61, tickRewindChannel receives 1, so channel ticks count from 1.
            int castTime = getCastingTime(instance, caster);
            if (continuing && held > castTime
                    && caster instanceof ServerPlayer player) {
                boolean rewindContinues = TimeMagicRuntime.tickRewindChannel(
                        player,
                        instance,
                        keyNumber,
                        held - castTime
                );
                // The runtime decides when the rewind stops. The boundary is then removed, and
                // false ends the hold.
                if (!rewindContinues) TimeMagicRuntime.clearCastingBoundary(player);
                return rewindContinues;
            }
            return continuing;
        }

        @Override
        public void onRelease(ManasSkillInstance instance, LivingEntity caster, int held, int unused, int key) {
            // Every release from a server player clears the boundary and finishes the rewind, even
            // one released before the cast time is reached.
            if (caster instanceof ServerPlayer player) {
                TimeMagicRuntime.clearCastingBoundary(player);
                TimeMagicRuntime.finishRewind(player, true);
            }
        }
    }

    public static boolean isTimeMagic(ManasSkill skill) {
        // True for Divination, TimeStop and TimeReverse, since all three extend TimeMagic.
        return skill instanceof TimeMagic;
    }
    private TimeMagics() {}
}
