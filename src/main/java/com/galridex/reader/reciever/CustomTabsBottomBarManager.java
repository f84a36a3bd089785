package com.galridex.reader.reciever;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.EmptyActivity;
import com.galridex.reader.utility.Utility;

/**
 * The Custom Tab a course link item opens in. Its bottom bar has a "next item" action, which goes
 * back to the course through EmptyActivity and opens the item after this one.
 */
public class CustomTabsBottomBarManager {

    /**
     * Null when no browser on the device offers Custom Tabs.
     */
    public static CustomTabsIntent getChromeCustomTab(Context context, String courseId, String itemId, boolean showNext, String nextLabel, boolean isSample) {
        if (Utility.getChromeCustomTab(context) == null) {
            return null;
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setShowTitle(true);
        if (showNext) {
            // The link item is complete by the time its tab opens.
            Intent next = new Intent(context, EmptyActivity.class);
            next.putExtra("COURSE_ID", courseId);
            next.putExtra("CURRENT_ITEM_ID", itemId);
            next.putExtra("IS_COMPLETED", true);
            next.putExtra("IS_SAMPLE", isSample);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, itemId.hashCode(), next,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteViews bottomBar = new RemoteViews(context.getPackageName(), R.layout.custom_tab_bottom_bar);
            bottomBar.setTextViewText(R.id.custom_tab_next_item, nextLabel);
            builder.setSecondaryToolbarViews(bottomBar, new int[]{R.id.custom_tab_next_item}, pendingIntent);
        }
        return builder.build();
    }
}
