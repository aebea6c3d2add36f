/*
 * Launches TestActivity through Robolectric's full setup and checks that its TestView at
 * zoom_surface_view is shown with a zoom matrix.
 */
package com.cytevo.tiledmapmaker.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.view.TestView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void opensWithItsTestView() {
        try (ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup()) {
            TestView view = controller.get().findViewById(R.id.zoom_surface_view);
            assertTrue(view.isShown());
            // A non-null matrix right after setup shows the view builds it before any touch or
            // zoom.
            assertNotNull(view.getZoomMatrix());
        }
    }
}
