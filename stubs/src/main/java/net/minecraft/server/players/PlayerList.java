// Stand-in for the game's PlayerList: the players on the server, operators, respawning.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    /** The saved data of players who left (the game's world/playerdata files), read back when they join again. */
    private final java.util.Map<UUID, net.minecraft.nbt.CompoundTag> playerData = new java.util.HashMap<>();
    private int maxPlayers = 20;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /** A player joins: added to the list and to its level (the game takes a connection here too). */
    public void placeNewPlayer(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag saved = playerData.get(player.getUUID());
        if (saved != null) player.load(saved);
        players.add(player);
        player.serverLevel().addNewPlayer(player);
    }

    public void remove(ServerPlayer player) {
        playerData.put(player.getUUID(), player.saveWithoutId(new net.minecraft.nbt.CompoundTag()));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /** Replaces a (dead) player by a fresh one restored from it, placed at its respawn point. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        players.remove(old);
        old.serverLevel().removePlayerImmediately(old, reason);
        ServerLevel level = server.getLevel(old.getRespawnDimension());
        if (level == null) level = server.overworld();
        BlockPos pos = old.getRespawnPosition();
        if (pos == null) pos = level.getSharedSpawnPos();
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile());
        player.setId(old.getId());
        player.moveTo(pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5, old.getRespawnAngle(), 0.0F);
        // The connection goes over to the new player, and the client takes it over.
        if (PacketDistributor.getLocalPlayer() == old) Minecraft.getInstance().connect(player, true);
        player.restoreFrom(old, keepAllPlayerData);
        level.addRespawnedPlayer(player);
        players.add(player);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(player, keepAllPlayerData));
        return player;
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public int getPlayerCount() { return players.size(); }

    public int getMaxPlayers() { return maxPlayers; }

    public String[] getPlayerNamesArray() { return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new); }

    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    public void op(GameProfile profile) { ops.add(profile.getId()); }

    public void deop(GameProfile profile) { ops.remove(profile.getId()); }
}
