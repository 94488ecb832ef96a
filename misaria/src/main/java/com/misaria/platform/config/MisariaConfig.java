/*
 * Defines the server balance settings as a NeoForge ModConfigSpec and exposes a typed handle for
 * each entry, plus static helpers that scale cooldowns, costs, damage and range. The static
 * initializer gives Values::new to a Builder. That constructor walks the builder section by
 * section, and the nested balance classes push and pop their own subsections inside that walk. The
 * built spec and the holder of handles are published together as SPEC and VALUES. Each entry is
 * defined through the private integer, decimal or bool helper, or one direct long definition, and
 * every handle is handed to ConfigLayout with the "core-server.toml" tag. At runtime a mode id is
 * resolved to a FamilyBalance by family(), and each helper multiplies a global value by that
 * family's value.
 */
package com.misaria.platform.config;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/** Server configuration spec holding the TR Evolved balancing values. */
public final class MisariaConfig {
    /**
     * The spec built by the same configure call that produced VALUES. Both fields are assigned
     * once, during class initialisation, so they always describe the same set of keys. The handles
     * in VALUES were defined on the builder that produced this spec, so this spec is the one whose
     * loaded values those handles report.
     */
    public static final ModConfigSpec SPEC;
    /**
     * Holds one handle per key; a setting is read by calling get() on its handle, as in
     * VALUES.globalDamageMultiplier.get(). All the static helpers at the bottom read through this
     * field, and the static block sets it before any static method of the class can run.
     */
    public static final Values VALUES;

    static {
        // configure calls Values::new with a fresh builder, then builds a spec from everything
        // that constructor defined, and returns both as a Pair. Because every define and push
        // happens inside that constructor, the call order there fixes the order and nesting of
        // keys in the generated file.
        Pair<Values, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(Values::new);
        // The left side of the pair is the object the constructor returned; the right side is the
        // spec.
        VALUES = pair.getLeft();
        SPEC = pair.getRight();
    }

    /**
     * Groups every handle as a final field. Fields are declared in rough groups, but the file
     * layout comes from the order of calls in the constructor, not from the order of declarations.
     * The constructor is private and is reached only through the Values::new reference in the
     * static block.
     */
    public static final class Values {
        // General/global
        public final ModConfigSpec.BooleanValue enableNaturalAcquisition;
        public final ModConfigSpec.BooleanValue enableDeveloperCommands;
        /**
         * Bounded 2..4 with a default of 2, so no accepted value can lower the requirement below
         * level 2. A value outside these bounds in the file is not accepted as written, because
         * defineInRange attaches the range check to the key.
         */
        public final ModConfigSpec.IntValue forceEvolutionPermissionLevel;
        public final ModConfigSpec.BooleanValue allowPlayerEvolution;
        public final ModConfigSpec.BooleanValue evolutionNotifications;
        /**
         * Range 0..1024 and default 64. Zero is a legal value, so code reading this limit has to
         * cope with a list that may hold nothing.
         */
        public final ModConfigSpec.IntValue maxPersonalAllies;
        public final ModConfigSpec.BooleanValue protectAlliesFromProgress;
        /**
         * The five global multipliers below are the first factor in the helpers at the end of the
         * class; each helper multiplies one of them by the matching FamilyBalance field. Damage,
         * aura and magicule allow 0..1000, cooldown 0..100, and range 0.1..20, so range is the
         * only global that can never reach zero.
         */
        public final ModConfigSpec.DoubleValue globalDamageMultiplier;
        public final ModConfigSpec.DoubleValue globalCooldownMultiplier;
        public final ModConfigSpec.DoubleValue globalAuraCostMultiplier;
        public final ModConfigSpec.DoubleValue globalMagiculeCostMultiplier;
        public final ModConfigSpec.DoubleValue globalRangeMultiplier;
        public final ModConfigSpec.BooleanValue grantTrNightmaresMaterialCreation;
        /**
         * Two settings that act as a pair: one is a speed threshold in 0..1024, the other a step
         * height in 0..16. The spec checks each against its own bounds only, not against the
         * other.
         */
        public final ModConfigSpec.DoubleValue highSpeedStepThreshold;
        public final ModConfigSpec.DoubleValue highSpeedMinimumStepHeight;
        /**
         * Each Multiplicative flag and the Additive value after it are separate keys. The spec
         * does not link them, so the flat value keeps its own bounds of 0..1e9 whichever way the
         * flag is set.
         */
        public final ModConfigSpec.BooleanValue goldenShellMultiplicativeDamage;
        public final ModConfigSpec.DoubleValue goldenShellAdditiveDamage;
        public final ModConfigSpec.BooleanValue demonTransformMultiplicativeDamage;
        public final ModConfigSpec.DoubleValue demonTransformAdditiveDamage;
        /**
         * Bonus values are fractions added on top of the base. For example, 9.0 turns a base rate
         * of 1 into 1 + 9 = 10, and 0.0 leaves the rate unchanged. The upper bound of 1000 allows
         * up to a 1001x rate.
         */
        public final ModConfigSpec.DoubleValue laplaceFactorLearningBonus;
        public final ModConfigSpec.DoubleValue laplaceFactorMasteryBonus;
        public final ModConfigSpec.DoubleValue laplaceFactorEpMultiplier;
        public final ModConfigSpec.DoubleValue laplaceFactorGainMultiplier;
        /**
         * Reserve is bounded 0..1e12 and regeneration 0..1000. A regeneration value of 0.25 keeps
         * a quarter of the ordinary rate, and 0 removes it.
         */
        public final ModConfigSpec.DoubleValue magicGodAuraReserve;
        public final ModConfigSpec.DoubleValue magicGodAuraRegenMultiplier;

        // Evolution requirements
        public final Evolution quagmireEvolution;
        /**
         * Ten Evolution blocks follow, each with its own requireMastery flag, an EP threshold and
         * three numeric gates. Each block lives under evolutionRequirements with the name passed
         * to its constructor, not the field name.
         */
        public final Evolution dragonKingEvolution;
        public final Evolution manipulatorEvolution;
        public final Evolution tricksterEvolution;
        public final Evolution fencerEvolution;
        public final Evolution undeadEvolution;
        public final Evolution goldenShellEvolution;
        public final Evolution originatorEvolution;
        public final Evolution demonicSoulEvolution;
        public final Evolution laplaceEvolution;
        /**
         * Two extra counters exist only for the Laplace route. They are defined in a sibling
         * section of the route's Evolution block, not inside it.
         */
        public final ModConfigSpec.IntValue laplaceCreatedTechniques;
        public final ModConfigSpec.IntValue laplaceCreatedMagic;

        // Shared family settings
        public final ModConfigSpec.DoubleValue quagmireOverchargeCap;
        /**
         * Measured in game ticks, not seconds. The bounds 1..72,000 run from a single tick to one
         * hour at the standard 20 ticks per second.
         */
        public final ModConfigSpec.IntValue quagmireOverchargeIntervalTicks;
        public final ModConfigSpec.DoubleValue educationOverchargeCap;
        public final ModConfigSpec.IntValue educationOverchargeIntervalTicks;
        /**
         * Bounded 0..4. At 0 the exponent has no slowing strength, going by the entry's own
         * description of the setting.
         */
        public final ModConfigSpec.DoubleValue educationOverchargeSlowdownExponent;
        /**
         * A fraction in 0..1 of maximum Magicules. For example, 0.1 of a 50,000 pool is 5,000.
         */
        public final ModConfigSpec.DoubleValue absoluteRefreshMagiculeFraction;
        public final ModConfigSpec.IntValue absoluteRefreshCooldownSeconds;

        /**
         * Each per-kill gain is bounded 0..100,000. Soul Harvest has one cap key whose value
         * applies to each of its two health pools separately.
         */
        public final ModConfigSpec.DoubleValue soulHarvestHealthPerKill;
        public final ModConfigSpec.DoubleValue soulHarvestSoulHealthPerKill;
        public final ModConfigSpec.DoubleValue soulHarvestCap;
        /**
         * Radii are whole blocks in 0..256. The Fear levels are integers in 1..255, so a level of
         * 0 cannot be configured.
         */
        public final ModConfigSpec.IntValue dragonKingFearRadius;
        public final ModConfigSpec.IntValue dragonGodFearRadius;
        public final ModConfigSpec.IntValue dragonKingFearLevel;
        public final ModConfigSpec.IntValue dragonGodFearLevel;
        /**
         * Stored under the key fearImmuneEpRatio, not under this field name. With the default 1.5
         * and an owner whose maximum EP is 1,000,000, the comparison threshold is 1,500,000.
         */
        public final ModConfigSpec.DoubleValue dragonFearBossEpRatio;
        /**
         * Unmastered and mastered values are separate keys with identical bounds. Nothing in the
         * spec forces the mastered damage to be higher or the mastered cooldown to be shorter.
         */
        public final ModConfigSpec.DoubleValue dragonKingBlitzDamage;
        public final ModConfigSpec.DoubleValue dragonKingBlitzDamageMastered;
        /**
         * The field name has no unit, but the key is dragonKingBlitzCooldownSeconds and the value
         * is in seconds, bounded 0..86,400, one day.
         */
        public final ModConfigSpec.IntValue dragonKingBlitzCooldown;
        public final ModConfigSpec.IntValue dragonKingBlitzCooldownMastered;
        public final ModConfigSpec.DoubleValue dragonGodBlitzDamage;
        public final ModConfigSpec.DoubleValue dragonGodBlitzSoulDamage;
        public final ModConfigSpec.IntValue dragonGodBlitzCooldown;
        /**
         * The key is dragonGodTotalEpGainMultiplier, with a floor of 1.0. This factor therefore
         * cannot be configured below the normal gain.
         */
        public final ModConfigSpec.DoubleValue dragonGodBonusEpMultiplier;
        /**
         * Rebirth cooldowns and cycles allow up to 604,800 seconds, one week. The cycle has a
         * floor of 1 second, while the charge count may be 0.
         */
        public final ModConfigSpec.IntValue dragonKingRebirthCooldownSeconds;
        public final ModConfigSpec.DoubleValue dragonKingRebirthMagiculeFraction;
        public final ModConfigSpec.IntValue dragonGodRebirthCharges;
        public final ModConfigSpec.IntValue dragonGodRebirthCycleSeconds;
        public final ModConfigSpec.DoubleValue dragonGodRebirthMagiculeFraction;
        /**
         * adaptationCurveHits has a floor of 0.1, so it cannot be zero. adaptationImmunityHits has
         * a floor of 1, and adaptationMaximumReduction is a fraction in 0..1.
         */
        public final ModConfigSpec.DoubleValue adaptationCurveHits;
        public final ModConfigSpec.IntValue adaptationImmunityHits;
        public final ModConfigSpec.DoubleValue adaptationMaximumReduction;

        /**
         * Pages are bounded 1..100 at 54 slots each. The default 6 gives 324 slots, and the
         * maximum gives 5,400.
         */
        public final ModConfigSpec.IntValue voidStoragePages;
        public final ModConfigSpec.IntValue voidStorageMaxStack;
        /**
         * Ranges here are decimals in blocks with a floor of 1.0. Void travel cooldowns are in
         * seconds, with the target cooldown allowed up to a week.
         */
        public final ModConfigSpec.DoubleValue voidTargetRange;
        public final ModConfigSpec.IntValue voidSelfCooldownSeconds;
        public final ModConfigSpec.IntValue voidTargetCooldownSeconds;
        /**
         * Stored under the keys absoluteSubjugationRadius and absoluteSubjugationEpRatio. With the
         * default ratio 0.8 and a user EP of 100,000, the comparison value is 80,000.
         */
        public final ModConfigSpec.DoubleValue subjugationRadius;
        public final ModConfigSpec.DoubleValue subjugationEpRatio;
        /**
         * Four cooldowns in seconds, unmastered and mastered for the two casting forms. Each pair
         * is bounded 0..86,400, and a value of 0 is accepted.
         */
        public final ModConfigSpec.IntValue charmCooldownSeconds;
        public final ModConfigSpec.IntValue charmCooldownMasteredSeconds;
        public final ModConfigSpec.IntValue subjugationCooldownSeconds;
        public final ModConfigSpec.IntValue subjugationCooldownMasteredSeconds;
        /**
         * The range is in blocks, 1..256. The receive and grant cooldowns are separate keys in
         * seconds, each up to a week.
         */
        public final ModConfigSpec.DoubleValue foodChainRange;
        public final ModConfigSpec.IntValue foodChainReceiveCooldownSeconds;
        public final ModConfigSpec.IntValue foodChainGrantCooldownSeconds;
        /**
         * Void Collapse uses range, radius, minimum damage, magic scale and cooldown, each with a
         * Mastered twin. The cooldown fields omit the unit, but their keys end in Seconds.
         */
        public final ModConfigSpec.DoubleValue voidCollapseRange;
        public final ModConfigSpec.DoubleValue voidCollapseRadius;
        public final ModConfigSpec.DoubleValue voidCollapseDamage;
        public final ModConfigSpec.DoubleValue voidCollapseDamageMastered;
        public final ModConfigSpec.DoubleValue voidCollapseMagicScale;
        public final ModConfigSpec.DoubleValue voidCollapseMagicScaleMastered;
        public final ModConfigSpec.IntValue voidCollapseCooldown;
        public final ModConfigSpec.IntValue voidCollapseCooldownMastered;
        /**
         * Void Call durations have a floor of 1 second, while the cooldowns may be 0. The approach
         * radius is an integer in 4..256 blocks.
         */
        public final ModConfigSpec.IntValue voidCallDuration;
        public final ModConfigSpec.IntValue voidCallDurationMastered;
        public final ModConfigSpec.IntValue voidCallCooldown;
        public final ModConfigSpec.IntValue voidCallCooldownMastered;
        public final ModConfigSpec.IntValue voidCallFailureCooldown;
        public final ModConfigSpec.IntValue voidCallApproachRadius;

        // Family modifiers
        public final FamilyBalance quagmire;
        /**
         * Nineteen FamilyBalance blocks, one per family, each defined under familyMultipliers with
         * its constructor's name. family() maps mode ids onto these fields.
         */
        public final FamilyBalance educationGod;
        public final FamilyBalance dragonKing;
        public final FamilyBalance dragonGod;
        public final FamilyBalance manipulator;
        public final FamilyBalance manGod;
        public final FamilyBalance trickster;
        public final FamilyBalance northGod;
        public final FamilyBalance fencer;
        public final FamilyBalance swordGod;
        public final FamilyBalance undead;
        public final FamilyBalance deathGod;
        public final FamilyBalance goldenShell;
        public final FamilyBalance fightingGod;
        public final FamilyBalance originator;
        public final FamilyBalance techniqueGod;
        public final FamilyBalance demonicSoul;
        public final FamilyBalance demonGod;
        public final FamilyBalance magicGod;

