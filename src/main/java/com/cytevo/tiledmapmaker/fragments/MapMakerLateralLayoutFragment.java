/*
 * Side panel that lists the map's draw items as a layer stack with drag reordering, and offers
 * rename, delete, group and ungroup buttons. The host wires it with setTileView, setBottomTool,
 * setRightTool and the listener setters. The tile view pushes item lists in through
 * setListFromTileView or setListAndSelectedFromTileView. The adapter reports multi-item checks
 * through onItemListSelected and single picks through the item listener set in onCreateView. A
 * single pick is held in currentItem and pushed to the buttons, bottom bar and tile view by
 * refreshTools, while blockTools clears it. Deletions go through removeItem, which notifies the
 * modification listener, releases item labels and records an undo step when the position is known.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.advmapmaker.engine.actions.RemoveItemAction;
import com.cytevo.advmapmaker.engine.utils.UndoRedoTool;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.adapter.MapMakerLayerAdapter;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapGroup;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapItem;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnItemListListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnItemSelectedListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnMapModifiedListener;
import com.cytevo.tiledmapmaker.utils.MapMakerItemMoveCallback;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;

import java.util.ArrayList;

/**
 * Registers itself with its own adapter as the selection listener, so it can update its buttons
 * before forwarding each checked-item count to selectedItemListener.
 */
public class MapMakerLateralLayoutFragment extends Fragment implements MapMakerOnItemSelectedListener {

