/*
 * Shared base for the mod's aspectual spells, mapping a small set of subclass hooks onto the
 * AspectualMagic API. Subclasses supply an EP requirement, a magicule cost and cast ticks, and may
 * override the mastered cast ticks, cooldown and circle placement. The base turns these into
 * learning gates, displayed cast times and cost. While casting it draws a magic circle whose state
 * is kept in the player's persistent data. Subclasses end their release handlers with finishCast,
 * which gates on held ticks and energy before granting mastery, applying the cooldown and playing
 * the sound.
 */
package com.misaria.feature.mushoku.magic;

import com.mojang.datafixers.util.Pair;
import com.misaria.shared.progression.EpQueries;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public abstract class MushokuAspectualMagic extends AspectualMagic {
    /**
     * Persistent-data key of the compound that holds one casting-circle record per skill and mode.
     */
    private static final String CASTING_CIRCLES = "MisariaCastingCircles";

    /**
     * Variant drawn by applyCastingVisual while the spell is being held.
     */
    private final MagicCircleVariant circle;

    protected MushokuAspectualMagic(AspectualType type, MagicCircleVariant circle, String nativeIconPath) {
        super(type);
        this.circle = circle;
    }

    /**
     * The icon comes from the registry path under the misaria namespace; an unregistered skill
     * resolves to "missing".
     */
    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        String path = id == null ? "missing" : id.getPath();
        return ResourceLocation.fromNamespaceAndPath("misaria", "textures/magic/" + path + ".png");
    }

    protected abstract long requiredEp();
    /**
     * A negative configured EP is clamped to 0.
     */
    public final long requiredMaximumEp() { return Math.max(0L, requiredEp()); }
    protected abstract double configuredCost(LivingEntity entity, ManasSkillInstance skill, int mode);
    protected abstract int configuredCastTicks();
    /**
     * Defaults to the normal cast ticks, so mastery speeds up casting only when a subclass
     * overrides this.
     */
    protected int configuredMasteredCastTicks() { return configuredCastTicks(); }
    protected int configuredCooldownSeconds(LivingEntity entity, ManasSkillInstance skill, int mode) {
        // Cooldown is 2 seconds once mastered and 3 before. finishCast sets no cooldown when an
        // override returns 0 or less.
        return skill.isMastered(entity) ? 2 : 3;
    }
    protected float castingCircleSize(ManasSkillInstance skill, LivingEntity entity, int mode) { return 0.75F; }
    protected boolean castingCircleAtFeet(ManasSkillInstance skill, LivingEntity entity, int mode) { return false; }
    protected boolean usesNativeCastingCircle() { return true; }

    public int getDefaultCastTime() { return configuredCastTicks(); }
    public int getMasteryCastTime() { return configuredMasteredCastTicks(); }
    public int getMaxMastery() { return MAGIC_CONFIG.AspectualMagic.masteryHigh; }
    @Override public String getModeId(ManasSkillInstance skill, int mode) {
        // A spell with at most one mode always reports the mode id "default".
        return getModes(skill) <= 1 ? "default" : super.getModeId(skill, mode);
    }
    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance skill, int mode) {
        return configuredCost(entity, skill, mode);
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance skill, LivingEntity entity) {
        if (!super.canLearnSkill(skill, entity)) return false;
        // After the parent checks, learning also needs the EP requirement. On failure the skill
        // gets the learning-fail cooldown, and players also hear a fail sound and see a red
        // action-bar message.
        if (EpQueries.meets(entity, requiredEp())) return true;
        skill.setCoolDowns(TensuraSkill.BASE_CONFIG.Learning.learningFailCooldown);
        if (entity instanceof Player player) {
            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            player.displayClientMessage(Component.translatable("misaria.magic.learning.too_weak")
                    .withStyle(ChatFormatting.RED), true);
        }
        return false;
    }

    @Override
    protected void applyCastingVisual(ManasSkillInstance skill, Player player, int usedTicks, int mode, int castTime) {
        super.applyCastingVisual(skill, player, usedTicks, mode, castTime);
        // No circle is drawn when the subclass opts out, or when the cast takes 1 tick or less.
        if (!usesNativeCastingCircle() || castTime <= 1) return;
        // Circle state is kept per skill and mode in the player's persistent data.
        CompoundTag roots = player.getPersistentData().getCompound(CASTING_CIRCLES);
        // Key per skill and mode with separators flattened, e.g. "misaria:detox" mode 1 becomes
        // "misaria_detox_1"; the class name is used when unregistered.
        String key = (getRegistryName() == null ? getClass().getName() : getRegistryName().toString())
                .replace(':', '_').replace('.', '_').replace('/', '_') + "_" + mode;
        // A missing record comes back as a fresh empty compound. Storing it, and then storing the
        // roots back, keeps whatever castMagicCircle writes into data in the player's persistent
        // data.
        CompoundTag data = roots.getCompound(key);
        if (!roots.contains(key, Tag.TAG_COMPOUND)) roots.put(key, data);
        player.getPersistentData().put(CASTING_CIRCLES, roots);
        MagicCircle.castMagicCircle(castingCircleSize(skill, player, mode), 25, circle,
                castingCircleAtFeet(skill, player, mode), player, data, 0.75F, Vec3.ZERO, skill, mode,
                Pair.of(0.0D, getMagiculeCost(player, skill, mode)));
    }

    protected final boolean finishCast(ManasSkillInstance skill, LivingEntity entity, int usedTicks, int mode,
                                       SoundEvent sound) {
        // Cast time is checked before energy. Returning false skips mastery, cooldown, swing and
        // sound alike.
        if (usedTicks < getCastingTime(skill, entity)) return false;
        if (EnergyHelper.isOutOfEnergy(entity, skill, mode)) return false;
        skill.addMasteryPoint(entity);
        int cooldown = configuredCooldownSeconds(entity, skill, mode);
        if (cooldown > 0) skill.setCoolDown(cooldown, mode);
        entity.swing(InteractionHand.MAIN_HAND, true);
        // The null player argument means the sound is broadcast to everyone nearby, the caster
        // included.
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), sound,
                TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
        return true;
    }
}
