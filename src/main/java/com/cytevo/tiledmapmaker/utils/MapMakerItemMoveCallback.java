/*
 * Makes RecyclerView rows of MapMakerLayerAdapter draggable up and down through ItemTouchHelper,
 * with swiping turned off. The callback forwards each move, along with the start and end of a
 * drag, to an ItemTouchHelperContract, which reorders its data and styles the row. Long-press
 * dragging is off, so a drag starts only when other code calls ItemTouchHelper.startDrag.
 */
package com.cytevo.tiledmapmaker.utils;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.tiledmapmaker.adapter.MapMakerLayerAdapter;

public class MapMakerItemMoveCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperContract mAdapter;

    public MapMakerItemMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }


    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only vertical drag directions are allowed; 0 means no swipe directions.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Adapter positions are passed on as given; returning true tells ItemTouchHelper the move
        // happened, so it keeps dragging from the new position.
        mAdapter.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Reports the row only when a drag starts, not when the state returns to idle, and only
        // for MapMakerLayerAdapter rows.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof MapMakerLayerAdapter.ViewHolder) {
                MapMakerLayerAdapter.ViewHolder myViewHolder = (MapMakerLayerAdapter.ViewHolder) viewHolder;
                mAdapter.onRowSelected(myViewHolder);
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }


    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Called when the drag or its settle animation ends; the contract can restore the row's
        // normal appearance here.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof MapMakerLayerAdapter.ViewHolder) {
            MapMakerLayerAdapter.ViewHolder myViewHolder = (MapMakerLayerAdapter.ViewHolder) viewHolder;
            mAdapter.onRowClear(myViewHolder);
        }
    }

    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(MapMakerLayerAdapter.ViewHolder viewHolder);

        void onRowClear(MapMakerLayerAdapter.ViewHolder viewHolder);
    }
}
