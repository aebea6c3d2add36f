/*
 * Shows one category/subcategory's tiles and tile groups as cards and turns taps into either a
 * purchase request or a tile selection. The current selection lives in the Utils singleton as a
 * category, subcategory and position triple. Each bind compares that triple with this adapter's
 * own category, subCategory and the row position to decide the highlight. Binding also writes cat,
 * subCat and position into the displayed tile struct, and the click handler and group popup read
 * those values back. Tapping a group opens a grid overlay from the hosting activity, and the tile
 * picked there replaces the group's selected tile.
 */
package com.cytevo.tiledmapmaker.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.activities.MapMakerMapEditorActivity;
import com.cytevo.tiledmapmaker.items.MapMakerTileBase;
import com.cytevo.tiledmapmaker.items.MapMakerTileGroup;
import com.cytevo.tiledmapmaker.items.MapMakerTileStruct;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnMainViewNotifyListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnSelectedTileListener;
import com.cytevo.tiledmapmaker.utils.Utils;

import java.util.ArrayList;

public class MapMakerSubCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Typed as Activity rather than Context because showPopupGrid looks up the overlay views with
     * findViewById on it.
     */
    private Activity mContext;
    private ArrayList<MapMakerTileBase> listItems;
    private MapMakerOnSelectedTileListener listener;
    private MapMakerOnMainViewNotifyListener mainViewListener;
    /**
     * The category pair this adapter shows; it is compared with the global selection in Utils and
     * stamped onto every bound tile.
     */
    private int category;
    private int subCategory;

    /**
     * Ids of purchased packs; while null, every tile with a non-null sellerId counts as locked.
     */
    private ArrayList<String> packagePurchased;

    public MapMakerSubCategoryAdapter(Activity context, int category, int subCategory)
    {
        this.mContext = context;
        this.category = category;
        this.subCategory = subCategory;
    }

    /**
     * No redraw happens here, so rows already bound keep their old highlight and cat/subCat stamps
     * until they are bound again.
     */
    public void setCategory(int category, int subCategory)
    {
        this.category = category;
        this.subCategory = subCategory;
    }

    /**
     * Clicks read this field when tapped and follow the new list at once, but shop icons only
     * change when rows are rebound.
     */
    public void updatePurchase(ArrayList<String> packagePurchased)
    {
        this.packagePurchased = packagePurchased;
    }

    /**
     * Stores the list reference and redraws every row; a null list gives zero items.
     */
    public void setList(ArrayList<MapMakerTileBase> list)
    {
        this.listItems = list;
        notifyDataSetChanged();
    }

    public ArrayList<MapMakerTileBase> getList()
    {
        return listItems;
    }

    public void setListener(MapMakerOnSelectedTileListener listener)
    {
        this.listener = listener;
    }

    public void setMainViewListener(MapMakerOnMainViewNotifyListener listener)
    {
        this.mainViewListener = listener;
    }

    /**
     * Holds one card's views; item is set on each bind, so a tap acts on whatever tile the row
     * shows now.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView list_item_text;
        ImageView list_item_icon;
        CardView itemView;
        TextView tile_size;
        ImageView shop;
        ImageView newFlag;
        ImageView palette;
        ImageView creator;
        MapMakerTileBase item;

        ViewHolder(View v)
        {
            super(v);
            itemView = (CardView) v;
            // A tile with a sellerId missing from packagePurchased only raises
            // onSelectedPurchaseTile; any other tile becomes the selection.
            itemView.setOnClickListener(clickedView ->
            {
                if( item instanceof MapMakerTileStruct )
                {
                    MapMakerTileStruct itemStruct = (MapMakerTileStruct) item;

                    if(itemStruct.sellerId != null && (packagePurchased == null || !packagePurchased.contains(itemStruct.sellerId)))
                    {
                        if (listener != null)
                            listener.onSelectedPurchaseTile(itemStruct.sellerId);
                    }
                    else
                    {
                        // position was stamped onto the struct by the last onBindViewHolder for
                        // this row.
                        itemStruct.selectPos = itemStruct.position;

                        if (listener != null)
                            listener.onSelectedTile(itemStruct, itemStruct.cat, itemStruct.subCat);

                        if (mainViewListener != null)
                            mainViewListener.onNotify(MapMakerSubCategoryAdapter.this);

                        // The global triple must be written before notifyDataSetChanged so the
                        // rebind highlights this row and drops the old highlight; for example cat
                        // 2, subCat 1, item 5 lights row 5 only in the adapter built for 2 and 1.
                        Utils.getInstance().setSelectedCat(itemStruct.cat);
                        Utils.getInstance().setSelectedSubCat(itemStruct.subCat);
                        Utils.getInstance().setSelectedItem(itemStruct.position);
                        // The whole list is redrawn because the previously highlighted row is not
                        // tracked.
                        MapMakerSubCategoryAdapter.this.notifyDataSetChanged();
                    }
                }
                else if( item instanceof MapMakerTileGroup )
                {
                    MapMakerTileGroup itemStruct = (MapMakerTileGroup) item;

                    // A group's lock state follows its current selectedTile, not the other tiles
                    // in the group.
                    if(itemStruct.selectedTile.sellerId != null && (packagePurchased == null || !packagePurchased.contains(itemStruct.selectedTile.sellerId)))
                    {
                        if (listener != null)
                            listener.onSelectedPurchaseTile(itemStruct.selectedTile.sellerId);
                    }
                    else
                    {
                        // The listener passed here runs when a tile is picked inside the grid
                        // overlay.
                        showPopupGrid(itemStruct, new MapMakerOnSelectedTileListener()
                        {
                            @Override
                            public void onSelectedCategory(int position)
                            {
                            }

                            @Override
                            public void onSelectedTile(MapMakerTileStruct itemStruct, int cat, int subCat)
                            {
                                ((MapMakerTileGroup) item).selectedTile = itemStruct;
                                // The picked tile replaces the group's selectedTile first, so the
                                // rebind below shows its name, icon and size on the group card.
                                itemStruct.selectPos = itemStruct.position;

                                if (listener != null)
                                    listener.onSelectedTile(itemStruct, itemStruct.cat, itemStruct.subCat);

                                if (mainViewListener != null)
                                    mainViewListener.onNotify(MapMakerSubCategoryAdapter.this);

                                Utils.getInstance().setSelectedCat(itemStruct.cat);
                                Utils.getInstance().setSelectedSubCat(itemStruct.subCat);
                                Utils.getInstance().setSelectedItem(itemStruct.position);
                                MapMakerSubCategoryAdapter.this.notifyDataSetChanged();
                            }

                            @Override
                            public void onSelectedPurchaseTile(String sellerId)
                            {

                            }
                        });
                    }
                }
            });
            list_item_text = v.findViewById(R.id.adv_map_maker_list_item_text);
            list_item_icon = v.findViewById(R.id.adv_map_maker_list_item_icon);
            tile_size = v.findViewById(R.id.adv_map_maker_tile_size);
            shop = v.findViewById(R.id.adv_map_maker_shop);
            newFlag = v.findViewById(R.id.adv_map_maker_new);
            palette = v.findViewById(R.id.adv_map_maker_group);
            creator = v.findViewById(R.id.adv_map_maker_creator);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adv_map_maker_adapter_map_tile_view, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        // For a group, the card shows its selectedTile, so everything below reads from that
        // struct.
        MapMakerTileBase item = listItems.get(position);
        MapMakerTileStruct itemStruct = null;

        if (item instanceof MapMakerTileStruct)
            itemStruct = (MapMakerTileStruct) item;
        else if (item instanceof MapMakerTileGroup)
            itemStruct = ((MapMakerTileGroup) item).selectedTile;

        // A row is highlighted only when category, subcategory and position all match the global
        // selection.
        if(Utils.getInstance().getSelectedCat() == category && Utils.getInstance().getSelectedSubCat() == subCategory && Utils.getInstance().getSelectedItem() == position)
        {
            ((ViewHolder) holder).itemView.setCardBackgroundColor(mContext.getResources().getColor(R.color.accentLight));
            ((ViewHolder) holder).list_item_text.setSelected(true);
        }
        else
        {
            ((ViewHolder) holder).itemView.setCardBackgroundColor(mContext.getResources().getColor(R.color.gray_material));
            ((ViewHolder) holder).list_item_text.setSelected(false);
        }

        ((ViewHolder) holder).list_item_text.setText(itemStruct.stringName);
        Glide.with(mContext).load(itemStruct.drawableId).into(((ViewHolder) holder).list_item_icon);

        ((ViewHolder) holder).tile_size.setText(itemStruct.tileSizeW + "x" + itemStruct.tileSizeH);

        // The new flag uses the group's own isNew for groups and the tile's isNew for single
        // tiles.
        if( (item instanceof MapMakerTileGroup && ((MapMakerTileGroup) item).isNew) ||
                item instanceof MapMakerTileStruct && itemStruct.isNew )
            ((ViewHolder) holder).newFlag.setVisibility(View.VISIBLE);
        else
            ((ViewHolder) holder).newFlag.setVisibility(View.GONE);

        // The palette icon marks rows that open a grid of tiles.
        if(item instanceof MapMakerTileStruct)
            ((ViewHolder) holder).palette.setVisibility(View.GONE);
        else if( item instanceof MapMakerTileGroup)
            ((ViewHolder) holder).palette.setVisibility(View.VISIBLE);

        // Creator values 0 to 3 choose a logo; any other value leaves the image unchanged, which
        // on a recycled view is the previous row's logo.
        if(itemStruct.creator == 1)
            ((ViewHolder) holder).creator.setImageResource(R.drawable.fa_logo_24);
        else if(itemStruct.creator == 0)
            ((ViewHolder) holder).creator.setImageResource(R.drawable.ds_logo_asset_24);
        else if(itemStruct.creator == 2) // community
            ((ViewHolder) holder).creator.setImageResource(R.drawable.community_logo_24);
        else if(itemStruct.creator == 3)
            ((ViewHolder) holder).creator.setImageResource(R.drawable.jl_logo_24);

        // Same lock test as the click handler: a sellerId that is not in packagePurchased shows
        // the shop icon.
        if(itemStruct.sellerId != null && (packagePurchased == null || !packagePurchased.contains(itemStruct.sellerId)))
            ((ViewHolder) holder).shop.setVisibility(View.VISIBLE);
        else
            ((ViewHolder) holder).shop.setVisibility(View.GONE);

        ((ViewHolder) holder).item = item;
        // These stamps are rewritten on every bind, so the struct holds the values of its most
        // recent bind.
        itemStruct.subCat = subCategory;
        itemStruct.cat = category;
        itemStruct.position = position;
    }

    @Override
    public int getItemCount()
    {
        return ( listItems == null ? 0 : listItems.size( ) );
    }

    /**
     * Blocks bottom scrolling on the editor activity, shows the shared overlay and fills its grid
     * with the group's tiles.
     */
    private void showPopupGrid(final MapMakerTileGroup item, final MapMakerOnSelectedTileListener listener)
    {
        if(mContext instanceof MapMakerMapEditorActivity)
            ((MapMakerMapEditorActivity) mContext).setBottomScroll(false);

        // The overlay and grid belong to the activity's layout, so each call replaces their click
        // listener and adapter.
        View itemSelector = mContext.findViewById(R.id.adv_map_maker_item_selector);
        // Tapping the overlay itself dismisses it and restores bottom scrolling without changing
        // the selection.
        itemSelector.setOnClickListener(v ->
        {
            itemSelector.setVisibility(View.GONE);

            if(mContext instanceof MapMakerMapEditorActivity)
                ((MapMakerMapEditorActivity) mContext).setBottomScroll(true);

        });
        itemSelector.setVisibility(View.VISIBLE);

        RecyclerView gridList = mContext.findViewById(R.id.grid_layout);
        // Four columns per grid row.
        gridList.setLayoutManager(new GridLayoutManager(mContext,4));

        // The group's selected tile position is the row position stamped during the last bind.
        MapMakerGridGroupAdapter itemAdapter = new MapMakerGridGroupAdapter(mContext, category, subCategory, item.selectedTile.position);
        gridList.setAdapter(itemAdapter);
        gridList.setHasFixedSize(true);

        itemAdapter.setListener(new MapMakerOnSelectedTileListener()
        {
            @Override
            public void onSelectedCategory(int position)
            {
            }

            @Override
            public void onSelectedTile(MapMakerTileStruct tileStruct, int cat, int subCat)
            {
                // Forwards the pick to the caller's listener, then closes the overlay and restores
                // scrolling as a dismiss tap does.
                if(listener != null)
                    listener.onSelectedTile(tileStruct, cat, subCat);

                itemSelector.setVisibility(View.GONE);

                if(mContext instanceof MapMakerMapEditorActivity)
                    ((MapMakerMapEditorActivity) mContext).setBottomScroll(true);
            }

            @Override
            public void onSelectedPurchaseTile(String sellerId)
            {

            }
        });

        itemAdapter.setList(item.tileGroup);

        // The group's current tile is preselected in the grid only when this group row is the
        // global selection.
        if(Utils.getInstance().getSelectedCat() == category && Utils.getInstance().getSelectedSubCat() == subCategory && Utils.getInstance().getSelectedItem() == item.selectedTile.position)
            itemAdapter.setSelected(item.selectedTile);
        else
            itemAdapter.setSelected(null);
    }
}
