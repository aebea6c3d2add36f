/*
 * Builds the filter chips for the home or gallery screen and reports each choice to one
 * MapMakerOnFilterListener. Each chip with a drop-down opens a bottom-sheet dialog and passes it
 * the current choice under "selected". When the dialog returns a result, the chip updates its text
 * and checked state and calls the listener. The ranking, rating and language choices live in
 * fields of a single shared instance, and every call to getFilterChipList resets them to 0.
 */
package com.cytevo.tiledmapmaker.utils;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.fragments.LanguageListBottomFragment;
import com.cytevo.tiledmapmaker.fragments.LeaderBoardBottomFragment;
import com.cytevo.tiledmapmaker.fragments.RatingBottomFragment;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnFilterListener;
import com.google.android.material.chip.Chip;

import java.util.ArrayList;

public class FilterListAdapter {
    /**
     * Created on the first getInstance call and reused after that, so the choice fields below are
     * shared by every caller.
     */
    private static FilterListAdapter instance;

    /**
     * The chip lambdas read this field when a dialog returns, not when the chip is built, so chips
     * from an earlier call report to the listener that was passed most recently.
     */
    private MapMakerOnFilterListener listener;
    public static int TYPE_HOME = 0;
    public static int TYPE_GALLERY = 1;



    public static FilterListAdapter getInstance(){
        return instance != null ? instance : (instance = new FilterListAdapter());
    }


    /**
     * These hold the index of the current choice for each dialog; 0 means the default (recently
     * updated, no rating limit, all languages).
     */
    private int rating = 0;
    private int search = 0;
    private int language = 0;

