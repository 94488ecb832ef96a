// Stand-in for Lodestone's ColorParticleData: a particle's start and end colour.
package team.lodestar.lodestone.systems.particle.data.color;

import java.awt.Color;

public class ColorParticleData {
    public final float r1;
    public final float g1;
    public final float b1;
    public final float r2;
    public final float g2;
    public final float b2;
    public final float colorCoefficient;

    protected ColorParticleData(float r1, float g1, float b1, float r2, float g2, float b2, float colorCoefficient) {
        this.r1 = r1;
        this.g1 = g1;
        this.b1 = b1;
        this.r2 = r2;
        this.g2 = g2;
        this.b2 = b2;
        this.colorCoefficient = colorCoefficient;
    }

    public static ColorParticleDataBuilder create(Color start, Color end) {
        return new ColorParticleDataBuilder(start.getRed() / 255f, start.getGreen() / 255f, start.getBlue() / 255f,
                end.getRed() / 255f, end.getGreen() / 255f, end.getBlue() / 255f);
    }

    public static ColorParticleDataBuilder create(Color color) {
        return create(color, color);
    }

    public static ColorParticleDataBuilder create(float r1, float g1, float b1, float r2, float g2, float b2) {
        return new ColorParticleDataBuilder(r1, g1, b1, r2, g2, b2);
    }
}
