package com.rilixtech.widget.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * Stand-in for the CountryCodePicker library view (not served here): shows the chosen country's
 * calling code and, when tapped, a list of countries to choose from. Knows the countries below.
 */
public class CountryCodePicker extends AppCompatTextView {

    /**
     * Only these 22 countries are known, unlike the library's full world list; the first, IN, is
     * the default selection.
     */
    private static final String[][] COUNTRIES = {
            {"IN", "91"}, {"US", "1"}, {"GB", "44"}, {"CA", "1"}, {"AU", "61"}, {"NP", "977"},
            {"BD", "880"}, {"LK", "94"}, {"AE", "971"}, {"SA", "966"}, {"SG", "65"}, {"MY", "60"},
            {"NG", "234"}, {"KE", "254"}, {"ZA", "27"}, {"BJ", "229"}, {"FR", "33"}, {"DE", "49"},
            {"PL", "48"}, {"PT", "351"}, {"ES", "34"}, {"BR", "55"}};

    private int mSelected = 0;
    private TextView mPhoneNumberView;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        show();
        setOnClickListener(v -> {
            String[] names = new String[COUNTRIES.length];
            for (int i = 0; i < COUNTRIES.length; i++) {
                names[i] = new Locale("", COUNTRIES[i][0]).getDisplayCountry() + " (+" + COUNTRIES[i][1] + ")";
            }
            new AlertDialog.Builder(getContext()).setItems(names, (dialog, which) -> {
                mSelected = which;
                show();
            }).show();
        });
    }

    /** The field the number is typed in: it takes phone digits. */
    public void registerPhoneNumberTextView(TextView textView) {
        mPhoneNumberView = textView;
        mPhoneNumberView.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    public void setDefaultCountryUsingNameCodeAndApply(String nameCode) {
        for (int i = 0; i < COUNTRIES.length; i++) {
            if (COUNTRIES[i][0].equalsIgnoreCase(nameCode)) {
                mSelected = i;
                show();
                return;
            }
        }
    }

    public String getSelectedCountryCodeWithPlus() {
        return "+" + COUNTRIES[mSelected][1];
    }

    private void show() {
        setText(COUNTRIES[mSelected][0] + " " + getSelectedCountryCodeWithPlus());
    }
}