        // Family-specific mechanics
        public final EducationBalance education;
        /**
         * Four holders for family-specific mechanics, each defining its own top-level section. The
         * loose fields after them are all defined in advancedMechanics.
         */
        public final NorthBalance north;
        public final SwordBalance sword;
        public final DeathBalance death;
        /**
         * Steal fraction and baseline cap both allow values up to 1000, so neither is limited to a
         * share of at most 1.
         */
        public final ModConfigSpec.DoubleValue deathFeastStealFraction;
        public final ModConfigSpec.DoubleValue deathFeastBaselineCap;
        /**
         * The key is fightingGodMaximumMassUnits, an integer in 1..64.
         */
        public final ModConfigSpec.IntValue fightingGodMaximumFragments;
        /**
         * Golden Shell and Fighting God combat values follow. Each pair of a value and its
         * Mastered twin is checked only against its own bounds.
         */
        public final ModConfigSpec.DoubleValue goldenShellArmor;
        public final ModConfigSpec.DoubleValue fightingGodPhysicalMitigation;
        public final ModConfigSpec.DoubleValue fightingGodMeleeMultiplier;
        public final ModConfigSpec.DoubleValue goldenShellHeavyImpactDamage;
        public final ModConfigSpec.DoubleValue goldenShellHeavyImpactDamageMastered;
        public final ModConfigSpec.DoubleValue goldenShellHeavyImpactRadius;
        public final ModConfigSpec.DoubleValue fightingGodHeavyImpactRadius;
        public final ModConfigSpec.IntValue goldenShellHeavyImpactCooldownSeconds;
        public final ModConfigSpec.IntValue goldenShellHeavyImpactCooldownMasteredSeconds;
        public final ModConfigSpec.IntValue goldenShellKineticDurationSeconds;
        public final ModConfigSpec.IntValue fightingGodKineticDurationSeconds;
        public final ModConfigSpec.IntValue goldenShellKineticCooldownSeconds;
        public final ModConfigSpec.IntValue goldenShellKineticCooldownMasteredSeconds;
        public final ModConfigSpec.DoubleValue goldenShellSizeMeleeMultiplier;
        public final ModConfigSpec.DoubleValue goldenShellSizeMeleeMultiplierMastered;
        public final ModConfigSpec.DoubleValue goldenShellHealingMultiplier;
        public final ModConfigSpec.DoubleValue goldenShellRegenerationPulse;
        public final ModConfigSpec.IntValue goldenShellRegenerationIntervalSeconds;
        /**
         * An integer in 0..20, matching the 0..20 range of the vanilla hunger bar.
         */
        public final ModConfigSpec.IntValue goldenShellMinimumFood;
        public final ModConfigSpec.DoubleValue fightingGodEpArmorFraction;
        public final ModConfigSpec.DoubleValue fightingGodArmorToughness;
        public final ModConfigSpec.DoubleValue fightingGodArmorKnockbackResistance;
        public final ModConfigSpec.DoubleValue fightingGodArmorMovementBonus;
        /**
         * The floor is 0.01 rather than 0, so the held fraction of maximum Magicules can never be
         * configured to nothing.
         */
        public final ModConfigSpec.DoubleValue fightingGodArmorMagiculeLockFraction;
        public final ModConfigSpec.IntValue fightingGodArmorCooldownSeconds;
        public final ModConfigSpec.IntValue fightingGodArmorCooldownMasteredSeconds;
        public final ModConfigSpec.IntValue fightingGodShockwaveCooldownSeconds;
        public final ModConfigSpec.IntValue fightingGodShockwaveCooldownMasteredSeconds;
        public final ModConfigSpec.DoubleValue fightingGodShockwaveDamage;
        public final ModConfigSpec.DoubleValue fightingGodShockwaveDamageMastered;
        public final ModConfigSpec.DoubleValue fightingGodShockwaveWeaponMultiplier;
        public final ModConfigSpec.DoubleValue fightingGodShockwaveWeaponMultiplierMastered;
        public final ModConfigSpec.DoubleValue fightingGodHeavyImpactWeaponMultiplier;
        public final ModConfigSpec.DoubleValue fightingGodHeavyImpactWeaponMultiplierMastered;
        public final ModConfigSpec.DoubleValue fightingGodShockwaveRadius;
        public final ModConfigSpec.DoubleValue goldenShellGeneralAttackSpeedMultiplier;
        public final ModConfigSpec.DoubleValue goldenShellSlowWeaponAttackSpeed;
        public final ModConfigSpec.DoubleValue goldenShellSwordAttackSpeed;
        public final ModConfigSpec.DoubleValue fightingGodGeneralAttackSpeedMultiplier;
        public final ModConfigSpec.DoubleValue fightingGodSlowWeaponAttackSpeed;
        public final ModConfigSpec.DoubleValue fightingGodSwordAttackSpeed;
        /**
         * Scale is bounded 0.1..16. The default is computed as a double division, about 1.667.
         */
        public final ModConfigSpec.DoubleValue goldenShellBodyScale;
        public final ModConfigSpec.IntValue goldenShellCombatGraceSeconds;
        public final ModConfigSpec.IntValue goldenShellHeavyImpactWindupTicks;
        public final ModConfigSpec.IntValue goldenShellHeavyImpactStaggerSeconds;
        public final ModConfigSpec.IntValue fightingGodFragilitySeconds;
        public final ModConfigSpec.DoubleValue fightingGodReformationHealthFraction;
        public final ModConfigSpec.IntValue fightingGodReformationInvulnerabilitySeconds;
        public final ModConfigSpec.DoubleValue fightingGodShockwaveLaunchVelocity;
        public final ModConfigSpec.IntValue fightingGodShockwaveMaximumAirTicks;
        public final ModConfigSpec.IntValue fightingGodShockwaveSlownessSeconds;
        /**
         * Seal durations in seconds for two tiers, each with a Mastered twin, all in 0..86,400.
         */
        public final ModConfigSpec.IntValue formulaSealSeconds;
        public final ModConfigSpec.IntValue formulaSealSecondsMastered;
        public final ModConfigSpec.IntValue ultimateFormulaSealSeconds;
        public final ModConfigSpec.IntValue ultimateFormulaSealSecondsMastered;

