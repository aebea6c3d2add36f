/*
 * Shows a saved tiled map and lets the user view levels, read or edit labels, run a fog-of-war
 * tool and switch into a reduced party view. The host attaches the fragment, which builds its
 * views, and then calls setConfig. setConfig leads to loadFromFile, which loads the map file once;
 * prepareView decodes it on a worker thread into the MapMakerTiledMapView, and completeData then
 * wires the level spinner, label panel, menu and click handlers on the UI thread. The fields
 * mapFile, config, currentLevel, partyMode, currentParseObject and progressDialog are shared by
 * these steps and by the save paths. Label and hidden-data edits are written back to the local map
 * file or to a Parse "TiledMaps" object, and allowBackPressed lets the host close open panels one
 * at a time before leaving.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.cytevo.advmapmaker.items.MapMakerDungeonLevel;
import com.cytevo.advmapmaker.items.MapMakerLabelItem;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.MapViewerConfig;
import com.cytevo.framework.listeners.OnFragmentListener;
import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ParseFileUtils;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.framework.utils.TutorialHandler;
import com.cytevo.framework.utils.Utils;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.adapter.MapMakerSpinnerLevelAdapter;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnGridImageClickListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnProgressListener;
import com.cytevo.tiledmapmaker.utils.ImageGenerator;
import com.cytevo.tiledmapmaker.utils.MapTutorialSetting;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The host activity must implement OnFragmentListener, or onAttach throws. setConfig must come
 * after onCreateView, because loadFromFile and prepareView use the views found there.
 */
public class MapMakerMapViewerFragment extends Fragment {

    /**
     * Assigned in onAttach and again in onCreateView. It receives onFragmentCloseAction when the
     * user closes the viewer or a load or upgrade fails.
     */
    private OnFragmentListener listener;
    private MapMakerTiledMapView grid;
    private TextView title;
    private View makerTokenLayout;
    private MapMakerFogOfWarToolFragment fogOfWarToolFragment;
    private MapMakerLabelViewFragment labelViewFragment;
    private View labelTrigger;
    private View partyModeTrigger;
    private View labelLayout, labelOverlay, menuLayout;
    private FrameLayout lateralDivider;
    private TextView mapTypeView;
    private MapViewerConfig config;
    private MapMakerRotateFragment mapMakerRotateFragment;
    private Spinner level_spinner;
    /**
     * Created lazily on the first image export and reused by later exports.
     */
    AzaProgressBar finiteProgressDialog;
    /**
     * Holds a level id, not a spinner position. A value of -1 makes completeData pick the first
     * level the grid reports.
     */
    private int currentLevel = 0;
    /**
     * Stays null until loadParseFile fetches the object. After that, checkParseObject and
     * saveHiddenData write to this cached object without another query.
     */
    private ParseObject currentParseObject;
    /**
     * Loaded once; loadFromFile keeps a non-null instance instead of reading the file again.
     */
    private MapMakerMapFile mapFile = null;
    private boolean partyMode = false;

    /**
     * First built in onCreateView with the loading text. loadParseFile and saveMapParseObject
     * replace it with an uploading dialog, so whichever instance is current is the one that gets
     * dismissed.
     */
    private AzaProgressBar progressDialog;
    private View fogTrigger;

    /**
     * These four arrays are kept after prepareView so the version-upgrade path can pass the same
     * bytes to grid.tryUpdate.
     */
    private byte[] dungeonData;
    private byte[] dungeonHiddenData;
    private byte[] dungeonTokenData;
    private byte[] dungeonLabelData;
    private MapMakerTokenLayoutFragment mapMakerTokenLayoutFragment;

    /**
     * Shared by every TutorialHandler.showTutorial call in this class.
     */
    private MapTutorialSetting setting = new MapTutorialSetting();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Views and child fragments are looked up once here. Every later method assumes these
        // lookups succeeded.
        View v = inflater.inflate(R.layout.adv_map_maker_fragment_map_viewer, container, false);

        grid = v.findViewById(R.id.adv_map_maker_gridImageView);
        level_spinner = v.findViewById(R.id.adv_map_maker_level_spinner);
        title = v.findViewById(R.id.adv_map_maker_title);
        makerTokenLayout = v.findViewById(R.id.adv_map_maker_maker_token_layout);

        // The fog, label, token and rotate panels are child fragments declared in the inflated
        // layout, so they are found by id rather than created here.
        fogOfWarToolFragment = (MapMakerFogOfWarToolFragment)
                getChildFragmentManager().findFragmentById(R.id.adv_map_maker_fog_of_war_tool);

        labelViewFragment = (MapMakerLabelViewFragment)
                getChildFragmentManager().findFragmentById(R.id.adv_map_maker_label_list);

