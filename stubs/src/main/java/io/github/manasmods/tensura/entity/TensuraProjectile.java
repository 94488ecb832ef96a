// Stand-in for Tensura's TensuraProjectile: the base of its skill and magic projectiles.
package io.github.manasmods.tensura.entity;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.magic.MagicCircle;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class TensuraProjectile extends Projectile {
    /** The casting instance is synced entity data: the client's copy of the projectile gets its own copy of it. */
    private static final EntityDataAccessor<ManasSkillInstance> SKILL = SynchedEntityData.defineId(TensuraProjectile.class,
            new EntityDataSerializer<>() {
                @Override public StreamCodec<? super FriendlyByteBuf, ManasSkillInstance> codec() {
                    return StreamCodec.of((buf, skill) -> buf.writeNbt(skill == null ? null : skill.toNBT()),
                            buf -> { CompoundTag nbt = buf.readNbt(); return nbt == null ? null : ManasSkillInstance.fromNBT(nbt); });
                }
                @Override public ManasSkillInstance copy(ManasSkillInstance skill) { return skill == null ? null : skill.copy(); }
            });
    private TensuraSkill skillUsed;
    private int mode;
    private float damage;
    private float secondaryDamage;
    private float damageMultiplier = 1.0F;
    private float size = 1.0F;
    private int life = -1;
    private Element element;
    private Entity magicCircle;

    protected TensuraProjectile(EntityType<? extends TensuraProjectile> type, Level level) {
        super(type, level);
    }

    protected TensuraProjectile(EntityType<? extends TensuraProjectile> type, Level level, LivingEntity owner) {
        this(type, level);
        setOwner(owner);
        if (owner != null) setPos(owner.getX(), owner.getEyeY() - 0.1D, owner.getZ());
    }

    public ManasSkillInstance getSkill() { return entityData.get(SKILL); }
    /** The projectile keeps its own copy of the casting instance, as the host's synced entity data does. */
    public void setSkill(ManasSkillInstance skill) { entityData.set(SKILL, skill == null ? null : skill.copy()); }

    public void setSkill(LivingEntity sourceEntity, ManasSkillInstance skill, TensuraSkill skillUsed, int mode) {
        setOwner(sourceEntity);
        entityData.set(SKILL, skill == null ? null : skill.copy());
        this.skillUsed = skillUsed;
        this.mode = mode;
    }

    public void setSkill(LivingEntity sourceEntity, ManasSkillInstance skill, TensuraSkill skillUsed, int mode, float damageMultiplier) {
        setSkill(sourceEntity, skill, skillUsed, mode);
        this.damageMultiplier = damageMultiplier;
    }

    /** Takes over the skill, mode and owner of another projectile. */
    public void setSkill(TensuraProjectile projectile) {
        entityData.set(SKILL, projectile.getSkill());
        this.skillUsed = projectile.skillUsed;
        this.mode = projectile.mode;
        this.damageMultiplier = projectile.damageMultiplier;
        setOwner(projectile.getOwner());
    }

    public TensuraSkill getSkillUsed() { return skillUsed; }
    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public float getDamage() { return damage; }
    public void setDamage(float damage) { this.damage = damage; }
    public float getSecondaryDamage() { return secondaryDamage; }
    public void setSecondaryDamage(float secondaryDamage) { this.secondaryDamage = secondaryDamage; }
    public float getDamageMultiplier() { return damageMultiplier; }
    public float getSize() { return size; }
    public void setSize(float size) { this.size = size; }
    public int getLife() { return life; }
    public void setLife(int life) { this.life = life; }
    public Element getElement() { return element; }
    public void setElement(Element element) { this.element = element; }

    public MagicCircle getMagicCircle() { return magicCircle instanceof MagicCircle circle ? circle : null; }
    public void setMagicCircle(Entity magicCircle) { this.magicCircle = magicCircle; }

    /** The damage source of this projectile, carrying its skill, mode and element. */
    public DamageSource getDamageSource() {
        DamageSource source = TensuraDamageTypes.getIndirectEntityDamageSource(level(), TensuraDamageTypes.MAGIC_GENERIC, this, getOwner());
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setAbilityInstance(getSkill());
            tensura.tensura$setAbilityMode(mode);
            tensura.tensura$setElement(element);
        }
        return source;
    }

    /** Hurts the target with the primary damage, then its spirit with the secondary damage, and knocks it back. */
    public boolean dealDamage(Entity target, float damage, float knockback) {
        boolean hurt = target.hurt(getDamageSource(), damage * damageMultiplier);
        float secondary = getSecondaryDamage();
        if (hurt && secondary > 0.0F && target instanceof LivingEntity living) {
            TensuraDamageHelper.directSpiritualHurt(living, getOwner() instanceof LivingEntity owner ? owner : null, secondary * damageMultiplier);
        }
        if (hurt && knockback > 0.0F && target instanceof LivingEntity living) {
            living.knockback(knockback, getX() - target.getX(), getZ() - target.getZ());
        }
        return hurt;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && life >= 0 && tickCount >= life) discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(SKILL, null); }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        mode = tag.getInt("Mode");
        damage = tag.getFloat("Damage");
        secondaryDamage = tag.getFloat("SecondaryDamage");
        if (tag.contains("DamageMultiplier")) damageMultiplier = tag.getFloat("DamageMultiplier");
        if (tag.contains("Size")) size = tag.getFloat("Size");
        if (tag.contains("Life")) life = tag.getInt("Life");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Mode", mode);
        tag.putFloat("Damage", damage);
        tag.putFloat("SecondaryDamage", secondaryDamage);
        tag.putFloat("DamageMultiplier", damageMultiplier);
        tag.putFloat("Size", size);
        tag.putInt("Life", life);
    }
}