        /**
         * Defines every key in file order, and each b.push here must be matched by a b.pop before
         * the next top-level section starts. If a pop is missing, later keys nest under the wrong
         * section. If an extra pop is added, the builder pops past the root.
         */
        private Values(ModConfigSpec.Builder b) {
            // b.comment attaches to the next definition, which here is the section opened by push.
            // All the general keys are therefore written under that header.
            b.comment("Administrative, multiplayer and global balance controls.").push("general");
            // The helper takes the builder, the file key, the default and the comment text, and
            // returns the handle stored in the field.
            enableNaturalAcquisition = bool(b, "enableNaturalAcquisition", true,
                "Legacy 1.00-compatible switch for Demon-Dragon branch entry. Addon Unique Skills are always public and are not gated by this option.");
            enableDeveloperCommands = bool(b, "enableDeveloperCommands", false,
                "Enable permission-level-4 /misaria developer diagnostics. Keep disabled on public servers unless these tools are needed.");
            // The integer helper's arguments are key, default, min and max. The same min and max
            // are also passed on to ConfigLayout with the handle.
            forceEvolutionPermissionLevel = integer(b, "forceEvolutionPermissionLevel", 2, 2, 4,
                "Permission level required for /misaria forceEvolution.");
            allowPlayerEvolution = bool(b, "allowPlayerEvolution", true,
                "Allow non-operators to use confirmEvolution after meeting every requirement.");
            evolutionNotifications = bool(b, "evolutionNotifications", true,
                "Send the clickable evolution-ready notification.");
            maxPersonalAllies = integer(b, "maxPersonalAllies", 64, 0, 1024,
                "Maximum UUIDs stored in each player's /misaria ally list.");
            protectAlliesFromProgress = bool(b, "protectAlliesFromProgress", true,
                "Prevent protected allies from awarding kill passives or evolution progress.");
            // A default of 1.0 makes the global factor neutral, so each family's own multiplier
            // decides the result.
            globalDamageMultiplier = decimal(b, "globalDamageMultiplier", 1.0, 0.0, 1000.0,
                "Multiplier applied to damage sourced by every TR Evolved ability.");
            // The cooldown() helper returns 0 as soon as global times family is 0 or less. Setting
            // this to 0 therefore yields 0 seconds for every base value.
            globalCooldownMultiplier = decimal(b, "globalCooldownMultiplier", 1.0, 0.0, 100.0,
                "Multiplier applied when a TR Evolved mode starts a native cooldown. Zero disables cooldowns.");
            globalAuraCostMultiplier = decimal(b, "globalAuraCostMultiplier", 1.0, 0.0, 1000.0,
                "Multiplier for Aura costs declared by TR Evolved skills.");
            globalMagiculeCostMultiplier = decimal(b, "globalMagiculeCostMultiplier", 1.0, 0.0, 1000.0,
                "Multiplier for Magicule costs declared by TR Evolved skills.");
            // The floor of 0.1 keeps the global range factor above zero. Together with the family
            // floor of 0.1, the combined factor is at least 0.01.
            globalRangeMultiplier = decimal(b, "globalRangeMultiplier", 1.0, 0.1, 20.0,
                "Multiplier used by configurable targeting and area ranges.");
            grantTrNightmaresMaterialCreation = bool(b, "grantTrNightmaresMaterialCreation", true,
                "Grant the exact trnightmare:material_creation intrinsic to Magic God, Laplace when that optional mod and registry entry are present.");
            highSpeedStepThreshold = decimal(b, "highSpeedStepThreshold", 0.5, 0.0, 1024.0,
                "Effective movement-speed attribute at which entities gain the high-speed step-height floor.");
            highSpeedMinimumStepHeight = decimal(b, "highSpeedMinimumStepHeight", 1.0, 0.0, 16.0,
                "Minimum step height while above the configured high-speed threshold.");
            goldenShellMultiplicativeDamage = bool(b, "goldenShellMultiplicativeDamage", true,
                "True multiplies Golden Body melee damage. False adds the configured flat damage instead.");
            // The underscores in the numeric literal are Java digit separators. The upper bound is
            // one billion.
            goldenShellAdditiveDamage = decimal(b, "goldenShellAdditiveDamage", 75.0, 0.0, 1_000_000_000.0,
                "Flat ordinary melee damage used when goldenShellMultiplicativeDamage is false.");
            demonTransformMultiplicativeDamage = bool(b, "demonTransformMultiplicativeDamage", true,
                "True multiplies Demon Transform damage. False adds the configured flat damage instead.");
            demonTransformAdditiveDamage = decimal(b, "demonTransformAdditiveDamage", 300.0, 0.0, 1_000_000_000.0,
                "Flat damage used when demonTransformMultiplicativeDamage is false. Mastery increases it by 50%.");
            laplaceFactorLearningBonus = decimal(b, "laplaceFactorLearningBonus", 9.0, 0.0, 1000.0,
                "Multiplicative learning-point bonus for the Originator, Demonic Soul and completed Laplace lineages. 9.0 is +900%.");
            laplaceFactorMasteryBonus = decimal(b, "laplaceFactorMasteryBonus", 9.0, 0.0, 1000.0,
                "Multiplicative mastery-point bonus for the Originator, Demonic Soul and completed Laplace lineages. 9.0 is +900%.");
            laplaceFactorEpMultiplier = decimal(b, "laplaceFactorEpMultiplier", 1.4, 0.0, 1000.0,
                "Legacy compatibility key, no longer applied. Use laplaceFactorGainMultiplier for the new redirected award law.");
            laplaceFactorGainMultiplier = decimal(b, "laplaceFactorGainMultiplier", 1.0, 0.0, 1000.0,
                "Multiplier after redirecting both native award halves to Magicules. 1.0 gives +0 Aura/+200 Magicules instead of +100/+100. The old extra 1.4 multiplier is not stacked.");
            // The upper bound is 1e12 written with digit separators, far above the 10,000 default.
            magicGodAuraReserve = decimal(b, "magicGodAuraReserve", 10_000.0, 0.0, 1_000_000_000_000.0,
                "Exact maximum Aura reserve enforced by Magic God, Laplace after all competing modifiers.");
            magicGodAuraRegenMultiplier = decimal(b, "magicGodAuraRegenMultiplier", 0.25, 0.0, 1000.0,
                "Fraction of ordinary Aura regeneration retained by Magic God, Laplace.");
            // Closes general. The next comment and push then open a new top-level section instead
            // of a child of general.
            b.pop();

            // Each Evolution constructor pushes its own subsection. Keys therefore take the form
            // evolutionRequirements.<name>.ep, for example evolutionRequirements.dragonKing.ep,
            // which defaults to 1,500,000.
            b.comment("All evolution gates. Requirement A/B/C labels are documented in misaria-server.toml comments and the publication guide.").push("evolutionRequirements");
            // The arguments after the name are the EP threshold and the defaults for requirementA,
            // B and C. Quagmire starts with B and C at 0.
            quagmireEvolution = new Evolution(b, "quagmire", 1_200_000, 80, 0, 0);
            dragonKingEvolution = new Evolution(b, "dragonKing", 1_500_000, 2500, 10, 0);
            manipulatorEvolution = new Evolution(b, "manipulator", 1_250_000, 250, 10, 0);
            tricksterEvolution = new Evolution(b, "trickster", 800_000, 750, 5, 0);
            fencerEvolution = new Evolution(b, "fencer", 1_000_000, 1000, 10, 0);
            undeadEvolution = new Evolution(b, "undead", 900_000, 750, 5, 0);
            // Golden Shell's requirementA default is 250,000, several hundred times most other
            // routes. It has the same 0..Integer.MAX_VALUE bounds.
            goldenShellEvolution = new Evolution(b, "goldenShell", 1_250_000, 250_000, 10, 0);
            // Originator and the Laplace route are the only blocks whose three requirement
            // defaults are all nonzero.
            originatorEvolution = new Evolution(b, "originator", 1_250_000, 75, 75, 10);
            demonicSoulEvolution = new Evolution(b, "demonicSoul", 1_250_000, 1000, 0, 10);
            // The field is laplaceEvolution, but the section name is magicGodLaplace. The same
            // name is reused for the family multiplier block, which sits under a different parent.
            laplaceEvolution = new Evolution(b, "magicGodLaplace", 2_000_000, 125, 100, 20);
            // Opened after the Evolution constructor has already popped its own section.
            // magicGodLaplaceCreation is therefore a sibling of magicGodLaplace inside
            // evolutionRequirements, not a child of it.
            b.push("magicGodLaplaceCreation");
            // Upper bounds of Integer.MAX_VALUE mean that only the floor of 0 constrains these
            // counts.
            laplaceCreatedTechniques = integer(b, "createdTechniques", 20, 0, Integer.MAX_VALUE,
                "Permanently created non-Magic techniques required for Magic God, Laplace.");
            laplaceCreatedMagic = integer(b, "disassembledFormulas", 500, 0, Integer.MAX_VALUE,
                "Successfully disassembled magical formulas required for Magic God, Laplace.");
            // The first pop closes magicGodLaplaceCreation. The second closes
            // evolutionRequirements, so both are needed before the overcharge section.
            b.pop();
            b.pop();

            // The keys in this section drop prefixes from their field names; for example, the
            // quagmireOverchargeCap field is stored as overcharge.quagmireCap.
            b.comment("Quagmire and Education God spell charging.").push("overcharge");
            quagmireOverchargeCap = decimal(b, "quagmireCap", 10.0, 1.0, 10_000.0,
                "Maximum Quagmire spell multiplier.");
            // The maximum of 72,000 ticks is one hour at 20 ticks per second. The floor of 1 keeps
            // the interval from being zero ticks.
            quagmireOverchargeIntervalTicks = integer(b, "quagmireIntervalTicks", 40, 1, 72_000,
                "Ticks between Quagmire's linear +1x charge steps after the original chant completes.");
            // The key is educationGodCap, not educationOverchargeCap. Its floor of 1.0 matches the
            // Quagmire cap.
            educationOverchargeCap = decimal(b, "educationGodCap", 1000.0, 1.0, 1_000_000.0,
                "Maximum Education God spell multiplier.");
            educationOverchargeIntervalTicks = integer(b, "educationGodBaseIntervalTicks", 20, 1, 72_000,
                "Base ticks between early Education God exponential charge steps.");
            educationOverchargeSlowdownExponent = decimal(b, "educationGodSlowdownExponent", 0.42, 0.0, 4.0,
                "How strongly Education God charge steps slow as the multiplier rises.");
            absoluteRefreshMagiculeFraction = decimal(b, "absoluteRefreshMagiculeFraction", 0.1, 0.0, 1.0,
                "Fraction of maximum Magicules consumed by Absolute Refresh.");
            // Seconds, 0..86,400. Values passed through cooldown() come back as 0 when the base is
            // 0 or less.
            absoluteRefreshCooldownSeconds = integer(b, "absoluteRefreshCooldownSeconds", 10, 0, 86_400,
                "Native cooldown for Absolute Refresh.");
            b.pop();

            // Dragon King and Dragon God keys share this one section. Their field names carry the
            // tier prefix, so they do not collide.
            b.comment("Dragon King and Dragon God balance.").push("dragonPath");
            soulHarvestHealthPerKill = decimal(b, "soulHarvestHealthPerKill", 0.5, 0.0, 100_000.0,
                "Maximum-health gain per valid kill.");
            soulHarvestSoulHealthPerKill = decimal(b, "soulHarvestSoulHealthPerKill", 0.5, 0.0, 100_000.0,
                "Soul-health gain per valid kill.");
            // The key soulHarvestCapEach differs from the field name. The cap is bounded 0..1e9
            // with a default of 5,000.
            soulHarvestCap = decimal(b, "soulHarvestCapEach", 5000.0, 0.0, 1_000_000_000.0,
                "Independent cap for each Soul Harvest health pool.");
            dragonKingFearRadius = integer(b, "dragonKingFearRadius", 20, 0, 256,
                "Dragon King curse radius in blocks.");
            dragonGodFearRadius = integer(b, "dragonGodFearRadius", 40, 0, 256,
                "Dragon God curse radius in blocks.");
            // The floor of 1 keeps the displayed level from being 0. 255 is the top of the range.
            dragonKingFearLevel = integer(b, "dragonKingFearLevel", 6, 1, 255,
                "Displayed Fear level for Dragon King.");
            dragonGodFearLevel = integer(b, "dragonGodFearLevel", 10, 1, 255,
                "Displayed Fear level for Dragon God.");
            // The field name and the key differ (fearImmuneEpRatio). A ratio of 0 puts the
            // threshold at zero EP, by the entry's own description.
            dragonFearBossEpRatio = decimal(b, "fearImmuneEpRatio", 1.5, 0.0, 1000.0,
                "Targets above this multiple of the owner's maximum EP ignore the curse.");
            dragonKingBlitzDamage = decimal(b, "dragonKingBlitzDamage", 200.0, 0.0, 1_000_000_000.0,
                "Unmastered Dragon King Speed Blitz damage.");
            dragonKingBlitzDamageMastered = decimal(b, "dragonKingBlitzDamageMastered", 400.0, 0.0, 1_000_000_000.0,
                "Mastered Dragon King Speed Blitz damage.");
            // Seconds, even though the field name says only Cooldown. The mastered default of 3 is
            // lower than the unmastered 5, but the spec does not require this.
            dragonKingBlitzCooldown = integer(b, "dragonKingBlitzCooldownSeconds", 5, 0, 86_400,
                "Unmastered native cooldown.");
            dragonKingBlitzCooldownMastered = integer(b, "dragonKingBlitzCooldownMasteredSeconds", 3, 0, 86_400,
                "Mastered native cooldown.");
            dragonGodBlitzDamage = decimal(b, "dragonGodBlitzDamage", 1500.0, 0.0, 1_000_000_000.0,
                "Dragon God Speed Blitz physical damage.");
            dragonGodBlitzSoulDamage = decimal(b, "dragonGodBlitzSoulDamage", 1000.0, 0.0, 1_000_000_000.0,
                "Dragon God Speed Blitz spiritual damage.");
            dragonGodBlitzCooldown = integer(b, "dragonGodBlitzCooldownSeconds", 2, 0, 86_400,
                "Dragon God Speed Blitz native cooldown.");
            // The key is dragonGodTotalEpGainMultiplier, with bounds 1.0..1000. The default 2.0
            // doubles the total gain, including the normal share.
            dragonGodBonusEpMultiplier = decimal(b, "dragonGodTotalEpGainMultiplier", 2.0, 1.0, 1000.0,
                "Total EP gain multiplier, including Tensura's normal gain.");
            // Up to 604,800 seconds, one week. The default is 120 seconds.
            dragonKingRebirthCooldownSeconds = integer(b, "dragonKingRebirthCooldownSeconds", 120, 0, 604_800,
                "Curse of Reincarnation cooldown.");
            dragonKingRebirthMagiculeFraction = decimal(b, "dragonKingRebirthMagiculeFraction", 0.5, 0.0, 1.0,
                "Maximum-Magicule fraction consumed by Dragon King rebirth.");
            // Zero charges is accepted.
            dragonGodRebirthCharges = integer(b, "dragonGodRebirthCharges", 10, 0, 1000,
                "Sovereign Rebirth charges per cycle.");
            // The floor of 1 second keeps the cycle length nonzero.
            dragonGodRebirthCycleSeconds = integer(b, "dragonGodRebirthCycleSeconds", 600, 1, 604_800,
                "Seconds before all Sovereign Rebirth charges return.");
            dragonGodRebirthMagiculeFraction = decimal(b, "dragonGodRebirthMagiculeFraction", 0.2, 0.0, 1.0,
                "Maximum-Magicule fraction consumed per Dragon God rebirth.");
            // A decimal with a floor of 0.1, so the curve parameter can never be zero.
            adaptationCurveHits = decimal(b, "adaptationCurveHits", 40.0, 0.1, 1_000_000_000.0,
                "Larger values slow the early exponential adaptation curve.");
            // The floor of 1 keeps the hit count positive. The default is 200.
            adaptationImmunityHits = integer(b, "adaptationImmunityHits", 200, 1, Integer.MAX_VALUE,
                "Repeated hits required to reach the configured maximum exactly.");
            adaptationMaximumReduction = decimal(b, "adaptationMaximumReduction", 1.0, 0.0, 1.0,
                "Maximum damage reduction, where 1.0 is immunity.");
            // Closes dragonPath before the manipulation keys are defined.
            b.pop();

            // The manipulation section mixes storage, travel, subjugation, Food Chain and two Void
            // abilities under one header.
            b.comment("Manipulator and Man God spatial/subordinate systems.").push("manipulationPath");
            // An integer page count, 1..100. Pages times 54 gives the slot total, for example 6 ×
            // 54 = 324.
            voidStoragePages = integer(b, "voidStoragePages", 6, 1, 100,
                "Number of 54-slot pages in Man God's Void Storage.");
            // Each slot's count is bounded 1..1,000,000, independent of the item's normal stack
            // size, by the entry's own description.
            voidStorageMaxStack = integer(b, "voidStorageMaxStack", 256, 1, 1_000_000,
                "Maximum independently stored count per Void Storage slot.");
            voidTargetRange = decimal(b, "voidTargetRange", 20.0, 1.0, 256.0,
                "Maximum range for sending another entity through the Void.");
            voidSelfCooldownSeconds = integer(b, "voidSelfCooldownSeconds", 5, 0, 86_400,
                "Self Void travel cooldown.");
            voidTargetCooldownSeconds = integer(b, "voidTargetCooldownSeconds", 60, 0, 604_800,
                "Other-entity Void travel cooldown.");
            // The field is subjugationRadius, but the key carries the absolute prefix:
            // absoluteSubjugationRadius.
            subjugationRadius = decimal(b, "absoluteSubjugationRadius", 20.0, 0.0, 256.0,
                "Absolute Subjugation radius.");
            // A ratio in 0..1000. With the default 0.8, a user with 200,000 EP gives a limit of
            // 160,000.
            subjugationEpRatio = decimal(b, "absoluteSubjugationEpRatio", 0.8, 0.0, 1000.0,
                "Targets must have less than this fraction of the user's EP.");
            charmCooldownSeconds = integer(b, "charmCooldownSeconds", 8, 0, 86_400,
                "Crouching single-target Charm cooldown.");
            charmCooldownMasteredSeconds = integer(b, "charmCooldownMasteredSeconds", 5, 0, 86_400,
                "Mastered Charm cooldown.");
            subjugationCooldownSeconds = integer(b, "absoluteSubjugationCooldownSeconds", 30, 0, 86_400,
                "Standing area Subjugation cooldown.");
            subjugationCooldownMasteredSeconds = integer(b, "absoluteSubjugationCooldownMasteredSeconds", 20, 0, 86_400,
                "Mastered area Subjugation cooldown.");
            // Range in blocks, floor 1.0. The cooldowns that follow allow a week.
            foodChainRange = decimal(b, "foodChainRange", 20.0, 1.0, 256.0,
                "Range for selecting a permanent subordinate.");
            foodChainReceiveCooldownSeconds = integer(b, "foodChainReceiveCooldownSeconds", 120, 0, 604_800,
                "Cooldown after receiving one selected skill.");
            foodChainGrantCooldownSeconds = integer(b, "foodChainGrantCooldownSeconds", 300, 0, 604_800,
                "Cooldown after granting one selected skill.");
            voidCollapseRange = decimal(b, "voidCollapseRange", 40.0, 1.0, 256.0,
                "Maximum targeting range for Void Collapse.");
            // The radius is bounded 1..64. A 50 percent increase on the default 8 gives 12.
            voidCollapseRadius = decimal(b, "voidCollapseRadius", 8.0, 1.0, 64.0,
                "Base implosion radius; mastery adds 50 percent.");
            voidCollapseDamage = decimal(b, "voidCollapseDamage", 900.0, 0.0, 1_000_000_000.0,
                "Minimum Void damage.");
            voidCollapseDamageMastered = decimal(b, "voidCollapseDamageMastered", 1400.0, 0.0, 1_000_000_000.0,
                "Mastered minimum Void damage.");
            voidCollapseMagicScale = decimal(b, "voidCollapseMagicScale", 6.0, 0.0, 1000.0,
                "Magic-damage scaling for Void Collapse.");
            voidCollapseMagicScaleMastered = decimal(b, "voidCollapseMagicScaleMastered", 9.0, 0.0, 1000.0,
                "Mastered magic-damage scaling.");
            // The key ends in Seconds although the field name does not. The bounds are 0..604,800.
            voidCollapseCooldown = integer(b, "voidCollapseCooldownSeconds", 45, 0, 604_800,
                "Void Collapse cooldown.");
            voidCollapseCooldownMastered = integer(b, "voidCollapseCooldownMasteredSeconds", 30, 0, 604_800,
                "Mastered cooldown.");
            // Durations have a floor of 1 second, so a call always lasts at least one second. The
            // cooldowns may be 0.
            voidCallDuration = integer(b, "voidCallDurationSeconds", 45, 1, 86_400,
                "How long a called player remains in the Void.");
            voidCallDurationMastered = integer(b, "voidCallDurationMasteredSeconds", 60, 1, 86_400,
                "Mastered duration.");
            voidCallCooldown = integer(b, "voidCallCooldownSeconds", 180, 0, 604_800,
                "Successful Void Call cooldown.");
            voidCallCooldownMastered = integer(b, "voidCallCooldownMasteredSeconds", 120, 0, 604_800,
                "Mastered successful cooldown.");
            voidCallFailureCooldown = integer(b, "voidCallFailureCooldownSeconds", 15, 0, 604_800,
                "Cooldown after a resisted call.");
            // An integer radius, 4..256 blocks.
            voidCallApproachRadius = integer(b, "voidCallApproachRadius", 50, 4, 256,
                "Maximum distance from the selected player used by crouching Void Call.");
            // Closes manipulationPath. The family multiplier blocks that follow start at the top
            // level.
            b.pop();

            // Nineteen FamilyBalance constructors follow. Each pushes its name, defines five
            // multipliers and pops, giving keys such as
            // familyMultipliers.dragonKing.damageMultiplier.
            b.comment("Per-family multipliers. These combine with the global values.").push("familyMultipliers");
            // All five defaults are 1.0, so until an administrator edits a family block, every
            // family gets exactly the global value.
            quagmire = new FamilyBalance(b, "quagmire");
            educationGod = new FamilyBalance(b, "educationGod");
            dragonKing = new FamilyBalance(b, "dragonKing");
            dragonGod = new FamilyBalance(b, "dragonGod");
            manipulator = new FamilyBalance(b, "manipulator");
            manGod = new FamilyBalance(b, "manGod");
            trickster = new FamilyBalance(b, "trickster");
            northGod = new FamilyBalance(b, "northGod");
            fencer = new FamilyBalance(b, "fencer");
            swordGod = new FamilyBalance(b, "swordGod");
            undead = new FamilyBalance(b, "undead");
            deathGod = new FamilyBalance(b, "deathGod");
            goldenShell = new FamilyBalance(b, "goldenShell");
            fightingGod = new FamilyBalance(b, "fightingGod");
            originator = new FamilyBalance(b, "originator");
            techniqueGod = new FamilyBalance(b, "techniqueGod");
            demonicSoul = new FamilyBalance(b, "demonicSoul");
            demonGod = new FamilyBalance(b, "demonGod");
            // The field is magicGod, but the section name is magicGodLaplace. The mode ids
            // "laplace" and "magic_god_laplace" both resolve to this block.
            magicGod = new FamilyBalance(b, "magicGodLaplace");
            // This pop must come before the four balance constructors. Each of them opens its own
            // top-level section, which would otherwise nest inside familyMultipliers.
            b.pop();

            // The four holders are built in this order, so educationGodModes, northGodPath,
            // swordGodPath and deathGodPath appear in that order after familyMultipliers.
            education = new EducationBalance(b);
            north = new NorthBalance(b);
            sword = new SwordBalance(b);
            death = new DeathBalance(b);

            // The last section. Its pop leaves the builder back at the root before configure
            // builds the spec.
            b.comment("Special mechanics whose limits are not covered by generic multipliers.").push("advancedMechanics");
            // The steal fraction is bounded 0..1000 rather than 0..1.
            deathFeastStealFraction = decimal(b, "deathFeastStealFraction", 0.01, 0.0, 1000.0,
                "Fraction of each victim's max health and Magicules stolen.");
            deathFeastBaselineCap = decimal(b, "deathFeastBaselineCap", 2.0, 0.0, 1000.0,
                "Maximum stolen pool as a multiple of death-reset baseline stats.");
            // The key is fightingGodMaximumMassUnits. The integer is bounded 1..64, so at least
            // one unit always exists.
            fightingGodMaximumFragments = integer(b, "fightingGodMaximumMassUnits", 8, 1, 64,
                "Maximum Fighting God body-mass units. Changing this requires a world restart.");
            goldenShellArmor = decimal(b, "goldenShellArmor", 100.0, 0.0, 1_000_000_000.0,
                "Golden Shell armor bonus.");
            // A fraction in 0..1. At 0.8, 80 of a 100-point physical hit is prevented, by the
            // entry's own description of the value.
            fightingGodPhysicalMitigation = decimal(b, "fightingGodPhysicalMitigation", 0.8, 0.0, 1.0,
                "Physical damage fraction prevented by Immortal Armour.");
            // A multiplier up to 1000. At 0 it would zero ordinary melee under the armour, if
            // applied as a plain product.
            fightingGodMeleeMultiplier = decimal(b, "fightingGodMeleeMultiplier", 5.0, 0.0, 1000.0,
                "Ordinary direct-melee multiplier while Immortal Armour is active.");
            goldenShellHeavyImpactDamage = decimal(b, "goldenShellHeavyImpactDamage", 200.0, 0.0, 1_000_000_000.0,
                "Unmastered Heavy Impact damage.");
            goldenShellHeavyImpactDamageMastered = decimal(b, "goldenShellHeavyImpactDamageMastered", 350.0, 0.0, 1_000_000_000.0,
                "Mastered Heavy Impact damage.");
            // Golden Shell and Fighting God have separate Heavy Impact radii, each bounded 0..256
            // blocks.
            goldenShellHeavyImpactRadius = decimal(b, "goldenShellHeavyImpactRadius", 3.5, 0.0, 256.0,
                "Golden Shell Heavy Impact radius.");
            fightingGodHeavyImpactRadius = decimal(b, "fightingGodHeavyImpactRadius", 5.0, 0.0, 256.0,
                "Fighting God Heavy Impact radius.");
            goldenShellHeavyImpactCooldownSeconds = integer(b, "goldenShellHeavyImpactCooldownSeconds", 20, 0, 86_400,
                "Unmastered Heavy Impact cooldown.");
            goldenShellHeavyImpactCooldownMasteredSeconds = integer(b, "goldenShellHeavyImpactCooldownMasteredSeconds", 16, 0, 86_400,
                "Mastered Heavy Impact cooldown.");
            // Kinetic windows have a floor of 1 second. Their cooldowns may be 0.
            goldenShellKineticDurationSeconds = integer(b, "goldenShellKineticDurationSeconds", 6, 1, 86_400,
                "Golden Shell Kinetic Nullification window.");
            fightingGodKineticDurationSeconds = integer(b, "fightingGodKineticDurationSeconds", 10, 1, 86_400,
                "Fighting God Kinetic Nullification window.");
            goldenShellKineticCooldownSeconds = integer(b, "goldenShellKineticCooldownSeconds", 25, 0, 86_400,
                "Unmastered Kinetic Nullification cooldown.");
            goldenShellKineticCooldownMasteredSeconds = integer(b, "goldenShellKineticCooldownMasteredSeconds", 20, 0, 86_400,
                "Mastered Kinetic Nullification cooldown.");
            // The size multipliers for ordinary melee are bounded 0..1000, with defaults of 1.5
            // unmastered and 1.75 mastered.
            goldenShellSizeMeleeMultiplier = decimal(b, "goldenShellSizeMeleeMultiplier", 1.5, 0.0, 1000.0,
                "Unmastered ordinary-melee multiplier from body size.");
            goldenShellSizeMeleeMultiplierMastered = decimal(b, "goldenShellSizeMeleeMultiplierMastered", 1.75, 0.0, 1000.0,
                "Mastered ordinary-melee multiplier from body size.");
            // The pulse amount is bounded 0..1e9, and the pulse interval has a floor of 1 second.
            // With defaults 2.0 and 3.0, and the pulse applied before the multiplier as the entry
            // says, one pulse restores 6.
            goldenShellHealingMultiplier = decimal(b, "goldenShellHealingMultiplier", 3.0, 0.0, 1000.0,
                "Out-of-combat healing multiplier while Metallic Regeneration is active.");
            goldenShellRegenerationPulse = decimal(b, "goldenShellRegenerationPulse", 2.0, 0.0, 1_000_000_000.0,
                "Base health restored by each out-of-combat Metallic Regeneration pulse before its healing multiplier.");
            goldenShellRegenerationIntervalSeconds = integer(b, "goldenShellRegenerationIntervalSeconds", 4, 1, 86_400,
                "Seconds between Metallic Regeneration pulses.");
            // An integer in 0..20, the range of the vanilla food level.
            goldenShellMinimumFood = integer(b, "goldenShellMinimumFood", 18, 0, 20,
                "Minimum hunger maintained by the Golden Shell family.");
            // Bounded 0..1000. At 0.5, a maximum EP of 10,000 gives 5,000 armor.
            fightingGodEpArmorFraction = decimal(b, "fightingGodEpArmorFraction", 0.5, 0.0, 1000.0,
                "Armor attribute supplied as a fraction of maximum EP.");
            fightingGodArmorToughness = decimal(b, "fightingGodArmorToughness", 40.0, 0.0, 1_000_000_000.0,
                "Immortal Armour toughness bonus.");
            // Knockback resistance is capped at 1.0, the largest value in the 0..1 range.
            fightingGodArmorKnockbackResistance = decimal(b, "fightingGodArmorKnockbackResistance", 1.0, 0.0, 1.0,
                "Immortal Armour knockback resistance.");
            // The floor is -1.0, so this may be set as a penalty down to -100 percent.
            fightingGodArmorMovementBonus = decimal(b, "fightingGodArmorMovementBonus", 0.5, -1.0, 1000.0,
                "Immortal Armour movement-speed bonus fraction.");
            // The floor is 0.01, so at least one percent of maximum Magicules is held.
            fightingGodArmorMagiculeLockFraction = decimal(b, "fightingGodArmorMagiculeLockFraction", 0.1, 0.01, 1.0,
                "Fraction of maximum Magicules held exactly while Immortal Armour is active.");
            fightingGodArmorCooldownSeconds = integer(b, "fightingGodArmorCooldownSeconds", 30, 0, 86_400,
                "Immortal Armour cooldown when disabled.");
            fightingGodArmorCooldownMasteredSeconds = integer(b, "fightingGodArmorCooldownMasteredSeconds", 24, 0, 86_400,
                "Mastered Immortal Armour cooldown when disabled.");
            fightingGodShockwaveCooldownSeconds = integer(b, "fightingGodShockwaveCooldownSeconds", 35, 0, 86_400,
                "Shockwave Slam cooldown.");
            fightingGodShockwaveCooldownMasteredSeconds = integer(b, "fightingGodShockwaveCooldownMasteredSeconds", 28, 0, 86_400,
                "Mastered Shockwave Slam cooldown.");
            // Minimum damage and weapon multiplier come in unmastered and mastered pairs. All four
            // are bounded 0..1e9 or 0..1000.
            fightingGodShockwaveDamage = decimal(b, "fightingGodShockwaveDamage", 500.0, 0.0, 1_000_000_000.0,
                "Unmastered minimum Shockwave Slam damage.");
            fightingGodShockwaveDamageMastered = decimal(b, "fightingGodShockwaveDamageMastered", 750.0, 0.0, 1_000_000_000.0,
                "Mastered minimum Shockwave Slam damage.");
            fightingGodShockwaveWeaponMultiplier = decimal(b, "fightingGodShockwaveWeaponMultiplier", 4.0, 0.0, 1000.0,
                "Unmastered Shockwave Slam attack-damage multiplier.");
            fightingGodShockwaveWeaponMultiplierMastered = decimal(b, "fightingGodShockwaveWeaponMultiplierMastered", 5.0, 0.0, 1000.0,
                "Mastered Shockwave Slam attack-damage multiplier.");
            fightingGodHeavyImpactWeaponMultiplier = decimal(b, "fightingGodHeavyImpactWeaponMultiplier", 4.0, 0.0, 1000.0,
                "Unmastered Fighting God Heavy Impact attack-damage multiplier.");
            fightingGodHeavyImpactWeaponMultiplierMastered = decimal(b, "fightingGodHeavyImpactWeaponMultiplierMastered", 5.0, 0.0, 1000.0,
                "Mastered Fighting God Heavy Impact attack-damage multiplier.");
            fightingGodShockwaveRadius = decimal(b, "fightingGodShockwaveRadius", 15.0, 0.0, 256.0,
                "Shockwave Slam horizontal radius.");
            // Attack-speed multipliers are in 0..1000. The slow-weapon and sword values are
            // absolute speeds in 0..1024.
            goldenShellGeneralAttackSpeedMultiplier = decimal(b, "goldenShellGeneralAttackSpeedMultiplier", 0.9, 0.0, 1000.0,
                "General Golden Shell attack-speed multiplier.");
            goldenShellSlowWeaponAttackSpeed = decimal(b, "goldenShellSlowWeaponAttackSpeed", 1.6, 0.0, 1024.0,
                "Minimum attack speed for equipped slow weapons.");
            goldenShellSwordAttackSpeed = decimal(b, "goldenShellSwordAttackSpeed", 1.8, 0.0, 1024.0,
                "Golden Shell sword attack speed.");
            fightingGodGeneralAttackSpeedMultiplier = decimal(b, "fightingGodGeneralAttackSpeedMultiplier", 1.15, 0.0, 1000.0,
                "General Fighting God attack-speed multiplier.");
            fightingGodSlowWeaponAttackSpeed = decimal(b, "fightingGodSlowWeaponAttackSpeed", 2.0, 0.0, 1024.0,
                "Minimum Fighting God slow-weapon attack speed.");
            fightingGodSwordAttackSpeed = decimal(b, "fightingGodSwordAttackSpeed", 2.2, 0.0, 1024.0,
                "Fighting God sword attack speed.");
            // 5.0 / 3.0 divides two double literals, giving about 1.667. With int literals 5 / 3
            // the default would be 1.
            goldenShellBodyScale = decimal(b, "goldenShellBodyScale", 5.0 / 3.0, 0.1, 16.0,
                "Full-mass Golden Shell body scale; 5/3 makes the normal player almost three blocks tall.");
            // Seconds, 0..86,400. A value of 0 gives no grace period after combat.
            goldenShellCombatGraceSeconds = integer(b, "goldenShellCombatGraceSeconds", 10, 0, 86_400,
                "Time after dealing or taking damage before Metallic Regeneration considers the user out of combat.");
            // Ticks, not seconds, bounded 0..1200, one minute at 20 ticks per second.
            goldenShellHeavyImpactWindupTicks = integer(b, "goldenShellHeavyImpactWindupTicks", 10, 0, 1200,
                "Heavy Impact wind-up in ticks.");
            goldenShellHeavyImpactStaggerSeconds = integer(b, "goldenShellHeavyImpactStaggerSeconds", 3, 0, 86_400,
                "Heavy Impact hard-stagger duration.");
            fightingGodFragilitySeconds = integer(b, "fightingGodFragilitySeconds", 6, 0, 86_400,
                "Fragility duration from Fighting God melee, Heavy Impact and Shockwave Slam.");
            // A fraction of maximum health in 0..1. At 0.5, a body with 400 maximum health returns
            // with 200.
            fightingGodReformationHealthFraction = decimal(b, "fightingGodReformationHealthFraction", 0.5, 0.0, 1.0,
                "Maximum-health fraction restored by Immortal Demon King reformation.");
            fightingGodReformationInvulnerabilitySeconds = integer(b, "fightingGodReformationInvulnerabilitySeconds", 3, 0, 86_400,
                "Damage and merge lock after a body splits.");
            // Bounded 0..16 blocks per tick. The default is 1.35.
            fightingGodShockwaveLaunchVelocity = decimal(b, "fightingGodShockwaveLaunchVelocity", 1.35, 0.0, 16.0,
                "Initial upward velocity of Shockwave Slam.");
            // Ticks with a floor of 1, so the slam always has a finite timeout.
            fightingGodShockwaveMaximumAirTicks = integer(b, "fightingGodShockwaveMaximumAirTicks", 50, 1, 72_000,
                "Failsafe ticks before Shockwave Slam resolves even if landing is not detected.");
            fightingGodShockwaveSlownessSeconds = integer(b, "fightingGodShockwaveSlownessSeconds", 6, 0, 86_400,
                "Slowness V duration from Shockwave Slam.");
            // Two seal tiers, each with a Mastered twin, all in seconds.
            formulaSealSeconds = integer(b, "formulaSealSeconds", 10, 0, 86_400,
                "Demonic Soul Anti-Magic/Anti-Regeneration duration.");
            formulaSealSecondsMastered = integer(b, "formulaSealSecondsMastered", 15, 0, 86_400,
                "Mastered Demonic Soul seal duration.");
            ultimateFormulaSealSeconds = integer(b, "ultimateFormulaSealSeconds", 25, 0, 86_400,
                "Demon God/Magic God seal duration.");
            ultimateFormulaSealSecondsMastered = integer(b, "ultimateFormulaSealSecondsMastered", 45, 0, 86_400,
                "Mastered ultimate seal duration.");
            // Closes advancedMechanics. After this the builder is back at the root, which
            // configure needs before it builds the spec.
            b.pop();
        }
    }

