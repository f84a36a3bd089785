/*
 * Checks the permission rules of the discussion screens against the stub server, driving real
 * activities and fragments through the helpers of DiscussionTestBase. Each test signs the learner
 * in, opens a screen and acts through row menus, tag strips or buttons. It then checks both what
 * the screen shows (rows, toasts, started activities) and what the server stored. The server's
 * tables are the shared state: a test changes them directly to set up a case, such as taking the
 * learner out of a group or revoking tokens, and reads them afterwards to prove an action did or
 * did not take effect.
 */
package com.galridex.reader.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.CourseItemDiscussionActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.fragments.DiscussionFragment;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The rules the discussion jobs rest on: who may delete, post and report, and a lapsed session. */
public class DiscussionRulesTest extends DiscussionTestBase {

    @Test
    public void onlyTheAuthorsPostIsDeleted() throws Exception {
        signInLearner();
        openForum();
        // The All feed offers delete for one's own post only.
        assertEquals(Arrays.asList("Delete Post"), openMenu(row(list(page(0)), "My notes on motion, feedback welcome #physics")));

        // Page 1 is the Mine feed, since page() orders the pages All, Mine, Trending.
        home.get().<androidx.viewpager.widget.ViewPager>findViewById(R.id.store_home_viewpager).setCurrentItem(1);
        RecyclerView mine = list(page(1));
        // The Commented filter shows a post the learner did not write: delete is offered, but the
        // tap ends in an error toast, and both the server row and the list stay as they were.
        clickTag(mine, "Commented");
        waitFor(() -> loaded(mine) && texts(mine).equals(Arrays.asList("How should I start with #physics? Any tips?")));
        openMenu(row(mine, "How should I start with #physics? Any tips?"));
        clickMenu("Delete Post");
        waitForToast("Something went wrong. Please try again.");
        assertNotNull(post("post-physics"));
        assertEquals(1, texts(mine).size());

        // Under Started the learner's own post is deleted: the row leaves the list, the server row
        // is gone, the empty-state view shows and the static refresh flag is left set.
        clickTag(mine, "Started");
        waitFor(() -> loaded(mine) && texts(mine).size() == 1);
        openMenu(row(mine, "My notes on motion, feedback welcome #physics"));
        clickMenu("Delete Post");
        waitFor(() -> texts(mine).isEmpty());
        assertNull(post("post-notes"));
        assertEquals(View.VISIBLE, page(1).getView().findViewById(R.id.discussion_no_content).getVisibility());
        assertTrue(DiscussionFragment.mRefreshFeed);
    }

    @Test
    public void adminsAreNotReported() throws Exception {
        signInLearner();
        openForum();
        openMenu(row(list(page(0)), "Welcome to the forum! Say hello and share your goals. #welcome"));
        // A report would run within the click, so its outcome is on the main looper once the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Reporting the author of the welcome post must store no user report and raise no toast.
        // Idling the main looper first lets any result posted to it run before the checks.
        clickMenu("Report User");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reports("user").isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void postingNeedsAGroupAndSamplesMayNotPostOrComment() throws Exception {
        server.org().put("type", "publisher");
        signInLearner();
        openForum();
        RecyclerView all = list(page(0));
        // The strip holds two tags while the learner is in the physics group and one after leaving
        // it, as the second half of this test checks.
        waitFor(() -> tags(all).size() == 2);
        // The header at adapter position 0 holds the ask-a-question box. Its click starts the
        // compose screen, which is then built from the very intent the home screen fired.
        all.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_question_container).performClick();
        Intent start = shadowOf(home.get()).getNextStartedActivity();
        StartDiscussionActivity compose = Robolectric.buildActivity(StartDiscussionActivity.class, start).setup().get();
        Spinner groups = compose.findViewById(R.id.start_discussion_group_spinner);
        // With one group in the spinner the post goes to it without a choice; the stored row's
        // circleId proves which group it went to.
        assertEquals(1, groups.getCount());
        ((EditText) compose.findViewById(R.id.start_discussion_text)).setText("Lab tonight?");
        compose.findViewById(R.id.start_discussion_post).performClick();
        waitFor(compose::isFinishing);
        assertEquals("grp-physics", server.rows("discussionPosts", "text", "Lab tonight?").get(0).getString("circleId"));

        // Without a group of one's own there is nowhere to post.
        server.find("discussionGroups", "_id", "grp-physics").put("members", new JSONArray().put("user2"));
        // The home screen is torn down and built again so the feed loads the changed membership;
        // openForum replaces the old controller.
        home.pause().stop().destroy();
        openForum();
        RecyclerView none = list(page(0));
        waitFor(() -> tags(none).size() == 1);
        none.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_question_container).performClick();
        // With no group of one's own, the header click shows a toast and starts no activity.
        waitForToast("You are not part of any discussion group yet.");
        assertNull(shadowOf(home.get()).getNextStartedActivity());

        // A sample of a course can be read but not posted or commented in.
        ActivityController<CourseItemDiscussionActivity> sample = Robolectric.buildActivity(CourseItemDiscussionActivity.class,
                new Intent(app, CourseItemDiscussionActivity.class).putExtra("COURSE_ID", "crs-basics")
                        .putExtra("ITEM_ID", "itm-video").putExtra("IS_SAMPLE", true)).setup();
        // The course-item screen hosts its feed fragment in discussion_frame; row 0 is the header
        // and row 1 the first post.
        RecyclerView rows = list(sample.get().getSupportFragmentManager().findFragmentById(R.id.discussion_frame));
        waitFor(() -> rows.findViewHolderForAdapterPosition(1) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_question_container).performClick();
        waitForToast("Enroll in this course to post in the discussion.");
        // The answer button opens the comment screen, and the sample flag travels with it in the
        // intent.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_answer).performClick();
        Intent open = shadowOf(sample.get()).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("IS_SAMPLE", false));
        CommentDetailActivity comments = Robolectric.buildActivity(CommentDetailActivity.class, open).setup().get();
        // An empty box is checked before the sample rule, so the empty-text toast comes first.
        // With text, the enroll toast comes instead and the post keeps its one existing comment.
        comments.findViewById(R.id.comment_send_button).performClick();
        waitForToast("Please write a comment first.");
        ((EditText) comments.findViewById(R.id.comment_edit_text)).setText("Can I see the rest?");
        comments.findViewById(R.id.comment_send_button).performClick();
        waitForToast("Enroll in this course to post in the discussion.");
        assertEquals(1, post("post-course").getJSONArray("comments").length());
    }

    @Test
    public void aLapsedSessionGoesBackToLogin() throws Exception {
        signInLearner();
        // The detail screen is opened directly by post id. Waiting for the author's name ensures
        // the post has loaded before the tokens are revoked.
        PostDetailActivity page = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent(app, PostDetailActivity.class).putExtra("post_id", "post-tagged")).setup().get();
        waitFor(() -> text(page, R.id.profile_name).equals("Ravi Kumar"));
        // Once the server revokes the learner's tokens, the report is not stored, the screen
        // finishes and the saved login is cleared.
        server.revokeTokens("user1");
        // The decor view is passed so the menu icon is found anywhere in the window rather than in
        // one row.
        openMenu(page.getWindow().getDecorView());
        clickMenu("Report Abuse");
        waitFor(page::isFinishing);
        assertTrue(reports("post").isEmpty());
        assertTrue(!prefs.isLoggedIn());
    }
}
