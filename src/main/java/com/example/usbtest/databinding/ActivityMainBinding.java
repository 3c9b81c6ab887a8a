/*
 * Binds the views of the activity_main layout to typed fields: a LinearLayout root holding an
 * EditText, a TextView and two Buttons. inflate creates the layout and hands it to bind. bind
 * looks up each child by id and casts the root, so it must receive a view whose root is a
 * LinearLayout.
 */
package com.example.usbtest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.example.usbtest.R;

/**
 * View binding of layout activity_main, in the form the view binding compiler gives it.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText et;

  @NonNull
  public final Button saf;

  @NonNull
  public final TextView tv;

  @NonNull
  public final Button write;

  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull EditText et,
      @NonNull Button saf, @NonNull TextView tv, @NonNull Button write) {
    this.rootView = rootView;
    this.et = et;
    this.saf = saf;
    this.tv = tv;
    this.write = write;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller must add the returned root to a view hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding the view afterwards gives the root layout
    // params from the parent, without attaching it during inflation.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    return new ActivityMainBinding((LinearLayout) rootView, rootView.findViewById(R.id.et),
        rootView.findViewById(R.id.saf), rootView.findViewById(R.id.tv),
        rootView.findViewById(R.id.write));
  }
}
