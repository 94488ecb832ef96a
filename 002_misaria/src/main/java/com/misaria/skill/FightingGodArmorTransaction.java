/*
 * Saves a player's four armor slots and current magicule in persistent NBT under ROOT, equips
 * bound immortal armor in their place, and later puts everything back. activate writes the record
 * and equips the set. maintain is run repeatedly to re-equip missing pieces, purge bound stacks
 * from the inventory and hold magicule at the lock value. restore returns the saved armor and
 * magicule and deletes the record. Each record stores the owner's UUID, and a record found on a
 * different player is flagged quarantined and never applied. RESTORING is saved before any slot is
 * rewritten, so the next maintain call finishes an interrupted restore.
 */
package com.misaria.skill;

import com.misaria.compat.TensuraEnergyAccess;
import com.misaria.config.MisariaConfig;
import com.misaria.item.BoundFightingArmorItem;
import com.misaria.registry.MisariaItems;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.enchantment.EngravingHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Swaps the wearer's armor slots for the bound suit and restores them afterwards. */
public final class FightingGodArmorTransaction {
    /**
     * The mere presence of a compound under this key means a swap is in progress; hasTransaction
     * tests only that.
     */
    public static final String ROOT = "MisariaImmortalArmorTransaction";
    private static final String OWNER = "Owner";
    private static final String MAGICULE = "Magicule";
    private static final String RESTORING = "Restoring";
    private static final String QUARANTINED = "Quarantined";
    private static final String ARMOR = "Armor";
    /**
     * Only these four slots are swapped; the main hand and off hand are never touched.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    public static boolean activate(ServerPlayer player, ManasSkillInstance skill) {
        // Any earlier swap is undone first, so the saved gear is the player's real armor rather
        // than bound pieces. If that restore is refused because the record belongs to someone
        // else, activation fails and the record is left as it is.
        if (hasTransaction(player) && !restore(player)) {
            return false;
        }
        CompoundTag root = new CompoundTag();
        root.putUUID(OWNER, player.getUUID());
        // Magicule is saved before lockMagicules lowers it, so restore can give back the exact
        // amount held at activation.
        root.putDouble(MAGICULE, TensuraEnergyAccess.getMagicule(player));
        root.putBoolean(RESTORING, false);
        CompoundTag armor = new CompoundTag();
        for (EquipmentSlot slot : SLOTS) {
            var current = player.getItemBySlot(slot);
            if (!current.isEmpty()) {
                // Empty slots get no key; readStack later turns the missing key into an empty
                // stack.
                armor.put(key(slot), current.save(player.registryAccess()));
            }
        }
        root.put(ARMOR, armor);
        // The record is stored before any slot is replaced, so the real gear is already saved when
        // the bound pieces go on.
        player.getPersistentData().put(ROOT, root);

        for (EquipmentSlot slot : SLOTS) {
            player.setItemSlot(slot, createPiece(player, slot));
        }
        lockMagicules(player);
        player.getInventory().setChanged();
        skill.markDirty();
        return true;
    }

    public static boolean maintain(ServerPlayer player) {
        if (!hasTransaction(player)) {
            return false;
        }
        CompoundTag root = player.getPersistentData().getCompound(ROOT);
        // A record with no owner, or with another player's UUID, is flagged and not applied.
        if (!belongsTo(player, root)) {
            quarantineInvalidTransaction(player, root);
            return false;
        }
        // A valid owner clears any quarantine flag left from an earlier check.
        if (root.getBoolean(QUARANTINED)) {
            root.remove(QUARANTINED);
            player.getPersistentData().put(ROOT, root);
        }
        // A restore that set RESTORING but never finished is completed instead of re-equipping the
        // suit.
        if (root.getBoolean(RESTORING)) {
            return restore(player);
        }
        // Bound stacks in the main inventory or off hand are deleted, so bound pieces survive only
        // in the armor slots.
        clearBoundStacks(player.getInventory().items);
        clearBoundStacks(player.getInventory().offhand);
        for (EquipmentSlot slot : SLOTS) {
            var current = player.getItemBySlot(slot);
            if (!isCorrectPiece(current, player, slot)) {
                // Ordinary gear that took a slot is handed back to the inventory, or dropped if it
                // is full, before the right piece goes on. Bound pieces for the wrong slot or
                // owner are simply overwritten.
                if (!current.isEmpty() && !BoundFightingArmorItem.isBound(current)) {
                    player.getInventory().placeItemBackInInventory(current.copy());
                }
                player.setItemSlot(slot, createPiece(player, slot));
            }
        }
        // Runs on every call, so any magicule regained since the last call is capped back to the
        // lock value.
        lockMagicules(player);
        player.getInventory().setChanged();
        return true;
    }

    public static boolean restore(ServerPlayer player) {
        if (!hasTransaction(player)) {
            // With no record, stray bound pieces are still cleared and the call counts as a
            // success.
            removeManifestedPieces(player);
            return true;
        }
        CompoundTag root = player.getPersistentData().getCompound(ROOT);
        if (!belongsTo(player, root)) {
            quarantineInvalidTransaction(player, root);
            return false;
        }
        root.remove(QUARANTINED);
        // RESTORING is persisted before any slot changes, so a restore cut short is picked up
        // again by maintain.
        root.putBoolean(RESTORING, true);
        player.getPersistentData().put(ROOT, root);

        CompoundTag armor = root.getCompound(ARMOR);
        for (EquipmentSlot slot : SLOTS) {
            ItemStack original = readStack(player, armor.get(key(slot)));
            var current = player.getItemBySlot(slot);
            // ItemStack.matches compares item, count and components, so a slot that already holds
            // the exact saved stack is left alone.
            if (!ItemStack.matches(current, original)) {
                if (!current.isEmpty() && !BoundFightingArmorItem.isBound(current)) {
                    player.getInventory().placeItemBackInInventory(current.copy());
                }
                player.setItemSlot(slot, original.copy());
            }
        }
        // Magicule returns to the amount saved at activation, whatever changed while the suit was
        // worn.
        TensuraEnergyAccess.setMagicule(player, root.getDouble(MAGICULE));
        player.getPersistentData().remove(ROOT);
        player.getInventory().setChanged();
        return true;
    }

    public static void copyDeathTransaction(ServerPlayer original, ServerPlayer replacement) {
        if (original.getPersistentData().contains(ROOT, Tag.TAG_COMPOUND)) {
            // A copy keeps the new player's record separate from the old player's data.
            replacement.getPersistentData().put(ROOT, original.getPersistentData().getCompound(ROOT).copy());
        }
    }

    public static boolean hasTransaction(ServerPlayer player) {
        return player.getPersistentData().contains(ROOT, Tag.TAG_COMPOUND);
    }

    /**
     * True only when every armor slot holds a piece bound to this entity and made for that exact
     * slot.
     */
    public static boolean isWearingBoundSet(LivingEntity entity) {
        for (EquipmentSlot slot : SLOTS) {
            if (!isCorrectPiece(entity.getItemBySlot(slot), entity, slot)) {
                return false;
            }
        }
        return true;
    }

