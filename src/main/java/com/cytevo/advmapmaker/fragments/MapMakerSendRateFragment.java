package com.cytevo.advmapmaker.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cytevo.advmapmaker.R;
import com.cytevo.framework.listeners.OnFragmentDataExchange;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseUser;

/**
 * Asks to confirm a rating of the map. It starts from the float argument "ratingValue" and, on
 * confirm, answers a bundle with the float "Rate". The rating is saved under the logged-in user,
 * so without one it shows a message and answers nothing.
 */
public class MapMakerSendRateFragment extends DialogFragment {
    private OnFragmentDataExchange listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.adv_map_maker_fragment_send_rate, null);
        RatingBar ratingBar = view.findViewById(R.id.adv_map_maker_send_rate_bar);
        if (getArguments() != null)
            ratingBar.setRating(getArguments().getFloat("ratingValue"));

        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.adv_map_maker_send_rate_title)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (ParseUser.getCurrentUser() == null) {
                        Toast.makeText(requireContext(), R.string.framework_user_not_logged, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (listener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putFloat("Rate", ratingBar.getRating());
                        listener.onFragmentData(bundle);
                    }
                })
                .setNegativeButton(R.string.adv_map_maker_cancel, null)
                .create();
    }

    public void setOnFragmentDataExchange(OnFragmentDataExchange listener) {
        this.listener = listener;
    }
}
