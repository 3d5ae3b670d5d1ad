// Written as Android's view binding generates it from fragment_group_media_picker_bottom_sheet.xml.
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.giphy.sdk.ui.views.GiphyGridView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.vallenor.library.R;

/**
 * Holds direct references to the views of the media picker sheet layout, looked up once under its
 * LinearLayout root.
 */
public final class FragmentGroupMediaPickerBottomSheetBinding {
  private final LinearLayout rootView;
  public final MaterialButton gifButton;
  public final GiphyGridView giphyPicker;
  public final LinearLayout libraryAccessLayout;
  public final MaterialButton libraryButton;
  public final RecyclerView libraryPicker;
  public final Button requestLibraryAccess;
  public final TextInputLayout search;
  public final TextInputEditText searchInput;

  /**
   * Each field takes whatever findViewById finds under rootView; an id missing from the inflated
   * layout leaves that field null rather than failing here.
   */
  private FragmentGroupMediaPickerBottomSheetBinding(LinearLayout rootView) {
    this.rootView = rootView;
    this.gifButton = rootView.findViewById(R.id.gif_button);
    this.giphyPicker = rootView.findViewById(R.id.giphy_picker);
    this.libraryAccessLayout = rootView.findViewById(R.id.library_access_layout);
    this.libraryButton = rootView.findViewById(R.id.library_button);
    this.libraryPicker = rootView.findViewById(R.id.library_picker);
    this.requestLibraryAccess = rootView.findViewById(R.id.request_library_access);
    this.search = rootView.findViewById(R.id.search);
    this.searchInput = rootView.findViewById(R.id.search_input);
  }

  /**
   * Returns the view passed to bind, not the parent it may have been added to.
   */
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without attaching, so the returned root is always the layout's own view, then adds it
   * by hand; parent must not be null when attachToParent is true.
   */
  public static FragmentGroupMediaPickerBottomSheetBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_group_media_picker_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the layout's LinearLayout root; any other view makes the cast throw
   * ClassCastException.
   */
  public static FragmentGroupMediaPickerBottomSheetBinding bind(View rootView) {
    return new FragmentGroupMediaPickerBottomSheetBinding((LinearLayout) rootView);
  }
}
