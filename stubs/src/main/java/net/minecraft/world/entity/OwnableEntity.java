// Stand-in for the game's OwnableEntity: an entity with an owner, looked up by UUID in its level.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public interface OwnableEntity {
    UUID getOwnerUUID();

    Level level();

    default LivingEntity getOwner() {
        UUID uuid = getOwnerUUID();
        if (uuid == null) return null;
        Entity owner = level() instanceof ServerLevel server ? server.getEntity(uuid) : level().getPlayerByUUID(uuid);
        return owner instanceof LivingEntity living ? living : null;
    }
}
