/*
 * Declares the server configuration for several skill sections and for evolution requirements, and
 * exposes every entry as a typed handle. One ModConfigSpec.Builder is passed down through the
 * nested constructors. Values opens one section per skill line and hands the builder to that
 * line's constructor, which defines its keys there. Path opens a further level under evolution.
 * Every key is defined through one of four private helpers that attach the description, define the
 * key with its default and range, and pass the result on to ConfigLayout under a fixed file name.
 * The static initializer runs all of this once, producing SPEC and VALUES together.
 */
package com.misaria.platform.config;

import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec.BooleanValue;
import net.neoforged.neoforge.common.ModConfigSpec.DoubleValue;
import net.neoforged.neoforge.common.ModConfigSpec.IntValue;
import net.neoforged.neoforge.common.ModConfigSpec.LongValue;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Static holder only: the private constructor at the bottom keeps it from being instantiated, so
 * callers reach the configuration through SPEC and VALUES.
 */
public final class KonosubaConfig {
    /**
     * The built specification. It contains exactly the keys that the Values tree defined during
     * configure, so the handles in VALUES belong to it.
     */
    public static final ModConfigSpec SPEC;
    /**
     * Root of the handle tree. A setting is read through its path and get(), for example
     * VALUES.wizard.cooldown.get(). The handle is the public final field; the value comes from the
     * loaded file.
     */
    public static final Values VALUES;

    static {
        // configure calls Values::new with the builder, so every define runs inside that
        // constructor chain, and then builds the spec from what was defined. The spec is built
        // only after the constructor returns, so an entry defined anywhere outside this chain is
        // not part of SPEC.
        Pair<Values, ModConfigSpec> p = new ModConfigSpec.Builder().configure(Values::new);
        // getLeft is the object returned by Values::new and getRight is the built spec. Both
        // fields are assigned in this static block during class initialization, so no other code
        // can read either one before it is set.
        VALUES = p.getLeft();
        SPEC = p.getRight();
    }

    /**
     * Groups one handle object per section. Its private constructor is reachable only through the
     * Values::new reference in the enclosing class.
     */
    public static final class Values {
        /**
         * Each field is assigned once in the constructor below and points at the object that owns
         * that section's keys.
         */
        public final Adventurer adventurer;
        public final Priest priest;
        public final Wizard wizard;
        public final Crusader crusader;
        public final Evolution evolution;
        /**
         * push opens a nested table named by its string, so the adventurer keys sit under
         * adventurer and the priest keys sit under archPriest. Each pop returns the builder to the
         * top level before the next push. If a pop were left out, every later section would nest
         * inside the previous one, and all of its keys would move to different paths in the file.
         */
        private Values(ModConfigSpec.Builder b) {
            b.push("adventurer"); adventurer = new Adventurer(b); b.pop();
            // The field is named priest but the section string is archPriest. Renaming the field
            // leaves the file alone, while changing the string moves every key in this section to
            // a new table.
            b.push("archPriest"); priest = new Priest(b); b.pop();
            b.push("wizard"); wizard = new Wizard(b); b.pop();
            b.push("crusader"); crusader = new Crusader(b); b.pop();
            // Defined last. Evolution pushes further sub-tables of its own through Path, and all
            // of them pop back to this level before the pop here closes the section.
            b.push("evolution"); evolution = new Evolution(b); b.pop();
        }
    }

