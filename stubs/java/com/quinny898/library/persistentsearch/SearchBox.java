package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the persistent-search library's SearchBox (a modified fork the app was built with;
 * not served here): a search field with a menu button, clear and voice buttons, and a list of
 * suggestions filtered by the text typed. Written from what SearchActivity calls.
 */
public class SearchBox extends LinearLayout {

    public interface MenuListener {
        void onMenuClick();
    }

    public interface SearchListener {
        void onSearchOpened();
        void onSearchClosed();
        void onSearchTermChanged(String term);
        void onSearch(String searchTerm);
        void onResultClick(SearchResult result);
        void onSearchCleared();
    }

    private final EditText mSearch;
    private final Button mClear;
    private final Button mMic;
    private final LinearLayout mResults;
    private final List<SearchResult> mSearchables = new ArrayList<>();
    private MenuListener mMenuListener;
    private SearchListener mSearchListener;
    private Activity mVoiceActivity;
    private boolean mOpen = false;
    private boolean mQuiet = false;

    /**
     * Builds text-labelled buttons ("<", "x", "mic") and a list of text rows in code, with none of
     * the library's icons, animations or inflated layout.
     */
    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        Button menu = new Button(context);
        menu.setText("<");
        menu.setOnClickListener(v -> {
            if (mMenuListener != null) {
                mMenuListener.onMenuClick();
            }
        });
        mSearch = new EditText(context);
        mSearch.setSingleLine(true);
        mSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mClear = new Button(context);
        mClear.setText("x");
        mClear.setVisibility(GONE);
        mMic = new Button(context);
        mMic.setText("mic");
        mMic.setVisibility(GONE);
        bar.addView(menu);
        bar.addView(mSearch, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(mClear);
        bar.addView(mMic);
        addView(bar);
        mResults = new LinearLayout(context);
        mResults.setOrientation(VERTICAL);
        mResults.setVisibility(GONE);
        addView(mResults);

        mSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                mClear.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                if (!mQuiet && mSearchListener != null) {
                    mSearchListener.onSearchTermChanged(s.toString());
                }
                showResults();
            }
        });
        mSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                search(mSearch.getText().toString());
                return true;
            }
            return false;
        });
        mClear.setOnClickListener(v -> {
            mSearch.setText("");
            if (mSearchListener != null) {
                mSearchListener.onSearchCleared();
            }
        });
        mMic.setOnClickListener(v -> {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            mVoiceActivity.startActivityForResult(intent, 1234);
        });
    }

    /** Shows the voice button when the device can recognise speech; results come back as 1234. */
    public void enableVoiceRecognition(Activity activity) {
        mVoiceActivity = activity;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mMic.setVisibility(activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty() ? GONE : VISIBLE);
    }

    public void setMenuListener(MenuListener listener) {
        mMenuListener = listener;
    }

    public void setSearchListener(SearchListener listener) {
        mSearchListener = listener;
    }

    public void setHint(String hint) {
        mSearch.setHint(hint);
    }

    /** Puts a query in the field without announcing it; the caller runs the search. */
    public void preSearch(String query) {
        setTextQuietly(query);
        closeResults();
    }

    public void populateEditText(String text) {
        mSearch.setText(text);
        mSearch.setSelection(text.length());
    }

    /** May be called from any thread; the list shows it once it is open. */
    public void addSearchable(SearchResult result) {
        synchronized (mSearchables) {
            mSearchables.add(result);
        }
        post(this::showResults);
    }

    public void openSearch(boolean openKeyboard) {
        mOpen = true;
        showResults();
        if (openKeyboard) {
            mSearch.requestFocus();
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(mSearch, InputMethodManager.SHOW_IMPLICIT);
        }
        if (mSearchListener != null) {
            mSearchListener.onSearchOpened();
        }
    }

    private void closeResults() {
        if (mOpen && mSearchListener != null) {
            mSearchListener.onSearchClosed();
        }
        mOpen = false;
        mResults.setVisibility(GONE);
    }

    private void search(String term) {
        closeResults();
        if (mSearchListener != null) {
            mSearchListener.onSearch(term);
        }
    }

    private void setTextQuietly(String text) {
        mQuiet = true;
        mSearch.setText(text);
        mQuiet = false;
    }

    /** The suggestions whose title holds the text typed, each once. */
    private void showResults() {
        mResults.removeAllViews();
        String term = mSearch.getText().toString().toLowerCase(Locale.ROOT);
        Set<String> shown = new LinkedHashSet<>();
        List<SearchResult> all;
        synchronized (mSearchables) {
            all = new ArrayList<>(mSearchables);
        }
        for (SearchResult result : all) {
            if (!result.title.toLowerCase(Locale.ROOT).contains(term) || !shown.add(result.title)) {
                continue;
            }
            TextView row = new TextView(getContext());
            row.setText(result.title);
            row.setCompoundDrawablesWithIntrinsicBounds(result.icon, null, null, null);
            row.setPadding(24, 24, 24, 24);
            row.setOnClickListener(v -> {
                setTextQuietly(result.title);
                closeResults();
                if (mSearchListener != null) {
                    mSearchListener.onResultClick(result);
                }
            });
            mResults.addView(row);
        }
        mResults.setVisibility(mOpen && mResults.getChildCount() > 0 ? VISIBLE : GONE);
    }
}
