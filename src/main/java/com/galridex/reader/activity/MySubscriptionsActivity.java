package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.MySubscriptionsFragment;
import com.google.android.material.tabs.TabLayout;

/**
 * The user's subscriptions: active, inactive and all.
 */
public class MySubscriptionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_page);
        ApplicationLevel app = ApplicationLevel.getInstance();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(app.getSpString(R.string.subscriptions, "subscriptions"));
        final String[] types = {getString(R.string.active), getString(R.string.inactive), getString(R.string.all)};
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setVisibility(TabLayout.VISIBLE);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Bundle args = new Bundle();
                args.putString("ITEM_TYPE", types[tab.getPosition()]);
                MySubscriptionsFragment fragment = new MySubscriptionsFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        tabs.addTab(tabs.newTab().setText(app.getSpString(R.string.active, "active")));
        tabs.addTab(tabs.newTab().setText(app.getSpString(R.string.inactive, "inactive")));
        tabs.addTab(tabs.newTab().setText(app.getSpString(R.string.all, "all")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
