/*
 * Ties the sign-in form's views to typed fields: the name, email, password and confirm-password
 * inputs, the close image and the register text. The inflate overloads build the layout and pass
 * its root to bind. bind fetches six children by id and passes them, with the root cast to
 * LinearLayout, to the private constructor. bind can also wrap a view tree that already exists. A
 * missing id makes bind throw instead of returning a binding.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cytevo.framework.R;
import com.cytevo.framework.view.FontableEditText;
import com.cytevo.framework.view.FontableTextView;

public final class FrameworkFragmentSigninBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView frameworkClose;

  @NonNull
  public final FontableEditText frameworkConfirmPassword;

  @NonNull
  public final FontableEditText frameworkEmail;

  @NonNull
  public final FontableEditText frameworkInsertName;

  @NonNull
  public final FontableEditText frameworkPassword;

  @NonNull
  public final FontableTextView frameworkRegister;

  /**
   * Private, so a binding exists only after bind has found every input.
   */
  private FrameworkFragmentSigninBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView frameworkClose, @NonNull FontableEditText frameworkConfirmPassword,
      @NonNull FontableEditText frameworkEmail, @NonNull FontableEditText frameworkInsertName,
      @NonNull FontableEditText frameworkPassword, @NonNull FontableTextView frameworkRegister) {
    this.rootView = rootView;
    this.frameworkClose = frameworkClose;
    this.frameworkConfirmPassword = frameworkConfirmPassword;
    this.frameworkEmail = frameworkEmail;
    this.frameworkInsertName = frameworkInsertName;
    this.frameworkPassword = frameworkPassword;
    this.frameworkRegister = frameworkRegister;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkFragmentSigninBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives the root no container layout params, and the view stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkFragmentSigninBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so only layout params come from parent. Attaching is a separate step
    // below.
    View root = inflater.inflate(R.layout.framework_fragment_signin, parent, false);
    if (attachToParent) {
      // This throws a NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkFragmentSigninBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id kept for the error message.
    int id;
    // The lookups stop at the first null. For example, with framework_email missing, id holds
    // R.id.framework_email at the break, and that name appears in the exception.
    missingId: {
      id = R.id.framework_close;
      ImageView frameworkClose = ViewBindings.findChildViewById(rootView, id);
      if (frameworkClose == null) {
        break missingId;
      }

      id = R.id.framework_confirm_password;
      FontableEditText frameworkConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (frameworkConfirmPassword == null) {
        break missingId;
      }

      id = R.id.framework_email;
      FontableEditText frameworkEmail = ViewBindings.findChildViewById(rootView, id);
      if (frameworkEmail == null) {
        break missingId;
      }

      id = R.id.framework_insert_name;
      FontableEditText frameworkInsertName = ViewBindings.findChildViewById(rootView, id);
      if (frameworkInsertName == null) {
        break missingId;
      }

      id = R.id.framework_password;
      FontableEditText frameworkPassword = ViewBindings.findChildViewById(rootView, id);
      if (frameworkPassword == null) {
        break missingId;
      }

      id = R.id.framework_register;
      FontableTextView frameworkRegister = ViewBindings.findChildViewById(rootView, id);
      if (frameworkRegister == null) {
        break missingId;
      }

      // The root cast fails with ClassCastException if the layout's root is not a LinearLayout.
      return new FrameworkFragmentSigninBinding((LinearLayout) rootView, frameworkClose,
          frameworkConfirmPassword, frameworkEmail, frameworkInsertName, frameworkPassword,
          frameworkRegister);
    }
    // Only a break reaches here. It converts id to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
