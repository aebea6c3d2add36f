/*
 * Builds a tile picker with a search tab followed by one tab per category, and passes tile picks
 * on to the map. Each tab shows its own child fragment in a shared container. When a tab is
 * chosen, its fragment replaces the container contents and receives the purchased-package list and
 * a tile listener. Every tile it reports goes through selectedTile, which records the pick and
 * forwards it to the outer listener, the map view and the bottom tool. updateAnimation resizes the
 * current-tile preview as the panel slides, setOldTile replays the recorded pick, and resetTiles
 * clears the selection held in the shared Utils instance.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.items.MapMakerTileStruct;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnCloseListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnSelectedTileListener;
import com.cytevo.tiledmapmaker.utils.CategoryTiles;
import com.cytevo.tiledmapmaker.utils.Utils;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class MapMakerCategoryContainerFragment extends Fragment {

    private ImageView close;
    private TabLayout tabLayout;
    private MapMakerSearchFragment search;
    /**
     * One fragment per category, in tab order; the category at tab position p is at index p - 1
     * because tab 0 is search.
     */
    private ArrayList<MapMakerCategoryFragment> fragList = new ArrayList<>();
    private MapMakerOnSelectedTileListener listener;
    private MapMakerOnCloseListener closeListener;
    private int width;
    private MapMakerTiledMapView tileView;
    /**
     * Tag of the child fragment last placed in the container, "CatChild_" plus its tab position;
     * resetTiles and updatePurchase look it up to refresh that fragment.
     */
    private String currentTag;
    private MapMakerBottomToolFragment bottomToolFragment;
    private RelativeLayout currentTile;
    private LinearLayout currentTileInner;
    private ImageView currentTileSrc;
    private View containerList;
    /**
     * Purchased-package list handed to each child fragment on every tab switch; null until
     * updatePurchase is called.
     */
    private ArrayList<String> packagePurchased;
    /**
     * Last tile picked and its category and subcategory ids, where -1 and null mean none;
     * setOldTile needs all three to be set.
     */
    private int oldSelectCat = -1, oldSelectSubCat = -1;
    private MapMakerTileStruct oldSelectSubStruct = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.adv_map_maker_fragment_category_container, container, false);
        tabLayout = rootView.findViewById(R.id.adv_map_maker_tab_layout);
        ArrayList<CategoryTiles> categories = Utils.getInstance().getCategoriesTabName(getActivity());
        // The listener is added before any tab so that selections made while the tabs are built
        // are handled, including the explicit selection of the first category tab below.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 is the search tab; any other position p shows fragList[p - 1]. For
                // example, position 2 shows the second category fragment, whose catPage is 1.
                if (tabLayout.getSelectedTabPosition() != 0) {
                    currentTag = "CatChild_" + tabLayout.getSelectedTabPosition();
                    // commitAllowingStateLoss lets the swap go through even after state was saved;
                    // the fragment object is then configured directly, and its resetViews does
                    // nothing until that fragment has built its adapter.
                    getChildFragmentManager().beginTransaction().replace(R.id.adv_map_maker_category_container, fragList.get(tabLayout.getSelectedTabPosition() - 1), currentTag).commitAllowingStateLoss();
                    fragList.get(tabLayout.getSelectedTabPosition() - 1).updatePurchase(packagePurchased);
                    fragList.get(tabLayout.getSelectedTabPosition() - 1).resetViews();
                    fragList.get(tabLayout.getSelectedTabPosition() - 1).setOnSelectedTileListener(new MapMakerOnSelectedTileListener() {
                        @Override
                        public void onSelectedTile(MapMakerTileStruct tile, int catId, int subCatId) {
                            selectedTile(tile, catId, subCatId);
                        }

                        @Override
                        public void onSelectedCategory(int catId) {

                        }

                        // A locked tile first closes the panel, then the outer listener is told
                        // which item to buy.
                        @Override
                        public void onSelectedPurchaseTile(String item) {
                            if (closeListener != null)
                                closeListener.onCloseClicked();
                            if (listener != null)
                                listener.onSelectedPurchaseTile(item);
                        }
                    });
                    // The outer listener gets the tab position, not the catPage, so the first
                    // category is reported as 1.
                    if (listener != null)
                        listener.onSelectedCategory(tabLayout.getSelectedTabPosition());
                } else {
                    currentTag = "CatChild_" + tabLayout.getSelectedTabPosition();
                    // The search fragment gets the same purchase list and selection wiring, but no
                    // category notification is sent for it.
                    getChildFragmentManager().beginTransaction().replace(R.id.adv_map_maker_category_container, search, currentTag).commitAllowingStateLoss();
                    search.updatePurchase(packagePurchased);
                    search.resetViews();
                    search.setOnSelectedTileListener(new MapMakerOnSelectedTileListener() {
                        @Override
                        public void onSelectedTile(MapMakerTileStruct tile, int catId, int subCatId) {
                            selectedTile(tile, catId, subCatId);
                        }

                        @Override
                        public void onSelectedCategory(int catId) {

                        }

                        @Override
                        public void onSelectedPurchaseTile(String item) {
                            if (closeListener != null)
                                closeListener.onCloseClicked();
                            if (listener != null)
                                listener.onSelectedPurchaseTile(item);
                        }
                    });
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Creates one more tab than there are categories: index 0 is search, and index i is
        // category i - 1, whose fragment gets catPage i - 1.
        for (int i = 0; i < categories.size() + 1; i++) {
            TabLayout.Tab tabAdded;
            if (i == 0) {
                tabAdded = tabLayout.newTab().setIcon(R.drawable.baseline_search_white_24);
                // search must exist before its tab is added, since TabLayout selects the first tab
                // added and the listener then places search in the container.
                search = new MapMakerSearchFragment();
            } else {
                CategoryTiles cat = categories.get(i - 1);
                tabAdded = tabLayout.newTab().setText(cat.categoryName);
                MapMakerCategoryFragment cFrag = new MapMakerCategoryFragment();
                Bundle b = new Bundle();
                b.putInt("catPage", i - 1);
                cFrag.setArguments(b);
                fragList.add(cFrag);
            }
            tabLayout.addTab(tabAdded);
            // Selecting tab 1 opens the first category rather than search when the picker first
            // appears.
            if (i == 1) {
                tabLayout.selectTab(tabAdded);
            }
        }

        close = rootView.findViewById(R.id.adv_map_maker_close_sheet);
        close.setOnClickListener(v -> {
            if (closeListener != null)
                closeListener.onCloseClicked();
        });
        // Screen width in pixels, which updateAnimation uses as the full width of the current-tile
        // preview.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        currentTile = rootView.findViewById(R.id.adv_map_maker_current_tile);
        currentTileInner = rootView.findViewById(R.id.adv_map_maker_current_tile_inner);
        containerList = rootView.findViewById(R.id.containerList);
        // Consume clicks so they don't reach views underneath
        containerList.setOnClickListener(v -> {

        });
        currentTileSrc = rootView.findViewById(R.id.adv_map_maker_current_tile_src);
        return rootView;
    }

    /**
     * Records the pick so setOldTile can replay it, then passes it to the outer listener, the map
     * view and the bottom tool; the preview image is updated only for a positive drawableId and is
     * otherwise left as it was.
     */
    private void selectedTile(MapMakerTileStruct tile, int catId, int subCatId) {
        oldSelectSubStruct = tile;
        oldSelectCat = catId;
        oldSelectSubCat = subCatId;
        if (listener != null) {
            listener.onSelectedTile(tile, catId, subCatId);
        }
        if (tileView != null)
            tileView.setTile(getActivity(), tile);
        if (bottomToolFragment != null)
            bottomToolFragment.selectedTile(tile);
        if (currentTileSrc != null && tile.drawableId > 0) {
            currentTileSrc.setVisibility(View.VISIBLE);
            currentTileSrc.setImageResource(tile.drawableId);
        }
    }

    /**
     * Will set the available listener to select tile from particular views
     *
     * @param listener The listener for getting tile info which you need
     */
    public void setOnSelectedTileListener(MapMakerOnSelectedTileListener listener) {
        this.listener = listener;
    }

    /**
     * set the bottom toolfragment
     *
     * @param bottomToolFragment Needed to get size of selectedtile
     */
    public void setBottomTool(MapMakerBottomToolFragment bottomToolFragment) {
        this.bottomToolFragment = bottomToolFragment;
    }

    /**
     * @param scrollSlideOffset The offset of slide change
     */
    public void updateAnimation(float scrollSlideOffset) {
        // Returns early until the views exist and setBottomTool has been called, because the
        // minimum width comes from the bottom tool.
        if (currentTile == null)
            return;
        if (bottomToolFragment == null)
            return;
        if (containerList == null)
            return;
        float[] itemSize = bottomToolFragment.getItemSize();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) currentTile.getLayoutParams();
        // The list fades in with the offset: 0 is fully transparent and 1 is opaque.
        containerList.setAlpha(scrollSlideOffset);
        // The tile grows with the slide offset, but is never narrower than getItemSize()[2] and
        // never wider than the screen. For example, with a width of 1080, an offset of 0.5 gives
        // 540; an offset of 0.05 gives 54, which is raised to itemSize[2] if that is larger.
        // width is the display width in pixels, captured in onCreateView.
        params.width = (int) (width * scrollSlideOffset);
        if (params.width < (int) itemSize[2]) {
            params.width = (int) itemSize[2];
        }
        if (params.width > width) {
            params.width = width;
        }
        currentTile.setLayoutParams(params);
        // The inner layout takes the outer preview width so both resize together.
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) currentTileInner.getLayoutParams();
        params2.width = params.width;
        currentTileInner.setLayoutParams(params2);
        // Only a fully open panel, with offset exactly 1, shows the close button and a flat
        // primary background; any other offset hides the button and uses the top-left-selected
        // drawable.
        if (scrollSlideOffset != 1) {
            if (close != null)
                close.setVisibility(View.INVISIBLE);
            if (getContext() != null)
                currentTile.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.adv_map_maker_button_top_left_selected));
        } else {
            if (close != null)
                close.setVisibility(View.VISIBLE);
            if (getContext() != null)
                currentTile.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary));
        }
        // At offset 0 or below the preview is hidden, though its width stays clamped to at least
        // itemSize[2] for when it shows again.
        if (scrollSlideOffset <= 0)
            currentTile.setVisibility(View.INVISIBLE);
        else
            currentTile.setVisibility(View.VISIBLE);
    }

    /**
     * Set the OnCloseListener
     *
     * @param closeListener The listener to close the view
     */
    public void setOnCloseListener(MapMakerOnCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Set the tileview
     *
     * @param tileView The view of the tile
     */
    public void setTileView(MapMakerTiledMapView tileView) {
        this.tileView = tileView;
    }

    /**
     * Use to select old tile
     *
     * @return will return true if old tile is available and not null
     */
    public boolean setOldTile() {
        // Replays the recorded pick: the shared Utils selection is set first, then selectedTile
        // notifies every receiver as if the tile had been tapped again.
        if (oldSelectSubStruct != null && oldSelectCat != -1 && oldSelectSubCat != -1) {
            Utils.getInstance().setSelectedCat(oldSelectCat);
            Utils.getInstance().setSelectedSubCat(oldSelectSubCat);
            Utils.getInstance().setSelectedItem((oldSelectSubStruct.selectPos));
            selectedTile(oldSelectSubStruct, oldSelectCat, oldSelectSubCat);
            return true;
        }
        return false;
    }

    /**
     * reset the current selection
     *
     * @param resetAll will reset old select struct
     */
    public void resetTiles(boolean resetAll) {
        // With resetAll false the recorded pick survives, so setOldTile can restore it after the
        // on-screen selection is cleared.
        if (resetAll) {
            oldSelectSubStruct = null;
            oldSelectCat = -1;
            oldSelectSubCat = -1;
        }
        // Setting the shared Utils selection to -1 before the refresh makes the visible category
        // fragment redraw with nothing selected.
        Utils.getInstance().setSelectedCat(-1);
        Utils.getInstance().setSelectedSubCat(-1);
        Utils.getInstance().setSelectedItem(-1);
        FragmentManager fragmentManager = getChildFragmentManager();
        if (currentTag != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(currentTag);
            // Only a category fragment is refreshed here; if the search tab is showing, it is left
            // untouched.
            if (fragment instanceof MapMakerCategoryFragment) {
                MapMakerCategoryFragment fragCat = (MapMakerCategoryFragment) fragment;
                fragCat.updatePurchase(packagePurchased);
                fragCat.resetViews();
            }
        }
        if (currentTileSrc != null) {
            currentTileSrc.setVisibility(View.GONE);
        }
        // A null tile with -1 ids tells the outer listener that nothing is selected.
        if (listener != null)
            listener.onSelectedTile(null, -1, -1);
    }

    /**
     * To unlock items after purchase
     */
    public void updatePurchase(ArrayList<String> array) {
        // The list is kept for later tab switches; only the category fragment currently shown is
        // refreshed now.
        this.packagePurchased = array;
        if (currentTag != null) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(currentTag);
            if (fragment instanceof MapMakerCategoryFragment) {
                MapMakerCategoryFragment fragCat = (MapMakerCategoryFragment) fragment;
                fragCat.updatePurchase(packagePurchased);
                fragCat.resetViews();
            }
        }
    }
}
