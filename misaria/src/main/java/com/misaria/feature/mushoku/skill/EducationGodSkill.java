/*
 * Implements an ultimate skill with four pressed modes (Absolute Refresh, magic armor, a leyline
 * field and a one-shot counterspell ward), plus toggle-driven learning and dodge bonuses and a
 * held-cast overcharge for magic. Learning the skill, and a server-side rescan every 1200 ticks
 * afterwards, grants copyable Magic skills from the skill registry through SkillGrantService.
 * Per-entity state lives in the skill instance's tag: the armor flag, the game-time expiry of the
 * leyline field and the ward, and the rescan schedule. Overcharge state lives on the casting magic
 * instance's tag instead. Static entry points take a player, target, projectile or casting
 * instance and look this skill up on the entity themselves. Every stat change is an attribute
 * modifier with a fixed id, so reapplying it replaces the modifier rather than stacking it.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.mushoku.magic.ReflectionVfx;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.CopyRulesConfig;
import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.progression.SkillGrantService;
import com.misaria.shared.relationship.MisariaAllyHelper;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillRegistry;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/** Ultimate skill: magic grants, learning bonuses, magic armor, leyline field, counterspell reflection and refresh. */
public final class EducationGodSkill extends Skill {
    /**
     * Fixed modifier ids for the passive bonuses; addValue and addMultiplier replace by id, so a
     * repeated add never stacks.
     */
    private static final ResourceLocation MANA_FONT = ResourceLocation.fromNamespaceAndPath("misaria", "education_god_mana_font");
    private static final ResourceLocation LEARNING = ResourceLocation.fromNamespaceAndPath("misaria", "education_god_learning");
    private static final ResourceLocation MASTERY = ResourceLocation.fromNamespaceAndPath("misaria", "education_god_mastery");
    private static final ResourceLocation DODGE_MELEE = ResourceLocation.fromNamespaceAndPath("misaria", "education_god_dodge_melee");
    private static final ResourceLocation DODGE_PROJECTILE = ResourceLocation.fromNamespaceAndPath("misaria", "education_god_dodge_projectile");

    /**
     * Mode indices shared by getModeId, onPressed and the per-mode cooldown slots; getModes
     * reports exactly these four.
     */
    private static final int REFRESH_MODE = 0;
    private static final int MAGIC_ARMOR_MODE = 1;
    private static final int LEYLINE_MODE = 2;
    private static final int COUNTERSPELL_MODE = 3;

    /**
     * Tag keys on this skill's instance: an armor on/off flag, and the game times until which the
     * leyline field and the ward stay active.
     */
    private static final String MAGIC_ARMOR_ACTIVE = "education_magic_armor_active";
    private static final String LEYLINE_UNTIL = "education_leyline_until";
    private static final String COUNTERSPELL_UNTIL = "education_counterspell_until";
    /**
     * Modifier ids for the overcharge regeneration bonus, the five armor stats and the three
     * leyline effects applied to targets.
     */
    private static final ResourceLocation OVERCHARGE_REGEN = ResourceLocation.fromNamespaceAndPath("misaria", "education_overcharge_regen");
    private static final ResourceLocation ARMOR_POINTS = ResourceLocation.fromNamespaceAndPath("misaria", "education_magic_armor_points");
    private static final ResourceLocation ARMOR_SPEED = ResourceLocation.fromNamespaceAndPath("misaria", "education_magic_armor_speed");
    private static final ResourceLocation ARMOR_ATTACK_SPEED =
            ResourceLocation.fromNamespaceAndPath("misaria", "education_magic_armor_attack_speed");
    private static final ResourceLocation ARMOR_ATTACK_DAMAGE =
            ResourceLocation.fromNamespaceAndPath("misaria", "education_magic_armor_attack_damage");
    private static final ResourceLocation ARMOR_KNOCKBACK =
            ResourceLocation.fromNamespaceAndPath("misaria", "education_magic_armor_knockback");
    private static final ResourceLocation LEYLINE_REGEN = ResourceLocation.fromNamespaceAndPath("misaria", "leyline_regeneration");
    private static final ResourceLocation LEYLINE_COST = ResourceLocation.fromNamespaceAndPath("misaria", "leyline_magic_cost");
    private static final ResourceLocation LEYLINE_CHANT = ResourceLocation.fromNamespaceAndPath("misaria", "leyline_chant_speed");

    /** Tag key for the current overcharge multiplier of a held magic cast. */
    public static final String OVERCHARGE_MULTIPLIER = "education_god_overcharge_multiplier";

    /** Persistent-data key for the return multiplier stored on a reflected projectile. */
    public static final String COUNTERSPELL_MULTIPLIER = "education_god_counterspell_multiplier";

    /**
     * Persistent-data flag on a projectile that was already sent back, checked so a second ward
     * cannot return it again.
     */
    private static final String COUNTERSPELL_REFLECTED = "education_god_counterspell_reflected";

    /**
     * Tag keys kept on the casting magic instance, not on this skill: the held tick at which the
     * next overcharge step is due and whether the last step lacked magicules.
     */
    static final String OVERCHARGE_NEXT_PULSE = "education_god_overcharge_next_pulse";
    static final String OVERCHARGE_STALLED = "education_god_overcharge_stalled";
    /**
     * Rescan bookkeeping: whether a grant pass has run for this instance, and the game time when
     * the next pass is due.
     */
    private static final String MAGIC_GRANTS_REPAIRED = "education_god_magic_grants_repaired";
    private static final String MAGIC_REGISTRY_SCAN_AT = "education_god_magic_registry_scan_at";

