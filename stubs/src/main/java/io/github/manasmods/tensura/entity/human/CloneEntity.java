// Stand-in for Tensura's CloneEntity: a humanoid body copied from its owner.
package io.github.manasmods.tensura.entity.human;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.entity.template.TensuraHumanoidEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;

public class CloneEntity extends TensuraHumanoidEntity {
    /** Which skills of the owner a clone takes over. */
    public enum CopySkill { NONE, ALL }

    private static final List<Holder<Attribute>> COPIED_ATTRIBUTES = List.of(
            Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS,
            Attributes.MOVEMENT_SPEED, Attributes.ATTACK_SPEED, Attributes.KNOCKBACK_RESISTANCE,
            TensuraAttributes.MAX_MAGICULE, TensuraAttributes.MAX_AURA, TensuraAttributes.MAX_SPIRITUAL_HEALTH);

    private ManasSkillInstance skill;
    private int life = -1;
    private boolean wandering;
    private boolean illusion;
    private boolean isStatic;
    private float widthScale = 1.0F;
    private float heightScale = 1.0F;
    private ResolvableProfile profile;
    private final Map<EquipmentSlot, ItemStack> fakeItems = new EnumMap<>(EquipmentSlot.class);

    public CloneEntity(EntityType<? extends CloneEntity> type, Level level) {
        super(type, level);
    }

    public ManasSkillInstance getSkill() { return skill; }
    public void setSkill(ManasSkillInstance skill) { this.skill = skill; }
    public int getLife() { return life; }
    public void setLife(int life) { this.life = life; }
    public boolean isWandering() { return wandering; }
    public void setWandering(boolean wandering) { this.wandering = wandering; }
    public boolean isIllusion() { return illusion; }
    public void setIllusion(boolean illusion) { this.illusion = illusion; }
    public boolean isStatic() { return isStatic; }
    public void setStatic(boolean isStatic) { this.isStatic = isStatic; }
    public ResolvableProfile getProfile() { return profile; }
    public void setProfile(ResolvableProfile profile) { this.profile = profile; }

    public float getWidthScale() { return widthScale; }
    public void setWidth(float scale) { this.widthScale = scale; refreshDimensions(); }
    public float getHeightScale() { return heightScale; }
    public void setHeight(float scale) { this.heightScale = scale; refreshDimensions(); }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return super.getDimensions(pose).scale(widthScale, heightScale);
    }

    /** Shows an item in a slot that is not the clone's own: it is never dropped. */
    public void addFakeItem(EquipmentSlot slot, ItemStack stack) {
        fakeItems.put(slot, stack);
        setInventoryEquipment(slot, stack);
    }

    public Map<EquipmentSlot, ItemStack> getFakeItems() { return fakeItems; }

    /** Takes over the owner's attributes and health and, with CopySkill.ALL, copies of its skills. */
    public void copyStatsAndSkills(LivingEntity owner, CopySkill copySkill, boolean copyAttributes) {
        if (copyAttributes) {
            for (Holder<Attribute> attribute : COPIED_ATTRIBUTES) {
                AttributeInstance from = owner.getAttribute(attribute);
                AttributeInstance to = getAttribute(attribute);
                if (from != null && to != null) to.setBaseValue(from.getBaseValue());
            }
            setHealth(Math.min(getMaxHealth(), owner.getHealth()));
        }
        if (copySkill == CopySkill.ALL) {
            Skills ownSkills = SkillAPI.getSkillsFrom(this);
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
                ownSkills.learnSkill(instance.copy());
            }
        }
    }

    public static void copyRotation(LivingEntity from, LivingEntity to) {
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        to.setYHeadRot(from.getYHeadRot());
        to.setYBodyRot(from.getYRot());
    }

    /** Removes the clone from its level. */
    public void remove() {
        discard();
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && life >= 0 && tickCount >= life) remove();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Life", life);
        tag.putBoolean("Wandering", wandering);
        tag.putBoolean("Illusion", illusion);
        tag.putBoolean("Static", isStatic);
        tag.putFloat("WidthScale", widthScale);
        tag.putFloat("HeightScale", heightScale);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.contains("Life") ? tag.getInt("Life") : -1;
        wandering = tag.getBoolean("Wandering");
        illusion = tag.getBoolean("Illusion");
        isStatic = tag.getBoolean("Static");
        widthScale = tag.contains("WidthScale") ? tag.getFloat("WidthScale") : 1.0F;
        heightScale = tag.contains("HeightScale") ? tag.getFloat("HeightScale") : 1.0F;
    }
}
