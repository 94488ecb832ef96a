/*
 * Defines a seven-stage race chain whose stats, skills and evolution requirements scale with the
 * stage. Each instance holds one Stage, which picks its config section and drives the attribute
 * modifiers, the cumulative intrinsic skills, the learnable magic and the linear next and previous
 * evolution links. Modifiers are written under fixed ids, removed before being re-added, and
 * refreshed on the server every 200 ticks. The first four stages need maximum EP plus used dragon
 * essence to evolve, KING and later stages need a count of met criteria, and the race ability
 * toggles player flight.
 */
package com.misaria.race;

import com.mojang.datafixers.util.Pair;
import com.misaria.config.MisariaMagicRaceConfig;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaRaces;
import com.misaria.util.EpQueries;
import com.misaria.util.PlayerStatsAccess;
import com.misaria.util.SkillGrantService;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.RaceUtils;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.CommonSkills;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Stats come from the config section for this stage, while aura range, magicule range and icon are
 * borrowed from the arch daemon race.
 */
public final class DemonDragonRace extends TensuraRace {
    /**
     * Declaration order matters: ordinal arithmetic sets the flying speed, the knockback
     * resistance, the evolution links and the stage thresholds for skills and requirements.
     */
    public enum Stage { LESSER, DEMON_DRAGON, GREATER, ARCH, KING, LORD, GOD }
    /**
     * Each multiplied or flat bonus goes under STATS, one modifier per attribute; FLAT_HEALTH is a
     * second id so max health and spiritual health can carry a multiplied and a flat modifier at
     * the same time.
     */
    private static final ResourceLocation STATS = ResourceLocation.fromNamespaceAndPath("misaria","demon_dragon_stats"), FLAT_HEALTH = ResourceLocation.fromNamespaceAndPath("misaria","demon_dragon_flat_health");
    private final Stage stage;
    public DemonDragonRace(Stage stage){super(ManasRace.Difficulty.EASY); this.stage=stage;}
    public Stage stage(){return stage;}
    /**
     * Returns 1 minus the configured self aftereffect reduction for any demon dragon stage and 1
     * for every other race. A reduction of 0.25 gives 0.75.
     */
    public static double aftereffectMultiplier(LivingEntity e){return RaceAPI.getRaceFrom(e).getRace().filter(r->r.getRace() instanceof DemonDragonRace).map(r->1D-((DemonDragonRace)r.getRace()).config().selfAftereffectReduction.get()).orElse(1D);}
    /**
     * The switch covers every Stage constant, so each stage resolves to exactly one config section
     * and no default branch is needed.
     */
    private MisariaMagicRaceConfig.Stage config(){MisariaMagicRaceConfig.DemonDragon c=MisariaMagicRaceConfig.VALUES.demonDragon; return switch(stage){case LESSER->c.lesser;case DEMON_DRAGON->c.demonDragon;case GREATER->c.greater;case ARCH->c.arch;case KING->c.king;case LORD->c.lord;case GOD->c.god;};}
    @Override public Pair<Double,Double> getBaseAuraRange(){return TensuraRaces.ARCH_DAEMON.get().getBaseAuraRange();} @Override public Pair<Double,Double> getBaseMagiculeRange(){return TensuraRaces.ARCH_DAEMON.get().getBaseMagiculeRange();} public Alignment getAlignment(){return Alignment.MAJIN;} public ResourceLocation getRaceIcon(){return TensuraRaces.ARCH_DAEMON.get().getRaceIcon();}
    /**
     * Flying speed grows by 0.1 per stage, from 0.5 at LESSER to 1.1 at GOD. Knockback resistance
     * is 0.45 plus 0.1 per stage, capped at 1: LORD gets 0.95 and GOD gets 1 instead of 1.05.
     * Magic cost gets the negated backlash reduction as a total multiplier, so a reduction of 0.2
     * scales cost by 0.8. Armor toughness is half of the armor bonus.
     */
    public void addAttributeModifiers(ManasRaceInstance i,LivingEntity e){var c=config(); apply(e,Attributes.MAX_HEALTH,c.healthBonus.get(),AttributeModifier.Operation.ADD_MULTIPLIED_BASE); apply(e,TensuraAttributes.MAX_SPIRITUAL_HEALTH,c.healthBonus.get(),AttributeModifier.Operation.ADD_MULTIPLIED_BASE); apply(e,Attributes.MAX_HEALTH,FLAT_HEALTH,c.flatHealthBonus.get(),AttributeModifier.Operation.ADD_VALUE); apply(e,TensuraAttributes.MAX_SPIRITUAL_HEALTH,FLAT_HEALTH,c.flatHealthBonus.get(),AttributeModifier.Operation.ADD_VALUE); apply(e,TensuraAttributes.MAX_MAGICULE,c.magiculeBonus.get(),AttributeModifier.Operation.ADD_MULTIPLIED_BASE); apply(e,TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,c.regenerationBonus.get(),AttributeModifier.Operation.ADD_VALUE); apply(e,TensuraAttributes.MAGIC_COST_MULTIPLIER,-c.magicBacklashReduction.get(),AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL); apply(e,Attributes.FLYING_SPEED,.5+stage.ordinal()*.1,AttributeModifier.Operation.ADD_MULTIPLIED_BASE); apply(e,Attributes.MOVEMENT_SPEED,c.movementSpeedBonus.get(),AttributeModifier.Operation.ADD_MULTIPLIED_BASE); apply(e,Attributes.ATTACK_SPEED,c.attackSpeedBonus.get(),AttributeModifier.Operation.ADD_MULTIPLIED_BASE); apply(e,Attributes.ATTACK_DAMAGE,c.attackDamageBonus.get(),AttributeModifier.Operation.ADD_MULTIPLIED_BASE); apply(e,Attributes.ARMOR,c.armorBonus.get(),AttributeModifier.Operation.ADD_VALUE); apply(e,Attributes.ARMOR_TOUGHNESS,c.armorBonus.get()*.5,AttributeModifier.Operation.ADD_VALUE); apply(e,Attributes.KNOCKBACK_RESISTANCE,Math.min(1,.45+stage.ordinal()*.1),AttributeModifier.Operation.ADD_VALUE); applyMagicBoosts(e,c.magicDamageBonus.get());}
    /**
     * Removal mirrors every id used when adding, including FLAT_HEALTH and all eleven element
     * boosts. The tick handler re-applies the modifiers every 200 ticks on the server only;
     * because apply removes before it adds, nothing stacks, and changed config values are picked
     * up on the next refresh.
     */
    public void removeAttributeModifiers(ManasRaceInstance i,LivingEntity e){remove(e,Attributes.MAX_HEALTH); remove(e,TensuraAttributes.MAX_SPIRITUAL_HEALTH); remove(e,Attributes.MAX_HEALTH,FLAT_HEALTH); remove(e,TensuraAttributes.MAX_SPIRITUAL_HEALTH,FLAT_HEALTH); remove(e,TensuraAttributes.MAX_MAGICULE); remove(e,TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER); remove(e,TensuraAttributes.MAGIC_COST_MULTIPLIER); remove(e,Attributes.FLYING_SPEED); remove(e,Attributes.MOVEMENT_SPEED); remove(e,Attributes.ATTACK_SPEED); remove(e,Attributes.ATTACK_DAMAGE); remove(e,Attributes.ARMOR); remove(e,Attributes.ARMOR_TOUGHNESS); remove(e,Attributes.KNOCKBACK_RESISTANCE); removeMagicBoosts(e);} public boolean canTick(ManasRaceInstance i,LivingEntity e){return true;} public void onTick(ManasRaceInstance i,LivingEntity e){if(!e.level().isClientSide&&e.tickCount%200==0)addAttributeModifiers(i,e);}
    /**
     * Attributes the entity lacks are skipped silently. Removing the old modifier first matters
     * because adding a second modifier with an id already present on the instance would conflict,
     * and it keeps repeated applies idempotent.
     */
    private static void apply(LivingEntity e,Holder<Attribute> a,double n,AttributeModifier.Operation o){apply(e,a,STATS,n,o);} private static void apply(LivingEntity e,Holder<Attribute> a,ResourceLocation id,double n,AttributeModifier.Operation o){AttributeInstance i=e.getAttribute(a); if(i==null)return; i.removeModifier(id); i.addPermanentModifier(new AttributeModifier(id,n,o));} private static void remove(LivingEntity e,Holder<Attribute> a){remove(e,a,STATS);} private static void remove(LivingEntity e,Holder<Attribute> a,ResourceLocation id){AttributeInstance i=e.getAttribute(a); if(i!=null)i.removeModifier(id);}
    /**
     * Applies the same magic damage bonus, as a multiplier of the base value, to each of the
     * eleven element boost attributes; the removal loop walks the same list so every boost is
     * cleared.
     */
    private static void applyMagicBoosts(LivingEntity e,double n){for(var a:List.of(TensuraAttributes.EARTH_BOOST,TensuraAttributes.DARKNESS_BOOST,TensuraAttributes.FLAME_BOOST,TensuraAttributes.LIGHT_BOOST,TensuraAttributes.SPACE_BOOST,TensuraAttributes.WATER_BOOST,TensuraAttributes.WIND_BOOST,TensuraAttributes.GRAVITY_BOOST,TensuraAttributes.LIGHTNING_BOOST,TensuraAttributes.ILLUSION_BOOST,TensuraAttributes.SOUND_BOOST))apply(e,a,n,AttributeModifier.Operation.ADD_MULTIPLIED_BASE);} private static void removeMagicBoosts(LivingEntity e){for(var a:List.of(TensuraAttributes.EARTH_BOOST,TensuraAttributes.DARKNESS_BOOST,TensuraAttributes.FLAME_BOOST,TensuraAttributes.LIGHT_BOOST,TensuraAttributes.SPACE_BOOST,TensuraAttributes.WATER_BOOST,TensuraAttributes.WIND_BOOST,TensuraAttributes.GRAVITY_BOOST,TensuraAttributes.LIGHTNING_BOOST,TensuraAttributes.ILLUSION_BOOST,TensuraAttributes.SOUND_BOOST))remove(e,a);}
    /**
     * The chain is linear: each stage evolves only into the stage one higher, and GOD returns
     * null, which gives an empty next list. LESSER points back to the arch daemon race, and every
     * other stage points to the stage one lower.
     */
    public ManasRace getDefaultEvolution(ManasRaceInstance i,LivingEntity e){return stage==Stage.GOD?null:MisariaRaces.byStage(stage.ordinal()+1).get();} public List<ManasRace> getNextEvolutions(ManasRaceInstance i,LivingEntity e){var n=getDefaultEvolution(i,e); return n==null?List.of():List.of(n);} public List<ManasRace> getPreviousEvolutions(ManasRaceInstance i,LivingEntity e){return List.of(stage==Stage.LESSER?TensuraRaces.ARCH_DAEMON.get():MisariaRaces.byStage(stage.ordinal()-1).get());}
    /**
     * LESSER through ARCH split progress evenly between maximum EP and used dragon essence,
     * weighted 50 each. KING and LORD read their required criteria count from config, GOD falls to
     * the default of 4, and that single combined requirement carries all 100 weight.
     */
    public Map<EvolutionRequirement,Float> getEvolutionRequirements(ManasRaceInstance i,LivingEntity e){var c=config(); if(stage.ordinal()<=Stage.ARCH.ordinal()){Map<EvolutionRequirement,Float> m=new LinkedHashMap<>(); m.put(new MaximumEpRequirement(c.ep.get()),50F); m.put(new EssenceRequirement(c.essence.get(),false),50F); return m;} int need=switch(stage){case KING->MisariaMagicRaceConfig.VALUES.demonDragon.kingCriteria.get(); case LORD->MisariaMagicRaceConfig.VALUES.demonDragon.lordCriteria.get(); default->4;}; return Map.of(new CombinedEndgameRequirement(c.ep.get(),c.essence.get(),need),100F);}
    /**
     * Skill sets are cumulative: each threshold adds to the lower ones, so GOD holds every listed
     * skill.
     */
    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance i,LivingEntity e){List<ManasSkill> s=new ArrayList<>(); add(s,CommonSkills.SELF_REGENERATION.get(),ExtraSkills.MAGIC_SENSE.get(),ResistanceSkills.POISON_RESISTANCE.get(),ResistanceSkills.HEAT_RESISTANCE.get()); if(stage.ordinal()>=Stage.DEMON_DRAGON.ordinal())add(s,IntrinsicSkills.DRAGON_SKIN.get(),IntrinsicSkills.DRAGON_EAR.get(),ResistanceSkills.COLD_RESISTANCE.get(),ResistanceSkills.PARALYSIS_RESISTANCE.get()); if(stage.ordinal()>=Stage.GREATER.ordinal())add(s,IntrinsicSkills.DRAGON_EYE.get(),ResistanceSkills.PAIN_NULLIFICATION.get(),ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get(),ResistanceSkills.MAGIC_RESISTANCE.get()); if(stage.ordinal()>=Stage.ARCH.ordinal())add(s,ExtraSkills.MULTILAYER_BARRIER.get(),ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get(),ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get()); if(stage.ordinal()>=Stage.KING.ordinal())add(s,IntrinsicSkills.DIVINE_KI_RELEASE.get(),ExtraSkills.ULTRASPEED_REGENERATION.get(),ExtraSkills.UNIVERSAL_PERCEPTION.get(),ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get()); if(stage.ordinal()>=Stage.LORD.ordinal())add(s,IntrinsicSkills.DRAGON_MODE.get(),ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get(),ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get(),ResistanceSkills.MAGIC_NULLIFICATION.get()); if(stage==Stage.GOD)add(s,ExtraSkills.INFINITE_REGENERATION.get(),ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get(),ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get(),ResistanceSkills.HOLY_ATTACK_RESISTANCE.get(),ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get()); return s;}
    /**
     * Insertion order is kept and duplicates are skipped, so overlapping tiers never list a skill
     * twice.
     */
    private static void add(List<ManasSkill> s,ManasSkill... m){for(var v:m)if(!s.contains(v))s.add(v);}

    @Override
    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        // The base learnable list is taken from the daemon race matching the stage; paired stages
        // share one source, such as DEMON_DRAGON and GREATER with the greater daemon.
        TensuraRace daemon = switch (stage) {
            case LESSER -> TensuraRaces.LESSER_DAEMON.get();
            case DEMON_DRAGON, GREATER -> TensuraRaces.GREATER_DAEMON.get();
            case ARCH -> TensuraRaces.ARCH_DAEMON.get();
            case KING -> TensuraRaces.DAEMON_LORD.get();
            case LORD, GOD -> TensuraRaces.DEVIL_LORD.get();
        };
        // Copying into a new ArrayList lets the extra magic be appended without writing into the
        // list that the daemon race returned.
        List<TensuraSkill> skills = new ArrayList<>(daemon.getIntrinsicLearnable(instance, entity));
        // KING and later stages also get six Misaria magics on top of the daemon list.
        if (stage.ordinal() >= Stage.KING.ordinal()) {
            addLearnable(skills, MisariaMagics.FLIGHT.get(), MisariaMagics.PUSH.get(), MisariaMagics.PULL.get(), MisariaMagics.GRAVITY_CIRCLE_AMPLIFICATION.get(), MisariaMagics.GRAVITY_AMPLIFICATION.get(), MisariaMagics.DETOXIFICATION.get());
        }
        return skills;
    }
    private static void addLearnable(List<TensuraSkill> skills, ManasSkill... values) {
        for (ManasSkill value : values) {
            // Values that are not TensuraSkill are dropped, because the list type only holds
            // TensuraSkill, and entries already present from the daemon list are skipped.
            if (value instanceof TensuraSkill candidate && !skills.contains(candidate)) skills.add(candidate);
        }
    }

    @Override
    public void gainIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        // With the daemon auto-magic game rule on, no intrinsic learnable magic is granted for any
        // stage.
        if (!entity.level().getGameRules().getBoolean(TensuraGameRules.DISABLE_DAEMON_AUTO_MAGIC)) {
            super.gainIntrinsicLearnable(instance, entity);
        }
    }

    @Override
    public void triggerEvolutionRewards(ManasRaceInstance instance, LivingEntity entity) {
        super.triggerEvolutionRewards(instance, entity);
        // Only reaching GOD grants the Flight magic, after the inherited rewards have run.
        if (stage == Stage.GOD) SkillGrantService.grant(entity, MisariaMagics.FLIGHT.get(), true, true);
    }

    /**
     * Does nothing for non-players, spectators and creative players. If flight is already allowed
     * and canStillFly reports true with these flags, flight stays on and no sound plays; otherwise
     * it is turned off. If flight was not allowed, it is enabled and flying starts at once.
     * onUpdateAbilities syncs the change before the buff sound plays at the player's position.
     */
    public void onActivateAbility(ManasRaceInstance i,LivingEntity e){if(!(e instanceof Player p)||p.isSpectator()||p.isCreative())return;Level l=p.level();if(p.getAbilities().mayfly){if(RaceUtils.canStillFly(p,true,true,false))return;p.getAbilities().mayfly=false;p.getAbilities().flying=false;}else{p.getAbilities().mayfly=true;p.getAbilities().flying=true;}p.onUpdateAbilities();l.playSound(null,p.getX(),p.getY(),p.getZ(),TensuraSoundEvents.BUFF_ACTIVATE.get(),TensuraSkill.ABILITY_SOUND,1,1);}

    /**
     * Progress comes from usage statistics for essence items, not from items held in the
     * inventory.
     */
    private static final class EssenceRequirement extends EvolutionRequirement {
        private final int required; private final boolean includeDaemon;
        private EssenceRequirement(int required,boolean includeDaemon){this.required=required;this.includeDaemon=includeDaemon;}
        /**
         * Non-players count 0. The server stat counter is used when available, and the mixin
         * accessor is the fallback for other players; a player with neither also counts 0. Dragon
         * essence uses are always counted, and daemon essence uses are added only when
         * includeDaemon is set.
         */
        private int count(LivingEntity entity){if(!(entity instanceof Player player))return 0;StatsCounter stats;if(player instanceof ServerPlayer sp)stats=sp.getStats();else if(player instanceof PlayerStatsAccess access)stats=access.misaria$getStats();else return 0;int count=stats.getValue(Stats.ITEM_USED.get(TensuraMobDropItems.DRAGON_ESSENCE.get()));if(includeDaemon)count+=stats.getValue(Stats.ITEM_USED.get(TensuraMobDropItems.DAEMON_ESSENCE.get()));return count;}
        /**
         * Progress is not clamped: 3 uses of 10 gives 0.3 and 15 uses gives 1.5, while a required
         * count of zero or less counts as complete.
         */
        public float getProgress(ManasRaceInstance instance,LivingEntity entity){return required<=0?1F:(float)count(entity)/required;}
        /**
         * The translation key names cumulative essence when daemon essence counts too and dragon
         * essence otherwise, with the required count as its argument.
         */
        public Component getRequirementComponent(ManasRaceInstance instance,LivingEntity entity){return Component.translatable(includeDaemon?"misaria.race.requirement.cumulative_essence":"misaria.race.requirement.dragon_essence",required);}
    }

    private static final class MaximumEpRequirement extends EvolutionRequirement {
        private final double required;
        private MaximumEpRequirement(double required){this.required=required;}
        /**
         * Progress is maximum EP divided by the target, unclamped: 30000 against 60000 gives 0.5.
         * A target of zero or less counts as complete.
         */
        public float getProgress(ManasRaceInstance instance,LivingEntity entity){return required<=0?1F:(float)(EpQueries.maximum(entity)/required);}
        public Component getRequirementComponent(ManasRaceInstance instance,LivingEntity entity){return Component.translatable("tensura.evolution_menu.ep_requirement",required);}
    }

    private static final class CombinedEndgameRequirement extends EvolutionRequirement {
        /**
         * ep and essence are the thresholds for two of the four criteria; requiredCriteria is how
         * many must be met.
         */
        private final long ep; private final int essence, requiredCriteria;
        private CombinedEndgameRequirement(long ep,int essence,int requiredCriteria){this.ep=ep;this.essence=essence;this.requiredCriteria=requiredCriteria;}
        // Counts satisfied criteria: named, true demon lord, maximum EP and cumulative essence.
        private int met(LivingEntity entity){int value=0; IExistence existence=TensuraStorages.getExistenceFrom(entity); if(existence.getName()!=null)value++; if(existence.isTrueDemonLord())value++; if(EpQueries.maximum(entity)>=ep)value++; if(new EssenceRequirement(essence,true).count(entity)>=essence)value++; return value;}
        /**
         * Progress is criteria met over criteria required, so 3 met of 4 gives 0.75, and meeting
         * all four when only 3 are needed gives about 1.33.
         */
        public float getProgress(ManasRaceInstance instance,LivingEntity entity){return met(entity)/(float)requiredCriteria;}
        /**
         * The criteria are counted again here, so the text shows current progress along with the
         * required count and both thresholds.
         */
        public Component getRequirementComponent(ManasRaceInstance instance,LivingEntity entity){return Component.translatable("misaria.race.requirement.endgame_criteria",met(entity),requiredCriteria,ep,essence).withStyle(ChatFormatting.LIGHT_PURPLE);}
    }
}
