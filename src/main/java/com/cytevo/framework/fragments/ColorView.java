package com.cytevo.framework.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cytevo.framework.R;
import com.cytevo.framework.listeners.OnColorViewListener;

/**
 * A colour popup: one swatch per colour given as "0xAARRGGBB". It starts hidden; showPopup and
 * hidePopup switch its view, so isVisible() tells whether it is open. A tap on a swatch selects
 * it and reports the colour at once.
 */
public class ColorView extends Fragment {

    private View mainView;
    private LinearLayout list;
    private OnColorViewListener listener;
    private String[] colors = new String[0];
    private int selectedColor;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.framework_fragment_color_view, container, false);
        list = mainView.findViewById(R.id.framework_color_list);
        mainView.setVisibility(View.INVISIBLE);
        fillList();
        if (listener != null) {
            listener.onColorViewReady();
        }
        return mainView;
    }

    /**
     * Only the colours are used here; the flags are taken as the callers give them.
     */
    public void setIsText(boolean isText, boolean flag, String[] colors, boolean otherFlag) {
        this.colors = colors;
        fillList();
    }

    public void setListener(OnColorViewListener listener) {
        this.listener = listener;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        fillList();
    }

    public void showPopup() {
        if (mainView != null) {
            mainView.setVisibility(View.VISIBLE);
        }
    }

    public void hidePopup() {
        if (mainView != null) {
            mainView.setVisibility(View.INVISIBLE);
        }
    }

    private void fillList() {
        if (list == null) {
            return;
        }
        list.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (String hex : colors) {
            // "0x" + 8 hex digits: Color.parseColor refuses the prefix and Integer.decode
            // overflows from alpha 0x80 up.
            int color = (int) Long.parseLong(hex.substring(2), 16);
            GradientDrawable swatch = new GradientDrawable();
            swatch.setColor(color);
            swatch.setStroke((int) (color == selectedColor ? 4 * density : density),
                    color == selectedColor ? Color.BLACK : Color.GRAY);
            View view = new View(getContext());
            view.setBackground(swatch);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density));
            params.setMargins((int) (4 * density), 0, (int) (4 * density), 0);
            view.setLayoutParams(params);
            view.setOnClickListener(v -> {
                setSelectedColor(color);
                if (listener != null) {
                    listener.onColorSelected(color, hex);
                }
            });
            list.addView(view);
        }
    }
}