    /**
     * Holds every key in the adventurer section: base entries with Mastered twins,
     * Fortune-prefixed counterparts, and a block of Status entries. Field names often differ from
     * their keys. For example, stealCooldown is stored as stealCooldownSeconds and
     * backstabParalysisTicks as deadlyBackstabStunTicks. Only the key string appears in the file.
     */
    public static final class Adventurer {
        /**
         * For these IntValue handles the time unit appears only in the key. Keys ending in Seconds
         * count seconds and keys ending in Ticks count ticks, so at 20 ticks per second, 2 ticks
         * is 0.1 s.
         */
        public final IntValue stealRange, stealCooldown, stealCooldownMastered, lurkDuration, lurkDurationMastered, lurkCooldown, lurkCooldownMastered;
        public final IntValue backstabRange, backstabRangeMastered, backstabCooldown, backstabCooldownMastered, backstabDelayTicks, backstabDelayTicksMastered;
        public final IntValue backstabParalysisTicks, backstabParalysisTicksMastered, luckAmplifier, luckAmplifierMastered, luckRefreshTicks;
        /**
         * The rear multipliers have a lower bound of 1.0, so they can never shrink a hit. The
         * active multipliers have a lower bound of 0.0.
         */
        public final DoubleValue rearMultiplier, rearMultiplierMastered, activeFloor, activeFloorMastered, activeMultiplier, activeMultiplierMastered;
        public final DoubleValue backstabKnockback, backstabKnockbackMastered, backstabVerticalKnockback;
        /**
         * These are percentages on a 0 to 100 scale, so the default 20.0 means twenty percent. The
         * drain fractions below use 0 to 1, so 0.02 means two percent. Mixing the two scales when
         * editing would change a value a hundredfold.
         */
        public final DoubleValue dodgeChance, dodgeChanceMastered;
        public final DoubleValue lurkConcealment, fortuneLurkConcealment;
        public final DoubleValue drainCurrent, drainCurrentMastered;
        /**
         * The unique and ultimate theft cooldowns and theftCancelCooldown have no Mastered twin,
         * unlike the ordinary theft cooldown on the same line.
         */
        public final IntValue fortuneOrdinaryCooldown, fortuneOrdinaryCooldownMastered, fortuneUniqueCooldown, fortuneUltimateCooldown, theftCancelCooldown;
        public final IntValue fortuneLurkDuration, fortuneLurkDurationMastered, fortuneLurkCooldown, fortuneLurkCooldownMastered;
        public final IntValue fortuneBackstabRange, fortuneBackstabRangeMastered, fortuneBackstabDelayTicks;
        public final IntValue fortuneBackstabDelayTicksMastered, fortuneBackstabParalysisTicks, fortuneBackstabParalysisTicksMastered;
        public final IntValue fortuneBackstabCooldown, fortuneBackstabCooldownMastered, fortunePickpocketInterruptedCooldown, fortuneFoodTransfer;
        public final IntValue statusStrengthPointsPerLevel, statusStrengthRefreshTicks;
        public final DoubleValue fortuneRearMultiplier, fortuneRearMultiplierMastered;
        public final DoubleValue fortuneBackstabMinimumDamage, fortuneBackstabMinimumDamageMastered;
        public final DoubleValue fortuneBackstabAttackMultiplier, fortuneBackstabAttackMultiplierMastered;
        public final DoubleValue fortuneBackstabExecuteEpRatio;
        public final DoubleValue fortuneBackstabKnockback, fortuneBackstabKnockbackMastered, fortuneBackstabVerticalKnockback;
        public final DoubleValue fortuneLuck, fortuneLuckMastered, fortuneDodge, fortuneDodgeMastered;
        /**
         * The two EP ratios share the range 0 to 100. The drain fractions are capped at 0.1, far
         * below the 1.0 cap that drainCurrent allows.
         */
        public final DoubleValue uniqueEpRatio, ultimateEpRatio, maxDrain, maxDrainMastered;
        public final DoubleValue maximumVictimLoss, maximumVictimLossMastered, victimRetention;
        /**
         * statusEpPerPoint has a lower bound of 1.0 while its neighbours allow 0.0, so a zero can
         * never be stored for it.
         */
        public final DoubleValue statusEpPerPoint, magiculesPerStatusPoint, auraPerStatusPoint, strengthAttackPerPoint;
        public final DoubleValue strengthAuraRegenPerPoint, strengthAuraDamagePerPoint, durabilityReductionPerPoint;
        public final DoubleValue durabilityReductionCap, durabilityArmorPerMilestone;
        /**
         * The milestone interval is an IntValue even though the armor granted per milestone is a
         * DoubleValue. The same pairing recurs for the speed, intelligence and vitality
         * milestones.
         */
        public final IntValue durabilityArmorMilestone;
        public final DoubleValue speedMovementPerPoint, speedAttackPerPoint, speedDodgeNegatePerMilestone, speedDodgeNegateCap;
        public final IntValue speedDodgeNegateMilestone;
        public final DoubleValue luckAttributePerPoint, luckDodgePerPoint, luckDodgeCap;
        public final DoubleValue intelligenceRegenPerPoint, intelligenceMagicDamagePerPoint;
        public final IntValue intelligenceLearningMilestone;
        public final DoubleValue vitalityHealthPerPoint, vitalitySoulHealthPerMilestone, vitalityRegenerationEfficiencyPerPoint, vitalityRegenerationEfficiencyCap;
        public final IntValue vitalitySoulHealthMilestone;
        /**
         * This is the only LongValue in the section. Its range runs from 1 up to Long.MAX_VALUE.
         */
        public final LongValue intelligenceMagicTierRequiredEp;
        public final DoubleValue intelligenceMagicTierAcquireCost;
        /**
         * The only BooleanValue here. It is defined with plain define, so it has no range.
         */
        public final BooleanValue statusEnabled;
        /**
         * Each statement defines one key inside the adventurer table that Values pushed. Every key
         * string must therefore be unique within this section, no matter which field holds it.
         */
        Adventurer(ModConfigSpec.Builder b) {
            // The lower bound is 1, so the range cannot be set to zero. The upper bound is 64.
            stealRange=integer(b,"stealRange",8,1,64,"Target range for both Steal modes.");
            // Cooldowns here allow 0 as a lower bound and go up to 86400 seconds, which is 24
            // hours.
            stealCooldown=integer(b,"stealCooldownSeconds",120,0,86400,"Adventurer Steal cooldown.");
            stealCooldownMastered=integer(b,"stealCooldownMasteredSeconds",90,0,86400,"Mastered Adventurer Steal cooldown.");
            // Durations have a lower bound of 1 second and an upper bound of 3600, one hour. Zero
            // is not allowed here, unlike the cooldowns.
            lurkDuration=integer(b,"lurkDurationSeconds",12,1,3600,"Lurk duration.");
            lurkDurationMastered=integer(b,"lurkDurationMasteredSeconds",18,1,3600,"Mastered Lurk duration.");
            lurkCooldown=integer(b,"lurkCooldownSeconds",45,0,86400,"Lurk cooldown after concealment ends.");
            lurkCooldownMastered=integer(b,"lurkCooldownMasteredSeconds",30,0,86400,"Mastered Lurk cooldown.");
            backstabRange=integer(b,"deadlyBackstabRange",12,1,128,"Adventurer dash range.");
            backstabRangeMastered=integer(b,"deadlyBackstabRangeMastered",16,1,128,"Mastered Adventurer dash range.");
            backstabCooldown=integer(b,"deadlyBackstabCooldownSeconds",9,0,86400,"Deadly Backstab cooldown.");
            backstabCooldownMastered=integer(b,"deadlyBackstabCooldownMasteredSeconds",7,0,86400,"Mastered Deadly Backstab cooldown.");
            // Delays allow 0 to 200 ticks. The default of 2 ticks is 0.1 s at 20 ticks per second.
            backstabDelayTicks=integer(b,"deadlyBackstabDelayTicks",2,0,200,"Delay between appearing behind the target and striking.");
            backstabDelayTicksMastered=integer(b,"deadlyBackstabDelayMasteredTicks",1,0,200,"Mastered strike delay.");
            // Stun durations are in ticks and capped at 12000, which is 10 minutes. The default of
            // 15 ticks is 0.75 s, and the Mastered 25 ticks is 1.25 s.
            backstabParalysisTicks=integer(b,"deadlyBackstabStunTicks",15,0,12000,"Deadly Backstab stun duration in ticks.");
            backstabParalysisTicksMastered=integer(b,"deadlyBackstabStunMasteredTicks",25,0,12000,"Mastered stun duration in ticks.");
            rearMultiplier=decimal(b,"passiveRearMultiplier",2.0,1.0,100.0,"Rear-hit damage multiplier.");
            rearMultiplierMastered=decimal(b,"passiveRearMultiplierMastered",2.5,1.0,100.0,"Mastered rear-hit multiplier.");
            // The minimum-damage floors are absolute amounts up to 1.0e9, not multipliers.
            activeFloor=decimal(b,"deadlyBackstabMinimumDamage",300.0,0.0,1.0e9,"Deadly Backstab minimum damage.");
            activeFloorMastered=decimal(b,"deadlyBackstabMinimumDamageMastered",450.0,0.0,1.0e9,"Mastered minimum damage.");
            // The range runs from 0.0 to 1000.0, so a multiplier of zero is accepted.
            activeMultiplier=decimal(b,"deadlyBackstabAttackMultiplier",5.0,0.0,1000.0,"Deadly Backstab melee multiplier.");
            activeMultiplierMastered=decimal(b,"deadlyBackstabAttackMultiplierMastered",7.0,0.0,1000.0,"Mastered melee multiplier.");
            backstabKnockback=decimal(b,"deadlyBackstabKnockback",1.0,0.0,100.0,"Deadly Backstab horizontal knockback.");
            backstabKnockbackMastered=decimal(b,"deadlyBackstabKnockbackMastered",1.4,0.0,100.0,"Mastered horizontal knockback.");
            backstabVerticalKnockback=decimal(b,"deadlyBackstabVerticalKnockback",0.15,0.0,10.0,"Deadly Backstab vertical knockback.");
            // Both dodge entries are percentages (0 to 100). They are not fractions like
            // missChance in the crusader section.
            dodgeChance=decimal(b,"adventurerDodgeChance",20.0,0.0,100.0,"Adventurer melee and projectile dodge percentage.");
            dodgeChanceMastered=decimal(b,"adventurerDodgeChanceMastered",25.0,0.0,100.0,"Mastered Adventurer dodge percentage.");
            // Amplifiers allow 0 to 254, with a default of 2 and a Mastered default of 4.
            luckAmplifier=integer(b,"adventurerLuckEffectAmplifier",2,0,254,"Luck effect amplifier granted by Adventurer.");
            luckAmplifierMastered=integer(b,"adventurerLuckEffectAmplifierMastered",4,0,254,"Mastered Luck effect amplifier.");
            // The lower bound is 20 ticks, one second. The default of 220 ticks is 11 s.
            luckRefreshTicks=integer(b,"adventurerLuckEffectRefreshTicks",220,20,12000,"Duration used when refreshing Adventurer's owned Luck effect.");
            // Both concealment amounts share the range 0 to 1.0e9. The Fortune default of 1000.0
            // is ten times the base 100.0.
            lurkConcealment=decimal(b,"lurkPresenceConcealment",100.0,0.0,1.0e9,"Native Presence Concealment granted by Adventurer Lurk.");
            fortuneLurkConcealment=decimal(b,"fortuneLurkPresenceConcealment",1000.0,0.0,1.0e9,"Native Presence Concealment granted by Fortune God Lurk.");
            // This is a fraction of current energy on a 0 to 1 scale. The default 0.02 is two
            // percent and the Mastered 0.03 is three percent.
            drainCurrent=decimal(b,"drainTouchCurrentFraction",0.02,0.0,1.0,"Current energy stolen per hit.");
            drainCurrentMastered=decimal(b,"drainTouchCurrentFractionMastered",0.03,0.0,1.0,"Mastered current energy stolen per hit.");
            fortuneOrdinaryCooldown=integer(b,"fortuneStealCooldownSeconds",75,0,86400,"Fortune God ordinary theft cooldown.");
            fortuneOrdinaryCooldownMastered=integer(b,"fortuneStealCooldownMasteredSeconds",60,0,86400,"Mastered ordinary theft cooldown.");
            fortuneUniqueCooldown=integer(b,"fortuneUniqueTheftCooldownSeconds",300,0,86400,"Unique theft cooldown.");
            fortuneUltimateCooldown=integer(b,"fortuneUltimateTheftCooldownSeconds",600,0,86400,"Ultimate theft cooldown.");
            // Although it sits among the Fortune keys, its key carries no fortune prefix.
            theftCancelCooldown=integer(b,"theftCancelledByDamageCooldownSeconds",240,0,86400,"Skill theft cooldown when its menu is interrupted.");
            fortuneLurkDuration=integer(b,"fortuneLurkDurationSeconds",20,1,3600,"Fortune God Lurk duration.");
            fortuneLurkDurationMastered=integer(b,"fortuneLurkDurationMasteredSeconds",30,1,3600,"Mastered Fortune God Lurk duration.");
            fortuneLurkCooldown=integer(b,"fortuneLurkCooldownSeconds",30,0,86400,"Fortune God Lurk cooldown after concealment ends.");
            fortuneLurkCooldownMastered=integer(b,"fortuneLurkCooldownMasteredSeconds",20,0,86400,"Mastered Fortune God Lurk cooldown.");
            // Fortune ranges allow up to 256, twice the 128 cap on the base backstab range.
            fortuneBackstabRange=integer(b,"fortuneDeadlyBackstabRange",20,1,256,"Fortune God Deadly Backstab target range.");
            fortuneBackstabRangeMastered=integer(b,"fortuneDeadlyBackstabRangeMastered",24,1,256,"Mastered Fortune God Deadly Backstab range.");
            fortuneBackstabDelayTicks=integer(b,"fortuneDeadlyBackstabDelayTicks",2,0,200,"Delay before Fortune God's strike lands.");
            fortuneBackstabDelayTicksMastered=integer(b,"fortuneDeadlyBackstabDelayMasteredTicks",1,0,200,"Mastered Fortune God strike delay.");
            fortuneBackstabParalysisTicks=integer(b,"fortuneDeadlyBackstabStunTicks",20,0,12000,"Fortune God Deadly Backstab stun duration in ticks.");
            fortuneBackstabParalysisTicksMastered=integer(b,"fortuneDeadlyBackstabStunMasteredTicks",30,0,12000,"Mastered stun duration in ticks.");
            fortuneBackstabCooldown=integer(b,"fortuneDeadlyBackstabCooldownSeconds",9,0,86400,"Fortune God Deadly Backstab cooldown.");
            fortuneBackstabCooldownMastered=integer(b,"fortuneDeadlyBackstabCooldownMasteredSeconds",7,0,86400,"Mastered Fortune God Deadly Backstab cooldown.");
            fortunePickpocketInterruptedCooldown=integer(b,"fortunePickpocketInterruptedCooldownSeconds",120,0,86400,"Cooldown when Fortune God's Pickpocket menu is interrupted.");
            // This is an integer count from 0 to 20, with a default of 1.
            fortuneFoodTransfer=integer(b,"fortuneDrainTouchFoodTransfer",1,0,20,"Hunger points transferred by Drain Touch between players.");
            // The Fortune rear multipliers share the 1.0 lower bound of the base ones but allow up
            // to 1000.0 instead of 100.0.
            fortuneRearMultiplier=decimal(b,"fortunePassiveRearMultiplier",3.0,1.0,1000.0,"Fortune God's rear-hit damage multiplier.");
            fortuneRearMultiplierMastered=decimal(b,"fortunePassiveRearMultiplierMastered",4.0,1.0,1000.0,"Mastered Fortune God rear-hit multiplier.");
            fortuneBackstabMinimumDamage=decimal(b,"fortuneDeadlyBackstabMinimumDamage",800.0,0.0,1.0e9,"Fortune God Deadly Backstab minimum damage.");
            fortuneBackstabMinimumDamageMastered=decimal(b,"fortuneDeadlyBackstabMinimumDamageMastered",1200.0,0.0,1.0e9,"Mastered minimum damage.");
            fortuneBackstabAttackMultiplier=decimal(b,"fortuneDeadlyBackstabAttackMultiplier",8.0,0.0,1000.0,"Fortune God Deadly Backstab attack-damage multiplier.");
            fortuneBackstabAttackMultiplierMastered=decimal(b,"fortuneDeadlyBackstabAttackMultiplierMastered",10.0,0.0,1000.0,"Mastered attack-damage multiplier.");
            // This is a ratio rather than a fraction, from 0 to 1000. The default is 3.0.
            fortuneBackstabExecuteEpRatio=decimal(b,"fortuneDeadlyBackstabExecuteEpRatio",3.0,0.0,1000.0,"Maximum-EP advantage required for unconditional execution.");
            fortuneBackstabKnockback=decimal(b,"fortuneDeadlyBackstabKnockback",1.5,0.0,100.0,"Fortune God Deadly Backstab horizontal knockback.");
            fortuneBackstabKnockbackMastered=decimal(b,"fortuneDeadlyBackstabKnockbackMastered",2.0,0.0,100.0,"Mastered horizontal knockback.");
            fortuneBackstabVerticalKnockback=decimal(b,"fortuneDeadlyBackstabVerticalKnockback",0.2,0.0,10.0,"Fortune God Deadly Backstab vertical knockback.");
            // Luck here is an additive amount up to 1.0e6, not a percentage, while the dodge
            // entries that follow are percentages again.
            fortuneLuck=decimal(b,"fortunePassiveLuck",7.0,0.0,1.0e6,"Additive vanilla Luck granted by Fortune God.");
            fortuneLuckMastered=decimal(b,"fortunePassiveLuckMastered",10.0,0.0,1.0e6,"Mastered additive Luck.");
            fortuneDodge=decimal(b,"fortunePassiveDodgeChance",30.0,0.0,100.0,"Fortune God melee and projectile dodge percentage.");
            fortuneDodgeMastered=decimal(b,"fortunePassiveDodgeChanceMastered",35.0,0.0,100.0,"Mastered dodge percentage.");
            uniqueEpRatio=decimal(b,"uniqueTheftRequiredEpRatio",2.0,0.0,100.0,"Required wielder-to-target maximum EP ratio.");
            ultimateEpRatio=decimal(b,"ultimateTheftRequiredEpRatio",3.0,0.0,100.0,"Required Ultimate theft EP ratio.");
            // The cap is 0.1. The default 0.0005 is one twentieth of a percent, and the Mastered
            // 0.00075 is half as much again.
            maxDrain=decimal(b,"permanentMaximumEnergyDrainFraction",0.0005,0.0,0.1,"Permanent maximum Magicule/Aura stolen per hit.");
            maxDrainMastered=decimal(b,"permanentMaximumEnergyDrainFractionMastered",0.00075,0.0,0.1,"Mastered permanent drain.");
            // This loss fraction is capped at 0.95, so it can never reach 1.0.
            maximumVictimLoss=decimal(b,"maximumVictimLossFraction",0.15,0.0,0.95,"Maximum baseline resources one Fortune God may steal from one victim.");
            maximumVictimLossMastered=decimal(b,"maximumVictimLossFractionMastered",0.20,0.0,0.95,"Mastered victim loss limit.");
            // The lower bound is 0.01, so this retention fraction can never be set to zero.
            victimRetention=decimal(b,"minimumVictimBaselineRetention",0.50,0.01,1.0,"Minimum recorded baseline retained by a victim.");
            statusEpPerPoint=decimal(b,"statusMaximumEpPerPoint",25000.0,1.0,1.0e12,"Maximum EP represented by one uncapped Status point.");
            // The defaults of 25000.0 match statusEpPerPoint. Both of these entries allow zero,
            // while statusEpPerPoint cannot go below 1.0.
            magiculesPerStatusPoint=decimal(b,"magiculesPerStatusPoint",25000.0,0.0,1.0e12,"Permanent maximum Magicules purchased by one Status point. Its generated EP cannot create more Status points.");
            auraPerStatusPoint=decimal(b,"auraPerStatusPoint",25000.0,0.0,1.0e12,"Permanent maximum Aura purchased by one Status point. Its generated EP cannot create more Status points.");
            strengthAttackPerPoint=decimal(b,"strengthAttackDamagePerPoint",1.0,0.0,1.0e6,"Additive attack damage per Strength point.");
            strengthAuraRegenPerPoint=decimal(b,"strengthAuraRegenPerPoint",0.01,0.0,100.0,"Aura regeneration multiplier per Strength point.");
            strengthAuraDamagePerPoint=decimal(b,"strengthAuraDamagePerPoint",0.0075,0.0,100.0,"Battlewill/Aura damage multiplier per Strength point.");
            // At the defaults, 360 points times 0.0025 equals the 0.90 cap on the next line. Each
            // range is checked on its own, so nothing keeps the cap at or above any product of the
            // per-point rate.
            durabilityReductionPerPoint=decimal(b,"durabilityDamageReductionPerPoint",0.0025,0.0,1.0,"Damage reduction per Durability point.");
            durabilityReductionCap=decimal(b,"durabilityDamageReductionCap",0.90,0.0,1.0,"Maximum Status damage reduction.");
            // The interval has a lower bound of 1, so it can never be zero. The default is one
            // milestone every 20 points.
            durabilityArmorMilestone=integer(b,"durabilityArmorMilestoneInterval",20,1,1_000_000,"Durability points per armor milestone.");
            durabilityArmorPerMilestone=decimal(b,"durabilityArmorPerMilestone",25.0,0.0,1.0e9,"Armor granted at each Durability milestone.");
            speedMovementPerPoint=decimal(b,"speedMovementPerPoint",0.001,0.0,100.0,"Additive movement speed per Speed point.");
            speedAttackPerPoint=decimal(b,"speedAttackSpeedPerPoint",0.005,0.0,100.0,"Attack-speed multiplier per Speed point.");
            // At the defaults, 20 points per milestone and 5.0 per milestone make 400 points (20
            // milestones) equal to the 100.0 cap.
            speedDodgeNegateMilestone=integer(b,"speedDodgeNegateMilestoneInterval",20,1,1_000_000,"Speed points per dodge-negation milestone.");
            speedDodgeNegatePerMilestone=decimal(b,"speedDodgeNegatePerMilestone",5.0,0.0,100.0,"Native dodge-negation percentage gained per milestone.");
            speedDodgeNegateCap=decimal(b,"speedDodgeNegateCap",100.0,0.0,100.0,"Maximum native dodge-negation percentage from Status.");
            luckAttributePerPoint=decimal(b,"luckAttributePerPoint",1.0,0.0,1.0e6,"Vanilla Luck attribute per Luck point.");
            // At the defaults, 0.25 per point meets the 75.0 cap at 300 points. Both values are
            // percentages.
            luckDodgePerPoint=decimal(b,"luckDodgePerPoint",0.25,0.0,100.0,"Melee and projectile dodge percentage per Luck point.");
            luckDodgeCap=decimal(b,"luckDodgeCap",75.0,0.0,100.0,"Maximum dodge percentage supplied by Status Luck.");
            intelligenceRegenPerPoint=decimal(b,"intelligenceMagiculeRegenPerPoint",0.01,0.0,100.0,"Magicule regeneration multiplier per Intelligence point.");
            intelligenceMagicDamagePerPoint=decimal(b,"intelligenceMagicDamagePerPoint",0.0075,0.0,100.0,"Magic damage multiplier per Intelligence point.");
            // The lower bound is 1. The default is 5 points per step, so 25 points correspond to
            // five steps.
            intelligenceLearningMilestone=integer(b,"intelligencePointsPerLearningSpeed",5,1,1_000_000,"Intelligence points required for each +1 native Tensura learning speed.");
            vitalityHealthPerPoint=decimal(b,"vitalityHealthPerPoint",1.0,0.0,1.0e9,"Maximum health per Vitality point.");
            // The soul-health milestone interval is an IntValue with a lower bound of 1. The
            // amount granted per milestone is a separate DoubleValue.
            vitalitySoulHealthMilestone=integer(b,"vitalityPointsPerSoulHealth",5,1,1_000_000,"Vitality points required for each spiritual-health increase.");
            vitalitySoulHealthPerMilestone=decimal(b,"vitalitySoulHealthPerMilestone",1.0,0.0,1.0e9,"Maximum spiritual health granted at each Vitality milestone.");
            // At the defaults, 100 points times 0.005 equals the 0.50 cap on the next line. Both
            // are fractions from 0 to 1.
            vitalityRegenerationEfficiencyPerPoint=decimal(b,"vitalityRegenerationEfficiencyPerPoint",0.005,0.0,1.0,"Fraction of continuous regeneration upkeep refunded per Vitality point.");
            vitalityRegenerationEfficiencyCap=decimal(b,"vitalityRegenerationEfficiencyCap",0.50,0.0,1.0,"Maximum continuous regeneration upkeep reduction supplied by Vitality.");
            // Defined as a long with a lower bound of 1 and no practical upper bound. The
            // acquisition cost beside it is a double with a lower bound of 1.0.
            intelligenceMagicTierRequiredEp=longValue(b,"intelligenceMagicRequiredEpPerRewardTier",250_000L,1L,Long.MAX_VALUE,"Maximum spell EP requirement unlocked per Intelligence reward choice. The player must also personally meet that requirement.");
            intelligenceMagicTierAcquireCost=decimal(b,"intelligenceMagicAcquireCostPerRewardTier",50_000.0,1.0,1.0e12,"Maximum native acquisition cost unlocked per Intelligence reward choice.");
            // The interval has a lower bound of 1. The default is 10 points per level.
            statusStrengthPointsPerLevel=integer(b,"statusStrengthPointsPerStrengthenLevel",10,1,1_000_000,"Strength Status points required for each Strengthen effect level.");
            // Like adventurerLuckEffectRefreshTicks, the lower bound is 20 ticks and the default
            // is 220 ticks (11 s).
            statusStrengthRefreshTicks=integer(b,"statusStrengthEffectRefreshTicks",220,20,12000,"Duration used when refreshing Fortune God's owned Strengthen effect.");
            statusEnabled=bool(b,"enableStatusMenu",true,"Enable Fortune God's uncapped Status system.");
        }
    }

