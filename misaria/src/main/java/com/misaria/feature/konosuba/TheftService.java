/*
 * Carries out skill and item theft from a target to a thief under per-entity locks.
 * transferableSkills lists skills the thief may take. transferSkill locks both UUIDs, then
 * transferSkillLocked checks the skill against the target's storage, the copy rules and the
 * thief's known skills. It fires the plunder event, checks again and grants the skill, as a copy
 * or by removing it from the target. transferItem moves one ItemTheftAccess entry under a
 * TheftRecovery lock, returning or parking what the thief cannot hold.
 */
package com.misaria.feature.konosuba;

import com.misaria.platform.config.CopyRulesConfig;
import com.misaria.platform.config.PickpocketConfig;
import com.misaria.platform.config.ServerBalanceConfig;
import com.misaria.shared.inventory.SyntheticBodySafety;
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

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class TheftService {
    /**
     * UUIDs of entities taking part in a skill transfer; an entity already on either side of one
     * transfer makes an overlapping transfer fail.
     */
    private static final Set<UUID> ACTIVE_SKILL_TRANSFERS = ConcurrentHashMap.newKeySet();

    /**
     * fortuneGod picks the copier name the copy rules see and lifts the common, extra or intrinsic
     * type limit. A skill the thief holds with negative mastery counts as not learned.
     */
    public static List<ManasSkillInstance> transferableSkills(LivingEntity thief, LivingEntity target, boolean fortuneGod) {
        if (!SyntheticBodySafety.canTransfer(thief, target)) return List.of();
        if (com.misaria.feature.konosuba.PetTheftProtection.blocksSkills(target)) return List.of();
        if (!(thief instanceof StorageHolder thiefHolder) || !(target instanceof StorageHolder targetHolder)) return List.of();
        Skills thiefSkills = thiefHolder.manasCore$getStorage(SkillStorage.getKey());
        Skills targetSkills = targetHolder.manasCore$getStorage(SkillStorage.getKey());
        return targetSkills.getLearnedSkills().stream()
                .filter(TheftService::isTransferable)
                .filter(skill -> TheftService.transferAllowed(skill, fortuneGod, target))
                .filter(skill -> thiefSkills.getSkill(skill.getSkill()).map(known -> known.getMastery() < 0).orElse(true))
                .filter(skill -> fortuneGod || eligibleAdventurer(skill)).toList();
    }

    public static boolean transferSkill(LivingEntity thief, LivingEntity target, ManasSkillInstance source, boolean fortuneGod) {
        // A thief targeting itself passes the first add but fails the second, which then releases
        // the thief's lock; a null source fails before any lock is taken.
        if (!SyntheticBodySafety.canTransfer(thief, target) || source == null || !ACTIVE_SKILL_TRANSFERS.add(thief.getUUID())) return false;
        if (!ACTIVE_SKILL_TRANSFERS.add(target.getUUID())) { ACTIVE_SKILL_TRANSFERS.remove(thief.getUUID()); return false; }
        try { return transferSkillLocked(thief, target, source, fortuneGod); }
        finally { ACTIVE_SKILL_TRANSFERS.remove(thief.getUUID()); ACTIVE_SKILL_TRANSFERS.remove(target.getUUID()); }
    }
    private static boolean transferSkillLocked(LivingEntity thief, LivingEntity target, ManasSkillInstance source, boolean fortuneGod) {
        if (!SyntheticBodySafety.canTransfer(thief, target) || source == null) return false;
        if (com.misaria.feature.konosuba.PetTheftProtection.blocksSkills(target)) return false;
        if (!(thief instanceof StorageHolder thiefHolder) || !(target instanceof StorageHolder targetHolder)) return false;
        Skills plunder = targetHolder.manasCore$getStorage(SkillStorage.getKey());
        Skills personal = thiefHolder.manasCore$getStorage(SkillStorage.getKey());
        // Checks run on the target's current instance of the requested skill, not on the passed
        // instance; a skill the target no longer has gives null and fails isTransferable.
        ManasSkillInstance current = plunder.getSkill(source.getSkill()).orElse(null);
        if (!isTransferable(current) || !transferAllowed(current, fortuneGod, target)) return false;
        if (!fortuneGod && !eligibleAdventurer(current)) return false;
        if (personal.getSkill(current.getSkill()).map(skill -> skill.getMastery() >= 0).orElse(false)) return false;
        Changeable<ManasSkill> selected = Changeable.of(current.getSkill());
        boolean clone = ServerBalanceConfig.skillCopy(target);
        if (!transferAllowed(current, fortuneGod, target)) return false;
        // Listeners may veto through the event result or replace the skill in selected; clearing
        // it to null also cancels.
        if (TensuraSkillEvents.SKILL_PLUNDER.invoker().plunder(target, thief, !clone, selected).isFalse() || selected.get() == null) return false;
        // Listeners may have swapped the skill or changed state, so validate again
        if (com.misaria.feature.konosuba.PetTheftProtection.blocksSkills(target) || !SyntheticBodySafety.canTransfer(thief, target)) return false;
        current = plunder.getSkill(selected.get()).orElse(null);
        if (!isTransferable(current) || !transferAllowed(current, fortuneGod, target)) return false;
        if (!fortuneGod && !eligibleAdventurer(current)) return false;
        if (personal.getSkill(current.getSkill()).map(skill -> skill.getMastery() >= 0).orElse(false)) return false;
        // Mastery and mastered state are read from the target's instance before granting, and an
        // unmastered skill's exact mastery is later written onto the thief's new instance.
        double mastery = current.getMastery(); boolean mastered = current.isMastered(target);
        // Copy mode grants through grantCopied, which also receives the copier name and the
        // target; a grant that changes nothing ends with false, and the target keeps the skill.
        SkillGrantService.Result result = clone
                ? SkillGrantService.grantCopied(personal, thief, current.getSkill(), mastered, true, copier(fortuneGod), target)
                : SkillGrantService.grant(personal, thief, current.getSkill(), mastered, true);
        if (!result.changed()) return false;
        if (!mastered) personal.getSkill(current.getSkill()).ifPresent(skill -> { skill.setMastery(mastery); skill.markDirty(); });
        // Only in steal mode does the target forget the skill and get a message naming the thief.
        if (!clone) {
            plunder.forgetSkill(current);
            target.sendSystemMessage(Component.translatable("tensura.skill.forget.stolen", current.getSkill().getChatDisplayName(true), thief.getName()));
            plunder.markDirty();
        }
        personal.markDirty(); return true;
    }
    public static boolean stealRandomItem(Player thief, LivingEntity target, boolean armor) {
        // Only entries owned by the target that fit the thief's inventory are candidates; one is
        // chosen uniformly at random.
        List<ItemTheftAccess.Entry> entries = ItemTheftAccess.entries(target, armor).stream().filter(e -> e.ownerId().equals(target.getUUID()))
                .filter(e -> canReceive(thief, e.display())).toList();
        if (entries.isEmpty()) return false;
        return transferItem(thief, entries.get(thief.getRandom().nextInt(entries.size())));
    }
    public static boolean transferItem(Player thief, ItemTheftAccess.Entry source) {
        // Refuses synthetic thieves, stealing from oneself, thieves with items still waiting in
        // TheftRecovery, and a thief or owner already locked; the lock is released in the finally
        // block.
        if (thief == null || source == null || !SyntheticBodySafety.realSource(thief) || thief.getUUID().equals(source.ownerId())
                || TheftRecovery.pending(thief) || !TheftRecovery.begin(thief, source.ownerId())) return false;
        try {
            // Stealability, space and the owner-aware ban are checked again because the entry may
            // have been listed earlier.
            ItemStack prototype = source.display();
            if (!ItemTheftAccess.stealable(prototype) || !canReceive(thief, prototype)
                    || PickpocketConfig.isBanned(prototype, source.playerOwned())) return false;
            ItemStack taken = source.extract();
            if (taken.isEmpty()) return false;
            // Inventory.add shrinks the stack it receives by what it places, so it works on a
            // separate copy, and the drop in count is what moved.
            taken = taken.copy();
            int before = taken.getCount();
            thief.getInventory().add(taken);
            int moved = before - taken.getCount();
            // Whatever neither fits the thief nor goes back to the owner is kept for later delivery
            if (!taken.isEmpty()) TheftRecovery.retain(thief, source.restoreRemainder(taken.copy()));
            thief.getInventory().setChanged();
            // Success means at least one item reached the thief: with 10 extracted and 7 placed, 3
            // go back to the owner or into recovery, and the result is true.
            return moved > 0;
        } finally { TheftRecovery.end(thief, source.ownerId()); }
    }
    public static boolean canReceive(Player player, ItemStack stack) {
        // Estimates room in slots 0..35 only. An empty slot takes up to the smaller of the two
        // limits; a matching stack takes its gap to that limit. 10 items of max 16 next to a
        // matching slot at 12 use 4 there and 6 in an empty slot.
        int remaining = stack.getCount(), limit = Math.min(stack.getMaxStackSize(), player.getInventory().getMaxStackSize());
        for (int i = 0; i < 36 && remaining > 0; i++) {
            ItemStack existing = player.getInventory().getItem(i);
            if (existing.isEmpty()) remaining -= limit;
            else if (ItemStack.isSameItemSameComponents(existing, stack)) remaining -= Math.max(0, Math.min(limit, existing.getMaxStackSize()) - existing.getCount());
        }
        return remaining <= 0;
    }
    private static String copier(boolean fortune) { return fortune ? "fortune_god_kazuma" : "adventurer"; }
    /**
     * CopyRulesConfig is told which copier is acting and, as the last argument, true when the
     * target would lose the skill.
     */
    private static boolean transferAllowed(ManasSkillInstance skill, boolean fortune, LivingEntity target) {
        return skill != null && CopyRulesConfig.allows(skill.getSkill(), copier(fortune), target, !ServerBalanceConfig.skillCopy(target));
    }
    private static boolean eligibleAdventurer(ManasSkillInstance skill) {
        return skill.getSkill() instanceof Skill base && (base.getType() == Skill.SkillType.COMMON
                || base.getType() == Skill.SkillType.EXTRA || base.getType() == Skill.SkillType.INTRINSIC);
    }
    /**
     * Excludes null, negative-mastery and temporary skills, non-Tensura skills, those tagged
     * against plundering and those SkillGrantService reports as created.
     */
    private static boolean isTransferable(ManasSkillInstance skill) { return skill != null && skill.getMastery() >= 0 && !skill.isTemporarySkill() && skill.getSkill() instanceof Skill && !skill.is(TensuraSkillTags.NO_PLUNDERING) && !SkillGrantService.isCreated(skill); }
    private TheftService() {}
}
