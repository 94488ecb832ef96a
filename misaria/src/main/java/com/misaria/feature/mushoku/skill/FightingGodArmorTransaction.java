/*
 * Keeps a per-player record in persistent data while the bound immortal set is worn. activate
 * saves the worn armor and current magicule, equips freshly bound pieces and lowers magicules to a
 * locked amount. maintain reasserts that state on each call, and restore puts the originals and
 * saved magicule back, then deletes the record. Each record is stamped with the owner UUID; on a
 * mismatch it is quarantined (bound pieces stripped, flag set) instead of restored. RESTORING is
 * written before the slots change, so a record still carrying it makes maintain finish the restore
 * rather than re-equip.
 */
package com.misaria.feature.mushoku.skill;

import com.misaria.feature.mushoku.item.BoundFightingArmorItem;
import com.misaria.platform.compat.TensuraEnergyAccess;
import com.misaria.platform.config.MisariaConfig;
import com.misaria.registry.MisariaItems;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.enchantment.EngravingHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/** Swaps the wearer's armor for the bound immortal set and stores the originals for later restoration. */
public final class FightingGodArmorTransaction {
    /**
     * Key of the compound in player persistent data; a compound under this key is what
     * hasTransaction tests for.
     */
    public static final String ROOT = "MisariaImmortalArmorTransaction";

    private static final String OWNER = "Owner";
    private static final String MAGICULE = "Magicule";
    private static final String RESTORING = "Restoring";
    private static final String QUARANTINED = "Quarantined";
    private static final String ARMOR = "Armor";

    /**
     * Only the four armor slots take part, in the same order for save, equip and restore.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };

    public static boolean activate(ServerPlayer player, ManasSkillInstance skill) {
        // An existing record is restored first; if that fails on an owner mismatch, activation is
        // refused and the quarantined record stays.
        if (hasTransaction(player) && !restore(player)) {
            return false;
        }

        CompoundTag root = new CompoundTag();
        root.putUUID(OWNER, player.getUUID());
        // Saved before lockMagicules lowers the value, so restore can hand back the pre-activation
        // amount.
        root.putDouble(MAGICULE, TensuraEnergyAccess.getMagicule(player));
        root.putBoolean(RESTORING, false);

        CompoundTag armor = new CompoundTag();
        for (EquipmentSlot slot : SLOTS) {
            ItemStack current = player.getItemBySlot(slot);
            // Empty slots are not written, so readStack finds no tag for them and restores the
            // slot as empty.
            if (!current.isEmpty()) {
                armor.put(key(slot), current.save(player.registryAccess()));
            }
        }
        root.put(ARMOR, armor);
        // The record is stored before the slots are overwritten, so the originals are kept in
        // persistent data first.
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

        // Returns false when there is no record or the owner does not match; otherwise it
        // re-equips and returns true.
        CompoundTag root = player.getPersistentData().getCompound(ROOT);
        if (!belongsTo(player, root)) {
            quarantineInvalidTransaction(player, root);
            return false;
        }
        // A matching owner clears any leftover quarantine flag.
        if (root.getBoolean(QUARANTINED)) {
            root.remove(QUARANTINED);
            player.getPersistentData().put(ROOT, root);
        }

        if (root.getBoolean(RESTORING)) {
            return restore(player);
        }

        // Bound stacks are only allowed in the armor slots, so copies in the main inventory or
        // offhand are deleted.
        clearBoundStacks(player.getInventory().items);
        clearBoundStacks(player.getInventory().offhand);

        for (EquipmentSlot slot : SLOTS) {
            ItemStack current = player.getItemBySlot(slot);
            if (!isCorrectPiece(current, player, slot)) {
                // A non-bound item placed in an armor slot is moved into the inventory before
                // being replaced; bound stacks, such as another player's pieces, are simply
                // overwritten.
                if (!current.isEmpty() && !BoundFightingArmorItem.isBound(current)) {
                    player.getInventory().placeItemBackInInventory(current.copy());
                }
                player.setItemSlot(slot, createPiece(player, slot));
            }
        }
        lockMagicules(player);
        player.getInventory().setChanged();
        return true;
    }

    public static boolean restore(ServerPlayer player) {
        // With no record there is nothing to restore: bound pieces are stripped and success is
        // reported.
        if (!hasTransaction(player)) {
            removeManifestedPieces(player);
            return true;
        }

        CompoundTag root = player.getPersistentData().getCompound(ROOT);
        if (!belongsTo(player, root)) {
            quarantineInvalidTransaction(player, root);
            return false;
        }
        root.remove(QUARANTINED);
        // The flag is persisted before any slot changes, so a record left mid-restore sends
        // maintain back into restore.
        root.putBoolean(RESTORING, true);
        player.getPersistentData().put(ROOT, root);

        CompoundTag armor = root.getCompound(ARMOR);
        for (EquipmentSlot slot : SLOTS) {
            ItemStack original = readStack(player, armor.get(key(slot)));
            ItemStack current = player.getItemBySlot(slot);
            // Slots already holding the saved item are left alone; any other non-bound item there
            // goes back to the inventory.
            if (!ItemStack.matches(current, original)) {
                if (!current.isEmpty() && !BoundFightingArmorItem.isBound(current)) {
                    player.getInventory().placeItemBackInInventory(current.copy());
                }
                player.setItemSlot(slot, original.copy());
            }
        }

        // Magicule returns to the saved value, not the lock. Removing the record afterwards makes
        // hasTransaction false.
        TensuraEnergyAccess.setMagicule(player, root.getDouble(MAGICULE));
        player.getPersistentData().remove(ROOT);
        player.getInventory().setChanged();
        return true;
    }

    public static void copyDeathTransaction(ServerPlayer original, ServerPlayer replacement) {
        if (original.getPersistentData().contains(ROOT, Tag.TAG_COMPOUND)) {
            // The tag is copied, so the replacement's record does not share the original player's
            // compound.
            replacement.getPersistentData().put(ROOT, original.getPersistentData().getCompound(ROOT).copy());
        }
    }

    public static boolean hasTransaction(ServerPlayer player) {
        return player.getPersistentData().contains(ROOT, Tag.TAG_COMPOUND);
    }

    /**
     * True only when all four slots hold the right bound piece for this entity.
     */
    public static boolean isWearingBoundSet(LivingEntity entity) {
        for (EquipmentSlot slot : SLOTS) {
            if (!isCorrectPiece(entity.getItemBySlot(slot), entity, slot)) {
                return false;
            }
        }
        return true;
    }

