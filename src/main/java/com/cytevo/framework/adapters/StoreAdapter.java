/*
 * Feeds a RecyclerView from a list of StoreItem. onBindViewHolder fills each recycled row from its
 * item and wires both buttons to click. click passes the item and a tag to the
 * OnAdapterClickListener when one is set. setList swaps the whole list and redraws every row.
 */
package com.cytevo.framework.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.R;
import com.cytevo.framework.items.StoreItem;
import com.cytevo.framework.listeners.OnAdapterClickListener;

import java.util.ArrayList;

/**
 * Shop rows: picture, name, description and the price button ("shop_button"); packs with a token
 * price also get a token button ("token_button"). An owned item shows "Owned" on its button.
 */
public class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.ViewHolder> {

    private final Context context;
    private ArrayList<StoreItem> list = new ArrayList<>();
    private OnAdapterClickListener listener;

    public StoreAdapter(Context context) {
        this.context = context;
    }

    public void setListener(OnAdapterClickListener listener) {
        this.listener = listener;
    }

    /** Null empties the list. */
    public void setList(ArrayList<StoreItem> list) {
        // Keeps the caller's list object itself, so binding and getItemCount read it as it is at
        // that moment.
        this.list = list != null ? list : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.framework_item_store, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StoreItem item = list.get(position);
        holder.picture.setImageResource(item.getPicture());
        holder.name.setText(item.getName());
        holder.description.setText(item.getDescription());
        holder.price.setText(item.isPurchased() ? context.getString(R.string.framework_owned) : item.getPrice());
        // The token button shows only for an unowned item with a positive token amount. A pack at
        // 0 tokens, or one already owned, hides it.
        holder.tokens.setVisibility(item.getTokenAmount() > 0 && !item.isPurchased() ? View.VISIBLE : View.GONE);
        // The text is set even when the button is hidden. For example, an amount of 250 puts "250"
        // where **VAR** appears in the string.
        holder.tokens.setText(context.getString(R.string.framework_pay_runes).replace("**VAR**", item.getTokenAmount() + ""));
        // Listeners are set on every bind because holders are reused across rows. Each lambda
        // captures this row's item, so a click reports the row shown now. The price button still
        // fires "shop_button" for an owned item.
        holder.price.setOnClickListener(v -> click(item, "shop_button", v));
        holder.tokens.setOnClickListener(v -> click(item, "token_button", v));
    }

    /**
     * A click made while no listener is set is dropped.
     */
    private void click(StoreItem item, String callback, View view) {
        if (listener != null) {
            listener.onAdapterClick(item, callback, view);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up a row's five views once, when the row is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView picture;
        final TextView name;
        final TextView description;
        final Button price;
        final Button tokens;

        ViewHolder(View view) {
            super(view);
            picture = view.findViewById(R.id.framework_store_item_picture);
            name = view.findViewById(R.id.framework_store_item_name);
            description = view.findViewById(R.id.framework_store_item_description);
            price = view.findViewById(R.id.framework_store_item_price);
            tokens = view.findViewById(R.id.framework_store_item_tokens);
        }
    }
}
