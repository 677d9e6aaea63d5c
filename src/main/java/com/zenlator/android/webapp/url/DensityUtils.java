/*
 * Scales a dip value by the system display density and rounds it, so 10 dip at density 1.5 gives
 * 15 pixels.
 */
package com.zenlator.android.webapp.url;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to screen pixels with the display's density.
 */
public final class DensityUtils
{
    public static int dipToPixels(float dip)
    {
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }
}
