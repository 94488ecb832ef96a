// Stand-in for ManasCore's ManasSkillInstance: one entity's copy of a skill (mastery, per-mode cooldowns, toggle, data tag).
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;

public class ManasSkillInstance {
    private final ManasSkill skill;
    private double mastery;
    private List<Integer> coolDownList = new ArrayList<>();
    private int removeTime = -1;
    private boolean toggled;
    private CompoundTag tag;
    private boolean dirty;
    private Skills owningStorage;

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = Objects.requireNonNull(skill, "skill");
    }

    public ManasSkill getSkill() { return skill; }
    public ResourceLocation getSkillId() { return skill.getRegistryName(); }

    public boolean is(TagKey<ManasSkill> tagKey) {
        ResourceLocation id = getSkillId();
        return id != null && SkillAPI.getSkillRegistry().isInTag(tagKey, id);
    }

    public Skills getOwningStorage() { return owningStorage; }
    public void setOwningStorage(Skills storage) { this.owningStorage = storage; }

    // Mastery
    public double getMastery() { return mastery; }
    public void setMastery(double mastery) { this.mastery = mastery; markDirty(); }
    public int getMaxMastery() { return skill.getMaxMastery(); }
    public boolean isMastered(LivingEntity entity) { return skill.isMastered(this, entity); }
    public void addMasteryPoint(LivingEntity entity) { skill.addMasteryPoint(this, entity); }

    public void addMasteryPoint(LivingEntity entity, double points) { skill.addMasteryPoint(this, entity, points); }

    // Cooldowns, in seconds, one list slot per mode
    public List<Integer> getCooldownList() { return coolDownList; }
    public void setCoolDownList(List<Integer> list) { this.coolDownList = new ArrayList<>(list); markDirty(); }
    public int getCoolDown(int mode) { return mode >= 0 && mode < coolDownList.size() ? coolDownList.get(mode) : 0; }
    public void setCoolDown(int seconds, int mode) {
        if (mode < 0) return;
        while (coolDownList.size() <= mode) coolDownList.add(0);
        coolDownList.set(mode, Math.max(0, seconds));
        markDirty();
    }
    public void setCoolDowns(int seconds) {
        for (int mode = 0; mode < Math.max(Math.max(1, getModes()), coolDownList.size()); mode++) setCoolDown(seconds, mode);
    }
    public boolean onCoolDown(int mode) { return getCoolDown(mode) > 0; }
    public void decreaseCoolDown(int seconds, int mode) { setCoolDown(getCoolDown(mode) - seconds, mode); }
    public void decreaseCoolDowns(int seconds) {
        coolDownList.replaceAll(value -> Math.max(0, value - seconds));
        markDirty();
    }

    // Temporary skills: removeTime in seconds, -1 for permanent
    public int getRemoveTime() { return removeTime; }
    public void setRemoveTime(int removeTime) { this.removeTime = removeTime; markDirty(); }
    public boolean isTemporarySkill() { return removeTime > 0; }

    public boolean isToggled() { return toggled; }
    public void setToggled(boolean toggled) { this.toggled = toggled; markDirty(); }

    public CompoundTag getTag() { return tag; }
    public void setTag(CompoundTag tag) { this.tag = tag; markDirty(); }
    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void markDirty() {
        dirty = true;
        if (owningStorage != null) owningStorage.markDirty();
    }
    public boolean isDirty() { return dirty; }
    public void resetDirty() { dirty = false; }

    public MutableComponent getDisplayName() { return skill.getName(); }
    public MutableComponent getChatDisplayName(boolean withBrackets) { return skill.getChatDisplayName(withBrackets); }

    public ManasSkillInstance copy() {
        ManasSkillInstance copy = skill.createDefaultInstance();
        copy.mastery = mastery;
        copy.coolDownList = new ArrayList<>(coolDownList);
        copy.removeTime = removeTime;
        copy.toggled = toggled;
        copy.tag = tag == null ? null : tag.copy();
        return copy;
    }

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        ResourceLocation id = getSkillId();
        nbt.putString("skill", id == null ? "" : id.toString());
        nbt.putDouble("Mastery", mastery);
        nbt.putIntArray("CoolDowns", coolDownList.stream().mapToInt(Integer::intValue).toArray());
        nbt.putInt("RemoveTime", removeTime);
        nbt.putBoolean("Toggled", toggled);
        if (tag != null) nbt.put("tag", tag.copy());
        return nbt;
    }

    public void deserialize(CompoundTag nbt) {
        mastery = nbt.getDouble("Mastery");
        coolDownList = new ArrayList<>();
        for (int value : nbt.getIntArray("CoolDowns")) coolDownList.add(value);
        removeTime = nbt.contains("RemoveTime") ? nbt.getInt("RemoveTime") : -1;
        toggled = nbt.getBoolean("Toggled");
        tag = nbt.contains("tag") ? nbt.getCompound("tag").copy() : null;
    }

    /** Rebuilds an instance from toNBT() output; null when the skill id is not registered. */
    public static ManasSkillInstance fromNBT(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.tryParse(nbt.getString("skill"));
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        if (skill == null) return null;
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.deserialize(nbt);
        return instance;
    }

    // Delegates to the skill
    public int getModes() { return skill.getModes(this); }
    public String getModeId(int mode) { return skill.getModeId(this, mode); }
    public MutableComponent getModeName(int mode) { return skill.getModeName(this, mode); }
    public int nextMode(LivingEntity entity, int current, boolean reverse) { return skill.nextMode(entity, this, current, reverse); }
    public boolean canActivateSkill(LivingEntity entity, int mode) { return skill.canActivateSkill(this, entity, mode); }
    public boolean canBeToggled(LivingEntity entity) { return skill.canBeToggled(this, entity); }
    public boolean canTick(LivingEntity entity) { return skill.canTick(this, entity); }
    public boolean canIgnoreCoolDown(LivingEntity entity, int mode) { return skill.canIgnoreCoolDown(this, entity, mode); }
    public boolean shouldShowCoolDown(LivingEntity entity, int mode) { return skill.shouldShowCoolDown(this, entity, mode); }
    public int getMaxHeldTime(LivingEntity entity) { return skill.getMaxHeldTime(this, entity); }
    public boolean shouldTriggerReleaseOnHeldInterrupt(LivingEntity entity, int keyNumber, int mode) {
        return skill.shouldTriggerReleaseOnHeldInterrupt(this, entity, keyNumber, mode);
    }

    public void onPressed(LivingEntity entity, int keyNumber, int mode) { skill.onPressed(this, entity, keyNumber, mode); }
    public boolean onHeld(LivingEntity entity, int heldTicks, int mode) { return skill.onHeld(this, entity, heldTicks, mode); }
    public void onRelease(LivingEntity entity, int heldTicks, int keyNumber, int mode) { skill.onRelease(this, entity, heldTicks, keyNumber, mode); }
    public void onToggleOn(LivingEntity entity) { skill.onToggleOn(this, entity); }
    public void onToggleOff(LivingEntity entity) { skill.onToggleOff(this, entity); }
    public void onTick(LivingEntity entity) { skill.onTick(this, entity); }
    public void onScroll(LivingEntity entity, double delta, int mode) { skill.onScroll(this, entity, delta, mode); }
    public boolean canLearnSkill(LivingEntity entity) { return skill.canLearnSkill(this, entity); }
    public void onLearnSkill(LivingEntity entity) { skill.onLearnSkill(this, entity); }
    public void onForgetSkill(LivingEntity entity) { skill.onForgetSkill(this, entity); }
    public void onSkillMastered(LivingEntity entity) { skill.onSkillMastered(this, entity); }
    public void onRespawn(ServerPlayer owner, boolean conqueredEnd) { skill.onRespawn(this, owner, conqueredEnd); }
    public void addHeldAttributeModifiers(LivingEntity entity, int mode) { skill.addHeldAttributeModifiers(this, entity, mode); }
    public void removeAttributeModifiers(LivingEntity entity, int mode) { skill.removeAttributeModifiers(this, entity, mode); }

    public boolean onDamageEntity(LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        return skill.onDamageEntity(this, entity, target, source, amount);
    }
    public boolean onTouchEntity(LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        return skill.onTouchEntity(this, entity, target, source, amount);
    }
    public boolean onBeingTargeted(LivingEntity entity, LivingEntity attacker) { return skill.onBeingTargeted(this, entity, attacker); }
    public boolean onBeingDamaged(LivingEntity entity, DamageSource source, float amount) { return skill.onBeingDamaged(this, entity, source, amount); }
    public boolean onTakenDamage(LivingEntity entity, DamageSource source, Changeable<Float> amount) { return skill.onTakenDamage(this, entity, source, amount); }
    public boolean onDeath(LivingEntity entity, DamageSource source) { return skill.onDeath(this, entity, source); }
    public boolean onEffectAdded(LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) { return skill.onEffectAdded(this, entity, source, effect); }
    public void onProjectileHit(LivingEntity entity, EntityHitResult hitResult, Projectile projectile,
                                Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {
        skill.onProjectileHit(this, entity, hitResult, projectile, deflection, result);
    }

    @Override public String toString() { return "ManasSkillInstance[" + getSkillId() + ", mastery=" + mastery + "]"; }
}
