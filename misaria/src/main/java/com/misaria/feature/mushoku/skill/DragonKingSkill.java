/*
 * A unique skill that, once learned and again every 40 ticks on the server, grants four dragon
 * intrinsic skills, and offers three modes: a held haki, a short teleport dash called speed blitz,
 * and a Dragon Eye that copies one skill from a targeted entity. While toggled on, it also puts a
 * fear aura on nearby entities, doubles outgoing damage from aura-costing sources, and can undo
 * the owner's death once per cooldown in exchange for part of their magicules. The rebirth
 * cooldown is kept as a game-time value in the skill instance's tag, and resetRebirthAfterRespawn
 * clears it.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.konosuba.FortuneChanceService;
import com.misaria.feature.mushoku.effect.AntiRegenerationEffect;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.CopyRulesConfig;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.progression.SkillGrantService;
import com.misaria.shared.relationship.MisariaAllyHelper;
import com.misaria.shared.soul.SoulHarvestLedger;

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
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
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
 * Mode numbers index the three modes that getModes reports; the only per-instance state is the
 * rebirth timestamp in the instance tag and the per-mode cooldowns.
 */
public final class DragonKingSkill extends Skill {
    private static final int HAKI_MODE = 0;
    private static final int SPEED_BLITZ_MODE = 1;
    private static final int DRAGON_EYE_MODE = 2;
    /**
     * Tag key holding the game time at which rebirth becomes usable again; an unset key reads as
     * 0, so a fresh instance can rebirth right away.
     */
    private static final String REBIRTH_READY_AT = "dragon_king_rebirth_ready_at";

    public DragonKingSkill() {
        super(SkillType.UNIQUE);
    }

    public int getMaxMastery() {
        return 100;
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/unique/dragon_king.png");
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        grantDragonIntrinsics(entity);
    }

