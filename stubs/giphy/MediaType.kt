// Stand-in for Giphy's UI SDK (com.giphy.sdk:ui): see Media.kt.
package com.giphy.sdk.core.models.enums

/**
 * Only gif is defined here, while Giphy's enum also has sticker and other kinds.
 */
enum class MediaType { gif }
