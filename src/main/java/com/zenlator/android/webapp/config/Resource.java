/*
 * An image named in the config, with its URL, date and expected byte size. WebAppConfig later
 * resolves the URL and moves the date onto the device clock, and WebAppImages uses all three to
 * decide whether to download.
 */
package com.zenlator.android.webapp.config;

import org.xml.sax.Attributes;

/**
 * an image resource in the XML config
 */
public final class Resource {
    
    protected String url;
    protected long date;
    protected long size;
    
    private Resource(String url, long date, long size) {
        this.url = url;
        this.date = date;
        this.size = size;
    }
    
    protected static Resource parseResource(Attributes attributes) {
        String url = attributes.getValue("url");
        // date and size are required; if either is missing, parseLong throws a
        // NumberFormatException.
        long date = Long.parseLong(attributes.getValue("date"));
        long size = Long.parseLong(attributes.getValue("size"));
        
        return new Resource(url, date, size);
    }

    public final String getUrl() {
        return url;
    }
    
    public final long getDate() {
        return date;
    }
    
    public final long getSize() {
        return size;
    }
}
