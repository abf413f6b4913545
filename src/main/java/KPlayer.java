import com.mojang.minecraft.level.Level;
import com.mojang.minecraft.player.Player;

/**
 * Takes over from the game's Player. With Main.hacksEnabled it flies; otherwise each tick is the
 * plain Player's.
 */
public class KPlayer extends Player {
    private static final float LIFT = 0.2f;

    public KPlayer(Player player, Level level) {
        super(level);
        // Goes on from where the game's player was, steered by the same keys.
        x = player.x;
        y = player.y;
        z = player.z;
        xRot = player.xRot;
        yRot = player.yRot;
        xd = player.xd;
        yd = player.yd;
        zd = player.zd;
        onGround = player.onGround;
        forward = player.forward;
        strafe = player.strafe;
        jumping = player.jumping;
    }

    public void tick() {
        // The flag is read on every tick, so ticking the hacks box changes a running KPlayer at
        // once.
        if (!Main.hacksEnabled) {
            super.tick();
            return;
        }
        // Flying: no fall, holding jump lifts, walking as before.
        yd = jumping ? LIFT : 0;
        move();
    }
}