    /**
     * One route's gates. The constructor nests five keys under the route name: requireMastery, ep,
     * requirementA, requirementB and requirementC.
     */
    public static final class Evolution {
        public final ModConfigSpec.BooleanValue requireMastery;
        /**
         * The only long-valued entry in the class. It is defined through defineInRange directly
         * and handed to ConfigLayout.longValue, because the shared helpers cover only int, double
         * and boolean.
         */
        public final ModConfigSpec.LongValue ep;
        public final ModConfigSpec.IntValue requirementA;
        public final ModConfigSpec.IntValue requirementB;
        public final ModConfigSpec.IntValue requirementC;

        /**
         * The parameter ep shadows the field of the same name. primary, secondary and third become
         * the defaults of requirementA, B and C.
         */
        private Evolution(ModConfigSpec.Builder b, String name, long ep, int primary, int secondary, int third) {
            // Opens the route's subsection under whatever section is open at the call, which is
            // evolutionRequirements for all ten routes.
            b.push(name);
            // The default true applies to every route. Each route still gets its own key, so
            // routes can be changed independently.
            requireMastery = bool(b, "requireMastery", true,
                "Require every prerequisite skill in this route to be mastered.");
            // this.ep is needed because the bare name ep refers to the long parameter here. The
            // builder call defines the key with the default and bounds 0..Long.MAX_VALUE, then the
            // handle goes to ConfigLayout.
            this.ep = ConfigLayout.longValue("core-server.toml",
                b.comment("Required Existence Points.").defineInRange("ep", ep, 0L, Long.MAX_VALUE),
                0L, Long.MAX_VALUE, "Required Existence Points.");
            requirementA = integer(b, "requirementA", primary, 0, Integer.MAX_VALUE,
                "Primary tracked requirement; see publication CONFIGURATION.md for its meaning.");
            // A floor of 0, with the default taken from the constructor argument. Many routes pass
            // 0 here.
            requirementB = integer(b, "requirementB", secondary, 0, Integer.MAX_VALUE,
                "Secondary tracked requirement; zero disables this numeric gate where unused.");
            requirementC = integer(b, "requirementC", third, 0, Integer.MAX_VALUE,
                "Tertiary tracked requirement; zero disables this numeric gate where unused.");
            // Closes the route subsection. The next Evolution constructor then opens a sibling,
            // not a child.
            b.pop();
        }
    }

    /**
     * Five multipliers that the static helpers multiply against the matching global value.
     * cooldownMultiplier is bounded 0..100, rangeMultiplier 0.1..20, and the rest 0..1000.
     */
    public static final class FamilyBalance {
        public final ModConfigSpec.DoubleValue damageMultiplier;
        public final ModConfigSpec.DoubleValue cooldownMultiplier;
        public final ModConfigSpec.DoubleValue auraCostMultiplier;
        public final ModConfigSpec.DoubleValue magiculeCostMultiplier;
        public final ModConfigSpec.DoubleValue rangeMultiplier;

        /**
         * Called once per family from the Values constructor, while familyMultipliers is open, so
         * each block lands at familyMultipliers.<name>.
         */
        private FamilyBalance(ModConfigSpec.Builder b, String name) {
            b.push(name);
            damageMultiplier = decimal(b, "damageMultiplier", 1.0, 0.0, 1000.0,
                "Family outgoing-damage multiplier.");
            cooldownMultiplier = decimal(b, "cooldownMultiplier", 1.0, 0.0, 100.0,
                "Family native-cooldown multiplier.");
            auraCostMultiplier = decimal(b, "auraCostMultiplier", 1.0, 0.0, 1000.0,
                "Family Aura-cost multiplier.");
            magiculeCostMultiplier = decimal(b, "magiculeCostMultiplier", 1.0, 0.0, 1000.0,
                "Family Magicule-cost multiplier.");
            // The family floor of 0.1, multiplied by the global floor of 0.1, keeps the combined
            // range factor at 0.01 or more.
            rangeMultiplier = decimal(b, "rangeMultiplier", 1.0, 0.1, 20.0,
                "Family targeting/radius multiplier.");
            // Closes the family subsection, so the next FamilyBalance becomes a sibling under
            // familyMultipliers.
            b.pop();
        }
    }

    /**
     * Education God passives and modes. Each constructor opens and closes the top-level section
     * educationGodModes.
     */
    public static final class EducationBalance {
        public final ModConfigSpec.DoubleValue manaFontBonus;
        public final ModConfigSpec.DoubleValue overchargeRegenerationBonus;
        public final ModConfigSpec.DoubleValue geniusLearningBonus;
        public final ModConfigSpec.DoubleValue dodgeChance;
        public final ModConfigSpec.DoubleValue dodgeChanceMastered;
        public final ModConfigSpec.DoubleValue overchargeExtraCostFraction;
        public final ModConfigSpec.IntValue refreshFragilitySeconds;
        public final ModConfigSpec.IntValue refreshFragilityLevel;
        public final ModConfigSpec.DoubleValue armorPoints;
        public final ModConfigSpec.DoubleValue armorPhysicalMitigation;
        public final ModConfigSpec.DoubleValue armorMovementBonus;
        public final ModConfigSpec.DoubleValue armorAttackSpeedBonus;
        public final ModConfigSpec.DoubleValue armorMeleeDamageBonus;
        public final ModConfigSpec.DoubleValue armorKnockbackResistance;
        public final ModConfigSpec.DoubleValue armorDrainFractionPerSecond;
        public final ModConfigSpec.DoubleValue armorDrainFractionMastered;
        public final ModConfigSpec.DoubleValue armorAutoDisableFraction;
        public final ModConfigSpec.IntValue armorCooldownSeconds;
        public final ModConfigSpec.IntValue armorCooldownMasteredSeconds;
        public final ModConfigSpec.DoubleValue leylineRadius;
        public final ModConfigSpec.DoubleValue leylineRadiusMastered;
        public final ModConfigSpec.IntValue leylineDurationSeconds;
        public final ModConfigSpec.IntValue leylineDurationMasteredSeconds;
        public final ModConfigSpec.IntValue leylineCooldownSeconds;
        public final ModConfigSpec.IntValue leylineCooldownMasteredSeconds;
        public final ModConfigSpec.DoubleValue leylineAllyRegenerationBonus;
        public final ModConfigSpec.DoubleValue leylineAllyRegenerationBonusMastered;
        public final ModConfigSpec.DoubleValue leylineAllyCostReduction;
        public final ModConfigSpec.DoubleValue leylineAllyCostReductionMastered;
        public final ModConfigSpec.DoubleValue leylineAllyChantReduction;
        public final ModConfigSpec.DoubleValue leylineAllyChantReductionMastered;
        public final ModConfigSpec.DoubleValue leylineEnemyRegenerationReduction;
        public final ModConfigSpec.DoubleValue leylineEnemyRegenerationReductionMastered;
        public final ModConfigSpec.DoubleValue leylineEnemyCostIncrease;
        public final ModConfigSpec.DoubleValue leylineEnemyCostIncreaseMastered;
        public final ModConfigSpec.DoubleValue leylineCasterDamageBonus;
        public final ModConfigSpec.DoubleValue leylineCasterDamageBonusMastered;
        public final ModConfigSpec.IntValue counterspellWardTicks;
        public final ModConfigSpec.IntValue counterspellCooldownSeconds;
        public final ModConfigSpec.IntValue counterspellCooldownMasteredSeconds;
        public final ModConfigSpec.DoubleValue counterspellReturnMultiplier;
        public final ModConfigSpec.DoubleValue counterspellReturnMultiplierMastered;

