/*
 * Keeps a persisted, hit-ranked list of visited URLs and search entries as a lazily created
 * singleton, and builds address-bar suggestions from it. The constructor loads the list from the
 * "dxurllist_4" record and adds a default entry when nothing was loaded. add and setTitle change
 * entries and set a dirty flag, and save writes the list back only while that flag is set.
 * Suggestion methods return the shortcut group chosen by the current page's mode first, then the
 * matching entries, each as a {title, url} string pair.
 */
package mellerix.browser;

import mellerix.DxCommonBrowser;
import mellerix.ui.BrowserPage;
import mellerix.ui.MainScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class UrlHistory 
{
    public static int maxSize = 30;

    private static UrlHistory instance;
    private Hashtable images;
    /**
     * Set by add, setTitle and addDefaults; cleared only after a successful save, so a failed save
     * is retried on the next call.
     */
    private boolean modified;

    /**
     * New entries are appended with zero hits, and promote moves an entry past neighbours with
     * fewer hits, so earlier indices tend to hold the most visited entries.
     */
    private Vector items = new Vector(20);	//Saved "bookmark"

    private static final String[][][] searchShortcuts =
    {
        {
            {"\u7f51\u9875\u641c\u7d22", "search://page"},
            {"WAP\u641c\u7d22", "search://wap"},
            {"\u56fe\u7247\u641c\u7d22", "search://image"},
            {"\u8fdb\u5165\u8d34\u5427", "search://tbgo"}
        },
        {
            {"\u8fdb\u5165\u8d34\u5427", "search://tbgo"},
            {"\u641c\u7d22\u8d34\u5b50", "search://tbposts"},
            {"\u8fdb\u5165i\u8d34\u5427", "search://tbitb"},
            {"\u7f51\u9875\u641c\u7d22", "search://page"},
            {"WAP\u641c\u7d22", "search://wap"}
        },
        {
            {"\u641c\u7d22\u7b54\u6848", "search://zdanswer"},
            {"\u6211\u8981\u63d0\u95ee", "search://zdquestion"},
            {"\u6211\u8981\u56de\u7b54", "search://zdreply"},
            {"\u7f51\u9875\u641c\u7d22", "search://page"},
            {"WAP\u641c\u7d22", "search://wap"}
        },
        {
            {"\u65b0\u95fb\u641c\u7d22", "search://news"},
            {"\u7f51\u9875\u641c\u7d22", "search://page"},
            {"WAP\u641c\u7d22", "search://wap"}
        }
    };

    /**
     * Rows whose first element is a marker rather than a title; filter recognises the "|@#sys"
     * start and keeps such rows out of its URL-prefix match.
     */
    private static final String[][] sysPrefixes =
    {
        {"|@#syspre#@|", "www."},
        {"|@#syspre#@|", "wap."},
        {"|@#syspre#@|", "bbs."},
        {"|@#syspre#@|", "news."}
    };

    private static final String[][] sysSuffixes =
    {
        {"|@#syssuf#@|", "com"},
        {"|@#syssuf#@|", "cn"},
        {"|@#syssuf#@|", "com.cn"},
        {"|@#syssuf#@|", "net"},
        {"|@#syssuf#@|", "org"}
    };

    /**
     * load runs first and may replace items; the default is added only when nothing was loaded.
     */
    private UrlHistory()
    {
        load();
        images = new Hashtable(maxSize);
                
        if (items.size() == 0)
        {
        	addDefaults();
        }
    }

    private void addDefaults()
    {
    	// Starting at 5 hits, this entry stays above newly added URLs until one of them reaches 6
    	// hits. Setting modified makes the next save store it.
    	items.addElement(new UrlEntry(this,new String[]{"百度搜索","百度"},5,null,(byte) 1));
    	modified = true;
    }
    
    /**
     * Reloads the URL history if an instance already exists.
     */
    public static void reset()
    {
        // The new instance reloads from the stored record, so unsaved changes in the old one are
        // dropped.
        if (instance != null)
        {
            instance = null;
            instance = new UrlHistory();
        }
    }

    /**
     * Returns an instance
     * @return UrlHistory
     */
    public static UrlHistory getInstance()
    {
        if (instance == null)
        {
            instance = new UrlHistory();
        }
        return instance;
    }

    /**
     * Looks up URL and return its index.
     * @param str
     * @return Returns the index of strings array where the match URL was found;
     */
    private int findIndex(String str)
    {
        // Exact, case-sensitive comparison against each entry's URL; returns the first match or
        // -1.
        int index = -1, size = items.size();

        for (int i = 0; i < size; i++)
        {
            if (((UrlEntry) items.elementAt(i)).strings[1].equals(str))
            {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Moves an entry up the list while its hit count exceeds the one above it.
     *
     * @param index
     */
    private void promote(int index)
    {
        // Example: hits [5, 3, 4] after incrementing index 2 become [5, 4, 3]; the loop then stops
        // at 5 because it only moves past a strictly smaller count.
        if (index < items.size() && index > 0)
        {
           
            for(int i = index; i > 0; i--)				//Use Bubble Sort
            {
            	UrlEntry temp = (UrlEntry)items.elementAt(i);
            	UrlEntry otherTemp = (UrlEntry)items.elementAt(i - 1);
            	if(otherTemp.hits < temp.hits)
            	{
            		items.setElementAt(otherTemp,i);
            		items.setElementAt(temp,i - 1);
            	}
            	else
            	{
            		break;
            	}
            }
        }
    }

    public void setTitle(String url, String title)
    {
        if (url == null || title == null) { return; }
        url = url.toLowerCase();
        int index = findIndex(url);
        if(index < 0)
        {
           int schemeIndex = url.indexOf("://");
           if(schemeIndex > 0)
           {
              url = url.substring(schemeIndex + 3);
           }
           index = findIndex(url);        	
        }
        if(index >= 0)
        {
           UrlEntry ue = (UrlEntry)items.elementAt(index);
           // modified is set only when the title actually changes.
           if(ue.strings[0] == null || !ue.strings[0].equals(title))
           {
               ue.strings[0] = title;
               modified = true;
           }        	
        }
    }

    public void add(String url, byte kind)
    {
   		String	addUrl;
    	
    	if (kind == 0)
        {
    		addUrl = url.toLowerCase();
        }
    	else
    	{
    		addUrl = url;
    	}

        if(kind == 0 && addUrl.charAt(addUrl.length() - 1) == '/')
        {
        	addUrl = addUrl.substring(0,addUrl.length() - 1);			//Trim the last '/'
        }

        int i = findIndex(addUrl);

        if (i < 0)				//New "bookmark"
        {
            // With 1000 entries, i stays at 500 while removals shift later elements down, leaving
            // 500 entries before the new one is appended.
            if (items.size() >= 1000)
            {
                for (i = (items.size() >> 1); i < items.size(); )
                {
                    items.removeElementAt(i);			//Thin out the lower-ranked half of the history
                }
            }

            // Kind 1 gets a fixed search label as title; other kinds get a placeholder that
            // setTitle can replace.
            if(kind == 1)
            {	
                items.addElement(new UrlEntry(this, new String[]{"百度搜索",addUrl}, 0, null, kind));            	
            }
            else
            {
                items.addElement(new UrlEntry(this, new String[]{"<空>",addUrl}, 0, null, kind));            	
            }
        }
        else
        {
            ((UrlEntry) items.elementAt(i)).hits++;
            // A revisit raises the hit count and lets the entry climb the list.
            promote(i);
        }

        modified = true;
    }

    /**
     * Returns the site icon given its URL
     * @param url
     * @return Image
     */
    public Image getIcon(String url)
    {
		// Other URLs return the image stored under that exact key, or null when there is none.
		if (!url.startsWith("search://"))
        {
        	return (Image) images.get(url);
        }
		else
        {
			return MainScreen.getTheme().searchIcon;
        }
    }

    /**
     * Returns the index of the search shortcut group for the current page's mode.
     * @return byte
     */
    public byte getSearchIndex()
    {
    	byte index = 0;
    	
        BrowserPage page = DxCommonBrowser.instance.getCurrentWindow().getCurrentPage();

        if (page != null)
        {
            byte mode = page.getMode();
            
            // Modes 1 to 4 select group mode - 1, e.g. mode 3 gives group 2; any other mode, or no
            // page, keeps group 0.
            if (mode > 0 && mode <= searchShortcuts.length)
            {
                index = (byte) (mode - 1);
            }
        }
        
        return index;
    }

    /**
     * Returns the drop-down list suggestions based on the user input, where
     * the input string can appear anywhere in the list.
     * @param str
     * @return Vector
     */
    public Vector getSuggestions(String str)
    {
    	final int	size;

        // Returns null rather than an empty vector when the history or the input is empty.
        if (((size = items.size()) == 0) || (str.length() == 0))
        {
            return null;
        }

        final Vector	filter = new Vector((size + sysPrefixes.length + sysSuffixes.length));
        
        UrlEntry entry;
        int i;
        final String lowerCaseStr = str.toLowerCase();

        byte searchIndex = getSearchIndex();
        
        for (i = 0; i < searchShortcuts[searchIndex].length; i++)
        {
            filter.addElement(searchShortcuts[searchIndex][i]);
        }
        
        for(i = 0; i < size; i++)
        {
             entry = (UrlEntry) items.elementAt(i);
             
           // An entry matches when its URL starts with the lowercased input without equalling it,
           // or otherwise when its title contains the input as typed, which is case-sensitive.
           // E.g. "ne" matches "news.a.com", but "news.a.com" does not match itself.
           if (entry.strings[1].startsWith(lowerCaseStr) && !entry.strings[1].equals(lowerCaseStr))
           {
              filter.addElement(entry.strings);
           }
           else if(entry.strings[0].indexOf(str)  > -1)
           {
           	  filter.addElement(entry.strings);
           }
        }

        return filter;
    }
  
    /**
     * Returns the strings of all entries.
     * @return Vector
     */
    public Vector getAll()
    {
    	
    	// Returns the entries' own {title, url} arrays in list order; filter can narrow this
    	// result later.
    	final int size = items.size();
    	final Vector filter = new Vector(size);
    	
    	for(int i = 0, len = size; i < len; i++)
    	{
    		filter.addElement(((UrlEntry)items.elementAt(i)).strings);
    	}
    	
    	return filter;
    }

    /**
     * Filters the given entries that match the given string, after the
     * search shortcuts. When the list or the string is empty, this method returns null.
     * @param str
     * @param filter
     * @return Vector
     */
    public Vector filter(final String str, final Vector filter)
    {
    	final int	size;

        if (((size = filter.size()) == 0) || (str.length() == 0))
        {
            return null;
        }

        final Vector	matches = new Vector((size + sysSuffixes.length));
        String[] 	regions;
        final String lowerCaseStr = str.toLowerCase();

        byte searchIndex = getSearchIndex();
        
        for (int i = 0; i < searchShortcuts[searchIndex].length; i++)
        {
            matches.addElement(searchShortcuts[searchIndex][i]);
        }
                
        for(int j = 0; j < size; j++)
        {
        	regions = (String[])filter.elementAt(j);
        	
            // Same matching as getSuggestions, applied to a supplied vector of string pairs, with
            // marker rows excluded from the URL-prefix test.
            if (regions[1].startsWith(lowerCaseStr) && !regions[0].startsWith("|@#sys")
                    && !regions[1].equals(lowerCaseStr))
            {
                matches.addElement(regions);
            }
            else if(regions[0].indexOf(str) > -1)
            {
            	matches.addElement(regions);
            }        	
        }
        
        return matches;
    }

     /**
     * Saves the URL history.
     */
    public void save()
    {
        if(!modified) { return; }
        try
        {
            int size = items.size();

            if (size == 0)
            {
                return;
            }

            ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
            DataOutputStream dos = new DataOutputStream(bo);
            // Layout, which load reads back in the same order: the count, then for each entry the
            // title and URL as UTF strings, hits as an int, kind as a byte, and a data length
            // followed by that many bytes (0 when data is null).
            dos.writeInt(size);

            for (int i = 0; i < size; i++)
            {
                UrlEntry entry = (UrlEntry) items.elementAt(i);
                dos.writeUTF(entry.strings[0]);
                dos.writeUTF(entry.strings[1]);
                dos.writeInt(entry.hits);
                dos.writeByte(entry.kind);

                if (entry.data != null)
                {
                    dos.writeInt(entry.data.length);
                    dos.write(entry.data);
                }
                else
                {
                    dos.writeInt(0);
                }
            }

            RecordStoreHelper rsh = RecordStoreHelper.getInstance();

            rsh.write("dxurllist_4", bo.toByteArray());

            dos.close();
            bo.close();

            // Any exception skips this line and is swallowed, so the list stays marked modified.
            modified = false;
        }
        catch (Exception e)
        {
            //error
        }
    }

    /**
     * Loads the URL history.
     */
    public void load()
    {
        byte[] de = null;
        RecordStoreHelper rsh = RecordStoreHelper.getInstance();
        try
        {
            // An empty store leaves de null, so nothing is loaded and the constructor adds the
            // default entry.
            if (!rsh.isStoreEmpty("dxurllist_4"))
            {
                de = rsh.read("dxurllist_4");
            }
            
            if(de != null)
            {
	            ByteArrayInputStream bi = new ByteArrayInputStream(de);
	            DataInputStream dis = new DataInputStream(bi);
	            final int size = dis.readInt();
	
	            if (size > 20)
	            {
	                items = new Vector((size << 1));
	            }
	            
	            // Counts above 1000 stop loading before any entry is read, matching the 1000-entry
	            // limit that add enforces.
	            if (size > 1000)
	            {
	                //Ignore an implausible entry count.
	                return;
	            }
	
	            for (int i = 0; i < size; i++)
	            {
	                	final String[] strings = new String[2];
	                    strings[0] = dis.readUTF();
	                    strings[1] = dis.readUTF();
	                    final int hits = dis.readInt();
	                    final byte kind = dis.readByte();
	                    final int len = dis.readInt();
	                    
	                    byte[] de1 = null;
	                    if (len > 0)
	                    {
	                        de1 = new byte[len];
	                        dis.read(de1, 0, len);
	                    }
	                    
	                    // Entries are appended in stored order, so the saved ranking is restored.
	                    items.addElement(new UrlEntry(this, strings, hits, de1, kind));
	                
	            }
	            
	            dis.close();
	            bi.close();
            }
        }
        catch (Exception e)
        {
            //error
        }
    }
}
