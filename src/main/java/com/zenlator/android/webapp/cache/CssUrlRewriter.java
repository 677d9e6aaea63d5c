package com.zenlator.android.webapp.cache;

import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * rewrites url(...) in CSS files so that URLs of cached resources refer to the locally cached copy
 */
public final class CssUrlRewriter {
    
    public static String rewriteUrls(ResourceCache resourceCache, String css, URL cssUrl) throws MalformedURLException {
        StringBuffer output = new StringBuffer();
        
        while (true) {
            // css always holds the unprocessed remainder, and each pass consumes the text up to
            // and including one argument.
            int i = css.indexOf("url(");
            if (i == -1) {
                output.append(css);
                break;

            } else {
                output.append(css.substring(0,i));
                output.append("url(");
                
                css = css.substring(i);
                int start = "url(".length();
                // With url( now at index 0, start is 4 and end is the first closing parenthesis
                // after it.
                int end = css.indexOf(")", start);
                String url = css.substring(start, end);
                // A quoted argument, such as url("a.png"), is rewritten without its quotes, which
                // are then written back around it.
                String quote = "";
                if (url.trim().matches("\"[^\"]*\"|'[^']*'")) {
                    url = url.trim();
                    quote = url.substring(0, 1);
                    url = url.substring(1, url.length() - 1);
                }
                
                if (url.equals("#")) {                    
                    url = cssUrl.toString() + "#";
                    
                } else if (url.trim().toLowerCase().startsWith("tel:") ||  url.trim().toLowerCase().startsWith("mailto:") || url.trim().toLowerCase().startsWith("data:")) {
                    //-- no rewriting
                
                } else if (!url.contains("://")) {
                    if (cssUrl.getFile().equals(url)) {
                        url = cssUrl.toString();
                    }
                    else {
                        url = new java.net.URL(cssUrl, url).toString();
                    }
                }
                
                // The stylesheet's own URL is never swapped for a local path.
                if (
                    !cssUrl.toString().equals(url)
                    && resourceCache.urls.contains(url)
                    ) {
                    try {
                        // With force false an already cached file is reused; otherwise the cache
                        // fetches it, and a referenced stylesheet is rewritten in turn.
                        File file = resourceCache.cacheUrl(url, url, false);
                        url = "file://"+file.getAbsolutePath();
                    } catch (Exception ex) {
                        Log.e("WebApp", "error caching "+url);
                    }
                }
                            
                output.append(quote + url + quote);
                // The remainder begins at the closing parenthesis, which the next pass copies as
                // part of its prefix.
                css = css.substring(end);
            }
        }
        
        return output.toString();
        
    }
}