    /**
     * Holds every key in the archPriest section: Faith capacity and regeneration, Purification,
     * Resurrection, Sacred Exorcism, and the goddess multipliers. Field names drop parts of their
     * keys. For example, goddessFaithMaximum is stored as waterGoddessFaithMaximum and
     * archPriestFaithPerSubordinate as archPriestFaithPerSubordinateSecond.
     */
    public static final class Priest {
        public final DoubleValue archPriestFaithMaximum, goddessFaithMaximum, archPriestFaithPerSubordinate, archPriestFaithPerSubordinateMastered;
        public final DoubleValue goddessFaithPerSubordinate, goddessFaithPerSubordinateMastered;
        public final DoubleValue purificationFaithCost, exorcismFaithCost;
        public final IntValue faithFullContributionSubordinates, faithReducedContributionSubordinates;
        public final DoubleValue faithReducedContributionMultiplier;
        public final IntValue purificationRange, purificationCooldown, purificationCooldownMastered;
        public final IntValue goddessPurificationCooldown, goddessPurificationCooldownMastered;
        public final IntValue purificationCastTicks, purificationCastTicksMastered;
        public final IntValue goddessPurificationCastTicks, goddessPurificationCastTicksMastered;
        public final IntValue resurrectionWindow, resurrectionWindowMastered, goddessWindow, goddessWindowMastered;
        /**
         * soulRecordLimit is a count of records and soulSnapshotByteLimit is a size in bytes. They
         * have separate ranges, and nothing here relates one to the other.
         */
        public final IntValue soulRecordLimit, soulSnapshotByteLimit;
        public final DoubleValue purificationDamage;
        public final DoubleValue purificationUndeadDamage, goddessPurificationDamageMultiplier, goddessPurificationDamageMultiplierMastered;
        public final DoubleValue purificationOrdinaryBypass, purificationHolyTargetBypass;
        public final IntValue goddessPurificationCooldownReduction;
        public final IntValue resurrectionCooldown, resurrectionCooldownMastered, goddessResurrectionCooldown, goddessResurrectionCooldownMastered;
        public final DoubleValue resurrectionCost, goddessResurrectionCost;
        public final DoubleValue waterDamageMultiplier, holyDamageMultiplier, archPriestHealingMultiplier, waterGoddessHealingMultiplier;
        public final DoubleValue goddessElementalBypass;
        public final IntValue exorcismRange, exorcismCooldown, exorcismCooldownMastered;
        public final DoubleValue exorcismDamage, exorcismUndeadMultiplier, exorcismMasteryMultiplier;
        /**
         * Defines all keys inside the archPriest table that Values pushed. The order of these
         * statements is independent of the order the fields are declared in.
         */
        Priest(ModConfigSpec.Builder b) {
            // Both Faith maximums have a lower bound of 1.0, so Faith capacity can never be zero.
            archPriestFaithMaximum=decimal(b,"archPriestFaithMaximum",100.0,1.0,1.0e6,"Arch Priest Faith capacity.");
            goddessFaithMaximum=decimal(b,"waterGoddessFaithMaximum",200.0,1.0,1.0e6,"Water Goddess Faith capacity.");
            // Both subordinate counts allow 0. The multiplier defined two lines below is a
            // fraction from 0 to 1, with a default of 0.25.
            faithFullContributionSubordinates=integer(b,"faithFullContributionSubordinates",10,0,100000,"Subordinates contributing at full regeneration strength.");
            faithReducedContributionSubordinates=integer(b,"faithReducedContributionSubordinates",30,0,100000,"Additional subordinates contributing at reduced strength.");
            faithReducedContributionMultiplier=decimal(b,"faithReducedContributionMultiplier",0.25,0.0,1.0,"Regeneration contribution of subordinates after the full-strength group.");
            // This is a per-second rate. The key carries the Second suffix, but the field name
            // does not.
            archPriestFaithPerSubordinate=decimal(b,"archPriestFaithPerSubordinateSecond",0.25,0.0,1.0e6,"Faith per second for each effective Arch Priest subordinate.");
            archPriestFaithPerSubordinateMastered=decimal(b,"archPriestFaithPerSubordinateSecondMastered",0.35,0.0,1.0e6,"Mastered Arch Priest Faith per second for each effective subordinate.");
            goddessFaithPerSubordinate=decimal(b,"waterGoddessFaithPerSubordinateSecond",0.50,0.0,1.0e6,"Faith per second for each effective Water Goddess subordinate.");
            goddessFaithPerSubordinateMastered=decimal(b,"waterGoddessFaithPerSubordinateSecondMastered",0.70,0.0,1.0e6,"Mastered Water Goddess Faith per second for each effective subordinate.");
            // Faith costs allow 0.0, which makes a cast free. The default Exorcism cost of 35.0 is
            // above the default Purification cost of 20.0.
            purificationFaithCost=decimal(b,"purificationFaithCost",20.0,0.0,1.0e6,"Faith spent by a valid Purification.");
            exorcismFaithCost=decimal(b,"sacredExorcismFaithCost",35.0,0.0,1.0e6,"Faith spent by a valid Sacred Exorcism.");
            // The lower bound is 1 and the upper bound is 128. Sacred Exorcism further down allows
            // up to 256.
            purificationRange=integer(b,"purificationRange",20,1,128,"Purification target range.");
            purificationCooldown=integer(b,"purificationCooldownSeconds",20,0,86400,"Purification cooldown.");
            purificationCooldownMastered=integer(b,"purificationCooldownMasteredSeconds",18,0,86400,"Mastered Purification cooldown.");
            goddessPurificationCooldown=integer(b,"goddessPurificationCooldownSeconds",18,0,86400,"Water Goddess Purification cooldown.");
            goddessPurificationCooldownMastered=integer(b,"goddessPurificationCooldownMasteredSeconds",15,0,86400,"Mastered Water Goddess Purification cooldown.");
            // Cast times have a lower bound of 1 tick and an upper bound of 1200 ticks, which is
            // 60 seconds at 20 ticks per second.
            purificationCastTicks=integer(b,"purificationCastTicks",50,1,1200,"Purification's 2.5-second minimum holy chant in ticks.");
            purificationCastTicksMastered=integer(b,"purificationCastTicksMastered",40,1,1200,"Mastered Purification's 2-second chant in ticks.");
            goddessPurificationCastTicks=integer(b,"goddessPurificationCastTicks",25,1,1200,"Water Goddess Purification's 1.25-second chant in ticks.");
            goddessPurificationCastTicksMastered=integer(b,"goddessPurificationCastTicksMastered",15,1,1200,"Mastered Water Goddess's 0.75-second chant in ticks.");
            purificationDamage=decimal(b,"purificationDamage",300.0,0.0,1.0e9,"Holy damage dealt to ordinary targets.");
            // This is an absolute floor up to 1.0e9, while the two goddess entries after it are
            // multipliers capped at 1000.0.
            purificationUndeadDamage=decimal(b,"purificationMinimumUndeadDamage",1000.0,0.0,1.0e9,"Minimum holy damage dealt to undead.");
            goddessPurificationDamageMultiplier=decimal(b,"goddessPurificationDamageMultiplier",5.0,0.0,1000.0,"Water Goddess Purification damage multiplier.");
            goddessPurificationDamageMultiplierMastered=decimal(b,"goddessPurificationDamageMultiplierMastered",8.0,0.0,1000.0,"Mastered Water Goddess Purification damage multiplier.");
            // Both bypass values are fractions from 0 to 1. The default for holy-vulnerable
            // targets is the full 1.0, while ordinary targets default to 0.50.
            purificationOrdinaryBypass=decimal(b,"purificationOrdinaryBarrierResistanceBypass",0.50,0.0,1.0,"Purification barrier and resistance bypass against ordinary targets.");
            purificationHolyTargetBypass=decimal(b,"purificationHolyTargetBarrierResistanceBypass",1.0,0.0,1.0,"Purification bypass against undead, daemons, and other holy-vulnerable targets.");
            // This is a plain count of seconds with a range of 0 to 86400. Its default of 2 is
            // smaller than every goddess Purification cooldown default.
            goddessPurificationCooldownReduction=integer(b,"goddessPurificationCooldownReductionSeconds",2,0,86400,"Seconds removed from Water Goddess Purification's inherited cooldown.");
            // Soul windows have a lower bound of 1 second and an upper bound of 3600.
            resurrectionWindow=integer(b,"resurrectionWindowSeconds",15,1,3600,"Arch Priest soul window.");
            resurrectionWindowMastered=integer(b,"resurrectionWindowMasteredSeconds",30,1,3600,"Mastered Arch Priest soul window.");
            goddessWindow=integer(b,"goddessResurrectionWindowSeconds",60,1,3600,"Water Goddess soul window.");
            goddessWindowMastered=integer(b,"goddessResurrectionWindowMasteredSeconds",90,1,3600,"Mastered Water Goddess soul window.");
            resurrectionCooldown=integer(b,"resurrectionCooldownSeconds",120,0,86400,"Arch Priest Resurrection cooldown.");
            resurrectionCooldownMastered=integer(b,"resurrectionCooldownMasteredSeconds",90,0,86400,"Mastered Arch Priest Resurrection cooldown.");
            goddessResurrectionCooldown=integer(b,"goddessResurrectionCooldownSeconds",90,0,86400,"Water Goddess Resurrection cooldown.");
            goddessResurrectionCooldownMastered=integer(b,"goddessResurrectionCooldownMasteredSeconds",60,0,86400,"Mastered Water Goddess Resurrection cooldown.");
            // The range is 0 to 65536. The lower bound of 0 is the setting that turns recording
            // off.
            soulRecordLimit=integer(b,"soulRecordLimit",2048,0,65536,"Maximum simultaneous resurrection snapshots retained by the server. Zero disables soul recording.");
            // The range is 1024 to 16777216 bytes. The default of 262144 bytes is 256 KiB.
            soulSnapshotByteLimit=integer(b,"soulSnapshotByteLimit",262144,1024,16777216,"Maximum serialized NBT bytes retained for one non-player soul snapshot.");
            // Although named as fractions, both costs allow up to 10.0, so a cost above the former
            // EP itself is within range.
            resurrectionCost=decimal(b,"resurrectionFormerEpCostFraction",0.5,0.0,10.0,"Arch Priest resurrection cost.");
            goddessResurrectionCost=decimal(b,"goddessResurrectionFormerEpCostFraction",0.25,0.0,10.0,"Water Goddess resurrection cost.");
            // The goddess damage and healing multipliers are capped at 1000.0 and allow 0.0.
            waterDamageMultiplier=decimal(b,"goddessWaterDamageMultiplier",20.0,0.0,1000.0,"Water Goddess water damage multiplier.");
            holyDamageMultiplier=decimal(b,"goddessHolyDamageMultiplier",6.0,0.0,1000.0,"Water Goddess holy Magic damage multiplier.");
            archPriestHealingMultiplier=decimal(b,"archPriestHealingMultiplier",2.0,0.0,1000.0,"Healing multiplier while Arch Priest is possessed.");
            waterGoddessHealingMultiplier=decimal(b,"waterGoddessHealingMultiplier",6.0,0.0,1000.0,"Healing multiplier while Water Goddess is possessed.");
            goddessElementalBypass=decimal(b,"goddessWaterAndHolyBarrierResistanceBypass",1.0,0.0,1.0,"Native barrier and resistance bypass for Water Goddess Water and Holy Magic.");
            // The range runs from 1 to 256. The default of 40 is twice purificationRange's default
            // of 20.
            exorcismRange=integer(b,"sacredExorcismRange",40,1,256,"Sacred Exorcism target range.");
            exorcismCooldown=integer(b,"sacredExorcismCooldownSeconds",18,0,86400,"Sacred Exorcism cooldown.");
            exorcismCooldownMastered=integer(b,"sacredExorcismCooldownMasteredSeconds",15,0,86400,"Mastered Sacred Exorcism cooldown.");
            exorcismDamage=decimal(b,"sacredExorcismDamage",12000.0,0.0,1.0e9,"Base Sacred Exorcism holy damage.");
            // The undead multiplier has a lower bound of 1.0, so it cannot reduce damage. The
            // mastery multiplier below it has a lower bound of 0.0.
            exorcismUndeadMultiplier=decimal(b,"sacredExorcismUndeadMultiplier",4.0,1.0,1000.0,"Undead and daemon damage multiplier.");
            exorcismMasteryMultiplier=decimal(b,"sacredExorcismMasteryMultiplier",1.75,0.0,1000.0,"Mastered Sacred Exorcism damage multiplier.");
        }
    }