    public EducationGodSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * Mastery points needed before isMastered switches the config lookups below to their mastered
     * values.
     */
    public int getMaxMastery() { return 100; }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/education_god.png");
    }

    @Override
    public int getModes(ManasSkillInstance skill) {
        // Matches the four mode constants; both nextMode and getModeId depend on this count.
        return 4;
    }

    public int nextMode(net.minecraft.world.entity.LivingEntity entity, ManasSkillInstance skill, int current, boolean reverse) {
        // Cycles through modes with wrap-around; floorMod keeps the result non-negative, e.g.
        // current 0 in reverse gives -1 floorMod 4 = 3 (counterspell).
        return Math.floorMod(current + (reverse ? -1 : 1), getModes(skill));
    }

    @Override
    public String getModeId(ManasSkillInstance skill, int mode) {
        // Any mode outside 1..3, including REFRESH_MODE 0, maps to the refresh id.
        return switch (mode) {
            case MAGIC_ARMOR_MODE -> "education_god.magic_armor_mk_zero";
            case LEYLINE_MODE -> "education_god.leyline_dominion";
            case COUNTERSPELL_MODE -> "education_god.perfect_counterspell";
            default -> "education_god.absolute_refresh";
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity entity) {
        return true;
    }

    public boolean canTick(ManasSkillInstance skill, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance skill, LivingEntity entity, int mode) {
        return super.shouldShowCoolDown(skill, entity, mode);
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance skill, LivingEntity entity, int mode) {
        // && binds tighter than ||, so the cooldown is bypassed only for the armor mode while the
        // armor is on. This lets a press switch it off even during a cooldown.
        return mode == MAGIC_ARMOR_MODE && skill.getOrCreateTag().getBoolean(MAGIC_ARMOR_ACTIVE) || super.canIgnoreCoolDown(skill, entity, mode);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance skill, LivingEntity entity) {
        super.onLearnSkill(skill, entity);
        QuagmireLaplaceFactorHelper.initialize(entity);
        // Permanent flat bonus to magicule regeneration, removed only in onForgetSkill.
        addValue(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MANA_FONT,
                MisariaConfig.VALUES.education.manaFontBonus.get());
        // Sets the learning and dodge bonuses to match the current toggle state right away, rather
        // than waiting for the first tick.
        reconcileTogglePassives(skill, entity);
        // Server only; returns 0 on the client or when the entity has no skill storage, so no
        // message is sent then.
        int granted = grantAndMasterMagic(entity);
        if (granted > 0 && entity instanceof Player player) {
            player.sendSystemMessage(Component.translatable("message.misaria.education_god.granted", granted)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }

        // Marks the first grant pass as done and schedules the next one 1200 ticks later, which
        // onTick checks.
        skill.getOrCreateTag().putBoolean(MAGIC_GRANTS_REPAIRED, true);
        skill.getOrCreateTag().putLong(MAGIC_REGISTRY_SCAN_AT, entity.level().getGameTime() + 1200L);
        skill.markDirty();
    }

    public void onTick(ManasSkillInstance skill, LivingEntity entity) {
        // When the server balance config forbids the armor mode, active armor is switched off on
        // the server without charging a cooldown, since false is passed.
        if (!entity.level().isClientSide && !ServerBalanceConfig.mayActivate(skill.getSkillId(), MAGIC_ARMOR_MODE)
                && skill.getOrCreateTag().getBoolean(MAGIC_ARMOR_ACTIVE)) {
            disableMagicArmor(skill, entity, false);
        }
        QuagmireLaplaceFactorHelper.maintain(entity);

        // Runs every tick so the dodge chance follows the mastered state and the learning bonus
        // follows the toggle. Replace-by-id keeps this from stacking.
        reconcileTogglePassives(skill, entity);
        // Mirrors onToggleOn and onToggleOff every tick, so the overcharge regeneration bonus
        // matches the toggle even if a toggle callback was skipped.
        if (skill.isToggled()) {
            addValue(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, OVERCHARGE_REGEN,
                    MisariaConfig.VALUES.education.overchargeRegenerationBonus.get());
        } else {
            remove(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, OVERCHARGE_REGEN);
        }

        long now = entity.level().getGameTime();
        // A grant pass runs when the flag is missing, as on an instance whose tag never went
        // through onLearnSkill, or once the scheduled time has passed. Afterwards it is
        // rescheduled 1200 ticks later.
        if (!entity.level().isClientSide && (!skill.getOrCreateTag().getBoolean(MAGIC_GRANTS_REPAIRED)
                || now >= skill.getOrCreateTag().getLong(MAGIC_REGISTRY_SCAN_AT))) {
            int granted = grantAndMasterMagic(entity);
            if (granted > 0 && entity instanceof Player player) {
                player.sendSystemMessage(Component.translatable("message.misaria.education_god.granted", granted)
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }

            skill.getOrCreateTag().putBoolean(MAGIC_GRANTS_REPAIRED, true);
            skill.getOrCreateTag().putLong(MAGIC_REGISTRY_SCAN_AT, now + 1200L);
            skill.markDirty();
        }
    }

    public void onToggleOn(ManasSkillInstance skill, LivingEntity entity) {
        // Turning the toggle on adds the learning and mastery multipliers, dodge chance and extra
        // magicule regeneration; onToggleOff removes the same three.
        setGenius(entity, true);
        applyDodge(skill, entity);
        addValue(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, OVERCHARGE_REGEN,
                MisariaConfig.VALUES.education.overchargeRegenerationBonus.get());
    }

    public void onToggleOff(ManasSkillInstance skill, LivingEntity entity) {
        setGenius(entity, false);
        removeDodge(entity);
        remove(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, OVERCHARGE_REGEN);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance skill, LivingEntity entity) {
        // Reapplies the dodge so the mastered dodge chance takes effect immediately.
        reconcileTogglePassives(skill, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance skill, LivingEntity entity) {
        remove(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MANA_FONT);
        remove(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, OVERCHARGE_REGEN);
        remove(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE);
        remove(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE);
        // Removes every modifier this skill can add, including the armor ones, regardless of the
        // current flags. The overcharge state kept for this owner is cleared before the parent
        // runs.
        removeMagicArmor(entity);
        setGenius(entity, false);
        OverchargeCastState.clearOwnerState(entity);
        super.onForgetSkill(skill, entity);
    }

    public void onPressed(ManasSkillInstance skill, LivingEntity entity, int keyNumber, int mode) {
        // Every mode action changes server state, so client presses are ignored. A press in any
        // mode other than 1 to 3 runs Absolute Refresh.
        if (entity.level().isClientSide) return;
        if (mode == MAGIC_ARMOR_MODE) toggleMagicArmor(skill, entity);
        else if (mode == LEYLINE_MODE) activateLeyline(skill, entity);
        else if (mode == COUNTERSPELL_MODE) activateCounterspell(skill, entity);
        else activateRefresh(skill, entity);
    }

    public boolean onTakenDamage(ManasSkillInstance skill, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Armor scales physical damage by one minus the mitigation, e.g. 20 damage with a
        // mitigation of 0.3 becomes 14.
        if (skill.getOrCreateTag().getBoolean(MAGIC_ARMOR_ACTIVE) && TensuraDamageHelper.isPhysicalAttack(source)) {
            amount.set(amount.get() * (float) (1.0 - MisariaConfig.VALUES.education.armorPhysicalMitigation.get()));
        }
        // The ward is active while its expiry is at or after the current game time. It only
        // catches Tensura magic from another living caster who is not protected for this entity.
        if (skill.getOrCreateTag().getLong(COUNTERSPELL_UNTIL) >= entity.level().getGameTime()
                && TensuraDamageHelper.isTensuraMagic(source) && source.getEntity() instanceof LivingEntity caster
                && caster != entity && !MisariaAllyHelper.isProtected(entity, caster)) {
            // A caught spell does no damage and uses up the ward. If it arrived as a Tensura
            // projectile, that projectile is removed.
            amount.set(0.0F);
            skill.getOrCreateTag().remove(COUNTERSPELL_UNTIL);
            if (source.getDirectEntity() instanceof TensuraProjectile projectile) projectile.discard();
            skill.markDirty();
            ReflectionVfx.reflect(entity, skill, ReflectionVfx.Profile.COUNTERSPELL);
        }
        // Always returns true, so damage is only ever changed here, never cancelled through the
        // return value.
        return true;
    }

    /**
     * Returns a magic projectile toward its caster instead of letting it hit; true means it was
     * reflected and the ward was used up.
     */
    public static boolean tryReflectCounterspell(Projectile projectile, LivingEntity target) {
        // Runs only on the server and only for a Tensura projectile whose ability is a Magic that
        // has not been reflected before.
        if (target.level().isClientSide || !(projectile instanceof TensuraProjectile magicProjectile)
                || magicProjectile.getSkill() == null || !(magicProjectile.getSkill().getSkill() instanceof Magic)
                || projectile.getPersistentData().getBoolean(COUNTERSPELL_REFLECTED)) return false;
        ManasSkillInstance ward = SkillAPI.getSkillsFrom(target).getSkill(MisariaSkills.EDUCATION_GOD.get()).orElse(null);
        // Needs the target's skill with an unexpired ward (an expiry equal to now still counts), a
        // living owner other than the target, and an owner the target does not protect.
        if (ward == null || ward.getOrCreateTag().getLong(COUNTERSPELL_UNTIL) < target.level().getGameTime()
                || !(projectile.getOwner() instanceof LivingEntity caster) || caster == target
                || MisariaAllyHelper.isProtected(target, caster)) return false;
        // The ward is one-shot: it is removed before the projectile is redirected.
        ward.getOrCreateTag().remove(COUNTERSPELL_UNTIL);
        ward.markDirty();
        double multiplier = ward.isMastered(target)
                ? MisariaConfig.VALUES.education.counterspellReturnMultiplierMastered.get()
                : MisariaConfig.VALUES.education.counterspellReturnMultiplier.get();
        // Aims from the target's eyes to the caster's eyes. If the two nearly coincide (squared
        // length under 1.0E-6), it falls back to the reverse of the target's look direction so
        // normalize gets a non-zero vector.
        Vec3 direction = caster.getEyePosition().subtract(target.getEyePosition());
        if (direction.lengthSqr() < 1.0E-6) direction = target.getLookAngle().scale(-1.0);
        direction = direction.normalize();
        // Speed keeps at least 0.5 and is scaled by the multiplier, e.g. speed 0.3 with multiplier
        // 1.5 gives max(0.5, 0.3) × 1.5 = 0.75.
        double velocity = Math.max(0.5, projectile.getDeltaMovement().length()) * multiplier;
        // Ownership passes to the target, so the returned projectile counts as the target's and,
        // presumably, damages its original caster.
        projectile.setOwner(target);
        // Respawns 1.25 blocks out along the return direction, outside the target's eyes, so it
        // does not hit the target again right away.
        projectile.setPos(target.getEyePosition().add(direction.scale(1.25)));
        projectile.setDeltaMovement(direction.scale(velocity));
        // hurtMarked makes the server push the new velocity to clients.
        projectile.hurtMarked = true;
        // The multiplier is stored on the projectile under the public COUNTERSPELL_MULTIPLIER key
        // for code that reads it later.
        projectile.getPersistentData().putBoolean(COUNTERSPELL_REFLECTED, true);
        projectile.getPersistentData().putDouble(COUNTERSPELL_MULTIPLIER, multiplier);
        ReflectionVfx.reflect(target, ward, ReflectionVfx.Profile.COUNTERSPELL);
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.65F);
        return true;
    }

    /**
     * Spends a fraction of maximum magicules to clear the cooldowns of every learned skill, then
     * applies Fragility and starts its own cooldown.
     */
    private static void activateRefresh(ManasSkillInstance skill, LivingEntity entity) {
        if (entity.level().isClientSide || skill.onCoolDown(REFRESH_MODE)) return;
        long now = entity.level().getGameTime();
        // Allows one attempt per game tick. The timestamp is written before the cost check, so
        // even a failed attempt blocks a second try in the same tick.
        if (skill.getOrCreateTag().getLong("misaria_absolute_refresh_attempt") == now) return;
        skill.getOrCreateTag().putLong("misaria_absolute_refresh_attempt", now);
        double fraction = MisariaConfig.VALUES.absoluteRefreshMagiculeFraction.get();
        // Cost is maximum magicules times the configured fraction, passed through
        // MisariaConfig.magiculeCost for this skill id. For example, a maximum of 1000 with
        // fraction 0.25 requests 250.
        double cost = MisariaConfig.magiculeCost(EnergyHelper.getMaxMagicule(entity) * fraction, skill.getSkillId());
        // Without a storage holder, the skill list cannot be reached, so nothing is charged.
        if (!(entity instanceof StorageHolder holder)) return;
        // The message shows the fraction, not the adjusted cost, e.g. 0.25 prints 25.0%.
        if (TensuraEnergyAccess.getMagicule(entity) < cost) {
            entity.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
                            "Absolute Refresh requires %.1f%% of your maximum Magicules.",
                            fraction * 100.0))
                    .withStyle(ChatFormatting.RED));
            return;
        }
        TensuraEnergyAccess.setMagicule(entity, TensuraEnergyAccess.getMagicule(entity) - cost);
        // The storage is read from the holder directly, so every learned skill can be visited and
        // its cooldowns changed.
        Skills storage = (Skills) holder.manasCore$getStorage(SkillStorage.getKey());
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            // Treats a skill that reports zero modes as having one, so its mode 0 cooldown is
            // still cleared.
            int modes = Math.max(1, learned.getSkill().getModes(learned));
            for (int mode = 0; mode < modes; mode++) {
                // Absolute Refresh keeps its own cooldown.
                if (learned != skill || mode != REFRESH_MODE) learned.setCoolDown(0, mode);
            }
            learned.markDirty();
        }
        // Marks the storage dirty as a whole as well as each instance, so the cleared cooldowns
        // are saved and synced.
        storage.markDirty();
        // The config level counts from 1, while the effect amplifier counts from 0, e.g. level 2
        // becomes amplifier 1. Duration seconds become ticks at 20 per second.
        int fragilityLevel = MisariaConfig.VALUES.education.refreshFragilityLevel.get();
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),
                20 * MisariaConfig.VALUES.education.refreshFragilitySeconds.get(),
                Math.max(0, fragilityLevel - 1),
                true,
                true));
        // The refresh cooldown is set last, after the loop, which skipped this mode.
        skill.setCoolDown(MisariaConfig.VALUES.absoluteRefreshCooldownSeconds.get(), REFRESH_MODE);
        skill.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8F, 1.35F);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance skill, LivingEntity entity, LivingEntity target,
            DamageSource source, Changeable<Float> amount) {
        // Applies overcharge first and the leyline bonus second, so the two multiply, e.g. 10 × 4
        // × 1.2 = 48.
        boolean isTensuraMagic = TensuraDamageHelper.isTensuraMagic(source);
        if (source instanceof TensuraDamageSource tensuraSource) {
            ManasSkillInstance casting = tensuraSource.tensura$getAbilityInstance();
            // Overcharge is applied here only to magic damage that did not come from a Tensura
            // projectile. Projectile charge is handled through captureProjectileCharge and
            // OverchargeCastState.
            if (casting != null && casting.getSkill() instanceof Magic
                    && !(source.getDirectEntity() instanceof TensuraProjectile)) {
                double cap = MisariaConfig.VALUES.educationOverchargeCap.get();
                // The multiplier is capped, e.g. a cap of 64 with a state value of 128 gives 64.
                // Values of 1 or below leave the damage unchanged.
                double multiplier = Math.min(cap, OverchargeCastState.damageMultiplier(source, 1));
                if (multiplier > 1.0) amount.set((float) multiplier * amount.get());
            }
        }
        // The leyline field adds damage only while its expiry is strictly after now, and only to
        // Tensura magic.
        if (skill.getOrCreateTag().getLong(LEYLINE_UNTIL) > entity.level().getGameTime() && isTensuraMagic) {
            double bonus = skill.isMastered(entity) ? MisariaConfig.VALUES.education.leylineCasterDamageBonusMastered.get()
                    : MisariaConfig.VALUES.education.leylineCasterDamageBonus.get();
            // Example: 10 damage with a bonus of 0.2 becomes 12.
            amount.set(amount.get() * (float) (1.0 + bonus));
        }
        return true;
    }

    /**
     * Grants registered Magic skills through SkillGrantService and returns how many grants
     * reported a change, which the callers show in the message.
     */
    private static int grantAndMasterMagic(LivingEntity entity) {
        if (entity.level().isClientSide || !(entity instanceof StorageHolder holder)) return 0;
        Skills storage = (Skills) holder.manasCore$getStorage(SkillStorage.getKey());
        Registry<ManasSkill> registry = entity.registryAccess().registryOrThrow(SkillRegistry.KEY);
        int granted = 0;
        for (ManasSkill skill : registry) {
            if (!(skill instanceof Magic)) continue;
            // A skill counts only if CopyRulesConfig allows copying it under this source id, it is
            // not VOID_STORAGE, and the grant reported a change.
            if (CopyRulesConfig.canCopy(skill, "education_god_quagmire", null)
                    && !skill.equals(MisariaSkills.VOID_STORAGE.get()) && SkillGrantService.grantCopied(
                            storage, entity, skill, true, true, "education_god_quagmire", null)
                    .changed()) granted++;
        }
        return granted;
    }

    /**
     * One configured bonus drives both learning gain and mastery gain, as a total multiplier of (1
     * + bonus).
     */
    private static void setGenius(LivingEntity entity, boolean enabled) {
        if (enabled) {
            double bonus = MisariaConfig.VALUES.education.geniusLearningBonus.get();
            addMultiplier(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, LEARNING, bonus);
            addMultiplier(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, MASTERY, bonus);
        } else {
            remove(entity, TensuraAttributes.ABILITY_LEARNING_GAIN, LEARNING);
            remove(entity, TensuraAttributes.ABILITY_MASTERY_GAIN, MASTERY);
        }
    }

    /**
     * The same chance goes to both melee and projectile dodge, and the mastered value is used once
     * the skill is mastered.
     */
    private static void applyDodge(ManasSkillInstance skill, LivingEntity entity) {
        double chance = skill.isMastered(entity)
                ? MisariaConfig.VALUES.education.dodgeChanceMastered.get()
                : MisariaConfig.VALUES.education.dodgeChance.get();
        addValue(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE, chance);
        addValue(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE, chance);
    }

    /**
     * Keeps the toggle-bound passives in line with isToggled; called on learn, on mastery and
     * every tick.
     */
    private static void reconcileTogglePassives(ManasSkillInstance skill, LivingEntity entity) {
        setGenius(entity, skill.isToggled());
        if (skill.isToggled()) applyDodge(skill, entity);
        else removeDodge(entity);
    }

    private static void removeDodge(LivingEntity entity) {
        remove(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE);
        remove(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE);
    }

    /**
     * Pressing while active always switches the armor off and charges the cooldown. Switching it
     * on is refused while that cooldown runs, and switching on itself costs nothing up front.
     */
    private static void toggleMagicArmor(ManasSkillInstance skill, LivingEntity entity) {
        boolean active = skill.getOrCreateTag().getBoolean(MAGIC_ARMOR_ACTIVE);
        if (active) {
            disableMagicArmor(skill, entity, true);
            return;
        }
        // Only reached when the armor is off, because canIgnoreCoolDown bypasses the cooldown only
        // while it is on.
        if (skill.onCoolDown(MAGIC_ARMOR_MODE)) return;
        skill.getOrCreateTag().putBoolean(MAGIC_ARMOR_ACTIVE, true);
        applyMagicArmor(entity);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.0F, 1.15F);
        skill.markDirty();
    }

    /**
     * chargeCooldown is true for a manual switch-off or the auto-off on low magicules. It is false
     * for the config-forced switch-off in onTick.
     */
    private static void disableMagicArmor(ManasSkillInstance skill, LivingEntity entity, boolean chargeCooldown) {
        skill.getOrCreateTag().remove(MAGIC_ARMOR_ACTIVE);
        removeMagicArmor(entity);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.8F, 0.72F);
        if (chargeCooldown) {
            skill.setCoolDown(skill.isMastered(entity)
                    ? MisariaConfig.VALUES.education.armorCooldownMasteredSeconds.get()
                    : MisariaConfig.VALUES.education.armorCooldownSeconds.get(),
                    MAGIC_ARMOR_MODE);
        }
        skill.markDirty();
    }

    /**
     * Reapplied every player tick while the armor is on, so the five modifiers stay present and
     * follow config changes. Replace-by-id prevents stacking.
     */
    private static void applyMagicArmor(LivingEntity entity) {
        addValue(entity, Attributes.ARMOR, ARMOR_POINTS, MisariaConfig.VALUES.education.armorPoints.get());
        addMultiplier(entity, Attributes.MOVEMENT_SPEED, ARMOR_SPEED, MisariaConfig.VALUES.education.armorMovementBonus.get());
        addMultiplier(entity, Attributes.ATTACK_SPEED, ARMOR_ATTACK_SPEED, MisariaConfig.VALUES.education.armorAttackSpeedBonus.get());
        addMultiplier(entity, Attributes.ATTACK_DAMAGE, ARMOR_ATTACK_DAMAGE, MisariaConfig.VALUES.education.armorMeleeDamageBonus.get());
        addValue(entity, Attributes.KNOCKBACK_RESISTANCE, ARMOR_KNOCKBACK, MisariaConfig.VALUES.education.armorKnockbackResistance.get());
    }

    private static void removeMagicArmor(LivingEntity entity) {
        remove(entity, Attributes.ARMOR, ARMOR_POINTS);
        remove(entity, Attributes.MOVEMENT_SPEED, ARMOR_SPEED);
        remove(entity, Attributes.ATTACK_SPEED, ARMOR_ATTACK_SPEED);
        remove(entity, Attributes.ATTACK_DAMAGE, ARMOR_ATTACK_DAMAGE);
        remove(entity, Attributes.KNOCKBACK_RESISTANCE, ARMOR_KNOCKBACK);
    }

    /**
     * Starts the field for a duration in seconds converted to ticks, e.g. 30 s gives now + 600.
     * Each activation starts the cooldown and adds a mastery point.
     */
    private static void activateLeyline(ManasSkillInstance skill, LivingEntity entity) {
        if (skill.onCoolDown(LEYLINE_MODE)) return;
        skill.getOrCreateTag().putLong(LEYLINE_UNTIL, entity.level().getGameTime()
                + (skill.isMastered(entity) ? MisariaConfig.VALUES.education.leylineDurationMasteredSeconds.get()
                : MisariaConfig.VALUES.education.leylineDurationSeconds.get()) * 20L);
        skill.setCoolDown(skill.isMastered(entity) ? MisariaConfig.VALUES.education.leylineCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.education.leylineCooldownSeconds.get(), LEYLINE_MODE);
        skill.addMasteryPoint(entity);
        skill.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.25F, 0.72F);
    }

    /**
     * Only shows the field: a ring of enchant particles every fourth tick, spread over half the
     * radius. The stat effects are in refreshLeylineModifiers.
     */
    private static void maintainLeyline(ManasSkillInstance skill, LivingEntity caster) {
        double radius = MisariaConfig.range(skill.isMastered(caster)
                ? MisariaConfig.VALUES.education.leylineRadiusMastered.get()
                : MisariaConfig.VALUES.education.leylineRadius.get(), skill.getSkillId());
        // The radius is computed first, but particles are sent only on a server level and only
        // when tickCount is a multiple of 4.
        if (!(caster.level() instanceof ServerLevel level) || caster.tickCount % 4 != 0) return;
        level.sendParticles(ParticleTypes.ENCHANT, caster.getX(), caster.getY() + 0.1,
                caster.getZ(), 12, radius * 0.5, 0.05, radius * 0.5, 0.0);
    }

    /**
     * Per-player server hook: it keeps the armor applied and drains magicules for it, and it shows
     * the leyline field while that field lasts.
     */
    public static void onPlayerTick(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.EDUCATION_GOD.get()).ifPresent(skill -> {
            CompoundTag tag = skill.getOrCreateTag();
            if (tag.getBoolean(MAGIC_ARMOR_ACTIVE)) {
                applyMagicArmor(player);
                // The drain runs once per 20 ticks, so the config fraction is per second of worn
                // armor.
                if (player.tickCount % 20 == 0) {
                    double drainRate = skill.isMastered(player)
                            ? MisariaConfig.VALUES.education.armorDrainFractionMastered.get()
                            : MisariaConfig.VALUES.education.armorDrainFractionPerSecond.get();
                    // Example: a maximum of 1000 with rate 0.02 requests 20, passed through
                    // magiculeCost for this skill.
                    double requestedDrain = EnergyHelper.getMaxMagicule(player) * drainRate;
                    double drain = MisariaConfig.magiculeCost(requestedDrain, skill.getSkillId());
                    double remaining = TensuraEnergyAccess.getMagicule(player) - drain;
                    TensuraEnergyAccess.setMagicule(player, Math.max(0.0, remaining));
                    // The auto-off test uses the remaining value before clamping to zero. For
                    // example, 120 magicules minus a drain of 20 leaves 100, and with a maximum of
                    // 1000 and a fraction of 0.1 the threshold is 100, so the armor turns off and
                    // the cooldown starts.
                    if (remaining <= EnergyHelper.getMaxMagicule(player)
                            * MisariaConfig.VALUES.education.armorAutoDisableFraction.get()) {
                        disableMagicArmor(skill, player, true);
                    }
                }
            }
            // Leyline upkeep here is visual only, and it runs while the expiry is after the
            // current game time.
            if (tag.getLong(LEYLINE_UNTIL) > player.level().getGameTime()) maintainLeyline(skill, player);
        });
    }

    // Once per second, rebuilds the target's leyline modifiers from every active field in its level.
    public static void refreshLeylineModifiers(LivingEntity target) {
        // Runs on the server, once per 20 ticks of the target.
        if (target.level().isClientSide || target.tickCount % 20 != 0) return;
        // All three modifiers are removed first, so a field that expired or moved out of range
        // stops affecting the target at the next rebuild.
        remove(target, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, LEYLINE_REGEN);
        remove(target, TensuraAttributes.MAGIC_COST_MULTIPLIER, LEYLINE_COST);
        remove(target, TensuraAttributes.CHANT_SPEED, LEYLINE_CHANT);
        // With no server, the target simply keeps no leyline modifiers.
        if (target.level().getServer() == null) return;
        double regen = 0.0;
        double cost = 0.0;
        double chant = 0.0;
        // Looks at every online player in the same level whose field is active and in range. It
        // takes the strongest value of each kind instead of adding them up.
        for (ServerPlayer caster : target.level().getServer().getPlayerList().getPlayers()) {
            if (caster.level() != target.level()) continue;
            ManasSkillInstance skill = (ManasSkillInstance) SkillAPI.getSkillsFrom(caster)
                    .getSkill(MisariaSkills.EDUCATION_GOD.get()).orElse(null);
            // Skips a caster without this skill or with a field whose expiry is at or before now.
            if (skill == null || skill.getOrCreateTag().getLong(LEYLINE_UNTIL) <= target.level().getGameTime()) continue;
            double range = MisariaConfig.range(skill.isMastered(caster)
                    ? MisariaConfig.VALUES.education.leylineRadiusMastered.get()
                    : MisariaConfig.VALUES.education.leylineRadius.get(), skill.getSkillId());
            // The distance is compared squared, so the radius is squared rather than taking a
            // square root.
            if (caster.distanceToSqr(target) > range * range) continue;
            // Whether the caster protects the target decides which set of effects applies: the
            // ally set or the enemy set.
            boolean ally = MisariaAllyHelper.isProtected(caster, target);
            if (ally) {
                regen = Math.max(regen, skill.isMastered(caster)
                        ? MisariaConfig.VALUES.education.leylineAllyRegenerationBonusMastered.get()
                        : MisariaConfig.VALUES.education.leylineAllyRegenerationBonus.get());
                double reduction = skill.isMastered(caster)
                        ? MisariaConfig.VALUES.education.leylineAllyCostReductionMastered.get()
                        : MisariaConfig.VALUES.education.leylineAllyCostReduction.get();
                // Cost reductions are stored as negatives, so min keeps the largest reduction,
                // e.g. reductions of 0.2 and 0.35 give -0.35.
                cost = Math.min(cost, -reduction);
                double chantReduction = skill.isMastered(caster)
                        ? MisariaConfig.VALUES.education.leylineAllyChantReductionMastered.get()
                        : MisariaConfig.VALUES.education.leylineAllyChantReduction.get();
                // Converts a chant-time reduction into the matching chant-speed bonus,
                // e.g. 30% shorter chanting needs about 43% more chant speed.
                chant = Math.max(chant, chantReduction / Math.max(0.01, 1.0 - chantReduction));
            } else {
                // Enemy regeneration cuts are negatives kept by min, while the enemy cost increase
                // is a positive value kept by max.
                regen = Math.min(regen, -(skill.isMastered(caster)
                        ? MisariaConfig.VALUES.education.leylineEnemyRegenerationReductionMastered.get()
                        : MisariaConfig.VALUES.education.leylineEnemyRegenerationReduction.get()));
                cost = Math.max(cost, skill.isMastered(caster)
                        ? MisariaConfig.VALUES.education.leylineEnemyCostIncreaseMastered.get()
                        : MisariaConfig.VALUES.education.leylineEnemyCostIncrease.get());
            }
        }
        // A zero sum adds no modifier, so the target keeps none.
        if (regen != 0.0) {
            addMultiplier(target, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, LEYLINE_REGEN, regen);
        }
        // Cost uses a flat ADD_VALUE on the cost multiplier, while regeneration and chant speed
        // use total multipliers.
        if (cost != 0.0) addValue(target, TensuraAttributes.MAGIC_COST_MULTIPLIER, LEYLINE_COST, cost);
        if (chant != 0.0) addMultiplier(target, TensuraAttributes.CHANT_SPEED, LEYLINE_CHANT, chant);
    }

    /**
     * Arms a one-shot ward for a configured number of ticks (not seconds), starts the cooldown,
     * shows the ward effect and adds a mastery point.
     */
    private static void activateCounterspell(ManasSkillInstance skill, LivingEntity entity) {
        if (skill.onCoolDown(COUNTERSPELL_MODE)) return;
        // The ward ends at this game time. Both onTakenDamage and tryReflectCounterspell still
        // accept a hit landing exactly at it.
        skill.getOrCreateTag().putLong(COUNTERSPELL_UNTIL, entity.level().getGameTime()
                + MisariaConfig.VALUES.education.counterspellWardTicks.get());
        skill.setCoolDown(skill.isMastered(entity) ? MisariaConfig.VALUES.education.counterspellCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.education.counterspellCooldownSeconds.get(), COUNTERSPELL_MODE);
        ReflectionVfx.activate(entity, skill, ReflectionVfx.Profile.COUNTERSPELL);
        skill.addMasteryPoint(entity);
        skill.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.35F);
    }

    /**
     * Resets the overcharge state on the casting magic's tag when a qualifying cast begins.
     */
    public static void beginMagicCast(ManasSkillInstance skill, LivingEntity entity, int mode) {
        if (!(skill.getSkill() instanceof Magic magic) || !OverchargeCastState.isEducationCast(skill, entity)) return;
        int castingTime = Math.max(1, magic.getCastingTime(skill, entity));
        CompoundTag tag = skill.getOrCreateTag();
        tag.putDouble(OVERCHARGE_MULTIPLIER, 1.0);
        // The first step is due one interval after the cast time ends, e.g. a casting time of 40
        // with an interval of 20 makes it due at held tick 60.
        tag.putInt(OVERCHARGE_NEXT_PULSE, castingTime + MisariaConfig.VALUES.educationOverchargeIntervalTicks.get());
        tag.putBoolean(OVERCHARGE_STALLED, false);
        skill.markDirty();
    }

    /**
     * Called while a magic is held. Past its casting time, it raises the cast's multiplier in
     * timed steps that cost extra magicules, and it shows the current value in the action bar.
     */
    public static void onMagicHeld(ManasSkillInstance skill, LivingEntity entity, int heldTicks, int mode) {
        if (!(skill.getSkill() instanceof Magic magic)
                || !OverchargeCastState.isEducationCast(skill, entity)) return;
        ManasSkillInstance educationGod = (ManasSkillInstance) SkillAPI.getSkillsFrom(entity)
                .getSkill(MisariaSkills.EDUCATION_GOD.get()).orElse(null);
        if (educationGod == null) return;
        int castingTime = Math.max(1, magic.getCastingTime(skill, entity));
        CompoundTag tag = skill.getOrCreateTag();
        // Nothing happens until the hold passes the casting time, and nothing happens on the
        // client. Holds before that point also show no status.
        if (heldTicks <= castingTime || entity.level().isClientSide) return;
        // Floors the stored multiplier at 1, so a missing tag value (0.0) counts as 1.
        double multiplier = Math.max(1.0, tag.getDouble(OVERCHARGE_MULTIPLIER));
        int nextPulse = tag.getInt(OVERCHARGE_NEXT_PULSE);
        if (heldTicks >= nextPulse) {
            double cap = MisariaConfig.VALUES.educationOverchargeCap.get();
            // At the cap, the multiplier stays the same and the check is only rescheduled.
            if (multiplier >= cap) {
                tag.putInt(OVERCHARGE_NEXT_PULSE,
                        heldTicks + pulseInterval(multiplier, educationGod.isMastered(entity)));
                skill.markDirty();
            } else {
                // Doubles below 16, then grows by 1.35, never past the cap, e.g. 1 → 2 → 4 → 8 →
                // 16 → 21.6 → 29.16.
                double next = Math.min(cap,
                        multiplier * (multiplier < 16.0 ? 2.0 : 1.35));
                // Only the gained part is charged, e.g. a magic costing 100 going from 4 to 8 with
                // a fraction of 0.5 asks 100 × 4 × 0.5 = 200.
                double extraRequested = magic.getMagiculeCost(entity, skill, mode)
                        * (next - multiplier)
                        * MisariaConfig.VALUES.education.overchargeExtraCostFraction.get();
                double extra = MisariaConfig.magiculeCost(extraRequested, educationGod.getSkillId());
                // Without enough magicules, the step stalls. The multiplier is kept and another
                // try is scheduled one interval later.
                if (TensuraEnergyAccess.getMagicule(entity) < extra) {
                    tag.putBoolean(OVERCHARGE_STALLED, true);
                    tag.putInt(OVERCHARGE_NEXT_PULSE,
                            heldTicks + pulseInterval(multiplier, educationGod.isMastered(entity)));
                    skill.markDirty();
                } else {
                    TensuraEnergyAccess.setMagicule(entity, TensuraEnergyAccess.getMagicule(entity) - extra);
                    tag.putDouble(OVERCHARGE_MULTIPLIER, next);
                    tag.putBoolean(OVERCHARGE_STALLED, false);
                    tag.putInt(OVERCHARGE_NEXT_PULSE,
                            heldTicks + pulseInterval(next, educationGod.isMastered(entity)));
                    skill.markDirty();
                    multiplier = next;
                    // After a successful step, OverchargeCastState updates the carriers of this
                    // cast to the new multiplier.
                    OverchargeCastState.syncCurrentCarriers(skill, entity);

                    // Charge feedback: pitch rises with the multiplier, capped at 2.0.
                    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                            SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.35F,
                            (float) Math.min(2.0, 0.8 + Math.log(next + 1.0) * 0.18));

                    if (entity.level() instanceof ServerLevel level) {
                        // Particle count grows with the log of the multiplier and stops at 96,
                        // e.g. next 8 gives 12 + (int)(ln 9 × 12) = 38, and max(4, 38 / 3) = 12
                        // end rods. Speed is 0.02 + ln 9 × 0.02 ≈ 0.064, capped at 0.25.
                        int density = Math.min(96, 12 + (int) (Math.log(next + 1.0) * 12.0));
                        double speed = Math.min(0.25, 0.02 + Math.log(next + 1.0) * 0.02);
                        level.sendParticles(ParticleTypes.ENCHANT, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55,
                                entity.getZ(), density, 0.35, 0.45, 0.35, speed);
                        level.sendParticles(ParticleTypes.END_ROD, entity.getX(), entity.getY() + entity.getBbHeight() * 0.55,
                                entity.getZ(), Math.max(4, density / 3), 0.3, 0.35, 0.3, speed);
                    }
                }
            }
        }
        // The status is shown on every held tick past the casting time, not only on steps.
        renderOverchargeStatus(entity, multiplier, tag.getBoolean(OVERCHARGE_STALLED));
    }

    /**
     * The wait between steps grows with the multiplier: base + min(1200, ceil((m − 1)^exponent)).
     * For example, a base of 20, an exponent of 2 and m 8 give 20 + 49 = 69. Mastered gives
     * ceil(62.1) = 63, never below 1.
     */
    private static int pulseInterval(double multiplier, boolean mastered) {
        int base = MisariaConfig.VALUES.educationOverchargeIntervalTicks.get();
        double exponent = MisariaConfig.VALUES.educationOverchargeSlowdownExponent.get();
        int interval = base + Math.min(1200, (int) Math.ceil(Math.pow(Math.max(0.0, multiplier - 1.0), exponent)));
        return mastered ? Math.max(1, (int) Math.ceil(interval * 0.9)) : interval;
    }


    /**
     * Lets projectile code hand a new projectile and its casting instance to OverchargeCastState.
     */
    public static void captureProjectileCharge(TensuraProjectile projectile, ManasSkillInstance skill) {
        OverchargeCastState.capture(projectile, skill);
    }

    /**
     * Public wrapper over the same carrier update that onMagicHeld runs after each successful
     * step.
     */
    public static void syncChargeToOwnedProjectiles(ManasSkillInstance skill, LivingEntity entity) {
        OverchargeCastState.syncCurrentCarriers(skill, entity);
    }

    /**
     * Shows the multiplier with two decimals in the action bar (overlay true), floored at 1, and
     * uses the stalled message when the last step lacked magicules.
     */
    private static void renderOverchargeStatus(LivingEntity entity, double multiplier, boolean stalled) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(stalled
                            ? "message.misaria.overcharge.stalled" : "message.misaria.overcharge",
                            String.format(Locale.ROOT, "%.2f", Math.max(1.0, multiplier)))
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Adds a flat modifier, or replaces one with the same id. An entity without the attribute is
     * skipped silently.
     */
    private static void addValue(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * ADD_MULTIPLIED_TOTAL scales the final value by (1 + amount), e.g. 0.5 on a movement speed of
     * 0.1 gives 0.15. An entity without the attribute is skipped silently.
     */
    private static void addMultiplier(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.addOrReplacePermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Removes by id only, so calling it when the modifier is absent or the attribute is missing
     * does nothing.
     */
    private static void remove(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.removeModifier(id);
    }
}
