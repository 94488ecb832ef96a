/*
 * Drives a seven-mode water-style skill whose unlocked arts and mastery belong to WaterStyleData
 * per player and are copied into the skill instance's tag, so code without a server player can
 * still read them. Key, hold, release, toggle and damage hooks check the mode where relevant and,
 * for server players, forward to WaterStyleRuntime only when authoritative() agrees for this
 * instance. That gate matters when a player holds both this unique and the ultimate subclass,
 * since each instance ticks. Each tick reconciles cooldowns, the ownership of both tiers and the
 * mirrored masks before keeping the runtime ticking.
 */
package com.misaria.feature.water.skill;

import com.misaria.feature.water.data.WaterCarrierPolicy;
import com.misaria.feature.water.data.WaterStyleData;
import com.misaria.feature.water.runtime.WaterCooldowns;
import com.misaria.feature.water.runtime.WaterStyleRuntime;
import com.misaria.registry.MisariaSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Water style carrier skill. Unlocked arts and mastery live in WaterStyleData and
 * are mirrored into the instance tag; the ultimate subclass shares them.
 */
public class WaterSaintSkill extends Skill {
    /**
     * Mode indices double as key numbers; STILLWATER through HEAVENFALL map onto the first five
     * WaterStyleData.Art constants through artForMode, so the two orders must stay aligned.
     */
    protected static final int FLOW = 0, STILLWATER = 1, HORIZON = 2, RIPTIDE = 3, ENDLESS_CURRENT = 4, HEAVENFALL = 5, DEPRIVATION = 6;
    /**
     * Tag keys for the mirrored art and mastered bitmasks; syncArts writes both, and modeUnlocked
     * reads ARTS_MASK when the user is not a server player.
     */
    private static final String ARTS_MASK = "water_saint_arts_mask";
    private static final String MASTERED_MASK = "water_saint_mastered_mask";

