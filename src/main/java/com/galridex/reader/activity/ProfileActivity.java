/*
 * Shows ProfileFragment in content_frame and uses the static flag to record whether
 * ProfileZoomFragment or ProfileFragment was attached last. Back, from the system or the up arrow,
 * asks a shown ProfileZoomFragment to zoom out instead of leaving. Otherwise it closes the
 * activity as usual.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.ProfileFragment;
import com.galridex.reader.fragments.ProfileZoomFragment;

/**
 * Hosts the profile page and, when the picture is tapped, the edit-profile page in content_frame.
 * Back on the edit-profile page zooms back out to the profile page.
 */
public class ProfileActivity extends AppCompatActivity {

    /** True while the edit-profile (zoomed picture) page is shown. */
    public static boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(ApplicationLevel.getInstance().getSpString(R.string.myprofile, "myprofile"));
        // Registered before the first transaction so the initial ProfileFragment attach is seen.
        // Attaches of any other fragment type leave flag unchanged.
        getSupportFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
            if (fragment instanceof ProfileFragment || fragment instanceof ProfileZoomFragment) {
                flag = fragment instanceof ProfileZoomFragment;
            }
        });
        // After recreation the fragment manager restores the shown fragment itself, so adding one
        // here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ProfileFragment()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The flag is static and outlives this activity, so the fragment actually in content_frame
        // is checked as well.
        if (flag && fragment instanceof ProfileZoomFragment) {
            ((ProfileZoomFragment) fragment).zoomOut();
        } else {
            super.onBackPressed();
        }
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