    /**
     * Holds every key in the wizard section: chant times, cooldowns, damage and radius scaling
     * with caps, Magicule costs, falloff, bypass, regeneration and terrain limits. Many fields use
     * unique, ultimate, focused or concentrated where their keys say explosion, ultimateExplosion,
     * focusedExplosion or concentratedExplosion.
     */
    public static final class Wizard {
        public final IntValue castTicks, castTicksMastered, ultimateCastTicks, ultimateCastTicksMastered;
        public final IntValue cooldown, cooldownMastered, ultimateCooldown, ultimateCooldownMastered;
        public final IntValue focusedCooldown, focusedCooldownMastered, overdriveCooldown, overdriveCooldownMastered, overdriveCompressionTicks;
        public final IntValue aftermathAmplifier, ultimateAftermathAmplifier, terrainBudget;
        public final IntValue ultimateTerrainBudget, terrainChangesPerTick, terrainChecksPerTick, vfxDensity;
        public final DoubleValue uniqueBaseDamage, uniqueSqrtScale, uniqueDamageCap, uniqueDamageCapMastered, uniqueRadiusCap, uniqueRadiusCapMastered;
        public final DoubleValue ultimateBaseDamage, ultimateSqrtScale, ultimateDamageCap, ultimateDamageCapMastered, ultimateRadiusCap, ultimateRadiusCapMastered;
        public final IntValue aftermathSeconds, aftermathMasteredSeconds, ultimateAftermathSeconds, ultimateAftermathMasteredSeconds;
        public final DoubleValue concentratedDamageMultiplier, concentratedDamageMultiplierMastered, concentratedRadius, concentratedRadiusMastered;
        public final DoubleValue overdriveMaximumDamageMultiplier, overdriveMaximumRadiusMultiplier, explosionMagiculeFraction, focusedMagiculeFraction;
        public final DoubleValue overdriveMinimumMagiculeFraction, overdriveMaximumMagiculeFraction, explosionMinimumMagicules, focusedMinimumMagicules, overdriveMinimumMagicules;
        public final DoubleValue uniqueBaseRadius, ultimateBaseRadius, radiusMagiculeSqrtDivisor, ordinaryMinimumFalloff, concentratedMinimumFalloff;
        public final DoubleValue ultimateExecutionTargetEpFraction, uniqueBarrierBypass, ultimateBarrierBypass;
        public final DoubleValue uniqueRegeneration, uniqueRegenerationMastered, ultimateRegeneration, ultimateRegenerationMastered;
        public final IntValue targetingRange;
        /**
         * Defines all keys inside the wizard table that Values pushed.
         */
        Wizard(ModConfigSpec.Builder b) {
            // Chant times have a lower bound of 1 tick and an upper bound of 72000 ticks, which is
            // one hour at 20 ticks per second. The default of 60 ticks is 3 s.
            castTicks=integer(b,"explosionCastTicks",60,1,72000,"Explosion minimum chant in ticks.");
            castTicksMastered=integer(b,"explosionCastTicksMastered",50,1,72000,"Mastered Explosion minimum chant in ticks.");
            ultimateCastTicks=integer(b,"ultimateExplosionCastTicks",50,1,72000,"Explosion Goddess chant in ticks.");
            ultimateCastTicksMastered=integer(b,"ultimateExplosionCastTicksMastered",40,1,72000,"Mastered Explosion Goddess chant in ticks.");
            cooldown=integer(b,"explosionCooldownSeconds",180,0,86400,"Explosion cooldown.");
            cooldownMastered=integer(b,"explosionCooldownMasteredSeconds",150,0,86400,"Mastered Explosion cooldown.");
            ultimateCooldown=integer(b,"ultimateExplosionCooldownSeconds",120,0,86400,"Explosion Goddess cooldown.");
            ultimateCooldownMastered=integer(b,"ultimateExplosionCooldownMasteredSeconds",90,0,86400,"Mastered Explosion Goddess cooldown.");
            focusedCooldown=integer(b,"focusedExplosionCooldownSeconds",120,0,86400,"Focused Explosion cooldown.");
            focusedCooldownMastered=integer(b,"focusedExplosionCooldownMasteredSeconds",90,0,86400,"Mastered Focused Explosion cooldown.");
            overdriveCooldown=integer(b,"crimsonOverdriveCooldownSeconds",300,0,86400,"Crimson Overdrive cooldown.");
            overdriveCooldownMastered=integer(b,"crimsonOverdriveCooldownMasteredSeconds",240,0,86400,"Mastered Crimson Overdrive cooldown.");
            // The lower bound is 1 tick and the upper bound is 1200 ticks. The default of 120
            // ticks is 6 s.
            overdriveCompressionTicks=integer(b,"crimsonOverdriveMaximumCompressionTicks",120,1,1200,"Post-chant compression time in ticks.");
            // Aftermath durations allow 0 seconds, with an upper bound of 3600.
            aftermathSeconds=integer(b,"explosionAftermathSeconds",30,0,3600,"Unique aftermath duration.");
            aftermathMasteredSeconds=integer(b,"explosionAftermathMasteredSeconds",25,0,3600,"Mastered Unique aftermath.");
            // The Unique amplifier defaults to 1 and the Ultimate amplifier defaults to 0, so the
            // Ultimate default is the weaker level.
            aftermathAmplifier=integer(b,"explosionAftermathEffectAmplifier",1,0,254,"Paralysis and Fragility amplifier after Unique Explosion.");
            ultimateAftermathAmplifier=integer(b,"ultimateExplosionAftermathEffectAmplifier",0,0,254,"Paralysis and Fragility amplifier after Ultimate Explosion.");
            ultimateAftermathSeconds=integer(b,"ultimateExplosionAftermathSeconds",15,0,3600,"Explosion Goddess aftermath duration.");
            ultimateAftermathMasteredSeconds=integer(b,"ultimateExplosionAftermathMasteredSeconds",10,0,3600,"Mastered Explosion Goddess aftermath duration.");
            // Base damage, square-root scale and damage cap each have independent ranges. Nothing
            // here keeps base damage below its cap.
            uniqueBaseDamage=decimal(b,"uniqueBaseDamage",1200.0,0.0,1.0e9,"Unique Explosion base damage.");
            uniqueSqrtScale=decimal(b,"uniqueSqrtMagiculeScale",6.0,0.0,1.0e6,"Unique square-root resource scaling.");
            uniqueDamageCap=decimal(b,"uniqueDamageCap",15_000.0,0.0,1.0e9,"Unique damage cap.");
            uniqueDamageCapMastered=decimal(b,"uniqueDamageCapMastered",20_000.0,0.0,1.0e9,"Mastered Unique damage cap.");
            // The Unique radius caps allow up to 256.0, and the Ultimate radius caps two entries
            // below allow up to 512.0. Every radius cap has a lower bound of 1.0.
            uniqueRadiusCap=decimal(b,"uniqueRadiusCap",36.0,1.0,256.0,"Unique terrain/damage radius cap.");
            uniqueRadiusCapMastered=decimal(b,"uniqueRadiusCapMastered",42.0,1.0,256.0,"Mastered Unique radius cap.");
            ultimateBaseDamage=decimal(b,"ultimateBaseDamage",6500.0,0.0,1.0e9,"Explosion Goddess base damage.");
            ultimateSqrtScale=decimal(b,"ultimateSqrtMagiculeScale",22.0,0.0,1.0e6,"Explosion Goddess square-root resource scaling.");
            ultimateDamageCap=decimal(b,"ultimateDamageCap",100_000.0,0.0,1.0e9,"Explosion Goddess damage cap.");
            ultimateDamageCapMastered=decimal(b,"ultimateDamageCapMastered",140_000.0,0.0,1.0e9,"Mastered Explosion Goddess damage cap.");
            ultimateRadiusCap=decimal(b,"ultimateRadiusCap",64.0,1.0,512.0,"Ultimate radius cap.");
            ultimateRadiusCapMastered=decimal(b,"ultimateRadiusCapMastered",80.0,1.0,512.0,"Mastered Ultimate radius cap.");
            concentratedDamageMultiplier=decimal(b,"concentratedExplosionDamageMultiplier",2.0,0.0,1000.0,"Focused Explosion damage multiplier.");
            concentratedDamageMultiplierMastered=decimal(b,"concentratedExplosionDamageMultiplierMastered",2.5,0.0,1000.0,"Mastered Focused Explosion damage multiplier.");
            concentratedRadius=decimal(b,"concentratedExplosionRadius",10.0,1.0,512.0,"Concentrated Explosion radius.");
            concentratedRadiusMastered=decimal(b,"concentratedExplosionRadiusMastered",14.0,1.0,512.0,"Mastered concentrated radius.");
            // Both Overdrive maximums have a lower bound of 1.0. The radius multiplier is capped
            // at 100.0, while the damage multiplier is capped at 1000.0.
            overdriveMaximumDamageMultiplier=decimal(b,"crimsonOverdriveMaximumDamageMultiplier",5.0,1.0,1000.0,"Maximum Crimson Overdrive damage multiplier.");
            overdriveMaximumRadiusMultiplier=decimal(b,"crimsonOverdriveMaximumRadiusMultiplier",5.0,1.0,100.0,"Fully charged Crimson Overdrive radius relative to regular Explosion.");
            // These four costs are fractions of current Magicules from 0 to 1. The Overdrive pair
            // defaults to a span from 0.5 up to the full 1.0.
            explosionMagiculeFraction=decimal(b,"explosionMagiculeCostFraction",0.5,0.0,1.0,"Current Magicules spent by Explosion.");
            focusedMagiculeFraction=decimal(b,"focusedExplosionMagiculeCostFraction",0.25,0.0,1.0,"Current Magicules spent by Focused Explosion.");
            overdriveMinimumMagiculeFraction=decimal(b,"crimsonOverdriveMinimumMagiculeCostFraction",0.5,0.0,1.0,"Current Magicules spent at minimum Crimson Overdrive charge.");
            overdriveMaximumMagiculeFraction=decimal(b,"crimsonOverdriveMaximumMagiculeCostFraction",1.0,0.0,1.0,"Current Magicules spent at maximum Crimson Overdrive charge.");
            // These are absolute Magicule thresholds up to 1.0e12. The Overdrive default of 250000
            // is five times Explosion's default.
            explosionMinimumMagicules=decimal(b,"explosionMinimumCurrentMagicules",50_000.0,0.0,1.0e12,"Minimum current Magicules required to begin and release Explosion.");
            focusedMinimumMagicules=decimal(b,"focusedExplosionMinimumCurrentMagicules",25_000.0,0.0,1.0e12,"Minimum current Magicules required to begin and release Focused Explosion.");
            overdriveMinimumMagicules=decimal(b,"crimsonOverdriveMinimumCurrentMagicules",250_000.0,0.0,1.0e12,"Minimum current Magicules required to begin and release Crimson Overdrive.");
            uniqueBaseRadius=decimal(b,"uniqueExplosionBaseRadius",14.0,1.0,512.0,"Unique Explosion radius before Magicule scaling.");
            ultimateBaseRadius=decimal(b,"ultimateExplosionBaseRadius",20.0,1.0,512.0,"Ultimate Explosion radius before Magicule scaling.");
            // The lower bound is 0.001 rather than 0.0, so this entry can never hold zero.
            radiusMagiculeSqrtDivisor=decimal(b,"explosionRadiusMagiculeSqrtDivisor",35.0,0.001,1.0e9,"Divisor applied to square-root Magicule radius scaling.");
            // Both falloff floors are fractions from 0 to 1. The concentrated default of 0.60
            // keeps more damage at the edge than the ordinary default of 0.25.
            ordinaryMinimumFalloff=decimal(b,"explosionMinimumDamageFalloff",0.25,0.0,1.0,"Minimum edge damage fraction for ordinary Explosion.");
            concentratedMinimumFalloff=decimal(b,"concentratedExplosionMinimumDamageFalloff",0.60,0.0,1.0,"Minimum edge damage fraction for Concentrated Explosion.");
            // The upper bound is 1000.0 even though the default is the fraction 0.25, so values
            // above 1.0 pass the range check.
            ultimateExecutionTargetEpFraction=decimal(b,"ultimateExplosionExecutionTargetEpFraction",0.25,0.0,1000.0,"Targets below this fraction of the caster's maximum EP are executed by the Ultimate.");
            uniqueBarrierBypass=decimal(b,"uniqueExplosionBarrierAndResistanceBypass",0.4,0.0,1.0,"Unique Explosion native barrier and resistance bypass.");
            ultimateBarrierBypass=decimal(b,"ultimateExplosionBarrierAndResistanceBypass",1.0,0.0,1.0,"Ultimate Explosion native barrier and resistance bypass.");
            // The regeneration bonuses are additive multipliers from 0 to 1000. The Ultimate
            // defaults of 5.0 and 7.5 are more than three times the Unique ones.
            uniqueRegeneration=decimal(b,"wizardMagiculeRegenerationBonus",1.5,0.0,1000.0,"Additive Magicule regeneration multiplier granted by Wizard.");
            uniqueRegenerationMastered=decimal(b,"wizardMagiculeRegenerationBonusMastered",2.0,0.0,1000.0,"Mastered Wizard Magicule regeneration bonus.");
            ultimateRegeneration=decimal(b,"explosionGoddessMagiculeRegenerationBonus",5.0,0.0,1000.0,"Additive Magicule regeneration multiplier granted by Explosion Goddess.");
            ultimateRegenerationMastered=decimal(b,"explosionGoddessMagiculeRegenerationBonusMastered",7.5,0.0,1000.0,"Mastered Explosion Goddess Magicule regeneration bonus.");
            // The lower bound is 1 block and the upper bound is 1024. The default is 128.
            targetingRange=integer(b,"explosionTargetingRange",128,1,1024,"Maximum raycast range used to place Explosion.");
            // Both budgets allow 0. At the defaults, 8192 blocks at 512 changes per tick take at
            // least 16 ticks, and 32768 blocks take at least 64 ticks.
            terrainBudget=integer(b,"explosionTerrainBlockBudget",8192,0,262144,"Maximum blocks changed by Unique Explosion.");
            ultimateTerrainBudget=integer(b,"ultimateExplosionTerrainBlockBudget",32768,0,1_048_576,"Maximum blocks changed by Ultimate Explosion.");
            terrainChangesPerTick=integer(b,"explosionTerrainChangesPerTick",512,1,65536,"Maximum successful Explosion terrain changes processed in one server tick.");
            // The per-tick limits have a lower bound of 1, so neither can stall at zero. The
            // checks default to 4096, eight times the 512 changes.
            terrainChecksPerTick=integer(b,"explosionTerrainChecksPerTick",4096,1,262144,"Maximum candidate terrain positions checked by one Explosion in one server tick.");
            // This is a percentage from 10 to 200, with a default of 100.
            vfxDensity=integer(b,"explosionVfxDensityPercent",100,10,200,"Explosion visual density percentage.");
        }
    }

