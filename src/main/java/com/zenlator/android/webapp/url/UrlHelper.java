package com.zenlator.android.webapp.url;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.zenlator.android.webapp.HttpPageLoader;
import com.zenlator.android.webapp.WebApp;
import com.zenlator.android.webapp.cache.ResourceCache;

import java.util.StringTokenizer;

/**
 * Utility methods helpful for working with WebApp URLs.
 *
 */
public final class UrlHelper
{
	public ResourceCache resourceCache;
	public WebApp app;


	public UrlHelper(WebApp app, ResourceCache resourceCache)
	{
		this.app = app;
		this.resourceCache = resourceCache;
	}


    public final String expandPlaceholders(String url)
    {
        // check for any placeholders that need replacing (_coords_ or _uid_)
        if(url.contains("_coords_")) {
            // The manager is created on first use and kept on the app for later calls.
            if(app.locationManager == null)
                app.locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            Location location = app.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(location == null)
                // no location value available - get rid of _coords_ tag
                url = url.replaceAll("_coords_", "");
            else {
                // replace _coords_ placeholder with real latitude/longitude values
                String lat = location.getLatitude() + "";
                String lng = location.getLongitude() + "";
                // Example: a location at 51.5, -0.12 gives "51.5_-0.12".
                url = url.replaceAll("_coords_", lat + "_" + lng);
            }
        }
        if(url.contains("_uid_"))
            url = url.replaceAll("_uid_", app.uid);
        return url;
    }


    public final String resolveUrl(String url)
    {
        // if we have a relative url (i.e. no "://" tag), make it absolute
        if(url.indexOf("://") == -1)
        {
            String base = app.config.getUrlBase();
            // Exactly one "/" joins base and url. Example: "/cache/" and "/a.html" give
            // "/cache/a.html".
            if(base.endsWith("/"))
                base = base.substring(0, base.length() - 1);
            if(url.startsWith("/"))
                url = url.substring(1);
            url = base + "/" + url;
        }

        return url;
    }


    public final void loadInBackground(final String url)
    {
        new Thread(new Runnable()
        {
            @Override public void run()
            {
                load(url);
            }
        }).start();
    }


    /**
     * Load a URL on the calling thread.
     *
     */
    public final void load(String url)
    {
        // Failures are logged and not rethrown, so callers get no error signal.
        try
        {
            HttpPageLoader loader = new HttpPageLoader(url, app);
            loader.loadWithRedirects();
        }
        catch(Exception e)
        {
            Log.e("WebApp", e.toString(), e);
        }
    }


    public final void dispatchInBackground(final String url, final String fetchUrl, final ResourceCache resourceCache)
    {
        new Thread(new Runnable()
        {
            @Override public void run()
            {
                dispatch(url, fetchUrl, resourceCache);
            }
        }).start();
    }


    /**
     * This uses the given cache, not the instance field. Failures are only logged.
     */
    public static void dispatch(String url, String fetchUrl, ResourceCache resourceCache)
    {
        try
        {
            // cache it
            resourceCache.cacheUrl(url, fetchUrl, true);
        }
        catch(Exception e)
        {
            Log.e("WebApp", e.toString(), e);
        }
    }


    public static String appendParams(String url, String params)
    {
        // cleanup both the url and params if necessary
        while(params != null && (params.startsWith("?") || params.startsWith("&")))
            params = params.substring(1);

        if(params == null || params.trim().length() == 0)
            return url;

        // append params to the url properly
        if(url.indexOf("?") == -1)
            url += "?";
        else
            url += "&";

        // StringTokenizer skips empty tokens, so "a=1&&b=2" adds no empty parameter.
        StringTokenizer st = new StringTokenizer(params, "&");
        while(st.hasMoreTokens())
        {
            String param = st.nextToken();
            if(!param.startsWith("_cmd_="))  // filter out extraneous commands
                url += param + "&";
        }

        // cleanup back end if necessary
        while(url.endsWith("?") || url.endsWith("&"))
            url = url.substring(0, url.length() - 1);

        return url;
    }


    /**
     * Strip out any parameters within parens that are within the query portion of a url string (if any).
     */
    public static String stripQueryParens(String urlString)
    {
        // Only the part after the first "?" is searched, so parens in the path stay. Example:
        // "a?x=1(y=2)&z=3" gives "a?x=1&z=3", and "a?(x" gives "a".
        int queryStart = urlString.indexOf("?");
        if(queryStart != -1)
        {
            String base = urlString.substring(0, queryStart);

            // strip out any param sections that are within parens
            String params = urlString.substring(queryStart + 1);
            // Each pass removes at least one "(", so the loop always ends.
            while(params.contains("("))
            {
                int start = params.indexOf("(");
                int end = params.indexOf(")", start);
                if(end == -1)
                {
                    // unclosed paren - drop the rest
                    params = params.substring(0, start);
                    break;
                }
                params = params.substring(0, start) + params.substring(end + 1);
            }
            // If nothing is left of the query, the "?" is dropped too.
            if(params.length() == 0)
                urlString = base;
            else
                urlString = base + "?" + params;
        }
        return urlString;
    }
}
