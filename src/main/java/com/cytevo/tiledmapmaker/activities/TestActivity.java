/*
 * Shows a test layout and passes its zoom surface view to a new MapViewHandler through
 * prepareSurfaceView.
 */
package com.cytevo.tiledmapmaker.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.utils.MapViewHandler;
import com.cytevo.tiledmapmaker.view.TestView;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test);

        TestView zoomSurfaceView = findViewById(R.id.zoom_surface_view);

        MapViewHandler mapViewHandler = new MapViewHandler();
        // The handler is kept only as a local, and nothing here refers to it after setup.
        mapViewHandler.prepareSurfaceView(this, zoomSurfaceView);
    }
}
