// Written as Android's view binding generates it from fragment_thub_facebook.xml.
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.vallenor.library.R;

public final class FragmentThubFacebookBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView webview;

  @NonNull
  public final FrameLayout webviewFrame;

  @NonNull
  public final ProgressBar waitSpinner;

  private FragmentThubFacebookBinding(@NonNull FrameLayout rootView, @NonNull WebView webview,
      @NonNull FrameLayout webviewFrame, @NonNull ProgressBar waitSpinner) {
    this.rootView = rootView;
    this.webview = webview;
    this.webviewFrame = webviewFrame;
    this.waitSpinner = waitSpinner;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentThubFacebookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_thub_facebook, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentThubFacebookBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.webview;
      WebView webview = rootView.findViewById(id);
      if (webview == null) {
        break missingId;
      }
      FrameLayout webviewFrame = (FrameLayout) rootView;
      id = R.id.wait_spinner;
      ProgressBar waitSpinner = rootView.findViewById(id);
      if (waitSpinner == null) {
        break missingId;
      }
      return new FragmentThubFacebookBinding((FrameLayout) rootView, webview, webviewFrame, waitSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
