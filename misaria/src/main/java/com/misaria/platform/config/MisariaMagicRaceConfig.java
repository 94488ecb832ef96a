/*
 * Declares and builds the server settings for the magic schools, spell visuals and the
 * Demon-Dragon race stages, all in magic-race-server.toml. A static initializer hands a fresh
 * NeoForge builder to the Values constructor. That constructor opens one TOML table per section
 * and runs the matching section constructor inside it. Every key is created through one of four
 * private helpers. Each helper attaches the comment, defines the key with its range, and passes
 * the resulting handle plus the file name, bounds and comment to ConfigLayout. Callers keep typed
 * handles from VALUES and read them with get(). The order of the define, push and pop calls sets
 * the layout and nesting of the generated file.
 */
package com.misaria.platform.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/** Server configuration for the magic schools, visuals and the Demon-Dragon race. */
public final class MisariaMagicRaceConfig {
    /**
     * Tree of typed handles, one per key. The handles are fixed at class initialization, and get()
     * reads the current value of the key.
     */
    public static final Values VALUES;
    /**
     * Specification built from the same builder pass that produced VALUES, so each handle in
     * VALUES belongs to this spec.
     */
    public static final ModConfigSpec SPEC;

    static {
        // configure runs Values::new against a new builder and then builds the spec. The left side
        // of the pair is the constructed Values and the right side is the finished ModConfigSpec.
        Pair<Values, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(Values::new);
        VALUES = pair.getLeft();
        SPEC = pair.getRight();
    }

    /**
     * Attaches the comment before defineInRange so it lands on this key rather than the next one.
     * The same min and max go to both the builder and ConfigLayout, so their bounds cannot drift
     * apart.
     */
    private static ModConfigSpec.IntValue integer(ModConfigSpec.Builder b, String key, int value, int min, int max, String comment) {
        return ConfigLayout.integer("magic-race-server.toml", b.comment(comment).defineInRange(key, value, min, max), min, max, comment);
    }

    /**
     * Long keys take no caller-supplied bounds. The range is fixed at 0 to Long.MAX_VALUE, so the
     * only rejected values are negative ones.
     */
    private static ModConfigSpec.LongValue lng(ModConfigSpec.Builder b, String key, long value, String comment) {
        return ConfigLayout.longValue("magic-race-server.toml", b.comment(comment).defineInRange(key, value, 0L, Long.MAX_VALUE), 0L, Long.MAX_VALUE, comment);
    }

    /**
     * Double counterpart of integer. Every caller supplies explicit bounds, and the default must
     * lie within them for defineInRange to accept it.
     */
    private static ModConfigSpec.DoubleValue dbl(ModConfigSpec.Builder b, String key, double value, double min, double max, String comment) {
        return ConfigLayout.decimal("magic-race-server.toml", b.comment(comment).defineInRange(key, value, min, max), min, max, comment);
    }

    /**
     * Booleans use define with no range, so only the comment and the default are recorded before
     * the ConfigLayout call.
     */
    private static ModConfigSpec.BooleanValue bool(ModConfigSpec.Builder b, String key, boolean value, String comment) {
        return ConfigLayout.bool("magic-race-server.toml", b.comment(comment).define(key, value), comment);
    }

    /**
     * Root object returned by configure. Each field holds one section's handles, built inside its
     * own TOML table.
     */
    public static final class Values {
        public final Visuals visuals;
        public final Gravity gravity;
        public final Time time;
        public final Detox detox;
        public final Disturb disturb;
        public final DemonDragon demonDragon;

