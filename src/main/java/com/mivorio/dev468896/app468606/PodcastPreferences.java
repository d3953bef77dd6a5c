/*
 * Shows the preference screen built from podcast_preferences and reads the chosen play mode from
 * the default shared preferences.
 */
package com.mivorio.dev468896.app468606;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast's preferences: the play mode.
 */
public class PodcastPreferences extends PreferenceActivity {
    /**
     * The tests write this same key directly, with a PlayMode name as its value.
     */
    static final String KEY_PLAY_MODE = "play_mode";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * STREAM unless DOWNLOAD has been chosen.
     */
    public static PlayMode getPlayMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAY_MODE, PlayMode.STREAM.name());

        // A stored string that names no PlayMode makes valueOf throw IllegalArgumentException.
        return PlayMode.valueOf(mode);
    }
}
