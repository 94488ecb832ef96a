/*
 * Moves skills and items from a target entity to a thief. transferableSkills lists candidate
 * skills. transferSkill looks the chosen skill up again in the target's storage, fires the Tensura
 * plunder event, checks again and grants it to the thief, removing it from the target unless the
 * server's skill-copy setting is on. stealRandomItem picks one ItemTheftAccess entry the thief has
 * room for and passes it to transferItem, which extracts it, inserts it and, on a partial insert,
 * tries to roll both sides back.
 */
package com.misaria.feature.konosuba;

import com.misaria.platform.config.PickpocketConfig;
import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.shared.progression.SkillGrantService;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class TheftService {
    /**
     * Empty when pet protection blocks skills or either entity has no skill storage. Unless
     * allowAdvancedTiers is set, only common, extra and intrinsic skills qualify.
     */
    public static List<ManasSkillInstance> transferableSkills(LivingEntity thief, LivingEntity target, boolean allowAdvancedTiers) {
        if (PetTheftProtection.blocksSkills(target)) return List.of();
        if (!(thief instanceof StorageHolder thiefHolder) || !(target instanceof StorageHolder targetHolder)) return List.of();
        Skills thiefSkills = thiefHolder.manasCore$getStorage(SkillStorage.getKey());
        Skills targetSkills = targetHolder.manasCore$getStorage(SkillStorage.getKey());
        return targetSkills.getLearnedSkills().stream()
                .filter(TheftService::isTransferable)
                .filter(instance -> thiefSkills.getSkill(instance.getSkill()).map(existing -> existing.getMastery() < 0.0).orElse(true))
                .filter(instance -> allowAdvancedTiers || eligibleAdventurer(instance))
                .toList();
    }

    public static boolean transferSkill(LivingEntity thief, LivingEntity target, ManasSkillInstance selected, boolean ignoreRestrictions) {
        if (PetTheftProtection.blocksSkills(target)) return false;
        if (!(thief instanceof StorageHolder thiefHolder) || !(target instanceof StorageHolder targetHolder)) return false;
        Skills source = targetHolder.manasCore$getStorage(SkillStorage.getKey());
        Skills destination = thiefHolder.manasCore$getStorage(SkillStorage.getKey());
        // The instance moved is the target's current one for the selected skill; if the target no
        // longer has it, null fails isTransferable.
        ManasSkillInstance authoritative = source.getSkill(selected.getSkill()).orElse(null);
        if (!isTransferable(authoritative)) return false;
        if (!ignoreRestrictions && !eligibleAdventurer(authoritative)) return false;
        if (destination.getSkill(authoritative.getSkill()).map(existing -> existing.getMastery() >= 0.0).orElse(false)) return false;
        // Listeners may replace the skill through requested. skillCopy decides whether the target
        // keeps the skill, and the event receives the inverted flag.
        Changeable<ManasSkill> requested = Changeable.of(authoritative.getSkill());
        boolean copy = ServerBalanceConfig.skillCopy(target);
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, thief, !copy, requested).isFalse() || requested.get() == null) return false;
        // After the event the checks repeat, and the possibly swapped skill is looked up in the
        // target's storage again.
        if (PetTheftProtection.blocksSkills(target)) return false;
        authoritative = source.getSkill(requested.get()).orElse(null);
        if (!isTransferable(authoritative)) return false;
        if (!ignoreRestrictions && !eligibleAdventurer(authoritative)) return false;
        if (destination.getSkill(authoritative.getSkill()).map(existing -> existing.getMastery() >= 0.0).orElse(false)) return false;
        // Mastery is read from the target before granting; for an unmastered skill it is written
        // onto the thief's new instance afterwards.
        double mastery = authoritative.getMastery();
        boolean mastered = authoritative.isMastered(target);
        SkillGrantService.Result result = SkillGrantService.grant(destination, thief, authoritative.getSkill(), mastered, true);
        if (!result.changed()) return false;
        if (!mastered) destination.getSkill(authoritative.getSkill()).ifPresent(granted -> {
            granted.setMastery(mastery);
            granted.markDirty();
        });
        // Only when copying is off does the target forget the skill and get a message naming the
        // thief.
        if (!copy) {
            source.forgetSkill(authoritative);
            target.sendSystemMessage(Component.translatable("tensura.skill.forget.stolen",
                    authoritative.getSkill().getChatDisplayName(true), thief.getName()));
            source.markDirty();
        }
        destination.markDirty();
        return true;
    }

    /**
     * Candidates must be owned by the target and fit the thief's inventory; one is chosen
     * uniformly at random, and no candidate means false.
     */
    public static boolean stealRandomItem(Player thief, LivingEntity target, boolean includeEquipment) {
        List<ItemTheftAccess.Entry> candidates = ItemTheftAccess.entries(target, includeEquipment).stream()
                .filter(entry -> entry.ownerId().equals(target.getUUID()))
                .filter(entry -> canReceive(thief, entry.display()))
                .toList();
        return candidates.isEmpty() ? false : transferItem(thief, candidates.get(thief.getRandom().nextInt(candidates.size())));
    }

    public static boolean transferItem(Player thief, ItemTheftAccess.Entry source) {
        ItemStack preview = source.display();
        // Stealability, the owner-aware ban and space are checked again, since the entry may have
        // been listed earlier.
        if (!ItemTheftAccess.stealable(preview)
                || PickpocketConfig.isBanned(preview, source.playerOwned()) || !canReceive(thief, preview)) return false;
        // The thief's whole inventory is snapshotted before extraction so that a partial insert
        // can be undone.
        List<ItemStack> recipientBefore = snapshotInventory(thief);
        ItemStack stolen = source.extract();
        if (stolen.isEmpty()) return false;
        // Inventory.add shrinks stolen by what it places, so original keeps the full extracted
        // stack for restoring the source.
        ItemStack original = stolen.copy();
        boolean inserted = thief.getInventory().add(stolen);
        if (inserted && stolen.isEmpty()) {
            thief.getInventory().setChanged();
            return true;
        }
        // Both sides must roll back together; restoring only the source would duplicate the part
        // that was already inserted into the thief's inventory.
        if (source.restore(original)) {
            restoreInventory(thief, recipientBefore);
            return false;
        }
        // When the source refuses the stack back, what is left is offered to the thief once more,
        // and the result is true only if all of it went in.
        if (!stolen.isEmpty()) thief.getInventory().add(stolen);
        thief.getInventory().setChanged();
        return stolen.isEmpty();
    }

    /**
     * Estimates room over slots 0..35 only. An empty slot takes up to the smaller of the stack and
     * inventory limits; a matching stack takes its gap to that limit. 10 items of max 16, with a
     * matching slot at 12, use 4 there and 6 of the next empty slot, giving true.
     */
    public static boolean canReceive(Player player, ItemStack stack) {
        int remaining = stack.getCount();
        int maximum = Math.min(stack.getMaxStackSize(), player.getInventory().getMaxStackSize());
        for (int slot = 0; slot < 36 && remaining > 0; ++slot) {
            ItemStack existing = player.getInventory().getItem(slot);
            if (existing.isEmpty()) remaining -= maximum;
            else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                remaining -= Math.max(0, Math.min(maximum, existing.getMaxStackSize()) - existing.getCount());
            }
        }
        return remaining <= 0;
    }

    private static List<ItemStack> snapshotInventory(Player player) {
        List<ItemStack> snapshot = new ArrayList<>(player.getInventory().getContainerSize());
        for (int slot = 0; slot < player.getInventory().getContainerSize(); ++slot) {
            snapshot.add(player.getInventory().getItem(slot).copy());
        }
        return snapshot;
    }

    /**
     * Writes every snapshotted slot back, overwriting whatever the failed insert placed.
     */
    private static void restoreInventory(Player player, List<ItemStack> snapshot) {
        for (int slot = 0; slot < snapshot.size(); ++slot) {
            player.getInventory().setItem(slot, snapshot.get(slot).copy());
        }
        player.getInventory().setChanged();
    }

    private static boolean eligibleAdventurer(ManasSkillInstance instance) {
        return instance.getSkill() instanceof Skill skill
                && (skill.getType() == Skill.SkillType.COMMON
                || skill.getType() == Skill.SkillType.EXTRA
                || skill.getType() == Skill.SkillType.INTRINSIC);
    }

    /**
     * Excludes null, negative-mastery and temporary skills, non-Tensura skills, skills blocked by
     * server config for their id and type, those tagged against plundering and those
     * SkillGrantService reports as created.
     */
    private static boolean isTransferable(ManasSkillInstance instance) {
        return instance != null
                && instance.getMastery() >= 0.0
                && !instance.isTemporarySkill()
                && instance.getSkill() instanceof Skill skill
                && !ServerBalanceConfig.blocksSkillTransfer(instance.getSkillId(), skill.getType())
                && !instance.is(TensuraSkillTags.NO_PLUNDERING)
                && !SkillGrantService.isCreated(instance);
    }

    private TheftService() {
    }
}
