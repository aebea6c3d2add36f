/*
 * Shows a bottom sheet listing the languages with an "all" entry at the top, highlights the index
 * given in the "selected" argument, and reports a tap through OnFragmentDataExchange before
 * closing. onCreateDialog opens the sheet fully expanded, and onResume caps its width in wide
 * landscape.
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

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.adapter.MapMakerLanguageAdapter;
import com.cytevo.tiledmapmaker.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;

public class LanguageListBottomFragment extends BottomSheetDialogFragment  {

    private RecyclerView recycler_view;

    private MapMakerLanguageAdapter adapter;

    private OnFragmentDataExchange listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Once shown, the sheet is expanded so the whole list is visible instead of stopping at
        // the peek height.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

            FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration configuration = getActivity().getResources().getConfiguration();
        int screenOrientation = configuration.orientation;
        // Only in landscape with more than 450dp of width is the sheet narrowed to 450dp,
        // converted to pixels, at full height.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE && configuration.screenWidthDp > 450) {
            getDialog().getWindow().setLayout(Utils.getInstance().dpToPx(450), ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.adv_map_language_bottom_sheet, container, false);

        // Without arguments, index 0, the "all" entry, is highlighted.
        int selected = 0;
        if(getArguments() != null) {
            selected = getArguments().getInt("selected");
        }

        view.findViewById(R.id.framework_close).setOnClickListener(view12 -> dismiss());

        recycler_view = view.findViewById(R.id.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new MapMakerLanguageAdapter(getActivity());
        recycler_view.setAdapter(adapter);

        List<String> languages = com.cytevo.framework.utils.Utils.getInstance().getLanguageList();
        // The "all" entry at index 0 moves every language down by one, so position 0 means no
        // language filter.
        languages.add(0, getContext().getString(R.string.adv_map_maker_language_all));
        adapter.setList(languages);
        adapter.setSelected(selected);

        // Sends the tapped position as "language" and the string the adapter passes as
        // "languageStr". Position 0 sends "none", the value HomeFragment.filterList treats as no
        // language filter. The sheet closes even when no listener is set.
        adapter.setListener((item, typeClick) -> {
            int pos = (Integer) item;
            if(listener != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("language", pos);
                if(pos != 0)
                    bundle.putString("languageStr", typeClick);
                else
                    bundle.putString("languageStr", "none");
                listener.onFragmentData(bundle);
            }
            dismiss();
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
    }

    /**
     * Cancelling, such as with back or an outside tap, also closes the sheet through dismiss.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
    }

    /**
     * Set this before a pick is made; without it, a tap only closes the sheet.
     */
    public void setOnFragmentDataExchange(OnFragmentDataExchange listener) {
        this.listener = listener;
    }
}
