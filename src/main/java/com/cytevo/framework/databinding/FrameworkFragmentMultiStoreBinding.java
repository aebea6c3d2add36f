/*
 * Ties the multi-store screen's views to typed fields: the top bar with its back button, image,
 * title and counter, the tab selector and the recycler view. The inflate overloads create the
 * layout and pass its root to bind. bind casts the root and looks up seven children by id, then
 * calls the private constructor. A binding can also be made from an existing view by calling bind
 * directly. If any child id is missing, bind throws and no binding is built.
 */
package com.cytevo.framework.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cytevo.framework.R;
import com.cytevo.framework.view.FontableTextView;
import com.google.android.material.tabs.TabLayout;

public final class FrameworkFragmentMultiStoreBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * This is the root CoordinatorLayout itself, so it is the same object as rootView and getRoot.
   */
  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final ImageView frameworkStoreBack;

  @NonNull
  public final FontableTextView frameworkStoreCounter;

  @NonNull
  public final ImageView frameworkStoreImage;

  @NonNull
  public final TabLayout frameworkStoreSelector;

  @NonNull
  public final FontableTextView frameworkStoreTitle;

  @NonNull
  public final RelativeLayout frameworkTopBar;

  @NonNull
  public final RecyclerView myRecyclerView;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private FrameworkFragmentMultiStoreBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout coordinator, @NonNull ImageView frameworkStoreBack,
      @NonNull FontableTextView frameworkStoreCounter, @NonNull ImageView frameworkStoreImage,
      @NonNull TabLayout frameworkStoreSelector, @NonNull FontableTextView frameworkStoreTitle,
      @NonNull RelativeLayout frameworkTopBar, @NonNull RecyclerView myRecyclerView) {
    this.rootView = rootView;
    this.coordinator = coordinator;
    this.frameworkStoreBack = frameworkStoreBack;
    this.frameworkStoreCounter = frameworkStoreCounter;
    this.frameworkStoreImage = frameworkStoreImage;
    this.frameworkStoreSelector = frameworkStoreSelector;
    this.frameworkStoreTitle = frameworkStoreTitle;
    this.frameworkTopBar = frameworkTopBar;
    this.myRecyclerView = myRecyclerView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrameworkFragmentMultiStoreBinding inflate(@NonNull LayoutInflater inflater) {
    // The null parent means no container layout params are applied and the view is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrameworkFragmentMultiStoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only for layout params and never attaches the view. Attaching, when
    // requested, happens next.
    View root = inflater.inflate(R.layout.framework_fragment_multi_store, parent, false);
    if (attachToParent) {
      // attachToParent set to true with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrameworkFragmentMultiStoreBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id kept for the error message.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a CoordinatorLayout throws
      // ClassCastException before any child is checked. At that point id has not been assigned,
      // and it is never read on this path.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      // The lookups stop at the first missing view. For example, if framework_store_back is
      // absent, the error names it and the remaining six ids are never checked.
      id = R.id.framework_store_back;
      ImageView frameworkStoreBack = ViewBindings.findChildViewById(rootView, id);
      if (frameworkStoreBack == null) {
        break missingId;
      }

      id = R.id.framework_store_counter;
      FontableTextView frameworkStoreCounter = ViewBindings.findChildViewById(rootView, id);
      if (frameworkStoreCounter == null) {
        break missingId;
      }

      id = R.id.framework_store_image;
      ImageView frameworkStoreImage = ViewBindings.findChildViewById(rootView, id);
      if (frameworkStoreImage == null) {
        break missingId;
      }

      id = R.id.framework_store_selector;
      TabLayout frameworkStoreSelector = ViewBindings.findChildViewById(rootView, id);
      if (frameworkStoreSelector == null) {
        break missingId;
      }

      id = R.id.framework_store_title;
      FontableTextView frameworkStoreTitle = ViewBindings.findChildViewById(rootView, id);
      if (frameworkStoreTitle == null) {
        break missingId;
      }

      id = R.id.framework_top_bar;
      RelativeLayout frameworkTopBar = ViewBindings.findChildViewById(rootView, id);
      if (frameworkTopBar == null) {
        break missingId;
      }

      id = R.id.my_recycler_view;
      RecyclerView myRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (myRecyclerView == null) {
        break missingId;
      }

      // Reached only after all seven lookups return non-null views.
      return new FrameworkFragmentMultiStoreBinding((CoordinatorLayout) rootView, coordinator,
          frameworkStoreBack, frameworkStoreCounter, frameworkStoreImage, frameworkStoreSelector,
          frameworkStoreTitle, frameworkTopBar, myRecyclerView);
    }
    // Only the break path reaches this line. id still holds the value that failed and is turned
    // into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
