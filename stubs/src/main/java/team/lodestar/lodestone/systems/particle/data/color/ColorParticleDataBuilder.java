// Stand-in for Lodestone's ColorParticleDataBuilder: builds a ColorParticleData.
package team.lodestar.lodestone.systems.particle.data.color;

public class ColorParticleDataBuilder {
    protected final float r1;
    protected final float g1;
    protected final float b1;
    protected final float r2;
    protected final float g2;
    protected final float b2;
    protected float coefficient = 1.0F;

    protected ColorParticleDataBuilder(float r1, float g1, float b1, float r2, float g2, float b2) {
        this.r1 = r1;
        this.g1 = g1;
        this.b1 = b1;
        this.r2 = r2;
        this.g2 = g2;
        this.b2 = b2;
    }

    public ColorParticleDataBuilder setCoefficient(float coefficient) {
        this.coefficient = coefficient;
        return this;
    }

    public ColorParticleData build() {
        return new ColorParticleData(r1, g1, b1, r2, g2, b2, coefficient);
    }
}
