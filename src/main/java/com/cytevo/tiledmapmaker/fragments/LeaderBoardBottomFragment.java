/*
 * Shows a bottom sheet with three segmented ranking options and pre-selects one from the
 * "selected" argument. The user's choice goes to the registered OnFragmentDataExchange as a
 * "ranking" int in a Bundle, and the sheet then closes. The sheet is forced fully open when shown
 * and held to 450dp wide on wide landscape screens. A choice is delivered only after
 * setOnFragmentDataExchange has been called; without a listener the sheet still closes.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;

import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import info.hoang8f.android.segmented.SegmentedGroup;

public class LeaderBoardBottomFragment extends BottomSheetDialogFragment {

    private OnFragmentDataExchange listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(
                BottomSheetDialogFragment.STYLE_NORMAL,
                R.style.CustomBottomSheetDialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The expanded state is set once the dialog is shown, when the design_bottom_sheet
        // container can be found; without this the sheet opens at its collapsed peek height.
        dialog.setOnShowListener(dialog1 -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog1;

            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration configuration = getActivity().getResources().getConfiguration();
        // The width is capped only in landscape when the screen is wider than 450dp, so the sheet
        // does not span the whole screen; other screens keep the default width.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && configuration.screenWidthDp > 450) {
            getDialog().getWindow().setLayout(Utils.getInstance().dpToPx(450), ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.adv_map_leaderboard_bottom_sheet, container, false);

        // The incoming "selected" index is zero-based (0 recent updated, 1 most downloaded, 2 most
        // recent), while the outgoing "ranking" is one-based. With selected 1, the most-downloaded
        // button is checked, and tapping most recent sends ranking 3. Missing arguments or any
        // other value fall back to recent updated.
        int ranking = 0;
        if (getArguments() != null) {
            ranking = getArguments().getInt("selected");
        }

        v.findViewById(R.id.framework_close).setOnClickListener(v1 -> {
            dismiss();
        });

        RadioButton button = v.findViewById(R.id.adv_map_maker_recent_updated);
        if (ranking == 1) {
            button = v.findViewById(R.id.adv_map_maker_most_downloaded);
        } else if (ranking == 2) {
            button = v.findViewById(R.id.adv_map_maker_most_recent);
        }

        // The button is checked before the change listener is attached, so the initial selection
        // neither reports a ranking nor dismisses the sheet.
        button.setChecked(true);

        SegmentedGroup group = v.findViewById(R.id.adv_map_maker_segmented);
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {

            if (listener != null) {
                Bundle bundle = new Bundle();
                if (checkedId == R.id.adv_map_maker_recent_updated) {
                    bundle.putInt("ranking", 1);
                } else if (checkedId == R.id.adv_map_maker_most_downloaded) {
                    bundle.putInt("ranking", 2);
                } else if (checkedId == R.id.adv_map_maker_most_recent) {
                    bundle.putInt("ranking", 3);
                }

                // If checkedId matches none of the three buttons, an empty Bundle is still
                // delivered.
                listener.onFragmentData(bundle);
            }
            // The sheet dismisses after every choice, whether or not a listener is set.
            dismiss();
        });

        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling, by back press or an outside tap, ends in an explicit dismiss as well.
        dismiss();
    }

    public void setOnFragmentDataExchange(OnFragmentDataExchange listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

}
