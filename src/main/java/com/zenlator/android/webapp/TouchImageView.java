/*
 * Shows an image that, when touched while a tab is current, puts the app into its tabs state and
 * makes the root layout hold only that tab at full screen size.
 */
package com.zenlator.android.webapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.zenlator.android.webapp.config.WebAppConfig;

import java.io.File;

public final class TouchImageView extends ImageView {
	private int height;
	private int width;
	private WebApp app;

	public TouchImageView(WebApp app, File file) {
		super(app);
		this.app = app;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		setImageBitmap(bitmap);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}

	public int getImageHeight() {
		return height;
	}

	public int getImageWidth() {
		return width;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (app.currentTab != null) {
				// The animation applies only with the slide-left setting and only when leaving the
				// content state. Its controller must be set before the views change, because it
				// runs when the new child is laid out.
				if (app.config.getInfoAnimation() == WebAppConfig.ANIMATION_SLIDE_LEFT) {
					if (app.state == app.contentState) {
						// Fades in over 100 ms while sliding down from one own height above (Y
						// from -1.0 to 0) over 500 ms. The true argument makes both parts share
						// one interpolator.
						AnimationSet set = new AnimationSet(true);
						Animation animation = new AlphaAnimation(0.0f, 1.0f);
						animation.setDuration(100);
						set.addAnimation(animation);

						animation = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, -1.0f,
								Animation.RELATIVE_TO_SELF, 0.0f);
						animation.setDuration(500);
						set.addAnimation(animation);

						// 0.25 delays each child by a quarter of the animation's duration, which
						// matters only when the layout has more than one child.
						LayoutAnimationController controller = new LayoutAnimationController(
								set, 0.25f);
						app.rootLayout.setLayoutAnimation(controller);
					}
				}
				// The state changes whether or not the animation was set.
				app.state = app.tabsState;
				app.rootLayout.removeAllViews();
				app.rootLayout.addView(app.currentTab, app.screenWidth,
						app.screenHeight);
			}
		}
		return super.onTouchEvent(event);
	}
}