    private View mainView;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Last list received from the tile view; refreshTools and searchAndDeleteLabel read it, so it
     * stays null until a list has been pushed in.
     */
    private ArrayList<MapMakerDrawItem> listItems;
    private ArrayList<MapMakerDrawItem> selectedListItems;
    private MapMakerLayerAdapter adapter;
    private MapMakerOnItemSelectedListener selectedItemListener;
    private RelativeLayout delete;
    private RelativeLayout groupUngroup;
    private ImageView groupUngroupImage;
    private RelativeLayout rename;
    private MapMakerTiledMapView tileView;
    private MapMakerBottomToolFragment bottomToolFragment;
    private MapMakerRightToolFragment rightToolFragment;
    /**
     * Kept so a listener set before the view exists can still be handed to the adapter in
     * onCreateView.
     */
    private MapMakerOnItemListListener itemListener = null;
    /**
     * The single item picked in the list, or null; refreshTools enables delete and rename only
     * while it is non-null.
     */
    private MapMakerDrawItem currentItem;
    /**
     * Told of every change through sendModification, and also handed to the adapter together with
     * itemListener.
     */
    private MapMakerOnMapModifiedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.adv_map_maker_fragment_lateral_layout, container, false);
        recyclerView = mainView.findViewById(R.id.adv_map_maker_recycler_view);
        // Reverse layout with stack-from-end anchors position 0 at the bottom of the panel, so
        // later items appear above earlier ones like layers.
        linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        adapter = new MapMakerLayerAdapter(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter receives the same ItemTouchHelper that is attached to the RecyclerView, so
        // drags are handled through MapMakerItemMoveCallback wrapping that adapter.
        ItemTouchHelper.Callback callback = new MapMakerItemMoveCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        adapter.setItemTouchHelper(touchHelper);
        touchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(adapter);

        groupUngroup = mainView.findViewById(R.id.adv_map_maker_group_ungroup);
        groupUngroupImage = mainView.findViewById(R.id.group_ungroup_image);
        // Starts disabled; onItemListSelected and refreshTools later enable it and swap its click
        // listener, depending on whether several items are checked or a group is the current item.
        groupUngroup.setEnabled(false);
        TooltipCompat.setTooltipText(groupUngroup, getResources().getString(R.string.adv_map_maker_group_tooltip));

        RelativeLayout close = mainView.findViewById(R.id.adv_map_maker_close_list);
        close.setOnClickListener(v -> {
            if(tileView != null)
                tileView.setLateralLayoutVisible(false);
        });
        TooltipCompat.setTooltipText(close, getResources().getString(R.string.adv_map_maker_close_tooltip));

        // If setItemListListener ran before the view was created, its listener is applied here,
        // paired with whichever modification listener is set at this moment.
        if(itemListener != null)
            adapter.setItemListListener(itemListener, listener);

        adapter.setSelectedItemListener(this);
        // A null item means the adapter dropped the single pick, so the bottom bar returns to pan;
        // otherwise the right tool selection is cleared and the item becomes current.
        adapter.setItemListener(item -> {
            if(item == null) {
                if(bottomToolFragment != null)
                    bottomToolFragment.clickedPan();
            }
            else {
                if(rightToolFragment != null)
                    rightToolFragment.unSelect();
                currentItem = item;
                refreshTools();
            }
        });

        rename = mainView.findViewById(R.id.adv_map_maker_rename);
        TooltipCompat.setTooltipText(rename, getResources().getString(R.string.adv_map_maker_rename_tooltip));
        rename.setOnClickListener(v -> {
            // Rename works only on the single current item, never on a checked multi-selection.
            if(currentItem != null) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater1 = getActivity().getLayoutInflater();
                final View dialogView = inflater1.inflate(R.layout.adv_map_maker_rename_item, null);
                dialogBuilder.setView(dialogView);
                dialogBuilder.setTitle(R.string.adv_map_maker_rename);
                EditText text = dialogView.findViewById(R.id.adv_map_maker_rename_edit_text);
                text.setText(currentItem.name);

                // Handled by the button listener set after show()
                dialogBuilder.setPositiveButton(R.string.adv_map_maker_ok, (dialog1, whichButton1) -> {});
                dialogBuilder.setNegativeButton(R.string.adv_map_maker_cancel, (dialog, which) -> {});
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                // The typed name is read back from the dialog's own view; an empty string keeps
                // the old name, but the dialog is dismissed either way.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    if(dialog != null) {
                        String nameSelected = ((EditText)dialog.findViewById(R.id.adv_map_maker_rename_edit_text)).getText().toString();
                        if(!nameSelected.isEmpty()) {
                            currentItem.name = nameSelected;
                            // notifyDataSetChanged rebinds every row, so the new name shows
                            // wherever the item appears.
                            refresh();
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
        // Enabled later only by refreshTools when a current item exists.
        rename.setEnabled(false);

        delete = mainView.findViewById(R.id.adv_map_maker_delete);
        TooltipCompat.setTooltipText(delete, getResources().getString(R.string.adv_map_maker_delete_tooltip));
        delete.setOnClickListener(v -> {
            // Checked items take precedence over the current item. Each goes through
            // removeItem(item), which looks up its position so an undo step is recorded;
            // afterwards the tool is set back to pan and the tile is cleared.
            if(adapter != null && adapter.isChecked()) {
                for(MapMakerDrawItem item : adapter.getSelectedItem()) {
                    removeItem(item);
                }
                if(tileView != null)
                    tileView.setTool(MapMakerTiledMapView.TOOL_PAN);
                if(tileView != null)
                    tileView.setTile(getActivity(), null);
                if(bottomToolFragment != null)
                    bottomToolFragment.panSelect();
                deSelectItems();
            }
            else if(currentItem != null) {
                // Single-item path: the same reset as above, with currentItem cleared so
                // refreshTools cannot reuse the removed item.
                removeItem(currentItem);
                currentItem = null;
                if(tileView != null)
                    tileView.setTool(MapMakerTiledMapView.TOOL_PAN);
                if(tileView != null)
                    tileView.setTile(getActivity(), null);
                if(bottomToolFragment != null)
                    bottomToolFragment.panSelect();
            }
        });
        delete.setEnabled(false);
        return mainView;
    }

    public void selectItem(MapMakerDrawItem item) {
        if(adapter != null)
            adapter.setSelectedItem(item);
    }

    /**
     * Called by the adapter with the number of checked items; the count drives which buttons are
     * active.
     */
    @Override
    public void onItemListSelected(int numItems) {
        if(selectedItemListener != null)
            selectedItemListener.onItemListSelected(numItems);
        // With items checked, the group button becomes a "create group" button, showing the group
        // icon and prompting for the new group's name.
        if(numItems > 0 && groupUngroup != null) {
            groupUngroup.setEnabled(true);
            groupUngroupImage.setImageResource(R.drawable.baseline_group_work_white_24);
            groupUngroup.setOnClickListener(v -> {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater1 = getActivity().getLayoutInflater();
                final View dialogView = inflater1.inflate(R.layout.adv_map_maker_rename_item, null);
                dialogBuilder.setView(dialogView);
                dialogBuilder.setTitle(R.string.adv_map_maker_create_group);

                // Handled by the button listener set after show()
                dialogBuilder.setPositiveButton(R.string.adv_map_maker_ok, (dialog1, whichButton1) -> {});
                dialogBuilder.setNegativeButton(R.string.adv_map_maker_cancel, (dialog, which) -> {});
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    if(dialog != null) {
                        String nameSelected = ((EditText)dialog.findViewById(R.id.adv_map_maker_rename_edit_text)).getText().toString();
                        // The name is passed to createGroup as typed, and the checked items are
                        // then cleared through deSelectItems.
                        if(adapter != null && tileView != null) {
                            ArrayList<MapMakerDrawItem> selectedItems = adapter.getSelectedItem();
                            tileView.createGroup(selectedItems, nameSelected);
                            deSelectItems();
                        }
                        dialog.dismiss();
                    }
                });
            });
        }
        else if(groupUngroup != null)
            groupUngroup.setEnabled(false);
        // Keeps the tile view's highlighted set equal to the adapter's checked list.
        if(tileView != null && adapter != null)
            tileView.setCurrentlySelected(adapter.getSelectedItem());
        // While items are checked, the bottom tools are blocked and the tile view switches to
        // two-finger mode; at zero both delete and two-finger mode are switched off.
        if(numItems > 0) {
            if(delete != null)
                delete.setEnabled(true);
            if(bottomToolFragment != null)
                bottomToolFragment.blockTools(true);
            if(tileView != null)
                tileView.setTwoFinger(true);
        }
        else {
            if(delete != null)
                delete.setEnabled(false);
            if(tileView != null)
                tileView.setTwoFinger(false);
        }
        // Rename is disabled on every count change, since it only applies to currentItem.
        if(rename != null)
            rename.setEnabled(false);
    }

    /**
     * Lets the adapter handle the back press first, then clears the single pick and disables the
     * buttons.
     */
    public void onBackClicked() {
        if(adapter != null)
            adapter.onBackClicked();
        blockTools();
    }

    /**
     * Clears the adapter's checked items as well as the single pick; blockTools alone clears only
     * the latter.
     */
    public void deSelectItems() {
        if(adapter != null)
            adapter.deSelectItems();
        blockTools();
    }

    public void setSelectedList(ArrayList<MapMakerDrawItem> selectedItem, boolean fromScreen) {
        selectedListItems = selectedItem;
        if(adapter != null)
            adapter.setSelectedList(selectedItem, fromScreen);
    }

    public void setTileView(MapMakerTiledMapView tile) {
        tileView = tile;
    }

    public void setBottomTool(MapMakerBottomToolFragment bottomTool) {
        bottomToolFragment = bottomTool;
    }

    public void setRightTool(MapMakerRightToolFragment rightTool) {
        rightToolFragment = rightTool;
    }

    /**
     * When isContainer is true, no modification is reported and the list is not scrolled.
     * Otherwise the view scrolls to the last position, which the reversed layout shows at the top.
     */
    public void setListFromTileView(ArrayList<MapMakerDrawItem> list, boolean isContainer) {
        if(!isContainer)
            sendModification();
        listItems = list;
        if(adapter != null) {
            adapter.setList(list);
            if(!isContainer && recyclerView != null) {
                try {
                    // The size check avoids scrolling to -1 on an empty list; any exception from
                    // the scroll is swallowed.
                    if(listItems.size() > 0)
                        recyclerView.scrollToPosition(listItems.size() - 1);
                }
                catch(Throwable t) {
                }
            }
        }
    }

    /**
     * These queries delegate to the adapter and return false or null until onCreateView has
     * created it.
     */
    public boolean isOnGroup() {
        if(adapter != null)
            return adapter.isOnGroup();
        return false;
    }

    public MapMakerTiledMapGroup getGroup() {
        if(adapter != null)
            return adapter.getGroup();
        return null;
    }

    public boolean isSelected() {
        if(adapter != null)
            return adapter.isSelected();
        return false;
    }

    public boolean isSelectedOrGroup() {
        if(adapter != null)
            return adapter.isSelectedOrGroup();
        return false;
    }

    public ArrayList<MapMakerDrawItem> getGroupOrSelectedList() {
        if(adapter != null)
            return adapter.getGroupOrSelectedList();
        return null;
    }

    public ArrayList<MapMakerDrawItem> getGroupList() {
        if(adapter != null)
            return adapter.getGroupList();
        return null;
    }

    public ArrayList<MapMakerDrawItem> getSelectedList() {
        if(adapter != null)
            return adapter.getSelectedList();
        return null;
    }

    /**
     * Unlike setListFromTileView, this always reports a modification and always scrolls to the
     * last item, and it also passes the selected list to the adapter.
     */
    public void setListAndSelectedFromTileView(ArrayList<MapMakerDrawItem> list, ArrayList<MapMakerDrawItem> listSelected) {
        sendModification();
        listItems = list;
        if(adapter != null) {
            adapter.setListUpdateSelected(list, listSelected);
            if(recyclerView != null) {
                try {
                    if(listItems.size() > 0)
                        recyclerView.scrollToPosition(listItems.size() - 1);
                }
                catch(Throwable t) {
                }
            }
        }
    }

    public void setListFromTileView(ArrayList<MapMakerDrawItem> list) {
        setListFromTileView(list, false);
    }

    /**
     * Resets the single pick everywhere (adapter, bottom bar, tile view) and disables all three
     * buttons, without touching the adapter's checked list.
     */
    public void blockTools() {
        currentItem = null;
        if(adapter != null)
            adapter.deselect();
        if(bottomToolFragment != null)
            bottomToolFragment.deselect();
        if(tileView != null)
            tileView.selectItem(null);
        if(delete != null)
            delete.setEnabled(false);
        if(rename != null)
            rename.setEnabled(false);
        if(groupUngroup != null)
            groupUngroup.setEnabled(false);
    }

    /**
     * Without a tile view the position stays -1, so the overload below records no undo action.
     */
    public void removeItem(MapMakerDrawItem item) {
        int position = -1;
        if(tileView != null)
            position = tileView.getItemPosition(item);
        removeItem(item, position, false);
    }

    public void sendModification() {
        if(listener != null)
            listener.onMapModified();
    }

    /**
     * Steps run in order: report the change, release the labels of the removed tiles, reset
     * selection unless replace is true, remove the item from the current level, and push an undo
     * action only when position is not -1.
     */
    public void removeItem(MapMakerDrawItem item, int position, boolean replace) {
        sendModification();
        if(item != null && tileView != null) {
            if(item instanceof MapMakerTiledMapGroup) {
                MapMakerTiledMapGroup group = (MapMakerTiledMapGroup)item;
                for(MapMakerTiledMapItem itemEl : tileView.getInnerItems(group)) {
                    // A label of -1 marks an unlabeled tile; others are released by their decimal
                    // text, so label 7 is passed as "7".
                    if(itemEl.label != -1) {
                        tileView.removedLabel("" + itemEl.label);
                    }
                }
            }
            else {
                // Any item that is not a group is cast to MapMakerTiledMapItem, so the list must
                // hold only these two kinds.
                MapMakerTiledMapItem itemEl = (MapMakerTiledMapItem)item;
                if(itemEl.label != -1) {
                    tileView.removedLabel("" + itemEl.label);
                }
            }
        }
        // replace true leaves the current selection and buttons untouched, as used by
        // searchAndDeleteLabel.
        if(!replace) blockTools();
        if(tileView != null) {
            tileView.removeItem(tileView.getCurrentLevel().id, item, true);
            if(position != -1)
                UndoRedoTool.getInstance().addUndoAction(new RemoveItemAction(item, tileView.getCurrentLevel().id, position));
        }
    }

    /**
     * Pushes currentItem to the bottom bar, list scroll position, group button, tile view and the
     * delete and rename buttons.
     */
    public void refreshTools() {
        if(bottomToolFragment != null) {
            bottomToolFragment.blockTools(false);
            bottomToolFragment.showMoreOptions(currentItem);
        }
        if(linearLayoutManager != null)
            linearLayoutManager.scrollToPosition(listItems.indexOf(currentItem));
        // A group as current item turns the group button into "divide group", confirmed through a
        // yes/no dialog.
        if(currentItem != null && currentItem instanceof MapMakerTiledMapGroup && groupUngroupImage != null) {
            groupUngroupImage.setImageResource(R.drawable.baseline_workspaces_white_24);
            groupUngroup.setEnabled(true);
            groupUngroup.setOnClickListener(view -> {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(R.string.adv_map_maker_divide_group);
                // The message text contains the placeholder "**VAR**", which is replaced with the
                // group's current name.
                dialogBuilder.setMessage(getResources().getString(R.string.adv_map_maker_divide_group_msg).replace("**VAR**", currentItem.name));
                dialogBuilder.setPositiveButton(R.string.adv_map_maker_yes, (dialog, whichButton) -> {
                    // currentItem is checked again because it may have been cleared while the
                    // dialog was open.
                    if(tileView != null && currentItem != null) {
                        tileView.divideGroup(currentItem);
                        deSelectItems();
                    }
                });
                dialogBuilder.setNegativeButton(R.string.adv_map_maker_no, (dialog, whichButton) -> {});
                dialogBuilder.show();
            });
        }
        else if(groupUngroupImage != null) {
            // Any other current item, or none, resets the icon and disables the button.
            groupUngroupImage.setImageResource(R.drawable.baseline_group_work_white_24);
            groupUngroup.setEnabled(false);
        }
        if(tileView != null)
            tileView.selectItem(currentItem);
        if(delete != null)
            delete.setEnabled(currentItem != null);
        if(rename != null)
            rename.setEnabled(currentItem != null);
    }

    public void refresh() {
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void setItemListListener(MapMakerOnItemListListener listListener) {
        itemListener = listListener;
        if(adapter != null)
            adapter.setItemListListener(itemListener, listener);
    }

    public void setOnMapModifiedListener(MapMakerOnMapModifiedListener modifiedListener) {
        listener = modifiedListener;
    }

    /**
     * The adapter only ever receives this fragment; the given listener is reached through the
     * forwarding in onItemListSelected.
     */
    public void setOnItemSelectedListener(MapMakerOnItemSelectedListener listener) {
        selectedItemListener = listener;
        if(adapter != null)
            adapter.setSelectedItemListener(this);
    }

    /**
     * Removes every top-level item holding the given label, directly or inside a group, with no
     * undo step and no selection reset. Matches are collected first and removed afterward, so
     * removal does not happen while listItems is being iterated.
     */
    public void searchAndDeleteLabel(int label) {
        ArrayList<MapMakerDrawItem> listItemsSearch = new ArrayList<>();
        for(MapMakerDrawItem item : listItems) {
            if(tileView == null) continue;
            if(item instanceof MapMakerTiledMapGroup) {
                MapMakerTiledMapGroup group = (MapMakerTiledMapGroup)item;
                for(MapMakerTiledMapItem itemEl : tileView.getInnerItems(group)) {
                    if(itemEl.label != -1 && itemEl.label == label) {
                        // A group is added once for each inner item carrying the label, so a group
                        // with two such tiles is passed to removeItem twice.
                        listItemsSearch.add(item);
                    }
                }
            }
            else {
                MapMakerTiledMapItem itemEl = (MapMakerTiledMapItem)item;
                if(itemEl.label != -1 && itemEl.label == label) {
                    listItemsSearch.add(item);
                }
            }
        }
        for(MapMakerDrawItem item : listItemsSearch) {
            removeItem(item, -1, true);
        }
    }
}
