/*
 * Shows the details of a published map held in a Parse object and drives one button through four
 * states: download, update, open or send update. The state comes from comparing the published
 * object's MapVersion and Owner with a local map file or a local Parse object, both given through
 * setCurrentMap. setCurrentParseObject supplies the published object and the user's existing
 * rating record. checkState applies the label and rating-bar visibility for each state and wires
 * the rating bar to a rate dialog that updates the aggregate rating. Button taps go to the
 * listener and show a spinner until clearLoad is called.
 */
package com.cytevo.advmapmaker.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.listeners.MapMakerOnMapDetailsPageListener;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.framework.utils.Utils;
import com.github.razir.progressbutton.DrawableButton;
import com.github.razir.progressbutton.DrawableButtonExtensionsKt;
import com.github.razir.progressbutton.ProgressParams;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import kotlin.Unit;

public class MapMakerMapDetailsPageFragment extends Fragment {

    /**
     * Button states. currentState starts at STATE_DOWNLOADABLE, and each value picks a label and
     * rating visibility in checkState and a listener call on tap.
     */
    public static final int STATE_DOWNLOADABLE = 0;
    public static final int STATE_UPDATABLE = 1;
    public static final int STATE_DOWNLOADED = 2;
    public static final int STATE_SEND_UPDATE = 3;

    private TextView feedback;
    private int currentState = STATE_DOWNLOADABLE;

    private TextView title;
    private TextView author;
    private TextView desc;
    private TextView rating;
    private TextView downloads;
    private TextView editorVersion;
    private TextView lang;
    private TextView mapVersion;
    private TextView updateTime;
    private TextView downloadInfo;

    private Button downloadButton;

    private RatingBar ratingBar;

    /**
     * Published map shown on this page. prepareView returns at once while it is null, and
     * checkMapRatingState needs it to pick any state.
     */
    private ParseObject currentParseObject;
    /**
     * Local copy held as a Parse object. checkMapRatingState consults it only when no
     * currentMapFile has been set.
     */
    private ParseObject privateParseObject;
    /**
     * The signed-in user's rating record for this map, or null until one is passed in or created
     * by a first rating.
     */
    private ParseObject rateObj;

    private MapMakerMapFile currentMapFile;

    private MapMakerOnMapDetailsPageListener listener;

    /**
     * Day, short month and year in the device locale, used for the map's update time.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy",
            Locale.getDefault());

    /**
     * Set when setCurrentMap gets null; only then does checkMapRatingState fall back to
     * STATE_DOWNLOADABLE with no local copy known. A null argument does not clear a copy set
     * earlier, and that copy then still decides the state.
     */
    private boolean notDownloaded = false;

    public MapMakerMapDetailsPageFragment() {
    }

    /**
     * Binds every view field before prepareView, which fills them if setCurrentParseObject ran
     * before the view existed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v =  inflater.inflate(R.layout.adv_map_maker_fragment_map_detail_page, container, false);
        ratingBar = v.findViewById(R.id.adv_map_maker_feedback_rating);
        feedback = v.findViewById(R.id.adv_map_maker_feedback_text);
        downloadButton = v.findViewById(R.id.adv_map_maker_download);
        title = v.findViewById(R.id.adv_map_maker_title);
        desc = v.findViewById(R.id.adv_map_maker_shot_desc);
        rating = v.findViewById(R.id.adv_map_maker_rating);
        downloads = v.findViewById(R.id.adv_map_maker_downloads);
        mapVersion = v.findViewById(R.id.adv_map_maker_version);
        updateTime = v.findViewById(R.id.adv_map_maker_map_update_time);
        downloadInfo = v.findViewById(R.id.adv_map_maker_map_downloads);
        author = v.findViewById(R.id.adv_map_maker_map_author);
        editorVersion = v.findViewById(R.id.adv_map_maker_map_editor_version);
        lang = v.findViewById(R.id.adv_map_maker_map_language);
        prepareView();
        return v;
    }

    /**
     * lang serves as the sign that the views are bound. With views, the whole page is refreshed;
     * without them, only the state is worked out and stored, and onCreateView applies it later.
     */
    public void setCurrentParseObject(ParseObject object, ParseObject rateObject) {
        currentParseObject = object;
        rateObj = rateObject;
        if(lang != null) {
            prepareView();
        } else
            checkMapRatingState();
    }

