/*
 * Gold armor that is unbreakable and fire-resistant and is tied to one owner and to the active
 * golden-armor state. bind stores a marker and an owner UUID in custom data, and owner and
 * belongsTo read them back. The equip check and the inventory tick both rely on them. A bound
 * stack cannot be dropped by the player, vanishes as an item entity, cannot enter container items,
 * and is emptied from an inventory when its holder is not the owner or lacks golden armor.
 */
package com.misaria.feature.mushoku.item;

import com.misaria.feature.mushoku.skill.FightingGodHooks;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.Level;

public final class BoundFightingArmorItem extends ArmorItem {
    /**
     * These are the custom-data keys written by bind; owner needs both of them.
     */
    public static final String BOUND_MARKER = "MisariaFightingArmor";
    public static final String OWNER = "Owner";

    public BoundFightingArmorItem(ArmorItem.Type type, Properties properties) {
        super(ArmorMaterials.GOLD, type, properties
                .stacksTo(1)
                .fireResistant()
                .rarity(Rarity.EPIC)
                .component(DataComponents.UNBREAKABLE, new Unbreakable(false)));
    }

    public static ItemStack bind(Item item, UUID owner) {
        ItemStack stack = new ItemStack(item);
        CompoundTag data = new CompoundTag();
        data.putBoolean(BOUND_MARKER, true);
        data.putUUID(OWNER, owner);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return stack;
    }

    /**
     * True for any non-empty stack of this item, even one bind never wrote; owner does the
     * stricter check.
     */
    public static boolean isBound(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof BoundFightingArmorItem;
    }

    public static Optional<UUID> owner(ItemStack stack) {
        if (!isBound(stack)) {
            return Optional.empty();
        }

        // A stack without custom data yields an empty tag, and so has no owner.
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return data.getBoolean(BOUND_MARKER) && data.hasUUID(OWNER)
                ? Optional.of(data.getUUID(OWNER))
                : Optional.empty();
    }

    public static boolean belongsTo(ItemStack stack, LivingEntity entity) {
        // An unbound or ownerless stack belongs to nobody, so this returns false.
        return owner(stack).filter(entity.getUUID()::equals).isPresent();
    }

    @Override
    public boolean canEquip(ItemStack stack, EquipmentSlot slot, LivingEntity entity) {
        // The slot, the owner and active golden armor must all match.
        return slot == getEquipmentSlot()
                && belongsTo(stack, entity)
                && FightingGodHooks.hasActiveGoldenArmor(entity);
    }

    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        // Returning false for bound stacks stops the player from tossing them.
        return !isBound(stack);
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        if (!isBound(stack)) {
            return false;
        }

        // A bound stack lying in the world is removed at once; returning true skips the rest of
        // that item entity's update.
        entity.discard();
        return true;
    }

    @Override
    public boolean canBeHurtBy(ItemStack stack, DamageSource source) {
        return false;
    }

    @Override
    public boolean canFitInsideContainerItems(ItemStack stack) {
        return false;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public ResourceLocation getArmorTexture(
            ItemStack stack,
            Entity entity,
            EquipmentSlot slot,
            ArmorMaterial.Layer layer,
            boolean innerModel
    ) {
        // This reuses the vanilla gold textures: layer 2 for the inner model and layer 1
        // otherwise.
        return ResourceLocation.withDefaultNamespace(
                "textures/models/armor/gold_layer_" + (innerModel ? 2 : 1) + ".png"
        );
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.inventoryTick(stack, level, entity, slot, selected);
        if (level.isClientSide || !(entity instanceof LivingEntity living) || !isBound(stack)) {
            return;
        }

        if (!belongsTo(stack, living) || !FightingGodHooks.hasActiveGoldenArmor(living)) {
            // A count of zero empties the stack in place, which removes the armor when the holder
            // is not the owner or golden armor has ended.
            stack.setCount(0);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("item.misaria.immortal_armor.bound")
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.misaria.immortal_armor.lore")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
