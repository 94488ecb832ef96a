/*
 * Defines a NeoForge server config spec that holds tunables for a water sword style and a gravity
 * boulder ability, with each setting kept as a typed, range-checked value handle. The static
 * initializer runs the builder once over Values. Values pushes two sections, "waterStyle" and
 * "gravityBoulder", and builds Water and Boulder inside them so their keys land under those
 * tables. Every key goes through one of three define helpers, which attach the comment and range
 * to the builder and pass the result to ConfigLayout under the file name
 * "water-style-server.toml". Code reads settings through the fields of VALUES, and SPEC is the
 * spec built alongside them.
 */
package com.misaria.platform.config;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Static holder only: the private constructor and final modifier leave VALUES and SPEC as the sole
 * way to reach these settings.
 */
public final class WaterStyleConfig {
    /**
     * Both fields are assigned once, from the same Pair in the static block, so every handle
     * inside VALUES belongs to this SPEC and to no other spec.
     */
    public static final Values VALUES; public static final ModConfigSpec SPEC;
    static { Pair<Values,ModConfigSpec> pair=new ModConfigSpec.Builder().configure(Values::new); VALUES=pair.getLeft(); SPEC=pair.getRight(); }
    /**
     * Never instantiated; all members are static or nested.
     */
    private WaterStyleConfig(){}

