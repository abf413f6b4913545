// Stand-in for the game's applet, written from the launcher's callers; the game itself is not rebuilt.
package com.mojang.minecraft;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Canvas;

public class MinecraftApplet extends Applet {
    private l minecraft;
    private Thread thread;

    /** Makes the game on a canvas that fills the applet; the game starts once the canvas is added. */
    public void init() {
        Canvas canvas = new Canvas() {
            public void addNotify() {
                super.addNotify();
                startGame();
            }
        };
        minecraft = new l(canvas, this);
        setLayout(new BorderLayout());
        add(canvas, BorderLayout.CENTER);
    }

    private synchronized void startGame() {
        if (thread == null) {
            thread = new Thread(minecraft, "Game");
            thread.start();
        }
    }

    public void stop() {
        if (minecraft != null) minecraft.paused = true;
    }

    /** Ends the game thread and waits for it. */
    public void destroy() {
        if (thread == null) return;
        minecraft.running = false;
        try {
            thread.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
