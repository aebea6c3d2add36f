/*
 * Collects a level name and a grid size and returns them to the caller. The width and height
 * pickers run from 1 to 99 and start at 20. Both the toolbar menu item and the create button
 * validate the name with checkErrors. When it passes, they finish with RESULT_OK carrying "lName",
 * "lWidth" and "lHeight". The navigation button finishes with RESULT_CANCELED and no data.
 */
package com.cytevo.tiledmapmaker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import com.cytevo.framework.view.FontableEditText;
import com.cytevo.tiledmapmaker.R;
import com.google.android.material.appbar.MaterialToolbar;

public class MapMakerAddLevelActivity extends AppCompatActivity
{
	private FontableEditText								adv_map_maker_level_name;
	private NumberPicker									adv_map_maker_level_width, adv_map_maker_level_height;
	private MaterialToolbar									toolbar;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adv_map_maker_activity_add_level);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		adv_map_maker_level_name = findViewById(R.id.adv_map_maker_level_name);
		adv_map_maker_level_width = findViewById(R.id.adv_map_maker_level_width);
		adv_map_maker_level_height = findViewById(R.id.adv_map_maker_level_height);
		// Both dimensions are bounded, so a level is at least 1x1 and at most 99x99 cells. The
		// default gives a 20x20 grid.
		adv_map_maker_level_width.setMinValue(1);
		adv_map_maker_level_width.setMaxValue(99);
		adv_map_maker_level_width.setValue(20);
		adv_map_maker_level_height.setMinValue(1);
		adv_map_maker_level_height.setMaxValue(99);
		adv_map_maker_level_height.setValue(20);


		toolbar.setNavigationOnClickListener(v -> dismiss());
		toolbar.setTitle(R.string.adv_map_maker_create_dungeon);
		toolbar.inflateMenu(R.menu.adv_map_maker_create_menu);
		toolbar.setOnMenuItemClickListener(item -> {
			if (checkErrors()) {
				Intent intent = new Intent();

				intent.putExtra("lName", adv_map_maker_level_name.getText().toString());
				intent.putExtra("lWidth", adv_map_maker_level_width.getValue());
				intent.putExtra("lHeight", adv_map_maker_level_height.getValue());

				setResult(RESULT_OK, intent);

				finish();
				return true;
			}
			// Returning false leaves the menu click unconsumed when the name is empty, and the
			// error stays on the field.
			return false;
		});

		// Builds the same result as the menu item, so the two entry points behave alike.
		findViewById(R.id.create).setOnClickListener(v -> {
			if (checkErrors()) {
				Intent intent = new Intent();

				intent.putExtra("lName", adv_map_maker_level_name.getText().toString());
				intent.putExtra("lWidth", adv_map_maker_level_width.getValue());
				intent.putExtra("lHeight", adv_map_maker_level_height.getValue());

				setResult(RESULT_OK, intent);

				finish();
			}
		});


	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.adv_map_maker_create_menu, menu);
		return true;
	}

	private void dismiss()
	{
		setResult(RESULT_CANCELED);

		finish();
	}

	/**
	 * Example: an empty name sets the error text and returns false, while "Cave" clears any
	 * earlier error and returns true. If the field was not found, the method returns false and
	 * shows nothing.
	 */
	private boolean checkErrors()
	{
		boolean valid = false;
		if (adv_map_maker_level_name != null) {
			if (adv_map_maker_level_name.getText().toString().isEmpty()) {
				adv_map_maker_level_name.setError(getResources().getString(R.string.adv_map_maker_level_name_is_empty));
			} else {
				adv_map_maker_level_name.setError(null);

				valid = true;
			}
		}

		return valid;
	}
}
