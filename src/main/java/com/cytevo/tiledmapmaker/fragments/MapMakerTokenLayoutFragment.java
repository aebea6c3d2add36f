/*
 * Shows the map's draw items in a vertical list and keeps that list, a selection and a map view in
 * step. The host supplies the list through setListFromTileView, the map view through setTileView
 * and the change listener through setOnMapModifiedListener. Each setter may run before
 * onCreateView, so values are kept in fields and handed to the adapter once it exists. Tapping a
 * row selects that item on the map. removeItem reports each label the item carried, drops the item
 * from the stored list and by default clears the selection.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.adapter.MapMakerLayerAdapter;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapGroup;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapItem;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnMapModifiedListener;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;

import java.util.ArrayList;

public class MapMakerTokenLayoutFragment extends Fragment {

    private MapMakerLayerAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private ArrayList<MapMakerDrawItem> listItems;
    private MapMakerOnMapModifiedListener listener;
    private MapMakerTiledMapView tileView;
    /**
     * Item last tapped in the list; cleared by blockTools.
     */
    private MapMakerDrawItem currentItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.adv_map_maker_fragment_token_layout, container, false);

        recyclerView = view.findViewById(R.id.adv_map_maker_recycler_view);
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // Reverse layout draws the first list item at the bottom, so items later in the list
        // appear above earlier ones.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);

        adapter = new MapMakerLayerAdapter(getActivity());
        adapter.disableDrag();
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // The listener may still be null here; setOnMapModifiedListener passes it again if it
        // arrives later.
        adapter.setItemListListener(null, listener);
        // A list set before the view existed is shown now.
        if (listItems != null) adapter.setList(listItems);

        adapter.setItemListener(item -> {
            currentItem = item;
            // Without a map view a tap only records currentItem.
            if (tileView != null) {
                tileView.setEditFogOfWar(false);
                tileView.setFoggedEditMode(true);
                tileView.selectItem(currentItem);
                tileView.notifyFogOfWarItem();
            }
        });

        return view;
    }

    public void setTileView(MapMakerTiledMapView tileView) {
        this.tileView = tileView;
    }

    public void setOnMapModifiedListener(MapMakerOnMapModifiedListener listener) {
        this.listener = listener;
        if (adapter != null) adapter.setItemListListener(null, listener);
    }

    public void setListFromTileView(ArrayList<MapMakerDrawItem> list) {
        setListFromTileView(list, false);
    }

    /**
     * With noModification false the listener is told of a change before the list is replaced. The
     * list is stored here without a copy, so getListItems and removeItem act on the caller's list.
     */
    public void setListFromTileView(ArrayList<MapMakerDrawItem> list, boolean noModification) {
        if (!noModification) sendModification();
        listItems = list;

        if (adapter != null) adapter.setList(listItems);
    }

    /**
     * Clears the selection in this fragment, the list and the map view, skipping each part that
     * does not exist yet.
     */
    public void blockTools() {
        currentItem = null;
        if (adapter != null) adapter.deselect();
        if (tileView != null) tileView.selectItem(null);
    }

    public ArrayList<MapMakerDrawItem> getListItems() {
        return listItems;
    }

    public void removeItem(MapMakerDrawItem item) {
        removeItem(item, false);
    }

    public void sendModification() {
        if (listener != null) listener.onMapModified();
    }

    /**
     * The modification is sent even when item is null or not in the list. Any item that is not a
     * MapMakerTiledMapGroup must be a MapMakerTiledMapItem, or the cast below throws.
     */
    public void removeItem(MapMakerDrawItem item, boolean keepTools) {
        sendModification();

        if (item != null && tileView != null) {
            if (item instanceof MapMakerTiledMapGroup) {
                for (MapMakerTiledMapItem itemInner : tileView.getInnerItems((MapMakerTiledMapGroup) item)) {
                    // A label of -1 marks an item without one; other labels are passed as text,
                    // e.g. 7 becomes "7".
                    if (itemInner.label != -1)
                        tileView.removedLabel("" + itemInner.label);
                }
            } else {
                MapMakerTiledMapItem mapItem = (MapMakerTiledMapItem) item;
                if (mapItem.label != -1)
                    tileView.removedLabel("" + mapItem.label);
            }
        }

        if (listItems != null) listItems.remove(item);
        // keepTools true leaves the current selection untouched; otherwise blockTools clears it
        // everywhere.
        if (!keepTools) blockTools();

        if (tileView != null) tileView.invalidate();
    }

    public void refresh() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
