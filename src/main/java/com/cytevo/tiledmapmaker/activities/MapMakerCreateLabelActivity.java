/*
 * Edits a map label's title and two descriptions and hands them back with the label id it was
 * opened for. The id comes from saved state when the activity is recreated, and otherwise from the
 * launch Intent. Saving through the menu or the create button requires a non-empty title and
 * returns RESULT_OK with "lName", "pDesc", "mDesc" and "labelId". Back and navigation return
 * RESULT_CANCELED but still carry "labelId".
 */
package com.cytevo.tiledmapmaker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.cytevo.framework.view.FontableEditText;
import com.cytevo.tiledmapmaker.R;
import com.google.android.material.appbar.MaterialToolbar;

public class MapMakerCreateLabelActivity extends AppCompatActivity
{
	/**
	 * Stays null when the activity is started without a "labelId" extra, and that null is passed
	 * back in every result.
	 */
	private String															labelId = null;
	private FontableEditText												adv_map_maker_label_title, adv_map_maker_label_party_desc, adv_map_maker_label_complete_desc;


	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Saved state wins over the Intent, so a recreated activity keeps the id it had.
		if (savedInstanceState != null) {
			this.labelId = savedInstanceState.getString("labelId");
		} else if (getIntent() != null && getIntent().getExtras() != null) {
			this.labelId = getIntent().getStringExtra("labelId");
		}

		setContentView(R.layout.adv_map_maker_activity_create_label);

		MaterialToolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		adv_map_maker_label_title = findViewById(R.id.adv_map_maker_label_title);
		adv_map_maker_label_party_desc = findViewById(R.id.adv_map_maker_label_party_desc);
		adv_map_maker_label_complete_desc = findViewById(R.id.adv_map_maker_label_complete_desc);

		toolbar.setNavigationOnClickListener(v -> dismiss());
		toolbar.setTitle(R.string.adv_map_maker_create_dungeon);
		toolbar.inflateMenu(R.menu.adv_map_maker_create_menu);
		toolbar.setOnMenuItemClickListener(item -> {
			if (checkErrors()) {
				Intent intent = new Intent();

				intent.putExtra("lName", adv_map_maker_label_title.getText().toString());
				intent.putExtra("pDesc", adv_map_maker_label_party_desc.getText().toString());
				intent.putExtra("mDesc", adv_map_maker_label_complete_desc.getText().toString());
				intent.putExtra("labelId", this.labelId);

				setResult(RESULT_OK, intent);

				finish();
				return true;
			}
			return false;
		});

		findViewById(R.id.create).setOnClickListener(v -> {
			if (checkErrors()) {
				Intent intent = new Intent();

				intent.putExtra("lName", adv_map_maker_label_title.getText().toString());
				intent.putExtra("pDesc", adv_map_maker_label_party_desc.getText().toString());
				intent.putExtra("mDesc", adv_map_maker_label_complete_desc.getText().toString());
				intent.putExtra("labelId", this.labelId);

				setResult(RESULT_OK, intent);

				finish();
			}
		});
	}


	@Override public void onSaveInstanceState(Bundle outState)
	{
		// The key is written only for a non-null id. On restore a missing key reads back as null,
		// which matches the value that was saved.
		if (this.labelId != null) {
			outState.putString("labelId", this.labelId);
		}

		super.onSaveInstanceState(outState);
	}

	@Override public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate and sets the same id again from the same bundle.
		this.labelId = savedInstanceState.getString("labelId");
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.adv_map_maker_create_menu, menu);
		return true;
	}

	/**
	 * Back is routed through dismiss so the caller still receives the label id on cancel.
	 */
	@Override public void onBackPressed()
	{
		dismiss();
	}

	private void dismiss()
	{
		Intent intent = new Intent();

		// The id is returned even when cancelling, so the caller can tell which label the screen
		// was for.
		intent.putExtra("labelId", this.labelId);

		setResult(RESULT_CANCELED, intent);

		finish();
	}

	/**
	 * Only the title is checked, and both descriptions may be empty. Example: a blank title shows
	 * the error and returns false.
	 */
	private boolean checkErrors()
	{
		boolean valid = false;
		if (adv_map_maker_label_title != null) {
			if (adv_map_maker_label_title.getText().toString().isEmpty()) {
				adv_map_maker_label_title.setError(getResources().getString(R.string.adv_map_maker_label_title_is_empty));
			} else {
				adv_map_maker_label_title.setError(null);

				valid = true;
			}
		}

		return valid;
	}
}
