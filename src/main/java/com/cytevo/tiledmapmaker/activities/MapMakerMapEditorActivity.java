package com.cytevo.tiledmapmaker.activities;

import androidx.appcompat.app.AppCompatActivity;

public class MapMakerMapEditorActivity extends AppCompatActivity {

    public void setBottomScroll(boolean enabled) {
    }
}