    /**
     * Supplies the local map file, which checkMapRatingState prefers over a local Parse object
     * when both are set.
     */
    public void setCurrentMap(MapMakerMapFile newCurrentMapFile) {
        if(newCurrentMapFile == null) {
            notDownloaded = true;
        } else {
            notDownloaded = false;
            currentMapFile = newCurrentMapFile;
        }
        checkMapRatingState();
    }

    public void setCurrentMap(ParseObject localMap) {
        if(localMap == null) {
            notDownloaded = true;
        } else {
            notDownloaded = false;
            privateParseObject = localMap;
        }
        checkMapRatingState();
    }


    /**
     * Stores the state and reapplies it to the views. It is public, so a caller can force a state
     * that the version check would not pick.
     */
    public void changeStatus(int status) {
        currentState = status;
        checkState();
    }

    /**
     * Works out the state from version and owner. With no published object, or with no local copy
     * and notDownloaded false, the state stays as it was.
     */
    private void checkMapRatingState() {
        if((privateParseObject != null || currentMapFile != null) && currentParseObject != null) {
            if (currentMapFile != null) {
                // The file receives the published version and owner and then answers canSendUpdate
                // and isUpdateAvailable itself. Send update is checked first, so it wins if both
                // hold.
                currentMapFile.setUpdateCheck(currentParseObject.getInt("MapVersion"), currentParseObject.getString("Owner"));
                if(currentMapFile.canSendUpdate())
                    changeStatus(STATE_SEND_UPDATE);
                else if(currentMapFile.isUpdateAvailable())
                    changeStatus(STATE_UPDATABLE);
                else
                    changeStatus(STATE_DOWNLOADED);
            } else if(privateParseObject != null) {
                // Example: with the same owner, local MapVersion 3 and published 2 gives
                // STATE_SEND_UPDATE, and local 1 gives STATE_UPDATABLE. Equal versions or a
                // different owner give STATE_DOWNLOADED.
                if(privateParseObject.getString("Owner").equals(currentParseObject.getString("Owner")) && privateParseObject.getInt("MapVersion") > currentParseObject.getInt("MapVersion"))
                    changeStatus(STATE_SEND_UPDATE);
                else if(privateParseObject.getString("Owner").equals(currentParseObject.getString("Owner")) && privateParseObject.getInt("MapVersion") < currentParseObject.getInt("MapVersion"))
                    changeStatus(STATE_UPDATABLE);
                else
                    changeStatus(STATE_DOWNLOADED);
            }
        } else if(notDownloaded)
            changeStatus(STATE_DOWNLOADABLE);
    }

