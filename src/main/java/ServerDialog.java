/*
 * Lets the user pick a game to launch, then pushes that game's page parameters into the applet.
 * The selector constructor fetches the minecraft.net front page and the server list with the login
 * cookie. It scrapes each page into a sorted name-to-URL map and shows these, with the stored
 * bookmarks, in three single-selection lists. Picking a row copies its URL into a shared text
 * field, and Go!, Enter or a double click hands that field to goForIt. goForIt fetches the page,
 * copies the listed parameter values into the applet and hides the modal dialog. The bookmark
 * buttons keep the bookmarks map, the list model and Main's saved copy in step.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Server chooser dialog.
 */
public class ServerDialog extends JDialog
{
    /** The list of parameters to extract from the game server HTML. */
    private static final String[] PARAMETERS = {
                    "username",
                    "sessionid",
                    "loadmap_user",
                    "loadmap_id",
                    "server",
                    "port",
                    "mppass",
                    "haspaid"
    };
    
    /** The URL of the current game we're playing/launching. */
    public String currentUrl;

    /** Bookmarks list model. */
    private static class BookmarkListModel extends AbstractListModel
    {
        /** The list of bookmark names. */
        private List<String> bookmarks;
        
        /** Constructor that takes a Bookmarks map. */
        BookmarkListModel(Map<String, String> bookmarkMap)
        {
            // Copies the key set once, so later adds and removes change only this list and the
            // caller must update the map itself; the order follows the map's iteration order until
            // the first add.
            bookmarks = new ArrayList<String>(bookmarkMap.keySet());
        }
        
        /** {@inheritDoc} */
        public Object getElementAt(int index)
        {
            return bookmarks.get(index);
        }

        /** {@inheritDoc} */
        public int getSize()
        {
            return bookmarks.size();
        }
        
        /** Adds a bookmark to the model. */
        public void add(String name)
        {
            bookmarks.add(name);
            // Sorting after every insert keeps the names alphabetical, so a new name lands in
            // place; the whole range is reported changed because any index may have moved.
            Collections.sort(bookmarks);
            fireContentsChanged(this, 0, getSize());
        }
        
        /** Removes a bookmark from the model. */
        public void remove(int index)
        {
            bookmarks.remove(index);
            // Indices after the removed one shift down by one, so the whole range is reported
            // changed.
            fireContentsChanged(this, 0, getSize());
        }
    }

    /** Game launching constructor. */
    public ServerDialog(Main main, MainApplet applet, String url)
    {
        // Builds no selector UI: it fetches the given URL's page straight away and loads its
        // parameters into the applet.
        goForIt(main, applet, url);
    }
    
