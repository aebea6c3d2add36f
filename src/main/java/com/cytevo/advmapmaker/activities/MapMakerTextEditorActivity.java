package com.cytevo.advmapmaker.activities;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.Utils;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Edits the texts of the map "fName" under "folderName": name, author, short and long description.
 * A change counts as a new version of the map, so that it can be sent as an update. The caller
 * reloads its list whatever the result.
 */
public class MapMakerTextEditorActivity extends AppCompatActivity {
    private EditText name, author, shortDesc, longDesc;
    private MapMakerMapFile map;
    private String folderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folderName = getIntent().getStringExtra("folderName");
        map = Utils.getInstance().loadMapFile(this, getIntent().getStringExtra("fName"), folderName);
        // Like the viewer, a map that does not load closes the screen.
        if (map == null) {
            finish();
            return;
        }
        setContentView(R.layout.adv_map_maker_activity_text_editor);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.adv_map_maker_edit_map_text);
        toolbar.setNavigationOnClickListener(v -> finish());

        name = findViewById(R.id.adv_map_maker_text_name);
        author = findViewById(R.id.adv_map_maker_text_author);
        shortDesc = findViewById(R.id.adv_map_maker_text_short_desc);
        longDesc = findViewById(R.id.adv_map_maker_text_long_desc);
        name.setText(map.getName());
        author.setText(map.getAuthor());
        shortDesc.setText(map.getShortDesc());
        longDesc.setText(map.getLongDesc());

        findViewById(R.id.adv_map_maker_text_save).setOnClickListener(v -> save());
    }

    private void save() {
        String newName = name.getText().toString();
        if (newName.isEmpty()) {
            name.setError(getString(R.string.adv_map_maker_map_name_is_empty));
            return;
        }
        String newAuthor = author.getText().toString();
        String newShort = shortDesc.getText().toString();
        String newLong = longDesc.getText().toString();
        if (changed(map.getName(), newName) || changed(map.getAuthor(), newAuthor)
                || changed(map.getShortDesc(), newShort) || changed(map.getLongDesc(), newLong)) {
            map.setName(newName);
            map.setAuthor(newAuthor);
            map.setShortDesc(newShort);
            map.setLongDesc(newLong);
            map.progressUpdate();
            Utils.getInstance().saveMapFile(this, map.getFileName(), map.prepareSaveFileData(), folderName);
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A field shows a missing text as empty, so null and "" are the same text.
     */
    private static boolean changed(String old, String now) {
        return !now.equals(old == null ? "" : old);
    }
}
