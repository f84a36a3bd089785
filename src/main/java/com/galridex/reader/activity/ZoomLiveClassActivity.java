package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.galridex.learn.reader.R;

/**
 * A Zoom live class: the same before and after states as LiveClassActivity; while live, a join
 * button that opens the join link, or, for IS_ZOOM_NATIVE, the in-app meeting (ZoomNativeActivity).
 */
public class ZoomLiveClassActivity extends LiveClassActivity {

    @Override
    protected void showLive() {
        mMessageView.setText(mApp.getSpString(R.string.live_class_is_live, "live_class_is_live"));
        Button join = findViewById(R.id.join_button);
        join.setVisibility(View.VISIBLE);
        join.setOnClickListener(v -> joinMeeting());
    }

    private void joinMeeting() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("IS_ZOOM_NATIVE", false)) {
            ZoomNativeActivity.allowWaterMark = true;
            ZoomNativeActivity.isSample = false;
            ZoomNativeActivity.mItemId = mItemId;
            ZoomNativeActivity.mCourseId = mCourseId;
            Intent meeting = new Intent(this, ZoomNativeActivity.class);
            meeting.putExtra("ZOOM_MEETING_ID", intent.getStringExtra("ZOOM_MEETING_ID"));
            meeting.putExtra("ZOOM_PASSWORD", intent.getStringExtra("ZOOM_PASSWORD"));
            startActivity(meeting);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
        }
    }
}
