package com.elnolin.forwatch.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Removes emoji (and the joiners and selectors that build them) from an EditText as they are
 * typed or pasted. Every callback is passed on to next (may be null).
 */
public class EmojiFilterWatcher implements TextWatcher {
    private EditText mEditText;
    private TextWatcher mNext;

    public EmojiFilterWatcher(EditText editText, TextWatcher next) {
        mEditText = editText;
        mNext = next;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (mNext != null) {
            mNext.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mNext != null) {
            mNext.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        StringBuilder kept = new StringBuilder(text.length());
        int cursor = mEditText.getSelectionEnd();
        int newCursor = cursor;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int n = Character.charCount(cp);
            if (isEmoji(cp)) {
                if (i < cursor) {
                    newCursor -= Math.min(n, cursor - i);
                }
            } else {
                kept.appendCodePoint(cp);
            }
            i += n;
        }
        if (kept.length() != text.length()) {
            // The watchers run again for this edit, with nothing left to remove.
            s.replace(0, s.length(), kept.toString());
            mEditText.setSelection(Math.max(0, Math.min(newCursor, mEditText.getText().length())));
        }
        if (mNext != null) {
            mNext.afterTextChanged(s);
        }
    }

    static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)   // emoticons, pictographs, flags, tiles
                || (cp >= 0x2600 && cp <= 0x27BF) // symbols and dingbats
                || (cp >= 0x2B00 && cp <= 0x2BFF) // arrows and shapes such as the star
                || (cp >= 0x2300 && cp <= 0x23FF) // watch, hourglass, keyboard ...
                || (cp >= 0xFE00 && cp <= 0xFE0F) // variation selectors
                || (cp >= 0xE0020 && cp <= 0xE007F) // tag characters
                || cp == 0x200D || cp == 0x20E3 || cp == 0x3030 || cp == 0x303D
                || (cp >= Character.MIN_SURROGATE && cp <= Character.MAX_SURROGATE); // unpaired
    }
}
