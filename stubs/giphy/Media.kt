// Stand-in for Giphy's UI SDK (com.giphy.sdk:ui), which no registry here serves: the members that
// MediaPickerFragment calls, and nothing of Giphy's service.
package com.giphy.sdk.core.models

/** A GIF and its renditions. */
class Media(val images: Images)

class Images(val fixedWidth: Image?)

class Image(val gifUrl: String?, val width: Int, val height: Int)
