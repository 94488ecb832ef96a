/*
 * Implements an ultimate skill with four modes that cycle in a fixed order: holding in haki mode
 * summons demon-lord haki, and pressing triggers a short-range blitz teleport, a skill-copying
 * analysis, or the adaptation registry menu. While the skill is toggled on, each server tick
 * refreshes armour and learning modifiers, forces Protection onto worn armour, and curses weaker
 * unprotected entities nearby; neutral mobs among them are recorded in a shared static aggro map,
 * which reinforceCurseAggro later reads and prunes. Damage hooks scale outgoing aura or haki
 * damage and reduce incoming damage per adaptation data. A death hook spends stored rebirth
 * charges to revive, and resetRebirthAfterRespawn refills them.
 */
package com.misaria.skill;

import com.misaria.compat.TensuraEnergyAccess;
import com.misaria.config.MisariaConfig;
import com.misaria.data.AdaptationData;
import com.misaria.effect.AntiRegenerationEffect;
import com.misaria.menu.AdaptationRegistryMenu;
import com.misaria.registry.MisariaSkills;
import com.misaria.util.SkillGrantService;
import com.misaria.util.SoulHarvestLedger;
import com.misaria.util.MisariaAllyHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.DemonLordHakiSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class DragonGodSkill extends Skill {
    /**
     * Mode indices 0 to 3 match the four modes reported by getModes and the modulo-4 cycle in
     * nextMode.
     */
    private static final int HAKI_MODE = 0;
    private static final int SPEED_BLITZ_MODE = 1;
    private static final int DRAGON_EYE_MODE = 2;
    private static final int REGISTRY_MODE = 3;
    /**
     * Keys in the skill instance's tag that hold the start tick of the current rebirth window and
     * the charges left in it.
     */
    private static final String REBIRTH_CYCLE = "dragon_god_rebirth_cycle";
    private static final String REBIRTH_CHARGES = "dragon_god_rebirth_charges";
    /**
     * Fixed modifier ids, so that re-adding replaces the old modifier and toggling off can remove
     * it by id.
     */
    private static final ResourceLocation IMMORTAL_ARMOUR = ResourceLocation.fromNamespaceAndPath("misaria", "dragon_god_immortal_armour");
    private static final ResourceLocation IMMORTAL_LEARNING = ResourceLocation.fromNamespaceAndPath("misaria", "dragon_god_immortal_learning");
    /**
     * Shared by every instance and every level, keyed by mob UUID. Entries are pruned only lazily:
     * on insert once the map exceeds 128 entries, or when reinforceCurseAggro reads an expired or
     * abandoned entry.
     */
    private static final Map<UUID, CurseAggro> CURSE_AGGRO = new HashMap<>();

    public DragonGodSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override public int getMaxMastery() { return 100; }
    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/dragon_god.png"); }
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public int getModes(ManasSkillInstance instance) { return 4; }
    /**
     * Only the blitz and analysis modes ever set a cooldown, so only they display one.
     */
    @Override public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) { return (mode == SPEED_BLITZ_MODE || mode == DRAGON_EYE_MODE) && super.shouldShowCoolDown(instance, entity, mode); }
    /**
     * The reverse flag is ignored, so the cycle always moves forward, for example from 3 back to
     * 0.
     */
    @Override public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) { return (mode + 1) % 4; }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // The default branch covers HAKI_MODE and any out-of-range mode value.
        return switch (mode) {
            case SPEED_BLITZ_MODE -> "dragon_god.speed_blitz";
            case DRAGON_EYE_MODE -> "dragon_god.sovereign_analysis";
            case REGISTRY_MODE -> "dragon_god.adaptation_registry";
            default -> "dragon_god.haki";
        };
    }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return 0.0D; }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Intrinsics are granted on learning and granted again every 40 ticks from onTick.
        DragonKingSkill.grantDragonIntrinsics(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // This re-grant runs before the toggle check, so it also happens while the skill is
        // toggled off.
        if (!entity.level().isClientSide && entity.tickCount % 40 == 0) DragonKingSkill.grantDragonIntrinsics(entity);
        if (entity.level().isClientSide || !instance.isToggled()) return;
        applyImmortalDragonLord(entity);
        // The fear radius from config is passed through MisariaConfig.range together with this
        // skill's id before it inflates the box.
        AABB range = entity.getBoundingBox().inflate(MisariaConfig.range(MisariaConfig.VALUES.dragonGodFearRadius.get(), instance.getSkillId()));
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, range, candidate -> shouldAffectWithCurse(entity, candidate))) {
            // The configured fear level is lowered by one because effect amplifiers start at zero.
            // The 240-tick effects are reapplied on every tick, so they last as long as the target
            // stays in range.
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 240, MisariaConfig.VALUES.dragonGodFearLevel.get() - 1, true, true));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 240, 1, true, true));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 240, 2, true, true));
            // Only neutral mobs get forced aggro, and only when the owner is a server player.
            if (target instanceof NeutralMob && target instanceof Mob mob && entity instanceof ServerPlayer player) markCurseAggro(mob, player);
        }
    }

    /**
     * Protected entities are never cursed. For example, with an owner max EP of 1,000,000 and a
     * ratio of 0.5, a target with 500,000 max EP is affected and one with 600,000 is spared.
     */
    public static boolean shouldAffectWithCurse(LivingEntity owner, LivingEntity target) {
        if (MisariaAllyHelper.isProtected(owner, target)) return false;
        return EnergyHelper.getMaxEP(target) <= EnergyHelper.getMaxEP(owner) * MisariaConfig.VALUES.dragonFearBossEpRatio.get();
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Removes only the two attribute modifiers; Protection levels already written onto armour
        // remain.
        removeModifier(entity, Attributes.ARMOR, IMMORTAL_ARMOUR);
        removeModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, IMMORTAL_LEARNING);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Forgetting reuses the toggle-off cleanup, then reports the dragon king skill to the
        // harvest ledger.
        onToggleOff(instance, entity);
        if (entity instanceof ServerPlayer player) SoulHarvestLedger.onFamilySkillForgotten(player, MisariaSkills.DRAGON_KING.get());
        super.onForgetSkill(instance, entity);
    }

    public static void markCurseAggro(Mob target, ServerPlayer owner) {
        // Sets the target at once. The 240-tick expiry matches the duration of the curse effects.
        target.setTarget(owner);
        long now = target.level().getGameTime();
        CURSE_AGGRO.put(target.getUUID(), new CurseAggro(owner.getUUID(), now + 240L));
        // Only entries that have already expired are dropped, so the map can stay above 128 while
        // every entry is still live.
        if (CURSE_AGGRO.size() > 128) CURSE_AGGRO.entrySet().removeIf(entry -> entry.getValue().expiresAt < now);
    }

    /**
     * Returns without acting if the mob has no entry. An expired entry is removed. An entry is
     * also removed once the owner has neither dragon skill toggled.
     */
    public static void reinforceCurseAggro(Mob mob) {
        if (mob.level().isClientSide) return;
        CurseAggro aggro = CURSE_AGGRO.get(mob.getUUID());
        if (aggro == null) return;
        if (mob.level().getGameTime() > aggro.expiresAt) {
            CURSE_AGGRO.remove(mob.getUUID());
            return;
        }
        if (!(mob.level() instanceof ServerLevel level)) return;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(aggro.owner);
        // Compares squared distance with 44 squared (1936). An owner who is offline, dead, in
        // another level or too far away leaves the entry in place until it expires.
        if (owner == null || !owner.isAlive() || owner.level() != mob.level() || mob.distanceToSqr(owner) > 44.0D * 44.0D) return;
        if (!SkillUtils.isSkillToggled(owner, MisariaSkills.DRAGON_KING.get()) && !SkillUtils.isSkillToggled(owner, MisariaSkills.DRAGON_GOD.get())) {
            CURSE_AGGRO.remove(mob.getUUID());
            return;
        }
        mob.setTarget(owner);
        // Re-pathing happens only every fifth tick of the mob, at speed 1.15; the target is still
        // set on every call.
        if (mob.tickCount % 5 == 0) mob.getNavigation().moveTo(owner, 1.15D);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only haki mode reacts to holding; every other mode returns false.
        if (mode != HAKI_MODE) return false;
        // One mastery point per 20 held ticks; tick 0 earns nothing.
        if (heldTicks > 0 && heldTicks % 20 == 0) instance.addMasteryPoint(entity);
        // Haki is free here: energy spent by the summon is restored afterwards.
        double magicule = TensuraEnergyAccess.getMagicule(entity), aura = TensuraEnergyAccess.getAura(entity);
        boolean active = DemonLordHakiSkill.summonDemonLordHaki(instance, entity, mode, heldTicks, this);
        TensuraEnergyAccess.setMagicule(entity, magicule);
        TensuraEnergyAccess.setAura(entity, aura);
        return active;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Blitz and analysis are exclusive branches. The registry menu is a separate check and
        // only opens for server players.
        if (mode == SPEED_BLITZ_MODE) speedBlitz(instance, entity, keyNumber);
        else if (mode == DRAGON_EYE_MODE) dragonEye(instance, entity, keyNumber);
        if (mode == REGISTRY_MODE && entity instanceof ServerPlayer player) AdaptationRegistryMenu.open(player);
    }

    /**
     * Needs the user on the ground and off cooldown. The ray reaches 28 blocks and ignores fluids,
     * and the destination is the block beside the face that was hit. For example, hitting the top
     * face of a block at y 64 gives a destination at y 65.
     */
    private static void speedBlitz(ManasSkillInstance instance, LivingEntity entity, int keyNumber) {
        if (entity.level().isClientSide || !entity.onGround() || instance.onCoolDown(SPEED_BLITZ_MODE)) return;
        BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(entity.level(), entity, net.minecraft.world.level.ClipContext.Fluid.NONE, 28.0D);
        BlockPos destination = hit.getBlockPos().relative(hit.getDirection());
        // Aborts if the destination block is in the labyrinth tag; no cooldown is set.
        if (entity.level().getBlockState(destination).is(TensuraBlockTags.LABYRINTH_BLOCKS)) return;
        Vec3 start = entity.position();
        // The position is centred on x and z but uses the block's bottom y, so the feet rest on
        // the floor.
        Vec3 finalDestination = new Vec3(destination.getCenter().x, destination.getY(), destination.getCenter().z);
        // Moves the current bounding box by the travel offset and aborts without a cooldown if the
        // box would collide.
        if (!entity.level().noCollision(entity, entity.getBoundingBox().move(finalDestination.subtract(start)))) return;
        entity.resetFallDistance();
        entity.teleportTo(finalDestination.x, finalDestination.y, finalDestination.z);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_TELEPORT, net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.PORTAL, start.x, start.y + entity.getBbHeight() * 0.5D, start.z, 12, 0.25D, 0.5D, 0.25D, 0.02D);
            level.sendParticles(ParticleTypes.PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D, entity.getZ(), 20, 0.25D, 0.5D, 0.25D, 0.02D);
        }
        // A move shorter than 0.1 blocks returns here, so no damage is dealt and no cooldown is
        // set.
        if (entity.position().distanceToSqr(start) < 0.01D) return;
        // Joins the new bounding box with the start point and inflates the result by one block.
        // This box spans the whole trip on every axis, so it can catch entities that are off the
        // straight line of travel.
        AABB path = entity.getBoundingBox().minmax(new AABB(start, start)).inflate(1.0D);
        double magicule = TensuraEnergyAccess.getMagicule(entity), aura = TensuraEnergyAccess.getAura(entity);
        // Each unprotected entity in the box takes the configured physical damage as a mob attack
        // from the user, plus the configured spiritual damage.
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, path, candidate -> !MisariaAllyHelper.isProtected(entity, candidate))) {
            target.hurt(entity.damageSources().mobAttack(entity), MisariaConfig.VALUES.dragonGodBlitzDamage.get().floatValue());
            TensuraDamageHelper.directSpiritualHurt(target, entity, MisariaConfig.VALUES.dragonGodBlitzSoulDamage.get().floatValue());
        }
        // Puts the user's magicule and aura back to their values before the strikes.
        TensuraEnergyAccess.setMagicule(entity, magicule);
        TensuraEnergyAccess.setAura(entity, aura);
        instance.setCoolDown(MisariaConfig.VALUES.dragonGodBlitzCooldown.get(), SPEED_BLITZ_MODE);
        instance.markDirty();
    }

    private static void dragonEye(ManasSkillInstance instance, LivingEntity entity, int keyNumber) {
        if (entity.level().isClientSide) return;
        // Analysis needs a server player and no active analysis cooldown.
        if (entity.level().isClientSide || instance.onCoolDown(DRAGON_EYE_MODE) || !(entity instanceof ServerPlayer player)) return;
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 20.0D, false);
        // Null, dead, or invulnerable-player targets count as failures and start the short failure
        // cooldown.
        if (target == null || !target.isAlive() || target instanceof Player targetPlayer && targetPlayer.getAbilities().invulnerable) {
            analysisFailed(instance, entity, "No valid entity is targeted.");
            return;
        }
        // Candidates are the target's learned skills that pass canSovereignCopy and that the user
        // does not already have.
        List<ManasSkillInstance> candidates = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .filter(DragonGodSkill::canSovereignCopy).filter(candidate -> SkillAPI.getSkillsFrom(entity).getSkill(candidate.getSkill()).isEmpty()).toList();
        if (candidates.isEmpty()) {
            analysisFailed(instance, entity, "Analysis found no copyable skill.");
            return;
        }
        // nextFloat returns values in [0, 1), so a roll of 0.75 fails at the unmastered 0.7 chance
        // and succeeds at the mastered 0.9 chance.
        float chance = instance.isMastered(entity) ? 0.9F : 0.7F;
        if (entity.getRandom().nextFloat() >= chance) {
            analysisFailed(instance, entity, "Sovereign Analysis failed to copy a skill.");
            return;
        }
        ManasSkillInstance selected = candidates.get(entity.getRandom().nextInt(candidates.size()));
        // Wrapped in a Changeable so plunder listeners can swap the skill; every later step
        // therefore uses skill.get() rather than selected.
        Changeable<ManasSkill> skill = Changeable.of(selected.getSkill());
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, entity, false, skill).isFalse()) {
            analysisFailed(instance, entity, "Sovereign Analysis could not acquire " + selected.getSkill().getName().getString() + ".");
            return;
        }
        // The possibly swapped skill must be non-null, must pass the copy rules again on a fresh
        // default instance, and must actually be changed by the grant. Failure messages still name
        // the originally selected skill.
        boolean acquired = skill.get() != null
                && canSovereignCopy(skill.get().createDefaultInstance())
                && SkillGrantService.grant(entity, skill.get(), instance.isMastered(entity), true).changed();
        if (!acquired) {
            analysisFailed(instance, entity, "Sovereign Analysis could not acquire " + selected.getSkill().getName().getString() + ".");
            return;
        }
        // A mastered user gets the copied skill at full mastery, found through the storage.
        if (instance.isMastered(entity) && entity instanceof StorageHolder holder) holder.manasCore$getStorage(SkillStorage.getKey()).getSkill(skill.get()).ifPresent(learned -> { learned.setMastery(learned.getMaxMastery()); learned.markDirty(); });
        instance.addMasteryPoint(entity);
        // A success uses cooldown 10, while every failure path uses 5 through analysisFailed.
        instance.setCoolDown(10, DRAGON_EYE_MODE);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.9F, 1.25F);
        entity.sendSystemMessage(Component.literal("Sovereign Analysis copied " + skill.get().getName().getString() + ".").withStyle(net.minecraft.ChatFormatting.AQUA));
    }

    private static boolean canSovereignCopy(ManasSkillInstance candidate) {
        // Temporary skills, skills with negative mastery, skills tagged against plundering, and
        // created uniques are rejected first.
        if (candidate.isTemporarySkill() || candidate.getMastery() < 0.0D || candidate.is(TensuraSkillTags.NO_PLUNDERING) || SkillGrantService.isCreatedUnique(candidate)) return false;
        if (candidate.getSkill() instanceof Magic) return true;
        // After those checks, magic is always copyable, skills are copyable unless ULTIMATE, and
        // anything else is rejected.
        return candidate.getSkill() instanceof Skill skill && skill.getType() != SkillType.ULTIMATE;
    }

    private static void analysisFailed(ManasSkillInstance instance, LivingEntity entity, String message) {
        instance.setCoolDown(5, DRAGON_EYE_MODE);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 0.65F);
        entity.sendSystemMessage(Component.literal(message).withStyle(net.minecraft.ChatFormatting.RED));
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // Non-Tensura sources pass unchanged. Every path returns true.
        if (!(source instanceof TensuraDamageSource tensura)) return true;
        // Since && binds tighter than ||, damage is boosted when the source costs aura, or when it
        // comes from this instance in haki mode. For example, 8 becomes 40.
        if (tensura.tensura$getAuraCost() > 0.0D || tensura.tensura$getAbilityInstance() == instance && tensura.tensura$getAbilityMode() == HAKI_MODE) {
            damage.set(damage.get() * 5.0F);
        }
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> damage) {
        if (entity instanceof Player player) {
            // The adaptation key is the skill id of the ability behind a Tensura source, or else
            // the damage message id.
            String id = source instanceof TensuraDamageSource tensura && tensura.tensura$getAbilityInstance() != null
                    ? tensura.tensura$getAbilityInstance().getSkillId().toString() : source.getMsgId();
            // The reduction is a fraction; for example, 0.3 turns 10 damage into 7.
            damage.set(damage.get() * (1.0F - AdaptationData.reduction(player, id)));
        }
        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Anti-regeneration, the client side, or a toggled-off skill all return true without a
        // revival.
        if (AntiRegenerationEffect.isActive(entity)) return true;
        if (entity.level().isClientSide || !instance.isToggled()) return true;
        // A missing cycle key reads as 0, and a missing charges key is treated as full charges.
        long now = entity.level().getGameTime(), cycle = instance.getOrCreateTag().getLong(REBIRTH_CYCLE);
        int maximumCharges = MisariaConfig.VALUES.dragonGodRebirthCharges.get();
        int charges = instance.getOrCreateTag().contains(REBIRTH_CHARGES) ? instance.getOrCreateTag().getInt(REBIRTH_CHARGES) : maximumCharges;
        long cycleTicks = MisariaConfig.VALUES.dragonGodRebirthCycleSeconds.get() * 20L;
        // A window that has ended restarts now with full charges. For example, 600 configured
        // seconds gives 12,000 ticks. The refreshed values are written back only when a revival
        // happens.
        if (now - cycle >= cycleTicks) { cycle = now; charges = maximumCharges; }
        // For example, 100,000 max magicule at a fraction of 0.25 needs 25,000 current magicule;
        // with only 20,000 there is no revival.
        double cost = EnergyHelper.getMaxMagicule(entity) * MisariaConfig.VALUES.dragonGodRebirthMagiculeFraction.get();
        if (charges <= 0 || TensuraEnergyAccess.getMagicule(entity) < cost) return true;
        TensuraEnergyAccess.setMagicule(entity, TensuraEnergyAccess.getMagicule(entity) - cost);
        // Full health is restored, and returning false reports the revival after the charge is
        // spent.
        entity.setHealth(entity.getMaxHealth());
        instance.getOrCreateTag().putLong(REBIRTH_CYCLE, cycle);
        instance.getOrCreateTag().putInt(REBIRTH_CHARGES, charges - 1);
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TOTEM_USE, net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.15F);
        if (entity.level() instanceof ServerLevel level) level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, entity.getX(), entity.getY() + 1.0D, entity.getZ(), 48, 0.45D, 0.75D, 0.45D, 0.08D);
        return false;
    }

    /**
     * Starts a fresh window at the current game time with full charges. It does nothing if the
     * player is not a storage holder or lacks the skill.
     */
    public static void resetRebirthAfterRespawn(ServerPlayer player) {
        if (!(player instanceof StorageHolder holder)) return;
        holder.manasCore$getStorage(SkillStorage.getKey()).getSkill(MisariaSkills.DRAGON_GOD.get()).ifPresent(skill -> {
            skill.getOrCreateTag().putLong(REBIRTH_CYCLE, player.level().getGameTime());
            skill.getOrCreateTag().putInt(REBIRTH_CHARGES, MisariaConfig.VALUES.dragonGodRebirthCharges.get());
            skill.markDirty();
        });
    }

    private static void applyImmortalDragonLord(LivingEntity entity) {
        double ep = EnergyHelper.getMaxEP(entity);
        // Armour is 50 times 2 raised to EP/800,000, with EP clamped at zero and the exponent
        // capped at 10. That gives 50 at 0 EP, 100 at 800,000, 200 at 1,600,000, and a maximum of
        // 51,200 from 8,000,000 EP upward.
        double armour = 50.0D * Math.pow(2.0D, Math.min(10.0D, Math.max(0.0D, ep) / 800_000.0D));
        // Add-or-replace with a fixed id, so the per-tick update changes the value instead of
        // stacking.
        addModifier(entity, Attributes.ARMOR, IMMORTAL_ARMOUR, armour, AttributeModifier.Operation.ADD_VALUE);
        addModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, IMMORTAL_LEARNING, 10.0D, AttributeModifier.Operation.ADD_VALUE);
        // The armour enchantment pass runs only once every 20 ticks.
        if (entity.tickCount % 20 != 0) return;
        var protection = entity.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(Enchantments.PROTECTION);
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = entity.getItemBySlot(slot);
            // Every non-empty armour slot gets Protection set to 5, overwriting whatever
            // Protection level it had.
            if (!stack.isEmpty()) EnchantmentHelper.updateEnchantments(stack, enchantments -> enchantments.set(protection, 5));
        }
    }

    private static void addModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double value, AttributeModifier.Operation operation) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // Entities without this attribute are skipped silently, both here and in removeModifier.
        if (instance != null) instance.addOrReplacePermanentModifier(new AttributeModifier(id, value, operation));
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.removeModifier(id);
    }

    /**
     * The player the mob should chase, and the game tick after which the entry counts as expired.
     */
    private record CurseAggro(UUID owner, long expiresAt) {}
}
