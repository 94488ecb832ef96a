/*
 * A menu with no item slots, used to pick a player for the void call skill. On the server, open
 * lists the other online players, opens the menu on the caller and writes the targets, mode and
 * approach flag to the client, whose buffer constructor reads them back in the same order. The
 * client lists the entries through targetCount and target. A click sends a button index, which the
 * server maps to a target and passes to VoidCallRuntime, either to pull that player into the void
 * or to move the caller to them. The client instance has no skill, so its clickMenuButton always
 * returns false.
 */
package com.misaria.feature.voidstorage.menu;

import com.misaria.feature.voidstorage.runtime.VoidCallRuntime;
import com.misaria.registry.MisariaMenus;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class VoidCallMenu extends AbstractContainerMenu {
    public static final int MAX_TARGETS = 64;

    private final Player owner;
    private final List<TargetEntry> targets;
    private final ManasSkillInstance skill;
    private final int mode;
    private final boolean approach;

    public VoidCallMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        // Java evaluates arguments from left to right, so readTargets reads the list before the
        // mode and flag, which matches the order used by writeOpenData.
        this(id, inventory, readTargets(buffer), null, buffer.readVarInt(), buffer.readBoolean());
    }

    private VoidCallMenu(int id, Inventory inventory, List<TargetEntry> targets,
                         ManasSkillInstance skill, int mode, boolean approach) {
        super((MenuType<?>) MisariaMenus.VOID_CALL.get(), id);
        this.owner = inventory.player;
        // The list is cut to MAX_TARGETS and copied into an immutable list, so button indexes stay
        // fixed for the life of the menu.
        this.targets = List.copyOf(targets.subList(0, Math.min(MAX_TARGETS, targets.size())));
        this.skill = skill;
        this.mode = mode;
        this.approach = approach;
    }

    public static void open(ServerPlayer caller, ManasSkillInstance skill,
                            int mode, boolean approach) {
        // The caller is left out and the list is built once at opening, so it can go stale.
        // clickMenuButton looks each player up again by UUID.
        List<TargetEntry> targets = caller.server.getPlayerList().getPlayers().stream()
                .filter(candidate -> candidate != caller)
                .limit(MAX_TARGETS)
                .map(candidate -> new TargetEntry(candidate.getUUID(), candidate.getGameProfile().getName()))
                .toList();
        // With no one else online, the caller gets a message and no menu opens.
        if (targets.isEmpty()) {
            caller.displayClientMessage(Component.translatable("message.misaria.void_call.no_targets"), true);
            return;
        }
        Component title = Component.translatable(approach
                ? "menu.misaria.void_call.approach"
                : "menu.misaria.void_call");
        caller.openMenu(new SimpleMenuProvider(
                (id, inventory, ignored) -> new VoidCallMenu(id, inventory, targets, skill, mode, approach),
                title), buffer -> writeOpenData(buffer, targets, mode, approach));
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // This rejects a click from anyone but the owner, an index outside the list, and the
        // client-side instance, where skill is null.
        if (!(player instanceof ServerPlayer caller) || caller != owner
                || button < 0 || button >= targets.size() || skill == null) return false;
        // The skill is fetched again from the caller's current skills instead of using the
        // instance captured at opening, so the cooldown check uses present state.
        ManasSkillInstance authoritative = (ManasSkillInstance) SkillAPI.getSkillsFrom(caller)
                .getSkill(skill.getSkill()).orElse(null);
        if (authoritative == null || authoritative.onCoolDown(mode)) return false;
        TargetEntry selected = targets.get(button);
        ServerPlayer target = caller.server.getPlayerList().getPlayer(selected.id());
        // The chosen player may have logged out since the menu opened, and then the lookup returns
        // null.
        if (target == null || target == caller) return false;
        if (approach) {
            VoidCallRuntime.approach(caller, target, authoritative, mode);
        } else {
            VoidCallRuntime.attempt(caller, target, authoritative, mode);
        }
        // The menu closes after any dispatched click, whatever the runtime call returned.
        caller.closeContainer();
        return true;
    }

    @Override public boolean stillValid(Player player) { return player == owner; }
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    public int targetCount() { return targets.size(); }
    public TargetEntry target(int index) {
        return index >= 0 && index < targets.size() ? targets.get(index) : null;
    }

    private static void writeOpenData(RegistryFriendlyByteBuf buffer, List<TargetEntry> targets,
                                      int mode, boolean approach) {
        // The written count matches the number of entries the loop writes. Names are limited to 64
        // characters on both write and read.
        buffer.writeVarInt(Math.min(MAX_TARGETS, targets.size()));
        for (int index = 0; index < targets.size() && index < MAX_TARGETS; index++) {
            TargetEntry entry = targets.get(index);
            buffer.writeUUID(entry.id());
            buffer.writeUtf(entry.name(), 64);
        }
        buffer.writeVarInt(mode);
        buffer.writeBoolean(approach);
    }

    private static List<TargetEntry> readTargets(RegistryFriendlyByteBuf buffer) {
        // The count is clamped, so a negative value reads as no targets and a large one as 64.
        int count = Math.clamp(buffer.readVarInt(), 0, MAX_TARGETS);
        List<TargetEntry> targets = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            targets.add(new TargetEntry(buffer.readUUID(), buffer.readUtf(64)));
        }
        return targets;
    }

    public record TargetEntry(UUID id, String name) {}
}
