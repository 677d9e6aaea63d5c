/*
 * One cache URL with its type and date; ConfigParser sets url from the element text, and
 * WebAppConfig resolves it against urlBase.
 */
package com.zenlator.android.webapp.config;

/**
 * a URL entry in the cache
 */
public final class CacheEntry {    
    
    public static final int TYPE_MANAGED = 1;
    
    public int type;
    public long date;
    protected String url;
    
    public CacheEntry(int type, long date) {
        this.type = type;
        this.date = date;
    }
    
    public final String getUrl() {
        return url;
    }
}
