/*
 * Mirrors remote URLs as files under a root directory, with the URL minus its scheme as the
 * relative path. cacheAll walks the configured entries, seeds each managed one from a bundled
 * asset, refetches it when stale, and records every URL in urls and urlByFile. cacheUrl downloads
 * through fetchBytes, which hands stylesheets to CssUrlRewriter, which calls back into cacheUrl
 * for the resources they reference. Writes and deletes are first checked against the root with
 * isInsideRoot.
 */
package com.zenlator.android.webapp.cache;

import android.util.Log;

import com.zenlator.android.webapp.HttpPageLoader;
import com.zenlator.android.webapp.WebApp;
import com.zenlator.android.webapp.config.CacheEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * the cache, served in this app via file:// URLs
 */
public final class ResourceCache {
    
    public WebApp app;
    /**
     * URLs whose body has already been post-processed. Later fetches of the same URL return the
     * raw body, which also stops stylesheets that reference each other from recursing endlessly.
     */
    private Vector<String> processedUrls = new Vector();
    
    /**
     * Reverse lookup from a cache file to its URL; like urls, it stays null until cacheAll has
     * run.
     */
    public Hashtable<File, String> urlByFile;
        
    private File root;
    
    public Vector<String> urls;
    
    public ResourceCache(WebApp app, File root) {
        this.app = app;
        this.root = root;
    }
    
    /**
     * copies files from assets into the cache if they're not already there
     */
    private void copyAsset(File targetFile) {
        
        if (!isInsideRoot(targetFile)) {
            Log.e("WebApp", "CACHE - not a cache path: " + targetFile.getAbsolutePath());
            return;
        }
        
        InputStream in = null;
        FileOutputStream out = null;

        // The asset tree mirrors the cache layout, so root/h/a.png is looked up as cache/h/a.png.
        String assetName = "cache/" + targetFile.getAbsolutePath().substring(root.getAbsolutePath().length() + 1);

        try {

            in = app.getAssets().open(assetName);

            if (in != null) {

                //-- ensure parent directory exists
                targetFile.getParentFile().mkdirs();

                out = new FileOutputStream(targetFile);

                byte buf[]=new byte[1024 * 4];
                int len;

                while((len=in.read(buf))!=-1){
                    out.write(buf, 0, len);
                }
            }

        } catch (FileNotFoundException e) {
            //-- skip

        } catch (IOException e) {
            Log.e("WebApp", "CACHE - error loading file from binary: " + assetName + " >> " + 
                    targetFile.getAbsolutePath(), e);

        } finally {
            // Either stream may still be null here; the catch absorbs that along with any close
            // failure.
            try { in.close(); } catch (Exception e) {}
            try { out.close(); } catch (Exception e) {}
        }
    }
    
    /**
     * url decides where the file goes and fetchUrl where it is downloaded from; an existing file
     * is kept unless force is set. The body is fetched before the file is opened, so a failed
     * fetch leaves any previous copy untouched.
     */
    public final File cacheUrl(String url, String fetchUrl, boolean force) throws IOException {
        File file = fileFor(url);
        if (!isInsideRoot(file)) {
            throw new IOException("not a cache path: " + url);
        }
        if (!file.exists() || force) {
            byte[] body = fetchBytes(fetchUrl);
            file.getParentFile().mkdirs();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                out.write(body);
            } finally {
                try { out.close(); } catch (Exception ex) {}
            }
        }
        return file;
    }
    
    public final void cacheAll(WebApp.LoadTask task) {
        CacheEntry[] cacheEntries = app.config.getCacheEntries();
        
        urls = new Vector();
        urlByFile = new Hashtable();
        
        task.setMaxProgress(cacheEntries.length);
        
        for (int i=0; i<cacheEntries.length; i++) {            
            urls.addElement(cacheEntries[i].getUrl());
            
            // Entries of other types are only recorded here; CssUrlRewriter fetches them on demand
            // when a stylesheet references them.
            if (cacheEntries[i].type == CacheEntry.TYPE_MANAGED) {
                File targetFile = fileFor(cacheEntries[i].getUrl());
                
                // A missing or empty file is seeded from the bundled asset. A freshly copied file
                // carries the copy time as its modification time, so it is refetched below only
                // when the entry's date is later than that.
                if (!targetFile.exists() || targetFile.length() == 0) {
                    copyAsset(targetFile);
                }

                CacheEntry cacheEntry = cacheEntries[i];

                if (!targetFile.exists() || (targetFile.lastModified() < cacheEntry.date) ) {

                    try {
                        String url = cacheEntry.getUrl();
                        cacheUrl(url, url, true);
                    } catch (Exception ex) {
                        Log.e("WebApp", "CACHE - error loading file from server: " + cacheEntry.getUrl(), ex);
                    }
                }
            }
            
            urlByFile.put(fileFor(cacheEntries[i].getUrl()), cacheEntries[i].getUrl());
            
            task.reportProgress(i);
        }
        
        task.reportProgress(cacheEntries.length);
    }
    
    /**
     * Returns false for a path outside the root or when the delete fails.
     */
    public final boolean remove(String url) {
        File file = fileFor(url);
        if (!isInsideRoot(file)) {
            return false;
        }
        return file.delete();
    }
    
    private boolean isInsideRoot(File file) {
        try {
            String base = root.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Canonical paths resolve .. and symbolic links first. The trailing separator keeps a
            // sibling such as /data/cache2 from passing as inside /data/cache.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }
    
    public final byte[] fetchBytes(String url) throws IOException {
        HttpPageLoader loader = new HttpPageLoader(url, app);
        loader.loadWithRedirects();
        
        byte[] result = loader.body;
        
        if (!processedUrls.contains(url)) {
            processedUrls.addElement(url);
            
            // A missing content type is treated like HTML: the text is decoded and then re-encoded
            // with the platform default charset.
            if (loader.contentType == null || loader.contentType.startsWith("text/html")) {
                String text = loader.getText();
                //-- fails on a malformed URL
                new URL(url);
                result = text.getBytes();

            } else if (loader.contentType.startsWith("text/css")) {
                String text = loader.getText();
                text = CssUrlRewriter.rewriteUrls(this, text, new URL(url));
                result = text.getBytes();
                
            }
        }
        
        return result;
    }
    
    public final File fileFor(String url) {
        File result;
        
        if (url.startsWith("file://")) {
            result = new File(url.substring("file://".length()));
        } else {
            String path = url.substring(url.indexOf("://") + "://".length());
            result = new File(root, path);
        }
        
        return result;
    }
    
}
