// Stand-in for the game's ResolvableProfile: a player profile (name and/or id) kept on an item or a decoy.
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Unlike the game's record, this one has no property map, so skin textures are not kept.
 */
public record ResolvableProfile(Optional<String> name, Optional<UUID> id, GameProfile gameProfile) {
    public ResolvableProfile(GameProfile profile) {
        this(Optional.ofNullable(profile.getName()), Optional.ofNullable(profile.getId()), profile);
    }

    public ResolvableProfile(Optional<String> name, Optional<UUID> id) {
        this(name, id, new GameProfile(id.orElse(new UUID(0L, 0L)), name.orElse("")));
    }

    public boolean isResolved() { return name.isPresent() && id.isPresent(); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        name.ifPresent(n -> tag.putString("name", n));
        id.ifPresent(i -> tag.putUUID("id", i));
        return tag;
    }

    public static ResolvableProfile load(Tag tag) {
        CompoundTag c = (CompoundTag) tag;
        return new ResolvableProfile(c.contains("name") ? Optional.of(c.getString("name")) : Optional.empty(),
                c.hasUUID("id") ? Optional.of(c.getUUID("id")) : Optional.empty());
    }
}
