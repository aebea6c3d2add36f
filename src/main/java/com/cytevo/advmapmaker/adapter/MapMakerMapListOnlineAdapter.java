/*
 * Binds Parse rows of published maps into the same row layout as the local list, reading each
 * field by its key. Clicks go to one listener with the row's ParseObject and the tag "itemView" or
 * "item_menu". dlList links object ids to local copies and drives the badge. setList and setDlList
 * each redraw every row, so they may come in either order.
 */
package com.cytevo.advmapmaker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.listeners.MapMakerOnMapListClickListener;
import com.cytevo.framework.utils.Utils;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The published maps (TiledMaps rows): title, author, description, language, rating and downloads,
 * and a badge for the ones downloaded already (keyed by object id), telling when the server's
 * MapVersion differs from the local copy's.
 */
public class MapMakerMapListOnlineAdapter extends RecyclerView.Adapter<MapMakerMapListOnlineAdapter.ViewHolder> {

    private ArrayList<ParseObject> list;
    /**
     * Keys are Parse object ids. While this is null, no map counts as downloaded and every badge
     * stays hidden.
     */
    private HashMap<String, MapMakerMapFile> dlList;
    private MapMakerOnMapListClickListener listener;

    public void setList(ArrayList<ParseObject> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setDlList(HashMap<String, MapMakerMapFile> dlList) {
        this.dlList = dlList;
        notifyDataSetChanged();
    }

    public void setListener(MapMakerOnMapListClickListener listener) {
        this.listener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, author, desc, info, badge;
        /**
         * This is rebound on each bind, so clicks on a recycled row report the object it shows
         * now.
         */
        ParseObject item;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.adv_map_maker_map_row_name);
            author = itemView.findViewById(R.id.adv_map_maker_map_row_author);
            desc = itemView.findViewById(R.id.adv_map_maker_map_row_desc);
            info = itemView.findViewById(R.id.adv_map_maker_map_row_info);
            badge = itemView.findViewById(R.id.adv_map_maker_map_row_badge);
            itemView.setOnClickListener(v -> {
                // The listener is checked only when clicked, so it may be set after the rows are
                // created.
                if (listener != null) listener.onItemClicked(item, "itemView", v);
            });
            itemView.findViewById(R.id.adv_map_maker_map_row_menu).setOnClickListener(v -> {
                if (listener != null) listener.onItemClicked(item, "item_menu", v);
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No context is stored here, so the inflater takes the parent's.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adv_map_maker_adapter_map_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ParseObject obj = list.get(position);
        holder.item = obj;
        holder.name.setText(obj.getString("Title"));
        holder.author.setText(obj.getString("Author"));
        holder.desc.setText(obj.getString("Desc"));
        String language = Utils.getInstance().getLanguageFromCode(obj.getString("Language"));
        holder.info.setText(holder.itemView.getContext().getString(R.string.adv_map_maker_map_row_info, language, obj.getDouble("Rate"), obj.getLong("DownloadNumber")));
        // The lookup is by object id, and a null dlList is treated like a map with no entry.
        MapMakerMapFile local = dlList == null ? null : dlList.get(obj.getObjectId());
        if (local == null) {
            // The badge is hidden explicitly because a recycled holder may still have it visible
            // from an earlier row.
            holder.badge.setVisibility(View.GONE);
        } else {
            holder.badge.setVisibility(View.VISIBLE);
            // checkUpdate only tests for inequality. Server 4 with local 3 shows the update text,
            // and so does local 5. Equal versions show the downloaded text.
            holder.badge.setText(local.checkUpdate(obj.getInt("MapVersion")) ? R.string.adv_map_maker_map_row_update : R.string.adv_map_maker_map_row_downloaded);
        }
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }
}