    /**
     * Client-side calls and entities without ManasCore storage are skipped. Only grants that
     * report a change are counted, so once all four are held the 40-tick refresh in onTick sends
     * no message.
     */
    public static void grantDragonIntrinsics(LivingEntity entity) {
        if (entity.level().isClientSide || !(entity instanceof StorageHolder holder)) return;
        Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
        int acquired = 0;
        if (forceGrantSkill(skills, entity, IntrinsicSkills.DRAGON_EAR.get())) acquired++;
        if (forceGrantSkill(skills, entity, IntrinsicSkills.DRAGON_MODE.get())) acquired++;
        if (forceGrantSkill(skills, entity, IntrinsicSkills.DRAGON_SKIN.get())) acquired++;
        if (forceGrantSkill(skills, entity, IntrinsicSkills.DRAGON_EYE.get())) acquired++;
        if (acquired > 0 && entity instanceof Player player) {
            player.sendSystemMessage(Component.translatable(
                    "message.misaria.dragon_king.intrinsics",
                    acquired
            ).withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Grants with the flags false and true and returns the grant result's changed flag, which
     * grantDragonIntrinsics uses to count new acquisitions.
     */
    public static boolean forceGrantSkill(Skills skills, LivingEntity owner, ManasSkill skill) {
        return SkillGrantService.grant(skills, owner, skill, false, true).changed();
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    /**
     * floorMod keeps the result within 0..2 in both directions: mode 0 reversed gives floorMod(-1,
     * 3) = 2, and mode 2 forward gives floorMod(3, 3) = 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any number that is not blitz or eye, HAKI_MODE included, maps to the haki id.
        return switch (mode) {
            case SPEED_BLITZ_MODE -> "dragon_king.speed_blitz";
            case DRAGON_EYE_MODE -> "dragon_king.draconic_appraisal";
            default -> "dragon_king.demon_lord_haki";
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Only haki has a base cost (25); blitz and eye start from 0. The value then goes through
        // the config's per-skill scaling.
        return MisariaConfig.magiculeCost(mode == HAKI_MODE ? 25.0 : 0.0, instance.getSkillId());
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Haki never sets a cooldown in this class, so only the two modes that do can show one.
        return (mode == SPEED_BLITZ_MODE || mode == DRAGON_EYE_MODE) && super.shouldShowCoolDown(instance, entity, mode);
    }

    /**
     * The intrinsic refresh runs whether or not the skill is toggled; the aura below needs the
     * toggle.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide && entity.tickCount % 40 == 0) {
            grantDragonIntrinsics(entity);
        }

        if (entity.level().isClientSide || !instance.isToggled()) return;

        // The bounding box is grown by the configured fear radius, and DragonGodSkill decides
        // which entities inside it are affected.
        AABB range = entity.getBoundingBox().inflate(MisariaConfig.range(MisariaConfig.VALUES.dragonKingFearRadius.get(), instance.getSkillId()));
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, range, other -> DragonGodSkill.shouldAffectWithCurse(entity, other))) {
            // The configured level is 1-based and the effect amplifier is 0-based, so level 3
            // gives amplifier 2. Each effect lasts 240 ticks.
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 240, MisariaConfig.VALUES.dragonKingFearLevel.get() - 1, true, true));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 240, 1, true, true));
            target.addEffect(new MobEffectInstance(TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 240, 1, true, true));
            // Neutral mobs hit by the aura are also marked to turn hostile toward the player who
            // owns the skill.
            if (target instanceof NeutralMob && target instanceof Mob mob && entity instanceof ServerPlayer player) {
                DragonGodSkill.markCurseAggro(mob, player);
            }
        }
    }

    /**
     * Only haki responds to holding. A mastery point is added at held ticks 20, 40, 60 and so on,
     * never at tick 0.
     */
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int activeMode) {
        if (activeMode != HAKI_MODE) return false;
        if (heldTicks > 0 && heldTicks % 20 == 0) {
            instance.addMasteryPoint(entity);
        }
        return DemonLordHakiSkill.summonDemonLordHaki(instance, entity, activeMode, heldTicks, this);
    }

    /**
     * Dragon Eye is handled before the ground and cooldown checks below, so it works in the air
     * and checks its own cooldown.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int activeMode) {
        if (activeMode == DRAGON_EYE_MODE) {
            dragonEye(instance, entity);
            return;
        }
        if (entity.level().isClientSide || !entity.onGround() || activeMode != SPEED_BLITZ_MODE || instance.onCoolDown(SPEED_BLITZ_MODE)) return;

        Vec3 start = entity.position();
        // A 24-block look ray that ignores fluids; the destination is the block on the near side
        // of the face that was hit, not the hit block itself.
        BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(entity.level(), entity, ClipContext.Fluid.NONE, 24.0);
        BlockPos destination = hit.getBlockPos().relative(hit.getDirection());
        if (entity.level().getBlockState(destination).is(TensuraBlockTags.LABYRINTH_BLOCKS)) return;

        Vec3 destinationCenter = destination.getCenter();
        // x and z are centered on the block while y stays at the block's bottom edge, so the
        // entity stands inside the destination space rather than halfway up it.
        Vec3 destinationPosition = new Vec3(destinationCenter.x, destination.getY(), destinationCenter.z);
        // The current bounding box is shifted by the full offset and must be free of collisions;
        // otherwise the dash is cancelled with no cooldown.
        if (!entity.level().noCollision(entity, entity.getBoundingBox().move(destinationPosition.subtract(start)))) return;

        entity.resetFallDistance();
        entity.teleportTo(destinationPosition.x, destinationPosition.y, destinationPosition.z);
        // A move shorter than 0.1 blocks (squared distance under 0.01) counts as no dash: no
        // effects, no damage and no cooldown.
        if (entity.position().distanceToSqr(start) < 0.01) return;

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.PORTAL, start.x, start.y + entity.getBbHeight() * 0.5, start.z, 12, 0.25, 0.5, 0.25, 0.02);
            level.sendParticles(ParticleTypes.PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(), 20, 0.25, 0.5, 0.25, 0.02);
        }

        // The box at the destination is joined with a zero-size box at the start point and grown
        // by 1. The result covers the whole axis-aligned rectangle between the two ends, so a
        // diagonal dash sweeps more than a straight line.
        AABB travelledPath = entity.getBoundingBox().minmax(new AABB(start, start)).inflate(1.0);
        float damage = (instance.isMastered(entity) ? MisariaConfig.VALUES.dragonKingBlitzDamageMastered.get() : MisariaConfig.VALUES.dragonKingBlitzDamage.get()).floatValue();
        // Entities that MisariaAllyHelper reports as protected are left out; every other entity in
        // the swept box takes the configured blitz damage as a mob attack.
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, travelledPath, other -> !MisariaAllyHelper.isProtected(entity, other))) {
            target.hurt(entity.damageSources().mobAttack(entity), damage);
        }

        // The cooldown is set only after a dash that actually moved, and mastery picks the shorter
        // or longer configured value.
        instance.setCoolDown(instance.isMastered(entity) ? MisariaConfig.VALUES.dragonKingBlitzCooldownMastered.get() : MisariaConfig.VALUES.dragonKingBlitzCooldown.get(), SPEED_BLITZ_MODE);
        instance.markDirty();
    }

    /**
     * Steps run in order: target check, list of copyable candidates, fortune roll, random pick,
     * plunder event, eligibility recheck, grant. Each failure goes through dragonEyeFailed.
     */
    private static void dragonEye(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide || instance.onCoolDown(DRAGON_EYE_MODE) || !(entity instanceof ServerPlayer player)) return;

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 20.0, false);
        // Players with invulnerable abilities cannot be targeted.
        if (target == null || !target.isAlive() || (target instanceof Player targetPlayer && targetPlayer.getAbilities().invulnerable)) {
            dragonEyeFailed(instance, entity, "No valid entity is targeted.");
            return;
        }

        // Candidates must pass the copy rules and must not already be learned by the user, so an
        // entity the user has already copied everything from fails here.
        List<ManasSkillInstance> candidates = SkillAPI.getSkillsFrom(target).getLearnedSkills().stream()
                .filter(candidate -> canCopyWithDragonEye(candidate, target))
                .filter(candidate -> SkillAPI.getSkillsFrom(entity).getSkill(candidate.getSkill()).isEmpty())
                .toList();
        if (candidates.isEmpty()) {
            dragonEyeFailed(instance, entity, "Found no copyable skill.");
            return;
        }

        // A failed FortuneChanceService roll ends the attempt with the failure cooldown before any
        // skill is picked.
        if (!FortuneChanceService.roll(entity, 0.25, 0.95)) {
            dragonEyeFailed(instance, entity, "Dragon Eye failed to copy a skill.");
            return;
        }

        ManasSkillInstance selected = candidates.get(entity.getRandom().nextInt(candidates.size()));
        // Wrapped in a Changeable so plunder-event listeners can swap or null the skill; the
        // result is therefore checked again with canCopyWithDragonEye before it is granted.
        Changeable<ManasSkill> copied = Changeable.of(selected.getSkill());
        // Success requires all four: the event result is not false, a skill remains, it passes the
        // copy rules, and the copied grant reports a change.
        boolean granted = !((TensuraSkillEvents.SkillPlunderEvent) TensuraSkillEvents.SKILL_PLUNDER.invoker())
                .plunder(target, entity, false, copied).isFalse()
                && copied.get() != null
                && canCopyWithDragonEye(copied.get().createDefaultInstance(), target)
                && SkillGrantService.grantCopied(
                entity,
                copied.get(),
                false,
                true,
                "dragon_king",
                target
        ).changed();
        if (!granted) {
            dragonEyeFailed(instance, entity, "Dragon Eye could not acquire " + selected.getSkill().getName().getString() + ".");
            return;
        }

        instance.addMasteryPoint(entity);
        // A success sets a cooldown of 10 on the eye mode, against 5 after a failure.
        instance.setCoolDown(10, DRAGON_EYE_MODE);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.8f, 1.15f);
        entity.sendSystemMessage(Component.translatable(
                "message.misaria.dragon_eye.copied",
                copied.get().getName()
        ).withStyle(ChatFormatting.AQUA));
    }

