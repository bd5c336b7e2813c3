/*
 * Wraps a string so rule texts compare case-insensitively; compareTo casts its argument to
 * TextMatcher and returns matchScore.
 */
package com.normezo.sdk;

import android.annotation.SuppressLint;
import android.text.TextUtils;

class TextMatcher implements Comparable {
    private String text;

    @Override
    public int compareTo(Object another) {
        return this.matchScore((TextMatcher)another);
    }

    TextMatcher(String text) {
        this.text = text;
    }

    /**
     * Returns 0 for equal texts and 1 when this text contains the other, e.g. "MainActivity" and
     * "main". Otherwise, including a null or empty other, it returns -1.
     */
    @SuppressLint("DefaultLocale")
    public int matchScore(TextMatcher another) {
        int score = -1;
        if (another != null && !TextUtils.isEmpty(another.text)) {
            if (this.text.equalsIgnoreCase(another.text)) {
                score = 0;
            } else if (this.text.toLowerCase().indexOf(another.text.toLowerCase()) != -1) {
                score = 1;
            }
        }

        return score;
    }

    String getText() {
        return text;
    }
}
