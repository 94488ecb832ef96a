// Stand-in for the game's Attribute: a named numeric property with a default value.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    private final String descriptionId;
    private boolean syncable;
    private Sentiment sentiment = Sentiment.POSITIVE;

    public enum Sentiment { POSITIVE, NEUTRAL, NEGATIVE }

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }
    public String getDescriptionId() { return descriptionId; }
    public double sanitizeValue(double value) { return value; }

    public boolean isClientSyncable() { return syncable; }
    public Attribute setSyncable(boolean syncable) { this.syncable = syncable; return this; }
    public Attribute setSentiment(Sentiment sentiment) { this.sentiment = sentiment; return this; }
    public Sentiment getSentiment() { return sentiment; }

    @Override public String toString() { return descriptionId; }
}