    /**
     * Holds every key in the crusader section: passive defence, Decoy, Defensive Stance, Punishing
     * Guard, Self and Party Defense, Magic Shield, Fortress of Devotion, and the Fortress Goddess
     * bonuses. Short field names stand for longer keys. For example, health is stored as
     * maximumHealthMultiplier and negation as damageNegation.
     */
    public static final class Crusader {
        public final DoubleValue health, healthMastered, negation, negationMastered, armor, armorMastered;
        public final DoubleValue missChance, missChanceMastered;
        public final IntValue decoyRadius, decoyRadiusMastered, decoyDuration, decoyDurationMastered, decoyCooldown, decoyCooldownMastered;
        public final DoubleValue stanceNegation, stanceNegationMastered, stanceSpeedPenalty, stanceAttackSpeedPenalty;
        public final IntValue guardWindow, guardWindowMastered, guardCooldown, guardCooldownMastered;
        public final DoubleValue guardReduction, guardReductionMastered, guardCounterDamage, guardCounterDamageMastered;
        public final IntValue guardSlownessTicks, guardSlownessTicksMastered, guardSlownessAmplifier;
        public final IntValue guardWeaknessTicks, guardWeaknessTicksMastered, guardWeaknessAmplifier, guardWeaknessAmplifierMastered;
        public final DoubleValue guardKnockback, guardKnockbackMastered, guardVerticalKnockback;
        public final IntValue selfDefenseDuration, selfDefenseCooldown, partyDefenseDuration, partyDefenseCooldown;
        public final DoubleValue selfDefenseBarrier, magicShieldCapacity;
        public final DoubleValue partyDefenseRadius, partyDefenseRadiusMastered;
        public final IntValue partyDefenseEffectTicks, partyDefenseAmplifier, partyDefenseAmplifierMastered;
        public final IntValue magicShieldDuration, magicShieldCooldown, magicShieldCooldownMastered;
        public final IntValue fortressRadius, fortressRadiusMastered, fortressDuration, fortressDurationMastered, fortressCooldown, fortressCooldownMastered;
        public final DoubleValue fortressMagiculeDrain, fortressMagiculeDrainMastered;
        public final DoubleValue ultimateMitigation, ultimateMitigationMastered, selfDefenseMitigation, ultimateHealthBonus, ultimateHealthBonusMastered;
        public final DoubleValue ultimateSoulHealthBonus, ultimateSoulHealthBonusMastered, ultimateEpArmorCap, ultimateEpArmorCapMastered, ultimateEpPerArmorPoint;
        /**
         * Defines all keys inside the crusader table that Values pushed.
         */
        Crusader(ModConfigSpec.Builder b) {
            // The base and Mastered health multipliers both default to 1.0. Each range is checked
            // alone, so nothing requires a Mastered value to exceed its base.
            health=decimal(b,"maximumHealthMultiplier",1.0,0.0,1000.0,"Additional maximum health and soul health.");
            healthMastered=decimal(b,"maximumHealthMultiplierMastered",1.0,0.0,1000.0,"Mastered additional health.");
            // Negation is a fraction from 0 to 1, whereas armor two entries below is an absolute
            // amount up to 1.0e9.
            negation=decimal(b,"damageNegation",0.3,0.0,1.0,"Incoming damage negation.");
            negationMastered=decimal(b,"damageNegationMastered",0.5,0.0,1.0,"Mastered negation.");
            armor=decimal(b,"armorBonus",50.0,0.0,1.0e9,"Additive armor.");
            armorMastered=decimal(b,"armorBonusMastered",100.0,0.0,1.0e9,"Mastered additive armor.");
            // Miss chance is a fraction from 0 to 1, so 0.4 means forty percent. This is unlike
            // the adventurer dodge entries, which are percentages.
            missChance=decimal(b,"ordinaryMeleeMissChance",0.4,0.0,1.0,"Ordinary melee miss chance.");
            missChanceMastered=decimal(b,"ordinaryMeleeMissChanceMastered",0.25,0.0,1.0,"Mastered ordinary melee miss chance.");
            decoyRadius=integer(b,"decoyRadius",24,1,256,"Decoy aggro radius.");
            decoyRadiusMastered=integer(b,"decoyRadiusMastered",32,1,256,"Mastered or Ultimate Decoy aggro radius.");
            decoyDuration=integer(b,"decoyDurationSeconds",15,1,3600,"Decoy duration.");
            decoyDurationMastered=integer(b,"decoyDurationMasteredSeconds",20,1,3600,"Mastered Decoy duration.");
            decoyCooldown=integer(b,"decoyCooldownSeconds",30,0,86400,"Decoy cooldown.");
            decoyCooldownMastered=integer(b,"decoyCooldownMasteredSeconds",20,0,86400,"Mastered Decoy cooldown.");
            stanceNegation=decimal(b,"defensiveStanceAdditionalNegation",0.2,0.0,1.0,"Additional damage negation while Defensive Stance is toggled.");
            stanceNegationMastered=decimal(b,"defensiveStanceAdditionalNegationMastered",0.3,0.0,1.0,"Mastered stance negation.");
            // Both stance penalties are restricted to the range -1.0 to 0.0. The defaults are
            // negative, and no positive value passes the range check.
            stanceSpeedPenalty=decimal(b,"defensiveStanceMovementPenalty",-0.25,-1.0,0.0,"Movement-speed multiplier applied by Defensive Stance.");
            stanceAttackSpeedPenalty=decimal(b,"defensiveStanceAttackSpeedPenalty",-0.20,-1.0,0.0,"Attack-speed multiplier applied by Defensive Stance.");
            // The counter windows are in ticks. The default of 80 ticks is 4 s and the Mastered
            // 120 ticks is 6 s.
            guardWindow=integer(b,"punishingGuardWindowTicks",80,1,1200,"Punishing Guard counter window in ticks.");
            guardWindowMastered=integer(b,"punishingGuardWindowMasteredTicks",120,1,1200,"Mastered counter window.");
            guardCooldown=integer(b,"punishingGuardCooldownSeconds",25,0,86400,"Punishing Guard cooldown.");
            guardCooldownMastered=integer(b,"punishingGuardCooldownMasteredSeconds",18,0,86400,"Mastered counter cooldown.");
            // These are fractions from 0 to 1. The Mastered default of 1.0 is the full amount.
            guardReduction=decimal(b,"punishingGuardDamageReduction",0.9,0.0,1.0,"Damage fraction negated by Punishing Guard.");
            guardReductionMastered=decimal(b,"punishingGuardDamageReductionMastered",1.0,0.0,1.0,"Mastered guard damage negation.");
            guardCounterDamage=decimal(b,"punishingGuardCounterDamage",150.0,0.0,1.0e9,"Punishing Guard counter damage.");
            guardCounterDamageMastered=decimal(b,"punishingGuardCounterDamageMastered",250.0,0.0,1.0e9,"Mastered counter damage.");
            guardSlownessTicks=integer(b,"punishingGuardSlownessTicks",50,0,12000,"Punishing Guard Slowness duration in ticks.");
            guardSlownessTicksMastered=integer(b,"punishingGuardSlownessMasteredTicks",70,0,12000,"Mastered Slowness duration in ticks.");
            // The Slowness amplifier has no Mastered twin, while Weakness has one. All amplifiers
            // share the range 0 to 254.
            guardSlownessAmplifier=integer(b,"punishingGuardSlownessAmplifier",10,0,254,"Punishing Guard Slowness amplifier.");
            guardWeaknessTicks=integer(b,"punishingGuardWeaknessTicks",70,0,12000,"Punishing Guard Weakness duration in ticks.");
            guardWeaknessTicksMastered=integer(b,"punishingGuardWeaknessMasteredTicks",100,0,12000,"Mastered Weakness duration in ticks.");
            guardWeaknessAmplifier=integer(b,"punishingGuardWeaknessAmplifier",1,0,254,"Punishing Guard Weakness amplifier.");
            guardWeaknessAmplifierMastered=integer(b,"punishingGuardWeaknessAmplifierMastered",2,0,254,"Mastered Weakness amplifier.");
            guardKnockback=decimal(b,"punishingGuardKnockback",1.0,0.0,100.0,"Punishing Guard counter knockback.");
            guardKnockbackMastered=decimal(b,"punishingGuardKnockbackMastered",1.4,0.0,100.0,"Mastered counter knockback.");
            guardVerticalKnockback=decimal(b,"punishingGuardVerticalKnockback",0.35,0.0,100.0,"Punishing Guard vertical counter knockback.");
            // The lower bound is 1 second. The Self Defense and Party Defense cooldowns below
            // allow 0.
            selfDefenseDuration=integer(b,"selfDefenseDurationSeconds",10,1,3600,"Self Defense duration.");
            selfDefenseCooldown=integer(b,"selfDefenseCooldownSeconds",45,0,86400,"Self Defense cooldown.");
            selfDefenseBarrier=decimal(b,"selfDefenseBarrier",1500.0,0.0,1.0e9,"Additive native Multilayer Barrier during Self Defense.");
            partyDefenseDuration=integer(b,"partyDefenseDurationSeconds",10,1,3600,"Party Defense duration.");
            partyDefenseCooldown=integer(b,"partyDefenseCooldownSeconds",60,0,86400,"Party Defense cooldown.");
            // Both radii default to 18.0. The lower bound is 1.0 and the upper bound is 512.0.
            partyDefenseRadius=decimal(b,"partyDefenseRadius",18.0,1.0,512.0,"Radius protected by Party Defense.");
            partyDefenseRadiusMastered=decimal(b,"partyDefenseRadiusMastered",18.0,1.0,512.0,"Mastered Party Defense radius.");
            // The refresh duration has a lower bound of 1 tick. The default of 30 ticks is 1.5 s.
            partyDefenseEffectTicks=integer(b,"partyDefenseProtectionRefreshTicks",30,1,12000,"Duration of each refreshed native Protection effect.");
            partyDefenseAmplifier=integer(b,"partyDefenseProtectionAmplifier",3,0,254,"Native Protection effect amplifier.");
            partyDefenseAmplifierMastered=integer(b,"partyDefenseProtectionAmplifierMastered",4,0,254,"Mastered Protection amplifier.");
            // Capacity is an absolute damage amount up to 1.0e12. The shield duration and
            // cooldowns after it are in seconds.
            magicShieldCapacity=decimal(b,"magicShieldDamageCapacity",10000.0,0.0,1.0e12,"Damage absorbed before Magic Shield shatters.");
            magicShieldDuration=integer(b,"magicShieldDurationSeconds",60,1,3600,"Maximum Magic Shield duration.");
            magicShieldCooldown=integer(b,"magicShieldCooldownSeconds",40,0,86400,"Magic Shield cooldown after disable or shatter.");
            magicShieldCooldownMastered=integer(b,"magicShieldCooldownMasteredSeconds",30,0,86400,"Mastered Magic Shield cooldown.");
            fortressRadius=integer(b,"fortressOfDevotionRadius",20,1,256,"Fortress of Devotion radius.");
            fortressRadiusMastered=integer(b,"fortressOfDevotionRadiusMastered",28,1,256,"Mastered Fortress radius.");
            fortressDuration=integer(b,"fortressOfDevotionDurationSeconds",15,1,3600,"Fortress duration.");
            fortressDurationMastered=integer(b,"fortressOfDevotionDurationMasteredSeconds",22,1,3600,"Mastered Fortress duration.");
            fortressCooldown=integer(b,"fortressOfDevotionCooldownSeconds",300,0,86400,"Fortress cooldown after ending.");
            fortressCooldownMastered=integer(b,"fortressOfDevotionCooldownMasteredSeconds",240,0,86400,"Mastered Fortress cooldown.");
            // These are per-second fractions from 0 to 1. At the base default of 0.05, twenty
            // active seconds add up to 1.0.
            fortressMagiculeDrain=decimal(b,"fortressOfDevotionMaximumMagiculeDrainPerSecond",0.05,0.0,1.0,"Maximum Magicule fraction drained per active second.");
            fortressMagiculeDrainMastered=decimal(b,"fortressOfDevotionMaximumMagiculeDrainPerSecondMastered",0.035,0.0,1.0,"Mastered maximum Magicule drain per active second.");
            // The mitigation entries and selfDefenseMitigation are fractions from 0 to 1, with
            // separate ranges.
            ultimateMitigation=decimal(b,"fortressGoddessDamageMitigation",0.55,0.0,1.0,"Always-active incoming damage mitigation granted by Fortress Goddess.");
            ultimateMitigationMastered=decimal(b,"fortressGoddessDamageMitigationMastered",0.60,0.0,1.0,"Mastered always-active damage mitigation.");
            selfDefenseMitigation=decimal(b,"selfDefenseAdditionalDamageMitigation",0.50,0.0,1.0,"Additional incoming damage mitigation while Self Defense is active.");
            ultimateHealthBonus=decimal(b,"fortressGoddessMaximumHealthMultiplier",2.5,0.0,1000.0,"Additional maximum health multiplier granted by Fortress Goddess.");
            ultimateHealthBonusMastered=decimal(b,"fortressGoddessMaximumHealthMultiplierMastered",3.5,0.0,1000.0,"Mastered additional maximum health multiplier.");
            ultimateSoulHealthBonus=decimal(b,"fortressGoddessMaximumSoulHealthMultiplier",2.5,0.0,1000.0,"Additional maximum soul-health multiplier granted by Fortress Goddess.");
            ultimateSoulHealthBonusMastered=decimal(b,"fortressGoddessMaximumSoulHealthMultiplierMastered",3.5,0.0,1000.0,"Mastered additional maximum soul-health multiplier.");
            ultimateEpArmorCap=decimal(b,"fortressGoddessEpArmorCap",400.0,0.0,1.0e9,"Maximum additive EP-scaled armor granted by Fortress Goddess.");
            ultimateEpArmorCapMastered=decimal(b,"fortressGoddessEpArmorCapMastered",600.0,0.0,1.0e9,"Mastered additive EP-scaled armor cap.");
            // The lower bound is 1.0, so this entry can never be zero. At the defaults, 400 armor
            // points times 3000 equals 1,200,000 EP, the point where the per-point rate meets the
            // base cap.
            ultimateEpPerArmorPoint=decimal(b,"fortressGoddessMaximumEpPerArmorPoint",3000.0,1.0,1.0e12,"Effective maximum EP required for each additive armor point.");
        }
    }

