/*
 * Checks with Robolectric that WakeActivity, once run through its startup lifecycle, stays open,
 * hides the window title and fills its content area.
 */
package com.selronor.lexi_bike;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WakeActivity opens its screen without a title bar. */
@RunWith(RobolectricTestRunner.class)
public class WakeTest {
    @Test
    public void opensWithoutTitle() {
        WakeActivity act = Robolectric.buildActivity(WakeActivity.class).setup().get();
        assertFalse(act.isFinishing());
        assertTrue(act.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // android.R.id.content is the frame that holds the activity's layout, so any child there
        // shows a content view was set.
        assertTrue(((ViewGroup) act.findViewById(android.R.id.content)).getChildCount() > 0);
    }
}