        /**
         * Each section follows the same sequence: comment, push a table name, construct, pop.
         * Dropping a pop would nest every later section inside the previous table, which would
         * change every key path after it. The comment is set before push so it annotates the table
         * itself.
         */
        private Values(ModConfigSpec.Builder builder) {
            builder.comment("Synchronized spell presentation and diagnostic controls.").push("visuals");
            visuals = new Visuals(builder);
            builder.pop();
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
     * Field names and TOML keys differ in places. The almightyPull fields are stored under
     * planetaryDevastation keys, and circlePin and pin use gravityCircleAmplification and
     * gravityAmplification keys. Renaming the key string, not the field, is what changes the file.
     */
    public static final class Gravity {
        public final ModConfigSpec.LongValue pushEp, pullEp, circlePinEp, pinEp, flightEp, almightyPushEp, almightyPullEp;
        public final ModConfigSpec.DoubleValue pushCost, pullCost, circlePinCost, pinCost;
        public final ModConfigSpec.DoubleValue flightCostPerSecond, almightyPushCost, almightyPullCost, almightyPullCostPerBlock;
        public final ModConfigSpec.IntValue baseCastTicks;
        public final ModConfigSpec.DoubleValue circleRadius, circleRadiusMastered;
        public final ModConfigSpec.IntValue pinDurationTicks, pinDurationMasteredTicks;
        public final ModConfigSpec.IntValue almightyPushRadius, almightyPushRadiusMastered;
        public final ModConfigSpec.IntValue almightyPushInitialWidth, almightyPushInitialWidthMastered;
        public final ModConfigSpec.IntValue almightyPushTerminalWidth, almightyPushTerminalWidthMastered;
        public final ModConfigSpec.IntValue almightyPushTerrainBudgetPerTick;
        public final ModConfigSpec.DoubleValue almightyPushTravelSpeed, almightyPushTravelSpeedMastered;
        public final ModConfigSpec.DoubleValue almightyPushKnockback, almightyPushResistedKnockback;
        public final ModConfigSpec.IntValue almightyPushCastTicks, almightyPushMasteredCastTicks, almightyPushAnnulledCastTicks;
        public final ModConfigSpec.IntValue almightyPushChannelTicks, almightyPushChannelTicksMastered;
        public final ModConfigSpec.IntValue almightyPushCooldownSeconds, almightyPushCooldownSecondsMastered;
        public final ModConfigSpec.IntValue almightyPullRadius, almightyPullRadiusMastered, almightyPullVerticalRadius, almightyPullVerticalRadiusMastered;
        public final ModConfigSpec.IntValue almightyPullDurationTicks, almightyPullDurationMasteredTicks;
        public final ModConfigSpec.IntValue almightyPullCastTicks, almightyPullMasteredCastTicks, almightyPullAnnulledCastTicks;
        public final ModConfigSpec.IntValue almightyPullRange, almightyPullCoreHeight, almightyPullCoreHeightMastered;
        public final ModConfigSpec.IntValue almightyPullSphereRadius, almightyPullSphereRadiusMastered;
        public final ModConfigSpec.IntValue almightyPullCooldownSeconds, almightyPullCooldownSecondsMastered;
        public final ModConfigSpec.IntValue almightyPullMovedBlocksMastered;
        public final ModConfigSpec.DoubleValue almightyPullSlamDamage, almightyPullSlamDamageMastered, pushDamage, pullDamage, pinDamage, almightyPushDamage, almightyPullDamagePerSecond;
        public final ModConfigSpec.IntValue maximumMovedBlocksPerCast;
        public final ModConfigSpec.IntValue almightyPullCraterRadius, almightyPullCraterRadiusMastered, almightyPullScanBudgetPerTick;
        public final ModConfigSpec.DoubleValue almightyPullMaximumHardness;
        public final ModConfigSpec.BooleanValue allowWeakVegetationGriefing, allowAlmightyPullBlockLifting;

        /**
         * Keys appear in the file in the order of these calls, not in field declaration order.
         * Related mastered and unmastered values are bounded independently, and nothing here
         * forces a mastered value to be better than its unmastered pair.
         */
        private Gravity(ModConfigSpec.Builder b) {
            // EP gates go through lng, so any value from zero up to Long.MAX_VALUE is accepted.
            // Zero removes the gate as far as the range check is concerned.
            pushEp = lng(b, "pushEp", 100_000L, "EP required to learn Push.");
            pullEp = lng(b, "pullEp", 100_000L, "EP required to learn Pull.");
            circlePinEp = lng(b, "gravityCircleAmplificationEp", 150_000L, "EP required for Gravity Circle Amplification.");
            pinEp = lng(b, "gravityAmplificationEp", 200_000L, "EP required for Gravity Amplification.");
            flightEp = lng(b, "flightEp", 300_000L, "EP required for automatic Flight advancement.");
            almightyPushEp = lng(b, "almightyPushEp", 500_000L, "EP required for automatic Almighty Push advancement.");
            almightyPullEp = lng(b, "planetaryDevastationEp", 750_000L, "EP required for automatic Planetary Devastation advancement.");
            // Flat Magicule costs share the 0 to 1e12 range. Zero is allowed, so any of these
            // casts can be made free.
            pushCost = dbl(b, "pushMagiculeCost", 4_000D, 0D, 1e12D, "Push cost.");
            pullCost = dbl(b, "pullMagiculeCost", 4_000D, 0D, 1e12D, "Pull cost.");
            circlePinCost = dbl(b, "gravityCircleAmplificationCost", 8_000D, 0D, 1e12D, "AoE pin cost.");
            pinCost = dbl(b, "gravityAmplificationCost", 10_000D, 0D, 1e12D, "Single-target pin cost.");
            flightCostPerSecond = dbl(b, "flightCostPerSecond", 800D, 0D, 1e12D, "Sustained Flight drain.");
            almightyPushCost = dbl(b, "almightyPushCost", 30_000D, 0D, 1e12D, "Almighty Push cost.");
            almightyPullCost = dbl(b, "planetaryDevastationCost", 50_000D, 0D, 1e12D, "Planetary Devastation cost.");
            // Per-block surcharge has a lower cap (1e9) than the flat costs. At the defaults, 100
            // captured blocks add 1,200 to the 50,000 base.
            almightyPullCostPerBlock = dbl(b, "planetaryDevastationCostPerBlock", 12D, 0D, 1e9D, "Additional Magicule cost for every terrain block captured by Planetary Devastation.");
            // Cast lengths here and below start at 1 tick, so a zero-length chant cannot be
            // configured. 72,000 ticks is one hour at the standard 20 ticks per second.
            baseCastTicks = integer(b, "baseCastTicks", 30, 1, 72_000, "Base gravity chant length.");

            // Radii are doubles bounded 0.5 to 32. Half-block steps like the 1.5 default are
            // therefore allowed, unlike the integer radii used for Almighty Push.
            circleRadius = dbl(b, "circleRadius", 1.5D, 0.5D, 32D, "Unmastered Gravity Circle Amplification radius.");
            circleRadiusMastered = dbl(b, "circleRadiusMastered", 2D, 0.5D, 32D, "Mastered Gravity Circle Amplification radius.");
            pinDurationTicks = integer(b, "pinDurationTicks", 80, 1, 72_000, "Unmastered pin duration.");
            pinDurationMasteredTicks = integer(b, "pinDurationMasteredTicks", 120, 1, 72_000, "Mastered pin duration.");

            // The unmastered range is capped at 2,048 while the mastered range may reach 4,096. A
            // server can therefore set mastered range below unmastered, and the bounds will not
            // stop it.
            almightyPushRadius = integer(b, "almightyPushRadius", 1_024, 16, 2_048, "Almighty Push maximum travel range.");
            almightyPushRadiusMastered = integer(b, "almightyPushRadiusMastered", 1_536, 16, 4_096, "Mastered maximum travel range.");
            // Initial and terminal widths are separate keys. Nothing requires the terminal width
            // to be at least the initial one, so a front that narrows is still a valid
            // configuration.
            almightyPushInitialWidth = integer(b, "almightyPushInitialWidth", 16, 2, 256, "Pressure-front radius immediately after release.");
            almightyPushInitialWidthMastered = integer(b, "almightyPushInitialWidthMastered", 24, 2, 384, "Mastered pressure-front radius immediately after release.");
            almightyPushTerminalWidth = integer(b, "almightyPushTerminalWidth", 112, 4, 512, "Pressure-front radius at maximum range.");
            almightyPushTerminalWidthMastered = integer(b, "almightyPushTerminalWidthMastered", 160, 4, 768, "Mastered pressure-front radius at maximum range.");
            // Minimum 0 is accepted, so terrain changes per tick can be configured down to none at
            // all.
            almightyPushTerrainBudgetPerTick = integer(b, "almightyPushTerrainBudgetPerTick", 2_048, 0, 32_768, "Maximum surface blocks transformed or broken by Almighty Push per server tick.");
            // At the defaults, the 1,024-block range at 5 blocks per tick is 204.8 ticks of
            // travel. The mastered pair, 1,536 at 6, is 256 ticks.
            almightyPushTravelSpeed = dbl(b, "almightyPushTravelBlocksPerTick", 5D, 0.25D, 64D, "How many blocks the ordinary pressure front advances per server tick.");
            almightyPushTravelSpeedMastered = dbl(b, "almightyPushTravelBlocksPerTickMastered", 6D, 0.25D, 64D, "How many blocks the mastered pressure front advances per server tick.");
            // Two separate velocities. Targets with Gravity Resistance get the much smaller 1.35
            // default rather than a fraction of 7.5.
            almightyPushKnockback = dbl(b, "almightyPushKnockback", 7.5D, 0D, 128D, "Base directional velocity applied before channel scaling.");
            almightyPushResistedKnockback = dbl(b, "almightyPushResistedKnockback", 1.35D, 0D, 128D, "Base velocity applied to targets with Gravity Resistance.");
            // Defaults step down 120, 80, 40 from base to mastered to annulled chant. Each value
            // only has to fall within 1 to 72,000, so that ordering is kept by the defaults alone.
            almightyPushCastTicks = integer(b, "almightyPushCastTicks", 120, 1, 72_000, "Almighty Push base chant.");
            almightyPushMasteredCastTicks = integer(b, "almightyPushMasteredCastTicks", 80, 1, 72_000, "Mastered chant.");
            almightyPushAnnulledCastTicks = integer(b, "almightyPushAnnulledCastTicks", 40, 1, 72_000, "Mastered Chant Annulment chant floor.");
            // Channel length is capped at 1,200 ticks, far below the 72,000 cap used for chants.
            almightyPushChannelTicks = integer(b, "almightyPushChannelTicks", 100, 1, 1_200, "Maximum post-chant channel duration.");
            almightyPushChannelTicksMastered = integer(b, "almightyPushChannelTicksMastered", 140, 1, 1_200, "Mastered post-chant channel duration.");
            // Cooldowns start at 0, unlike cast ticks, so the cooldown can be switched off
            // entirely.
            almightyPushCooldownSeconds = integer(b, "almightyPushCooldownSeconds", 45, 0, 3_600, "Native cooldown after release.");
            almightyPushCooldownSecondsMastered = integer(b, "almightyPushCooldownSecondsMastered", 35, 0, 3_600, "Mastered cooldown after release.");

            // Planetary Devastation keys are stored in the almightyPull fields. Horizontal and
            // vertical radii are separate, with caps of 512 and 256.
            almightyPullRadius = integer(b, "planetaryDevastationRadius", 96, 1, 512, "Planetary Devastation horizontal influence radius.");
            almightyPullRadiusMastered = integer(b, "planetaryDevastationRadiusMastered", 144, 1, 512, "Mastered horizontal influence radius.");
            almightyPullVerticalRadius = integer(b, "planetaryDevastationVerticalRadius", 40, 1, 256, "Planetary Devastation vertical influence radius.");
            almightyPullVerticalRadiusMastered = integer(b, "planetaryDevastationVerticalRadiusMastered", 56, 1, 256, "Mastered vertical influence radius.");
            // Formation duration defaults to 720 ticks, or 1,080 ticks when mastered. That is 36
            // and 54 seconds at 20 ticks per second.
            almightyPullDurationTicks = integer(b, "planetaryDevastationDurationTicks", 720, 1, 72_000, "Sphere formation duration.");
            almightyPullDurationMasteredTicks = integer(b, "planetaryDevastationMasteredDurationTicks", 1_080, 1, 72_000, "Mastered sphere formation duration.");
            almightyPullCastTicks = integer(b, "planetaryDevastationCastTicks", 240, 1, 72_000, "Planetary Devastation base chant.");
            almightyPullMasteredCastTicks = integer(b, "planetaryDevastationMasteredCastTicks", 160, 1, 72_000, "Mastered chant.");
            almightyPullAnnulledCastTicks = integer(b, "planetaryDevastationAnnulledCastTicks", 80, 1, 72_000, "Mastered Chant Annulment chant floor.");
            almightyPullRange = integer(b, "planetaryDevastationTargetRange", 80, 1, 256, "Targeting range.");
            // Core height and sphere radius allow larger maximums on the mastered keys: 192
            // against 128, and 96 against 64.
            almightyPullCoreHeight = integer(b, "planetaryDevastationCoreHeight", 32, 4, 128, "Core height above impact point.");
            almightyPullCoreHeightMastered = integer(b, "planetaryDevastationCoreHeightMastered", 48, 4, 192, "Mastered core height.");
            almightyPullSphereRadius = integer(b, "planetaryDevastationSphereRadius", 18, 2, 64, "Rendered debris sphere radius.");
            almightyPullSphereRadiusMastered = integer(b, "planetaryDevastationSphereRadiusMastered", 26, 2, 96, "Mastered rendered sphere radius.");
            almightyPullCooldownSeconds = integer(b, "planetaryDevastationCooldownSeconds", 90, 0, 3_600, "Cooldown after Slam/Unfolding.");
            almightyPullCooldownSecondsMastered = integer(b, "planetaryDevastationCooldownSecondsMastered", 70, 0, 3_600, "Mastered cooldown after resolution.");
            // The mastered captured-block cap is defined here, while the unmastered cap,
            // maximumMovedBlocksPerCast, is defined further down. The file order follows that.
            // Both share the 0 to 262,144 range.
            almightyPullMovedBlocksMastered = integer(b, "planetaryDevastationMaximumMovedBlocksMastered", 65_536, 0, 262_144, "Mastered captured-block safety cap. Visual shell complexity is independent of captured mass.");
            almightyPullSlamDamage = dbl(b, "planetaryDevastationSlamDamage", 3_000D, 0D, 1e12D, "Planetary Slam center damage.");
            almightyPullSlamDamageMastered = dbl(b, "planetaryDevastationSlamDamageMastered", 5_000D, 0D, 1e12D, "Mastered Slam center damage.");
            // A crater radius of 0 is within range.
            almightyPullCraterRadius = integer(b, "planetaryDevastationCraterRadius", 18, 0, 96, "Slam crater radius.");
            almightyPullCraterRadiusMastered = integer(b, "planetaryDevastationCraterRadiusMastered", 26, 0, 128, "Mastered Slam crater radius.");

            // Damage keys all range 0 to 1e12. The Planetary Devastation value is a per-second
            // rate rather than a total.
            pushDamage = dbl(b, "pushDamage", 90D, 0D, 1e12D, "Push total split damage.");
            pullDamage = dbl(b, "pullDamage", 75D, 0D, 1e12D, "Pull total split damage.");
            pinDamage = dbl(b, "pinDamage", 60D, 0D, 1e12D, "Pin total split damage.");
            almightyPushDamage = dbl(b, "almightyPushDamage", 240D, 0D, 1e12D, "Almighty Push total split damage.");
            almightyPullDamagePerSecond = dbl(b, "planetaryDevastationDamagePerSecond", 100D, 0D, 1e12D, "Core split damage per second.");

            // Unmastered cap for the same quantity as
            // planetaryDevastationMaximumMovedBlocksMastered. Its default of 32,768 is half the
            // mastered default of 65,536.
            maximumMovedBlocksPerCast = integer(b, "planetaryDevastationMaximumMovedBlocks", 32_768, 0, 262_144, "Unmastered captured-mass safety cap. Raise cautiously on dedicated servers.");
            // The floor of 128 means this budget cannot be set to zero, unlike the Almighty Push
            // terrain budget.
            almightyPullScanBudgetPerTick = integer(b, "planetaryDevastationScanBudgetPerTick", 8_192, 128, 65_536, "Maximum ellipsoid frontier voxels examined per tick. The runtime derives the required formation rate and clamps it to this safety budget.");
            // Hardness cap is a double from 0 to 1e6. The rejection rules in the key's comment are
            // not checked in this class.
            almightyPullMaximumHardness = dbl(b, "planetaryDevastationMaximumHardness", 50D, 0D, 1e6D, "Maximum destroy speed Planetary Devastation may capture. Negative/unbreakable blocks and blocks in misaria:planetary_devastation_excluded_blocks are always rejected.");
            // Both griefing switches default to true, so block changes are on unless disabled.
            allowWeakVegetationGriefing = bool(b, "allowWeakVegetationGriefing", true, "Allow Almighty Push to clear tagged weak vegetation.");
            allowAlmightyPullBlockLifting = bool(b, "allowPlanetaryDevastationBlockLifting", true, "Allow tagged, unprotected blocks to join the debris cluster.");
        }
    }

    /**
     * Time-school settings. They cover Divination, Time Stop and Time Reverse, the shared
     * cooldown, and memory bounds for rewind history.
     */
    public static final class Time {
        public final ModConfigSpec.BooleanValue enableTimeReverse;
        public final ModConfigSpec.LongValue divinationEp;
        public final ModConfigSpec.IntValue divinationMagicMasteryCount, divinationDurationTicks;
        public final ModConfigSpec.IntValue divinationCooldownSeconds, divinationMasteredCooldownSeconds;
        public final ModConfigSpec.DoubleValue divinationGuaranteedThreshold, divinationReducedThreshold, divinationReducedChance, divinationOverwhelmedChance;
        public final ModConfigSpec.LongValue timeStopEp, timeReverseEp;
        public final ModConfigSpec.IntValue timeStopCastTicks, timeStopMasteredCastTicks, timeStopAnnulledCastTicks;
        public final ModConfigSpec.DoubleValue timeStopCostPerSecond, timeStopMasteredCostPerSecond;
        public final ModConfigSpec.IntValue timeStopMaximumSeconds, timeStopRadius;
        public final ModConfigSpec.IntValue timeStopCooldownSeconds, timeStopMasteredCooldownSeconds;
        public final ModConfigSpec.DoubleValue timeStopDamagePerSecond;
        public final ModConfigSpec.IntValue timeStopAftermathSeconds, timeStopAftermathFragilityLevel;
        public final ModConfigSpec.DoubleValue timeStopAftermathRegenerationPenalty;
        public final ModConfigSpec.IntValue timeStopMaximumRadius;
        public final ModConfigSpec.IntValue timeReverseCastTicks, timeReverseMasteredCastTicks, timeReverseAnnulledCastTicks;
        public final ModConfigSpec.DoubleValue timeReverseCostPerSecond, timeReverseMasteredCostPerSecond;
        public final ModConfigSpec.IntValue timeReverseMaximumSeconds, timeReverseRadius;
        public final ModConfigSpec.IntValue timeReverseCooldownSeconds, timeReverseMasteredCooldownSeconds;
        public final ModConfigSpec.IntValue timeReverseMaximumRadius, minimumSelectableRadius, radiusSelectionStep;
        public final ModConfigSpec.IntValue sharedTimeCooldownSeconds, sharedTimeCooldownMasteredSeconds;
        public final ModConfigSpec.IntValue rewindMaximumCasters, rewindMaximumEntitiesPerFrame, rewindMaximumFramesPerCaster;
        public final ModConfigSpec.IntValue rewindMaximumBlockEventsPerCaster, rewindMaximumEstimatedBytesPerCaster;

        /**
         * Keys are written in this call order. For example, timeStopMaximumRadius follows
         * timeStopRadius in the file even though its field is declared later.
         */
        private Time(ModConfigSpec.Builder b) {
            enableTimeReverse = bool(b, "enableTimeReverse", true, "Enable bounded Time Reverse recording and casting.");
            divinationEp = lng(b, "divinationEp", 1_000_000L, "EP required for Divination.");
            divinationMagicMasteryCount = integer(b, "divinationMasteredMagic", 100, 0, 100_000, "Mastered magic required for Divination.");
            divinationDurationTicks = integer(b, "divinationDurationTicks", 200, 1, 72_000, "Divination duration.");
            // Divination cooldowns start at 1, while Time Stop and Time Reverse cooldowns may be
            // 0. The seven-day cap is 604,800 seconds.
            divinationCooldownSeconds = integer(b, "divinationCooldownSeconds", 30, 1, 604_800, "Native cooldown after Divination activates. The runtime always keeps it longer than the active duration.");
            divinationMasteredCooldownSeconds = integer(b, "divinationMasteredCooldownSeconds", 25, 1, 604_800, "Mastered Divination cooldown. The runtime always keeps it longer than the active duration.");
            // These are ratios of attacker EP to caster EP, from 0 to 1,000. The defaults run 0.8,
            // then 2, so an attacker at 1.5 times the caster's EP falls in the middle band.
            // Nothing here keeps the guaranteed ratio below the reduced one.
            divinationGuaranteedThreshold = dbl(b, "divinationGuaranteedEpRatio", 0.8D, 0D, 1_000D, "Attacker EP below this fraction of the caster grants guaranteed dodge.");
            divinationReducedThreshold = dbl(b, "divinationReducedEpRatio", 2D, 0D, 1_000D, "Attacker EP below this fraction uses the middle dodge chance.");
            // Chances are bounded to 0 to 1, so they can be used directly as probabilities.
            divinationReducedChance = dbl(b, "divinationReducedDodgeChance", 0.7D, 0D, 1D, "Middle relative-EP dodge chance.");
            divinationOverwhelmedChance = dbl(b, "divinationOverwhelmedDodgeChance", 0.3D, 0D, 1D, "Dodge chance against overwhelmingly stronger attackers.");
            timeStopEp = lng(b, "timeStopEp", 5_000_000L, "EP required for Time Stop.");
            timeStopCastTicks = integer(b, "timeStopCastTicks", 800, 1, 72_000, "Unmastered Time Stop chant.");
            timeStopMasteredCastTicks = integer(b, "timeStopMasteredCastTicks", 500, 1, 72_000, "Mastered Time Stop chant.");
            timeStopAnnulledCastTicks = integer(b, "timeStopAnnulledCastTicks", 200, 1, 72_000, "Mastered Chant Annulment Time Stop chant.");
            timeStopCostPerSecond = dbl(b, "timeStopCostPerSecond", 100_000D, 0D, 1e12D, "Unmastered active drain.");
            timeStopMasteredCostPerSecond = dbl(b, "timeStopMasteredCostPerSecond", 80_000D, 0D, 1e12D, "Mastered active drain.");
            timeStopMaximumSeconds = integer(b, "timeStopMaximumSeconds", 25, 1, 600, "Hard active duration.");
            // Default and maximum radius are separate keys with the same 1 to 256 bounds. The
            // default of 6 sits between minimumSelectableRadius 4 and the maximum 24.
            timeStopRadius = integer(b, "timeStopRadius", 6, 1, 256, "Default freeze radius.");
            timeStopMaximumRadius = integer(b, "timeStopMaximumRadius", 24, 1, 256, "Maximum scroll-selected Time Stop radius.");
            timeStopCooldownSeconds = integer(b, "timeStopCooldownSeconds", 60, 0, 604_800, "Cooldown applied when Time Stop ends.");
            timeStopMasteredCooldownSeconds = integer(b, "timeStopMasteredCooldownSeconds", 45, 0, 604_800, "Mastered cooldown applied when Time Stop ends.");
            // Defaults to 0, so Time Stop deals no damage unless configured.
            timeStopDamagePerSecond = dbl(b, "timeStopDamagePerSecond", 0D, 0D, 1e12D, "Optional synchronized magic damage per second.");
            timeStopAftermathSeconds = integer(b, "timeStopAftermathSeconds", 20, 0, 86_400, "Fragility and regeneration-penalty duration after Time Stop.");
            timeStopAftermathFragilityLevel = integer(b, "timeStopAftermathFragilityLevel", 3, 1, 256, "Displayed Fragility level after Time Stop.");
            // This is the only key in the file whose range allows negative values, from -1,000 to
            // 1,000. The default of -0.5 is added to regeneration as a penalty.
            timeStopAftermathRegenerationPenalty = dbl(b, "timeStopAftermathRegenerationPenalty", -0.5D, -1_000D, 1_000D, "Additive Magicule-regeneration modifier after Time Stop.");
            timeReverseEp = lng(b, "timeReverseEp", 8_000_000L, "EP required for Time Reverse.");
            timeReverseCastTicks = integer(b, "timeReverseCastTicks", 900, 1, 72_000, "Unmastered Time Reverse chant.");
            timeReverseMasteredCastTicks = integer(b, "timeReverseMasteredCastTicks", 500, 1, 72_000, "Mastered Time Reverse chant.");
            timeReverseAnnulledCastTicks = integer(b, "timeReverseAnnulledCastTicks", 160, 1, 72_000, "Mastered Chant Annulment Time Reverse chant.");
            // Cost is per rewound second. At the defaults, a full 60-second rewind reserves
            // 9,600,000 Magicules, or 7,200,000 when mastered.
            timeReverseCostPerSecond = dbl(b, "timeReverseCostPerSecond", 160_000D, 0D, 1e12D, "Unmastered reserved cost per rewound second.");
            timeReverseMasteredCostPerSecond = dbl(b, "timeReverseMasteredCostPerSecond", 120_000D, 0D, 1e12D, "Mastered reserved cost per rewound second.");
            timeReverseMaximumSeconds = integer(b, "timeReverseMaximumSeconds", 60, 1, 600, "Maximum rewind length.");
            timeReverseRadius = integer(b, "timeReverseRadius", 8, 1, 256, "Default recorded radius.");
            timeReverseMaximumRadius = integer(b, "timeReverseMaximumRadius", 32, 1, 256, "Maximum scroll-selected Time Reverse radius.");
            timeReverseCooldownSeconds = integer(b, "timeReverseCooldownSeconds", 120, 0, 604_800, "Time Reverse cooldown after a successful rewind.");
            timeReverseMasteredCooldownSeconds = integer(b, "timeReverseMasteredCooldownSeconds", 90, 0, 604_800, "Mastered Time Reverse cooldown.");
            // With minimum 4, step 2 and maximum 24, the selectable Time Stop radii are 4, 6, 8
            // and so on up to 24, which is 11 positions. Time Reverse, with a maximum of 32,
            // allows 15 positions.
            minimumSelectableRadius = integer(b, "minimumSelectableRadius", 4, 1, 256, "Minimum scroll-selected Time radius.");
            radiusSelectionStep = integer(b, "radiusSelectionStep", 2, 1, 64, "Blocks changed per native ability-scroll step while casting Time magic.");
            // The shared cooldown of 300 seconds, or 200 mastered, is longer than each spell's own
            // cooldown at the defaults.
            sharedTimeCooldownSeconds = integer(b, "sharedTimeCooldownSeconds", 300, 0, 604_800, "Cooldown applied to every Time spell after any Time spell resolves.");
            sharedTimeCooldownMasteredSeconds = integer(b, "sharedTimeCooldownMasteredSeconds", 200, 0, 604_800, "Mastered shared Time-school cooldown.");
            // The rewind caps bound history in several dimensions: the number of casters, entities
            // per frame, frames, block events and estimated bytes.
            rewindMaximumCasters = integer(b, "rewindMaximumCasters", 8, 1, 128, "Concurrent per-caster histories retained.");
            rewindMaximumEntitiesPerFrame = integer(b, "rewindMaximumEntitiesPerFrame", 256, 1, 4_096, "Entity snapshot cap per second.");
            // 301 frames at five per second span 300 intervals, which is 60 seconds. That equals
            // the timeReverseMaximumSeconds default, but the two keys are set independently.
            rewindMaximumFramesPerCaster = integer(b, "rewindMaximumFramesPerCaster", 301, 2, 3_001, "Five-Hz ring-buffer frames.");
            // The lower bound of 0 permits a zero block-event cap.
            rewindMaximumBlockEventsPerCaster = integer(b, "rewindMaximumBlockEventsPerCaster", 4_096, 0, 1_000_000, "Block journal cap before a rewind safely aborts.");
            // Stored as an int, so the 268,435,456 ceiling (256 MiB) fits. The 8,388,608 default
            // is 8 MiB.
            rewindMaximumEstimatedBytesPerCaster = integer(b, "rewindMaximumEstimatedBytesPerCaster", 8_388_608, 65_536, 268_435_456, "Estimated memory cap per caster.");
        }
    }

    /**
     * Three tiers: base, advanced and divine. Each tier has an EP gate, a chant, a mastered or
     * annulled chant, and a cost, plus one shared range.
     */
    public static final class Detox {
        public final ModConfigSpec.LongValue baseEp, advancedEp, divineEp;
        public final ModConfigSpec.IntValue baseCastTicks, baseMasteredCastTicks, advancedCastTicks, advancedMasteredCastTicks, divineCastTicks, divineMasteredCastTicks;
        public final ModConfigSpec.DoubleValue baseCost, advancedCost, divineCost;
        public final ModConfigSpec.IntValue range;

        private Detox(ModConfigSpec.Builder b) {
            // Integer literals passed to lng and dbl here are widened to long and double.
            baseEp = lng(b, "baseEp", 50_000, "EP required for Detoxification.");
            advancedEp = lng(b, "advancedEp", 300_000, "EP required for Advanced Detoxification.");
            divineEp = lng(b, "divineEp", 1_000_000, "EP required for Divine Detoxification.");
            baseCastTicks = integer(b, "baseCastTicks", 40, 1, 72_000, "Base chant.");
            // Field names drop the "Annulled" that appears in the key strings. One key covers both
            // the mastered and the annulled chant for each tier.
            baseMasteredCastTicks = integer(b, "baseMasteredAnnulledCastTicks", 5, 1, 72_000, "Mastered/annulled chant.");
            advancedCastTicks = integer(b, "advancedCastTicks", 80, 1, 72_000, "Advanced chant.");
            advancedMasteredCastTicks = integer(b, "advancedMasteredAnnulledCastTicks", 15, 1, 72_000, "Advanced mastered/annulled chant.");
            divineCastTicks = integer(b, "divineCastTicks", 160, 1, 72_000, "Divine chant.");
            divineMasteredCastTicks = integer(b, "divineMasteredAnnulledCastTicks", 30, 1, 72_000, "Divine mastered/annulled chant.");
            baseCost = dbl(b, "baseCost", 5_000, 0D, 1e12D, "Base cost.");
            advancedCost = dbl(b, "advancedCost", 20_000, 0D, 1e12D, "Advanced cost.");
            divineCost = dbl(b, "divineCost", 80_000, 0D, 1e12D, "Divine cost.");
            // Single range shared by all three tiers, from 1 to 256 blocks.
            range = integer(b, "range", 20, 1, 256, "Looked-at target range before self fallback.");
        }
    }

    /**
     * Disturb Magic settings. Normal and Time-school disruption have separate chant lengths and
     * costs.
     */
    public static final class Disturb {
        public final ModConfigSpec.LongValue ep;
        public final ModConfigSpec.IntValue masteredMagic, castTicks, timeCastTicks;
        public final ModConfigSpec.DoubleValue cost, timeCost;
        public final ModConfigSpec.IntValue range, antiMagicTicks;

        private Disturb(ModConfigSpec.Builder b) {
            ep = lng(b, "ep", 400_000, "EP required for Disturb Magic.");
            // Stored under the key masteredNonTimeMagic. A value of 0 is allowed, which drops the
            // mastery requirement.
            masteredMagic = integer(b, "masteredNonTimeMagic", 30, 0, 100_000, "Mastered non-time magic required.");
            // The default of 1 equals the minimum, so the normal chant is already as short as the
            // range permits.
            castTicks = integer(b, "castTicks", 1, 1, 72_000, "Normal circle disruption chant.");
            timeCastTicks = integer(b, "timeCastTicks", 40, 1, 72_000, "Time-school disruption chant.");
            cost = dbl(b, "cost", 10_000, 0D, 1e12D, "Normal cost.");
            // Time-school disruption costs 40 times the normal disruption at the defaults (400,000
            // against 10,000).
            timeCost = dbl(b, "timeCost", 400_000, 0D, 1e12D, "Time-school cost.");
            range = integer(b, "range", 30, 1, 256, "Circle targeting range.");
            antiMagicTicks = integer(b, "antiMagicTicks", 80, 1, 72_000, "Anti-Magic duration applied to the disrupted caster.");
        }
    }

    /**
     * Race-wide switches plus seven evolution stages. Each stage is built under its own sub-table.
     */
    public static final class DemonDragon {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.DoubleValue optionalEntryMinEp, optionalEntryMaxEp;
        public final ModConfigSpec.IntValue kingCriteria, lordCriteria;
        public final Stage lesser, demonDragon, greater, arch, king, lord, god;

        private DemonDragon(ModConfigSpec.Builder b) {
            enabled = bool(b, "enabled", true, "Register and expose the Demon-Dragon evolution branch.");
            // Min and max entry EP are independent doubles up to 1e15. Nothing here keeps the
            // minimum below the maximum.
            optionalEntryMinEp = dbl(b, "optionalAddonEntryMinEp", 350_000D, 0D, 1e15D, "Minimum EP for a tagged addon dragon-race entry.");
            optionalEntryMaxEp = dbl(b, "optionalAddonEntryMaxEp", 900_000D, 0D, 1e15D, "Maximum EP for a tagged addon dragon-race entry.");
            // These count criteria out of four listed conditions, bounded 1 to 4. The defaults
            // require 2 for king and 3 for lord.
            kingCriteria = integer(b, "kingRequiredCriteria", 2, 1, 4, "Criteria required from Named, True Demon Lord, EP and total Essence eaten.");
            lordCriteria = integer(b, "lordRequiredCriteria", 3, 1, 4, "Criteria required from Named, True Demon Lord, EP and total Essence eaten.");

            // Positional arguments in order: table name, EP, essence, regeneration multiplier,
            // health, soul health, backlash reduction, movement speed, attack speed, attack
            // damage, magic damage, armor. The defaults increase at every stage from lesser to
            // god.
            lesser = stage(b, "lesser", 500_000, 10, 2D, 1_000D, 5_000D, 0.15D, 0.25D, 0.35D, 0.75D, 0.75D, 8D);
            demonDragon = stage(b, "demonDragon", 750_000, 20, 2.5D, 2_000D, 12_500D, 0.25D, 0.40D, 0.60D, 1.5D, 1.5D, 16D);
            greater = stage(b, "greater", 1_000_000, 35, 3D, 3_500D, 30_000D, 0.35D, 0.65D, 1D, 3D, 3D, 32D);
            arch = stage(b, "arch", 1_500_000, 50, 4D, 5_000D, 60_000D, 0.45D, 1D, 1.75D, 6D, 6D, 60D);
            king = stage(b, "king", 2_000_000, 100, 5.5D, 6_500D, 100_000D, 0.60D, 1.5D, 3D, 12D, 12D, 100D);
            lord = stage(b, "lord", 5_000_000, 250, 7.5D, 8_000D, 150_000D, 0.75D, 2.25D, 5D, 25D, 25D, 160D);
            god = stage(b, "god", 10_000_000, 500, 10D, 10_000D, 200_000D, 0.90D, 3.50D, 8D, 50D, 50D, 240D);
        }

        /**
         * Each stage is wrapped in a push/pop of its own name. That lets every Stage reuse
         * identical keys such as "ep" without collisions, for example demonDragonRace.arch.ep next
         * to demonDragonRace.king.ep.
         */
        private static Stage stage(ModConfigSpec.Builder b, String name, long ep, int essence, double regen, double hp, double soulHealth, double backlash, double speed, double attackSpeed, double attackDamage, double magicDamage, double armor) {
            b.push(name);
            Stage result = new Stage(b, ep, essence, regen, hp, soulHealth, backlash, speed, attackSpeed, attackDamage, magicDamage, armor);
            b.pop();
            return result;
        }
    }

    public static final class Stage {
        public final ModConfigSpec.LongValue ep;
        public final ModConfigSpec.IntValue essence;
        public final ModConfigSpec.DoubleValue regenerationMultiplier;
        public final ModConfigSpec.DoubleValue healthBonus, soulHealthBonus, magicBacklashReduction, selfAftereffectReduction, movementSpeedBonus, attackSpeedBonus, attackDamageBonus, magicDamageBonus, armorBonus;

        /**
         * The int essence and long ep defaults become the defaults of the keys inside the current
         * sub-table opened by stage.
         */
        private Stage(ModConfigSpec.Builder b, long ep, int essence, double regen, double hp, double soulHealth, double backlash, double speed, double attackSpeed, double attackDamage, double magicDamage, double armor) {
            this.ep = lng(b, "ep", ep, "EP evolution gate.");
            // Upper bound Integer.MAX_VALUE, so any non-negative int is accepted.
            this.essence = integer(b, "totalEssenceEaten", essence, 0, Integer.MAX_VALUE, "Total Daemon/Dragon Essence eaten required.");
            // The minimum of 1 means this multiplier can never reduce regeneration below normal.
            regenerationMultiplier = dbl(b, "magiculeRegenerationMultiplier", regen, 1D, 1e6D, "Total Magicule regeneration multiplier, where 2 is twice normal regeneration.");
            healthBonus = dbl(b, "flatMaximumHealthBonus", hp, 0D, 1e12D, "Flat ordinary maximum health added on top of existing sources.");
            soulHealthBonus = dbl(b, "flatMaximumSoulHealthBonus", soulHealth, 0D, 1e12D, "Flat maximum spiritual health added on top of existing sources.");
            magicBacklashReduction = dbl(b, "magicBacklashReduction", backlash, 0D, 1D, "Fraction of magic cost/backlash prevented.");
            // Receives the same backlash default as magicBacklashReduction but is capped at 0.95
            // instead of 1. Every shipped default, up to god's 0.90, fits under both caps.
            selfAftereffectReduction = dbl(b, "enhancedBodyAftereffectReduction", backlash, 0D, 0.95D, "Fraction removed from self-inflicted Time, Demon Transform and Reincarnation aftereffects.");
            movementSpeedBonus = dbl(b, "movementSpeedBonus", speed, 0D, 1_000D, "Multiplicative movement and flight-speed bonus.");
            attackSpeedBonus = dbl(b, "attackSpeedBonus", attackSpeed, 0D, 1_000D, "Multiplicative attack-speed bonus.");
            attackDamageBonus = dbl(b, "attackDamageBonus", attackDamage, 0D, 1_000D, "Multiplicative ordinary attack-damage bonus.");
            magicDamageBonus = dbl(b, "allMagicDamageBonus", magicDamage, 0D, 1_000D, "Multiplicative bonus applied to every native elemental Magic boost.");
            // Bounded to 1e9, lower than the 1e12 used for the health bonuses.
            armorBonus = dbl(b, "armorBonus", armor, 0D, 1e9D, "Flat Armor bonus; Armor Toughness is half this value.");
        }
    }

    /**
     * Client-facing presentation settings: the reduced-effects switch, particle density and the
     * debug overlay for circle anchors.
     */
    public static final class Visuals {
        public final ModConfigSpec.BooleanValue reducedVfx;
        public final ModConfigSpec.DoubleValue particleDensity;
        public final ModConfigSpec.BooleanValue debugCircleAnchors;

        private Visuals(ModConfigSpec.Builder b) {
            reducedVfx = bool(b, "reducedVfx", false, "Use restrained spell effects for lower-end clients and busy multiplayer servers.");
            particleDensity = dbl(b, "particleDensity", 1D, 0D, 2D, "Multiplier for nonessential synchronized spell particles.");
            debugCircleAnchors = bool(b, "debugCircleAnchors", false, "Render circle anchor points and approximate collision radii for diagnostics.");
        }

        /**
         * Scales a requested particle count by the effective density, rounds, and clamps at zero.
         * With reducedVfx on, density is the smaller of 0.35 and the configured value. For
         * example, a request of 40 at density 1.5 gives 14 when reduced and 60 when not. A request
         * of 3 at density 0.5 gives 1.5, which rounds to 2. A negative request gives 0.
         */
        public int particles(int requested) {
            // Reads both handles on every call, so a changed config value applies to the next call
            // without caching.
            double density = reducedVfx.get() ? Math.min(0.35D, particleDensity.get()) : particleDensity.get();
            return Math.max(0, (int) Math.round(requested * density));
        }
    }

    /**
     * Private constructor; access is through the static VALUES and SPEC.
     */
    private MisariaMagicRaceConfig() {
    }
}
