/*
 * Holds the app's parsed configuration and loads it. load fetches the XML from the server and
 * falls back to the last saved copy, and parseConfig runs ConfigParser over it. ConfigParser calls
 * rebaseUrls at the end of the document, which makes relative URLs absolute against urlBase and
 * moves image dates from server time to device time. The getters expose the result to the rest of
 * the app.
 */
package com.zenlator.android.webapp.config;

import android.graphics.Color;
import android.util.Log;

import com.zenlator.android.webapp.FileUtils;
import com.zenlator.android.webapp.HttpPageLoader;
import com.zenlator.android.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * parses the XML config for the app
 */
public final class WebAppConfig {
    
    /**
     * These values match the codes 0, 1 and 11 used in the config's animation attributes.
     */
    public static final int ANIMATION_NONE = 0;
    public static final int ANIMATION_SLIDE_DOWN = 1;
    public static final int ANIMATION_SLIDE_LEFT = 11;
    
    /**
     * Opaque black, since Color.rgb sets full alpha.
     */
    public static final int DEFAULT_BACKGROUND_COLOR = Color.rgb(0x00, 0x00, 0x00);
    
    protected int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    
    protected String urlBase;
    
    protected String infoUrl;
    protected Resource splash;
    protected Resource backButtonOff;
    protected Resource backButtonOn;
    protected Resource backButtonActive;
    protected Resource title;
    protected Resource infoButton;

    protected Tab[] tabs;
    protected CacheEntry[] cacheEntries;
    /**
     * Server time minus device time at parse; subtracting it from server dates lets them be
     * compared with local file times.
     */
    protected long timeOffset;
    
    protected int infoAnimation = ANIMATION_NONE;
    protected int backFromInfoAnimation = ANIMATION_NONE;
    protected int buttonAnimation = ANIMATION_NONE;
    
    public static WebAppConfig load(
        WebApp app,
        String configUrl, File configFile) throws IOException, ParserConfigurationException, SAXException {
        
        WebAppConfig config = null;
        
        try {
            HttpPageLoader loader = new HttpPageLoader(configUrl, app);
            loader.loadWithRedirects();

            // A config is accepted only with status 200 and non-blank text. It is parsed before it
            // is written, so a body that fails to parse throws into the catch below and never
            // replaces the saved file.
            if (loader.statusCode == 200 && loader.getText().trim().length() > 0) {
                config = parseConfig(loader.getText());
                FileUtils.writeBytes(loader.body, configFile);
                return config;
            } else {
                Log.e("WebApp", "Error loading config from server - " + ((loader.statusCode == 200) ? "got empty file" : "got response code: " + loader.statusCode));
            }
        } catch (Exception ex) {
            Log.e("WebApp", "Error loading config from server", ex);
        }
        
        // Reached on any server failure; read or parse errors from the saved file propagate to the
        // caller.
        config = parseConfig(FileUtils.readText(configFile));
        
        return config;
    }
    
    private static WebAppConfig parseConfig(String configXml) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes SAX pass local names, and ConfigParser builds its paths from
        // those names.
        factory.setNamespaceAware(true);
        XMLReader parser = factory.newSAXParser().getXMLReader();

        //-- the config needs no external entities
        try {
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ex) {
            //-- feature not supported by this parser
        }

        ConfigParser configParser = new ConfigParser();
        
        parser.setContentHandler(configParser);
        parser.parse(new InputSource(new StringReader(configXml)));
        
        return configParser.config;
    }
    
    /**
     * Moves the date onto the device clock: with timeOffset 60000, a server date of 1000000
     * becomes 940000.
     */
    private void rebaseResource(Resource res) {
        if (res != null) {
            res.url = resolveUrl(res.url);
            res.date = res.date - timeOffset;
        }
    }
    
    private String resolveUrl(String url) {
        if (url != null && url.indexOf("://") == -1 && this.urlBase != null) {
            while (url.startsWith("/")) {
                url = url.substring(1);
            }
            url = this.urlBase + "/" + url;
        }
        return url;
    }
    
    protected final void rebaseUrls() {
        // Trailing slashes are trimmed so that resolveUrl joins with exactly one; urlBase must be
        // non-null here.
        while (urlBase.endsWith("/")) {
            urlBase = urlBase.substring(0, urlBase.length()-1);
        }
        
        infoUrl = resolveUrl(infoUrl);
        
        rebaseResource(splash);
        rebaseResource(backButtonOff);
        rebaseResource(backButtonOn);
        rebaseResource(backButtonActive);
        rebaseResource(title);
        rebaseResource(infoButton);                
        
        // Tab button dates are shifted like resource dates, while cache entries below only have
        // their URLs resolved.
        for (int i=0; i<tabs.length; i++) {
            tabs[i].url = resolveUrl(tabs[i].url);
            
            tabs[i].offButtonUrl = resolveUrl(tabs[i].offButtonUrl);
            tabs[i].offButtonDate = tabs[i].offButtonDate - timeOffset;
            
            tabs[i].onButtonUrl = resolveUrl(tabs[i].onButtonUrl);
            tabs[i].onButtonDate = tabs[i].onButtonDate - timeOffset;
        }
        
        for (int i=0; i<cacheEntries.length; i++) {
            cacheEntries[i].url = resolveUrl(cacheEntries[i].url);
        }
    }

    public final int getBackgroundColor() {
        return backgroundColor;
    }
    
    public final int getInfoAnimation() {
        return infoAnimation;
    }
    
    public final int getBackFromInfoAnimation() {
        return backFromInfoAnimation;
    }
    
    public final int getButtonAnimation() {
        return buttonAnimation;
    }
    
    public final String getUrlBase() {
        return this.urlBase;
    }
    
    public final String getInfoUrl() {
        return this.infoUrl;
    }
    
    public final Resource getBackButtonOff() {
        return backButtonOff;
    }
    
    public final Resource getBackButtonOn() {
        return backButtonOn;
    }
    
    public final Resource getBackButtonActive() {
        return backButtonActive;
    }
    
    public final Resource getTitle() {
        return title;
    }
    
    public final Resource getInfoButton() {
        return infoButton;
    }
    
    public final Tab[] getTabs() {
        return tabs;
    }
    
    public final CacheEntry[] getCacheEntries() {
        return cacheEntries;
    }
}
