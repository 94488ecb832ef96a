// Stand-in for Tensura's ExistenceStorage: the IExistence kept in an entity's StorageHolder.
package io.github.manasmods.tensura.storage.ep;

import io.github.manasmods.manascore.storage.api.Storage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.manascore.storage.api.StorageKey;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ExistenceStorage extends Storage implements IExistence {
    private static final StorageKey<ExistenceStorage> KEY = new StorageKey<>(
            ResourceLocation.fromNamespaceAndPath("tensura", "existence"), ExistenceStorage.class, ExistenceStorage::new);

    private double magicule;
    private double aura;
    private double spiritualHealth = 20.0D;
    private String name;
    private boolean trueDemonLord;
    private boolean trueHero;
    private UUID permanentOwner;
    private UUID temporaryOwner;
    private final Set<UUID> neutralTargets = new HashSet<>();
    private boolean skippingEPDrop;

    public ExistenceStorage(StorageHolder holder) { super(holder); }

    public static StorageKey<ExistenceStorage> getKey() { return KEY; }

    protected LivingEntity getOwner() { return (LivingEntity) holder; }

    @Override public double getMagicule() { return magicule; }
    @Override public void setMagicule(double magicule) { this.magicule = magicule; }
    @Override public double getAura() { return aura; }
    @Override public void setAura(double aura) { this.aura = aura; }
    @Override public double getSpiritualHealth() { return spiritualHealth; }
    @Override public void setSpiritualHealth(double health) { this.spiritualHealth = health; }
    @Override public String getName() { return name; }
    @Override public void setName(String name) { this.name = name; }
    @Override public boolean isTrueDemonLord() { return trueDemonLord; }
    @Override public void setTrueDemonLord(boolean trueDemonLord) { this.trueDemonLord = trueDemonLord; }
    @Override public boolean isTrueHero() { return trueHero; }
    @Override public void setTrueHero(boolean trueHero) { this.trueHero = trueHero; }
    @Override public UUID getPermanentOwner() { return permanentOwner; }
    @Override public void setPermanentOwner(UUID owner) { this.permanentOwner = owner; }
    @Override public UUID getTemporaryOwner() { return temporaryOwner; }
    @Override public void setTemporaryOwner(UUID owner) { this.temporaryOwner = owner; }
    @Override public boolean isTargetNeutral(UUID target) { return neutralTargets.contains(target); }
    @Override public void setTargetNeutral(UUID target, boolean neutral) {
        if (neutral) neutralTargets.add(target);
        else neutralTargets.remove(target);
    }
    @Override public boolean isSkippingEPDrop() { return skippingEPDrop; }
    @Override public void setSkippingEPDrop(boolean skipping) { this.skippingEPDrop = skipping; }

    @Override public void save(CompoundTag data) {
        data.putDouble("Magicule", magicule);
        data.putDouble("Aura", aura);
        data.putDouble("SpiritualHealth", spiritualHealth);
        if (name != null) data.putString("Name", name);
        data.putBoolean("TrueDemonLord", trueDemonLord);
        data.putBoolean("TrueHero", trueHero);
        if (permanentOwner != null) data.putUUID("PermanentOwner", permanentOwner);
        if (temporaryOwner != null) data.putUUID("TemporaryOwner", temporaryOwner);
        ListTag neutral = new ListTag();
        for (UUID id : neutralTargets) neutral.add(StringTag.valueOf(id.toString()));
        data.put("NeutralTargets", neutral);
        data.putBoolean("SkippingEPDrop", skippingEPDrop);
    }

    @Override public void load(CompoundTag data) {
        magicule = data.getDouble("Magicule");
        aura = data.getDouble("Aura");
        spiritualHealth = data.contains("SpiritualHealth") ? data.getDouble("SpiritualHealth") : 20.0D;
        name = data.contains("Name") ? data.getString("Name") : null;
        trueDemonLord = data.getBoolean("TrueDemonLord");
        trueHero = data.getBoolean("TrueHero");
        permanentOwner = data.hasUUID("PermanentOwner") ? data.getUUID("PermanentOwner") : null;
        temporaryOwner = data.hasUUID("TemporaryOwner") ? data.getUUID("TemporaryOwner") : null;
        neutralTargets.clear();
        ListTag neutral = data.getList("NeutralTargets", Tag.TAG_STRING);
        for (int i = 0; i < neutral.size(); i++) neutralTargets.add(UUID.fromString(neutral.getString(i)));
        skippingEPDrop = data.getBoolean("SkippingEPDrop");
    }
}
