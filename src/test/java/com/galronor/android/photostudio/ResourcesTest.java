package com.galronor.android.photostudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's own resource table loads: a layout of the app inflates, and library R ids resolve. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until ZPS compiles
public class ResourcesTest {
    @Test
    public void appResourcesLoad() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        act.setContentView(R.layout.simple_dialog);
        assertNotNull(act.findViewById(com.galronor.android.library.photostudio.R.id.simple_dialog_text));
        assertEquals(com.galronor.android.library.account.R.string.za_accadd, R.string.za_accadd);
        assertEquals("Za accadd", act.getString(com.galronor.android.library.account.R.string.za_accadd));
        assertEquals(2131624457, R.string.za_accadd);
    }
}
