/*
 * Edits the rotation of the current draw item, either by dragging a slider or by typing a number
 * into a dialog, and records each finished edit for undo. Both paths clamp the value to the
 * slider's range and then apply it through setValue, which rotates the item while keeping its
 * group's pivot on the same point. oldRot holds the rotation from before the pending edit: each
 * RotateAction is built from oldRot to the item's new rotation, and oldRot is then advanced.
 * setMapMakerItem and update resync the slider and oldRot from the item, and showPopup and
 * hidePopup toggle the panel's visibility.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cytevo.advmapmaker.engine.actions.RotateAction;
import com.cytevo.advmapmaker.engine.utils.UndoRedoTool;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.listeners.MapMakerAddOnListener;
import com.google.android.material.slider.Slider;

public class MapMakerRotateFragment extends Fragment {


    private MapMakerDrawItem currentItem;
    private MapMakerAddOnListener listener;
    private Slider slider;
    private View mainView;
    /**
     * Baseline rotation for the next undo entry; it is reset whenever the item is loaded or an
     * edit is recorded.
     */
    private int oldRot;


    public MapMakerRotateFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.adv_map_maker_rotate_view_fragment, container, false);
        slider = mainView.findViewById(R.id.adv_map_maker_slider);
        mainView.findViewById(R.id.rotation).setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view1 = getActivity().getLayoutInflater().inflate(R.layout.adv_map_maker_manual_value, null);
            builder.setView(view1);

            EditText editText = view1.findViewById(R.id.adv_map_maker_value);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            if (currentItem != null) {
                editText.setText("" + currentItem.getRot());
            }
            builder.setPositiveButton(R.string.adv_map_maker_ok, (di, i) -> {
            });
            builder.setNegativeButton(R.string.adv_map_maker_cancel, (dialogInterface, i) -> {
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            // Replacing the positive button's click handler after show means the dialog closes
            // only through the dismiss below, not automatically.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v1 -> {
                if (dialog != null) {
                    EditText valueView = dialog.findViewById(R.id.adv_map_maker_value);
                    String value = valueView.getText().toString();
                    try {
                        // Empty or non-numeric text throws here; the catch logs it and the dialog
                        // is still dismissed.
                        int inputVal = Integer.parseInt(value);
                        // Input is clamped to the slider's range, so with a range of 0 to 360 an
                        // entry of 400 becomes 360.
                        if (inputVal < slider.getValueFrom()) {
                            inputVal = (int) slider.getValueFrom();
                        }
                        if (inputVal > slider.getValueTo()) {
                            inputVal = (int) slider.getValueTo();
                        }
                        // This programmatic setValue is ignored by the change listener because
                        // fromUser is false, so the rotation is applied by the setValue call below
                        // instead.
                        slider.setValue(inputVal);
                        if (listener != null) {
                            listener.onMapModified();
                        }
                        if (currentItem == null) {
                            // Returning here also skips the dismiss, so the dialog stays open when
                            // no item is loaded.
                            return;
                        }
                        setValue(inputVal);
                        if (listener != null) {
                            listener.onInvalidate();
                        }

                        // A typed value is a complete edit, so it is recorded for undo at once
                        // rather than waiting for a drag to end.
                        UndoRedoTool.getInstance().addUndoAction(new RotateAction(currentItem, oldRot, currentItem.getRot()));
                        oldRot = currentItem.getRot();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            });
        });
        // A step size of 1 keeps slider values whole numbers, matching the integer rotation stored
        // on the item.
        if (currentItem != null) {
            slider.setStepSize(1);
            int value = currentItem.getRot();
            if (value < slider.getValueFrom()) {
                value = (int) slider.getValueFrom();
            }
            if (value > slider.getValueTo()) {
                value = (int) slider.getValueTo();
            }
            slider.setValue(value);
            oldRot = currentItem.getRot();
        } else {
            slider.setStepSize(1);
            slider.setValue(0);
        }

        slider.addOnChangeListener((slider, value, fromUser) -> {
            // Skips changes made by setValue calls in code, such as update and setMapMakerItem, so
            // resyncing never re-applies the rotation or flags the map as modified.
            if (!fromUser) {
                return;
            }
            if (listener != null) {
                listener.onMapModified();
            }
            if (currentItem == null) {
                return;
            }
            setValue((int) value);
            if (listener != null) {
                listener.onInvalidate();
            }
        });

        slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {

            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                if (currentItem == null) {
                    return;
                }
                // One undo entry is recorded per drag, when the touch ends, covering the change
                // from the rotation at the drag's start to its end.
                UndoRedoTool.getInstance().addUndoAction(new RotateAction(currentItem, oldRot, currentItem.getRot()));
                oldRot = currentItem.getRot();
            }
        });
        // Starts hidden until showPopup is called; INVISIBLE keeps its layout space, unlike GONE.
        mainView.setVisibility(View.INVISIBLE);
        return mainView;
    }

    /**
     * Turns the group's old centre into fractions of the new inner bounding box, e.g. centre (50,
     * 50) with box left 0, top 0, width 100, height 200 gives pivot 0.5, 0.25. A box with zero
     * width or height gives a non-finite pivot.
     */
    private void setValue(int slideValue) {
        // Keep the group's pivot on its center from before the rotation
        float pivotX = 0, pivotY = 0;
        if (currentItem.group != null) {
            PointF pivotPoint = currentItem.group.getCenter();
            pivotX = pivotPoint.x;
            pivotY = pivotPoint.y;
        }
        currentItem.setRot(slideValue);
        if (currentItem.group != null) {
            RectF box = currentItem.group.getInnerBoundingBox();
            currentItem.group.setPivotX((pivotX - box.left) / box.width());
            currentItem.group.setPivotY((pivotY - box.top) / box.height());
        }
    }

    /**
     * Call after the item's rotation changes elsewhere (for example through undo) so the slider
     * and the undo baseline match it; before the view exists or with no item it does nothing.
     */
    public void update() {
        if (slider != null && currentItem != null) {
            oldRot = currentItem.getRot();
            slider.setStepSize(1);
            int value = currentItem.getRot();
            if (value < slider.getValueFrom()) {
                value = (int) slider.getValueFrom();
            }
            if (value > slider.getValueTo()) {
                value = (int) slider.getValueTo();
            }
            slider.setValue(value);
        }
    }

    public void setListener(MapMakerAddOnListener listener) {
        this.listener = listener;
    }

    public void setMapMakerItem(MapMakerDrawItem mapMakerItem) {
        this.currentItem = mapMakerItem;
        // Once the slider exists, the item is read immediately, so a null item here throws; before
        // onCreateView, the item is only stored and onCreateView applies it later.
        if (slider != null) {
            slider.setStepSize(1);
            int value = currentItem.getRot();
            if (value < slider.getValueFrom()) {
                value = (int) slider.getValueFrom();
            }
            if (value > slider.getValueTo()) {
                value = (int) slider.getValueTo();
            }
            slider.setValue(value);
            oldRot = currentItem.getRot();
        }
    }

    public void showPopup() {
        if (mainView != null) {
            mainView.setVisibility(View.VISIBLE);
        }
    }

    public void hidePopup() {
        if (mainView != null) {
            mainView.setVisibility(View.INVISIBLE);
        }
    }
}
