/*
 * Sets up the map view, its tool fragments and the tile picker sheet in onCreate, then opens the
 * map in onPostCreate, either by writing a new map file at once or by reading one and filling the
 * view on a worker thread. Once completeData sets loaded, the level menu works, level and label
 * results apply, and saveMap may write. Every fragment reports edits through one shared listener,
 * which reschedules a single autosave runnable on the map view. saveMap writes only when one of
 * the view's four byte arrays differs from the map file's. In export mode nothing is saved, and
 * the activity finishes when the generator reports that it is done.
 */
package com.cytevo.tiledmapmaker.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;

import com.cytevo.advmapmaker.engine.utils.UndoRedoTool;
import com.cytevo.advmapmaker.items.MapMakerDungeonLevel;
import com.cytevo.advmapmaker.items.MapMakerLabelItem;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.framework.fragments.ColorView;
import com.cytevo.framework.listeners.OnWalletPackageListener;
import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.TutorialHandler;
import com.cytevo.framework.utils.WalletHandler;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.adapter.MapMakerSpinnerLevelAdapter;
import com.cytevo.tiledmapmaker.fragments.MapMakerAnchorFragment;
import com.cytevo.tiledmapmaker.fragments.MapMakerBottomToolFragment;
import com.cytevo.tiledmapmaker.fragments.MapMakerCategoryContainerFragment;
import com.cytevo.tiledmapmaker.fragments.MapMakerLateralLayoutFragment;
import com.cytevo.tiledmapmaker.fragments.MapMakerRightToolFragment;
import com.cytevo.tiledmapmaker.fragments.MapMakerRotateFragment;
import com.cytevo.tiledmapmaker.fragments.MapMakerScaleFragment;
import com.cytevo.tiledmapmaker.fragments.MapMakerTokenLayoutFragment;
import com.cytevo.tiledmapmaker.fragments.MapMakerVisibilityFragment;
import com.cytevo.tiledmapmaker.items.MapMakerTileStruct;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnMapModifiedListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnProgressListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnSelectedTileListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnToolListener;
import com.cytevo.tiledmapmaker.utils.ImageGenerator;
import com.cytevo.tiledmapmaker.utils.MapTutorialSetting;
import com.cytevo.tiledmapmaker.utils.PdfGenerator;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The map editor: the map view with its tool fragments. It opens the map named by "fName" in
 * "folderName", or creates it with its first level when "newMap" is set ("lName", "lWidth",
 * "lHeight"). With "justPDF" or "justImage" it only exports the map and finishes. Changes are
 * saved to the map file shortly after the map is modified, when the editor pauses and when it is
 * left.
 */
public class MapMakerMapEditorActivity extends AppCompatActivity {

    /**
     * Request codes for the activities started for a result; onActivityResult routes on them.
     */
    private static final int REQUEST_ADD_LEVEL = 2001;
    private static final int REQUEST_CREATE_LABEL = 2002;
    private static final int REQUEST_SHOP = 2003;
    // the app's version, as MainActivity names it
    private static final String EDITOR_VERSION = "1.1.6";
    /**
     * Passed with EDITOR_VERSION to MapMakerMapFile.newMap when a map is created.
     */
    private static final int EDITOR_NUM_VERSION = 116;

    /**
     * The map view. All map data is read from it and written into it.
     */
    private MapMakerTiledMapView grid;
    private MapMakerLateralLayoutFragment lateral;
    private MapMakerBottomToolFragment bottom;
    private MapMakerCategoryContainerFragment container;
    private BottomSheetBehavior<View> sheet;
    private Spinner levelSpinner;
    private TextView title;
    /**
     * Shown while loadMap fills the view on its worker thread.
     */
    private AzaProgressBar progressDialog;
    /**
     * Passed to TutorialHandler when the two-finger tutorial is shown.
     */
    private final MapTutorialSetting setting = new MapTutorialSetting();

