/*
 * Builds the label views in code inside a ScrollView: each label gets an id line, then either
 * three EditTexts or two TextViews. In editable mode, fields holds one EditText triple per label
 * in label order, so getLabelList can read the edits back by index. setLabelList may come before
 * or after onCreateView. The labels are stored, fillList does nothing until the layout exists, and
 * onCreateView then fills it.
 */
package com.cytevo.advmapmaker.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cytevo.advmapmaker.items.MapMakerLabelItem;

import java.util.ArrayList;

/**
 * The labels of a level, one block each. Editable (the master's view): title, party text and
 * master text can be changed, and getLabelList answers the edited texts. Otherwise (the party's
 * view): title and party text only, read-only.
 */
public class MapMakerLabelListFragment extends Fragment {

    private LinearLayout listLayout;
    /**
     * This is a separate list: setLabelList clears it and copies the caller's items in, so later
     * changes to the caller's list are not seen.
     */
    private final ArrayList<MapMakerLabelItem> labels = new ArrayList<>();
    /**
     * This holds one array per label as [title, party text, master text], filled only in editable
     * mode and empty otherwise.
     */
    private final ArrayList<EditText[]> fields = new ArrayList<>();
    private boolean editable;

    public MapMakerLabelListFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        listLayout = new LinearLayout(inflater.getContext());
        listLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listLayout);
        // This fills in labels that were set before the view existed.
        fillList();
        return scrollView;
    }

    public void setLabelList(ArrayList<MapMakerLabelItem> list, boolean editable) {
        this.labels.clear();
        // A null list shows no labels, the same as an empty one.
        if (list != null) {
            this.labels.addAll(list);
        }
        this.editable = editable;
        fillList();
    }

    /**
     * The labels with the user's edits, as new items with the same ids.
     */
    public ArrayList<MapMakerLabelItem> getLabelList() {
        ArrayList<MapMakerLabelItem> result = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            MapMakerLabelItem item = new MapMakerLabelItem();
            // The id is set on its own because copy takes only the three texts.
            item.id = labels.get(i).id;
            item.copy(labels.get(i));
            // If the view was never created, fields is empty. For example, with 3 labels set
            // before onCreateView, i < 0 fails and the stored texts come back unchanged.
            if (editable && i < fields.size()) {
                EditText[] edits = fields.get(i);
                item.title = edits[0].getText().toString();
                item.partyDesc = edits[1].getText().toString();
                item.masterDesc = edits[2].getText().toString();
            }
            result.add(item);
        }
        return result;
    }

    private void fillList() {
        // Before onCreateView there is no layout. The labels stay stored and are drawn once the
        // view is built.
        if (listLayout == null) return;
        listLayout.removeAllViews();
        // fields is rebuilt along with the views so its indexes keep matching labels.
        fields.clear();
        for (MapMakerLabelItem label : labels) {
            TextView number = new TextView(listLayout.getContext());
            // The id is a String, so it is shown as text and not looked up as a resource.
            number.setText(label.id);
            number.setPadding(16, 24, 16, 0);
            listLayout.addView(number);
            if (editable) {
                // The array order fixes which index getLabelList reads as title (0), party text
                // (1) and master text (2).
                fields.add(new EditText[]{addEdit(label.title), addEdit(label.partyDesc), addEdit(label.masterDesc)});
            } else {
                // The master text is never shown in the read-only view.
                addText(label.title);
                addText(label.partyDesc);
            }
        }
    }

    private EditText addEdit(String text) {
        EditText edit = new EditText(listLayout.getContext());
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        edit.setText(text);
        listLayout.addView(edit);
        return edit;
    }

    private void addText(String text) {
        TextView view = new TextView(listLayout.getContext());
        view.setText(text);
        // setPadding takes pixels, not dp.
        view.setPadding(16, 8, 16, 8);
        listLayout.addView(view);
    }
}
