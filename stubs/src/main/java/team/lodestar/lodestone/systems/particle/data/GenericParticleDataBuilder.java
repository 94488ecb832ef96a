// Stand-in for Lodestone's GenericParticleDataBuilder: builds a GenericParticleData.
package team.lodestar.lodestone.systems.particle.data;

public class GenericParticleDataBuilder {
    protected final float startingValue;
    protected final float middleValue;
    protected final float endingValue;
    protected float coefficient = 1.0F;

    protected GenericParticleDataBuilder(float startingValue, float middleValue, float endingValue) {
        this.startingValue = startingValue;
        this.middleValue = middleValue;
        this.endingValue = endingValue;
    }

    public GenericParticleDataBuilder setCoefficient(float coefficient) {
        this.coefficient = coefficient;
        return this;
    }

    public GenericParticleData build() {
        return new GenericParticleData(startingValue, middleValue, endingValue, coefficient);
    }
}