    /** Dialog selector constructor. */
    public ServerDialog(final Main main, final MainApplet applet)
    {
        // Modal, so setVisible(true) at the end blocks the caller until goForIt hides the dialog
        // after a successful fetch.
        super(main, "Select a Server", true);

        final Map<String, String> maps, servers, bookmarks;
        try
        {
            // An IOException from either fetch skips the whole UI, so the constructor returns
            // without ever showing the dialog.
            maps = parseMaps(getPage("http://www.minecraft.net/", main.getLoginCookie()));
            servers = parseServers(getPage("http://www.minecraft.net/servers.jsp", main.getLoginCookie()));
            bookmarks = Main.getBookmarks();
        }
        catch(IOException e)
        {
            JOptionPane.showMessageDialog(this, "Could not retrieve server list. Going single-player.");
            return;
        }

        // The keys match the names given to the three JLists, which lets the shared selection
        // listener find a list's name-to-URL map through list.getName().
        final Map<String, Map<String, String> > lists = new HashMap<String, Map<String, String> >();
        lists.put("maps", maps);
        lists.put("servers", servers);
        lists.put("bookmarks", bookmarks);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        final JTextField textField = new JTextField(50);

        Box labelBox = Box.createHorizontalBox();
        labelBox.add(new JLabel("Your Maps:"));
        labelBox.add(Box.createHorizontalGlue());
        panel.add(labelBox);
        panel.add(Box.createVerticalStrut(5));
        // TreeMap keys come out sorted, so map and server names appear alphabetically.
        final JList mapList = new JList(maps.keySet().toArray());
        panel.add(new JScrollPane(mapList));
        mapList.setName("maps");
        mapList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        panel.add(Box.createVerticalStrut(5));

        labelBox = Box.createHorizontalBox();
        labelBox.add(new JLabel("Servers:"));
        labelBox.add(Box.createHorizontalGlue());
        panel.add(labelBox);
        panel.add(Box.createVerticalStrut(5));
        final JList serverList = new JList(servers.keySet().toArray());
        panel.add(new JScrollPane(serverList));
        serverList.setName("servers");
        serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        panel.add(Box.createVerticalStrut(5));
        
        labelBox = Box.createHorizontalBox();
        labelBox.add(new JLabel("Bookmarks:"));
        labelBox.add(Box.createHorizontalGlue());
        final JButton addButton = new JButton("Add");
        labelBox.add(addButton);
        labelBox.add(Box.createHorizontalStrut(5));
        JButton editButton = new JButton("Edit");
        labelBox.add(editButton);
        labelBox.add(Box.createHorizontalStrut(5));
        JButton deleteButton = new JButton("Delete");
        labelBox.add(deleteButton);
        panel.add(labelBox);
        panel.add(Box.createVerticalStrut(5));
        // The bookmarks map and this model hold the same names; each button handler below updates
        // both, then the saved copy through Main.saveBookmark.
        final BookmarkListModel bookmarkListModel = new BookmarkListModel(bookmarks);
        final JList bookmarkList = new JList(bookmarkListModel);
        panel.add(new JScrollPane(bookmarkList));
        bookmarkList.setName("bookmarks");
        bookmarkList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        panel.add(Box.createVerticalStrut(5));

        labelBox = Box.createHorizontalBox();
        labelBox.add(new JLabel("<html>Choose a server above or paste a <code>play.jsp</code> URL below. Leave blank to generate a level.</html>"));
        labelBox.add(Box.createHorizontalGlue());
        panel.add(labelBox);
        panel.add(Box.createVerticalStrut(5));

        labelBox = Box.createHorizontalBox();
        labelBox.add(new JLabel("URL:"));
        labelBox.add(Box.createHorizontalStrut(5));
        labelBox.add(textField);
        panel.add(labelBox);
        panel.add(Box.createVerticalStrut(5));

        labelBox = Box.createHorizontalBox();
        labelBox.add(Box.createHorizontalGlue());
        final JButton goButton = new JButton("Go!");
        labelBox.add(goButton);
        labelBox.add(Box.createHorizontalGlue());
        panel.add(labelBox);

        addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String name;
                do
                {
                    // Cancel returns null and ends the loop, a name already in use shows a warning
                    // and asks again, and an empty name ends the loop with nothing added.
                    name = JOptionPane.showInputDialog(addButton, "Enter a name for the bookmark:");

                    if(name != null && bookmarks.containsKey(name))
                        JOptionPane.showMessageDialog(addButton, "That name is already in use. Please choose another.");
                }
                while(name != null && !name.isEmpty() && bookmarks.containsKey(name));
                
                if(name != null && !name.isEmpty())
                {
                    String url;
                    do
                    {
                        // An empty URL asks again; cancel drops the whole bookmark even though the
                        // name was already accepted.
                        url = JOptionPane.showInputDialog(addButton, "Enter the URL for the bookmark:");
                    }
                    while(url != null && url.isEmpty());
                    if(url == null)
                        return;
    
                    bookmarks.put(name, url);
                    bookmarkListModel.add(name);
                    // Selection is cleared because the sort may have moved a different name under
                    // the selected row.
                    bookmarkList.clearSelection();
                    
                    Main.saveBookmark(name, url);
                }
            }
        });
        editButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int index = bookmarkList.getSelectedIndex();
                if(index >= 0 && index < bookmarkListModel.getSize())
                {
                    String name = (String)bookmarkListModel.getElementAt(index);
                    String url = bookmarks.get(name);
                    
                    do
                    {
                        // The prompt is prefilled with the current URL; the name stays the same,
                        // so the list model needs no change.
                        url = JOptionPane.showInputDialog(addButton, "Enter the URL for the bookmark:", url);
                    }
                    while(url != null && url.isEmpty());
                    if(url == null)
                        return;
    
                    bookmarks.put(name, url);
                    bookmarkList.clearSelection();
                    
                    Main.saveBookmark(name, url);
                }
            }
        });
        deleteButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int index = bookmarkList.getSelectedIndex();
                // getSelectedIndex returns -1 when nothing is selected, and this check turns that
                // case into a no-op.
                if(index >= 0 && index < bookmarkListModel.getSize())
                {
                    String name = (String)bookmarkListModel.getElementAt(index);
                    
                    bookmarks.remove(name);
                    bookmarkListModel.remove(index);
                    bookmarkList.clearSelection();
                    
                    // Null is passed as the URL for the removed name.
                    Main.saveBookmark(name, null);
                }
            }
        });
        goButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Uses whatever the text field holds, including a URL typed or pasted by hand.
                goForIt(main, applet, textField.getText());
            }
        });
        
        ListSelectionListener listSelectionListener = new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                JList list = (JList)e.getSource();
                Object selection = list.getSelectedValue();
                // Clearing the other lists below fires this listener again for them with no
                // selection; returning here keeps those calls from overwriting the text field.
                if(selection == null)
                    return;

                // Example: picking "Fun" in the server list looks up
                // lists.get("servers").get("Fun") and puts that play.jsp URL in the field.
                textField.setText(lists.get(list.getName()).get(selection));
                // Only one list keeps a selection at a time, so the field always matches the
                // single highlighted row.
                if(!list.equals(mapList)) mapList.clearSelection();
                if(!list.equals(serverList)) serverList.clearSelection();
                if(!list.equals(bookmarkList)) bookmarkList.clearSelection();
            }
        };

        MouseListener mouseListener = new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // The first click of a double click already selected the row and filled the field
                // through the selection listener, so the second click launches that URL.
                if(e.getClickCount() == 2)
                    goForIt(main, applet, textField.getText());
            }
        };
        mapList.addListSelectionListener(listSelectionListener);
        mapList.addMouseListener(mouseListener);
        serverList.addListSelectionListener(listSelectionListener);
        serverList.addMouseListener(mouseListener);
        bookmarkList.addListSelectionListener(listSelectionListener);
        bookmarkList.addMouseListener(mouseListener);
        // Pressing Enter, for example in the URL field, triggers Go!.
        getRootPane().setDefaultButton(goButton);

        add(panel);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /** Play button handling code. */
    public void goForIt(Main main, MainApplet applet, String url)
    {
        try
        {
            // Blank input, after trimming, falls back to the plain play.jsp page, which the label
            // describes as generating a level.
            String newUrl = url.trim();
            if(newUrl.isEmpty())
                newUrl = "http://www.minecraft.net/play.jsp";
            // Set before the fetch, so it holds the last URL tried even when the fetch fails.
            currentUrl = newUrl;

            parseParameters(applet, getPage(newUrl, main.getLoginCookie()));
            // Hiding the modal dialog ends the setVisible(true) wait in the selector constructor;
            // on failure the dialog stays open for another try.
            setVisible(false);
        }
        catch(IOException e)
        {
            JOptionPane.showMessageDialog(this, "Could not parse the necessary parameters. Is the URL right?");
        }
    }

    /** Returns the contents of a web page given a URL and login cookie. */
    private String getPage(String urlString, String loginCookie) throws IOException
    {
        StringBuilder sb = new StringBuilder();

        URL url = new URL(urlString);
        URLConnection urlConnection = url.openConnection();
        // The login goes to the game's site alone, not to a pasted URL's other host.
        if(url.getHost().equalsIgnoreCase("www.minecraft.net") || url.getHost().equalsIgnoreCase("minecraft.net"))
            urlConnection.addRequestProperty("Cookie", "_lgn=" + loginCookie);
        urlConnection.setDoInput(true);
        urlConnection.connect();
        try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())))
        {
            // Reads in 4096-char chunks until end of stream; with no charset given, the reader
            // decodes with the platform default.
            char[] buffer = new char[4096];
            int read;
            while((read = bufferedReader.read(buffer)) != -1)
                sb.append(buffer, 0, read);
        }
        
        return sb.toString();
    }
    
    /** Converts escaped characters to unescaped. */
    private String decodeServerName(String serverName)
    {
        // Only these two entities are converted, so others such as &amp; stay as they are;
        // replaceAll takes a regex, but these patterns contain no special characters.
        return serverName.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
    }

    /** Generates a map of map names => URLs from the minecraft.net root HTML. */
    private Map<String, String> parseMaps(String html)
    {
        Map<String, String> maps = new TreeMap<String, String>();

        int index = html.indexOf("<a href=\"");
        while(index != -1)
        {
            // Each search starts from the previous match, so the loop walks the page in order and
            // stops when no later user link exists.
            int startOffset = html.indexOf("play.jsp?user=", index);
            if(startOffset == -1)
                break;
            
            String link = html.substring(startOffset, html.indexOf("\"", startOffset));
            // Moves index past the tag's closing '>', so the name runs from there to "</a>" and
            // the next search starts after this link.
            index = html.indexOf(">", startOffset) + ">".length();
            // A repeated name replaces the earlier URL in the map.
            maps.put(decodeServerName(html.substring(index, html.indexOf("</a>", index))),
                     "http://www.minecraft.net/" + link);
        }
        
        return maps;
    }

    /** Generates a map of server descriptions => URLs from the servers.jsp HTML. */
    private Map<String, String> parseServers(String html)
    {
        Map<String, String> servers = new TreeMap<String, String>();

        int index = html.indexOf("<a href=\"");
        while(index != -1)
        {
            int startOffset = html.indexOf("play.jsp?server=", index);
            if(startOffset == -1)
                break;
            String link = html.substring(startOffset, html.indexOf("\"", startOffset));
            // The server name is the text inside the first <b>…</b> after the link.
            startOffset = html.indexOf("<b>", startOffset) + "<b>".length();
            String name = html.substring(startOffset, html.indexOf("</b>", startOffset));
            index = html.indexOf("</a>", startOffset) + "</a>".length();
            // The message of the day is the text after "</a>" up to the end of the line, appended
            // to the name; for example <b>Fun</b></a> - come play followed by a newline gives the
            // key "Fun - come play".
            String motd = html.substring(index, html.indexOf('\n', index));

            servers.put(decodeServerName(name + motd), "http://www.minecraft.net/" + link);
        }
        
        return servers;
    }

    /** Searches for the parameters we care about and stores them if found. */
    private void parseParameters(MainApplet applet, String html)
    {
        for(String parameter : PARAMETERS)
        {
            // Only the first occurrence of each name is used; a missing parameter is skipped, so
            // the applet keeps whatever value it already had.
            int encodedPropLoc = html.indexOf("name=\"" + parameter + "\"");
            if(encodedPropLoc == -1)
                continue;
    
            // The value comes from the first value=" after the name; for example name="port"
            // value="25565" yields "25565".
            encodedPropLoc = html.indexOf("value=\"", encodedPropLoc) + "value=\"".length();
            String value = html.substring(encodedPropLoc, html.indexOf("\"", encodedPropLoc));
    
            // Session credentials are kept out of the console output
            boolean secret = parameter.equals("sessionid") || parameter.equals("mppass");
            System.out.println(parameter + ": " + (secret ? "<hidden>" : value));
            applet.putParameter(parameter, value);
        }
    }
}
