/*
 * Runs each sign-in path through ParseUser. logIn and resetPassword read the page's email field,
 * signUp reads the overlay form and creates a user, and socialSignIn hands a provider's auth data
 * to Parse. Required fields are checked by missing before any server call. The results come back
 * in callbacks: an error shows a toast, and a success calls the matching OnLoginPageCallback
 * method. These callbacks use the view binding, so the paths work only after onCreateView.
 */
package com.cytevo.framework.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cytevo.framework.R;
import com.cytevo.framework.databinding.FrameworkFragmentLoginBinding;
import com.cytevo.framework.databinding.FrameworkFragmentSigninBinding;
import com.cytevo.framework.listeners.OnLoginPageCallback;
import com.cytevo.framework.signin.SocialSignIn;
import com.parse.ParseUser;

import java.util.Map;

import bolts.Task;

/**
 * The log in page: email log in, sign up (a form over the page, in `dummy`), a password reset
 * mail, the privacy policy, and Google and Facebook sign-in. The user name of an email account is
 * its email. Each finished path is reported to the OnLoginPageCallback; errors are shown as
 * messages and the page stays.
 */
public class LoginFragment extends Fragment {

    private FrameworkFragmentLoginBinding binding;
    /**
     * Null until the sign-up form is first opened. After that the form is kept and reused, so its
     * text survives a close and a reopen.
     */
    private FrameworkFragmentSigninBinding signUpBinding;
    private OnLoginPageCallback callback;

    public LoginFragment() {
    }

    /** May be set before the view exists; it is read only when a path finishes. */
    public void setOnLoginPageCallback(OnLoginPageCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FrameworkFragmentLoginBinding.inflate(inflater, container, false);
        // getInt gives 0 for a missing key, so without an icon argument the layout's own logo
        // stays.
        if (getArguments() != null && getArguments().getInt("icon") != 0) {
            binding.frameworkLogoImage.setImageResource(getArguments().getInt("icon"));
        }
        binding.frameworkLogin.setOnClickListener(v -> logIn());
        binding.frameworkRegister.setOnClickListener(v -> showSignUp());
        binding.frameworkLinkForgot.setOnClickListener(v -> resetPassword());
        binding.frameworkPrivacyBtn.setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.framework_privacy_url)))));
        binding.frameworkGoogleSignin.setOnClickListener(v -> socialSignIn(SocialSignIn.GOOGLE));
        binding.frameworkFacebookSignin.setOnClickListener(v -> socialSignIn(SocialSignIn.FACEBOOK));
        return binding.getRoot();
    }

    private void logIn() {
        // The non-short-circuit | runs both checks, so both empty fields get their error mark at
        // once. With ||, an empty email would keep the password from being marked.
        if (missing(binding.frameworkEmail) | missing(binding.frameworkPassword)) {
            return;
        }
        // The email is trimmed but the password is sent as typed, so spaces in the password count.
        ParseUser.logInInBackground(text(binding.frameworkEmail), binding.frameworkPassword.getText().toString(), (user, e) -> {
            if (e != null) {
                showMessage(e.getMessage());
            } else if (callback != null) {
                callback.onLoginWithEmail();
            }
        });
    }

    private void showSignUp() {
        if (signUpBinding == null) {
            // The form is inflated straight into the dummy container, and only once, so the
            // listeners below are set only once.
            signUpBinding = FrameworkFragmentSigninBinding.inflate(getLayoutInflater(), binding.dummy, true);
            signUpBinding.frameworkClose.setOnClickListener(v -> binding.dummy.setVisibility(View.GONE));
            signUpBinding.frameworkRegister.setOnClickListener(v -> signUp());
        }
        binding.dummy.setVisibility(View.VISIBLE);
    }

    private void signUp() {
        FrameworkFragmentSigninBinding form = signUpBinding;
        // Uses the same | as logIn, so all four empty fields are marked in one pass.
        if (missing(form.frameworkInsertName) | missing(form.frameworkEmail)
                | missing(form.frameworkPassword) | missing(form.frameworkConfirmPassword)) {
            return;
        }
        String password = form.frameworkPassword.getText().toString();
        // The passwords are compared untrimmed. A mismatch marks only the confirm field and sends
        // nothing.
        if (!password.equals(form.frameworkConfirmPassword.getText().toString())) {
            form.frameworkConfirmPassword.setError(getString(R.string.framework_password_mismatch));
            return;
        }
        String email = text(form.frameworkEmail);
        ParseUser user = new ParseUser();
        // The user name and the email are both the trimmed email, which is what logIn sends as the
        // user name.
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.put("name", text(form.frameworkInsertName));
        user.signUpInBackground(e -> {
            if (e != null) {
                showMessage(e.getMessage());
                return;
            }
            // On success the form closes and its email is copied into the log-in field; the
            // password is not copied.
            binding.dummy.setVisibility(View.GONE);
            binding.frameworkEmail.setText(email);
            showMessage(binding.getRoot().getContext().getString(R.string.framework_signup_done));
            if (callback != null) {
                callback.onSignInWithEmail();
            }
        });
    }

    private void resetPassword() {
        if (missing(binding.frameworkEmail)) {
            return;
        }
        // The toast shows the error text, or the reset-sent text when e is null.
        ParseUser.requestPasswordResetInBackground(text(binding.frameworkEmail), e ->
                showMessage(e != null ? e.getMessage() : binding.getRoot().getContext().getString(R.string.framework_reset_sent)));
    }

    /**
     * A provider's sign-in gives auth data for a Parse user: a new one is a sign-up, an
     * existing one a log in.
     */
    private void socialSignIn(String provider) {
        SocialSignIn.signIn(getActivity(), provider, new SocialSignIn.Callback() {
            @Override
            public void onSignedIn(Map<String, String> authData) {
                // The continuation runs on the UI thread executor because it shows toasts and
                // calls the page callback. Any provider other than GOOGLE falls to the Facebook
                // pair of callbacks.
                ParseUser.logInWithInBackground(provider, authData).continueWith(task -> {
                    if (task.getError() != null) {
                        showMessage(task.getError().getMessage());
                    } else if (callback != null) {
                        boolean isNew = task.getResult().isNew();
                        if (provider.equals(SocialSignIn.GOOGLE)) {
                            if (isNew) callback.onSignInWithGoogle(); else callback.onLoginWithGoogle();
                        } else {
                            if (isNew) callback.onSignInWithFB(); else callback.onLoginWithFacebook();
                        }
                    }
                    // The continuation's result is not used.
                    return null;
                }, Task.UI_THREAD_EXECUTOR);
            }

            @Override
            public void onFailed(String message) {
                showMessage(message);
            }
        });
    }

    /** Marks an empty field as required; true when it is empty. */
    private boolean missing(EditText field) {
        // The text is trimmed first, so a field holding only spaces counts as empty.
        if (text(field).isEmpty()) {
            field.setError(getString(R.string.framework_field_required));
            return true;
        }
        return false;
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }

    private void showMessage(String message) {
        Toast.makeText(binding.getRoot().getContext(), message, Toast.LENGTH_LONG).show();
    }
}
