/*
 * Checks what the launcher keeps in the "minecraft" preferences node and its "bookmarks" child.
 * Before each test both nodes are cleared. The login tests work the real LoginDialog: a helper
 * thread waits for the dialog to show, reads what it shows, fills it in and presses Go!, while
 * this thread constructs the dialog and then collects what the helper read.
 */
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

/** What the launcher keeps in the user's preferences: the login, the bookmarks and the window size. */
public class PreferencesTest {
    private static final Preferences PREFERENCES = Preferences.userRoot().node("minecraft");

    @Before
    public void clear() throws Exception {
        PREFERENCES.clear();
        PREFERENCES.node("bookmarks").clear();
    }

    @Test
    public void loginIsStoredOnlyWhenSaveIsTickedAndASavedOneFillsTheFields() throws Exception {
        // The first dialog shows empty fields with Save unticked. The cookie "alice|pw" shows that
        // the user and password are trimmed, and with Save unticked nothing is stored.
        assertEquals("[, , false]", login(" alice ", "pw ", false));
        assertNull(PREFERENCES.get("login", null));
        assertEquals("alice|pw", Main.main.getLoginCookie());
        // A "|" inside the password is kept, so the stored value is user + "|" + password.
        login("bob", "pw|2", true);
        assertEquals("bob|pw|2", PREFERENCES.get("login", null));
        // The next dialog starts filled in from the saved login.
        assertEquals("[bob, pw|2, true]", login("bob", "pw|2", true));
    }

    /** Opens the login dialog; another thread notes what it shows, fills it in and presses Go!. */
    private static String login(String user, String password, boolean save) throws Exception {
        FutureTask<String> filler = new FutureTask<String>(() -> {
            LoginDialog dialog = Gui.showing(LoginDialog.class);
            List<JTextField> fields = Gui.all(dialog, JTextField.class);
            JCheckBox box = Gui.all(dialog, JCheckBox.class).get(0);
            // The first text field holds the user and the second the password.
            String shown = "[" + fields.get(0).getText() + ", " + fields.get(1).getText() + ", " + box.isSelected() + "]";
            fields.get(0).setText(user);
            fields.get(1).setText(password);
            box.setSelected(save);
            Gui.click(Gui.button(dialog, "Go!"));
            return shown;
        });
        new Thread(filler).start();
        new LoginDialog(Main.main);
        return filler.get();
    }

    @Test
    public void bookmarksComeBackSortedAndNullDeletes() {
        Main.saveBookmark("b", "http://b");
        Main.saveBookmark("a", "http://a");
        // Saving under an existing name replaces its URL. The map prints with the names sorted.
        Main.saveBookmark("b", "http://b2");
        assertEquals("{a=http://a, b=http://b2}", Main.getBookmarks().toString());
        // A null URL deletes the bookmark.
        Main.saveBookmark("a", null);
        assertEquals("{b=http://b2}", Main.getBookmarks().toString());
    }

    @Test
    public void savedWindowSizeComesBackElse854x480() throws Exception {
        // getInitialSize is private, so it is reached through reflection and called as a static
        // method.
        Method initialSize = Main.class.getDeclaredMethod("getInitialSize");
        initialSize.setAccessible(true);
        Main.main.getContentPane().setSize(700, 300);
        Main.main.saveSize();
        assertEquals(new Dimension(700, 300), initialSize.invoke(null));
        // A height that does not parse falls back to 854x480, the same as a missing one.
        PREFERENCES.put("height", "tall");
        assertEquals(new Dimension(854, 480), initialSize.invoke(null));
        PREFERENCES.remove("height");
        assertEquals(new Dimension(854, 480), initialSize.invoke(null));
    }
}
