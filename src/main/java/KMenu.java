/*
 * Registers itself as minecraft's current menu and keeps the previous one; on its second draw it
 * dumps the screen and puts that menu back.
 */
import com.mojang.minecraft.e.o;
import com.mojang.minecraft.l;

public class KMenu extends o {
    public l minecraft;
    public o oldMenu = null;
    public boolean redrawn = false;

    public int ow, oh, sh;

    public KMenu(l minecraft) {
        this.minecraft = minecraft;
        if (minecraft.o != null) {
            oldMenu = minecraft.o;
        }
        minecraft.o = this;
    }

    public void a(int x, int y) {
        if (!redrawn) {  // skip the first draw, dump on the next one
            redrawn = true;
        } else {
            Main.dumpScreen(minecraft.b, minecraft.c);
            // oldMenu stays null when no menu was set before, and then null is restored.
            minecraft.o = oldMenu;
        }
    }
}
