/*
 * Shows one category as a vertical list with one row per subcategory, and each row holds its own
 * adapter of that subcategory's tiles. The category index comes from the "catPage" argument and is
 * looked up through Utils. Tile picks and purchase requests from the row adapters reach the parent
 * through the listener given to setOnSelectedTileListener. updatePurchase and resetViews may be
 * called before the view exists; until onCreateView builds the adapter, they only store the list
 * or do nothing.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.adapter.MapMakerCategoryAdapter;
import com.cytevo.tiledmapmaker.adapter.MapMakerSubCategoryAdapter;
import com.cytevo.tiledmapmaker.items.MapMakerCategoryItem;
import com.cytevo.tiledmapmaker.items.MapMakerTileBase;
import com.cytevo.tiledmapmaker.items.MapMakerTileStruct;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnSelectedTileListener;
import com.cytevo.tiledmapmaker.utils.CategoryTiles;
import com.cytevo.tiledmapmaker.utils.Utils;

import java.util.ArrayList;

public class MapMakerCategoryFragment extends Fragment {

    private MapMakerCategoryAdapter adapter;
    private CategoryTiles currentCat;
    private MapMakerOnSelectedTileListener listener;
    private ArrayList<MapMakerCategoryItem> catItemList = new ArrayList<>();
    private ArrayList<String> packagePurchased;

    public MapMakerCategoryFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // catPage defaults to 0 when the argument is missing; the container sets it to the tab
        // position minus one.
        int catPage = getArguments().getInt("catPage", 0);
        currentCat = Utils.getInstance().getCategory(getActivity(),catPage);
        RecyclerView rootView = (RecyclerView) inflater.inflate(
                R.layout.adv_map_maker_fragment_category, container, false);
        // onCreateView can run more than once for the same fragment object, because the container
        // reuses it across tab switches, so without clearing the rows would be duplicated.
        catItemList.clear();
        // Row i pairs categorySubName[i] with tileStruct[i], so the name array must be at least as
        // long as the tile array; the sub-adapter gets catPage and i so that picks report both
        // ids.
        for (int i = 0; i < currentCat.tileStruct.length; i++) {
            MapMakerCategoryItem item = new MapMakerCategoryItem();
            item.text = currentCat.categorySubName[i];
            MapMakerSubCategoryAdapter subAdapter = new MapMakerSubCategoryAdapter(getActivity(), catPage, i);
            ArrayList<MapMakerTileBase> subStruct = currentCat.tileStruct[i];
            subAdapter.setList(subStruct);
            item.adapter = subAdapter;
            item.category = catPage;
            item.subCategory = i;
            catItemList.add(item);
        }
        adapter = new MapMakerCategoryAdapter(getActivity());
        // The callback reads listener when it fires, so a listener set after the view is built
        // still receives picks.
        adapter.setListener(new MapMakerOnSelectedTileListener() {
            @Override
            public void onSelectedTile(MapMakerTileStruct tile, int catId, int subCatId) {
                if (listener != null)
                    listener.onSelectedTile(tile, catId, subCatId);
            }

            @Override
            public void onSelectedCategory(int catId) {

            }

            @Override
            public void onSelectedPurchaseTile(String item) {
                if (listener != null)
                    listener.onSelectedPurchaseTile(item);
            }
        });
        adapter.setList(catItemList);
        // Applies a purchase list stored by an earlier updatePurchase call; it may still be null
        // at this point.
        adapter.updatePurchase(packagePurchased);
        rootView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rootView.setAdapter(adapter);
        rootView.setHasFixedSize(true);
        return rootView;
    }

    /**
     * set the available listener to get selected tile
     * @param listener the listener
     */
    public void setOnSelectedTileListener(MapMakerOnSelectedTileListener listener){
        this.listener = listener;
    }

    /**
     * reset the view
     */
    public void resetViews() {
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * To unlock items after purchase
     */
    public void updatePurchase(ArrayList<String> array) {
        this.packagePurchased = array;
        if (adapter != null){
            adapter.updatePurchase(packagePurchased);
        }
    }
}
