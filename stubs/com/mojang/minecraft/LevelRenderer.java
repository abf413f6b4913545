// Stand-in for the game's level renderer: it draws sky over the top half of the view and ground
// over the bottom half. The game's renderer is not rebuilt.
package com.mojang.minecraft;

import org.lwjgl.opengl.GL11;

public class LevelRenderer {
    public void render(int width, int height) {
        GL11.glViewport(0, 0, width, height);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(0, height / 2, width, height - height / 2);
        GL11.glClearColor(0.5f, 0.8f, 1.0f, 1.0f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glScissor(0, 0, width, height / 2);
        GL11.glClearColor(0.4f, 0.3f, 0.1f, 1.0f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }
}
