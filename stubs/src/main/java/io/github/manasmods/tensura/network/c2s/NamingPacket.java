// Stand-in for Tensura's naming request: a player gives a name to a target, which fires the naming event and pays its costs.
package io.github.manasmods.tensura.network.c2s;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public record NamingPacket(int targetId, String name, RequestNamingMenuPacket.NamingType namingType) {
    /**
     * Handled on the server for the sending player: the namer pays the target's maximum EP in
     * magicules and a tenth of it from its own maximum magicule, unless a naming listener changes
     * or cancels that; the target then bears the name and serves the namer. False when refused.
     */
    public boolean handle(ServerPlayer player) {
        LivingEntity target = namingType == RequestNamingMenuPacket.NamingType.SELF ? player
                : player.level().getEntity(targetId) instanceof LivingEntity living ? living : null;
        if (target == null || name == null || name.isBlank()) return false;
        Changeable<Double> magiculeCost = Changeable.of(EnergyHelper.getMaxEP(target));
        Changeable<Double> epCost = Changeable.of(EnergyHelper.getMaxEP(target) * 0.1D);
        Changeable<RequestNamingMenuPacket.NamingType> type = Changeable.of(namingType);
        Changeable<String> chosen = Changeable.of(name);
        if (TensuraEntityEvents.NAMING_EVENT.invoker().naming(target, player, magiculeCost, epCost, type, chosen).isFalse()) return false;
        IExistence namer = TensuraStorages.getExistenceFrom(player);
        if (namer.getMagicule() < magiculeCost.get()) return false;
        namer.setMagicule(namer.getMagicule() - magiculeCost.get());
        EnergyHelper.setMaxMagicule(player, Math.max(0.0D, EnergyHelper.getMaxMagicule(player) - epCost.get()));
        IExistence named = TensuraStorages.getExistenceFrom(target);
        named.setName(chosen.get());
        if (target != player) named.setPermanentOwner(player.getUUID());
        named.markDirty();
        return true;
    }
}
