// Stand-in for ManasCore's Storage: per-holder data saved to NBT and marked dirty when changed.
package io.github.manasmods.manascore.storage.api;

import net.minecraft.nbt.CompoundTag;

public abstract class Storage {
    protected final StorageHolder holder;
    private boolean dirty;

    protected Storage(StorageHolder holder) { this.holder = holder; }

    public StorageHolder getHolder() { return holder; }
    public void markDirty() { dirty = true; }
    public boolean isDirty() { return dirty; }
    public void clearDirty() { dirty = false; }

    public abstract void save(CompoundTag data);
    public abstract void load(CompoundTag data);
}