        /**
         * Runs after familyMultipliers is closed, so educationGodModes is a top-level section.
         */
        private EducationBalance(ModConfigSpec.Builder b) {
            b.comment("Education God passives and active modes.").push("educationGodModes");
            manaFontBonus = decimal(b, "boundlessManaFontBonus", 5.0, 0.0, 1000.0,
                "Additive Magicule-regeneration multiplier from Boundless Mana Font.");
            overchargeRegenerationBonus = decimal(b, "overchargeRegenerationBonus", 2.5, 0.0, 1000.0,
                "Additional regeneration multiplier while Overcharge is toggled, raising the default total bonus from +500% to +750%.");
            geniusLearningBonus = decimal(b, "geniusLearningAndMasteryBonus", 19.0, 0.0, 1000.0,
                "Added total multiplier; 19 produces a final 20x rate from a normal 1x baseline.");
            // Percent in 0..100, not a 0..1 fraction. The dodge setting in DeathBalance uses a
            // 0..1 fraction instead.
            dodgeChance = decimal(b, "dodgeChancePercent", 40.0, 0.0, 100.0,
                "Native melee/projectile dodge chance.");
            dodgeChanceMastered = decimal(b, "dodgeChanceMasteredPercent", 50.0, 0.0, 100.0,
                "Mastered native dodge chance.");
            // The coefficient is bounded 0..1000 and defaults to 0.25.
            overchargeExtraCostFraction = decimal(b, "overchargeExtraCostFraction", 0.25, 0.0, 1000.0,
                "Additional spell-cost coefficient applied to each newly gained damage multiplier step.");
            refreshFragilitySeconds = integer(b, "absoluteRefreshFragilitySeconds", 10, 0, 86_400,
                "Fragility duration after Absolute Refresh.");
            // An integer level in 1..256, so level 0 cannot be configured.
            refreshFragilityLevel = integer(b, "absoluteRefreshFragilityLevel", 3, 1, 256,
                "Displayed Fragility level after Absolute Refresh.");
            armorPoints = decimal(b, "magicArmorPoints", 150.0, 0.0, 1_000_000_000.0,
                "Armor supplied by Magic Armor Mk 0.");
            // A fraction in 0..1. At 0.6, 60 of a 100-point physical hit is prevented, by the
            // entry's own meaning.
            armorPhysicalMitigation = decimal(b, "magicArmorPhysicalMitigation", 0.60, 0.0, 1.0,
                "Physical damage fraction prevented.");
            // These three bonus fractions have a floor of -1.0, so they can act as penalties down
            // to -100 percent.
            armorMovementBonus = decimal(b, "magicArmorMovementBonus", 1.0, -1.0, 1000.0,
                "Movement-speed bonus fraction.");
            armorAttackSpeedBonus = decimal(b, "magicArmorAttackSpeedBonus", 1.0, -1.0, 1000.0,
                "Attack-speed bonus fraction.");
            armorMeleeDamageBonus = decimal(b, "magicArmorMeleeDamageBonus", 1.5, -1.0, 1000.0,
                "Melee attack-damage bonus fraction.");
            armorKnockbackResistance = decimal(b, "magicArmorKnockbackResistance", 0.75, 0.0, 1.0,
                "Knockback resistance added by the armor.");
            // Fractions of maximum Magicules in 0..1. At the defaults, a 100,000 pool drains 2,500
            // per second unmastered and 1,750 mastered.
            armorDrainFractionPerSecond = decimal(b, "magicArmorDrainFractionPerSecond", 0.025, 0.0, 1.0,
                "Maximum-Magicule fraction drained each second.");
            armorDrainFractionMastered = decimal(b, "magicArmorDrainFractionMastered", 0.0175, 0.0, 1.0,
                "Mastered maximum-Magicule drain fraction each second.");
            // A fraction in 0..1. At 0.05 of a 100,000 pool, the threshold is 5,000.
            armorAutoDisableFraction = decimal(b, "magicArmorAutoDisableFraction", 0.05, 0.0, 1.0,
                "Armor disables at or below this fraction of maximum Magicules.");
            armorCooldownSeconds = integer(b, "magicArmorCooldownSeconds", 45, 0, 86_400,
                "Cooldown started when Magic Armor is disabled.");
            armorCooldownMasteredSeconds = integer(b, "magicArmorCooldownMasteredSeconds", 30, 0, 86_400,
                "Mastered cooldown started when disabled.");
            // Leyline Dominion radius, duration and cooldown each have a Mastered twin. Durations
            // have a floor of 1 second and cooldowns a floor of 0.
            leylineRadius = decimal(b, "leylineRadius", 20.0, 0.0, 256.0,
                "Leyline Dominion radius.");
            leylineRadiusMastered = decimal(b, "leylineRadiusMastered", 25.0, 0.0, 256.0,
                "Mastered radius.");
            leylineDurationSeconds = integer(b, "leylineDurationSeconds", 20, 1, 86_400,
                "Leyline Dominion duration.");
            leylineDurationMasteredSeconds = integer(b, "leylineDurationMasteredSeconds", 25, 1, 86_400,
                "Mastered duration.");
            leylineCooldownSeconds = integer(b, "leylineCooldownSeconds", 60, 0, 86_400,
                "Leyline Dominion cooldown.");
            leylineCooldownMasteredSeconds = integer(b, "leylineCooldownMasteredSeconds", 45, 0, 86_400,
                "Mastered cooldown.");
            leylineAllyRegenerationBonus = decimal(b, "leylineAllyRegenerationBonus", 1.0, 0.0, 1000.0,
                "Allied Magicule-regeneration bonus fraction.");
            leylineAllyRegenerationBonusMastered = decimal(b, "leylineAllyRegenerationBonusMastered", 1.5, 0.0, 1000.0,
                "Mastered allied regeneration bonus.");
            // Ally cost reductions are fractions capped at 1.0. Enemy cost increases allow up to
            // 1000.
            leylineAllyCostReduction = decimal(b, "leylineAllySpellCostReduction", 0.25, 0.0, 1.0,
                "Allied spell-cost reduction fraction.");
            leylineAllyCostReductionMastered = decimal(b, "leylineAllySpellCostReductionMastered", 0.35, 0.0, 1.0,
                "Mastered allied cost reduction.");
            // Capped at 0.99 rather than 1.0, so the configured reduction can never reach the
            // whole chant time.
            leylineAllyChantReduction = decimal(b, "leylineAllyChantReduction", 0.30, 0.0, 0.99,
                "Allied chant-time reduction fraction.");
            leylineAllyChantReductionMastered = decimal(b, "leylineAllyChantReductionMastered", 0.40, 0.0, 0.99,
                "Mastered allied chant reduction.");
            leylineEnemyRegenerationReduction = decimal(b, "leylineEnemyRegenerationReduction", 0.50, 0.0, 1.0,
                "Enemy regeneration reduction fraction.");
            leylineEnemyRegenerationReductionMastered = decimal(b, "leylineEnemyRegenerationReductionMastered", 0.75, 0.0, 1.0,
                "Mastered enemy regeneration reduction.");
            leylineEnemyCostIncrease = decimal(b, "leylineEnemySpellCostIncrease", 0.25, 0.0, 1000.0,
                "Enemy spell-cost increase fraction.");
            leylineEnemyCostIncreaseMastered = decimal(b, "leylineEnemySpellCostIncreaseMastered", 0.50, 0.0, 1000.0,
                "Mastered enemy spell-cost increase.");
            leylineCasterDamageBonus = decimal(b, "leylineCasterMagicDamageBonus", 0.25, 0.0, 1000.0,
                "Caster magic-damage bonus fraction.");
            leylineCasterDamageBonusMastered = decimal(b, "leylineCasterMagicDamageBonusMastered", 0.40, 0.0, 1000.0,
                "Mastered caster magic-damage bonus.");
            // Ticks, bounded 1..72,000.
            counterspellWardTicks = integer(b, "perfectCounterspellWardTicks", 50, 1, 72_000,
                "Ward window in ticks; 50 ticks is 2.5 seconds.");
            counterspellCooldownSeconds = integer(b, "perfectCounterspellCooldownSeconds", 15, 0, 86_400,
                "Perfect Counterspell cooldown.");
            counterspellCooldownMasteredSeconds = integer(b, "perfectCounterspellCooldownMasteredSeconds", 10, 0, 86_400,
                "Mastered cooldown.");
            // Return multipliers are bounded 0..1000, with defaults of 1.5 and 2.0.
            counterspellReturnMultiplier = decimal(b, "perfectCounterspellReturnMultiplier", 1.5, 0.0, 1000.0,
                "Returned projectile speed and damage multiplier.");
            counterspellReturnMultiplierMastered = decimal(b, "perfectCounterspellReturnMultiplierMastered", 2.0, 0.0, 1000.0,
                "Mastered return multiplier.");
            // Closes educationGodModes. NorthBalance can then open its section at the top level.
            b.pop();
        }
    }

    /**
     * Trickster and North God values, defined under northGodPath. Aura costs here are absolute
     * amounts up to 1e12.
     */
    public static final class NorthBalance {
        public final ModConfigSpec.DoubleValue knockbackReduction;
        public final ModConfigSpec.DoubleValue feintAuraCost;
        public final ModConfigSpec.DoubleValue counterAuraCost;
        public final ModConfigSpec.IntValue feintDurationSeconds;
        public final ModConfigSpec.DoubleValue feintDashDistance;
        public final ModConfigSpec.IntValue feintCooldownSeconds;
        public final ModConfigSpec.IntValue feintCooldownMasteredSeconds;
        public final ModConfigSpec.DoubleValue feintOpeningMinimumDamage;
        public final ModConfigSpec.DoubleValue feintOpeningMinimumDamageMastered;
        public final ModConfigSpec.DoubleValue feintOpeningDamageMultiplier;
        public final ModConfigSpec.DoubleValue feintCrossingMinimumDamage;
        public final ModConfigSpec.DoubleValue feintCrossingMinimumDamageMastered;
        public final ModConfigSpec.DoubleValue feintCrossingWeaponMultiplier;
        public final ModConfigSpec.DoubleValue feintCrossingWeaponMultiplierMastered;
        public final ModConfigSpec.IntValue counterWindowTicks;
        public final ModConfigSpec.IntValue counterCooldownSeconds;
        public final ModConfigSpec.IntValue counterCooldownMasteredSeconds;
        public final ModConfigSpec.DoubleValue counterDamage;
        public final ModConfigSpec.DoubleValue tricksterBattlewillMultiplier;
        public final ModConfigSpec.DoubleValue tricksterBattlewillMultiplierMastered;
        public final ModConfigSpec.DoubleValue northBattlewillMultiplier;
        public final ModConfigSpec.DoubleValue northBattlewillMultiplierMastered;
        public final ModConfigSpec.DoubleValue gravityDominionAuraCost;
        public final ModConfigSpec.DoubleValue worldLineAuraCost;
        public final ModConfigSpec.DoubleValue singularityAuraCost;
        public final ModConfigSpec.DoubleValue gravityDominionRadius;
        public final ModConfigSpec.IntValue gravityDominionPulseSeconds;
        public final ModConfigSpec.DoubleValue gravityDominionBaseDamage;
        public final ModConfigSpec.DoubleValue gravityDominionEpDivisor;
        public final ModConfigSpec.DoubleValue gravityDominionDamageCap;
        public final ModConfigSpec.DoubleValue gravityDominionDamageCapMastered;
        public final ModConfigSpec.IntValue gravityDominionDurationSeconds;
        public final ModConfigSpec.IntValue gravityDominionDurationMasteredSeconds;
        public final ModConfigSpec.IntValue gravityDominionCooldownSeconds;
        public final ModConfigSpec.IntValue gravityDominionCooldownMasteredSeconds;
        public final ModConfigSpec.IntValue gravityDominionEarlyCooldownSeconds;
        public final ModConfigSpec.IntValue gravityDominionEarlyCooldownMasteredSeconds;
        public final ModConfigSpec.IntValue worldLineDurationSeconds;
        public final ModConfigSpec.IntValue worldLineCooldownSeconds;
        public final ModConfigSpec.IntValue worldLineCooldownMasteredSeconds;
        public final ModConfigSpec.IntValue worldLineFreezeTicks;
        public final ModConfigSpec.DoubleValue worldLineReturnVelocityMultiplier;
        public final ModConfigSpec.DoubleValue worldLineTargetRange;
        public final ModConfigSpec.IntValue singularityDurationSeconds;
        public final ModConfigSpec.DoubleValue singularityRadius;
        public final ModConfigSpec.DoubleValue singularityRadiusMastered;
        public final ModConfigSpec.DoubleValue singularityCoreDamage;
        public final ModConfigSpec.DoubleValue singularityCoreDamageMastered;
        public final ModConfigSpec.DoubleValue singularityCoreRadius;
        public final ModConfigSpec.IntValue singularityDamageIntervalSeconds;
        public final ModConfigSpec.IntValue singularityCooldownSeconds;
        public final ModConfigSpec.IntValue singularityCooldownMasteredSeconds;
        public final ModConfigSpec.DoubleValue boundlessHealthThreshold;
        public final ModConfigSpec.DoubleValue boundlessReachMultiplier;
        public final ModConfigSpec.DoubleValue boundlessDamageMultiplier;
        public final ModConfigSpec.DoubleValue boundlessBlockBreakRadius;

