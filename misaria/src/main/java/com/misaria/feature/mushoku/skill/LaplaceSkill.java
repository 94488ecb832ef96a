/*
 * Implements an ultimate skill with seven pressable modes: technique copy, a timed demon form,
 * technique creation, clone summoning, a timed magic dominion, refining and formula disassembly.
 * Nearly all state lives in the skill instance's tag as flags, counters and game-time deadlines,
 * so `onTick` and `onPlayerTick` only compare stored deadlines with the current game time to keep
 * or remove each timed effect. `onDeath` spends reincarnation charges to leave a weakened clone
 * behind and respawn the player, and `onGodCloneTick` drives any clone marked as this skill's
 * clone to pick targets and cast its copied skills. Learning and ticking also remove four
 * precursor skills and grant and fully master matching magic and manipulation skills.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.demondragon.race.DemonDragonRace;
import com.misaria.feature.mushoku.effect.AntiRegenerationEffect;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.CopyRulesConfig;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaMobEffects;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.progression.DemonicSoulExclusivity;
import com.misaria.shared.progression.SkillGrantService;
import com.misaria.shared.progression.TechniqueCreationPolicy;
import com.misaria.shared.relationship.MisariaAllyHelper;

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
 * Mode numbers run 0 to 6; `onPressed` and `getModeId` send 0 and any unmatched number to formula
 * disassembly, and each mode number also serves as the key for that mode's cooldown.
 */
public final class LaplaceSkill extends TechniqueGodSkill implements IAbilityCreator {

    /**
     * Persistent-data flag set on every clone made by `summonDualSoul`; `onGodCloneTick`,
     * `dismissOwnedSoul` and `commandOwnedSouls` act only on clones that carry it.
     */
    public static final String GOD_CLONE = "misaria_magic_god_clone";
    /**
     * Set to true only for the clone left behind by reincarnation on death, and false for clones
     * summoned by pressing the mode.
     */
    public static final String WEAKENED_CLONE = "misaria_magic_god_weakened_clone";
    public static final int DEMON_GOD_MODE = 2;
    private static final int TECHNIQUE_GOD_MODE = 3;
    private static final int DUAL_SOUL_MODE = 4;
    private static final int MAGIC_DOMINION_MODE = 5;
    private static final int REFINERY_MODE = 6;

    /**
     * Mirrors the toggle state: set on learning, on toggle on and on toggle off, and `onDeath`
     * refuses to reincarnate while it is false.
     */
    private static final String REINCARNATION_ARMED = "magic_god_reincarnation_armed";
    /**
     * Game tick at which the demon form ends; a missing key reads as 0, which `isDemonGodActive`
     * treats as inactive because it is never greater than the current time.
     */
    private static final String DEMON_GOD_UNTIL = "magic_god_demon_god_until";
    /**
     * Snapshot of maximum magicule taken before the demon multiplier is added, so `endDemonGod`
     * can cap current magicule back to the untransformed limit.
     */
    private static final String DEMON_BASE_MAGICULE_LIMIT = "magic_god_untransformed_magicule_limit";
    /**
     * Last linked-soul movement command, cycling 1 (stay), 2 (follow), 3 (wander); a missing key
     * reads as 0, so the first command is stay.
     */
    private static final String SOUL_MOVEMENT_COMMAND = "magic_god_soul_movement_command";

    /**
     * Fixed modifier ids let `addOrReplacePermanentModifier` overwrite an existing bonus instead
     * of stacking a new one on each tick.
     */
    private static final ResourceLocation DEMON_MAGICULE = ResourceLocation.fromNamespaceAndPath("misaria", "demon_god_magicule");
    private static final ResourceLocation DEMON_AURA = ResourceLocation.fromNamespaceAndPath("misaria", "demon_god_aura");
    private static final ResourceLocation LAPLACE_MANA_EFFICIENCY = ResourceLocation.fromNamespaceAndPath("misaria", "laplace_mana_efficiency");
    private static final ResourceLocation LAPLACE_MAX_MAGICULE = ResourceLocation.fromNamespaceAndPath("misaria", "laplace_magicule_capacity");
    private static final ResourceLocation LAPLACE_MAGICULE_REGEN = ResourceLocation.fromNamespaceAndPath("misaria", "laplace_magicule_regeneration");
    /**
     * Demon form length in seconds; `activateDemonGod` multiplies it by 20, so 120 seconds is 2400
     * ticks, while `onTick` passes the 120 straight through as a 120-tick effect refresh.
     */
    private static final int DEMON_GOD_DURATION = 120;
    private static final int DEMON_GOD_DURATION_MASTERED = 150;
    /**
     * Cooldown values are handed to `setCoolDown` unchanged, so their unit is whatever that method
     * uses.
     */
    private static final int DEMON_GOD_COOLDOWN = 60;
    private static final int DEMON_GOD_COOLDOWN_MASTERED = 45;
    private static final int DUAL_SOUL_COOLDOWN = 180;
    private static final int DUAL_SOUL_COOLDOWN_MASTERED = 120;
    /**
     * Number of deaths the skill can still absorb in the current cycle.
     */
    private static final String REINCARNATION_CHARGES = "magic_god_reincarnation_charges";
    /**
     * Game tick at which `refreshReincarnationCycle` refills the charges.
     */
    private static final String REINCARNATION_CYCLE_END = "magic_god_reincarnation_cycle_end";
    /**
     * Game tick at which magic dominion stops; as with the demon form deadline, 0 means inactive.
     */
    private static final String MAGIC_DOMINION_UNTIL = "magic_god_magic_dominion_until";
    /**
     * Set once the first knowledge scan has run; after that, `REUNITED_SCAN_AT` alone limits how
     * often the scan repeats.
     */
    private static final String REUNITED_KNOWLEDGE = "misaria_laplace_reunited_knowledge_v1";
    private static final String REUNITED_SCAN_AT = "misaria_laplace_reunited_scan_at";
    private static final String TECHNIQUE_CREATION_KIND = "technique";

