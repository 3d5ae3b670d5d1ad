/*
 * Bottom-sheet picker that lets a chat user choose media from the device library shown in a grid,
 * from trending or searched Giphy GIFs, or from the camera. onCreateView builds an activity-scoped
 * MediaPickerViewModel, wires the two tab buttons, the search field and the Giphy callback, then
 * opens the library tab. The camera and storage permission launchers call showCamera or
 * initiMediaLibrary once the user grants access. Camera results go through startForResult, which
 * measures the media against MAX_MEDIA_FILESIZE and builds a thumbnail. selectMedia, the Giphy
 * callback and the camera result each end by handing a LibraryItemDataModel to
 * panelContext.fragmentSelected.
 */
package com.vallenor.library.features.common.chats.mediapicker

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.area.GroupsChatsArea
import com.vallenor.library.databinding.FragmentGroupMediaPickerBottomSheetBinding
import com.vallenor.library.features.common.AbstractBottomSheetDialogFragment
import com.vallenor.library.features.common.chats.media.MediaPickerViewModel
import com.vallenor.library.util.DeviceUtil
import com.vallenor.library.util.FileUtils
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.core.models.enums.MediaType
import com.giphy.sdk.ui.Giphy
import com.giphy.sdk.ui.pagination.GPHContent
import com.giphy.sdk.ui.views.GPHGridCallback
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.ByteArrayOutputStream

class MediaPickerFragment : AbstractBottomSheetDialogFragment<GroupsChatsArea, LibAbstractActivity<LibApplication>>() {

    companion object {
        private const val DEBUG = false
        private val TAG = MediaPickerFragment::class.java.simpleName
        /**
         * Upper limit for captured media: 26214400 bytes is 25 × 1024 × 1024. A capture measured
         * above it shows showTooBigAlert and is not selected.
         */
        const val MAX_MEDIA_FILESIZE = 26214400L //bytes

        /**
         * Copies any given args into a fresh Bundle, so arguments is non-null even when args is
         * null.
         */
        fun newInstance(args: Bundle? = null): MediaPickerFragment {
            val fragment = MediaPickerFragment()
            val bundle = Bundle()
            args?.let { bundle.putAll(it) }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Throws if read before onCreateView has assigned _binding.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentGroupMediaPickerBottomSheetBinding? = null
    private lateinit var libraryAdapter: MediaPickerLibraryAdapter
    /**
     * Receives every selection; while it is null, selections are dropped without notice.
     */
    var panelContext: MediaPickerBottomSheetContext? = null
    /**
     * Assigned in onCreateView; later methods dereference it with !!, so they rely on onCreateView
     * having run first.
     */
    private var mediaPickerViewModel: MediaPickerViewModel ?= null
    // Register the launcher and result handler
    private val requestCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // Only a granted permission opens the camera; a denial leaves the sheet unchanged.
                showCamera()
            }
        }

