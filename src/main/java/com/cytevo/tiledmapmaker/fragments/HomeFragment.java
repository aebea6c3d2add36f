/*
 * Shows the locally stored maps in a list, narrows it with filter chips and a search string, and
 * opens each map's actions from its row. The host activity hands over the full list through
 * updateList, which stores it and rebuilds the shown list through refreshList and filterList. It
 * then calls downloadInfo, which fetches public server data for maps that carry a server object
 * id, writes it onto the same entries and refreshes again. One Bundle holds the filter state and
 * is shared by the chip listener, setSearchFilter and getFilter. The row menu's update action
 * fetches the server object and then its map file through downloadParseObject and downloadData.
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

import com.cytevo.advmapmaker.activities.MapMakerSelectLanguage;
import com.cytevo.advmapmaker.activities.MapMakerTextEditorActivity;
import com.cytevo.advmapmaker.adapter.MapMakerMapListAdapter;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.framework.listeners.OnFragmentListener;
import com.cytevo.framework.utils.FrameworkKotlinMenu;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.activities.LoginActivity;
import com.cytevo.tiledmapmaker.activities.MainActivity;
import com.cytevo.tiledmapmaker.activities.MapMakerMapEditorActivity;
import com.cytevo.tiledmapmaker.activities.MapViewActivity;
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

public class HomeFragment extends Fragment {

    private MapMakerMapListAdapter adapter;
    private RecyclerView recycler_view;
    private ProgressBar progress_bar;
    private ChipGroup filterChipGroup;

    /**
     * The full, unfiltered list from the last updateList call; null until then, and refreshList
     * does nothing while it is null.
     */
    private ArrayList<MapMakerMapFile> arrayList;
    /**
     * The result of the last filterList run, kept so a recreated view can show it at once without
     * waiting for a new updateList.
     */
    private ArrayList<MapMakerMapFile> filteredArrayList;
    /**
     * Filter state read by filterList under "language", "ownMap" and "string"; getFilter also adds
     * "hideRate" to it.
     */
    private Bundle filter = new Bundle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        recycler_view = view.findViewById(R.id.recycler_view);
        filterChipGroup = view.findViewById(R.id.filter_group);

        // Each chip change stores its key and value in the shared filter and refilters at once, so
        // chips and the search box combine.
        ArrayList<Chip> chips = FilterListAdapter.getInstance().getFilterChipList(getActivity(), getChildFragmentManager(), FilterListAdapter.TYPE_HOME, new MapMakerOnFilterListener() {
            @Override
            public void OnFilterListenerChanged(String key, String value) {
                if(filter == null)
                    filter = new Bundle();
                filter.putString(key, value);
                refreshList();
            }
        });
        // Clears the group first so only the chips built here are shown.
        filterChipGroup.removeAllViews();
        for (Chip chip: chips) {
            filterChipGroup.addView(chip);
        }

        recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new MapMakerMapListAdapter(getActivity());
        recycler_view.setAdapter(adapter);

        progress_bar = view.findViewById(R.id.progress_bar);
        // When a list was filtered before this view existed, it is shown now and the spinner
        // hidden; otherwise the spinner stays until refreshList runs.
        if(filteredArrayList != null) {
            progress_bar.setVisibility(View.GONE);
            adapter.setList(filteredArrayList);
        }

        // The click type decides the action: "item_menu" opens the action menu, "itemView" opens
        // the viewer, and any other type does nothing.
        adapter.setListener((item, typeClick, viewClicked) -> {
            if(getActivity() == null)
                return;
            MapMakerMapFile mapMakerMapFile = (MapMakerMapFile) item;
            if(typeClick.equals("item_menu")) {
                //PopupMenu setup
                int screenOrientation = getResources().getConfiguration().orientation;

                FrameworkKotlinMenu menu = new FrameworkKotlinMenu();
                // The menu gets the map name, this callback, the menu resource picked by checkMenu
                // and whether the screen is portrait.
                menu.setMenu(getActivity(), mapMakerMapFile.getName(), (menuItem) -> {
                    if(menuItem == R.id.edit_map) {
                        if (getActivity() == null)
                            return;
                        // The interstitial is shown only when the host is MainActivity; the editor
                        // opens either way.
                        if (getActivity() instanceof MainActivity)
                            ((MainActivity) getActivity()).showInterstitial();

                        // Opens the existing map in the editor; newMap false makes it load the
                        // file named by fName from the "TiledMapMaker" folder.
                        Intent intent = new Intent(getActivity(), MapMakerMapEditorActivity.class);
                        intent.putExtra("fName", mapMakerMapFile.getFileName());
                        intent.putExtra("folderName", "TiledMapMaker");
                        intent.putExtra("newMap", false);
                        // The host activity receives the results, because it starts them.
                        getActivity().startActivityForResult(intent, Const.EDIT_MAP);
                    } else if(menuItem == R.id.export) {
                        if (getActivity() == null)
                            return;
                        if (getActivity() instanceof MainActivity)
                            ((MainActivity) getActivity()).showInterstitial();

                        // Both export choices open the same editor with EDIT_MAP and differ only
                        // in the extra flag: the positive button sets justPDF, the negative button
                        // sets justImage.
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                        builder.setTitle(R.string.adv_map_maker_export);
                        builder.setMessage(R.string.adv_map_maker_export_msg);
                        builder.setPositiveButton(R.string.adv_map_maker_as_pdf, (dialog3, which) -> {
                            Intent intent = new Intent(getActivity(), MapMakerMapEditorActivity.class);
                            intent.putExtra("fName", mapMakerMapFile.getFileName());
                            intent.putExtra("folderName", "TiledMapMaker");
                            intent.putExtra("newMap", false);
                            intent.putExtra("justPDF", true);
                            getActivity().startActivityForResult(intent, Const.EDIT_MAP);
                        });
                        builder.setNegativeButton(R.string.adv_map_maker_as_image, (dialog3, which) -> {
                            Intent intent = new Intent(getActivity(), MapMakerMapEditorActivity.class);
                            intent.putExtra("fName", mapMakerMapFile.getFileName());
                            intent.putExtra("folderName", "TiledMapMaker");
                            intent.putExtra("newMap", false);
                            intent.putExtra("justImage", true);
                            getActivity().startActivityForResult(intent, Const.EDIT_MAP);
                        });
                        builder.setNeutralButton(R.string.adv_map_maker_cancel, (dialog3, which) -> {});
                        builder.show();
                    } else if(menuItem == R.id.edit_text) {
                        // Opens the map file as text with the EDIT_TEXT request code, so the host
                        // can tell this result from an editor result.
                        Intent intent = new Intent(getActivity(), MapMakerTextEditorActivity.class);
                        intent.putExtra("fName", mapMakerMapFile.getFileName());
                        intent.putExtra("folderName", "TiledMapMaker");
                        intent.putExtra("isEditText", true);
                        getActivity().startActivityForResult(intent, Const.EDIT_TEXT);
                    } else if(menuItem == R.id.delete_map) {
                        // Deleting happens only after the user confirms; the host removes the file
                        // by its file name.
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                        builder.setTitle(R.string.adv_map_maker_delete);
                        builder.setMessage(R.string.adv_map_maker_delete_this_dungeon);
                        builder.setPositiveButton(R.string.adv_map_maker_yes, (dialog1, which) -> {
                            ((MainActivity)getActivity()).deleteMapFile(mapMakerMapFile.getFileName());
                        });
                        builder.setNegativeButton(R.string.adv_map_maker_no, (dialog1, which) -> {});
                        builder.show();
                    } else if(menuItem == R.id.share) {
                        ((MainActivity)getActivity()).shareMap(mapMakerMapFile);
                    } else if(menuItem == R.id.adv_map_maker_update) {
                        // After confirmation, only the server object id is passed on;
                        // downloadParseObject adds the fetched object to the same map.
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                        builder.setTitle(R.string.adv_map_maker_map_update);
                        builder.setMessage(R.string.adv_map_maker_map_update_msg);
                        builder.setPositiveButton(R.string.adv_map_maker_yes, (dialog1, which) -> {
                            HashMap<String, Object> hashMap = new HashMap<>();
                            hashMap.put("id", mapMakerMapFile.getParseObjectId());
                            downloadParseObject(hashMap);
                        });
                        builder.setNegativeButton(R.string.adv_map_maker_no, (dialog12, which) -> {});
                        builder.show();
                    } else if(menuItem == R.id.send_update) {
                        ((MainActivity)getActivity()).prepareSend(mapMakerMapFile.getFileName(), "TiledMapMaker");
                    } else if(menuItem == R.id.share_server) {
                        // Upload is allowed only for a logged-in user whose id equals the map's
                        // owner id, or when the map has no owner yet. A logged-in non-owner gets a
                        // warning, and a logged-out user is offered the login screen.
                        if(ParseUser.getCurrentUser() != null && (mapMakerMapFile.getParseOwnerObjectId() == null || mapMakerMapFile.getParseOwnerObjectId().equals(ParseUser.getCurrentUser().getObjectId()))) {
                            Intent intent = new Intent(getActivity(), MapMakerSelectLanguage.class);
                            intent.putExtra("fName", mapMakerMapFile.getFileName());
                            intent.putExtra("folderName", "TiledMapMaker");
                            if(getActivity() == null)
                                return;
                            getActivity().startActivityForResult(intent, Const.PREPARE_SHARE);
                        } else if(ParseUser.getCurrentUser() != null) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                            builder.setTitle(R.string.framework_warning);
                            builder.setMessage(R.string.not_map_author);
                            builder.setPositiveButton(R.string.ok, (dialog12, which) -> {});
                            builder.show();
                        } else {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                            builder.setTitle(R.string.login_required_title);
                            builder.setMessage(R.string.login_required_msg);
                            builder.setPositiveButton(R.string.adv_map_maker_yes, (dialog12, which) -> {
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                getActivity().startActivityForResult(intent, Const.LOGIN);
                            });
                            builder.setNegativeButton(R.string.adv_map_maker_no, (dialog12, which) -> {});
                            builder.show();
                        }
                    }
                }, checkMenu(mapMakerMapFile), screenOrientation == Configuration.ORIENTATION_PORTRAIT);
            } else if(typeClick.equals("itemView")) {
                //Show Map
                if(getActivity() == null)
                    return;
                // The viewer opens with fog of war and write access on, under the EDIT_MAP request
                // code.
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).showInterstitial();
                Intent intent = new Intent(getActivity(), MapViewActivity.class);
                intent.putExtra("fName", mapMakerMapFile.getFileName());
                intent.putExtra("folderName", "TiledMapMaker");
                intent.putExtra("hasFogWar", true);
                intent.putExtra("canWrite", true);
                if(getActivity() == null)
                    return;
                getActivity().startActivityForResult(intent, Const.EDIT_MAP);
            }
        });
        return view;
    }

    /**
     * The text is matched by checkString against the author, the name and the short description.
     */
    public void setSearchFilter(String search) {
        if(filter == null)
            filter = new Bundle();
        filter.putString("string", search);
        refreshList();
    }

    /**
     * Shows the host's loading state and queries the "TiledMaps" class for the object id stored
     * under "id". On success the object goes under "obj" and downloadData continues. On a query or
     * connection error, loading stops and a dialog offers a retry with the map the callback
     * returns.
     */
    private void downloadParseObject(final HashMap<String, Object> parse) {
        if(getActivity() == null)
            return;
        ((MainActivity) getActivity()).setLoading(true);
        String objectId = (String) parse.get("id");
        ParseQuery<ParseObject> query = new ParseQuery<>("TiledMaps");

        // The map travels through the query and comes back in every callback, so a retry can
        // resend the same request.
        ParseUtils.getInstance().GetQuery(getContext(), query, objectId, parse, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object item, HashMap<String, Object> hashMap, boolean wasLocally) {
                ParseObject parseObject = (ParseObject) item;
                hashMap.put("obj", parseObject);
                downloadData(hashMap);
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> hashMap, boolean wasLocally) {
                if(getActivity() == null)
                    return;
                ((MainActivity) getActivity()).setLoading(false);
                e.printStackTrace();
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setTitle(R.string.framework_warning);
                builder.setMessage(R.string.framework_something_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialog, which) -> downloadParseObject(hashMap));
                builder.setNegativeButton(R.string.no, (dialog, which) -> {});
                builder.show();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> hashMap) {
                if(getActivity() == null)
                    return;
                ((MainActivity) getActivity()).setLoading(false);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setTitle(R.string.framework_warning);
                builder.setMessage(R.string.framework_connection_error_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialog, which) -> downloadParseObject(hashMap));
                builder.setNegativeButton(R.string.no, (dialog, which) -> {});
                builder.show();
            }
        });
    }

    /**
     * Downloads the "Map" file of the fetched object and saves it locally under the map's file
     * name. With no object it returns at once; with no file it ends loading with the error dialog.
     */
    private void downloadData(final HashMap<String, Object> parse) {
        ParseObject parseObject = (ParseObject) parse.get("obj");
        if(parseObject == null)
            return;
        ParseFile parseFile = parseObject.getParseFile("Map");
        if(parseFile == null) {
            if(getActivity() != null)
                ((MainActivity) getActivity()).parseFailed(false);
            return;
        }
        // Loading is switched off as soon as the callback runs, before its outcome is checked.
        parseFile.getDataInBackground((data, e) -> {
            if(getActivity() == null)
                return;
            ((MainActivity) getActivity()).setLoading(false);
            // On failure, retry calls downloadData with the same map, reusing the fetched object
            // instead of querying again.
            if(e != null) {
                ((MainActivity) getActivity()).setLoading(false);
                e.printStackTrace();
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setTitle(R.string.framework_warning);
                builder.setMessage(R.string.framework_something_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialog, which) -> downloadData(parse));
                builder.setNegativeButton(R.string.no, (dialog, which) -> {});
                builder.show();
            } else {
                // The bytes are parsed into a map; if parsing yields null, nothing is saved and no
                // further callback runs.
                MapMakerMapFile mapMakerMapFile = MapMakerMapFile.create(data);
                if (mapMakerMapFile != null) {
                    // Saves under the parsed map's own file name. Success calls the host's
                    // checkPermission(true), and failure reports parseFailed(false).
                    if (Utils.getInstance().saveMapFile(getActivity(), mapMakerMapFile.getFileName(), mapMakerMapFile.prepareSaveFileData(), "TiledMapMaker"))
                        ((MainActivity) getActivity()).checkPermission(true);
                    else
                        ((MainActivity) getActivity()).parseFailed(false);
                }
            }
        });
    }

    /**
     * Picks the row's menu resource. Once server data is attached (gotUpdate), it is the
     * send-update menu if canSendUpdate, the update menu if isUpdateAvailable, and the no-update
     * menu otherwise. Without server data, a map owned by a different logged-in user gets the
     * no-update menu, and every other case gets the base menu, including when no one is logged in.
     */
    private int checkMenu(MapMakerMapFile mapMakerMapFile) {
        if(mapMakerMapFile.gotUpdate()) {
            if(mapMakerMapFile.canSendUpdate())
                return R.menu.adv_map_maker_map_list_send_update_menu;
            else if(mapMakerMapFile.isUpdateAvailable())
                return R.menu.adv_map_maker_map_list_update_menu;
            else
                return R.menu.adv_map_maker_map_list_no_update_menu;
        } else if(mapMakerMapFile.getParseOwnerObjectId() != null && ParseUser.getCurrentUser() != null && !mapMakerMapFile.getParseOwnerObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
            return R.menu.adv_map_maker_map_list_no_update_menu;
        } else {
            return R.menu.adv_map_maker_map_list_menu;
        }
    }

    /**
     * Expects arrayList to be set, as updateList does before calling it. Only entries with a
     * server id are looked up; when none have one, no query is sent.
     */
    public void downloadInfo() {
        if (getContext() == null)
            return;
        ArrayList<String> ids = new ArrayList<>();
        for (MapMakerMapFile file : arrayList) {
            if (file.getParseObjectId() != null)
                ids.add(file.getParseObjectId());
        }

        if (ids.isEmpty())
            return;

        // Matches only public objects whose id is in the list. Each id names at most one object,
        // so the limit equals the id count; with 3 ids the limit is 3.
        ParseQuery<ParseObject> query = new ParseQuery<>("TiledMaps");
        query.whereContainedIn("objectId", ids);
        query.whereEqualTo("Public", true);
        query.setLimit(ids.size());

        ParseUtils.getInstance().FindQuery(getContext(), query, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object items, HashMap<String, Object> hashMap, boolean wasLocally) {
                List<ParseObject> parseObjectList = (List<ParseObject>) items;
                // Each returned object is compared with every local entry, so entries sharing one
                // id all get the same data.
                for (ParseObject parseObject : parseObjectList) {
                    if (arrayList != null)
                        for (MapMakerMapFile filePrev : arrayList) {
                            if (filePrev != null && filePrev.getParseObjectId() != null && filePrev.getParseObjectId().equals(parseObject.getObjectId())) {
                                // Copies the server's Rate, DownloadNumber, MapVersion and Owner
                                // onto the local entry. These feed checkMenu and the owner filter.
                                filePrev.setUpdate(parseObject.getDouble("Rate"), parseObject.getLong("DownloadNumber"), parseObject.getInt("MapVersion"), parseObject.getString("Owner"));
                            }

                        }
                }
                // Refreshes so checkMenu and the owner filter see the new owner and version data.
                refreshList();
            }

            // Query errors are ignored; the list stays as it was, without server data.
            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> hashMap, boolean wasLocally) {

            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> hashMap) {
                //When there is a connection error we are just going to do nothing, it doesn't matter.
            }
        });
    }

    /**
     * Refreshes first so local maps appear without waiting for the network; downloadInfo then
     * refreshes again when server data arrives.
     */
    public void updateList(ArrayList<MapMakerMapFile> arrayList) {
        this.arrayList = arrayList;
        refreshList();
        downloadInfo();
    }

    /**
     * Before the view exists, only filteredArrayList is updated, and onCreateView shows it later.
     * Once the view exists, it hides the spinner, creates the adapter if missing and pushes the
     * list.
     */
    private void refreshList() {
        if(this.arrayList == null)
            return;
        filteredArrayList = filterList();
        if (progress_bar != null)
            progress_bar.setVisibility(View.GONE);
        if (recycler_view != null) {
            if (adapter == null) {
                if(getActivity() == null)
                    return;
                adapter = new MapMakerMapListAdapter(getActivity());
                recycler_view.setAdapter(adapter);
            }
            adapter.setList(filteredArrayList);
        }
    }

    /**
     * With no filter bundle, the full list itself is returned rather than a copy. Otherwise an
     * entry is kept when it passes the owner check, the language check and the search check.
     */
    private ArrayList<MapMakerMapFile> filterList() {
        if(filter == null)
            return this.arrayList;

        ArrayList<MapMakerMapFile> filteredList = new ArrayList<>();
        String language = filter.getString("language");
        String owned = filter.getString("ownMap");
        String searchStr = filter.getString("string");

        for(MapMakerMapFile mapMakerMapFile: this.arrayList) {
            // With "ownMap" set to "true", a map is skipped if it has an owner and no one is
            // logged in or the logged-in user is someone else. Maps with no owner always pass.
            if(owned != null && owned.equals("true") && (mapMakerMapFile.getParseOwnerObjectId() != null && (ParseUser.getCurrentUser() == null || !ParseUser.getCurrentUser().getObjectId().equals(mapMakerMapFile.getParseOwnerObjectId()))))
                continue;
            // An empty value or "none" means no language filter. Otherwise the map's language code
            // is turned into a language name and compared with the filter value.
            if(language != null && !language.isEmpty() && !language.equals("none")) {
                String languageStr = com.cytevo.framework.utils.Utils.getInstance().getLanguageFromCode(mapMakerMapFile.getLanguage());
                if(!language.equals(languageStr))
                    continue;
                if(checkString(mapMakerMapFile, searchStr))
                    filteredList.add(mapMakerMapFile);
            } else {
                if(checkString(mapMakerMapFile, searchStr))
                    filteredList.add(mapMakerMapFile);
            }
        }

        return filteredList;
    }

    /**
     * A null or empty search matches every map. Otherwise it is a case-insensitive substring test
     * on the author, then the name, then the short description, and the first match wins. For
     * example, "cave" matches the name "Dark Caves" because "dark caves" contains "cave".
     */
    private boolean checkString(MapMakerMapFile mapMakerMapFile, String searchStr) {
        if (searchStr != null && !searchStr.isEmpty()) {
            if (mapMakerMapFile.getAuthor() != null) {
                if (mapMakerMapFile.getAuthor().toLowerCase().equals(searchStr.toLowerCase()) || mapMakerMapFile.getAuthor().toLowerCase().contains(searchStr.toLowerCase())) {
                    return true;
                }
            }
            if (mapMakerMapFile.getName() != null) {
                if (mapMakerMapFile.getName().toLowerCase().equals(searchStr.toLowerCase()) || mapMakerMapFile.getName().toLowerCase().contains(searchStr.toLowerCase())) {
                    return true;
                }
            }
            if (mapMakerMapFile.getShortDesc() != null) {
                return mapMakerMapFile.getShortDesc().toLowerCase().equals(searchStr.toLowerCase()) || mapMakerMapFile.getShortDesc().toLowerCase().contains(searchStr.toLowerCase());
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the live filter bundle, not a copy, so the caller's changes affect later filtering.
     * "hideRate" is set to true on every call.
     */
    public Bundle getFilter() {
        filter.putBoolean("hideRate", true);
        return filter;
    }

    /**
     * Registers with the host under Const.FRAG_HOME; a host that does not implement
     * OnFragmentListener makes attach fail with a ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            OnFragmentListener listener = (OnFragmentListener) context;
            listener.onFragmentAttached(this, Const.FRAG_HOME);
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentAttached");
        }
    }
}
