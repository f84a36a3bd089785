package us.zoom.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.galridex.learn.reader.R;

/**
 * Stand-in for the Zoom SDK's meeting screen (the SDK and its meeting service can't be had here).
 * It shows the meeting's id in the layout the SDK would give, with the SDK's tipLayer view inside a
 * FrameLayout, so that a subclass can add its own views beside it.
 */
public class MeetingActivity extends Activity {

    public static final String EXTRA_MEETING_ID = "ZOOM_MEETING_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoom_meeting_activity);
        String meetingId = getIntent().getStringExtra(EXTRA_MEETING_ID);
        ((TextView) findViewById(R.id.tipLayer)).setText(meetingId == null ? "" : meetingId);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