    /**
     * Does nothing until the views exist. Each call installs a fresh rating listener, replacing
     * the previous one, and then sets the visibility and label for currentState.
     */
    private void checkState() {
        if(ratingBar == null)
            return;
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // Ignores programmatic changes, including the setRating call below that runs after the
            // dialog returns. A rating needs a signed-in user to own it.
            if(fromUser && ParseUser.getCurrentUser() != null) {
                MapMakerSendRateFragment fragment = new MapMakerSendRateFragment();
                Bundle bundle = new Bundle();
                bundle.putFloat("ratingValue", rating);
                fragment.setArguments(bundle);
                fragment.show(getChildFragmentManager(), "rate");
                // Runs when the rate dialog returns; a null bundle leaves the rating and counters
                // unchanged.
                fragment.setOnFragmentDataExchange(resultBundle -> {
                    if(resultBundle != null) {
                        float currentRate;
                        // Stays 0 for a first rating, so the whole new rate is added to TotalRate.
                        // For a repeat rating, the earlier value is taken out again.
                        float oldRate = 0;
                        currentRate = resultBundle.getFloat("Rate");
                        ratingBar.setRating(currentRate);
                        // First rating by this user: a record holding the map's object id and the
                        // user's id is created, and TotalRated goes up by one.
                        if(rateObj == null) {
                            rateObj = new ParseObject("TiledMapRating");
                            rateObj.put("MapObj", currentParseObject.getObjectId());
                            rateObj.put("Owner", ParseUser.getCurrentUser().getObjectId());
                            currentParseObject.increment("TotalRated");
                        } else
                            oldRate = (float)rateObj.getDouble("Rate");
                        // Adds only the change. An earlier rate of 3 and a new rate of 5 add 2 to
                        // TotalRate, while TotalRated stays the same.
                        currentParseObject.increment("TotalRate", -oldRate+currentRate);
                        int totalRated = currentParseObject.getInt("TotalRated");
                        float totalRate = (float)currentParseObject.getDouble("TotalRate");
                        // Stores the average of all ratings; for example, a TotalRate of 14 over a
                        // TotalRated of 4 puts 3.5 in Rate.
                        currentParseObject.put("Rate", totalRate/totalRated);
                        // Saved without a callback, so a failed save of the map's totals is not
                        // reported here.
                        currentParseObject.saveInBackground();
                        rateObj.put("Rate", currentRate);
                        // Refreshes the page so the rating text shows the new average.
                        prepareView();
                        // All three callbacks are empty, so the outcome of saving the rating
                        // record is ignored.
                        ParseUtils.getInstance().Save(getContext(), rateObj, null, new ParseUtils.OnPinAndSaveListener() {
                            @Override
                            public void onSavedCorrectly(HashMap<String, Object> extras, boolean isPinned) {
                            }

                            @Override
                            public void onSavedError(ParseException e, HashMap<String, Object> extras, boolean isPinned) {
                            }

                            @Override
                            public void onSavedConnectionError(HashMap<String, Object> extras) {
                            }
                        }, true);
                    }
                });
            }
        });
        // Every state starts from a visible button; only one branch of STATE_DOWNLOADED hides it.
        downloadButton.setVisibility(View.VISIBLE);
        switch (currentState) {
            case STATE_DOWNLOADABLE:
                feedback.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);
                downloadButton.setText(R.string.adv_map_maker_map_download);
                break;
            case STATE_UPDATABLE:
                // Signed-in users who do not own the published map always see the rating bar.
                // Signed-out users and the owner see it only when the local file's owner differs
                // from the published one or, failing that, when the local Parse object's owner
                // differs; otherwise it is hidden.
                if (ParseUser.getCurrentUser() == null || (ParseUser.getCurrentUser().getObjectId().equals(currentParseObject.getString("Owner")))) {
                    if (currentMapFile != null && !currentMapFile.getParseOwnerObjectId().equals(currentParseObject.getString("Owner"))) {
                        feedback.setVisibility(View.VISIBLE);
                        ratingBar.setVisibility(View.VISIBLE);
                    } else if(privateParseObject == null || (privateParseObject.getString("Owner").equals(currentParseObject.getString("Owner")))) {
                        feedback.setVisibility(View.GONE);
                        ratingBar.setVisibility(View.GONE);
                    } else {
                        feedback.setVisibility(View.VISIBLE);
                        ratingBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    feedback.setVisibility(View.VISIBLE);
                    ratingBar.setVisibility(View.VISIBLE);
                }
                // Shows the user's earlier rating. The listener ignores this change because it
                // does not come from the user.
                if(rateObj != null) {
                    ratingBar.setRating((float)rateObj.getDouble("Rate"));
                }
                downloadButton.setText(R.string.adv_map_maker_map_update);
                break;
            case STATE_DOWNLOADED:
                // Same rating-bar rule as STATE_UPDATABLE.
                if (ParseUser.getCurrentUser() == null || (ParseUser.getCurrentUser().getObjectId().equals(currentParseObject.getString("Owner")))) {
                    if (currentMapFile != null && !currentMapFile.getParseOwnerObjectId().equals(currentParseObject.getString("Owner"))) {
                        feedback.setVisibility(View.VISIBLE);
                        ratingBar.setVisibility(View.VISIBLE);
                    } else if(privateParseObject == null || (privateParseObject.getString("Owner").equals(currentParseObject.getString("Owner")))) {
                        feedback.setVisibility(View.GONE);
                        ratingBar.setVisibility(View.GONE);
                    } else {
                        feedback.setVisibility(View.VISIBLE);
                        ratingBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    feedback.setVisibility(View.VISIBLE);
                    ratingBar.setVisibility(View.VISIBLE);
                }
                if(rateObj != null) {
                    ratingBar.setRating((float)rateObj.getDouble("Rate"));
                }
                // Open is offered only without privateParseObject; the next state shows the button
                // again.
                if(privateParseObject == null)
                    downloadButton.setText(R.string.adv_map_maker_map_open);
                else
                    downloadButton.setVisibility(View.GONE);
                break;
            case STATE_SEND_UPDATE:
                // Rating controls are hidden, and the button offers to send the local update.
                feedback.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);
                downloadButton.setText(R.string.adv_map_maker_send_update);
        }
    }

    /**
     * The tap handler skips the call while this is null but still shows the spinner.
     */
    public void setMapMakerOnMapDetailsPageListener(MapMakerOnMapDetailsPageListener newListener) {
        listener = newListener;
    }

    /**
     * Puts a centred white spinner on the button and disables it, which stops repeat taps until
     * clearLoad runs.
     */
    private void showProgressCenter() {
        DrawableButtonExtensionsKt.showProgress(downloadButton, (ProgressParams params) -> {
            params.setProgressColor(Color.WHITE);
            params.setGravity(DrawableButton.GRAVITY_CENTER);
            return Unit.INSTANCE;
        });
        downloadButton.setEnabled(false);
    }

    public void clearLoad() {
        // Null before onCreateView has bound the button.
        if(downloadButton != null) {
            downloadButton.setEnabled(true);
            DrawableButtonExtensionsKt.hideProgress(downloadButton);
        }
    }

    /**
     * Does nothing without a published object. It recomputes the state, installs the tap handler
     * and fills every text view, and is called from onCreateView, from setCurrentParseObject and
     * after each rating.
     */
    public void prepareView() {

        if(currentParseObject == null)
            return;
        checkMapRatingState();

        downloadButton.setOnClickListener(view -> {
                // currentState is read at tap time, so later state changes need no new handler.
                // Open is the only action without a spinner.
                switch (currentState) {
                    case STATE_DOWNLOADABLE:
                        if(listener != null)
                            listener.downloadClicked();
                        showProgressCenter();
                        break;
                    case STATE_DOWNLOADED:
                        if(listener != null)
                            listener.openClicked();
                        break;
                    case STATE_UPDATABLE:
                        if(listener != null)
                            listener.updateClicked();
                        showProgressCenter();
                        break;
                    case STATE_SEND_UPDATE:
                        if(listener != null)
                            listener.sendUpdateClicked();
                        showProgressCenter();
                        break;
                }
        });

        title.setText(currentParseObject.getString("Title"));
        desc.setText(currentParseObject.getString("Desc"));
        // One decimal in the device locale; for example, 3.46 shows as 3.5.
        rating.setText(String.format(Locale.getDefault(),"%.01f", currentParseObject.getDouble("Rate")));
        // DownloadNumber fills both this view and downloadInfo.
        downloads.setText(""+currentParseObject.getInt("DownloadNumber"));
        mapVersion.setText(""+currentParseObject.getInt("MapVersion"));
        updateTime.setText(formatter.format(currentParseObject.getUpdatedAt()));
        downloadInfo.setText(""+currentParseObject.getInt("DownloadNumber"));
        author.setText(currentParseObject.getString("Author"));
        editorVersion.setText(currentParseObject.getString("EditorVersionString"));
        // Utils turns the stored language code into a display name.
        lang.setText(Utils.getInstance().getLanguageFromCode(currentParseObject.getString("Language")));
    }

}
