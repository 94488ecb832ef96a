/*
 * Implements an ultimate skill with four modes (haki, speed blitz, sovereign analysis and
 * adaptation registry) cycled in a fixed order. While toggled, each server tick applies armour and
 * learning modifiers and a fear curse to nearby weaker non-allied entities, and neutral mobs are
 * made to chase a player owner. The chase uses the shared static map CURSE_AGGRO, which
 * markCurseAggro fills and reinforceCurseAggro reads and expires by game time. Key presses
 * teleport-strike, copy a skill or open the registry menu, and holding in haki mode summons haki
 * with the user's energy restored afterwards. Damage hooks scale outgoing aura or haki damage and
 * incoming adapted damage, and onDeath revives using charges kept in the instance tag, which
 * resetRebirthAfterRespawn refills.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.konosuba.FortuneChanceService;
import com.misaria.feature.mushoku.adaptation.data.AdaptationData;
import com.misaria.feature.mushoku.adaptation.menu.AdaptationRegistryMenu;
import com.misaria.feature.mushoku.effect.AntiRegenerationEffect;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.CopyRulesConfig;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.progression.EpQueries;
import com.misaria.shared.progression.SkillGrantService;
import com.misaria.shared.relationship.MisariaAllyHelper;
import com.misaria.shared.soul.SoulHarvestLedger;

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

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ultimate-type skill with a mastery cap of 100, toggleable and ticking, whose behaviour is split
 * across the four mode indices below.
 */
public final class DragonGodSkill extends Skill {

    /**
     * Mode indices match the order nextMode cycles through and the ids getModeId returns.
     */
    private static final int HAKI_MODE = 0;
    private static final int SPEED_BLITZ_MODE = 1;
    private static final int DRAGON_EYE_MODE = 2;
    private static final int REGISTRY_MODE = 3;
    /**
     * Keys in the skill instance's tag holding the game time the current rebirth window began and
     * the revivals left in that window.
     */
    private static final String REBIRTH_CYCLE = "dragon_god_rebirth_cycle";
    private static final String REBIRTH_CHARGES = "dragon_god_rebirth_charges";

    /**
     * Fixed modifier ids mean addOrReplacePermanentModifier overwrites instead of stacking on
     * every tick, and onToggleOff can remove them by the same id.
     */
    private static final ResourceLocation IMMORTAL_ARMOUR = ResourceLocation.fromNamespaceAndPath("misaria",
            "dragon_god_immortal_armour");
    private static final ResourceLocation IMMORTAL_LEARNING = ResourceLocation.fromNamespaceAndPath("misaria",
            "dragon_god_immortal_learning");
    /**
     * Mob UUID to the player it must chase and the game time the forced aggro ends; static, so one
     * map is shared by every holder of the skill and pruned only in markCurseAggro and
     * reinforceCurseAggro.
     */
    private static final Map<UUID, CurseAggro> CURSE_AGGRO = new HashMap<>();

    private record CurseAggro(UUID owner, long expiresAt) {
    }

