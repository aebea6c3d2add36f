/*
 * Ties the login layout's views to typed fields: the email and password inputs, the login,
 * register and privacy buttons, the forgot-password link, the sign-in images and the logo. Both
 * inflate overloads create the layout from its resource and pass the root to bind. bind fetches
 * all ten children by id and hands them to the private constructor. bind also works on a view tree
 * that is already inflated. Each field is final and set once, so a binding stays tied to one view
 * tree. A missing id makes bind throw, and no binding is returned.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cytevo.framework.R;
import com.cytevo.framework.view.FontableEditText;
import com.cytevo.framework.view.FontableTextView;

public final class FrameworkFragmentLoginBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. Unlike the public fields, it is the root
   * itself, not a looked-up child.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * A child FrameLayout found by id like the other fields. It is not the root.
   */
  @NonNull
  public final FrameLayout dummy;

  @NonNull
  public final FontableEditText frameworkEmail;

  @NonNull
  public final ImageView frameworkFacebookSignin;

  @NonNull
  public final ImageView frameworkGoogleSignin;

  @NonNull
  public final FontableTextView frameworkLinkForgot;

  @NonNull
  public final Button frameworkLogin;

  @NonNull
  public final ImageView frameworkLogoImage;

  @NonNull
  public final FontableEditText frameworkPassword;

  @NonNull
  public final Button frameworkPrivacyBtn;

  @NonNull
  public final Button frameworkRegister;

  /**
   * Private, so an instance exists only after bind has found every view.
   */
  private FrameworkFragmentLoginBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout dummy, @NonNull FontableEditText frameworkEmail,
      @NonNull ImageView frameworkFacebookSignin, @NonNull ImageView frameworkGoogleSignin,
      @NonNull FontableTextView frameworkLinkForgot, @NonNull Button frameworkLogin,
      @NonNull ImageView frameworkLogoImage, @NonNull FontableEditText frameworkPassword,
      @NonNull Button frameworkPrivacyBtn, @NonNull Button frameworkRegister) {
    this.rootView = rootView;
    this.dummy = dummy;
    this.frameworkEmail = frameworkEmail;
    this.frameworkFacebookSignin = frameworkFacebookSignin;
    this.frameworkGoogleSignin = frameworkGoogleSignin;
    this.frameworkLinkForgot = frameworkLinkForgot;
    this.frameworkLogin = frameworkLogin;
    this.frameworkLogoImage = frameworkLogoImage;
    this.frameworkPassword = frameworkPassword;
    this.frameworkPrivacyBtn = frameworkPrivacyBtn;
    this.frameworkRegister = frameworkRegister;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkFragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent, so the root gets no container layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkFragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the inflater never adds the view itself. The parent only
    // supplies layout params, and attaching is done by the next step.
    View root = inflater.inflate(R.layout.framework_fragment_login, parent, false);
    if (attachToParent) {
      // When attachToParent is true, a null parent makes this throw a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkFragmentLoginBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id kept for the error message.
    int id;
    // id is updated before each lookup, so at a break it names the view that was not found. The
    // checks stop at the first failure. For example, if dummy is missing, the error names dummy
    // even when all nine later views are also missing.
    missingId: {
      id = R.id.dummy;
      FrameLayout dummy = ViewBindings.findChildViewById(rootView, id);
      if (dummy == null) {
        break missingId;
      }

      id = R.id.framework_email;
      FontableEditText frameworkEmail = ViewBindings.findChildViewById(rootView, id);
      if (frameworkEmail == null) {
        break missingId;
      }

      id = R.id.framework_facebook_signin;
      ImageView frameworkFacebookSignin = ViewBindings.findChildViewById(rootView, id);
      if (frameworkFacebookSignin == null) {
        break missingId;
      }

      id = R.id.framework_google_signin;
      ImageView frameworkGoogleSignin = ViewBindings.findChildViewById(rootView, id);
      if (frameworkGoogleSignin == null) {
        break missingId;
      }

      id = R.id.framework_link_forgot;
      FontableTextView frameworkLinkForgot = ViewBindings.findChildViewById(rootView, id);
      if (frameworkLinkForgot == null) {
        break missingId;
      }

      id = R.id.framework_login;
      Button frameworkLogin = ViewBindings.findChildViewById(rootView, id);
      if (frameworkLogin == null) {
        break missingId;
      }

      id = R.id.framework_logoImage;
      ImageView frameworkLogoImage = ViewBindings.findChildViewById(rootView, id);
      if (frameworkLogoImage == null) {
        break missingId;
      }

      id = R.id.framework_password;
      FontableEditText frameworkPassword = ViewBindings.findChildViewById(rootView, id);
      if (frameworkPassword == null) {
        break missingId;
      }

      id = R.id.framework_privacy_btn;
      Button frameworkPrivacyBtn = ViewBindings.findChildViewById(rootView, id);
      if (frameworkPrivacyBtn == null) {
        break missingId;
      }

      id = R.id.framework_register;
      Button frameworkRegister = ViewBindings.findChildViewById(rootView, id);
      if (frameworkRegister == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast with a ClassCastException, even though
      // every child was found.
      return new FrameworkFragmentLoginBinding((FrameLayout) rootView, dummy, frameworkEmail,
          frameworkFacebookSignin, frameworkGoogleSignin, frameworkLinkForgot, frameworkLogin,
          frameworkLogoImage, frameworkPassword, frameworkPrivacyBtn, frameworkRegister);
    }
    // Reached only through a break. It resolves id to its full resource name so the message
    // identifies which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
