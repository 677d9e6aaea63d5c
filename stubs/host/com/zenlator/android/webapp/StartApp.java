/*
 * The start command (see README): runs WebApp under Robolectric against the stand-in server and
 * prints what the screen shows. It is not part of `mvn test`.
 */
package com.zenlator.android.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public TestRule server = StubServer.running();

    @Test
    public void start() {
        WebApp app = Host.launch().get();
        Host.finishPages(app);
        System.out.println(describe(app));
    }

    static String describe(WebApp app) {
        StringBuilder out = new StringBuilder("\n=== WebApp screen ===\n");
        out.append("state: ").append(app.state == app.contentState ? "main view"
                : app.state == app.tabsState ? "info view" : "splash").append('\n');
        if (app.tabs != null) {
            for (int i = 0; i < app.tabs.length; i++) {
                if (app.tabs[i].getParent() != null) {
                    out.append("shown tab: ").append(i).append(", loaded: ")
                            .append(app.tabs[i].getUrl()).append('\n');
                }
            }
        }
        tree(app.rootLayout, "", out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog ").append(dialog.getClass().getSimpleName()).append(':');
            texts(dialog.findViewById(android.R.id.content), out);
            out.append('\n');
        }
        return out.toString();
    }

    private static void tree(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight());
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                String path = shadowOf(bitmap).getCreatedFromPath();
                out.append(" image ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight())
                        .append(' ').append(path == null ? "(resource)" : new File(path).getName());
            }
        }
        out.append('\n');
        if (view instanceof ViewGroup && !(view instanceof CachedWebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tree(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
