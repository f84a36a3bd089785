/*
 * Robolectric tests covering each discussion screen. They check both the rendered rows and the
 * server tables (discussionPosts, per-kind reports, post comments) after each action. The four
 * constants are texts of posts the server holds at the start, and the tests use them to check feed
 * order and to find rows. List, page, row, menu, tag and wait helpers come from
 * DiscussionTestBase, and `home` is the home screen the forum is opened in.
 */
package com.galridex.reader.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BlogListActivity;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.CourseItemDiscussionActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.fragments.DiscussionFragment;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** One test per job of the discussion screens, on the stand-in server. */
public class DiscussionJobsTest extends DiscussionTestBase {

    private static final String WELCOME = "Welcome to the forum! Say hello and share your goals. #welcome";
    private static final String NOTES = "My notes on motion, feedback welcome #physics";
    private static final String TAGGED = "Asha, could you share your exam plan?";
    private static final String PHYSICS = "How should I start with #physics? Any tips?";

    @Test
    public void publicForumFeedsLoadAndPage() throws Exception {
        signInLearner();
        // Adds 20 posts to the forum before it opens, so the All feed needs more than one page.
        addForumPosts(20);
        openForum();
        assertEquals(3, home.get().<com.google.android.material.tabs.TabLayout>findViewById(R.id.tabs).getTabCount());
        RecyclerView all = list(page(0));
        // With the 20 extra posts, the first page holds 13 rows, led by the posts in the order
        // asserted below.
        assertEquals(13, all.getAdapter().getItemCount());
        assertEquals(Arrays.asList(WELCOME, TAGGED, NOTES, PHYSICS), texts(all).subList(0, 4));

        // Reaching the last row loads the next page, then the end of the feed shows.
        all.scrollToPosition(12);
        // Scrolling to the last row fetches the next page, which brings the count to 25.
        waitFor(() -> all.getAdapter().getItemCount() == 25);
        all.scrollToPosition(24);
        waitFor(() -> page(0).getView().findViewById(R.id.discussion_feed_end).getVisibility() == View.VISIBLE);
        assertEquals(25, all.getAdapter().getItemCount());
        assertEquals("Extra post 19", texts(all).get(23));

        // The other two tabs load only once their pages exist, so both are awaited before their
        // contents are compared.
        waitFor(() -> page(1) != null && loaded(list(page(1))) && page(2) != null && loaded(list(page(2))));
        assertEquals(Arrays.asList(NOTES), texts(list(page(1))));
        assertEquals(Arrays.asList(PHYSICS, WELCOME), texts(list(page(2))));
    }

    @Test
    public void signedOutUserReadsOnlyThePublicFeed() throws Exception {
        loadOrganization();
        openForum();
        // A signed-out user gets no tab strip and no second page. The public feed shows three
        // posts, without PHYSICS.
        assertEquals(View.GONE, home.get().findViewById(R.id.tabs).getVisibility());
        assertNull(page(1));
        RecyclerView all = list(page(0));
        assertEquals(Arrays.asList(WELCOME, TAGGED, NOTES), texts(all));

        // The report option is still offered when signed out, but choosing it asks for a login and
        // stores no report.
        assertTrue(openMenu(row(all, TAGGED)).contains("Report Abuse"));
        clickMenu("Report Abuse");
        waitForToast("Please log in to continue.");
        assertTrue(reports("post").isEmpty());
    }

