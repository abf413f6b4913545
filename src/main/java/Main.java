/*
 * Hosts the game applet in a resizable Swing window with a toolbar, and relaunches itself through
 * stored preferences. main reads and clears one-shot restart values, then either reuses the stored
 * login ("reload" or "change") or runs the update and login dialogs before building the applet and
 * server dialog. The Switch and Reload buttons write those values and exit with status 10, so a
 * later start can pick them up. Window size and maximized state persist through the same
 * preferences node. The static box, panel and applet are shared by resizeApp and the listeners, so
 * main builds them before any resize event is handled.
 */
import com.mojang.minecraft.l;
import com.mojang.minecraft.level.Level;

import java.awt.Dimension;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

public class Main extends JFrame
{
	private static final String TITLE              = "Minecraft";                         // Constants
	/**
	 * All settings live under the user-level "minecraft" node; bookmarks use a child node whose
	 * keys are the bookmark names.
	 */
	private static final Preferences PREFERENCES      = Preferences.userRoot().node("minecraft");
	private static final Preferences BOOKMARKS        = PREFERENCES.node("bookmarks");
	private static final String KEY_LOGIN          = "login"; // Preference keys
	private static final String KEY_MAXIMIZED      = "maximized";
	private static final String KEY_WIDTH          = "width";
	private static final String KEY_HEIGHT         = "height";
	/**
	 * KEY_RESTART, KEY_DETAIL and KEY_AUTH are one-shot values, written just before exit and
	 * removed at the next start in main.
	 */
	private static final String KEY_RESTART        = "restart";
	private static final String KEY_DETAIL         = "detail";
	private static final String KEY_AUTH           = "auth";
	private static final int    DEFAULT_WIDTH      = 854;    // Defaults
	private static final int    DEFAULT_HEIGHT     = 480;

	/**
	 * Holds "username|auth" once a login or a restart has set it; empty until then.
	 */
	private String              loginCookie        = "";
	private String				myUsername		   = "";

	public static MainApplet          applet;
	/**
	 * Toggled by the toolbar checkbox; starts true, so the checkbox starts selected.
	 */
	public static boolean             hacksEnabled       = true;
	public static String inputValue = "";
	private static ServerDialog  server;
	private static Box           box;
	private static Box           panel;
	/**
	 * Created during class initialization, so main and every listener share this one frame.
	 */
	public static final Main          main               = new Main();

