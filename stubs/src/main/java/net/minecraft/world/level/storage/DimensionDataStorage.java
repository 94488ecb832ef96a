// Stand-in for the game's DimensionDataStorage: a level's named SavedData, kept in memory and saved as NBT files.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    /** dataFolder may be null: the data then stays in memory only. */
    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && !cache.containsKey(name)) {
            data = readSavedData(factory, name);
            cache.put(name, data);
        }
        return (T) data;
    }

    /**
     * Reads the tag as stored and throws on an I/O error, whereas the game's storage first runs
     * the data fixer on the tag and, on a read error, logs it and returns null.
     */
    private <T extends SavedData> T readSavedData(SavedData.Factory<T> factory, String name) {
        Path file = getDataFile(name);
        if (file == null || !Files.isRegularFile(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file);
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Error loading saved data: " + name, e);
        }
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    public Path getDataFile(String name) { return dataFolder == null ? null : dataFolder.resolve(name + ".dat"); }

    public void save() {
        if (dataFolder == null) return;
        cache.forEach((name, data) -> { if (data != null) data.save(getDataFile(name), registries); });
    }
}
