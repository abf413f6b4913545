import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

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
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        
        boolean hasUpdate = false;
        try
        {
            urlConnection = new URL("http://www.minecraft.net/client/minecraft.jar").openConnection();
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);

            localFile = new File("lib/minecraft.jar");
            hasUpdate = !localFile.exists() || localFile.lastModified() < urlConnection.getLastModified();
        }
        catch (IOException e)
        {
            System.err.println("Error checking for latest JAR version: " + e.toString());
        }
        
        if(hasUpdate)
        {
            // The download starts once the dialog is open, so its end can't come before the dialog shows.
            addWindowListener(new WindowAdapter()
            {
                public void windowOpened(WindowEvent e)
                {
                    new Thread(UpdateDialog.this, "Downloader").start();
                }
            });
    
            setVisible(true);
            
            JOptionPane.showMessageDialog(this, "The application will now quit. It should pick up the updated applet version when restarted.");
            
            System.exit(0);
        }
    }

    /** Downloads the latest JAR. */
    public void run()
    {
        try
        {
            InputStream in = urlConnection.getInputStream();
            FileOutputStream out = new FileOutputStream(localFile);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            in.close();
            out.close();
        }
        catch (IOException e)
        {
            System.err.println("Error downloading latest JAR version: " + e.toString());
        }

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                setVisible(false);
            }
        });
    }
}
