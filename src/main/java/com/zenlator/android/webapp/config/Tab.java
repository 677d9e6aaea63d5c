/*
 * One tab read from the config: its page URL, the on and off button image URLs with their dates
 * and sizes, its index, and whether it returns home when hidden. parseTab builds it from
 * attributes, toArray orders tabs by index, and WebAppConfig.rebaseUrls later rewrites the URLs
 * and dates in place.
 */
package com.zenlator.android.webapp.config;

import java.util.Arrays;
import java.util.Vector;

import org.xml.sax.Attributes;

public final class Tab implements Comparable<Tab> {
    
    protected long onButtonDate;
    protected long onButtonSize;
    protected String url;
    protected String onButtonUrl;
    protected String offButtonUrl;
    protected long offButtonDate;
    protected long offButtonSize;
    protected int index;
    
    protected boolean homeWhenHidden;
    
    private Tab(
        int index,
        String url, 
        String onButtonUrl, 
        long onButtonDate, 
        long onButtonSize, 
        String offButtonUrl, 
        long offButtonDate,
        long offButtonSize,
        boolean homeWhenHidden
    ) {
        this.index = index;
        this.url = url;
        this.onButtonUrl = onButtonUrl;
        this.onButtonDate = onButtonDate;
        this.onButtonSize = onButtonSize;
        this.offButtonUrl = offButtonUrl;
        this.offButtonDate = offButtonDate;
        this.offButtonSize = offButtonSize;
        
        this.homeWhenHidden = homeWhenHidden;
    }
    
    protected static Tab parseTab(Attributes attributes) {
        // index is required, since Integer.parseInt throws a NumberFormatException without it.
        int index = Integer.parseInt(attributes.getValue("index"));
        String url = attributes.getValue("url");
        String onButtonUrl = attributes.getValue("on_button");
        
        // Without an on_button URL, the date and size stay -1 and their attributes are not read;
        // WebAppImages skips images that have no URL.
        long onButtonDate = -1;
        long onButtonSize = -1;
        
        if (onButtonUrl != null) {
            onButtonDate = Long.valueOf(attributes.getValue("on_button_date"));
            onButtonSize = Long.valueOf(attributes.getValue("on_button_size"));
        }
        
        String offButtonUrl = attributes.getValue("off_button");
        
        long offButtonDate = -1;
        long offButtonSize = -1;
        
        if (offButtonUrl != null) {
            offButtonDate = Long.valueOf(attributes.getValue("off_button_date"));
            offButtonSize = Long.valueOf(attributes.getValue("off_button_size"));
        }        
        
        // Defaults to true; only the exact value false turns it off.
        boolean homeWhenHidden = !"false".equals(attributes.getValue("homeWhenHidden"));
        
        return new Tab(index, url, onButtonUrl, onButtonDate, onButtonSize, offButtonUrl, offButtonDate, offButtonSize, homeWhenHidden);
    }
    
    /**
     * Tabs come out in ascending index order, whatever their order in the XML.
     */
    protected static Tab[] toArray(Vector<Tab> vector) {
        Tab[] result = new Tab[vector.size()];
        vector.copyInto(result);
        Arrays.sort(result);
        return result;
    }
    
    public final int getIndex() {
        return index;
    }

    public final String getUrl() {
        return url;
    }
        
    public final String getOnButtonUrl() {
        return onButtonUrl;
    }
        
    @Override
    public final  int compareTo(Tab tab) {
        // Subtraction gives the ordering: index 3 against 1 yields 2, placing the first tab after
        // the second.
        return this.index - tab.index;
    }
    
    public final long getOnButtonDate() {
        return onButtonDate;
    }
    
    public final long getOnButtonSize() {
        return onButtonSize;
    }

    public final String getOffButtonUrl() {
        return offButtonUrl;
    }
    
    public final long getOffButtonDate() {
        return offButtonDate;
    }
    
    public final long getOffButtonSize() {
        return offButtonSize;
    }
    
    public final boolean isHomeWhenHidden() {
        return homeWhenHidden;
    }
}
