/*
 * Robolectric tests for finishing a course item and moving on in the course "crs-flow". The helper
 * builds EmptyActivity with the item id and the completed flag. Completing an item sends the
 * learner back to the already open contents screen, which then opens the next item. An already
 * completed item moves on without unlocking anything, an item whose predecessor is unfinished is
 * refused, and going offline shows a no-connection toast.
 */
package com.galridex.reader.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.EmptyActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.fragments.MyCoursesFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CompleteAndContinueTest extends CoursesTestBase {

    /**
     * Builds and fully sets up EmptyActivity for "crs-flow"; completed tells it whether the item
     * was already done before this visit.
     */
    private EmptyActivity complete(String itemId, boolean completed) {
        return Robolectric.buildActivity(EmptyActivity.class, new Intent(app, EmptyActivity.class).putExtra("COURSE_ID", "crs-flow")
                .putExtra("CURRENT_ITEM_ID", itemId).putExtra("IS_COMPLETED", completed)).setup().get();
    }

    @Test
    public void completingAnItemUnlocksAndOpensTheNext() throws Exception {
        home();
        ActivityController<CourseTocActivity2> toc = course(courseIntent("crs-flow", "Step by Step"));
        EmptyActivity empty = complete("flw-2", false);
        // Marking an unfinished item done must flag the next item for unlocking and reuse the
        // existing contents screen through CLEAR_TOP.
        Intent back = started(empty);
        assertTrue(progress("crs-flow", "flw-2").optBoolean("completed"));
        assertEquals(CourseTocActivity2.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("ENABLE_NEXT_ITEM", false));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(empty.isFinishing());

        // Waits past the contents list's one-second guard before the new intent arrives, so the
        // automatic open is not swallowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Delivering the intent to the existing screen makes it open "flw-3", the last item, so
        // INDEX is "last".
        toc.newIntent(back);
        Intent next = started(toc.get());
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("flw-3", next.getStringExtra("ITEM_ID"));
        assertEquals("last", next.getStringExtra("INDEX"));
        assertTrue(MyCoursesFragment.sRefreshCourseProgress);
        // Progress 66 matches two of three items done, 200 / 3 with the fraction dropped.
        waitFor(() -> GalridexDbUtility.getMyCoursesJsonFromDb("user1", app).contains("\"progress\":66"));
    }

    @Test
    public void aCompletedItemJustMovesOnAndARefusalIsShown() throws Exception {
        // An item already completed sends the learner back without asking for the next item to be
        // unlocked.
        Intent back = started(complete("flw-1", true));
        assertFalse(back.getBooleanExtra("ENABLE_NEXT_ITEM", true));

        // "flw-3" is refused because "Step two" is unfinished; nothing is started and the activity
        // stays open.
        EmptyActivity refused = complete("flw-3", false);
        waitForToast("Complete \"Step two\" first.");
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertFalse(refused.isFinishing());

        offline();
        complete("flw-2", false);
        waitForToast(string(R.string.no_internet_connection2));
    }

    @Test
    public void previousFromASectionsFirstItemOpensTheItemBeforeTheSectionLabel() throws Exception {
        // "itm-liveclass" is the first item of the "Live and tests" section, so "prev" skips the
        // section label and lands on "itm-audio".
        ActivityController<CourseTocActivity2> toc = course(courseIntent("crs-basics", "Learning Basics"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("OPEN_COURSE_ITEM")
                .putExtra("CURRENT_ITEM_ID", "itm-liveclass").putExtra("ACTION", "prev"));
        assertEquals("itm-audio", started(toc.get()).getStringExtra("ITEM_ID"));
    }
}
