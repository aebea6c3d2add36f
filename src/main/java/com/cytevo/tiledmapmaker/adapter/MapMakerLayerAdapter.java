/*
 * Shows map draw items as a layer list in a RecyclerView and lets the user open groups,
 * multi-select items and drag rows to reorder them. parentList is a linked stack of levels. When
 * it is null the adapter shows listItems. Otherwise the top entry supplies either a group's
 * children or a plain selection list, and one extra back row follows them. Tapping a group icon
 * pushes a level, the back row pops one, and setSelectedItem rebuilds the stack from an item's
 * chain of enclosing groups. Single selection lives in selected, multi-selection in selectedList
 * with the selection flag, and drags reach onRowMoved through the ItemTouchHelper contract.
 */
package com.cytevo.tiledmapmaker.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.items.MapMakerItemListParent;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapGroup;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnItemListListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnItemListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnItemSelectedListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnMapModifiedListener;
import com.cytevo.tiledmapmaker.utils.MapMakerItemMoveCallback;

import java.util.ArrayList;
import java.util.Collections;

public class MapMakerLayerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MapMakerItemMoveCallback.ItemTouchHelperContract, MapMakerOnItemListListener {



    /**
     * Top of the navigation stack. Each entry links to the level below it through parent, and null
     * means the top-level listItems are shown.
     */
    private MapMakerItemListParent parentList;
    private RecyclerView recyclerView;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * The single highlighted item. A normal click or setSelectedItem sets it, and deselect or a
     * long press clears it.
     */
    private MapMakerDrawItem selected = null;
    /**
     * Set after each addItem to whether selectedList holds anything, and reset by deSelectItems.
     * While true, clicks toggle items instead of selecting one, and the checkboxes show.
     */
    private boolean selection = false;
    private ArrayList<MapMakerDrawItem> selectedList = new ArrayList<>();


    public void disableDrag()
    {
        // The handles are hidden at the next bind, so a full refresh is needed for every bound row
        // to redraw.
        dragEnabled = false;
        notifyDataSetChanged();
    }

    public void setList(ArrayList<MapMakerDrawItem> list)
    {
        // Inside a group, the new list replaces the group's children and leaves listItems
        // untouched.
        if(isOnGroup()) parentList.group.setGroupList(list);
        else listItems = list;
        notifyDataSetChanged();
    }
    public void setListUpdateSelected(ArrayList<MapMakerDrawItem> list, ArrayList<MapMakerDrawItem> selectedListParent)
    {
        // The nested level receives selectedListParent while listItems always takes list, so one
        // call updates both levels. When parentList is null, only listItems changes.
        if(isOnGroup()) parentList.group.setGroupList(selectedListParent);
        else if (parentList!=null) parentList.list = selectedListParent;

        listItems = list;
        notifyDataSetChanged();


    }
    public boolean isSelectedOrGroup()
    {
        return parentList!=null;
    }

    /**
     * True when the current level is a plain selection list, that is, the stack is non-empty and
     * its top has no group.
     */
    public boolean isSelected() {
        if(parentList== null) return false;
        return parentList.group==null;
    }
    public boolean isChecked()
    {
        return selectedList!=null&&!selectedList.isEmpty();
    }
    public boolean isOnGroup()
    {
        return parentList!= null&&parentList.group!=null;
    }
    public MapMakerTiledMapGroup getGroup()
    {
        if(parentList!= null&&parentList.group!=null) return parentList.group;
        else return null;
    }
    /**
     * Returns the children of the current group or the current selection list, preferring the
     * group, and returns null at top level.
     */
    public ArrayList<MapMakerDrawItem> getGroupOrSelectedList()
    {
        if(parentList!= null&&parentList.group!=null) return parentList.group.getGroupList();
        else if(parentList!= null&&parentList.list!=null) return parentList.list;
        return null;
    }

    public ArrayList<MapMakerDrawItem> getGroupList()
    {
        if(parentList!= null&&parentList.group!=null) return parentList.group.getGroupList();
        else return null;
    }
    public ArrayList<MapMakerDrawItem> getSelectedList()
    {
        if(parentList!= null&&parentList.group==null) return parentList.list;
        else return null;
    }

