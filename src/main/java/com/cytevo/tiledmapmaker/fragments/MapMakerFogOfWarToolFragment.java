/*
 * Provides a toolbar that switches a shared MapMakerTiledMapView between panning, fog show/hide
 * painting and item moving, rotating and visibility toggling. The buttons act as one choice group
 * by setting and clearing each other's selected state, and most clicks also hide the rotate popup
 * and reconfigure the tile view. setTileView hands this fragment to the view through
 * setFogOfwarTool. itemSelected stores the item the later move, rotate and delete clicks act on,
 * and enables those buttons. save returns the view to panning, restores sensor orientation and
 * then tells the close listener.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapItem;
import com.cytevo.tiledmapmaker.listeners.MapMakerAddOnListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnCloseFogOfWarListener;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;

public class MapMakerFogOfWarToolFragment extends Fragment {

    private RelativeLayout delete;

    private RelativeLayout move;
    private RelativeLayout rotate;
    private RelativeLayout pan;
    /**
     * Set only by itemSelected and never cleared here, so move, rotate and delete keep acting on
     * the last item chosen, even after pan, show or hide.
     */
    private MapMakerDrawItem currentItem;
    private MapMakerRotateFragment mapMakerRotateFragment;
    private MapMakerTiledMapView tileView;
    private RelativeLayout show;
    private RelativeLayout hide;

    private FrameLayout move_overlay;
    private FrameLayout rotate_overlay;
    private FrameLayout delete_overlay;
    private MapMakerOnCloseFogOfWarListener listener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.adv_map_maker_fragment_fog_of_war_tools, container, false);

        pan = view.findViewById(R.id.adv_map_maker_pan);

        move = view.findViewById(R.id.adv_map_maker_move);
        rotate = view.findViewById(R.id.adv_map_maker_rotate);
        delete = view.findViewById(R.id.adv_map_maker_delete);
        move_overlay = view.findViewById(R.id.move_overlay);
        rotate_overlay = view.findViewById(R.id.rotate_overlay);
        delete_overlay = view.findViewById(R.id.delete_overlay);
        // Runs after move, rotate, delete and their overlays are found, so the item tools start
        // disabled; its null checks would silently skip any that were not yet assigned.
        setEnableItemTools(false);
        show = view.findViewById(R.id.adv_map_maker_unhide);
        hide = view.findViewById(R.id.adv_map_maker_hide);

        View save = view.findViewById(R.id.adv_map_maker_save);

        // Panning is the starting mode, matching the view state that save and the pan button
        // restore.
        pan.setSelected(true);


        // Move clears fog editing, turns on fogged edit mode and hands currentItem to the view's
        // selectItem; it does not change the enabled state of the other tools.
        move.setOnClickListener(v -> {
            move.setSelected(true);
            rotate.setSelected(false);
            pan.setSelected(false);
            show.setSelected(false);
            hide.setSelected(false);
            if(mapMakerRotateFragment != null) {
                mapMakerRotateFragment.hidePopup();
            }
            if(tileView != null) {
                tileView.setEditFogOfWar(false);
                tileView.setFoggedEditMode(true);
                tileView.selectItem(currentItem);
            }
        });

        // Rotate passes currentItem to the popup before showing it, so the popup works on the item
        // chosen most recently in itemSelected.
        rotate.setOnClickListener(v -> {
            rotate.setSelected(true);
            pan.setSelected(false);
            move.setSelected(false);
            show.setSelected(false);
            hide.setSelected(false);
            if(mapMakerRotateFragment != null) {
                mapMakerRotateFragment.setMapMakerItem(currentItem);
                mapMakerRotateFragment.showPopup();
            }
            if(tileView != null) {
                tileView.setEditFogOfWar(false);
                tileView.setFoggedEditMode(true);
                tileView.selectItem(currentItem);
            }
        });

        // Pan disables the item tools, sets TOOL_PAN and clears both edit flags, then passes null
        // to setTile.
        pan.setOnClickListener(v -> {
            pan.setSelected(true);
            move.setSelected(false);
            show.setSelected(false);
            hide.setSelected(false);
            setEnableItemTools(false);
            if(tileView != null) {
                tileView.setTool(MapMakerTiledMapView.TOOL_PAN);
            }
            if(mapMakerRotateFragment != null) {
                mapMakerRotateFragment.hidePopup();
            }
            if(tileView != null) {
                tileView.setEditFogOfWar(false);
                tileView.setFoggedEditMode(false);
                tileView.setTile(getActivity(), null);
            }
        });
        // Show and hide differ only in the value passed to setFogOfWarShow and the button marked
        // selected; both also pass null to setTile and enable two-finger handling with
        // setTwoFinger(true).
        show.setOnClickListener(v -> {
            show.setSelected(true);
            move.setSelected(false);
            pan.setSelected(false);
            hide.setSelected(false);
            setEnableItemTools(false);
            if(mapMakerRotateFragment != null) {
                mapMakerRotateFragment.hidePopup();
            }
            if(tileView != null) {
                tileView.setFogOfWarShow(true);
                tileView.setFoggedEditMode(false);
                tileView.setTile(getActivity(), null);
                tileView.setTwoFinger(true);
            }
        });
        hide.setOnClickListener(v -> {
            hide.setSelected(true);
            pan.setSelected(false);
            show.setSelected(false);
            setEnableItemTools(false);
            if(mapMakerRotateFragment != null) {
                mapMakerRotateFragment.hidePopup();
            }
            if(tileView != null) {
                tileView.setFogOfWarShow(false);
                tileView.setFoggedEditMode(false);
                tileView.setTile(getActivity(), null);
                tileView.setTwoFinger(true);
            }
        });

        // Flips currentItem's visible flag, so a second click restores it; it is not selected
        // itself and leaves pan's selection as it was, then redraws and calls refreshToken.
        delete.setOnClickListener(v -> {
            move.setSelected(false);
            show.setSelected(false);
            hide.setSelected(false);
            rotate.setSelected(false);
            if(mapMakerRotateFragment != null) {
                mapMakerRotateFragment.hidePopup();
            }

            if(currentItem != null) {
                currentItem.visible = !currentItem.visible;
            }
            if(tileView != null) {
                tileView.invalidate();
                tileView.refreshToken();
            }
        });

        // Repeats pan's button reset before save, so the bar is back in panning state whenever the
        // close listener runs.
        save.setOnClickListener(v -> {
            pan.setSelected(true);
            move.setSelected(false);
            show.setSelected(false);
            hide.setSelected(false);
            setEnableItemTools(false);
            if(mapMakerRotateFragment != null) {
                mapMakerRotateFragment.hidePopup();
            }
            save();
        });

        return view;
    }


    /**
     * Rotation changes from the popup reach the map only through this listener's invalidate call;
     * onMapModified is left empty. Passing null stores null and registers nothing.
     */
    public void setMapMakerRotateFragment(MapMakerRotateFragment mapMakerRotateFragment) {
        this.mapMakerRotateFragment = mapMakerRotateFragment;
        if(mapMakerRotateFragment != null) {
            mapMakerRotateFragment.setListener(new MapMakerAddOnListener() {
                @Override
                public void onInvalidate() {
                    if (tileView != null) {
                        tileView.invalidate();
                    }
                }

                @Override
                public void onMapModified() {

                }
            });
        }
    }

    /**
     * The view is reset before the listener fires, so the screen it returns to sees panning with
     * fog editing off. Each step is null-guarded, so calling it before setTileView or
     * setOnCloseFogOfWarListener only restores orientation.
     */
    public void save() {
        if(getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        if(tileView != null) {
            tileView.setTool(MapMakerTiledMapView.TOOL_PAN);
        }
        if(tileView != null) {
            tileView.setEditFogOfWar(false);
            tileView.setFoggedEditMode(false);
            tileView.setTile(getActivity(), null);
        }

        if(listener != null) {
            listener.onCloseClicked();
        }
    }

    /**
     * Disabling also clears the selected state of move, rotate and delete, while enabling leaves
     * selection alone. The null checks allow calls before onCreateView has found the views.
     */
    private void setEnableItemTools(boolean enable) {
        if(rotate != null) {
            rotate.setEnabled(enable);
            if(!enable) {
                rotate.setSelected(false);
            }
        }
        if(rotate_overlay != null) {
            rotate_overlay.setEnabled(enable);
        }
        if(delete_overlay != null) {
            delete_overlay.setEnabled(enable);
        }
        if(delete != null) {
            delete.setEnabled(enable);
            if(!enable) {
                delete.setSelected(false);
            }
        }
        if(move != null) {
            move.setEnabled(enable);
            if(!enable) {
                move.setSelected(false);
            }
        }
        if(move_overlay != null) {
            move_overlay.setEnabled(enable);
        }
        if(delete_overlay != null) {
            delete_overlay.setEnabled(enable);
        }

    }

    /**
     * Every tool is enabled first. For a MapMakerTiledMapItem, move and rotate stay enabled only
     * when isToken == 1, and then move is selected too: isToken 0 leaves only delete usable. Other
     * item types keep all three enabled with nothing selected. Nothing but currentItem changes
     * while move is still null, before onCreateView.
     */
    public void itemSelected(MapMakerDrawItem item) {
        this.currentItem = item;
        setEnableItemTools(true);
        if(move != null) {
            if (currentItem instanceof MapMakerTiledMapItem) {
                MapMakerTiledMapItem mapMakerTiledMapItem = (MapMakerTiledMapItem) this.currentItem;
                rotate.setEnabled(mapMakerTiledMapItem.isToken == 1);
                move.setEnabled(mapMakerTiledMapItem.isToken == 1);
                move.setSelected(mapMakerTiledMapItem.isToken == 1);
            }
            rotate.setSelected(false);

            pan.setSelected(false);
            show.setSelected(false);
            hide.setSelected(false);
            if(mapMakerRotateFragment != null) {
                mapMakerRotateFragment.hidePopup();
            }
        }
    }

    public void setTileView(MapMakerTiledMapView tileView) {
        this.tileView = tileView;
        if(tileView != null) {
            tileView.setFogOfwarTool(this);
        }
    }

    public void setOnCloseFogOfWarListener(MapMakerOnCloseFogOfWarListener listener) {
        this.listener = listener;
    }
}
