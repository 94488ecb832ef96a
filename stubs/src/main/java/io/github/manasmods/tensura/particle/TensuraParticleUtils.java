// Stand-in for Tensura's TensuraParticleUtils: builders of its wave and aura particle options.
package io.github.manasmods.tensura.particle;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import org.joml.Vector3f;

public final class TensuraParticleUtils {
    private TensuraParticleUtils() {}

    public static ParticleOptions getColorlessWave(float alpha, float size) {
        return wave(1.0F, 1.0F, 1.0F, size);
    }

    public static ParticleOptions getGoldWave(float alpha, float size, float yOffset, boolean vertical) {
        return wave(1.0F, 0.8F, 0.2F, size);
    }

    public static ParticleOptions getPurpleWave(float alpha, float size, float yOffset, boolean vertical) {
        return wave(0.6F, 0.2F, 0.9F, size);
    }

    public static ParticleOptions getBlackWave(float alpha, float size, float yOffset, boolean vertical) {
        return wave(0.05F, 0.05F, 0.05F, size);
    }

    public static ParticleOptions getBlackAura(float alpha, float size, float yOffset) {
        return wave(0.05F, 0.05F, 0.05F, size);
    }

    private static ParticleOptions wave(float red, float green, float blue, float size) {
        return new DustParticleOptions(new Vector3f(red, green, blue), Math.max(0.01F, Math.min(4.0F, size)));
    }
}
