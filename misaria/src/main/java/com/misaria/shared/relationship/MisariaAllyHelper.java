/*
 * Answers whether a target is protected from an owner entity. isProtected walks a chain of tests,
 * from identity and team alliance through ownership records in Tensura existence storage to the
 * ally lists kept in MisariaPlayerData, for both the owner and the entity that controls it. The
 * damage variants first find the living entity behind a damage source, then require a controlling
 * player with all-damage protection enabled before deferring to isProtected. Controller lookups
 * need a server and an online player, so on the client or with an offline controller those tests
 * are skipped.
 */
package com.misaria.shared.relationship;

import com.misaria.shared.persistence.MisariaPlayerData;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Decides whether an entity counts as an ally of another, through teams, ownership or recorded allies. */
public final class MisariaAllyHelper {
    public static boolean isProtected(LivingEntity owner, LivingEntity target) {
        // Alliance is checked from both sides, so either entity's own isAlliedTo rule is enough.
        if (owner == target || owner.isAlliedTo(target) || target.isAlliedTo(owner)) return true;
        Player playerOwner = owner instanceof Player player ? player : null;
        if (playerOwner != null && MisariaPlayerData.hasAlly(playerOwner, target)) return true;
        IExistence targetData = TensuraStorages.getExistenceFrom(target);
        IExistence ownerData = TensuraStorages.getExistenceFrom(owner);
        UUID ownerId = owner.getUUID();
        // The target is protected when the owner is recorded as its permanent or temporary owner,
        // such as the owner's own summon.
        if (targetData != null && (ownerId.equals(targetData.getPermanentOwner()) || ownerId.equals(targetData.getTemporaryOwner()))) return true;
        // The owner's controller prefers the permanent owner and falls back to the temporary one;
        // it stays null without existence data or without any owner.
        UUID controllerId = ownerData == null ? null : ownerData.getPermanentOwner() != null ? ownerData.getPermanentOwner() : ownerData.getTemporaryOwner();
        if (controllerId != null) {
            // Protects the controller itself from the entity it controls.
            if (controllerId.equals(target.getUUID())) return true;
            // Two entities under the same controller protect each other.
            if (targetData != null && (controllerId.equals(targetData.getPermanentOwner()) || controllerId.equals(targetData.getTemporaryOwner()))) return true;
            // No server exists on the client side, and getPlayer finds only online players, so
            // these ally-list checks may be skipped.
            if (owner.level().getServer() != null) {
                Player controller = owner.level().getServer().getPlayerList().getPlayer(controllerId);
                // The controller's ally list is checked both for the target and for the target's
                // permanent owner, so an ally's summons are spared too.
                if (controller != null && (MisariaPlayerData.hasAlly(controller, target) || targetData != null && targetData.getPermanentOwner() != null && MisariaPlayerData.hasAlly(controller, targetData.getPermanentOwner()))) return true;
            }
        }
        // A player owner likewise spares entities whose permanent owner is on its own ally list.
        if (playerOwner != null && targetData != null && targetData.getPermanentOwner() != null && MisariaPlayerData.hasAlly(playerOwner, targetData.getPermanentOwner())) return true;
        if (targetData == null || ownerData == null) return false;
        UUID targetController = targetData.getPermanentOwner() != null ? targetData.getPermanentOwner() : targetData.getTemporaryOwner();
        // Final test: owner and target resolve to the same effective controller, permanent owner
        // first.
        return controllerId != null && controllerId.equals(targetController);
    }

    /**
     * Protection from ordinary damage is opt-in: it needs a controlling player with
     * protectsAllDamage set, and then the same rules as isProtected.
     */
    public static boolean isProtectedFromOrdinaryDamage(LivingEntity owner, LivingEntity target) {
        var player = controllingPlayer(owner);
        return player != null && MisariaPlayerData.protectsAllDamage(player) && isProtected(owner, target);
    }

    /**
     * Resolves who is behind a damage source: the causing entity if living, else the owner of a
     * projectile direct entity, else a living direct entity, else null.
     */
    public static net.minecraft.world.entity.LivingEntity resolveDamageOwner(net.minecraft.world.damagesource.DamageSource source) {
        if (source == null) return null;
        Entity causing = source.getEntity();
        if (causing instanceof net.minecraft.world.entity.LivingEntity living) return living;
        Entity direct = source.getDirectEntity();
        if (direct instanceof net.minecraft.world.entity.projectile.Projectile projectile && projectile.getOwner() instanceof net.minecraft.world.entity.LivingEntity living) return living;
        return direct instanceof net.minecraft.world.entity.LivingEntity living ? living : null;
    }

    public static boolean isProtectedFromOrdinaryDamage(net.minecraft.world.damagesource.DamageSource source, LivingEntity target) {
        var owner = resolveDamageOwner(source);
        return owner != null && isProtectedFromOrdinaryDamage(owner, target);
    }

    /**
     * Returns the owner if it is a player, otherwise the online player named by its permanent
     * owner, or by its temporary owner when there is none; null on the client, without existence
     * data, or when that player is offline.
     */
    public static Player controllingPlayer(LivingEntity owner) {
        if (owner instanceof Player player) return player;
        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        if (existence == null || owner.level().getServer() == null) return null;
        UUID controller = existence.getPermanentOwner() != null ? existence.getPermanentOwner() : existence.getTemporaryOwner();
        return controller == null ? null : owner.level().getServer().getPlayerList().getPlayer(controller);
    }

    private MisariaAllyHelper() {}
}
