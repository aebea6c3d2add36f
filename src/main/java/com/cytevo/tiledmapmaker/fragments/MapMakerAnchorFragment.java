/*
 * Edits the anchor (pivot) of the selected MapMakerDrawItem through two sliders and two
 * manual-entry dialogs, all in whole percent, so slider value 50 means pivot 0.5. Every edit goes
 * through setValueX or setValueY, which also recompute the pivot of the item's group, and then
 * notifies the MapMakerAddOnListener. oldPivotX and oldPivotY hold the pivot at the last commit.
 * Releasing a slider or confirming a dialog pushes one AnchorAction from that baseline to the
 * current pivot, then moves the baseline. The item may be set before or after the view exists, and
 * the panel stays hidden until showPopup.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cytevo.advmapmaker.engine.actions.AnchorAction;
import com.cytevo.advmapmaker.engine.utils.UndoRedoTool;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.listeners.MapMakerAddOnListener;
import com.google.android.material.slider.Slider;

public class MapMakerAnchorFragment extends Fragment {

    /**
     * This is null until onCreateView runs, so showPopup and hidePopup do nothing before then.
     */
    private View mainView;
    private Slider wSlider;
    private Slider hSlider;
    /**
     * The view's selected state is the lock toggle: while it is selected, changing either axis
     * copies the same value to the other.
     */
    private RelativeLayout locked;

    private MapMakerAddOnListener listener;

    private MapMakerDrawItem currentItem;

    /**
     * These hold the pivot at the last undo commit and become the "before" values of the next
     * AnchorAction. They are refreshed whenever an item is loaded or an edit is committed.
     */
    private float oldPivotX;
    private float oldPivotY;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        mainView = inflater.inflate(R.layout.adv_map_maker_anchor_view_fragment, container, false);

        wSlider = mainView.findViewById(R.id.adv_map_maker_width);
        hSlider = mainView.findViewById(R.id.adv_map_maker_height);

        locked = mainView.findViewById(R.id.adv_map_maker_scale_locked);
        // Opens manual entry for the X pivot as a whole percent. The field is prefilled by
        // truncation, so a pivot of 0.375 shows 37.
        mainView.findViewById(R.id.wImage).setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater factory = getActivity().getLayoutInflater();
            final View view1 = factory.inflate(R.layout.adv_map_maker_manual_value, null);
            builder.setView(view1);

            EditText edit = view1.findViewById(R.id.adv_map_maker_value);
            if (currentItem != null)
                edit.setText("" + (int) (currentItem.getPivotX() * 100));
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);

            builder.setPositiveButton(R.string.adv_map_maker_ok, (dialog, which) -> {
            });

            builder.setNegativeButton(R.string.adv_map_maker_cancel, (dialog, which) -> {
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
            // The positive button's handler is replaced after show(), so the dialog closes only
            // through the explicit dismiss below. Empty or non-numeric text makes parseInt throw;
            // the exception is caught, the pivot is left unchanged and the dialog is dismissed.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view12 -> {
                if (dialog != null) {

                    EditText editText = dialog.findViewById(R.id.adv_map_maker_value);
                    String value = editText.getText().toString();

                    try {
                        // The typed value is clamped to the slider's range before setValue. For a
                        // 0 to 100 range, typing 250 becomes 100, which is pivot 1.0.
                        int valueInt = Integer.parseInt(value);
                        if (valueInt < wSlider.getValueFrom()) {
                            valueInt = (int) wSlider.getValueFrom();
                        }

                        if (valueInt > wSlider.getValueTo()) {
                            valueInt = (int) wSlider.getValueTo();
                        }

                        wSlider.setValue(valueInt);

                        if (listener != null) {
                            listener.onMapModified();
                        }

                        if (currentItem == null)
                            return;

                        // Converts the percent back to a pivot fraction, so 25 becomes 0.25.
                        float pivotX = valueInt / 100f;

                        setValueX(pivotX);
                        // With the lock on, both axes get the same pivot. hSlider is moved from
                        // code, so its change listener sees fromUser false and does nothing.
                        if (locked.isSelected()) {
                            setValueY(pivotX);
                            hSlider.setValue(valueInt);
                        }

                        if (listener != null) {
                            listener.onInvalidate();
                        }

                        if (listener != null) {
                            listener.onMapModified();
                        }

                        if (currentItem == null)
                            return;

                        // Records one undo entry per confirmed entry, covering both axes, so a
                        // locked change is undone as one step.
                        UndoRedoTool.getInstance().addUndoAction(new AnchorAction(currentItem, oldPivotX, currentItem.getPivotX(), oldPivotY, currentItem.getPivotY()));
                        oldPivotX = currentItem.getPivotX();
                        oldPivotY = currentItem.getPivotY();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }

            });

        });

        // Opens manual entry for the Y pivot, following the X dialog's flow with the axes and
        // sliders swapped.
        mainView.findViewById(R.id.hImage).setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater factory = getActivity().getLayoutInflater();
            final View view1 = factory.inflate(R.layout.adv_map_maker_manual_value, null);
            builder.setView(view1);

            EditText edit = view1.findViewById(R.id.adv_map_maker_value);
            if (currentItem != null)
                edit.setText("" + (int) (currentItem.getPivotY() * 100));
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);

            builder.setPositiveButton(R.string.adv_map_maker_ok, (dialog, which) -> {
            });

            builder.setNegativeButton(R.string.adv_map_maker_cancel, (dialog, which) -> {
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view12 -> {
                if (dialog != null) {

                    EditText editText = dialog.findViewById(R.id.adv_map_maker_value);
                    String value = editText.getText().toString();

                    try {
                        int valueInt = Integer.parseInt(value);
                        if (valueInt < hSlider.getValueFrom()) {
                            valueInt = (int) hSlider.getValueFrom();
                        }

                        if (valueInt > hSlider.getValueTo()) {
                            valueInt = (int) hSlider.getValueTo();
                        }

                        hSlider.setValue(valueInt);

                        if (listener != null) {
                            listener.onMapModified();
                        }

                        if (currentItem == null)
                            return;

                        float pivotY = valueInt / 100f;
                        setValueY(pivotY);
                        if (locked.isSelected()) {
                            setValueX(pivotY);
                            wSlider.setValue(valueInt);
                        }

                        if (listener != null) {
                            listener.onInvalidate();
                        }

                        if (listener != null) {
                            listener.onMapModified();
                        }

                        if (currentItem == null)
                            return;

                        UndoRedoTool.getInstance().addUndoAction(new AnchorAction(currentItem, oldPivotX, currentItem.getPivotX(), oldPivotY, currentItem.getPivotY()));
                        oldPivotX = currentItem.getPivotX();
                        oldPivotY = currentItem.getPivotY();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }

            });

        });


        // Handles an item set before the view existed. Its pivot is loaded into the sliders,
        // clamped to their ranges but not truncated, and the lock turns on only when both pivots
        // are exactly equal.
        if (currentItem != null) {
            float sX = currentItem.getPivotX() * 100;
            if (sX < wSlider.getValueFrom()) {
                sX = wSlider.getValueFrom();
            }

            if (sX > wSlider.getValueTo()) {
                sX = wSlider.getValueTo();
            }


            float sY = currentItem.getPivotY() * 100;
            if (sY < hSlider.getValueFrom()) {
                sY = hSlider.getValueFrom();
            }

            if (sY > hSlider.getValueTo()) {
                sY = hSlider.getValueTo();
            }

            wSlider.setValue(sX);
            hSlider.setValue(sY);
            if (currentItem.getPivotX() == currentItem.getPivotY()) {
                locked.setSelected(true);
            } else {
                locked.setSelected(false);
            }

            oldPivotX = currentItem.getPivotX();
            oldPivotY = currentItem.getPivotY();
        } else {
            // With no item yet, both sliders show the centre and the lock starts on.
            wSlider.setValue(50);
            hSlider.setValue(50);
            locked.setSelected(true);
        }

        locked.setOnClickListener(v -> locked.setSelected(!locked.isSelected()));

        wSlider.addOnChangeListener((slider, value, fromUser) -> {

            // Changes made from code are ignored here. That includes the mirrored setValue from
            // the other slider under the lock and the resyncs in update and setMapMakerItem, so
            // none of them re-notify the listener or bounce between the two sliders.
            if (!fromUser) {
                return;
            }

            // The map is flagged as modified even when no item is selected, since this runs before
            // the null check.
            if (listener != null) {
                listener.onMapModified();
            }

            if (currentItem == null)
                return;

            float pivotX = value / 100f;

            setValueX(pivotX);
            if (locked.isSelected()) {
                setValueY(pivotX);
                // Passing the same float value keeps both sliders identical under the lock.
                hSlider.setValue(value);
            }

            if (listener != null) {
                listener.onInvalidate();
            }

        });

        // Dragging applies the pivot live without adding undo entries. Only on release is one
        // AnchorAction recorded, spanning the whole drag from the stored baseline.
        wSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {

            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {

                if (currentItem == null)
                    return;

                UndoRedoTool.getInstance().addUndoAction(new AnchorAction(currentItem, oldPivotX, currentItem.getPivotX(), oldPivotY, currentItem.getPivotY()));
                oldPivotX = currentItem.getPivotX();
                oldPivotY = currentItem.getPivotY();

            }
        });

        hSlider.addOnChangeListener((slider, value, fromUser) -> {
            if (!fromUser) {
                return;
            }

            if (listener != null) {
                listener.onMapModified();
            }

            if (currentItem == null)
                return;

            float pivotY = value / 100f;
            setValueY(pivotY);
            if (locked.isSelected()) {
                setValueX(pivotY);
                wSlider.setValue(value);
            }

            if (listener != null) {
                listener.onInvalidate();
            }

        });

        // Same commit-on-release behaviour for the Y slider, again recording both axes.
        hSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {

            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {

                if (currentItem == null)
                    return;

                UndoRedoTool.getInstance().addUndoAction(new AnchorAction(currentItem, oldPivotX, currentItem.getPivotX(), oldPivotY, currentItem.getPivotY()));
                oldPivotX = currentItem.getPivotX();
                oldPivotY = currentItem.getPivotY();

            }
        });

        // The panel starts hidden; showPopup reveals it.
        mainView.setVisibility(View.INVISIBLE);
        return mainView;
    }


    /**
     * Expects currentItem to be non-null; every caller checks first. The group's centre is read
     * before the item's pivot changes. The group's pivot is then set to the fraction of its inner
     * bounding box at which that centre lies: centre x 150, box left 100 and width 200 give a
     * group pivot x of 0.25.
     */
    private void setValueX(float x) {
        float groupCenterX = 0;
        float groupCenterY = 0;

        if (currentItem.group != null) {
            PointF pointF = currentItem.group.getCenter();
            groupCenterX = pointF.x;
            groupCenterY = pointF.y;
        }

        currentItem.setPivotX(x);

        if (currentItem.group != null) {
            RectF innerBB = currentItem.group.getInnerBoundingBox();
            currentItem.group.setPivotX((groupCenterX - innerBB.left) / (innerBB.width()));
            currentItem.group.setPivotY((groupCenterY - innerBB.top) / (innerBB.height()));

        }

    }

    /**
     * Sets the Y pivot in the same way as setValueX, and likewise recomputes both group pivot
     * coordinates from the centre read beforehand.
     */
    private void setValueY(float y) {
        float groupCenterX = 0;
        float groupCenterY = 0;

        if (currentItem.group != null) {
            PointF pointF = currentItem.group.getCenter();
            groupCenterX = pointF.x;
            groupCenterY = pointF.y;
        }

        currentItem.setPivotY(y);
        if (currentItem.group != null) {
            RectF innerBB = currentItem.group.getInnerBoundingBox();
            currentItem.group.setPivotX((groupCenterX - innerBB.left) / (innerBB.width()));
            currentItem.group.setPivotY((groupCenterY - innerBB.top) / (innerBB.height()));

        }

    }

    /**
     * Re-reads the current item's pivot into the sliders and the lock, and resets the undo
     * baseline. It does nothing before the view exists or when no item is set. Values are
     * truncated to whole percents here, unlike in onCreateView, so 0.375 becomes 37.
     */
    public void update() {
        if (wSlider == null || hSlider == null || currentItem == null || locked == null)
            return;

        oldPivotX = currentItem.getPivotX();
        oldPivotY = currentItem.getPivotY();

        int sX = (int) (currentItem.getPivotX() * 100);
        if (sX < wSlider.getValueFrom()) {
            sX = (int) wSlider.getValueFrom();
        }

        if (sX > wSlider.getValueTo()) {
            sX = (int) wSlider.getValueTo();
        }


        int sY = (int) (currentItem.getPivotY() * 100);
        if (sY < hSlider.getValueFrom()) {
            sY = (int) hSlider.getValueFrom();
        }

        if (sY > hSlider.getValueTo()) {
            sY = (int) hSlider.getValueTo();
        }

        wSlider.setValue(sX);
        hSlider.setValue(sY);

        if (currentItem.getPivotX() == currentItem.getPivotY()) {
            locked.setSelected(true);
        } else {
            locked.setSelected(false);
        }

    }

    public void setListener(MapMakerAddOnListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the item even before the views exist, so onCreateView can load it later. Once the
     * views exist, the item's pivots are read straight away with the same clamping, truncation and
     * lock rule as update.
     */
    public void setMapMakerItem(MapMakerDrawItem drawItem) {
        currentItem = drawItem;

        if (wSlider == null || hSlider == null || locked == null)
            return;

        oldPivotX = currentItem.getPivotX();
        oldPivotY = currentItem.getPivotY();

        int sX = (int) (currentItem.getPivotX() * 100);
        if (sX < wSlider.getValueFrom()) {
            sX = (int) wSlider.getValueFrom();
        }

        if (sX > wSlider.getValueTo()) {
            sX = (int) wSlider.getValueTo();
        }


        int sY = (int) (currentItem.getPivotY() * 100);
        if (sY < hSlider.getValueFrom()) {
            sY = (int) hSlider.getValueFrom();
        }

        if (sY > hSlider.getValueTo()) {
            sY = (int) hSlider.getValueTo();
        }

        wSlider.setValue(sX);
        hSlider.setValue(sY);

        if (currentItem.getPivotX() == currentItem.getPivotY()) {
            locked.setSelected(true);
        } else {
            locked.setSelected(false);
        }
    }

    /**
     * Changes visibility only; the slider state and the item are kept while the panel is hidden.
     */
    public void showPopup() {
        if (mainView == null)
            return;

        mainView.setVisibility(View.VISIBLE);
    }

    public void hidePopup() {
        if (mainView == null)
            return;

        mainView.setVisibility(View.INVISIBLE);
    }

}
