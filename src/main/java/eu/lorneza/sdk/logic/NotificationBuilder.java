/*
 * Builds the ongoing notification for CallStateService's foreground state from the notification
 * settings stored by MainConfig. It takes the tap target, title and text from those settings, or
 * else from the app's launch intent and label. It can add the app icon as a large bitmap, and it
 * registers the notification's channel with minimum importance before returning it. The
 * Notification.Builder constructor and NotificationChannel used here need Android O, which the
 * shown callers check first.
 */
package eu.lorneza.sdk.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import java.util.Objects;

class NotificationBuilder {

    static Notification buildNotification(Context context) {
        LorneZa.Settings.NotificationProperties notificationSettings = new MainConfig(context).getSettings().notificationProperties;

        Intent intent = null;
        if(notificationSettings.activityClassName != null) {
            try {
                // The class name is resolved by reflection; if it is not found, intent stays null
                // and the launch intent below is used instead.
                intent = new Intent(context, Class.forName(notificationSettings.activityClassName));
            } catch (ClassNotFoundException ignore) {
            }
        }
        if(intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means each build reuses one PendingIntent and
        // replaces its extras rather than creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String notificationTitle = notificationSettings.title == null ? appName : notificationSettings.title;
        // With no custom text and an app labeled "Foo", the text becomes "Tap to open Foo".
        String notificationText = notificationSettings.text == null ? "Tap to open " + appName : notificationSettings.text;

        Notification.Builder builder = new Notification.Builder(context, "lorneza")
                .setLocalOnly(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setColorized(true)
                .setContentIntent(pendingIntent)
            ;
        if(notificationSettings.showBigIcon){
            Bitmap bitmap = null;
            try {
                bitmap = getBitmapFromDrawable(context.getPackageManager().getApplicationIcon(context.getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // If the icon lookup fails, bitmap stays null and no large icon is shown.
            builder.setLargeIcon(bitmap);
        }

        Notification notification = builder.build();

        // The channel id read back is "lorneza", the id given to the builder; creating a channel
        // whose id already exists does not change its importance, so repeated calls keep the first
        // registration's importance.
        String CHANNEL_ID = notification.getChannelId();
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_MIN);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        Objects.requireNonNull(notificationManager).createNotificationChannel(channel);

        return notification;
    }

    @NonNull
    private static Bitmap getBitmapFromDrawable(@NonNull Drawable drawable){
        // Renders at the drawable's intrinsic size, so a 192×192 icon gives a 192×192 ARGB_8888
        // bitmap; createBitmap throws if either size is 0 or less, as with drawables that have no
        // intrinsic size.
        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

}
