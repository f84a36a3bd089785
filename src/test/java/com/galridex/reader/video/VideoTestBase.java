/*
 * Shared steps for the video tests: signing in, building players and the course contents screen,
 * finding course items and report entries in the server's JSON, reading private fields, and
 * stepping the main looper and player timers by hand. openFromCourse taps a row of the real course
 * screen and returns the intent it started, which a test then passes to open. item and progress
 * return the server's JSON objects, so tests can also edit them. Broadcasts asking to open a
 * course item are collected per test in courseItemBroadcasts.
 */
package com.galridex.reader.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AppTestBase;
import com.galridex.reader.activity.CourseTocActivity2;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the video area's tests. */
public abstract class VideoTestBase extends AppTestBase {

    /**
     * Each OPEN_COURSE_ITEM broadcast sent during a test, in arrival order; a new list for each
     * test instance.
     */
    protected final List<Intent> courseItemBroadcasts = new ArrayList<>();

    @Before
    public void signInAndListen() throws Exception {
        signInLearner();
        // Clears earlier toasts so each test's latest toast is its own.
        ShadowToast.reset();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                courseItemBroadcasts.add(intent);
            }
        }, new IntentFilter("OPEN_COURSE_ITEM"));
    }

    /** The extras every course player gets from the course screen. */
    protected Intent courseItem(Class<?> player, String itemId, String title) {
        // Course id and type are fixed to crs-basics and normal whatever the item.
        return new Intent(app, player).putExtra("COURSE_ID", "crs-basics").putExtra("COURSE_TYPE", "normal")
                .putExtra("ITEM_ID", itemId).putExtra("ITEM_TITLE", title).putExtra("IS_DOWNLOADED", false)
                .putExtra("IS_COMPLETED", false).putExtra("IS_SAMPLE", false).putExtra("ITEM_DESCRIPTION", "")
                .putExtra("ALLOW_WATER_MARK", true).putExtra("ALLOW_DISCUSSION", false);
    }

    /** A course item of the server's state, at any depth. */
    protected JSONObject item(String courseId, String itemId) {
        // Searches the whole galridex:items tree of the course's resource.
        return find(server.find("courses", "_id", courseId).optJSONObject("galridex:resource").optJSONArray("galridex:items"), itemId);
    }

    /**
     * Depth-first search: each entry is checked by its id before its own items array, and the
     * first match in document order wins; null when the array is absent or nothing matches.
     */
    private static JSONObject find(JSONArray items, String itemId) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject found = item.optString("id").equals(itemId) ? item : find(item.optJSONArray("items"), itemId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The texts of a list's rows, each bound as the list would. */
    @SuppressWarnings("unchecked")
    protected static List<String> rowTexts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Each row gets a new view holder bound at its position, so rows that are off screen or
        // not yet laid out are read too.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Clicks the on-screen row of a list that shows this text. */
    protected void clickRow(RecyclerView list, int textId, String text) {
        int position = rowTexts(list, textId).indexOf(text);
        // The row is scrolled into view and the layout awaited, because the click needs an
        // attached view holder, not one made by rowTexts.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    protected Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the course's contents (and the item's section, if given), taps the item, returns what it started. */
    protected Intent openFromCourse(String courseId, String itemTitle, String... section) {
        Intent intent = new Intent(app, CourseTocActivity2.class).putExtra("COURSE_ID", courseId).putExtra("TITLE", "Course")
                .putExtra("COURSE_TYPE", "normal").putExtra("IS_DOWNLOADED", false).putExtra("IS_SAMPLE", false)
                .putExtra("IS_ITEM_DOWNLOADABLE", true);
        CourseTocActivity2 toc = Robolectric.buildActivity(CourseTocActivity2.class, intent).setup().get();
        // A one-element array lets the lambdas below hand back the row they found.
        View[] row = new View[1];
        // A section title, when given, is tapped first so its items appear.
        if (section.length > 0) {
            waitFor(() -> (row[0] = tocRow(toc, section[0])) != null);
            row[0].performClick();
        }
        waitFor(() -> (row[0] = tocRow(toc, itemTitle)) != null);
        // Runs main-looper work due within the next 1100 ms before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        row[0].performClick();
        return started(toc);
    }

    private static View tocRow(Activity toc, String title) {
        RecyclerView list = toc.findViewById(R.id.course_item_list);
        // Only attached children are searched.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.toc_item_title)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // On a miss, the list is measured and laid out at 1080 by 20000 pixels so a later poll
        // sees more rows; this call still returns null.
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
        }
        return null;
    }

    /** The learner's report entry of a course item on the server. */
    protected JSONObject progress(String courseId, String itemId) {
        // Only the first report row of the course is read. With no report or no entry an empty
        // object comes back, so has and optInt give their defaults.
        for (JSONObject report : server.rows("reports", "courseId", courseId)) {
            JSONObject item = report.optJSONObject("courseItems").optJSONObject(itemId);
            return item == null ? new JSONObject() : item;
        }
        return new JSONObject();
    }

    protected void offline() {
        // A null active network reads as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** One tick of a player's timer, as the Timer thread would run it. */
    protected static void timerTick(Object player, String field) throws Exception {
        ((TimerTask) field(player, field)).run();
        // Runs the task on the test thread, then idles the main looper so the work it posted
        // completes before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object object, String name) throws Exception {
        // Walks from the runtime class up through its superclasses, so private fields of a base
        // class are found; a field missing everywhere raises NoSuchFieldException with its name.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A view of the bottom sheet (or other dialog fragment) the activity shows. */
    protected static View sheetView(FragmentActivity activity, int id) {
        // The first dialog fragment that has a dialog is used; null when there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                return ((DialogFragment) fragment).getDialog().findViewById(id);
            }
        }
        return null;
    }

    protected static String sheetText(FragmentActivity activity, int id) {
        return ((TextView) sheetView(activity, id)).getText().toString();
    }

    protected static void idle(Duration duration) {
        // Moves the main looper's clock on by the duration and runs what falls due; zero runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
