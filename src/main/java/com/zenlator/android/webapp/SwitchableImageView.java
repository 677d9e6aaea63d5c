/*
 * Shows a tab button image that switches to an alternate image when pressed and selects its tab.
 * The reported width and height always come from the initial image, whichever image is shown.
 */
package com.zenlator.android.webapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.File;

public final class SwitchableImageView extends ImageView {
	private int imageHeight;
	private int imageWidth;
	private int pageIndex;
	private WebApp app;
	boolean swapped;
	File alternateFile;
	File initialFile;

	public SwitchableImageView(WebApp app, File alternateFile,
			File initialFile, int pageIndex) {
		super(app);
		this.app = app;
		this.pageIndex = pageIndex;
		this.alternateFile = alternateFile;
		this.initialFile = initialFile;
		// decodeFile returns null for a missing or unreadable file, so the constructor needs a
		// decodable initial file to read the size from.
		Bitmap bitmap = BitmapFactory.decodeFile(initialFile.getAbsolutePath());
		setImageBitmap(bitmap);
		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();
	}

	public void showAlternate() {
		// The flag is set even when there is no alternate file, in which case the initial image
		// stays on screen.
		swapped = true;
		if (alternateFile != null) {
			setImageBitmap(BitmapFactory.decodeFile(alternateFile
					.getAbsolutePath()));
		}
	}

	public void unswap() {
		swapped = false;
		// Decodes the file again on every call instead of keeping the bitmap.
		setImageBitmap(BitmapFactory.decodeFile(initialFile.getAbsolutePath()));
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			showAlternate();
			// The image swap comes before the tab switch, and the event still goes on to
			// ImageView's default handling.
			app.selectTab(pageIndex);
		}
		return super.onTouchEvent(event);
	}
}
