/*
 * Drives four framework screens in Robolectric and checks what the user sees. AboutUsActivity
 * reads an AboutUsConfig from the "cfg" extra and lays out the title, one text row per entry and
 * the change log. TutorialHandler shows a given tutorial once per setting and only when it has a
 * message. ColorView shows and hides its swatch popup and reports each tapped colour.
 * AzaProgressBar shows, updates, and can be dismissed and shown again. The textView helper finds a
 * row of the about list by its exact text.
 */
package com.cytevo.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.cytevo.framework.activities.AboutUsActivity;
import com.cytevo.framework.config.AboutUsConfig;
import com.cytevo.framework.fragments.ColorView;
import com.cytevo.framework.listeners.OnColorViewListener;
import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.TutorialHandler;
import com.cytevo.tiledmapmaker.utils.MapTutorialSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkScreensTest {

    @Test
    public void aboutUsListsCreditsWithHeadersLinksAndTheLog() {
        // Each entry is "text|option". "bold" makes a bold header and a link opens on click.
        // SMALL_MARGIN and MARGIN give no text row, which is why the expected list leaves them
        // out.
        AboutUsConfig cfg = new AboutUsConfig("Tiled Map Maker v1.1.6",
                new String[]{"Crew|bold", "Alex Rowan - Lead|https://profile.example/alex", "SMALL_MARGIN| ",
                        "Buy me a Coffee | https://coffee.example/studio", "MARGIN| ", "Robin Vale - Artist| "},
                new ArrayList<>(List.of("1.1.6: layers")));
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), AboutUsActivity.class).putExtra("cfg", cfg);
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();

        LinearLayout list = activity.findViewById(R.id.framework_about_list);
        List<String> texts = new ArrayList<>();
        // Only TextView children are collected, so whatever the margin entries add drops out of
        // the comparison.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) list.getChildAt(i)).getText().toString());
            }
        }
        // Expected order: the title, then the entries in config order with spaces around the
        // separator trimmed, then the change-log heading string and its lines.
        assertEquals(Arrays.asList("Tiled Map Maker v1.1.6", "Crew", "Alex Rowan - Lead", "Buy me a Coffee",
                "Robin Vale - Artist", activity.getString(R.string.framework_change_log), "1.1.6: layers"), texts);
        assertEquals(Typeface.BOLD, textView(list, "Crew").getTypeface().getStyle());
        Typeface plain = textView(list, "Robin Vale - Artist").getTypeface();
        // An entry without "bold" may have no typeface set at all, so null also counts as plain.
        assertTrue(plain == null || plain.getStyle() == Typeface.NORMAL);

        // The link is the trimmed part after the separator, and a click on the row starts an
        // ACTION_VIEW intent carrying it as data.
        textView(list, "Buy me a Coffee").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://coffee.example/studio", opened.getDataString());
    }

    @Test
    public void aTutorialShowsOnceAndOnlyWithAMessage() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MapTutorialSetting setting = new MapTutorialSetting();

        // With a fresh setting, the first call opens a dialog whose message is the party-mode
        // string.
        TutorialHandler.getInstance().showTutorial(activity, MapTutorialSetting.TUTORIAL_MAP_PARTY_MODE, setting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(com.cytevo.tiledmapmaker.R.string.adv_map_maker_tutorial_party_mode),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        // The repeat with the same setting opens nothing, and neither does id 8, so only one
        // dialog was shown in all.
        TutorialHandler.getInstance().showTutorial(activity, MapTutorialSetting.TUTORIAL_MAP_PARTY_MODE, setting);
        TutorialHandler.getInstance().showTutorial(activity, 8, setting);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void colorViewOpensClosesAndHandsBackThePickedColour() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ColorView colorView = new ColorView();
        // Colours arrive as "0xAARRGGBB" strings and the swatches keep their order, so child 2
        // reports 0xFF2D68C0.
        colorView.setIsText(false, true, new String[]{"0x00000000", "0x64002680", "0xFF2D68C0"}, true);
        // A one-element array lets the anonymous listener write the picked colour back.
        int[] picked = {0};
        colorView.setListener(new OnColorViewListener() {
            @Override
            public void onColorViewReady() {
            }

            @Override
            public void onColorSelected(int selectedColor, String colorHex) {
                picked[0] = selectedColor;
            }
        });
        // commitNow attaches the fragment synchronously, so its view exists for the checks below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, colorView).commitNow();

        assertFalse(colorView.isVisible());
        colorView.showPopup();
        assertTrue(colorView.isVisible());
        LinearLayout swatches = colorView.requireView().findViewById(R.id.framework_color_list);
        // Each tap reaches the listener at once, and the later tap replaces the earlier value,
        // including a colour with partial alpha.
        swatches.getChildAt(2).performClick();
        assertEquals(0xFF2D68C0, picked[0]);
        swatches.getChildAt(1).performClick();
        assertEquals(0x64002680, picked[0]);
        colorView.hidePopup();
        assertFalse(colorView.isVisible());
    }

    @Test
    public void progressDialogShowsUpdatesAndDismissesTwiceWithoutHarm() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // updateFiniteProgress sets both the bar position and the label text, here 40 and "Image
        // 40%".
        AzaProgressBar bar = AzaProgressBar.createFiniteProgressBar(activity, "Image 0%");
        bar.show();
        bar.updateFiniteProgress(40, "Image 40%");
        assertEquals("Image 40%", ((TextView) bar.findViewById(R.id.text)).getText().toString());
        assertEquals(40, ((ProgressBar) bar.findViewById(R.id.framework_finite_progress)).getProgress());

        // A second dismiss of an already dismissed dialog must not throw, and the bar can still be
        // shown again afterwards.
        bar.dismiss();
        bar.dismiss();
        assertFalse(bar.isShowing());
        bar.show();
        assertTrue(bar.isShowing());

        AzaProgressBar loading = AzaProgressBar.createProgressBar(activity, "Loading");
        // Dismissing a bar that was never shown is also allowed, and a later show keeps the label
        // given at creation.
        loading.dismiss();
        loading.show();
        assertEquals("Loading", ((TextView) loading.findViewById(R.id.text)).getText().toString());
    }

    /**
     * Returns the first TextView whose text matches exactly; if none matches, the test fails with
     * that text as the message.
     */
    private static TextView textView(LinearLayout list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView && ((TextView) list.getChildAt(i)).getText().toString().equals(text)) {
                return (TextView) list.getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }
}
