/*
 * Replaces lib/minecraft.jar with the server's copy when the local file is missing or older,
 * showing a modal wait message meanwhile. The constructor compares timestamps, then shows the
 * dialog through the event thread. Opening the window starts run() on another thread, which
 * streams the JAR to a part file, moves it into place, sets downloaded and hides the dialog. That
 * hide releases the constructor, which then quits after a successful download or reports the
 * failure and carries on. localFile, urlConnection and downloaded are shared by the two threads.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * "Downloader" dialog.
 */
public class UpdateDialog extends JDialog implements Runnable
{
    /** The local JAR file. */
    private File localFile;
    /** The HTTP connection. */
    private URLConnection urlConnection;
    /** Whether the latest JAR is in place. */
    private boolean downloaded;
    
    /** Constructor. */
    public UpdateDialog(Main main)
    {
        super(main, "Downloading Update", true);
        
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        panel.add(new JLabel("Downloading update. Please wait."));
        
        add(panel);
        pack();
        setLocationRelativeTo(main);
        // The user can't close the dialog mid-download; only run() hides it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        
        boolean hasUpdate = false;
        try
        {
            urlConnection = new URL("http://www.minecraft.net/client/minecraft.jar").openConnection();
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);

            localFile = new File("lib/minecraft.jar");
            // getLastModified returns 0 when the server sends no Last-Modified header, so then
            // only a missing local file counts as an update; with a local time of 1000 ms and a
            // remote time of 2000 ms, the update is fetched.
            hasUpdate = !localFile.exists() || localFile.lastModified() < urlConnection.getLastModified();
        }
        catch (IOException e)
        {
            // A failed check leaves hasUpdate false, so the current JAR is kept and no dialog is
            // shown.
            System.err.println("Error checking for latest JAR version: " + e.toString());
        }
        
        if(hasUpdate)
        {
            // The download starts once the dialog is open, and the dialog is shown from the event
            // thread, so the download's end can't come before the dialog waits for it.
            addWindowListener(new WindowAdapter()
            {
                public void windowOpened(WindowEvent e)
                {
                    new Thread(UpdateDialog.this, "Downloader").start();
                }
            });
    
            try
            {
                // setVisible on a modal dialog blocks until run() hides it, so invokeAndWait
                // returns only once the download has ended or failed.
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        setVisible(true);
                    }
                });
            }
            catch (InterruptedException | InvocationTargetException e)
            {
                System.err.println("Error showing the update dialog: " + e.toString());
            }
            
            // The download thread sets downloaded before it hides the dialog.
            if(downloaded)
            {
                JOptionPane.showMessageDialog(this, "The application will now quit. It should pick up the updated applet version when restarted.");
            
                // Quits so that the next start loads the replaced JAR.
                System.exit(0);
            }
            else
                JOptionPane.showMessageDialog(this, "Could not download the update. Going on with the current version.");
        }
    }

    /** Downloads the latest JAR. */
    public void run()
    {
        try
        {
            // The JAR is replaced only by a complete download, kept until then in a part file.
            File partFile = new File(localFile.getPath() + ".part");
            try (InputStream in = urlConnection.getInputStream(); FileOutputStream out = new FileOutputStream(partFile))
            {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            }
            // REPLACE_EXISTING overwrites the old JAR; if any earlier step throws, downloaded
            // stays false.
            Files.move(partFile.toPath(), localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            downloaded = true;
        }
        catch (IOException e)
        {
            System.err.println("Error downloading latest JAR version: " + e.toString());
        }

        // Runs on success and failure alike, so the constructor's wait always ends; the hide goes
        // through the event thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                setVisible(false);
            }
        });
    }
}
