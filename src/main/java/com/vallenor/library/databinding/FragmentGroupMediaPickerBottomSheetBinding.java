// Written as Android's view binding generates it from fragment_group_media_picker_bottom_sheet.xml.
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import com.giphy.sdk.ui.views.GiphyGridView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.vallenor.library.R;

public final class FragmentGroupMediaPickerBottomSheetBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton gifButton;

  @NonNull
  public final GiphyGridView giphyPicker;

  @NonNull
  public final LinearLayout libraryAccessLayout;

  @NonNull
  public final MaterialButton libraryButton;

  @NonNull
  public final RecyclerView libraryPicker;

  @NonNull
  public final Button requestLibraryAccess;

  @NonNull
  public final TextInputLayout search;

  @NonNull
  public final TextInputEditText searchInput;

  private FragmentGroupMediaPickerBottomSheetBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton gifButton, @NonNull GiphyGridView giphyPicker,
      @NonNull LinearLayout libraryAccessLayout, @NonNull MaterialButton libraryButton,
      @NonNull RecyclerView libraryPicker, @NonNull Button requestLibraryAccess,
      @NonNull TextInputLayout search, @NonNull TextInputEditText searchInput) {
    this.rootView = rootView;
    this.gifButton = gifButton;
    this.giphyPicker = giphyPicker;
    this.libraryAccessLayout = libraryAccessLayout;
    this.libraryButton = libraryButton;
    this.libraryPicker = libraryPicker;
    this.requestLibraryAccess = requestLibraryAccess;
    this.search = search;
    this.searchInput = searchInput;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGroupMediaPickerBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_group_media_picker_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGroupMediaPickerBottomSheetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.gif_button;
      MaterialButton gifButton = rootView.findViewById(id);
      if (gifButton == null) {
        break missingId;
      }
      id = R.id.giphy_picker;
      GiphyGridView giphyPicker = rootView.findViewById(id);
      if (giphyPicker == null) {
        break missingId;
      }
      id = R.id.library_access_layout;
      LinearLayout libraryAccessLayout = rootView.findViewById(id);
      if (libraryAccessLayout == null) {
        break missingId;
      }
      id = R.id.library_button;
      MaterialButton libraryButton = rootView.findViewById(id);
      if (libraryButton == null) {
        break missingId;
      }
      id = R.id.library_picker;
      RecyclerView libraryPicker = rootView.findViewById(id);
      if (libraryPicker == null) {
        break missingId;
      }
      id = R.id.request_library_access;
      Button requestLibraryAccess = rootView.findViewById(id);
      if (requestLibraryAccess == null) {
        break missingId;
      }
      id = R.id.search;
      TextInputLayout search = rootView.findViewById(id);
      if (search == null) {
        break missingId;
      }
      id = R.id.search_input;
      TextInputEditText searchInput = rootView.findViewById(id);
      if (searchInput == null) {
        break missingId;
      }
      return new FragmentGroupMediaPickerBottomSheetBinding((LinearLayout) rootView, gifButton,
          giphyPicker, libraryAccessLayout, libraryButton, libraryPicker, requestLibraryAccess,
          search, searchInput);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