    public static void removeManifestedPieces(LivingEntity entity) {
        for (EquipmentSlot slot : SLOTS) {
            if (BoundFightingArmorItem.isBound(entity.getItemBySlot(slot))) {
                entity.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Strips bound armor when golden armor is inactive or a piece belongs to someone else, and
     * always clears bound stacks from the inventory and offhand.
     */
    public static void sanitizeWearer(Player player) {
        if (player.level().isClientSide) {
            return;
        }

        boolean activeOwner = FightingGodHooks.hasActiveGoldenArmor(player);
        for (EquipmentSlot slot : SLOTS) {
            ItemStack stack = player.getItemBySlot(slot);
            if (BoundFightingArmorItem.isBound(stack)
                    && (!activeOwner || !BoundFightingArmorItem.belongsTo(stack, player))) {
                player.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
        clearBoundStacks(player.getInventory().items);
        clearBoundStacks(player.getInventory().offhand);
    }

    private static ItemStack createPiece(ServerPlayer player, EquipmentSlot slot) {
        Item item = switch (slot) {
            case HEAD -> MisariaItems.IMMORTAL_ARMOR_HELMET.get();
            case CHEST -> MisariaItems.IMMORTAL_ARMOR_CHESTPLATE.get();
            case LEGS -> MisariaItems.IMMORTAL_ARMOR_LEGGINGS.get();
            case FEET -> MisariaItems.IMMORTAL_ARMOR_BOOTS.get();
            // Unreachable for the SLOTS array, which holds only armor slots.
            default -> throw new IllegalArgumentException("Not an armor slot: " + slot);
        };
        ItemStack stack = BoundFightingArmorItem.bind(item, player.getUUID());
        applyEngravings(player, stack);
        return stack;
    }

    private static void applyEngravings(ServerPlayer player, ItemStack stack) {
        Registry<Enchantment> registry = player.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        // Each of the six engravings is raised by one level on the new stack.
        List.of(TensuraEnchantments.TSUKUMOGAMI,
                        TensuraEnchantments.TRANSCENDENCE,
                        TensuraEnchantments.STURDY,
                        TensuraEnchantments.VIGOR,
                        TensuraEnchantments.VITALITY,
                        TensuraEnchantments.MAGIC_PROTECTION)
                .forEach(key -> {
                    Holder<Enchantment> engraving = registry.getHolderOrThrow(key);
                    EngravingHelper.increaseEngraving(player, stack, engraving, 1);
                });
    }

    private static boolean isCorrectPiece(ItemStack stack, LivingEntity entity, EquipmentSlot slot) {
        // Ownership, item type and slot must all match, so a bound helmet in the chest slot counts
        // as incorrect.
        return BoundFightingArmorItem.belongsTo(stack, entity)
                && stack.getItem() instanceof BoundFightingArmorItem armor
                && armor.getEquipmentSlot() == slot;
    }

    private static ItemStack readStack(ServerPlayer player, Tag stored) {
        // A missing, non-compound or empty tag, or a failed parse, yields EMPTY.
        if (stored instanceof CompoundTag compound && !compound.isEmpty()) {
            return ItemStack.parse(player.registryAccess(), compound).orElse(ItemStack.EMPTY);
        }
        return ItemStack.EMPTY;
    }

    private static boolean belongsTo(ServerPlayer player, CompoundTag root) {
        // A record without an owner UUID never matches anyone.
        return root.hasUUID(OWNER) && player.getUUID().equals(root.getUUID(OWNER));
    }

    private static void lockMagicules(ServerPlayer player) {
        // locked = max(1, max magicule × configured fraction). For example, max 1000 at 0.1 gives
        // 100, while max 5 at 0.1 gives 0.5, raised to 1.
        double locked = Math.max(1D, EnergyHelper.getMaxMagicule(player) * MisariaConfig.VALUES
                .fightingGodArmorMagiculeLockFraction.get());
        // Written only when off by more than 0.01, so repeated maintain calls do not reset an
        // unchanged value.
        if (Math.abs(TensuraEnergyAccess.getMagicule(player) - locked) > 0.01D) {
            TensuraEnergyAccess.setMagicule(player, locked);
        }
    }

    /**
     * The record and its saved armor are kept, not deleted; only the bound pieces are removed and
     * the flag is set.
     */
    private static void quarantineInvalidTransaction(ServerPlayer player, CompoundTag root) {
        removeManifestedPieces(player);
        root.putBoolean(QUARANTINED, true);
        player.getPersistentData().put(ROOT, root);
        player.getInventory().setChanged();
    }

    private static String key(EquipmentSlot slot) {
        return slot.getName();
    }

    private static void clearBoundStacks(List<ItemStack> stacks) {
        // Replaces entries in place, so the list size and slot positions stay unchanged.
        for (int index = 0; index < stacks.size(); index++) {
            if (BoundFightingArmorItem.isBound(stacks.get(index))) {
                stacks.set(index, ItemStack.EMPTY);
            }
        }
    }

    private FightingGodArmorTransaction() {
    }
}
