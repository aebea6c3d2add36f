/*
 * Feeds a spinner of dungeon levels and draws each entry's name with one shared layout. The closed
 * spinner uses white text and the dropdown rows use black. Both reuse converted views through a
 * tagged holder. Counts and items come from the adapter's own list field, which setList can
 * replace.
 */
package com.cytevo.tiledmapmaker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cytevo.advmapmaker.items.MapMakerDungeonLevel;
import com.cytevo.tiledmapmaker.R;

import java.util.ArrayList;
import java.util.List;

public class MapMakerSpinnerLevelAdapter extends ArrayAdapter<MapMakerDungeonLevel> {

    private ArrayList<MapMakerDungeonLevel> list;
    private Context mContext;
    private LayoutInflater layoutInflater;

    /**
     * The list must be an ArrayList, or the cast throws ClassCastException. It also seeds the
     * ArrayAdapter's own storage.
     */
    public MapMakerSpinnerLevelAdapter(Context ctx, int textViewResourceId, List<MapMakerDungeonLevel> list) {
        super(ctx, textViewResourceId, list);
        mContext=ctx;
        this.list = (ArrayList<MapMakerDungeonLevel>)list;
        layoutInflater = LayoutInflater.from(mContext);

    }
    /**
     * Dropdown rows get black text.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomViewClosed(position, convertView, parent);
    }


    /**
     * Rows bind from this list, and the count and items are read from it too.
     */
    public void setList(ArrayList<MapMakerDungeonLevel>list)
    {this.list = list;notifyDataSetChanged();}

    /**
     * Reads the field, so a list passed to setList takes effect here.
     */
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MapMakerDungeonLevel getItem(int position) {
        return list.get(position);
    }
    public View getCustomView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        // A new view gets a holder stored as its tag, and recycled views return that holder, which
        // avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adv_map_maker_simple_fontable_view, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mTextView = convertView.findViewById(R.id.adv_map_maker_text);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }



        mViewHolder.mTextView.setText(list.get(position).name);
        mViewHolder.mTextView.setTextColor(Color.BLACK);

        // Only dropdown rows record their level in the holder.
        mViewHolder.item = list.get(position);
        return convertView;
    }

    private class ViewHolder{
        private TextView mTextView;
        private MapMakerDungeonLevel item;
    }
    public View getCustomViewClosed(final int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adv_map_maker_simple_fontable_view, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mTextView = convertView.findViewById(R.id.adv_map_maker_text);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        mViewHolder.mTextView.setText(list.get(position).name);
        // White text for the closed spinner face.
        mViewHolder.mTextView.setTextColor(Color.WHITE);
        return convertView;
    }
}