    /**
     * Null until createMap or loadMap sets it. saveMap compares the view's arrays against its
     * arrays.
     */
    private MapMakerMapFile mapFile;
    private String fileName;
    private String folderName;
    /**
     * loaded is set only in completeData. It guards saveMap, the level menu, and the level and
     * label results.
     */
    private boolean newMap, justPDF, justImage, loaded;
    /**
     * One Runnable instance, so removeCallbacks finds the pending post; a fresh method reference
     * would be a different object and would not be removed.
     */
    private final Runnable autosave = this::saveMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adv_map_maker_activity_map_editor);

        Intent intent = getIntent();
        // fName and folderName are required; onPostCreate finishes the editor if either is
        // missing.
        fileName = intent.getStringExtra("fName");
        folderName = intent.getStringExtra("folderName");
        newMap = intent.getBooleanExtra("newMap", false);
        justPDF = intent.getBooleanExtra("justPDF", false);
        justImage = intent.getBooleanExtra("justImage", false);
        // A new map is on disk from its first start on, so a recreated editor opens that file.
        if (savedInstanceState != null && savedInstanceState.getString("fName") != null) {
            fileName = savedInstanceState.getString("fName");
            newMap = false;
        }

        grid = findViewById(R.id.adv_map_maker_gridImageView);
        title = findViewById(R.id.adv_map_maker_title);
        levelSpinner = findViewById(R.id.adv_map_maker_level_spinner);
        // The tile picker sheet. Tools and tile picks expand or collapse it.
        sheet = BottomSheetBehavior.from(findViewById(R.id.adv_map_maker_editor_sheet));
        FragmentContainerView lateralContainer = findViewById(R.id.adv_map_maker_editor_lateral);
        RelativeLayout openLateral = findViewById(R.id.adv_map_maker_open_lateral);
        FragmentContainerView anchorContainer = findViewById(R.id.adv_map_maker_editor_anchor);
        FragmentContainerView scaleContainer = findViewById(R.id.adv_map_maker_editor_scale);
        FragmentContainerView rotateContainer = findViewById(R.id.adv_map_maker_editor_rotate);
        FragmentContainerView visibilityContainer = findViewById(R.id.adv_map_maker_editor_visibility);
        FragmentContainerView colorContainer = findViewById(R.id.adv_map_maker_editor_color);

        FragmentManager fm = getSupportFragmentManager();
        // These fragments are declared in the layout and found by id. Each cast assumes the layout
        // places that exact type there.
        lateral = (MapMakerLateralLayoutFragment) fm.findFragmentById(R.id.adv_map_maker_editor_lateral);
        bottom = (MapMakerBottomToolFragment) fm.findFragmentById(R.id.adv_map_maker_editor_bottom_tools);
        MapMakerRightToolFragment right = (MapMakerRightToolFragment) fm.findFragmentById(R.id.adv_map_maker_editor_right_tools);
        container = (MapMakerCategoryContainerFragment) fm.findFragmentById(R.id.adv_map_maker_editor_category);
        MapMakerTokenLayoutFragment token = (MapMakerTokenLayoutFragment) fm.findFragmentById(R.id.adv_map_maker_editor_token_layout);

        // A change is saved a second after the last one, so a drag is written once.
        MapMakerOnMapModifiedListener modified = () -> {
            grid.removeCallbacks(autosave);
            // Edits at 0 ms and 600 ms: the second removes the first post, so one save runs at
            // 1600 ms.
            grid.postDelayed(autosave, 1000);
        };

        // The stacks are shared by every map, so a new editor starts with empty ones.
        UndoRedoTool.getInstance().reset();

        // The lateral layout hands the listener to its list only when the map view links it.
        lateral.setOnMapModifiedListener(modified);
        token.setOnMapModifiedListener(modified);
        // The map view gets every tool fragment, so it can drive them as the user edits.
        grid.setLateralLayoutFragment(lateral);
        grid.setBottomToolFragment(bottom);
        grid.setRightToolFragment(right);
        grid.setCategoryContainer(container);
        grid.setTokenLayout(token);
        grid.setCloseLateralLayout(openLateral, lateralContainer);
        // Tapping the handle opens the lateral layout again; setCloseLateralLayout gives the view
        // that handle and its container.
        openLateral.setOnClickListener(v -> grid.setLateralLayoutVisible(true));

        // The bottom tools get each popup fragment together with the container that shows or hides
        // it.
        bottom.setMapMakerAnchorFragment((MapMakerAnchorFragment) fm.findFragmentById(R.id.adv_map_maker_editor_anchor), anchorContainer);
        bottom.setMapMakerScaleFragment((MapMakerScaleFragment) fm.findFragmentById(R.id.adv_map_maker_editor_scale), scaleContainer);
        bottom.setMapMakerRotateFragment((MapMakerRotateFragment) fm.findFragmentById(R.id.adv_map_maker_editor_rotate), rotateContainer);
        bottom.setMapMakerVisibilityFragment((MapMakerVisibilityFragment) fm.findFragmentById(R.id.adv_map_maker_editor_visibility), visibilityContainer);
        bottom.setOnMapModifiedListener(modified);
        // Picking the item tool expands the sheet so a tile can be chosen; the pan tool collapses
        // it.
        bottom.setOnBottomToolListener(new MapMakerOnToolListener() {
            @Override
            public void onItemClicked() {
                sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            @Override
            public void onPanClicked() {
                sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            @Override
            public void onLabelClicked() {
            }
        });

        // Of the right tools, only the label tool acts here: it collapses the sheet.
        right.setOnRightToolListener(new MapMakerOnToolListener() {
            @Override
            public void onItemClicked() {
            }

            @Override
            public void onPanClicked() {
            }

            @Override
            public void onLabelClicked() {
                sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        right.setColorPopupView((ColorView) fm.findFragmentById(R.id.adv_map_maker_editor_color), colorContainer);

        container.setOnSelectedTileListener(new MapMakerOnSelectedTileListener() {
            @Override
            public void onSelectedPurchaseTile(String purchaseId) {
                // A locked tile opens the shop on its purchase id. REQUEST_SHOP refreshes the
                // packs whatever the result.
                Intent shop = new Intent(MapMakerMapEditorActivity.this, ShopActivity.class);
                shop.putExtra("id", purchaseId);
                startActivityForResult(shop, REQUEST_SHOP);
            }

            @Override
            public void onSelectedTile(MapMakerTileStruct tile, int cat, int subCat) {
                // A null tile only tells that the selection was cleared.
                if (tile != null) {
                    sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }

            @Override
            public void onSelectedCategory(int position) {
            }
        });
        container.setOnCloseListener(() -> sheet.setState(BottomSheetBehavior.STATE_COLLAPSED));
        // Asynchronous: the wallet answers later on the main thread and then unlocks the owned
        // tiles.
        refreshPurchases();
        sheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // onSlide runs as the sheet moves, so the category container follows the drag
                // offset.
                container.updateAnimation(slideOffset);
            }
        });

        // A new or changed label opens the label form. The answer comes back under
        // REQUEST_CREATE_LABEL with the same labelId.
        grid.setMapMakerOnLabelModified(labelId -> {
            Intent label = new Intent(this, MapMakerCreateLabelActivity.class);
            label.putExtra("labelId", labelId);
            startActivityForResult(label, REQUEST_CREATE_LABEL);
        });
        grid.setTwoFingerListener(isTwoFinger -> {
            if (isTwoFinger) {
                // Only the start of a two-finger gesture asks for the tutorial; TutorialHandler
                // decides whether it shows.
                TutorialHandler.getInstance().showTutorial(this, MapTutorialSetting.TUTORIAL_MAP_EDITOR_TWO_FINGER, setting);
            }
        });

        grid.setIsMaster(true);
        grid.setEditMode(true);
        grid.setFogOfWarEnabled(false);

        // Close goes through onBackPressed, so an open sheet is collapsed first and the map is
        // saved before finishing.
        findViewById(R.id.adv_map_maker_close).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.adv_map_maker_menu).setOnClickListener(this::showLevelMenu);
        // Created here and shown by loadMap.
        progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.adv_map_maker_loading));
    }

    /**
     * The map is opened once the fragments have their views, so that the lists take its items.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without a file name or a folder there is nothing to open, so the editor ends.
        if (fileName == null || folderName == null) {
            finish();
        } else if (newMap) {
            createMap();
        } else {
            loadMap();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the file's current name, which createMap may have changed from the intent's, so a
        // recreated editor reopens the file on disk. mapFile is null if loading failed.
        if (mapFile != null) {
            outState.putString("fName", mapFile.getFileName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Covers leaving by the home button or another app. saveMap returns at once if nothing
        // changed.
        saveMap();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending autosave, so it does not run after the editor is destroyed.
        grid.removeCallbacks(autosave);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an expanded tile sheet. Only a second back saves and leaves.
        if (sheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        }
        saveMap();
        // RESULT_OK is always sent back when the user leaves this way.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Turns dragging of the tile picker sheet off while a tile group's grid is open.
     */
    public void setBottomScroll(boolean enabled) {
        sheet.setDraggable(enabled);
    }

    private void createMap() {
        // Builds the first level in the view. Width and height default to 20 when the extras are
        // missing.
        byte[] data = grid.createNewDungeon(fileName, getIntent().getStringExtra("lName"),
                getIntent().getIntExtra("lWidth", 20), getIntent().getIntExtra("lHeight", 20));
        // The author is read from the user's "Author" field; it stays null when nobody is logged
        // in.
        String author = ParseUser.getCurrentUser() != null ? ParseUser.getCurrentUser().getString("Author") : null;
        // The first argument is fileName with '/' and '\\' turned into '_', so "Keep/North"
        // becomes "Keep_North"; the raw name is passed second.
        mapFile = MapMakerMapFile.newMap(fileName.replace('/', '_').replace('\\', '_'), fileName, author, null,
                EDITOR_NUM_VERSION, EDITOR_VERSION, data, grid.getHiddenData(), grid.getLabelData(), grid.getTokenData());
        // The name given may be taken already; the map gets a free one.
        File maps = new File(new File(getExternalFilesDir(null), folderName), "Maps");
        // The loop checks "<name>.tmm" in <external files>/<folder>/Maps and calls changeFileName
        // each time the name is taken.
        while (new File(maps, mapFile.getFileName() + ".tmm").exists()) {
            mapFile.changeFileName();
        }
        // The new map is written at once. The file then exists for onSaveInstanceState and for
        // later loads.
        Utils.getInstance().saveMapFile(this, mapFile.getFileName(), mapFile.prepareSaveFileData(), folderName);
        completeData();
    }

    /**
     * Loads the map file off the main thread, as the viewer does, and offers the conversion of a
     * map of an older version.
     */
    private void loadMap() {
        // Runs on the calling thread; only the filling of the view goes to the worker thread.
        mapFile = Utils.getInstance().loadMapFile(this, fileName, folderName);
        // A missing file, or one with empty map data, ends the editor.
        if (mapFile == null || mapFile.getData() == null || mapFile.getData().length == 0) {
            finish();
            return;
        }
        // The four arrays are read here, so the worker thread and the dialog buttons use the same
        // arrays.
        byte[] data = mapFile.getData(), hidden = mapFile.getHiddenData(), labels = mapFile.getLabelData(), tokens = mapFile.getTokenData();
        progressDialog.show();
        new Thread(() -> {
            // setData returns 0 on success, otherwise a string resource id that becomes the dialog
            // message.
            int errorVersion = grid.setData(this, data, hidden, labels, tokens, false);
            runOnUiThread(() -> {
                // The dialog is dismissed only while it shows, so a dialog that is already gone is
                // left alone.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (errorVersion == 0) {
                    completeData();
                    return;
                }
                grid.invalidate();
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle(R.string.adv_map_maker_warning);
                builder.setMessage(errorVersion);
                // Only this error offers conversion. Cancelling ends the editor, and any other
                // error ends it after OK.
                if (errorVersion == R.string.adv_map_maker_upper_dungeon_version) {
                    builder.setPositiveButton(R.string.adv_map_maker_yes, (dialogInterface, i) -> {
                        // If the conversion fails, its own message is shown and OK ends the
                        // editor; on success the map opens as usual.
                        int errorVersionUpdate = grid.tryUpdate(this, data, hidden, labels, tokens, true);
                        if (errorVersionUpdate != 0) {
                            MaterialAlertDialogBuilder builderUpdate = new MaterialAlertDialogBuilder(this);
                            builderUpdate.setTitle(R.string.adv_map_maker_warning);
                            builderUpdate.setMessage(errorVersionUpdate);
                            builderUpdate.setPositiveButton(R.string.adv_map_maker_ok, (dialogInterface1, i1) -> finish());
                            builderUpdate.show();
                        } else {
                            completeData();
                        }
                    });
                    builder.setNegativeButton(R.string.adv_map_maker_cancel, (dialogInterface, i) -> finish());
                } else {
                    builder.setPositiveButton(R.string.adv_map_maker_ok, (dialogInterface, i) -> finish());
                }
                builder.show();
            });
        }).start();
    }

    /**
     * Shows the loaded map on its first level; in export mode it runs the export instead.
     */
    private void completeData() {
        // Set before export. saveMap still returns in export mode because it checks justPDF and
        // justImage.
        loaded = true;
        title.setText(grid.getDungeonName());
        // Opening level 0 relies on the map having a level; the level menu never deletes the last
        // one.
        grid.prepareView(grid.getLevelData().get(0));
        showLevels(grid.getLevelData().get(0));
        if (justPDF || justImage) {
            export();
        }
    }

    private void showLevels(MapMakerDungeonLevel selected) {
        ArrayList<MapMakerDungeonLevel> levels = grid.getLevelData();
        // A new adapter over the view's level list is built each time, so the spinner shows any
        // levels added or deleted.
        MapMakerSpinnerLevelAdapter adapter = new MapMakerSpinnerLevelAdapter(this, R.layout.adv_map_maker_simple_fontable_view, levels);
        adapter.setDropDownViewResource(R.layout.adv_map_maker_simple_fontable_view);
        levelSpinner.setAdapter(adapter);
        // The selection fires onItemSelected. The check below keeps it from preparing the level
        // that is already shown again.
        levelSpinner.setSelection(levels.indexOf(selected));
        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                MapMakerDungeonLevel level = (MapMakerDungeonLevel) adapterView.getItemAtPosition(i);
                if (level != grid.getCurrentLevel()) {
                    grid.prepareView(level);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void showLevelMenu(View view) {
        // Before the map is loaded, the menu does nothing.
        if (!loaded) {
            return;
        }
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.adv_map_maker_editor_levels, popup.getMenu());
        // The map keeps at least one level.
        popup.getMenu().findItem(R.id.adv_map_maker_delete_level).setEnabled(grid.getLevelData().size() > 1);
        popup.setOnMenuItemClickListener(item -> {
            // The level is captured when the item is clicked, so the confirmation acts on the
            // level that was current then.
            MapMakerDungeonLevel level = grid.getCurrentLevel();
            if (item.getItemId() == R.id.adv_map_maker_add_level) {
                startActivityForResult(new Intent(this, MapMakerAddLevelActivity.class), REQUEST_ADD_LEVEL);
            } else if (item.getItemId() == R.id.adv_map_maker_delete_level) {
                confirm(R.string.adv_map_maker_delete_level, R.string.adv_map_maker_delete_level_msg, level, () -> {
                    grid.deleteLevel(level.id);
                    // After a delete, the first level is shown and the spinner is rebuilt from the
                    // shortened list.
                    MapMakerDungeonLevel first = grid.getLevelData().get(0);
                    grid.prepareView(first, true);
                    showLevels(first);
                });
            } else if (item.getItemId() == R.id.adv_map_maker_clear_level) {
                confirm(R.string.adv_map_maker_clear_level, R.string.adv_map_maker_clear_level_msg, level, () -> {
                    grid.clearLevel(level.id);
                    grid.prepareView(level, true);
                });
            }
            return true;
        });
        popup.show();
    }

    /**
     * Asks before a level is deleted or cleared. The undo steps may name its items, so they go.
     */
    private void confirm(int titleId, int messageId, MapMakerDungeonLevel level, Runnable change) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(titleId);
        // "**VAR**" in the message is replaced by the level's name.
        builder.setMessage(getResources().getString(messageId).replace("**VAR**", level.name));
        builder.setPositiveButton(R.string.adv_map_maker_yes, (dialogInterface, i) -> {
            // Switches the tools to pan before the level changes.
            bottom.clickedPan();
            UndoRedoTool.getInstance().reset();
            change.run();
            grid.invalidate();
            // The change is saved at once rather than on the timer.
            saveMap();
        });
        builder.setNegativeButton(R.string.adv_map_maker_no, (dialogInterface, i) -> {
        });
        builder.show();
    }

    /**
     * Unlocks the tiles of the asset packs in the user's wallet; with no wallet none is unlocked.
     */
    private void refreshPurchases() {
        WalletHandler.getInstance().checkPackage(this, new OnWalletPackageListener() {
            @Override
            public void onPackageCheck(ArrayList<String> ownedSkus) {
                container.updatePurchase(ownedSkus);
            }

            @Override
            public void onUserNotLogged() {
                container.updatePurchase(null);
            }

            @Override
            public void onFailed() {
                container.updatePurchase(null);
            }

            @Override
            public void onOffline() {
                container.updatePurchase(null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Shop results are handled before the loaded check, so packs are refreshed even while the
        // map is still loading.
        if (requestCode == REQUEST_SHOP) {
            refreshPurchases();
        } else if (!loaded || data == null) {
            return;
        } else if (requestCode == REQUEST_ADD_LEVEL && resultCode == RESULT_OK) {
            // addLevel appends the new level, so the last entry of the list is the one shown.
            grid.addLevel(data.getStringExtra("lName"), data.getIntExtra("lWidth", 20), data.getIntExtra("lHeight", 20));
            MapMakerDungeonLevel level = grid.getLevelData().get(grid.getLevelData().size() - 1);
            grid.prepareView(level);
            showLevels(level);
            saveMap();
        } else if (requestCode == REQUEST_CREATE_LABEL && data.getStringExtra("labelId") != null) {
            String labelId = data.getStringExtra("labelId");
            MapMakerLabelItem label = grid.getLabel(labelId);
            // The label's fields change only when the form was confirmed and the label still
            // exists on the map.
            if (resultCode == RESULT_OK && label != null) {
                label.title = data.getStringExtra("lName");
                label.partyDesc = data.getStringExtra("pDesc");
                label.masterDesc = data.getStringExtra("mDesc");
            } else if (resultCode == RESULT_CANCELED) {
                // A label left without a title is taken off the map again.
                lateral.searchAndDeleteLabel(Integer.parseInt(labelId));
                grid.invalidate();
            }
            // Saves after any label result, including result codes that changed nothing; saveMap
            // then finds no difference and returns.
            saveMap();
        }
    }

    /**
     * Writes the map file when the map differs from it, as a new version of the map.
     */
    private void saveMap() {
        // Export runs on a loaded map but never writes it.
        if (!loaded || justPDF || justImage) {
            return;
        }
        byte[] data = grid.getData(), hidden = grid.getHiddenData(), labels = grid.getLabelData(), tokens = grid.getTokenData();
        // A pause with no edits gives four equal pairs of arrays, so nothing is written.
        if (Arrays.equals(data, mapFile.getData()) && Arrays.equals(hidden, mapFile.getHiddenData())
                && Arrays.equals(labels, mapFile.getLabelData()) && Arrays.equals(tokens, mapFile.getTokenData())) {
            return;
        }
        mapFile.progressUpdate();
        // The file is built from the view's current arrays; the arrays held in mapFile are not
        // used.
        Utils.getInstance().saveMapFile(this, mapFile.getFileName(),
                mapFile.prepareSaveFileData(data, hidden, labels, tokens), folderName);
    }

    private void export() {
        String message = getResources().getString(R.string.adv_map_maker_image_maker_progress);
        // "**AZA**" in the message is replaced by the percentage, starting at "0%"; a progress of
        // 45 shows "45%".
        AzaProgressBar finiteProgressDialog = AzaProgressBar.createFiniteProgressBar(this, message.replace("**AZA**", "0%"));
        finiteProgressDialog.show();
        MapMakerOnProgressListener listener = new MapMakerOnProgressListener() {
            @Override
            public void onProgress(int progress) {
                finiteProgressDialog.updateFiniteProgress(progress, message.replace("**AZA**", progress + "%"));
            }

            @Override
            public void onProgressComplete(boolean result, Uri uri) {
                finiteProgressDialog.dismiss();
                // The caller gets RESULT_OK only when the generator reports success. The editor
                // ends either way.
                setResult(result ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        };
        // When both flags are set, justPDF wins and a PDF is made.
        if (justPDF) {
            PdfGenerator.getInstance().createPdf(this, mapFile, grid, listener);
        } else {
            ImageGenerator.getInstance().createImage(this, mapFile, grid, listener);
        }
    }
}
