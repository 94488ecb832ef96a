/*
 * Defines the time spells as aspectual magics on a shared base that costs nothing, plays one cast
 * sound and prints a throttled casting-progress line to the action bar. Time Reverse and Time Stop
 * draw their own casting circle at the caster's feet, sized from the radius TimeMagicRuntime holds
 * for slot 1 and slot 0. While held they refresh a casting boundary, and they clear it on release
 * or when the caster is frozen. Time Reverse keeps channelling a rewind after its cast completes
 * and finishes it on release. Time Stop activates on release, and a later press ends an active
 * stop. Divination runs for a configured duration and then applies a shared cooldown.
 */
package com.misaria.feature.time.magic;

import com.misaria.feature.mushoku.magic.MushokuAspectualMagic;
import com.misaria.platform.config.MisariaMagicRaceConfig;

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

public final class TimeMagics {
    private TimeMagics() {
    }

    /**
     * Matches any subclass of TimeMagic, including the three below.
     */
    public static boolean isTimeMagic(ManasSkill skill) {
        return skill instanceof TimeMagic;
    }

    /**
     * Every time spell is a MISC aspectual magic with the barrier circle variant and its own icon
     * path.
     */
    public static abstract class TimeMagic extends MushokuAspectualMagic {
        protected TimeMagic(String icon) {
            super(AspectualMagic.AspectualType.MISC, MagicCircleVariant.BARRIER, icon);
        }

        /**
         * Cost is zero for every caster and mode; subclasses still supply their own requiredEp.
         */
        @Override
        protected double configuredCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
            return 0.0D;
        }

        protected final SoundEvent sound() {
            return TensuraSoundEvents.CAST_SPACE.get();
        }

        /**
         * Does nothing by default, even though canScroll reports true for TimeStop and
         * TimeReverse.
         */
        public void onScroll(ManasSkillInstance instance, LivingEntity caster, double scrollDelta, int modeOption) {
        }

