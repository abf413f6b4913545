// Stand-in for the game's level, written from the launcher's callers; the game itself is not rebuilt.
package com.mojang.minecraft.level;

import com.mojang.minecraft.LevelRenderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A block grid: x runs over width, y (up) over depth, z over height; a block's index is
 * (y * height + z) * width + x, and 0 is air.
 */
public class Level implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte[] blocks;
    public int width, height, depth;
    public String name, creator;
    public long createTime;
    public int xSpawn, ySpawn, zSpawn;
    public float rotSpawn;

    private transient List<LevelRenderer> listeners = new ArrayList<LevelRenderer>();
    public transient Object rendererContext$5cd64a7f;

    public byte[] copyBlocks() {
        return blocks.clone();
    }

    public void addListener$74652038(LevelRenderer listener) {
        listeners.add(listener);
    }

    public void removeListener$74652038(LevelRenderer listener) {
        listeners.remove(listener);
    }
}
