// Stand-in for the game's ItemEnchantments: the enchantment levels on an item.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of(), true);
    private final Map<Holder<Enchantment>, Integer> enchantments;
    final boolean showInTooltip;

    /**
     * No level check here; the game's constructor throws IllegalArgumentException for a level
     * below 0 or above 255.
     */
    ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments, boolean showInTooltip) {
        this.enchantments = Collections.unmodifiableMap(new LinkedHashMap<>(enchantments));
        this.showInTooltip = showInTooltip;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        // Treats two holders as the same when their registry keys match, or when their values are
        // the same object where either has no key; the game looks the holder up directly in its
        // map.
        for (Map.Entry<Holder<Enchantment>, Integer> e : enchantments.entrySet()) if (same(e.getKey(), enchantment)) return e.getValue();
        return 0;
    }
    public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }
    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() { return enchantments.entrySet(); }
    public int size() { return enchantments.size(); }
    public boolean isEmpty() { return enchantments.isEmpty(); }
    public ItemEnchantments withTooltip(boolean show) { return new ItemEnchantments(enchantments, show); }

    static boolean same(Holder<Enchantment> a, Holder<Enchantment> b) {
        return a.unwrapKey().isPresent() && b.unwrapKey().isPresent() ? a.unwrapKey().equals(b.unwrapKey()) : a.value() == b.value();
    }

    public CompoundTag save() {
        CompoundTag levels = new CompoundTag();
        enchantments.forEach((h, l) -> h.unwrapKey().ifPresent(k -> levels.putInt(k.location().toString(), l)));
        CompoundTag tag = new CompoundTag();
        tag.put("levels", levels);
        if (!showInTooltip) tag.putBoolean("show_in_tooltip", false);
        return tag;
    }

    public static ItemEnchantments load(Tag tag) {
        CompoundTag c = (CompoundTag) tag;
        Registry<Enchantment> registry = Registry.lookupRegistryOrThrow(Registries.ENCHANTMENT);
        Mutable mutable = new Mutable(EMPTY);
        CompoundTag levels = c.getCompound("levels");
        for (String key : levels.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id != null) registry.getHolder(id).ifPresent(h -> mutable.set(h, levels.getInt(key)));
        }
        mutable.showInTooltip = !c.contains("show_in_tooltip") || c.getBoolean("show_in_tooltip");
        return mutable.toImmutable();
    }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof ItemEnchantments e && showInTooltip == e.showInTooltip && enchantments.equals(e.enchantments));
    }
    @Override public int hashCode() { return enchantments.hashCode() * 31 + (showInTooltip ? 1 : 0); }
    @Override public String toString() { return "ItemEnchantments{" + enchantments + "}"; }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();
        boolean showInTooltip;

        public Mutable(ItemEnchantments source) {
            enchantments.putAll(source.enchantments);
            showInTooltip = source.showInTooltip;
        }

        private Holder<Enchantment> existing(Holder<Enchantment> enchantment) {
            for (Holder<Enchantment> h : enchantments.keySet()) if (same(h, enchantment)) return h;
            return enchantment;
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            Holder<Enchantment> key = existing(enchantment);
            if (level <= 0) enchantments.remove(key);
            else enchantments.put(key, Math.min(level, 255));
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) set(enchantment, Math.max(getLevel(enchantment), level));
        }

        public void removeIf(Predicate<Holder<Enchantment>> predicate) { enchantments.keySet().removeIf(predicate); }
        public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getOrDefault(existing(enchantment), 0); }
        public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }
        public ItemEnchantments toImmutable() { return new ItemEnchantments(enchantments, showInTooltip); }
    }
}
