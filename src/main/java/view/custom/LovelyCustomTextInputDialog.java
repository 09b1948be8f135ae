package view.custom;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.AbsLovelyDialog;

/**
 * LovelyDialog's text input dialog in the app's own form (the input field is public, and it has a
 * negative button): a lovely dialog with one input field, a confirm button that hands the text to
 * its listener when the filter accepts it (and otherwise shows the error under the field and stays
 * open), and a negative button that closes it.
 */
public class LovelyCustomTextInputDialog extends AbsLovelyDialog<LovelyCustomTextInputDialog> {

    public interface TextFilter {
        boolean check(String text);
    }

    public interface OnTextInputConfirmListener {
        void onTextInputConfirmed(String text);
    }

    public final EditText inputField;
    private final TextView errorMessage;
    private final Button confirmButton;
    private final Button negativeButton;

    private TextFilter filter;

    public LovelyCustomTextInputDialog(Context context, int theme) {
        super(context, theme);

        LinearLayout content = new LinearLayout(this.context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(8), dp(24), dp(8));

        inputField = new EditText(this.context);
        inputField.setSingleLine(true);
        content.addView(inputField, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        errorMessage = new TextView(this.context);
        errorMessage.setTextColor(0xFFE53935);
        errorMessage.setVisibility(View.GONE);
        content.addView(errorMessage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContent(content);

        negativeButton = addButton(R.id.ld_btn_negative);
        confirmButton = addButton(R.id.ld_btn_confirm);

        // Editing hides a shown error again.
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorMessage.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public LovelyCustomTextInputDialog setInitialInput(String text) {
        inputField.setText(text);
        inputField.setSelection(inputField.getText().length());
        return this;
    }

    public LovelyCustomTextInputDialog setHint(int hintRes) {
        inputField.setHint(hintRes);
        return this;
    }

    public LovelyCustomTextInputDialog setInputType(int inputType) {
        inputField.setInputType(inputType);
        return this;
    }

    /** Confirming text the filter rejects shows the error text and keeps the dialog open. */
    public LovelyCustomTextInputDialog setInputFilter(int errorRes, TextFilter filter) {
        this.filter = filter;
        errorMessage.setText(errorRes);
        return this;
    }

    public LovelyCustomTextInputDialog setConfirmButtonColor(int color) {
        confirmButton.setTextColor(color);
        return this;
    }

    public LovelyCustomTextInputDialog setNegativeButtonColor(int color) {
        negativeButton.setTextColor(color);
        return this;
    }

    public LovelyCustomTextInputDialog setNegativeButton(int labelRes, View.OnClickListener listener) {
        setButton(negativeButton, context.getString(labelRes), listener);
        return this;
    }

    public LovelyCustomTextInputDialog setConfirmButton(int labelRes, final OnTextInputConfirmListener listener) {
        setButton(confirmButton, context.getString(labelRes), null);
        // Replaces the plain close-on-click: the text is checked first.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputField.getText().toString();
                if (filter != null && !filter.check(text)) {
                    errorMessage.setVisibility(View.VISIBLE);
                    return;
                }
                if (listener != null) {
                    listener.onTextInputConfirmed(text);
                }
                dismiss();
            }
        });
        return this;
    }
}
