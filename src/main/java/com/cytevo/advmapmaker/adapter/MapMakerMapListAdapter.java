/*
 * Binds local map files into RecyclerView rows and passes each row's tap and menu-button tap to
 * one listener, with the row's map and the tag "itemView" or "item_menu". Each holder keeps the
 * map it was last bound to, so click handlers set once at creation report the map the row now
 * shows. setList replaces the whole list and redraws all rows. Until it is called, the list counts
 * as empty.
 */
package com.cytevo.advmapmaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.listeners.MapMakerOnMapListClickListener;
import com.cytevo.framework.utils.Utils;

import java.util.ArrayList;

/**
 * The local maps: name, author, short description and language, with rating and downloads once
 * the server info has come (setUpdate).
 */
public class MapMakerMapListAdapter extends RecyclerView.Adapter<MapMakerMapListAdapter.ViewHolder> {

    private final Context context;
    /**
     * The caller's list is kept as given, not copied. It stays null until setList, and
     * getItemCount reads null as zero rows.
     */
    private ArrayList<MapMakerMapFile> list;
    private MapMakerOnMapListClickListener listener;

    public MapMakerMapListAdapter(Context context) {
        this.context = context;
    }

    public void setList(ArrayList<MapMakerMapFile> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setListener(MapMakerOnMapListClickListener listener) {
        this.listener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, author, desc, info;
        /**
         * This is reassigned on every bind, so a recycled row's clicks report the map it currently
         * shows.
         */
        MapMakerMapFile item;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.adv_map_maker_map_row_name);
            author = itemView.findViewById(R.id.adv_map_maker_map_row_author);
            desc = itemView.findViewById(R.id.adv_map_maker_map_row_desc);
            info = itemView.findViewById(R.id.adv_map_maker_map_row_info);
            // The layout is shared with the online list, and local rows never show the
            // downloaded/update badge.
            itemView.findViewById(R.id.adv_map_maker_map_row_badge).setVisibility(View.GONE);
            itemView.setOnClickListener(v -> {
                // The listener is read at click time, so setListener may come after rows already
                // exist.
                if (listener != null) listener.onItemClicked(item, "itemView", v);
            });
            itemView.findViewById(R.id.adv_map_maker_map_row_menu).setOnClickListener(v -> {
                if (listener != null) listener.onItemClicked(item, "item_menu", v);
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.adv_map_maker_adapter_map_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MapMakerMapFile map = list.get(position);
        holder.item = map;
        holder.name.setText(map.getName());
        holder.author.setText(map.getAuthor());
        holder.desc.setText(map.getShortDesc());
        String language = Utils.getInstance().getLanguageFromCode(map.getLanguage());
        // Before setUpdate only the language is shown. After it, the format string gets the
        // language, the rating and the download count.
        if (map.gotUpdate())
            holder.info.setText(context.getString(R.string.adv_map_maker_map_row_info, language, map.getRating(), map.getDownloadNumber()));
        else
            holder.info.setText(language);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }
}
