/*
 * Makes armor pieces bound to one owner's UUID, on gold material. bind builds a stack whose custom
 * data holds a marker and the owner UUID. owner reads these back, and belongsTo compares them with
 * an entity's UUID. canEquip and the server-side inventoryTick both require ownership plus
 * FightingGodHooks.hasActiveGoldenArmor, and inventoryTick empties the stack when either check
 * fails. Player drops are refused and dropped item entities are discarded, so the stack does not
 * persist as a world item.
 */
package com.misaria.item;

import com.misaria.skill.FightingGodHooks;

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
    public static final String BOUND_MARKER = "MisariaFightingArmor";
    public static final String OWNER = "Owner";

    public BoundFightingArmorItem(Type type, Properties properties) {
        // Every piece stacks to one, resists fire and is epic rarity. It also gets an Unbreakable
        // component whose false flag hides the unbreakable tooltip line.
        super(ArmorMaterials.GOLD, type, properties.stacksTo(1).fireResistant()
                .rarity(Rarity.EPIC).component(DataComponents.UNBREAKABLE, new Unbreakable(false)));
    }

    public static ItemStack bind(Item item, UUID owner) {
        ItemStack stack = new ItemStack(item);
        // The marker and owner go into a fresh custom-data tag, so any earlier custom data of the
        // item is not carried over.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean(BOUND_MARKER, true);
        tag.putUUID(OWNER, owner);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // The glint is forced both here, through the component, and by isFoil.
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return stack;
    }

    public static boolean isBound(ItemStack stack) {
        // Only the item type is checked, not the marker. An unbound stack of this item counts too;
        // owner then returns empty for it.
        return !stack.isEmpty() && stack.getItem() instanceof BoundFightingArmorItem;
    }

    public static Optional<UUID> owner(ItemStack stack) {
        if (!isBound(stack)) return Optional.empty();
        // A missing component yields an empty tag, and getBoolean on it returns false, so owner is
        // empty. copyTag works on a copy, which leaves the stack untouched.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getBoolean(BOUND_MARKER) && tag.hasUUID(OWNER)
                ? Optional.of(tag.getUUID(OWNER)) : Optional.empty();
    }

    public static boolean belongsTo(ItemStack stack, LivingEntity entity) {
        // This is false when the owner is absent or differs from the entity's UUID.
        return owner(stack).filter(entity.getUUID()::equals).isPresent();
    }

    @Override public boolean canEquip(ItemStack stack, EquipmentSlot slot, LivingEntity entity) {
        // Putting a chestplate into the helmet slot fails on the slot test, before ownership is
        // checked.
        return slot == getEquipmentSlot() && belongsTo(stack, entity)
                && FightingGodHooks.hasActiveGoldenArmor(entity);
    }

    @Override public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        // Returning false refuses the player's drop of a bound stack.
        return !isBound(stack);
    }

    @Override public boolean onEntityItemUpdate(ItemStack stack, ItemEntity itemEntity) {
        if (!isBound(stack)) return false;
        // A bound item entity is discarded on its update, and true skips further vanilla
        // processing of it.
        itemEntity.discard();
        return true;
    }

    /**
     * Dropped item entities of this armor take no damage from any source.
     */
    @Override public boolean canBeHurtBy(ItemStack stack, DamageSource source) { return false; }

    @Override public boolean canFitInsideContainerItems(ItemStack stack) { return false; }

    @Override public boolean isFoil(ItemStack stack) { return true; }

    @Override public ResourceLocation getArmorTexture(ItemStack stack, Entity entity,
                                                      EquipmentSlot slot, ArmorMaterial.Layer layer,
                                                      boolean innerModel) {
        // Gold textures are used whatever the stack. Inner models such as leggings take layer 2,
        // and all others take layer 1.
        return ResourceLocation.withDefaultNamespace("textures/models/armor/gold_layer_" + (innerModel ? "2" : "1") + ".png");
    }

    @Override public void inventoryTick(ItemStack stack, Level level, Entity entity,
                                        int slot, boolean selected) {
        super.inventoryTick(stack, level, entity, slot, selected);
        // The rest runs only on the server, for living holders, and only for this item.
        if (level.isClientSide || !(entity instanceof LivingEntity living) || !isBound(stack)) return;
        // Setting the count to zero empties the stack, which removes it. Example: a non-owner
        // picks up the piece, and it disappears on their next inventory tick.
        if (!belongsTo(stack, living) || !FightingGodHooks.hasActiveGoldenArmor(living)) stack.setCount(0);
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext context,
                                          List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Two lines always follow the vanilla tooltip: a gold "bound" line and a dark-gray lore
        // line.
        tooltip.add(Component.translatable("item.misaria.immortal_armor.bound")
                .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.misaria.immortal_armor.lore")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