    /**
     * Registered as a property initializer so registration happens during fragment creation, as
     * the Activity Result API requires before the fragment is started.
     */
    private val requestLibraryPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                initiMediaLibrary()
            }
        }

    /**
     * Saves the bitmap into the shared image store with insertImage and parses the returned string
     * into a content Uri, or returns null when insertImage returns null.
     */
    private fun getImageUri(inContext: Context, inImage: Bitmap): Uri? {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path =
            MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Title", null)
        return path?.let { Uri.parse(it) }
    }

    /**
     * Reads OpenableColumns.SIZE from the first row the resolver returns for uri and closes the
     * cursor before returning it. Returns null when owner, its resolver or the cursor is null.
     */
    private fun getSizeFromURI(uri : Uri) : Long? {
        owner?.contentResolver?.let {
            val cursor: Cursor? = it.query(uri, null, null, null, null)
            cursor?.let { cursor -> cursor.moveToFirst()
                val sizeIndex: Int = cursor.getColumnIndex(OpenableColumns.SIZE)
                val size: Long = cursor.getLong(sizeIndex)
                cursor.close()
                return size
            }
        }
        return null
    }

    /**
     * Handles both capture kinds offered by showCamera. Because no output Uri is passed, an image
     * capture returns a small Bitmap under the "data" extra, while a video capture returns its Uri
     * as the result data.
     */
    private val startForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        try {
            if (result.resultCode == RESULT_OK) {
                // A "data" extra marks an image capture; any other OK result is treated as a
                // video.
                if (result.data?.extras?.get("data") != null) {
                    //  was our camera activity IMAGE
                    (result.data?.extras?.get("data") as Bitmap).let { bitmap ->
                        val owner = owner!!
                        // The bitmap is stored first so its size can be measured and a thumbnail
                        // read back from the store.
                        getImageUri(owner, bitmap)?.let { imageUri ->
                            getSizeFromURI(imageUri)?.let { size ->
                                if (size > MAX_MEDIA_FILESIZE) {
                                    // For example, a 30,000,000-byte file exceeds 26,214,400, so
                                    // only the alert appears and nothing is selected.
                                    showTooBigAlert()
                                } else {
                                    // API 29 and later use loadThumbnail at 400×400; older
                                    // versions fetch the MINI_KIND thumbnail by the numeric id
                                    // parsed from the end of the Uri.
                                    val bmp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        owner.contentResolver.loadThumbnail(imageUri, Size(400, 400), null)
                                    } else {
                                        MediaStore.Images.Thumbnails.getThumbnail(
                                            owner.contentResolver, ContentUris.parseId(imageUri), MediaStore.Images.Thumbnails.MINI_KIND, null
                                        )
                                    }
                                    // Camera images are IMAGE cells carrying the stored Uri, the
                                    // thumbnail and the measured size.
                                    panelContext?.fragmentSelected(
                                        LibraryItemDataModel(
                                            MediaCellType.IMAGE,
                                            0,
                                            imageUri,
                                            null, bmp, null, size, null, null
                                        )
                                    )
                                }
                            }
                        }
                    }
                } else {
                    //TODO: has to be Video,  refactor as necessary
                    //result.data.data  holds video
                    result.data?.data?.let { uri ->
                        getSizeFromURI(uri)?.let { size ->
                            if (size > MAX_MEDIA_FILESIZE) {
                                // Same size rule as images: a video over 26,214,400 bytes only
                                // raises the alert.
                                showTooBigAlert()
                            } else {
                                val owner = owner!!

                                // Same version split as for images, but using the video thumbnail
                                // store on older versions.
                                val bmp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    owner.contentResolver.loadThumbnail(uri, Size(400, 400), null)
                                } else {
                                    MediaStore.Video.Thumbnails.getThumbnail(
                                        owner.contentResolver, ContentUris.parseId(uri), MediaStore.Video.Thumbnails.MINI_KIND, null
                                    )
                                }

                                // Camera videos are VIDEO cells with the returned Uri, thumbnail
                                // and size.
                                panelContext?.fragmentSelected(
                                    LibraryItemDataModel(
                                        MediaCellType.VIDEO,
                                        0,
                                        uri,
                                        null, bmp, null, size, null, null
                                    )
                                )
                            }
                        }

                    }
                }
            }
        } catch (e: Throwable) {
            throw e
        }
    }

    /**
     * Shows the library tab, and only when photo library access is held loads the media and
     * observes the ViewModel's list, submitting each new list to the grid adapter.
     */
    private fun initiMediaLibrary() {
        setDisplayLibrary()
        if (DeviceUtil.hasPhotoLibraryAccess(application)) {
            mediaPickerViewModel!!.loadMedia()
            mediaPickerViewModel!!.mediaList.observe(this) {
                libraryAdapter.submitList(it)
            }
        }
    }

    private fun requestCamera() {
        // The outcome arrives in requestCameraPermissionLauncher, which opens the camera on
        // success.
        requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
    private fun requestPhotoLibraryAccess() {
        // Below line is to request runtime permission
        requestLibraryPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Marks the active tab with the themed icon tint on the charcoal transparent background, and
     * the other tab with the light text tint on white.
     */
    private fun setButtonsState(enabledButton: MaterialButton, disabledButton: MaterialButton) {
        enabledButton.iconTint = ColorStateList.valueOf(church!!.themeColor)
        enabledButton.backgroundTintList = ColorStateList.valueOf(
            ResourcesCompat.getColor(
                resources,
                R.color.people_groups_charcoal_transparrent,
                null
            )
        )
        disabledButton.iconTint = ColorStateList.valueOf(
            ResourcesCompat.getColor(
                resources,
                R.color.people_groups_light_text,
                null
            )
        )
        disabledButton.backgroundTintList = ColorStateList.valueOf(Color.WHITE)

    }

    /**
     * Switches to the GIF tab, hiding both library views and showing the Giphy grid and the search
     * field.
     */
    private fun setDisplayGiffy() {
        // Display the gif picker
        val enabledButton = binding.gifButton!!
        val disabledButton = binding.libraryButton!!
        setButtonsState(enabledButton, disabledButton)
        binding.libraryAccessLayout.visibility = View.GONE
        binding.libraryPicker.visibility = View.GONE
        binding.giphyPicker.visibility = View.VISIBLE
        // Trending GIFs are set only when the grid has no content yet, so a search typed earlier
        // survives switching tabs.
        if(binding.giphyPicker.content == null) {
            binding.giphyPicker.content = GPHContent.trendingGifs
        }
        binding.search.visibility = View.VISIBLE
    }

    /**
     * Hides the GIF grid and search, then shows either the library grid or, without access, the
     * layout that asks for it.
     */
    private fun setDisplayLibrary() {
        // Display the library
        val enabledButton = binding.libraryButton!!
        val disabledButton = binding.gifButton!!
        setButtonsState(enabledButton, disabledButton)
        binding.giphyPicker.visibility = View.GONE
        binding.search.visibility = View.GONE
        if (DeviceUtil.hasPhotoLibraryAccess(application)) {
            binding.libraryAccessLayout.visibility = View.GONE
            binding.libraryPicker.visibility = View.VISIBLE
        } else {
            binding.libraryAccessLayout.visibility = View.VISIBLE
            binding.libraryPicker.visibility = View.GONE
        }
    }

    private fun showCamera() {
        // Image capture is the chooser's main intent and video capture is added through
        // EXTRA_INITIAL_INTENTS, so the user can pick either.
        val imageIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val videoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        val intentChooser =
            Intent.createChooser(imageIntent, getString(R.string.chat_media_library_camera_title))
        intentChooser.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            arrayOf(videoIntent)
        )
        startForResult.launch(intentChooser)
    }

    /*
    Shows the selected item's URI details (path, mime-type,
    authority, scheme and resolved file path) in a dialog
    for debugging.
     */
    fun debugMediaItem(item: LibraryItemDataModel) {
        // Items without an image Uri, such as GIFs, show nothing.
        if(item.imageUri == null)
            return

        val owner = owner!!
        val alert = MaterialAlertDialogBuilder(requireContext())
            .setTitle("Screenshot This For Me Please")
            .setMessage(
            "The file at [${item.imageUri!!.path.toString()}] is mime-type {${owner.contentResolver.getType(item.imageUri!!).toString()}} " +
                    "authorized by (" + item.imageUri!!.authority.toString() + ") schemed with <" + item.imageUri!!.scheme.toString() + "> " +
                    "actual path is ~" + FileUtils.getPath(owner, item.imageUri!!) + "~"
        ).setPositiveButton("Ok") { _, _ -> }
        // The dialog lists path, mime type, authority, scheme and the path resolved by
        // FileUtils.getPath.
        owner.showDialog(alert)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Giphy is configured before the layout containing the Giphy grid is inflated.
        Giphy.configure(owner!!, "YOUR_GIPHY_API_KEY")

        // The ViewModel is scoped to the owner activity, so it outlives a recreated fragment. The
        // factory builds it with the application and the owner's content resolver.
        mediaPickerViewModel = ViewModelProvider(owner!!, object : ViewModelProvider.Factory {
            // The factory ignores modelClass and always builds MediaPickerViewModel, hence the
            // unchecked cast.
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return MediaPickerViewModel(application, owner!!.getContentResolver()) as T
            }
        }).get(MediaPickerViewModel::class.java)
        _binding = FragmentGroupMediaPickerBottomSheetBinding.inflate(inflater, container, false)
        binding.root.requestLayout();
        libraryAdapter = MediaPickerLibraryAdapter(this@MediaPickerFragment)
        // Library items are laid out in three columns.
        binding.libraryPicker.layoutManager = GridLayoutManager(owner, 3)
        binding.libraryPicker.adapter = libraryAdapter

        binding.libraryButton.setOnClickListener {
            setDisplayLibrary()
        }

        binding.gifButton.setOnClickListener {
            setDisplayGiffy()
        }
        // The permission result arrives later through requestLibraryPermissionLauncher, so the
        // immediate setDisplayLibrary still reflects the state before the user answers; loading
        // happens in initiMediaLibrary once access is granted.
        binding.requestLibraryAccess.setOnClickListener {
            requestPhotoLibraryAccess()
            setDisplayLibrary()
        }

        // The selected state gets the theme color and every other state gray; the empty int array
        // matches any state, so it has to come last.
        binding.search!!.setBoxStrokeColorStateList(
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(),
                ),
                intArrayOf(
                    church!!.themeColor,
                    ResourcesCompat.getColor(resources, R.color.groups_gray, null),
                ),
            ),
        )
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            // Each change replaces the grid content: typing "cat" searches GIFs for "cat", and
            // clearing the field returns to trending.
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                if (text != null && text.isNotEmpty()) {
                    binding.giphyPicker.content =
                        GPHContent.searchQuery(text.toString(), MediaType.gif)
                } else {
                    binding.giphyPicker.content = GPHContent.trendingGifs
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

        })

        binding.giphyPicker.setCallback(object : GPHGridCallback {
            override fun contentDidUpdate(resultCount: Int) {
            }

            // GIFs carry no Uri or bitmap, only the fixed-width rendition's gifUrl plus its width
            // and height as doubles; a missing gifUrl throws at the !!.
            override fun didSelectMedia(media: Media) {
                val model = LibraryItemDataModel(
                    MediaCellType.GIPHY,0,null, media.images.fixedWidth?.gifUrl!!, null, null, null, media.images.fixedWidth?.width?.toDouble(), media.images.fixedWidth?.height?.toDouble())
                panelContext?.fragmentSelected(model)
            }
        })
        // The sheet always opens on the library tab.
        initiMediaLibrary()
        return binding.root
    }

    /**
     * Shows an error dialog when the device has no camera hardware, opens the camera when
     * permission is held, and otherwise asks for it and leaves opening to
     * requestCameraPermissionLauncher.
     */
    fun selectCamera() {
        val owner = owner!!
        if (!DeviceUtil.checkCameraHardware(owner)) {
            val alert = MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.chat_media_library_error_no_camera)
                .setMessage(R.string.chat_media_library_error_no_camera_message)
                .setPositiveButton("Ok") { _, _ -> }
                owner.showDialog(alert)
        } else {
            // Camera present, permission may still be missing
            if (DeviceUtil.hasCameraAccess(application)) {
                showCamera()
            } else {
                requestCamera()
            }
        }
    }

    /**
     * Library items are forwarded unchanged, with no size check here.
     */
    fun selectMedia(item: LibraryItemDataModel) {

        panelContext?.fragmentSelected(item)
    }

    fun showTooBigAlert() {
        val alert = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.chat_media_library_error_media_too_large)
            .setMessage(R.string.chat_media_library_error_media_too_large_message)
            .setPositiveButton(R.string.ok) { _, _ -> }
        // Shown through owner, so owner must be non-null whenever a capture is too large.
        owner!!.showDialog(alert)
    }

    /**
     * A fun interface, so a lambda can supply fragmentSelected.
     */
    public fun interface MediaPickerFragmentCallback {

        /***
         * A user selected a media file to be used in some context
         * @param libraryItem The selected file
         */
        fun fragmentSelected(libraryItem: LibraryItemDataModel);
    }
}
