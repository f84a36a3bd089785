/*
 * Shows one account page chosen by the "PAGE" extra. "affiliate" builds two tabs through showTabs,
 * each backed by a new AffiliateLinksFragment, and adds a search action that opens SearchActivity.
 * "refer" and "contact" put their fragment straight into content_frame. Any other value, including
 * a missing extra, shows the about page. The extra is kept in mPage because onCreateOptionsMenu
 * decides later from it whether the search action appears.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.AboutOrganizationFragment;
import com.galridex.reader.fragments.AffiliateLinksFragment;
import com.galridex.reader.fragments.ContactUsFragment;
import com.galridex.reader.fragments.OffersFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.function.IntFunction;

/**
 * One account page from Home's menu, named by the extra PAGE: "refer" (refer and earn),
 * "affiliate" (affiliate links and codes, with a search), "about" or "contact".
 */
public class AccountPageActivity extends AppCompatActivity {

    /**
     * Read in onCreate and checked again when the options menu is built.
     */
    private String mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_page);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mPage = getIntent().getStringExtra("PAGE");
        // The affiliate tabs are built even on recreation, because showTabs rebuilds the tab views
        // and selecting the first tab reloads its page.
        if ("affiliate".equals(mPage)) {
            ApplicationLevel app = ApplicationLevel.getInstance();
            showTabs(this, position -> {
                Bundle args = new Bundle();
                // The tab position picks the mode. Position 0 (the links label) gives IS_LINK true
                // and position 1 (codes) gives false.
                args.putBoolean("IS_LINK", position == 0);
                Fragment fragment = new AffiliateLinksFragment();
                fragment.setArguments(args);
                return fragment;
            }, app.getSpString(R.string.affiliatelinks, "affiliatelinks"), app.getSpString(R.string.affiliatecodes, "affiliatecodes"));
        } else if (savedInstanceState == null) {
            if ("refer".equals(mPage)) {
                show(new OffersFragment());
            } else if ("contact".equals(mPage)) {
                setTitle(ApplicationLevel.getInstance().getSpString(R.string.profile_contact_us, "profile_contact_us"));
                show(new ContactUsFragment());
            } else {
                // Anything that isn't "refer", "contact" or "affiliate" lands here, so a missing
                // extra shows the about page.
                show(new AboutOrganizationFragment());
            }
        }
    }

    /**
     * replace, not add, so content_frame holds one page at a time.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    /**
     * The tab bar of activity_account_page with these labels; the selected tab's page goes in
     * content_frame.
     */
    static void showTabs(AppCompatActivity activity, IntFunction<Fragment> page, String... labels) {
        // The activity's layout must contain R.id.tabs and R.id.content_frame, because both are
        // looked up by id.
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.setVisibility(TabLayout.VISIBLE);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each selection builds a fresh fragment from the tab's position. Reselecting a
                // tab does nothing, so the current page stays.
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, page.apply(tab.getPosition())).commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The listener is registered before the tabs are added. Adding the first tab selects it,
        // so its page loads without a separate call.
        for (String label : labels) {
            tabs.addTab(tabs.newTab().setText(label));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the affiliate page gets the search action, so the handler below is reached only
        // there.
        if ("affiliate".equals(mPage)) {
            getMenuInflater().inflate(R.menu.account_page_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow acts as Back.
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_affiliate_search) {
            Intent intent = new Intent(this, SearchActivity.class);
            // Search is opened with the "Affiliate Links" value as FROM_TAB.
            intent.putExtra("FROM_TAB", "Affiliate Links");
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
