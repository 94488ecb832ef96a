/*
 * Keeps a per-player health and spiritual-health bonus earned from kills and mirrors it onto the
 * player's attributes. recordKill adds configured per-kill amounts to totals stored in
 * MisariaPlayerData, capped by config, and apply turns those totals into attribute modifiers with
 * fixed ids. reconcile and onFamilySkillForgotten keep the bonus only while the player holds the
 * relevant skill, DRAGON_KING or DRAGON_GOD for reconcile. Otherwise clear strips the modifiers,
 * erases the stored totals and pulls current health down to the new maximums.
 */
package com.misaria.shared.soul;

import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.persistence.MisariaPlayerData;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class SoulHarvestLedger {
    /**
     * Fixed ids let each apply remove the previous modifier before adding a new one, so repeated
     * calls never stack bonuses.
     */
    private static final ResourceLocation HEALTH_ID = id("soul_harvest_health");
    private static final ResourceLocation SOUL_HEALTH_ID = id("soul_harvest_soul_health");

    public static boolean recordKill(ServerPlayer player) {
        // Negative config values are clamped to zero, for the cap and for both per-kill amounts.
        double cap = Math.max(0.0, MisariaConfig.VALUES.soulHarvestCap.get());
        // Example: with cap 20, stored health 18 and 4 per kill, the new total is min(20, 22) =
        // 20; the next kill gives 20 again.
        double health = Math.min(cap, MisariaPlayerData.soulHarvestHealth(player) + Math.max(0.0, MisariaConfig.VALUES.soulHarvestHealthPerKill.get()));
        double soul = Math.min(cap, MisariaPlayerData.soulHarvestSoulHealth(player) + Math.max(0.0, MisariaConfig.VALUES.soulHarvestSoulHealthPerKill.get()));
        // Once neither total rises, as when both sit at the cap, nothing is written and false is
        // returned.
        boolean changed = health > MisariaPlayerData.soulHarvestHealth(player) || soul > MisariaPlayerData.soulHarvestSoulHealth(player);
        if (!changed) return false;
        // The totals are stored before apply, because apply reads them back from
        // MisariaPlayerData.
        MisariaPlayerData.setSoulHarvest(player, health, soul);
        apply(player);
        return true;
    }

    public static void reconcile(ServerPlayer player) {
        if (ownsFamily(player)) apply(player);
        else clear(player);
    }

    /**
     * Only retainedCounterpart is checked: while the player still has it the bonus is reapplied,
     * otherwise the bonus and its stored totals are cleared.
     */
    public static void onFamilySkillForgotten(ServerPlayer player, ManasSkill retainedCounterpart) {
        if (SkillUtils.hasSkill(player, retainedCounterpart)) apply(player);
        else clear(player);
    }

    /**
     * Re-derives both modifiers from the stored totals; a zero total leaves no modifier at all.
     */
    public static void apply(ServerPlayer player) {
        replace(player.getAttribute(Attributes.MAX_HEALTH), HEALTH_ID, MisariaPlayerData.soulHarvestHealth(player));
        replace(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH), SOUL_HEALTH_ID, MisariaPlayerData.soulHarvestSoulHealth(player));
    }

    public static void clear(ServerPlayer player) {
        remove(player.getAttribute(Attributes.MAX_HEALTH), HEALTH_ID);
        remove(player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH), SOUL_HEALTH_ID);
        MisariaPlayerData.clearSoulHarvest(player);
        // Modifiers are removed first, so getMaxHealth already reflects the lower maximum when
        // current health is clamped.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        double maximumSoul = player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // Spiritual health is clamped the same way, and the existence storage is marked dirty only
        // when it changed.
        if (existence.getSpiritualHealth() > maximumSoul) { existence.setSpiritualHealth(maximumSoul); existence.markDirty(); }
    }

    private static boolean ownsFamily(ServerPlayer player) {
        return SkillUtils.hasSkill(player, MisariaSkills.DRAGON_KING.get()) || SkillUtils.hasSkill(player, MisariaSkills.DRAGON_GOD.get());
    }

    private static void replace(AttributeInstance attribute, ResourceLocation id, double amount) {
        if (attribute == null) return;
        attribute.removeModifier(id);
        // ADD_VALUE adds the amount onto the base value; a non-positive amount only removes the
        // old modifier.
        if (amount > 0.0) attribute.addPermanentModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    private static void remove(AttributeInstance attribute, ResourceLocation id) { if (attribute != null) attribute.removeModifier(id); }
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("misaria", path);
    }

    private SoulHarvestLedger() {}
}
