// Stand-in for the game's DataComponents: the item data component types the mod and stand-ins use.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Unit;
import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", b -> b
            .persistent(CustomData::copyTag, tag -> CustomData.of((CompoundTag) tag))
            .networkSynchronized(ByteBufCodecs.COMPOUND_TAG.map(CustomData::of, CustomData::copyTag)));
    /**
     * Decoding takes any int; the game's codec accepts only 1 to 99.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", b -> b
            .persistent(IntTag::valueOf, tag -> ((NumericTag) tag).getAsInt()).networkSynchronized(ByteBufCodecs.VAR_INT));
    /**
     * Decoding takes any int; the game's codec accepts only positive values.
     */
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", b -> b
            .persistent(IntTag::valueOf, tag -> ((NumericTag) tag).getAsInt()).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage", b -> b
            .persistent(IntTag::valueOf, tag -> ((NumericTag) tag).getAsInt()).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Unbreakable> UNBREAKABLE = register("unbreakable", b -> b
            .persistent(Unbreakable::save, Unbreakable::load)
            .networkSynchronized(ByteBufCodecs.BOOL.map(Unbreakable::new, Unbreakable::showInTooltip)));
    /**
     * Saves and sends only the plain text from getString, so styles and translation keys are lost;
     * the game keeps the full text component.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", b -> b
            .persistent(c -> StringTag.valueOf(c.getString()), tag -> Component.literal(tag.getAsString()))
            .networkSynchronized(ByteBufCodecs.STRING_UTF8.map(Component::literal, Component::getString)));
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", b -> b
            .persistent(c -> StringTag.valueOf(c.getString()), tag -> Component.literal(tag.getAsString()))
            .networkSynchronized(ByteBufCodecs.STRING_UTF8.map(Component::literal, Component::getString)));
    public static final DataComponentType<Rarity> RARITY = register("rarity", b -> b
            .persistent(r -> StringTag.valueOf(r.getSerializedName()), tag -> Rarity.byName(tag.getAsString()))
            .networkSynchronized(StreamCodec.of(FriendlyByteBuf::writeEnum, buf -> buf.readEnum(Rarity.class))));
    /**
     * No network codec is set, so streamCodec() returns null; the game syncs enchantments to
     * clients.
     */
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", b -> b
            .persistent(ItemEnchantments::save, ItemEnchantments::load));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", b -> b
            .persistent(ByteTag::valueOf, tag -> ((NumericTag) tag).getAsByte() != 0).networkSynchronized(ByteBufCodecs.BOOL));
    public static final DataComponentType<Unit> FIRE_RESISTANT = register("fire_resistant", b -> b
            .persistent(u -> new CompoundTag(), tag -> Unit.INSTANCE).networkSynchronized(StreamCodec.unit(Unit.INSTANCE)));
    /**
     * Not network-synchronized here, unlike the game's profile component.
     */
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", b -> b
            .persistent(ResolvableProfile::save, ResolvableProfile::load));

    private DataComponents() {}

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name),
                builder.apply(DataComponentType.builder()).build());
    }
}
