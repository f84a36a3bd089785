/*
 * Shared setup and helpers for the player tests. Before each test the learner is signed in and a
 * local receiver is registered for "OPEN_COURSE_ITEM". Each intent it receives is appended to
 * courseBroadcasts in arrival order. Progress helpers read the fake server's report rows for
 * user1. The reflective field helper reaches private player and viewer state, such as timer tasks
 * and the PDF document source, that the tests inspect or drive.
 */
package com.galridex.reader.players;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.learn.reader.R;
import com.galridex.reader.AppTestBase;
import com.github.barteksc.pdfviewer.PDFView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Signs the learner in and records the "OPEN_COURSE_ITEM" broadcasts the players send to the course.
 */
public abstract class PlayerTestBase extends AppTestBase {

    /**
     * Course id that itemIntent puts in COURSE_ID; tests pass it when reading progress.
     */
    protected static final String COURSE = "crs-basics";
    /**
     * Appended to by the receiver; tests read index 0 as the first broadcast a player sent. JUnit
     * makes a new test instance per test, so the list starts empty each time.
     */
    protected final List<Intent> courseBroadcasts = new ArrayList<>();

    @Before
    public void signInAndListen() throws Exception {
        signInLearner();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                courseBroadcasts.add(intent);
            }
        }, new IntentFilter("OPEN_COURSE_ITEM"));
    }

    /** The extras a course screen gives an item player. */
    protected Intent itemIntent(Class<?> player, String itemId, String type) {
        // INDEX "middle" and IS_COMPLETED false are fixed here; tests override single extras with
        // putExtra after calling this.
        return new Intent(app, player).putExtra("TITLE", "Item " + itemId).putExtra("ITEM_TITLE", "Item " + itemId)
                .putExtra("ITEM_ID", itemId).putExtra("ITEM_TYPE", type).putExtra("COURSE_ID", COURSE)
                .putExtra("COURSE_TYPE", "normal").putExtra("INDEX", "middle").putExtra("IS_SAMPLE", false)
                .putExtra("IS_COMPLETED", false).putExtra("IS_DOWNLOADED", false).putExtra("ALLOW_DISCUSSION", true);
    }

    protected JSONObject progress(String courseId, String itemId) {
        // Looks only at user1's reports and returns the item entry of the first row for the course
        // that has courseItems. It returns null when no row matches or the item has no entry.
        for (JSONObject row : server.rows("reports", "userId", "user1")) {
            if (row.optString("courseId").equals(courseId) && row.optJSONObject("courseItems") != null) {
                return row.optJSONObject("courseItems").optJSONObject(itemId);
            }
        }
        return null;
    }

    protected boolean completed(String courseId, String itemId) {
        // No report entry counts as not completed.
        return progress(courseId, itemId) != null && progress(courseId, itemId).optBoolean("completed");
    }

    protected int timeSpent(String courseId, String itemId) {
        // Missing entry gives 0, and optInt also gives 0 when totalTime is absent.
        return progress(courseId, itemId) == null ? 0 : progress(courseId, itemId).optInt("totalTime");
    }

    protected static <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and first
        // loads exist on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static Map<String, String> params(String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        // Reads arguments in key, value pairs: params("id", "bm-other") gives {id=bm-other}. No
        // arguments give an empty map, and an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    protected static void idle() {
        // Runs every task queued on the main looper, such as posted UI updates and local
        // broadcasts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static Menu toolbarMenu(android.app.Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    protected void offline() {
        // A null active network makes the connectivity service report no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** A browser that offers Custom Tabs. */
    protected void installCustomTabsBrowser() {
        // Registers a service and its Custom Tabs connection filter, so the package manager finds
        // a Custom Tabs provider.
        ComponentName browser = new ComponentName("com.android.chrome", "CustomTabsService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForService(browser, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    /** Runs one tick of a player's minute timer, as the Timer thread would. */
    protected static void timerTick(Object player, String field) {
        ((TimerTask) field(player, field)).run();
    }

    /** What the viewer was given: {source, password, zero-based default page}. */
    protected static Object[] handedToViewer(PDFView view) {
        // Before layout the view parks the document in its waiting configurator. After that the
        // decoding task holds the source, and the default page sits on the view. Null from both
        // means no document was handed over.
        Object waiting = field(view, "waitingDocumentConfigurator");
        if (waiting != null) {
            return new Object[]{field(waiting, "documentSource"), field(waiting, "password"), field(waiting, "defaultPage")};
        }
        Object task = field(view, "decodingAsyncTask");
        return task == null ? null : new Object[]{field(task, "docSource"), field(task, "password"), field(view, "defaultPage")};
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object object, String name) {
        // Walks up from the runtime class, so the first class in the chain that declares the name
        // wins.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // The cast is unchecked; a wrong T only fails with ClassCastException where the
                // caller uses the value.
                return (T) field.get(object);
            } catch (ReflectiveOperationException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new AssertionError("no field " + name);
    }

    protected JSONObject itemContent(String itemId) {
        // Returns the fixture's live object, so a caller's puts change what the server serves
        // afterwards.
        return server.db.optJSONObject("itemContent").optJSONObject(itemId);
    }
}