    /**
     * Built only by ModConfigSpec.Builder.configure, which calls the private constructor with the
     * builder and returns the instance paired with the finished spec.
     */
    public static final class Values {
        public final Water water; public final Boulder boulder;
        /**
         * Each push is matched by a pop before the next section starts; without the first pop,
         * "gravityBoulder" would nest inside "waterStyle" and every Boulder key path would change,
         * for example to waterStyle.gravityBoulder.magiculeCost instead of
         * gravityBoulder.magiculeCost.
         */
        private Values(ModConfigSpec.Builder b){b.push("waterStyle");water=new Water(b);b.pop();b.push("gravityBoulder");boulder=new Boulder(b);b.pop();}
    }
    /**
     * Water settings mostly come in pairs, a base value plus an Ultimate or Mastered variant, each
     * under its own key; the field names are shorter than the keys written to the file.
     */
    public static final class Water {
        /**
         * The field name is not the key: flowWindow is stored as "flowWindowSeconds". Renaming a
         * field leaves the file untouched, but changing the key string in the constructor moves
         * the setting to a new entry.
         */
        public final ModConfigSpec.DoubleValue flowWindow;public final ModConfigSpec.DoubleValue flowWindowMastered;
        public final ModConfigSpec.IntValue flowCooldown;public final ModConfigSpec.IntValue flowCooldownMastered;
        public final ModConfigSpec.DoubleValue flowRawMultiplier;public final ModConfigSpec.DoubleValue flowRawMultiplierMastered;
        public final ModConfigSpec.DoubleValue flowWeaponMultiplier;public final ModConfigSpec.DoubleValue flowWeaponMultiplierMastered;
        public final ModConfigSpec.IntValue stillwaterRadius;public final ModConfigSpec.IntValue stillwaterUltimateRadius;
        public final ModConfigSpec.IntValue stillwaterCooldown;public final ModConfigSpec.IntValue stillwaterUltimateCooldown;
        public final ModConfigSpec.DoubleValue stillwaterDamage;public final ModConfigSpec.DoubleValue stillwaterUltimateDamage;
        public final ModConfigSpec.DoubleValue stillwaterWeaponMultiplier;public final ModConfigSpec.DoubleValue stillwaterUltimateWeaponMultiplier;
        /**
         * Stillwater units are mixed: the aura drain is per second, while stillwaterReactionTicks
         * counts game ticks rather than seconds.
         */
        public final ModConfigSpec.DoubleValue stillwaterAuraPerSecond;public final ModConfigSpec.IntValue stillwaterReactionTicks;
        public final ModConfigSpec.IntValue stillwaterMaximumSeconds;
        public final ModConfigSpec.IntValue horizonRange;public final ModConfigSpec.IntValue horizonUltimateRange;
        public final ModConfigSpec.IntValue horizonCooldown;public final ModConfigSpec.IntValue horizonUltimateCooldown;
        public final ModConfigSpec.DoubleValue horizonDamage;public final ModConfigSpec.DoubleValue horizonUltimateDamage;
        public final ModConfigSpec.DoubleValue horizonWeaponMultiplier;public final ModConfigSpec.DoubleValue horizonUltimateWeaponMultiplier;
        public final ModConfigSpec.IntValue riptideCooldown;public final ModConfigSpec.IntValue riptideUltimateCooldown;
        public final ModConfigSpec.DoubleValue riptideDamage;public final ModConfigSpec.DoubleValue riptideUltimateDamage;
        public final ModConfigSpec.DoubleValue riptideWeaponMultiplier;public final ModConfigSpec.DoubleValue riptideUltimateWeaponMultiplier;
        /**
         * Current stack caps are integers in 1..64, so a cap of zero cannot be configured.
         */
        public final ModConfigSpec.IntValue currentStacks;public final ModConfigSpec.IntValue currentUltimateStacks;
        public final ModConfigSpec.DoubleValue currentDamagePerStack;public final ModConfigSpec.DoubleValue currentUltimateDamagePerStack;public final ModConfigSpec.IntValue currentDecayTicks;
        public final ModConfigSpec.DoubleValue currentMovementPerStack;public final ModConfigSpec.DoubleValue currentAttackSpeedPerStack;
        public final ModConfigSpec.IntValue basinProjectiles;public final ModConfigSpec.IntValue basinUltimateProjectiles;
        public final ModConfigSpec.IntValue basinWindowSeconds;public final ModConfigSpec.IntValue basinUltimateWindowSeconds;
        public final ModConfigSpec.IntValue basinCooldown;public final ModConfigSpec.IntValue basinUltimateCooldown;
        /**
         * Heavenfall has three caps: unique, Ultimate and Mastered Ultimate. There is no separate
         * Mastered cap for the unique version.
         */
        public final ModConfigSpec.DoubleValue basinCap;public final ModConfigSpec.DoubleValue basinUltimateCap;public final ModConfigSpec.DoubleValue basinUltimateMasteredCap;
        public final ModConfigSpec.DoubleValue basinMinimumDamage;public final ModConfigSpec.DoubleValue basinUltimateMinimumDamage;
        public final ModConfigSpec.DoubleValue perfectFlowAuraPerSecond;public final ModConfigSpec.DoubleValue perfectFlowMultiplier;public final ModConfigSpec.DoubleValue perfectFlowMasteredMultiplier;
        public final ModConfigSpec.DoubleValue secretArtMasteryDamageMultiplier;public final ModConfigSpec.DoubleValue secretArtMasteryRangeMultiplier;public final ModConfigSpec.DoubleValue secretArtMasteryCooldownMultiplier;
        public final ModConfigSpec.DoubleValue waterSaintSwordMultiplier;public final ModConfigSpec.DoubleValue waterSaintSwordMultiplierMastered;
        public final ModConfigSpec.DoubleValue waterGodSwordMultiplier;public final ModConfigSpec.DoubleValue waterGodSwordMultiplierMastered;
        public final ModConfigSpec.DoubleValue waterSaintAuraMultiplier;public final ModConfigSpec.DoubleValue waterSaintAuraMultiplierMastered;
        public final ModConfigSpec.DoubleValue waterGodAuraMultiplier;public final ModConfigSpec.DoubleValue waterGodAuraMultiplierMastered;
        public final ModConfigSpec.IntValue deprivationRadius;public final ModConfigSpec.IntValue deprivationSeconds;public final ModConfigSpec.IntValue deprivationMasteredSeconds;
        public final ModConfigSpec.IntValue deprivationCooldown;public final ModConfigSpec.IntValue deprivationMasteredCooldown;
        public final ModConfigSpec.DoubleValue deprivationDamage;public final ModConfigSpec.DoubleValue deprivationMasteredDamage;
        public final ModConfigSpec.DoubleValue deprivationWeaponMultiplier;public final ModConfigSpec.DoubleValue deprivationMasteredWeaponMultiplier;
        public final ModConfigSpec.DoubleValue deprivationEnergyTriggerMinimum;
        /**
         * evolutionMaximumEp is the only Water setting held as a LongValue, because its range runs
         * up to Long.MAX_VALUE; the three counts beside it are ints.
         */
        public final ModConfigSpec.IntValue evolutionCounters;public final ModConfigSpec.IntValue evolutionBossVictories;public final ModConfigSpec.IntValue evolutionMasteredArts;public final ModConfigSpec.LongValue evolutionMaximumEp;
        /**
         * The order of the define calls here, not the order of the field declarations, sets the
         * order of entries in the file. Each call both registers the key on the builder and
         * returns the handle stored in the field.
         */
        private Water(ModConfigSpec.Builder b){
            // The lower bound of 0.05 seconds keeps the Flow window above zero, while the upper
            // bound allows up to 10 seconds.
            flowWindow=defineDouble(b,"flowWindowSeconds",2.0,.05,10,"Flow counter window.");
            flowWindowMastered=defineDouble(b,"flowWindowMasteredSeconds",3.0,.05,10,"Mastered Flow window.");
            // Cooldowns throughout are whole seconds in 0..3600, so 0 is accepted and one hour is
            // the longest value.
            flowCooldown=defineInt(b,"flowCooldownSeconds",8,0,3600,"Flow cooldown.");
            flowCooldownMastered=defineInt(b,"flowCooldownMasteredSeconds",6,0,3600,"Mastered Flow cooldown.");
            // Multipliers here may be set to 0, and the bound goes up to 1000.
            flowRawMultiplier=defineDouble(b,"flowReturnedRawDamageMultiplier",1.0,0,1000,"Returned raw damage multiplier.");
            flowRawMultiplierMastered=defineDouble(b,"flowReturnedRawDamageMultiplierMastered",1.5,0,1000,"Mastered raw multiplier.");
            flowWeaponMultiplier=defineDouble(b,"flowWeaponMultiplier",1.5,0,1000,"Flow weapon floor multiplier.");
            flowWeaponMultiplierMastered=defineDouble(b,"flowWeaponMultiplierMastered",2.0,0,1000,"Mastered weapon floor multiplier.");
            stillwaterRadius=defineInt(b,"stillwaterFormationRadius",6,1,128,"Stillwater Formation radius.");
            stillwaterUltimateRadius=defineInt(b,"stillwaterFormationUltimateRadius",9,1,128,"Water God formation radius.");
            stillwaterCooldown=defineInt(b,"stillwaterFormationCooldownSeconds",60,0,3600,"Stillwater cooldown after release.");
            stillwaterUltimateCooldown=defineInt(b,"stillwaterFormationUltimateCooldownSeconds",40,0,3600,"Water God cooldown after release.");
            // Stillwater, Horizon and Riptide damage floors top out at 1e9, while the Heavenfall
            // and Deprivation damage values allow up to 1e12.
            stillwaterDamage=defineDouble(b,"stillwaterFormationMinimumDamage",120,0,1e9,"Minimum damage per authored formation reaction.");
            stillwaterUltimateDamage=defineDouble(b,"stillwaterFormationUltimateMinimumDamage",180,0,1e9,"Water God minimum reaction damage.");
            stillwaterWeaponMultiplier=defineDouble(b,"stillwaterFormationWeaponMultiplier",1.25,0,1000,"Formation weapon scaling.");
            stillwaterUltimateWeaponMultiplier=defineDouble(b,"stillwaterFormationUltimateWeaponMultiplier",1.45,0,1000,"Water God formation weapon scaling.");
            stillwaterAuraPerSecond=defineDouble(b,"stillwaterFormationAuraPerSecond",1200,0,1e12,"Aura drained each held second.");
            // At least 1 tick must separate reactions on the same target; the range prevents 0,
            // which would allow a reaction on every tick.
            stillwaterReactionTicks=defineInt(b,"stillwaterFormationReactionTicks",8,1,200,"Minimum ticks between reactions to one target.");
            // Holding is capped at 45 seconds by default, and the allowed range is 1..600.
            stillwaterMaximumSeconds=defineInt(b,"stillwaterFormationMaximumSeconds",45,1,600,"Maximum held duration; releasing the key ends it earlier.");
            horizonRange=defineInt(b,"riverCuttingHorizonRange",20,1,256,"Unique crescent range.");
            horizonUltimateRange=defineInt(b,"riverCuttingHorizonUltimateRange",32,1,256,"Ultimate crescent range.");
            horizonCooldown=defineInt(b,"riverCuttingHorizonCooldownSeconds",16,0,3600,"Unique cooldown.");
            horizonUltimateCooldown=defineInt(b,"riverCuttingHorizonUltimateCooldownSeconds",10,0,3600,"Ultimate cooldown.");
            horizonDamage=defineDouble(b,"riverCuttingHorizonMinimumDamage",250,0,1e9,"Unique minimum damage.");
            horizonUltimateDamage=defineDouble(b,"riverCuttingHorizonUltimateMinimumDamage",350,0,1e9,"Ultimate minimum damage.");
            horizonWeaponMultiplier=defineDouble(b,"riverCuttingHorizonWeaponMultiplier",2.0,0,1000,"Unique weapon scaling.");
            horizonUltimateWeaponMultiplier=defineDouble(b,"riverCuttingHorizonUltimateWeaponMultiplier",2.1,0,1000,"Ultimate weapon scaling.");
            riptideCooldown=defineInt(b,"riptideSeveranceCooldownSeconds",20,0,3600,"Unique cooldown.");
            riptideUltimateCooldown=defineInt(b,"riptideSeveranceUltimateCooldownSeconds",12,0,3600,"Water God cooldown.");
            riptideDamage=defineDouble(b,"riptideSeveranceMinimumDamage",175,0,1e9,"Unique minimum damage.");
            riptideUltimateDamage=defineDouble(b,"riptideSeveranceUltimateMinimumDamage",250,0,1e9,"Water God minimum damage.");
            riptideWeaponMultiplier=defineDouble(b,"riptideSeveranceWeaponMultiplier",1.5,0,1000,"Unique weapon scaling.");
            riptideUltimateWeaponMultiplier=defineDouble(b,"riptideSeveranceUltimateWeaponMultiplier",1.65,0,1000,"Water God weapon scaling.");
            // The unique cap defaults to 4 stacks and the Ultimate cap to 6, and both allow up to
            // 64.
            currentStacks=defineInt(b,"endlessCurrentMaximumStacks",4,1,64,"Unique stack cap.");
            currentUltimateStacks=defineInt(b,"endlessCurrentUltimateMaximumStacks",6,1,64,"Ultimate stack cap.");
            currentDamagePerStack=defineDouble(b,"endlessCurrentDamagePerStack",0.125,0,10,"Unique damage gained per permanent Current tier.");
            currentUltimateDamagePerStack=defineDouble(b,"endlessCurrentUltimateDamagePerStack",0.125,0,10,"Ultimate damage gained per permanent Current tier.");
            // Decay is measured in ticks, with a minimum of 1, so stack loss can never have a zero
            // interval.
            currentDecayTicks=defineInt(b,"endlessCurrentStackDecayTicks",40,1,1200,"Ticks between stack loss after combat.");
            // The movement value per stack is bounded to 0..1, which is narrower than the 0..10
            // range of the attack-speed value below.
            currentMovementPerStack=defineDouble(b,"endlessCurrentMovementControlPerStack",0.01,0,1,"Movement-speed value per stack.");
            currentAttackSpeedPerStack=defineDouble(b,"endlessCurrentAttackSpeedPerStack",0.025,0,10,"Attack-speed value per stack.");
            // The unique storage allows 0..256 projectiles, while the Ultimate below allows
            // 0..1024, so a stored count of zero is a valid setting for both.
            basinProjectiles=defineInt(b,"heavenfallBasinStoredProjectiles",6,0,256,"Unique projectile storage.");
            basinUltimateProjectiles=defineInt(b,"heavenfallBasinUltimateStoredProjectiles",64,0,1024,"Ultimate projectile storage.");
            basinWindowSeconds=defineInt(b,"heavenfallBasinSeconds",8,1,600,"Unique basin window.");
            // The Ultimate window defaults to 4 seconds, shorter than the unique 8 seconds, and
            // both require at least 1 second.
            basinUltimateWindowSeconds=defineInt(b,"heavenfallBasinUltimateSeconds",4,1,600,"Ultimate all-hit absorption window.");
            basinCooldown=defineInt(b,"heavenfallBasinCooldownSeconds",55,0,3600,"Unique cooldown.");
            basinUltimateCooldown=defineInt(b,"heavenfallBasinUltimateCooldownSeconds",35,0,3600,"Ultimate cooldown.");
            basinCap=defineDouble(b,"heavenfallBasinStoredDamageCap",1000,0,1e12,"Unique stored-damage cap.");
            basinUltimateCap=defineDouble(b,"heavenfallBasinUltimateStoredDamageCap",5000,0,1e12,"Ultimate cap.");
            basinUltimateMasteredCap=defineDouble(b,"heavenfallBasinUltimateMasteredDamageCap",7500,0,1e12,"Mastered Ultimate cap.");
            basinMinimumDamage=defineDouble(b,"heavenfallBasinMinimumDamage",600,0,1e12,"Minimum Heavenfall release damage.");
            basinUltimateMinimumDamage=defineDouble(b,"heavenfallBasinUltimateMinimumDamage",1000,0,1e12,"Minimum Water God Heavenfall release damage.");
            // Perfect Flow drains 5000 aura per held second by default, more than four times the
            // Stillwater default of 1200.
            perfectFlowAuraPerSecond=defineDouble(b,"perfectFlowAuraPerSecond",5000,0,1e12,"Aura drained per held second.");
            perfectFlowMultiplier=defineDouble(b,"perfectFlowReturnMultiplier",1.75,0,1000,"Perfect Flow return multiplier.");
            perfectFlowMasteredMultiplier=defineDouble(b,"perfectFlowReturnMultiplierMastered",2.25,0,1000,"Mastered return multiplier.");
            // The lower bound of 1 means the mastery damage multiplier can never reduce damage;
            // the range multiplier below is likewise held at 1..16.
            secretArtMasteryDamageMultiplier=defineDouble(b,"secretArtMasteryDamageMultiplier",1.15,1,1000,"Damage multiplier after mastering the selected Secret Art.");
            secretArtMasteryRangeMultiplier=defineDouble(b,"secretArtMasteryRangeMultiplier",1.15,1,16,"Range or radius multiplier after mastering the selected Secret Art.");
            // The bounds 0..1 mean mastery can only shorten or keep a cooldown, never lengthen it;
            // with the default of 0.75, a 16-second cooldown would become 12.
            secretArtMasteryCooldownMultiplier=defineDouble(b,"secretArtMasteryCooldownMultiplier",0.75,0,1,"Cooldown multiplier after mastering the selected Secret Art.");
            // Sword and Battlewill multipliers each come as a Water Saint and a Water God pair,
            // each with its own Mastered variant, all defaulting between 1.2 and 1.35.
            waterSaintSwordMultiplier=defineDouble(b,"waterSaintSwordDamageMultiplier",1.2,0,1000,"Water Saint ordinary sword damage.");
            waterSaintSwordMultiplierMastered=defineDouble(b,"waterSaintSwordDamageMultiplierMastered",1.35,0,1000,"Mastered Water Saint ordinary sword damage.");
            waterGodSwordMultiplier=defineDouble(b,"waterGodSwordDamageMultiplier",1.2,0,1000,"Water God ordinary sword damage.");
            waterGodSwordMultiplierMastered=defineDouble(b,"waterGodSwordDamageMultiplierMastered",1.3,0,1000,"Mastered Water God ordinary sword damage.");
            waterSaintAuraMultiplier=defineDouble(b,"waterSaintAuraDamageMultiplier",1.2,0,1000,"Water Saint Battlewill damage.");
            waterSaintAuraMultiplierMastered=defineDouble(b,"waterSaintAuraDamageMultiplierMastered",1.35,0,1000,"Mastered Water Saint Battlewill damage.");
            waterGodAuraMultiplier=defineDouble(b,"waterGodAuraDamageMultiplier",1.2,0,1000,"Water God Battlewill damage.");
            waterGodAuraMultiplierMastered=defineDouble(b,"waterGodAuraDamageMultiplierMastered",1.3,0,1000,"Mastered Water God Battlewill damage.");
            // The radius is an integer in 1..128, unlike the Boulder capture radius, which is a
            // double.
            deprivationRadius=defineInt(b,"deprivationRadius",24,1,128,"Deprivation three-dimensional radius.");
            deprivationSeconds=defineInt(b,"deprivationSeconds",12,1,600,"Deprivation duration.");
            deprivationMasteredSeconds=defineInt(b,"deprivationMasteredSeconds",18,1,600,"Mastered duration.");
            deprivationCooldown=defineInt(b,"deprivationCooldownSeconds",90,0,3600,"Deprivation cooldown.");
            deprivationMasteredCooldown=defineInt(b,"deprivationMasteredCooldownSeconds",60,0,3600,"Mastered cooldown.");
            deprivationDamage=defineDouble(b,"deprivationMinimumDamage",1500,0,1e12,"Deprivation minimum damage.");
            deprivationMasteredDamage=defineDouble(b,"deprivationMinimumDamageMastered",2200,0,1e12,"Mastered minimum damage.");
            deprivationWeaponMultiplier=defineDouble(b,"deprivationWeaponMultiplier",3.5,0,1000,"Deprivation weapon scaling.");
            deprivationMasteredWeaponMultiplier=defineDouble(b,"deprivationWeaponMultiplierMastered",4.5,0,1000,"Mastered weapon scaling.");
            // Spending below this amount, 10 by default, does not count as a trigger.
            deprivationEnergyTriggerMinimum=defineDouble(b,"deprivationEnergyTriggerMinimum",10,0,1e12,"Minimum Magicule or Aura expenditure that triggers severance.");
            // Although evolutionMaximumEp is declared last among the fields, it is defined first
            // of the evolution keys, so it appears above them in the file.
            evolutionMaximumEp=defineLong(b,"evolutionMaximumEp",1000000L,0,Long.MAX_VALUE,"Maximum EP needed for Water God evolution.");
            evolutionCounters=defineInt(b,"evolutionFlowCounters",100,0,Integer.MAX_VALUE,"Successful Flow counters required.");
            evolutionBossVictories=defineInt(b,"evolutionBossCounterOrArtVictories",10,0,Integer.MAX_VALUE,"Boss victories with Flow or an Art.");
            // The upper bound of 5 limits how many mastered Secret Arts can be required.
            evolutionMasteredArts=defineInt(b,"evolutionMasteredSecretArts",3,0,5,"Mastered Arts needed.");
        }
    }
    /**
     * Boulder settings live under the "gravityBoulder" section pushed in Values.
     */
    public static final class Boulder {
        public final ModConfigSpec.LongValue unlockMaximumEp;
        public final ModConfigSpec.DoubleValue cost;public final ModConfigSpec.DoubleValue radius;public final ModConfigSpec.DoubleValue radiusMastered;public final ModConfigSpec.DoubleValue captureRange;
        public final ModConfigSpec.DoubleValue launchSpeed;public final ModConfigSpec.DoubleValue launchSpeedMastered;
        public final ModConfigSpec.DoubleValue damagePerBlock;public final ModConfigSpec.DoubleValue hardnessDamage;
        public final ModConfigSpec.IntValue castTicks;public final ModConfigSpec.IntValue masteredCastTicks;
        public final ModConfigSpec.IntValue maxBlocks;public final ModConfigSpec.IntValue maxBlocksMastered;
        public final ModConfigSpec.IntValue cooldown;public final ModConfigSpec.IntValue cooldownMastered;
        public final ModConfigSpec.IntValue terrainChecksPerTick;
        /**
         * As in Water, the define order here differs from the field order; for example, castTicks
         * is defined before radius, and that order fixes the layout of the file.
         */
        private Boulder(ModConfigSpec.Builder b){
            // EP threshold stored as a long, like the Water evolution threshold.
            unlockMaximumEp=defineLong(b,"unlockMaximumEp",600_000L,0,Long.MAX_VALUE,"Maximum EP required for automatic learning.");
            cost=defineDouble(b,"magiculeCost",15_000,0,1e12,"Magicule cost paid when the boulder is launched.");
            // Chant lengths are in ticks, with a minimum of 1. The mastered default of 20 ticks is
            // shorter than the base default of 30.
            castTicks=defineInt(b,"castTicks",30,1,72000,"Base chant before terrain begins compacting.");
            masteredCastTicks=defineInt(b,"masteredCastTicks",20,1,72000,"Mastered chant before capture.");
            // Radius bounds are 0.5..8, and the diameter is twice the radius: 2.0 gives 4 blocks,
            // and the mastered 2.35 gives 4.7.
            radius=defineDouble(b,"captureRadius",2.0,0.5,8,"Captured terrain radius, producing a 4-block diameter.");
            radiusMastered=defineDouble(b,"captureRadiusMastered",2.35,0.5,8,"Mastered terrain radius, producing a 4.7-block diameter.");
            // Capture distance must be at least 2 and at most 32.
            captureRange=defineDouble(b,"captureRange",10,2,32,"Maximum distance from the caster to the terrain capture anchor.");
            // Block caps allow 1..4096, so every capture permits at least one block.
            maxBlocks=defineInt(b,"maximumCapturedBlocks",80,1,4096,"Unmastered transaction cap.");
            maxBlocksMastered=defineInt(b,"maximumCapturedBlocksMastered",128,1,4096,"Mastered transaction cap.");
            // Velocity must be at least 0.1, so a launch speed of zero cannot be configured.
            launchSpeed=defineDouble(b,"launchVelocity",2.4,0.1,16,"Launched boulder velocity.");
            launchSpeedMastered=defineDouble(b,"launchVelocityMastered",3.2,0.1,16,"Mastered launch velocity.");
            // Collision damage has two separate inputs, one per captured block and one for average
            // hardness, each bounded to 0..1e6.
            damagePerBlock=defineDouble(b,"collisionDamagePerBlock",2.5,0,1e6,"Damage contribution from captured mass.");
            hardnessDamage=defineDouble(b,"collisionHardnessDamage",8,0,1e6,"Damage contribution from average hardness.");
            cooldown=defineInt(b,"cooldownSeconds",12,0,3600,"Native cooldown.");
            cooldownMastered=defineInt(b,"cooldownMasteredSeconds",8,0,3600,"Mastered native cooldown.");
            // Spreads capture work across ticks: at most 256 checks by default per tick, within a
            // range of 1..8192, so the capture never stalls at zero checks.
            terrainChecksPerTick=defineInt(b,"terrainChecksPerTick",256,1,8192,"Bounded capture work per tick.");
        }
    }
    /**
     * Shared path for int keys: builder.comment attaches c to the next define, defineInRange
     * registers key p with default v and bounds min..max, and the same bounds and comment are then
     * passed to ConfigLayout.integer under the file name. The value returned by ConfigLayout is
     * what ends up in the field.
     */
    private static ModConfigSpec.IntValue defineInt(ModConfigSpec.Builder builder,String p,int v,int min,int max,String c){return ConfigLayout.integer("water-style-server.toml",builder.comment(c).defineInRange(p,v,min,max),min,max,c);}
    /**
     * Same steps as defineInt, using long bounds and ConfigLayout.longValue.
     */
    private static ModConfigSpec.LongValue defineLong(ModConfigSpec.Builder builder,String p,long v,long min,long max,String c){return ConfigLayout.longValue("water-style-server.toml",builder.comment(c).defineInRange(p,v,min,max),min,max,c);}
    /**
     * Same steps as defineInt, using double bounds and ConfigLayout.decimal; every DoubleValue
     * field in Water and Boulder is created here.
     */
    private static ModConfigSpec.DoubleValue defineDouble(ModConfigSpec.Builder builder,String p,double v,double min,double max,String c){return ConfigLayout.decimal("water-style-server.toml",builder.comment(c).defineInRange(p,v,min,max),min,max,c);}
}
