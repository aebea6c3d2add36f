package com.cytevo.advmapmaker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import com.cytevo.advmapmaker.R;
import com.google.android.material.appbar.MaterialToolbar;

import java.io.File;

/**
 * Collects a new map's name, its first level's name and size, and returns them as "fName",
 * "lName", "lWidth" and "lHeight". The map name must be new under folderName/Maps. Back returns
 * RESULT_CANCELED with no data.
 */
public class MapMakerCreateMapActivity extends AppCompatActivity {
    private EditText mapName, levelName;
    private NumberPicker width, height;
    private String folderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adv_map_maker_activity_create_map);
        folderName = getIntent().getStringExtra("folderName");

        mapName = findViewById(R.id.adv_map_maker_create_map_name);
        levelName = findViewById(R.id.adv_map_maker_level_name);
        width = findViewById(R.id.adv_map_maker_level_width);
        height = findViewById(R.id.adv_map_maker_level_height);
        // The same range and start as a level added later in the editor.
        for (NumberPicker picker : new NumberPicker[]{width, height}) {
            picker.setMinValue(1);
            picker.setMaxValue(99);
            picker.setValue(20);
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.adv_map_maker_create_dungeon);
        toolbar.setNavigationOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        toolbar.inflateMenu(R.menu.adv_map_maker_create_menu);
        toolbar.setOnMenuItemClickListener(item -> create());
        findViewById(R.id.create).setOnClickListener(v -> create());
    }

    /**
     * Returns false, with the error on the field, when a name is empty or the map name is taken.
     */
    private boolean create() {
        String name = mapName.getText().toString();
        if (name.isEmpty()) {
            mapName.setError(getString(R.string.adv_map_maker_map_name_is_empty));
            return false;
        }
        File maps = new File(new File(getExternalFilesDir(null), folderName), "Maps");
        if (new File(maps, name + ".tmm").exists()) {
            mapName.setError(getString(R.string.adv_map_maker_map_name_exists));
            return false;
        }
        mapName.setError(null);
        if (levelName.getText().toString().isEmpty()) {
            levelName.setError(getString(R.string.adv_map_maker_level_name_is_empty));
            return false;
        }
        Intent intent = new Intent();
        intent.putExtra("fName", name);
        intent.putExtra("lName", levelName.getText().toString());
        intent.putExtra("lWidth", width.getValue());
        intent.putExtra("lHeight", height.getValue());
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }
}
