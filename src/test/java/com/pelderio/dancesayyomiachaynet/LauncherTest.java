/*
 * Opens the launcher list and checks it shows sixteen screen titles, with the first and last in
 * the expected order, and that tapping an entry starts the matching screen.
 */
package com.pelderio.dancesayyomiachaynet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsTheSixteenScreensByTitleAndStartsTheOneTapped() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(16, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio371548_activity_title), list.getAdapter().getItem(0));
        assertEquals(launcher.getString(R.string.Audio371609_activity_title), list.getAdapter().getItem(15));

        // Position 3 is the fourth entry, which must start Audio371558.
        shadowOf(list).performItemClick(3);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.pelderio.dancesayyomiachaynet.Audio371558", started.getComponent().getClassName());
    }
}