    /**
     * Returns the chips in display order: for TYPE_GALLERY these are ranking, rating, language and
     * own map; for any other type, only language and own map.
     */
    public ArrayList<Chip> getFilterChipList(final Activity activity, final FragmentManager manager, int type, MapMakerOnFilterListener listener) {
        this.listener = listener;
        resetValues();
        ArrayList<Chip> list = new ArrayList<>();

        // The listener has already been replaced and the choices reset before this early return,
        // so even a null activity clears the old state.
        if (activity == null)
            return list;

        if ( type == TYPE_GALLERY ) {
            // Inflated with a null parent; the caller must add each chip to its own container.
            Chip rankingChip = (Chip) activity.getLayoutInflater().inflate(R.layout.choiche_chip, null);
            rankingChip.setText(activity.getString(R.string.adv_map_maker_recent_updated));
            // The close icon is hidden, given the drop-down arrow and then shown, so it ends up
            // visible as the drop-down marker.
            rankingChip.setCloseIconVisible(false);
            rankingChip.setCheckable(true);
            rankingChip.setCloseIconResource(R.drawable.baseline_arrow_drop_down_black_20);
            rankingChip.setCloseIconVisible(true);
            rankingChip.setChecked(true);
            rankingChip.setCheckedIcon(null);

            rankingChip.setOnClickListener(v -> {
                Chip clickedChip = (Chip) v;
                // A click toggles a checkable rankingChip, so the ranking rankingChip is forced back to checked;
                // a ranking is always chosen.
                clickedChip.setChecked(true);

                LeaderBoardBottomFragment rankingDialog = new LeaderBoardBottomFragment();
                Bundle args = new Bundle();
                args.putInt("selected", search);
                rankingDialog.setArguments(args);
                rankingDialog.show(manager, "ranking");
                rankingDialog.setOnFragmentDataExchange(result -> {
                    if (result != null && result.containsKey("ranking")) {
                        int ranking = result.getInt("ranking");
                        if (ranking == 1) {
                            search = 0;
                            clickedChip.setText(activity.getString(R.string.adv_map_maker_recent_updated));
                            clickedChip.setChecked(true);
                        } else if (ranking == 2) {
                            search = 1;
                            clickedChip.setText(activity.getString(R.string.adv_map_maker_most_downloaded));
                            clickedChip.setChecked(true);
                        } else if (ranking == 3) {
                            search = 2;
                            clickedChip.setText(activity.getString(R.string.adv_map_maker_most_recent));
                            clickedChip.setChecked(true);
                        }
                        // The listener gets the dialog's raw ranking, 1 to 3, not the 0-based
                        // search index.
                        if ( this.listener != null )
                            this.listener.OnFilterListenerChanged("ranking", "" + ranking);
                    }
                });
            });

            list.add(rankingChip);


            // rating
            Chip ratingChip = (Chip) activity.getLayoutInflater().inflate(R.layout.choiche_chip, null);
            ratingChip.setText(activity.getString(R.string.adv_map_maker_values));
            ratingChip.setCloseIconVisible(false);
            ratingChip.setCheckable(true);
            ratingChip.setCloseIconResource(R.drawable.baseline_arrow_drop_down_black_20);
            ratingChip.setCloseIconVisible(true);
            ratingChip.setChecked(false);
            ratingChip.setCheckedIcon(null);

            ratingChip.setOnClickListener(v -> {
                Chip clickedChip = (Chip) v;
                // A click toggles the checked state, so it is restored here: the chip is checked
                // exactly when a rating filter is active (rating != 0).
                if ( rating == 0 )
                    clickedChip.setChecked(false);
                else
                    clickedChip.setChecked(true);

                RatingBottomFragment ratingDialog = new RatingBottomFragment();
                Bundle args = new Bundle();
                args.putInt("selected", rating);
                ratingDialog.setArguments(args);
                ratingDialog.show(manager, "rating");
                ratingDialog.setOnFragmentDataExchange(result -> {
                    if (result != null && result.containsKey("rating")) {
                        int selected = result.getInt("rating");
                        // The dialog's result maps to the stored index: -1 clears the filter (0),
                        // 3 gives 1 and 4 gives 2; other values change nothing here.
                        if (selected == -1) {
                            rating = 0;
                            clickedChip.setText(activity.getString(R.string.adv_map_maker_values));
                            clickedChip.setChecked(false);
                        } else if ( selected == 3 ) {
                            rating = 1;
                            clickedChip.setText(activity.getString(R.string.adv_map_maker_3_more));
                            clickedChip.setChecked(true);
                        } else if ( selected == 4 ){
                            rating = 2;
                            clickedChip.setText(activity.getString(R.string.adv_map_maker_4_more));
                            clickedChip.setChecked(true);
                        }
                        // The listener gets the raw value, e.g. "3" or "-1", not the stored index;
                        // a value the branches skip is still passed on.
                        if ( this.listener != null )
                            this.listener.OnFilterListenerChanged("rating", "" + selected);
                    }
                });
            });

            list.add(ratingChip);
        }
        Chip languageChip = (Chip) activity.getLayoutInflater().inflate(R.layout.choiche_chip, null);
        languageChip.setText(activity.getString(R.string.adv_map_maker_map_language));
        languageChip.setCloseIconVisible(false);
        languageChip.setCheckable(true);
        languageChip.setChecked(false);
        languageChip.setCloseIconResource(R.drawable.baseline_arrow_drop_down_black_20);
        languageChip.setCloseIconVisible(true);
        languageChip.setCheckedIcon(null);

        languageChip.setOnClickListener(v -> {
            Chip clickedChip = (Chip) v;
            // As with rating, the click's toggle is undone, so the chip shows checked only when a
            // language other than 0 is chosen.
            if ( language == 0 )
                clickedChip.setChecked(false);
            else
                clickedChip.setChecked(true);

            LanguageListBottomFragment languageDialog = new LanguageListBottomFragment();
            Bundle args = new Bundle();
            args.putInt("selected", language);
            languageDialog.setArguments(args);
            languageDialog.show(manager, "language");
            languageDialog.setOnFragmentDataExchange(result -> {
                if (result != null && result.containsKey("language")) {
                    // The result is stored as-is, so language is the dialog's own index, and 0
                    // stands for all languages.
                    language = result.getInt("language");
                    if ( language == 0 ) {
                        clickedChip.setText(activity.getString(R.string.adv_map_maker_language_all));
                        clickedChip.setChecked(false);
                    } else {
                        clickedChip.setText(result.getString("languageStr"));
                        clickedChip.setChecked(true);
                    }
                    // The listener gets the language's display string, not its index; if the
                    // bundle has no "languageStr", Bundle.getString gives null.
                    if ( this.listener != null )
                        this.listener.OnFilterListenerChanged("language", result.getString("languageStr"));
                }
            });
        });

        list.add(languageChip);

        Chip ownMapChip = (Chip) activity.getLayoutInflater().inflate(R.layout.choiche_chip, null);
        ownMapChip.setText(activity.getString(R.string.adv_map_maker_own_map));
        ownMapChip.setCloseIconVisible(false);
        ownMapChip.setCheckable(true);
        ownMapChip.setChecked(false);
        ownMapChip.setCheckedIcon(null);

        // This chip opens no dialog and reports every checked change as the string "true" or
        // "false".
        ownMapChip.setOnCheckedChangeListener((compoundButton, b) -> {
            if ( this.listener != null )
                this.listener.OnFilterListenerChanged("ownMap", "" + b);
        });

        list.add(ownMapChip);
        return list;
    }

    /**
     * Sets the three choices back to their defaults, so every new chip set starts with the
     * defaults shown on the chips.
     */
    private void resetValues() {
        rating = 0;
        search = 0;
        language = 0;
    }
}