    @Test
    public void courseAndItemDiscussions() throws Exception {
        signInLearner();
        ActivityController<CourseItemDiscussionActivity> item = Robolectric.buildActivity(CourseItemDiscussionActivity.class,
                new Intent(app, CourseItemDiscussionActivity.class).putExtra("COURSE_ID", "crs-basics")
                        .putExtra("ITEM_ID", "itm-video").putExtra("ITEM_TITLE", "Welcome video")).setup();
        DiscussionFragment fragment = (DiscussionFragment) item.get().getSupportFragmentManager().findFragmentById(R.id.discussion_frame);
        waitFor(() -> loaded(list(fragment)));
        RecyclerView rows = list(fragment);
        assertEquals(Arrays.asList("Is there a transcript of the first video?"), texts(rows));
        // Adapter position 0 holds the compose row (its post_question_container is clicked further
        // down), so the first post is bound at position 1.
        assertEquals("Welcome video", ((TextView) bound(rows, 1).findViewById(R.id.course_item_tag)).getText().toString());

        // The course's own feed: all its posts; its Started tag narrows it to the user's.
        ActivityController<CourseItemDiscussionActivity> course = Robolectric.buildActivity(CourseItemDiscussionActivity.class,
                new Intent(app, CourseItemDiscussionActivity.class).putExtra("COURSE_ID", "crs-basics").putExtra("ITEM_ID", "")).setup();
        DiscussionFragment courseFeed = (DiscussionFragment) course.get().getSupportFragmentManager().findFragmentById(R.id.discussion_frame);
        waitFor(() -> loaded(list(courseFeed)));
        assertEquals(Arrays.asList("Which chapter covers the exam?", "Is there a transcript of the first video?"), texts(list(courseFeed)));
        clickTag(list(courseFeed), "Started");
        waitFor(() -> loaded(list(courseFeed)) && texts(list(courseFeed)).size() == 1);
        assertEquals("Which chapter covers the exam?", texts(list(courseFeed)).get(0));

        // Posting from the item's feed goes to that item.
        list(fragment).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_question_container).performClick();
        // The compose intent must carry the item id, so that the post is filed under that item.
        Intent start = shadowOf(item.get()).getNextStartedActivity();
        assertEquals("itm-video", start.getStringExtra("ITEM_ID"));
        StartDiscussionActivity compose = Robolectric.buildActivity(StartDiscussionActivity.class, start).setup().get();
        ((EditText) compose.findViewById(R.id.start_discussion_text)).setText("Where are the slides?");
        compose.findViewById(R.id.start_discussion_post).performClick();
        waitFor(compose::isFinishing);
        // Pause and resume make the item feed reload. The new post must then come first.
        item.pause().resume();
        waitFor(() -> loaded(list(fragment)) && texts(list(fragment)).size() == 2);
        assertEquals("Where are the slides?", texts(list(fragment)).get(0));
    }

    @Test
    public void startDiscussionPublishesThePost() throws Exception {
        signInLearner();
        openForum();
        list(page(0)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.post_question_container).performClick();
        Intent start = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(StartDiscussionActivity.class.getName(), start.getComponent().getClassName());
        StartDiscussionActivity compose = Robolectric.buildActivity(StartDiscussionActivity.class, start).setup().get();

        // An empty post is refused with a toast, and the compose screen stays open.
        compose.findViewById(R.id.start_discussion_post).performClick();
        waitForToast("Please write something to post.");
        assertFalse(compose.isFinishing());

        String twoLines = "Who is joining the #exam group?\nWeekends only";
        ((EditText) compose.findViewById(R.id.start_discussion_text)).setText(twoLines);
        compose.findViewById(R.id.start_discussion_post).performClick();
        waitFor(compose::isFinishing);
        // The publish adds one row to discussionPosts, at index 7, which is read back below.
        assertEquals(8, server.table("discussionPosts").length());

        home.pause().resume();
        waitFor(() -> texts(list(page(0))).contains(twoLines));
        assertEquals(twoLines, texts(list(page(0))).get(1));
        PostDetailActivity page = Robolectric.buildActivity(PostDetailActivity.class, new Intent(app, PostDetailActivity.class)
                .putExtra("post_id", server.table("discussionPosts").getJSONObject(7).getString("_id"))).setup().get();
        // The detail page must show both lines of the new post unchanged.
        waitFor(() -> text(page, R.id.txt_question).equals(twoLines));
    }

    @Test
    public void postPageReportsDeletesAndLinksHashtags() throws Exception {
        signInLearner();
        ActivityController<PostDetailActivity> other = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent(app, PostDetailActivity.class).putExtra("post_id", "post-physics").putExtra("item_type", "").putExtra("comment_id", "")).setup();
        PostDetailActivity page = other.get();
        waitFor(() -> text(page, R.id.profile_name).equals("Ravi Kumar"));
        assertEquals("2 Comments", text(page, R.id.txt_comments_count));
        // Another user's post offers two report actions. The user's own post (further down) offers
        // only deletion.
        assertEquals(Arrays.asList("Report Abuse", "Report User"), openMenu(page.getWindow().getDecorView()));
        clickMenu("Report Abuse");
        waitForToast("Post reported");
        assertEquals("post-physics", reports("post").get(0).getString("targetId"));

        // The #tag is a link that opens the hashtag feed.
        TextView question = page.findViewById(R.id.txt_question);
        URLSpan[] links = ((Spanned) question.getText()).getSpans(0, question.length(), URLSpan.class);
        // Hashtags become links with this URI scheme. Clicking one starts an implicit intent,
        // which the package manager resolves to the hashtag feed.
        assertEquals("sphashtag://com.galridex.reader.activity/physics/", links[0].getURL());
        links[0].onClick(question);
        Intent hashtag = shadowOf(page).getNextStartedActivity();
        assertEquals(TrendingFeedsActivity.class.getName(),
                app.getPackageManager().resolveActivity(hashtag, 0).activityInfo.name);

        PostDetailActivity own = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent(app, PostDetailActivity.class).putExtra("post_id", "post-notes")).setup().get();
        waitFor(() -> text(own, R.id.profile_name).equals("Asha Learner"));
        assertEquals(Arrays.asList("Delete Post"), openMenu(own.getWindow().getDecorView()));
        clickMenu("Delete Post");
        waitFor(own::isFinishing);
        // A successful delete closes the page and removes the post from the server.
        assertNull(post("post-notes"));
    }

    @Test
    public void commentsListAddReportDeleteAndTheFeedFollows() throws Exception {
        signInLearner();
        openForum();
        RecyclerView all = list(page(0));
        View physics = row(all, PHYSICS);
        assertEquals("2 Comments", ((TextView) physics.findViewById(R.id.txt_comments_count)).getText().toString());
        physics.findViewById(R.id.txt_comments_count).performClick();
        Intent commentsPage = shadowOf(home.get()).getNextStartedActivity();
        // The author's picture comes from the backend.
        assertTrue(answered(((DiscussionEntity) commentsPage.getSerializableExtra("comments_data")).getProfileImageUrl()).contains("PNG"));
        ActivityController<CommentDetailActivity> controller = Robolectric.buildActivity(CommentDetailActivity.class, commentsPage).setup();
        CommentDetailActivity comments = controller.get();
        RecyclerView rows = comments.findViewById(R.id.comments_recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());

        ((EditText) comments.findViewById(R.id.comment_edit_text)).setText("Thanks, that helps!\nSee you there");
        comments.findViewById(R.id.comment_send_button).performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        // The newline is sent to the server as "<br>", and the comment list shows it as a line
        // break again.
        assertEquals("Thanks, that helps!<br>See you there", post("post-physics").getJSONArray("comments").getJSONObject(2).getString("text"));
        assertEquals("Thanks, that helps!\nSee you there", ((TextView) bound(rows, 2).findViewById(R.id.txt_comment)).getText().toString());
        home.pause().resume();
        // After resume the forum row must show the new comment count.
        waitFor(() -> commentCount(all).equals("3 Comments"));

        // Another's comment can be reported, one's own deleted.
        waitFor(() -> rows.findViewHolderForAdapterPosition(1) != null);
        // Position 1 is another user's comment (cmt-admin), so it offers report actions.
        assertEquals(Arrays.asList("Report Comment", "Report User"), openMenu(rows.findViewHolderForAdapterPosition(1).itemView));
        clickMenu("Report Comment");
        waitForToast("Comment reported");
        assertEquals("cmt-admin", reports("comment").get(0).getString("targetId"));

        rows.scrollToPosition(0);
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        // Position 0 is the user's own comment, which offers only deletion. Deleting it leaves
        // cmt-admin first on the server.
        assertEquals(Arrays.asList("Delete Comment"), openMenu(rows.findViewHolderForAdapterPosition(0).itemView));
        clickMenu("Delete Comment");
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        JSONArray left = post("post-physics").getJSONArray("comments");
        assertEquals(2, left.length());
        assertEquals("cmt-admin", left.getJSONObject(0).getString("_id"));
        // Deleting a comment sets the static flag for the feed to refresh. The feed then shows 2
        // comments after resume.
        assertTrue(DiscussionFragment.mRefreshMyFeed);
        home.pause().resume();
        waitFor(() -> commentCount(all).equals("2 Comments"));
    }

    /**
     * Reads the comment-count label of the PHYSICS row in the given feed.
     */
    private String commentCount(RecyclerView all) {
        return ((TextView) row(all, PHYSICS).findViewById(R.id.txt_comments_count)).getText().toString();
    }

    @Test
    public void groupTagsFilterTheForum() throws Exception {
        // With the organization's type set to publisher, the feed shows group tags. Choosing one
        // narrows the feed, and "All" restores the four posts.
        server.org().put("type", "publisher");
        signInLearner();
        openForum();
        RecyclerView all = list(page(0));
        waitFor(() -> tags(all).size() == 2);
        assertEquals(Arrays.asList("All", "Physics Club"), tags(all));
        assertEquals(Arrays.asList(WELCOME, TAGGED, NOTES, PHYSICS), texts(all));

        clickTag(all, "Physics Club");
        waitFor(() -> loaded(all) && texts(all).size() == 1);
        assertEquals(PHYSICS, texts(all).get(0));
        clickTag(all, "All");
        waitFor(() -> loaded(all) && texts(all).size() == 4);
    }

    @Test
    public void hashtagFeedListsTheTaggedPosts() throws Exception {
        signInLearner();
        TrendingFeedsActivity feed = Robolectric.buildActivity(TrendingFeedsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("sphashtag://com.galridex.reader.activity/physics/"))).setup().get();
        RecyclerView rows = feed.findViewById(R.id.trending_recycler_view);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("#physics", feed.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList(NOTES, PHYSICS), Arrays.asList(
                ((TextView) bound(rows, 0).findViewById(R.id.txt_question)).getText().toString(),
                ((TextView) bound(rows, 1).findViewById(R.id.txt_question)).getText().toString()));
    }

    @Test
    public void reportUserFromTheFeed() throws Exception {
        signInLearner();
        openForum();
        assertEquals(Arrays.asList("Report Abuse", "Report User"), openMenu(row(list(page(0)), TAGGED)));
        clickMenu("Report User");
        waitForToast("User reported");
        // Reporting from the TAGGED row files a report against that post's author, user2.
        assertEquals("user2", reports("user").get(0).getString("targetId"));
    }

    @Test
    public void blogListShowsPublishedPostsAndOpensOne() throws Exception {
        loadOrganization();
        BlogListActivity blogs = Robolectric.buildActivity(BlogListActivity.class).setup().get();
        RecyclerView rows = blogs.findViewById(R.id.blog_recycler_view);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        View first = bound(rows, 0);
        assertEquals("New courses this spring", ((TextView) first.findViewById(R.id.news_title)).getText().toString());
        // A blog post without an image hides its thumbnail, and one with an image shows it.
        // Clicking a row opens the post's web address.
        assertEquals(View.GONE, first.findViewById(R.id.thumbnail).getVisibility());
        assertEquals(View.VISIBLE, bound(rows, 1).findViewById(R.id.thumbnail).getVisibility());
        first.performClick();
        assertEquals("https://academy.reader.example/blog/blog-launch", shadowOf(blogs).getNextStartedActivity().getDataString());
    }
}
