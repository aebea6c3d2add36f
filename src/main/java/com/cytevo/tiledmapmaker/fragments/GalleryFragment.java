/*
 * Lists the public maps of the "TiledMaps" Parse class in a RecyclerView, thirty at a time, and
 * narrows them with filter chips and a text search. searchOnline builds one query from the filter
 * Bundle and appends each answer to arrayList, which the adapter shows. The scroll listener asks
 * for the next page near the end of a full page. refresh and setSearchFilter restart from page 0
 * and bump searchRun, so answers from an earlier run are dropped. Maps saved on the device arrive
 * through updateList, keyed by Parse object id; they choose each row's menu and the file that the
 * edit, export, share and delete actions hand to MainActivity.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.advmapmaker.activities.MapMakerTextEditorActivity;
import com.cytevo.advmapmaker.adapter.MapMakerMapListOnlineAdapter;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.framework.listeners.OnFragmentListener;
import com.cytevo.framework.utils.FrameworkKotlinMenu;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.activities.MainActivity;
import com.cytevo.tiledmapmaker.activities.MapDetailsPageActivity;
import com.cytevo.tiledmapmaker.activities.MapMakerMapEditorActivity;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnFilterListener;
import com.cytevo.tiledmapmaker.utils.Const;
import com.cytevo.tiledmapmaker.utils.FilterListAdapter;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GalleryFragment extends Fragment
{

    /**
     * Set in onAttach from the host context and used there only to report that this fragment is
     * attached.
     */
    private OnFragmentListener listener;
    private RecyclerView recycler_view;
    /**
     * Kept as a field so the scroll listener can read the item count and the last visible
     * position.
     */
    private LinearLayoutManager mLinearLayoutManager;
    private ChipGroup filterChipGroup;

    /**
     * Created again by every onCreateView, while arrayList and downloadedMaps live as long as the
     * fragment, so a new view is filled from those two fields.
     */
    private MapMakerMapListOnlineAdapter adapter;
    /**
     * Rows of every page loaded in the current run, in query order. It stays null until the first
     * answer. refresh clears it in place, so the adapter keeps working on the same instance.
     */
    private ArrayList<ParseObject> arrayList;

    /**
     * Local copies of maps, keyed by Parse object id. Only updateList adds entries and nothing
     * here removes them. A null map means no local list was given yet, and every row is then
     * treated as not downloaded.
     */
    private HashMap<String, MapMakerMapFile> downloadedMaps;

    private int totalItemCount = 0;
    private int lastVisibleItem = 0;
    /**
     * Page size, used as the query limit, as the skip step and in the full-page test of the scroll
     * listener.
     */
    private int MAX_OBJ_PER_PAGE = 30;
    /**
     * Zero-based index of the last page asked for. The query skips page * MAX_OBJ_PER_PAGE rows.
     */
    private int page = 0;
    private int visibleThreshold = 5;
    /**
     * Starts true so that no scroll can request a second page before the first answer. It goes
     * false on every answer or error of the current run, and when the own-maps filter has no
     * logged-in user.
     */
    private boolean loading = true;
    /**
     * Keys read by searchOnline are "string", "language", "ownMap", "rating" and "ranking". The
     * chip listener may write any key the chips report.
     */
    private Bundle filter = new Bundle();
    /**
     * Counts the restarts by refresh(), so that the answer of a query sent before the last restart
     * is dropped.
     */
    private int searchRun = 0;

    private ProgressBar progress_bar;

    public GalleryFragment ()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView (LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View myLayout = inflater.inflate (R.layout.fragment_home, container, false);
        recycler_view = myLayout.findViewById (R.id.recycler_view);

        mLinearLayoutManager = new LinearLayoutManager (getActivity ());
        recycler_view.setLayoutManager (mLinearLayoutManager);
        filterChipGroup = myLayout.findViewById (R.id.filter_group);

        adapter = new MapMakerMapListOnlineAdapter ();
        progress_bar = myLayout.findViewById (R.id.progress_bar);

        recycler_view.setAdapter (adapter);

        // FilterListAdapter builds the gallery chips. Each one reports a filter key and a value
        // through the listener below.
        ArrayList<Chip> chips = FilterListAdapter.getInstance ().getFilterChipList (getActivity (), getChildFragmentManager (), FilterListAdapter.TYPE_GALLERY, new MapMakerOnFilterListener ()
        {
            @Override
            public void OnFilterListenerChanged (String bundle, String search)
            {
                // setSearchFilter makes the same null check, so either entry point can run first.
                if (filter == null)
                {
                    filter = new Bundle ();
                }

                // The first argument names the Bundle key and the second is its value. Any later
                // value for the same key replaces the earlier one before the search restarts.
                filter.putString (bundle, search);

                refresh ();
            }
        });

        // Clears whatever the group holds from the layout, so the chips from FilterListAdapter are
        // the only ones shown.
        filterChipGroup.removeAllViews ();

        for (Chip chip : chips)
        {
            filterChipGroup.addView (chip);
        }

        // The test runs only when the scroll state changes, such as at drag start, fling or idle,
        // and not on every scrolled pixel.
        recycler_view.addOnScrollListener (new RecyclerView.OnScrollListener ()
        {
            @Override
            public void onScrollStateChanged (RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged (recyclerView, newState);

                totalItemCount = mLinearLayoutManager.getItemCount ();
                lastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition ();

                // load the next page when close to the end of a full page
                if (!loading && (totalItemCount <= (lastVisibleItem + visibleThreshold)) && (totalItemCount == MAX_OBJ_PER_PAGE * (page + 1)))
                {
                    // With 30 rows on page 0 and row 25 visible, 30 <= 25 + 5 and 30 == 30 * 1, so
                    // page becomes 1 and the query skips 30. A last page of 12 rows makes the
                    // count 42, which no longer equals 60, so nothing more is asked.
                    page++;
                    // Set before the query starts, so further state changes during the request
                    // cannot ask for the same page twice.
                    loading = true;

                    searchOnline ();
                }
            }
        });

        // Restores rows kept from an earlier view into the newly created adapter.
        if (arrayList != null)
        {
            adapter.setList (arrayList);
        }

        if (downloadedMaps != null)
        {
            adapter.setDlList (downloadedMaps);
        }

        // The adapter reports the row's object, an action string and the touched view. Every item
        // is treated as a ParseObject.
        adapter.setListener ( (Object item, String action, View v ) ->
        {
            if (getActivity () == null)
            {
                return;
            }

            final ParseObject object = (ParseObject) item;

            // "item_menu" opens a popup whose menu resource checkMenu picks from the map's
            // download and version state.
            if (action.equals ("item_menu"))
            {

                // Read now and passed to the menu as a portrait flag.
                int orientation = this.getResources ().getConfiguration ().orientation;

                FrameworkKotlinMenu menu = new FrameworkKotlinMenu ();
                if (getActivity () != null && object != null)
                {
                    // The callback receives the chosen menu item id, and each branch below handles
                    // one id.
                    menu.setMenu (getActivity (), object.getString ("Title"), (i) -> {

                        if (i == R.id.edit_map)
                        {

                            if (getActivity () == null)
                            {
                                return;
                            }
                            // The interstitial appears only when the host is MainActivity. The
                            // edit still goes ahead with other hosts.
                            if (getActivity () instanceof MainActivity)
                            {
                                ((MainActivity) getActivity ()).showInterstitial ();
                            }

                            // Editing works on the local copy. A map that is not downloaded yields
                            // null and the action stops.
                            MapMakerMapFile map = getFile (object);

                            if (map == null)
                            {
                                return;
                            }

                            // newMap false makes the editor open the existing file named by fName
                            // in the TiledMapMaker folder.
                            Intent intent = new Intent (getActivity (), MapMakerMapEditorActivity.class);
                            intent.putExtra ("fName", map.getFileName ());
                            intent.putExtra ("folderName", "TiledMapMaker");
                            intent.putExtra ("newMap", false);
                            // The activity starts the editor, so the result with request code EDIT_MAP
                            // reaches the activity's onActivityResult and not this fragment's.
                            getActivity ().startActivityForResult (intent, Const.EDIT_MAP);

                        }
                        else if (i == R.id.export)
                        {

                            if (getActivity () == null)
                            {
                                return;
                            }
                            if (getActivity () instanceof MainActivity)
                            {
                                ((MainActivity) getActivity ()).showInterstitial ();
                            }

                            // The positive button exports as PDF and the negative one as an image.
                            // Both open the same editor intent, with justPDF or justImage set as
                            // the only difference. Neutral only closes the dialog.
                            MaterialAlertDialogBuilder builder =
                                    new MaterialAlertDialogBuilder (getActivity ());
                            builder.setTitle (R.string.adv_map_maker_export);
                            builder.setMessage (R.string.adv_map_maker_export_msg);
                            builder.setPositiveButton (R.string.adv_map_maker_as_pdf, (dialogInterface, i1) -> {

                                MapMakerMapFile map = getFile (object);

                                Intent intent = new Intent (getActivity (), MapMakerMapEditorActivity.class);
                                intent.putExtra ("fName", map.getFileName ());
                                intent.putExtra ("folderName", "TiledMapMaker");
                                intent.putExtra ("newMap", false);

                                intent.putExtra ("justPDF", true);

                                getActivity ().startActivityForResult (intent, Const.EDIT_MAP);
                            });
                            builder.setNegativeButton (R.string.adv_map_maker_as_image, (dialogInterface, i1) -> {
                                MapMakerMapFile map = getFile (object);

                                Intent intent = new Intent (getActivity (), MapMakerMapEditorActivity.class);
                                intent.putExtra ("fName", map.getFileName ());
                                intent.putExtra ("folderName", "TiledMapMaker");
                                intent.putExtra ("newMap", false);

                                intent.putExtra ("justImage", true);

                                getActivity ().startActivityForResult (intent, Const.EDIT_MAP);
                            });
                            builder.setNeutralButton (R.string.adv_map_maker_cancel, (dialogInterface, i12) -> {
                            });
                            builder.show ();

                        }
                        else if (i == R.id.edit_text)
                        {
                            // Opens the local file in the text editor with isEditText set. Its
                            // result comes back to the activity with request code EDIT_TEXT.
                            MapMakerMapFile map = getFile (object);

                            if (map == null)
                            {
                                return;
                            }

                            Intent intent = new Intent (getActivity (), MapMakerTextEditorActivity.class);
                            intent.putExtra ("fName", map.getFileName ());
                            intent.putExtra ("folderName", "TiledMapMaker");
                            intent.putExtra ("isEditText", true);
                            getActivity ().startActivityForResult (intent, Const.EDIT_TEXT);
                        }
                        else if (i == R.id.delete_map)
                        {

                            MapMakerMapFile map = getFile (object);

                            if (map == null)
                            {
                                return;
                            }

                            // Deletion needs a confirmation. MainActivity.deleteMapFile removes
                            // the file by its name.
                            MaterialAlertDialogBuilder builder =
                                    new MaterialAlertDialogBuilder (getActivity ());
                            builder.setTitle (R.string.adv_map_maker_delete);
                            builder.setMessage (R.string.adv_map_maker_delete_this_dungeon);
                            builder.setPositiveButton (R.string.adv_map_maker_yes, (dialogInterface, i1) -> {

                                // The entry is looked up again when the user confirms, so the name
                                // comes from the map held at that moment. If the entry is gone,
                                // nothing is deleted.
                                MapMakerMapFile mapToDelete = getFile (object);

                                if (mapToDelete == null)
                                {
                                    return;
                                }

                                ((MainActivity) getActivity ()).deleteMapFile (mapToDelete.getFileName ());
                            });
                            builder.setNegativeButton (R.string.adv_map_maker_no, (dialogInterface, i1) -> {
                            });
                            builder.show ();
                        }
                        else if (i == R.id.share)
                        {

                            // Sharing is handed to MainActivity with the local map object.
                            MapMakerMapFile map = getFile (object);

                            if (map == null)
                            {
                                return;
                            }


                            ((MainActivity) getActivity ()).shareMap (map);
                        }
                        else if (i == R.id.adv_map_maker_update)
                        {
                            // Updating replaces a local copy, so it needs one. A row without a
                            // local copy stops here.
                            MapMakerMapFile map = getFile (object);

                            if (map == null)
                            {
                                return;
                            }

                            MaterialAlertDialogBuilder builder =
                                    new MaterialAlertDialogBuilder (getActivity ());
                            builder.setTitle (R.string.adv_map_maker_map_update);
                            builder.setMessage (R.string.adv_map_maker_map_update_msg);
                            builder.setPositiveButton (R.string.adv_map_maker_yes, (dialogInterface, i1) -> {

                                ((MainActivity) getActivity ()).setLoading (true);
                                // The server map is the "Map" file of the row's object. A missing
                                // file ends the action through parseFailed(true).
                                ParseFile parseFile = object.getParseFile ("Map");
                                if (parseFile == null)
                                {
                                    ((MainActivity) getActivity ()).parseFailed (true);
                                    return;
                                }
                                else
                                {
                                    // The bytes are fetched in the background. The loading
                                    // indicator is turned off first in the callback, whether or
                                    // not the fetch worked.
                                    parseFile.getDataInBackground ((data, e) -> {

                                        ((MainActivity) getActivity ()).setLoading (false);
                                        if (e != null)
                                        {
                                            ((MainActivity) getActivity ()).parseFailed (true);
                                            return;
                                        }
                                        else
                                        {
                                            // create turns the downloaded bytes into a map. A null
                                            // result ends the action with no further message.
                                            MapMakerMapFile serverMap = MapMakerMapFile.create (data);

                                            if (serverMap != null)
                                            {
                                                // Saved under the server map's own file name in the
                                                // TiledMapMaker folder, so it overwrites the local
                                                // copy of that name. Success calls
                                                // checkPermission(true) and failure calls
                                                // parseFailed(false).
                                                boolean saved = Utils.getInstance ().saveMapFile (getActivity (),
                                                        serverMap.getFileName (),
                                                        serverMap.prepareSaveFileData (),
                                                        "TiledMapMaker"
                                                );

                                                if (saved)
                                                {
                                                    ( (MainActivity) getActivity () ).checkPermission (true);
                                                }
                                                else
                                                {
                                                    ((MainActivity) getActivity ()).parseFailed (false);
                                                }
                                            }
                                        }
                                    });
                                }

                            });
                            builder.setNegativeButton (R.string.adv_map_maker_no, (dialogInterface, i1) -> {
                            });
                            builder.show ();
                        }
                        else if (i == R.id.adv_map_maker_download)
                        {
                            ((MainActivity) getActivity ()).setLoading (true);
                            // Download reads the same "Map" file as update, but a local copy is
                            // not needed first.
                            ParseFile parseFile = object.getParseFile ("Map");

                            if (parseFile != null)
                            {
                                // The download counter is raised and saved in the background
                                // before the bytes arrive. The save result is not checked, so the
                                // counter rises even if the fetch later fails.
                                object.increment ("DownloadNumber");
                                object.saveInBackground ();

                                parseFile.getDataInBackground ((data, e) -> {

                                    ((MainActivity) getActivity ()).setLoading (false);
                                    if (e != null)
                                    {
                                        ((MainActivity) getActivity ()).parseFailed (true);
                                        return;
                                    }
                                    else
                                    {

                                        // From here the save and its follow-up calls match the
                                        // update branch.
                                        MapMakerMapFile map = MapMakerMapFile.create (data);

                                        if (map != null)
                                        {
                                            boolean saved = Utils.getInstance ().saveMapFile (getActivity (),
                                                    map.getFileName (),
                                                    map.prepareSaveFileData (),
                                                    "TiledMapMaker"
                                            );

                                            if (saved)
                                            {
                                                ( (MainActivity) getActivity () ).checkPermission (true);
                                            }
                                            else
                                            {
                                                ((MainActivity) getActivity ()).parseFailed (false);
                                            }
                                        }
                                    }
                                });
                            }
                            else
                            {
                                // With no "Map" file, the loading indicator that was switched on
                                // above is cleared and the failure is reported.
                                if (getActivity () == null)
                                {
                                    return;
                                }

                                ((MainActivity) getActivity ()).setLoading (false);
                                ((MainActivity) getActivity ()).parseFailed (true);
                            }
                        }

                    }, checkMenu (object), orientation == Configuration.ORIENTATION_PORTRAIT);
                }
            }
            else if (action.equals ("itemView"))
            {
                //open

                Intent intent = new Intent (getActivity (), MapDetailsPageActivity.class);
                // The details page receives only the object id and looks the map up itself. Its
                // result uses request code DETAIL_MAP.
                intent.putExtra ("parseObjId", object.getObjectId ());
                intent.putExtra ("folderName", "TiledMapMaker");

                // The intent is built first and started only while the fragment is still attached.
                if (getActivity () == null)
                {
                    return;
                }

                getActivity ().startActivityForResult (intent, Const.DETAIL_MAP);
            }
        });

        // A recreated view already shows the loaded rows, so only a first view searches.
        if (arrayList == null)
        {
            searchOnline ();
        }
        else if (!loading)
        {
            // On a recreated view, the bar is hidden only when no search is running. Otherwise the
            // running search hides it when its answer arrives.
            progress_bar.setVisibility (View.GONE);
        }

        return myLayout;
    }

    /**
     * Returns the local copy for the object's id. It returns null when no local list exists or the
     * map was never downloaded.
     */
    private MapMakerMapFile getFile (ParseObject object)
    {
        if (downloadedMaps != null)
        {
            return downloadedMaps.get (object.getObjectId ());
        }

        return null;
    }

    /**
     * Picks one of three menus: download when there is no local copy, update when checkUpdate
     * accepts the server's MapVersion, and the plain list menu otherwise.
     */
    private int checkMenu (ParseObject object)
    {
        if (downloadedMaps != null)
        {
            MapMakerMapFile file = downloadedMaps.get (object.getObjectId ());

            if (file == null)
            {
                return R.menu.adv_map_maker_map_download_menu;
            }
            else
            {
                int version = object.getInt ("MapVersion");

                if (file.checkUpdate (version))
                {
                    return R.menu.adv_map_maker_map_list_update_menu;
                }
                else
                {
                    return R.menu.adv_map_maker_map_list_no_update_menu;
                }
            }
        }
        else
        {
            return R.menu.adv_map_maker_map_download_menu;
        }
    }

    /**
     * Merges the given maps into downloadedMaps. A map with an id already present replaces the
     * earlier entry, and ids absent from the list keep their old entries.
     */
    public void updateList (ArrayList<MapMakerMapFile> list)
    {

        if (downloadedMaps == null)
        {
            downloadedMaps = new HashMap<> ();
        }

        //let's create new map with Ids and ParseMap
        for (MapMakerMapFile mapFile : list)
        {
            // Maps without a Parse object id have no online row to match, so they are skipped.
            if (mapFile.getParseObjectId () == null)
            {
                continue;
            }

            downloadedMaps.put (mapFile.getParseObjectId (), mapFile);
        }

        //let add it to adapter if not null
        if (adapter != null)
        {
            // The adapter receives the same HashMap instance, so later merges also change what it
            // holds. This call tells it to use the map.
            adapter.setDlList (downloadedMaps);
        }
    }

    /**
     * Restarts the listing from the first page with the current filter.
     */
    public void refresh ()
    {

        page = 0;
        // Each query captures this value. Answers from a query sent before this increment see a
        // different number and return without touching the list.
        searchRun++;

        if (arrayList != null)
        {
            // Cleared in place, not replaced, so the adapter's reference stays valid and the next
            // answer is appended to an empty list.
            arrayList.clear ();
        }

        searchOnline ();
    }

    /**
     * Fetches one object again by id and puts the fresh copy at its old position. Nothing happens
     * without a context or an id, and query and connection errors are ignored.
     */
    public void refreshObj (String objId)
    {
        if (getContext () == null || objId == null)
        {
            return;
        }

        ParseQuery<ParseObject> query = new ParseQuery<> ("TiledMaps");
        ParseUtils.getInstance ().GetQuery (getContext (), query, objId, null, new ParseUtils.OnQueryAndPinListener ()
        {
            @Override
            public void onQueryCorrectly (Object object, HashMap<String, Object> cookie, boolean pin)
            {
                ParseObject obj = (ParseObject) object;
                int i = -1;
                if (arrayList != null)
                {

                    // Linear search by object id. indexOf then gives the position of the matched
                    // element.
                    for (ParseObject parseObject : arrayList)
                    {
                        if (parseObject.getObjectId ().equals (obj.getObjectId ()))
                        {
                            i = arrayList.indexOf (parseObject);
                            break;
                        }
                    }

                    // An id not in the list leaves the rows unchanged, but the adapter below is
                    // still handed the list again.
                    if (i >= 0)
                    {
                        arrayList.set (i, obj);
                    }

                    if (adapter != null)
                    {
                        adapter.setList (arrayList);
                    }
                }
            }

            @Override
            public void onQueryError (ParseException e, HashMap<String, Object> cookie, boolean pin)
            {

            }

            @Override
            public void onQueryConnectionError (HashMap<String, Object> cookie)
            {

            }
        });
    }

    /**
     * Free text goes under "string", the key searchOnline reads for the text search.
     */
    public void setSearchFilter (String search)
    {
        if (filter == null)
        {
            filter = new Bundle ();
        }

        filter.putString ("string", search);

        refresh ();
    }

    /**
     * Builds the query from the filter Bundle and requests the current page. The answer is
     * appended to arrayList only if no refresh happened meanwhile.
     */
    private void searchOnline ()
    {
        ParseQuery<ParseObject> query = new ParseQuery<> ("TiledMaps");

        // Only maps marked public are listed.
        query.whereEqualTo ("Public", true);

        if (filter != null)
        {
            String search = filter.getString ("string");
            if (search != null && !search.isEmpty ())
            {
                // The text is used as a case-insensitive regex over Author, Desc and Title, so
                // "dragon" matches the title "Red Dragon", and characters such as "." keep their
                // regex meaning.
                List<ParseQuery<ParseObject>> queries = new ArrayList<> ();

                ParseQuery<ParseObject> authorQuery = new ParseQuery<> ("TiledMaps");
                authorQuery.whereMatches ("Author", search, "i");
                queries.add (authorQuery);

                ParseQuery<ParseObject> descQuery = new ParseQuery<> ("TiledMaps");
                descQuery.whereMatches ("Desc", search, "i");
                queries.add (descQuery);

                ParseQuery<ParseObject> titleQuery = new ParseQuery<> ("TiledMaps");
                titleQuery.whereMatches ("Title", search, "i");
                queries.add (titleQuery);

                // ParseQuery.or builds a new query, and the Public condition set above is lost
                // with the old one. That is why it is set again on the next line.
                query = ParseQuery.or (queries);

                query.whereEqualTo ("Public", true);
            }

            String language = filter.getString ("language");
            if (language != null && !language.isEmpty ())
            {
                // "none" means no language filter. Any other value is turned into a language code
                // before matching the "Language" column.
                if (!language.equals ("none"))
                {
                    query.whereEqualTo ("Language", com.cytevo.framework.utils.Utils.getInstance ().getLanguageCode (language));
                }
            }

            String myMap = filter.getString ("ownMap");

            // The own-maps filter matches "Owner" against the logged-in user's object id.
            if (myMap != null && myMap.equals ("true") && ParseUser.getCurrentUser () != null)
            {
                query.whereEqualTo ("Owner", ParseUser.getCurrentUser ().getObjectId ());
            }
            else
            {
                // The own-maps filter without a logged-in user sends no query. It shows an empty
                // list and ends loading, and arrayList itself stays unchanged.
                if (myMap != null && myMap.equals ("true"))
                {
                    //need to login
                    loading = false;
                    if (progress_bar != null)
                    {
                        progress_bar.setVisibility (View.GONE);
                    }

                    if (adapter != null)
                    {
                        adapter.setList (new ArrayList<> ());
                    }

                    return;
                }
            }

            // "-1" means any rating. Other values are parsed as the minimum "Rate", and a
            // non-numeric value makes Integer.parseInt throw NumberFormatException.
            String minRate = filter.getString ("rating");
            if (minRate != null)
            {
                if (!minRate.equals ("-1"))
                {
                    query.whereGreaterThanOrEqualTo ("Rate", Integer.parseInt (minRate));
                }
            }

            // "2" sorts by download count and "3" by creation time. Any other value, or no value,
            // sorts by "UpdateDate", newest first.
            String order = filter.getString ("ranking");
            if (order != null)
            {
                if (order.equals ("2"))
                {
                    query.orderByDescending ("DownloadNumber");
                }
                else if (order.equals ("3"))
                {
                    query.orderByDescending ("createdAt");
                }
                else
                {
                    query.orderByDescending ("UpdateDate");
                }
            }
            else
            {
                query.orderByDescending ("UpdateDate");
            }
        }
        else
        {
            query.orderByDescending ("UpdateDate");
        }

        // For page 2, the query skips 60 rows and returns at most 30, that is rows 61 to 90 of the
        // ordering.
        query.setLimit (MAX_OBJ_PER_PAGE);
        query.setSkip (page * MAX_OBJ_PER_PAGE);

        // The run number at send time, compared with searchRun in each callback below.
        final int run = searchRun;
        ParseUtils.getInstance ().FindQuery (getContext (), query, null, new ParseUtils.OnQueryAndPinListener ()
        {
            @Override
            public void onQueryCorrectly (Object object, HashMap<String, Object> cookie, boolean pin)
            {
                if (run != searchRun)
                {
                    return;
                }
                loading = false;
                if (progress_bar != null)
                {
                    progress_bar.setVisibility (View.GONE);
                }
                // The result is treated as a list of ParseObjects and appended after the rows
                // already loaded.
                List<ParseObject> list = (List<ParseObject>) object;
                //let's check if arrayList is null
                if (arrayList == null)
                {
                    // Created on the first answer, so an answer that comes while no view exists is
                    // still kept for the next onCreateView.
                    arrayList = new ArrayList<> ();
                }

                arrayList.addAll (list);

                if (adapter != null)
                {
                    adapter.setList (arrayList);
                }
            }

            @Override
            public void onQueryError (ParseException ex, HashMap<String, Object> cookie, boolean pin)
            {
                if (run != searchRun)
                {
                    return;
                }
                // Clearing loading and stepping the page back lets a later scroll try the same
                // page again after an error. The dialog is shown only while the fragment still has
                // a context.
                loading = false;
                // After a failed page 1 request, page drops back to 0. The next qualifying scroll
                // then computes page 1 again and retries the same rows.
                if (page > 0)
                {
                    page--;
                }
                if (progress_bar != null)
                {
                    progress_bar.setVisibility (View.GONE);
                }

                if (getContext () != null)
                {
                    MaterialAlertDialogBuilder builder =
                            new MaterialAlertDialogBuilder (getContext ());
                    builder.setTitle (R.string.framework_warning);
                    builder.setMessage (R.string.framework_unknown_error);
                    builder.setPositiveButton (R.string.ok, (dialogInterface, i1) -> {
                    });
                    builder.show ();
                }
            }

            // Handled like a query error, but the dialog shows the offline message.
            @Override
            public void onQueryConnectionError (HashMap<String, Object> cookie)
            {
                if (run != searchRun)
                {
                    return;
                }
                loading = false;
                if (page > 0)
                {
                    page--;
                }
                if (progress_bar != null)
                {
                    progress_bar.setVisibility (View.GONE);
                }

                if (getContext () != null)
                {
                    MaterialAlertDialogBuilder builder =
                            new MaterialAlertDialogBuilder (getContext ());
                    builder.setTitle (R.string.framework_warning);
                    builder.setMessage (R.string.framework_offline_error_msg);
                    builder.setPositiveButton (R.string.ok, (dialogInterface, i1) -> {
                    });
                    builder.show ();
                }
            }
        });
    }

    /**
     * The host context must implement OnFragmentListener. It is told that the gallery fragment is
     * attached, and a host without the interface makes this method throw a ClassCastException
     * naming the context.
     */
    @Override
    public void onAttach (Context context)
    {
        super.onAttach (context);
        try
        {
            listener = (OnFragmentListener) context;
            listener.onFragmentAttached (this, Const.FRAG_GALLERY);
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException (context.toString () + " must implement OnFragmentAttached");
        }
    }
}