        /**
         * Built after EducationBalance, so northGodPath follows educationGodModes in the file.
         */
        private NorthBalance(ModConfigSpec.Builder b) {
            b.comment("Trickster and North God mode values.").push("northGodPath");
            // The key is gravityAdaptationKnockbackReduction, and the value is a fraction in 0..1.
            knockbackReduction = decimal(b, "gravityAdaptationKnockbackReduction", 0.65, 0.0, 1.0,
                "Knockback resistance added by Gravity Adaptation.");
            // Aura costs here are fixed numbers bounded 0..1e12. They are not fractions of a pool.
            feintAuraCost = decimal(b, "feintSlashAuraCost", 500.0, 0.0, 1_000_000_000_000.0,
                "Feint Slash Aura cost.");
            counterAuraCost = decimal(b, "kineticCounterAuraCost", 300.0, 0.0, 1_000_000_000_000.0,
                "Kinetic Counter-Throw Aura cost.");
            feintDurationSeconds = integer(b, "feintConcealmentSeconds", 4, 1, 86_400,
                "Decoy and concealment duration.");
            // A distance in blocks, 0..256. At 0 the dash covers no distance.
            feintDashDistance = decimal(b, "feintDashDistance", 8.0, 0.0, 256.0,
                "Maximum forward dash distance.");
            feintCooldownSeconds = integer(b, "feintCooldownSeconds", 20, 0, 86_400,
                "Feint Slash cooldown.");
            feintCooldownMasteredSeconds = integer(b, "feintCooldownMasteredSeconds", 16, 0, 86_400,
                "Mastered Feint Slash cooldown.");
            // Opening and crossing strikes each have a minimum damage and a multiplier, with
            // Mastered twins. Each value is bounded independently.
            feintOpeningMinimumDamage = decimal(b, "feintOpeningMinimumDamage", 250.0, 0.0, 1_000_000_000.0,
                "Minimum empowered opening-strike damage.");
            feintOpeningMinimumDamageMastered = decimal(b, "feintOpeningMinimumDamageMastered", 500.0, 0.0, 1_000_000_000.0,
                "Mastered minimum opening-strike damage.");
            feintOpeningDamageMultiplier = decimal(b, "feintOpeningDamageMultiplier", 3.0, 0.0, 1000.0,
                "Opening-strike damage multiplier.");
            feintCrossingMinimumDamage = decimal(b, "feintCrossingMinimumDamage", 75.0, 0.0, 1_000_000_000.0,
                "Minimum damage to enemies crossed by the dash.");
            feintCrossingMinimumDamageMastered = decimal(b, "feintCrossingMinimumDamageMastered", 125.0, 0.0, 1_000_000_000.0,
                "Mastered crossing minimum damage.");
            feintCrossingWeaponMultiplier = decimal(b, "feintCrossingWeaponMultiplier", 1.0, 0.0, 1000.0,
                "Crossing damage attack-value multiplier.");
            feintCrossingWeaponMultiplierMastered = decimal(b, "feintCrossingWeaponMultiplierMastered", 1.25, 0.0, 1000.0,
                "Mastered crossing attack multiplier.");
            // Ticks, 1..1200. The default 16 is 0.8 seconds at 20 ticks per second, and doubling
            // it gives 32 ticks.
            counterWindowTicks = integer(b, "kineticCounterWindowTicks", 16, 1, 1200,
                "Base counter timing window in ticks; North God doubles it.");
            counterCooldownSeconds = integer(b, "kineticCounterCooldownSeconds", 12, 0, 86_400,
                "Kinetic Counter-Throw cooldown.");
            counterCooldownMasteredSeconds = integer(b, "kineticCounterCooldownMasteredSeconds", 8, 0, 86_400,
                "Mastered cooldown.");
            // Bounded 0..1e9. The entry's own text says this is the value before the global and
            // family multipliers.
            counterDamage = decimal(b, "kineticCounterDamage", 150.0, 0.0, 1_000_000_000.0,
                "Counter damage before global/family multipliers.");
            tricksterBattlewillMultiplier = decimal(b, "tricksterBattlewillMultiplier", 1.5, 0.0, 1000.0,
                "Trickster Battlewill damage multiplier.");
            tricksterBattlewillMultiplierMastered = decimal(b, "tricksterBattlewillMultiplierMastered", 2.0, 0.0, 1000.0,
                "Mastered Trickster Battlewill multiplier.");
            // Battlewill multipliers for two tiers, each with a Mastered twin, all bounded
            // 0..1000.
            northBattlewillMultiplier = decimal(b, "northGodBattlewillMultiplier", 2.5, 0.0, 1000.0,
                "North God Battlewill multiplier.");
            northBattlewillMultiplierMastered = decimal(b, "northGodBattlewillMultiplierMastered", 3.0, 0.0, 1000.0,
                "Mastered North God Battlewill multiplier.");
            gravityDominionAuraCost = decimal(b, "gravityDominionAuraCost", 1000.0, 0.0, 1_000_000_000_000.0,
                "Gravity Dominion activation cost.");
            worldLineAuraCost = decimal(b, "worldLineDistortionAuraCost", 2000.0, 0.0, 1_000_000_000_000.0,
                "World-Line Distortion Aura cost.");
            singularityAuraCost = decimal(b, "gravitySingularityAuraCost", 4000.0, 0.0, 1_000_000_000_000.0,
                "Gravity Singularity Aura cost.");
            // Radius in blocks. The damage interval is whole seconds with a floor of 1.
            gravityDominionRadius = decimal(b, "gravityDominionRadius", 15.0, 0.0, 256.0,
                "Gravity Dominion radius.");
            gravityDominionPulseSeconds = integer(b, "gravityDominionDamageIntervalSeconds", 2, 1, 86_400,
                "Seconds between gravity damage pulses.");
            gravityDominionBaseDamage = decimal(b, "gravityDominionBaseDamage", 40.0, 0.0, 1_000_000_000.0,
                "Constant term in the gravity damage formula.");
            // The floor of 0.001 keeps the divisor from being zero. At the default 8 and a maximum
            // EP of 1,000,000, sqrt gives 1,000, divided by 8 is 125.
            gravityDominionEpDivisor = decimal(b, "gravityDominionEpSquareRootDivisor", 8.0, 0.001, 1_000_000_000.0,
                "Divisor applied to sqrt(max EP).");
            // The cap has a Mastered twin. Nothing requires it to be at least the uncapped result.
            gravityDominionDamageCap = decimal(b, "gravityDominionDamageCap", 350.0, 0.0, 1_000_000_000.0,
                "Unmastered damage cap.");
            gravityDominionDamageCapMastered = decimal(b, "gravityDominionDamageCapMastered", 500.0, 0.0, 1_000_000_000.0,
                "Mastered damage cap.");
            // Maximum duration has a floor of 1 second. The forced-release and early-release
            // cooldowns have separate keys, and each has a Mastered twin.
            gravityDominionDurationSeconds = integer(b, "gravityDominionMaximumDurationSeconds", 30, 1, 86_400,
                "Maximum active duration before forced release.");
            gravityDominionDurationMasteredSeconds = integer(b, "gravityDominionMaximumDurationMasteredSeconds", 45, 1, 86_400,
                "Mastered maximum duration.");
            gravityDominionCooldownSeconds = integer(b, "gravityDominionCooldownSeconds", 60, 0, 86_400,
                "Cooldown after forced release.");
            gravityDominionCooldownMasteredSeconds = integer(b, "gravityDominionCooldownMasteredSeconds", 45, 0, 86_400,
                "Mastered cooldown after forced release.");
            gravityDominionEarlyCooldownSeconds = integer(b, "gravityDominionEarlyReleaseCooldownSeconds", 45, 0, 86_400,
                "Reduced cooldown after voluntary release.");
            gravityDominionEarlyCooldownMasteredSeconds = integer(b, "gravityDominionEarlyReleaseCooldownMasteredSeconds", 30, 0, 86_400,
                "Mastered early-release cooldown.");
            worldLineDurationSeconds = integer(b, "worldLineDurationSeconds", 10, 1, 86_400,
                "World-Line Distortion duration.");
            worldLineCooldownSeconds = integer(b, "worldLineCooldownSeconds", 45, 0, 86_400,
                "World-Line Distortion cooldown.");
            worldLineCooldownMasteredSeconds = integer(b, "worldLineCooldownMasteredSeconds", 35, 0, 86_400,
                "Mastered cooldown.");
            // Ticks, 0..1200. A value of 0 is accepted.
            worldLineFreezeTicks = integer(b, "worldLineProjectileFreezeTicks", 6, 0, 1200,
                "Ticks a caught projectile remains frozen.");
            worldLineReturnVelocityMultiplier = decimal(b, "worldLineReturnVelocityMultiplier", 2.0, 0.0, 1000.0,
                "Returned projectile velocity multiplier.");
            worldLineTargetRange = decimal(b, "worldLineReturnTargetRange", 32.0, 0.0, 256.0,
                "Hostile retarget search range.");
            // The duration has a floor of 1 second. The radius, core radius and core damage each
            // allow 0.
            singularityDurationSeconds = integer(b, "gravitySingularityDurationSeconds", 5, 1, 86_400,
                "Black-hole duration after impact.");
            singularityRadius = decimal(b, "gravitySingularityRadius", 25.0, 0.0, 256.0,
                "Unmastered singularity radius.");
            singularityRadiusMastered = decimal(b, "gravitySingularityRadiusMastered", 35.0, 0.0, 256.0,
                "Mastered radius.");
            singularityCoreDamage = decimal(b, "gravitySingularityCoreDamage", 80.0, 0.0, 1_000_000_000.0,
                "Unmastered damage per pulse at the core.");
            singularityCoreDamageMastered = decimal(b, "gravitySingularityCoreDamageMastered", 140.0, 0.0, 1_000_000_000.0,
                "Mastered core damage.");
            singularityCoreRadius = decimal(b, "gravitySingularityCoreRadius", 2.5, 0.0, 256.0,
                "Core radius that takes damage.");
            // Whole seconds with a floor of 1, so at most one core pulse per second can be
            // configured.
            singularityDamageIntervalSeconds = integer(b, "gravitySingularityDamageIntervalSeconds", 1, 1, 86_400,
                "Seconds between core damage pulses.");
            singularityCooldownSeconds = integer(b, "gravitySingularityCooldownSeconds", 75, 0, 86_400,
                "Gravity Singularity cooldown.");
            singularityCooldownMasteredSeconds = integer(b, "gravitySingularityCooldownMasteredSeconds", 60, 0, 86_400,
                "Mastered cooldown.");
            // A fraction of maximum health in 0..1. At 0.5, a player with 40 maximum health is
            // inside the threshold below 20.
            boundlessHealthThreshold = decimal(b, "boundlessHorizonHealthThreshold", 0.5, 0.0, 1.0,
                "Maximum-health fraction below which Boundless Horizon is active.");
            boundlessReachMultiplier = decimal(b, "boundlessHorizonReachMultiplier", 2.0, 0.0, 1000.0,
                "Physical interaction-reach multiplier while active.");
            boundlessDamageMultiplier = decimal(b, "boundlessHorizonDamageMultiplier", 2.0, 0.0, 1000.0,
                "Melee and sweep damage multiplier while active.");
            // A radius in blocks, 0..64.
            boundlessBlockBreakRadius = decimal(b, "boundlessHorizonBlockBreakRadius", 4.0, 0.0, 64.0,
                "Maximum block-breaking radius of the sweep.");
            // Closes northGodPath.
            b.pop();
        }
    }

    /**
     * Fencer and Sword God values, defined under swordGodPath. Minimum-damage and
     * weapon-multiplier pairs recur throughout with Mastered twins.
     */
    public static final class SwordBalance {
        public final ModConfigSpec.DoubleValue flashStepAuraCost;
        public final ModConfigSpec.DoubleValue bladeTempestAuraCost;
        public final ModConfigSpec.IntValue drawingDelaySeconds;
        public final ModConfigSpec.IntValue drawingDelayMasteredSeconds;
        public final ModConfigSpec.DoubleValue drawingDamageMultiplier;
        public final ModConfigSpec.IntValue drawingBleedSeconds;
        public final ModConfigSpec.DoubleValue drawingBleedMinimumDamage;
        public final ModConfigSpec.DoubleValue drawingBleedWeaponMultiplier;
        public final ModConfigSpec.DoubleValue fencerBattlewillMultiplier;
        public final ModConfigSpec.DoubleValue fencerBattlewillMultiplierMastered;
        public final ModConfigSpec.DoubleValue swordGodBattlewillMultiplier;
        public final ModConfigSpec.DoubleValue swordGodBattlewillMultiplierMastered;
        public final ModConfigSpec.DoubleValue flashStepDistance;
        public final ModConfigSpec.IntValue flashStepCooldownSeconds;
        public final ModConfigSpec.IntValue flashStepCooldownMasteredSeconds;
        public final ModConfigSpec.DoubleValue flashStepMinimumDamage;
        public final ModConfigSpec.DoubleValue flashStepMinimumDamageMastered;
        public final ModConfigSpec.DoubleValue flashStepWeaponMultiplier;
        public final ModConfigSpec.DoubleValue flashStepWeaponMultiplierMastered;
        public final ModConfigSpec.DoubleValue bladeTempestRange;
        public final ModConfigSpec.DoubleValue bladeTempestRangeMastered;
        public final ModConfigSpec.IntValue bladeTempestCooldownSeconds;
        public final ModConfigSpec.IntValue bladeTempestCooldownMasteredSeconds;
        public final ModConfigSpec.IntValue bladeTempestStrikes;
        public final ModConfigSpec.IntValue bladeTempestUltimateStrikes;
        public final ModConfigSpec.DoubleValue fencerSwordDamageMultiplier;
        public final ModConfigSpec.DoubleValue fencerSwordDamageMultiplierMastered;
        public final ModConfigSpec.DoubleValue swordGodSwordDamageMultiplier;
        public final ModConfigSpec.DoubleValue swordGodSwordDamageMultiplierMastered;
        public final ModConfigSpec.DoubleValue longswordAuraCost;
        public final ModConfigSpec.DoubleValue godSlayingAuraCost;
        public final ModConfigSpec.DoubleValue spatialCleaveAuraCost;
        public final ModConfigSpec.DoubleValue longswordRadius;
        public final ModConfigSpec.IntValue longswordDurationSeconds;
        public final ModConfigSpec.IntValue longswordDurationMasteredSeconds;
        public final ModConfigSpec.IntValue longswordCooldownSeconds;
        public final ModConfigSpec.IntValue longswordCooldownMasteredSeconds;
        public final ModConfigSpec.DoubleValue longswordFrozenDamageMultiplier;
        public final ModConfigSpec.DoubleValue longswordFrozenDamageMultiplierMastered;
        public final ModConfigSpec.IntValue godSlayingDurationSeconds;
        public final ModConfigSpec.IntValue godSlayingCooldownSeconds;
        public final ModConfigSpec.IntValue godSlayingCooldownMasteredSeconds;
        public final ModConfigSpec.DoubleValue godSlayingDamageMultiplier;
        public final ModConfigSpec.DoubleValue godSlayingDamageMultiplierMastered;
        public final ModConfigSpec.IntValue godSlayingSealSeconds;
        public final ModConfigSpec.DoubleValue spatialCleaveRange;
        public final ModConfigSpec.DoubleValue spatialCleaveBlocksPerTick;
        public final ModConfigSpec.DoubleValue spatialCleaveMinimumDamage;
        public final ModConfigSpec.DoubleValue spatialCleaveMinimumDamageMastered;
        public final ModConfigSpec.DoubleValue spatialCleaveWeaponMultiplier;
        public final ModConfigSpec.DoubleValue spatialCleaveWeaponMultiplierMastered;
        public final ModConfigSpec.IntValue spatialCleaveCooldownSeconds;
        public final ModConfigSpec.IntValue spatialCleaveCooldownMasteredSeconds;
        public final ModConfigSpec.IntValue spatialBlockadeSeconds;

