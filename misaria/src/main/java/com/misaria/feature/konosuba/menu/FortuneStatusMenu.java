/*
 * Server and client menu for the Fortune God status screen; it has no item slots and syncs 14 long
 * values as 28 ContainerData ints. On the server, open builds a ContainerData that reads
 * KonosubaData and EP values afresh on every get. The client constructor starts from blank
 * SimpleContainerData that vanilla data-slot sync fills, and the accessors rejoin each low/high
 * pair. Button ids encode a stat ordinal and a step size; after a change, the server reconciles
 * status and broadcasts the new values.
 */
package com.misaria.feature.konosuba.menu;

import com.misaria.feature.konosuba.data.KonosubaData;
import com.misaria.feature.konosuba.skill.FortuneGodSkill;
import com.misaria.platform.config.KonosubaConfig;
import com.misaria.registry.MisariaMenus;
import com.misaria.registry.MisariaSkills;
import com.misaria.shared.progression.EpQueries;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * Each value is a long split over two ContainerData ints (low, high).
 */
public final class FortuneStatusMenu extends AbstractContainerMenu {
    /**
     * Checked before decoding, so id 100 never reads as ordinal 33 with step 10; every other id is
     * ordinal * 3 + step index.
     */
    public static final int RESET_BUTTON = 100;
    private static final int STAT_DATA = 0;
    /**
     * Every offset is even: the low int sits at the offset and the high int at offset + 1.
     */
    private static final int REMAINING_DATA = 16;
    private static final int ALLOCATED_DATA = 18;
    private static final int AVAILABLE_DATA = 20;
    private static final int MAXIMUM_EP_DATA = 22;
    private static final int ELIGIBLE_EP_DATA = 24;
    private static final int EXCLUDED_EP_DATA = 26;
    private static final int DATA_COUNT = 28;

    private final ContainerData data;
    private final Player owner;

    /**
     * Client-side constructor; the buffer carries nothing, and values arrive through data-slot
     * updates.
     */
    public FortuneStatusMenu(int id, Inventory inventory, RegistryFriendlyByteBuf ignored) {
        this(id, inventory, new SimpleContainerData(DATA_COUNT), inventory.player);
    }

    private FortuneStatusMenu(int id, Inventory inventory, ContainerData data, Player owner) {
        super(MisariaMenus.FORTUNE_STATUS.get(), id);
        this.data = data;
        this.owner = owner;
        // Registration of exactly these 28 ints must match on both sides, or slot indexes would
        // not line up.
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);
    }

    public static void open(ServerPlayer player) {
        if (!KonosubaConfig.VALUES.adventurer.statusEnabled.get()
                || SkillAPI.getSkillsFrom(player)
                .getSkill(MisariaSkills.FORTUNE_GOD.get()).isEmpty()) {
            return;
        }
        // Reconciling before opening makes the first values sent reflect current rewards.
        FortuneGodSkill.reconcileStatusRewards(player);
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, ignored) -> new FortuneStatusMenu(id, inventory, serverData(player), player),
                Component.translatable("menu.misaria.fortune_status")));
    }

    /**
     * Checked while the window is open, so disabling status in config or losing the skill closes
     * it.
     */
    @Override public boolean stillValid(Player player) {
        return player == owner && KonosubaConfig.VALUES.adventurer.statusEnabled.get()
                && SkillAPI.getSkillsFrom(player)
                .getSkill(MisariaSkills.FORTUNE_GOD.get()).isPresent();
    }

    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the owning server player acts; on the client this returns false.
        if (player != owner || !(player instanceof ServerPlayer serverPlayer)) return false;
        if (id == RESET_BUTTON) {
            KonosubaData.resetStatus(player);
            FortuneGodSkill.resetStatusGrants(player);
            FortuneGodSkill.reconcileStatus(player);
            broadcastChanges();
            return true;
        }
        // For example, id 7 gives ordinal 2 and operation 1, which allocates 10 points to the
        // third stat.
        int ordinal = id / 3;
        int operation = id % 3;
        if (ordinal < 0 || ordinal >= KonosubaData.Stat.values().length) return false;
        long amount = switch (operation) {
            case 0 -> 1L;
            case 1 -> 10L;
            case 2 -> 100L;
            default -> 0L;
        };
        KonosubaData.Stat stat = KonosubaData.Stat.values()[ordinal];
        // If allocation refuses, no reconcile, reward or sync happens and the click reports
        // failure.
        if (!KonosubaData.allocate(player, stat, amount)) return false;
        FortuneGodSkill.reconcileStatus(player);
        // Rewards are rolled once per successful click, not per point allocated.
        FortuneGodSkill.grantRandomStatusRewards(serverPlayer, stat);
        broadcastChanges();
        return true;
    }

    public long stat(KonosubaData.Stat stat) { return pair(STAT_DATA + stat.ordinal() * 2); }
    public long remaining() { return pair(REMAINING_DATA); }
    public long allocated() { return pair(ALLOCATED_DATA); }
    public long available() { return pair(AVAILABLE_DATA); }
    public long maximumEp() { return pair(MAXIMUM_EP_DATA); }
    public long eligibleEp() { return pair(ELIGIBLE_EP_DATA); }
    public long excludedEp() { return pair(EXCLUDED_EP_DATA); }
    private long pair(int index) { return join(data.get(index), data.get(index + 1)); }

    private static ContainerData serverData(ServerPlayer player) {
        return new ContainerData() {
            @Override public int get(int index) {
                if (index < 0 || index >= DATA_COUNT) return 0;
                // Clearing bit 0 maps both halves to their pair: index 19 becomes 18, the
                // allocated value, and returns its high int.
                int pairIndex = index & ~1;
                long value = pairIndex < REMAINING_DATA
                        ? KonosubaData.stat(player, KonosubaData.Stat.values()[pairIndex / 2])
                        : switch (pairIndex) {
                            case REMAINING_DATA -> KonosubaData.remaining(player);
                            case ALLOCATED_DATA -> KonosubaData.allocated(player);
                            case AVAILABLE_DATA -> KonosubaData.statusPointsAvailable(player);
                            // EP values are doubles and are rounded to the nearest long before
                            // splitting.
                            case MAXIMUM_EP_DATA -> Math.round(EpQueries.maximum(player));
                            case ELIGIBLE_EP_DATA -> Math.round(KonosubaData.eligibleMaximumEp(player));
                            case EXCLUDED_EP_DATA -> Math.round(KonosubaData.excludedStatusEp(player));
                            default -> 0L;
                        };
                return index == pairIndex ? low(value) : high(value);
            }
            // Writes are ignored; the server values come only from KonosubaData and EP queries.
            @Override public void set(int index, int value) {}
            @Override public int getCount() { return DATA_COUNT; }
        };
    }

    private static int low(long value) { return (int) value; }
    private static int high(long value) { return (int) (value >>> 32); }
    private static long join(int low, int high) {
        // The low half is widened unsigned so its sign bit does not fill the high bits. For
        // example, 0x1FFFFFFFF splits into low -1 and high 1 and joins back exactly; a plain cast
        // of -1 would OR in all ones.
        return ((long) high << 32) | Integer.toUnsignedLong(low);
    }
}
