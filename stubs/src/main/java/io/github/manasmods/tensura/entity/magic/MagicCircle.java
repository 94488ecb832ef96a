// Stand-in for Tensura's MagicCircle: the circle entity drawn when a magic is cast.
package io.github.manasmods.tensura.entity.magic;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.variant.MagicCircleVariant;
import io.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MagicCircle extends TensuraProjectile {
    private MagicCircleVariant variant = MagicCircleVariant.MISC;
    private boolean spinning;
    private boolean followPosition;
    private float followViewDistance;
    private float lookDistance;
    private Vec3 castOffset = Vec3.ZERO;

    public MagicCircle(EntityType<? extends MagicCircle> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public MagicCircle(Level level, LivingEntity owner) {
        this(TensuraEntityTypes.MAGIC_CIRCLE.get(), level);
        setOwner(owner);
        if (owner != null) setPos(owner.position());
    }

    public MagicCircleVariant getVariant() { return variant; }
    public void setVariant(MagicCircleVariant variant) { this.variant = variant; }
    public boolean isSpinning() { return spinning; }
    public void setSpinning(boolean spinning) { this.spinning = spinning; }
    public boolean isFollowPosition() { return followPosition; }
    public void setFollowPosition(boolean followPosition) { this.followPosition = followPosition; }
    public float getFollowViewDistance() { return followViewDistance; }
    public void setFollowViewDistance(float followViewDistance) { this.followViewDistance = followViewDistance; }
    public float getLookDistance() { return lookDistance; }
    public void setLookDistance(float lookDistance) { this.lookDistance = lookDistance; }
    public Vec3 getCastOffset() { return castOffset; }
    public void setCastOffset(Vec3 castOffset) { this.castOffset = castOffset; }

    /** The colour the circle is drawn with (ARGB), from its variant. */
    public int getColor() { return variant.getColor(); }

    @Override
    public void tick() {
        if (followPosition && getOwner() instanceof LivingEntity owner && owner.isAlive()) {
            Vec3 base = followViewDistance > 0.0F
                    ? owner.getEyePosition().add(owner.getLookAngle().scale(followViewDistance))
                    : owner.position();
            setPos(base.add(castOffset));
        }
        super.tick();
    }

    /**
     * Keeps the casting circle of a caster alive while it casts: the circle whose id the data holds
     * under "MagicCircle" is given a fresh life, or a new circle is spawned at the caster's feet or in
     * front of it and its id stored in the data.
     */
    public static MagicCircle castMagicCircle(float size, int life, MagicCircleVariant variant, boolean atFeet,
                                              LivingEntity caster, CompoundTag data, float distance, Vec3 offset,
                                              ManasSkillInstance skill, int mode, Pair<Double, Double> cost) {
        MagicCircle circle = keepOrSpawn("MagicCircle", size, life, variant, caster, data, skill, mode);
        if (circle == null) return null;
        circle.setFollowPosition(true);
        circle.setCastOffset(offset);
        if (atFeet) {
            circle.setFollowViewDistance(0.0F);
            circle.setPos(caster.position().add(offset));
            circle.setXRot(-90.0F);
        } else {
            circle.setFollowViewDistance(distance);
            circle.setPos(caster.getEyePosition().add(caster.getLookAngle().scale(distance)).add(offset));
            circle.setYRot(caster.getYRot());
            circle.setXRot(caster.getXRot());
        }
        return circle;
    }

    /**
     * Like castMagicCircle, for a circle at a given position (or on the entity with targetId, when
     * not -1); its id is kept in the data under the given key.
     */
    public static MagicCircle castTargetedMagicCircle(String key, float size, int life, Vec3 position,
                                                      MagicCircleVariant variant, boolean spinning, LivingEntity caster,
                                                      int targetId, boolean followPosition, CompoundTag data,
                                                      ManasSkillInstance skill, int mode, Pair<Double, Double> cost) {
        MagicCircle circle = keepOrSpawn(key, size, life, variant, caster, data, skill, mode);
        if (circle == null) return null;
        circle.setSpinning(spinning);
        circle.setFollowPosition(followPosition);
        Vec3 at = targetId >= 0 && caster.level().getEntity(targetId) != null
                ? caster.level().getEntity(targetId).position() : position;
        circle.setPos(at);
        return circle;
    }

    private static MagicCircle keepOrSpawn(String key, float size, int life, MagicCircleVariant variant,
                                           LivingEntity caster, CompoundTag data, ManasSkillInstance skill, int mode) {
        Level level = caster.level();
        if (level.isClientSide) return null;
        if (data.contains(key) && level.getEntity(data.getInt(key)) instanceof MagicCircle existing && existing.isAlive()) {
            existing.setLife(existing.tickCount + life);
            existing.setSize(size);
            existing.setVariant(variant);
            return existing;
        }
        MagicCircle circle = new MagicCircle(level, caster);
        circle.setVariant(variant);
        circle.setSize(size);
        circle.setLife(life);
        circle.setSpinning(true);
        circle.setMode(mode);
        if (skill != null) circle.setSkill(skill.copy());
        level.addFreshEntity(circle);
        data.putInt(key, circle.getId());
        return circle;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Variant")) variant = MagicCircleVariant.valueOf(tag.getString("Variant"));
        spinning = tag.getBoolean("Spinning");
        followPosition = tag.getBoolean("FollowPosition");
        followViewDistance = tag.getFloat("FollowViewDistance");
        lookDistance = tag.getFloat("LookDistance");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Variant", variant.name());
        tag.putBoolean("Spinning", spinning);
        tag.putBoolean("FollowPosition", followPosition);
        tag.putFloat("FollowViewDistance", followViewDistance);
        tag.putFloat("LookDistance", lookDistance);
    }
}
