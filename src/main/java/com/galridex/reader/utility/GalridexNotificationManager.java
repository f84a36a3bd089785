/*
 * Shows and updates one download notification per integer id. Each id gets a
 * NotificationCompat.Builder on first use, created along with its own low-importance channel and
 * cached in a map. Every later call for that id reuses and changes the same builder before posting
 * it again, so settings such as the category or the tap intent carry over between calls unless
 * overwritten. The status methods rebuild the custom RemoteViews layout each time and differ in
 * text, icon, progress and ongoing flags. The one shared instance lives until close() clears it
 * along with the cache.
 */
package com.galridex.reader.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galridex.learn.reader.R;

import java.util.HashMap;

public class GalridexNotificationManager {

    /**
     * Shared instance; the Context from its first creation is kept, and contexts passed on later
     * getInstance calls are ignored until close() resets it.
     */
    private static GalridexNotificationManager sInstance;
    private Context mContext;
    private NotificationManagerCompat notificationManager;
    /**
     * Keyed by the id as a string, so id 7 is stored under "7"; removing a key makes the next call
     * for that id start a fresh builder.
     */
    private HashMap<String, NotificationCompat.Builder> mBuilders = new HashMap<>();


    private GalridexNotificationManager(Context context) {
        mContext = context;
        notificationManager = NotificationManagerCompat.from(context);
    }

