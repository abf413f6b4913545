/*
 * Every 100 ms on its own Timer thread, formats the player's position and rotation into main's
 * status line, after first swapping in a KPlayer wrapper once. Each new compass cancels the
 * previous one held in oldCompass.
 */
import com.mojang.minecraft.l;
import com.mojang.minecraft.player.Player;

import java.util.Timer;
import java.util.TimerTask;

public class Compass extends TimerTask {
    public static Compass oldCompass = null;
    private static final long DELAY = 100;

    private static final double PLAYER_HEIGHT = 1.6;
    private static final String FORMAT = "  xyz: %.1f, %.1f, %.1f  v: %+d, f: %d";

    private Main main;
    public l minecraft;

    private boolean replaced = false;
    private final Timer timer = new Timer();

    public Compass(Main main, l minecraft) {
        if (oldCompass != null) {  // prevents multiple displays
            oldCompass.cancel();
        }
        this.main = main;
        this.minecraft = minecraft;
        timer.schedule(this, DELAY, DELAY);
        oldCompass = this;
        System.out.println("Compass initialized");
    }

    public void run() {
        Player player = minecraft.f;
        // Until minecraft has a player, each tick does nothing and the swap is deferred.
        if (player == null) return;  // not initialized
        if (!replaced) {
            player = new KPlayer(player, minecraft.d);
            minecraft.f = player;
            replaced = true;
        }
        int v = -(int) player.xRot;  // pitch
        // Java's % keeps the sign, so a yaw of -90.7 truncates to -90 and becomes 270 below.
        int f = (int) player.yRot % 360;  // yaw
        if (f < 0) f += 360;
        // Height is printed last and lowered by PLAYER_HEIGHT, so a y of 65.6 shows as 64.0.
        main.setStatus(String.format(FORMAT, player.x, player.z, player.y - PLAYER_HEIGHT, v, f));
    }

    // Cancelling ends this compass's Timer thread too.
    @Override
    public boolean cancel() {
        timer.cancel();
        return super.cancel();
    }

}
