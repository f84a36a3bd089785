/*
 * Holds the shared steps for driving the discussion screens under Robolectric: opening the home
 * screen on its forum tab, finding the feed pages, reading their rows, tags and menus, and looking
 * up stub server rows. openForum sets the home field and page reads it, so page and every helper
 * built on it need openForum to have run first. Rows are read by binding fresh view holders
 * instead of scrolling, while clicks go to the holders the list really shows, scrolled into place.
 * Menus are reached through the latest popup window Robolectric records, so openMenu must run
 * before clickMenu.
 */
package com.galridex.reader.discussion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.AppTestBase;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Opening the forum, reading its rows and using their menus. */
public abstract class DiscussionTestBase extends AppTestBase {

    /**
     * The home screen of the current test; each call to openForum replaces it.
     */
    protected ActivityController<HomeScreenActivity> home;

    @Before
    public void resetFeedState() {
        // Toasts are cleared before each test so waitForToast and getLatestToast see only toasts
        // raised by that test.
        ShadowToast.reset();
    }

    /** Home on its Public Forum tab, once the All feed has loaded. */
    protected HomeScreenActivity openForum() {
        home = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(app, HomeScreenActivity.class).putExtra("GO_TO_TAB", "Public Forum")).setup();
        // Waits until the All page has a view, the progress view is hidden and the list has an
        // adapter, so callers can read rows at once.
        waitFor(() -> page(0) != null && loaded(list(page(0))));
        return home.get();
    }

    /** The forum's pages in tab order. */
    protected DiscussionFragment page(int index) {
        // The forum tab is found by its fragment tag. Its pages live in its child fragment
        // manager, and only pages with a created view are kept.
        Fragment forum = home.get().getSupportFragmentManager().findFragmentByTag("Public Forum");
        List<DiscussionFragment> pages = new ArrayList<>();
        for (Fragment fragment : forum.getChildFragmentManager().getFragments()) {
            if (fragment instanceof DiscussionFragment && fragment.getView() != null) {
                pages.add((DiscussionFragment) fragment);
            }
        }
        // Sorting by feed type makes the index follow tab order whatever order the manager lists
        // the pages in. An index past the last page gives null, which openForum's wait relies on.
        pages.sort((a, b) -> order(a) - order(b));
        return index < pages.size() ? pages.get(index) : null;
    }

    private static int order(Fragment page) {
        // A feed type outside the three gives -1 and so sorts first.
        return java.util.Arrays.asList("All", "Mine", "Trending").indexOf(page.getArguments().getString("FEED_TYPE"));
    }

    protected static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.discussion_recycler_view);
    }

    protected static boolean loaded(RecyclerView list) {
        // The progress view is found from the list's grandparent. Loading counts as done once that
        // view is hidden and an adapter is set.
        View root = (View) list.getParent().getParent();
        return root.findViewById(R.id.discussion_progress).getVisibility() != View.VISIBLE && list.getAdapter() != null;
    }

    /** The post texts of the feed's rows after its header (binding a copy of each, as the list would). */
    protected static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Position 0 is the header with the tag strip, so posts start at 1; a feed with only a
        // header gives an empty list.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) bound(list, i).findViewById(R.id.txt_question)).getText().toString());
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    protected static View bound(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A new holder is created and bound at the position. Rows off screen can then be read
        // without scrolling, and the list's own holders are left alone.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The row on screen that shows this text, scrolled to. */
    protected View row(RecyclerView list, String text) {
        // The text's index in texts is shifted by one for the header to give the adapter position.
        // The row is scrolled to and waited for because holders exist only for rows on screen.
        int position = texts(list).indexOf(text) + 1;
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the row's overflow menu and returns the titles it shows. */
    protected List<String> openMenu(View row) {
        // Clicking the row's drop-down icon shows a popup whose list holds MenuItem entries; their
        // titles are read in order.
        row.findViewById(R.id.drop_down_icon).performClick();
        List<String> titles = new ArrayList<>();
        ListView menu = menuList();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    protected void clickMenu(String title) {
        ListView menu = menuList();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle()))) {
                // performItemClick with a freshly made item view runs the menu's click handler as
                // a tap would. A title that is not in the menu raises an AssertionError.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static ListView menuList() {
        // Takes the latest popup the application shadow recorded, so this finds the menu opened
        // last.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return findList(popup.getContentView());
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Searches the view groups depth first and returns the first ListView found, or null when
        // there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected void waitForToast(String text) {
        // Only the newest toast is compared, so a matching toast that a later one replaced does
        // not count.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected JSONObject post(String id) {
        return server.find("discussionPosts", "_id", id);
    }

    protected List<JSONObject> reports(String type) {
        return server.rows("discussionReports", "type", type);
    }

    /** More forum posts by another member, older than the seed's. */
    protected void addForumPosts(int count) {
        for (int i = 0; i < count; i++) {
            // Each post is one second older than the one before: post 2 gets 1600000000000 minus
            // 2000. All of them belong to user2 and have empty circle and course ids.
            server.table("discussionPosts").put(StubServer.json("_id", "extra" + i, "ownerId", "user2",
                    "text", "Extra post " + i, "createdDate", 1600000000000L - i * 1000L, "circleId", "", "courseId", "",
                    "courseItemId", "", "comments", new JSONArray(), "hashtags", new JSONArray()));
        }
    }

    /** The texts of the feed's tag strip. */
    protected List<String> tags(RecyclerView list) {
        // The strip lives inside the header row, so the header's holder must exist before the
        // strip is searched.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        RecyclerView strip = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.discussion_groups_recycler_view);
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) {
            // The tag views are TextViews, and their text is trimmed before it is compared.
            names.add(((TextView) bound(strip, i)).getText().toString().trim());
        }
        return names;
    }

    protected void clickTag(RecyclerView list, String name) {
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        RecyclerView strip = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.discussion_groups_recycler_view);
        // The tag's position comes from tags; the strip's own holder at that position is then
        // waited for and clicked.
        int index = tags(list).indexOf(name);
        waitFor(() -> strip.findViewHolderForAdapterPosition(index) != null);
        strip.findViewHolderForAdapterPosition(index).itemView.performClick();
    }
}
