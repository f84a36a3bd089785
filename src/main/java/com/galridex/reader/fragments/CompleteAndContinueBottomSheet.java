/*
 * Shows a bottom sheet with two text actions, labelled from the NEXT_LABEL and PREV_LABEL
 * arguments, and forwards taps to a listener that the host sets. Each tap closes the sheet before
 * calling the listener. restUiFlags is called from onDismiss, so the host can restore its screen
 * after either action or a plain dismissal.
 */
package com.galridex.reader.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galridex.learn.reader.R;

/**
 * The video player's more-options sheet: complete and continue (or next), and previous.
 * Args NEXT_LABEL and PREV_LABEL name the two actions.
 */
public class CompleteAndContinueBottomSheet extends BottomSheetDialogFragment {

    public interface CompleteAndContinueListener {
        void CompleteAndContinue();

        void prev();

        void restUiFlags();
    }

    /**
     * Held only in this field; with no listener set, the actions just close the sheet.
     */
    private CompleteAndContinueListener mListener;

    public void setListener(CompleteAndContinueListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_sheet_complete_and_continue, container, false);
        TextView next = v.findViewById(R.id.complete_and_continue);
        TextView prev = v.findViewById(R.id.prev_item);
        Bundle args = getArguments();
        // With no arguments, the labels keep the layout's own text.
        if (args != null) {
            next.setText(args.getString("NEXT_LABEL"));
            prev.setText(args.getString("PREV_LABEL"));
        }
        next.setOnClickListener(view -> {
            dismiss();
            if (mListener != null) {
                mListener.CompleteAndContinue();
            }
        });
        prev.setOnClickListener(view -> {
            dismiss();
            if (mListener != null) {
                mListener.prev();
            }
        });
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This runs however the sheet closes, including after one of the two taps above, so
        // restUiFlags is not tied to either action.
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.restUiFlags();
        }
    }
}