    /** Clears any bound pieces from the armor slots. */
    public static void removeManifestedPieces(LivingEntity entity) {
        for (EquipmentSlot slot : SLOTS) {
            if (BoundFightingArmorItem.isBound(entity.getItemBySlot(slot))) {
                entity.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    public static void sanitizeWearer(Player player) {
        if (player.level().isClientSide) {
            return;
        }
        // Worked out once for all slots. Without active golden armor every bound piece is
        // stripped; with it, only pieces bound to another player are stripped.
        boolean activeOwner = FightingGodHooks.hasActiveGoldenArmor(player);
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            if (!BoundFightingArmorItem.isBound(stack)) {
                continue;
            }
            if (!activeOwner || !BoundFightingArmorItem.belongsTo(stack, player)) {
                player.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
        clearBoundStacks(player.getInventory().items);
        clearBoundStacks(player.getInventory().offhand);
    }

    private static ItemStack createPiece(ServerPlayer player, EquipmentSlot slot) {
        var item = switch (slot) {
            case HEAD -> MisariaItems.IMMORTAL_ARMOR_HELMET.get();
            case CHEST -> MisariaItems.IMMORTAL_ARMOR_CHESTPLATE.get();
            case LEGS -> MisariaItems.IMMORTAL_ARMOR_LEGGINGS.get();
            case FEET -> MisariaItems.IMMORTAL_ARMOR_BOOTS.get();
            // Within this class createPiece is only called with SLOTS members, so this branch is
            // reached only for other slots.
            default -> throw new IllegalArgumentException("Not an armor slot: " + slot);
        };
        // The piece is bound to the player's UUID, which belongsTo and isCorrectPiece check later.
        ItemStack stack = BoundFightingArmorItem.bind(item, player.getUUID());
        applyEngravings(player, stack);
        return stack;
    }

    /**
     * Engraves a new piece with one level of each listed enchantment.
     */
    private static void applyEngravings(ServerPlayer player, ItemStack stack) {
        var registry = player.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        for (var key : List.of(TensuraEnchantments.TSUKUMOGAMI, TensuraEnchantments.TRANSCENDENCE,
                TensuraEnchantments.STURDY, TensuraEnchantments.VIGOR, TensuraEnchantments.VITALITY,
                TensuraEnchantments.MAGIC_PROTECTION)) {
            var engraving = registry.getHolderOrThrow(key);
            EngravingHelper.increaseEngraving(player, stack, engraving, 1);
        }
    }

    private static boolean isCorrectPiece(ItemStack stack, LivingEntity entity,
                                          EquipmentSlot slot) {
        return BoundFightingArmorItem.belongsTo(stack, entity)
                && stack.getItem() instanceof BoundFightingArmorItem armor
                && armor.getEquipmentSlot() == slot;
    }

    private static ItemStack readStack(ServerPlayer player, Tag stored) {
        // A missing tag, a non-compound or empty tag, or a stack that fails to parse all become an
        // empty stack, so restore empties that slot.
        if (stored instanceof CompoundTag compound && !compound.isEmpty()) {
            return ItemStack.parse(player.registryAccess(), compound)
                    .orElse(ItemStack.EMPTY);
        }
        return ItemStack.EMPTY;
    }

    private static boolean belongsTo(ServerPlayer player, CompoundTag root) {
        return root.hasUUID(OWNER) && player.getUUID().equals(root.getUUID(OWNER));
    }

    private static void lockMagicules(ServerPlayer player) {
        // For example, a maximum of 10,000 with a fraction of 0.1 locks magicule at 1,000; a
        // maximum of 0 falls back to the floor of 1.0.
        double locked = Math.max(1.0, EnergyHelper.getMaxMagicule(player)
                * MisariaConfig.VALUES.fightingGodArmorMagiculeLockFraction.get());
        // The 0.01 tolerance skips the write when magicule already sits at the lock value.
        if (Math.abs(TensuraEnergyAccess.getMagicule(player) - locked) > 0.01) {
            TensuraEnergyAccess.setMagicule(player, locked);
        }
    }

    private static void quarantineInvalidTransaction(ServerPlayer player, CompoundTag root) {
        removeManifestedPieces(player);
        // The record is kept and only flagged, so the other player's saved gear is not lost; only
        // the bound pieces worn by this player are removed.
        root.putBoolean(QUARANTINED, true);
        player.getPersistentData().put(ROOT, root);
        player.getInventory().setChanged();
    }

    private static String key(EquipmentSlot slot) { return slot.getName(); }

    private static void clearBoundStacks(List<ItemStack> stacks) {
        // Slots are set to empty in place rather than removed, so the inventory list keeps its
        // size and slot positions.
        for (int index = 0; index < stacks.size(); index++) {
            if (BoundFightingArmorItem.isBound(stacks.get(index))) {
                stacks.set(index, ItemStack.EMPTY);
            }
        }
    }

    private FightingGodArmorTransaction() {}
}
