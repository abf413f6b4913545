import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** What the tests use to reach the launcher's windows, the site stand-in and System.exit. */
class Gui {
    /** Starts the site stand-in and makes it the HTTP proxy, as README's start does. */
    static HttpServer site(File jar) throws IOException {
        // Port 0 takes a free port. The system property basedir finds the data file whatever the
        // working directory.
        HttpServer site = Site.start(0, new File(System.getProperty("basedir"), "stubs/site.txt"), jar);
        // These JVM-wide properties send every HTTP fetch through the Site server, and they stay
        // set after this returns.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(site.getAddress().getPort()));
        return site;
    }

    /** Polls until the probe gives something other than null or false, for 20 s at the most. */
    static <T> T waitFor(Callable<T> probe) throws Exception {
        // 400 polls of 50 ms make the 20 s.
        for (int i = 0; i < 400; i++) {
            T value = probe.call();
            // Boolean.FALSE counts as not yet, so a boolean probe works as well as a nullable one.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static <T extends Window> T showing(final Class<T> type) throws Exception {
        return waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) return type.cast(window);
            }
            return null;
        });
    }

    /**
     * Depth-first with the root first, so get(0) is the first in component order.
     */
    static <T> List<T> all(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) found.addAll(all(child, type));
        }
        return found;
    }

    static JButton button(Component root, String text) {
        for (JButton button : all(root, JButton.class)) {
            if (text.equals(button.getText())) return button;
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * invokeLater returns without waiting. A click that closes a modal dialog then does not hold
     * up the thread that asked for it.
     */
    static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** On another thread: waits for a message box, presses OK and gives its message. */
    static FutureTask<Object> dismissMessage() {
        // A message box is modal and blocks the thread that shows it, so the OK press must come
        // from another thread.
        FutureTask<Object> task = new FutureTask<Object>(() -> {
            JOptionPane pane = waitFor(() -> {
                for (Window window : Window.getWindows()) {
                    List<JOptionPane> panes = all(window, JOptionPane.class);
                    if (window.isShowing() && !panes.isEmpty()) return panes.get(0);
                }
                return null;
            });
            click(button(pane, "OK"));
            return pane.getMessage();
        });
        new Thread(task).start();
        return task;
    }

    /** The status that the action asks System.exit for, or null when it does not exit. */
    static Integer exitStatus(Callable<?> action) throws Exception {
        final Integer[] status = {null};
        // Every other permission is allowed. Only exit is stopped, by throwing after its status is
        // noted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            // An exit on the event thread arrives here as an InvocationTargetException from
            // invokeAndWait.
            action.call();
        } catch (SecurityException | InvocationTargetException exited) {
            // thrown by checkExit
        } finally {
            // Removed in finally, so later code can exit normally even when the action failed.
            System.setSecurityManager(null);
        }
        return status[0];
    }
}
