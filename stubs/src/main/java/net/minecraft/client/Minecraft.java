// Stand-in for the game's Minecraft client: a plain singleton holding the client's player, level, screen and helpers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window = new Window(427, 240);
    private final Camera camera = new Camera();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(camera, font);
    private DeltaTracker timer = DeltaTracker.ONE;
    private MinecraftServer singleplayerServer;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    /** One client tick: the attack key's clicks (with no screen open), the level's time and entities, the particles, between the client tick events. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen == null && player != null) {
            while (options.keyAttack.consumeClick()) startAttack();
        }
        if (level != null) {
            level.tickTime();
            level.tickEntities();
        }
        particleEngine.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * The client joins as this server player, or takes it over on its respawn, as on the game's login and respawn
     * packets: a LocalPlayer of its own (same profile, id, position and age) in a fresh ClientLevel (kept on a
     * respawn in the same dimension), and the connection, so that what the server sends the player reaches this
     * client and payloads it sends come from the player.
     */
    public LocalPlayer connect(ServerPlayer connected, boolean respawn) {
        setScreen(null);
        if (respawn && level.dimension() == connected.level().dimension()) player.discard();
        else level = new ClientLevel(connected.level().dimension());
        level.setGameTime(connected.level().getGameTime());
        player = new LocalPlayer(this, level, connected.getGameProfile(), new StatsCounter());
        player.setId(connected.getId());
        player.setPos(connected.position());
        player.tickCount = connected.tickCount;
        level.addEntity(player);
        if (!respawn) gameMode = new MultiPlayerGameMode(this);
        PacketDistributor.setLocalPlayer(connected);
        return player;
    }

    /** Leaving the server: the player logs out and the client level unloads, then both are gone. */
    public void disconnect() {
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player));
        if (level != null) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        setScreen(null);
        player = null;
        level = null;
        gameMode = null;
        PacketDistributor.setLocalPlayer(null);
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Left click: on empty space (no hit or a miss) posts LeftClickEmpty, then swings; block and entity hits are not sent from this stand-in. */
    public boolean startAttack() {
        if (player == null) return false;
        if (hitResult == null || hitResult.getType() == HitResult.Type.MISS) NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickEmpty(player));
        player.swing(InteractionHand.MAIN_HAND);
        return false;
    }

    /** Right click: for each hand holding nothing while aiming at empty space, posts RightClickEmpty. */
    public void startUseItem() {
        if (player == null) return;
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).isEmpty() && (hitResult == null || hitResult.getType() == HitResult.Type.MISS)) {
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickEmpty(player, hand));
            }
        }
    }

    public Window getWindow() {
        return window;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public void setTimer(DeltaTracker timer) {
        this.timer = timer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }
}