    /**
     * Holds the evolution requirements: one Path sub-table per skill line, plus one extra count.
     */
    public static final class Evolution {
        public final Path adventurer, priest, wizard, crusader;
        /**
         * This is the only entry in this class defined directly in the evolution table rather than
         * inside a Path sub-table.
         */
        public final IntValue priestSubordinates;
        /**
         * Each Path pushes and pops its own table, so these statements must stay in this order.
         * priestSubordinates is defined after the archPriest Path has popped, which makes its key
         * evolution.archPriestRequiredSubordinates rather than a key inside evolution.archPriest.
         */
        Evolution(ModConfigSpec.Builder b) {
            // The arguments are positional: table name, then the defaults for maximumEp and
            // requirementA through requirementD. Here those are 2,000,000, 30, 300, 250 and 10.
            adventurer=new Path(b,"adventurer",2_000_000L,30,300,250,10);
            priest=new Path(b,"archPriest",500_000L,60,10,100,10);
            priestSubordinates=integer(b,"archPriestRequiredSubordinates",50,0,Integer.MAX_VALUE,"Current native subordinates required to evolve Arch Priest into Water Goddess.");
            // The wizard defaults give requirementD a value of 0 and requirementC a value of
            // 1,000,000. Every requirement accepts 0 through Integer.MAX_VALUE.
            wizard=new Path(b,"wizard",600_000L,200,3,1_000_000,0);
            crusader=new Path(b,"crusader",600_000L,1_500,75,2,0);
        }
    }

