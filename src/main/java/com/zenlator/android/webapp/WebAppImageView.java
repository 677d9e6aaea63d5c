/*
 * An ImageView that can only be built with a WebApp as context.
 */
package com.zenlator.android.webapp;

import android.widget.ImageView;

public final class WebAppImageView extends ImageView {
    
  public WebAppImageView(WebApp context) {
    super(context);
  }  
}
