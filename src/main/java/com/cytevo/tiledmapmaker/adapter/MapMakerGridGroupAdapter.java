/*
 * Shows a grid of tile images for one category and sub-category, highlights the selected tile and
 * reports taps to the tile listener. When a tile is bound, this adapter writes its own category,
 * sub-category and fixed position into that tile object. The tap handler then sends the tile
 * together with those values, so the listener learns where the tap came from.
 */
package com.cytevo.tiledmapmaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.items.MapMakerTileStruct;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnSelectedTileListener;

import java.util.ArrayList;

public class MapMakerGridGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context mContext;
    private int subCategory;
    private int category;
    private int fixedPos;

    public MapMakerGridGroupAdapter(Context context, int categoryIndex, int subCategoryIndex, int fixedPos){
        this.mContext = context;
        this.category = categoryIndex;
        this.subCategory = subCategoryIndex;
        this.fixedPos = fixedPos;
	}

    /**
     * The new indices reach a tile only when it is next bound; this method does not refresh the
     * grid.
     */
    public void setCategory(int categoryIndex, int subCategoryIndex){
        this.category    = categoryIndex;
        this.subCategory = subCategoryIndex;
    }
	
	private ArrayList<MapMakerTileStruct> listItems;
	private MapMakerOnSelectedTileListener listener;
    private MapMakerTileStruct selectedTile = null;
	
	public void setList(ArrayList<MapMakerTileStruct> listItems){
		this.listItems = listItems;
		notifyDataSetChanged();
	}

	/**
	 * The whole grid is refreshed so that the old selection loses its highlight and the new one
	 * gains it.
	 */
	public void setSelected(MapMakerTileStruct selectedTile){
	    this.selectedTile = selectedTile;
	    notifyDataSetChanged();
    }

    public ArrayList<MapMakerTileStruct> getList(){
		return this.listItems;
	}
	
	public void setListener(MapMakerOnSelectedTileListener listener){
		this.listener  = listener;
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder {

		ImageView list_item_icon;
		MapMakerTileStruct item;
	    CardView itemView; 

		ViewHolder(View itemView) {
			super(itemView);
		    this.itemView = (CardView)itemView;
			itemView.setOnClickListener( (View clickedView) ->{
	            // The holder's item is set in onBindViewHolder, so a tap sends the tile last bound
	            // to this holder, along with the cat and subCat written onto it.
	            if (listener != null) listener.onSelectedTile(item, item.cat, item.subCat);
	        });
			
			list_item_icon = itemView.findViewById(R.id.adv_map_maker_list_item_icon);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
								.inflate(R.layout.adv_map_maker_adapter_map_tile_view_full, parent, false);
    	return new ViewHolder(v);

	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MapMakerTileStruct item = listItems.get(position);

        // This compares by reference: only the very same tile object is highlighted, not an equal
        // copy.
        if(item == this.selectedTile){
            ((ViewHolder)holder).itemView.setCardBackgroundColor(mContext.getResources().getColor(R.color.accentLight));
        }else{
            ((ViewHolder)holder).itemView.setCardBackgroundColor(mContext.getResources().getColor(R.color.gray_material));
        }

        Glide.with(mContext).load(item.drawableId).into(((ViewHolder)holder).list_item_icon);
		
		((ViewHolder)holder).item = item;

        // These writes change the shared tile object itself, so the values reflect this adapter's
        // settings at the time the tile was last bound.
        item.subCat   = this.subCategory;
        item.cat      = this.category;
        item.position = this.fixedPos;
	}

	@Override
	public int getItemCount() {
		if(listItems == null) return 0;
		return listItems.size();
	}
}
