/*
 * An image view that shows the back button in one of three decoded bitmaps. setShowing switches
 * between the off and on images on the UI thread. A touch flashes the active image and asks WebApp
 * to go back in the selected tab. The off image's size is kept so WebApp can lay the button out.
 */
package com.zenlator.android.webapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;

/**
 * Display the back button with a special behaviour 
 *
 */
public final class BackButton extends ImageView {
	private Bitmap offBitmap;
	private Bitmap onBitmap;
	private Bitmap activeBitmap;
	private WebApp webApp;
	private boolean showing;
	private int imageWidth;
	private int imageHeight;

	/**
	 * All three files are decoded at once; the off image must decode, because its width and height
	 * are read right away and stand for the button's size.
	 */
	public BackButton(WebApp webApp, File offFile, File onFile, File activeFile) {
		super(webApp);
		this.webApp = webApp;
		offBitmap = BitmapFactory.decodeFile(offFile.getAbsolutePath());
		onBitmap = BitmapFactory.decodeFile(onFile.getAbsolutePath());
		activeBitmap = BitmapFactory.decodeFile(activeFile.getAbsolutePath());
		setImageBitmap(offBitmap);
		imageWidth = offBitmap.getWidth();
		imageHeight = offBitmap.getHeight();
	}
	
	public final int getImageHeight() {
		return imageHeight;
	}

	public final int getImageWidth() {
		return imageWidth;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// A press triggers goBackInTab even while the button is off; the image changes only while
		// showing is true: active on press, then on again for any other action such as move, up or
		// cancel.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (showing) {
				setImageBitmap(activeBitmap);
			}
			webApp.goBackInTab();
		} else {
			if (showing) {
				setImageBitmap(onBitmap);
			}
		}
		return super.onTouchEvent(event);
	}

	public final void setShowing(final boolean showing) {
		webApp.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				BackButton.this.showing = showing;
				if (showing) {
					setImageBitmap(onBitmap);
				} else {
					setImageBitmap(offBitmap);
				}
			}
		});
	}
}
