// Stand-in for the game, written from the launcher's callers: it plays a generated flat level. The
// game itself, its multiplayer and its saved maps are not rebuilt.
package com.mojang.minecraft;

import com.mojang.minecraft.e.o;
import com.mojang.minecraft.level.Level;
import com.mojang.minecraft.player.Player;

import java.awt.Canvas;
import java.util.Arrays;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

public class l implements Runnable {
    private static final int TICK_MS = 50;
    private static final float TURN = 0.15f;

    /** The view's width and height. */
    public int b, c;
    public Level d;
    public LevelRenderer e;
    public Player f;
    /** The screen drawn over the game, or null. */
    public o o;

    volatile boolean running = true, paused;
    private final Canvas canvas;
    private final MinecraftApplet applet;

    l(Canvas canvas, MinecraftApplet applet) {
        this.canvas = canvas;
        this.applet = applet;
    }

    public void run() {
        try {
            while (running && canvas.getWidth() <= 0) Thread.sleep(10);  // the display needs a sized parent
            Display.setParent(canvas);
            Display.create();
            Keyboard.create();
            Mouse.create();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        d = generateLevel();
        e = new LevelRenderer();
        d.addListener$74652038(e);
        f = new Player(d);
        long next = System.currentTimeMillis();
        while (running) {
            if (paused) next = System.currentTimeMillis();
            for (; System.currentTimeMillis() >= next; next += TICK_MS) tick();
            e.render(b, c);
            o screen = o;
            if (screen != null) screen.a(Mouse.getX(), c - 1 - Mouse.getY());
            Display.update();
            Display.sync(60);
        }
        Display.destroy();
    }

    private void tick() {
        Player player = f;
        player.forward = key(Keyboard.KEY_W) - key(Keyboard.KEY_S);
        player.strafe = key(Keyboard.KEY_D) - key(Keyboard.KEY_A);
        player.jumping = Keyboard.isKeyDown(Keyboard.KEY_SPACE);
        player.yRot += Mouse.getDX() * TURN;
        player.xRot = Math.max(-90, Math.min(90, player.xRot - Mouse.getDY() * TURN));
        player.tick();
    }

    private static int key(int key) {
        return Keyboard.isKeyDown(key) ? 1 : 0;
    }

    /** Ground below the surface halfway up, air above, the spawn on the surface at the centre. */
    private Level generateLevel() {
        String user = applet.getParameter("username");
        String server = applet.getParameter("server"), port = applet.getParameter("port");
        String mapUser = applet.getParameter("loadmap_user"), mapId = applet.getParameter("loadmap_id");
        Level level = new Level();
        level.name = "Generated level";
        if (server != null && port != null) {
            level.name = server + ":" + port;
            System.out.println(user + " would join " + level.name + "; multiplayer is not rebuilt, a generated level is played");
        } else if (mapUser != null && mapId != null) {
            level.name = mapUser + "/" + mapId;
            System.out.println(user + " would load map " + level.name + "; saved maps are not rebuilt, a generated level is played");
        }
        level.creator = user;
        level.createTime = System.currentTimeMillis();
        level.width = level.height = 128;
        level.depth = 64;
        level.blocks = new byte[level.width * level.height * level.depth];
        Arrays.fill(level.blocks, 0, level.width * level.height * level.depth / 2, (byte) 1);
        level.xSpawn = level.width / 2;
        level.ySpawn = level.depth / 2;
        level.zSpawn = level.height / 2;
        return level;
    }
}
