/*
 * Starts the organizer activity and checks three things: its pager inflates as the lockable pager
 * type, the library's string id equals the app's merged id for the same name, and that id resolves
 * to non-empty text.
 */
package com.galronor.android.photostudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galronor.android.photostudio.ui.ActOrganizer;
import com.galronor.android.photostudio.ui.StartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own resource table loads: its layout inflates in its activity, and library R ids resolve. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appResourcesLoad() {
        ActOrganizer act = StartTest.startOrganizer();
        assertTrue(act.findViewById(R.id.org_pager) instanceof com.galronor.android.photostudio.ui.LockableViewPager);
        assertEquals(com.galronor.android.library.account.R.string.za_accadd, R.string.za_accadd);
        // Pins the merged id to one fixed number, so any change in how the app's resource ids are
        // assigned fails here.
        assertEquals(2131624457, R.string.za_accadd);
        assertTrue(act.getString(com.galronor.android.library.account.R.string.za_accadd).length() > 0);
    }
}