        /**
         * Built third among the four holders, so swordGodPath follows northGodPath.
         */
        private SwordBalance(ModConfigSpec.Builder b) {
            b.comment("Fencer and Sword God mode values.").push("swordGodPath");
            flashStepAuraCost = decimal(b, "flashStepAuraCost", 300.0, 0.0, 1_000_000_000_000.0,
                "Flash Step Aura cost.");
            bladeTempestAuraCost = decimal(b, "bladeTempestAuraCost", 750.0, 0.0, 1_000_000_000_000.0,
                "Blade Tempest Aura cost.");
            // Seconds, with 0 accepted. The mastered default is half the unmastered one.
            drawingDelaySeconds = integer(b, "drawingStanceDelaySeconds", 8, 0, 86_400,
                "Seconds without attacking before Drawing Stance arms.");
            drawingDelayMasteredSeconds = integer(b, "drawingStanceDelayMasteredSeconds", 4, 0, 86_400,
                "Mastered arming delay.");
            drawingDamageMultiplier = decimal(b, "drawingStanceDamageMultiplier", 4.0, 0.0, 1000.0,
                "Drawing Stance strike multiplier.");
            drawingBleedSeconds = integer(b, "drawingStanceBleedSeconds", 3, 0, 86_400,
                "Drawing Stance bleed duration.");
            // The per-second minimum is bounded 0..1e9. The weapon fraction is bounded 0..1000,
            // and its default is 0.20 of the attack value.
            drawingBleedMinimumDamage = decimal(b, "drawingStanceBleedMinimumDamage", 4.0, 0.0, 1_000_000_000.0,
                "Minimum bleed damage per second.");
            drawingBleedWeaponMultiplier = decimal(b, "drawingStanceBleedWeaponMultiplier", 0.20, 0.0, 1000.0,
                "Attack-value fraction dealt by each bleed pulse.");
            fencerBattlewillMultiplier = decimal(b, "fencerBattlewillMultiplier", 2.0, 0.0, 1000.0,
                "Fencer Battlewill damage multiplier.");
            fencerBattlewillMultiplierMastered = decimal(b, "fencerBattlewillMultiplierMastered", 2.5, 0.0, 1000.0,
                "Mastered Fencer Battlewill multiplier.");
            swordGodBattlewillMultiplier = decimal(b, "swordGodBattlewillMultiplier", 3.0, 0.0, 1000.0,
                "Sword God Battlewill multiplier.");
            swordGodBattlewillMultiplierMastered = decimal(b, "swordGodBattlewillMultiplierMastered", 4.0, 0.0, 1000.0,
                "Mastered Sword God Battlewill multiplier.");
            flashStepDistance = decimal(b, "flashStepDistance", 8.0, 0.0, 256.0,
                "Flash Step distance.");
            flashStepCooldownSeconds = integer(b, "flashStepCooldownSeconds", 7, 0, 86_400,
                "Flash Step cooldown.");
            flashStepCooldownMasteredSeconds = integer(b, "flashStepCooldownMasteredSeconds", 5, 0, 86_400,
                "Mastered cooldown.");
            flashStepMinimumDamage = decimal(b, "flashStepMinimumDamage", 100.0, 0.0, 1_000_000_000.0,
                "Unmastered minimum damage.");
            flashStepMinimumDamageMastered = decimal(b, "flashStepMinimumDamageMastered", 175.0, 0.0, 1_000_000_000.0,
                "Mastered minimum damage.");
            flashStepWeaponMultiplier = decimal(b, "flashStepWeaponMultiplier", 1.25, 0.0, 1000.0,
                "Unmastered weapon multiplier.");
            flashStepWeaponMultiplierMastered = decimal(b, "flashStepWeaponMultiplierMastered", 1.75, 0.0, 1000.0,
                "Mastered weapon multiplier.");
            bladeTempestRange = decimal(b, "bladeTempestRange", 6.0, 0.0, 256.0,
                "Unmastered target range.");
            bladeTempestRangeMastered = decimal(b, "bladeTempestRangeMastered", 8.0, 0.0, 256.0,
                "Mastered target range.");
            bladeTempestCooldownSeconds = integer(b, "bladeTempestCooldownSeconds", 15, 0, 86_400,
                "Blade Tempest cooldown.");
            bladeTempestCooldownMasteredSeconds = integer(b, "bladeTempestCooldownMasteredSeconds", 12, 0, 86_400,
                "Mastered cooldown.");
            // Strike counts are integers with a floor of 1, so each tempest has at least one
            // strike.
            bladeTempestStrikes = integer(b, "bladeTempestStrikes", 5, 1, 1000,
                "Fencer strike count.");
            bladeTempestUltimateStrikes = integer(b, "bladeTempestUltimateStrikes", 6, 1, 1000,
                "Sword God strike count.");
            // Sword multipliers for ordinary damage, two tiers with Mastered twins, bounded
            // 0..1000.
            fencerSwordDamageMultiplier = decimal(b, "fencerSwordDamageMultiplier", 1.25, 0.0, 1000.0,
                "Ordinary tagged-sword damage while Fencer is owned; family modes are excluded.");
            fencerSwordDamageMultiplierMastered = decimal(b, "fencerSwordDamageMultiplierMastered", 1.50, 0.0, 1000.0,
                "Mastered Fencer ordinary sword multiplier.");
            swordGodSwordDamageMultiplier = decimal(b, "swordGodSwordDamageMultiplier", 1.50, 0.0, 1000.0,
                "Ordinary tagged-sword damage while Sword God is owned; family modes are excluded.");
            swordGodSwordDamageMultiplierMastered = decimal(b, "swordGodSwordDamageMultiplierMastered", 2.00, 0.0, 1000.0,
                "Mastered Sword God ordinary sword multiplier.");
            // Three ultimate Aura costs, each bounded 0..1e12.
            longswordAuraCost = decimal(b, "longswordOfLightAuraCost", 4000.0, 0.0, 1_000_000_000_000.0,
                "Longsword of Light Aura cost.");
            godSlayingAuraCost = decimal(b, "godSlayingEdgeAuraCost", 2500.0, 0.0, 1_000_000_000_000.0,
                "God-Slaying Edge Aura cost.");
            spatialCleaveAuraCost = decimal(b, "spatialCleaveAuraCost", 3000.0, 0.0, 1_000_000_000_000.0,
                "Spatial Cleave Aura cost.");
            longswordRadius = decimal(b, "longswordOfLightRadius", 20.0, 0.0, 256.0,
                "Time-freeze radius.");
            // Freeze durations have a floor of 1 second. The cooldowns allow 0.
            longswordDurationSeconds = integer(b, "longswordOfLightDurationSeconds", 4, 1, 86_400,
                "Unmastered freeze duration.");
            longswordDurationMasteredSeconds = integer(b, "longswordOfLightDurationMasteredSeconds", 6, 1, 86_400,
                "Mastered freeze duration.");
            longswordCooldownSeconds = integer(b, "longswordOfLightCooldownSeconds", 120, 0, 86_400,
                "Longsword of Light cooldown.");
            longswordCooldownMasteredSeconds = integer(b, "longswordOfLightCooldownMasteredSeconds", 90, 0, 86_400,
                "Mastered cooldown.");
            longswordFrozenDamageMultiplier = decimal(b, "longswordFrozenTargetDamageMultiplier", 1.25, 0.0, 1000.0,
                "Damage multiplier against frozen targets.");
            longswordFrozenDamageMultiplierMastered = decimal(b, "longswordFrozenTargetDamageMultiplierMastered", 1.40, 0.0, 1000.0,
                "Mastered frozen-target multiplier.");
            godSlayingDurationSeconds = integer(b, "godSlayingEdgeDurationSeconds", 15, 1, 86_400,
                "God-Slaying Edge weapon-buff duration.");
            godSlayingCooldownSeconds = integer(b, "godSlayingEdgeCooldownSeconds", 60, 0, 86_400,
                "God-Slaying Edge cooldown.");
            godSlayingCooldownMasteredSeconds = integer(b, "godSlayingEdgeCooldownMasteredSeconds", 45, 0, 86_400,
                "Mastered cooldown.");
            godSlayingDamageMultiplier = decimal(b, "godSlayingEdgeDamageMultiplier", 1.5, 0.0, 1000.0,
                "Unmastered physical damage multiplier.");
            godSlayingDamageMultiplierMastered = decimal(b, "godSlayingEdgeDamageMultiplierMastered", 1.75, 0.0, 1000.0,
                "Mastered damage multiplier.");
            // Seconds, 0..86,400.
            godSlayingSealSeconds = integer(b, "godSlayingEdgeSealSeconds", 10, 0, 86_400,
                "Anti-Skill, Anti-Magic, Anti-Regeneration and nullification-suppression duration.");
            spatialCleaveRange = decimal(b, "spatialCleaveRange", 30.0, 0.0, 256.0,
                "Spatial Cleave maximum range.");
            // The floor of 0.05 keeps the speed positive. At the default 3.0 blocks per tick, the
            // 30-block range is covered in 10 ticks; at 0.05 the same range takes 600 ticks.
            spatialCleaveBlocksPerTick = decimal(b, "spatialCleaveBlocksPerTick", 3.0, 0.05, 256.0,
                "Server-side projectile advancement per tick.");
            spatialCleaveMinimumDamage = decimal(b, "spatialCleaveMinimumDamage", 600.0, 0.0, 1_000_000_000.0,
                "Unmastered minimum damage.");
            spatialCleaveMinimumDamageMastered = decimal(b, "spatialCleaveMinimumDamageMastered", 850.0, 0.0, 1_000_000_000.0,
                "Mastered minimum damage.");
            spatialCleaveWeaponMultiplier = decimal(b, "spatialCleaveWeaponMultiplier", 4.0, 0.0, 1000.0,
                "Unmastered weapon multiplier.");
            spatialCleaveWeaponMultiplierMastered = decimal(b, "spatialCleaveWeaponMultiplierMastered", 5.0, 0.0, 1000.0,
                "Mastered weapon multiplier.");
            spatialCleaveCooldownSeconds = integer(b, "spatialCleaveCooldownSeconds", 45, 0, 86_400,
                "Spatial Cleave cooldown.");
            spatialCleaveCooldownMasteredSeconds = integer(b, "spatialCleaveCooldownMasteredSeconds", 35, 0, 86_400,
                "Mastered cooldown.");
            spatialBlockadeSeconds = integer(b, "spatialCleaveBlockadeSeconds", 10, 0, 86_400,
                "Spatial/teleportation disable duration.");
            // Closes swordGodPath.
            b.pop();
        }
    }

    /**
     * Undead and Death God values, defined under deathGodPath. Aura costs come in unmastered and
     * mastered pairs for each tier.
     */
    public static final class DeathBalance {
        public final ModConfigSpec.DoubleValue uniqueMirageAuraCost;
        public final ModConfigSpec.DoubleValue uniqueMirageAuraCostMastered;
        public final ModConfigSpec.DoubleValue uniqueConcealmentAuraCost;
        public final ModConfigSpec.DoubleValue uniqueConcealmentAuraCostMastered;
        public final ModConfigSpec.DoubleValue ultimateMirageAuraCost;
        public final ModConfigSpec.DoubleValue ultimateMirageAuraCostMastered;
        public final ModConfigSpec.DoubleValue ultimateConcealmentAuraCost;
        public final ModConfigSpec.DoubleValue ultimateConcealmentAuraCostMastered;
        public final ModConfigSpec.DoubleValue voiceAuraCost;
        public final ModConfigSpec.DoubleValue voiceAuraCostMastered;
        public final ModConfigSpec.DoubleValue phantomDanceAuraCost;
        public final ModConfigSpec.DoubleValue phantomDanceAuraCostMastered;
        public final ModConfigSpec.DoubleValue uniqueSpeedBonus;
        public final ModConfigSpec.DoubleValue uniqueSpeedBonusMastered;
        public final ModConfigSpec.DoubleValue ultimateSpeedBonus;
        public final ModConfigSpec.DoubleValue ultimateSpeedBonusMastered;
        public final ModConfigSpec.DoubleValue projectileAndMagicDodgeChance;
        public final ModConfigSpec.DoubleValue mirageRange;
        public final ModConfigSpec.DoubleValue uniqueMirageDamage;
        public final ModConfigSpec.DoubleValue ultimateMirageDamage;
        public final ModConfigSpec.DoubleValue ultimateMirageDamageMastered;
        public final ModConfigSpec.DoubleValue uniqueMirageWeaponMultiplier;
        public final ModConfigSpec.DoubleValue ultimateMirageWeaponMultiplier;
        public final ModConfigSpec.DoubleValue ultimateMirageWeaponMultiplierMastered;
        public final ModConfigSpec.DoubleValue concealedMirageBonusDamage;
        public final ModConfigSpec.IntValue mirageConfusionSeconds;
        public final ModConfigSpec.IntValue concealedMirageExtraConfusionSeconds;
        public final ModConfigSpec.IntValue concealedMirageBleedSeconds;
        public final ModConfigSpec.DoubleValue uniqueMirageBleedDamage;
        public final ModConfigSpec.DoubleValue uniqueMirageBleedDamageMastered;
        public final ModConfigSpec.DoubleValue ultimateMirageBleedDamage;
        public final ModConfigSpec.DoubleValue ultimateMirageBleedDamageMastered;
        public final ModConfigSpec.IntValue uniqueMirageCooldownSeconds;
        public final ModConfigSpec.IntValue uniqueMirageCooldownMasteredSeconds;
        public final ModConfigSpec.IntValue ultimateMirageCooldownSeconds;
        public final ModConfigSpec.IntValue ultimateMirageCooldownMasteredSeconds;
        public final ModConfigSpec.IntValue uniqueConcealmentDurationSeconds;
        public final ModConfigSpec.IntValue uniqueConcealmentCooldownSeconds;
        public final ModConfigSpec.IntValue uniqueConcealmentCooldownMasteredSeconds;
        public final ModConfigSpec.IntValue ultimateConcealmentDurationSeconds;
        public final ModConfigSpec.IntValue ultimateConcealmentDurationMasteredSeconds;
        public final ModConfigSpec.IntValue ultimateConcealmentCooldownSeconds;
        public final ModConfigSpec.IntValue ultimateConcealmentCooldownMasteredSeconds;
        public final ModConfigSpec.DoubleValue voiceRadius;
        public final ModConfigSpec.IntValue voiceAntiRegenerationSeconds;
        public final ModConfigSpec.IntValue voiceStunSeconds;
        public final ModConfigSpec.IntValue voiceConfusionSeconds;
        public final ModConfigSpec.IntValue voiceFearSeconds;
        public final ModConfigSpec.IntValue voiceFearLevel;
        public final ModConfigSpec.DoubleValue voiceDamage;
        public final ModConfigSpec.DoubleValue voiceDamageMastered;
        public final ModConfigSpec.IntValue voiceCooldownSeconds;
        public final ModConfigSpec.IntValue voiceCooldownMasteredSeconds;
        public final ModConfigSpec.DoubleValue requiemRadius;
        public final ModConfigSpec.IntValue requiemTickIntervalTicks;
        public final ModConfigSpec.IntValue requiemGrowthIntervalTicks;
        public final ModConfigSpec.IntValue requiemGrowthIntervalMasteredTicks;
        public final ModConfigSpec.IntValue phantomDanceDurationSeconds;
        public final ModConfigSpec.IntValue phantomDanceCooldownSeconds;
        public final ModConfigSpec.IntValue phantomDanceCooldownMasteredSeconds;
        public final ModConfigSpec.IntValue phantomDanceSwapRecoveryTicks;
        public final ModConfigSpec.IntValue phantomDanceSwapRecoveryMasteredTicks;
        public final ModConfigSpec.IntValue phantomDanceConfusionSeconds;
        public final ModConfigSpec.DoubleValue feastMagiculeFraction;
        public final ModConfigSpec.DoubleValue feastMagiculeFractionMastered;
        public final ModConfigSpec.DoubleValue feastMinimumHealthGain;

