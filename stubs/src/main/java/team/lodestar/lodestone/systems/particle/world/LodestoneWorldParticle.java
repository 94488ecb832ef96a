// Stand-in for Lodestone's LodestoneWorldParticle: a client particle made from world particle options (drawn nowhere).
package team.lodestar.lodestone.systems.particle.world;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;

import team.lodestar.lodestone.systems.particle.world.options.WorldParticleOptions;

public class LodestoneWorldParticle extends TextureSheetParticle {
    public final WorldParticleOptions options;

    public LodestoneWorldParticle(ClientLevel level, WorldParticleOptions options, SpriteSet sprites,
            double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.options = options;
        this.lifetime = options.lifetime;
        this.hasPhysics = !options.noClip;
        this.gravity = 0.0F;
        this.friction = 1.0F;
        if (options.colorData != null) setColor(options.colorData.r1, options.colorData.g1, options.colorData.b1);
        if (options.transparencyData != null) setAlpha(options.transparencyData.startingValue);
        if (options.scaleData != null) this.quadSize = options.scaleData.startingValue;
        pickSprite(sprites);
    }

    public float getRed() {
        return rCol;
    }

    public float getGreen() {
        return gCol;
    }

    public float getBlue() {
        return bCol;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Lodestone's particle renders its sprite quad here; this empty body draws nothing.
     */
    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }
}
