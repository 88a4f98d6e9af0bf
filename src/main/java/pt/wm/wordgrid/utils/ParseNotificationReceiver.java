/*
 * Handles Parse push messages. It builds its own system notification from the push payload, tells
 * the rest of the app that matches may have changed, and moves any coins credited to the server
 * user into the local balance. Tapping the notification opens SplashActivity with an
 * isNotification extra, through a shared high-importance channel.
 */
package pt.wm.wordgrid.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import org.json.JSONObject;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.SplashActivity;

public class ParseNotificationReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {

        // The payload is the JSON in the "com.parse.Data" extra. A notification is shown only when
        // it has an "alert", and a parse failure is printed without skipping the steps below.
        try {
            String json = intent.getExtras().getString("com.parse.Data");
            JSONObject jsonObject = new JSONObject(json);
            String title = jsonObject.has("title") ? jsonObject.getString("title") : null;
            String alert = jsonObject.has("alert") ? jsonObject.getString("alert") : null;
            if (alert != null)
                generateNotification(context, title, alert);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // These run for every push, whether or not a notification was shown. The broadcast action
        // is the package name plus "_parse_notification_received".
        API.shouldUpdateMatches = true;
        context.sendBroadcast(new Intent(context.getPackageName() + "_parse_notification_received"));

        try {
            // Coins on the user object are added locally, then the field is incremented by their
            // negative. For example, 50 is credited and the field is incremented by -50. The sound
            // plays only while the app state preference is "open".
            int coins = ParseUser.getCurrentUser().fetchIfNeeded().getInt("coins");
            if (coins > 0) {
                final boolean playSound = PreferencesManager.getSavedValue("preferences_app_state", "closed").equals("open");
                CoinsManager.addCoins(coins, playSound, false);
                ParseUser.getCurrentUser().increment("coins", -coins);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Bitmap getLargeIcon(Context context, Intent intent) {
        return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
    }

    private void generateNotification(Context context, String title, String message) {

        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("isNotification", true);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        String channelId = "word_grid_global";

        // Notification channels exist only from Android O on. Creating one with an existing ID
        // does not add a second channel, so this can run on every push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, context.getResources().getString(R.string.app_name), importance);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        title = (title == null ? context.getResources().getString(R.string.app_name) : title);
        // Both icon getters ignore their arguments, so nulls are passed. A missing title falls
        // back to the app name.
        NotificationCompat.Builder build = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(getSmallIconId(null, null))
                .setLargeIcon(getLargeIcon(context, null))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .addAction(0, "View", pIntent)
                .setAutoCancel(true);

        build.setContentIntent(pIntent);
        // With the fixed ID 1, each new push replaces the previous notification instead of
        // stacking.
        notificationManager.notify(1, build.build());
    }

    /**
     * Removes every notification this app has posted, including those from generateNotification.
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancelAll();
    }

    @Override
    protected int getSmallIconId(Context context, Intent intent) {
        return R.drawable.ic_parse_notification;
    }

}