    /**
     * Runs the same checks with no source entity passed to the copy-rule config.
     */
    private static boolean canCopyWithDragonEye(ManasSkillInstance candidate) {
        return canCopyWithDragonEye(candidate, null);
    }

    /**
     * Checks run in this order: config copy rule, then temporary, negative-mastery or
     * NO_PLUNDERING instances, then created uniques. Magic passes after those checks. A Skill
     * passes only if it is neither unique nor ultimate, and any other skill class is rejected.
     */
    private static boolean canCopyWithDragonEye(ManasSkillInstance candidate, LivingEntity source) {
        if (!CopyRulesConfig.canCopy(candidate.getSkill(), "dragon_king", source)) {
            return false;
        }
        if (candidate.isTemporarySkill() || candidate.getMastery() < 0 || candidate.is(TensuraSkillTags.NO_PLUNDERING)) {
            return false;
        }
        if (SkillGrantService.isCreatedUnique(candidate)) {
            return false;
        }
        if (candidate.getSkill() instanceof Magic) {
            return true;
        }
        return candidate.getSkill() instanceof Skill skill
                && skill.getType() != SkillType.UNIQUE
                && skill.getType() != SkillType.ULTIMATE;
    }

    /**
     * Shared failure path: a cooldown of 5 on the eye mode, a low-pitched fail sound, and the
     * literal message in red.
     */
    private static void dragonEyeFailed(ManasSkillInstance instance, LivingEntity entity, String message) {
        instance.setCoolDown(5, DRAGON_EYE_MODE);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 0.8f, 0.65f);
        entity.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // Only while toggled, and only for damage sources with a positive aura cost: 10 damage
        // becomes 20. The method always returns true.
        if (instance.isToggled() && source instanceof TensuraDamageSource tensuraSource && tensuraSource.tensura$getAuraCost() > 0) {
            damage.set(damage.get() * 2.0f);
        }
        return true;
    }

    /**
     * Every early exit returns true. The single false return comes after health has been restored,
     * which is what makes the rebirth.
     */
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // An active anti-regeneration effect blocks rebirth whether or not the skill is toggled.
        if (AntiRegenerationEffect.isActive(entity)) return true;
        if (entity.level().isClientSide || !instance.isToggled()) return true;

        long now = entity.level().getGameTime();
        if (now < instance.getOrCreateTag().getLong(REBIRTH_READY_AT)) return true;

        // The cost is a fraction of maximum magicules: a maximum of 10000 with a fraction of 0.5
        // costs 5000. A fraction of 0 makes the cost 0, which disables rebirth rather than making
        // it free.
        double cost = EnergyHelper.getMaxMagicule(entity) * MisariaConfig.VALUES.dragonKingRebirthMagiculeFraction.get();
        if (cost <= 0.0 || TensuraEnergyAccess.getMagicule(entity) < cost) return true;

        TensuraEnergyAccess.setMagicule(entity, TensuraEnergyAccess.getMagicule(entity) - cost);
        entity.setHealth(entity.getMaxHealth());
        // The cooldown is set in seconds and stored in game ticks at 20 per second, so 600 seconds
        // puts the ready time 12000 ticks ahead.
        instance.getOrCreateTag().putLong(REBIRTH_READY_AT, now + MisariaConfig.VALUES.dragonKingRebirthCooldownSeconds.get() * 20L);
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0f, 1.0f);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.85f, 1.2f);
        if (entity.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ(), 48, 0.45, 0.75, 0.45, 0.08);
        }
        return false;
    }

    /**
     * Setting the timestamp to 0 makes rebirth usable again at once; players without the Dragon
     * King skill are left untouched.
     */
    public static void resetRebirthAfterRespawn(ServerPlayer player) {
        if (!(player instanceof StorageHolder holder)) return;
        Skills skills = holder.manasCore$getStorage(SkillStorage.getKey());
        skills.getSkill(MisariaSkills.DRAGON_KING.get()).ifPresent(skill -> {
            skill.getOrCreateTag().putLong(REBIRTH_READY_AT, 0L);
            skill.markDirty();
        });
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // For server players, SoulHarvestLedger is notified with the Dragon God skill before the
        // base forget logic runs.
        if (entity instanceof ServerPlayer player) {
            SoulHarvestLedger.onFamilySkillForgotten(player, MisariaSkills.DRAGON_GOD.get());
        }
        super.onForgetSkill(instance, entity);
    }

    /**
     * Delegates the soul harvest directly to SoulHarvestLedger for the given player.
     */
    public static void grantSoulHarvest(ServerPlayer player) {
        SoulHarvestLedger.apply(player);
    }

}