    /**
     * Recurses to the outermost enclosing group first, so that group is pushed deepest. Example:
     * for an item in C, where C's group is B and B has none, this pushes B with parent null and
     * then C with parent B. The back row then leads from C to B and then to top level.
     */
    private void recreateHistory(MapMakerTiledMapGroup group)
    {
        if(group.group!=null) recreateHistory(group.group);

        MapMakerItemListParent newList = new MapMakerItemListParent();
        newList.parent = parentList;
        newList.group = group;
        parentList = newList;

    }
    public void setSelectedItem(MapMakerDrawItem selectedItem)
    {
        if(selectedItem==null)return;


        // The stack is cleared first so the rebuilt history starts from top level.
        parentList = null;
        if(selectedItem.group!=null) recreateHistory(selectedItem.group);

        // The listener hears of the change before the item is highlighted and the rows are
        // rebound.
        if(itemListener!=null)itemListener.onItemChanged(selectedItem);
        selected = selectedItem;
        notifyDataSetChanged();
    }
    public void setSelectedList(MapMakerTiledMapGroup item, boolean cleanHistory)
    {
        // Without cleanHistory, the group is pushed on top of the current level, so the back row
        // returns there.
        if(cleanHistory)parentList = null;
        MapMakerItemListParent newList = new MapMakerItemListParent();
        newList.parent = parentList;
        newList.group = item;
        parentList = newList;

        notifyDataSetChanged();
        // Scrolls to the last child. recyclerView stays null until onAttachedToRecyclerView, and
        // any throwable here is swallowed so the group still opens.
        try {
            if(getGroupOrSelectedList().size()>0) recyclerView.scrollToPosition(getGroupOrSelectedList().size()-1);
        }
        catch (Throwable e)
        {

        }
    }
    public void setSelectedList(ArrayList<MapMakerDrawItem> list, boolean cleanHistory)
    {
        if(cleanHistory)parentList = null;

        // Pushes a plain list as a selection level. Its rows get no drag handles, because binding
        // hides them whenever the top entry has a list.
        MapMakerItemListParent newList = new MapMakerItemListParent();
        newList.parent = parentList;
        newList.list = list;
        parentList = newList;

        notifyDataSetChanged();
    }

    private MapMakerOnItemListListener itemListListener;
    private MapMakerOnMapModifiedListener listener;
    public void setItemListListener(MapMakerOnItemListListener listener, MapMakerOnMapModifiedListener listenerMap)
    {
        itemListListener = listener;
        this.listener = listenerMap;
    }

    private MapMakerOnItemSelectedListener selectedItemListener;
    public void setSelectedItemListener(MapMakerOnItemSelectedListener selectedItemListener)
    {
        this.selectedItemListener = selectedItemListener;
    }
    public ArrayList<MapMakerDrawItem> getSelectedItem()
    {
        return selectedList;
    }

    private Context mContext;
    private MapMakerOnItemListener itemListener;
    private ArrayList<MapMakerDrawItem> listItems;

    /**
     * BACK_LAYOUT is the view type of the trailing back row in a nested level, and ITEM_LAYOUT is
     * the type of every layer row.
     */
    private final int BACK_LAYOUT = 0;
    private final int ITEM_LAYOUT = 1;

    private boolean dragEnabled = true;


    public MapMakerLayerAdapter(Context mContext)
    {
        this.mContext = mContext;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for the scroll in setSelectedList.
        this.recyclerView = recyclerView;
    }

    public void setItemTouchHelper(ItemTouchHelper mItemTouchHelper) {
        this.mItemTouchHelper = mItemTouchHelper;
    }

    @Override
    public int getItemViewType(int position) {
        // The back row sits at the index equal to the nested list's size. Example: for a group
        // with 3 children, positions 0 to 2 are items and 3 is the back row.
        if(parentList!= null&&parentList.group!=null&&position ==parentList.group.getGroupList().size())return BACK_LAYOUT;
        if(parentList!= null&&parentList.list!=null&&position ==parentList.list.size())return BACK_LAYOUT;

        return ITEM_LAYOUT;
    }
    public void setItemListener(MapMakerOnItemListener itemListener)
    {
        this.itemListener = itemListener;
    }
    public void deselect() {
        selected = null;
        notifyDataSetChanged();
    }

