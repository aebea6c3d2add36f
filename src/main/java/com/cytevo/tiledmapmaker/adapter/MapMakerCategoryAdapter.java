/*
 * Shows a vertical list in which each row has a category title over a horizontal nested list of
 * tiles, followed by one extra footer row that shows a link card. setList stores the categories
 * and picks which footer variant to show. Binding a row hands that row's child adapter the shared
 * tile listener, this adapter as its main-view listener, the category indices and the purchase
 * list. When one child adapter reports a touch through onNotify, every other child adapter is
 * refreshed, so the rows can update or clear their selection. A touch listener on each nested list
 * decides whether the outer list may take over a gesture.
 */
package com.cytevo.tiledmapmaker.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.utils.Utils;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.items.MapMakerCategoryItem;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnMainViewNotifyListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnSelectedTileListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class MapMakerCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MapMakerOnMainViewNotifyListener {

    private Activity mContext;

    public MapMakerCategoryAdapter(Activity context){
        this.mContext = context;
    }

    /**
     * The view types are told apart by position: the footer is the position equal to the list
     * size, and every other position is a category row.
     */
    private int VIEW_TYPE_LIST   = 0;
    private int VIEW_TYPE_FOOTER = 1;
	
	private List<MapMakerCategoryItem> listItems;
	private MapMakerOnSelectedTileListener listener;
    /**
     * This list is passed to each child adapter only when a row is bound, because updatePurchase
     * does not call notifyDataSetChanged; rows already on screen keep the old value until they are
     * bound again.
     */
    private ArrayList<String> packagePurchased;
    /**
     * Selects the footer's text, link and logo in onBindViewHolder. It is zero until setList runs,
     * but the footer only exists once a list is set.
     */
    private int randomFooter = 0;

    public void setList(List<MapMakerCategoryItem> listItems){
        // The footer variant is chosen again on every setList call, so the footer can change each
        // time the list is replaced.
        this.randomFooter = Utils.getInstance().getRand(3) + 1;
		this.listItems = listItems;
		notifyDataSetChanged();
	}
	
	public void setListener(MapMakerOnSelectedTileListener listener){
		this.listener  = listener;
		notifyDataSetChanged();
	}

    public void updatePurchase(ArrayList<String> packagePurchased){
        this.packagePurchased = packagePurchased;
    }

	public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        MapMakerCategoryItem item;
        RecyclerView recycler_view;

		ViewHolder(View itemView) {
			super(itemView);
            title = itemView.findViewById(R.id.adv_map_maker_title);
            recycler_view = itemView.findViewById(R.id.adv_map_maker_recycler_view);
		}
	}

    public class ViewFooterHolder extends RecyclerView.ViewHolder {

        ImageView logo;
        TextView title;
        TextView url;

        ViewFooterHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.adv_map_maker_logo);
            title = itemView.findViewById(R.id.adv_map_maker_title);
            url = itemView.findViewById(R.id.adv_map_maker_url);
        }
    }
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == VIEW_TYPE_LIST) {
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.adv_map_maker_adapter_category, parent, false);
            final ViewHolder vh = new ViewHolder(v);
            // Each category row gets its own horizontal layout manager, set up once when the
            // holder is created rather than on every bind.
            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
            layoutManager.setSmoothScrollbarEnabled(true);
            vh.recycler_view.setLayoutManager(layoutManager);
            vh.recycler_view.setHasFixedSize(true);
            // The pool for the nested list comes from the app's own Utils for this holder, so
            // nested lists can draw their item views from it.
            vh.recycler_view.setRecycledViewPool(com.cytevo.tiledmapmaker.utils.Utils.getInstance().getRecyclerViewPool(vh));
            // Keeps the outer vertical list from stealing horizontal swipes on the nested list,
            // while still letting clearly vertical drags scroll the outer list.
            vh.recycler_view.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

                // Vertical movement tolerance before the parent may intercept again.
                private float Y_BUFFER = 7.0f;

                // These hold the coordinates of the previous event, not of the touch-down point,
                // so each MOVE is compared only with the event just before it.
                private float preX = 0f;
                private float preY = 0f;

                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Notify to parent, that children wants the event.
                            rv.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // If difference of previous x with current x, is greater than previous y with current y
                            // then parent should be notified for interception.
                            if (Math.abs(e.getX() - preX) > Math.abs(e.getY() - preY)) {
                                rv.getParent().requestDisallowInterceptTouchEvent(true);
                            } else {
                                // Else add some buffer.
                                if (Math.abs(e.getY() - preY) > Y_BUFFER) {
                                    rv.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                            }
                            break;
                        default:
                    }

                    preX = e.getX();
                    preY = e.getY();

                    // Returning false never takes the gesture over here; the nested list goes on
                    // handling its own scrolling.
                    return false;
                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {

                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                }
            });
            return vh;
        }else{
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.adv_map_maker_adapter_footer, parent, false);
            return new ViewFooterHolder(v);
        }
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if(holder instanceof ViewHolder) {
            //silly limitation of listener interface
            final MapMakerCategoryItem item = listItems.get(position);
            // The child adapter is rewired on each bind, so it always reports to the current tile
            // listener and to this adapter.
            item.adapter.setListener(listener);
            item.adapter.setMainViewListener(this);
            item.adapter.setCategory(item.category, item.subCategory);
            item.adapter.updatePurchase(packagePurchased);

            ViewHolder vh = (ViewHolder) holder;

            //we set a title for the category
            vh.title.setText(item.text);

            //we set an adapter to display the list of tiles for the category
            vh.recycler_view.setAdapter(item.adapter);

            vh.item = item;
        }else{
            String url = null;
            int iconId = 0;
            int titleId = 0;
            // Values 1 to 3 each pick a text, link and logo. Any other value leaves url null and
            // both ids at zero.
            switch (randomFooter){
                case 1:
                    titleId = R.string.adv_map_maker_fa_footer_text;
                    url     = mContext.getString(R.string.adv_map_maker_fa_footer_url);
                    iconId  = R.drawable.fa_logo_36;
                    break;
                case 2:
                    titleId = R.string.adv_map_maker_cr_footer_text;
                    url     = mContext.getString(R.string.adv_map_maker_cr_footer_url);
                    iconId  = R.drawable.community_logo_36;
                    break;
                case 3:
                    titleId = R.string.adv_map_maker_js_footer_text;
                    url     = mContext.getString(R.string.adv_map_maker_js_footer_url);
                    iconId  = R.drawable.jl_logo_36;
                    break;
            }

            ViewFooterHolder vh = (ViewFooterHolder) holder;
            vh.title.setText(titleId);
            // The link is hidden with INVISIBLE, not GONE, so the footer layout keeps the space
            // for it.
            if(url != null){
                vh.url.setVisibility(View.VISIBLE);
                // The URL is kept in the view's tag, and the click handler reads it back from the
                // clicked view.
                vh.url.setTag(url);
                vh.url.setText(url);
                // A tap shows a confirmation dialog first. Only the positive button opens the URL,
                // through an ACTION_VIEW intent started from the activity.
                vh.url.setOnClickListener((view)->{
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext);
                    builder.setMessage(R.string.adv_map_maker_footer_warning_text);
                    builder.setPositiveButton(R.string.adv_map_maker_footer_warning_button, (dialog, which) -> {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse((String)view.getTag()));
                        mContext.startActivity(browserIntent);
                    });
                    builder.setNegativeButton(R.string.adv_map_maker_cancel, (dialog, which) -> {
                        //nothing
                    });

                    builder.show();
                });
            }else{
                vh.url.setVisibility(View.INVISIBLE);
            }
            vh.logo.setImageResource(iconId);
        }
    }


    @Override
    public int getItemViewType(int position) {
        // With 3 categories, positions 0 to 2 are rows and position 3 is the footer.
        if(listItems != null && listItems.size() == position){
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_LIST;
    }

    @Override
	public int getItemCount() {
		if(listItems == null) return 0;
		// The extra slot is the footer, so an empty list gives a count of 1 and shows only the
		// footer.
		return listItems.size() + 1;
	}

    /*
    SILLY LIMITATION OF LISTENER INTERFACE
    suppose we have 3 categories & sub categories.
    we want unselect all of the other category/subcategories recycler views.
    with this interface, we can notify to this adapter and
    to any recycler adapters and child adapters, to update or
    unselect their items.
      */
    @Override
    public void onNotify(MapMakerSubCategoryAdapter sourceAdapter) {
        //sourceAdapter has been touched, so we make sure that all the other adapter of
        //this main view are notified
        for(MapMakerCategoryItem item : listItems){
            // This compares by reference, so only the adapter that sent the notice is skipped. The
            // loop needs listItems to have been set.
            if(item.adapter != sourceAdapter) {
                item.adapter.notifyDataSetChanged();
            }
        }
    }
}
