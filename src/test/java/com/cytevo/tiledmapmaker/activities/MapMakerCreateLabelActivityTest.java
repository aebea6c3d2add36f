/*
 * Checks the label form under Robolectric, always opened through open() with a labelId extra of 4.
 * The form must refuse an empty title with a field error and return the title, party and complete
 * texts on create. It must also hand the labelId back both on success and when back cancels it, so
 * the caller can match each answer to the label it started.
 */
package com.cytevo.tiledmapmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import com.cytevo.tiledmapmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapMakerCreateLabelActivityTest {

    /**
     * Builds the starting intent with labelId set and runs the activity through setup, so its
     * views are created and resumed before a test touches them.
     */
    private ActivityController<MapMakerCreateLabelActivity> open() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), MapMakerCreateLabelActivity.class)
                .putExtra("labelId", "4");
        return Robolectric.buildActivity(MapMakerCreateLabelActivity.class, intent).setup();
    }

    @Test
    public void emptyTitleIsRefusedThenTheFormComesBackWithItsLabelId() {
        try (ActivityController<MapMakerCreateLabelActivity> controller = open()) {
            MapMakerCreateLabelActivity activity = controller.get();
            EditText title = activity.findViewById(R.id.adv_map_maker_label_title);
            // The title checked here is the same create-dungeon string the add-level screen uses.
            assertEquals(activity.getString(R.string.adv_map_maker_create_dungeon),
                    ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

            activity.findViewById(R.id.create).performClick();
            assertFalse(activity.isFinishing());
            assertEquals(activity.getString(R.string.adv_map_maker_label_title_is_empty), title.getError().toString());

            title.setText("Altar");
            ((EditText) activity.findViewById(R.id.adv_map_maker_label_party_desc)).setText("A cold stone altar.");
            ((EditText) activity.findViewById(R.id.adv_map_maker_label_complete_desc)).setText("Hides a lever.");
            activity.findViewById(R.id.create).performClick();

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            // The keys map form fields to extras: title to lName, party text to pDesc and complete
            // text to mDesc.
            assertEquals("Altar", result.getStringExtra("lName"));
            assertEquals("A cold stone altar.", result.getStringExtra("pDesc"));
            assertEquals("Hides a lever.", result.getStringExtra("mDesc"));
            assertEquals("4", result.getStringExtra("labelId"));
        }
    }

    @Test
    public void backCancelsAndStillHandsBackTheLabelId() {
        try (ActivityController<MapMakerCreateLabelActivity> controller = open()) {
            MapMakerCreateLabelActivity activity = controller.get();
            // Back with no input still sets a result, and both the canceled code and the echoed
            // labelId are required.
            activity.onBackPressed();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertEquals("4", shadowOf(activity).getResultIntent().getStringExtra("labelId"));
        }
    }
}