        /**
         * Built last of the four holders, just before advancedMechanics opens.
         */
        private DeathBalance(ModConfigSpec.Builder b) {
            b.comment("Undead and Death God mode values.").push("deathGodPath");
            uniqueMirageAuraCost = decimal(b, "uniqueMirageAuraCost", 1000.0, 0.0, 1_000_000_000_000.0,
                "Unmastered Mirage Thrust Aura cost.");
            uniqueMirageAuraCostMastered = decimal(b, "uniqueMirageAuraCostMastered", 750.0, 0.0, 1_000_000_000_000.0,
                "Mastered cost.");
            uniqueConcealmentAuraCost = decimal(b, "uniqueConcealmentAuraCost", 2400.0, 0.0, 1_000_000_000_000.0,
                "Unmastered Aura Concealment cost.");
            uniqueConcealmentAuraCostMastered = decimal(b, "uniqueConcealmentAuraCostMastered", 1800.0, 0.0, 1_000_000_000_000.0,
                "Mastered cost.");
            ultimateMirageAuraCost = decimal(b, "ultimateMirageAuraCost", 750.0, 0.0, 1_000_000_000_000.0,
                "Death God Mirage Thrust cost.");
            ultimateMirageAuraCostMastered = decimal(b, "ultimateMirageAuraCostMastered", 500.0, 0.0, 1_000_000_000_000.0,
                "Mastered cost.");
            ultimateConcealmentAuraCost = decimal(b, "ultimateConcealmentAuraCost", 1600.0, 0.0, 1_000_000_000_000.0,
                "Death God Aura Concealment cost.");
            ultimateConcealmentAuraCostMastered = decimal(b, "ultimateConcealmentAuraCostMastered", 1200.0, 0.0, 1_000_000_000_000.0,
                "Mastered cost.");
            voiceAuraCost = decimal(b, "voiceOfTheAbyssAuraCost", 6000.0, 0.0, 1_000_000_000_000.0,
                "Voice of the Abyss Aura cost.");
            voiceAuraCostMastered = decimal(b, "voiceOfTheAbyssAuraCostMastered", 4500.0, 0.0, 1_000_000_000_000.0,
                "Mastered cost.");
            phantomDanceAuraCost = decimal(b, "phantomDanceAuraCost", 5000.0, 0.0, 1_000_000_000_000.0,
                "Phantom Dance Aura cost.");
            phantomDanceAuraCostMastered = decimal(b, "phantomDanceAuraCostMastered", 3500.0, 0.0, 1_000_000_000_000.0,
                "Mastered cost.");
            // Speed bonuses have a floor of -1.0, so negative values act as penalties.
            uniqueSpeedBonus = decimal(b, "phantomRhythmSpeedBonus", 0.20, -1.0, 1000.0,
                "Undead movement-speed bonus fraction.");
            uniqueSpeedBonusMastered = decimal(b, "phantomRhythmSpeedBonusMastered", 0.30, -1.0, 1000.0,
                "Mastered unique speed bonus.");
            ultimateSpeedBonus = decimal(b, "deathGodSpeedBonus", 0.40, -1.0, 1000.0,
                "Death God movement-speed bonus fraction.");
            ultimateSpeedBonusMastered = decimal(b, "deathGodSpeedBonusMastered", 0.50, -1.0, 1000.0,
                "Mastered ultimate speed bonus.");
            // A 0..1 fraction here, unlike the percent scale used by the Education God dodge keys.
            projectileAndMagicDodgeChance = decimal(b, "phantomRhythmDodgeChance", 0.50, 0.0, 1.0,
                "Chance to dodge projectiles and non-projectile magic.");
            mirageRange = decimal(b, "mirageThrustRange", 6.0, 0.0, 256.0,
                "Mirage Thrust target range.");
            uniqueMirageDamage = decimal(b, "uniqueMirageDamage", 50.0, 0.0, 1_000_000_000.0,
                "Undead base Mirage Thrust damage.");
            ultimateMirageDamage = decimal(b, "ultimateMirageDamage", 80.0, 0.0, 1_000_000_000.0,
                "Death God base Mirage Thrust damage.");
            ultimateMirageDamageMastered = decimal(b, "ultimateMirageDamageMastered", 100.0, 0.0, 1_000_000_000.0,
                "Mastered Death God Mirage damage.");
            // Bounded 0..1000. With fixed damage 50, this multiplier 2.0 and an attack damage of
            // 30, the greater of 50 and 60 is 60.
            uniqueMirageWeaponMultiplier = decimal(b, "uniqueMirageWeaponMultiplier", 2.0, 0.0, 1000.0,
                "Mirage Thrust uses the greater of its fixed damage or this multiple of attack damage.");
            ultimateMirageWeaponMultiplier = decimal(b, "ultimateMirageWeaponMultiplier", 3.0, 0.0, 1000.0,
                "Death God Mirage attack-damage multiplier.");
            ultimateMirageWeaponMultiplierMastered = decimal(b, "ultimateMirageWeaponMultiplierMastered", 4.0, 0.0, 1000.0,
                "Mastered Death God Mirage attack-damage multiplier.");
            concealedMirageBonusDamage = decimal(b, "concealedMirageBonusDamage", 25.0, 0.0, 1_000_000_000.0,
                "Bonus damage while concealed.");
            // Confusion and bleed durations are in seconds, bounded 0..86,400.
            mirageConfusionSeconds = integer(b, "mirageConfusionSeconds", 8, 0, 86_400,
                "Base Confusion duration.");
            concealedMirageExtraConfusionSeconds = integer(b, "concealedMirageExtraConfusionSeconds", 4, 0, 86_400,
                "Extra Confusion while concealed.");
            concealedMirageBleedSeconds = integer(b, "concealedMirageBleedSeconds", 4, 0, 86_400,
                "Concealed Mirage bleed duration.");
            uniqueMirageBleedDamage = decimal(b, "uniqueMirageBleedDamage", 8.0, 0.0, 1_000_000_000.0,
                "Undead bleed damage per second.");
            uniqueMirageBleedDamageMastered = decimal(b, "uniqueMirageBleedDamageMastered", 12.0, 0.0, 1_000_000_000.0,
                "Mastered Undead bleed damage.");
            ultimateMirageBleedDamage = decimal(b, "ultimateMirageBleedDamage", 14.0, 0.0, 1_000_000_000.0,
                "Death God bleed damage per second.");
            ultimateMirageBleedDamageMastered = decimal(b, "ultimateMirageBleedDamageMastered", 20.0, 0.0, 1_000_000_000.0,
                "Mastered Death God bleed damage.");
            uniqueMirageCooldownSeconds = integer(b, "uniqueMirageCooldownSeconds", 8, 0, 86_400,
                "Undead Mirage Thrust cooldown.");
            uniqueMirageCooldownMasteredSeconds = integer(b, "uniqueMirageCooldownMasteredSeconds", 6, 0, 86_400,
                "Mastered cooldown.");
            ultimateMirageCooldownSeconds = integer(b, "ultimateMirageCooldownSeconds", 6, 0, 86_400,
                "Death God Mirage cooldown.");
            ultimateMirageCooldownMasteredSeconds = integer(b, "ultimateMirageCooldownMasteredSeconds", 4, 0, 86_400,
                "Mastered cooldown.");
            // Concealment durations have a floor of 1 second. The cooldowns allow 0.
            uniqueConcealmentDurationSeconds = integer(b, "uniqueConcealmentDurationSeconds", 15, 1, 86_400,
                "Undead concealment duration.");
            uniqueConcealmentCooldownSeconds = integer(b, "uniqueConcealmentCooldownSeconds", 30, 0, 86_400,
                "Undead concealment cooldown on ending.");
            uniqueConcealmentCooldownMasteredSeconds = integer(b, "uniqueConcealmentCooldownMasteredSeconds", 24, 0, 86_400,
                "Mastered cooldown.");
            ultimateConcealmentDurationSeconds = integer(b, "ultimateConcealmentDurationSeconds", 20, 1, 86_400,
                "Death God concealment duration.");
            ultimateConcealmentDurationMasteredSeconds = integer(b, "ultimateConcealmentDurationMasteredSeconds", 25, 1, 86_400,
                "Mastered duration.");
            ultimateConcealmentCooldownSeconds = integer(b, "ultimateConcealmentCooldownSeconds", 22, 0, 86_400,
                "Death God concealment cooldown.");
            ultimateConcealmentCooldownMasteredSeconds = integer(b, "ultimateConcealmentCooldownMasteredSeconds", 18, 0, 86_400,
                "Mastered cooldown.");
            voiceRadius = decimal(b, "voiceOfTheAbyssRadius", 20.0, 0.0, 256.0,
                "Voice of the Abyss radius.");
            voiceAntiRegenerationSeconds = integer(b, "voiceAntiRegenerationSeconds", 10, 0, 86_400,
                "Anti-Regeneration duration.");
            voiceStunSeconds = integer(b, "voiceStunSeconds", 3, 0, 86_400,
                "Paralysis duration.");
            voiceConfusionSeconds = integer(b, "voiceConfusionSeconds", 8, 0, 86_400,
                "Confusion duration.");
            voiceFearSeconds = integer(b, "voiceFearSeconds", 8, 0, 86_400,
                "Fear duration.");
            // An integer level in 1..256.
            voiceFearLevel = integer(b, "voiceFearLevel", 7, 1, 256,
                "Displayed Fear level.");
            voiceDamage = decimal(b, "voiceDamage", 10.0, 0.0, 1_000_000_000.0,
                "Unmastered direct damage.");
            voiceDamageMastered = decimal(b, "voiceDamageMastered", 20.0, 0.0, 1_000_000_000.0,
                "Mastered direct damage.");
            voiceCooldownSeconds = integer(b, "voiceCooldownSeconds", 45, 0, 86_400,
                "Voice of the Abyss cooldown.");
            voiceCooldownMasteredSeconds = integer(b, "voiceCooldownMasteredSeconds", 35, 0, 86_400,
                "Mastered cooldown.");
            requiemRadius = decimal(b, "requiemAuraRadius", 10.0, 0.0, 256.0,
                "Requiem Aura radius.");
            // Ticks with a floor of 1. The growth intervals allow up to 72,000 ticks, one hour.
            requiemTickIntervalTicks = integer(b, "requiemTickIntervalTicks", 10, 1, 1200,
                "Ticks between aura applications.");
            requiemGrowthIntervalTicks = integer(b, "requiemGrowthIntervalTicks", 40, 1, 72_000,
                "Exposure ticks per Wither growth step.");
            requiemGrowthIntervalMasteredTicks = integer(b, "requiemGrowthIntervalMasteredTicks", 25, 1, 72_000,
                "Mastered growth interval.");
            phantomDanceDurationSeconds = integer(b, "phantomDanceDurationSeconds", 8, 1, 86_400,
                "Phantom Dance duration.");
            phantomDanceCooldownSeconds = integer(b, "phantomDanceCooldownSeconds", 45, 0, 86_400,
                "Phantom Dance cooldown.");
            phantomDanceCooldownMasteredSeconds = integer(b, "phantomDanceCooldownMasteredSeconds", 35, 0, 86_400,
                "Mastered cooldown.");
            // Ticks, 0..1200, with 0 accepted.
            phantomDanceSwapRecoveryTicks = integer(b, "phantomDanceSwapRecoveryTicks", 6, 0, 1200,
                "Invulnerability ticks after an unmastered swap.");
            phantomDanceSwapRecoveryMasteredTicks = integer(b, "phantomDanceSwapRecoveryMasteredTicks", 10, 0, 1200,
                "Mastered swap recovery ticks.");
            phantomDanceConfusionSeconds = integer(b, "phantomDanceConfusionSeconds", 3, 0, 86_400,
                "Confusion applied after swapping.");
            // Fractions of victim maximum EP, bounded 0..1000. At 0.03 and a victim with 500,000
            // EP, the amount is 15,000.
            feastMagiculeFraction = decimal(b, "deathsFeastMagiculeFraction", 0.03, 0.0, 1000.0,
                "Victim maximum-EP fraction permanently added to maximum Magicules.");
            feastMagiculeFractionMastered = decimal(b, "deathsFeastMagiculeFractionMastered", 0.05, 0.0, 1000.0,
                "Mastered Magicule fraction.");
            feastMinimumHealthGain = decimal(b, "deathsFeastMinimumHealthGain", 1.0, 0.0, 1_000_000_000.0,
                "Minimum permanent maximum-health gain per kill.");
            // Closes deathGodPath. advancedMechanics is then opened at the top level.
            b.pop();
        }
    }

    /**
     * Shared integer definer. b.comment attaches the text to the next definition, defineInRange
     * registers the key with its default and bounds, and that handle is passed to
     * ConfigLayout.integer with the file tag, the same bounds and the same comment. The value
     * stored is whatever ConfigLayout.integer returns.
     */
    private static ModConfigSpec.IntValue integer(ModConfigSpec.Builder b, String key, int value,
                                                  int min, int max, String comment) {
        return ConfigLayout.integer("core-server.toml", b.comment(comment).defineInRange(key, value, min, max),
            min, max, comment);
    }

    /**
     * The double counterpart of integer. The comment, bounds and file tag reach both the builder
     * and ConfigLayout.decimal in the same way.
     */
    private static ModConfigSpec.DoubleValue decimal(ModConfigSpec.Builder b, String key, double value,
                                                     double min, double max, String comment) {
        return ConfigLayout.decimal("core-server.toml", b.comment(comment).defineInRange(key, value, min, max),
            min, max, comment);
    }

    /**
     * Boolean entries have no range, so only the key, default and comment go to the builder, and
     * the handle and comment go to ConfigLayout.bool.
     */
    private static ModConfigSpec.BooleanValue bool(ModConfigSpec.Builder b, String key, boolean value,
                                                   String comment) {
        return ConfigLayout.bool("core-server.toml", b.comment(comment).define(key, value), comment);
    }

    /**
     * Maps a mode id to its per-family balance block. It returns null for a null id, for any id
     * outside the "misaria" namespace, and for any path not listed below. Every helper here
     * treats null as a family multiplier of 1.0, so such modes get only the global values.
     */
    public static FamilyBalance family(ResourceLocation mode) {
        // The null test runs first, so getNamespace is never called on a null id. Putting the
        // literal on the left of equals keeps the namespace comparison itself free of null
        // receivers.
        if (mode == null || !"misaria".equals(mode.getNamespace())) return null;
        // Only exact paths listed here match, and several pairs are aliases for one block. For
        // example, "misaria:dragon_king" returns VALUES.dragonKing, while "misaria:north_god"
        // matches no case and falls to default.
        return switch (mode.getPath()) {
            case "quagmire" -> VALUES.quagmire;
            case "education_god", "education_god_quagmire" -> VALUES.educationGod;
            case "dragon_king" -> VALUES.dragonKing;
            case "dragon_god", "dragon_god_orsted" -> VALUES.dragonGod;
            case "manipulator" -> VALUES.manipulator;
            case "man_god", "man_god_hitogami" -> VALUES.manGod;
            case "trickster" -> VALUES.trickster;
            case "north_god_kalman" -> VALUES.northGod;
            case "fencer" -> VALUES.fencer;
            case "sword_god_gal_farion" -> VALUES.swordGod;
            case "undead" -> VALUES.undead;
            case "death_god_randolph" -> VALUES.deathGod;
            case "golden_shell" -> VALUES.goldenShell;
            case "fighting_god_badigadi" -> VALUES.fightingGod;
            case "originator" -> VALUES.originator;
            case "technique_god", "technique_god_laplace" -> VALUES.techniqueGod;
            case "demonic_soul" -> VALUES.demonicSoul;
            case "demon_god", "demon_god_laplace" -> VALUES.demonGod;
            case "laplace", "magic_god_laplace" -> VALUES.magicGod;
            // Returning null makes each helper below use a family factor of 1.0.
            default -> null;
        };
    }

    /**
     * Returns the combined factor, not a damage amount. With global 2.0 and a family value of 1.5
     * the result is 3.0; for an unmapped mode it is 2.0. Values are read through get() on every
     * call, not cached here.
     */
    public static double damageMultiplier(ResourceLocation mode) {
        FamilyBalance family = family(mode);
        return VALUES.globalDamageMultiplier.get() * (family == null ? 1.0 : family.damageMultiplier.get());
    }

    /**
     * The same product that range() applies to a base, so range(b, m) equals b *
     * rangeMultiplier(m). Given the floors of 0.1 and caps of 20, a mapped family yields a result
     * in 0.01..400.
     */
    public static double rangeMultiplier(ResourceLocation mode) {
        FamilyBalance family = family(mode);
        return VALUES.globalRangeMultiplier.get() * (family == null ? 1.0 : family.rangeMultiplier.get());
    }

    /**
     * Scales a base cooldown in seconds by global times family. The result is rounded to whole
     * seconds, and any positive result is kept at 1 or more.
     */
    public static int cooldown(int baseSeconds, ResourceLocation mode) {
        // A base of 0 or below returns 0 before any multiplier is read, so a negative base never
        // becomes a negative cooldown.
        if (baseSeconds <= 0) return 0;
        FamilyBalance family = family(mode);
        double multiplier = VALUES.globalCooldownMultiplier.get()
            * (family == null ? 1.0 : family.cooldownMultiplier.get());
        // The bounds allow only 0 here, not negatives, so this branch is reached when either
        // factor is 0. It returns 0 seconds regardless of the base.
        if (multiplier <= 0.0) return 0;
        // Math.round rounds half up: base 5 × 0.5 = 2.5 gives 3. Base 1 × 0.1 = 0.1 rounds to 0,
        // and Math.max lifts it to 1.
        return Math.max(1, (int) Math.round(baseSeconds * multiplier));
    }

    /**
     * The result is not clamped. With base 1,000, global 0.5 and family 2.0, the cost stays 1,000;
     * a base of 0 always gives 0.
     */
    public static double auraCost(double baseCost, ResourceLocation mode) {
        FamilyBalance family = family(mode);
        return baseCost * VALUES.globalAuraCostMultiplier.get()
            * (family == null ? 1.0 : family.auraCostMultiplier.get());
    }

    /**
     * The same pattern as auraCost, using the magicule factors. For example, base 200 × global 1.0
     * × family 0.25 gives 50.
     */
    public static double magiculeCost(double baseCost, ResourceLocation mode) {
        FamilyBalance family = family(mode);
        return baseCost * VALUES.globalMagiculeCostMultiplier.get()
            * (family == null ? 1.0 : family.magiculeCostMultiplier.get());
    }

    /**
     * Scales a distance in blocks. Base 20 with global 1.5 and family 0.5 gives 15. An unmapped
     * mode uses the global factor alone, so the same base gives 30.
     */
    public static double range(double baseBlocks, ResourceLocation mode) {
        FamilyBalance family = family(mode);
        return baseBlocks * VALUES.globalRangeMultiplier.get()
            * (family == null ? 1.0 : family.rangeMultiplier.get());
    }

    /**
     * The private constructor keeps the holder of statics from being instantiated.
     */
    private MisariaConfig() {}
}
