import static org.junit.Assert.*;

import com.mojang.minecraft.l;
import com.mojang.minecraft.level.Level;
import com.mojang.minecraft.player.Player;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game as Main hosts it, after a start that Reload asked for. */
public class GameTest {
    private static final Preferences PREFERENCES = Preferences.userRoot().node("minecraft");
    private static final String URL = "http://www.minecraft.net/play.jsp?server=0";
    private static l game;

    @BeforeClass
    public static void startAsReloaded() throws Exception {
        // Removes screenshots and level dumps from earlier runs, because the screenshot and dump
        // tests read the first matching file they find.
        for (File old : new File(".").listFiles((dir, name) -> name.matches("(screenshot|level)_.*"))) old.delete();
        Gui.site(null);
        PREFERENCES.clear();
        // The restart kind, its detail and the login are what Reload stores before it exits, as
        // reloadAndSwitchStoreTheirStateAndExitWith10 checks.
        PREFERENCES.put("restart", "reload");
        PREFERENCES.put("detail", URL);
        PREFERENCES.put("auth", "player|secret");
        Main.main(new String[0]);
        game = Main.applet.getMinecraft();
        // Waits for the game thread to make its player, which it does only after it has generated
        // the level, so game.d is set from here on.
        Gui.waitFor(() -> game.f);
    }

    @Test
    public void reloadGoesStraightToTheStoredUrlsParameters() {
        for (Window window : Window.getWindows()) {
            // A Reload start asks for neither an update nor a login, because it already has the
            // stored ones.
            assertFalse(window instanceof UpdateDialog || window instanceof LoginDialog);
        }
        assertEquals("player", Main.applet.getParameter("username"));
        // The level name the stub game builds is server + ":" + port, so it shows that these
        // parameters reached the game.
        assertEquals("localhost", Main.applet.getParameter("server"));
        assertEquals("25565", Main.applet.getParameter("port"));
        assertEquals("localhost:25565", game.d.name);
        // The start uses up the restart marker, so an ordinary later start does not reload again.
        assertNull(PREFERENCES.get("restart", null));
    }

    @Test
    public void hostedGameTakesAResize() throws Exception {
        // Resizes on the event thread. The wait then passes once the applet fits the smaller
        // window and the game's view size has followed the applet.
        SwingUtilities.invokeAndWait(() -> Main.main.setSize(640, 400));
        Gui.waitFor(() -> Main.applet.getWidth() <= 640 && game.b == Main.applet.getWidth()
            && game.c == Main.applet.getHeight());
    }

    @Test
    public void screenshotShowsTheViewSkyAboveGround() throws Exception {
        new KMenu(game);
        // Waits until no screen is drawn over the game any more, then reads the screenshot.
        Gui.waitFor(() -> game.o == null);
        File[] shots = new File(".").listFiles((dir, name) -> name.startsWith("screenshot_"));
        BufferedImage image = ImageIO.read(shots[0]);
        assertEquals(game.b, image.getWidth());
        assertEquals(game.c, image.getHeight());
        // The stub renderer clears the top half of the view to (0.5, 0.8, 1.0) and the bottom half
        // to (0.4, 0.3, 0.1). Times 255 these are about 0x80, 0xcc, 0xff and 0x66, 0x4d, 0x1a.
        // Image row 0 is the top, while GL scissor rows count from the bottom.
        assertColour(0x80ccff, image.getRGB(game.b / 2, 0));
        assertColour(0x664d1a, image.getRGB(game.b / 2, game.c - 1));
    }

    private static void assertColour(int expected, int actual) {
        // Compares blue, green and red one byte at a time, each within 2, and ignores alpha. For
        // example, 0.5 * 255 = 127.5 may come out as 127 or 128, and both pass against 0x80.
        for (int shift = 0; shift < 24; shift += 8) assertEquals(expected >> shift & 255, actual >> shift & 255, 2);
    }

