// Stand-in for Tensura's IExistence: an entity's current magicule/aura, spiritual health, name and owners.
package io.github.manasmods.tensura.storage.ep;

import java.util.UUID;

public interface IExistence {
    double getMagicule();
    void setMagicule(double magicule);
    double getAura();
    void setAura(double aura);

    /** Current EP: magicule plus aura. */
    default double getEP() { return getMagicule() + getAura(); }

    /** Sets current EP, splitting it between magicule and aura in their present ratio. */
    default void setEP(double ep) {
        double total = getEP();
        double magiculeShare = total > 0 ? getMagicule() / total : 1.0D;
        setMagicule(ep * magiculeShare);
        setAura(ep * (1.0D - magiculeShare));
    }

    double getSpiritualHealth();
    void setSpiritualHealth(double health);

    String getName();
    void setName(String name);

    boolean isTrueDemonLord();
    void setTrueDemonLord(boolean trueDemonLord);
    boolean isTrueHero();
    void setTrueHero(boolean trueHero);

    UUID getPermanentOwner();
    void setPermanentOwner(UUID owner);
    UUID getTemporaryOwner();
    void setTemporaryOwner(UUID owner);
    boolean isTargetNeutral(UUID target);
    void setTargetNeutral(UUID target, boolean neutral);

    boolean isSkippingEPDrop();
    void setSkippingEPDrop(boolean skipping);

    void markDirty();
}
