/*
 * Shows a stored map in a full-screen viewer fragment with editing off. The launch Intent or saved
 * state supplies the folder, the file name, the fog-of-war and write flags, an optional Parse
 * object id, and optional hidden and token data. Raw map bytes, when given, are first written to
 * local storage, and the file name is taken from them. When the fragment reports it is ready,
 * these values are packed into a MapViewerConfig. Closing, or a permitted back press, returns
 * RESULT_OK with the object id as "objId" when one exists.
 */
package com.cytevo.tiledmapmaker.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.MapViewerConfig;
import com.cytevo.framework.listeners.OnFragmentListener;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.fragments.MapMakerMapViewerFragment;
import com.cytevo.tiledmapmaker.utils.Utils;

public class MapViewActivity extends AppCompatActivity implements OnFragmentListener
{
	private String                              folderName = null, fileName = null;
	/**
	 * Not written to saved state, so after recreation these stay null until onFragmentReady reads
	 * them from the Intent again.
	 */
	private byte[]                              hiddenData = null, tokenData = null;
	private String                              parseObjId = null;
	private boolean                             hasFogWar = false, canWrite = false, useParseFile = false;


	private MapMakerMapViewerFragment           mapViewerFragment;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Applied before the layout is set, so the content is laid out under hidden system bars
		// from the start.
		enableImmersiveMode();

		setContentView(R.layout.activity_dungeon_view);

		if (savedInstanceState != null) {
			this.folderName = savedInstanceState.getString("folderName");
			this.fileName = savedInstanceState.getString("fName");
			this.parseObjId = savedInstanceState.getString("parseObjId");
			this.canWrite = savedInstanceState.getBoolean("canWrite");
			this.hasFogWar = savedInstanceState.getBoolean("hasFogWar");
			this.useParseFile = savedInstanceState.getBoolean("useParseFile");
			byte[]      fData = savedInstanceState.getByteArray("fData");
			// Raw map bytes are parsed only to learn the file name. The bytes are then written to
			// the folder, and that name replaces the one from the bundle.
			if (fData != null) {
				MapMakerMapFile mapFile = MapMakerMapFile.create(fData);
				Utils.getInstance().saveMapFile(this, mapFile.getFileName(), fData, this.folderName);
				this.fileName = mapFile.getFileName();
			}
		} else {
			retrieveFromIntent();
		}

		createView();
	}

	private void retrieveFromIntent()
	{
		MapMakerMapFile         mapFile = null;

		this.fileName = getIntent().getStringExtra("fName");
		this.folderName = getIntent().getStringExtra("folderName");
		this.hiddenData = getIntent().getByteArrayExtra("hiddenData");
		this.tokenData = getIntent().getByteArrayExtra("tokenData");
		this.parseObjId = getIntent().getStringExtra("parseObjId");
		this.canWrite = getIntent().getBooleanExtra("canWrite", false);
		this.hasFogWar = getIntent().getBooleanExtra("hasFogWar", false);
		this.useParseFile = getIntent().getBooleanExtra("useParseFile", false);

		byte[]                  fData = getIntent().getByteArrayExtra("fData");
		if (fData != null) {
			mapFile = MapMakerMapFile.create(fData);
			// The copy is saved under the name stored inside the map data. That name overrides any
			// "fName" extra, so the viewer opens the file just written.
			Utils.getInstance().saveMapFile(this, mapFile.getFileName(), fData, this.folderName);
			this.fileName = mapFile.getFileName();
		}
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("folderName", folderName);
		outState.putString("fName", fileName);
		outState.putString("parseObjId", this.parseObjId);
		outState.putBoolean("canWrite", this.canWrite);
		outState.putBoolean("hasFogWar", this.hasFogWar);
		outState.putBoolean("useParseFile", this.useParseFile);

		super.onSaveInstanceState(outState);
	}

	@Override public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		this.folderName = savedInstanceState.getString("folderName");
		this.parseObjId = savedInstanceState.getString("parseObjId");
		this.fileName = savedInstanceState.getString("fName");
		this.canWrite = savedInstanceState.getBoolean("canWrite");
		this.hasFogWar = savedInstanceState.getBoolean("hasFogWar");
		this.useParseFile = savedInstanceState.getBoolean("useParseFile");
	}


	@Override public void onFragmentAttached(Fragment fragment, int screen)
	{

	}

	@Override public void onFragmentReady(Fragment fragment, int screen)
	{
		// Screen id 1005 is the only one acted on here. retrieveFromIntent runs again, so the
		// config is built from the launch Intent even when state was restored, and any map bytes
		// are saved a second time.
		if (screen == 1005) {
			retrieveFromIntent();
			// The viewer is declared in the layout, so it is looked up by id rather than created
			// here.
			this.mapViewerFragment = (MapMakerMapViewerFragment) getSupportFragmentManager().findFragmentById(R.id.map_viewer_fragment);
			MapViewerConfig      viewerConfig = new MapViewerConfig();
			viewerConfig.hasFogOfWar = hasFogWar;
			viewerConfig.folderName = folderName;
			viewerConfig.fileName = fileName;
			viewerConfig.canWrite = canWrite;
			viewerConfig.hiddenData = hiddenData;
			viewerConfig.tokenData = tokenData;
			viewerConfig.useParseFile = useParseFile;
			// This activity only views maps, so edit mode is off here.
			viewerConfig.isEditMode = false;
			viewerConfig.parseObjId = this.parseObjId;
			this.mapViewerFragment.setConfig(viewerConfig);
		}
	}

	@Override public void onFragmentCloseAction()
	{
		Intent            intent = new Intent();

		if (this.parseObjId != null) {
			intent.putExtra("objId", this.parseObjId);
		}

		setResult(RESULT_OK, intent);

		finish();
	}

	private void createView()
	{
	}

	@Override public void onBackPressed()
	{
		// When the fragment is missing or refuses, the press is swallowed and the activity stays
		// open.
		if (mapViewerFragment != null && mapViewerFragment.allowBackPressed()) {
			Intent            intent = new Intent();

			if (this.parseObjId != null) {
				intent.putExtra("objId", this.parseObjId);
			}

			setResult(RESULT_OK, intent);

			finish();
		}
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Reapplied when focus returns, since the system bars can be shown again while another
		// window has focus.
		if (hasFocus) {
			enableImmersiveMode();
		}
	}

	protected void enableImmersiveMode()
	{
		// The sticky immersive flag exists from KitKat on, and older versions keep the default
		// bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

}
