/*
 * Shows the details page for one shared map record from the Parse class "TiledMaps" and connects
 * it to a local copy of that map. The record comes either as a parcelable intent extra or from a
 * query by id. The current user's rating is then looked up in "TiledMapRating", and only after
 * that lookup is the layout built and both objects handed to the details fragment. Separately,
 * loadFiles scans the app's external "TiledMapMaker/Maps" folder for a .tmm file whose stored
 * Parse object id matches the record, and that match becomes currentMapFile. The fragment's
 * listener callbacks then download, update, upload or open the map using this shared state.
 */
package com.cytevo.tiledmapmaker.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.Purchase;
import com.cytevo.advmapmaker.fragments.MapMakerMapDetailsPageFragment;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.listeners.MapMakerOnMapDetailsPageListener;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.framework.config.AdsConfig;
import com.cytevo.framework.utils.AdsHandler;
import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.InappHandler;
import com.cytevo.framework.utils.ParseFileUtils;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.config.StoreConfig;
import com.cytevo.tiledmapmaker.utils.Const;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MapDetailsPageActivity extends AppCompatActivity{

    /**
     * Object id of the map record. It is null when the page was opened with only the parceled
     * object. It is what onCreate re-queries after recreation.
     */
    private String parseObjId;
    /**
     * Folder passed by the caller. Only upLoadMap uses it, for its local save. Downloads and the
     * open intent always use "TiledMapMaker".
     */
    private String folderName;

    /**
     * Local parsed copy of this map, set only by loadFiles when a file's stored Parse object id
     * equals the record's id. It stays null when no such file exists, and the update and open
     * actions then do nothing.
     */
    private MapMakerMapFile currentMapFile;

    /**
     * The map record. prepareView, getMyRating and loadFiles all call methods on it, so it must be
     * set before any of them runs.
     */
    private ParseObject currentParseObject;
    /**
     * The current user's rating row for this map, or null when signed out, when no row exists or
     * when the lookup failed.
     */
    private ParseObject rateObj;

    /**
     * Loading indicator created only by loadParseObj. parseFailed dismisses it if it exists.
     */
    private AzaProgressBar progressDialog;

    /**
     * Created once and reused, so each later prepareView call replaces the container with the same
     * instance and keeps its state.
     */
    private MapMakerMapDetailsPageFragment pageFragment;

    /**
     * Ad configuration built in onCreate and passed to every interstitial show or request.
     */
    private AdsConfig cfg;

    /**
     * Sets up ads, recovers the id or the record, then chooses the start path. With only an id, it
     * queries first. With a record, it looks up the rating and scans local files at the same time.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the ad setup from an ad unit id, enables further mediation networks and gives one
        // of them a list of placement ids.
        cfg=new AdsConfig("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",null);
        cfg.setAppLovin();
        cfg.setAdColony();
        cfg.setUnityads();
        cfg.setTapJoy();
        String[] vungleIds={"YOUR_VUNGLE_PLACEMENT_ID"};
        cfg.setVungle(vungleIds);

        // On recreation only the id and folder come back from the bundle, so currentParseObject
        // stays null here and the record is queried again.
        if (savedInstanceState != null)
        {
            parseObjId = savedInstanceState.getString("parseObjId");
            folderName = savedInstanceState.getString("folderName");
        } else
            if (getIntent() != null && getIntent().getExtras() != null) {
                parseObjId = getIntent().getStringExtra("parseObjId");
                folderName = getIntent().getStringExtra("folderName");
                currentParseObject = getIntent().getParcelableExtra("currentParseObject");
            }

        // Neither an id nor a record means there is nothing to show, so the activity closes.
        if (currentParseObject == null && parseObjId != null) {
            loadParseObj();
        } else if (parseObjId == null && currentParseObject == null) {
            finish();
        } else if (rateObj == null) {
            getMyRating();
            checkPermission(true);
        } else {
            prepareView();
            checkPermission(true);
        }
    }

    /**
     * Fetches the record by parseObjId behind a progress dialog. On success it continues the same
     * path onCreate takes when the record came with the intent.
     */
    private void loadParseObj() {
        progressDialog = AzaProgressBar.createProgressBar(this,
                getResources().getString(R.string.adv_map_maker_loading));

        progressDialog.show();

        ParseQuery<ParseObject> query = new ParseQuery<>("TiledMaps");

        // GetQuery looks up the single object with this id, so the result is cast to one
        // ParseObject.
        ParseUtils.getInstance().GetQuery(this, query, parseObjId, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(@NonNull Object result, HashMap<String, Object> query, boolean isPin) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                currentParseObject = (ParseObject) result;

                // The record must be set before the scan, because loadFiles compares each file's
                // id with currentParseObject.getObjectId().
                checkPermission(true);

                if (rateObj == null)
                    getMyRating();
                else
                    prepareView();
            }

            @Override
            public void onQueryError(@NonNull ParseException e, @NonNull HashMap<String, Object> query, boolean isPin) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // A failed fetch leaves the activity without content; the dialog only informs the
                // user.
                MaterialAlertDialogBuilder dialog=new MaterialAlertDialogBuilder(MapDetailsPageActivity.this);
                dialog.setTitle(R.string.framework_warning);
                dialog.setMessage(R.string.framework_unknown_error);
                dialog.setPositiveButton(R.string.ok, (dialog1, which) -> {

                });
                dialog.show();
            }

            @Override
            public void onQueryConnectionError(@NonNull HashMap<String, Object> query) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                MaterialAlertDialogBuilder dialog=new MaterialAlertDialogBuilder(MapDetailsPageActivity.this);
                dialog.setTitle(R.string.framework_warning);
                dialog.setMessage(R.string.framework_offline_error_msg);
                dialog.setPositiveButton(R.string.ok, (dialog1, which) -> {

                });
                dialog.show();
            }
        });
    }

    /**
     * Finds the current user's rating of this map, then builds the view. Signed-out users skip the
     * query entirely.
     */
    private void getMyRating() {
        if (ParseUser.getCurrentUser() == null) {
            prepareView();
            return;
        }

        // Both filters compare plain object id strings: the map id in "MapObj" and the user id in
        // "Owner".
        ParseQuery<ParseObject> query = new ParseQuery<>("TiledMapRating");
        query.whereEqualTo("MapObj", currentParseObject.getObjectId());
        query.whereEqualTo("Owner", ParseUser.getCurrentUser().getObjectId());

        ParseUtils.getInstance().FindQuery(this, query, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(@Nullable Object result, HashMap<String, Object> query, boolean isPin) {
                // Only the first matching row is kept, so duplicate ratings by one user are
                // ignored.
                if (result != null) {
                    List<ParseObject> list = (List<ParseObject>) result;
                    if (!list.isEmpty())
                        rateObj = list.get(0);
                }

                // The success, error and connection-error branches all end in prepareView, so the
                // page appears even when the rating lookup fails; rateObj is just left null.
                prepareView();
            }

            @Override
            public void onQueryError(@NonNull ParseException e, @NonNull HashMap<String, Object> query, boolean isPin) {
                prepareView();
            }

            @Override
            public void onQueryConnectionError(@NonNull HashMap<String, Object> query) {
                prepareView();
            }
        });
    }

    /**
     * Builds the layout and the fragment, then wires the fragment's buttons to the download,
     * update, upload and open flows below.
     */
    private void prepareView() {
        // Also runs again after an error-free re-entry, so each call re-inflates the layout and
        // replaces the fragment in R.id.container.
        setContentView(R.layout.activity_map_detail_page);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(currentParseObject.getString("Title"));
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        if(pageFragment==null)
            pageFragment = new MapMakerMapDetailsPageFragment();

        fragmentManager.beginTransaction().replace(R.id.container, pageFragment, "page").commit();

        // These setters run right after commit() is scheduled, so the fragment receives its data
        // before its transaction executes.
        pageFragment.setCurrentParseObject(currentParseObject, rateObj);
        pageFragment.setCurrentMap(currentMapFile);
        pageFragment.setMapMakerOnMapDetailsPageListener(new MapMakerOnMapDetailsPageListener() {
            @Override
            public void updateClicked()
            {
                // Updating means overwriting an existing local copy, so nothing happens when no
                // matching file was found.
                if(currentMapFile==null)
                    return;

                MaterialAlertDialogBuilder dialog=new MaterialAlertDialogBuilder(MapDetailsPageActivity.this);
                dialog.setTitle(R.string.adv_map_maker_map_update);
                dialog.setMessage(R.string.adv_map_maker_map_update_msg);
                dialog.setPositiveButton(R.string.adv_map_maker_yes, (dialog1, which) -> {
                    // A record without a "Map" file is reported with the offline message.
                    ParseFile mapFile=currentParseObject.getParseFile("Map");
                    if(mapFile==null)
                    {
                        if(pageFragment!=null)
                            pageFragment.clearLoad();

                        parseFailed(true);

                        return;
                    }

                    mapFile.getDataInBackground((data, e) ->
                    {
                        if(e!=null)
                        {
                            if(pageFragment!=null)
                                pageFragment.clearLoad();


                            parseFailed(true);

                            return;
                        }

                        // Bytes that do not parse into a map file end the flow quietly, with only
                        // the loading state cleared.
                        MapMakerMapFile savedNewFile= MapMakerMapFile.create(data);
                        if(savedNewFile==null)
                        {
                            if(pageFragment!=null)
                                pageFragment.clearLoad();


                            return;
                        }

                        // Overwrites the local file under "TiledMapMaker". On success, the folder
                        // is rescanned so currentMapFile points at the new copy.
                        if(Utils.getInstance().saveMapFile(MapDetailsPageActivity.this,
                                savedNewFile.getFileName(),
                                savedNewFile.prepareSaveFileData(),"TiledMapMaker"))
                        {
                            int permissionReadStorage;
                            int permissionWriteStorage;

                            permissionReadStorage = ContextCompat.checkSelfPermission(MapDetailsPageActivity.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE);
                            permissionWriteStorage = ContextCompat.checkSelfPermission(MapDetailsPageActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            //From Android 10 on the storage permissions are treated as granted
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            {
                                permissionReadStorage = android.content.pm.PackageManager.PERMISSION_GRANTED;
                                permissionWriteStorage = android.content.pm.PackageManager.PERMISSION_GRANTED;
                            }

                            // loadFiles runs synchronously, so currentMapFile is already updated
                            // when the fragment is refreshed below. Without write permission, the
                            // rescan waits for the permission result instead.
                            if (permissionWriteStorage == android.content.pm.PackageManager.PERMISSION_GRANTED){
                                loadFiles(permissionReadStorage,permissionWriteStorage);
                            } else
                                checkPermission(true);

                            if(pageFragment!=null) {
                                pageFragment.clearLoad();
                                pageFragment.setCurrentParseObject(currentParseObject, rateObj);
                                pageFragment.setCurrentMap(currentMapFile);
                                pageFragment.prepareView();
                            }
                        }
                        else
                        {
                            if(pageFragment!=null)
                                pageFragment.clearLoad();

                            parseFailed(false);
                        }
                    });

                });
                dialog.setNegativeButton(R.string.adv_map_maker_no, (dialog1, which) -> {
                    if(pageFragment!=null)
                        pageFragment.clearLoad();
                });
                dialog.show();
            }

            @Override
            public void downloadClicked()
            {
                // Downloads the record's "Map" file into local storage and then rescans, so the
                // page switches to the saved copy.
                ParseFile mapFile=currentParseObject.getParseFile("Map");

                if(mapFile!=null)
                {
                    // The download counter is raised and saved when the fetch starts, whatever the
                    // fetch's outcome.
                    currentParseObject.increment("DownloadNumber");
                    currentParseObject.saveInBackground();

                    // Fetch and parse errors only clear the loading state. A failed local save
                    // shows the unknown-error dialog.
                    mapFile.getDataInBackground((data, e) ->
                    {
                        if(e!=null)
                        {
                            if(pageFragment!=null)
                                pageFragment.clearLoad();

                            return;
                        }

                        MapMakerMapFile newFile= MapMakerMapFile.create(data);
                        if(newFile==null)
                        {
                            if(pageFragment!=null)
                                pageFragment.clearLoad();

                            return;
                        }

                        if(Utils.getInstance().saveMapFile(MapDetailsPageActivity.this,
                                newFile.getFileName(),
                                newFile.prepareSaveFileData(),"TiledMapMaker"))
                        {
                            int permissionReadStorage;
                            int permissionWriteStorage;

                            permissionReadStorage = ContextCompat.checkSelfPermission(MapDetailsPageActivity.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE);
                            permissionWriteStorage = ContextCompat.checkSelfPermission(MapDetailsPageActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            //From Android 10 on the storage permissions are treated as granted
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            {
                                permissionReadStorage = android.content.pm.PackageManager.PERMISSION_GRANTED;
                                permissionWriteStorage = android.content.pm.PackageManager.PERMISSION_GRANTED;
                            }

                            if (permissionWriteStorage == android.content.pm.PackageManager.PERMISSION_GRANTED){
                                loadFiles(permissionReadStorage,permissionWriteStorage);
                            } else
                                checkPermission(true);


                            if(pageFragment!=null) {
                                pageFragment.clearLoad();
                                pageFragment.setCurrentParseObject(currentParseObject, rateObj);
                                pageFragment.setCurrentMap(currentMapFile);
                                pageFragment.prepareView();
                            }
                        }
                        else
                        {
                            if(pageFragment!=null)
                                pageFragment.clearLoad();

                            parseFailed(false);
                        }
                    });
                }
                else
                {
                    if(pageFragment!=null)
                        pageFragment.clearLoad();

                    parseFailed(true);
                }
            }

            @Override
            public void sendUpdateClicked()
            {
                // Copies the local map's metadata into the record, then uploads the file. It needs
                // both a local copy and a record.
                if(currentMapFile == null || currentParseObject == null)
                    return;

                currentParseObject.put("EditorVersion", currentMapFile.getEditorNumVersion());
                currentParseObject.put("EditorVersionString", currentMapFile.getEditorVersion());
                currentParseObject.put("MapVersion", currentMapFile.getMapVersion());
                currentParseObject.put("UpdateDate", Calendar.getInstance().getTime());
                // "Languages" is reduced to a single entry holding the local map's language. For
                // example, ["en","fr"] becomes ["de"] when the file's language is "de". If the
                // list is absent, addUnique creates it.
                List<String> langs=currentParseObject.getList("Languages");
                if(langs!=null) {
                    langs.clear();
                    langs.add(currentMapFile.getLanguage());
                    currentParseObject.put("Languages", langs);
                }
                else
                    currentParseObject.addUnique("Languages", currentMapFile.getLanguage());
                currentParseObject.put("Language", currentMapFile.getLanguage());
                currentParseObject.put("Title", currentMapFile.getName());
                // A null short description leaves the stored "Desc" unchanged rather than clearing
                // it.
                if(currentMapFile.getShortDesc() != null)
                    currentParseObject.put("Desc", currentMapFile.getShortDesc());
                currentParseObject.put("Author", currentMapFile.getAuthor());

                // The field changes above are not saved on their own; they are stored only when
                // upLoadMap's record save succeeds.
                upLoadMap();
            }

            @Override
            public void openClicked()
            {
                if(currentMapFile != null)
                {
                    // The interstitial check runs asynchronously, so the map activity starts
                    // without waiting for the ad.
                    showInterstitial();

                    // Opens the local file by name from "TiledMapMaker" with fog of war and
                    // editing enabled.
                    Intent intent=new Intent(MapDetailsPageActivity.this,MapViewActivity.class);
                    intent.putExtra("fName",currentMapFile.getFileName());
                    intent.putExtra("hasFogWar",true);
                    intent.putExtra("canWrite",true);
                    intent.putExtra("folderName", "TiledMapMaker");

                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Shows an interstitial only when one is loaded and the user has no ad-free status. Otherwise,
     * when none is loaded, it requests one for a later call.
     */
    public void showInterstitial() {
        if (isFinishing())
            return;

        AdsHandler.getInstance().isInterstitialAvailable();
        // Ad-free status has three sources that must all be negative: the no-ads in-app purchase,
        // the asynchronous paid-ads check and the "noAds" flag in the "Inapp" preferences.
        if (AdsHandler.getInstance().isInterstitialAvailable()) {
            // A null purchase list counts as no purchase, so ad-free status then rests on the two
            // later checks.
            List<Purchase> purchases = InappHandler.getInstance().getPurchaseInappList(this, new StoreConfig());
            boolean isNoAdds = false;
            if (purchases != null) {
                for (Purchase p : purchases) {
                    if (p.getSku().equals("com.cytevo.tiledmapmaker.noads")) {
                        isNoAdds = true;
                        break;
                    }
                }
            }
            if (!isNoAdds) {
                // The callback can arrive after the activity finished; the isFinishing check above
                // covers only the moment of the call.
                com.cytevo.tiledmapmaker.utils.Utils.getInstance().hasPaidAds(paid -> {
                    final SharedPreferences sp = getSharedPreferences("Inapp", MODE_PRIVATE);
                    boolean isAdvRemoved = sp.getBoolean("noAds", false);
                    if (!paid && !isAdvRemoved) {
                        AdsHandler.getInstance().showInterstitial(this, cfg);
                    }
                });
            }
        } else
            AdsHandler.getInstance().requestInterstitial(this, cfg);
    }

    /**
     * Common error path. It dismisses the loading dialog if one exists and shows a warning whose
     * text depends on the flag.
     */
    public void parseFailed(boolean offline)
    {
        if(progressDialog!=null)
            progressDialog.dismiss();

        MaterialAlertDialogBuilder dialog=new MaterialAlertDialogBuilder(MapDetailsPageActivity.this);
        dialog.setTitle(R.string.framework_warning);

        // true selects the offline message, as for connection errors or a missing "Map" file.
        // false selects the unknown-error message, as for failed saves.
        if(offline)
            dialog.setMessage(R.string.framework_offline_error_msg);
        else
            dialog.setMessage(R.string.framework_unknown_error);

        dialog.setPositiveButton(R.string.ok, (dialog1, which) -> {

        });
        dialog.show();
    }

    /**
     * Saves the local copy, uploads the same bytes as a new ParseFile and then saves the record
     * with that file in "Map". The fragment is refreshed only after the record save succeeds.
     */
    private void upLoadMap() {
        // Writes to folderName, which may differ from the "TiledMapMaker" folder that loadFiles
        // scans. The result of this local save does not stop the upload.
        Utils.getInstance().saveMapFile(this, currentMapFile.getFileName(), currentMapFile.prepareSaveFileData(), folderName);

        // The upload name is the map's file name plus ".tmm". For example, "castle" is uploaded as
        // "castle.tmm".
        ParseFileUtils.getInstance().saveFileData(this, currentMapFile.prepareSaveFileData(), null,
                currentMapFile.getFileName() + ".tmm", new ParseFileUtils.OnSaveFileDataListener() {
                    @Override
                    public void onSavedCorrectly(@NonNull ParseFile file, HashMap<String, Object> query) {
                        // The record points to the new file only after the upload succeeds, so a
                        // failed upload leaves "Map" unchanged.
                        currentParseObject.put("Map", file);
                        // Sends the record with the new file and the metadata set in
                        // sendUpdateClicked. Its three outcomes decide between a refresh, the
                        // unknown-error dialog and the offline dialog.
                        ParseUtils.getInstance().Save(MapDetailsPageActivity.this,
                                currentParseObject, query, new ParseUtils.OnPinAndSaveListener() {
                                    @Override
                                    public void onSavedCorrectly(HashMap<String, Object> query, boolean isPin) {
                                        if(pageFragment!=null) {
                                            pageFragment.clearLoad();
                                            pageFragment.setCurrentParseObject(currentParseObject, rateObj);
                                            pageFragment.setCurrentMap(currentMapFile);
                                            pageFragment.prepareView();
                                        }
                                    }

                                    @Override
                                    public void onSavedError(@NonNull ParseException e, HashMap<String, Object> query, boolean isPin) {
                                        if(pageFragment!=null)
                                            pageFragment.clearLoad();

                                        parseFailed(false);
                                    }

                                    @Override
                                    public void onSavedConnectionError(@NonNull HashMap<String, Object> query) {
                                        if(pageFragment!=null)
                                            pageFragment.clearLoad();

                                        parseFailed(true);
                                    }
                                }, true);
                    }

                    // Failures of the file upload use the same dialogs as record-save failures:
                    // only the offline case gets the offline message.
                    @Override
                    public void onSavedError(@NonNull Exception e, HashMap<String, Object> query) {
                        if(pageFragment!=null)
                            pageFragment.clearLoad();

                        parseFailed(false);
                    }

                    @Override
                    public void onSavedErrorOffline(HashMap<String, Object> query) {
                        if(pageFragment!=null)
                            pageFragment.clearLoad();

                        parseFailed(true);
                    }

                    @Override
                    public void onSavedErrorUnknown(HashMap<String, Object> query) {
                        if(pageFragment!=null)
                            pageFragment.clearLoad();

                        parseFailed(false);
                    }
                });
    }

    /**
     * Returns the record id to the caller with RESULT_OK. The extra is null when the page was
     * opened with only the parceled object.
     */
    @Override
    public void onBackPressed() {
        Intent data=new Intent();
        data.putExtra("objectId", parseObjId);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The toolbar up arrow returns the same result as the back button before finishing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent data=new Intent();
            data.putExtra("objectId", parseObjId);
            setResult(RESULT_OK, data);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("folderName",folderName);
        // Opened with only the parceled object, the page keeps that object's id.
        outState.putString("parseObjId",parseObjId != null || currentParseObject == null ? parseObjId : currentParseObject.getObjectId());

        super.onSaveInstanceState(outState);
    }

    /**
     * Re-reads the same two values that onCreate already took from the bundle.
     */
    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        parseObjId=savedInstanceState.getString("parseObjId");
        folderName=savedInstanceState.getString("folderName");
    }

    /**
     * Checks storage write access. Without it, the method explains the need, asks for access and
     * returns false; with it, it optionally scans local maps and returns true.
     */
    public boolean checkPermission(boolean load)
    {
        int permissionReadStorage;
        int permissionWriteStorage;

        permissionReadStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionWriteStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        //From Android 10 on the storage permissions are treated as granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            permissionReadStorage = android.content.pm.PackageManager.PERMISSION_GRANTED;
            permissionWriteStorage = android.content.pm.PackageManager.PERMISSION_GRANTED;
        }

        getSharedPreferences("TiledMap",MODE_PRIVATE);

        // Only write access decides the branch; the read result is just passed on to loadFiles.
        if (permissionWriteStorage != android.content.pm.PackageManager.PERMISSION_GRANTED)
        {

            MaterialAlertDialogBuilder dialog=new MaterialAlertDialogBuilder(this);
            dialog.setTitle(R.string.adv_map_maker_permission_request_title);
            dialog.setMessage(R.string.adv_map_maker_permission_request_message);
            // The same request is attached to the button, the dismiss and the cancel listeners, so
            // any way of closing the dialog leads to the system permission prompt.
            dialog.setPositiveButton(R.string.ok, (dialog1, which) -> ActivityCompat.requestPermissions(MapDetailsPageActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    Const.REQUEST_PERMISSIONS));
            dialog.setOnDismissListener(dialog1 -> ActivityCompat.requestPermissions(MapDetailsPageActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    Const.REQUEST_PERMISSIONS));
            dialog.setOnCancelListener(dialog1 -> ActivityCompat.requestPermissions(MapDetailsPageActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    Const.REQUEST_PERMISSIONS));
            dialog.show();

            return false;
        }
        else
        {
            // Callers that only need the answer pass false, so no scan runs.
            if(load) {
                loadFiles(permissionReadStorage, permissionWriteStorage);
            }

            return true;
        }
    }

    /**
     * Handles the answer to the storage request made in checkPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The current permission state is read again instead of using grantResults, with the same
        // Android 10 rule as elsewhere.
        if (requestCode == Const.REQUEST_PERMISSIONS)
        {
            int permissionReadStorage;
            int permissionWriteStorage;

            permissionReadStorage = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionWriteStorage = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            //From Android 10 on the storage permissions are treated as granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                permissionReadStorage = android.content.pm.PackageManager.PERMISSION_GRANTED;
                permissionWriteStorage = android.content.pm.PackageManager.PERMISSION_GRANTED;
            }

            // Still denied: a shared helper shows a message, given the app's package name.
            // Granted: the scan runs.
            if (permissionWriteStorage != android.content.pm.PackageManager.PERMISSION_GRANTED)
            {
                com.cytevo.framework.utils.Utils.getInstance().showRequestPermissionMessage(this, "com.cytevo.tiledmapmaker");
            }
            else
            {
                loadFiles(permissionReadStorage, permissionWriteStorage);
            }
        }
    }

    /**
     * Scans the app's external "TiledMapMaker/Maps" folder for the local copy of this record. It
     * stops at the first match.
     */
    private void loadFiles(int permissionReadStorage, int permissionWriteStorage)
    {
        if (permissionWriteStorage == android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            // getExternalFilesDir(null) is the app-specific external directory.
            File root=new File(getExternalFilesDir(null),"TiledMapMaker");
            File f=new File(root, "Maps");

            // A folder that is missing and cannot be created ends the scan with currentMapFile
            // unchanged.
            if (!f.exists()) {
                if(!f.mkdirs())
                    return;
            }

            // Subfolders are skipped, as is a null or empty listing.
            File[] files = f.listFiles();
            if(files!=null && files.length!=0) {
                for (File file : files) {
                    if (file.isFile()) {
                        Uri uri=null;
                        // The Uri is built only to read the file extension. From Android 7 on, it
                        // comes from the FileProvider authority package name plus ".fileprovider";
                        // before that, it is a plain file Uri.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            uri= FileProvider.getUriForFile(this,
                                    getPackageName() + ".fileprovider",file);
                        else
                            uri=Uri.fromFile(file);
                        // Only files whose extension is exactly "tmm" are read. For example,
                        // "castle.tmm" gives "tmm", while "castle.TMM" or "castle.bak" is skipped.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                        if (!extension.equals("tmm"))
                            continue;

                        byte[] body;
                        // The whole file is read into one array sized by its length. A read error
                        // is only logged, and parsing still goes ahead with the buffer.
                        int size = (int) file.length();
                        body = new byte[size];
                        try {
                            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                            buf.read(body, 0, body.length);
                            buf.close();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // Files that do not parse, or that carry no Parse object id, cannot belong
                        // to a record, so they are skipped.
                        MapMakerMapFile mapFile = MapMakerMapFile.create(body);
                        if (mapFile == null || mapFile.getParseObjectId() == null)
                            continue;

                        // The first file whose id equals the record id becomes the local copy. If
                        // no file matches, currentMapFile keeps its previous value.
                        if (mapFile.getParseObjectId().equals(currentParseObject.getObjectId()))
                        {
                            currentMapFile=mapFile;

                            if(pageFragment!=null)
                                pageFragment.setCurrentMap(currentMapFile);

                            // Passing the match straight to an existing fragment lets a later
                            // scan, such as one after a permission grant, refresh the page.
                            break;
                        }
                    }
                }
            }
        }
    }
}