    public DragonGodSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public int getMaxMastery() {
        return 100;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria",
                "textures/skill/ultimate/dragon_god.png");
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
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Haki and registry modes never report a cooldown, even when the base class would.
        return (mode == SPEED_BLITZ_MODE || mode == DRAGON_EYE_MODE)
                && super.shouldShowCoolDown(instance, entity, mode);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean next) {
        // Ignores the direction flag: both next and previous advance by one, wrapping 3 back to 0.
        return (currentMode + 1) % 4;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case SPEED_BLITZ_MODE -> "dragon_god.speed_blitz";
            case DRAGON_EYE_MODE -> "dragon_god.sovereign_analysis";
            case REGISTRY_MODE -> "dragon_god.adaptation_registry";
            // Mode 0 and any index outside 1 to 3 fall back to the haki id.
            default -> "dragon_god.haki";
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Zero for every mode; energy is instead restored around the haki summon and the blitz
        // hits, and charged directly by rebirth in onDeath.
        return 0.0D;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Intrinsics are granted at once on learning, then re-granted every 40 ticks from onTick.
        DragonKingSkill.grantDragonIntrinsics(entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs before the toggle check, so an untoggled holder still has intrinsics refreshed
        // every two seconds.
        if (!entity.level().isClientSide && entity.tickCount % 40 == 0) {
            DragonKingSkill.grantDragonIntrinsics(entity);
        }
        if (entity.level().isClientSide || !instance.isToggled()) {
            return;
        }
        // Modifiers are reapplied on each tick while toggled and stripped in onToggleOff.
        applyImmortalDragonLord(entity);
        // The fear radius comes from config, passed through MisariaConfig.range together with this
        // skill's id.
        AABB area = entity.getBoundingBox().inflate(
                MisariaConfig.range(MisariaConfig.VALUES.dragonGodFearRadius.get(),
                        instance.getSkillId()));
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> shouldAffectWithCurse(entity, e))) {
            // Effects last 240 ticks and are reapplied on each tick call, so they hold while the
            // target stays in range; the fear level config is one-based, so a configured 3 becomes
            // amplifier 2.
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.FEAR), 240,
                    MisariaConfig.VALUES.dragonGodFearLevel.get() - 1, true, true));
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 240, 1, true, true));
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY), 240, 2, true, true));
            // Only neutral mobs around a server player owner get forced aggro; other targets keep
            // their own targeting.
            if (target instanceof NeutralMob && target instanceof Mob mob && entity instanceof ServerPlayer player) {
                markCurseAggro(mob, player);
            }
        }
    }

    /**
     * A target is cursed unless protected as an ally, and only if its maximum EP is at most the
     * owner's times the configured ratio; with owner EP 1,000,000 and ratio 2, targets up to
     * 2,000,000 EP are affected.
     */
    public static boolean shouldAffectWithCurse(LivingEntity owner, LivingEntity target) {
        if (MisariaAllyHelper.isProtected(owner, target)) {
            return false;
        }
        return EpQueries.maximum(target)
                <= EpQueries.maximum(owner)
                * MisariaConfig.VALUES.dragonFearBossEpRatio.get();
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Removing by the same fixed ids undoes the two modifiers applyImmortalDragonLord added;
        // the protection enchantments it wrote to armour are not touched here.
        removeModifier(entity, Attributes.ARMOR, IMMORTAL_ARMOUR);
        removeModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, IMMORTAL_LEARNING);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Strips the modifiers first, then notifies the soul ledger with the DRAGON_KING skill,
        // before the base forget logic runs.
        onToggleOff(instance, entity);
        if (entity instanceof ServerPlayer player) {
            SoulHarvestLedger.onFamilySkillForgotten(player, MisariaSkills.DRAGON_KING.get());
        }
        super.onForgetSkill(instance, entity);
    }

    /**
     * Sets the target at once and records a 240-tick window, the same length as the curse effects.
     */
    public static void markCurseAggro(Mob target, ServerPlayer owner) {
        target.setTarget(owner);
        long expiresAt = target.level().getGameTime() + 240L;
        CURSE_AGGRO.put(target.getUUID(), new CurseAggro(owner.getUUID(), expiresAt));
        // Expired entries are swept only when the map holds more than 128, so most calls do no
        // scan.
        if (CURSE_AGGRO.size() > 128) {
            CURSE_AGGRO.entrySet().removeIf(entry -> entry.getValue().expiresAt() < target.level().getGameTime());
        }
    }

    /**
     * Keeps a cursed mob locked on its owner; the entry is dropped once expired or when the owner
     * has neither dragon skill toggled, but it is kept while the owner is missing, dead, in
     * another level or beyond 44 blocks.
     */
    public static void reinforceCurseAggro(Mob mob) {
        if (mob.level().isClientSide) {
            return;
        }
        CurseAggro aggro = CURSE_AGGRO.get(mob.getUUID());
        if (aggro == null) {
            return;
        }
        if (mob.level().getGameTime() > aggro.expiresAt()) {
            CURSE_AGGRO.remove(mob.getUUID());
            return;
        }
        if (!(mob.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(aggro.owner());
        // These cases pause the chase without removing the entry, so it resumes if the owner comes
        // back before expiry; the squared distance is compared against 44 squared.
        if (owner == null || !owner.isAlive() || owner.level() != mob.level() || mob.distanceToSqr(owner) > 44.0D * 44.0D) {
            return;
        }
        if (!SkillUtils.isSkillToggled(owner, MisariaSkills.DRAGON_KING.get())
                && !SkillUtils.isSkillToggled(owner, MisariaSkills.DRAGON_GOD.get())) {
            CURSE_AGGRO.remove(mob.getUUID());
            return;
        }
        mob.setTarget(owner);
        // Retargeting happens on every call, but pathing is issued only every fifth mob tick, at
        // 1.15 speed.
        if (mob.tickCount % 5 == 0) {
            mob.getNavigation().moveTo(owner, 1.15D);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int holdTick, int mode) {
        // Only haki mode reacts to holding; other modes return false.
        if (mode != HAKI_MODE) {
            return false;
        }
        // One mastery point per full 20 ticks held, skipping tick 0.
        if (holdTick > 0 && holdTick % 20 == 0) {
            instance.addMasteryPoint(entity);
        }
        // Haki costs nothing here: the energy spent by the summon is restored afterwards.
        double magicule = TensuraEnergyAccess.getMagicule(entity);
        double aura = TensuraEnergyAccess.getAura(entity);
        boolean summoned = DemonLordHakiSkill.summonDemonLordHaki(instance, entity, mode, holdTick, this);
        // Restoration happens whether or not the summon succeeded, and it also undoes any energy
        // the summon added.
        TensuraEnergyAccess.setMagicule(entity, magicule);
        TensuraEnergyAccess.setAura(entity, aura);
        return summoned;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Blitz returns early; dragon eye falls through, and the registry branch then fails its
        // mode check; opening the menu needs a server player.
        if (mode == SPEED_BLITZ_MODE) {
            speedBlitz(instance, entity, keyNumber);
            return;
        }
        if (mode == DRAGON_EYE_MODE) {
            dragonEye(instance, entity, keyNumber);
        }
        if (mode == REGISTRY_MODE && entity instanceof ServerPlayer player) {
            AdaptationRegistryMenu.open(player);
        }
    }

    /**
     * Teleports to the block beside the face looked at within 28 blocks, then damages every
     * non-protected living entity along the travelled box; requires being on the ground and blitz
     * being off cooldown.
     */
    private static void speedBlitz(ManasSkillInstance instance, LivingEntity entity, int keyNumber) {
        if (entity.level().isClientSide || !entity.onGround() || instance.onCoolDown(SPEED_BLITZ_MODE)) {
            return;
        }
        BlockHitResult hit = ObjectSelectionHelper.getPlayerPOVHitResult(entity.level(), entity,
                ClipContext.Fluid.NONE, 28.0D);
        // Stepping off the hit face gives the adjacent space; looking at the top of a block at y
        // 64 gives y 65.
        BlockPos destination = hit.getBlockPos().relative(hit.getDirection());
        if (entity.level().getBlockState(destination).is(TensuraBlockTags.LABYRINTH_BLOCKS)) {
            return;
        }
        Vec3 start = entity.position();
        Vec3 targetCenter = destination.getCenter();
        // Centred on x and z but kept at the block's floor y, so the feet land on that block's
        // bottom surface.
        Vec3 target = new Vec3(targetCenter.x, destination.getY(), targetCenter.z);
        // The current hitbox is shifted to the destination to confirm it fits before any move.
        AABB arrivalBox = entity.getBoundingBox().move(target.subtract(start));
        if (!entity.level().noCollision(entity, arrivalBox)) {
            return;
        }

        entity.resetFallDistance();
        entity.teleportTo(target.x, target.y, target.z);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.PLAYER_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.PORTAL, start.x, start.y + entity.getBbHeight() * 0.5D,
                    start.z, 12, 0.25D, 0.5D, 0.25D, 0.02D);
            level.sendParticles(ParticleTypes.PORTAL, entity.getX(), entity.getY() + entity.getBbHeight() * 0.5D,
                    entity.getZ(), 20, 0.25D, 0.5D, 0.25D, 0.02D);
        }

        // If the teleport left the entity where it was, no damage and no cooldown are applied.
        if (entity.position().distanceToSqr(start) < 0.01D) {
            return;
        }

        // The box spans the start point and the new hitbox, grown by one block, so it covers the
        // straight line between them.
        AABB path = entity.getBoundingBox().minmax(new AABB(start, start)).inflate(1.0D);
        // Energy is snapshotted before the hits and written back after, cancelling any change the
        // damage calls make to the user's magicule or aura.
        double magicule = TensuraEnergyAccess.getMagicule(entity);
        double aura = TensuraEnergyAccess.getAura(entity);
        for (LivingEntity victim : entity.level().getEntitiesOfClass(LivingEntity.class, path,
                candidate -> !MisariaAllyHelper.isProtected(entity, candidate))) {
            victim.hurt(entity.damageSources().mobAttack(entity),
                    (float) MisariaConfig.VALUES.dragonGodBlitzDamage.get().doubleValue());
            TensuraDamageHelper.directSpiritualHurt(victim, entity,
                    (float) MisariaConfig.VALUES.dragonGodBlitzSoulDamage.get().doubleValue());
        }
        TensuraEnergyAccess.setMagicule(entity, magicule);
        TensuraEnergyAccess.setAura(entity, aura);
        // The cooldown is set only after a move that actually happened.
        instance.setCoolDown(MisariaConfig.VALUES.dragonGodBlitzCooldown.get(), SPEED_BLITZ_MODE);
        instance.markDirty();
    }

    /**
     * Copies one random skill from the living entity targeted within 20 blocks; every failure goes
     * through analysisFailed, and success adds mastery and a longer cooldown.
     */
    private static void dragonEye(ManasSkillInstance instance, LivingEntity entity, int keyNumber) {
        if (entity.level().isClientSide || entity.level().isClientSide || instance.onCoolDown(DRAGON_EYE_MODE)
                || !(entity instanceof ServerPlayer player)) {
            return;
        }
        LivingEntity source = ObjectSelectionHelper.getTargetingEntity(entity, 20.0D, false);
        // Dead targets and players with invulnerable abilities count as no target.
        if (source == null || !source.isAlive() || source instanceof Player sourcePlayer && sourcePlayer.getAbilities().invulnerable) {
            analysisFailed(instance, entity, "No valid entity is targeted.");
            return;
        }
        // Candidates are the source's learned skills that pass the copy rules and that the user
        // does not already have.
        List<ManasSkillInstance> candidates = SkillAPI.getSkillsFrom(source).getLearnedSkills().stream()
                .filter(skill -> canSovereignCopy(skill, source))
                .filter(skill -> SkillAPI.getSkillsFrom(entity).getSkill(skill.getSkill()).isEmpty())
                .toList();
        if (candidates.isEmpty()) {
            analysisFailed(instance, entity, "Analysis found no copyable skill.");
            return;
        }
        // Mastery raises the base chance from 70% to 90%; how the 0.95 argument shapes the roll is
        // decided inside FortuneChanceService.
        float successRate = instance.isMastered(entity) ? 0.90F : 0.70F;
        if (!FortuneChanceService.roll(entity, successRate, 0.95D)) {
            analysisFailed(instance, entity, "Sovereign Analysis failed to copy a skill.");
            return;
        }
        ManasSkillInstance selected = candidates.get(entity.getRandom().nextInt(candidates.size()));
        // Wrapped in Changeable so plunder event listeners can cancel the take or swap the skill.
        Changeable<ManasSkill> copied = Changeable.of(selected.getSkill());
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(source, entity, false, copied).isFalse()) {
            analysisFailed(instance, entity,
                    "Sovereign Analysis could not acquire " + selected.getSkill().getName().getString() + ".");
            return;
        }
        // The possibly swapped skill is checked again against the copy rules, and the grant must
        // report a change for success.
        boolean changed = copied.get() != null
                && canSovereignCopy(copied.get().createDefaultInstance(), source)
                && SkillGrantService.grantCopied(entity, copied.get(),
                        instance.isMastered(entity), true, "dragon_god_orsted", source).changed();
        if (!changed) {
            analysisFailed(instance, entity,
                    "Sovereign Analysis could not acquire " + selected.getSkill().getName().getString() + ".");
            return;
        }
        // A mastered user receives the copied skill already at its maximum mastery.
        if (instance.isMastered(entity) && entity instanceof StorageHolder holder) {
            holder.manasCore$getStorage(SkillStorage.getKey()).getSkill(copied.get()).ifPresent(skill -> {
                skill.setMastery(skill.getMaxMastery());
                skill.markDirty();
            });
        }
        instance.addMasteryPoint(entity);
        // Success sets a cooldown of 10 on this mode, against 5 on failure.
        instance.setCoolDown(10, DRAGON_EYE_MODE);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 0.9F, 1.25F);
        entity.sendSystemMessage(Component.translatable("message.misaria.sovereign_analysis.copied",
                copied.get().getName()).withStyle(ChatFormatting.AQUA));
    }

    private static boolean canSovereignCopy(ManasSkillInstance skill) {
        return canSovereignCopy(skill, null);
    }

    /**
     * Checks the copy config first, then rejects temporary, negative-mastery, no-plundering tagged
     * and created-unique skills; past those checks magic passes, other Skill types pass only below
     * ultimate, and anything else is rejected.
     */
    private static boolean canSovereignCopy(ManasSkillInstance skill, LivingEntity source) {
        if (!CopyRulesConfig.canCopy(skill.getSkill(), "dragon_god_orsted", source)) {
            return false;
        }
        if (skill.isTemporarySkill() || skill.getMastery() < 0.0D || skill.is(TensuraSkillTags.NO_PLUNDERING)
                || SkillGrantService.isCreatedUnique(skill)) {
            return false;
        }
        if (skill.getSkill() instanceof Magic) {
            return true;
        }
        return skill.getSkill() instanceof Skill ability && ability.getType() != SkillType.ULTIMATE;
    }

    /**
     * Shared failure path: shorter cooldown, fail sound and a red literal message.
     */
    private static void analysisFailed(ManasSkillInstance instance, LivingEntity entity, String reason) {
        instance.setCoolDown(5, DRAGON_EYE_MODE);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 0.8F, 0.65F);
        entity.sendSystemMessage(Component.literal(reason).withStyle(ChatFormatting.RED));
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target,
            DamageSource source, Changeable<Float> amount) {
        // Multiplies outgoing damage by five when the source carries an aura cost, or came from
        // this instance in haki mode; 8 becomes 40. Always returns true, so the hit goes ahead.
        if (source instanceof TensuraDamageSource tensura && (tensura.tensura$getAuraCost() > 0.0D
                || tensura.tensura$getAbilityInstance() == instance
                        && tensura.tensura$getAbilityMode() == HAKI_MODE)) {
            amount.set(amount.get() * 5.0F);
        }
        return true;
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
            Changeable<Float> amount) {
        // Only a toggled player holder adapts; the key is the causing ability's skill id for
        // Tensura sources with an ability, otherwise the vanilla message id, and a stored
        // reduction of 0.3 turns 10 damage into 7.
        if (instance.isToggled() && entity instanceof Player player) {
            String provenance = source instanceof TensuraDamageSource tensura
                        && tensura.tensura$getAbilityInstance() != null
                    ? tensura.tensura$getAbilityInstance().getSkillId().toString()
                    : source.getMsgId();
            amount.set(amount.get() * (1.0F - AdaptationData.reduction(player, provenance)));
        }
        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Anti-regeneration blocks rebirth entirely; returning true lets the death proceed.
        if (AntiRegenerationEffect.isActive(entity)) {
            return true;
        }
        if (entity.level().isClientSide || !instance.isToggled()) {
            return true;
        }
        long now = entity.level().getGameTime();
        // A missing cycle reads as 0, and missing charges fall back to the configured count.
        long cycle = instance.getOrCreateTag().getLong(REBIRTH_CYCLE);
        int charges = MisariaConfig.VALUES.dragonGodRebirthCharges.get();
        if (instance.getOrCreateTag().contains(REBIRTH_CHARGES)) {
            charges = instance.getOrCreateTag().getInt(REBIRTH_CHARGES);
        }
        long cycleTicks = MisariaConfig.VALUES.dragonGodRebirthCycleSeconds.get() * 20L;
        // Once a full window has passed since the cycle start, the window restarts now and charges
        // refill; a 600-second window is 12,000 ticks.
        if (now - cycle >= cycleTicks) {
            cycle = now;
            charges = MisariaConfig.VALUES.dragonGodRebirthCharges.get();
        }
        // The cost is a configured fraction of maximum magicule, so 0.5 of 100,000 costs 50,000;
        // rebirth fails if no charges remain or current magicule is short.
        double magiculeCost = EnergyHelper.getMaxMagicule(entity)
                * MisariaConfig.VALUES.dragonGodRebirthMagiculeFraction.get();
        if (charges <= 0 || TensuraEnergyAccess.getMagicule(entity) < magiculeCost) {
            return true;
        }
        TensuraEnergyAccess.setMagicule(entity, TensuraEnergyAccess.getMagicule(entity) - magiculeCost);
        // Heals fully and then returns false to cancel the death; the cycle start is written back
        // so a restarted window persists.
        entity.setHealth(entity.getMaxHealth());
        instance.getOrCreateTag().putLong(REBIRTH_CYCLE, cycle);
        instance.getOrCreateTag().putInt(REBIRTH_CHARGES, charges - 1);
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.15F);
        if (entity.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, entity.getX(), entity.getY() + 1.0D,
                    entity.getZ(), 48, 0.45D, 0.75D, 0.45D, 0.08D);
        }
        return false;
    }

    /** Restarts the rebirth cycle with full charges after a respawn. */
    public static void resetRebirthAfterRespawn(ServerPlayer player) {
        // Players without manas storage or without the skill are left unchanged.
        if (!(player instanceof StorageHolder holder)) {
            return;
        }
        holder.manasCore$getStorage(SkillStorage.getKey()).getSkill(MisariaSkills.DRAGON_GOD.get())
                .ifPresent(instance -> {
                    instance.getOrCreateTag().putLong(REBIRTH_CYCLE, player.level().getGameTime());
                    instance.getOrCreateTag().putInt(REBIRTH_CHARGES,
                            MisariaConfig.VALUES.dragonGodRebirthCharges.get());
                    instance.markDirty();
                });
    }

    private static void applyImmortalDragonLord(LivingEntity entity) {
        double information = Math.max(0.0D, EpQueries.maximum(entity));
        // Armour doubles per 800,000 maximum EP, capped at ten doublings: 0 EP gives 50, 1,600,000
        // gives 200, and 8,000,000 or more gives 51,200.
        double armour = 50.0D * Math.pow(2.0D, Math.min(10.0D, information / 800_000.0D));
        addModifier(entity, Attributes.ARMOR, IMMORTAL_ARMOUR, armour, AttributeModifier.Operation.ADD_VALUE);
        addModifier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, IMMORTAL_LEARNING, 10.0D,
                AttributeModifier.Operation.ADD_VALUE);
        // Enchanting runs once per 20 ticks and sets protection to level 5 on each non-empty
        // armour piece; nothing in this class removes it later.
        if (entity.tickCount % 20 != 0) {
            return;
        }
        Holder.Reference<Enchantment> protection = entity.registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(Enchantments.PROTECTION);
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (!stack.isEmpty()) {
                EnchantmentHelper.updateEnchantments(stack,
                        enchantments -> enchantments.set(protection, 5));
            }
        }
    }

    private static void addModifier(LivingEntity entity, Holder<Attribute> attribute,
            ResourceLocation id, double value,
                                    AttributeModifier.Operation operation) {
        // Does nothing when the entity lacks the attribute.
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, value, operation));
        }
    }

    private static void removeModifier(LivingEntity entity, Holder<Attribute> attribute,
                                       ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }
}
