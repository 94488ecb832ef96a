/*
 * Event handlers that route hits through the Fighting God and golden-body skills and keep bound
 * armor stacks from leaving their wearer. The highest-priority damage handler first lets each side
 * of a hit by a living attacker retaliate, with clones resolved to their owners. It then records
 * the damage on the victim's golden-shell skill and may cancel it. The other handlers copy the
 * stored armor record across a death respawn and delete bound stacks wherever they would become
 * drops, tossed items, picked-up items or new item entities.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.mushoku.item.BoundFightingArmorItem;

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

/** Damage nullification and containment of the bound armor set's item stacks. */
@EventBusSubscriber(modid = "misaria")
public final class FightingGodArmorEvents {
    private FightingGodArmorEvents() {
    }

    /**
     * Highest priority puts this ahead of other listeners of the same event, so the recording and
     * any cancel happen first.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void nullifyBeforeMitigation(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide) {
            return;
        }
        if (event.getSource().getEntity() instanceof LivingEntity attacker) {
            LivingEntity victim = event.getEntity();
            // A clone with an owner is replaced by that owner for the skill check; a clone without
            // an owner counts as itself.
            LivingEntity victimOwner = victim instanceof CloneEntity victimClone && victimClone.getOwner() != null
                    ? victimClone.getOwner() : victim;
            if (FightingGodHooks.findFightingGod(victimOwner) != null) {
                FightingGodFragments.retaliate(victimOwner, attacker);
            }
            // Retaliation runs in both directions: the victim's owner strikes back at the
            // attacker, and an attacker whose owner has the skill strikes at the victim.
            LivingEntity attackOwner = attacker instanceof CloneEntity attackClone && attackClone.getOwner() != null
                    ? attackClone.getOwner() : attacker;
            if (FightingGodHooks.findFightingGod(attackOwner) != null) {
                FightingGodFragments.retaliate(attackOwner, victim);
            }
        }
        // Retaliation above needs no golden body; from here on the skill must sit on the damaged
        // entity itself, not on a clone's owner.
        ManasSkillInstance skill = FightingGodHooks.findGoldenBody(event.getEntity());
        if (skill == null || !(skill.getSkill() instanceof GoldenShellSkill body)) {
            return;
        }
        float damage = event.getOriginalAmount();
        // Recording comes before any cancel below, so nullified hits are recorded too.
        body.recordIncomingDamage(skill, event.getEntity(), event.getSource(), damage);
        // While immortal armor is active, magicule poison is cancelled outright and never reaches
        // nullifyIncomingDamage.
        if (FightingGodHooks.hasActiveImmortalArmor(event.getEntity())
                && event.getSource().is(TensuraDamageTypes.MAGICULE_POISON)) {
            ImmortalArmorVfx.damageNullified(event.getEntity(), event.getSource());
            event.setCanceled(true);
            return;
        }
        // Generic kill and out-of-world damage are never nullified here, so they always go
        // through.
        if (event.getSource().is(DamageTypes.GENERIC_KILL) || event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD)) {
            return;
        }
        if (body.nullifyIncomingDamage(skill, event.getEntity(), event.getSource(), damage)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void copyOnDeath(PlayerEvent.Clone event) {
        // Only death respawns copy the record, so the new player entity still holds the saved
        // armor and magicule value.
        if (event.isWasDeath()
                && event.getOriginal() instanceof ServerPlayer original
                && event.getEntity() instanceof ServerPlayer replacement) {
            FightingGodArmorTransaction.copyDeathTransaction(original, replacement);
        }
    }

    @SubscribeEvent
    public static void stripDeathDrops(LivingDropsEvent event) {
        // Bound drops are removed from the list and their item entities discarded, so nothing is
        // left in the world.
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
        if (BoundFightingArmorItem.isBound(event.getItemEntity().getItem())) {
            // The pickup is refused and the stack destroyed, so a bound item on the ground cannot
            // stay there.
            event.setCanPickup(TriState.FALSE);
            event.getItemEntity().discard();
        }
    }

    @SubscribeEvent
    public static void preventWorldSpawn(EntityJoinLevelEvent event) {
        // Catches bound stacks entering a level by any other route and cancels the join.
        if (event.getEntity() instanceof ItemEntity item && BoundFightingArmorItem.isBound(item.getItem())) {
            item.discard();
            event.setCanceled(true);
        }
    }
}