    public ArrayList<MapMakerDrawItem> getList()
    {
        return listItems;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if(viewType == BACK_LAYOUT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adv_map_maker_back_view, parent, false);
            return new BackViewHolder(view);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adv_map_maker_adapter_list_item, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {


        // Stays null for the back row, which takes the other branch below.
        MapMakerDrawItem currentItem = null;

        if(parentList!= null&&(parentList.list!=null||parentList.group!=null)){
            if(parentList.group==null&&position !=parentList.list.size()) currentItem = parentList.list.get(position);
            else if(parentList.group!=null&&position !=parentList.group.getGroupList().size())currentItem  = parentList.group.getGroupList().get(position);
        }
        else {
            // At top level every position is an item, and there is no back row.
            currentItem = listItems.get(position);
        }

        // True only for the back row: a nested level is open and the position equals the size of
        // the group or selection list it shows.
        if(parentList!=null&&(parentList.list!=null||parentList.group!=null)&&(parentList.list==null||position ==parentList.list.size())&&(parentList.group==null||position ==parentList.group.getGroupList().size())) {
            // The placeholder **VAR** in the string resource is replaced by the group's name.
            if(parentList.group!=null) ((BackViewHolder) holder).text.setText(mContext.getResources().getString(R.string.adv_map_maker_leave_group).replace("**VAR**",parentList.group.name));
            else ((BackViewHolder) holder).text.setText(R.string.adv_map_maker_leave_selection);
        }
        else {
            ViewHolder viewHolder = (ViewHolder) holder;
            // The holder keeps its current item so its click handlers, set once in the
            // constructor, act on the row it shows now after recycling.
            viewHolder.item = currentItem;
            viewHolder.list_item_text.setText(currentItem.name);
            viewHolder.position = position;
            // A row is highlighted if it is the single selection or, in multi-selection mode, one
            // of the checked items.
            if(selected==currentItem||(selection&&selectedList.contains(currentItem))) {
                viewHolder.cardItemView.setCardBackgroundColor(ContextCompat.getColor(mContext,R.color.accentLight));
                viewHolder.selector.setChecked(true);
            }
            else {

                viewHolder.cardItemView.setCardBackgroundColor(ContextCompat.getColor(mContext,R.color.adv_map_maker_white));
                viewHolder.selector.setChecked(false);

            }
            // The delete view is shown only for items whose visible flag is false.
            if(currentItem.visible) viewHolder.delete.setVisibility(View.GONE);
            else viewHolder.delete.setVisibility(View.VISIBLE);

            if(currentItem instanceof MapMakerTiledMapGroup) viewHolder.group.setVisibility(View.VISIBLE);
            else viewHolder.group.setVisibility(View.GONE);

            // Handles show only while dragging is enabled, no multi-selection is active and the
            // level is not a selection list.
            if(dragEnabled) viewHolder.dragHandler.setVisibility(!selection&(parentList==null||parentList.list==null)? View.VISIBLE: View.GONE);
            else viewHolder.dragHandler.setVisibility(View.GONE);

            // Checkboxes appear only in multi-selection mode.
            viewHolder.selector.setVisibility(!selection?View.GONE : View.VISIBLE);

        }


    }

    /**
     * Toggles the item's membership, so a second call for the same item removes it. The selection
     * flag then follows whether anything remains checked, and the listener gets the new count.
     */
    private void addItem(MapMakerDrawItem item)
    {
        if(selectedList==null)selectedList = new ArrayList<>();
        if(!selectedList.contains(item)) selectedList.add(item);
        else selectedList.remove(item);
        selection = selectedList.size() != 0;
        if(selectedItemListener!=null) selectedItemListener.onItemListSelected(selectedList.size());
        notifyDataSetChanged();
    }
    /**
     * Empties the multi-selection and reports a count of 0.
     */
    public void deSelectItems()
    {
        selectedList.clear();
        selection = false;
        if(selectedItemListener!=null) selectedItemListener.onItemListSelected(selectedList.size());
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView dragHandler;
        ImageView group;
        ImageView delete;
        TextView list_item_text;
        CardView cardItemView;
        CheckBox selector;
        MapMakerDrawItem item;
        int position = -1;
        /**
         * Self-reference read by the drag lambda to pass this holder to startDrag.
         */
        ViewHolder holder = this;
        ViewHolder(View view)
        {
            super(view);
            cardItemView = (CardView)view;
            // In multi-selection a click toggles the item, and otherwise the item becomes the
            // single selection.
            view.setOnClickListener(v-> {
                if (selection) addItem(item);
                else {
                    if (itemListener != null) itemListener.onItemChanged(item);
                    selected = item;
                    notifyDataSetChanged();
                }
            });
            group = view.findViewById(R.id.group);
            // Binding shows the group icon only on group rows, so the cast holds when the icon is
            // tapped. The tap opens the group on top of the current level.
            group.setOnClickListener(v->  {
                if (selection) addItem(item);
                else setSelectedList((MapMakerTiledMapGroup)item,false);
            });
            dragHandler = view.findViewById(R.id.dragHandler);
            selector = view.findViewById(R.id.selector);
            // Dragging starts on touch down rather than after a long press. Returning false leaves
            // the event for other handlers.
            dragHandler.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if(mItemTouchHelper!=null&&holder!=null) mItemTouchHelper.startDrag(holder);
                }
                return false;
            });
            // A long press clears the single selection and toggles this item into multi-selection.
            // It is consumed, so the click that follows does not toggle the item back out.
            view.setOnLongClickListener(v-> {
                if (itemListener != null) itemListener.onItemChanged(null);
                selected = null;
                addItem(item);
                return true;
            });
            delete = view.findViewById(R.id.delete);
            list_item_text = view.findViewById(R.id.adv_map_maker_text);
        }

    }
    public class BackViewHolder extends RecyclerView.ViewHolder{
        CardView cardItemView;
        TextView text;
        BackViewHolder(View view)
        {
            super(view);
            cardItemView = (CardView)view;
            text = view.findViewById(R.id.adv_map_maker_text);
           // Clears the single selection through the listener, then leaves the level.
           view.setOnClickListener(v->{
               if (itemListener != null) itemListener.onItemChanged(null);
               onBackClicked();
           });
        }
    }
    /**
     * Pops one level and empties the multi-selection. At top level nothing happens.
     */
    public void onBackClicked()
    {
        if(parentList==null)return;
        parentList = parentList.parent;
        deSelectItems();
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        // Nested levels add one row for the back row, and top level adds none. Example: a
        // selection list of 5 items gives 6 rows.
        int extra = 1;
        if(parentList!= null&&(parentList.group==null)&&parentList.list!=null)return parentList.list.size()+extra;
        else if(parentList!= null&&parentList.group!=null&&parentList.group.getGroupList()!=null)return parentList.group.getGroupList().size()+extra;
        else if(listItems ==null) return 0;
        return listItems.size() ;

    }

    @Override
    public void onItemListChanged(ArrayList<MapMakerDrawItem> list) {
       setList(list);
    }

    @Override
    public void onRowMoved(int fromPosition, int toPosition) {

        boolean inGroup = false;
        // The moved list is listItems, unless a group is open; then it is the group's children.
        ArrayList<MapMakerDrawItem> reorderedList = listItems;
        if(parentList!= null&&parentList.group!=null&&parentList.group.getGroupList()!=null)
        {
            inGroup = true;
            reorderedList = parentList.group.getGroupList();
        }



        // In a group, a drop onto the back row's index is ignored and the list stays unchanged.
        if(toPosition==reorderedList.size()&&inGroup)return; // CANT DRAG IT HERE

        // Adjacent swaps shift the item one step at a time and keep the others in order. Example:
        // moving index 0 to 2 in [A,B,C] swaps (0,1) to give [B,A,C], then (1,2) to give [B,C,A].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(reorderedList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(reorderedList, i, i - 1);
            }
        }
        // After the swaps the item list listener receives listItems, the map listener is told, and
        // then the RecyclerView animates the move.
        if(itemListListener!=null)itemListListener.onItemListChanged(listItems);
        if(listener!=null)listener.onMapModified();
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRowSelected(final ViewHolder myViewHolder) {
        // Gray marks the row being dragged.
        myViewHolder.cardItemView.setCardBackgroundColor(Color.GRAY);

    }

    @SuppressLint("NewApi")
    @Override
    public void onRowClear(final ViewHolder myViewHolder) {
        // After a drag the row returns to the accent color if it is the single selection, and to
        // white otherwise.
        if(selected!=null&&selected==myViewHolder.item)myViewHolder.cardItemView.setCardBackgroundColor(ContextCompat.getColor(mContext,R.color.accentLight));
        else myViewHolder.cardItemView.setCardBackgroundColor(Color.WHITE);
    }

}