        public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int modeOption) {
            return this instanceof TimeStop || this instanceof TimeReverse;
        }

        /**
         * Sends an action-bar message (overlay flag true) only on every fourth tick or once
         * elapsed reaches total. For example, elapsed 6 of 40 is skipped, while elapsed 8 shows
         * 0.4 / 2.0s.
         */
        protected final void renderTimeCastHud(Player player, String name, int elapsed, int total, int radius) {
            if (elapsed % 4 != 0 && elapsed < total) {
                return;
            }
            // Elapsed is clamped to total, so the shown time never passes the required cast
            // length.
            double current = Math.min(elapsed, total) / 20.0D;
            double minimum = total / 20.0D;
            player.displayClientMessage(Component.literal(String.format(Locale.ROOT,
                    "%s: %.1f / %.1fs | Radius: %d blocks", name, current, minimum, radius))
                    .withStyle(ChatFormatting.GREEN), true);
        }
    }

    /**
     * Rewind spell: after the cast completes, continued holding channels the rewind, and releasing
     * the key finishes it.
     */
    public static final class TimeReverse extends TimeMagic {
        public TimeReverse() {
            super("textures/magic/aspectual/reincarnation.png");
        }

        @Override
        protected long requiredEp() {
            return MisariaMagicRaceConfig.VALUES.time.timeReverseEp.get();
        }

        @Override
        protected int configuredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.time.timeReverseCastTicks.get();
        }

        @Override
        protected int configuredMasteredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.time.timeReverseMasteredCastTicks.get();
        }

        @Override
        public int getCastingTime(ManasSkillInstance instance, LivingEntity caster) {
            // Chant annulment takes priority over mastery, and every branch is floored at 1, so a
            // zero or negative config value still needs one tick.
            if (MagicUtils.hasChantAnnulment(caster)) {
                return Math.max(1, MisariaMagicRaceConfig.VALUES.time.timeReverseAnnulledCastTicks.get());
            }
            return Math.max(1, instance.isMastered(caster) ? configuredMasteredCastTicks() : configuredCastTicks());
        }

        @Override
        public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
            return -1;
        }

        public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity entity,
                                                           int keyNumber, int modeOption) {
            return true;
        }

        @Override
        protected int configuredCooldownSeconds(LivingEntity caster, ManasSkillInstance instance, int mode) {
            return 0;
        }

        @Override
        protected boolean usesNativeCastingCircle() {
            return false;
        }

        @Override
        protected boolean castingCircleAtFeet(ManasSkillInstance instance, LivingEntity caster, int modeOption) {
            return true;
        }

        @Override
        protected float castingCircleSize(ManasSkillInstance instance, LivingEntity caster, int modeOption) {
            // The circle size is twice the slot-1 radius; casters that are not players get a fixed
            // 64.
            return caster instanceof Player player ? TimeMagicRuntime.selectedRadius(player, 1) * 2.0F : 64.0F;
        }

        @Override
        protected void applyCastingVisual(ManasSkillInstance instance, Player player, int heldTicks, int mode,
                                          int castTicks) {
            // The HUD stops once the cast completes, so the channelling phase shows no cast line.
            if (heldTicks < castTicks) {
                renderTimeCastHud(player, "Casting Time Reverse", heldTicks, castTicks,
                        TimeMagicRuntime.selectedRadius(player, 1));
            }
        }

        @Override
        public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int modeOption) {
            // A frozen caster is handled before the base hold logic runs: the boundary is cleared,
            // the rewind is finished with false and the hold ends.
            if (caster instanceof ServerPlayer sp && TimeMagicRuntime.isFrozen(sp)) {
                TimeMagicRuntime.clearCastingBoundary(sp);
                TimeMagicRuntime.finishRewind(sp, false);
                return false;
            }

            // The base hold logic decides whether casting continues, and the boundary is refreshed
            // only while it does.
            boolean keepCasting = super.onHeld(instance, caster, heldTicks, modeOption);
            if (keepCasting && caster instanceof ServerPlayer castingPlayer) {
                TimeMagicRuntime.updateCastingBoundary(castingPlayer, instance, 1, modeOption);
            }
            int castingTime = getCastingTime(instance, caster);
            // Once the cast completes, further holding channels the rewind.
            if (keepCasting && heldTicks > castingTime && caster instanceof ServerPlayer sp) {
                // Channel ticks count from the first tick after the cast; for example, castingTime
                // 40 and heldTicks 45 pass 5. A false result ends the hold and removes the
                // boundary.
                boolean channeling = TimeMagicRuntime.tickRewindChannel(sp, instance, modeOption,
                        heldTicks - castingTime);
                if (!channeling) {
                    TimeMagicRuntime.clearCastingBoundary(sp);
                }
                return channeling;
            }
            return keepCasting;
        }

        public void onRelease(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int keyNumber,
                              int modeOption) {
            // Release finishes the rewind with true, unlike the frozen path in onHeld, which
            // passes false.
            if (caster instanceof ServerPlayer sp) {
                TimeMagicRuntime.clearCastingBoundary(sp);
                TimeMagicRuntime.finishRewind(sp, true);
            }
        }
    }

    /**
     * Stop spell: it activates on release after a successful cast; while a stop is active,
     * pressing or releasing ends it instead.
     */
    public static final class TimeStop extends TimeMagic {
        public TimeStop() {
            super("textures/magic/aspectual/infinite_prison.png");
        }

        @Override
        protected long requiredEp() {
            return MisariaMagicRaceConfig.VALUES.time.timeStopEp.get();
        }

        @Override
        protected int configuredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.time.timeStopCastTicks.get();
        }

        @Override
        protected int configuredMasteredCastTicks() {
            return MisariaMagicRaceConfig.VALUES.time.timeStopMasteredCastTicks.get();
        }

        @Override
        public int getCastingTime(ManasSkillInstance instance, LivingEntity caster) {
            // With a stop already active the cast time drops to 1 tick, so the press that ends it
            // resolves at once; casters that are not players are checked as null.
            if (TimeMagicRuntime.hasActiveTimeStop(caster instanceof Player player ? player : null)) {
                return 1;
            }
            if (MagicUtils.hasChantAnnulment(caster)) {
                return Math.max(1, MisariaMagicRaceConfig.VALUES.time.timeStopAnnulledCastTicks.get());
            }
            return Math.max(1, instance.isMastered(caster) ? configuredMasteredCastTicks() : configuredCastTicks());
        }

        @Override
        protected int configuredCooldownSeconds(LivingEntity caster, ManasSkillInstance instance, int mode) {
            return 0;
        }

        @Override
        protected boolean usesNativeCastingCircle() {
            return false;
        }

        @Override
        protected boolean castingCircleAtFeet(ManasSkillInstance instance, LivingEntity caster, int modeOption) {
            return true;
        }

        @Override
        protected float castingCircleSize(ManasSkillInstance instance, LivingEntity caster, int modeOption) {
            // The circle size is twice the slot-0 radius; casters that are not players get a fixed
            // 50.
            return caster instanceof Player player ? TimeMagicRuntime.selectedRadius(player, 0) * 2.0F : 50.0F;
        }

        @Override
        protected void applyCastingVisual(ManasSkillInstance instance, Player player, int heldTicks, int mode,
                                          int castTicks) {
            // Unlike Time Reverse, the HUD keeps showing after the cast time is reached, with
            // elapsed capped at total.
            renderTimeCastHud(player, "Casting Time Stop", heldTicks, castTicks,
                    TimeMagicRuntime.selectedRadius(player, 0));
        }

        @Override
        public boolean onHeld(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int modeOption) {
            // A frozen caster only has the boundary removed and the hold stopped; unlike Time
            // Reverse, nothing else is finished.
            if (caster instanceof ServerPlayer sp && TimeMagicRuntime.isFrozen(sp)) {
                TimeMagicRuntime.clearCastingBoundary(sp);
                return false;
            }
            // Pressing again while a time stop is active ends it.
            if (caster instanceof ServerPlayer activeCaster && TimeMagicRuntime.hasActiveTimeStop(activeCaster)) {
                TimeMagicRuntime.clearCastingBoundary(activeCaster);
                TimeMagicRuntime.stopTimeStop(activeCaster);
                return false;
            }
            // The boundary is refreshed only while the base hold logic keeps the cast going.
            boolean cast = super.onHeld(instance, caster, heldTicks, modeOption);
            if (cast && caster instanceof ServerPlayer castingPlayer) {
                TimeMagicRuntime.updateCastingBoundary(castingPlayer, instance, 0, modeOption);
            }
            return cast;
        }

        public void onRelease(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int keyNumber,
                              int modeOption) {
            // Every release by a server player removes the boundary first, before the code chooses
            // between stopping and activating.
            if (caster instanceof ServerPlayer cleanup) {
                TimeMagicRuntime.clearCastingBoundary(cleanup);
            }
            if (caster instanceof ServerPlayer activeCaster && TimeMagicRuntime.hasActiveTimeStop(activeCaster)) {
                TimeMagicRuntime.stopTimeStop(activeCaster);
                return;
            }
            // Activation follows only a successful finishCast, and the runtime receives
            // instance.copy() rather than the held instance.
            if (finishCast(instance, caster, heldTicks, modeOption, sound())) {
                TimeMagicRuntime.activateTimeStop(caster, instance.copy(), modeOption);
            }
        }
    }

    /**
     * Timed-effect spell with a fixed 40-tick cast and a cooldown tied to the effect's duration.
     */
    public static final class Divination extends TimeMagic {
        public Divination() {
            super("textures/magic/aspectual/clairvoyance.png");
        }

        @Override
        protected long requiredEp() {
            return MisariaMagicRaceConfig.VALUES.time.divinationEp.get();
        }

        @Override
        protected int configuredCastTicks() {
            return 40;
        }

        @Override
        protected int configuredCooldownSeconds(LivingEntity caster, ManasSkillInstance instance, int mode) {
            // The duration is converted to seconds and rounded up; for example, 130 ticks gives 7,
            // so the cooldown is at least 8 seconds.
            int duration = (int) Math.ceil(MisariaMagicRaceConfig.VALUES.time.divinationDurationTicks.get() / 20.0D);
            int configured = instance.isMastered(caster)
                    ? MisariaMagicRaceConfig.VALUES.time.divinationMasteredCooldownSeconds.get()
                    : MisariaMagicRaceConfig.VALUES.time.divinationCooldownSeconds.get();
            // The cooldown always outlasts the effect.
            return Math.max(configured, duration + 1);
        }

        public void onRelease(ManasSkillInstance instance, LivingEntity caster, int heldTicks, int keyNumber,
                              int modeOption) {
            if (finishCast(instance, caster, heldTicks, modeOption, sound())) {
                // Activation and the shared cooldown follow only a successful finishCast, and the
                // cooldown uses the caster's mastery of this instance.
                TimeMagicRuntime.activateDivination(caster, MisariaMagicRaceConfig.VALUES.time.divinationDurationTicks.get());
                TimeMagicRuntime.applySharedCooldown(caster, instance.isMastered(caster));
            }
        }
    }
}
