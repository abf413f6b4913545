import static org.junit.Assert.*;

import com.mojang.minecraft.l;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The launcher and the game's site: a start that Switch asked for while the site is down, then the site stand-in. */
public class SiteTest {
    private static final Preferences PREFERENCES = Preferences.userRoot().node("minecraft");
    private static Object downMessage;
    private static File jar = new File("site-game.jar");

    @BeforeClass
    public static void startAsSwitchedWhileTheSiteIsDown() throws Exception {
        PREFERENCES.clear();
        PREFERENCES.put("restart", "change");
        PREFERENCES.put("auth", "player|secret");
        // Binding to port 0 and then closing gives a port that nothing listens on, so every
        // request through the proxy is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        // The message watcher starts before main because the start shows a message box.
        FutureTask<Object> message = Gui.dismissMessage();
        Main.main(new String[0]);
        downMessage = message.get();
        // The content is arbitrary, since the update tests only compare bytes.
        Files.write(jar.toPath(), "the site's game".getBytes());
        Gui.site(jar);
    }

    @Test
    public void siteDownSaysSoAndTheGameStartsSinglePlayer() throws Exception {
        assertEquals("Could not retrieve server list. Going single-player.", downMessage);
        l game = Main.applet.getMinecraft();
        // With no server or map parameters, the stub game plays a level named "Generated level".
        // The wait covers the game thread creating it.
        assertEquals("Generated level", Gui.waitFor(() -> game.d).name);
        // The site could not be reached, so no login reached the applet.
        assertNull(Main.applet.getParameter("username"));
    }

    @Test
    public void chooserListsTheKeptLoginsMapsAndServersAndGoesToOne() throws Exception {
        MainApplet applet = new MainApplet(Main.main);
        ServerDialog chooser = open(applet);
        List<JList> lists = Gui.all(chooser, JList.class);
        assertEquals("[Flat world, My first map]", items(lists.get(0)));
        assertEquals("[Local <test> server a server on this machine, Second server another one]", items(lists.get(1)));
        SwingUtilities.invokeAndWait(() -> lists.get(1).setSelectedIndex(0));
        go(chooser);
        assertEquals("player localhost 25565", applet.getParameter("username") + " " + applet.getParameter("server")
            + " " + applet.getParameter("port"));
        assertTrue(applet.getParameter("mppass").matches("[0-9a-f]{32}"));
        // The chooser remembers the play page of server key 0, the entry that was selected.
        assertEquals("http://www.minecraft.net/play.jsp?server=0", chooser.currentUrl);
    }

    @Test
    public void blankUrlLoadsThePlayPagesParameters() throws Exception {
        // A blank URL leads to the play page with no server or map query, so only username,
        // sessionid and haspaid come back.
        MainApplet applet = play(" ");
        assertNotNull(applet.getParameter("sessionid"));
        assertEquals("player false null null", applet.getParameter("username") + " " + applet.getParameter("haspaid")
            + " " + applet.getParameter("server") + " " + applet.getParameter("loadmap_id"));
    }

    @Test
    public void aPlayPageOnAnotherHostGetsNoLogin() throws Exception {
        HttpServer other = Site.start(0, new File(System.getProperty("basedir"), "stubs/site.txt"), jar);
        try {
            MainApplet applet = play("http://localhost:" + other.getAddress().getPort() + "/play.jsp");
            assertNotNull(applet.getParameter("sessionid"));
            assertNull(applet.getParameter("username"));
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges.
            other.stop(0);
        }
    }

    @Test
    public void updateFetchesAMissingOrOlderJarAndLeavesACurrentOne() throws Exception {
        File local = new File("lib/minecraft.jar");
        local.getParentFile().mkdirs();
        // A missing local jar is downloaded, and the launcher then says it will quit and exits
        // with 0.
        local.delete();
        assertEquals(Integer.valueOf(0), update(true));
        assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(local.toPath()));
        Files.write(local.toPath(), "old".getBytes());
        // One minute older than the served jar's time, so the site's copy counts as newer.
        local.setLastModified(jar.lastModified() - 60000);
        assertEquals(Integer.valueOf(0), update(true));
        assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(local.toPath()));
        long current = local.lastModified();
        // When the local jar is current, no message or exit follows and the file is left
        // untouched.
        assertNull(update(false));
        assertEquals(current, local.lastModified());
    }

    @Test
    public void aDroppedDownloadLeavesTheCurrentJar() throws Exception {
        File local = new File("lib/minecraft.jar");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), "old".getBytes());
        // A time far older than the Last-Modified that the dropping server sends, so an update is
        // attempted.
        local.setLastModified(1000);
        String site = System.getProperty("http.proxyPort");
        try (ServerSocket dropping = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = dropping.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads the request headers up to the blank line that ends them.
                    while (!request.readLine().isEmpty()) { }
                    // Promises a chunked body but sends only one 7-byte chunk and then closes
                    // without the closing zero chunk, so the download ends early.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nLast-Modified: Thu, 01 Jan 2026 00:00:00 GMT\r\n"
                        + "Transfer-Encoding: chunked\r\n\r\n7\r\npartial\r\n").getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
            System.setProperty("http.proxyPort", Integer.toString(dropping.getLocalPort()));
            // The launcher reports the failed download in a message box. The exit status is not
            // checked here, only that the local jar survives.
            FutureTask<Object> message = Gui.dismissMessage();
            Gui.exitStatus(() -> new UpdateDialog(Main.main));
            message.get();
        } finally {
            System.setProperty("http.proxyPort", site);
        }
        assertEquals("old", new String(Files.readAllBytes(local.toPath())));
    }

    private static Integer update(boolean quits) throws Exception {
        // The watcher runs only when a quit is expected, since otherwise no message box appears
        // for it to dismiss.
        FutureTask<Object> message = quits ? Gui.dismissMessage() : null;
        Integer status = Gui.exitStatus(() -> new UpdateDialog(Main.main));
        if (quits) assertTrue(message.get().toString().startsWith("The application will now quit."));
        return status;
    }

    private static ServerDialog open(MainApplet applet) throws Exception {
        // The dialog is built on another thread so this thread can find it and work it once it
        // shows.
        new Thread(() -> new ServerDialog(Main.main, applet)).start();
        return Gui.showing(ServerDialog.class);
    }

    /** Goes to the URL typed into the chooser, and gives the applet that takes its parameters. */
    private static MainApplet play(String url) throws Exception {
        MainApplet applet = new MainApplet(Main.main);
        ServerDialog chooser = open(applet);
        Gui.all(chooser, JTextField.class).get(0).setText(url);
        go(chooser);
        return applet;
    }

    private static void go(ServerDialog chooser) throws Exception {
        Gui.click(Gui.button(chooser, "Go!"));
        // Go! hides the chooser; waiting for that makes sure the applet's parameters are set
        // before they are read.
        Gui.waitFor(() -> !chooser.isShowing());
    }

    private static String items(JList list) {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < list.getModel().getSize(); i++) items.add(list.getModel().getElementAt(i));
        return items.toString();
    }
}
