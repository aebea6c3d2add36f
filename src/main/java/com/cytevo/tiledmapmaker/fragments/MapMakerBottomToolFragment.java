/*
 * Runs the bottom toolbar of a tiled map editor: it inflates the pan, item, undo, redo, rotate,
 * visibility, scale and anchor buttons and links them to popup fragments, a side panel, a right
 * toolbar, a category panel and the map view, all handed in through setters. Each use of those
 * collaborators is null-checked, so the setters may be called in any order, before or after the
 * view exists. Undo and redo take an Action from the shared UndoRedoTool and replay its "from" or
 * "to" values onto the item, then redraw. The item-editing buttons are enabled only by
 * showMoreOptions and are turned off again by pan, deselect, blockTools and tile selection.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.TooltipCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;

import com.cytevo.advmapmaker.engine.actions.Action;
import com.cytevo.advmapmaker.engine.actions.AddItemAction;
import com.cytevo.advmapmaker.engine.actions.AnchorAction;
import com.cytevo.advmapmaker.engine.actions.MoveAction;
import com.cytevo.advmapmaker.engine.actions.RemoveItemAction;
import com.cytevo.advmapmaker.engine.actions.RotateAction;
import com.cytevo.advmapmaker.engine.actions.ScaleAction;
import com.cytevo.advmapmaker.engine.actions.VisibilityAction;
import com.cytevo.advmapmaker.engine.listeners.UndoRedoListener;
import com.cytevo.advmapmaker.engine.utils.UndoRedoTool;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.items.MapMakerTileStruct;
import com.cytevo.tiledmapmaker.listeners.MapMakerAddOnListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnMapModifiedListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnToolListener;
import com.cytevo.tiledmapmaker.utils.Utils;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;

public class MapMakerBottomToolFragment extends Fragment {

    private RelativeLayout pan;
    private RelativeLayout rotate;
    private RelativeLayout undo;
    private RelativeLayout redo;
    private RelativeLayout recent;
    private RelativeLayout visibility;
    private RelativeLayout anchor;
    private RelativeLayout scale;
    private RelativeLayout itemCategory;
    /**
     * Told when pan is clicked and when either item button is clicked.
     */
    private MapMakerOnToolListener listener;
    private MapMakerTiledMapView tileView;
    private MapMakerLateralLayoutFragment lateralLayoutFragment;
    private MapMakerRightToolFragment rightToolFragment;
    private MapMakerRotateFragment mapMakerRotateFragment;
    private MapMakerVisibilityFragment mapMakerVisibilityFragment;
    private MapMakerCategoryContainerFragment categoryContainerFragment;
    private MapMakerScaleFragment mapMakerScaleFragment;
    private MapMakerAnchorFragment mapMakerAnchorFragment;
    /**
     * Notified each time an undo, a redo or a popup callback changes an item on the map.
     */
    private MapMakerOnMapModifiedListener modifiedListener;
    /**
     * Item the four popups edit; set by showMoreOptions and by replayed move, rotate, visibility,
     * anchor and scale actions, cleared by deselect.
     */
    private MapMakerDrawItem currentItem;

    private ImageView itemSrc;
    private View mainView;

    /**
     * Containers of the popup fragments; only setLateralLayoutVisible uses them, to shift them
     * together with this toolbar.
     */
    private FragmentContainerView rotateView;
    private FragmentContainerView visibilityView;
    private FragmentContainerView scaleView;
    private FragmentContainerView anchorView;
    /**
     * Kept in a field so onDestroyView removes the very instance that onCreateView added.
     */
    private UndoRedoListener undoRedoListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // Not attached here, because the fragment returns the view and the framework attaches it.
        mainView = inflater.inflate(R.layout.adv_map_maker_fragment_bottom_tools,
                container,
                false);
        pan = mainView.findViewById(R.id.adv_map_maker_pan);
        itemCategory = mainView.findViewById(R.id.adv_map_maker_current_tile);
        rotate = mainView.findViewById(R.id.adv_map_maker_rotate);
        undo = mainView.findViewById(R.id.adv_map_maker_undo);
        redo = mainView.findViewById(R.id.adv_map_maker_redo);
        anchor = mainView.findViewById(R.id.adv_map_maker_anchor);
        scale = mainView.findViewById(R.id.adv_map_maker_scale);
        visibility = mainView.findViewById(R.id.adv_map_maker_visibility);
        recent = mainView.findViewById(R.id.adv_map_maker_recent);
        itemSrc = mainView.findViewById(R.id.adv_map_maker_current_tile_src);
        // Pan is the tool in use when the toolbar first appears.
        pan.setSelected(true);
        pan.setOnClickListener(view -> clickedPan());
        TooltipCompat.setTooltipText(pan,getResources().getString(R.string.adv_map_maker_pan_tooltip));
        // Both the recent button and the category button hide every popup and report an item
        // click; neither marks itself as selected here.
        recent.setOnClickListener(view -> {
            unSelect();
            if (listener != null)
                listener.onItemClicked();
        });
        TooltipCompat.setTooltipText(recent,getResources().getString(R.string.adv_map_maker_item_tooltip));

        itemCategory.setOnClickListener(view -> {
            unSelect();
            if (listener != null)
                listener.onItemClicked();
        });

        TooltipCompat.setTooltipText(itemCategory,getResources().getString(R.string.adv_map_maker_item_tooltip));
        // Keeps undo and redo enabled only while the stack sizes the tool reports are non-zero; a
        // size of 0 disables the button and any other size enables it.
        UndoRedoTool.getInstance().addUndoRedoListener(undoRedoListener = new UndoRedoListener() {
            @Override
            public void undoHasChanged(int size) {
                if (undo != null)
                    undo.setEnabled(size != 0);
            }

            @Override
            public void redoHasChanged(int size) {
                if (redo != null)
                    redo.setEnabled(size != 0);
            }
        });

        // Both buttons start disabled and wait for the listener above to report a non-empty stack.
        if (undo != null) {
            undo.setEnabled(false);
            undo.setOnClickListener(view -> {
                Action action = UndoRedoTool.getInstance().undo();
                // true makes handleAction apply the action's "from" values, which reverses it.
                handleAction(action, true);
            });

        }

        TooltipCompat.setTooltipText(undo, getResources().getString(R.string.adv_map_maker_undo_tooltip));

        if (redo != null) {
            redo.setEnabled(false);
            redo.setOnClickListener(view -> {
                Action action = UndoRedoTool.getInstance().redo();
                // false makes handleAction apply the action's "to" values, which performs it
                // again.
                handleAction(action, false);
            });

        }

        TooltipCompat.setTooltipText(redo, getResources().getString(R.string.adv_map_maker_redo_tooltip));

        // Each of the four tool buttons follows the same steps: hide every popup and clear all
        // selections, mark itself selected, give its popup the current item, then show it.
        // handleAction relies on this by setting currentItem before it calls performClick.
        rotate.setOnClickListener(view -> {
            unSelect();
            rotate.setSelected(true);
            if (mapMakerRotateFragment != null) {
                mapMakerRotateFragment.setMapMakerItem(currentItem);
                mapMakerRotateFragment.showPopup();
            }
        });

        TooltipCompat.setTooltipText(rotate, getResources().getString(R.string.adv_map_maker_rotate_tooltip));

        visibility.setOnClickListener(view -> {
            unSelect();
            visibility.setSelected(true);
            if (mapMakerVisibilityFragment != null) {
                mapMakerVisibilityFragment.setMapMakerItem(currentItem);
                mapMakerVisibilityFragment.showPopup();
            }
        });

        TooltipCompat.setTooltipText(visibility, getResources().getString(R.string.adv_map_maker_visibility_tooltip));

        scale.setOnClickListener(view -> {
            unSelect();
            scale.setSelected(true);
            if (mapMakerScaleFragment != null) {
                mapMakerScaleFragment.setMapMakerItem(currentItem);
                mapMakerScaleFragment.showPopup();
            }
        });

        TooltipCompat.setTooltipText(scale, getResources().getString(R.string.adv_map_maker_scale_tooltip));

        anchor.setOnClickListener(view -> {
            unSelect();
            anchor.setSelected(true);
            if (mapMakerAnchorFragment != null) {
                mapMakerAnchorFragment.setMapMakerItem(currentItem);
                mapMakerAnchorFragment.showPopup();
            }
        });

        TooltipCompat.setTooltipText(anchor, getResources().getString(R.string.adv_map_maker_pivot_tooltip));

        // No item is chosen yet, so rotate, visibility, anchor and scale start disabled.
        setEnableItemTools(false);

        return mainView;
    }

    @Override
    public void onDestroyView() {
        // The shared tool keeps no listener of a view that is gone.
        UndoRedoTool.getInstance().removeUndoRedoListener(undoRedoListener);
        super.onDestroyView();
    }

    /**
     * Sets a left margin of 180 dp on this toolbar and on each popup container when the side panel
     * is shown, and 0 when it is hidden. Each cast assumes the view sits in a CoordinatorLayout,
     * and a different parent throws ClassCastException. Only the margin field is changed, so the
     * new value is used on the next layout pass.
     */
    public void setLateralLayoutVisible(boolean visible) {
        if (mainView != null) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mainView.getLayoutParams();
            params.leftMargin = visible ? Utils.getInstance().dpToPx(180) : 0;
        }

        if (rotateView != null) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) rotateView.getLayoutParams();
            params.leftMargin = visible ? Utils.getInstance().dpToPx(180) : 0;
        }

        if (visibilityView != null) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) visibilityView.getLayoutParams();
            params.leftMargin = visible ? Utils.getInstance().dpToPx(180) : 0;
        }

        if (scaleView != null) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) scaleView.getLayoutParams();
            params.leftMargin = visible ? Utils.getInstance().dpToPx(180) : 0;
        }

        if (anchorView != null) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) anchorView.getLayoutParams();
            params.leftMargin = visible ? Utils.getInstance().dpToPx(180) : 0;
        }
    }

    /**
     * unSelect runs first because it clears the pan button too, so pan is marked selected only
     * after it. The map view switches to pan mode with no tile, the item tools are disabled, the
     * category panel is reset through blockItem, and the side panel and right toolbar drop their
     * own selections.
     */
    public void clickedPan() {
        unSelect();

        if (listener != null) {
            listener.onPanClicked();
        }

        if (tileView != null) {
            tileView.setTool(MapMakerTiledMapView.TOOL_PAN);
        }

        pan.setSelected(true);

        setEnableItemTools(false);
        blockItem(true);

        if (lateralLayoutFragment != null) {
            lateralLayoutFragment.blockTools();
        }

        if (tileView != null) {
            tileView.setTile(getActivity(), null);
        }

        if (rightToolFragment != null) {
            rightToolFragment.unSelect();
        }
    }

    /**
     * undo chooses between the action's stored "from" values (true) and "to" values (false).
     * Nothing happens when there is no map view or the action carries no item. Adding and removing
     * are inverses: undoing an add removes the item from its level, while undoing a remove puts it
     * back at the stored position.
     */
    private void handleAction(Action action, boolean undo) {
        if (tileView == null)
            return;

        MapMakerDrawItem item = (MapMakerDrawItem) action.getItem();

        if (item == null)
            return;

        // Every edit case makes the item current, selects it in the side panel, tells
        // modifiedListener, writes the value and redraws, so the map and the panels show the
        // restored state.
        switch (action.getActionType()) {
            case Action.ACTION_TYPE_ADD_ITEM:
                unSelect();
                AddItemAction itemAction = (AddItemAction) action;

                if (undo) {
                    if (tileView != null)
                        tileView.removeItem(itemAction.getLevelId(), item, true);
                } else {
                    tileView.addItem(itemAction.getLevelId(), item, true, itemAction.getPosition());
                }
                break;
            case Action.ACTION_TYPE_REMOVE_ITEM:
                unSelect();
                RemoveItemAction removeAction = (RemoveItemAction) action;

                if (undo) {
                    if (tileView != null)
                        tileView.addItem(removeAction.getLevelId(), item, true, removeAction.getPosition());
                } else {
                    tileView.removeItem(removeAction.getLevelId(), item, true);
                }

                break;
            // Example: a move from (10, 20) to (30, 40) sets the item to (10, 20) on undo and to
            // (30, 40) on redo. No popup exists for moving, so unSelect only hides the others.
            case Action.ACTION_TYPE_MOVE:
                unSelect();
                currentItem = item;

                if (lateralLayoutFragment != null)
                    lateralLayoutFragment.selectItem(item);

                MoveAction moveAction = (MoveAction) action;

                if (modifiedListener != null)
                    modifiedListener.onMapModified();

                if (undo) {
                    item.setX(moveAction.getFromPosX());
                    item.setY(moveAction.getFromPosY());
                } else {
                    item.setX(moveAction.getToPosX());
                    item.setY(moveAction.getToPosY());
                }

                if (tileView != null)
                    tileView.invalidate();

                break;
            // currentItem is set before performClick because the click listener hands that field
            // to the popup. update runs after setRot so the open popup shows the restored angle
            // and not the previous one.
            case Action.ACTION_TYPE_ROTATE:
                currentItem = item;

                if (lateralLayoutFragment != null)
                    lateralLayoutFragment.selectItem(item);

                if (rotate != null)
                    rotate.performClick();

                RotateAction rotateAction = (RotateAction) action;

                if (modifiedListener != null)
                    modifiedListener.onMapModified();

                if (undo) {
                    item.setRot(rotateAction.getFromRot());
                } else {
                    item.setRot(rotateAction.getToRot());
                }

                if (tileView != null)
                    tileView.invalidate();

                if (mapMakerRotateFragment != null) {
                    mapMakerRotateFragment.update();
                }

                break;
            // Same order as rotation: select, open the visibility popup, set the alpha, redraw,
            // then refresh the popup.
            case Action.ACTION_TYPE_VISIBILITY:
                currentItem = item;

                if (lateralLayoutFragment != null)
                    lateralLayoutFragment.selectItem(item);

                if (visibility != null)
                    visibility.performClick();

                VisibilityAction visibilityAction = (VisibilityAction) action;

                if (modifiedListener != null)
                    modifiedListener.onMapModified();

                if (undo) {
                    item.setAlpha(visibilityAction.getFromAlpha());
                } else {
                    item.setAlpha(visibilityAction.getToAlpha());
                }

                if (tileView != null)
                    tileView.invalidate();

                if (mapMakerVisibilityFragment != null) {
                    mapMakerVisibilityFragment.update();
                }

                break;
            // The pivot is stored as an X and Y pair, and both values come from the same side of
            // the action.
            case Action.ACTION_TYPE_ANCHOR:
                currentItem = item;

                if (lateralLayoutFragment != null)
                    lateralLayoutFragment.selectItem(item);

                if (anchor != null)
                    anchor.performClick();

                AnchorAction anchorAction = (AnchorAction) action;

                if (modifiedListener != null)
                    modifiedListener.onMapModified();

                if (undo) {
                    item.setPivotX(anchorAction.getFromAnchorX());
                    item.setPivotY(anchorAction.getFromAnchorY());
                } else {
                    item.setPivotX(anchorAction.getToAnchorX());
                    item.setPivotY(anchorAction.getToAnchorY());
                }

                if (tileView != null)
                    tileView.invalidate();

                if (mapMakerAnchorFragment != null) {
                    mapMakerAnchorFragment.update();
                }

                break;
            // Scale X and Y are restored together from the same side of the action, and the popup
            // is refreshed only after both are set.
            case Action.ACTION_TYPE_SCALE:
                currentItem = item;

                if (lateralLayoutFragment != null)
                    lateralLayoutFragment.selectItem(item);

                if (scale != null)
                    scale.performClick();

                ScaleAction scaleAction = (ScaleAction) action;

                if (modifiedListener != null)
                    modifiedListener.onMapModified();

                if (undo) {
                    item.setScaleX(scaleAction.getFromScaleX());
                    item.setScaleY(scaleAction.getFromScaleY());
                } else {
                    item.setScaleX(scaleAction.getToScaleX());
                    item.setScaleY(scaleAction.getToScaleY());
                }

                if (tileView != null)
                    tileView.invalidate();

                if (mapMakerScaleFragment != null) {
                    mapMakerScaleFragment.update();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The recent button is never enabled or disabled here; it only loses its selected state when
     * the tools are turned off. A disabled tool is also unselected, so no tool stays highlighted
     * while greyed out.
     */
    private void setEnableItemTools(boolean enable) {
        if (recent != null) {
            if (!enable)
                recent.setSelected(false);
        }
        if (rotate != null) {
            rotate.setEnabled(enable);
            if (!enable)
                rotate.setSelected(false);
        }

        if (visibility != null) {
            visibility.setEnabled(enable);
            if (!enable)
                visibility.setSelected(false);
        }

        if (anchor != null) {
            anchor.setEnabled(enable);
            if (!enable)
                anchor.setSelected(false);
        }

        if (scale != null) {
            scale.setEnabled(enable);
            if (!enable)
                scale.setSelected(false);
        }
    }

    /**
     * Stores the popup and its container, then gives the popup a listener that forwards redraw
     * requests to the map view and change notices to modifiedListener. tileView and
     * modifiedListener are read when each callback runs, so later setter calls take effect.
     */
    public void setMapMakerAnchorFragment(MapMakerAnchorFragment mapMakerAnchorFragment, FragmentContainerView anchorView) {
        this.mapMakerAnchorFragment = mapMakerAnchorFragment;
        this.anchorView = anchorView;
        if (this.mapMakerAnchorFragment != null) {
            this.mapMakerAnchorFragment.setListener(new MapMakerAddOnListener() {
                @Override
                public void onInvalidate() {
                    if (tileView != null) {
                        tileView.invalidate();
                    }
                }

                @Override
                public void onMapModified() {
                    if (modifiedListener != null) {
                        modifiedListener.onMapModified();
                    }
                }
            });
        }
    }

    /**
     * Same wiring as the anchor popup, for scaling.
     */
    public void setMapMakerScaleFragment(MapMakerScaleFragment mapMakerScaleFragment,
            FragmentContainerView scaleView) {
        this.mapMakerScaleFragment = mapMakerScaleFragment;
        this.scaleView = scaleView;
        if (this.mapMakerScaleFragment != null) {
            this.mapMakerScaleFragment.setListener(new MapMakerAddOnListener() {
                @Override
                public void onInvalidate() {
                    if (tileView != null) {
                        tileView.invalidate();
                    }
                }

                @Override
                public void onMapModified() {
                    if (modifiedListener != null) {
                        modifiedListener.onMapModified();
                    }
                }
            });
        }
    }

    /**
     * Same wiring as the anchor popup, for rotation.
     */
    public void setMapMakerRotateFragment(MapMakerRotateFragment mapMakerRotateFragment, FragmentContainerView rotateView) {
        this.mapMakerRotateFragment = mapMakerRotateFragment;
        this.rotateView = rotateView;
        if (this.mapMakerRotateFragment != null) {
            this.mapMakerRotateFragment.setListener(new MapMakerAddOnListener() {
                @Override
                public void onInvalidate() {
                    if (tileView != null)
                        tileView.invalidate();
                }

                @Override
                public void onMapModified() {
                    if (modifiedListener != null)
                        modifiedListener.onMapModified();
                }
            });
        }
    }

    /**
     * Same wiring as the anchor popup, for visibility.
     */
    public void setMapMakerVisibilityFragment(MapMakerVisibilityFragment mapMakerVisibilityFragment, FragmentContainerView visibilityView) {
        this.mapMakerVisibilityFragment = mapMakerVisibilityFragment;
        this.visibilityView = visibilityView;

        if (this.mapMakerVisibilityFragment != null) {
            this.mapMakerVisibilityFragment.setListener(new MapMakerAddOnListener() {
                @Override
                public void onInvalidate() {
                    if (tileView != null)
                        tileView.invalidate();
                }

                @Override
                public void onMapModified() {
                    if (modifiedListener != null)
                        modifiedListener.onMapModified();
                }
            });
        }
    }

    public void setOnMapModifiedListener(MapMakerOnMapModifiedListener listener) {
        this.modifiedListener = listener;
    }

    /**
     * Hides all four popups and clears the selected state of every button except the category
     * button, which blockItem clears instead.
     */
    private void unSelect() {
        if (mapMakerRotateFragment != null)
            mapMakerRotateFragment.hidePopup();
        if (mapMakerVisibilityFragment != null)
            mapMakerVisibilityFragment.hidePopup();
        if (mapMakerScaleFragment != null)
            mapMakerScaleFragment.hidePopup();
        if (mapMakerAnchorFragment != null)
            mapMakerAnchorFragment.hidePopup();
        if (scale != null)
            scale.setSelected(false);
        if (pan != null)
            pan.setSelected(false);
        if (rotate != null)
            rotate.setSelected(false);
        if (visibility != null)
            visibility.setSelected(false);
        if (recent != null)
            recent.setSelected(false);
        if (undo != null)
            undo.setSelected(false);
        if (redo != null)
            redo.setSelected(false);
        if (anchor != null)
            anchor.setSelected(false);
    }

    /**
     * fromTool is passed on unchanged to the category panel's resetTiles. After this, the map view
     * holds no tile and the item tools are disabled.
     */
    private void blockItem(boolean fromTool) {
        if (itemCategory != null)
            itemCategory.setSelected(false);
        if (categoryContainerFragment != null) {
            categoryContainerFragment.resetTiles(fromTool);
        }
        if (tileView != null)
            tileView.setTile(getActivity(), null);
        setEnableItemTools(false);
    }

    public void setTileView(MapMakerTiledMapView tileView) {
        this.tileView = tileView;
    }

    public void setLateralLayout(MapMakerLateralLayoutFragment fragment) {
        this.lateralLayoutFragment = fragment;
    }

    public void setRightTool(MapMakerRightToolFragment fragment) {
        this.rightToolFragment = fragment;
    }

    public void setCategoryContainer(MapMakerCategoryContainerFragment categoryContainerFragment) {
        this.categoryContainerFragment = categoryContainerFragment;
    }

    public void setOnBottomToolListener(MapMakerOnToolListener listener) {
        this.listener = listener;
    }

    /**
     * A null tile is ignored. A tile whose drawableId is 0 or below still hides the popups and
     * clears the selections, but it neither changes the image nor shows the recent button.
     */
    public void selectedTile(MapMakerTileStruct tile) {
        if (tile != null) {
            unSelect();
            if (tile.drawableId > 0) {
                // Placing a new tile is not editing an item, so the item tools are turned off
                // before the recent button is selected.
                setEnableItemTools(false);
                itemSrc.setImageResource(tile.drawableId);
                recent.setVisibility(View.VISIBLE);
                recent.setSelected(true);
            }
        }
    }

    /**
     * Returns {x, y, width, height} of the category button; x and y come from getX and getY, so
     * they include any translation. The result is null before onCreateView, and the width and
     * height are 0 until the button has been laid out.
     */
    public float[] getItemSize() {
        if (itemCategory == null)
            return null;
        else {
            return new float[]{itemCategory.getX(), itemCategory.getY(), itemCategory.getWidth(), itemCategory.getHeight()};
        }
    }

    /**
     * The only call that enables the item tools; the item given here is the one the popups will
     * receive.
     */
    public void showMoreOptions(MapMakerDrawItem currentItem) {
        this.currentItem = currentItem;
        setEnableItemTools(true);
    }

    /**
     * Marks pan as selected without calling unSelect or changing the map view's tool, asks the
     * category panel to go back to its previous tile, and clears the right toolbar's selection.
     */
    public void panSelect() {
        if (pan != null)
            pan.setSelected(true);
        if (categoryContainerFragment != null)
            categoryContainerFragment.setOldTile();
        if (rightToolFragment != null)
            rightToolFragment.unSelect();
    }

    /**
     * Clearing currentItem means a popup opened later receives null until showMoreOptions sets a
     * new item.
     */
    public void deselect() {
        currentItem = null;
        setEnableItemTools(false);
    }

    /**
     * unSelect runs after blockItem, so unlike clickedPan this leaves every button unselected, pan
     * included.
     */
    public void blockTools(boolean fromTool) {
        blockItem(fromTool);
        unSelect();
    }
}
