/*
 * Lets the user set the alpha of one selected draw item, either by dragging a slider or by typing
 * a number in a dialog. setMapMakerItem picks the item and syncs the slider, and update re-syncs
 * it after the alpha changed elsewhere. Both input paths clamp the value to the slider's range,
 * write the alpha at once and call the listener's onMapModified and onInvalidate. Each then pushes
 * a VisibilityAction with the old and new alpha onto the shared undo stack. oldAlpha holds the
 * value at the last undo point, so each recorded action spans one drag or one dialog entry.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cytevo.advmapmaker.engine.actions.VisibilityAction;
import com.cytevo.advmapmaker.engine.utils.UndoRedoTool;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.listeners.MapMakerAddOnListener;
import com.google.android.material.slider.Slider;

public class MapMakerVisibilityFragment extends Fragment {

    private MapMakerAddOnListener listener;
    private Slider slider;
    /**
     * Alpha at the last recorded undo point; becomes the old side of the next VisibilityAction.
     */
    private int oldAlpha;
    private MapMakerDrawItem currentItem;
    private View mainView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.adv_map_maker_visibility_view_fragment, container, false);
        slider = mainView.findViewById(R.id.adv_map_maker_slider);
        View btn = mainView.findViewById(R.id.visibility);

        btn.setOnClickListener(v1 -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View v = getActivity().getLayoutInflater().inflate(R.layout.adv_map_maker_manual_value, null);
            builder.setView(v);
            EditText valueBox = v.findViewById(R.id.adv_map_maker_value);
            valueBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Prefills the field with the item's alpha, so currentItem must be set before the
            // button is pressed.
            valueBox.setText(currentItem.getAlpha() + "");

            builder.setPositiveButton(R.string.adv_map_maker_ok, (dialog, which) -> {

            });

            builder.setNegativeButton(R.string.adv_map_maker_cancel, (dialog, which) -> {

            });

            AlertDialog dialog = builder.create();
            dialog.show();

            // The positive handler is replaced after show(), so a click runs this code instead of
            // the default one that closes the dialog at once; the dismiss below closes it.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v12 -> {
                if (dialog != null) {
                    String val = ((EditText) dialog.findViewById(R.id.adv_map_maker_value)).getText().toString();
                    try {
                        // Empty or non-numeric text throws here; the catch prints the stack trace
                        // and the dialog is still dismissed.
                        int number = Integer.parseInt(val);
                        // Out-of-range input is clamped, e.g. a value above valueTo becomes
                        // valueTo, so the slider never receives a value outside its range.
                        if (number < slider.getValueFrom()) number = (int) slider.getValueFrom();
                        if (number > slider.getValueTo()) number = (int) slider.getValueTo();
                        slider.setValue(number);
                        if(listener!=null)listener.onMapModified();
                        // With no item, onMapModified has already been called but nothing changes,
                        // and the return skips the dismiss, leaving the dialog open.
                        if (currentItem == null) return;
                        setValue(number);
                        if(listener!=null)listener.onInvalidate();
                        // A dialog entry is one undo step from oldAlpha to the new alpha.
                        UndoRedoTool.getInstance().addUndoAction(new VisibilityAction(currentItem, oldAlpha, currentItem.getAlpha()));
                        oldAlpha = currentItem.getAlpha();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    dialog.dismiss();
                }
            });
        });

        // The slider shows the clamped alpha, while oldAlpha keeps the raw value so undo restores
        // it unchanged.
        if (currentItem != null) {
            slider.setStepSize(1);
            int alpha = currentItem.getAlpha();
            if (alpha < slider.getValueFrom()) alpha = (int) slider.getValueFrom();
            if (alpha > slider.getValueTo()) alpha = (int) slider.getValueTo();
            slider.setValue(alpha);
            oldAlpha = currentItem.getAlpha();
        } else {
            slider.setStepSize(1);
            // With no item yet the slider sits at 0 until setMapMakerItem or update syncs it.
            slider.setValue(0);
        }
        slider.addOnChangeListener((slider1, value, fromUser) -> {
            // Programmatic setValue calls, as in update and setMapMakerItem, are ignored here, so
            // syncing never writes back to the item.
            if (!fromUser) return;
            if(listener!=null)listener.onMapModified();
            if (currentItem == null) return;
            // The alpha is applied on every move while dragging, but no undo step is recorded
            // here.
            setValue((int) value);
            if(listener!=null)listener.onInvalidate();
        });
        slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {

            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                // One undo action per drag: e.g. dragging from 40 through 55 to 70 records a
                // single step from 40 to 70.
                if (currentItem == null) return;
                UndoRedoTool.getInstance().addUndoAction(new VisibilityAction(currentItem, oldAlpha, currentItem.getAlpha()));
                oldAlpha = currentItem.getAlpha();
            }
        });
        // Hidden until showPopup is called.
        mainView.setVisibility(View.INVISIBLE);
        return mainView;
    }

    private void setValue(int value) {
        currentItem.setAlpha(value);
    }

    /**
     * Resets the undo baseline to the item's present alpha and moves the slider there; does
     * nothing before the view exists or without an item.
     */
    public void update() {
        if (slider != null && currentItem != null) {
            oldAlpha = currentItem.getAlpha();
            slider.setStepSize(1);
            int alpha = currentItem.getAlpha();
            if (alpha < slider.getValueFrom()) alpha = (int) slider.getValueFrom();
            if (alpha > slider.getValueTo()) alpha = (int) slider.getValueTo();
            slider.setValue(alpha);
        }
    }

    public void setListener(MapMakerAddOnListener listener) {
        this.listener = listener;
    }

    /**
     * item must be non-null once the slider exists, because its alpha is read at once. Before
     * onCreateView only the field is set, and onCreateView syncs the slider later.
     */
    public void setMapMakerItem(MapMakerDrawItem item) {
        this.currentItem = item;
        if(slider!=null){
            slider.setStepSize(1);
            int alpha = item.getAlpha();
            if (alpha < slider.getValueFrom()) alpha = (int) slider.getValueFrom();
            if (alpha > slider.getValueTo()) alpha = (int) slider.getValueTo();
            slider.setValue(alpha);
            oldAlpha = currentItem.getAlpha();
        }
    }

    public void showPopup(){
        if(mainView!=null)mainView.setVisibility(View.VISIBLE);
    }

    public void hidePopup(){
        if(mainView!=null)mainView.setVisibility(View.INVISIBLE);
    }
}
