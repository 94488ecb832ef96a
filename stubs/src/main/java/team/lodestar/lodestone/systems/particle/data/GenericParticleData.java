// Stand-in for Lodestone's GenericParticleData: a start/middle/end value curve for a particle property.
package team.lodestar.lodestone.systems.particle.data;

public class GenericParticleData {
    public final float startingValue;
    public final float middleValue;
    public final float endingValue;
    public final float coefficient;

    protected GenericParticleData(float startingValue, float middleValue, float endingValue, float coefficient) {
        this.startingValue = startingValue;
        this.middleValue = middleValue;
        this.endingValue = endingValue;
        this.coefficient = coefficient;
    }

    public static GenericParticleDataBuilder create(float value) {
        return new GenericParticleDataBuilder(value, value, value);
    }

    public static GenericParticleDataBuilder create(float startingValue, float endingValue) {
        return new GenericParticleDataBuilder(startingValue, startingValue, endingValue);
    }

    public static GenericParticleDataBuilder create(float startingValue, float middleValue, float endingValue) {
        return new GenericParticleDataBuilder(startingValue, middleValue, endingValue);
    }

    public boolean isTrinary() {
        return middleValue != startingValue;
    }
}