    /**
     * A single sub-table inside evolution. It holds one EP threshold, four integer requirements
     * and a mastery flag.
     */
    public static final class Path {
        /**
         * This is a long with a lower bound of 0 and an upper bound of Long.MAX_VALUE, unlike the
         * integer requirements beside it.
         */
        public final LongValue maximumEp;
        /**
         * These hold the keys requirementA through requirementD, in that order.
         */
        public final IntValue a, b, c, d;
        public final BooleanValue requireMastery;
        /**
         * The builder parameter is named b, the same as one of the fields. Inside this
         * constructor, a bare b means the builder, and the field is reached only as this.b, so
         * both prefixes on the assignments below must stay.
         */
        Path(ModConfigSpec.Builder b, String name, long ep, int primary, int secondary, int tertiary, int optional) {
            // Scopes every key below under evolution.<name>. The matching pop at the end must run
            // before the caller defines anything else.
            b.push(name);
            // Every Path defines the same six keys under a different table name, so the key
            // strings repeat across tables without clashing.
            maximumEp=longValue(b,"maximumEp",ep,0L,Long.MAX_VALUE,"Required effective maximum EP.");
            this.a=integer(b,"requirementA",primary,0,Integer.MAX_VALUE,"Primary progression requirement.");
            this.b=integer(b,"requirementB",secondary,0,Integer.MAX_VALUE,"Secondary progression requirement.");
            this.c=integer(b,"requirementC",tertiary,0,Integer.MAX_VALUE,"Tertiary progression requirement.");
            this.d=integer(b,"requirementD",optional,0,Integer.MAX_VALUE,"Optional fourth progression requirement.");
            // This constructor has no parameter for the flag, so every Path defaults
            // requireMastery to true.
            requireMastery=bool(b,"requireMastery",true,"Require the Unique skill to be mastered.");
            // Returns the builder to the evolution level. Without this pop, the next Path or
            // priestSubordinates would nest inside this table.
            b.pop();
        }
    }

