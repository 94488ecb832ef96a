/*
 * Defines one TensuraRace class for a seven-stage dragon line, where the Stage enum picks the
 * config block, the evolution neighbours and which cumulative skill sets apply. Stat modifiers
 * come from the per-stage race config and the server balance config. They are applied under fixed
 * ids and re-applied every 200 server ticks, and on removal every id is stripped and current
 * health and spiritual health are clamped to the new maximums. Evolution into the stages up to
 * ARCH needs maximum EP and dragon essence, and later stages need a count of four endgame
 * criteria. The race ability toggles flight through a creative-flight attribute modifier.
 */
package com.misaria.feature.demondragon.race;

import com.mojang.datafixers.util.Pair;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.platform.config.MisariaMagicRaceConfig;
import com.misaria.registry.MisariaMagics;
import com.misaria.registry.MisariaRaces;
import com.misaria.shared.combat.OwnedAttributeModifiers;
import com.misaria.shared.combat.PlayerStatsAccess;
import com.misaria.shared.progression.EpQueries;
import com.misaria.shared.progression.SkillGrantService;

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
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForgeMod;

public final class DemonDragonRace extends TensuraRace {
    /**
     * Default modifier id used by the apply and remove overloads that take no id. Every attribute
     * that uses it shares this same id, so removing by attribute alone clears that attribute's
     * STATS modifier.
     */
    private static final ResourceLocation STATS = ResourceLocation.fromNamespaceAndPath(
            "misaria", "demon_dragon_stats");
    private static final ResourceLocation HEALTH = ResourceLocation.fromNamespaceAndPath(
            "misaria", "demon_dragon_health");
    /**
     * Max health and max spiritual health use these dedicated ids instead of STATS, which is why
     * addAttributeModifiers first strips STATS from those attributes.
     */
    private static final ResourceLocation SOUL_HEALTH = ResourceLocation.fromNamespaceAndPath(
            "misaria", "demon_dragon_soul_health");
    /**
     * This id is only ever removed, from max health and max spiritual health, and is never applied
     * here.
     */
    private static final ResourceLocation LEGACY_FLAT_HEALTH = ResourceLocation.fromNamespaceAndPath(
            "misaria", "demon_dragon_flat_health");
    private static final ResourceLocation RACIAL_FLIGHT = ResourceLocation.fromNamespaceAndPath(
            "misaria", "demon_dragon_flight");
    /**
     * Selects the config section, the server balance entry (by ordinal) and the previous and next
     * races in the evolution chain.
     */
    private final Stage stage;

    public DemonDragonRace(Stage stage) { super(ManasRace.Difficulty.EASY); this.stage = stage; }
    public Stage stage() { return stage; }

    /**
     * Looks up the entity's current race and, if it is any DemonDragonRace stage, returns 1 minus
     * that stage's selfAftereffectReduction. For example, a reduction of 0.25 gives 0.75. Any
     * other race, or none, gives 1.0.
     */
    public static double aftereffectMultiplier(LivingEntity entity) {
        return RaceAPI.getRaceFrom(entity).getRace()
                .filter(instance -> instance.getRace() instanceof DemonDragonRace)
                .map(instance -> 1.0 - ((DemonDragonRace) instance.getRace()).config().selfAftereffectReduction.get())
                .orElse(1.0);
    }

    private MisariaMagicRaceConfig.Stage config() {
        MisariaMagicRaceConfig.DemonDragon c = MisariaMagicRaceConfig.VALUES.demonDragon;
        // The switch expression has no default, so a new Stage value fails to compile until it
        // gets a case here.
        return switch (stage) {
            case LESSER -> c.lesser;
            case DEMON_DRAGON -> c.demonDragon;
            case GREATER -> c.greater;
            case ARCH -> c.arch;
            case KING -> c.king;
            case LORD -> c.lord;
            case GOD -> c.god;
        };
    }

    /**
     * Aura range, magicule range and icon are all taken from the arch daemon race rather than
     * configured per stage.
     */
    @Override public Pair<Double, Double> getBaseAuraRange() { return TensuraRaces.ARCH_DAEMON.get().getBaseAuraRange(); }
    @Override public Pair<Double, Double> getBaseMagiculeRange() { return TensuraRaces.ARCH_DAEMON.get().getBaseMagiculeRange(); }
    public Alignment getAlignment() { return Alignment.MAJIN; }
    public ResourceLocation getRaceIcon() { return TensuraRaces.ARCH_DAEMON.get().getRaceIcon(); }

