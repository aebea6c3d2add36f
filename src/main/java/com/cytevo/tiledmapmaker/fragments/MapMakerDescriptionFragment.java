/*
 * Shows up to two description texts in a bottom sheet dialog with a close button. The texts come
 * from the saved instance state when there is one, otherwise from the arguments. They are written
 * back to the state so they survive re-creation.
 */
package com.cytevo.tiledmapmaker.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cytevo.tiledmapmaker.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class MapMakerDescriptionFragment extends BottomSheetDialogFragment {

    private String descString, descStringParty;

    public MapMakerDescriptionFragment() {

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom style is set in onCreate, before the dialog is built, so that the sheet uses
        // it.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.adv_map_maker_fragment_description, container, false);
        // Saved state takes priority over arguments, so text kept by onSaveInstanceState is used
        // after re-creation; with neither source, both strings stay null and both views are
        // hidden.
        if (savedInstanceState != null){
            descString = savedInstanceState.getString("descString");
            descStringParty = savedInstanceState.getString("descStringParty");
        }else if (getArguments() != null){
            descString = getArguments().getString("descString");
            descStringParty = getArguments().getString("descStringParty");
        }
        view.findViewById(R.id.adv_map_maker_close).setOnClickListener(v -> dismiss());
        TextView descView = view.findViewById(R.id.adv_map_maker_desc);
        // An empty or null main text makes its view INVISIBLE, which keeps its space, while an
        // empty second text uses GONE and removes that view from the layout.
        if (descString != null && descString.length() != 0){
            descView.setText(descString);
        }else {
            descView.setVisibility(View.INVISIBLE);
        }
        TextView descViewParty = view.findViewById(R.id.adv_map_maker_desc_party);
        if (descStringParty != null && descStringParty.length() != 0){
            descViewParty.setText(descStringParty);
        }else {
            descViewParty.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stored under the same keys the arguments use, so onCreateView reads both sources the
        // same way.
        outState.putString("descString", descString);
        outState.putString("descStringParty", descStringParty);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