    /**
     * comment(c) is called right before the define, so the description attaches to that key. The
     * same file name, range and description then go to ConfigLayout together with the defined
     * handle, and the field stores whatever ConfigLayout returns.
     */
    private static IntValue integer(ModConfigSpec.Builder b, String k, int v, int min, int max, String c) {
        return ConfigLayout.integer("update2-konosuba-server.toml", b.comment(c).defineInRange(k,v,min,max), min, max, c);
    }
    /**
     * This is the long counterpart of integer and uses the same sequence: comment, defineInRange,
     * then ConfigLayout.longValue.
     */
    private static LongValue longValue(ModConfigSpec.Builder b, String k, long v, long min, long max, String c) {
        return ConfigLayout.longValue("update2-konosuba-server.toml", b.comment(c).defineInRange(k,v,min,max), min, max, c);
    }
    /**
     * This is the double counterpart. The min and max given here are passed both to the spec and
     * to ConfigLayout, so these two copies of the range match.
     */
    private static DoubleValue decimal(ModConfigSpec.Builder b, String k, double v, double min, double max, String c) {
        return ConfigLayout.decimal("update2-konosuba-server.toml", b.comment(c).defineInRange(k,v,min,max), min, max, c);
    }
    /**
     * Booleans are defined with define, so no range is passed either to the builder or to
     * ConfigLayout.
     */
    private static BooleanValue bool(ModConfigSpec.Builder b, String k, boolean v, String c) {
        return ConfigLayout.bool("update2-konosuba-server.toml", b.comment(c).define(k,v), c);
    }
    /**
     * Private, so the class is never instantiated. All state is in the static fields.
     */
    private KonosubaConfig() { }
}