    /**
     * Also called every 200 ticks by onTick, so config changes reach an entity without it changing
     * race.
     */
    public void addAttributeModifiers(ManasRaceInstance instance, LivingEntity entity) {
        MisariaMagicRaceConfig.Stage values = config();
        // Removes the STATS and legacy ids from health, spiritual health and magicule before
        // applying, so those attributes keep only the HEALTH and SOUL_HEALTH modifiers.
        // MAX_MAGICULE gets no new modifier.
        remove(entity, Attributes.MAX_HEALTH, STATS);
        remove(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, STATS);
        remove(entity, TensuraAttributes.MAX_MAGICULE, STATS);
        remove(entity, Attributes.MAX_HEALTH, LEGACY_FLAT_HEALTH);
        remove(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, LEGACY_FLAT_HEALTH);
        apply(entity, Attributes.MAX_HEALTH, HEALTH, values.healthBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        apply(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, SOUL_HEALTH, values.soulHealthBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        // The config holds a multiplier but is stored as an additive delta clamped at zero. For
        // example, 1.5 adds 0.5, while 0.8 adds 0 instead of lowering regeneration.
        apply(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, Math.max(0.0, values.regenerationMultiplier.get() - 1.0), AttributeModifier.Operation.ADD_VALUE);
        // A negative ADD_MULTIPLIED_TOTAL scales the final cost. For example, a reduction of 0.2
        // multiplies the cost by 0.8.
        apply(entity, TensuraAttributes.MAGIC_COST_MULTIPLIER, -values.magicBacklashReduction.get(), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // The server balance entry is indexed by stage ordinal, so the Stage order must match that
        // config's order.
        var server = ServerBalanceConfig.race(stage.ordinal());
        // ADD_MULTIPLIED_BASE adds a fraction of the base value. For example, 0.2 adds 20 percent
        // of base flying speed.
        apply(entity, Attributes.FLYING_SPEED, server.flightSpeedBonus.get(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        apply(entity, Attributes.MOVEMENT_SPEED, values.movementSpeedBonus.get(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        apply(entity, Attributes.ATTACK_SPEED, values.attackSpeedBonus.get(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        apply(entity, Attributes.ATTACK_DAMAGE, values.attackDamageBonus.get(), AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        apply(entity, Attributes.ARMOR, values.armorBonus.get(), AttributeModifier.Operation.ADD_VALUE);
        // Toughness is derived from armor. For example, an armorBonus of 10 with toughnessPerArmor
        // of 0.5 gives 5 toughness.
        apply(entity, Attributes.ARMOR_TOUGHNESS, values.armorBonus.get() * server.toughnessPerArmor.get(), AttributeModifier.Operation.ADD_VALUE);
        apply(entity, Attributes.KNOCKBACK_RESISTANCE, server.knockbackResistance.get(), AttributeModifier.Operation.ADD_VALUE);
        applyMagicBoosts(entity, values.magicDamageBonus.get());
    }

    /**
     * Removes every id that addAttributeModifiers can apply, plus the legacy id and the racial
     * flight modifier, so nothing from this race stays on the entity.
     */
    public void removeAttributeModifiers(ManasRaceInstance instance, LivingEntity entity) {
        remove(entity, Attributes.MAX_HEALTH, HEALTH);
        remove(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, SOUL_HEALTH);
        remove(entity, Attributes.MAX_HEALTH, LEGACY_FLAT_HEALTH);
        remove(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, LEGACY_FLAT_HEALTH);
        remove(entity, Attributes.MAX_HEALTH, STATS);
        remove(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH, STATS);
        remove(entity, TensuraAttributes.MAX_MAGICULE, STATS);
        remove(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        remove(entity, TensuraAttributes.MAGIC_COST_MULTIPLIER);
        remove(entity, Attributes.FLYING_SPEED);
        remove(entity, Attributes.MOVEMENT_SPEED);
        remove(entity, Attributes.ATTACK_SPEED);
        remove(entity, Attributes.ATTACK_DAMAGE);
        remove(entity, Attributes.ARMOR);
        remove(entity, Attributes.ARMOR_TOUGHNESS);
        remove(entity, Attributes.KNOCKBACK_RESISTANCE);
        removeMagicBoosts(entity);
        OwnedAttributeModifiers.remove(entity, NeoForgeMod.CREATIVE_FLIGHT, RACIAL_FLIGHT);

        // Flying state and health clamping change only on the server side.
        if (!entity.level().isClientSide) {
            if (entity instanceof Player player) {
                // Removing the creative-flight modifier does not clear the active flying flag,
                // so stop flight unless the player may still fly by other means.
                if (!player.mayFly() && !player.isCreative() && !player.isSpectator()) {
                    player.getAbilities().flying = false;
                }
                // Pushes the changed abilities after flying may have been turned off.
                player.onUpdateAbilities();
            }

            // Lower max health does not lower current health by itself. For example, health 60
            // with a new max of 20 becomes 20.
            entity.setHealth(Math.min(entity.getHealth(), entity.getMaxHealth()));
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            // The same clamp applies to spiritual health against its attribute value, and the
            // storage is then flagged as changed.
            existence.setSpiritualHealth(Math.min(existence.getSpiritualHealth(), entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)));
            existence.markDirty();
        }
    }

    public boolean canTick(ManasRaceInstance instance, LivingEntity entity) {
        return true;
    }

    public void onTick(ManasRaceInstance instance, LivingEntity entity) {
        // tickCount % 200 runs the refresh once every 200 ticks, on the server only.
        if (!entity.level().isClientSide && entity.tickCount % 200 == 0) addAttributeModifiers(instance, entity);
    }

    /**
     * These overloads default the id to STATS and route every application through
     * OwnedAttributeModifiers.reconcile.
     */
    private static void apply(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
                              double amount, AttributeModifier.Operation operation) {
        apply(entity, attribute, STATS, amount, operation);
    }

    private static void apply(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
                              ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        OwnedAttributeModifiers.reconcile(entity, attribute, id, true, amount, operation);
    }

    private static void remove(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        remove(entity, attribute, STATS);
    }

    private static void remove(LivingEntity entity,
                               net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
                               ResourceLocation id) {
        // getAttribute returns null when the entity has no such attribute, so removal is skipped
        // instead of failing.
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.removeModifier(id);
    }

    /**
     * Applies the same magic damage bonus to eleven element boost attributes. This list must stay
     * identical to the one in removeMagicBoosts, or boosts will be left behind on removal.
     */
    private static void applyMagicBoosts(LivingEntity entity, double amount) {
        for (var attribute : List.of(
                TensuraAttributes.EARTH_BOOST,
                TensuraAttributes.DARKNESS_BOOST,
                TensuraAttributes.FLAME_BOOST,
                TensuraAttributes.LIGHT_BOOST,
                TensuraAttributes.SPACE_BOOST,
                TensuraAttributes.WATER_BOOST,
                TensuraAttributes.WIND_BOOST,
                TensuraAttributes.GRAVITY_BOOST,
                TensuraAttributes.LIGHTNING_BOOST,
                TensuraAttributes.ILLUSION_BOOST,
                TensuraAttributes.SOUND_BOOST
        )) apply(entity, attribute, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    private static void removeMagicBoosts(LivingEntity entity) {
        for (var attribute : List.of(
                TensuraAttributes.EARTH_BOOST,
                TensuraAttributes.DARKNESS_BOOST,
                TensuraAttributes.FLAME_BOOST,
                TensuraAttributes.LIGHT_BOOST,
                TensuraAttributes.SPACE_BOOST,
                TensuraAttributes.WATER_BOOST,
                TensuraAttributes.WIND_BOOST,
                TensuraAttributes.GRAVITY_BOOST,
                TensuraAttributes.LIGHTNING_BOOST,
                TensuraAttributes.ILLUSION_BOOST,
                TensuraAttributes.SOUND_BOOST
        )) remove(entity, attribute);
    }

    public ManasRace getDefaultEvolution(ManasRaceInstance instance, LivingEntity entity) {
        // GOD is checked first, so stage.ordinal() + 1 never goes past the last stage. A next
        // stage disabled by allowEvolutionInto also yields null.
        return stage == Stage.GOD || !ServerBalanceConfig.race(stage.ordinal() + 1).allowEvolutionInto.get()
                ? null : MisariaRaces.byStage(stage.ordinal() + 1).get();
    }

    public List<ManasRace> getNextEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        ManasRace next = getDefaultEvolution(instance, entity);
        // An empty list means the race has no further evolution, either because it is GOD or
        // because the next stage is disabled.
        return next == null ? List.of() : List.of(next);
    }

    public List<ManasRace> getPreviousEvolutions(ManasRaceInstance instance, LivingEntity entity) {
        // LESSER is entered from the arch daemon race, and every other stage from the stage one
        // ordinal below it.
        return List.of(stage == Stage.LESSER
                ? TensuraRaces.ARCH_DAEMON.get()
                : MisariaRaces.byStage(stage.ordinal() - 1).get());
    }

    public Map<EvolutionRequirement, Float> getEvolutionRequirements(ManasRaceInstance previous, LivingEntity entity) {
        MisariaMagicRaceConfig.Stage c = config();
        // Stages up to ARCH use two requirements weighted 50 each. The LinkedHashMap keeps the EP
        // requirement listed before the essence requirement.
        if (stage.ordinal() <= Stage.ARCH.ordinal()) {
            Map<EvolutionRequirement, Float> requirements = new LinkedHashMap<>();
            requirements.put(new MaximumEpRequirement(c.ep.get()), 50.0F);
            // The false flag means only dragon essence uses are counted at these stages.
            requirements.put(new EssenceRequirement(c.essence.get(), false), 50.0F);
            return requirements;
        }
        // King and Lord take their criteria count from the config; God needs all four.
        int required = switch (stage) {
            case KING -> MisariaMagicRaceConfig.VALUES.demonDragon.kingCriteria.get();
            case LORD -> MisariaMagicRaceConfig.VALUES.demonDragon.lordCriteria.get();
            // Only GOD reaches this default, since KING and LORD have their own cases and earlier
            // stages returned above.
            default -> 4;
        };
        // Later stages use one combined requirement carrying the full weight. For example, with
        // kingCriteria at 2, meeting 2 of the 4 criteria gives full progress.
        return Map.of(new CombinedEndgameRequirement(c.ep.get(), c.essence.get(), required), 100.0F);
    }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        // Skill sets are cumulative: each threshold adds its group on top of every lower one, so a
        // LORD gets the base, DEMON_DRAGON, GREATER, ARCH, KING and LORD groups.
        List<ManasSkill> skills = new ArrayList<>();
        add(skills,
                CommonSkills.SELF_REGENERATION.get(),
                ExtraSkills.MAGIC_SENSE.get(),
                ResistanceSkills.POISON_RESISTANCE.get(),
                ResistanceSkills.HEAT_RESISTANCE.get());

        if (stage.ordinal() >= Stage.DEMON_DRAGON.ordinal()) {
            add(skills,
                    IntrinsicSkills.DRAGON_SKIN.get(),
                    IntrinsicSkills.DRAGON_EAR.get(),
                    ResistanceSkills.COLD_RESISTANCE.get(),
                    ResistanceSkills.PARALYSIS_RESISTANCE.get());
        }
        if (stage.ordinal() >= Stage.GREATER.ordinal()) {
            add(skills,
                    IntrinsicSkills.DRAGON_EYE.get(),
                    ResistanceSkills.PAIN_NULLIFICATION.get(),
                    ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get(),
                    ResistanceSkills.MAGIC_RESISTANCE.get());
        }
        if (stage.ordinal() >= Stage.ARCH.ordinal()) {
            add(skills,
                    ExtraSkills.MULTILAYER_BARRIER.get(),
                    ResistanceSkills.SPIRITUAL_ATTACK_RESISTANCE.get(),
                    ResistanceSkills.ABNORMAL_CONDITION_RESISTANCE.get());
        }
        if (stage.ordinal() >= Stage.KING.ordinal()) {
            add(skills,
                    IntrinsicSkills.DIVINE_KI_RELEASE.get(),
                    ExtraSkills.ULTRASPEED_REGENERATION.get(),
                    ExtraSkills.UNIVERSAL_PERCEPTION.get(),
                    ResistanceSkills.GRAVITY_ATTACK_RESISTANCE.get());
        }
        if (stage.ordinal() >= Stage.LORD.ordinal()) {
            add(skills,
                    IntrinsicSkills.DRAGON_MODE.get(),
                    ResistanceSkills.ABNORMAL_CONDITION_NULLIFICATION.get(),
                    ResistanceSkills.PHYSICAL_ATTACK_NULLIFICATION.get(),
                    ResistanceSkills.MAGIC_NULLIFICATION.get());
        }
        if (stage == Stage.GOD) {
            add(skills,
                    ExtraSkills.INFINITE_REGENERATION.get(),
                    ResistanceSkills.SPIRITUAL_ATTACK_NULLIFICATION.get(),
                    ResistanceSkills.GRAVITY_ATTACK_NULLIFICATION.get(),
                    ResistanceSkills.HOLY_ATTACK_RESISTANCE.get(),
                    ResistanceSkills.DARKNESS_ATTACK_RESISTANCE.get());
        }
        return skills;
    }

    private static void add(List<ManasSkill> list, ManasSkill... skills) {
        // Skips skills already in the list, keeping first-insertion order. This is a linear
        // contains check per skill.
        for (ManasSkill skill : skills) if (!list.contains(skill)) list.add(skill);
    }

    @Override
    public List<TensuraSkill> getIntrinsicLearnable(
            ManasRaceInstance instance, LivingEntity entity) {
        // Start from the learnable list of the matching daemon race.
        TensuraRace daemon = switch (stage) {
            case LESSER -> TensuraRaces.LESSER_DAEMON.get();
            case DEMON_DRAGON, GREATER -> TensuraRaces.GREATER_DAEMON.get();
            case ARCH -> TensuraRaces.ARCH_DAEMON.get();
            case KING -> TensuraRaces.DAEMON_LORD.get();
            case LORD, GOD -> TensuraRaces.DEVIL_LORD.get();
        };
        // Copies the daemon race's list into a new ArrayList, so the additions below change only
        // this copy.
        List<TensuraSkill> skills =
                new ArrayList<>(daemon.getIntrinsicLearnable(instance, entity));

        // King and above can also learn these utility magics.
        if (stage.ordinal() >= Stage.KING.ordinal()) {
            addLearnable(skills,
                    MisariaMagics.FLIGHT.get(),
                    MisariaMagics.PUSH.get(),
                    MisariaMagics.PULL.get(),
                    MisariaMagics.GRAVITY_CIRCLE_AMPLIFICATION.get(),
                    MisariaMagics.GRAVITY_AMPLIFICATION.get(),
                    MisariaMagics.DETOXIFICATION.get());
        }
        return skills;
    }

    private static void addLearnable(List<TensuraSkill> list,
                                     ManasSkill... skills) {
        for (ManasSkill skill : skills) {
            // Entries that are not TensuraSkill are silently dropped, because the list only holds
            // TensuraSkill.
            if (skill instanceof TensuraSkill tensura
                    && !list.contains(tensura)) {
                list.add(tensura);
            }
        }
    }

    @Override
    public void gainIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        // The DISABLE_DAEMON_AUTO_MAGIC game rule turns off the inherited automatic learning of
        // daemon magic for this race too.
        if (!entity.level().getGameRules().getBoolean(TensuraGameRules.DISABLE_DAEMON_AUTO_MAGIC)) {
            super.gainIntrinsicLearnable(instance, entity);
        }
    }

    @Override
    public void triggerEvolutionRewards(ManasRaceInstance instance, LivingEntity entity) {
        // After the base rewards, health, spiritual health, magicule and aura are refilled to
        // their current maximums.
        super.triggerEvolutionRewards(instance, entity);
        entity.setHealth(entity.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setSpiritualHealth(entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        TensuraEnergyAccess.setMagicule(entity, EnergyHelper.getMaxMagicule(entity));
        TensuraEnergyAccess.setAura(entity, EnergyHelper.getMaxAura(entity));
        existence.markDirty();

        // The God stage is granted Flight outright.
        if (stage == Stage.GOD) {
            // GOD is the only stage granted Flight directly. KING and LORD only get it as
            // learnable.
            SkillGrantService.grant(entity, MisariaMagics.FLIGHT.get(), true, true);
        }
    }

    // Toggles racial flight through a creative-flight modifier.
    public void onActivateAbility(ManasRaceInstance instance, LivingEntity entity) {
        // Spectators and creative players already control flight themselves, so the toggle does
        // nothing for them.
        if (!(entity instanceof Player player) || player.isSpectator() || player.isCreative()) return;
        var level = player.level();
        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        // If the racial modifier is present, this activation turns racial flight off.
        if (flight != null && flight.getModifier(RACIAL_FLIGHT) != null) {
            OwnedAttributeModifiers.remove(player, NeoForgeMod.CREATIVE_FLIGHT, RACIAL_FLIGHT);
            // The player keeps flying if some other source still allows flight.
            if (!player.mayFly()) player.getAbilities().flying = false;
        } else {
            // No modifier is added when the player can already fly by other means, so the toggle
            // never stacks with another flight source.
            if (player.mayFly() || RaceUtils.canStillFly(player, true, true, false)) return;
            OwnedAttributeModifiers.reconcile(player, NeoForgeMod.CREATIVE_FLIGHT, RACIAL_FLIGHT,
                    true, 1.0, AttributeModifier.Operation.ADD_VALUE);
            // Flight starts at once instead of waiting for the player to jump twice.
            player.getAbilities().flying = true;
        }
        player.onUpdateAbilities();
        // A null player argument plays the activation sound at the player's position for everyone
        // nearby.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.BUFF_ACTIVATE.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
    }

    /**
     * Ordinal order matters: it drives the skill and requirement thresholds, the server balance
     * index and MisariaRaces.byStage for the previous and next races.
     */
    public enum Stage { LESSER, DEMON_DRAGON, GREATER, ARCH, KING, LORD, GOD }

    private static final class EssenceRequirement extends EvolutionRequirement {
        private final int required; private final boolean includeDaemon;
        private EssenceRequirement(int required, boolean includeDaemon) {
            this.required = required; this.includeDaemon = includeDaemon;
        }
        /**
         * Counts how many times the player has used dragon essence, plus daemon essence when
         * includeDaemon is set, from the player's item-use statistics. Non-players count 0.
         */
        private int count(LivingEntity entity) {
            if (!(entity instanceof Player player)) return 0;
            // A server player reads its own stats, while other players read them through
            // PlayerStatsAccess. Without either, the count is 0.
            StatsCounter stats = player instanceof ServerPlayer server ? server.getStats()
                    : player instanceof PlayerStatsAccess access ? access.misaria$getStats() : null;
            if (stats == null) return 0;
            int count = stats.getValue(Stats.ITEM_USED.get(TensuraMobDropItems.DRAGON_ESSENCE.get()));
            if (includeDaemon) count += stats.getValue(Stats.ITEM_USED.get(TensuraMobDropItems.DAEMON_ESSENCE.get()));
            return count;
        }
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            // Progress is not capped. For example, 15 uses against 10 required gives 1.5, and a
            // required value of 0 or less is treated as met.
            return required <= 0 ? 1.0F : (float) count(entity) / required;
        }
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.translatable(includeDaemon
                    ? "misaria.race.requirement.cumulative_essence"
                    : "misaria.race.requirement.dragon_essence", required);
        }
    }

    private static final class MaximumEpRequirement extends EvolutionRequirement {
        private final double required;
        private MaximumEpRequirement(double required) { this.required = required; }
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            // Divides maximum EP by the target, uncapped like the essence progress. A target of 0
            // or less counts as met.
            return required <= 0 ? 1.0F : (float) (EpQueries.maximum(entity) / required);
        }
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            return Component.translatable("tensura.evolution_menu.ep_requirement", required);
        }
    }

    private static final class CombinedEndgameRequirement extends EvolutionRequirement {
        private final long ep; private final int essence, requiredCriteria;
        private CombinedEndgameRequirement(long ep, int essence, int requiredCriteria) {
            this.ep = ep; this.essence = essence; this.requiredCriteria = requiredCriteria;
        }
        /**
         * Counts four criteria, one point each: the existence has a non-null name, it is a true
         * demon lord, its maximum EP reaches ep, and its combined dragon and daemon essence uses
         * reach essence.
         */
        private int met(LivingEntity entity) {
            int value = 0;
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            if (existence.getName() != null) value++;
            if (existence.isTrueDemonLord()) value++;
            if (EpQueries.maximum(entity) >= ep) value++;
            // Builds a temporary EssenceRequirement with daemon essence included only to reuse its
            // counting.
            if (new EssenceRequirement(essence, true).count(entity) >= essence) value++;
            return value;
        }
        public float getProgress(ManasRaceInstance instance, LivingEntity entity) {
            // Met criteria over the required count. For example, 3 met of 4 gives 0.75, and 3 met
            // with 2 required gives 1.5.
            return (float) met(entity) / requiredCriteria;
        }
        public Component getRequirementComponent(ManasRaceInstance instance, LivingEntity entity) {
            // The translation gets met, required, the EP target and the essence target in that
            // order.
            return Component.translatable("misaria.race.requirement.endgame_criteria",
                    met(entity), requiredCriteria, ep, essence)
                    .withStyle(ChatFormatting.LIGHT_PURPLE);
        }
    }
}
