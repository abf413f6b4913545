// Stand-in for the game's screen type, drawn over the game; the game's own screens are not rebuilt.
package com.mojang.minecraft.e;

public class o {
    /** Draws the screen; the mouse is at (mouseX, mouseY). */
    public void a(int mouseX, int mouseY) {
    }
}
