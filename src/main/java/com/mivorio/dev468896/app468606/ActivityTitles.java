package com.mivorio.dev468896.app468606;

import android.content.Context;

/**
 * Titles of the activities named in the parent class list, by the same index.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * An empty string for an index outside the list.
     */
    public static String getTitle(Context context, int index) {
        // Read again on each call; nothing is kept between calls.
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);

        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
