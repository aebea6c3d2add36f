package com.cytevo.framework.utils;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytevo.framework.R;
import com.cytevo.framework.databinding.FrameworkLayoutLoadingDialogBinding;

/**
 * A modal loading dialog with a message: the indeterminate one spins, the finite one shows a
 * bar from 0 to 100. Dialog's dismiss() does nothing when the dialog is not showing, and the
 * dialog can be shown again after it.
 */
public class AzaProgressBar extends Dialog {

    private TextView text;
    private ProgressBar progress;

    private AzaProgressBar(Activity activity) {
        super(activity);
        setCancelable(false);
    }

    public static AzaProgressBar createProgressBar(Activity activity, String message) {
        AzaProgressBar dialog = new AzaProgressBar(activity);
        FrameworkLayoutLoadingDialogBinding binding = FrameworkLayoutLoadingDialogBinding.inflate(dialog.getLayoutInflater());
        dialog.setContentView(binding.getRoot());
        dialog.text = binding.text;
        dialog.text.setText(message);
        return dialog;
    }

    public static AzaProgressBar createFiniteProgressBar(Activity activity, String message) {
        AzaProgressBar dialog = new AzaProgressBar(activity);
        dialog.setContentView(R.layout.framework_layout_finite_loading_dialog);
        dialog.text = dialog.findViewById(R.id.text);
        dialog.progress = dialog.findViewById(R.id.framework_finite_progress);
        dialog.text.setText(message);
        return dialog;
    }

    /**
     * Sets the bar to percent (0-100) and the message to text; the bar only exists in the finite
     * dialog.
     */
    public void updateFiniteProgress(int percent, String message) {
        if (progress != null) {
            progress.setProgress(percent);
        }
        text.setText(message);
    }
}
