/*
 * Filters the full grouped tile list by creator chips, a new-only chip and a case-insensitive name
 * query, and shows the matches in a wrapping flexbox grid. Both the search text and each chip
 * toggle call performSearch, which rebuilds the result list from scratch each time using the last
 * text. The adapter is created on the first search and gets the purchased-package list stored by
 * updatePurchase. Tile and purchase selections made in the adapter are passed on to the listener
 * set by setOnSelectedTileListener.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.adapter.MapMakerSubCategoryAdapter;
import com.cytevo.tiledmapmaker.items.MapMakerTileBase;
import com.cytevo.tiledmapmaker.items.MapMakerTileGroup;
import com.cytevo.tiledmapmaker.items.MapMakerTileStruct;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnSelectedTileListener;
import com.cytevo.tiledmapmaker.utils.MapMakerTileCategories;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.chip.Chip;

import java.util.ArrayList;

public class MapMakerSearchFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Every searchable entry, loaded once when the view is created; a group is matched through its
     * selected tile.
     */
    private ArrayList<MapMakerTileBase> list;
    /**
     * Kept so that purchases arriving before the adapter exists can be handed to it when it is
     * created.
     */
    private ArrayList<String> packagePurchased;
    private MapMakerSubCategoryAdapter adapter;
    private MapMakerOnSelectedTileListener listener;
    private Chip onlyNew = null;
    private Chip FA = null;
    private Chip DS = null;
    private Chip CM = null;
    private Chip JL = null;
    /**
     * Last query text, reused when a chip toggle starts a new search; it starts empty, and an
     * empty text matches every name.
     */
    private String searchedText = "";

    /**
     * Shared by all five chips, so toggling any one of them reruns the search with the current
     * text.
     */
    private CompoundButton.OnCheckedChangeListener changeListener = (buttonView, isChecked) -> performSearch(searchedText);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainView = inflater.inflate(
                R.layout.adv_map_maker_fragment_search,
                container, false);
        SearchView searchView = mainView.findViewById(R.id.adv_map_maker_searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting also hides the soft keyboard; the recycler view only supplies the
                // window token for that call.
                searchedText = query;
                performSearch(query);
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke searches at once, so submitting adds only the keyboard dismissal.
                searchedText = newText;
                performSearch(newText);
                return true;
            }
        });

        NestedScrollView scrollView = mainView.findViewById(R.id.nested);
        scrollView.setNestedScrollingEnabled(false);
        onlyNew = mainView.findViewById(R.id.adv_map_maker_only_new);
        onlyNew.setOnCheckedChangeListener(changeListener);
        FA = mainView.findViewById(R.id.adv_map_maker_fa);
        FA.setOnCheckedChangeListener(changeListener);
        DS = mainView.findViewById(R.id.adv_map_maker_ds);
        DS.setOnCheckedChangeListener(changeListener);
        CM = mainView.findViewById(R.id.adv_map_maker_cm);
        CM.setOnCheckedChangeListener(changeListener);
        JL = mainView.findViewById(R.id.adv_map_maker_jl);
        JL.setOnCheckedChangeListener(changeListener);
        // The source list is fixed from here on; results are produced by performSearch when the
        // query changes or a chip is toggled.
        list = MapMakerTileCategories.getWholeGroupedList(getContext());
        recyclerView = mainView.findViewById(R.id.adv_map_maker_recycler_view);

        // Setup FlexboxLayoutManager for grid-like layout
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getContext());
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.SPACE_AROUND);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);

        recyclerView.setLayoutManager(flexboxLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(true);
        return mainView;
    }

    /**
     * Builds a fresh result list: an entry is kept only if its creator code matches a checked
     * chip, it passes the new-only chip, and its name contains the text, ignoring case. Example:
     * with only DS checked and text "tr", a creator-0 tile named "Tree" is kept, while a creator-1
     * tile is dropped before the name test.
     */
    private void performSearch(String text) {
        ArrayList<MapMakerTileBase> array = new ArrayList<>();
        for(MapMakerTileBase base : list) {
            MapMakerTileStruct struct = null;
            if(base instanceof MapMakerTileStruct) struct = (MapMakerTileStruct) base;
            else if(base instanceof MapMakerTileGroup) struct = ((MapMakerTileGroup)base).selectedTile;
            // A tile is kept only if the chip of its creator is checked
            boolean includeCreator = false;
            // Codes map to chips as 0 to DS, 1 to FA, 2 to CM and 3 to JL; a tile has a single
            // creator code, so at most one branch can match.
            if(FA != null && FA.isChecked() && struct.creator == 1) {
                includeCreator = true;
            }
            else if(DS != null && DS.isChecked() && struct.creator == 0) {
                includeCreator = true;
            }
            else if(CM != null && CM.isChecked() && struct.creator == 2) {
                includeCreator = true;
            }
            else if(JL != null && JL.isChecked() && struct.creator == 3) {
                includeCreator = true;
            }
            if(!includeCreator) continue;
            if(onlyNew == null) continue;
            boolean includeNew = true;
            // While the new-only chip is unchecked, every entry passes this step.
            if(onlyNew.isChecked() && !struct.isNew) includeNew = false;
            if(!includeNew) continue;
            // An empty text matches every name, so clearing the query lists everything the chips
            // allow.
            if(struct.stringName.toLowerCase().contains(text.toLowerCase())) array.add(base);
        }
        if(adapter == null) {
            // Created on the first search rather than in onCreateView, with -1 for both category
            // arguments; purchases stored earlier are applied before it is attached.
            adapter = new MapMakerSubCategoryAdapter(getActivity(), -1, -1);
            adapter.updatePurchase(packagePurchased);
            recyclerView.setAdapter(adapter);
            adapter.setListener(new MapMakerOnSelectedTileListener() {
                @Override
                public void onSelectedTile(MapMakerTileStruct tile, int catId, int subCatId) {
                    if(listener != null) listener.onSelectedTile(tile, catId, subCatId);
                }

                @Override
                public void onSelectedPurchaseTile(String price) {
                    if(listener != null) listener.onSelectedPurchaseTile(price);
                }

                @Override
                public void onSelectedCategory(int index) {
                }
            });
        }
        // Replaces the adapter's whole list on every search.
        adapter.setList(array);
    }

    public void setOnSelectedTileListener (MapMakerOnSelectedTileListener listener) {
        this.listener = listener;
    }

    /**
     * May be called before the adapter exists; the list is then applied when performSearch creates
     * the adapter.
     */
    public void updatePurchase(ArrayList<String> packageList) {
        this.packagePurchased = packageList;
        if(adapter != null) adapter.updatePurchase(packageList);
    }

    /**
     * Asks the adapter to rebind all rows; does nothing before the first search.
     */
    public void resetViews() {
        if(adapter != null) adapter.notifyDataSetChanged();
    }
}
