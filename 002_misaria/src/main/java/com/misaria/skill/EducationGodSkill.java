/*
 * Implements an ultimate skill with four pressable modes: a refresh that clears every learned
 * skill's cooldowns, a magic armor that drains magicules, a timed leyline field, and a one-shot
 * counterspell ward. It also applies passive dodge, regeneration and learning bonuses through
 * attribute modifiers keyed by fixed ids. Per-player state lives in the skill instance's NBT tag:
 * a boolean while the armor is on, absolute game-time deadlines for the leyline and the
 * counterspell, and a flag plus next-scan time for magic grants. Overcharge state is written into
 * the casting Magic instance's tag by beginMagicCast, which must run before onMagicHeld so the
 * multiplier and pulse schedule start seeded. Public static methods expose per-tick, per-cast and
 * per-projectile entry points.
 */
package com.misaria.skill;

import com.misaria.compat.TensuraEnergyAccess;
import com.misaria.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;
import com.misaria.util.SkillGrantService;
import com.misaria.util.MisariaAllyHelper;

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
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public final class EducationGodSkill extends Skill {
    /**
     * These ids are fixed because addValue and addMultiplier replace any modifier with the same
     * id. Each bonus can therefore be reapplied every tick without stacking, and it can be removed
     * by id alone.
     */
    private static final ResourceLocation MANA_FONT = ResourceLocation.fromNamespaceAndPath("misaria", "education_god_mana_font");
    private static final ResourceLocation LEARNING = ResourceLocation.fromNamespaceAndPath("misaria", "education_god_learning");
    private static final ResourceLocation MASTERY = ResourceLocation.fromNamespaceAndPath("misaria", "education_god_mastery");
    private static final ResourceLocation DODGE_MELEE = ResourceLocation.fromNamespaceAndPath("misaria", "education_god_dodge_melee");
    private static final ResourceLocation DODGE_PROJECTILE = ResourceLocation.fromNamespaceAndPath("misaria", "education_god_dodge_projectile");

    /**
     * Mode indices follow the 0..3 range that getModes and nextMode use. REFRESH_MODE is also the
     * fallback in getModeId and onPressed for any other value.
     */
    private static final int REFRESH_MODE = 0;
    private static final int MAGIC_ARMOR_MODE = 1;
    private static final int LEYLINE_MODE = 2;
    private static final int COUNTERSPELL_MODE = 3;

    /**
     * Keys in this skill's own tag. The armor key is present and true only while the armor is on.
     * The other two hold absolute game-time ticks that mark when the leyline and the counterspell
     * expire.
     */
    private static final String MAGIC_ARMOR_ACTIVE = "education_magic_armor_active";
    private static final String LEYLINE_UNTIL = "education_leyline_until";
    private static final String COUNTERSPELL_UNTIL = "education_counterspell_until";

    private static final ResourceLocation OVERCHARGE_REGEN =
            ResourceLocation.fromNamespaceAndPath("misaria", "education_overcharge_regen");
    private static final ResourceLocation ARMOR_POINTS =
            ResourceLocation.fromNamespaceAndPath("misaria", "education_magic_armor_points");
    private static final ResourceLocation ARMOR_SPEED =
            ResourceLocation.fromNamespaceAndPath("misaria", "education_magic_armor_speed");
    private static final ResourceLocation ARMOR_ATTACK_SPEED =
            ResourceLocation.fromNamespaceAndPath("misaria", "education_magic_armor_attack_speed");
    private static final ResourceLocation ARMOR_ATTACK_DAMAGE =
            ResourceLocation.fromNamespaceAndPath("misaria", "education_magic_armor_attack_damage");
    private static final ResourceLocation ARMOR_KNOCKBACK =
            ResourceLocation.fromNamespaceAndPath("misaria", "education_magic_armor_knockback");
    private static final ResourceLocation LEYLINE_REGEN =
            ResourceLocation.fromNamespaceAndPath("misaria", "leyline_regeneration");
    private static final ResourceLocation LEYLINE_COST =
            ResourceLocation.fromNamespaceAndPath("misaria", "leyline_magic_cost");
    private static final ResourceLocation LEYLINE_CHANT =
            ResourceLocation.fromNamespaceAndPath("misaria", "leyline_chant_speed");
    /**
     * Overcharge keys are written into the casting Magic instance's tag, not this skill's tag.
     * COUNTERSPELL_MULTIPLIER and the reflected flag go into a projectile's persistent data. The
     * package-private keys are shared with other classes in this package.
     */
    public static final String OVERCHARGE_MULTIPLIER = "education_god_overcharge_multiplier";
    public static final String COUNTERSPELL_MULTIPLIER = "education_god_counterspell_multiplier";
    private static final String COUNTERSPELL_REFLECTED = "education_god_counterspell_reflected";
    static final String OVERCHARGE_NEXT_PULSE = "education_god_overcharge_next_pulse";
    static final String OVERCHARGE_STALLED = "education_god_overcharge_stalled";
    /**
     * Drives the periodic magic-grant rescan in onTick. The flag marks that at least one scan has
     * run; the long is the game time at or after which the next scan is due.
     */
    private static final String MAGIC_GRANTS_REPAIRED = "education_god_magic_grants_repaired";
    private static final String MAGIC_REGISTRY_SCAN_AT = "education_god_magic_registry_scan_at";

    public EducationGodSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public int getMaxMastery() {
        return 100;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/ultimate/education_god.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // floorMod keeps the result inside 0..3 when reversing from mode 0: floorMod(0 - 1, 4) =
        // 3, where the % operator would give -1.
        return Math.floorMod(mode + (reverse ? -1 : 1), getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Any mode value not matched here, including REFRESH_MODE, maps to the absolute refresh
        // id.
        return mode == MAGIC_ARMOR_MODE ? "education_god.magic_armor_mk_zero"
                : mode == LEYLINE_MODE ? "education_god.leyline_dominion"
                : mode == COUNTERSPELL_MODE ? "education_god.perfect_counterspell"
                : "education_god.absolute_refresh";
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
        return super.shouldShowCoolDown(instance, entity, mode);
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // While the armor flag is set, mode 1 reports that it may ignore its cooldown, so the
        // press that turns the armor off is not blocked by a cooldown.
        return mode == MAGIC_ARMOR_MODE && instance.getOrCreateTag().getBoolean(MAGIC_ARMOR_ACTIVE)
                || super.canIgnoreCoolDown(instance, entity, mode);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // The grant runs right away on learning. Afterwards the repaired flag and a next-scan time
        // 1200 ticks ahead are stored, so onTick does not repeat the full registry walk on the
        // very next tick.
        QuagmireLaplaceFactorHelper.initialize(entity);
        addValue(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MANA_FONT,
                MisariaConfig.VALUES.education.manaFontBonus.get());
        applyDodge(instance, entity);
        int granted = grantAndMasterMagic(entity);
        if (granted > 0 && entity instanceof Player player) {
            player.sendSystemMessage(Component.literal(
                    "Education God granted and mastered " + granted + " magic skill(s).")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        instance.getOrCreateTag().putBoolean(MAGIC_GRANTS_REPAIRED, true);
        instance.getOrCreateTag().putLong(MAGIC_REGISTRY_SCAN_AT, entity.level().getGameTime() + 1200L);
        instance.markDirty();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Dodge is reapplied every tick, so a change in mastery or in the configured chances takes
        // effect without relearning the skill.
        QuagmireLaplaceFactorHelper.maintain(entity);
        applyDodge(instance, entity);
        // Mirrors onToggleOn and onToggleOff on every tick, so the overcharge regeneration
        // modifier always matches isToggled().
        if (instance.isToggled())
            addValue(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, OVERCHARGE_REGEN,
                    MisariaConfig.VALUES.education.overchargeRegenerationBonus.get());
        else
            remove(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, OVERCHARGE_REGEN);

        long now = entity.level().getGameTime();
        // Server-only rescan. It runs when the repaired flag is missing, or once game time reaches
        // the stored scan time. The next scan is then pushed 1200 ticks ahead, so a scan at tick
        // 5000 schedules the next one for 6200. Magic skills that enter the registry later still
        // get granted this way.
        if (!entity.level().isClientSide && (!instance.getOrCreateTag().getBoolean(MAGIC_GRANTS_REPAIRED)
                || now >= instance.getOrCreateTag().getLong(MAGIC_REGISTRY_SCAN_AT))) {
            int granted = grantAndMasterMagic(entity);
            if (granted > 0 && entity instanceof Player player) {
                player.sendSystemMessage(Component.literal(
                        "Education God granted and mastered " + granted + " magic skill(s).")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            instance.getOrCreateTag().putBoolean(MAGIC_GRANTS_REPAIRED, true);
            instance.getOrCreateTag().putLong(MAGIC_REGISTRY_SCAN_AT, now + 1200L);
            instance.markDirty();
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Turning the toggle on adds the learning and mastery gain multipliers and the
        // regeneration bonus. onToggleOff removes the same ids.
        setGenius(entity, true);
        addValue(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, OVERCHARGE_REGEN,
                MisariaConfig.VALUES.education.overchargeRegenerationBonus.get());
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        setGenius(entity, false);
        remove(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, OVERCHARGE_REGEN);
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        applyDodge(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Strips every modifier id this skill puts on its owner and clears the owner's overcharge
        // state. Leyline modifiers on other entities are not touched here; refreshLeylineModifiers
        // rebuilds them every 20 ticks from players who still hold the skill.
        remove(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, MANA_FONT);
        remove(entity, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, OVERCHARGE_REGEN);
        remove(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE);
        remove(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE);
        removeMagicArmor(entity);
        setGenius(entity, false);
        OverchargeCastState.clearOwnerState(entity);
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Runs only on the server. Any mode other than 1, 2 or 3 falls through to the refresh.
        if (entity.level().isClientSide) return;
        if (mode == MAGIC_ARMOR_MODE) toggleMagicArmor(instance, entity);
        else if (mode == LEYLINE_MODE) activateLeyline(instance, entity);
        else if (mode == COUNTERSPELL_MODE) activateCounterspell(instance, entity);
        else activateRefresh(instance, entity);
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                 Changeable<Float> damage) {
        // Physical hits are scaled by one minus the configured mitigation. For example, a
        // mitigation of 0.4 turns 10 damage into 6.
        if (instance.getOrCreateTag().getBoolean(MAGIC_ARMOR_ACTIVE)
                && TensuraDamageHelper.isPhysicalAttack(source)) {
            damage.set(damage.get() * (float) (1.0
                    - MisariaConfig.VALUES.education.armorPhysicalMitigation.get()));
        }
        // The counterspell deadline is inclusive (>=). Self-inflicted magic, and magic from a
        // caster protected against this entity, leave the ward unspent.
        if (instance.getOrCreateTag().getLong(COUNTERSPELL_UNTIL) >= entity.level().getGameTime()
                && TensuraDamageHelper.isTensuraMagic(source)
                && source.getEntity() instanceof LivingEntity caster
                && caster != entity && !MisariaAllyHelper.isProtected(entity, caster)) {
            // The damage is zeroed and the ward is removed, so one activation blocks exactly one
            // qualifying magic hit. A TensuraProjectile that carried the hit is discarded.
            damage.set(0.0F);
            instance.getOrCreateTag().remove(COUNTERSPELL_UNTIL);
            if (source.getDirectEntity() instanceof TensuraProjectile projectile) projectile.discard();
            instance.markDirty();
            com.misaria.magic.ReflectionVfx.reflect(entity, instance,
                    com.misaria.magic.ReflectionVfx.Profile.COUNTERSPELL);
        }
        // Always returns true, whether or not armor or counterspell changed the damage.
        return true;
    }

    /**
     * Returns true only when it turns the projectile back at its caster. The projectile must be on
     * the server, must be a TensuraProjectile whose skill is Magic, and must not already carry the
     * reflected flag, so one projectile is reflected at most once.
     */
    public static boolean tryReflectCounterspell(Projectile projectile, LivingEntity target) {
        if (target.level().isClientSide || !(projectile instanceof TensuraProjectile magicProjectile)
                || !(magicProjectile.getSkill() != null
                && magicProjectile.getSkill().getSkill() instanceof Magic)
                || projectile.getPersistentData().getBoolean(COUNTERSPELL_REFLECTED)) return false;
        ManasSkillInstance ward = SkillAPI.getSkillsFrom(target)
                .getSkill(MisariaSkills.EDUCATION_GOD.get()).orElse(null);
        // The target needs this skill with a ward still inside its deadline (inclusive, as in
        // onTakenDamage). The projectile's owner must be a living entity other than the target,
        // and not one protected relative to it.
        if (ward == null || ward.getOrCreateTag().getLong(COUNTERSPELL_UNTIL)
                < target.level().getGameTime()
                || !(projectile.getOwner() instanceof LivingEntity caster)
                || caster == target || MisariaAllyHelper.isProtected(target, caster)) return false;
        // The ward is consumed before the projectile is redirected, so a single activation
        // reflects a single projectile.
        ward.getOrCreateTag().remove(COUNTERSPELL_UNTIL);
        ward.markDirty();
        // The return multiplier depends on mastery. It scales the reflected projectile's speed and
        // is also stored on the projectile.
        double multiplier = ward.isMastered(target)
                ? MisariaConfig.VALUES.education.counterspellReturnMultiplierMastered.get()
                : MisariaConfig.VALUES.education.counterspellReturnMultiplier.get();
        // Aims from the target's eyes toward the caster's eyes. If the two are almost the same
        // point, the length is too small to normalize meaningfully, so the reversed look direction
        // is used instead.
        Vec3 direction = caster.getEyePosition().subtract(target.getEyePosition());
        if (direction.lengthSqr() < 1.0E-6) direction = target.getLookAngle().scale(-1.0);
        direction = direction.normalize();
        // Speed has a floor of 0.5 blocks per tick before the multiplier is applied, so slow
        // projectiles still come back. For example, speed 0.2 with multiplier 2 gives max(0.5,
        // 0.2) × 2 = 1.0.
        double velocity = Math.max(0.5, projectile.getDeltaMovement().length()) * multiplier;
        // Ownership moves to the target. The projectile restarts 1.25 blocks from the target's
        // eyes toward the caster, and hurtMarked makes the server push the new velocity to
        // clients.
        projectile.setOwner(target);
        projectile.setPos(target.getEyePosition().add(direction.scale(1.25)));
        projectile.setDeltaMovement(direction.scale(velocity));
        projectile.hurtMarked = true;
        // The flag blocks any further reflection. The multiplier is stored in the projectile's
        // persistent data, where other code can read it.
        projectile.getPersistentData().putBoolean(COUNTERSPELL_REFLECTED, true);
        projectile.getPersistentData().putDouble(COUNTERSPELL_MULTIPLIER, multiplier);
        com.misaria.magic.ReflectionVfx.reflect(target, ward,
                com.misaria.magic.ReflectionVfx.Profile.COUNTERSPELL);
        target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.65F);
        return true;
    }

    private static void activateRefresh(ManasSkillInstance instance, LivingEntity entity) {
        // The refresh has its own cooldown on mode 0. The attempt key stores the game tick of the
        // last try, so a second press in the same tick does nothing even if the first one was
        // refused.
        if (entity.level().isClientSide || instance.onCoolDown(REFRESH_MODE)) return;
        long now = entity.level().getGameTime();
        if (instance.getOrCreateTag().getLong("misaria_absolute_refresh_attempt") == now) return;
        instance.getOrCreateTag().putLong("misaria_absolute_refresh_attempt", now);
        // The cost is a configured fraction of maximum magicules, passed through
        // MisariaConfig.magiculeCost with this skill's id. With 10000 maximum and a fraction of
        // 0.25, the base cost is 2500 before that adjustment.
        double fraction = MisariaConfig.VALUES.absoluteRefreshMagiculeFraction.get();
        double cost = MisariaConfig.magiculeCost(EnergyHelper.getMaxMagicule(entity) * fraction,
                instance.getSkillId());
        if (!(entity instanceof StorageHolder holder)) return;
        // On shortfall, the message shows the fraction as a percentage (0.25 prints "25.0%"), and
        // nothing is spent and no cooldowns change.
        if (TensuraEnergyAccess.getMagicule(entity) < cost) {
            entity.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
                    "Absolute Refresh requires %.1f%% of your maximum Magicules.", fraction * 100.0))
                    .withStyle(ChatFormatting.RED));
            return;
        }
        TensuraEnergyAccess.setMagicule(entity, TensuraEnergyAccess.getMagicule(entity) - cost);
        // The skill storage is read through the StorageHolder cast checked above. Entities that
        // are not StorageHolders returned before any magicules were spent.
        Skills skills = (Skills) holder.manasCore$getStorage(SkillStorage.getKey());
        for (ManasSkillInstance learned : skills.getLearnedSkills()) {
            // Math.max(1, …) makes sure mode 0 is still cleared for skills that report zero modes.
            // Mode 0 of this instance is skipped, so the refresh never resets its own cooldown.
            int modes = Math.max(1, learned.getSkill().getModes(learned));
            for (int mode = 0; mode < modes; mode++)
                if (learned != instance || mode != 0) learned.setCoolDown(0, mode);
            learned.markDirty();
        }
        skills.markDirty();
        // The effect amplifier is the configured level minus one, clamped at 0, so level 1 gives
        // amplifier 0. The duration converts seconds to ticks at 20 per second.
        int fragilityLevel = MisariaConfig.VALUES.education.refreshFragilityLevel.get();
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),
                20 * MisariaConfig.VALUES.education.refreshFragilitySeconds.get(),
                Math.max(0, fragilityLevel - 1), true, true));
        instance.setCoolDown(MisariaConfig.VALUES.absoluteRefreshCooldownSeconds.get(), REFRESH_MODE);
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8F, 1.35F);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> damage) {
        // The magic check is taken from the original source before any change. The leyline bonus
        // below depends only on it, not on the overcharge branch.
        boolean magicDamage = TensuraDamageHelper.isTensuraMagic(source);

        // Overcharge scales non-projectile Magic damage, capped by the configured maximum.
        if (source instanceof TensuraDamageSource tensuraSource) {
            ManasSkillInstance abilityInstance = tensuraSource.tensura$getAbilityInstance();
            // Overcharge applies only to damage whose ability instance is a Magic skill and that
            // was not delivered by a TensuraProjectile. The multiplier from OverchargeCastState is
            // clamped to the configured cap and used only when above 1.
            if (abilityInstance != null && abilityInstance.getSkill() instanceof Magic
                    && !(source.getDirectEntity() instanceof TensuraProjectile)) {
                double cap = MisariaConfig.VALUES.educationOverchargeCap.get();
                double multiplier = Math.min(cap, OverchargeCastState.damageMultiplier(source, 1));
                if (multiplier > 1.0) damage.set((float) multiplier * damage.get());
            }
        }

        // The leyline deadline is exclusive here (>). The bonus multiplies on top of overcharge: 8
        // damage with overcharge x4 and a 0.25 bonus becomes 32, then 40.
        if (instance.getOrCreateTag().getLong(LEYLINE_UNTIL) > user.level().getGameTime()
                && magicDamage) {
            double bonus = instance.isMastered(user)
                    ? MisariaConfig.VALUES.education.leylineCasterDamageBonusMastered.get()
                    : MisariaConfig.VALUES.education.leylineCasterDamageBonus.get();
            damage.set(damage.get() * (float) (1.0 + bonus));
        }
        return true;
    }

    /**
     * For a player holding this skill, each tick reapplies the armor modifiers while the armor
     * flag is set and draws leyline particles while the field is live. The armor drain only
     * happens when tickCount is a multiple of 20, so once per second.
     */
    public static void onPlayerTick(ServerPlayer player) {
        SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.EDUCATION_GOD.get())
                .ifPresent(instance -> {
                    CompoundTag tag = instance.getOrCreateTag();
                    if (tag.getBoolean(MAGIC_ARMOR_ACTIVE)) {
                        applyMagicArmor(player);
                        if (player.tickCount % 20 == 0) {
                            // Drain is a mastery-dependent fraction of maximum magicules, adjusted
                            // by magiculeCost. With 10000 maximum and a fraction of 0.02, the base
                            // drain is 200 per second.
                            double drainFraction = instance.isMastered(player)
                                    ? MisariaConfig.VALUES.education.armorDrainFractionMastered.get()
                                    : MisariaConfig.VALUES.education.armorDrainFractionPerSecond.get();
                            double drain = MisariaConfig.magiculeCost(
                                    EnergyHelper.getMaxMagicule(player) * drainFraction,
                                    instance.getSkillId());
                            // The stored value is clamped at 0, but the auto-disable test uses the
                            // unclamped remainder. With an auto-disable fraction of 0.1 and 10000
                            // maximum, the armor turns off, with its cooldown, once the remainder
                            // is at or below 1000.
                            double remaining = TensuraEnergyAccess.getMagicule(player) - drain;
                            TensuraEnergyAccess.setMagicule(player, Math.max(0.0, remaining));
                            if (remaining <= EnergyHelper.getMaxMagicule(player)
                                    * MisariaConfig.VALUES.education.armorAutoDisableFraction.get())
                                disableMagicArmor(instance, player, true);
                        }
                    }
                    // The caster only gets particles here. The leyline's stat effects reach
                    // entities through refreshLeylineModifiers.
                    if (tag.getLong(LEYLINE_UNTIL) > player.level().getGameTime())
                        maintainLeyline(instance, player);
                });
    }

    public static void refreshLeylineModifiers(LivingEntity target) {
        // Works on the server once every 20 ticks. It first strips the previous leyline modifiers
        // and then rebuilds them, so an entity that leaves every field loses them within 20 ticks.
        // Between passes the last modifiers stay in place.
        if (target.level().isClientSide || target.tickCount % 20 != 0) return;
        remove(target, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, LEYLINE_REGEN);
        remove(target, TensuraAttributes.MAGIC_COST_MULTIPLIER, LEYLINE_COST);
        remove(target, TensuraAttributes.CHANT_SPEED, LEYLINE_CHANT);
        MinecraftServer server = target.level().getServer();
        if (server == null) return;
        double regen = 0.0, cost = 0.0, chant = 0.0;
        // Considers every online player in the same level whose field deadline is still ahead,
        // with a mastery-dependent radius adjusted by MisariaConfig.range, and whose squared
        // distance to this entity is within that radius.
        for (ServerPlayer caster : server.getPlayerList().getPlayers()) {
            if (caster.level() != target.level()) continue;
            ManasSkillInstance field = SkillAPI.getSkillsFrom(caster)
                    .getSkill(MisariaSkills.EDUCATION_GOD.get()).orElse(null);
            if (field == null || field.getOrCreateTag().getLong(LEYLINE_UNTIL)
                    <= target.level().getGameTime()) continue;
            double range = MisariaConfig.range(field.isMastered(caster)
                    ? MisariaConfig.VALUES.education.leylineRadiusMastered.get()
                    : MisariaConfig.VALUES.education.leylineRadius.get(), field.getSkillId());
            if (caster.distanceToSqr(target) > range * range) continue;
            boolean ally = MisariaAllyHelper.isProtected(caster, target);
            // Fields do not add together: the strongest value is taken. The ally branch raises
            // regen toward the largest bonus and lowers cost toward the largest reduction. The
            // enemy branch pushes regen down and cost up.
            if (ally) {
                regen = Math.max(regen, field.isMastered(caster)
                        ? MisariaConfig.VALUES.education.leylineAllyRegenerationBonusMastered.get()
                        : MisariaConfig.VALUES.education.leylineAllyRegenerationBonus.get());
                double reduction = field.isMastered(caster)
                        ? MisariaConfig.VALUES.education.leylineAllyCostReductionMastered.get()
                        : MisariaConfig.VALUES.education.leylineAllyCostReduction.get();
                cost = Math.min(cost, -reduction);
                double chantReduction = field.isMastered(caster)
                        ? MisariaConfig.VALUES.education.leylineAllyChantReductionMastered.get()
                        : MisariaConfig.VALUES.education.leylineAllyChantReduction.get();
                // Turns a chant-time reduction r into a speed bonus r / (1 - r). With r = 0.2 the
                // bonus is 0.25, so speed becomes ×1.25 and time becomes ×0.8. The 0.01 floor on
                // the divisor avoids division by zero at r = 1, where the bonus becomes 100.
                chant = Math.max(chant, chantReduction / Math.max(0.01, 1.0 - chantReduction));
            } else {
                regen = Math.min(regen, -(field.isMastered(caster)
                        ? MisariaConfig.VALUES.education.leylineEnemyRegenerationReductionMastered.get()
                        : MisariaConfig.VALUES.education.leylineEnemyRegenerationReduction.get()));
                cost = Math.max(cost, field.isMastered(caster)
                        ? MisariaConfig.VALUES.education.leylineEnemyCostIncreaseMastered.get()
                        : MisariaConfig.VALUES.education.leylineEnemyCostIncrease.get());
            }
        }
        // Each modifier is added only when its value is non-zero. Regeneration and chant speed are
        // multiplied on the total, while the magic cost value is added flat.
        if (regen != 0.0) addMultiplier(target, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER,
                LEYLINE_REGEN, regen);
        if (cost != 0.0) addValue(target, TensuraAttributes.MAGIC_COST_MULTIPLIER, LEYLINE_COST, cost);
        if (chant != 0.0) addMultiplier(target, TensuraAttributes.CHANT_SPEED, LEYLINE_CHANT, chant);
    }

    private static void toggleMagicArmor(ManasSkillInstance instance, LivingEntity entity) {
        // Turning the armor off is always allowed and starts its cooldown. Turning it on is
        // refused while mode 1 is on cooldown. The active flag is what onPlayerTick and
        // onTakenDamage read.
        if (instance.getOrCreateTag().getBoolean(MAGIC_ARMOR_ACTIVE)) {
            disableMagicArmor(instance, entity, true);
            return;
        }
        if (instance.onCoolDown(MAGIC_ARMOR_MODE)) return;
        instance.getOrCreateTag().putBoolean(MAGIC_ARMOR_ACTIVE, true);
        applyMagicArmor(entity);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.0F, 1.15F);
        instance.markDirty();
    }

    /**
     * The cooldown argument decides whether the mastery-dependent armor cooldown starts. Every
     * call in this class passes true.
     */
    private static void disableMagicArmor(ManasSkillInstance instance, LivingEntity entity, boolean cooldown) {
        instance.getOrCreateTag().remove(MAGIC_ARMOR_ACTIVE);
        removeMagicArmor(entity);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 0.8F, 0.72F);
        if (cooldown) instance.setCoolDown(instance.isMastered(entity)
                ? MisariaConfig.VALUES.education.armorCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.education.armorCooldownSeconds.get(), MAGIC_ARMOR_MODE);
        instance.markDirty();
    }

    /**
     * Reads the configured values on every call. Because onPlayerTick calls this each tick, config
     * changes take effect while the armor is already on.
     */
    private static void applyMagicArmor(LivingEntity entity) {
        addValue(entity, Attributes.ARMOR, ARMOR_POINTS, MisariaConfig.VALUES.education.armorPoints.get());
        addMultiplier(entity, Attributes.MOVEMENT_SPEED, ARMOR_SPEED,
                MisariaConfig.VALUES.education.armorMovementBonus.get());
        addMultiplier(entity, Attributes.ATTACK_SPEED, ARMOR_ATTACK_SPEED,
                MisariaConfig.VALUES.education.armorAttackSpeedBonus.get());
        addMultiplier(entity, Attributes.ATTACK_DAMAGE, ARMOR_ATTACK_DAMAGE,
                MisariaConfig.VALUES.education.armorMeleeDamageBonus.get());
        addValue(entity, Attributes.KNOCKBACK_RESISTANCE, ARMOR_KNOCKBACK,
                MisariaConfig.VALUES.education.armorKnockbackResistance.get());
    }

    /**
     * Removes the same five ids that applyMagicArmor adds.
     */
    private static void removeMagicArmor(LivingEntity entity) {
        remove(entity, Attributes.ARMOR, ARMOR_POINTS);
        remove(entity, Attributes.MOVEMENT_SPEED, ARMOR_SPEED);
        remove(entity, Attributes.ATTACK_SPEED, ARMOR_ATTACK_SPEED);
        remove(entity, Attributes.ATTACK_DAMAGE, ARMOR_ATTACK_DAMAGE);
        remove(entity, Attributes.KNOCKBACK_RESISTANCE, ARMOR_KNOCKBACK);
    }

    private static void activateLeyline(ManasSkillInstance instance, LivingEntity entity) {
        // The deadline is the current game time plus the configured seconds × 20. For example, 30
        // seconds started at tick 1000 runs until tick 1600. Mastery is checked once, at
        // activation, for both the duration and the cooldown.
        if (instance.onCoolDown(LEYLINE_MODE)) return;
        instance.getOrCreateTag().putLong(LEYLINE_UNTIL, entity.level().getGameTime()
                + (instance.isMastered(entity)
                ? MisariaConfig.VALUES.education.leylineDurationMasteredSeconds.get()
                : MisariaConfig.VALUES.education.leylineDurationSeconds.get()) * 20L);
        instance.setCoolDown(instance.isMastered(entity)
                ? MisariaConfig.VALUES.education.leylineCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.education.leylineCooldownSeconds.get(), LEYLINE_MODE);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.25F, 0.72F);
    }

    private static void maintainLeyline(ManasSkillInstance instance, LivingEntity caster) {
        // The radius matches the one refreshLeylineModifiers uses. Particles are sent every fourth
        // tick and spread half that radius horizontally around the caster's feet.
        double radius = MisariaConfig.range(instance.isMastered(caster)
                ? MisariaConfig.VALUES.education.leylineRadiusMastered.get()
                : MisariaConfig.VALUES.education.leylineRadius.get(), instance.getSkillId());
        if (caster.level() instanceof ServerLevel level && caster.tickCount % 4 == 0)
            level.sendParticles(ParticleTypes.ENCHANT, caster.getX(), caster.getY() + 0.1,
                    caster.getZ(), 12, radius * 0.5, 0.05, radius * 0.5, 0.0);
    }

    private static void activateCounterspell(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(COUNTERSPELL_MODE)) return;
        // The ward length is configured directly in ticks, unlike the leyline duration, which is
        // in seconds. The ward expires even if nothing ever hits it.
        instance.getOrCreateTag().putLong(COUNTERSPELL_UNTIL, entity.level().getGameTime()
                + MisariaConfig.VALUES.education.counterspellWardTicks.get());
        instance.setCoolDown(instance.isMastered(entity)
                ? MisariaConfig.VALUES.education.counterspellCooldownMasteredSeconds.get()
                : MisariaConfig.VALUES.education.counterspellCooldownSeconds.get(), COUNTERSPELL_MODE);
        com.misaria.magic.ReflectionVfx.activate(entity, instance,
                com.misaria.magic.ReflectionVfx.Profile.COUNTERSPELL);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.35F);
    }

    public static void beginMagicCast(ManasSkillInstance casting, LivingEntity entity, int mode) {
        // Runs only for Magic casts that OverchargeCastState accepts as Education God casts.
        if (!(casting.getSkill() instanceof Magic magic)
                || !OverchargeCastState.isEducationCast(casting, entity)) return;
        // Seeds the multiplier at 1.0 and schedules the first pulse at the casting time plus the
        // base interval, counted in held ticks. A casting time of 40 with an interval of 20 puts
        // the first pulse at held tick 60. The casting time has a floor of 1.
        int castingTime = Math.max(1, magic.getCastingTime(casting, entity));
        CompoundTag data = casting.getOrCreateTag();
        data.putDouble(OVERCHARGE_MULTIPLIER, 1.0);
        data.putInt(OVERCHARGE_NEXT_PULSE, castingTime
                + MisariaConfig.VALUES.educationOverchargeIntervalTicks.get());
        data.putBoolean(OVERCHARGE_STALLED, false);
        casting.markDirty();
    }

    public static void onMagicHeld(ManasSkillInstance casting, LivingEntity entity, int heldTicks,
                                   int mode) {
        if (!(casting.getSkill() instanceof Magic magic)
                || !OverchargeCastState.isEducationCast(casting, entity)) return;
        // Does nothing if the caster lacks this skill, or on the client, or until the spell has
        // been held longer than its casting time.
        ManasSkillInstance god = SkillAPI.getSkillsFrom(entity)
                .getSkill(MisariaSkills.EDUCATION_GOD.get()).orElse(null);
        if (god == null) return;
        int castingTime = Math.max(1, magic.getCastingTime(casting, entity));
        CompoundTag data = casting.getOrCreateTag();
        if (heldTicks <= castingTime || entity.level().isClientSide) return;
        double displayed = Math.max(1.0, data.getDouble(OVERCHARGE_MULTIPLIER));
        int nextPulse = data.getInt(OVERCHARGE_NEXT_PULSE);
        // A pulse at the cap only reschedules. Otherwise the multiplier doubles while below 16 and
        // grows ×1.35 from 16 upward, clamped to the cap, so it goes 1, 2, 4, 8, 16, 21.6.
        if (heldTicks >= nextPulse) {
            double previous = displayed;
            double cap = MisariaConfig.VALUES.educationOverchargeCap.get();
            if (previous >= cap) {
                data.putInt(OVERCHARGE_NEXT_PULSE, heldTicks
                        + pulseInterval(previous, god.isMastered(entity)));
                casting.markDirty();
            } else {
                double increased = Math.min(cap, previous * (previous < 16.0 ? 2.0 : 1.35));
                // The extra cost is only for the gain in multiplier, scaled by the spell's own
                // magicule cost and a configured fraction. For example, going from 4 to 8 with
                // base cost 100 and fraction 0.5 gives 200 before magiculeCost.
                double extraCost = MisariaConfig.magiculeCost(
                        magic.getMagiculeCost(entity, casting, mode) * (increased - previous)
                                * MisariaConfig.VALUES.education.overchargeExtraCostFraction.get(),
                        god.getSkillId());
                // If the caster cannot pay, the multiplier stays where it was, the stalled flag
                // shows on the status line, and the next try is scheduled from the previous
                // multiplier's interval.
                if (TensuraEnergyAccess.getMagicule(entity) < extraCost) {
                    data.putBoolean(OVERCHARGE_STALLED, true);
                    data.putInt(OVERCHARGE_NEXT_PULSE, heldTicks
                            + pulseInterval(previous, god.isMastered(entity)));
                    casting.markDirty();
                } else {
                    TensuraEnergyAccess.setMagicule(entity,
                            TensuraEnergyAccess.getMagicule(entity) - extraCost);
                    data.putDouble(OVERCHARGE_MULTIPLIER, increased);
                    data.putBoolean(OVERCHARGE_STALLED, false);
                    data.putInt(OVERCHARGE_NEXT_PULSE, heldTicks
                            + pulseInterval(increased, god.isMastered(entity)));
                    casting.markDirty();
                    displayed = increased;
                    // After a paid step, the new multiplier is pushed to carriers already tracked
                    // for this cast by OverchargeCastState.
                    OverchargeCastState.syncCurrentCarriers(casting, entity);

                    // Pitch rises with the log of the multiplier, capped at 2.0. At x8 it is 0.8 +
                    // ln 9 × 0.18 ≈ 1.2.
                    entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                            SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                            0.35F,
                            (float) Math.min(2.0, 0.8 + Math.log(increased + 1.0) * 0.18));

                    if (entity.level() instanceof ServerLevel level) {
                        // Particle count is 12 + ln(x + 1) × 12, capped at 96, so x8 gives 38. The
                        // END_ROD burst uses a third of that with a minimum of 4, and spread speed
                        // is capped at 0.25.
                        int density = Math.min(96, 12 + (int) (Math.log(increased + 1.0) * 12.0));
                        double speed = Math.min(0.25, 0.02 + Math.log(increased + 1.0) * 0.02);

                        level.sendParticles(ParticleTypes.ENCHANT,
                                entity.getX(), entity.getY() + entity.getBbHeight() * 0.55,
                                entity.getZ(), density, 0.35, 0.45, 0.35, speed);

                        level.sendParticles(ParticleTypes.END_ROD,
                                entity.getX(), entity.getY() + entity.getBbHeight() * 0.55,
                                entity.getZ(), Math.max(4, density / 3),
                                0.30, 0.35, 0.30, speed);
                    }
                }
            }
        }
        // Reached on every server tick held past the casting time, so the action-bar status is
        // refreshed even on ticks without a pulse.
        renderOverchargeStatus(entity, displayed, data.getBoolean(OVERCHARGE_STALLED));
    }

    /**
     * The interval grows as base + min(1200, ceil((m - 1)^exponent)). With base 20, exponent 2 and
     * m = 8, that is 20 + 49 = 69 ticks. Mastery cuts this to 90%, rounded up with a minimum of 1,
     * which gives 63.
     */
    private static int pulseInterval(double multiplier, boolean mastered) {
        int base = MisariaConfig.VALUES.educationOverchargeIntervalTicks.get();
        double exponent = MisariaConfig.VALUES.educationOverchargeSlowdownExponent.get();
        int ticks = base + Math.min(1200,
                (int) Math.ceil(Math.pow(Math.max(0.0, multiplier - 1.0), exponent)));
        return mastered ? Math.max(1, (int) Math.ceil(ticks * 0.90)) : ticks;
    }

    /**
     * Both public entry points simply forward to OverchargeCastState.
     */
    public static void captureProjectileCharge(TensuraProjectile projectile, ManasSkillInstance casting) {
        OverchargeCastState.capture(projectile, casting);
    }

    public static void syncChargeToOwnedProjectiles(ManasSkillInstance casting, LivingEntity entity) {
        OverchargeCastState.syncCurrentCarriers(casting, entity);
    }

    /**
     * Shown only to players, on the action bar (the true argument), with two decimals and a floor
     * of 1. The stalled suffix is added when the last pulse could not be paid.
     */
    private static void renderOverchargeStatus(LivingEntity entity, double multiplier, boolean stalled) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.literal("Overcharge x"
                            + String.format(Locale.ROOT, "%.2f", Math.max(1.0, multiplier))
                            + (stalled ? " (insufficient Magicules)" : ""))
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Walks every registered ManasSkill and grants each Magic skill except VOID_STORAGE. It counts
     * only grants whose result reports a change, so a repeat scan that finds nothing new returns 0
     * and callers send no chat message. It returns 0 on the client and for non-StorageHolder
     * entities.
     */
    private static int grantAndMasterMagic(LivingEntity entity) {
        if (entity.level().isClientSide || !(entity instanceof StorageHolder holder)) return 0;
        Skills skills = (Skills) holder.manasCore$getStorage(SkillStorage.getKey());
        Registry<ManasSkill> registry = entity.registryAccess().registryOrThrow(SkillRegistry.KEY);
        int granted = 0;
        for (ManasSkill candidate : registry) {
            if (candidate instanceof Magic && !(candidate.equals(MisariaSkills.VOID_STORAGE.get())))
                if (SkillGrantService.grant(skills, entity, candidate, true, true).changed())
                    granted++;
        }
        return granted;
    }

    /**
     * The same configured bonus is added to both learning and mastery gain as a total multiplier.
     * A bonus of 0.5 makes each ×1.5.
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
     * The same mastery-dependent chance is added flat to melee and projectile dodge. Reapplying
     * replaces the previous value by id, so mastering the skill switches it in place.
     */
    private static void applyDodge(ManasSkillInstance skill, LivingEntity entity) {
        double chance = skill.isMastered(entity)
                ? MisariaConfig.VALUES.education.dodgeChanceMastered.get()
                : MisariaConfig.VALUES.education.dodgeChance.get();
        addValue(entity, TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, DODGE_MELEE, chance);
        addValue(entity, TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, DODGE_PROJECTILE, chance);
    }

    /**
     * Adds a flat ADD_VALUE modifier as a permanent modifier, which is saved with the entity. It
     * replaces any modifier with the same id, and entities without the attribute are skipped.
     */
    private static void addValue(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id,
                                 double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null)
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, value,
                    AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Adds an ADD_MULTIPLIED_TOTAL modifier, which multiplies the attribute's final value by (1 +
     * value). It replaces by id like addValue.
     */
    private static void addMultiplier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id,
                                      double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null)
            instance.addOrReplacePermanentModifier(new AttributeModifier(id, value,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Does nothing for entities without the attribute. This lets callers such as onForgetSkill
     * remove every id unconditionally, whether or not it was ever added.
     */
    private static void remove(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.removeModifier(id);
    }

}
