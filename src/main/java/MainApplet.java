/*
 * Runs the game applet outside a browser by supplying its own code base, document base and
 * parameter map. It reaches the superclass's private game field by reflection. getMinecraft reads
 * that field, resize uses it to copy each new size into the game object, and init adds a Compass
 * bound to it. A failed lookup clears tryAccess, after which resize stops trying.
 */
import com.mojang.minecraft.MinecraftApplet;
import com.mojang.minecraft.l;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MainApplet extends MinecraftApplet
{
	private Main                      main;
	public l       minecraft;
	private Map<String, String>       parameters;
	/**
	 * Starts true and is cleared by the first failed reflective lookup.
	 */
	private boolean tryAccess;

	public MainApplet( Main m )
	{
		tryAccess = true;
		main = m;
		parameters = new HashMap<String, String>();
	}

	@Override
	public URL getCodeBase()
	{
		try
		{
			return new URL("http://minecraft.net:80/");
		} catch( Exception ex )
		{
			System.err.println("Exception: " + ex.toString());
			return null;
		}
	}

	@Override
	public URL getDocumentBase()
	{
		try
		{
			return new URL("http://minecraft.net:80/play.jsp");
		} catch( Exception ex )
		{
			System.err.println("Exception: " + ex.toString());
			return null;
		}
	}

	public void putParameter( String key, String value )
	{
		parameters.put(key, value);
	}

	@Override
	public String getParameter( String key )
	{
		// Returns null for any key never set through putParameter.
		return parameters.get(key);
	}

	@Override
	public void resize( Dimension size )
	{
		super.resize(size);
		// Each call while tryAccess holds repeats the lookup and stores the result in minecraft,
		// which is null until the game object exists.
		if( tryAccess )
		{
			minecraft = getMinecraft();
			if( minecraft != null )
			{
				minecraft.b = size.width;
				minecraft.c = size.height;
			}
		}
	}

	public l getMinecraft()
	{
		l mc = null;
		try
		{
			Field f = MinecraftApplet.class.getDeclaredField("minecraft");
			f.setAccessible(true);
			mc = (l)f.get(this);
		} catch( Exception ex )
		{
			System.err.println("Could not access private field; returning null: " + ex);
			tryAccess = false;
		}
		return mc;
	}
	
	@Override
	public void init()
	{
		// The superclass init runs first; Compass then receives whatever getMinecraft returns,
		// which may be null.
		super.init();
		
		new Compass(main, getMinecraft());
	}
}
