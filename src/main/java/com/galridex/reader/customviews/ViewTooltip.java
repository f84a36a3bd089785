/*
 * Builds a text bubble through chained setters and, on show(), adds it as a child of the
 * activity's android.R.id.content frame, placed from the anchor's window coordinates. The setters
 * only store options and nothing is read until show(), so every option must be set before that
 * call. Removal is one lambda shared by the tap listener and an optional delayed post on the main
 * looper, so whichever fires first takes the bubble out.
 */
package com.galridex.reader.customviews;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A short message in a rounded bubble beside a view, laid over the activity's content; it hides
 * after a while or on a tap.
 */
public class ViewTooltip {

    public enum Position { TOP, BOTTOM, LEFT, RIGHT }

    private final Activity mActivity;
    private final View mAnchor;
    private boolean mAutoHide = true;
    /**
     * Delay in milliseconds before the bubble is removed; only used when mAutoHide is true.
     */
    private long mDuration = 3000L;
    private int mColor = 0xFF333333;
    /**
     * Corner radius in raw pixels, passed to setCornerRadius unscaled; 0 gives square corners.
     */
    private int mCorner = 0;
    private boolean mClickToHide = true;
    private Position mPosition = Position.BOTTOM;
    private String mText = "";

    private ViewTooltip(Activity activity, View anchor) {
        mActivity = activity;
        mAnchor = anchor;
    }

    /**
     * The anchor should be attached and laid out before show(), because its window location and
     * size are read then.
     */
    public static ViewTooltip on(Activity activity, View anchor) {
        return new ViewTooltip(activity, anchor);
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        mAutoHide = autoHide;
        mDuration = duration;
        return this;
    }

    public ViewTooltip color(int color) {
        mColor = color;
        return this;
    }

    public ViewTooltip corner(int corner) {
        mCorner = corner;
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        mClickToHide = clickToHide;
        return this;
    }

    public ViewTooltip position(Position position) {
        mPosition = position;
        return this;
    }

    public ViewTooltip text(String text) {
        mText = text;
        return this;
    }

    /**
     * Adds the bubble to the activity's content frame next to the anchor and returns its view.
     */
    public TextView show() {
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        TextView bubble = new TextView(mActivity);
        bubble.setText(mText);
        bubble.setTextColor(0xFFFFFFFF);
        // Converts 12dp to pixels, e.g. density 2.0 gives 24 px of padding on each side.
        int pad = (int) (12 * mActivity.getResources().getDisplayMetrics().density);
        bubble.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(mColor);
        background.setCornerRadius(mCorner);
        bubble.setBackground(background);

        int[] anchor = new int[2];
        int[] parent = new int[2];
        mAnchor.getLocationInWindow(anchor);
        content.getLocationInWindow(parent);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.START;
        // Anchor offset inside the content frame, e.g. anchor at (100, 300) and content at (0, 80)
        // in the window gives x 100, y 220.
        int x = anchor[0] - parent[0];
        int y = anchor[1] - parent[1];
        switch (mPosition) {
            case TOP:
                // Measures from the content's bottom so the bubble's bottom edge meets the
                // anchor's top, e.g. height 1000 and y 220 give margin 780; needs the content
                // already laid out, or getHeight is 0.
                params.bottomMargin = content.getHeight() - y;
                params.gravity = Gravity.BOTTOM | Gravity.START;
                params.leftMargin = x;
                break;
            case LEFT:
                // Mirrors TOP horizontally: the margin from the content's right edge puts the
                // bubble's end edge at the anchor's left x, top aligned with the anchor.
                params.rightMargin = content.getWidth() - x;
                params.gravity = Gravity.TOP | Gravity.END;
                params.topMargin = y;
                break;
            case RIGHT:
                // Starts at the anchor's right edge with tops aligned, using the default top-start
                // gravity.
                params.leftMargin = x + mAnchor.getWidth();
                params.topMargin = y;
                break;
            // BOTTOM falls here: left aligned with the anchor and just below it.
            default:
                params.leftMargin = x;
                params.topMargin = y + mAnchor.getHeight();
                break;
        }
        content.addView(bubble, params);
        Runnable hide = () -> content.removeView(bubble);
        if (mClickToHide) {
            bubble.setOnClickListener(v -> hide.run());
        }
        if (mAutoHide) {
            // The post is not removed when a tap hides the bubble first, so the runnable still
            // runs once the duration passes.
            new Handler(Looper.getMainLooper()).postDelayed(hide, mDuration);
        }
        return bubble;
    }
}
