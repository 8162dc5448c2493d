package com.elnolin.forwatch.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.nio.charset.Charset;

/**
 * Keeps the text of an EditText within maxBytes bytes (UTF-8, the encoding the names travel in).
 * Typed or pasted text that goes over the limit is cut back from its end, whole characters at a
 * time. Every callback is passed on to next (may be null), e.g. an EmojiFilterWatcher.
 */
public class ByteLimitWatcher implements TextWatcher {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private EditText mEditText;
    private TextWatcher mNext;
    private int mMaxBytes;
    private int mStart;
    private int mCount;

    public ByteLimitWatcher(EditText editText, TextWatcher next, int maxBytes) {
        mEditText = editText;
        mNext = next;
        mMaxBytes = maxBytes;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (mNext != null) {
            mNext.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mStart = start;
        mCount = count;
        if (mNext != null) {
            mNext.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        if (byteLength(text) > mMaxBytes) {
            // First drop the end of what was just inserted; if the rest is still too long, the
            // end of the whole text.
            int end = Math.min(mStart + mCount, text.length());
            int cut = end;
            String tail = text.substring(end);
            while (cut > 0 && byteLength(text.substring(0, cut) + tail) > mMaxBytes) {
                cut = text.offsetByCodePoints(cut, -1);
            }
            String kept = text.substring(0, cut) + tail;
            int keep = kept.length();
            while (keep > 0 && byteLength(kept.substring(0, keep)) > mMaxBytes) {
                keep = kept.offsetByCodePoints(keep, -1);
            }
            // Each edit below calls the watchers again with text that fits.
            if (keep < kept.length()) {
                s.replace(0, s.length(), kept.substring(0, keep));
                cut = keep;
            } else {
                s.delete(cut, end);
            }
            mEditText.setSelection(Math.min(cut, mEditText.getText().length()));
        }
        if (mNext != null) {
            mNext.afterTextChanged(s);
        }
    }

    private static int byteLength(String text) {
        return text.getBytes(UTF8).length;
    }
}
