// Stand-in for the game's ServerPlayer: a player on the server, with its server, game mode, stats, respawn point and messages.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    public final MinecraftServer server;
    private GameType gameType = GameType.SURVIVAL;
    /** The host actions of this player (block breaking, using items, clicking blocks and entities). */
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private ServerStatsCounter stats = new ServerStatsCounter();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private int containerCounter;
    private final List<Component> receivedMessages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    public ServerStatsCounter getStats() { return stats; }

    // Game mode and permissions

    public GameType gameMode() { return gameType; }
    /**
     * No PlayerChangeGameModeEvent is posted here, so no listener can cancel or change the mode as
     * NeoForge allows, and no game-mode packet is sent.
     */
    public boolean setGameMode(GameType mode) {
        if (mode == gameType) return false;
        gameType = mode;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().mayBuild = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        // Unlike the game, which also sets flying for spectator mode, this stub leaves a
        // spectator's flying flag as it was.
        if (!getAbilities().mayfly) getAbilities().flying = false;
        onUpdateAbilities();
        return true;
    }
    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameType == GameType.CREATIVE; }
    /**
     * An op passes every level up to 4 in this stub; the game compares against the level in the
     * player's op entry.
     */
    @Override public boolean hasPermissions(int level) { return server != null && server.getPlayerList().isOp(getGameProfile()) ? level <= 4 : level <= 0; }

    // Messages

    /** Every system message and action-bar text this player received, in order. */
    public List<Component> getReceivedMessages() { return receivedMessages; }
    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    /**
     * Messages are only recorded here and the overlay flag is dropped; the game sends them to the
     * client, showing overlay ones on the action bar.
     */
    public void sendSystemMessage(Component message, boolean overlay) { receivedMessages.add(message); }
    @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }

    private final List<net.minecraft.core.particles.ParticleOptions> receivedParticles = new ArrayList<>();

    /** Every particle sent to this player alone (ServerLevel.sendParticles with a player), in order. */
    public List<net.minecraft.core.particles.ParticleOptions> getReceivedParticles() { return receivedParticles; }

    // Menus

    @Override
    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, null); }

    /** A client connected as this player opens the screen of the menu's type from the title and extra data, and then receives the menu's data values. */
    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        // No message is sent here when the menu is null, whereas the game tells a spectator that
        // the container cannot be opened.
        if (menu == null) return OptionalInt.empty();
        // No PlayerContainerEvent.Open is posted in this stub, unlike NeoForge, which posts it
        // once the menu is set.
        containerMenu = menu;
        LocalPlayer connected = connectedClient();
        if (connected != null) {
            RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(RegistryAccess.global());
            if (extraDataWriter != null) extraDataWriter.accept(data);
            MenuScreens.create(menu.getType(), Minecraft.getInstance(), containerCounter, provider.getDisplayName(), data);
            // The menu's contents follow the screen.
            AbstractContainerMenu shown = connected.containerMenu;
            if (shown.containerId == containerCounter) {
                for (int i = 0; i < Math.min(menu.slots.size(), shown.slots.size()); i++) {
                    shown.getSlot(i).set(menu.getSlot(i).getItem().copy());
                }
            }
        }
        menu.setSynchronizer((changed, id, value) -> {
            LocalPlayer client = connectedClient();
            if (client != null && client.containerMenu.containerId == changed.containerId) client.containerMenu.setData(id, value);
        });
        return OptionalInt.of(containerCounter);
    }

    @Override public void closeContainer() {
        doCloseContainer();
        LocalPlayer client = connectedClient();
        if (client != null) {
            client.closeContainer();
            Minecraft.getInstance().setScreen(null);
        }
    }

    /** The client's own player while the in-process client (loaded for the client side) is connected as this player; otherwise null. */
    public LocalPlayer connectedClient() {
        return NetworkRegistry.clientHandlersEnabled() && PacketDistributor.getLocalPlayer() == this ? Minecraft.getInstance().player : null;
    }

    /** What the game and ManasCore send a client as it connects: this player's effects, items and skills, and the entities of its level. */
    public void sendJoinState() {
        for (MobEffectInstance effect : getActiveEffects()) sendEffect(effect);
        if (connectedClient() != null) connectedClient().getInventory().selected = getInventory().selected;
        sendInventory();
        SkillAPI.getSkillsFrom(this).markDirty();
        serverLevel().sendEntitiesToClient();
    }

    @Override
    public void tick() {
        super.tick();
        sendInventory();
    }

    /** The player's items, kept in step with its client as the game's inventory menu does. */
    private void sendInventory() {
        LocalPlayer client = connectedClient();
        if (client == null) return;
        for (int slot = 0; slot < getInventory().getContainerSize(); slot++) {
            ItemStack stack = getInventory().getItem(slot);
            if (!ItemStack.matches(stack, client.getInventory().getItem(slot))) client.getInventory().setItem(slot, stack.copy());
        }
    }

    // Effects: each change reaches the player's client.

    @Override protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        super.onEffectAdded(effect, source);
        sendEffect(effect);
    }

    @Override protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, Entity source) {
        super.onEffectUpdated(effect, reapply, source);
        sendEffect(effect);
    }

    @Override protected void onEffectRemoved(MobEffectInstance effect) {
        super.onEffectRemoved(effect);
        LocalPlayer client = connectedClient();
        if (client != null) client.removeEffectNoUpdate(effect.getEffect());
    }

    private void sendEffect(MobEffectInstance effect) {
        LocalPlayer client = connectedClient();
        if (client != null) client.forceAddEffect(new MobEffectInstance(effect), null);
    }

    // Respawn and teleport

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public BlockPos getRespawnPosition() { return respawnPosition; }
    public float getRespawnAngle() { return respawnAngle; }
    public boolean isRespawnForced() { return respawnForced; }
    /**
     * sendMessage is ignored and no PlayerSetSpawnEvent is posted here; the game lets that event
     * cancel the change, and tells the player a new spawn point was set when sendMessage is true.
     */
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos == null) {
            respawnDimension = Level.OVERWORLD;
            respawnPosition = null;
            respawnAngle = 0.0F;
            respawnForced = false;
        } else {
            respawnDimension = dimension;
            respawnPosition = pos;
            respawnAngle = angle;
            respawnForced = forced;
        }
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, java.util.Set.of(), yRot, xRot);
    }

    @Override
    public boolean teleportTo(ServerLevel target, double x, double y, double z, java.util.Set<net.minecraft.world.entity.RelativeMovement> relative, float yRot, float xRot) {
        ResourceKey<Level> from = level().dimension();
        boolean changesLevel = target != level();
        boolean moved = super.teleportTo(target, x, y, z, relative, yRot, xRot);
        if (moved && changesLevel) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, target.dimension()));
        return moved;
    }

    /** Copies what survives death (or everything, when leaving the End) from the old player object. */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        // The ender chest and the enchantment seed are not carried over in this stub, while the
        // game copies them from the old player on every respawn.
        this.gameType = that.gameType;
        this.stats = that.stats;
        this.receivedMessages.addAll(that.receivedMessages);
        getAttributes().assignBaseValues(that.getAttributes());
        if (keepEverything || level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            getInventory().replaceWith(that.getInventory());
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
        }
        if (keepEverything) {
            getAttributes().assignAllValues(that.getAttributes());
            foodData = that.foodData;
            for (var effect : that.getActiveEffects()) addEffect(new net.minecraft.world.effect.MobEffectInstance(effect));
            getPersistentData().merge(that.getPersistentData());
        } else if (that.getPersistentData().contains(PERSISTED_NBT_TAG)) {
            getPersistentData().put(PERSISTED_NBT_TAG, that.getPersistentData().get(PERSISTED_NBT_TAG).copy());
        }
        getAbilities().loadSaveData(abilitiesOf(that));
        setRespawnPosition(that.respawnDimension, that.respawnPosition, that.respawnAngle, that.respawnForced, false);
        setHealth(keepEverything ? that.getHealth() : getMaxHealth());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, that, !keepEverything));
    }

    private static CompoundTag abilitiesOf(Player player) {
        CompoundTag tag = new CompoundTag();
        player.getAbilities().addSaveData(tag);
        return tag;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("playerGameType", gameType.getId());
        if (respawnPosition != null) {
            tag.putInt("SpawnX", respawnPosition.getX());
            tag.putInt("SpawnY", respawnPosition.getY());
            tag.putInt("SpawnZ", respawnPosition.getZ());
            tag.putBoolean("SpawnForced", respawnForced);
            tag.putFloat("SpawnAngle", respawnAngle);
            tag.putString("SpawnDimension", respawnDimension.location().toString());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType", 99)) gameType = GameType.byId(tag.getInt("playerGameType"));
        if (tag.contains("SpawnX", 99)) {
            respawnPosition = new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ"));
            respawnForced = tag.getBoolean("SpawnForced");
            respawnAngle = tag.getFloat("SpawnAngle");
            if (tag.contains("SpawnDimension")) {
                respawnDimension = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                        net.minecraft.resources.ResourceLocation.parse(tag.getString("SpawnDimension")));
            }
        }
    }
}
