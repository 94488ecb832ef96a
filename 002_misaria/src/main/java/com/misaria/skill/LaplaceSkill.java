/*
 * Implements the Laplace ultimate skill: a toggled, seven-mode ability that keeps its holder's
 * magicule full, scales outgoing and incoming damage, and drives timed states (Demon God
 * transform, Magic Dominion field, reincarnation charges) stored as game-time deadlines in the
 * skill instance's tag. Server ticks flow through onTick and the static onPlayerTick, which
 * compare those deadlines with the current game time to keep or end each state. Clones summoned by
 * Dual Soul or by reincarnation carry a persistent-data flag so that onGodCloneTick can pilot
 * them, choosing targets and casting their copied skills. Learning, mastering and forgetting the
 * skill add or strip the attribute modifiers that the tick paths keep up to date.
 */
package com.misaria.skill;

import com.misaria.compat.TensuraEnergyAccess;
import com.misaria.config.MisariaConfig;
import com.misaria.effect.AntiRegenerationEffect;
import com.misaria.race.DemonDragonRace;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.registry.MisariaSkills;
import com.misaria.util.DemonicSoulExclusivity;
import com.misaria.util.SkillGrantService;
import com.misaria.util.TechniqueCreationPolicy;
import com.misaria.util.MisariaAllyHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.BodyDoubleSkill;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.human.CloneEntity;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Mode numbers are fixed ints shared by onPressed, getModeId and the per-mode cooldown calls, so
 * renumbering a constant changes which action and which cooldown slot a key press uses.
 */
