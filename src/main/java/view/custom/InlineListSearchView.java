/*
 * Wraps an inflated search card in a FrameLayout and turns typing into query callbacks that fire
 * only after a pause. Each text edit cancels and re-posts one shared Runnable on a main-looper
 * Handler, so the listener runs 150 ms after the last keystroke. The search key, the clear button
 * and submitNow run that Runnable at once instead. lastEmitted remembers the last query sent, so a
 * run with unchanged text does nothing. suppressEvents lets close and setQueryText change the text
 * without scheduling an emit. open and close drive visibility, focus and the keyboard, and report
 * each change to the visibility listener.
 */
package view.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import objects.Constants;

/**
 * Inline search bar shown over a list. The host calls {@link #toggle()} from its search icon; this
 * view owns the card layout, the keyboard, the clear button, and the visibility callback. It reports
 * the query through {@link OnQueryChangedListener#onQueryChanged(String)}, debounced on the main
 * thread.
 */
public class InlineListSearchView extends FrameLayout {

    /** Debounce window: the listener runs once the user pauses typing this long. */
    private static final long DEBOUNCE_MS = 150L;

    public interface OnQueryChangedListener {
        void onQueryChanged(String query);
    }

    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(boolean open);
    }

    /**
     * Bound to the main looper so emitRunnable runs on the UI thread, where it reads the EditText.
     * scheduleEmit, flushPending, close and onDetachedFromWindow all remove emitRunnable from this
     * handler.
     */
    private final Handler debounceHandler = new Handler(Looper.getMainLooper());
    private OnQueryChangedListener queryChangedListener;
    private OnVisibilityChangedListener visibilityChangedListener;
    /**
     * Last query handed to the listener, used to drop duplicates. For example, after "ab" is
     * emitted, typing "c" and deleting it before the pause ends leaves "ab". That equals this
     * field, so no second call is made.
     */
    private String lastEmitted = "";
    /**
     * True while this class sets the text itself. The TextWatcher then returns early, so neither
     * the clear button nor the debounce timer reacts.
     */
    private boolean suppressEvents = false;
    /**
     * When true, close() keeps the view VISIBLE and the clear button never dismisses the bar.
     */
    private boolean alwaysOpen = false;

    private CardView card;
    private EditText input;
    private ImageView searchIcon;
    private ImageView clear;
    private TextView count;

    public InlineListSearchView(Context context) {
        super(context);
        init();
    }

    public InlineListSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InlineListSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // attachToRoot is true, so the layout's views become children and the findViewById calls
        // below can find them. This must run before applyTheme and before the listeners that use
        // these fields.
        LayoutInflater.from(getContext()).inflate(R.layout.view_inline_list_search, this, true);
        card = findViewById(R.id.inline_search_card);
        input = findViewById(R.id.inline_search_input);
        searchIcon = findViewById(R.id.inline_search_icon);
        clear = findViewById(R.id.inline_search_clear);
        count = findViewById(R.id.inline_search_count);

        applyTheme();

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressEvents) return;
                updateClearVisibility();
                // Restarts the 150 ms timer on every edit, so a fast typist triggers a single
                // callback after stopping.
                scheduleEmit();
            }
        });

        input.setOnEditorActionListener((v, actionId, event) -> {
            // The search key delivers the query without waiting for the debounce and hides the
            // keyboard. Returning true consumes the action, while other actions return false and
            // keep their default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                flushPending();
                hideKeyboard();
                return true;
            }
            return false;
        });

        clear.setOnClickListener(v -> {
            if (TextUtils.isEmpty(input.getText())) {
                // Nothing to clear — dismiss the bar itself (keyboard included) unless persistent.
                if (!alwaysOpen) close();
            } else {
                // First tap clears the query but keeps the bar and keyboard open.
                input.setText("");
                // setText("") passes through afterTextChanged and schedules an emit. flushPending
                // cancels that and sends "" at once.
                flushPending();
            }
        });
    }

    /**
     * Persistent (non-dismissable) mode: the clear button never closes the bar, close() keeps it
     * visible, and enabling the mode forces it open.
     */
    public void setAlwaysOpen(boolean alwaysOpen) {
        this.alwaysOpen = alwaysOpen;
        // Passing false leaves the current visibility as it is; it does not hide the bar.
        if (alwaysOpen) setVisibility(VISIBLE);
    }

    /** Re-applies the theme colors. */
    public void applyTheme() {
        // Any failure here is printed and the views keep their previous colors.
        try {
            // Uses the dark palette (the branch named black) only when the stored value is 0. A
            // missing database falls back to the light palette.
            boolean black = MusicService.localDataBase != null
                    && MusicService.localDataBase.getInt("main_theme_color") == 0;
            int cardBg = black
                    ? ContextCompat.getColor(getContext(), R.color.gray)
                    : ContextCompat.getColor(getContext(), R.color.lighten_screen_light);
            int text = ContextCompat.getColor(getContext(),
                    black ? android.R.color.background_light : android.R.color.background_dark);
            int hint = black
                    ? ContextCompat.getColor(getContext(), R.color.lighten_screen_light)
                    : ContextCompat.getColor(getContext(), R.color.darken_screen_light);

            // Each view is null-checked, so a layout without one of these ids still gets the rest
            // themed.
            if (card != null) card.setCardBackgroundColor(cardBg);
            if (searchIcon != null) searchIcon.setColorFilter(Constants.primaryColor);
            if (clear != null) clear.setColorFilter(text);
            if (input != null) {
                input.setTextColor(text);
                input.setHintTextColor(hint);
            }
            if (count != null) count.setTextColor(hint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void open() {
        setVisibility(VISIBLE);
        input.requestFocus();
        // Posted rather than called directly, so the keyboard request runs after this pass has
        // made the view visible and given it focus.
        post(this::showKeyboard);
        notifyVisibility(true);
    }

    public void close() {
        hideKeyboard();
        // Captured before the text is cleared, since afterwards the field is always empty.
        boolean
                hadText =
                !TextUtils.isEmpty(input.getText());
        // Suppressed so the watcher schedules no emit; the "" notice, if one is needed, is sent
        // directly below.
        suppressEvents = true;
        input.setText("");
        suppressEvents = false;
        updateClearVisibility();
        // Negative values hide the count label.
        setResultCount(-1, -1);
        if (!alwaysOpen) setVisibility(GONE);

        // The listener hears "" only when a query was actually on screen. lastEmitted is reset in
        // both branches so the next typed query is never mistaken for a duplicate.
        if (hadText) {
            lastEmitted = "";
            if (queryChangedListener != null) {
                try {
                    queryChangedListener.onQueryChanged("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            lastEmitted = "";
        }
        // Drops any pending debounced emit so it cannot fire after the bar has closed.
        debounceHandler.removeCallbacks(emitRunnable);
        notifyVisibility(false);
    }

    public void toggle() {
        if (isOpen()) close();
        else open();
    }

    public boolean isOpen() {
        // Anything other than VISIBLE counts as closed, including INVISIBLE.
        return getVisibility() == VISIBLE;
    }

    public String getQuery() {
        // Never returns null; a missing field or missing text gives "".
        return input != null && input.getText() != null ? input.getText().toString() : "";
    }

    /**
     * Sets the query text without firing the change listener.
     */
    public void setQueryText(String text) {
        if (input == null) return;
        String value = text == null ? "" : text;
        suppressEvents = true;
        try {
            input.setText(value);
            // Puts the caret after the new text.
            input.setSelection(value.length());
        } finally {
            suppressEvents = false;
        }
        // Recording the value here means a later flush or debounce with the same text does not
        // report back what the host itself set.
        lastEmitted = value;
        updateClearVisibility();
    }

    /** Flushes any pending debounced query immediately and notifies the listener. */
    public void submitNow() {
        flushPending();
    }

    /**
     * Shows the match count next to the search field. Hidden while the query is empty and when the
     * host passes a negative value.
     */
    public void setResultCount(int matched, int total) {
        if (count == null) return;
        if (total < 0 || matched < 0) {
            count.setVisibility(GONE);
            return;
        }
        // With an empty query the count stays hidden even for valid numbers. For example, (3, 20)
        // with a non-empty query shows the formatted string built from 3 and 20.
        if (TextUtils.isEmpty(input.getText())) {
            count.setVisibility(GONE);
            return;
        }
        count.setText(getContext().getString(R.string.search_results_count, matched, total));
        count.setVisibility(VISIBLE);
    }

    public void setOnQueryChangedListener(OnQueryChangedListener listener) {
        this.queryChangedListener = listener;
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.visibilityChangedListener = listener;
    }

    public void setHint(CharSequence hint) {
        if (input != null) input.setHint(hint);
    }

    private void notifyVisibility(boolean open) {
        if (visibilityChangedListener != null) {
            try {
                visibilityChangedListener.onVisibilityChanged(open);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateClearVisibility() {
        if (clear == null) return;
        clear.setVisibility(TextUtils.isEmpty(input == null ? "" : input.getText()) ? GONE : VISIBLE);
    }

    private void scheduleEmit() {
        // Removing before posting keeps at most one pending emit in the queue.
        debounceHandler.removeCallbacks(emitRunnable);
        debounceHandler.postDelayed(emitRunnable, DEBOUNCE_MS);
    }

    private void flushPending() {
        debounceHandler.removeCallbacks(emitRunnable);
        // Runs synchronously on the caller's thread. Deduplication still applies, so a flush with
        // unchanged text sends nothing.
        emitRunnable.run();
    }

    private final Runnable emitRunnable = new Runnable() {
        @Override
        public void run() {
            String current = getQuery();
            // Stops repeated identical callbacks, for example a search-key press right after the
            // debounce already delivered the same text.
            if (current.equals(lastEmitted)) return;
            lastEmitted = current;
            if (queryChangedListener != null) {
                try {
                    queryChangedListener.onQueryChanged(current);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && input != null) {
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token is null when the view is detached, and in that case no hide request
            // is made.
            if (imm != null && input != null && input.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pending emit so the listener is not called after the view leaves the window.
        debounceHandler.removeCallbacks(emitRunnable);
        super.onDetachedFromWindow();
    }
}
