/*
 * Ties the views of the formattable toolbar layout to typed fields, so callers can reach each
 * formatting button without doing their own lookups. Either inflate overload creates the layout
 * and passes its root to bind. bind looks up every required child by id and builds the binding
 * through the private constructor. bind can also be called on a view tree that already exists. A
 * layout missing any expected id makes bind throw instead of returning a partial binding.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cytevo.framework.R;

public final class FrameworkFragmentFormattableToolbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView addLinkBtn;

  @NonNull
  public final ImageView boldBtn;

  @NonNull
  public final ImageView charPaintBtn;

  @NonNull
  public final ImageView customBtn1;

  @NonNull
  public final ImageView customBtn2;

  @NonNull
  public final RelativeLayout fontColorBtn;

  /**
   * This is the root LinearLayout itself, not a child, so it is the same object that getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout formatterView;

  @NonNull
  public final ImageView italicBtn;

  @NonNull
  public final ImageView resetFormatBtn;

  @NonNull
  public final ImageView underlineBtn;

  /**
   * Private, so every instance comes from bind, which checks each argument before construction.
   */
  private FrameworkFragmentFormattableToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView addLinkBtn, @NonNull ImageView boldBtn, @NonNull ImageView charPaintBtn,
      @NonNull ImageView customBtn1, @NonNull ImageView customBtn2,
      @NonNull RelativeLayout fontColorBtn, @NonNull LinearLayout formatterView,
      @NonNull ImageView italicBtn, @NonNull ImageView resetFormatBtn,
      @NonNull ImageView underlineBtn) {
    this.rootView = rootView;
    this.addLinkBtn = addLinkBtn;
    this.boldBtn = boldBtn;
    this.charPaintBtn = charPaintBtn;
    this.customBtn1 = customBtn1;
    this.customBtn2 = customBtn2;
    this.fontColorBtn = fontColorBtn;
    this.formatterView = formatterView;
    this.italicBtn = italicBtn;
    this.resetFormatBtn = resetFormatBtn;
    this.underlineBtn = underlineBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkFragmentFormattableToolbarBinding inflate(
      @NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no container layout params and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkFragmentFormattableToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for that container. attachToRoot is
    // false, so the view is not added here; attaching is left to the next step.
    View root = inflater.inflate(R.layout.framework_fragment_formattable_toolbar, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkFragmentFormattableToolbarBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id kept for the error message.
    int id;
    // The lookups run in order and the block is left at the first null, so only the first missing
    // id is reported. For example, if bold_btn is absent, id still holds R.id.bold_btn at the
    // break, and the exception names it even if later views are missing too.
    missingId: {
      id = R.id.add_link_btn;
      ImageView addLinkBtn = ViewBindings.findChildViewById(rootView, id);
      if (addLinkBtn == null) {
        break missingId;
      }

      id = R.id.bold_btn;
      ImageView boldBtn = ViewBindings.findChildViewById(rootView, id);
      if (boldBtn == null) {
        break missingId;
      }

      id = R.id.char_paint_btn;
      ImageView charPaintBtn = ViewBindings.findChildViewById(rootView, id);
      if (charPaintBtn == null) {
        break missingId;
      }

      id = R.id.custom_btn_1;
      ImageView customBtn1 = ViewBindings.findChildViewById(rootView, id);
      if (customBtn1 == null) {
        break missingId;
      }

      id = R.id.custom_btn_2;
      ImageView customBtn2 = ViewBindings.findChildViewById(rootView, id);
      if (customBtn2 == null) {
        break missingId;
      }

      id = R.id.font_color_btn;
      RelativeLayout fontColorBtn = ViewBindings.findChildViewById(rootView, id);
      if (fontColorBtn == null) {
        break missingId;
      }

      // The root is cast rather than looked up because the formatter view is the root. A root that
      // is not a LinearLayout fails here with a ClassCastException.
      LinearLayout formatterView = (LinearLayout) rootView;

      id = R.id.italic_btn;
      ImageView italicBtn = ViewBindings.findChildViewById(rootView, id);
      if (italicBtn == null) {
        break missingId;
      }

      id = R.id.reset_format_btn;
      ImageView resetFormatBtn = ViewBindings.findChildViewById(rootView, id);
      if (resetFormatBtn == null) {
        break missingId;
      }

      id = R.id.underline_btn;
      ImageView underlineBtn = ViewBindings.findChildViewById(rootView, id);
      if (underlineBtn == null) {
        break missingId;
      }

      // Reached only after all nine child lookups succeed.
      return new FrameworkFragmentFormattableToolbarBinding((LinearLayout) rootView, addLinkBtn,
          boldBtn, charPaintBtn, customBtn1, customBtn2, fontColorBtn, formatterView, italicBtn,
          resetFormatBtn, underlineBtn);
    }
    // Runs only after a break, because the success path returns inside the block. It turns the
    // numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
