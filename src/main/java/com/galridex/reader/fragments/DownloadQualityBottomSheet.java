/*
 * Shows a bottom sheet with one radio button per entry of the download_qualities array, plus a
 * checkbox for keeping the choice as the default. The Download button closes the sheet, then
 * either reports low storage or passes the item and the chosen quality to the listener. mStarted
 * records that the button was pressed, so onDismiss asks the host to reset the item's UI only when
 * the sheet closed without it.
 */
package com.galridex.reader.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.DownloadUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Asks which quality to download a video item in, optionally keeping it as the default.
 */
public class DownloadQualityBottomSheet extends BottomSheetDialogFragment {

    /** Below this many free bytes a download is not started. */
    private static final long MIN_FREE_BYTES = 100L * 1024 * 1024;

    public interface DownloadQualityListener {
        void showLowMemoryAlert(String itemId);
        void resetUI(String itemId);
        void startDownload(String itemId, String itemTitle, String itemType, String quality, boolean setDefault);
    }

    private DownloadQualityListener mListener;
    private boolean mStarted = false;

    public DownloadQualityBottomSheet() {
    }

    public void setListener(DownloadQualityListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_quality_bottom_sheet, container, false);
        ApplicationLevel app = ApplicationLevel.getInstance();
        Bundle args = requireArguments();
        String itemId = args.getString("ITEM_ID");
        String quality = args.getString("QUALITY", "");
        ((TextView) view.findViewById(R.id.download_item_title)).setText(args.getString("ITEM_TITLE"));
        RadioGroup group = view.findViewById(R.id.quality_group);
        String[] qualities = getResources().getStringArray(R.array.download_qualities);
        for (int i = 0; i < qualities.length; i++) {
            RadioButton button = new RadioButton(getContext());
            // Ids are the index plus 1, so the first quality has id 1 and getCheckedRadioButtonId
            // leads back to the pressed button.
            button.setId(i + 1);
            button.setText(qualities[i]);
            group.addView(button);
            // The first button is always checked, and a later button whose text equals QUALITY
            // takes over. With three qualities and QUALITY equal to the third, check(1) runs and
            // then check(3).
            if (qualities[i].equals(quality) || i == 0) {
                group.check(i + 1);
            }
        }
        CheckBox setDefault = view.findViewById(R.id.set_default_quality);
        setDefault.setText(app.getSpString(R.string.set_default_quality, "set_default_quality"));
        Button download = view.findViewById(R.id.start_download_button);
        download.setText(app.getSpString(R.string.download, "download"));
        download.setOnClickListener(v -> {
            // Set before dismiss, so onDismiss does not also call resetUI. The low-storage path
            // counts as started too, and gets showLowMemoryAlert instead.
            mStarted = true;
            dismiss();
            if (mListener == null) {
                return;
            }
            // MIN_FREE_BYTES is 100 × 1024 × 1024 = 104,857,600 bytes.
            if (DownloadUtils.getAvailableBytes() < MIN_FREE_BYTES) {
                mListener.showLowMemoryAlert(itemId);
                return;
            }
            RadioButton checked = group.findViewById(group.getCheckedRadioButtonId());
            mListener.startDownload(itemId, args.getString("ITEM_TITLE"), args.getString("ITEM_TYPE"),
                    checked.getText().toString(), setDefault.isChecked());
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!mStarted && mListener != null && getArguments() != null) {
            mListener.resetUI(getArguments().getString("ITEM_ID"));
        }
    }
}
