/*
 * Server-side listeners that guard the golden body skill and the bound immortal armor. The
 * highest-priority incoming-damage listener runs fragment retaliation for both sides of a fight.
 * It then records the hit with the golden shell skill and cancels magicule poison while the armor
 * is active. Otherwise it lets the skill decide whether to cancel the hit. The other listeners
 * carry the armor swap record across a death respawn and stop bound pieces from existing as
 * dropped, tossed, picked-up or spawned item entities.
 */
package com.misaria.skill;

import com.misaria.item.BoundFightingArmorItem;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.human.CloneEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "misaria")
public final class FightingGodArmorEvents {
    /**
     * Cancels nullified damage at highest priority, before other listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void nullifyBeforeMitigation(LivingIncomingDamageEvent event) {
        // Client-side events return at once, so retaliation and damage recording happen only on
        // the server.
        if (event.getEntity().level().isClientSide) {
            return;
        }
        // Fragment retaliation resolves clones to their owners on both sides.
        if (event.getSource().getEntity() instanceof LivingEntity attacker) {
            LivingEntity victim = event.getEntity();
            // A clone with an owner is swapped for that owner, so a hit on a clone triggers the
            // owner's retaliation; a clone with no owner stands for itself.
            LivingEntity victimOwner = victim instanceof CloneEntity clone
                    && clone.getOwner() != null ? clone.getOwner() : victim;
            if (FightingGodHooks.findFightingGod(victimOwner) != null) {
                FightingGodFragments.retaliate(victimOwner, attacker);
            }
            // The two checks are independent, so when both parties have the skill each one
            // retaliates. The attacker's owner strikes back at the clone that was hit, not at that
            // clone's owner.
            LivingEntity attackOwner = attacker instanceof CloneEntity clone
                    && clone.getOwner() != null ? clone.getOwner() : attacker;
            if (FightingGodHooks.findFightingGod(attackOwner) != null) {
                FightingGodFragments.retaliate(attackOwner, victim);
            }
        }

        ManasSkillInstance skill = FightingGodHooks.findGoldenBody(event.getEntity());
        if (skill == null || !(skill.getSkill() instanceof GoldenShellSkill body)) {
            return;
        }
        float rawDamage = event.getOriginalAmount();
        // Recording comes before every early return below, so kill commands, void damage and
        // poison hits are still recorded.
        body.recordIncomingDamage(skill, event.getEntity(), event.getSource(), rawDamage);
        // Active Immortal Armor fully negates magicule poison damage.
        if (FightingGodHooks.hasActiveImmortalArmor(event.getEntity())
                && event.getSource().is(TensuraDamageTypes.MAGICULE_POISON)) {
            ImmortalArmorVfx.damageNullified(event.getEntity(), event.getSource());
            event.setCanceled(true);
            return;
        }
        // Kill commands and falling out of the world skip nullification, so this listener never
        // cancels them.
        if (event.getSource().is(DamageTypes.GENERIC_KILL)
                || event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return;
        }
        if (body.nullifyIncomingDamage(skill, event.getEntity(), event.getSource(), rawDamage)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void copyOnDeath(PlayerEvent.Clone event) {
        // Only a respawn after death copies the swap record; other clones, where isWasDeath is
        // false, copy nothing.
        if (event.isWasDeath() && event.getOriginal() instanceof ServerPlayer original
                && event.getEntity() instanceof ServerPlayer replacement) {
            FightingGodArmorTransaction.copyDeathTransaction(original, replacement);
        }
    }

    @SubscribeEvent
    public static void stripDeathDrops(LivingDropsEvent event) {
        // removeIf discards each bound drop's entity and takes it out of the list, so no bound
        // piece lands on the ground when its wearer dies.
        event.getDrops().removeIf(drop -> {
            if (!BoundFightingArmorItem.isBound(drop.getItem())) {
                return false;
            }
            drop.discard();
            return true;
        });
    }

    @SubscribeEvent
    public static void preventToss(ItemTossEvent event) {
        if (BoundFightingArmorItem.isBound(event.getEntity().getItem())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void preventPickup(ItemEntityPickupEvent.Pre event) {
        if (!BoundFightingArmorItem.isBound(event.getItemEntity().getItem())) {
            return;
        }
        // Pickup is refused and the entity is removed, so a stray bound piece vanishes the first
        // time anyone walks over it.
        event.setCanPickup(TriState.FALSE);
        event.getItemEntity().discard();
    }

    @SubscribeEvent
    public static void preventWorldSpawn(EntityJoinLevelEvent event) {
        // Covers every other path: any item entity carrying a bound stack is discarded and kept
        // from joining the level, whatever created it.
        if (event.getEntity() instanceof ItemEntity item
                && BoundFightingArmorItem.isBound(item.getItem())) {
            item.discard();
            event.setCanceled(true);
        }
    }

    private FightingGodArmorEvents() {}
}