	public static void main( String[] args )
	{
		String restartUrl = PREFERENCES.get(KEY_RESTART, null); // Get returning from restart
		String detailUrl = PREFERENCES.get(KEY_DETAIL, null);
		String authCookie = PREFERENCES.get(KEY_AUTH, null);
		// Removing right after reading makes each restart request act once; a later ordinary start
		// falls through to the update and login path.
		PREFERENCES.remove(KEY_RESTART); // Clear tracking values
		PREFERENCES.remove(KEY_DETAIL);
		PREFERENCES.remove(KEY_AUTH);

		if( restartUrl != null && restartUrl.compareTo("reload") == 0 )
		{
			// Auth is username|auth
			main.loginCookie = authCookie;
			// Expects KEY_AUTH to have been stored alongside the restart value. The pipe is
			// escaped because split takes a regex, so "steve|abc123" yields "steve" as the
			// username.
			String[] auths = authCookie.split("\\|");
			main.myUsername = auths[0];
			applet = new MainApplet(main);
			// Passes the server URL saved by Reload; the change branch uses the two-argument form
			// without it.
			server = new ServerDialog(main, applet, detailUrl);
		} else if( restartUrl != null && restartUrl.compareTo("change") == 0 )
		{
			// Auth is username|auth
			main.loginCookie = authCookie;
			String[] auths = authCookie.split("\\|");
			main.myUsername = auths[0];
			applet = new MainApplet(main);
			server = new ServerDialog(main, applet);
		} else
		{
			new UpdateDialog(main); // Update and login as application starts
			new LoginDialog(main);
			applet = new MainApplet(main);
			server = new ServerDialog(main, applet);
		}

		main.setTitle(TITLE);

		// Toolbar
		box = Box.createHorizontalBox();

		JButton changeServer = new JButton("Switch");
		box.add(changeServer);

		JButton reloadApplet = new JButton("Reload");
		box.add(reloadApplet);

		JButton screenshotButton = new JButton("Screenshot");
		box.add(screenshotButton);

		JButton levelDumpButton = new JButton("Dump Level");
		box.add(levelDumpButton);

		JCheckBox hacksCheckBox = new JCheckBox("Enable hacks");
		hacksCheckBox.setSelected(hacksEnabled);
		box.add(hacksCheckBox);

		// The glue takes the spare width, so the buttons stay packed at the left.
		box.add(Box.createHorizontalGlue());

		// Servers and Applet
		panel = Box.createVerticalBox();
		panel.add(box);
		panel.add(applet);

		main.getContentPane().add(panel);
		// The size is set on the content pane, not the frame, matching saveSize, which stores
		// content-pane dimensions.
		main.getContentPane().setPreferredSize(getInitialSize());
		main.pack();
		main.setLocationRelativeTo(null);
		// Applied after pack, so the frame first gets the stored normal size.
		if( isInitiallyMaximized() )
			main.setExtendedState(JFrame.MAXIMIZED_BOTH);
		main.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		main.setVisible(true);
		// On close the applet is stopped and destroyed, then the size is recorded; the window
		// listeners run before EXIT_ON_CLOSE ends the process.
		main.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing( WindowEvent we )
			{
				super.windowClosing(we);
				System.out.println("stopping...");
				try
				{
					applet.stop();
					applet.destroy();
				} catch( Exception e )
				{
					e.printStackTrace();
				}
				main.saveSize();
			}
		});

		levelDumpButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent ae )
			{
				dumpLevel();
			}
		});

		screenshotButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent ae )
			{
				// Passes the game object found by reflection, which is null if that lookup failed.
				new KMenu(applet.getMinecraft());
			}
		});

		changeServer.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent ae )
			{
				// On the next start, "change" skips the update and login dialogs and builds a
				// ServerDialog without a URL.
				PREFERENCES.put(KEY_RESTART, "change");
				PREFERENCES.put(KEY_AUTH, main.loginCookie);
				// System.exit does not fire windowClosing, so the close listener does not run and
				// the size is not saved on this path.
				System.exit(10);
			}
		});

		reloadApplet.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed( ActionEvent ae )
			{
				PREFERENCES.put(KEY_RESTART, "reload");
				// Also saves server.currentUrl, so the reload branch of main can hand it back to
				// ServerDialog.
				PREFERENCES.put(KEY_DETAIL, server.currentUrl);
				PREFERENCES.put(KEY_AUTH, main.loginCookie);
				System.exit(10);
			}
		});

		hacksCheckBox.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged( ItemEvent e )
			{
				// Any change other than DESELECTED, that is SELECTED, turns hacks on.
				if( e.getStateChange() == ItemEvent.DESELECTED )
				{
					hacksEnabled = false;
				} else
				{
					hacksEnabled = true;
				}
			}
		});

		// Every content-pane resize re-lays out the applet and writes the size, so the stored
		// preference tracks the latest window size.
		main.getContentPane().addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized( ComponentEvent e )
			{
				resizeApp();
				main.saveSize();
			}
		});

		// Runs before init so the applet has bounds when it starts, and again after it, because
		// the game object may only exist once init has run, letting resize copy the size into it.
		resizeApp();
		applet.init();
		resizeApp();
	}

	/**
	 * Gives the applet the whole content pane below the toolbar. For example, an 854x480 pane with
	 * a 26-pixel toolbar puts the applet at y 26 with size 854x454. MainApplet.resize then also
	 * pushes that size into the game object.
	 */
	static void resizeApp()
	{
		Dimension mainSize = main.getContentPane().getSize();
		Dimension boxSize = box.getSize();
		Dimension appletSize = new Dimension(mainSize.width, mainSize.height - boxSize.height);
		applet.setBounds(0, boxSize.height, mainSize.width, mainSize.height - boxSize.height);
		applet.resize(appletSize);
		panel.validate();
	}

	/**
	 * Tears down in order: detach from the panel, stop, unhook the level, cancel the compass,
	 * destroy the display, then destroy the applet. Each step catches its own exception, so one
	 * failure does not skip the rest. It ends by dropping the reference, requesting finalization
	 * and GC, and printing every thread with its locks.
	 */
	@SuppressWarnings("deprecation")
	private static void shutdownApplet()
	{
		panel.remove(applet);

		try
		{
			applet.stop();
		} catch( Exception ex )
		{
			ex.printStackTrace();
		}

		try
		{
			l mc = applet.getMinecraft();
			Level level = mc.d;
			// Clearing the listener, renderer context and block array lets them be collected even
			// if the level object itself stays reachable.
			level.removeListener$74652038(mc.e);
			level.rendererContext$5cd64a7f = null;
			level.blocks = null;
		} catch( Exception ex )
		{
			ex.printStackTrace();
		}

		try
		{
			Compass.oldCompass.cancel();
			Compass.oldCompass = null;
		} catch(Exception ex){
			ex.printStackTrace();
		}

		try
		{
			Display.destroy();
		} catch( Exception ex )
		{
			ex.printStackTrace();
		}
		
		try
		{
			applet.minecraft = null;
			applet.destroy();
		} catch( Exception ex )
		{
			ex.printStackTrace();
		}

		applet = null;
		System.runFinalization();
		System.gc();

		// Dump all threads
		for(ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true))
		{
		    System.out.print(info.toString());
		}
	}

	/**
	 * Any stored value counts as maximized; saveSize only ever writes "yes" or removes the key.
	 */
	private static boolean isInitiallyMaximized()
	{
		return PREFERENCES.get(KEY_MAXIMIZED, null) != null;
	}

	private static Dimension getInitialSize()
	{
		// The empty defaults make parseInt throw NumberFormatException when no size is stored,
		// which falls back to 854x480; a stored non-number falls back the same way.
		String widthString = PREFERENCES.get(KEY_WIDTH, "");
		String heightString = PREFERENCES.get(KEY_HEIGHT, "");
		try
		{
			return new Dimension(Integer.parseInt(widthString), Integer.parseInt(heightString));
		} catch( NumberFormatException ex )
		{
			return new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		}
	}

	final void saveSize()
	{
		// When maximized only the flag is written, so the last normal width and height stay stored
		// for the next start that is not maximized.
		if( getExtendedState() == JFrame.MAXIMIZED_BOTH )
		{
			PREFERENCES.put(KEY_MAXIMIZED, "yes");
		} else
		{
			PREFERENCES.remove(KEY_MAXIMIZED);
			PREFERENCES.put(KEY_WIDTH, Integer.toString(getContentPane().getWidth()));
			PREFERENCES.put(KEY_HEIGHT, Integer.toString(getContentPane().getHeight()));
		}
	}

	public final String getUsername() {
		return this.myUsername;
	}
	
	public String getLoginCookie()
	{
		// A cookie saved with saveit wins over the in-memory one; the field is used only when
		// nothing is stored.
		return PREFERENCES.get(KEY_LOGIN, loginCookie);
	}

	public final void setLoginCookie( String user, String authCookie, boolean saveit )
	{
		// Stored as "user|authCookie", the form main splits on restart.
		this.loginCookie = user + "|" + authCookie;
		this.myUsername = user;
		if( saveit ) // Requested by the user, so save it
			PREFERENCES.put(KEY_LOGIN, this.loginCookie);
		else
			PREFERENCES.remove(KEY_LOGIN); // Just in case it was previously stored
	}

	public static Map<String, String> getBookmarks()
	{
		// The TreeMap sorts bookmarks by name. If reading the keys fails, the error is printed and
		// an empty map is returned.
		Map<String, String> bookmarks = new TreeMap<String, String>();
		try
		{
			for( String name : BOOKMARKS.keys() )
			{
				bookmarks.put(name, BOOKMARKS.get(name, ""));
			}
		} catch( BackingStoreException ex )
		{
			System.err.println("Error reading bookmarks: " + ex.toString());
		}
		return bookmarks;
	}

	public static void saveBookmark( String name, String value )
	{
		// A null value deletes the bookmark, so callers pass null to remove one.
		if( value == null )
			BOOKMARKS.remove(name);
		else
			BOOKMARKS.put(name, value);
	}

	public void setStatus( String status )
	{
		// status is appended as is, so callers supply any separator.
		setTitle(TITLE + status);
	}

	/**
	 * Reverses the row order of packed 3-byte-per-pixel data, turning OpenGL's bottom-up rows into
	 * top-down image rows. With width 2 and height 2 the stride is 6: bytes 0-5 go to 6-11, and
	 * 6-11 go to 0-5. Returns null for null input; original must hold at least stride*height
	 * bytes.
	 */
	public static byte[] flipPixels( byte[] original, int width, int height )
	{
		int stride = width * 3;
		byte[] flipped = null;
		if( original != null )
		{
			flipped = new byte[stride * height];
			for( int row = 0; row < height; row++ )
			{
				for( int i = 0; i < stride; i++ )
				{
					flipped[(height - row - 1) * stride + i] = original[row * stride + i];
				}
			}
		}
		return flipped;
	}
	
	public static void dumpScreen(int width, int height)
	{
		try
		{
			System.out.println("Taking screenshot: " + width + "x" + height);
			
			applet.getMinecraft();
			// Read a fixed-width block of the front buffer; the image uses only its left part
			int readWidth = 6400;
			
			// At height 480 this is 3*6400*480 = 9,216,000 bytes.
			int bufSize = 3 * readWidth * height;
			
	        // Reads the front buffer, which holds what is currently shown.
	        GL11.glReadBuffer(GL11.GL_FRONT);
	        
			ByteBuffer buffer = ByteBuffer.allocateDirect(bufSize);
			// Rows are 19200 bytes, a multiple of 4, so the default pack alignment adds no padding
			// and rows sit exactly 3*readWidth apart, as flipPixels assumes.
			GL11.glReadPixels(0, 0, readWidth, height, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, buffer);
			byte [] data = new byte[bufSize];
			buffer.get(data);
			data = flipPixels(data, readWidth, height);
			
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			int [] bits = { 8, 8, 8 };
			int [] bands = { 0, 1, 2 };
			ComponentColorModel cm = new ComponentColorModel(cs, bits, false, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
			// The scanline stride is the full 3*readWidth bytes, so the image takes only the first width
			// pixels of each row.
			WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(data, data.length), width, height, 3 * readWidth, 3, bands,
					null);
			BufferedImage image = new BufferedImage(cm, raster, false, null);
			// Named from the current local time as screenshot_YYYYMMDDHHMMSS.png in the working
			// directory; two shots in the same second write the same file.
			String filename = String.format("screenshot_%1$tY%1$tm%1$td%1$tH%1$tM%1$tS.png", Calendar.getInstance());
			ImageIO.write(image, "png", new File(filename));
		} catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Writes a gzip file holding an int header and a version byte, followed by a serialized Level.
	 * A fresh Level is filled with the blocks, size, name, creator, creation time and spawn, so
	 * none of the live level's other state is copied into it.
	 */
	public static void dumpLevel()
	{
		ObjectOutputStream objectOut = null;
		DataOutputStream dataOut = null;

		GZIPOutputStream gzipOut = null;
		FileOutputStream fileOut = null;
		try
		{
			String filename = String.format("level_%1$tY%1$tm%1$td%1$tH%1$tM%1$tS.dat", Calendar.getInstance());
			fileOut = new FileOutputStream(filename);
			gzipOut = new GZIPOutputStream(fileOut);
			dataOut = new DataOutputStream(gzipOut);
			// DataOutputStream adds no buffer, so these five bytes reach the gzip stream before
			// the ObjectOutputStream constructor writes its own stream header onto the same gzip
			// stream.
			dataOut.writeInt(0x271BB788);
			dataOut.writeByte(2);
			objectOut = new ObjectOutputStream(gzipOut);
			// The file is already created by this point, so the null checks below leave a file
			// holding only the headers.
			if( applet == null )
			{
				System.out.println("No applet object!");
			} else
			{
				l mc = applet.getMinecraft();
				if( mc == null )
				{
					System.out.println("No minecraft object!");
				} else if( mc.d == null )
				{
					System.out.println("No minecraft level object!");
				} else
				{
					Level lvl = new Level();
					Level level = mc.d;
					lvl.blocks = level.copyBlocks();
					lvl.width = level.width;
					lvl.height = level.height;
					lvl.depth = level.depth;
					lvl.name = level.name;
					lvl.creator = level.creator;
					lvl.createTime = level.createTime;
					lvl.xSpawn = level.xSpawn;
					lvl.ySpawn = level.ySpawn;
					lvl.zSpawn = level.zSpawn;
					lvl.rotSpawn = level.rotSpawn;
					objectOut.writeObject(lvl);
					dataOut.close();
					objectOut.close();
				}
			}
		} catch( Exception ex )
		{
			ex.printStackTrace();
		} finally
		{
			// Closing here too releases the file when no level was written or a write failed.
			try
			{
				// objectOut wraps the gzip and file streams, so closing it closes the whole chain;
				// without it only the file stream is closed.
				if( objectOut != null )
					objectOut.close();
				else if( fileOut != null )
					fileOut.close();
			} catch( IOException ex )
			{
				ex.printStackTrace();
			}
		}
	}
}
