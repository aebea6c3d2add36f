/*
 * Shows a title and a label list hosted in a child fragment, and forwards close clicks to a
 * listener. The child list fragment and title view are looked up in onCreateView, so setTitle and
 * setLabels do nothing and saveLabels returns null until the view exists or when the child is not
 * found.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cytevo.advmapmaker.fragments.MapMakerLabelListFragment;
import com.cytevo.advmapmaker.items.MapMakerLabelItem;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnCloseListener;

import java.util.ArrayList;

public class MapMakerLabelViewFragment extends Fragment {

    private MapMakerOnCloseListener closeListener;
    private MapMakerLabelListFragment labelListFragment;
    private TextView title;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.adv_map_maker_fragment_label_view, container, false);

        // Taken from the child fragment manager by container id; the result is null if no child
        // fragment sits there.
        labelListFragment = (MapMakerLabelListFragment) getChildFragmentManager().findFragmentById(R.id.adv_map_maker_label_list);

        view.findViewById(R.id.adv_map_maker_close).setOnClickListener(v -> {
            if(closeListener != null) {
                closeListener.onCloseClicked();
            }
        });
        title = view.findViewById(R.id.adv_map_maker_title);
        return view;
    }

    public void setOnCloseListener(MapMakerOnCloseListener listener) {
        this.closeListener = listener;
    }

    /**
     * Returns the child's list as it is, or null when there is no child fragment, so callers must
     * handle null.
     */
    public ArrayList<MapMakerLabelItem> saveLabels() {
        if(this.labelListFragment != null) {
            return this.labelListFragment.getLabelList();
        }
        return null;
    }

    public void setTitle(String text) {
        if(title != null) {
            title.setText(text);
        }
    }

    /**
     * The hide flag goes unchanged to the child's setLabelList; this fragment keeps no copy of the
     * list.
     */
    public void setLabels(ArrayList<MapMakerLabelItem> list, boolean hide) {
        if(this.labelListFragment != null) {
            this.labelListFragment.setLabelList(list, hide);
        }
    }
}