        labelTrigger = v.findViewById(R.id.adv_map_maker_label_trigger);
        fogTrigger = v.findViewById(R.id.adv_map_maker_visibility_trigger);
        labelLayout = v.findViewById(R.id.adv_map_maker_labelLayout);
        labelOverlay = v.findViewById(R.id.adv_map_maker_overlay);
        menuLayout = v.findViewById(R.id.adv_map_maker_menu);
        partyModeTrigger = v.findViewById(R.id.adv_map_maker_party_mode);

        lateralDivider = v.findViewById(R.id.adv_map_maker_lateral_divider);
        mapTypeView = v.findViewById(R.id.adv_map_maker_type_view);

        // If the dice app is installed, it is opened straight into a room named after the map.
        // Otherwise the user is asked whether to open the dice page.
        v.findViewById(R.id.adv_map_maker_dice_roller).setOnClickListener(view -> {
            if (Utils.getInstance().isPackageInstalled(
                    getResources().getString(R.string.framework_dice_pkg),
                    getContext().getPackageManager())
            ) {
                // With no map loaded yet, nothing is launched, and the return below still skips
                // the install prompt.
                if (mapFile != null && getContext() != null) {
                    try {
                        String name = mapFile.getName();
                        try {
                            // Encodes the map name so it can be used as the query value; for
                            // example, "Old Keep" becomes "Old+Keep". If encoding throws, the raw
                            // name is used.
                            name = URLEncoder.encode(name, "UTF-8");
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        String uri = "intent://dice-host.example/dice_roller/join/?r=" +
                                name +
                                "#Intent;scheme=https;package=" +
                                getResources().getString(R.string.framework_dice_pkg) +
                                ";end";

                        // URI_INTENT_SCHEME parses the "intent:" form into an Intent with the
                        // given package. The resolveActivity check keeps startActivity from
                        // throwing when nothing handles the intent.
                        Intent i = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                        if (i.resolveActivity(getContext().getPackageManager()) != null) {
                            startActivity(i);
                        }
                    } catch (URISyntaxException ignored) {

                    }
                }
                return;
            }

            // Reached only when the dice package is missing.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            builder.setTitle(R.string.framework_try_dice_title);
            builder.setMessage(R.string.framework_try_dice_message);
            builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setData(Uri.parse(getResources().getString(R.string.framework_dice_url)));
                startActivity(it);
            });

            builder.setNegativeButton(R.string.no, (dialogInterface, i) -> {

            });

            builder.show();

        });

        v.findViewById(R.id.adv_map_maker_close).setOnClickListener(view -> {
            if (listener != null) {
                listener.onFragmentCloseAction();
            }
        });

        mapMakerTokenLayoutFragment =
                (MapMakerTokenLayoutFragment) getChildFragmentManager().findFragmentById(
                        R.id.adv_map_maker_maker_token_layout_fragment
        );

        // The grid gets the token panel so it can work with tokens through it.
        grid.setTokenLayout(mapMakerTokenLayoutFragment);

        mapMakerRotateFragment =
                (MapMakerRotateFragment) getChildFragmentManager().findFragmentById(
                        R.id.adv_map_maker_rotate_View
                );

        // The rotate control starts hidden. It is also handed to the fog tool so that tool can use
        // it.
        mapMakerRotateFragment.hidePopup();

        fogOfWarToolFragment.setMapMakerRotateFragment(mapMakerRotateFragment);

        // This dialog is shown by prepareView while the map decodes.
        progressDialog = AzaProgressBar.createProgressBar(getActivity(),
                getResources().getString(R.string.adv_map_maker_loading));

        // Tells the host, with the fixed id 1005, that the views now exist. A ClassCastException
        // is rethrown only when an activity is present.
        try {
            listener = (OnFragmentListener) getActivity();
            if (listener != null) {
                listener.onFragmentReady(this, 1005);
            }
        } catch (ClassCastException e) {
            if (getActivity() != null) {
                throw new ClassCastException(getActivity().toString()
                        + " must implement OnFragmentListener");
            }
        }

        return v;
    }

    /**
     * Fails fast if the host context cannot receive the attach and close callbacks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnFragmentListener) context;
            listener.onFragmentAttached(this, 1005);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentListener");
        }
    }

    /**
     * Both fileName and folderName are needed to locate the map file; if either is null, the
     * hosting activity is finished instead.
     */
    public void setConfig(@NonNull MapViewerConfig config) {
        this.config = config;
        if(this.config.fileName!=null && this.config.folderName!=null){
            loadFromFile(this.config);
        }else if(getActivity()!=null){
            getActivity().finish();
        }
    }

    /**
     * If the map cannot be loaded, the activity is finished and none of the views are configured.
     */
    private void loadFromFile(final MapViewerConfig config) {
        if(mapFile==null && getActivity()!=null) {
            mapFile = com.cytevo.advmapmaker.util.Utils.getInstance().loadMapFile(getActivity(),
                    config.fileName, config.folderName);
        }
        if(mapFile==null){
            if (getActivity() != null) {
                getActivity().finish();
            }
            return;
        }

        // startLevel may be -1, which completeData turns into the first level's id.
        this.currentLevel = this.config.startLevel;
        this.grid.setIsMaster(this.config.canWrite);
        prepareView(this.config);

        // With fog of war, the fog tool drives the grid directly, and closing the tool persists
        // whatever it hid or revealed.
        if(this.config.hasFogOfWar) {
            this.fogOfWarToolFragment.setTileView(grid);
            // Closing the fog tool undoes what the fog trigger did: it re-enables party mode and
            // hides the tool, token panel and divider.
            this.fogOfWarToolFragment.setOnCloseFogOfWarListener(() -> {

                if (this.partyModeTrigger != null) {
                    this.partyModeTrigger.setEnabled(true);
                }

                if (this.fogOfWarToolFragment != null) {
                    if (this.fogOfWarToolFragment.getView() != null) {
                        this.fogOfWarToolFragment.getView().setVisibility(View.GONE);
                    }
                }

                if (this.makerTokenLayout != null) {
                    this.makerTokenLayout.setVisibility(View.GONE);
                }

                if (this.lateralDivider != null) {
                    this.lateralDivider.setVisibility(View.GONE);
                }

                // save the hidden data
                saveHiddenData();

            });

            // Only writers get the fog trigger and party-mode trigger. Read-only users see
            // neither.
            if(this.config.canWrite) {
                TutorialHandler.getInstance().showTutorial(getActivity(),
                        MapTutorialSetting.TUTORIAL_MAP_CONSTRUCT_MODE, setting);

                // Opening the fog tool disables the party-mode trigger so both modes are never
                // entered at once, and it locks the screen to landscape.
                this.fogTrigger.setOnClickListener(view -> {

                    TutorialHandler.getInstance().showTutorial(getActivity(),
                            MapTutorialSetting.TUTORIAL_MAP_PARTY_MODE, setting);

                    if(this.fogOfWarToolFragment!=null){
                        if(this.fogOfWarToolFragment.getView()!=null){
                            this.fogOfWarToolFragment.getView().setVisibility(View.VISIBLE);
                        }
                    }

                    if(this.makerTokenLayout!=null){
                        this.makerTokenLayout.setVisibility(View.VISIBLE);
                    }

                    if(this.partyModeTrigger!=null){
                        this.partyModeTrigger.setEnabled(false);
                    }

                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                });

                // Either answer enters party mode. The answer only sets the label flag passed to
                // the grid: Yes passes false and No passes true.
                this.partyModeTrigger.setOnClickListener(view -> {

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
                    builder.setTitle(R.string.adv_map_maker_party_mode);
                    builder.setMessage(R.string.adv_map_maker_party_mode_label);
                    builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> setPartyMode(true, false));

                    builder.setNegativeButton(R.string.no, (dialogInterface, i) -> setPartyMode(true, true));

                    builder.show();
                });

            }else{
                this.fogTrigger.setVisibility(View.GONE);
                this.partyModeTrigger.setVisibility(View.GONE);
            }
        }else{
            this.fogTrigger.setVisibility(View.GONE);
            this.partyModeTrigger.setVisibility(View.GONE);
        }

        // Read-only viewers never see the label trigger, and the title reads as party mode from
        // the start.
        if(!this.config.canWrite){
            this.labelTrigger.setVisibility(View.GONE);
            if(this.mapTypeView!=null){
                this.mapTypeView.setText(R.string.adv_map_maker_party_mode);
            }
        }

        // The fog tool starts hidden in every case. Only the fog trigger makes it visible.
        if(this.fogOfWarToolFragment!=null) {
            if(this.fogOfWarToolFragment.getView()!= null)
                this.fogOfWarToolFragment.getView().setVisibility(View.GONE);
        }

        // These flags are set after prepareView has started its worker thread, so they may reach
        // the grid before or after decoding finishes.
        this.grid.setFogOfWarEnabled(this.config.hasFogOfWar);
        this.grid.setEditMode(this.config.isEditMode);
    }

    /**
     * Switches the grid and controls between the master view and the party view. For example, with
     * canWrite true and partyMode true, the grid is not master, the label, fog and party triggers
     * are GONE, and the level spinner is disabled. setPartyMode(false, false) from
     * allowBackPressed restores them.
     */
    private void setPartyMode(boolean partyMode, boolean label) {
        TutorialHandler.getInstance().showTutorial(getActivity(),
                MapTutorialSetting.TUTORIAL_MAP_PARTY_MODE, setting);
        this.partyMode = partyMode;
        if (this.mapTypeView != null) {
            this.mapTypeView.setText(partyMode ?
                    R.string.adv_map_maker_party_mode :
                    R.string.adv_map_maker_master_view
            );
        }

        if (this.grid != null) {
            // The grid is master only outside party mode and only for writers, so a read-only user
            // never becomes master by leaving party mode.
            this.grid.setIsMaster(!partyMode && this.config.canWrite);
            this.grid.setPartyModeLabel(partyMode, label);
            this.grid.invalidate();
        }

        if (this.labelTrigger != null) {
            this.labelTrigger.setVisibility(
                    !partyMode &&
                    this.config.canWrite ? View.VISIBLE : View.GONE
            );
        }

        if (this.fogTrigger != null) {
            this.fogTrigger.setVisibility(
                    !partyMode &&
                    this.config.canWrite ? View.VISIBLE : View.GONE
            );
        }

        if (this.partyModeTrigger != null) {
            // The party trigger is the inverse of the other two triggers: it is visible only when
            // the user can write and is not already in party mode.
            this.partyModeTrigger.setVisibility(partyMode || !this.config.canWrite ?
                    View.GONE :
                    View.VISIBLE
            );
        }

        if (this.level_spinner != null) {
            this.level_spinner.setEnabled(!partyMode);
        }
    }

    /**
     * Token data comes from config when useParseFile is set, even when config.tokenData is null.
     * Otherwise it comes from the map file. Hidden data is read from the file here, and
     * completeData may override it from config later.
     */
    public void prepareView(MapViewerConfig config){
        this.dungeonData = mapFile.getData();
        this.dungeonHiddenData = mapFile.getHiddenData();
        this.dungeonLabelData = mapFile.getLabelData();
        if (config.useParseFile) {
            if (config.tokenData != null) {
                this.dungeonTokenData = config.tokenData;
            } else {
                this.dungeonTokenData = null;
            }
        } else {
            this.dungeonTokenData =  mapFile.getTokenData();
        }

        // A map with no main data cannot be shown, so the activity is finished before any decoding
        // starts.
        if(this.dungeonData==null || this.dungeonData.length==0){
            if(getActivity()!=null)
                this.getActivity().finish();
            return;
        }

        progressDialog.show();
        // grid.setData runs off the UI thread. Everything that touches views afterward is posted
        // back with runOnUiThread.
        new Thread(() -> {
            // The result is 0 on success; otherwise it is a string resource id that is shown
            // directly as the warning message.
            int errorVersion = grid.setData(getActivity(),
                    dungeonData, dungeonHiddenData,
                    dungeonLabelData, dungeonTokenData, false);

            // If the fragment was detached while decoding, the result is dropped and no dialog is
            // shown.
            if(getActivity() == null) {
                return;
            }

            if(errorVersion != 0) {
                this.getActivity().runOnUiThread(() -> {
                    grid.invalidate();
                    if(progressDialog!=null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                    builder.setTitle(R.string.adv_map_maker_warning);
                    builder.setMessage(errorVersion);
                    // Only this version error can be recovered. Yes runs grid.tryUpdate on the
                    // same bytes with the last argument true and continues to completeData on
                    // success. A failed update, Cancel, or any other error closes the viewer
                    // through the listener.
                    if(errorVersion == R.string.adv_map_maker_upper_dungeon_version){
                        builder.setPositiveButton(R.string.adv_map_maker_yes, (dialogInterface, i) -> {
                            int errorVersionUpdate = grid.tryUpdate(getActivity(),
                                    dungeonData, dungeonHiddenData,
                                    dungeonLabelData, dungeonTokenData, true);

                            if (errorVersionUpdate != 0) {
                                MaterialAlertDialogBuilder builderUpdate = new MaterialAlertDialogBuilder(getActivity());
                                builderUpdate.setTitle(R.string.adv_map_maker_warning);
                                builderUpdate.setMessage(errorVersionUpdate);
                                builderUpdate.setPositiveButton(R.string.adv_map_maker_ok, (dialogInterface1, i1) -> {
                                    if(listener!=null){
                                        listener.onFragmentCloseAction();
                                    }
                                });
                                builderUpdate.show();
                            }else{
                                this.completeData(config);
                            }
                        });

                        builder.setNegativeButton(R.string.adv_map_maker_cancel, (dialogInterface, i) -> {
                            if(listener!=null){
                                listener.onFragmentCloseAction();
                            }
                        });
                    }else {
                        builder.setPositiveButton(R.string.adv_map_maker_ok, (dialogInterface, i) -> {
                            if (listener != null) {
                                listener.onFragmentCloseAction();
                            }
                        });
                    }
                    builder.show();
                });
            }else {
                this.getActivity().runOnUiThread(() -> {
                    if(progressDialog!=null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    this.completeData(config);
                });
            }
        }).start();
    }

    /**
     * Runs on the UI thread after a successful decode or upgrade and wires every control that
     * needs the decoded level list.
     */
    private void completeData(MapViewerConfig config) {
        this.title.setText(grid.getDungeonName());
        // With currentLevel -1, the first level is chosen and its id stored. Otherwise the level
        // with the matching id is prepared. If no id matches, nothing is prepared here, and the
        // spinner's default position 0 later selects the first level.
        for (MapMakerDungeonLevel level : this.grid.getLevelData()) {
            if (currentLevel == -1 || level.id == currentLevel) {
                if (currentLevel == -1) {
                    currentLevel = level.id;
                }

                this.grid.prepareView(level);
                break;
            }
        }

        // When the map comes from Parse, the hidden data in config replaces what the file held.
        // This is applied after the level is prepared.
        if(config.useParseFile){
            if(config.hiddenData!=null){
                this.grid.setHiddenData(getContext(), config.hiddenData, true);
            }
        }

        this.grid.setDoubleTap(0);
        // The same list backs both the spinner and the start-position search below, so a spinner
        // position maps directly to an index in levelData.
        ArrayList<MapMakerDungeonLevel> levelData = this.grid.getLevelData();
        MapMakerSpinnerLevelAdapter dataAdapter = new MapMakerSpinnerLevelAdapter(getActivity(),
                R.layout.adv_map_maker_simple_fontable_view,
                levelData
        );
        dataAdapter.setDropDownViewResource(R.layout.adv_map_maker_simple_fontable_view);

        this.level_spinner.setAdapter(dataAdapter);

        this.level_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Every selection replaces currentLevel and redraws the grid. This includes the one
            // the spinner reports after the setSelection below, which picks the start level.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                MapMakerDungeonLevel level = (MapMakerDungeonLevel) adapterView.getItemAtPosition(i);
                currentLevel = level.id;
                if (grid != null) {
                    grid.prepareView(level);

                    if(config.canWrite) {
                        if(grid.getLabelListPerLevel(currentLevel).size() == 0){
                            labelTrigger.setVisibility(View.GONE);
                        }else{
                            labelTrigger.setVisibility(View.VISIBLE);
                        }
                    }else{
                        labelTrigger.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Maps the level id to its spinner position. For example, with ids [3, 5, 8] and
        // currentLevel 5, startPosition becomes 1. If no id matches, it stays 0.
        int startPosition = 0;
        for (int i = 0; i < levelData.size(); i++) {
            if (levelData.get(i).id == currentLevel) startPosition = i;
        }
        this.level_spinner.setSelection(startPosition);

        // Closing the label panel, or tapping the overlay behind it, saves label edits before
        // hiding both views.
        if(labelViewFragment!=null){
            labelViewFragment.setOnCloseListener(() -> {
                saveLabels();
                labelLayout.setVisibility(View.GONE);
                labelOverlay.setVisibility(View.GONE);
            });
        }

        labelOverlay.setOnClickListener(view -> {
            saveLabels();
            labelLayout.setVisibility(View.GONE);
            labelOverlay.setVisibility(View.GONE);
        });

        // Opens the panel with every label on the current level. The labels are editable only for
        // writers; the trigger itself is hidden in party mode.
        labelTrigger.setOnClickListener(view -> {
            labelViewFragment.setLabels(grid.getLabelListPerLevel(currentLevel), this.config.canWrite);
            labelViewFragment.setTitle(grid.getCurrentLevelName());
            labelLayout.setVisibility(View.VISIBLE);
            labelOverlay.setVisibility(View.VISIBLE);
        });

        // The popup menu offers the map description and image export.
        menuLayout.setOnClickListener(view -> {
           if(getContext()==null) {
               return;
           }
           PopupMenu popup = new PopupMenu(getContext(), view);
           popup.getMenuInflater().inflate(R.menu.adv_map_maker_map_viewer, popup.getMenu());
           popup.setOnMenuItemClickListener(item -> {
               if(item.getItemId() == R.id.action_description){
                   MapMakerDescriptionFragment descriptionFragment = new MapMakerDescriptionFragment();
                   Bundle bundle = new Bundle();

                   // Read-only viewers get only the short description; writers also get the long
                   // one under a second key.
                   if(!config.canWrite){
                       bundle.putString("descStringParty", mapFile.getShortDesc());
                   }else{
                       bundle.putString("descStringParty", mapFile.getShortDesc());
                       bundle.putString("descString", mapFile.getLongDesc());
                   }

                   descriptionFragment.setArguments(bundle);
                   descriptionFragment.show(getChildFragmentManager(), "rate");

               }else if(item.getItemId() == R.id.export) {
                   if (grid != null) {

                       MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                       builder.setTitle(R.string.adv_map_maker_image_quality_title);
                       builder.setMessage(R.string.adv_map_maker_image_quality_msg);
                       // Yes exports at high quality. generateImage passes the inverse of this
                       // flag to the image generator.
                       builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                           generateImage(true);
                       });
                       builder.setNegativeButton(R.string.no, (dialogInterface, i) -> {
                           generateImage(false);
                       });
                       builder.show();
                   }
               }
               return true;
           });
           popup.show();
        });

        // The label trigger is shown only to writers, and only when the current level has at least
        // one label.
        if(config.canWrite) {
            if(grid.getLabelListPerLevel(currentLevel).size() == 0){
                labelTrigger.setVisibility(View.GONE);
            }else{
                labelTrigger.setVisibility(View.VISIBLE);
            }
        }else{
            labelTrigger.setVisibility(View.GONE);
        }

        // A plain tap on the grid does nothing. Tapping a label opens the panel with just that
        // label.
        this.grid.setOnSingleClickListener(new MapMakerOnGridImageClickListener() {
            @Override
            public void onSingleClick(MotionEvent event) {

            }

            @Override
            public void onLabelClick(MapMakerLabelItem label) {
                ArrayList<MapMakerLabelItem> list = new ArrayList<>();
                list.add(label);
                labelViewFragment.setTitle(grid.getCurrentLevelName());
                // A single label can be edited only outside party mode and only by a writer.
                labelViewFragment.setLabels(list, !partyMode && config.canWrite);
                labelLayout.setVisibility(View.VISIBLE);
                labelOverlay.setVisibility(View.VISIBLE);
            }
        });


        // When the grid reports version 0x000F, the file is rewritten from the grid's current
        // data, keeping the file's token data. If the save succeeds, the upload path runs; it does
        // nothing without a Parse object id.
        if(this.grid.getCurrentMapVersion() == 0x000F){
            byte[] data = mapFile.prepareSaveFileData(
                    this.grid.getData(),
                    this.grid.getHiddenData(),
                    this.grid.getLabelData(),
                    mapFile.getTokenData()
            );

            boolean success = com.cytevo.advmapmaker.util.Utils.getInstance()
                    .saveMapFile(getActivity(), mapFile.getFileName(), data,
                            this.config.folderName);

            if(success){
                this.checkParseObject();
            }
        }
    }

    /**
     * Exports the current level as an image and reports progress in a determinate dialog.
     */
    private void generateImage(boolean highQuality) {
        if (getActivity() == null) {
            return;
        }

        // The dialog text carries a placeholder token that is replaced with a percentage, starting
        // at "0%".
        if(finiteProgressDialog == null) {
            finiteProgressDialog = AzaProgressBar.createFiniteProgressBar(getActivity(),
                    getResources().getString(R.string.adv_map_maker_image_maker_progress)
                            .replace("**AZA**", "0%"));
        }
        finiteProgressDialog.show();
        // The export is posted 600 ms later on this thread's looper, so the dialog is shown before
        // createImage begins.
        new Handler().postDelayed(() -> {
            ImageGenerator.getInstance().createImage(getActivity(),
                    mapFile, grid, grid.getCurrentLevel().id, !highQuality,
                    new MapMakerOnProgressListener() {
                        @Override
                        public void onProgress(int percentComplete) {
                            if (finiteProgressDialog != null) {
                                // Each progress callback rewrites the placeholder with the new
                                // value; for example, 42 gives "42%".
                                finiteProgressDialog.updateFiniteProgress(percentComplete,
                                        getResources().getString(R.string.adv_map_maker_image_maker_progress)
                                                .replace("**AZA**", percentComplete + "%"));
                            }
                        }

                        @Override
                        public void onProgressComplete(boolean result, Uri fileUri) {
                            if (finiteProgressDialog != null) {
                                if (finiteProgressDialog.isShowing()) {
                                    finiteProgressDialog.dismiss();
                                }
                            }
                            // On success, a result dialog is shown, and the file's content Uri, if
                            // one is given, is placed on the clipboard as a URI clip.
                            if (result) {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                                builder.setTitle(R.string.adv_map_maker_image_result_title);
                                builder.setMessage(R.string.adv_map_maker_image_result_message_succesfull_clipboard);
                                builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                                });
                                builder.show();

                                if (fileUri != null) {
                                    ClipboardManager clipboard = (ClipboardManager)
                                            getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newUri(getContext().getContentResolver(), "URI", fileUri);
                                    clipboard.setPrimaryClip(clip);
                                }

                            } else {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                                builder.setTitle(R.string.adv_map_maker_image_result_title);
                                builder.setMessage(R.string.framework_something_wrong);
                                builder.setPositiveButton(R.string.adv_map_maker_ok, (dialogInterface, i) -> {
                                });
                                builder.show();
                            }
                        }
                    });

        }, 600);
    }

    /**
     * Returns false when it handled the back press itself, so the host should stay on this screen.
     * It handles one layer per press: the label panel, then the fog tool, then party mode. For
     * example, in party mode with labels open, the first press closes labels, the second leaves
     * party mode and the third returns true.
     */
    public boolean allowBackPressed() {
        if(this.labelLayout!=null && this.labelLayout.getVisibility() == View.VISIBLE){
            this.saveLabels();
            this.labelLayout.setVisibility(View.GONE);
            this.labelOverlay.setVisibility(View.GONE);
            return false;
        }

        if(this.fogOfWarToolFragment!=null && this.fogOfWarToolFragment.getView()!=null &&
                this.fogOfWarToolFragment.getView().getVisibility() == View.VISIBLE){
            // Only save is called here; whether the tool view is hidden is left to the fog tool.
            this.fogOfWarToolFragment.save();
            return false;
        }

        if(partyMode){
            setPartyMode(false, false);
            return false;
        }

        return true;
    }

    /**
     * Pushes label edits from the panel into the grid and the map file. It writes to disk only
     * when the serialized labels actually changed.
     */
    private void saveLabels() {
        ArrayList<MapMakerLabelItem> items = labelViewFragment.saveLabels();
        grid.updateLabelList(items);

        // The old label bytes are read before updateLabels so the comparison below can detect a
        // change.
        byte[] labelData = mapFile.getLabelData();
        mapFile.updateLabels(grid.getCompleteLabelList());

        if(!Arrays.equals(labelData, this.mapFile.getLabelData())){
            //save the data, label are changed
            this.mapFile.progressUpdate();
            byte[] data = this.mapFile.prepareSaveFileData();
            com.cytevo.advmapmaker.util.Utils.getInstance()
                    .saveMapFile(getActivity(),
                            this.mapFile.getFileName(),
                            data, this.config.folderName);
            // Label changes go to Parse only for maps opened from a Parse file. Local maps stop
            // after the disk save.
            if(this.config!=null) {
                if (this.config.useParseFile) {
                    this.checkParseObject();
                }
            }
        }
    }

    /**
     * Fetches the "TiledMaps" object for config.parseObjId and caches it. With save true it goes
     * on to upload the whole map file; with save false it saves only hidden and token data.
     * Nothing happens without an activity, config or object id.
     */
    private void loadParseFile(boolean save) {
        if(getActivity()==null || config == null || config.parseObjId == null) {
            return;
        }

        progressDialog = AzaProgressBar.createProgressBar(getActivity(),
                getResources().getString(R.string.adv_map_maker_uploading_save));
        progressDialog.show();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("TiledMaps");

        ParseUtils.getInstance().GetQueryAndPin(getActivity(),
                query, config.parseObjId, null, new ParseUtils.OnQueryAndPinListener() {
                    @Override
                    public void onQueryCorrectly(Object result, HashMap<String, Object> metaData, boolean fromCache) {
                        currentParseObject = (ParseObject) result;

                        if(save){
                            // Passing false makes saveMapParseObject reuse the uploading dialog
                            // already shown here instead of opening another.
                            saveMapParseObject(false);
                        }else {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }

                            saveParseObject();
                        }
                    }

                    @Override
                    public void onQueryError(ParseException error, HashMap<String, Object> metaData, boolean fromCache) {

                        error.printStackTrace();

                        if(progressDialog!=null){
                            if(progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                        }

                        if(getActivity()==null) {
                            return;
                        }

                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                        builder.setTitle(R.string.framework_warning);
                        builder.setMessage(R.string.framework_something_retry);
                        // Retry repeats the fetch with the same save flag, so the pending upload
                        // or data save still runs once a fetch succeeds.
                        builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> {
                            loadParseFile(save);
                        });

                        builder.setNegativeButton(R.string.framework_no, (dialogInterface, i) -> {
                        });

                        builder.show();
                    }

                    @Override
                    public void onQueryConnectionError(HashMap<String, Object> metaData) {
                        // A connection error only dismisses the dialog; no retry is offered on
                        // this path.
                        if(progressDialog!=null){
                            if(progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                        }
                    }
                }, false);
    }

    /**
     * Uploads the serialized map as "<fileName>.tmm", then stores it under "Map" with the map
     * version on the cached object. With check true, this method shows its own progress dialog;
     * with false, it relies on the caller's dialog.
     */
    private void saveMapParseObject(boolean check) {
        if(mapFile == null || getActivity()==null) {
            return;
        }

        if(check) {
            progressDialog = AzaProgressBar.createProgressBar(getActivity(),
                    getResources().getString(R.string.adv_map_maker_uploading_save));
            progressDialog.show();
        }

        ParseFileUtils.getInstance().saveFileData(getActivity(),
                this.mapFile.prepareSaveFileData(),
                this.mapFile.getFileName() + ".tmm", new ParseFileUtils.OnSaveFileDataListener() {
            @Override
            public void onSavedCorrectly(ParseFile parseFile, HashMap<String, Object> metaData) {

                // If no object has been fetched yet, the file is uploaded but not attached to
                // anything.
                if(currentParseObject != null && getActivity()!=null) {
                    currentParseObject.put("Map", parseFile);
                    currentParseObject.put("MapVersion", mapFile.getMapVersion());
                    ParseUtils.getInstance().PinAndSave(getActivity(), currentParseObject, null, null, false);
                }

                if(progressDialog!=null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

            }

            @Override
            public void onSavedError(Exception error, HashMap<String, Object> metaData) {
                error.printStackTrace();

                if(progressDialog!=null){
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }

                if(getActivity()==null) {
                    return;
                }

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setTitle(R.string.framework_warning);
                builder.setMessage(R.string.framework_something_retry);
                // Retries pass true because the earlier dialog has already been dismissed.
                builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> {
                    saveMapParseObject(true);
                });

                builder.setNegativeButton(R.string.framework_no, (dialogInterface, i) -> {
                });

                builder.show();
            }

            @Override
            public void onSavedErrorOffline(HashMap<String, Object> metaData) {
                if(progressDialog!=null){
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }

                if(getActivity()==null) {
                    return;
                }

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setTitle(R.string.framework_warning);
                builder.setMessage(R.string.framework_connection_error_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> {
                    saveMapParseObject(true);
                });

                builder.setNegativeButton(R.string.framework_no, (dialogInterface, i) -> {
                });

                builder.show();
            }

            @Override
            public void onSavedErrorUnknown(HashMap<String, Object> metaData) {
                if(progressDialog!=null){
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }

                if(getActivity()==null) {
                    return;
                }

                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setTitle(R.string.framework_warning);
                builder.setMessage(R.string.framework_something_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> {
                    saveMapParseObject(true);
                });

                builder.setNegativeButton(R.string.framework_no, (dialogInterface, i) -> {
                });

                builder.show();
            }
        });
    }

    /**
     * Uses the cached Parse object when there is one. Otherwise it fetches the object first and
     * uploads afterward. Without an object id, nothing is sent.
     */
    private void checkParseObject() {
        if(this.currentParseObject!=null) {
            this.saveMapParseObject(true);
        }else{
            if(config!=null){
                if(config.parseObjId != null){
                    this.loadParseFile(true);
                }
            }
        }
    }

    /**
     * Callers set currentParseObject before this runs, either directly or from a successful fetch.
     * This method stores the grid's current hidden and token bytes on that object.
     */
    private void saveParseObject() {
        if(getActivity()==null || this.config == null || this.grid==null || this.config.parseObjId == null) {
            return;
        }

        currentParseObject.put("HiddenData", this.grid.getHiddenData());
        currentParseObject.put("TokenData", this.grid.getTokenData());
        ParseUtils.getInstance().PinAndSave(getActivity(), currentParseObject, null, null, false);
    }

    /**
     * Runs when the fog tool closes. Hidden data is compared with the copy passed in through
     * config; if config.hiddenData is null, any non-null grid data counts as changed.
     */
    private void saveHiddenData() {
        if(this.config==null){
            return;
        }

        if(!Arrays.equals(this.grid.getHiddenData(), this.config.hiddenData)){
            //save the hidden data
            if(!this.config.useParseFile){
                // Local maps write hidden and token data into the map file and save the whole file
                // again.
                this.mapFile.updateMapInfoToken(
                        this.grid.getHiddenData(), this.grid.getTokenData()
                );
                byte[] data = this.mapFile.prepareSaveFileData();
                com.cytevo.advmapmaker.util.Utils.getInstance()
                        .saveMapFile(getActivity(),
                                this.mapFile.getFileName(),
                                data, this.config.folderName);
            }else{
                // Parse maps save directly when the object is cached. Otherwise they fetch it
                // first, with save false, so only hidden and token data are written.
                if(currentParseObject!=null) {
                    saveParseObject();
                }else if(this.config.parseObjId != null){
                    this.loadParseFile(false);
                }
            }
        }
    }
}
