/*
 * Defines a unique skill with three modes cycled in order: holding mode 0 channels Demon Lord Haki
 * and earns mastery, pressing mode 1 blinks the user to the looked-at block and hurts everything
 * along the way, and pressing mode 2 tries to copy a random eligible skill from the targeted
 * entity. Every tick on the server it periodically re-grants four dragon intrinsic skills, and
 * while toggled it applies fear, slowness and fragility in a configurable radius. While toggled it
 * can also cancel a death by spending a configured share of maximum magicules, with the next ready
 * time kept in the instance tag and cleared again by resetRebirthAfterRespawn. Damage dealt
 * through sources with an aura cost is doubled.
 */
package com.misaria.skill;

import com.misaria.compat.TensuraEnergyAccess;
import com.misaria.config.MisariaConfig;
import com.misaria.effect.AntiRegenerationEffect;
import com.misaria.registry.MisariaSkills;
import com.misaria.util.SkillGrantService;
import com.misaria.util.SoulHarvestLedger;
import com.misaria.util.MisariaAllyHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.DemonLordHakiSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Unique dragon skill with three modes: Demon Lord Haki, Speed Blitz and
 * Draconic Appraisal (Dragon Eye), which may copy a skill from the target.
 * While toggled it spreads fear around the user and can revive the user once
 * per cooldown at the cost of magicules.
 */
public final class DragonKingSkill extends Skill {
    /**
     * Mode indices used by getModeId, nextMode, the cooldown slots and the press and hold
     * handlers.
     */
    private static final int HAKI_MODE = 0;
    private static final int SPEED_BLITZ_MODE = 1;
    private static final int DRAGON_EYE_MODE = 2;
    /**
     * Tag key holding the game time at which rebirth is next allowed; a missing key reads as 0, so
     * rebirth starts out ready.
     */
    private static final String REBIRTH_READY_AT = "dragon_king_rebirth_ready_at";

    public DragonKingSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public int getMaxMastery() {
        return 100;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/unique/dragon_king.png");
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Learning the skill immediately hands out the dragon intrinsics instead of waiting for
        // the periodic grant in onTick.
        grantDragonIntrinsics(entity);
    }

