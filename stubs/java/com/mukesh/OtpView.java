/*
 * A single plain numeric edit text, unlike the library view, which draws a separate box or line
 * for each digit.
 */
package com.mukesh;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Stand-in for the OtpView library view (not served here): a one-line field for a one-time code of
 * android:maxLength digits (default 4) that tells its listener the code once every digit is typed.
 */
public class OtpView extends AppCompatEditText {

    public interface OnOtpCompletionListener {
        void onOtpCompleted(String otp);
    }

    private final int mItemCount;
    private OnOtpCompletionListener mListener;

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemCount = attrs == null ? 4
                : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 4);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(mItemCount)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mListener != null && s.length() == mItemCount) {
                    mListener.onOtpCompleted(s.toString());
                }
            }
        });
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        mListener = listener;
    }
}
