// Stand-in for the game's ExperienceOrb: a dropped orb worth some experience.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public static void award(net.minecraft.server.level.ServerLevel level, Vec3 pos, int amount) {
        // The game splits the amount over several orbs and merges them into nearby ones; here one
        // orb carries the whole amount.
        if (amount > 0) level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, amount));
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public int getValue() { return value; }

    @Override
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide || isRemoved()) return;
        player.giveExperiencePoints(value);
        discard();
    }

    @Override
    public void tick() {
        super.tick();
        if (++age >= 6000 && !level().isClientSide) discard();
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putShort("Age", (short) age); tag.putShort("Value", (short) value); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { age = tag.getShort("Age"); value = tag.getShort("Value"); }
}
