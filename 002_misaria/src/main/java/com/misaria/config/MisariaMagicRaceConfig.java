/*
 * Declares the NeoForge configuration for Misaria's gravity, time, detoxification and disturb
 * magic, its spell visuals and the Demon-Dragon race stages, and builds it into one ModConfigSpec
 * when the class loads. The static initializer passes the Values constructor to Builder.configure,
 * which runs it once. Values opens one named table per section, and each section class defines its
 * keys through four small helpers that attach a comment and, for numbers, a range. Game code reads
 * settings through the VALUES tree of ConfigValue handles, which all belong to SPEC. The one
 * method here that reads settings is Visuals.particles, which scales a particle count by the
 * configured density.
 */
package com.misaria.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public final class MisariaMagicRaceConfig {
    /**
     * Root of the settings tree. Every handle reachable from it was defined while SPEC was being
     * built, so it reads from whatever file SPEC is loaded into.
     */
    public static final Values VALUES;
    public static final ModConfigSpec SPEC;

    static {
        // configure calls Values::new with a fresh builder and then builds the spec from
        // everything that constructor defined. Every key must therefore be defined somewhere
        // inside the Values constructor chain to become part of SPEC.
        Pair<Values, ModConfigSpec> result = new ModConfigSpec.Builder().configure(Values::new);
        // Both halves come from the same Pair, so VALUES and SPEC describe the same keys.
        // Assigning them in this static block makes both final fields ready as soon as the class
        // is first touched.
        VALUES = result.getLeft();
        SPEC = result.getRight();
    }

    /**
     * Holds the six sections in the order their tables appear in the file. Several table names
     * differ from the field names: gravity is stored under gravityMagic, time under timeMagic,
     * detox under detoxificationMagic, disturb under disturbMagic and demonDragon under
     * demonDragonRace.
     */
    public static final class Values {
        public final Visuals visuals;
        public final Gravity gravity;
        public final Time time;
        public final Detox detox;
        public final Disturb disturb;
        public final DemonDragon demonDragon;

        private Values(ModConfigSpec.Builder builder) {
            // Each comment call labels the table opened by the following push, and each push is
            // closed by a pop before the next section begins, so all six tables sit at the top
            // level. Dropping a pop would nest every later section inside this one and change
            // every later key path.
            builder.comment("Synchronized spell presentation and diagnostic controls.").push("visuals");
            visuals = new Visuals(builder);
            builder.pop();
            // The pushed string, not the field name, becomes the table name. Renaming it moves
            // every key beneath it, so existing config files would no longer line up with the
            // spec.
            builder.comment("Mushoku gravity school; costs are Magicules and cooldowns are native seconds.").push("gravityMagic");
            gravity = new Gravity(builder);
            builder.pop();
            builder.comment("Time school and bounded rewind safety limits.").push("timeMagic");
            time = new Time(builder);
            builder.pop();
            builder.comment("Detoxification progression and curing limits.").push("detoxificationMagic");
            detox = new Detox(builder);
            builder.pop();
            builder.comment("Disturb Magic circle disruption.").push("disturbMagic");
            disturb = new Disturb(builder);
            builder.pop();
            builder.comment("Demon-Dragon race stages and evolution gates.").push("demonDragonRace");
            demonDragon = new DemonDragon(builder);
            builder.pop();
        }
    }

    /**
     * Presentation settings. Unlike the other sections, this class also has a method that combines
     * two of its values.
     */
    public static final class Visuals {
        public final ModConfigSpec.BooleanValue reducedVfx;
        public final ModConfigSpec.DoubleValue particleDensity;
        public final ModConfigSpec.BooleanValue debugCircleAnchors;

        private Visuals(ModConfigSpec.Builder b) {
            reducedVfx = bool(b, "reducedVfx", false,
                    "Use restrained spell effects for lower-end clients and busy multiplayer servers.");
            // The density range of 0 to 2 lets operators remove nonessential particles entirely or
            // at most double them.
            particleDensity = dbl(b, "particleDensity", 1.0, 0.0, 2.0,
                    "Multiplier for nonessential synchronized spell particles.");
            debugCircleAnchors = bool(b, "debugCircleAnchors", false,
                    "Render circle anchor points and approximate collision radii for diagnostics.");
        }

        /**
         * Returns how many particles to spawn for a request, scaled by the configured density. For
         * example, requested 40 at the default density 1.0 gives 40, and at density 1.5 gives 60.
         * With reducedVfx on and density 1.5, the density drops to 0.35 and the result is 14.
         */
        public int particles(int requested) {
            // Reduced mode caps the density at 0.35 but never raises it. A density of 0.2 stays
            // 0.2, while 1.5 becomes 0.35.
            double density = reducedVfx.get() ? Math.min(0.35, particleDensity.get()) : particleDensity.get();
            // Math.round returns a long, which is narrowed to int. Math.max turns any negative
            // product into 0, so a negative request yields 0. Rounding is half-up: requested 3 at
            // density 0.35 gives 1.05, which rounds to 1, and requested 1 at 0.35 gives 0.35,
            // which rounds to 0.
            return Math.max(0, (int) Math.round(requested * density));
        }
    }

    /**
     * Gravity-school settings. Most spells past Push and Pull come as unmastered/mastered pairs.
     * Each key in a pair has its own independent range, so the spec itself does not require a
     * mastered value to be larger or shorter than its unmastered partner.
     */
    public static final class Gravity {
        /**
         * The seven EP gates are defined through lng, whose only bound is zero or more, so any
         * non-negative long is accepted.
         */
        public final ModConfigSpec.LongValue pushEp;
        public final ModConfigSpec.LongValue pullEp;
        public final ModConfigSpec.LongValue circlePinEp;
        public final ModConfigSpec.LongValue pinEp;
        public final ModConfigSpec.LongValue flightEp;
        public final ModConfigSpec.LongValue almightyPushEp;
        public final ModConfigSpec.LongValue almightyPullEp;
        public final ModConfigSpec.DoubleValue pushCost;
        public final ModConfigSpec.DoubleValue pullCost;
        public final ModConfigSpec.DoubleValue circlePinCost;
        public final ModConfigSpec.DoubleValue pinCost;
        public final ModConfigSpec.DoubleValue flightCostPerSecond;
        public final ModConfigSpec.DoubleValue almightyPushCost;
        public final ModConfigSpec.DoubleValue almightyPullCost;
        public final ModConfigSpec.DoubleValue almightyPullCostPerBlock;
        public final ModConfigSpec.IntValue baseCastTicks;
        public final ModConfigSpec.DoubleValue circleRadius;
        public final ModConfigSpec.DoubleValue circleRadiusMastered;
        public final ModConfigSpec.IntValue pinDurationTicks;
        public final ModConfigSpec.IntValue pinDurationMasteredTicks;
        public final ModConfigSpec.IntValue almightyPushRadius;
        public final ModConfigSpec.IntValue almightyPushRadiusMastered;
        public final ModConfigSpec.IntValue almightyPushInitialWidth;
        public final ModConfigSpec.IntValue almightyPushInitialWidthMastered;
        public final ModConfigSpec.IntValue almightyPushTerminalWidth;
        public final ModConfigSpec.IntValue almightyPushTerminalWidthMastered;
        public final ModConfigSpec.IntValue almightyPushTerrainBudgetPerTick;
        public final ModConfigSpec.IntValue almightyPushCastTicks;
        public final ModConfigSpec.IntValue almightyPushMasteredCastTicks;
        public final ModConfigSpec.IntValue almightyPushAnnulledCastTicks;
        public final ModConfigSpec.IntValue almightyPushChannelTicks;
        public final ModConfigSpec.IntValue almightyPushChannelTicksMastered;
        public final ModConfigSpec.IntValue almightyPushCooldownSeconds;
        public final ModConfigSpec.IntValue almightyPushCooldownSecondsMastered;
        public final ModConfigSpec.IntValue almightyPullRadius;
        public final ModConfigSpec.IntValue almightyPullRadiusMastered;
        public final ModConfigSpec.IntValue almightyPullVerticalRadius;
        public final ModConfigSpec.IntValue almightyPullVerticalRadiusMastered;
        public final ModConfigSpec.IntValue almightyPullDurationTicks;
        public final ModConfigSpec.IntValue almightyPullDurationMasteredTicks;
        public final ModConfigSpec.IntValue almightyPullCastTicks;
        public final ModConfigSpec.IntValue almightyPullMasteredCastTicks;
        public final ModConfigSpec.IntValue almightyPullAnnulledCastTicks;
        public final ModConfigSpec.IntValue almightyPullRange;
        public final ModConfigSpec.IntValue almightyPullCoreHeight;
        public final ModConfigSpec.IntValue almightyPullCoreHeightMastered;
        public final ModConfigSpec.IntValue almightyPullSphereRadius;
        public final ModConfigSpec.IntValue almightyPullSphereRadiusMastered;
        public final ModConfigSpec.IntValue almightyPullCooldownSeconds;
        public final ModConfigSpec.IntValue almightyPullCooldownSecondsMastered;
        public final ModConfigSpec.IntValue almightyPullMovedBlocksMastered;
        public final ModConfigSpec.DoubleValue almightyPullSlamDamage;
        public final ModConfigSpec.DoubleValue almightyPullSlamDamageMastered;
        public final ModConfigSpec.IntValue almightyPullCraterRadius;
        public final ModConfigSpec.IntValue almightyPullCraterRadiusMastered;
        public final ModConfigSpec.DoubleValue pushDamage;
        public final ModConfigSpec.DoubleValue pullDamage;
        public final ModConfigSpec.DoubleValue pinDamage;
        public final ModConfigSpec.DoubleValue almightyPushDamage;
        public final ModConfigSpec.DoubleValue almightyPullDamagePerSecond;
        public final ModConfigSpec.IntValue maximumMovedBlocksPerCast;
        public final ModConfigSpec.BooleanValue allowWeakVegetationGriefing;
        public final ModConfigSpec.BooleanValue allowAlmightyPullBlockLifting;

        private Gravity(ModConfigSpec.Builder b) {
            pushEp = lng(b, "pushEp", 100_000L, "EP required to learn Push.");
            pullEp = lng(b, "pullEp", 100_000L, "EP required to learn Pull.");
            // Field and key names diverge here. circlePinEp is stored as
            // gravityCircleAmplificationEp and pinEp as gravityAmplificationEp, so match entries
            // in the file by key, not by field.
            circlePinEp = lng(b, "gravityCircleAmplificationEp", 150_000L, "EP required for Gravity Circle Amplification.");
            pinEp = lng(b, "gravityAmplificationEp", 200_000L, "EP required for Gravity Amplification.");
            flightEp = lng(b, "flightEp", 300_000L, "EP required for automatic Flight advancement.");
            almightyPushEp = lng(b, "almightyPushEp", 500_000L, "EP required for automatic Almighty Push advancement.");
            almightyPullEp = lng(b, "almightyPullEp", 750_000L, "EP required for automatic Almighty Pull advancement.");
            // Only the Push and Pull cost keys carry Magicule in their names, as pushMagiculeCost
            // and pullMagiculeCost, while the fields stay pushCost and pullCost. Every flat cost
            // shares the 0 to 1.0E12 range.
            pushCost = dbl(b, "pushMagiculeCost", 4_000.0D, 0.0D, 1.0E12D, "Push cost.");
            pullCost = dbl(b, "pullMagiculeCost", 4_000.0D, 0.0D, 1.0E12D, "Pull cost.");
            circlePinCost = dbl(b, "gravityCircleAmplificationCost", 8_000.0D, 0.0D, 1.0E12D, "AoE pin cost.");
            pinCost = dbl(b, "gravityAmplificationCost", 10_000.0D, 0.0D, 1.0E12D, "Single-target pin cost.");
            flightCostPerSecond = dbl(b, "flightCostPerSecond", 800.0D, 0.0D, 1.0E12D, "Sustained Flight drain.");
            almightyPushCost = dbl(b, "almightyPushCost", 30_000.0D, 0.0D, 1.0E12D, "Almighty Push cost.");
            almightyPullCost = dbl(b, "almightyPullCost", 50_000.0D, 0.0D, 1.0E12D, "Almighty Pull cost.");
            // The per-block surcharge has a lower 1.0E9 ceiling than the flat costs. At the
            // default 12, capturing 1,000 blocks adds 12,000 Magicules on top of almightyPullCost.
            almightyPullCostPerBlock = dbl(b, "almightyPullCostPerBlock", 12.0D, 0.0D, 1.0E9D,
                    "Additional Magicule cost for every terrain block captured by Planetary Devastation.");
            // All chant and duration tick values in this class share the 1 to 72,000 range, so
            // none can be configured to zero.
            baseCastTicks = integer(b, "baseCastTicks", 30, 1, 72_000, "Base gravity chant length.");
            circleRadius = dbl(b, "circleRadius", 1.5D, 0.5D, 32.0D, "Unmastered Gravity Circle Amplification radius.");
            circleRadiusMastered = dbl(b, "circleRadiusMastered", 2.0D, 0.5D, 32.0D, "Mastered Gravity Circle Amplification radius.");
            pinDurationTicks = integer(b, "pinDurationTicks", 80, 1, 72_000, "Unmastered pin duration.");
            pinDurationMasteredTicks = integer(b, "pinDurationMasteredTicks", 120, 1, 72_000, "Mastered pin duration.");
            // Mastered ceilings are wider than unmastered ones: travel radius 2,048 versus 4,096,
            // initial width 256 versus 384, and terminal width 512 versus 768. With the defaults
            // the front widens from 16 to 112 unmastered and from 24 to 160 mastered.
            almightyPushRadius = integer(b, "almightyPushRadius", 512, 16, 2_048, "Almighty Push maximum travel range.");
            almightyPushRadiusMastered = integer(b, "almightyPushRadiusMastered", 768, 16, 4_096, "Mastered maximum travel range.");
            almightyPushInitialWidth = integer(b, "almightyPushInitialWidth", 16, 2, 256, "Pressure-front radius immediately after release.");
            almightyPushInitialWidthMastered = integer(b, "almightyPushInitialWidthMastered", 24, 2, 384, "Mastered pressure-front radius immediately after release.");
            almightyPushTerminalWidth = integer(b, "almightyPushTerminalWidth", 112, 4, 512, "Pressure-front radius at maximum range.");
            almightyPushTerminalWidthMastered = integer(b, "almightyPushTerminalWidthMastered", 160, 4, 768, "Mastered pressure-front radius at maximum range.");
            // This budget admits 0, unlike the widths above, which start at 2 or 4. Its ceiling is
            // 32,768 per tick.
            almightyPushTerrainBudgetPerTick = integer(b, "almightyPushTerrainBudgetPerTick", 512, 0, 32_768,
                    "Maximum surface blocks transformed or broken by Almighty Push per server tick.");
            almightyPushCastTicks = integer(b, "almightyPushCastTicks", 120, 1, 72_000, "Almighty Push base chant.");
            almightyPushMasteredCastTicks = integer(b, "almightyPushMasteredCastTicks", 80, 1, 72_000, "Mastered chant.");
            almightyPushAnnulledCastTicks = integer(b, "almightyPushAnnulledCastTicks", 40, 1, 72_000, "Mastered Chant Annulment chant floor.");
            // Channel lengths are capped at 1,200 ticks, far below the 72,000-tick ceiling used
            // for chants.
            almightyPushChannelTicks = integer(b, "almightyPushChannelTicks", 100, 1, 1_200, "Maximum post-chant channel duration.");
            almightyPushChannelTicksMastered = integer(b, "almightyPushChannelTicksMastered", 140, 1, 1_200, "Mastered post-chant channel duration.");
                // Cooldowns are in seconds rather than ticks and admit 0. The default 45 seconds
                // is 900 ticks at the standard 20 ticks per second.
                almightyPushCooldownSeconds = integer(b, "almightyPushCooldownSeconds", 45, 0, 3_600, "Native cooldown after release.");
                almightyPushCooldownSecondsMastered = integer(b, "almightyPushCooldownSecondsMastered", 35, 0, 3_600, "Mastered cooldown after release.");
                // The horizontal and vertical influence radii are separate keys. The default
                // influence zone is 96 blocks wide by 40 tall around the target, and 144 by 56
                // when mastered.
                almightyPullRadius = integer(b, "almightyPullRadius", 96, 1, 512, "Planetary Devastation horizontal influence radius.");
                almightyPullRadiusMastered = integer(b, "almightyPullRadiusMastered", 144, 1, 512, "Mastered horizontal influence radius.");
                almightyPullVerticalRadius = integer(b, "almightyPullVerticalRadius", 40, 1, 256, "Planetary Devastation vertical influence radius.");
                almightyPullVerticalRadiusMastered = integer(b, "almightyPullVerticalRadiusMastered", 56, 1, 256, "Mastered vertical influence radius.");
            almightyPullDurationTicks = integer(b, "almightyPullDurationTicks", 600, 1, 72_000, "Sphere formation duration.");
            almightyPullDurationMasteredTicks = integer(b, "almightyPullDurationMasteredTicks", 900, 1, 72_000, "Mastered sphere formation duration.");
            almightyPullCastTicks = integer(b, "almightyPullCastTicks", 240, 1, 72_000, "Almighty Pull base chant.");
            almightyPullMasteredCastTicks = integer(b, "almightyPullMasteredCastTicks", 160, 1, 72_000, "Mastered chant.");
            almightyPullAnnulledCastTicks = integer(b, "almightyPullAnnulledCastTicks", 80, 1, 72_000, "Mastered Chant Annulment chant floor.");
            // The field is almightyPullRange but the stored key is almightyPullTargetRange.
            almightyPullRange = integer(b, "almightyPullTargetRange", 80, 1, 256, "Targeting range.");
            almightyPullCoreHeight = integer(b, "almightyPullCoreHeight", 32, 4, 128, "Core height above impact point.");
            almightyPullCoreHeightMastered = integer(b, "almightyPullCoreHeightMastered", 48, 4, 192, "Mastered core height.");
            almightyPullSphereRadius = integer(b, "almightyPullSphereRadius", 18, 2, 64, "Rendered debris sphere radius.");
            almightyPullSphereRadiusMastered = integer(b, "almightyPullSphereRadiusMastered", 26, 2, 96, "Mastered rendered sphere radius.");
            almightyPullCooldownSeconds = integer(b, "almightyPullCooldownSeconds", 90, 0, 3_600, "Cooldown after Slam/Unfolding.");
            almightyPullCooldownSecondsMastered = integer(b, "almightyPullCooldownSecondsMastered", 70, 0, 3_600, "Mastered cooldown after resolution.");
                // The field drops the word Maximum that the key
                // almightyPullMaximumMovedBlocksMastered keeps. Its default of 65,536 is twice the
                // unmastered maximumMovedBlocksPerCast of 32,768, and both share the 262,144
                // ceiling.
                almightyPullMovedBlocksMastered = integer(b, "almightyPullMaximumMovedBlocksMastered", 65_536, 0, 262_144,
                        "Mastered captured-block safety cap. Every captured block retains its own full-size visual.");
            almightyPullSlamDamage = dbl(b, "almightyPullSlamDamage", 3_000.0D, 0.0D, 1.0E12D, "Planetary Slam center damage.");
            almightyPullSlamDamageMastered = dbl(b, "almightyPullSlamDamageMastered", 5_000.0D, 0.0D, 1.0E12D, "Mastered Slam center damage.");
            // A crater radius of 0 is within range for both tiers.
            almightyPullCraterRadius = integer(b, "almightyPullCraterRadius", 18, 0, 96, "Slam crater radius.");
            almightyPullCraterRadiusMastered = integer(b, "almightyPullCraterRadiusMastered", 26, 0, 128, "Mastered Slam crater radius.");
            // The four spell damages and the Almighty Pull per-second damage all use the 0 to
            // 1.0E12 range. The per-second value at its default of 100 over the unmastered
            // 600-tick formation, which is 30 seconds, totals 3,000.
            pushDamage = dbl(b, "pushDamage", 90.0D, 0.0D, 1.0E12D, "Push total split damage.");
            pullDamage = dbl(b, "pullDamage", 75.0D, 0.0D, 1.0E12D, "Pull total split damage.");
            pinDamage = dbl(b, "pinDamage", 60.0D, 0.0D, 1.0E12D, "Pin total split damage.");
            almightyPushDamage = dbl(b, "almightyPushDamage", 240.0D, 0.0D, 1.0E12D, "Almighty Push total split damage.");
            almightyPullDamagePerSecond = dbl(b, "almightyPullDamagePerSecond", 100.0D, 0.0D, 1.0E12D, "Core split damage per second.");
            maximumMovedBlocksPerCast = integer(b, "maximumMovedBlocksPerCast", 32_768, 0, 262_144,
                    "Unmastered captured-mass safety cap. Raise cautiously on dedicated servers.");
            // These two switches are plain booleans with no range, and both default to true.
            allowWeakVegetationGriefing = bool(b, "allowWeakVegetationGriefing", true, "Allow Almighty Push to clear tagged weak vegetation.");
            allowAlmightyPullBlockLifting = bool(b, "allowAlmightyPullBlockLifting", true,
                    "Allow tagged, unprotected blocks to join the debris cluster.");
        }
    }

    /**
     * Time-school settings: Divination, Time Stop and Time Reverse, the shared radius selection
     * and cooldown, and the caps that bound rewind recording per caster.
     */
    public static final class Time {
        public final ModConfigSpec.BooleanValue enableTimeReverse;
        public final ModConfigSpec.LongValue divinationEp;
        public final ModConfigSpec.IntValue divinationMagicMasteryCount;
        public final ModConfigSpec.IntValue divinationDurationTicks;
        public final ModConfigSpec.IntValue divinationCooldownSeconds;
        public final ModConfigSpec.IntValue divinationMasteredCooldownSeconds;
        public final ModConfigSpec.DoubleValue divinationGuaranteedThreshold;
        public final ModConfigSpec.DoubleValue divinationReducedThreshold;
        public final ModConfigSpec.DoubleValue divinationReducedChance;
        public final ModConfigSpec.DoubleValue divinationOverwhelmedChance;
        public final ModConfigSpec.LongValue timeStopEp;
        public final ModConfigSpec.IntValue timeStopCastTicks;
        public final ModConfigSpec.IntValue timeStopMasteredCastTicks;
        public final ModConfigSpec.IntValue timeStopAnnulledCastTicks;
        public final ModConfigSpec.DoubleValue timeStopCostPerSecond;
        public final ModConfigSpec.DoubleValue timeStopMasteredCostPerSecond;
        public final ModConfigSpec.IntValue timeStopMaximumSeconds;
        public final ModConfigSpec.IntValue timeStopRadius;
        public final ModConfigSpec.IntValue timeStopMaximumRadius;
        public final ModConfigSpec.IntValue timeStopCooldownSeconds;
        public final ModConfigSpec.IntValue timeStopMasteredCooldownSeconds;
        public final ModConfigSpec.DoubleValue timeStopDamagePerSecond;
        public final ModConfigSpec.IntValue timeStopAftermathSeconds;
        public final ModConfigSpec.IntValue timeStopAftermathFragilityLevel;
        public final ModConfigSpec.DoubleValue timeStopAftermathRegenerationPenalty;
        public final ModConfigSpec.LongValue timeReverseEp;
        public final ModConfigSpec.IntValue timeReverseCastTicks;
        public final ModConfigSpec.IntValue timeReverseMasteredCastTicks;
        public final ModConfigSpec.IntValue timeReverseAnnulledCastTicks;
        public final ModConfigSpec.DoubleValue timeReverseCostPerSecond;
        public final ModConfigSpec.DoubleValue timeReverseMasteredCostPerSecond;
        public final ModConfigSpec.IntValue timeReverseMaximumSeconds;
        public final ModConfigSpec.IntValue timeReverseRadius;
        public final ModConfigSpec.IntValue timeReverseMaximumRadius;
        public final ModConfigSpec.IntValue timeReverseCooldownSeconds;
        public final ModConfigSpec.IntValue timeReverseMasteredCooldownSeconds;
        public final ModConfigSpec.IntValue minimumSelectableRadius;
        public final ModConfigSpec.IntValue radiusSelectionStep;
        public final ModConfigSpec.IntValue sharedTimeCooldownSeconds;
        public final ModConfigSpec.IntValue sharedTimeCooldownMasteredSeconds;
        public final ModConfigSpec.IntValue rewindMaximumCasters;
        public final ModConfigSpec.IntValue rewindMaximumEntitiesPerFrame;
        public final ModConfigSpec.IntValue rewindMaximumFramesPerCaster;
        public final ModConfigSpec.IntValue rewindMaximumBlockEventsPerCaster;
        public final ModConfigSpec.IntValue rewindMaximumEstimatedBytesPerCaster;

        private Time(ModConfigSpec.Builder b) {
            // A single switch for Time Reverse recording and casting. The rewind caps further down
            // still exist in the spec when it is off.
            enableTimeReverse = bool(b, "enableTimeReverse", true,
                    "Enable bounded Time Reverse recording and casting.");
            divinationEp = lng(b, "divinationEp", 1_000_000L, "EP required for Divination.");
            // The field is divinationMagicMasteryCount, but the key is divinationMasteredMagic. It
            // counts mastered magic, from 0 to 100,000.
            divinationMagicMasteryCount = integer(b, "divinationMasteredMagic", 100, 0, 100_000, "Mastered magic required for Divination.");
            divinationDurationTicks = integer(b, "divinationDurationTicks", 200, 1, 72_000, "Divination duration.");
            // Both Divination cooldowns start at 1 second rather than 0, unlike the Time Stop and
            // Time Reverse cooldowns.
            divinationCooldownSeconds = integer(b, "divinationCooldownSeconds", 30, 1, 604_800,
                    "Native cooldown after Divination activates. The runtime always keeps it longer than the active duration.");
            divinationMasteredCooldownSeconds = integer(b, "divinationMasteredCooldownSeconds", 25, 1, 604_800,
                    "Mastered Divination cooldown. The runtime always keeps it longer than the active duration.");
            // The key comments describe three tiers chosen by the attacker's EP as a fraction of
            // the caster's: below 0.80 a guaranteed dodge, below 2.0 the 0.70 chance, and
            // otherwise the 0.30 chance. For example, an attacker with 1.5M EP against a 1M-EP
            // caster has a ratio of 1.5 and falls in the middle tier. The spec does not require
            // the first threshold to stay below the second.
            divinationGuaranteedThreshold = dbl(b, "divinationGuaranteedEpRatio", 0.80D, 0.0D, 1000.0D,
                    "Attacker EP below this fraction of the caster grants guaranteed dodge.");
            divinationReducedThreshold = dbl(b, "divinationReducedEpRatio", 2.0D, 0.0D, 1000.0D,
                    "Attacker EP below this fraction uses the middle dodge chance.");
            // Both chances are bounded to 0 to 1 because they are probabilities. The two
            // thresholds are ratios and may go up to 1000.
            divinationReducedChance = dbl(b, "divinationReducedDodgeChance", 0.70D, 0.0D, 1.0D,
                    "Middle relative-EP dodge chance.");
            divinationOverwhelmedChance = dbl(b, "divinationOverwhelmedDodgeChance", 0.30D, 0.0D, 1.0D,
                    "Dodge chance against overwhelmingly stronger attackers.");
            timeStopEp = lng(b, "timeStopEp", 5_000_000L, "EP required for Time Stop.");
            timeStopCastTicks = integer(b, "timeStopCastTicks", 800, 1, 72_000, "Unmastered Time Stop chant.");
            timeStopMasteredCastTicks = integer(b, "timeStopMasteredCastTicks", 500, 1, 72_000, "Mastered Time Stop chant.");
            timeStopAnnulledCastTicks = integer(b, "timeStopAnnulledCastTicks", 200, 1, 72_000, "Mastered Chant Annulment Time Stop chant.");
            // Drain is charged per active second. At the unmastered default of 100,000 over the
            // full 25-second maximum, Time Stop costs 2,500,000 Magicules, or 2,000,000 at the
            // mastered 80,000.
            timeStopCostPerSecond = dbl(b, "timeStopCostPerSecond", 100_000.0D, 0.0D, 1.0E12D, "Unmastered active drain.");
            timeStopMasteredCostPerSecond = dbl(b, "timeStopMasteredCostPerSecond", 80_000.0D, 0.0D, 1.0E12D, "Mastered active drain.");
            timeStopMaximumSeconds = integer(b, "timeStopMaximumSeconds", 25, 1, 600, "Hard active duration.");
            timeStopRadius = integer(b, "timeStopRadius", 6, 1, 256, "Default freeze radius.");
            // Default and maximum radii share the 1 to 256 range, and nothing here keeps
            // timeStopRadius at or below timeStopMaximumRadius. The defaults are 6 and 24.
            timeStopMaximumRadius = integer(b, "timeStopMaximumRadius", 24, 1, 256, "Maximum scroll-selected Time Stop radius.");
            timeStopCooldownSeconds = integer(b, "timeStopCooldownSeconds", 60, 0, 604_800,
                    "Cooldown applied when Time Stop ends.");
            timeStopMasteredCooldownSeconds = integer(b, "timeStopMasteredCooldownSeconds", 45, 0, 604_800,
                    "Mastered cooldown applied when Time Stop ends.");
            // The default of 0 means Time Stop deals no damage unless an operator sets one.
            timeStopDamagePerSecond = dbl(b, "timeStopDamagePerSecond", 0.0D, 0.0D, 1.0E12D,
                    "Optional synchronized magic damage per second.");
            timeStopAftermathSeconds = integer(b, "timeStopAftermathSeconds", 20, 0, 86_400,
                    "Fragility and regeneration-penalty duration after Time Stop.");
            timeStopAftermathFragilityLevel = integer(b, "timeStopAftermathFragilityLevel", 3, 1, 256,
                    "Displayed Fragility level after Time Stop.");
            // This is the one setting in the file whose range admits negative values, from -1000
            // to 1000. The default -0.50 is additive, per its comment.
            timeStopAftermathRegenerationPenalty = dbl(b, "timeStopAftermathRegenerationPenalty", -0.50D, -1000.0D, 1000.0D,
                    "Additive Magicule-regeneration modifier after Time Stop.");
            timeReverseEp = lng(b, "timeReverseEp", 8_000_000L, "EP required for Time Reverse.");
            timeReverseCastTicks = integer(b, "timeReverseCastTicks", 900, 1, 72_000, "Unmastered Time Reverse chant.");
            timeReverseMasteredCastTicks = integer(b, "timeReverseMasteredCastTicks", 500, 1, 72_000, "Mastered Time Reverse chant.");
            timeReverseAnnulledCastTicks = integer(b, "timeReverseAnnulledCastTicks", 160, 1, 72_000, "Mastered Chant Annulment Time Reverse chant.");
            // Cost is reserved per rewound second. A full 60-second rewind reserves 9,600,000
            // Magicules unmastered and 7,200,000 mastered.
            timeReverseCostPerSecond = dbl(b, "timeReverseCostPerSecond", 160_000.0D, 0.0D, 1.0E12D,
                    "Unmastered reserved cost per rewound second.");
            timeReverseMasteredCostPerSecond = dbl(b, "timeReverseMasteredCostPerSecond", 120_000.0D, 0.0D, 1.0E12D,
                    "Mastered reserved cost per rewound second.");
            timeReverseMaximumSeconds = integer(b, "timeReverseMaximumSeconds", 60, 1, 600,
                    "Maximum rewind length.");
            timeReverseRadius = integer(b, "timeReverseRadius", 8, 1, 256, "Default recorded radius.");
            timeReverseMaximumRadius = integer(b, "timeReverseMaximumRadius", 32, 1, 256, "Maximum scroll-selected Time Reverse radius.");
            timeReverseCooldownSeconds = integer(b, "timeReverseCooldownSeconds", 120, 0, 604_800,
                    "Time Reverse cooldown after a successful rewind.");
            timeReverseMasteredCooldownSeconds = integer(b, "timeReverseMasteredCooldownSeconds", 90, 0, 604_800,
                    "Mastered Time Reverse cooldown.");
            // The minimum radius and the step are independent of the per-spell maxima. With
            // defaults of 4 and 2, both spell defaults, 6 and 8, lie on the 4, 6, 8 progression
            // below their maxima of 24 and 32.
            minimumSelectableRadius = integer(b, "minimumSelectableRadius", 4, 1, 256,
                    "Minimum scroll-selected Time radius.");
            radiusSelectionStep = integer(b, "radiusSelectionStep", 2, 1, 64,
                    "Blocks changed per native ability-scroll step while casting Time magic.");
            // Shared cooldowns default to 300 seconds, which is five minutes, or 200 mastered.
            // These are longer than any per-spell Time default here.
            sharedTimeCooldownSeconds = integer(b, "sharedTimeCooldownSeconds", 300, 0, 604_800,
                    "Cooldown applied to every Time spell after any Time spell resolves.");
            sharedTimeCooldownMasteredSeconds = integer(b, "sharedTimeCooldownMasteredSeconds", 200, 0, 604_800,
                    "Mastered shared Time-school cooldown.");
            // Caps on rewind history. Caster count, entities per frame, frames, block events and
            // estimated bytes each bound a different dimension of the recorded data.
            rewindMaximumCasters = integer(b, "rewindMaximumCasters", 8, 1, 128,
                    "Concurrent per-caster histories retained.");
            rewindMaximumEntitiesPerFrame = integer(b, "rewindMaximumEntitiesPerFrame", 256, 1, 4_096,
                    "Entity snapshot cap per second.");
            // The default 301 equals 60 seconds at five frames per second plus one endpoint frame,
            // matching the default timeReverseMaximumSeconds of 60. The spec does not link these
            // two keys.
            rewindMaximumFramesPerCaster = integer(b, "rewindMaximumFramesPerCaster", 301, 2, 3_001,
                    "Five-Hz ring-buffer frames.");
            rewindMaximumBlockEventsPerCaster = integer(b, "rewindMaximumBlockEventsPerCaster", 4_096, 0, 1_000_000,
                    "Block journal cap before a rewind safely aborts.");
            // The default 8,388,608 is 8 × 1024 × 1024, or 8 MiB. The range runs from 64 KiB to
            // 256 MiB, and 256 × 1024 × 1024 = 268,435,456 still fits in an int.
            rewindMaximumEstimatedBytesPerCaster = integer(b, "rewindMaximumEstimatedBytesPerCaster", 8_388_608, 64 * 1024, 256 * 1024 * 1024,
                    "Estimated memory cap per caster.");
        }
    }

    /**
     * Detoxification comes in three tiers, base, advanced and divine, each with its own EP gate, a
     * chant for normal casting, a shorter mastered-or-annulled chant, and a cost. One targeting
     * range is shared by all three.
     */
    public static final class Detox {
        public final ModConfigSpec.LongValue baseEp;
        public final ModConfigSpec.LongValue advancedEp;
        public final ModConfigSpec.LongValue divineEp;
        public final ModConfigSpec.IntValue baseCastTicks;
        public final ModConfigSpec.IntValue baseMasteredCastTicks;
        public final ModConfigSpec.IntValue advancedCastTicks;
        public final ModConfigSpec.IntValue advancedMasteredCastTicks;
        public final ModConfigSpec.IntValue divineCastTicks;
        public final ModConfigSpec.IntValue divineMasteredCastTicks;
        public final ModConfigSpec.DoubleValue baseCost;
        public final ModConfigSpec.DoubleValue advancedCost;
        public final ModConfigSpec.DoubleValue divineCost;
        public final ModConfigSpec.IntValue range;

        private Detox(ModConfigSpec.Builder b) {
            baseEp = lng(b, "baseEp", 50_000L, "EP required for Detoxification.");
            advancedEp = lng(b, "advancedEp", 300_000L, "EP required for Advanced Detoxification.");
            divineEp = lng(b, "divineEp", 1_000_000L, "EP required for Divine Detoxification.");
            baseCastTicks = integer(b, "baseCastTicks", 40, 1, 72_000, "Base chant.");
            // Each mastered chant field omits Annulled, which its key keeps, as in
            // baseMasteredAnnulledCastTicks. The defaults cut the chants from 40 to 5, 80 to 15
            // and 160 to 30 ticks.
            baseMasteredCastTicks = integer(b, "baseMasteredAnnulledCastTicks", 5, 1, 72_000, "Mastered/annulled chant.");
            advancedCastTicks = integer(b, "advancedCastTicks", 80, 1, 72_000, "Advanced chant.");
            advancedMasteredCastTicks = integer(b, "advancedMasteredAnnulledCastTicks", 15, 1, 72_000, "Advanced mastered/annulled chant.");
            divineCastTicks = integer(b, "divineCastTicks", 160, 1, 72_000, "Divine chant.");
            divineMasteredCastTicks = integer(b, "divineMasteredAnnulledCastTicks", 30, 1, 72_000, "Divine mastered/annulled chant.");
            // Costs quadruple per tier, from 5,000 to 20,000 to 80,000.
            baseCost = dbl(b, "baseCost", 5_000.0D, 0.0D, 1.0E12D, "Base cost.");
            advancedCost = dbl(b, "advancedCost", 20_000.0D, 0.0D, 1.0E12D, "Advanced cost.");
            divineCost = dbl(b, "divineCost", 80_000.0D, 0.0D, 1.0E12D, "Divine cost.");
            range = integer(b, "range", 20, 1, 256, "Looked-at target range before self fallback.");
        }
    }

    /**
     * Disturb Magic settings, with separate chant and cost values for disrupting ordinary circles
     * and Time-school circles.
     */
    public static final class Disturb {
        public final ModConfigSpec.LongValue ep;
        public final ModConfigSpec.IntValue masteredMagic;
        public final ModConfigSpec.IntValue castTicks;
        public final ModConfigSpec.IntValue timeCastTicks;
        public final ModConfigSpec.DoubleValue cost;
        public final ModConfigSpec.DoubleValue timeCost;
        public final ModConfigSpec.IntValue range;
        public final ModConfigSpec.IntValue antiMagicTicks;

        private Disturb(ModConfigSpec.Builder b) {
            ep = lng(b, "ep", 400_000L, "EP required for Disturb Magic.");
            // The field is masteredMagic, but the key masteredNonTimeMagic specifies that only
            // non-Time magic counts toward the default 30.
            masteredMagic = integer(b, "masteredNonTimeMagic", 30, 0, 100_000, "Mastered non-time magic required.");
            castTicks = integer(b, "castTicks", 1, 1, 72_000, "Normal circle disruption chant.");
            // Time-school circles are far harder to disrupt by default: a 40-tick chant versus 1
            // tick, and 400,000 Magicules versus 10,000, which is forty times the cost.
            timeCastTicks = integer(b, "timeCastTicks", 40, 1, 72_000, "Time-school disruption chant.");
            cost = dbl(b, "cost", 10_000.0D, 0.0D, 1.0E12D, "Normal cost.");
            timeCost = dbl(b, "timeCost", 400_000.0D, 0.0D, 1.0E12D, "Time-school cost.");
            range = integer(b, "range", 30, 1, 256, "Circle targeting range.");
            antiMagicTicks = integer(b, "antiMagicTicks", 80, 1, 72_000, "Anti-Magic duration applied to the disrupted caster.");
        }
    }

    /**
     * Demon-Dragon race settings: an enable switch, the EP window for addon entry, criteria counts
     * for the king and lord stages, and seven Stage tables from lesser to god.
     */
    public static final class DemonDragon {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.DoubleValue optionalEntryMinEp;
        public final ModConfigSpec.DoubleValue optionalEntryMaxEp;
        public final ModConfigSpec.IntValue kingCriteria;
        public final ModConfigSpec.IntValue lordCriteria;
        public final Stage lesser;
        public final Stage demonDragon;
        public final Stage greater;
        public final Stage arch;
        public final Stage king;
        public final Stage lord;
        public final Stage god;

        private DemonDragon(ModConfigSpec.Builder b) {
            enabled = bool(b, "enabled", true, "Register and expose the Demon-Dragon evolution branch.");
            // Minimum and maximum share the 0 to 1.0E15 range. Nothing here keeps the minimum
            // below the maximum; the defaults are 350,000 and 900,000.
            optionalEntryMinEp = dbl(b, "optionalAddonEntryMinEp", 350_000.0D, 0.0D, 1.0E15D,
                    "Minimum EP for a tagged addon dragon-race entry.");
            optionalEntryMaxEp = dbl(b, "optionalAddonEntryMaxEp", 900_000.0D, 0.0D, 1.0E15D,
                    "Maximum EP for a tagged addon dragon-race entry.");
            // The range 1 to 4 matches the four criteria listed in the key comment. The defaults
            // require 2 of them for king and 3 for lord.
            kingCriteria = integer(b, "kingRequiredCriteria", 2, 1, 4,
                    "Criteria required from Named, True Demon Lord, EP and total Essence eaten.");
            lordCriteria = integer(b, "lordRequiredCriteria", 3, 1, 4,
                    "Criteria required from Named, True Demon Lord, EP and total Essence eaten.");
            // Arguments are positional in this order: ep, essence, regen, hp, flatHealth,
            // magicules, backlash, speed, attackSpeed, attackDamage, magicDamage and armor. For
            // example, lesser needs 500,000 EP and 10 essence and grants 8 armor. Swapping two
            // doubles compiles silently, so check the order against the Stage constructor.
            lesser = stage(b, "lesser", 500_000L, 10, 250.0D, 10.0D, 1000.0D, 10.0D, 0.15D, 0.25D, 0.35D, 0.75D, 0.75D, 8.0D);
            demonDragon = stage(b, "demonDragon", 750_000L, 20, 500.0D, 25.0D, 2500.0D, 25.0D, 0.25D, 0.4D, 0.6D, 1.5D, 1.5D, 16.0D);
            greater = stage(b, "greater", 1_000_000L, 35, 1000.0D, 50.0D, 5000.0D, 50.0D, 0.35D, 0.65D, 1.0D, 3.0D, 3.0D, 32.0D);
            arch = stage(b, "arch", 1_500_000L, 50, 2000.0D, 100.0D, 10000.0D, 100.0D, 0.45D, 1.0D, 1.75D, 6.0D, 6.0D, 60.0D);
            king = stage(b, "king", 2_000_000L, 100, 5000.0D, 250.0D, 25000.0D, 250.0D, 0.60D, 1.5D, 3.0D, 12.0D, 12.0D, 100.0D);
            lord = stage(b, "lord", 5_000_000L, 250, 10000.0D, 500.0D, 50000.0D, 500.0D, 0.75D, 2.25D, 5.0D, 25.0D, 25.0D, 160.0D);
            god = stage(b, "god", 10_000_000L, 500, 25000.0D, 1000.0D, 100000.0D, 1000.0D, 0.90D, 3.5D, 8.0D, 50.0D, 50.0D, 240.0D);
        }

        /**
         * Opens a table named after the stage, defines that stage's keys inside it, then closes
         * it. This is why every stage repeats the same key names without clashing, as in
         * demonDragonRace.lesser.ep and demonDragonRace.god.ep.
         */
        private static Stage stage(ModConfigSpec.Builder b, String name, long ep, int essence,
                                   double regen, double hp, double flatHealth, double magicules, double backlash,
                                   double speed, double attackSpeed, double attackDamage, double magicDamage,
                                   double armor) {
            b.push(name);
            Stage stage = new Stage(b, ep, essence, regen, hp, flatHealth, magicules, backlash, speed, attackSpeed,
                    attackDamage, magicDamage, armor);
            // Popping here keeps each stage a sibling of the next. Without it, demonDragon would
            // nest inside lesser, and so on down the chain.
            b.pop();
            return stage;
        }
    }

    /**
     * Per-stage evolution gates and bonuses. Every field is defined inside the table that
     * DemonDragon.stage pushes, so the key names here are relative to that table.
     */
    public static final class Stage {
        public final ModConfigSpec.LongValue ep;
        public final ModConfigSpec.IntValue essence;
        public final ModConfigSpec.DoubleValue regenerationBonus;
        public final ModConfigSpec.DoubleValue healthBonus;
        public final ModConfigSpec.DoubleValue flatHealthBonus;
        public final ModConfigSpec.DoubleValue magiculeBonus;
        public final ModConfigSpec.DoubleValue magicBacklashReduction;
        public final ModConfigSpec.DoubleValue selfAftereffectReduction;
        public final ModConfigSpec.DoubleValue movementSpeedBonus;
        public final ModConfigSpec.DoubleValue attackSpeedBonus;
        public final ModConfigSpec.DoubleValue attackDamageBonus;
        public final ModConfigSpec.DoubleValue magicDamageBonus;
        public final ModConfigSpec.DoubleValue armorBonus;

        private Stage(ModConfigSpec.Builder b, long ep, int essence, double regen, double hp,
                      double flatHealth, double magicules, double backlash, double speed, double attackSpeed,
                      double attackDamage, double magicDamage, double armor) {
            this.ep = lng(b, "ep", ep, "EP evolution gate.");
            // Essence runs from 0 to Integer.MAX_VALUE. The defaults rise from 10 at lesser to 500
            // at god.
            this.essence = integer(b, "totalEssenceEaten", essence, 0, Integer.MAX_VALUE, "Total Daemon/Dragon Essence eaten required.");
            regenerationBonus = dbl(b, "magiculeRegenerationBonus", regen, 0.0D, 1.0E9D,
                    "Flat additive Magicule-regeneration multiplier bonus.");
            healthBonus = dbl(b, "healthAndSoulHealthBonus", hp, 0.0D, 1000.0D,
                    "Replacing max HP/SHP bonus.");
            flatHealthBonus = dbl(b, "flatHealthAndSoulHealthBonus", flatHealth, 0.0D, 1.0E12D,
                    "Flat HP and SHP added on top of every existing race, skill and equipment modifier.");
            magiculeBonus = dbl(b, "maximumMagiculeBonus", magicules, 0.0D, 1000.0D,
                    "Replacing max Magicule bonus.");
            // The single backlash argument seeds two keys with different ceilings, 1.0 here and
            // 0.95 for the aftereffect reduction. Stage defaults therefore need to stay at or
            // below 0.95 to lie inside both ranges; the highest current default is god's 0.90.
            magicBacklashReduction = dbl(b, "magicBacklashReduction", backlash, 0.0D, 1.0D,
                    "Fraction of magic cost/backlash prevented.");
            selfAftereffectReduction = dbl(b, "enhancedBodyAftereffectReduction", backlash, 0.0D, 0.95D,
                    "Fraction removed from self-inflicted Time, Demon Transform and Reincarnation aftereffects.");
            movementSpeedBonus = dbl(b, "movementSpeedBonus", speed, 0.0D, 1000.0D,
                    "Multiplicative movement and flight-speed bonus.");
            attackSpeedBonus = dbl(b, "attackSpeedBonus", attackSpeed, 0.0D, 1000.0D,
                    "Multiplicative attack-speed bonus.");
            attackDamageBonus = dbl(b, "attackDamageBonus", attackDamage, 0.0D, 1000.0D,
                    "Multiplicative ordinary attack-damage bonus.");
            magicDamageBonus = dbl(b, "allMagicDamageBonus", magicDamage, 0.0D, 1000.0D,
                    "Multiplicative bonus applied to every native elemental Magic boost.");
            // Armor is the only Stage bonus besides regeneration with a 1.0E9 ceiling. The ratio
            // bonuses stop at 1000, and the flat health bonus allows up to 1.0E12.
            armorBonus = dbl(b, "armorBonus", armor, 0.0D, 1.0E9D,
                    "Flat Armor bonus; Armor Toughness is half this value.");
        }
    }

    /**
     * Every define goes through one of these helpers. comment applies to the next define on the
     * builder, so comment must be called first, as here, or the text would attach to the wrong
     * key.
     */
    private static ModConfigSpec.IntValue integer(ModConfigSpec.Builder b, String key, int value, int min, int max, String comment) {
        return b.comment(comment).defineInRange(key, value, min, max);
    }

    /**
     * EP keys take no range arguments. The bounds are fixed at 0 to Long.MAX_VALUE, so an EP value
     * can never be configured negative.
     */
    private static ModConfigSpec.LongValue lng(ModConfigSpec.Builder b, String key, long value, String comment) {
        return b.comment(comment).defineInRange(key, value, 0L, Long.MAX_VALUE);
    }

    /**
     * Shared by every fractional setting. The caller supplies both bounds, which is how the
     * negative range for the Time Stop regeneration penalty is allowed.
     */
    private static ModConfigSpec.DoubleValue dbl(ModConfigSpec.Builder b, String key, double value, double min, double max, String comment) {
        return b.comment(comment).defineInRange(key, value, min, max);
    }

    /**
     * Booleans take no range. Only the key, default and comment are recorded.
     */
    private static ModConfigSpec.BooleanValue bool(ModConfigSpec.Builder b, String key, boolean value, String comment) {
        return b.comment(comment).define(key, value);
    }

    /**
     * Holds only static state and nested types, so the constructor is private to stop instances
     * being created.
     */
    private MisariaMagicRaceConfig() {}
}
