package com.amazonaws.unity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.compat.R;

/**
 * Text colour and size of the platform's notification text, so a custom notification layout reads
 * like the standard one.
 */
class NotificationLookAndFeel {
    // obtainStyledAttributes needs the attributes in ascending id order.
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor};

    private int textColor = Color.BLACK;
    private float textSize = 14f;

    void extractColors(Context context) {
        TypedArray a = context.obtainStyledAttributes(R.style.TextAppearance_Compat_Notification, ATTRS);
        try {
            textColor = a.getColor(1, textColor);
            // RemoteViews calls TextView.setTextSize(float), which takes sp.
            float px = a.getDimension(0, 0f);
            if (px > 0) textSize = px / context.getResources().getDisplayMetrics().scaledDensity;
        } finally {
            a.recycle();
        }
    }

    int getTextColor() {
        return textColor;
    }

    float getTextSize() {
        return textSize;
    }
}
