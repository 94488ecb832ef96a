// Stand-in for Lodestone's WorldParticleBuilder: a fluent builder of particle settings; spawn adds the particle to the level.
package team.lodestar.lodestone.systems.particle.builder;

import java.util.function.Supplier;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import team.lodestar.lodestone.systems.particle.data.GenericParticleData;
import team.lodestar.lodestone.systems.particle.data.color.ColorParticleData;
import team.lodestar.lodestone.systems.particle.world.options.WorldParticleOptions;
import team.lodestar.lodestone.systems.particle.world.type.LodestoneWorldParticleType;

public class WorldParticleBuilder {
    private final LodestoneWorldParticleType type;
    private ColorParticleData colorData;
    private GenericParticleData scaleData;
    private GenericParticleData transparencyData;
    private int lifetime = 20;
    private double xMotion;
    private double yMotion;
    private double zMotion;
    private boolean noClip;

    protected WorldParticleBuilder(LodestoneWorldParticleType type) {
        this.type = type;
    }

    public static WorldParticleBuilder create(LodestoneWorldParticleType type) {
        return new WorldParticleBuilder(type);
    }

    public static WorldParticleBuilder create(Supplier<? extends LodestoneWorldParticleType> type) {
        return new WorldParticleBuilder(type.get());
    }

    public WorldParticleBuilder setColorData(ColorParticleData colorData) {
        this.colorData = colorData;
        return this;
    }

    public WorldParticleBuilder setScaleData(GenericParticleData scaleData) {
        this.scaleData = scaleData;
        return this;
    }

    public WorldParticleBuilder setTransparencyData(GenericParticleData transparencyData) {
        this.transparencyData = transparencyData;
        return this;
    }

    public WorldParticleBuilder setLifetime(int lifetime) {
        this.lifetime = lifetime;
        return this;
    }

    public WorldParticleBuilder setMotion(double x, double y, double z) {
        this.xMotion = x;
        this.yMotion = y;
        this.zMotion = z;
        return this;
    }

    public WorldParticleBuilder setMotion(Vec3 motion) {
        return setMotion(motion.x, motion.y, motion.z);
    }

    public WorldParticleBuilder enableNoClip() {
        this.noClip = true;
        return this;
    }

    public WorldParticleBuilder disableNoClip() {
        this.noClip = false;
        return this;
    }

    /** Adds the particle to the level (a client level makes it with its particle engine; a server level ignores it). */
    public WorldParticleBuilder spawn(Level level, double x, double y, double z) {
        WorldParticleOptions options = new WorldParticleOptions(type);
        options.colorData = colorData;
        options.scaleData = scaleData;
        options.transparencyData = transparencyData;
        options.lifetime = lifetime;
        options.noClip = noClip;
        level.addParticle(options, x, y, z, xMotion, yMotion, zMotion);
        return this;
    }

    public WorldParticleBuilder spawn(Level level, Vec3 position) {
        return spawn(level, position.x, position.y, position.z);
    }

    public LodestoneWorldParticleType getType() {
        return type;
    }

    public ColorParticleData getColorData() {
        return colorData;
    }

    public GenericParticleData getScaleData() {
        return scaleData;
    }

    public GenericParticleData getTransparencyData() {
        return transparencyData;
    }

    public int getLifetime() {
        return lifetime;
    }

    public Vec3 getMotion() {
        return new Vec3(xMotion, yMotion, zMotion);
    }

    public boolean isNoClip() {
        return noClip;
    }
}
