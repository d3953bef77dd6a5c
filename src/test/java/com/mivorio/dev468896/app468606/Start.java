package com.mivorio.dev468896.app468606;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host: serves the stub podcast host on 127.0.0.1,
 * launches the launcher on its feed and prints the titles that the screen lists.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The resource closes the device even if the launch throws.
        try (Device device = new Device()) {
            ListView list = device.launch().findViewById(R.id.episode_list);

            // Prints each listed title, one per line.
            for (int index = 0; index < list.getCount(); index++) {
                System.out.println(list.getItemAtPosition(index));
            }
        }
    }
}
