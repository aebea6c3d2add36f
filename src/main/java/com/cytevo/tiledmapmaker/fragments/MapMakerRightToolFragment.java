/*
 * Wires the right-hand toolbar's label and colour-filter buttons to the map view, a lateral tool
 * panel and a shared colour popup, all handed in through setters after construction. A label tap
 * clears every selection, marks the label, blocks the lateral tools and switches the map view to
 * its label tool. A filter tap toggles the popup: it opens preloaded with the map's current filter
 * colour, and each colour picked there is pushed straight back to the map view. unSelect is the
 * shared reset that clears both buttons and hides the popup.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.TooltipCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;

import com.cytevo.framework.fragments.ColorView;
import com.cytevo.framework.listeners.OnColorViewListener;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnToolListener;
import com.cytevo.tiledmapmaker.utils.Utils;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;

public class MapMakerRightToolFragment extends Fragment {

    private View mainView;
    private MapMakerOnToolListener listener;
    private MapMakerTiledMapView tileView;
    private RelativeLayout label;
    private RelativeLayout snapToGrid;
    private RelativeLayout filter;
    private ColorView colorPopupView;
    private MapMakerBottomToolFragment bottomToolFragment;
    private MapMakerLateralLayoutFragment lateralLayoutFragment;
    private FragmentContainerView colorView;

    /**
     * Palette strings handed to the colour popup in setColorPopupView as the choices it offers for
     * the map filter.
     */
    private String[] filterColor = new String[]{
            "0x00000000", "0x64002680", "0x32CD5200", "0x41FFFFFF",
            "0x37C91800", "0x321C7C21", "0x2DFF2300", "0x28B200FF",
            "0x2D68C0FF", "0x1EFFFF00",
    };


    public MapMakerRightToolFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainView = inflater.inflate(R.layout.adv_map_maker_fragment_right_tools, container, false);
        label = mainView.findViewById(R.id.adv_map_maker_label);
        filter = mainView.findViewById(R.id.adv_map_maker_filter);

        // This toolbar offers no free-snap option, so that button from the shared layout is
        // removed without leaving space.
        mainView.findViewById(R.id.adv_map_maker_snap_free).setVisibility(View.GONE);
        label.setOnClickListener(v -> {
            // Clearing first also hides the colour popup if it was open, so only the label ends up
            // selected.
            unSelect();
            if (listener != null) {
                listener.onLabelClicked();
            }
            label.setSelected(true);
            if (lateralLayoutFragment != null) {
                lateralLayoutFragment.blockTools();
            }
            if (tileView != null) {
                tileView.setTool(MapMakerTiledMapView.TOOL_LABEL);
            }
        });

        TooltipCompat.setTooltipText(label, getResources().getString(R.string.adv_map_maker_label_tooltip));

        // Acts as a toggle: a second tap while the popup is showing just closes it and clears the
        // selection.
        filter.setOnClickListener(v -> {

            // Until setColorPopupView has been called, tapping the filter button does nothing.
            if (colorPopupView == null) {
                return;
            }

            if (colorPopupView.isVisible()) {
                unSelect();
                return;
            }

            if (lateralLayoutFragment != null) {
                lateralLayoutFragment.blockTools();
            }
            if (listener != null) {
                listener.onLabelClicked();
            }
            // unSelect also hides the popup, so the popup is shown only after it, at the end of
            // this handler.
            unSelect();

            if (filter != null) {
                filter.setSelected(true);
            }
            if (tileView != null) {
                // Seeds the popup with the map's current filter so the active colour is the
                // preselected one.
                colorPopupView.setSelectedColor(tileView.getFilterColor());
            }

            colorPopupView.showPopup();
        });

        TooltipCompat.setTooltipText(filter, getResources().getString(R.string.adv_map_maker_color_filter_tooltip));

        return mainView;
    }

    public void setLateralLayout(MapMakerLateralLayoutFragment lateralLayoutFragment) {
        this.lateralLayoutFragment = lateralLayoutFragment;
    }

    public void setBottomTool(MapMakerBottomToolFragment bottomToolFragment) {
        this.bottomToolFragment = bottomToolFragment;
    }

    /**
     * Moves the colour popup's container 180 dp from the left while the lateral panel is shown,
     * and back to 0 otherwise; it has no effect until setColorPopupView has supplied the
     * container.
     */
    public void setLateralLayoutVisible(boolean visible) {
        if (colorView != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) colorView.getLayoutParams();
            layoutParams.leftMargin = visible ? Utils.getInstance().dpToPx(180) : 0;
        }
    }

    public void setOnRightToolListener(MapMakerOnToolListener listener) {
        this.listener = listener;
    }

    public void setColorPopupView(ColorView colorPopupView, FragmentContainerView fragmentColorView) {
        this.colorPopupView = colorPopupView;
        this.colorView = fragmentColorView;

        // Registers filterColor as the popup's palette before the listener is attached.
        this.colorPopupView.setIsText(false, true, filterColor, true);
        this.colorPopupView.setListener(new OnColorViewListener() {
            @Override
            public void onColorViewReady() {
            }

            @Override
            public void onColorSelected(int selectedColor, String colorHex) {
                // Selections made before setTileView has been called are dropped.
                if (tileView != null) {
                    tileView.setFilterColor(selectedColor);
                }
            }
        });
    }

    public void setTileView(MapMakerTiledMapView tileView) {
        this.tileView = tileView;
    }

    /**
     * Safe to call before onCreateView or before the popup is set, because each step checks its
     * target for null.
     */
    public void unSelect() {

        if (label != null) {
            label.setSelected(false);
        }

        if (filter != null) {
            filter.setSelected(false);
        }

        if (colorPopupView != null) {
            colorPopupView.hidePopup();
        }
    }
}