    public LaplaceSkill() { super(Skill.SkillType.ULTIMATE); }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
        removePrecursorSkills(livingEntity);
        super.onLearnSkill(instance, livingEntity);
        applyLaplaceFactor(livingEntity);
        applyInheritedDemonicAttributes(livingEntity, true);
        applyLaplaceManaEfficiency(instance, livingEntity, true);
        awakenReunitedKnowledge(instance, livingEntity);
        refreshReincarnationCycle(instance, livingEntity, true);
        instance.getOrCreateTag().putBoolean(REINCARNATION_ARMED, instance.isToggled());
        grantOptionalMaterialCreation(livingEntity);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/laplace.png");
    }

    /**
     * Seven modes, numbered 0 through 6.
     */
    @Override public int getModes(ManasSkillInstance instance) { return 7; }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 1 -> "laplace.technique_copy";
            case 2 -> "laplace.demon_transform";
            case 3 -> "laplace.technique_creation";
            case 4 -> "laplace.dual_soul_technique";
            case 5 -> "laplace.magic_dominion";
            case 6 -> "laplace.refinery";
            default -> "laplace.formula_disassembly";
        };
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return super.shouldShowCoolDown(instance, entity, mode);
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Holding shift in dual soul mode issues commands to existing clones instead of summoning,
        // so that path can run during the summoning cooldown; `&&` binds tighter than `||`, so the
        // parent check still applies to every other mode.
        return mode == DUAL_SOUL_MODE && entity.isShiftKeyDown() || super.canIgnoreCoolDown(instance, entity, mode);
    }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        instance.getOrCreateTag().putBoolean(REINCARNATION_ARMED, true);
        instance.markDirty();
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        if (entity.level().isClientSide) return;
        switch (mode) {
            case 1 -> techniqueCopy(instance, entity, true);
            case 2 -> activateDemonGod(instance, entity);
            case TECHNIQUE_GOD_MODE -> openTechniqueGod(instance, entity);
            case DUAL_SOUL_MODE -> summonDualSoul(instance, entity, false);
            case MAGIC_DOMINION_MODE -> activateMagicDominion(instance, entity);
            case REFINERY_MODE -> openRefiningMenu(entity, instance);
            default -> formulaDisassembly(instance, entity);
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        super.onTick(instance, entity);
        if (!entity.level().isClientSide) removePrecursorSkills(entity);
        applyLaplaceManaEfficiency(instance, entity, true);
        awakenReunitedKnowledge(instance, entity);
        grantOptionalMaterialCreation(entity);
        if (!entity.level().isClientSide && instance.isToggled() && !AntiRegenerationEffect.isActive(entity)) {
            TensuraEnergyAccess.setMagicule(entity, EnergyHelper.getMaxMagicule(entity));
        }
        refreshReincarnationCycle(instance, entity, false);
        if (!entity.level().isClientSide && instance.getOrCreateTag()
                .getLong(MAGIC_DOMINION_UNTIL) > entity.level().getGameTime()) {
            maintainMagicDominion(instance, entity);
        }
        long until = instance.getOrCreateTag().getLong(DEMON_GOD_UNTIL);
        // The `until > 0` guard keeps an instance that never transformed from running
        // `endDemonGod` and getting a cooldown on every tick.
        if (!entity.level().isClientSide && until > 0 && until <= entity.level().getGameTime()) {
            endDemonGod(instance, entity, true);
        } else if (!isDemonGodActive(instance, entity)) {
            removeDemonGodAttributes(entity);
        } else if (!entity.level().isClientSide) {
            applyDemonGodAttributes(instance, entity);
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects
                    .BEAST_TRANSFORMATION), DEMON_GOD_DURATION, 1, false, false, false));
            if (!(entity instanceof ServerPlayer)) addDemonGodParticles(entity, 4);
        }
    }

    private static void removePrecursorSkills(LivingEntity entity) {
        // Removes the four skills this one replaces, checking first that each is present; called
        // on learning and on every server tick, so a precursor granted again later is also
        // removed.
        Skills skills = SkillAPI.getSkillsFrom(entity);
        for (var precursor : List.of(MisariaSkills.ORIGINATOR.get(), MisariaSkills.TECHNIQUE_GOD.get(),
                MisariaSkills.DEMONIC_SOUL.get(), MisariaSkills.DEMON_GOD.get())) {
            if (skills.getSkill(precursor).isPresent()) skills.forgetSkill(precursor);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        instance.getOrCreateTag().putBoolean(REINCARNATION_ARMED, false);
        instance.markDirty();
        super.onToggleOff(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        applyLaplaceManaEfficiency(instance, entity, false);
        applyInheritedDemonicAttributes(entity, false);
        removeDemonGodAttributes(entity);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION));
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        super.onSkillMastered(instance, entity);
        applyLaplaceManaEfficiency(instance, entity, true);
    }

    private static void applyLaplaceManaEfficiency(
            ManasSkillInstance instance, LivingEntity entity, boolean enabled) {
        // The mastered flag picks the efficiency amount given to the inherited
        // `applyManaEfficiency`; the same id is reused, so calling this on every tick keeps
        // replacing one modifier.
        applyManaEfficiency(entity, LAPLACE_MANA_EFFICIENCY, enabled, instance.isMastered(entity) ? 0.75D : 0.65D);
    }

    private static void applyInheritedDemonicAttributes(LivingEntity entity, boolean enabled) {
        // When enabled, adds a flat +3.0 to the magicule regeneration multiplier; when disabled,
        // removes it. Either way the capacity modifier is removed and current magicule is clamped,
        // for example 5000 stored against a new maximum of 4000 becomes 4000.
        var magiculeRegeneration = entity.getAttribute(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
        if (enabled) {
            if (magiculeRegeneration != null) {
                magiculeRegeneration.addOrReplacePermanentModifier(new AttributeModifier(
                        LAPLACE_MAGICULE_REGEN, 3.0D, AttributeModifier.Operation.ADD_VALUE));
            }
        } else {
            var maximumMagicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
            if (maximumMagicule != null) maximumMagicule.removeModifier(LAPLACE_MAX_MAGICULE);
            if (magiculeRegeneration != null) magiculeRegeneration.removeModifier(LAPLACE_MAGICULE_REGEN);
        }
        var maximumMagicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (maximumMagicule != null) {
            maximumMagicule.removeModifier(LAPLACE_MAX_MAGICULE);
            double maximum = EnergyHelper.getMaxMagicule(entity);
            if (TensuraEnergyAccess.getMagicule(entity) > maximum) {
                TensuraEnergyAccess.setMagicule(entity, maximum);
            }
        }
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // During the demon form incoming damage is cut to 5 percent, or 2.5 percent once mastered,
        // so 200 damage becomes 10, or 5. The return value stays true in every case.
        if (isDemonGodActive(instance, entity)) amount.set(amount.get() * (instance.isMastered(entity) ? 0.025F : 0.05F));
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Magic damage is tripled, and during dominion it also gets level-10 bypasses and a
        // further 1.5x (2x mastered). The demon form then adds full bypasses and either a
        // multiplier or a configured flat bonus. For example, 10 magic damage with dominion and
        // demon form both mastered and multiplicative damage on gives 10 × 3 × 2 × 15 = 900.
        super.onDamageEntity(instance, user, target, source, amount);
        if (TensuraDamageHelper.isTensuraMagic(source) || source instanceof TensuraDamageSource tensura
                && tensura.tensura$getAbilityInstance() != null
                && tensura.tensura$getAbilityInstance().getSkill() instanceof Magic) {
            amount.set(amount.get() * 3.0F);
            if (instance.getOrCreateTag().getLong(MAGIC_DOMINION_UNTIL) > user.level().getGameTime()
                    && source instanceof TensuraDamageSource tensura) {
                tensura.tensura$setBarrierBypassLevel(10);
                tensura.tensura$setResistanceBypassLevel(10);
            }
            if (instance.getOrCreateTag().getLong(MAGIC_DOMINION_UNTIL) > user.level().getGameTime()) {
                amount.set(amount.get() * (instance.isMastered(user) ? 2.0F : 1.5F));
            }
        }
        if (isDemonGodActive(instance, user)) {
            if (source instanceof TensuraDamageSource tensura) {
                tensura.tensura$setBarrierBypassLevel(10);
                tensura.tensura$setResistanceBypassLevel(10);
                tensura.tensura$setDodgeBypass();
            }
            if (MisariaConfig.VALUES.demonTransformMultiplicativeDamage.get()) {
                amount.set(amount.get() * (instance.isMastered(user) ? 15.0F : 12.0F));
            } else {
                // Additive mode scales the configured bonus by 1.5, or 2 when mastered, then adds
                // it after any magic multipliers.
                double bonus = MisariaConfig.VALUES.demonTransformAdditiveDamage.get()
                        * (instance.isMastered(user) ? 2.0D : 1.5D);
                amount.set((float) (amount.get() + bonus));
            }
        }
        return true;
    }

    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Every skip path returns true; only a completed reincarnation returns false. Client
        // calls, clones, a disarmed skill, anti-regeneration and non-player entities never use a
        // charge.
        if (entity.level().isClientSide || entity instanceof CloneEntity
                || !instance.getOrCreateTag().getBoolean(REINCARNATION_ARMED)
                || AntiRegenerationEffect.isActive(entity)) return true;
        if (!(entity instanceof ServerPlayer player)) return true;
        // Refreshing first means an expired cycle refills the charges before they are read, so a
        // death right after the 12000-tick window closes still finds charges.
        refreshReincarnationCycle(instance, entity, false);
        int charges = instance.getOrCreateTag().getInt(REINCARNATION_CHARGES);
        if (charges <= 0) return true;
        instance.getOrCreateTag().putInt(REINCARNATION_CHARGES, charges - 1);
        Vec3 deathPosition = player.position();
        // Passes `free` as true, which makes the clone at the death position a weakened one,
        // places it without a cooldown and sends the "weakened soul" message.
        summonDualSoul(instance, player, true, deathPosition);
        // Falls back to the overworld when the respawn dimension is not loaded, and to the shared
        // world spawn when no respawn point is set.
        ServerLevel level = player.server.getLevel(player.getRespawnDimension());
        if (level == null) level = player.server.overworld();
        BlockPos position = player.getRespawnPosition();
        if (position == null) position = level.getSharedSpawnPos();
        player.teleportTo(level, position.getX() + 0.5D, position.getY() + 0.1D,
                position.getZ() + 0.5D, player.getRespawnAngle(), player.getXRot());
        player.setHealth(player.getMaxHealth());
        if (!instance.isMastered(entity)) {
            // Fragility lasts 600 ticks scaled by the race's aftereffect multiplier, for example
            // 0.5 gives 300 ticks; `Math.max(1, …)` keeps a zero multiplier from producing a
            // zero-length effect. Mastery skips the penalty entirely.
            int duration = Math.max(1, (int) Math.round(600.0D * DemonDragonRace.aftereffectMultiplier(player)));
            player.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects
                    .FRAGILITY), duration, 2, false, true, true));
        }
        instance.addMasteryPoint(entity);
        instance.markDirty();
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents
                .TOTEM_USE, SoundSource.PLAYERS, 1.2F, 0.8F);
        player.sendSystemMessage(Component.translatable("message.misaria.laplace.reincarnation")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return false;
    }

    private static void activateDemonGod(ManasSkillInstance instance, LivingEntity entity) {
        // Pressing while active ends the form early and still starts the cooldown; pressing while
        // inactive starts it only if the cooldown has run out.
        if (isDemonGodActive(instance, entity)) endDemonGod(instance, entity, true);
        else if (!instance.onCoolDown(DEMON_GOD_MODE)) {
            int duration = instance.isMastered(entity) ? DEMON_GOD_DURATION_MASTERED : DEMON_GOD_DURATION;
            // The limit is stored before `applyDemonGodAttributes` adds the multiplier, so it
            // holds the untransformed maximum.
            instance.getOrCreateTag().putDouble(DEMON_BASE_MAGICULE_LIMIT, EnergyHelper.getMaxMagicule(entity));
            // At game time 1000 with the unmastered 120 seconds, the form ends at tick 1000 + 2400
            // = 3400.
            instance.getOrCreateTag().putLong(DEMON_GOD_UNTIL, entity.level().getGameTime() + duration * 20L);
            instance.addMasteryPoint(entity);
            instance.markDirty();
            applyDemonGodAttributes(instance, entity);
            // The refill happens after the multiplier is applied, so it fills the enlarged pool;
            // anti-regeneration blocks both the magicule and the health refill.
            if (!AntiRegenerationEffect.isActive(entity)) {
                TensuraEnergyAccess.setMagicule(entity, EnergyHelper.getMaxMagicule(entity));
            }
            if (!AntiRegenerationEffect.isActive(entity)) entity.setHealth(entity.getMaxHealth());
            entity.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects
                    .BEAST_TRANSFORMATION), duration * 20, 1, false, false, false));
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents
                    .TRANSFORM_BEAST.get(), SoundSource.PLAYERS, 1.2F, 0.65F);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.EXPLOSION_EMITTER);
        }
    }

    public static boolean isDemonGodActive(ManasSkillInstance instance, LivingEntity entity) {
        // Active strictly while the stored deadline is later than now, so the form ends on the
        // deadline tick itself.
        return instance.getOrCreateTag().getLong(DEMON_GOD_UNTIL) > entity.level().getGameTime();
    }

    public static void onPlayerTick(ServerPlayer player) {
        // Runs only for players who hold this skill. Magicule is kept full while toggled, and the
        // demon form and dominion are refreshed every other tick.
        SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.LAPLACE.get()).ifPresent(instance -> {
            long gameTime = player.level().getGameTime();
            if (!AntiRegenerationEffect.isActive(player) && instance.isToggled()) {
                TensuraEnergyAccess.setMagicule(player, EnergyHelper.getMaxMagicule(player));
            }
            LaplaceFactorHelper.maintain(player);
            if (isDemonGodActive(instance, player) && player.tickCount % 2 == 0) {
                applyDemonGodAttributes(instance, player);
                addDemonGodParticles(player, 3);
            }
            if (instance.getOrCreateTag().getLong(MAGIC_DOMINION_UNTIL) > gameTime
                    && player.tickCount % 2 == 0) {
                maintainMagicDominion(instance, player);
            }
        });
    }

    public static void resetReincarnationAfterRespawn(ServerPlayer player) {
        // Forces a fresh charge cycle after respawn, restarting the 12000-tick window with full
        // charges.
        SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.LAPLACE.get()).ifPresent(instance ->
                refreshReincarnationCycle(instance, player, true));
    }

    private static void applyDemonGodAttributes(ManasSkillInstance instance, LivingEntity entity) {
        // `ADD_MULTIPLIED_TOTAL` multiplies the final value by one plus the amount, so 3.0 turns a
        // 10000 maximum into 40000, and the mastered 4.0 turns it into 50000.
        double multiplier = instance.isMastered(entity) ? 4.0D : 3.0D;
        addMultiplier(entity.getAttribute(TensuraAttributes.MAX_MAGICULE), DEMON_MAGICULE, multiplier);
    }

    private static void addMultiplier(AttributeInstance attribute, ResourceLocation id, double amount) {
        if (attribute != null) attribute.addOrReplacePermanentModifier(
                new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void endDemonGod(ManasSkillInstance instance, LivingEntity entity, boolean withCooldown) {
        // Uses the stored untransformed limit if there is one, else the current maximum. Current
        // magicule is set to the smaller of its pre-removal value and the clamped limit, for
        // example 35000 held against a 10000 limit drops to 10000, while 2000 stays 2000.
        double originalMagiculeLimit = instance.getOrCreateTag().contains(DEMON_BASE_MAGICULE_LIMIT)
                ? instance.getOrCreateTag().getDouble(DEMON_BASE_MAGICULE_LIMIT)
                : EnergyHelper.getMaxMagicule(entity);
        double magiculeBeforeRemoval = TensuraEnergyAccess.getMagicule(entity);
        instance.getOrCreateTag().remove(DEMON_GOD_UNTIL);
        removeDemonGodAttributes(entity);
        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.BEAST_TRANSFORMATION));
        LaplaceFactorHelper.maintain(entity);
        TensuraEnergyAccess.setMagicule(
                entity,
                Math.min(
                        magiculeBeforeRemoval,
                        Math.max(
                                0.0D,
                                Math.min(originalMagiculeLimit, EnergyHelper.getMaxMagicule(entity)))));
        instance.getOrCreateTag().remove(DEMON_BASE_MAGICULE_LIMIT);
        // The cooldown is only set when none is running, so ending the form never lengthens a
        // cooldown already in progress.
        if (withCooldown && !instance.onCoolDown(DEMON_GOD_MODE))
            instance.setCoolDown(instance.isMastered(entity) ? DEMON_GOD_COOLDOWN_MASTERED : DEMON_GOD_COOLDOWN, DEMON_GOD_MODE);
        instance.markDirty();
    }

    private static void addDemonGodParticles(LivingEntity entity, int rate) {
        // The aura size scales with the entity's scale attribute but never drops below 6, and the
        // rate is raised to at least 3.
        float scale = (float) entity.getAttributeValue(Attributes.SCALE);
        TensuraParticleHelper.addServerAuraParticles(entity, TensuraParticleUtils.getBlackAura(1.2F, Math.max(6.0F, scale * 6.5F), -0.5F), Math.max(3, rate), 0.025D);
    }

    private static void removeDemonGodAttributes(LivingEntity entity) {
        // Removes both demon modifier ids, then clamps current magicule and aura to the lowered
        // maximums, but only for entities that are storage holders.
        var magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        var aura = entity.getAttribute(TensuraAttributes.MAX_AURA);
        if (magicule != null) magicule.removeModifier(DEMON_MAGICULE);
        if (aura != null) aura.removeModifier(DEMON_AURA);
        if (entity instanceof StorageHolder) {
            TensuraEnergyAccess.setMagicule(entity, Math.min(TensuraEnergyAccess.getMagicule(entity), EnergyHelper.getMaxMagicule(entity)));
            TensuraEnergyAccess.setAura(entity, Math.min(TensuraEnergyAccess.getAura(entity), EnergyHelper.getMaxAura(entity)));
        }
    }

    /** Refills reincarnation charges (three, or five once mastered) when forced or every 12000 ticks. */
    private static void refreshReincarnationCycle(ManasSkillInstance instance,
                                                  LivingEntity entity, boolean force) {
        // A missing cycle end reads as 0, so the first non-forced call always refills; the refill
        // sets the count back to full rather than adding to what is left.
        if (entity.level().isClientSide) return;
        long gameTime = entity.level().getGameTime();
        long end = instance.getOrCreateTag().getLong(REINCARNATION_CYCLE_END);
        if (!force && end > gameTime) return;
        instance.getOrCreateTag().putInt(REINCARNATION_CHARGES,
                instance.isMastered(entity) ? 5 : 3);
        instance.getOrCreateTag().putLong(REINCARNATION_CYCLE_END, gameTime + 12000L);
        instance.markDirty();
    }

    private static void activateMagicDominion(ManasSkillInstance instance,
                                              LivingEntity entity) {
        // Does nothing while on cooldown; otherwise dominion lasts 20 seconds (400 ticks), or 30
        // seconds (600 ticks) once mastered, and the cooldown starts at once.
        if (instance.onCoolDown(MAGIC_DOMINION_MODE)) return;
        int seconds = instance.isMastered(entity) ? 30 : 20;
        instance.getOrCreateTag().putLong(MAGIC_DOMINION_UNTIL,
                entity.level().getGameTime() + seconds * 20L);
        instance.setCoolDown(instance.isMastered(entity) ? 45 : 60, MAGIC_DOMINION_MODE);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        entity.sendSystemMessage(Component.translatable("message.misaria.laplace.magic_dominion")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Slows foreign projectiles once and suppresses unprotected entities inside the dominion radius. */
    private static void maintainMagicDominion(ManasSkillInstance instance,
                                              LivingEntity user) {
        if (user.level().isClientSide) {
            return;
        }
        // The box is inflated by the radius on every side, so it is a cube around the user rather
        // than a sphere, while the particle ring below draws a circle of the same radius.
        double radius = instance.isMastered(user) ? 32.0D : 24.0D;
        AABB area = user.getBoundingBox().inflate(radius);
        List<TensuraProjectile> projectiles = user.level().getEntitiesOfClass(
                TensuraProjectile.class, area,
                projectile -> projectile.getOwner() != user);
        for (TensuraProjectile projectile : projectiles) {
            if (projectile.getOwner() instanceof LivingEntity livingOwner
                    && MisariaAllyHelper.isProtected(user, livingOwner)) {
                continue;
            }
            // The marker includes the user's UUID, so each dominion slows a given projectile only
            // once, for example a speed of 1.5 becomes 0.3; a second dominion from another user
            // can slow it again.
            String marker = "misaria_magic_dominion_" + user.getUUID();
            if (!projectile.getPersistentData().getBoolean(marker)) {
                projectile.setDeltaMovement(projectile.getDeltaMovement().scale(0.2D));
                projectile.getPersistentData().putBoolean(marker, true);
            }
        }
        // Suppression effects are applied every 20 ticks but last 40, so they overlap and do not
        // lapse between refreshes.
        if (user.tickCount % 20 == 0) {
            for (LivingEntity target : user.level().getEntitiesOfClass(
                    LivingEntity.class, area,
                    entity -> !MisariaAllyHelper.isProtected(user, entity))) {
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                        40, instance.isMastered(user) ? 2 : 1, false, true, true), user);
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.ANTI_MAGIC),
                        40, 0, false, true, true), user);
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                        40, 0, false, true, true), user);
                target.addEffect(new MobEffectInstance(
                        MisariaMobEffects.ANTI_REGENERATION, 40, 0, false, true, true), user);
            }
        }
        if (user.level() instanceof ServerLevel level && user.tickCount % 4 == 0) {
            // Every fourth tick, 24 ring particles are placed 15 degrees apart on the radius at
            // foot height, plus a cloud spread over 0.45 of the radius.
            for (int i = 0; i < 24; i++) {
                double angle = Math.PI * 2.0D * i / 24.0D;
                level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        user.getX() + Math.cos(angle) * radius, user.getY() + 0.08D,
                        user.getZ() + Math.sin(angle) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
            level.sendParticles(ParticleTypes.WITCH, user.getX(), user.getY() + 2.0D,
                    user.getZ(), 6, radius * 0.45D, 2.5D, radius * 0.45D, 0.0D);
        }
    }

    private void openTechniqueGod(ManasSkillInstance instance, LivingEntity entity) {
        // Only server players off cooldown can open it. Candidates are the registry skills allowed
        // by the creation policy, and the demonic soul is kept out unless the player may claim it.
        if (!(entity instanceof ServerPlayer player) || instance.onCoolDown(TECHNIQUE_GOD_MODE)) return;
        List<ResourceLocation> options = new ArrayList<>();
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            if (!TechniqueCreationPolicy.canCreate(player, instance, skill, true)) {
                continue;
            }
            if (skill == MisariaSkills.DEMONIC_SOUL.get()
                    && !DemonicSoulExclusivity.canClaim(player)) {
                continue;
            }
            options.add(skill.getRegistryName());
        }
        if (options.isEmpty()) { fail(entity, "Technique God found no uncreated abilities."); return; }
        // The creation kind is stored before the menu opens so the later creation callback can see
        // which kind of creation this was.
        instance.getOrCreateTag().putString("misaria_creation_kind", TECHNIQUE_CREATION_KIND);
        instance.markDirty();
        openSkillCreationMenu(instance, player, TECHNIQUE_GOD_MODE, options);
    }

    @Override public int getCreationCooldown(ManasSkillInstance instance, Player player) {
        // Creation uses the dual soul cooldown values, 180 unmastered and 120 mastered.
        return instance.isMastered(player) ? DUAL_SOUL_COOLDOWN_MASTERED : DUAL_SOUL_COOLDOWN;
    }
    @Override public int getCreatedSkillTimer(ManasSkillInstance instance, Player player) { return -1; }
    @Override public void onGainingCreatingMastery(ManasSkillInstance instance, Player player) {
        instance.addMasteryPoint(player);
    }
    @Override
    public void onCreateAbility(ManasSkillInstance instance, Player player, ManasSkillInstance created) {
        // Marks the created instance as handled before queueing it as a permanent technique under
        // the given category.
        SkillGrantService.markNativeCreationHandled(created);
        queuePermanentCreation(player, created, "created_techniques", "Technique Creation");
    }

    private static void summonDualSoul(ManasSkillInstance instance, LivingEntity entity, boolean free) {
        // Sneaking with the normal press commands existing clones; reincarnation calls with `free`
        // set skip both that check and the cooldown.
        if (!free && entity.isShiftKeyDown() && entity instanceof ServerPlayer player) {
            commandOwnedSouls(instance, player, "Dual Soul Technique");
        } else if (free || !instance.onCoolDown(DUAL_SOUL_MODE)) {
            int bodies = 1;
            int summoned = 0;
            for (int index = 0; index < bodies; index++) {
                // With a yaw of 0 the angle is 0, so the offset is (0, 0, 2), placing the clone
                // two blocks in the direction the user faces. With `bodies` at 1, the index term
                // always adds 0.
                double angle = entity.getYRot() * Math.PI / 180.0 + Math.PI * 2.0 * index / bodies;
                Vec3 offset = new Vec3(-Math.sin(angle) * 2.0, 0.0, Math.cos(angle) * 2.0);
                if (summonDualSoul(instance, entity, free, entity.position().add(offset))) summoned++;
            }
            // The cooldown and mastery are applied only when a normal press produced at least one
            // clone; a failed normal press fails silently, and free summons do neither.
            if (!free && summoned > 0) {
                instance.setCoolDown(instance.isMastered(entity) ? DUAL_SOUL_COOLDOWN_MASTERED : DUAL_SOUL_COOLDOWN, DUAL_SOUL_MODE);
                instance.addMasteryPoint(entity);
                instance.markDirty();
                entity.sendSystemMessage(Component.translatable("message.misaria.laplace.dual_soul.created",
                        summoned).withStyle(ChatFormatting.LIGHT_PURPLE));
            } else if (!free) silentFail(entity);
        }
    }

    private static boolean summonDualSoul(ManasSkillInstance instance, LivingEntity entity, boolean weakened, Vec3 spawn) {
        // Summons a clone copying all skills one block above the spawn point, and returns false on
        // the client or when no clone is created.
        if (entity.level().isClientSide) return false;
        CloneEntity clone = BodyDoubleSkill.summonClone(instance, entity, entity.level(), EnergyHelper.getMaxMagicule(entity), TensuraEnergyAccess.getMagicule(entity), CloneEntity.CopySkill.ALL, spawn.add(0, 1.0, 0));
        if (clone == null) return false;
        // Lifts a colliding clone by half a block at a time, at most 8 times, so it can end up at
        // most 4 blocks higher.
        for (int attempt = 0; attempt < 8 && !entity.level().noCollision(clone, clone.getBoundingBox()); attempt++) {
            clone.setPos(clone.getX(), clone.getY() + 0.5, clone.getZ());
        }
        // Maximums are copied first so the current magicule and aura can then be capped by the
        // clone's own limits.
        EnergyHelper.setMaxMagicule(clone, EnergyHelper.getMaxMagicule(entity));
        EnergyHelper.setMaxAura(clone, EnergyHelper.getMaxAura(entity));
        IExistence storage = TensuraStorages.getExistenceFrom(clone);
        storage.setMagicule(Math.min(TensuraEnergyAccess.getMagicule(entity), EnergyHelper.getMaxMagicule(clone)));
        storage.setAura(Math.min(TensuraEnergyAccess.getAura(entity), EnergyHelper.getMaxAura(clone)));
        storage.markDirty();
        clone.getPersistentData().putBoolean(GOD_CLONE, true);
        clone.getPersistentData().putBoolean(WEAKENED_CLONE, weakened);
        clone.setWandering(false);
        SubordinateHelper.setFollow(clone);
        clone.setRemainingFireTicks(0);
        // Copies the effect list before removing harmful effects, so the collection is not changed
        // while it is being streamed.
        List.copyOf(clone.getActiveEffects()).stream()
                .filter(effect -> effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                .forEach(effect -> clone.removeEffect(effect.getEffect()));
        // Equipment is shown through fake item copies, so the clone displays the owner's gear
        // without sharing the same stacks.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!entity.getItemBySlot(slot).isEmpty()) clone.addFakeItem(slot, entity.getItemBySlot(slot).copy());
        }
        if (weakened) entity.sendSystemMessage(Component.literal("Reincarnation Technique left a weakened soul behind.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    public static void onGodCloneTick(CloneEntity clone) {
        // Acts only on this skill's clones and only every fifth tick. Without a live target it
        // picks the nearest live enemy within 32 blocks that is not the owner, not allied and not
        // protected by the owner, but stores it only when it is a `Mob`.
        if (!clone.getPersistentData().getBoolean(GOD_CLONE) || clone.tickCount % 5 != 0) return;
        LivingEntity target = clone.getTarget();
        if (target == null || !target.isAlive()) {
            var owner = clone.getOwner();
            target = clone.level().getEntitiesOfClass(
                            LivingEntity.class,
                            clone.getBoundingBox().inflate(32.0D),
                            candidate -> candidate instanceof Enemy && candidate.isAlive()
                                    && candidate != owner
                                    && !clone.isAlliedTo(candidate)
                                    && (owner == null
                                    || !MisariaAllyHelper.isProtected(owner, candidate)))
                    .stream()
                    .min(Comparator.comparingDouble(clone::distanceToSqr))
                    .orElse(null);
            if (target instanceof Mob mob) clone.setTarget(mob);
        }
        if (target == null || !target.isAlive()) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(clone);
        if (!storage.getHeldSkills().isEmpty()) {
            // Releases each held skill once it has been held long enough: a magic with casting
            // time 20 needs 22 ticks, and other skills need their maximum held time, at least 1.
            // The clone waits while any hold is still unfinished.
            for (TickingSkill held : List.copyOf(storage.getHeldSkills())) {
                var skill = storage.getSkill(held.getSkill()).orElse(null);
                if (skill != null) {
                    int required = held.getSkill() instanceof Magic magic
                            ? Math.max(1, magic.getCastingTime(skill, clone)) + 2
                            : Math.max(1, skill.getMaxHeldTime(clone));
                    if (held.getDuration() >= required)
                        storage.handleSkillRelease(skill, held.getKeyNumber(), held.getMode(), false);
                }
            }
            if (!storage.getHeldSkills().isEmpty()) return;
        }

        // A clone that copied this skill enters the demon form whenever it can before casting
        // anything else.
        Optional<ManasSkillInstance> demon = storage.getSkill(MisariaSkills.LAPLACE.get());
        if (demon.isPresent() && !isDemonGodActive(demon.get(), clone)
                && !demon.get().onCoolDown(DEMON_GOD_MODE)) {
            MisariaSkills.LAPLACE.get().onPressed(demon.get(), clone, 0, DEMON_GOD_MODE);
            return;
        }

        clone.getLookControl().setLookAt(target, 60.0F, 60.0F);
        // Magic skills that can be activated and are off cooldown come first; if there are none,
        // it falls back to other skills with a magicule or aura cost.
        List<ManasSkillInstance> actives = storage.getLearnedSkills().stream()
                .filter(known -> known.getMastery() >= 0
                        && known.getSkill() instanceof Magic)
                .filter(known -> known.canActivateSkill(clone, 0)
                        && !known.onCoolDown(0))
                .toList();
        if (actives.isEmpty()) {
            actives = storage.getLearnedSkills().stream()
                    .filter(known -> {
                        if (known.getMastery() < 0
                                || !(known.getSkill() instanceof TensuraSkill skill)) {
                            return false;
                        }
                        // Laplace itself is never picked as a fallback ability.
                        if (known.getSkill() instanceof LaplaceSkill) return false;
                        return skill.getMagiculeCost(clone, known, 0) > 0.0D
                                || skill.getAuraCost(clone, known, 0) > 0.0D;
                    })
                    .filter(known -> known.canActivateSkill(clone, 0)
                            && !known.onCoolDown(0))
                    .toList();
        }
        if (actives.isEmpty()) return;
        ManasSkillInstance skill = actives.get(clone.getRandom().nextInt(actives.size()));
        // Yaw comes from `atan2` minus 90, so a target due +X gives -90, which faces +X. The pitch
        // divides the height difference by the full 3D distance.
        clone.setYRot((float) (Math.toDegrees(Math.atan2(target.getZ() - clone.getZ(), target.getX() - clone.getX())) - 90.0));
        clone.setXRot((float) -Math.toDegrees(Math.atan2(target.getEyeY() - clone.getEyeY(), Math.sqrt(clone.distanceToSqr(target)))));
        // Starts the hold on key 0 and mode 0; the release is handled on a later clone tick by the
        // held-skill loop above.
        storage.startHoldSkill(skill, 0, 0);
    }

    private static boolean dismissOwnedSoul(ServerPlayer player) {
        // Looks for a clone along the player's line of sight up to 50 blocks, and removes it only
        // if the player owns it and it carries the clone flag.
        CloneEntity selected = (CloneEntity) ObjectSelectionHelper.getTargetingEntity(CloneEntity.class,
                player, 50.0D, 0.2D, false);
        if (selected != null && selected.isOwnedBy(player) && selected.getPersistentData().getBoolean(GOD_CLONE)) {
            selected.remove();
            return true;
        }
        return false;
    }

    private static void commandOwnedSouls(ManasSkillInstance instance, ServerPlayer player, String title) {
        // A clone in sight is dismissed instead of changing commands; otherwise every owned
        // flagged clone within 64 blocks gets the next movement command.
        if (dismissOwnedSoul(player)) {
            success(player, title + " dismissed the selected soul.");
            return;
        }
        var bodies = player.level().getEntitiesOfClass(CloneEntity.class, player.getBoundingBox().inflate(64.0),
                clone -> clone.isOwnedBy(player) && clone.getPersistentData().getBoolean(GOD_CLONE));
        if (bodies.isEmpty()) {
            silentFail(player);
            return;
        }
        // Cycles 1 to 3: a stored 3 becomes 4 and wraps to 1, and a missing value becomes 1.
        int phase = instance.getOrCreateTag().getInt(SOUL_MOVEMENT_COMMAND) + 1;
        if (phase > 3) phase = 1;
        instance.getOrCreateTag().putInt(SOUL_MOVEMENT_COMMAND, phase);
        instance.markDirty();
        String movement;
        if (phase == 1) {
            bodies.forEach(SubordinateHelper::setStay);
            movement = "Stay";
        } else if (phase == 2) {
            bodies.forEach(SubordinateHelper::setFollow);
            movement = "Follow";
        } else {
            bodies.forEach(SubordinateHelper::setWander);
            movement = "Wander";
        }
        player.displayClientMessage(Component.translatable("message.misaria.laplace.linked_souls", movement)
                .withStyle(ChatFormatting.AQUA), true);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.6F, 0.8F);
    }

    private static void awakenReunitedKnowledge(ManasSkillInstance carrier, LivingEntity entity) {
        // Runs on the server at most once per 1200 ticks after the first scan.
        if (entity.level().isClientSide) return;
        long now = entity.level().getGameTime();
        if (carrier.getOrCreateTag().getBoolean(REUNITED_KNOWLEDGE)
                && now < carrier.getOrCreateTag().getLong(REUNITED_SCAN_AT)) return;
        var storage = SkillAPI.getSkillsFrom(entity);
        Registry<ManasSkill> registry = entity.registryAccess().registryOrThrow(SkillRegistry.KEY);
        int granted = 0;
        for (ManasSkill skill : registry) {
            boolean magic = skill instanceof Magic;
            // Qualifies magic, and skills whose registry path ends in "_manipulation", but
            // excludes void storage and anything the copy rules reject for this skill's source.
            boolean manipulation = skill instanceof Skill
                    && skill.getRegistryName() != null
                    && skill.getRegistryName().getPath().endsWith("_manipulation");
            if (!magic && !manipulation
                    || skill.equals(MisariaSkills.VOID_STORAGE.get())
                    || !CopyRulesConfig.canCopy(skill, "magic_god_laplace", null)) continue;
            if (SkillGrantService.grantCopied(storage, entity, skill, false, true,
                    "magic_god_laplace", null).changed()) granted++;
            // Any qualifying skill the entity holds is set to full mastery, including ones it
            // already had, but only newly granted ones count toward the message.
            storage.getSkill(skill).ifPresent(instance -> {
                instance.setMastery(instance.getMaxMastery());
                instance.markDirty();
            });
        }
        storage.markDirty();
        carrier.getOrCreateTag().putBoolean(REUNITED_KNOWLEDGE, true);
        carrier.getOrCreateTag().putLong(REUNITED_SCAN_AT, now + 1200L);
        carrier.markDirty();
        if (granted > 0) {
            entity.sendSystemMessage(Component.literal("Laplace's reunited knowledge restored and mastered "
                    + granted + " magical abilities.").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    private static void grantOptionalMaterialCreation(LivingEntity entity) {
        // Grants the optional material creation skill only on the server, with the config flag on
        // and that mod loaded, and only when the skill is in the registry.
        if (entity.level().isClientSide
                || !MisariaConfig.VALUES.grantTrNightmaresMaterialCreation.get()
                || !ModList.get().isLoaded("trnightmare")) {
            return;
        }
        var registry = entity.registryAccess().registryOrThrow(SkillRegistry.KEY);
        ManasSkill materialCreation = registry.get(ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "material_creation"));
        if (materialCreation != null) {
            SkillGrantService.grant(entity, materialCreation, false, true);
        }
    }
}
