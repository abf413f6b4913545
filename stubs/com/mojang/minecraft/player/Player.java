// Stand-in for the game's player, written from the launcher's callers; the game itself is not rebuilt.
package com.mojang.minecraft.player;

import com.mojang.minecraft.level.Level;

/** A walker on the level: y is the eye, EYE above the feet; yRot is the yaw and xRot the pitch. */
public class Player {
    public static final float EYE = 1.6f;
    private static final float SPEED = 0.1f, JUMP = 0.5f, GRAVITY = 0.08f;

    public Level level;
    public float x, y, z, xRot, yRot;
    public float xd, yd, zd;
    public boolean onGround;
    /** The input: -1..1 forward and sideways, and whether jump is held. */
    public float forward, strafe;
    public boolean jumping;

    public Player(Level level) {
        this.level = level;
        x = level.xSpawn + 0.5f;
        y = level.ySpawn + EYE;
        z = level.zSpawn + 0.5f;
        yRot = level.rotSpawn;
    }

    public void tick() {
        if (jumping && onGround) yd = JUMP;
        yd -= GRAVITY;
        move();
    }

    /** Walks relative to the yaw, moves by the motion, stands on the ground and keeps in the level. */
    protected void move() {
        double yaw = Math.toRadians(yRot);
        float sin = (float) Math.sin(yaw), cos = (float) Math.cos(yaw);
        xd += (strafe * cos - forward * sin) * SPEED;
        zd += (forward * cos + strafe * sin) * SPEED;
        // Only the level edges and the ground below stop this stub's player, unlike the game,
        // where solid blocks also block sideways moves.
        x = Math.max(0, Math.min(level.width - 0.01f, x + xd));
        z = Math.max(0, Math.min(level.height - 0.01f, z + zd));
        float ground = groundBelow((int) x, (int) Math.floor(y - EYE + 0.5f), (int) z);
        y += yd;
        onGround = y - EYE <= ground;
        if (onGround) {
            y = ground + EYE;
            yd = 0;
        }
        xd *= 0.5f;
        zd *= 0.5f;
    }

    /** The top of the highest solid block at or below layer top in column (x, z). */
    private int groundBelow(int x, int top, int z) {
        for (int y = Math.min(top, level.depth) - 1; y >= 0; y--) {
            if (level.blocks[(y * level.height + z) * level.width + x] != 0) return y + 1;
        }
        return 0;
    }
}
