/*
 * Stand-in for a renamed support-library class that no package has: the notification builder d
 * and the big-text style c, with only the members that GcmIntentService calls. b() builds a real
 * android.app.Notification.
 */
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class aa {

    /** Notification builder. */
    public static final class d {
        /** The content intent, set by the caller before b(). */
        public PendingIntent d;

        private final Context context;
        private int icon;
        private CharSequence title;
        private CharSequence text;
        private c style;
        private boolean autoCancel;

        public d(Context context) {
            this.context = context;
        }

        /** Small icon. */
        public d a(int icon) {
            this.icon = icon;
            return this;
        }

        /** Title. */
        public d a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** Style. */
        public d a(c style) {
            this.style = style;
            return this;
        }

        /** Text. */
        public d b(CharSequence text) {
            this.text = text;
            return this;
        }

        /** The notification goes away once tapped. */
        public d a() {
            this.autoCancel = true;
            return this;
        }

        public Notification b() {
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(d)
                    .setAutoCancel(autoCancel);
            if (style != null) {
                builder.setStyle(new Notification.BigTextStyle().bigText(style.text));
            }
            return builder.build();
        }
    }

    /** Big-text style. */
    public static final class c {
        CharSequence text;

        public c a(CharSequence text) {
            this.text = text;
            return this;
        }
    }
}
