/*
 * Builds the whole page in code. onCreate reads the AboutUsConfig from the intent and appends
 * TextViews and blank spacer Views to the layout's list in this order: the name, one entry per
 * credit, then the change log header and its lines. addText and addSpace are the only writers of
 * the list, so the order of calls is the order on screen.
 */
package com.cytevo.framework.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cytevo.framework.R;
import com.cytevo.framework.config.AboutUsConfig;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * The about-us screen: the name line, the credits of the "cfg" extra (AboutUsConfig) and the
 * change log below them. The toolbar's back arrow closes it.
 */
public class AboutUsActivity extends AppCompatActivity {

    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.framework_activity_about_us);
        MaterialToolbar toolbar = findViewById(R.id.framework_about_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        list = findViewById(R.id.framework_about_list);

        AboutUsConfig cfg = (AboutUsConfig) getIntent().getSerializableExtra("cfg");
        addText(cfg.getName(), true).setTextSize(20);
        addSpace(24);
        for (String member : cfg.getMemberList()) {
            // Both parts are trimmed: some entries have spaces around the '|'.
            String[] parts = member.split("\\|", 2);
            String text = parts[0].trim();
            String extra = parts.length > 1 ? parts[1].trim() : "";
            // The spacer texts are checked before the link test, so a MARGIN entry that carries a
            // link is still only a spacer. An entry without '|' has an empty extra and ends in the
            // last branch as plain text.
            if (text.equals("MARGIN")) {
                addSpace(24);
            } else if (text.equals("SMALL_MARGIN")) {
                addSpace(8);
            } else if (extra.startsWith("http")) {
                TextView link = addText(text, false);
                link.setTextColor(ContextCompat.getColor(this, R.color.accent));
                link.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extra))));
            } else {
                addText(text, extra.equals("bold"));
            }
        }
        addSpace(24);
        addText(getString(R.string.framework_change_log), true);
        for (String line : cfg.getLogList()) {
            addText(line, false);
        }
    }

    private TextView addText(String text, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        // These padding values are pixels, not dp.
        view.setPadding(0, 4, 0, 4);
        if (bold) {
            view.setTypeface(null, Typeface.BOLD);
        }
        list.addView(view);
        return view;
    }

    private void addSpace(int dp) {
        View space = new View(this);
        // Converts dp to pixels and truncates, so 24 dp at density 2.0 gives 48 px. The view is 1
        // px wide, and its height is the gap.
        space.setLayoutParams(new LinearLayout.LayoutParams(1, (int) (dp * getResources().getDisplayMetrics().density)));
        list.addView(space);
    }
}
