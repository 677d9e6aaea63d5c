/*
 * Builds a WebAppConfig from the SAX events of the app's XML config. It tracks the current element
 * as a slash-joined path such as /webapp/cache/url and matches that path case-insensitively.
 * startElement reads attributes into the config, characters collects the URL text of cache
 * entries, and endElement stores each finished entry and pops the path. endDocument sorts the
 * tabs, copies the cache entries into an array and calls rebaseUrls, so the config is complete
 * only once the document ends. startDocument resets all state before each parse.
 */
package com.zenlator.android.webapp.config;

import android.graphics.Color;

import java.util.Locale;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class ConfigParser extends DefaultHandler {
    
    private String path;
    /**
     * Read by WebAppConfig.parseConfig once parsing has finished.
     */
    WebAppConfig config;
    private Vector<Tab> tabs;
    private Vector<CacheEntry> cacheEntries;
    private CacheEntry currentEntry = null;
    /**
     * SAX may deliver an element's text in several chunks, so the text is buffered until the
     * element ends.
     */
    private StringBuffer urlText;
    
    public final void characters(char[] ch, int start, int length)
    {
        // Only text inside a cache url element is collected; all other text is ignored.
        if ("/webapp/cache/url".equals(path.toLowerCase(Locale.ENGLISH))) {
            urlText.append(ch, start, length);
        }
    }
    
    public final void endDocument()
    {
        config.tabs = Tab.toArray(tabs);
        config.cacheEntries = new CacheEntry[cacheEntries.size()];
        cacheEntries.copyInto(config.cacheEntries);
        config.rebaseUrls();
    }
    
    public final void endElement(String uri, String name, String qName)
    {
        if ("/webapp/cache/url".equals(path.toLowerCase(Locale.ENGLISH))) {
            currentEntry.url = urlText.toString();
            cacheEntries.addElement(currentEntry);
            currentEntry = null;
            urlText = null;
        }
        // Pops the last name off the path, so /webapp/cache/url goes back to /webapp/cache.
        if (path.endsWith("/"+name)) {
            path = path.substring(0, path.length() - name.length() - 1);
        }
    }
    
    public final void startDocument()
    {
        path = "";
        config = new WebAppConfig();
        tabs = new Vector();
        cacheEntries = new Vector();
    }
    
    public final void startElement(String uri, String name, String qName, Attributes attributes)
    {
        path = path + "/" + name;
        
        if ("/webapp".equals(path.toLowerCase(Locale.ENGLISH))) {
            // timeOffset is the server's date minus the device clock; a server 60000 ms ahead
            // gives 60000. The date attribute is required, because Long.valueOf rejects null with
            // a NumberFormatException.
            config.timeOffset = Long.valueOf(attributes.getValue("date")) - System.currentTimeMillis();
            config.urlBase = attributes.getValue("urlBase");
            config.infoUrl = attributes.getValue("infoUrl");
            
            if (attributes.getValue("backgroundColor") != null) {
                config.backgroundColor = Color.parseColor(attributes.getValue("backgroundColor"));
            }
            
            // Codes 0, 1 and 11 select the matching WebAppConfig constant; any other value keeps
            // the default ANIMATION_NONE.
            if ("0".equals(attributes.getValue("infoAnimation"))) {
                config.infoAnimation = WebAppConfig.ANIMATION_NONE;

            } else if ("1".equals(attributes.getValue("infoAnimation"))) {
                config.infoAnimation = WebAppConfig.ANIMATION_SLIDE_DOWN;
                
            } else if ("11".equals(attributes.getValue("infoAnimation"))) {
                config.infoAnimation = WebAppConfig.ANIMATION_SLIDE_LEFT;
            }
            
            if ("0".equals(attributes.getValue("backFromInfoAnimation"))) {
                config.backFromInfoAnimation = WebAppConfig.ANIMATION_NONE;

            } else if ("1".equals(attributes.getValue("backFromInfoAnimation"))) {
                config.backFromInfoAnimation = WebAppConfig.ANIMATION_SLIDE_DOWN;
                
            } else if ("11".equals(attributes.getValue("backFromInfoAnimation"))) {
                config.backFromInfoAnimation = WebAppConfig.ANIMATION_SLIDE_LEFT;
            }
            
            if ("1".equals(attributes.getValue("buttonAnimation"))) {
                config.buttonAnimation = WebAppConfig.ANIMATION_SLIDE_DOWN;
                
            } else if ("11".equals(attributes.getValue("buttonAnimation"))) {
                config.buttonAnimation = WebAppConfig.ANIMATION_SLIDE_LEFT;
            }
            
        } else if ("/webapp/splash".equals(path.toLowerCase(Locale.ENGLISH))) {
            config.splash = Resource.parseResource(attributes);
            
        } else if ("/webapp/back_button_off".equals(path.toLowerCase(Locale.ENGLISH))) {
            config.backButtonOff = Resource.parseResource(attributes);
            
        } else if ("/webapp/back_button_on".equals(path.toLowerCase(Locale.ENGLISH))) {
            config.backButtonOn = Resource.parseResource(attributes);            
        
        } else if ("/webapp/back_button_active".equals(path.toLowerCase(Locale.ENGLISH))) {
            config.backButtonActive = Resource.parseResource(attributes);   
            
        } else if ("/webapp/title".equals(path.toLowerCase(Locale.ENGLISH))) {
            config.title = Resource.parseResource(attributes);
            
        } else if ("/webapp/info_button".equals(path.toLowerCase(Locale.ENGLISH))) {
            config.infoButton = Resource.parseResource(attributes);
            
        } else if ("/webapp/tab".equals(path.toLowerCase(Locale.ENGLISH))) {
            // Only direct children of webapp are read as tabs; endDocument puts them in order
            // later.
            tabs.addElement(Tab.parseTab(attributes));
            
        } else if ("/webapp/cache/url".equals(path.toLowerCase(Locale.ENGLISH))) {
            // A missing type defaults to TYPE_MANAGED, but the date attribute must be present.
            int cEntryType = attributes.getValue("type") != null ? Integer.valueOf(attributes.getValue("type")) : CacheEntry.TYPE_MANAGED;
            Long date = Long.valueOf(attributes.getValue("date"));
            currentEntry = new CacheEntry(cEntryType, date);
            urlText = new StringBuffer();
        }
    }
}
