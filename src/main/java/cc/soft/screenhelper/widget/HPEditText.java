/*
 * An EditText that regroups its text into blocks of four characters separated by spaces as the
 * user types, as for a card number. On each change the watcher strips every space, rebuilds the
 * grouped string and writes it back with setText, then places the cursor near where the user was
 * typing. isRun alternates so the onTextChanged call caused by that setText is skipped instead of
 * formatting again.
 */
package cc.soft.screenhelper.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class HPEditText extends EditText {

    /**
     * Set to true just before setText so the nested onTextChanged that setText causes can
     * recognise itself.
     */
    private boolean isRun = false;
    private String formatText = "";

    public HPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBankCardTypeOn();
    }

    public void setBankCardTypeOn() {
        addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (isRun) {
                    // This is the echo of our own setText; clearing the flag lets the next user
                    // edit be formatted.
                    isRun = false;
                } else {
                    isRun = true;
                    formatText = "";
                    int index;
                    String newStr = s.toString().replace(" ", "");
                    // 每4位插入一个空格
                    for (index = 0; index + 4 < newStr.length(); index += 4) {
                        formatText += newStr.substring(index, index + 4) + " ";
                    }
                    formatText += newStr.substring(index, newStr.length());
                    // n is the cursor position in the text as typed, before it is rewritten.
                    int n = getSelectionStart();//光标位置
                    setText(formatText);
                    try {
                        // Example: typing a fifth digit into "1234" gives n = 5 and before = 0, so
                        // the cursor moves to 6, just after the new digit in "1234 5".
                        if (n%5 == 0 && before == 0) {
                            if (n + 1 <= formatText.length()) {
                                setSelection(n + 1);
                            } else {
                                setSelection(formatText.length());
                            }
                        } else if (before == 1 && n < formatText.length()) {
                            setSelection(n);
                        } else if (before == 0 && n < formatText.length()) {
                            setSelection(n);
                        } else {
                            // Otherwise the cursor is placed at the end of the formatted text.
                            setSelection(formatText.length());
                        }
                    } catch (Exception e) {

                    }

                }
            }

            private void insertText(EditText editText, String mText) {
                editText.getText().insert(editText.getSelectionStart(), mText);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
