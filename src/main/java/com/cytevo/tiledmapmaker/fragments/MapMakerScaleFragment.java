/*
 * Lets the user set the horizontal and vertical scale of the current map item with two sliders and
 * two typed-value dialogs, snapping each value down to a 0.1 step and keeping it inside the slider
 * range. Every path writes the scale through setValueX/setValueY, which re-anchor the pivot of the
 * item's group. While the lock toggle is selected, each path also copies the value to the other
 * axis. The fields oldScaleX/oldScaleY hold the scale at the last commit: releasing a slider or
 * confirming a dialog pushes a ScaleAction from that baseline to the current scale onto the shared
 * undo stack, then moves the baseline. The host supplies the item through setMapMakerItem, calls
 * update after outside changes and toggles visibility with showPopup/hidePopup; the view starts
 * invisible.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cytevo.advmapmaker.engine.actions.ScaleAction;
import com.cytevo.advmapmaker.engine.utils.UndoRedoTool;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.listeners.MapMakerAddOnListener;
import com.google.android.material.slider.Slider;

public class MapMakerScaleFragment extends Fragment {
    private Slider wSlider,hSlider;
    /**
     * Lock toggle; its selected state decides whether both axes move together, and a click flips
     * it.
     */
    private RelativeLayout locked;
    /**
     * Item being scaled; while it is null the sliders still move and the map is flagged modified,
     * but nothing is scaled or recorded for undo.
     */
    private MapMakerDrawItem currentItem;
    private View mainView;
    private MapMakerAddOnListener listener;
    /**
     * Scale at the last undo commit; each commit records the change from these values and then
     * overwrites them, so a drag across many slider steps becomes one undo entry.
     */
    private float oldScaleX,oldScaleY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainView = inflater.inflate(
                R.layout.adv_map_maker_scale_view_fragment,
                container, false);

        wSlider = mainView.findViewById(R.id.adv_map_maker_width);
        hSlider = mainView.findViewById(R.id.adv_map_maker_height);
        locked = mainView.findViewById(R.id.adv_map_maker_scale_locked);

        // Opens a dialog for typing an exact horizontal scale, prefilled with the item's current
        // value.
        mainView.findViewById(R.id.wScale).setOnClickListener(v -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View myView = getActivity().getLayoutInflater().inflate(R.layout.adv_map_maker_manual_value, null);
            builder.setView(myView);
            EditText t = myView.findViewById(R.id.adv_map_maker_value);
            if(currentItem != null) t.setText(currentItem.getScaleX()+"");
            // The empty handlers only make the buttons exist; the real positive handler is
            // attached after show, because getButton returns null before the dialog is shown, and
            // replacing its click listener stops the dialog from closing on its own.
            builder.setPositiveButton(R.string.adv_map_maker_ok, (dialog, id) -> {
            });
            builder.setNegativeButton(R.string.adv_map_maker_cancel, (dialog, id) -> {
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v1 -> {
                if(dialog != null) {
                    String str = ((EditText) dialog.findViewById(R.id.adv_map_maker_value)).getText().toString();
                    try {
                        float valueInput = Float.parseFloat(str);
                        float step = 0.1f;
                        // Truncates toward zero onto a 0.1 grid: typing 1.37 gives (int)13.7 = 13,
                        // then 13 * 0.1 ≈ 1.3. The clamp then keeps the result inside the slider
                        // range so setValue accepts it.
                        float valX = ((int) (valueInput / step)) * step;
                        if (valX < wSlider.getValueFrom()) valX = wSlider.getValueFrom();
                        if (valX > wSlider.getValueTo()) valX = wSlider.getValueTo();
                        wSlider.setValue(valX);
                        // The map is flagged modified even when no item is set; scaling and undo
                        // happen only when an item exists.
                        if (listener != null) listener.onMapModified();
                        if (currentItem == null) return;
                        setValueX(valX);
                        // With the lock on, the same value goes to the vertical axis and its
                        // slider, so both scales stay equal.
                        if (locked.isSelected()) {
                            setValueY(valX);
                            hSlider.setValue(valX);
                        }
                        if (listener != null) listener.onInvalidate();
                        if (listener != null) listener.onMapModified();
                        if (currentItem == null) return;
                        // Records the whole edit, including the mirrored axis, as one undo step
                        // from the last committed scale, then makes the current scale the new
                        // baseline.
                        UndoRedoTool.getInstance().addUndoAction(new ScaleAction(currentItem,
                                oldScaleX, currentItem.getScaleX(), oldScaleY, currentItem.getScaleY()));
                        oldScaleX = currentItem.getScaleX();
                        oldScaleY = currentItem.getScaleY();
                    } catch (Throwable e) {
                        // An unparsable entry makes parseFloat throw before anything is changed;
                        // the dialog is still dismissed below.
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
        });

        // Same flow as the width dialog with the axes swapped: the typed value drives the vertical
        // scale and, when locked, is copied to the horizontal one.
        mainView.findViewById(R.id.hScale).setOnClickListener(v -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View myView = getActivity().getLayoutInflater().inflate(R.layout.adv_map_maker_manual_value, null);
            builder.setView(myView);
            EditText t = myView.findViewById(R.id.adv_map_maker_value);
            if(currentItem != null) t.setText(currentItem.getScaleY()+"");
            builder.setPositiveButton(R.string.adv_map_maker_ok, (dialog, id) -> {
            });
            builder.setNegativeButton(R.string.adv_map_maker_cancel, (dialog, id) -> {
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v1 -> {
                if(dialog != null) {
                    String str = ((EditText) dialog.findViewById(R.id.adv_map_maker_value)).getText().toString();
                    try {
                        float valueInput = Float.parseFloat(str);
                        float step = 0.1f;
                        float valY = ((int)(valueInput / step)) * step;
                        if(valY < hSlider.getValueFrom()) valY = hSlider.getValueFrom();
                        if(valY > hSlider.getValueTo()) valY = hSlider.getValueTo();
                        hSlider.setValue(valY);
                        if(listener != null) listener.onMapModified();
                        if(currentItem == null) return;
                        setValueY(valY);
                        if(locked.isSelected()) {
                            setValueX(valY);
                            wSlider.setValue(valY);
                        }
                        if(listener != null) listener.onInvalidate();
                        if(listener != null) listener.onMapModified();
                        if(currentItem == null) return;
                        UndoRedoTool.getInstance().addUndoAction(new ScaleAction(currentItem,
                                oldScaleX, currentItem.getScaleX(),oldScaleY, currentItem.getScaleY()));
                        oldScaleX = currentItem.getScaleX();
                        oldScaleY = currentItem.getScaleY();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
        });

        // Syncs from an item set before the view existed: both sliders take its snapped and
        // clamped scale, the lock starts selected only if the two scales are exactly equal, and
        // the undo baseline is taken from the item.
        if(currentItem != null) {
            wSlider.setStepSize(0.1f);
            hSlider.setStepSize(0.1f);
            float step = 0.1f;
            float valX = (int)(currentItem.getScaleX() / step);
            valX = valX * step;
            if(valX < wSlider.getValueFrom()) valX = wSlider.getValueFrom();
            if(valX > wSlider.getValueTo()) valX = wSlider.getValueTo();
            float valY = (int)(currentItem.getScaleY() / step);
            valY = valY * step;
            if(valY < hSlider.getValueFrom()) valY = hSlider.getValueFrom();
            if(valY > hSlider.getValueTo()) valY = hSlider.getValueTo();
            wSlider.setValue(valX);
            hSlider.setValue(valY);
            if ((currentItem.getScaleX() == currentItem.getScaleY())) {
                locked.setSelected(true);
            }
            else {
                locked.setSelected(false);
            }
            oldScaleX = currentItem.getScaleX();
            oldScaleY = currentItem.getScaleY();
        }
        else {
            // Without an item, both sliders sit at 1 and the lock starts selected.
            wSlider.setValue(1f);
            hSlider.setValue(1f);
            wSlider.setStepSize(0.1f);
            hSlider.setStepSize(0.1f);
            locked.setSelected(true);
        }

        locked.setOnClickListener(v -> {
            locked.setSelected(!locked.isSelected());
        });
        wSlider.addOnChangeListener((slider, value, fromUser) -> {
            // Programmatic setValue calls report fromUser as false, which covers the snap below
            // and the mirror to the other slider, so they return here instead of rerunning this
            // logic.
            if(!fromUser) return;
            float step = 0.1f;
            // Snaps the dragged value down to the 0.1 grid, so 2.47 becomes 2.4, then clamps it to
            // the range.
            float val = ((int)(value / step)) * step;
            if(val < wSlider.getValueFrom()) val = wSlider.getValueFrom();
            if(val > wSlider.getValueTo()) val = wSlider.getValueTo();
            wSlider.setValue(val);
            if(listener != null) listener.onMapModified();
            if(currentItem == null) return;
            setValueX(val);
            if(locked.isSelected()) {
                setValueY(val);

                hSlider.setValue(val);
            }
            // Only a redraw is requested during the drag; the undo entry waits until the touch
            // ends.
            if(listener != null) listener.onInvalidate();
        });
        wSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {

            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                if(currentItem == null) return;
                UndoRedoTool.getInstance().addUndoAction(new ScaleAction(currentItem,
                        oldScaleX, currentItem.getScaleX(), oldScaleY, currentItem.getScaleY()));
                oldScaleX = currentItem.getScaleX();
                oldScaleY = currentItem.getScaleY();
            }
        });

        // Vertical counterpart of the width listener; besides calling setValueY, it also computes
        // the group pivot here from the center captured before scaling.
        hSlider.addOnChangeListener((slider, value, fromUser) -> {
            if(!fromUser) return;
            float step = 0.1f;
            float val = (int)(value / step);
            val = val * step;
            if(val < hSlider.getValueFrom()) val = hSlider.getValueFrom();
            if(val > hSlider.getValueTo()) val = hSlider.getValueTo();
            hSlider.setValue(val);
            if(listener != null) listener.onMapModified();
            if(currentItem == null) return;
            float groupCenterX = 0, groupCenterY = 0;
            if(currentItem.group != null) {
                PointF center = currentItem.group.getCenter();
                groupCenterX = center.x;
                groupCenterY = center.y;
            }
            setValueY(val);
            if(currentItem.group != null) {
                RectF bbox = currentItem.group.getInnerBoundingBox();
                currentItem.group.setPivotX((groupCenterX - bbox.left) / bbox.width());
                currentItem.group.setPivotY((groupCenterY - bbox.top) / bbox.height());
            }
            if(locked.isSelected()) {
                setValueX(val);
                wSlider.setValue(val);
            }
            if(listener != null) listener.onInvalidate();
        });
        hSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {

            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                if(currentItem == null) return;
                UndoRedoTool.getInstance().addUndoAction(new ScaleAction(currentItem,
                        oldScaleX, currentItem.getScaleX(),oldScaleY, currentItem.getScaleY()));
                oldScaleX = currentItem.getScaleX();
                oldScaleY = currentItem.getScaleY();
            }
        });
        // Kept invisible until the host calls showPopup.
        mainView.setVisibility(View.INVISIBLE);
        return mainView;
    }

    /**
     * Sets the horizontal scale and, for a grouped item, expresses the group's earlier center as a
     * pivot fraction of its new inner bounding box. Example: center x 150, with the box now
     * starting at 100 and 200 wide, gives pivot x (150 - 100) / 200 = 0.25. Requires currentItem
     * to be non-null.
     */
    private void setValueX(float value) {
        float groupCenterX = 0, groupCenterY = 0;
        if(currentItem.group != null) {
            PointF center = currentItem.group.getCenter();
            groupCenterX = center.x;
            groupCenterY = center.y;
        }
        // The center is read before this call, so the pivot is based on where the group was
        // centered before the scale changed.
        currentItem.setScaleX(value);
        if(currentItem.group != null) {
            RectF bbox = currentItem.group.getInnerBoundingBox();
            currentItem.group.setPivotX((groupCenterX - bbox.left) / bbox.width());
            currentItem.group.setPivotY((groupCenterY - bbox.top) / bbox.height());
        }
    }

    /**
     * Vertical twin of setValueX, with the same pivot re-anchoring and the same requirement that
     * currentItem is non-null.
     */
    private void setValueY(float value) {
        float groupCenterX = 0, groupCenterY = 0;
        if(currentItem.group != null) {
            PointF center = currentItem.group.getCenter();
            groupCenterX = center.x;
            groupCenterY = center.y;
        }
        currentItem.setScaleY(value);
        if(currentItem.group != null) {
            RectF bbox = currentItem.group.getInnerBoundingBox();
            currentItem.group.setPivotX((groupCenterX - bbox.left) / bbox.width());
            currentItem.group.setPivotY((groupCenterY - bbox.top) / bbox.height());
        }
    }

    /**
     * Re-syncs the sliders, the lock and the undo baseline from the item after its scale changed
     * elsewhere, and does nothing before the views exist or without an item. Resetting the
     * baseline here keeps the next undo entry from covering that outside change.
     */
    public void update() {
        if (wSlider == null || hSlider == null || currentItem == null || locked == null) {
            return;
        }
        wSlider.setStepSize(0.1f);
        hSlider.setStepSize(0.1f);
        oldScaleX = currentItem.getScaleX();
        oldScaleY = currentItem.getScaleY();
        float step = 0.1f;
        float valX = (int)(currentItem.getScaleX() / step);
        valX = valX * step;
        if(valX < wSlider.getValueFrom()) valX = wSlider.getValueFrom();
        if(valX > wSlider.getValueTo()) valX = wSlider.getValueTo();
        float valY = (int)(currentItem.getScaleY() / step);
        valY = valY * step;
        if(valY < hSlider.getValueFrom()) valY = hSlider.getValueFrom();
        if(valY > hSlider.getValueTo()) valY = hSlider.getValueTo();
        wSlider.setValue(valX);
        hSlider.setValue(valY);
        // Exact float comparison: scales 1.0 and 1.0 select the lock, while 1.0 and 1.05 clear it.
        if ((currentItem.getScaleX() == currentItem.getScaleY())) {
            locked.setSelected(true);
        }
        else {
            locked.setSelected(false);
        }
    }

    public void setListener (MapMakerAddOnListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the item even before the views exist, so onCreateView can sync from it later; once
     * the views exist, it runs the same sync as update for the new item.
     */
    public void setMapMakerItem(MapMakerDrawItem item) {
        this.currentItem = item;
        if(wSlider == null || hSlider == null || locked == null) return;
        oldScaleX = currentItem.getScaleX();
        oldScaleY = currentItem.getScaleY();
        wSlider.setStepSize(0.1f);
        hSlider.setStepSize(0.1f);
        float step = 0.1f;
        float valX = (int)(currentItem.getScaleX() / step);
        valX = valX * step;
        if(valX < wSlider.getValueFrom()) valX = wSlider.getValueFrom();
        if(valX > wSlider.getValueTo()) valX = wSlider.getValueTo();
        float valY = (int)(currentItem.getScaleY() / step);
        valY = valY * step;
        if(valY < hSlider.getValueFrom()) valY = hSlider.getValueFrom();
        if(valY > hSlider.getValueTo()) valY = hSlider.getValueTo();
        wSlider.setValue(valX);
        hSlider.setValue(valY);
        if ((currentItem.getScaleX() == currentItem.getScaleY())) {
            locked.setSelected(true);
        }
        else {
            locked.setSelected(false);
        }
    }

    /**
     * Changes visibility only; the fragment stays attached and keeps its state while hidden.
     */
    public void showPopup() {
        if(mainView != null) {
            mainView.setVisibility(View.VISIBLE);
        }
    }

    public void hidePopup() {
        if(mainView != null) {
            mainView.setVisibility(View.INVISIBLE);
        }
    }
}