    @Test
    public void dumpLevelWritesTheGamesLevel() throws Exception {
        Main.dumpLevel();
        File[] dumps = new File(".").listFiles((dir, name) -> name.startsWith("level_"));
        DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(dumps[0])));
        // The dump is gzip holding a magic int and a version byte of 2, followed by the serialized
        // Level.
        assertEquals(0x271BB788, in.readInt());
        assertEquals(2, in.readByte());
        Level level = (Level) new ObjectInputStream(in).readObject();
        in.close();
        assertArrayEquals(game.d.blocks, level.blocks);
        // Joins all the fields into one string so that a failure shows every difference at once.
        // The creator is expected to be "player", the user taken from the stored login.
        assertEquals(game.d.width + " " + game.d.height + " " + game.d.depth + " " + game.d.name + " player "
            + game.d.xSpawn + " " + game.d.ySpawn + " " + game.d.zSpawn + " " + game.d.rotSpawn,
            level.width + " " + level.height + " " + level.depth + " " + level.name + " " + level.creator + " "
            + level.xSpawn + " " + level.ySpawn + " " + level.zSpawn + " " + level.rotSpawn);
    }

    @Test
    public void compassTakesOverThePlayerAndWritesTheTitle() throws Exception {
        Player player = Gui.waitFor(() -> game.f instanceof KPlayer ? game.f : null);
        // The x is checked exactly, at the centre of the spawn block. The y only needs to match
        // within 1e-4, at eye height above the spawn.
        assertEquals(game.d.xSpawn + 0.5f, player.x, 0f);
        assertEquals(game.d.ySpawn + Player.EYE, player.y, 1e-4f);
        player.yRot = -90;
        // With a yRot of -90, the title is expected to show f as 270 and v as +0.
        String title = String.format("Minecraft  xyz: %.1f, %.1f, %.1f  v: %+d, f: %d",
            game.d.xSpawn + 0.5, game.d.zSpawn + 0.5, (double) game.d.ySpawn, 0, 270);
        Gui.waitFor(() -> title.equals(Main.main.getTitle()));
    }

    @Test
    public void kPlayerFliesWithHacksAndFallsWithout() throws Exception {
        // The first check box in the main window is the hacks toggle, and hacks start enabled.
        JCheckBox hacks = Gui.all(Main.main, JCheckBox.class).get(0);
        assertTrue(Main.hacksEnabled);
        // A separate KPlayer that the game never ticks, so only the ticks below move it.
        KPlayer player = new KPlayer(new Player(game.d), game.d);
        player.y += 5;
        float height = player.y;
        // With hacks on and no jump, tick sets yd to 0 before every move, so the height stays
        // exact over 20 ticks.
        for (int i = 0; i < 20; i++) player.tick();
        assertEquals(height, player.y, 0f);
        player.jumping = true;
        // A single tick with jump held sets yd to LIFT (0.2), so y rises.
        player.tick();
        assertTrue(player.y > height);
        player.jumping = false;
        // With hacks off, tick falls back to Player.tick. The 100 ticks are expected to bring the
        // player down to eye height above the surface.
        SwingUtilities.invokeAndWait(hacks::doClick);
        for (int i = 0; i < 100; i++) player.tick();
        // Turns hacks back on before asserting, because the other tests share Main's state.
        SwingUtilities.invokeAndWait(hacks::doClick);
        assertEquals(game.d.ySpawn + Player.EYE, player.y, 1e-4f);
    }

    @Test
    public void reloadAndSwitchStoreTheirStateAndExitWith10() throws Exception {
        // Reload stores the current URL as its detail. Switch stores no detail, so the detail
        // reads as "null".
        assertEquals("10 reload " + URL + " player|secret", restartBy("Reload"));
        assertEquals("10 change null player|secret", restartBy("Switch"));
    }

    /** Clicks the toolbar button; gives its exit status and what it stored for the next start. */
    private static String restartBy(String button) throws Exception {
        // exitStatus catches the exit. invokeAndWait wraps the SecurityException thrown on the
        // event thread in an InvocationTargetException, which exitStatus also catches.
        Integer status = Gui.exitStatus(() -> {
            SwingUtilities.invokeAndWait(Gui.button(Main.main, button)::doClick);
            return null;
        });
        String stored = status + " " + PREFERENCES.get("restart", null) + " " + PREFERENCES.get("detail", null) + " "
            + PREFERENCES.get("auth", null);
        // Clears the preferences so the next call reads only what its own button stored.
        PREFERENCES.clear();
        return stored;
    }
}
