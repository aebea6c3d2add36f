/*
 * Hosts the shared login fragment and turns its sign-in callbacks into an activity result.
 * onCreate places the fragment in the container with an icon argument, then registers a callback
 * where most sign-in paths first tag the current Parse user through addAuthorName and then call
 * didLogin. didLogin offers to link an external account and, on either answer, returns RESULT_OK
 * through returnHome. The toolbar's navigation button instead ends with RESULT_CANCELED. Activity
 * results are forwarded to the fragment so its sign-in flows can finish.
 */
package com.cytevo.tiledmapmaker.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cytevo.framework.fragments.LoginFragment;
import com.cytevo.framework.listeners.OnFragmentListener;
import com.cytevo.framework.listeners.OnLoginPageCallback;
import com.cytevo.tiledmapmaker.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseUser;

public class LoginActivity extends AppCompatActivity implements OnFragmentListener {


    /**
     * Created in onCreate and reused by onActivityResult, which forwards every result to it.
     */
    LoginFragment               loginFragment;


    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(v -> {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        });

        FragmentManager     fm = getSupportFragmentManager();
        Bundle              args;

        args = new Bundle();
        // The fragment reads its header image from the "icon" argument.
        args.putInt("icon", R.drawable.login_icon);

        loginFragment = new LoginFragment();
        loginFragment.setArguments(args);

        fm.beginTransaction()
                .replace(R.id.container, loginFragment, "login").commit();
        loginFragment.setOnLoginPageCallback(new OnLoginPageCallback() {
            @Override
            public void onSignInWithEmail()
            {
                // Unlike the other paths, email sign-up does not call didLogin, so the activity
                // stays open here.
                addAuthorName();
            }

            @Override
            public void onSignInWithGoogle()
            {
                addAuthorName();
                didLogin();
            }

            @Override
            public void onSignInWithFB()
            {
                addAuthorName();
                didLogin();
            }

            @Override
            public void onLoginWithGoogle()
            {
                addAuthorName();
                didLogin();
            }

            @Override
            public void onLoginWithFacebook()
            {
                addAuthorName();
                didLogin();
            }

            @Override
            public void onLoginWithEmail()
            {
                // Email login skips addAuthorName, so "Author" and "TileMap" are not written on
                // this path.
                didLogin();
            }
        });
        createView();
    }

    private void didLogin()
    {
        // With no logged-in user nothing happens: no dialog appears, and the activity neither sets
        // a result nor finishes.
        if (ParseUser.getCurrentUser() != null) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

            builder.setTitle(R.string.framework_connect_patreon);
            builder.setMessage(R.string.framework_connect_patreon_msg);
            builder.setPositiveButton(R.string.yes, ((dialog, which) -> {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The current user's object id is sent as the state parameter so the authorization
                // response can be matched to this Parse user.
                i.setData(Uri.parse("https://www.patreon.com/oauth2/authorize?response_type=code&scope=identity+identity%5Bemail%5D&client_id=YOUR_PATREON_CLIENT_ID&redirect_uri=https%3A%2F%2Fwww.auth-portal.example%2FcheckUser.html&state=" + ParseUser.getCurrentUser().getObjectId()));
                startActivity(i);

                // The browser opens as a separate activity. This one finishes with RESULT_OK at
                // once, without waiting for the authorization to complete.
                returnHome();
            }));
            builder.setNegativeButton(R.string.no, ((dialog, which) -> {
                returnHome();
            }));
            builder.show();
        }
    }

    private void returnHome()
    {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Copies the profile "name" into "Author" only when it is present, and always sets "TileMap"
     * to true. The save runs in the background and its result is not checked.
     */
    private void addAuthorName()
    {
        // Skipped entirely when no user is logged in, so nothing is saved.
        if (ParseUser.getCurrentUser() != null) {
            String          namePlayer;

            namePlayer = ParseUser.getCurrentUser().getString("name");
            if (namePlayer != null) {
                ParseUser.getCurrentUser().put("Author", namePlayer);
            }
            ParseUser.getCurrentUser().put("TileMap", true);
            ParseUser.getCurrentUser().saveInBackground();
        }
    }


    private void createView()
    {


    }

    /********************************
     /********************************
     /****** RESTORING STATE  ********
     /********************************
     /********************************/
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }


    public void onFragmentAttached(Fragment fragment, int screen)
    {

    }

    public void onFragmentReady(Fragment fragment, int screen)
    {

    }

    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding lets the fragment receive the results of the sign-in screens it started
        // through this activity.
        loginFragment.onActivityResult(requestCode, resultCode, data);
    }

    /********************************
     /********************************
     /*********** CALLBACKS  *********
     /********************************
     /********************************/
    public void onFragmentCloseAction()
    {
        // Closing the fragment counts as success, the same result that returnHome reports.
        setResult(RESULT_OK, new Intent());
        finish();
    }

}
