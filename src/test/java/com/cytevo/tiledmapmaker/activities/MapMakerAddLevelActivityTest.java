/*
 * Checks the add-level screen under Robolectric. A create press with an empty name must keep the
 * screen open and put an error on the name field. A press after the name and both sizes are filled
 * must finish with RESULT_OK and an intent that carries those three values.
 */
package com.cytevo.tiledmapmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.widget.Toolbar;

import com.cytevo.tiledmapmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapMakerAddLevelActivityTest {

    @Test
    public void emptyNameIsRefusedThenNameAndSizesComeBack() {
        try (ActivityController<MapMakerAddLevelActivity> controller =
                     Robolectric.buildActivity(MapMakerAddLevelActivity.class).setup()) {
            MapMakerAddLevelActivity activity = controller.get();
            EditText name = activity.findViewById(R.id.adv_map_maker_level_name);
            // The toolbar title is expected to be the create-dungeon string, not a text of its own
            // for levels.
            assertEquals(activity.getString(R.string.adv_map_maker_create_dungeon),
                    ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

            activity.findViewById(R.id.create).performClick();
            // The refused press must not finish the screen, and the error text on the name field
            // is the only feedback checked.
            assertFalse(activity.isFinishing());
            assertEquals(activity.getString(R.string.adv_map_maker_level_name_is_empty), name.getError().toString());

            name.setText("Crypt");
            ((NumberPicker) activity.findViewById(R.id.adv_map_maker_level_width)).setValue(12);
            ((NumberPicker) activity.findViewById(R.id.adv_map_maker_level_height)).setValue(7);
            activity.findViewById(R.id.create).performClick();

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertNotNull(result);
            assertEquals("Crypt", result.getStringExtra("lName"));
            // The -1 default makes a missing extra fail the check instead of reading as zero.
            assertEquals(12, result.getIntExtra("lWidth", -1));
            assertEquals(7, result.getIntExtra("lHeight", -1));
        }
    }
}