    /**
     * Creates the instance on first use; the context argument only matters on that call.
     */
    public static GalridexNotificationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GalridexNotificationManager(context);
        }
        return sInstance;
    }

    /**
     * Nulls the shared instance so the next getInstance starts over with an empty cache; this
     * object keeps its context but loses its manager and builder map.
     */
    public void close() {
        sInstance = null;
        notificationManager = null;
        if (mBuilders != null) {
            mBuilders.clear();
            mBuilders = null;
        }
    }

    /**
     * The channel is registered only when an id first gets a builder. Id 7 uses channel
     * "galridex_notification7".
     */
    private NotificationCompat.Builder getNotificationBuilder(int notificationId) {
        String mIdStr = String.valueOf(notificationId);
        if (mBuilders.containsKey(mIdStr)) {
            return mBuilders.get(mIdStr);
        }

        // The channel is registered before the builder is constructed, so on API 26 and later the
        // builder refers to a channel that already exists.
        String notificationIdString = createNotificationChannel(notificationId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, notificationIdString);
        mBuilders.put(mIdStr, builder);
        return builder;
    }

    /**
     * Drops only the cached builder; the posted notification stays, and the next call for this id
     * starts from a builder with none of the earlier settings.
     */
    public void removeBuilder(int notificationId) {
        String mIdStr = String.valueOf(notificationId);
        mBuilders.remove(mIdStr);
    }

    /**
     * Posts the first, indeterminate and ongoing, download notification whose tap opens
     * fileIntent.
     */
    public void buildNotification(Intent fileIntent, String title, String courseName, int notificationId) {

        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(notificationId);
        // getNotificationBuilder returns either the cached builder or a new one, so this branch
        // runs for every id.
        if (notificationBuilder != null) {
            RemoteViews remoteView = new RemoteViews(mContext.getPackageName(),
                    R.layout.custom_notification_view);
            remoteView.setTextViewText(com.mukesh.R.id.title, courseName);
            remoteView.setTextViewText(com.mukesh.R.id.text, title);

            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteView);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setAutoCancel(false)
                    .setProgress(0, 0, true)
                    .setOngoing(true);

            // setFlags replaces any flags already on the caller's intent, so the activity starts
            // in a new task with any existing task for it cleared.
            fileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The request code is the notification id, so FLAG_CANCEL_CURRENT cancels an earlier
            // PendingIntent for an equal intent on the same id, ignoring extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, fileIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            notificationBuilder.setContentIntent(pendingIntent);

            // Posting with an id already shown replaces that notification instead of adding
            // another.
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Fetching the builder first means an id never used before still gets a channel and a cached
     * builder before the cancel.
     */
    public void clearNotificationById(int notificationId) {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(notificationId);
        if (notificationBuilder != null) {
            notificationManager.cancel(notificationId);
        }
    }

    public void updateNotificationProgress(String courseName, String progress, int progress1, int progress2, int notificationId) {
        // Only this status method returns early when no context is held.
        if (mContext == null) { return;}
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(notificationId);
        if (notificationBuilder != null) {
            RemoteViews remoteView = new RemoteViews(mContext.getPackageName(),
                    R.layout.custom_notification_view);
            remoteView.setTextViewText(com.mukesh.R.id.title, courseName);
            remoteView.setTextViewText(com.mukesh.R.id.text, progress);

            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteView);
            // setProgress takes the maximum and then the current value, so progress1 = 100 and
            // progress2 = 40 draw a bar 40 percent full; ongoing is cleared, so the user can swipe
            // it away during updates.
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setAutoCancel(false)
                    .setProgress(progress1, progress2, false)
                    .setOngoing(false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    public void updateNotificationOnPause(int notificationId) {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(notificationId);
        if (notificationBuilder != null) {
            RemoteViews remoteView = new RemoteViews(mContext.getPackageName(),
                    R.layout.custom_notification_view);

            // A new RemoteViews replaces the previous view and only its text is set here, so the
            // title field shows whatever the layout defines rather than the course name.
            remoteView.setTextViewText(com.mukesh.R.id.text, mContext.getString(R.string.download_paused));

            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteView);
            // Zero progress with indeterminate false removes the bar; auto-cancel makes a tap
            // dismiss the notification.
            notificationBuilder.setSmallIcon(R.drawable.stat_sys_download_anim0)
                    .setCategory(NotificationCompat.CATEGORY_ERROR)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    public void updateNotificationOnError(String courseName, int notificationId) {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(notificationId);
        if (notificationBuilder != null) {
            RemoteViews remoteView = new RemoteViews(mContext.getPackageName(),
                    R.layout.custom_notification_view);
            remoteView.setTextViewText(com.mukesh.R.id.title, courseName);
            // Same layout as the progress views, with the failure text and the system error icon.
            remoteView.setTextViewText(com.mukesh.R.id.text, mContext.getString(R.string.download_failed));

            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteView);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_notify_error)
                    .setCategory(NotificationCompat.CATEGORY_ERROR)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);

            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * No category is set here, so the builder keeps whatever an earlier call set for this id, such
     * as CATEGORY_PROGRESS.
     */
    public void updateNotificationOnSuccess(String courseName, int notificationId) {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(notificationId);
        if (notificationBuilder != null) {
            RemoteViews remoteView = new RemoteViews(mContext.getPackageName(),
                    R.layout.custom_notification_view);
            remoteView.setTextViewText(com.mukesh.R.id.title, courseName);
            remoteView.setTextViewText(com.mukesh.R.id.text, mContext.getString(R.string.download_complete));

            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteView);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_download_complete)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);

            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Same as the two-argument version, but the tap target set by buildNotification is replaced
     * with notificationIntent.
     */
    public void updateNotificationOnSuccess(String courseName, int notificationId, Intent notificationIntent) {

        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(notificationId);
        if (notificationBuilder != null) {
            RemoteViews remoteView = new RemoteViews(mContext.getPackageName(),
                    R.layout.custom_notification_view);
            remoteView.setTextViewText(com.mukesh.R.id.title, courseName);
            remoteView.setTextViewText(com.mukesh.R.id.text, mContext.getString(R.string.download_complete));


            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteView);
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_download_complete)
                    .setAutoCancel(true)
                    .setProgress(0, 0, false)
                    .setOngoing(false);

            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, notificationIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            notificationBuilder.setContentIntent(pendingIntent);

            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Looks like buildNotification's first post, indeterminate and ongoing, but shows the
     * processing text and leaves the content intent as it was on this builder.
     */
    public void updateNotificationOnProcess(String courseName, int notificationId) {
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(notificationId);
        if (notificationBuilder != null) {
            RemoteViews remoteView = new RemoteViews(mContext.getPackageName(),
                    R.layout.custom_notification_view);
            remoteView.setTextViewText(com.mukesh.R.id.title, courseName);
            remoteView.setTextViewText(com.mukesh.R.id.text, mContext.getString(R.string.processing_download));

            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomContentView(remoteView);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setAutoCancel(false)
                    .setProgress(0, 0, true)
                    .setOngoing(true);

            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Returns the channel id the builder uses; below API 26 nothing is registered and only the id
     * string is built.
     */
    private String createNotificationChannel(int notificationId) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        String notificationIdString = "galridex_notification" + notificationId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Each id gets its own channel with this same display name, so every download id adds
            // another channel entry.
            CharSequence name = "Foreground Service Channel";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(notificationIdString, name, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mContext.getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists does not add a duplicate, so registering
            // again after removeBuilder leaves a single channel.
            notificationManager.createNotificationChannel(channel);
        }

        return notificationIdString;
    }

    /**
     * Cancels every notification this app posted, not only download ones, and does nothing once
     * close() has cleared the manager.
     */
    public void cancelAllNotifications() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }
}
