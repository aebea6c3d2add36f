/*
 * Shows a bottom sheet where the user picks a rating option of all, 3 or 4 from a segmented group.
 * The preselected option comes from the "selected" argument. The pick is sent to the listener set
 * by setOnFragmentDataExchange as a Bundle under the key "rating", and then the sheet closes. The
 * sheet opens fully expanded and, on wide landscape screens, is at most 450 dp wide.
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
import androidx.annotation.Nullable;

import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import info.hoang8f.android.segmented.SegmentedGroup;

public class RatingBottomFragment extends BottomSheetDialogFragment {
    private OnFragmentDataExchange listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // Expands the sheet on show so its contents do not first appear in the collapsed peek
        // state.
        dialog.setOnShowListener(d -> {
            BottomSheetDialog dialog1 = (BottomSheetDialog) d;
            FrameLayout bottomSheet = dialog1.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the width also applies after returning. Only landscape screens
        // wider than 450 dp are narrowed, and the sheet keeps full height.
        Configuration configuration = getActivity().getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && configuration.screenWidthDp > 450) {
            getDialog().getWindow().setLayout(Utils.getInstance().dpToPx(450), ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.adv_map_rating_bottom_sheet, container, false);
        // Missing arguments or a "selected" of 0 leave "all" checked; 1 checks the 3 button, 2 the
        // 4 button, and any other number also falls back to "all".
        int rating = 0;
        if(getArguments()!=null){
            rating = getArguments().getInt("selected");
        }

        view.findViewById(R.id.framework_close).setOnClickListener(ve -> dismiss());

        RadioButton button = view.findViewById(R.id.adv_map_maker_rating_all);
        if(rating==1){
            button = view.findViewById(R.id.adv_map_maker_rating_3);
        }
        if(rating==2){
            button = view.findViewById(R.id.adv_map_maker_rating_4);
        }
        // Checked before the change listener is attached, so the preselection neither sends data
        // nor dismisses the sheet.
        button.setChecked(true);

        SegmentedGroup segmented = view.findViewById(R.id.adv_map_maker_segmented);
        // Any change closes the sheet, even without a listener. Ids map to ratings: "all" gives
        // -1, the 3 button 3 and the 4 button 4; any other id sends an empty Bundle.
        segmented.setOnCheckedChangeListener((group, checkedId) -> {
            if(listener!=null){
                Bundle bundle = new Bundle();
                if(checkedId==R.id.adv_map_maker_rating_all){
                    bundle.putInt("rating",-1);
                }else if(checkedId==R.id.adv_map_maker_rating_3){
                    bundle.putInt("rating",3);
                }else if(checkedId==R.id.adv_map_maker_rating_4){
                    bundle.putInt("rating",4);
                }
                listener.onFragmentData(bundle);
            }
            dismiss();
        });

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {

    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Cancelling, e.g. by back press or an outside tap, goes through dismiss like the other
        // exits.
        dismiss();
    }

    /**
     * Must be set before the user picks a rating; otherwise the pick closes the sheet without
     * sending anything.
     */
    public void setOnFragmentDataExchange(OnFragmentDataExchange listener){
        this.listener = listener;
    }
}
