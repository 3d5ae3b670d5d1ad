// Written as Android's view binding generates it from fragment_thub_facebook.xml.
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import com.vallenor.library.R;

/**
 * Direct references to the views of the web login layout.
 */
public final class FragmentThubFacebookBinding {
  private final FrameLayout rootView;
  public final WebView webview;
  public final FrameLayout webviewFrame;
  public final ProgressBar waitSpinner;

  private FragmentThubFacebookBinding(FrameLayout rootView) {
    this.rootView = rootView;
    this.webview = rootView.findViewById(R.id.webview);
    // webviewFrame is the root itself, so both fields name the same FrameLayout.
    this.webviewFrame = rootView;
    this.waitSpinner = rootView.findViewById(R.id.wait_spinner);
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and then adds by hand, so the layout's own root is bound, not parent.
   */
  public static FragmentThubFacebookBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_thub_facebook, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws ClassCastException unless rootView is a FrameLayout.
   */
  public static FragmentThubFacebookBinding bind(View rootView) {
    return new FragmentThubFacebookBinding((FrameLayout) rootView);
  }
}
