// Stand-in for ManasCore's SkillStorage: an entity's learned skill instances and held skills, with the press/hold/release/toggle/tick paths.
package io.github.manasmods.manascore.skill.impl;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.manascore.storage.api.Storage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.manascore.storage.api.StorageKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public class SkillStorage extends Storage implements Skills {
    private static final StorageKey<SkillStorage> KEY = new StorageKey<>(
            ResourceLocation.fromNamespaceAndPath("manascore", "skill_storage"), SkillStorage.class, SkillStorage::new);

    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();
    private final List<TickingSkill> heldSkills = new ArrayList<>();
    private int tickCounter;

    public SkillStorage(StorageHolder holder) { super(holder); }

    public static StorageKey<SkillStorage> getKey() { return KEY; }

    @Override public LivingEntity getOwner() { return (LivingEntity) holder; }

    @Override public Collection<ManasSkillInstance> getLearnedSkills() { return List.copyOf(skills.values()); }

    @Override public Optional<ManasSkillInstance> getSkill(ResourceLocation skillId) {
        return Optional.ofNullable(skillId == null ? null : skills.get(skillId));
    }

    @Override public boolean learnSkill(ManasSkillInstance instance, MutableComponent message) {
        ResourceLocation id = instance.getSkillId();
        if (id == null || skills.containsKey(id)) return false;
        LivingEntity owner = getOwner();
        if (!instance.canLearnSkill(owner)) return false;
        Changeable<MutableComponent> msg = Changeable.of(message);
        if (SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(instance, owner, msg).isFalse()) return false;
        instance.setOwningStorage(this);
        skills.put(id, instance);
        instance.onLearnSkill(owner);
        if (msg.isPresent()) owner.sendSystemMessage(msg.get());
        markDirty();
        return true;
    }

    @Override public void forgetSkill(ResourceLocation skillId, MutableComponent message) {
        ManasSkillInstance instance = skillId == null ? null : skills.get(skillId);
        if (instance == null) return;
        LivingEntity owner = getOwner();
        Changeable<MutableComponent> msg = Changeable.of(message);
        if (SkillEvents.REMOVE_SKILL.invoker().removeSkill(instance, owner, msg).isFalse()) return;
        skills.remove(skillId);
        heldSkills.removeIf(held -> skillId.equals(held.getSkill().getRegistryName()));
        instance.onForgetSkill(owner);
        if (msg.isPresent()) owner.sendSystemMessage(msg.get());
        markDirty();
    }

    @Override public void updateSkill(ManasSkillInstance instance, boolean sync) {
        ResourceLocation id = instance.getSkillId();
        if (id == null) return;
        instance.setOwningStorage(this);
        skills.put(id, instance);
        markDirty();
    }

    @Override public Collection<TickingSkill> getHeldSkills() { return heldSkills; }

    /** A change is synced at once: the client connected as the owning player gets a copy of the skills and held skills. */
    @Override public void markDirty() {
        super.markDirty();
        // Unlike ManasCore, which syncs storage to the owning player's client over the network,
        // this stub copies the saved skills and a copy of each held skill straight into the
        // storage of the owner's client-side player object.
        LocalPlayer client = holder instanceof ServerPlayer player ? player.connectedClient() : null;
        if (client == null) return;
        SkillStorage copy = client.manasCore$getStorage(KEY);
        CompoundTag data = new CompoundTag();
        save(data);
        copy.load(data);
        for (TickingSkill held : heldSkills) copy.heldSkills.add(held.copy());
    }

    /** Key pressed: runs onPressed and starts holding the skill. */
    public void handleSkillPress(ManasSkillInstance instance, int keyNumber, int mode) {
        startHoldSkill(instance, keyNumber, mode);
    }

    public boolean startHoldSkill(ManasSkillInstance instance, int keyNumber, int mode) {
        LivingEntity owner = getOwner();
        Changeable<ManasSkillInstance> changed = Changeable.of(instance);
        if (SkillEvents.ACTIVATE_SKILL.invoker().activateSkill(changed, owner, keyNumber, mode).isFalse()) return false;
        ManasSkillInstance active = changed.get();
        if (active == null || !active.canActivateSkill(owner, mode)) return false;
        if (active.onCoolDown(mode) && !active.canIgnoreCoolDown(owner, mode)) return false;
        active.onPressed(owner, keyNumber, mode);
        heldSkills.removeIf(held -> held.getSkill() == active.getSkill());
        heldSkills.add(new TickingSkill(active.getSkill(), keyNumber, mode));
        active.addHeldAttributeModifiers(owner, mode);
        markDirty();
        return true;
    }

    /** Key released (or the hold interrupted): stops holding a held skill and runs onRelease (on interruption only if the skill asks for it). */
    public void handleSkillRelease(ManasSkillInstance instance, int keyNumber, int mode, boolean interrupted) {
        LivingEntity owner = getOwner();
        TickingSkill held = heldSkills.stream().filter(h -> h.getSkill() == instance.getSkill()).findFirst().orElse(null);
        if (held == null) return;
        int heldTicks = held.getDuration();
        heldSkills.remove(held);
        instance.removeAttributeModifiers(owner, mode);
        if (interrupted && !instance.shouldTriggerReleaseOnHeldInterrupt(owner, keyNumber, mode)) return;
        Changeable<ManasSkillInstance> changed = Changeable.of(instance);
        if (SkillEvents.RELEASE_SKILL.invoker().releaseSkill(changed, owner, keyNumber, mode, heldTicks).isFalse()) return;
        if (changed.isPresent()) changed.get().onRelease(owner, heldTicks, keyNumber, mode);
        markDirty();
    }

    /** Toggle key: flips the toggled state and runs onToggleOn/onToggleOff. */
    public boolean handleSkillToggle(ManasSkillInstance instance) {
        LivingEntity owner = getOwner();
        Changeable<ManasSkillInstance> changed = Changeable.of(instance);
        if (SkillEvents.TOGGLE_SKILL.invoker().toggleSkill(changed, owner).isFalse() || changed.isEmpty()) return false;
        ManasSkillInstance target = changed.get();
        if (!target.canBeToggled(owner)) return false;
        target.setToggled(!target.isToggled());
        if (target.isToggled()) target.onToggleOn(owner);
        else target.onToggleOff(owner);
        markDirty();
        return true;
    }

    public void handleSkillScroll(ManasSkillInstance instance, int mode, double delta) {
        LivingEntity owner = getOwner();
        Changeable<ManasSkillInstance> changed = Changeable.of(instance);
        if (SkillEvents.SKILL_SCROLL.invoker().scroll(changed, owner, mode, delta).isFalse() || changed.isEmpty()) return;
        changed.get().onScroll(owner, delta, mode);
    }

    /**
     * Client side of the mouse wheel turned while skills are held: each held skill's scroll is offered to
     * SKILL_SCROLL_CLIENT, and those not interrupted go to the server, whose storage handles the scroll.
     */
    public void handleSkillScrollClient(double delta) {
        LivingEntity owner = getOwner();
        for (TickingSkill held : List.copyOf(heldSkills)) {
            ManasSkillInstance instance = getSkill(held.getSkill()).orElse(null);
            if (instance == null) continue;
            Changeable<Integer> mode = Changeable.of(held.getMode());
            if (SkillEvents.SKILL_SCROLL_CLIENT.invoker().scroll(instance, owner, mode, delta).isFalse()) continue;
            // Unlike ManasCore, where the client sends the scroll to the server in a packet, this
            // stub reaches the server-side player directly and calls its storage's
            // handleSkillScroll.
            ServerPlayer server = PacketDistributor.getLocalPlayer();
            if (server == null) continue;
            SkillStorage storage = server.manasCore$getStorage(KEY);
            storage.getSkill(held.getSkill()).ifPresent(served -> storage.handleSkillScroll(served, mode.get(), delta));
        }
    }

    /** One game tick: ticking skills, held skills (onHeld gets the ticks held so far, 0 first), and once a second cooldowns and temporary skills. */
    public void tick() {
        LivingEntity owner = getOwner();
        for (ManasSkillInstance instance : getLearnedSkills()) {
            if (!skills.containsValue(instance)) continue;
            if (SkillEvents.SKILL_PRE_TICK.invoker().tick(instance, owner).isFalse()) continue;
            if (instance.canTick(owner)) instance.onTick(owner);
            SkillEvents.SKILL_POST_TICK.invoker().tick(instance, owner);
        }
        for (TickingSkill held : List.copyOf(heldSkills)) {
            ManasSkillInstance instance = getSkill(held.getSkill()).orElse(null);
            if (instance == null) {
                heldSkills.remove(held);
                continue;
            }
            boolean keep = instance.onHeld(owner, held.getDuration(), held.getMode());
            int ticks = held.increaseDuration();
            int max = instance.getMaxHeldTime(owner);
            if (!keep) handleSkillRelease(instance, held.getKeyNumber(), held.getMode(), true);
            else if (max > 0 && ticks >= max) handleSkillRelease(instance, held.getKeyNumber(), held.getMode(), false);
        }
        if (!heldSkills.isEmpty()) markDirty();
        if (++tickCounter % 20 == 0) {
            for (ManasSkillInstance instance : getLearnedSkills()) {
                if (instance.getCooldownList().stream().anyMatch(v -> v > 0)) instance.decreaseCoolDowns(1);
                if (instance.isTemporarySkill()) {
                    instance.setRemoveTime(instance.getRemoveTime() - 1);
                    if (instance.getRemoveTime() == 0) forgetSkill(instance);
                }
            }
        }
    }

    @Override public void save(CompoundTag data) {
        ListTag list = new ListTag();
        for (ManasSkillInstance instance : skills.values()) list.add(instance.toNBT());
        data.put("skills", list);
    }

    @Override public void load(CompoundTag data) {
        skills.clear();
        heldSkills.clear();
        ListTag list = data.getList("skills", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ManasSkillInstance instance = ManasSkillInstance.fromNBT(list.getCompound(i));
            if (instance == null) continue;
            instance.setOwningStorage(this);
            skills.put(instance.getSkillId(), instance);
        }
    }
}