    /**
     * The public constructor gives the unique tier; the protected one lets the ultimate subclass
     * pass its own skill type.
     */
    public WaterSaintSkill() { this(Skill.SkillType.UNIQUE); }
    protected WaterSaintSkill(Skill.SkillType type) { super(type); }
    @Override public int getMaxMastery() { return 100; }
    @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("misaria", "textures/skill/unique/tidebreaker.png"); }

    @Override public int getModes(ManasSkillInstance instance) { return 7; }
    /**
     * Steps one mode at a time in the chosen direction, wrapping with floorMod, skips
     * ENDLESS_CURRENT because the toggle drives it, and takes the first unlocked mode; seven tries
     * reach every index, the starting one last. Example: going forward from RIPTIDE (3) skips 4,
     * checks 5, then 6, then 0; if none qualifies the result is FLOW.
     */
    @Override public int nextMode(LivingEntity livingEntity, ManasSkillInstance instance, int mode, boolean reverse) {
        int direction = reverse ? -1 : 1;
        int candidate = mode;
        for (int tries = 0; tries < getModes(instance); tries++) {
            candidate = Math.floorMod(candidate + direction, getModes(instance));
            if (candidate == ENDLESS_CURRENT) continue;
            if (modeUnlocked(instance, livingEntity, candidate)) return candidate;
        }
        return FLOW;
    }
    @Override public String getModeId(ManasSkillInstance instance, int mode) { return switch (mode) { case STILLWATER -> "water_saint.stillwater_formation"; case HORIZON -> "water_saint.river_cutting_horizon"; case RIPTIDE -> "water_saint.riptide_severance"; case ENDLESS_CURRENT -> "water_saint.endless_current"; case HEAVENFALL -> "water_saint.heavenfall_basin"; case DEPRIVATION -> "water_god.deprivation_sword_kingdom"; default -> "water_saint.flow"; }; }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity livingEntity) { return true; }
    /**
     * Toggling is offered once the ENDLESS_CURRENT art is unlocked, and the toggle hooks route it
     * to WaterStyleRuntime.toggleCurrent.
     */
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) { return modeUnlocked(instance, livingEntity, ENDLESS_CURRENT); }
    @Override public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity livingEntity) { return -1; }
    @Override public boolean shouldTriggerReleaseOnHeldInterrupt(ManasSkillInstance instance, LivingEntity livingEntity, int keyNumber, int mode) { return true; }
    @Override public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity livingEntity, int keyNumber) {
        // A mastered ultimate hides the cooldown for key 0, and keys outside 0..6 never show one.
        if (keyNumber == FLOW && isUltimate(instance) && instance.isMastered(livingEntity)) return false;
        return keyNumber >= 0 && keyNumber < 7 && super.shouldShowCoolDown(instance, livingEntity, keyNumber);
    }

    @Override public void onLearnSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
        super.onLearnSkill(instance, livingEntity);
        if (livingEntity instanceof ServerPlayer player) { if (!isUltimate(instance)) WaterStyleData.onUniqueAcquired(player); syncArts(instance, player); }
    }

    @Override public void onTick(ManasSkillInstance instance, LivingEntity livingEntity) {
        if (livingEntity instanceof ServerPlayer player) fastTick(instance, player);
    }

    /**
     * Order matters: cooldown modes are reconciled first, ownership is reconciled against the
     * tiers the player has now, the tag is refreshed from the updated data, and only the
     * authoritative instance keeps the runtime ticking.
     */
    public void fastTick(ManasSkillInstance instance, ServerPlayer player) {
        ensureCooldownModes(instance);
        boolean unique = SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.WATER_SAINT.get()).isPresent();
        boolean ultimate = SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.WATER_GOD_REIDA_REIA.get()).isPresent();
        WaterStyleData.reconcileOwnership(player, unique, ultimate);
        syncArts(instance, player);
        if (authoritative(instance, player)) WaterStyleRuntime.ensureTicking(player);
    }

    @Override public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity, int keyNumber, int mode) {
        ensureCooldownModes(instance);
        // Locked modes and users that are not server players stop here, before the authority
        // check; resyncing after the press copies any data change it made into the tag.
        if (!(livingEntity instanceof ServerPlayer player) || !modeUnlocked(instance, player, mode)) return;
        if (authoritative(instance, player)) { WaterStyleRuntime.press(instance, player, mode); syncArts(instance, player); }
    }

    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks, int mode) {
        ensureCooldownModes(instance);
        // The client side answers from the mode alone. Because && binds tighter than ||, FLOW
        // counts only for a mastered ultimate, while STILLWATER and HEAVENFALL always count.
        if (livingEntity.level().isClientSide()) return mode == STILLWATER || mode == HEAVENFALL || mode == FLOW && isUltimate(instance) && instance.isMastered(livingEntity);
        if (!(livingEntity instanceof ServerPlayer player)) return false;
        return authoritative(instance, player) && modeUnlocked(instance, player, mode) && WaterStyleRuntime.hold(instance, player, heldTicks, mode);
    }

    @Override public void onRelease(ManasSkillInstance instance, LivingEntity livingEntity, int heldTicks, int keyNumber, int mode) {
        ensureCooldownModes(instance);
        // Unlike press and hold, release skips the unlock check and needs only authority.
        if (livingEntity instanceof ServerPlayer player && authoritative(instance, player)) WaterStyleRuntime.release(instance, player, mode);
    }

    @Override public void onToggleOn(ManasSkillInstance instance, LivingEntity livingEntity) { if (livingEntity instanceof ServerPlayer player && authoritative(instance, player)) WaterStyleRuntime.toggleCurrent(instance, player, true); }
    @Override public void onToggleOff(ManasSkillInstance instance, LivingEntity livingEntity) { if (livingEntity instanceof ServerPlayer player && authoritative(instance, player)) WaterStyleRuntime.toggleCurrent(instance, player, false); }
    /**
     * A server player whose instance is not authoritative returns true without reaching the
     * runtime, so only the authoritative instance applies runtime effects; other users always
     * reach it.
     */
    @Override public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity user, DamageSource source, float amount) { if (user instanceof ServerPlayer player && !authoritative(instance, player)) return true; return WaterStyleRuntime.onBeingDamaged(instance, user, source, amount); }
    @Override public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target, DamageSource source, Changeable<Float> amount) { if (user instanceof ServerPlayer player && !authoritative(instance, player)) return true; return WaterStyleRuntime.onDamageEntity(instance, user, target, source, amount); }

    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Runtime state is cleared before super runs unless the player still has another learned
        // WaterSaintSkill instance, the ultimate subclass included, so forgetting one tier keeps
        // the other's state; users that are not server players are always cleared.
        if (!(livingEntity instanceof ServerPlayer player) || !hasOtherCarrier(instance, player)) WaterStyleRuntime.clear(livingEntity);
        super.onForgetSkill(instance, livingEntity);
    }

    protected static boolean modeUnlocked(ManasSkillInstance instance, LivingEntity user, int mode) {
        if (WaterCarrierPolicy.alwaysVisible(mode)) return true;
        // Server players read the live data, and anyone else falls back to the mask that syncArts
        // mirrored into the instance tag.
        int mask = user instanceof ServerPlayer player ? WaterStyleData.artMask(player) : instance.getOrCreateTag().getInt(ARTS_MASK);
        if (mode >= STILLWATER && mode <= HEAVENFALL) return (mask & artForMode(mode).bit()) != 0;
        // DEPRIVATION counts only on the ultimate instance; on the unique tier it reaches the
        // false below unless alwaysVisible accepted it.
        if (mode == DEPRIVATION && isUltimate(instance)) return user instanceof ServerPlayer player ? WaterStyleData.deprivationUnlocked(player) : (mask & WaterStyleData.Art.DEPRIVATION_SWORD_KINGDOM.bit()) != 0;
        return false;
    }
    /**
     * Example: HORIZON (2) becomes values()[1]. Callers pass only 1..5, and mode 0 would throw on
     * index -1.
     */
    protected static WaterStyleData.Art artForMode(int mode) { return WaterStyleData.Art.values()[mode - 1]; }
    protected static boolean isUltimate(ManasSkillInstance instance) { return instance.getSkill() instanceof WaterGodReidaReiaSkill; }
    /**
     * WaterCarrierPolicy decides from whether this instance is the ultimate and whether the player
     * has learned the ultimate at all.
     */
    protected static boolean authoritative(ManasSkillInstance instance, ServerPlayer player) {
        boolean hasUltimate = SkillAPI.getSkillsFrom(player).getSkill(MisariaSkills.WATER_GOD_REIDA_REIA.get()).isPresent();
        return WaterCarrierPolicy.authoritative(isUltimate(instance), hasUltimate);
    }
    private static void ensureCooldownModes(ManasSkillInstance instance) {
        WaterCooldowns.reconcile(instance);
    }
    /**
     * Compares by identity, so the instance being forgotten never counts as its own replacement.
     */
    private static boolean hasOtherCarrier(ManasSkillInstance instance, ServerPlayer player) { return SkillAPI.getSkillsFrom(player).getLearnedSkills().stream().anyMatch(other -> other != instance && other.getSkill() instanceof WaterSaintSkill); }
    /**
     * Writes both masks and marks the instance dirty only when either differs from the tag, so the
     * call made every tick leaves an unchanged instance alone.
     */
    protected static void syncArts(ManasSkillInstance instance, ServerPlayer player) { int artMask = WaterStyleData.artMask(player), mastered = WaterStyleData.masteredMask(player); if (instance.getOrCreateTag().getInt(ARTS_MASK) != artMask || instance.getOrCreateTag().getInt(MASTERED_MASK) != mastered) { instance.getOrCreateTag().putInt(ARTS_MASK, artMask); instance.getOrCreateTag().putInt(MASTERED_MASK, mastered); instance.markDirty(); } }
    public static void announceArt(ServerPlayer player, WaterStyleData.Art art, boolean mastered) {
        // Gaining ENDLESS_CURRENT, as opposed to mastering it, announces the toggle instead of a
        // mode name, matching its exclusion from mode cycling.
        if (!mastered && art == WaterStyleData.Art.ENDLESS_CURRENT) {
            player.sendSystemMessage(Component.translatable("message.misaria.water_style.current_toggle_granted")
                    .withStyle(ChatFormatting.AQUA));
            return;
        }
        // Mastery messages use gold and unlocks use aqua; the art name is resolved as a mode key
        // under the water_saint prefix.
        player.sendSystemMessage(Component.translatable(mastered ? "message.misaria.water_style.art_mastered" : "message.misaria.water_style.art_unlocked",
                Component.translatable("misaria.skill.mode." + "water_saint." + art.id())).withStyle(mastered ? ChatFormatting.GOLD : ChatFormatting.AQUA));
    }
    public static void clearRuntime(LivingEntity livingEntity) { WaterStyleRuntime.clear(livingEntity); }
}
