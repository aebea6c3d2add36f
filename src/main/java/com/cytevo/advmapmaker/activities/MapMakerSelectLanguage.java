package com.cytevo.advmapmaker.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.tiledmapmaker.adapter.MapMakerLanguageAdapter;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Before a map is published: the user picks its language, whose code is stored in the file, and
 * the screen answers RESULT_OK with "fName" and "folderName" for the upload, which reads the file
 * again. The map's current language is shown selected.
 */
public class MapMakerSelectLanguage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String fileName = getIntent().getStringExtra("fName");
        String folderName = getIntent().getStringExtra("folderName");
        MapMakerMapFile map = Utils.getInstance().loadMapFile(this, fileName, folderName);
        // Like the viewer, a map that does not load closes the screen.
        if (map == null) {
            finish();
            return;
        }
        setContentView(R.layout.adv_map_maker_activity_select_language);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.adv_map_maker_select_language);
        toolbar.setNavigationOnClickListener(v -> finish());

        com.cytevo.framework.utils.Utils languages = com.cytevo.framework.utils.Utils.getInstance();
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        MapMakerLanguageAdapter adapter = new MapMakerLanguageAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setList(languages.getLanguageList());
        adapter.setSelected(languages.getLanguageFromCode(map.getLanguage()));
        // The adapter hands over the row's position and its language name.
        adapter.setListener((position, languageName) -> {
            map.setLanguage(languages.getLanguageCode(languageName));
            Utils.getInstance().saveMapFile(this, map.getFileName(), map.prepareSaveFileData(), folderName);
            Intent intent = new Intent();
            intent.putExtra("fName", fileName);
            intent.putExtra("folderName", folderName);
            setResult(RESULT_OK, intent);
            finish();
        });
    }
}