public final class LaplaceSkill extends TechniqueGodSkill implements IAbilityCreator {
    /**
     * Public persistent-data keys written on each summoned clone; onGodCloneTick, dismissOwnedSoul
     * and commandOwnedSouls recognise Laplace clones only by GOD_CLONE.
     */
    public static final String GOD_CLONE = "misaria_magic_god_clone";
    public static final String WEAKENED_CLONE = "misaria_magic_god_weakened_clone";
    /**
     * Public so outside code can check the Demon God mode and its cooldown slot; onGodCloneTick
     * also presses this mode on a clone's own Laplace instance.
     */
    public static final int DEMON_GOD_MODE = 2;
    private static final int TECHNIQUE_GOD_MODE = 3, DUAL_SOUL_MODE = 4, MAGIC_DOMINION_MODE = 5, REFINERY_MODE = 6;
    /**
     * Mirrors the toggle state; onDeath only spends a reincarnation charge while this flag is
     * true.
     */
    private static final String REINCARNATION_ARMED = "magic_god_reincarnation_armed";
    /**
     * Absolute game-time tick at which Demon God ends; 0 or absent means inactive, because
     * isDemonGodActive compares it with the current game time.
     */
    private static final String DEMON_GOD_UNTIL = "magic_god_demon_god_until";
    /**
     * Max magicule captured just before the transform boosts it, so endDemonGod can clamp the
     * current pool back under the untransformed limit.
     */
    private static final String DEMON_BASE_MAGICULE_LIMIT = "magic_god_untransformed_magicule_limit";
    /**
     * Last movement command sent to linked souls, cycled through 1 (Stay), 2 (Follow) and 3
     * (Wander).
     */
    private static final String SOUL_MOVEMENT_COMMAND = "magic_god_soul_movement_command";
    /**
     * Fixed modifier ids let addOrReplacePermanentModifier overwrite rather than stack, and let
     * removeModifier find the exact modifier later.
     */
    private static final ResourceLocation DEMON_MAGICULE = ResourceLocation.fromNamespaceAndPath("misaria", "demon_god_magicule");
    private static final ResourceLocation DEMON_AURA = ResourceLocation.fromNamespaceAndPath("misaria", "demon_god_aura");
    private static final ResourceLocation LAPLACE_MANA_EFFICIENCY = ResourceLocation.fromNamespaceAndPath("misaria", "laplace_mana_efficiency");
    private static final ResourceLocation LAPLACE_MAX_MAGICULE = ResourceLocation.fromNamespaceAndPath("misaria", "laplace_magicule_capacity");
    private static final ResourceLocation LAPLACE_MAGICULE_REGEN = ResourceLocation.fromNamespaceAndPath("misaria", "laplace_magicule_regeneration");
    /**
     * Durations and cooldowns are in seconds; durations are turned into ticks by multiplying by
     * 20.
     */
    private static final int DEMON_GOD_DURATION = 120, DEMON_GOD_DURATION_MASTERED = 150, DEMON_GOD_COOLDOWN = 60, DEMON_GOD_COOLDOWN_MASTERED = 45;
    private static final int DUAL_SOUL_COOLDOWN = 180, DUAL_SOUL_COOLDOWN_MASTERED = 120;
    /**
     * Tag keys for the reincarnation charge cycle, the Magic Dominion deadline, the one-time
     * knowledge flag and its rescan time; the creation kind value is written to the tag before the
     * creation menu opens.
     */
    private static final String REINCARNATION_CHARGES = "magic_god_reincarnation_charges", REINCARNATION_CYCLE_END = "magic_god_reincarnation_cycle_end", MAGIC_DOMINION_UNTIL = "magic_god_magic_dominion_until", REUNITED_KNOWLEDGE = "misaria_laplace_reunited_knowledge_v1", REUNITED_SCAN_AT = "misaria_laplace_reunited_scan_at", TECHNIQUE_CREATION_KIND = "technique";
    /**
     * Registers the skill at the ULTIMATE tier through the TechniqueGodSkill constructor.
     */
    public LaplaceSkill() { super(SkillType.ULTIMATE); }
    /**
     * Order matters on learning: precursors are forgotten first, the parent setup runs, modifiers
     * are applied, known magic is mastered, reincarnation charges are force-refilled, and the
     * armed flag copies the current toggle state.
     */
    @Override public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) { removePrecursorSkills(entity); super.onLearnSkill(instance, entity); applyLaplaceFactor(entity); applyInheritedDemonicAttributes(entity, true); applyLaplaceManaEfficiency(instance, entity, true); awakenReunitedKnowledge(instance, entity); refreshReincarnationCycle(instance, entity, true); instance.getOrCreateTag().putBoolean(REINCARNATION_ARMED, instance.isToggled()); grantOptionalMaterialCreation(entity); }
    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/laplace.png"); }
    /**
     * Seven modes, numbered 0 to 6; mode 0 has no named case and falls to the default branch,
     * formula disassembly.
     */
    @Override public int getModes(ManasSkillInstance instance) { return 7; }
    @Override public String getModeId(ManasSkillInstance instance, int mode) { return switch (mode) { case 1 -> "laplace.technique_copy"; case DEMON_GOD_MODE -> "laplace.demon_transform"; case TECHNIQUE_GOD_MODE -> "laplace.technique_creation"; case DUAL_SOUL_MODE -> "laplace.dual_soul_technique"; case MAGIC_DOMINION_MODE -> "laplace.magic_dominion"; case REFINERY_MODE -> "laplace.refinery"; default -> "laplace.formula_disassembly"; }; }
    @Override public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) { return super.shouldShowCoolDown(instance, entity, mode); }
    /**
     * Sneaking in Dual Soul mode bypasses the cooldown so the soul-command path in summonDualSoul
     * stays usable while summoning is cooling down.
     */
    @Override public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) { return mode == DUAL_SOUL_MODE && entity.isShiftKeyDown() || super.canIgnoreCoolDown(instance, entity, mode); }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    /**
     * Arming reincarnation on toggle-on, and disarming on toggle-off, is what makes onDeath honour
     * the toggle.
     */
    @Override public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) { instance.getOrCreateTag().putBoolean(REINCARNATION_ARMED, true); instance.markDirty(); }
    /**
     * Runs only on the server; key number is ignored and the mode alone picks the action, with
     * mode 0 going to formula disassembly.
     */
    @Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) { if (entity.level().isClientSide) return; switch (mode) { case 1 -> techniqueCopy(instance, entity, true); case DEMON_GOD_MODE -> activateDemonGod(instance, entity); case TECHNIQUE_GOD_MODE -> openTechniqueGod(instance, entity); case DUAL_SOUL_MODE -> summonDualSoul(instance, entity, false); case MAGIC_DOMINION_MODE -> activateMagicDominion(instance, entity); case REFINERY_MODE -> openRefiningMenu(entity, instance); default -> formulaDisassembly(instance, entity); } }
    /**
     * Each tick refreshes efficiency, knowledge, charges and the magicule refill, then settles
     * Demon God: an expired nonzero deadline ends it with a cooldown; an inactive state strips its
     * modifiers; an active one reapplies the multiplier and renews the 120-tick beast
     * transformation so it never lapses. Non-player holders get their aura particles here, while
     * players get them from onPlayerTick.
     */
    @Override public void onTick(ManasSkillInstance instance, LivingEntity entity) { super.onTick(instance, entity); if (!entity.level().isClientSide) removePrecursorSkills(entity); applyLaplaceManaEfficiency(instance, entity, true); awakenReunitedKnowledge(instance, entity); grantOptionalMaterialCreation(entity); if (!entity.level().isClientSide && instance.isToggled() && !AntiRegenerationEffect.isActive(entity)) TensuraEnergyAccess.setMagicule(entity, EnergyHelper.getMaxMagicule(entity)); refreshReincarnationCycle(instance, entity, false); if (!entity.level().isClientSide && instance.getOrCreateTag().getLong(MAGIC_DOMINION_UNTIL) > entity.level().getGameTime()) maintainMagicDominion(instance, entity); long demonUntil = instance.getOrCreateTag().getLong(DEMON_GOD_UNTIL); if (!entity.level().isClientSide && demonUntil > 0L && demonUntil <= entity.level().getGameTime()) endDemonGod(instance, entity, true); else if (!isDemonGodActive(instance, entity)) removeDemonGodAttributes(entity); else if (!entity.level().isClientSide) { applyDemonGodAttributes(instance, entity); entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION), 120, 1, false, false, false)); if (!(entity instanceof ServerPlayer)) addDemonGodParticles(entity, 4); } }
    /**
     * Forgets the four precursor skills whenever any is present, so Laplace never coexists with
     * them; it runs on learn and on every server tick.
     */
    private static void removePrecursorSkills(LivingEntity entity) { Skills skills = SkillAPI.getSkillsFrom(entity); for (var precursor : List.of(MisariaSkills.ORIGINATOR.get(), MisariaSkills.TECHNIQUE_GOD.get(), MisariaSkills.DEMONIC_SOUL.get(), MisariaSkills.DEMON_GOD.get())) if (skills.getSkill(precursor).isPresent()) skills.forgetSkill(precursor); }
    @Override public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) { instance.getOrCreateTag().putBoolean(REINCARNATION_ARMED, false); instance.markDirty(); super.onToggleOff(instance, entity); }
    /**
     * Cleanup on forgetting undoes every modifier and the transformation effect before the parent
     * handler runs.
     */
    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) { applyLaplaceManaEfficiency(instance, entity, false); applyInheritedDemonicAttributes(entity, false); removeDemonGodAttributes(entity); entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION)); super.onForgetSkill(instance, entity); }
    /**
     * Reapplies efficiency after mastery so the value rises from 0.65 to 0.75 immediately.
     */
    @Override public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) { super.onSkillMastered(instance, entity); applyLaplaceManaEfficiency(instance, entity, true); }
    /**
     * Efficiency value depends on mastery and is recomputed each tick, so mastery changes take
     * effect without relearning.
     */
    private static void applyLaplaceManaEfficiency(ManasSkillInstance instance, LivingEntity entity, boolean enabled) { applyManaEfficiency(entity, LAPLACE_MANA_EFFICIENCY, enabled, instance.isMastered(entity) ? 0.75 : 0.65); }
    /**
     * Enabling adds a flat +3.0 to the magicule regeneration multiplier; disabling removes it.
     * Either way the capacity modifier is stripped afterwards and current magicule is clamped to
     * the resulting maximum, so the pool never sits above capacity.
     */
    private static void applyInheritedDemonicAttributes(LivingEntity entity, boolean enabled) { var regeneration = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER); if (enabled) { if (regeneration != null) regeneration.addOrReplacePermanentModifier(new AttributeModifier(LAPLACE_MAGICULE_REGEN, 3.0, AttributeModifier.Operation.ADD_VALUE)); } else { var capacity = entity.getAttribute(TensuraAttributes.MAX_MAGICULE); if (capacity != null) capacity.removeModifier(LAPLACE_MAX_MAGICULE); if (regeneration != null) regeneration.removeModifier(LAPLACE_MAGICULE_REGEN); } var capacity = entity.getAttribute(TensuraAttributes.MAX_MAGICULE); if (capacity != null) { capacity.removeModifier(LAPLACE_MAX_MAGICULE); double maximum = EnergyHelper.getMaxMagicule(entity); if (TensuraEnergyAccess.getMagicule(entity) > maximum) TensuraEnergyAccess.setMagicule(entity, maximum); } }
    /**
     * While Demon God is active incoming damage is scaled down: 100 damage becomes 5, or 2.5 once
     * mastered. It always returns true.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> damage) { if (isDemonGodActive(instance, entity)) damage.set(damage.get() * (instance.isMastered(entity) ? 0.025F : 0.05F)); return true; }
    /**
     * Magic damage is tripled, and during Magic Dominion it is multiplied again and made to bypass
     * barriers and resistance at level 10. Demon God then multiplies or adds on top of that. For
     * example, 10 magic damage with unmastered Dominion and multiplicative Demon God becomes 10 ×
     * 3 × 1.5 × 12 = 540.
     */
    @Override public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> damage) { super.onDamageEntity(instance, user, target, source, damage); if (TensuraDamageHelper.isTensuraMagic(source) || source instanceof TensuraDamageSource tensuraSource && tensuraSource.tensura$getAbilityInstance() != null && tensuraSource.tensura$getAbilityInstance().getSkill() instanceof Magic) { damage.set(damage.get() * 3.0F); if (instance.getOrCreateTag().getLong(MAGIC_DOMINION_UNTIL) > user.level().getGameTime() && source instanceof TensuraDamageSource dominionSource) { dominionSource.tensura$setBarrierBypassLevel(10.0F); dominionSource.tensura$setResistanceBypassLevel(10.0F); } if (instance.getOrCreateTag().getLong(MAGIC_DOMINION_UNTIL) > user.level().getGameTime()) damage.set(damage.get() * (instance.isMastered(user) ? 2.0F : 1.5F)); } if (isDemonGodActive(instance, user)) { if (source instanceof TensuraDamageSource tensura) { tensura.tensura$setBarrierBypassLevel(10.0F); tensura.tensura$setResistanceBypassLevel(10.0F); tensura.tensura$setDodgeBypass(); } if (MisariaConfig.VALUES.demonTransformMultiplicativeDamage.get()) damage.set(damage.get() * (instance.isMastered(user) ? 15.0F : 12.0F)); else { double flat = MisariaConfig.VALUES.demonTransformAdditiveDamage.get() * (instance.isMastered(user) ? 2.0 : 1.5); damage.set((float) (damage.get() + flat)); } } return true; }

    /**
     * Spends one reincarnation charge to undo a player's death: it leaves a weakened clone at the
     * death spot, moves the player to their respawn point at full health and returns false. Every
     * early exit returns true.
     */
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Clones, client calls, disarmed skills, anti-regeneration and non-player holders all skip
        // reincarnation.
        if (entity.level().isClientSide || entity instanceof CloneEntity || !instance.getOrCreateTag().getBoolean(REINCARNATION_ARMED) || AntiRegenerationEffect.isActive(entity) || !(entity instanceof ServerPlayer player)) return true;
        // The cycle is refreshed first so an expired cycle refills charges before the check; at
        // zero charges the death goes through.
        refreshReincarnationCycle(instance, entity, false); int charges = instance.getOrCreateTag().getInt(REINCARNATION_CHARGES); if (charges <= 0) return true; instance.getOrCreateTag().putInt(REINCARNATION_CHARGES, charges - 1);
        // The weakened flag makes this summon skip the Dual Soul cooldown and mastery gain and
        // send the reincarnation message instead.
        Vec3 deathPosition = player.position(); summonDualSoul(instance, player, true, deathPosition);
        // Falls back to the overworld when the respawn dimension's level is not loaded.
        ServerLevel spawnLevel = player.server.getLevel(player.getRespawnDimension()); if (spawnLevel == null) spawnLevel = player.server.overworld();
        // Players without a set respawn position go to the level's shared spawn.
        BlockPos spawn = player.getRespawnPosition(); if (spawn == null) spawn = spawnLevel.getSharedSpawnPos();
        // Adding 0.5 on X and Z centres the player on the block, and 0.1 on Y lifts them just
        // above its surface.
        player.teleportTo(spawnLevel, spawn.getX() + 0.5, spawn.getY() + 0.1, spawn.getZ() + 0.5, player.getRespawnAngle(), player.getXRot());
        // Until mastery, revival costs fragility lasting 600 ticks scaled by the race multiplier
        // and rounded, never below 1; a multiplier of 0.5 gives 300 ticks at amplifier 2.
        player.setHealth(player.getMaxHealth()); if (!instance.isMastered(entity)) { int aftereffect = Math.max(1, (int) Math.round(600.0 * DemonDragonRace.aftereffectMultiplier(player))); player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), aftereffect, 2, false, true, true)); }
        // Each successful revival grants a mastery point.
        instance.addMasteryPoint(entity); instance.markDirty(); player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.2F, 0.8F); player.sendSystemMessage(Component.literal("Perfect Reincarnation restored the body.").withStyle(ChatFormatting.LIGHT_PURPLE)); return false;
    }

    /**
     * Acts as a toggle: pressing while active ends the transform with cooldown. Otherwise the
     * untransformed max is saved, the deadline is set (120 s gives 2,400 ticks), and the
     * multiplier is applied before the refill so magicule fills to the boosted maximum. Health and
     * magicule refills are skipped under anti-regeneration.
     */
    private static void activateDemonGod(ManasSkillInstance instance, LivingEntity entity) { if (isDemonGodActive(instance, entity)) { endDemonGod(instance, entity, true); return; } if (instance.onCoolDown(DEMON_GOD_MODE)) return; int duration = instance.isMastered(entity) ? DEMON_GOD_DURATION_MASTERED : DEMON_GOD_DURATION; instance.getOrCreateTag().putDouble(DEMON_BASE_MAGICULE_LIMIT, EnergyHelper.getMaxMagicule(entity)); instance.getOrCreateTag().putLong(DEMON_GOD_UNTIL, entity.level().getGameTime() + duration * 20L); instance.addMasteryPoint(entity); instance.markDirty(); applyDemonGodAttributes(instance, entity); if (!AntiRegenerationEffect.isActive(entity)) TensuraEnergyAccess.setMagicule(entity, EnergyHelper.getMaxMagicule(entity)); if (!AntiRegenerationEffect.isActive(entity)) entity.setHealth(entity.getMaxHealth()); entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION), duration * 20, 1, false, false, false)); entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.TRANSFORM_BEAST.get(), SoundSource.PLAYERS, 1.2F, 0.65F); TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.EXPLOSION_EMITTER); }
    /**
     * Active strictly while the stored deadline is after the current game time; a missing key
     * reads as 0 and so counts as inactive.
     */
    public static boolean isDemonGodActive(ManasSkillInstance instance, LivingEntity entity) { return instance.getOrCreateTag().getLong(DEMON_GOD_UNTIL) > entity.level().getGameTime(); }
    /**
     * Player-only per-tick hook that keeps the toggled refill running, calls
     * LaplaceFactorHelper.maintain, and on even ticks reapplies Demon God modifiers with particles
     * and maintains Dominion.
     */
    public static void onPlayerTick(ServerPlayer player) { SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.LAPLACE.get()).ifPresent(instance -> { long now = player.level().getGameTime(); if (!AntiRegenerationEffect.isActive(player) && instance.isToggled()) TensuraEnergyAccess.setMagicule(player, EnergyHelper.getMaxMagicule(player)); LaplaceFactorHelper.maintain(player); if (isDemonGodActive(instance, player) && player.tickCount % 2 == 0) { applyDemonGodAttributes(instance, player); addDemonGodParticles(player, 3); } if (instance.getOrCreateTag().getLong(MAGIC_DOMINION_UNTIL) > now && player.tickCount % 2 == 0) maintainMagicDominion(instance, player); }); }
    /**
     * Force-refills reincarnation charges and restarts the cycle after a respawn.
     */
    public static void resetReincarnationAfterRespawn(ServerPlayer player) { SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.LAPLACE.get()).ifPresent(instance -> refreshReincarnationCycle(instance, player, true)); }
    /**
     * ADD_MULTIPLIED_TOTAL multiplies the final value by 1 plus the amount, so 3.0 gives 4× and
     * 4.0 gives 5×: a 10,000 max becomes 40,000, or 50,000 once mastered.
     */
    private static void applyDemonGodAttributes(ManasSkillInstance instance, LivingEntity entity) { double multiplier = instance.isMastered(entity) ? 4.0 : 3.0; addMultiplier(entity.getAttribute(TensuraAttributes.MAX_MAGICULE), DEMON_MAGICULE, multiplier); }
    /**
     * Null attributes are ignored; because the id is reused, repeated calls replace the modifier
     * rather than stacking it.
     */
    private static void addMultiplier(AttributeInstance attribute, ResourceLocation id, double multiplier) { if (attribute != null) attribute.addOrReplacePermanentModifier(new AttributeModifier(id, multiplier, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); }
    /**
     * Restores magicule to min(current, max(0, min(saved limit, new max))): with a saved 10,000,
     * current 35,000 and a post-removal max of 10,000, the pool drops to 10,000, while a current
     * 4,000 stays. The max is read after LaplaceFactorHelper.maintain runs. An existing cooldown
     * is never overwritten.
     */
    private static void endDemonGod(ManasSkillInstance instance, LivingEntity entity, boolean startCooldown) { double originalLimit = instance.getOrCreateTag().contains(DEMON_BASE_MAGICULE_LIMIT) ? instance.getOrCreateTag().getDouble(DEMON_BASE_MAGICULE_LIMIT) : EnergyHelper.getMaxMagicule(entity); double preRemovalMagicule = TensuraEnergyAccess.getMagicule(entity); instance.getOrCreateTag().remove(DEMON_GOD_UNTIL); removeDemonGodAttributes(entity); entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION)); LaplaceFactorHelper.maintain(entity); TensuraEnergyAccess.setMagicule(entity, Math.min(preRemovalMagicule, Math.max(0.0, Math.min(originalLimit, EnergyHelper.getMaxMagicule(entity))))); instance.getOrCreateTag().remove(DEMON_BASE_MAGICULE_LIMIT); if (startCooldown && !instance.onCoolDown(DEMON_GOD_MODE)) instance.setCoolDown(instance.isMastered(entity) ? DEMON_GOD_COOLDOWN_MASTERED : DEMON_GOD_COOLDOWN, DEMON_GOD_MODE); instance.markDirty(); }
    /**
     * Aura size grows with entity scale but never goes below 6, and at least 3 particles are sent.
     */
    private static void addDemonGodParticles(LivingEntity entity, int count) { float scale = (float) entity.getAttributeValue(Attributes.SCALE); TensuraParticleHelper.addServerAuraParticles(entity, TensuraParticleUtils.getBlackAura(1.2F, Math.max(6.0F, scale * 6.5F), -0.5F), Math.max(3, count), 0.025); }
    /**
     * Strips both transform modifiers, then, for storage holders, clamps current magicule and aura
     * down to the lowered maxima.
     */
    private static void removeDemonGodAttributes(LivingEntity entity) { AttributeInstance magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE); AttributeInstance aura = entity.getAttribute(TensuraAttributes.MAX_AURA); if (magicule != null) magicule.removeModifier(DEMON_MAGICULE); if (aura != null) aura.removeModifier(DEMON_AURA); if (entity instanceof StorageHolder) { TensuraEnergyAccess.setMagicule(entity, Math.min(TensuraEnergyAccess.getMagicule(entity), EnergyHelper.getMaxMagicule(entity))); TensuraEnergyAccess.setAura(entity, Math.min(TensuraEnergyAccess.getAura(entity), EnergyHelper.getMaxAura(entity))); } }
    /**
     * Charges refill to 3, or 5 when mastered, and a 12,000-tick cycle starts only when forced or
     * after the previous cycle has ended. Server only.
     */
    private static void refreshReincarnationCycle(ManasSkillInstance instance, LivingEntity entity, boolean force) { if (entity.level().isClientSide) return; long now = entity.level().getGameTime(); long end = instance.getOrCreateTag().getLong(REINCARNATION_CYCLE_END); if (!force && end > now) return; instance.getOrCreateTag().putInt(REINCARNATION_CHARGES, instance.isMastered(entity) ? 5 : 3); instance.getOrCreateTag().putLong(REINCARNATION_CYCLE_END, now + 12_000L); instance.markDirty(); }
    /**
     * Lasts 20 s (400 ticks), or 30 s when mastered, and reuses the Demon God cooldown lengths on
     * its own cooldown slot.
     */
    private static void activateMagicDominion(ManasSkillInstance instance, LivingEntity entity) { if (instance.onCoolDown(MAGIC_DOMINION_MODE)) return; int duration = instance.isMastered(entity) ? 30 : 20; instance.getOrCreateTag().putLong(MAGIC_DOMINION_UNTIL, entity.level().getGameTime() + duration * 20L); instance.setCoolDown(instance.isMastered(entity) ? DEMON_GOD_COOLDOWN_MASTERED : DEMON_GOD_COOLDOWN, MAGIC_DOMINION_MODE); instance.addMasteryPoint(entity); instance.markDirty(); entity.sendSystemMessage(Component.literal("Magic Dominion established.").withStyle(ChatFormatting.LIGHT_PURPLE)); }
    /**
     * Within 24 blocks (32 when mastered), projectiles not owned by the user or a protected ally
     * are slowed to 20% speed once, tracked by a marker keyed to the user's UUID. Every 20 ticks
     * unprotected entities get 40-tick debuffs, so they overlap without gaps. Every 4 ticks a ring
     * of 24 particles, 15° apart, is drawn at the radius.
     */
    private static void maintainMagicDominion(ManasSkillInstance instance, LivingEntity user) { if (user.level().isClientSide) return; double radius = instance.isMastered(user) ? 32.0 : 24.0; AABB range = user.getBoundingBox().inflate(radius); for (TensuraProjectile projectile : user.level().getEntitiesOfClass(TensuraProjectile.class, range, candidate -> candidate.getOwner() != user)) { Entity owner = projectile.getOwner(); if (owner instanceof LivingEntity livingOwner && MisariaAllyHelper.isProtected(user, livingOwner)) continue; String marker = "misaria_magic_dominion_" + user.getUUID(); if (!projectile.getPersistentData().getBoolean(marker)) { projectile.setDeltaMovement(projectile.getDeltaMovement().scale(0.2)); projectile.getPersistentData().putBoolean(marker, true); } } if (user.tickCount % 20 == 0) for (LivingEntity target : user.level().getEntitiesOfClass(LivingEntity.class, range, candidate -> !MisariaAllyHelper.isProtected(user, candidate))) { target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE), 40, instance.isMastered(user) ? 2 : 1, false, true, true), user); target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC), 40, 0, false, true, true), user); target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL), 40, 0, false, true, true), user); target.addEffect(new MobEffectInstance(MisariaMobEffects.ANTI_REGENERATION, 40, 0, false, true, true), user); } if (user.level() instanceof ServerLevel level && user.tickCount % 4 == 0) { for (int i = 0; i < 24; i++) { double angle = Math.PI * 2 * i / 24.0; level.sendParticles(ParticleTypes.REVERSE_PORTAL, user.getX() + Math.cos(angle) * radius, user.getY() + 0.08, user.getZ() + Math.sin(angle) * radius, 1, 0, 0, 0, 0); } level.sendParticles(ParticleTypes.WITCH, user.getX(), user.getY() + 2.0, user.getZ(), 6, radius * 0.45, 2.5, radius * 0.45, 0); } }
    /**
     * Builds the creation list from every registered skill that passes the creation policy;
     * Demonic Soul also needs the exclusivity claim. The creation kind is stored before the menu
     * opens, and an empty list fails without opening it.
     */
    private void openTechniqueGod(ManasSkillInstance instance, LivingEntity entity) { if (!(entity instanceof ServerPlayer player) || instance.onCoolDown(TECHNIQUE_GOD_MODE)) return; List<ResourceLocation> choices = new ArrayList<>(); for (ManasSkill candidate : SkillAPI.getSkillRegistry()) if (TechniqueCreationPolicy.canCreate(player, instance, candidate, true) && (candidate != MisariaSkills.DEMONIC_SOUL.get() || DemonicSoulExclusivity.canClaim(player))) choices.add(candidate.getRegistryName()); if (choices.isEmpty()) { fail(entity, "Technique God found no uncreated abilities."); return; } instance.getOrCreateTag().putString("misaria_creation_kind", TECHNIQUE_CREATION_KIND); instance.markDirty(); openSkillCreationMenu(instance, player, TECHNIQUE_GOD_MODE, choices); }
    /**
     * Creation cooldown reuses the Dual Soul lengths: 180, or 120 once mastered.
     */
    @Override public int getCreationCooldown(ManasSkillInstance instance, Player player) { return instance.isMastered(player) ? DUAL_SOUL_COOLDOWN_MASTERED : DUAL_SOUL_COOLDOWN; }
    /**
     * Returns -1 as the created-skill timer.
     */
    @Override public int getCreatedSkillTimer(ManasSkillInstance instance, Player player) { return -1; }
    @Override public void onGainingCreatingMastery(ManasSkillInstance instance, Player player) { instance.addMasteryPoint(player); }
    /**
     * Marks the selection as natively handled before queuing the permanent grant under the
     * created-techniques record.
     */
    @Override public void onCreateAbility(ManasSkillInstance instance, Player player, ManasSkillInstance selected) { SkillGrantService.markNativeCreationHandled(selected); queuePermanentCreation(player, selected, "created_techniques", "Technique Creation"); }
    /**
     * Sneaking with a normal press commands existing souls instead of summoning. With bodies fixed
     * at 1 the loop runs once at the facing angle, 2 blocks out: yaw 0 gives an offset of (0, 0,
     * 2). Cooldown and mastery apply only when a clone was created; otherwise the press fails
     * silently.
     */
    private static void summonDualSoul(ManasSkillInstance instance, LivingEntity entity, boolean weakened) { if (!weakened && entity.isShiftKeyDown() && entity instanceof ServerPlayer player) { commandOwnedSouls(instance, player, "Dual Soul Technique"); return; } if (!weakened && instance.onCoolDown(DUAL_SOUL_MODE)) return; int bodies = 1; int created = 0; for (int i = 0; i < bodies; i++) { double angle = entity.getYRot() * Math.PI / 180.0 + Math.PI * 2 * i / bodies; Vec3 offset = new Vec3(-Math.sin(angle) * 2.0, 0.0, Math.cos(angle) * 2.0); if (summonDualSoul(instance, entity, weakened, entity.position().add(offset))) created++; } if (!weakened && created > 0) { instance.setCoolDown(instance.isMastered(entity) ? DUAL_SOUL_COOLDOWN_MASTERED : DUAL_SOUL_COOLDOWN, DUAL_SOUL_MODE); instance.addMasteryPoint(entity); instance.markDirty(); entity.sendSystemMessage(Component.literal("Dual Soul Technique created " + created + " complete second bodies.").withStyle(ChatFormatting.LIGHT_PURPLE)); } else if (!weakened) silentFail(entity); }
    /**
     * Spawns one block above the target point, then steps up 0.5 blocks up to 8 times (at most 4
     * blocks) while colliding. The clone takes the owner's maxima, with current pools clamped to
     * them, and gets its flags, follow mode, no fire, no harmful effects and copies of the owner's
     * equipment. Effects are iterated over a copy so removal is safe mid-loop.
     */
    private static boolean summonDualSoul(ManasSkillInstance instance, LivingEntity entity, boolean weakened, Vec3 position) { if (entity.level().isClientSide) return false; Vec3 raisedPosition = position.add(0.0, 1.0, 0.0); CloneEntity clone = BodyDoubleSkill.summonClone(instance, entity, entity.level(), EnergyHelper.getMaxMagicule(entity), TensuraEnergyAccess.getMagicule(entity), CloneEntity.CopySkill.ALL, raisedPosition); if (clone == null) return false; for (int attempt = 0; attempt < 8 && !entity.level().noCollision(clone, clone.getBoundingBox()); attempt++) clone.setPos(clone.getX(), clone.getY() + 0.5, clone.getZ()); EnergyHelper.setMaxMagicule(clone, EnergyHelper.getMaxMagicule(entity)); EnergyHelper.setMaxAura(clone, EnergyHelper.getMaxAura(entity)); IExistence cloneExistence = TensuraStorages.getExistenceFrom(clone); cloneExistence.setMagicule(Math.min(TensuraEnergyAccess.getMagicule(entity), EnergyHelper.getMaxMagicule(clone))); cloneExistence.setAura(Math.min(TensuraEnergyAccess.getAura(entity), EnergyHelper.getMaxAura(clone))); cloneExistence.markDirty(); clone.getPersistentData().putBoolean(GOD_CLONE, true); clone.getPersistentData().putBoolean(WEAKENED_CLONE, weakened); clone.setWandering(false); SubordinateHelper.setFollow(clone); clone.setRemainingFireTicks(0); List.copyOf(clone.getActiveEffects()).stream().filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL).forEach(effect -> clone.removeEffect(effect.getEffect())); for (EquipmentSlot slot : EquipmentSlot.values()) if (!entity.getItemBySlot(slot).isEmpty()) clone.addFakeItem(slot, entity.getItemBySlot(slot).copy()); if (weakened) entity.sendSystemMessage(Component.literal("Reincarnation Technique left a weakened soul behind.").withStyle(ChatFormatting.LIGHT_PURPLE)); return true; }
    /**
     * Runs every 5 ticks for flagged clones. Without a live target it picks the nearest living
     * Enemy within 32 blocks that is not the owner, allied or protected. Held skills are released
     * once their hold reaches the cast time plus 2 for magic (a cast time of 20 releases at 22) or
     * the max hold time otherwise, and the clone waits while anything is still held. Next it
     * transforms into Demon God if able, then aims and starts a random usable magic, falling back
     * to non-Laplace skills with a positive cost.
     */
    public static void onGodCloneTick(CloneEntity clone) { if (!clone.getPersistentData().getBoolean(GOD_CLONE) || clone.tickCount % 5 != 0) return; LivingEntity target = clone.getTarget(); if (target == null || !target.isAlive()) { var owner = clone.getOwner(); target = clone.level().getEntitiesOfClass(LivingEntity.class, clone.getBoundingBox().inflate(32.0), candidate -> candidate instanceof Enemy && candidate.isAlive() && candidate != owner && !clone.isAlliedTo(candidate) && (owner == null || !MisariaAllyHelper.isProtected(owner, candidate))).stream().min(Comparator.comparingDouble(clone::distanceToSqr)).orElse(null); if (target instanceof Mob mob) clone.setTarget(mob); } if (target == null || !target.isAlive()) return; SkillStorage storage = SkillAPI.getSkillsFrom(clone); if (!storage.getHeldSkills().isEmpty()) { for (TickingSkill held : List.copyOf(storage.getHeldSkills())) { ManasSkillInstance active = storage.getSkill(held.getSkill()).orElse(null); if (active == null) continue; int releaseAt = held.getSkill() instanceof Magic magic ? Math.max(1, magic.getCastingTime(active, clone)) + 2 : Math.max(1, active.getMaxHeldTime(clone)); if (held.getDuration() >= releaseAt) storage.handleSkillRelease(active, held.getKeyNumber(), held.getMode(), false); } if (!storage.getHeldSkills().isEmpty()) return; } Optional<ManasSkillInstance> laplace = storage.getSkill(MisariaSkills.LAPLACE.get()); if (laplace.isPresent() && !isDemonGodActive(laplace.get(), clone) && !laplace.get().onCoolDown(DEMON_GOD_MODE)) { ((LaplaceSkill) MisariaSkills.LAPLACE.get()).onPressed(laplace.get(), clone, 0, DEMON_GOD_MODE); return; } clone.getLookControl().setLookAt(target, 60.0F, 60.0F); List<ManasSkillInstance> usable = storage.getLearnedSkills().stream().filter(learned -> learned.getMastery() >= 0.0 && learned.getSkill() instanceof Magic).filter(learned -> learned.canActivateSkill(clone, 0) && !learned.onCoolDown(0)).toList(); if (usable.isEmpty()) usable = storage.getLearnedSkills().stream().filter(learned -> learned.getMastery() >= 0.0 && learned.getSkill() instanceof TensuraSkill skill && !(learned.getSkill() instanceof LaplaceSkill) && (skill.getMagiculeCost(clone, learned, 0) > 0.0 || skill.getAuraCost(clone, learned, 0) > 0.0)).filter(learned -> learned.canActivateSkill(clone, 0) && !learned.onCoolDown(0)).toList(); if (!usable.isEmpty()) { ManasSkillInstance selected = usable.get(clone.getRandom().nextInt(usable.size())); clone.setYRot((float) (Math.toDegrees(Math.atan2(target.getZ() - clone.getZ(), target.getX() - clone.getX())) - 90.0)); clone.setXRot((float) -Math.toDegrees(Math.atan2(target.getEyeY() - clone.getEyeY(), Math.sqrt(clone.distanceToSqr(target))))); storage.startHoldSkill(selected, 0, 0); } }
    /**
     * Removes the clone the player is aiming at within 50 blocks, but only an owned Laplace clone;
     * returns whether one was removed.
     */
    private static boolean dismissOwnedSoul(ServerPlayer player) { CloneEntity clone = ObjectSelectionHelper.getTargetingEntity(CloneEntity.class, player, 50.0, 0.2, false); if (clone != null && clone.isOwnedBy(player) && clone.getPersistentData().getBoolean(GOD_CLONE)) { clone.remove(); return true; } return false; }
    /**
     * Dismissal wins when a soul is aimed at. Otherwise every owned soul within 64 blocks gets the
     * next command: a stored 0 becomes 1 (Stay), and 3 wraps back to 1.
     */
    private static void commandOwnedSouls(ManasSkillInstance instance, ServerPlayer player, String abilityName) { if (dismissOwnedSoul(player)) { success(player, abilityName + " dismissed the selected soul."); return; } List<CloneEntity> bodies = player.level().getEntitiesOfClass(CloneEntity.class, player.getBoundingBox().inflate(64.0), clone -> clone.isOwnedBy(player) && clone.getPersistentData().getBoolean(GOD_CLONE)); if (bodies.isEmpty()) { silentFail(player); return; } int command = instance.getOrCreateTag().getInt(SOUL_MOVEMENT_COMMAND) + 1; if (command > 3) command = 1; instance.getOrCreateTag().putInt(SOUL_MOVEMENT_COMMAND, command); instance.markDirty(); String label; if (command == 1) { bodies.forEach(SubordinateHelper::setStay); label = "Stay"; } else if (command == 2) { bodies.forEach(SubordinateHelper::setFollow); label = "Follow"; } else { bodies.forEach(SubordinateHelper::setWander); label = "Wander"; } player.displayClientMessage(Component.literal("Linked souls: " + label).withStyle(ChatFormatting.AQUA), true); player.level().playSound(null, player.getX(), player.getY(), player.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.6F, 0.8F); }

    /**
     * Grants and fully masters every magic and every manipulation skill, except Void Storage, at
     * first run and again every 1,200 ticks after that.
     */
    private static void awakenReunitedKnowledge(ManasSkillInstance carrier, LivingEntity entity) {
        if (entity.level().isClientSide) return;
        long now = entity.level().getGameTime();
        // Skips only when the flag is set and the rescan time has not yet come, so the first call
        // always scans.
        if (carrier.getOrCreateTag().getBoolean(REUNITED_KNOWLEDGE) && now < carrier.getOrCreateTag().getLong(REUNITED_SCAN_AT)) return;
        Skills skills = SkillAPI.getSkillsFrom(entity); int learned = 0;
        Registry<ManasSkill> registry = entity.registryAccess().registryOrThrow(SkillRegistry.KEY);
        for (ManasSkill candidate : registry) {
            boolean magic = candidate instanceof Magic;
            // A manipulation skill is recognised as a Skill whose registry path ends in
            // "_manipulation".
            boolean elementManipulation = candidate instanceof Skill && candidate.getRegistryName() != null && candidate.getRegistryName().getPath().endsWith("_manipulation");
            if (!(magic || elementManipulation) || candidate.equals(MisariaSkills.VOID_STORAGE.get())) continue;
            // Only successful grants from forceGrantSkill are counted for the message.
            if (DragonKingSkill.forceGrantSkill(skills, entity, candidate)) learned++;
            // Mastery is maxed for every matching skill the entity knows, including ones learned
            // earlier.
            skills.getSkill(candidate).ifPresent(known -> { known.setMastery(known.getMaxMastery()); known.markDirty(); });
        }
        // Sets the next rescan 1,200 ticks ahead.
        skills.markDirty(); carrier.getOrCreateTag().putBoolean(REUNITED_KNOWLEDGE, true); carrier.getOrCreateTag().putLong(REUNITED_SCAN_AT, now + 1_200L); carrier.markDirty();
        if (learned > 0) entity.sendSystemMessage(Component.literal("Laplace's reunited knowledge restored and mastered " + learned + " magical abilities.").withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    private static void grantOptionalMaterialCreation(LivingEntity entity) {
        // Runs only on the server, with the config switch on and the trnightmare mod loaded.
        if (entity.level().isClientSide || !MisariaConfig.VALUES.grantTrNightmaresMaterialCreation.get() || !ModList.get().isLoaded("trnightmare")) return;
        Registry<ManasSkill> registry = entity.registryAccess().registryOrThrow(SkillRegistry.KEY);
        // The lookup result is null-checked before granting, so nothing is granted when the skill
        // is not registered.
        ManasSkill materialCreation = registry.get(ResourceLocation.fromNamespaceAndPath("trnightmare", "material_creation"));
        if (materialCreation != null) SkillGrantService.grant(entity, materialCreation, false, true);
    }
}
