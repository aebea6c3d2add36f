/*
 * Shows language names as one grouped block: the first row uses a top shape, the last row a bottom
 * shape, and rows in between a center shape. The selected language gets a filled background and
 * accent-colored text. Tapping a row selects it, redraws the list and reports the row's position
 * and string to the click listener.
 */
package com.cytevo.tiledmapmaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnClickListenerAdapterItem;
import com.cytevo.tiledmapmaker.R;

import java.util.List;

public class MapMakerLanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context mContext;

	public MapMakerLanguageAdapter(Context context){
		this.mContext = context;
	}
	
	private List<String> listItems;
	private OnClickListenerAdapterItem listener;
    private String selectedLang = null;

    /**
     * These view-type values choose both the inflated layout and the background drawable for each
     * position.
     */
    private int TOP    = 0;
    private int BOTTOM = 1;
    private int CENTER = 2;
	
	public void setList(List<String> listItems){
		this.listItems = listItems;
		notifyDataSetChanged();
	}

	public void setSelected(String selectedLang){
	    this.selectedLang = selectedLang;
	    notifyDataSetChanged();
    }


    /**
     * Selects by index in the current list and does nothing while no list is set.
     */
    public void setSelected(int position){
	    if(listItems == null) return;
        this.selectedLang = listItems.get(position);
        notifyDataSetChanged();
    }
	
	public List<String> getList(){
		return this.listItems;
	}
	
	public void setListener(OnClickListenerAdapterItem listener){
		this.listener  = listener;
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder {

		TextView string;
	    RelativeLayout itemView;
	    String item;
	    int position;

		ViewHolder(View itemView) {
			super(itemView);
		    this.itemView = (RelativeLayout)itemView;
			itemView.setOnClickListener((View clickedView) ->{
				// The selection is changed and redrawn here, before the listener is called, so the
				// tapped row is highlighted whether or not a listener is set.
				selectedLang = item;
				notifyDataSetChanged();

	            if (listener != null) listener.onClickItem(position, item);
	        });
			
			string = itemView.findViewById(R.id.text);
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Center is the default layout, used for every view type except TOP and BOTTOM.
		int adapterItemLayout = R.layout.adv_map_maker_adapter_language_center;
        if(viewType == TOP) adapterItemLayout = R.layout.adv_map_maker_adapter_language_top;
        else if(viewType == BOTTOM) adapterItemLayout = R.layout.adv_map_maker_adapter_language_bottom;
		View v = LayoutInflater.from(parent.getContext()).inflate(adapterItemLayout, parent, false);
    	return new ViewHolder(v);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		String item = listItems.get(position);

        // The view type is worked out again from the position so that the background drawable
        // matches the layout's shape.
        int viewType = getItemViewType(position);

		// equals is called on the item, so a null selectedLang matches no row.
		if(item.equals(this.selectedLang)){
            ((ViewHolder)holder).itemView.setBackgroundResource(
                    viewType==TOP ? R.drawable.adv_map_maker_top_language_list_full :
                    viewType==CENTER ? R.drawable.adv_map_maker_center_language_list_full :
                            R.drawable.adv_map_maker_bottom_language_list_full
            );
            ((ViewHolder)holder).string.setTextColor(ContextCompat.getColor(mContext, R.color.accent));
        }else{
            ((ViewHolder)holder).itemView.setBackgroundResource(
                    viewType==TOP ? R.drawable.adv_map_maker_top_language_list :
                    viewType==CENTER ? R.drawable.adv_map_maker_center_language_list :
                                        R.drawable.adv_map_maker_bottom_language_list
            );
            ((ViewHolder)holder).string.setTextColor(ContextCompat.getColor(mContext, R.color.primaryLight));
        }
		
		((ViewHolder)holder).item     = item;
        ((ViewHolder)holder).position = position;

		((ViewHolder)holder).string.setText(capitalizeString(item));
	}

	/**
	 * Example: "english" becomes "English". Only the first character is changed, so " english"
	 * stays the same, and a blank or all-space string gives "".
	 */
	private String capitalizeString(String word){
        if(!word.trim().equals(""))
            return word.substring(0, 1).toUpperCase() + word.substring(1);
        return "";
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is checked first, so a list with one item uses the top shape and never the
        // bottom one.
        if(position == 0) return TOP;
        if(listItems != null && position == listItems.size()-1) return BOTTOM;
        return CENTER;
    }

    @Override
	public int getItemCount() {
		if(listItems == null) return 0;
		return listItems.size();
	}
}
