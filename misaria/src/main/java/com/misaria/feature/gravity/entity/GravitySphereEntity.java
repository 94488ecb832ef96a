/*
 * Holds the synced data for drawing a mass of blocks: a radius, a mass count and eight block-state
 * ids used as palette slots. updateVisual writes these values, and the getters and the
 * GravityMassVisual methods read them back. The entity never moves or collides, and its hitbox
 * follows the radius through refreshDimensions. The server discards it once it has lived over 20
 * ticks with no mass.
 */
package com.misaria.feature.gravity.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class GravitySphereEntity extends Entity implements GravityMassVisual {
    /**
     * Fixed count of palette slots; each slot has its own synced int accessor, P0 to P7, listed in
     * PALETTE by slot index.
     */
    private static final int PALETTE_SIZE = 8;
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(GravitySphereEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> MASS = SynchedEntityData.defineId(GravitySphereEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> P0 = paletteAccessor();
    private static final EntityDataAccessor<Integer> P1 = paletteAccessor();
    private static final EntityDataAccessor<Integer> P2 = paletteAccessor();
    private static final EntityDataAccessor<Integer> P3 = paletteAccessor();
    private static final EntityDataAccessor<Integer> P4 = paletteAccessor();
    private static final EntityDataAccessor<Integer> P5 = paletteAccessor();
    private static final EntityDataAccessor<Integer> P6 = paletteAccessor();
    private static final EntityDataAccessor<Integer> P7 = paletteAccessor();
    @SuppressWarnings("unchecked") private static final EntityDataAccessor<Integer>[] PALETTE = new EntityDataAccessor[]{P0,P1,P2,P3,P4,P5,P6,P7};

    public GravitySphereEntity(EntityType<? extends GravitySphereEntity> type, Level level) {
        super(type, level);
        // With no physics, no gravity and tick zeroing motion, the entity stays where it is
        // placed.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    private static EntityDataAccessor<Integer> paletteAccessor() {
        return SynchedEntityData.defineId(GravitySphereEntity.class, EntityDataSerializers.INT);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Starting values are the minimum radius 1.25, no mass, and stone in every palette slot.
        builder.define(RADIUS, 1.25F);
        builder.define(MASS, 0);
        for (EntityDataAccessor<Integer> accessor : PALETTE) builder.define(accessor, Block.getId(Blocks.STONE.defaultBlockState()));
    }

    public void updateVisual(float radius, int mass, List<BlockState> palette) {
        // Radius is clamped to at least 1.25, and a change of 0.01 or less is ignored, so
        // dimensions are refreshed only on a real resize.
        float nextRadius = Math.max(1.25F, radius);
        if (Math.abs(getRadius() - nextRadius) > 0.01F) {
            this.entityData.set(RADIUS, nextRadius);
            this.refreshDimensions();
        }
        this.entityData.set(MASS, Math.max(0, mass));
        // A null or empty palette leaves the previous slots as they were, though radius and mass
        // are still written.
        if (palette == null || palette.isEmpty()) return;
        for (int i = 0; i < PALETTE_SIZE; i++) {
            // Short palettes are padded with their last entry: for three states A, B, C the slots
            // become A, B, C, C, C, C, C, C. Entries past the eighth are ignored.
            BlockState state = palette.get(Math.min(i, palette.size() - 1));
            int id = Block.getId(state);
            if (this.entityData.get(PALETTE[i]) != id) this.entityData.set(PALETTE[i], id);
        }
    }

    public float getRadius() { return this.entityData.get(RADIUS); }
    public int getCapturedMass() { return this.entityData.get(MASS); }
    /**
     * Decodes each slot and drops repeats while keeping first-seen order, so the padded A, B, C,
     * C, C, C, C, C reads back as A, B, C.
     */
    public List<BlockState> getPalette() {
        List<BlockState> result = new ArrayList<>(PALETTE_SIZE);
        for (EntityDataAccessor<Integer> accessor : PALETTE) {
            BlockState state = Block.stateById(this.entityData.get(accessor));
            if (!result.contains(state)) result.add(state);
        }
        return result;
    }
    @Override public float visualRadius() { return getRadius(); }
    @Override public List<BlockState> visualPalette() { return getPalette(); }

    @Override public EntityDimensions getDimensions(Pose pose) {
        // The box is square and at least 2.5 wide: radius 1.25 gives 2.5, and radius 3 gives 6.
        float width = Math.max(2.5F, getRadius() * 2.0F);
        return EntityDimensions.scalable(width, width);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    /**
     * Not stored with the chunk; the save-data methods below use the keys radius, mass and
     * palette_0 to palette_7.
     */
    @Override public boolean shouldBeSaved() { return false; }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        this.entityData.set(RADIUS, Math.max(1.25F, tag.getFloat("radius")));
        this.entityData.set(MASS, Math.max(0, tag.getInt("mass")));
        // A missing key leaves its slot unchanged, and radius and mass get the same clamps as in
        // updateVisual.
        for (int i = 0; i < PALETTE_SIZE; i++) if (tag.contains("palette_" + i)) this.entityData.set(PALETTE[i], tag.getInt("palette_" + i));
        this.refreshDimensions();
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("radius", getRadius());
        tag.putInt("mass", getCapturedMass());
        for (int i = 0; i < PALETTE_SIZE; i++) tag.putInt("palette_" + i, this.entityData.get(PALETTE[i]));
    }

    @Override public void tick() {
        super.tick();
        this.setDeltaMovement(0.0D, 0.0D, 0.0D);
        // On the server only, an entity older than 20 ticks whose mass is still zero is removed.
        if (!this.level().isClientSide && this.tickCount > 20 && getCapturedMass() <= 0) this.discard();
    }
}