    /**
     * Runs only on the server and only for entities exposing skill storage. Successful grants are
     * counted so that players get one message, sent only when at least one grant changed storage;
     * for example 1 gives "skill." and 3 gives "skills.".
     */
    public static void grantDragonIntrinsics(LivingEntity entity) {
        if (entity.level().isClientSide || !(entity instanceof StorageHolder storageHolder)) {
            return;
        }

        Skills skills = storageHolder.manasCore$getStorage(SkillStorage.getKey());
        int acquired = 0;
        if (forceGrantSkill(skills, entity, IntrinsicSkills.DRAGON_EAR.get())) acquired++;
        if (forceGrantSkill(skills, entity, IntrinsicSkills.DRAGON_MODE.get())) acquired++;
        if (forceGrantSkill(skills, entity, IntrinsicSkills.DRAGON_SKIN.get())) acquired++;
        if (forceGrantSkill(skills, entity, IntrinsicSkills.DRAGON_EYE.get())) acquired++;
        if (acquired > 0 && entity instanceof Player player) {
            player.sendSystemMessage(Component.literal("Dragon King's body acquired: " + acquired + " new intrinsic skill" + (acquired == 1 ? "." : "s."))
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * True only when SkillGrantService reports that the storage changed; the two boolean flags are
     * passed through unchanged.
     */
    public static boolean forceGrantSkill(Skills skills, LivingEntity owner, ManasSkill skill) {
        return SkillGrantService.grant(skills, owner, skill, false, true).changed();
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // The reverse flag is ignored, so the cycle always moves forward and wraps, for example 2
        // becomes 0.
        return (currentMode + 1) % 3;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode outside 1 and 2 falls back to the Haki id.
        return switch (mode) {
            case SPEED_BLITZ_MODE -> "dragon_king.speed_blitz";
            case DRAGON_EYE_MODE -> "dragon_king.draconic_appraisal";
            default -> "dragon_king.demon_lord_haki";
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only Haki carries a base cost (25); the other modes start at 0 before MisariaConfig
        // adjusts the value by skill id.
        return MisariaConfig.magiculeCost(mode == HAKI_MODE ? 25.0 : 0.0, instance.getSkillId());
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Haki never shows a cooldown; the other two modes show one only when the parent class
        // also would.
        return (mode == SPEED_BLITZ_MODE || mode == DRAGON_EYE_MODE) && super.shouldShowCoolDown(instance, entity, mode);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // The periodic re-grant comes before the toggle check, so it runs every 40 ticks whether
        // or not the skill is toggled.
        if (!entity.level().isClientSide && entity.tickCount % 40 == 0) {
            grantDragonIntrinsics(entity);
        }

        if (entity.level().isClientSide || !instance.isToggled()) {
            return;
        }

        // The fear radius comes from config and is passed through MisariaConfig.range for this
        // skill id; which entities count is decided by DragonGodSkill.shouldAffectWithCurse.
        AABB area = entity.getBoundingBox().inflate(MisariaConfig.range(MisariaConfig.VALUES.dragonKingFearRadius.get(), instance.getSkillId()));
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, area,
                candidate -> DragonGodSkill.shouldAffectWithCurse(entity, candidate))) {
            // Effects last 240 ticks (12 seconds); the configured fear level is reduced by one
            // because amplifiers are zero-based, so level 3 becomes amplifier 2.
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 240, MisariaConfig.VALUES.dragonKingFearLevel.get() - 1, true, true));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 240, 1, true, true));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 240, 1, true, true));
            // Neutral mobs caught in the aura are marked to turn on the user, but only when the
            // user is a server player.
            if (target instanceof NeutralMob && target instanceof Mob mob && entity instanceof ServerPlayer player) {
                DragonGodSkill.markCurseAggro(mob, player);
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int mode) {
        // Only Haki responds to holding; other modes return false.
        if (mode != HAKI_MODE) {
            return false;
        }
        // Adds one mastery point per 20 held ticks, skipping tick 0, so holding for 60 ticks
        // yields 3 points.
        if (ticksHeld > 0 && ticksHeld % 20 == 0) {
            instance.addMasteryPoint(entity);
        }
        return DemonLordHakiSkill.summonDemonLordHaki(instance, entity, mode, ticksHeld, this);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int key, int mode) {
        // Dragon Eye is handled before the ground and client checks because dragonEye performs its
        // own checks.
        if (mode == DRAGON_EYE_MODE) {
            dragonEye(instance, entity);
            return;
        }

        // The blitz works only on the server and only while the user stands on the ground.
        if (entity.level().isClientSide || !entity.onGround() || mode != SPEED_BLITZ_MODE) {
            return;
        }

        if (instance.onCoolDown(SPEED_BLITZ_MODE)) {
            return;
        }

        Vec3 start = entity.position();
        // Casts a ray up to 24 blocks that ignores fluids; the destination is the block next to
        // the face that was hit, so aiming at a floor lands on the block above it.
        BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(entity.level(), entity, ClipContext.Fluid.NONE, 24.0);
        BlockPos destinationBlock = hit.getBlockPos().relative(hit.getDirection());
        // No early return below sets a cooldown, so a blocked or pointless blink costs nothing.
        if (entity.level().getBlockState(destinationBlock).is(TensuraBlockTags.LABYRINTH_BLOCKS)) {
            return;
        }

        Vec3 center = destinationBlock.getCenter();
        // X and Z are centred in the block while Y is the block's bottom, so the user's feet rest
        // on the surface that was hit.
        Vec3 destination = new Vec3(center.x, destinationBlock.getY(), center.z);
        // The user's current box is shifted by the travel offset, and the blink is abandoned if
        // that box would overlap anything.
        if (!entity.level().noCollision(entity, entity.getBoundingBox().move(destination.subtract(start)))) {
            return;
        }

        // Fall distance is reset before teleporting so the jump cannot turn into fall damage.
        entity.resetFallDistance();
        entity.teleportTo(destination.x, destination.y, destination.z);
        // If the user moved less than 0.1 blocks (squared distance 0.01), the blink stops without
        // damage or cooldown.
        if (entity.position().distanceToSqr(start) < 0.01) {
            return;
        }

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (entity.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.PORTAL, start.x, start.y + entity.getBbHeight() * 0.5, start.z, 12, 0.25, 0.5, 0.25, 0.02);
            serverLevel.sendParticles(ParticleTypes.PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(), 20, 0.25, 0.5, 0.25, 0.02);
        }

        // Everything between the start and end point of the blink takes damage.
        AABB path = entity.getBoundingBox().minmax(new AABB(start, start)).inflate(1.0);
        // Mastered users take their damage from a separate config value.
        float damage = (instance.isMastered(entity)
                ? MisariaConfig.VALUES.dragonKingBlitzDamageMastered.get()
                : MisariaConfig.VALUES.dragonKingBlitzDamage.get()).floatValue();
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, path,
                candidate -> !MisariaAllyHelper.isProtected(entity, candidate))) {
            // Damage is attributed to the user as a plain mob attack.
            target.hurt(entity.damageSources().mobAttack(entity), damage);
        }
        // The cooldown is set only after a real blink, with a separate config value once mastered.
        instance.setCoolDown(instance.isMastered(entity)
                ? MisariaConfig.VALUES.dragonKingBlitzCooldownMastered.get()
                : MisariaConfig.VALUES.dragonKingBlitzCooldown.get(), SPEED_BLITZ_MODE);
        instance.markDirty();
    }

    private static void dragonEye(ManasSkillInstance instance, LivingEntity entity) {
        // Needs a server player who is not on the Dragon Eye cooldown; the cooldown is checked
        // here because onPressed skips its own checks for this mode.
        if (entity.level().isClientSide || instance.onCoolDown(DRAGON_EYE_MODE) || !(entity instanceof ServerPlayer player)) {
            return;
        }

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 20.0, false);
        // Targets must be within 20 blocks and alive; players with invulnerable abilities are
        // rejected.
        if (target == null || !target.isAlive() || (target instanceof Player targetPlayer && targetPlayer.getAbilities().invulnerable)) {
            dragonEyeFailed(instance, entity, "No valid entity is targeted.");
            return;
        }

        // Candidates are the target's learned skills that pass canCopyWithDragonEye and that the
        // user does not already have.
        List<ManasSkillInstance> candidates = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .filter(DragonKingSkill::canCopyWithDragonEye)
                .filter(learned -> SkillAPI.getSkillsFrom(entity).getSkill(learned.getSkill()).isEmpty())
                .toList();
        if (candidates.isEmpty()) {
            dragonEyeFailed(instance, entity, "Found no copyable skill.");
            return;
        }

        // nextFloat lies in [0, 1), so only values below 0.25 pass: a 25% success chance, and a
        // miss still costs the failure cooldown.
        if (entity.getRandom().nextFloat() >= 0.25F) {
            dragonEyeFailed(instance, entity, "Dragon Eye failed to copy a skill.");
            return;
        }

        // Each candidate has an equal chance of being picked.
        ManasSkillInstance selected = candidates.get(entity.getRandom().nextInt(candidates.size()));
        // Wrapping the skill in a Changeable lets plunder listeners swap it out or set it to null,
        // and a false result cancels the copy.
        Changeable<ManasSkill> plunderedSkill = Changeable.of(selected.getSkill());
        TensuraSkillEvents.SkillPlunderEvent plunder = TensuraSkillEvents.SKILL_PLUNDER.invoker();
        if (plunder.plunder(target, entity, false, plunderedSkill).isFalse() || plunderedSkill.get() == null) {
            dragonEyeFailed(instance, entity, "Dragon Eye could not acquire " + selected.getSkill().getName().getString() + ".");
            return;
        }

        // The skill that comes back from the event is checked again with a fresh default instance,
        // so a listener cannot swap in a unique or ultimate skill.
        if (!canCopyWithDragonEye(plunderedSkill.get().createDefaultInstance())) {
            dragonEyeFailed(instance, entity, "Dragon Eye could not acquire " + selected.getSkill().getName().getString() + ".");
            return;
        }

        // The copy counts only when the grant actually changed the user's storage.
        if (!SkillGrantService.grant(entity, plunderedSkill.get(), false, true).changed()) {
            dragonEyeFailed(instance, entity, "Dragon Eye could not acquire " + selected.getSkill().getName().getString() + ".");
            return;
        }

        instance.addMasteryPoint(entity);
        // A success sets cooldown 10, while every failure path sets 5 through dragonEyeFailed.
        instance.setCoolDown(10, DRAGON_EYE_MODE);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.8F, 1.15F);
        entity.sendSystemMessage(Component.literal("Dragon Eye copied " + plunderedSkill.get().getName().getString() + ".").withStyle(ChatFormatting.AQUA));
    }

    private static boolean canCopyWithDragonEye(ManasSkillInstance skill) {
        // Rejects temporary skills, skills with negative mastery, skills tagged as not plunderable
        // and skills that SkillGrantService marks as created uniques.
        if (skill.isTemporarySkill() || skill.getMastery() < 0.0 || skill.is(TensuraSkillTags.NO_PLUNDERING) || SkillGrantService.isCreatedUnique(skill)) {
            return false;
        }

        // Magic that passes the checks above is always copyable.
        if (skill.getSkill() instanceof Magic) {
            return true;
        }

        // Anything else must be a Skill below the unique and ultimate tiers; types that are
        // neither Magic nor Skill are rejected.
        return skill.getSkill() instanceof Skill randomSkill
                && randomSkill.getType() != SkillType.UNIQUE
                && randomSkill.getType() != SkillType.ULTIMATE;
    }

    private static void dragonEyeFailed(ManasSkillInstance instance, LivingEntity entity, String message) {
        // Every failure applies the short cooldown, plays the fail sound and shows the reason in
        // red.
        instance.setCoolDown(5, DRAGON_EYE_MODE);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 0.8F, 0.65F);
        entity.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // Sources with a positive aura cost have their damage doubled, for example 10 becomes 20;
        // returning true lets the hit proceed.
        if (source instanceof TensuraDamageSource tensuraSource && tensuraSource.tensura$getAuraCost() > 0) {
            damage.set(damage.get() * 2.0F);
        }
        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Returning true lets the death go ahead, and false cancels it; anti-regeneration blocks
        // rebirth completely.
        if (AntiRegenerationEffect.isActive(entity)) {
            return true;
        }
        if (entity.level().isClientSide || !instance.isToggled()) {
            return true;
        }

        long now = entity.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        // Rebirth waits until the stored game time has been reached.
        if (now < tag.getLong(REBIRTH_READY_AT)) {
            return true;
        }

        // The required amount is the maximum magicules times the configured fraction, for example
        // 10000 times 0.5 is 5000, and the current pool must be at least that; a fraction of zero
        // or less turns rebirth off.
        double required = EnergyHelper.getMaxMagicule(entity) * MisariaConfig.VALUES.dragonKingRebirthMagiculeFraction.get();
        if (required <= 0.0 || TensuraEnergyAccess.getMagicule(entity) < required) {
            return true;
        }

        TensuraEnergyAccess.setMagicule(entity, TensuraEnergyAccess.getMagicule(entity) - required);
        // Restores the user to full health, not just enough to survive.
        entity.setHealth(entity.getMaxHealth());
        // Converts the configured seconds to ticks, so 300 seconds pushes the ready time 6000
        // ticks ahead.
        tag.putLong(REBIRTH_READY_AT, now + MisariaConfig.VALUES.dragonKingRebirthCooldownSeconds.get() * 20L);
        // Marks the instance dirty so the changed tag is saved and synced.
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.85F, 1.2F);
        if (entity.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                    entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(),
                    48, 0.45, 0.75, 0.45, 0.08);
        }
        return false;
    }

    /**
     * Sets the ready time back to 0 so rebirth is available again after a respawn; players without
     * this skill are left alone.
     */
    public static void resetRebirthAfterRespawn(ServerPlayer player) {
        if (!(player instanceof StorageHolder storageHolder)) {
            return;
        }
        Skills skills = storageHolder.manasCore$getStorage(SkillStorage.getKey());
        skills.getSkill(MisariaSkills.DRAGON_KING.get()).ifPresent(instance -> {
            instance.getOrCreateTag().putLong(REBIRTH_READY_AT, 0L);
            instance.markDirty();
        });
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            // Tells the soul harvest ledger that the Dragon God skill family was forgotten before
            // the parent class handles the forget.
            SoulHarvestLedger.onFamilySkillForgotten(player, MisariaSkills.DRAGON_GOD.get());
        }
        super.onForgetSkill(instance, entity);
    }

    /**
     * Hands the player straight to SoulHarvestLedger.apply.
     */
    public static void grantSoulHarvest(ServerPlayer player) {
        SoulHarvestLedger.apply(player);
    }

}
