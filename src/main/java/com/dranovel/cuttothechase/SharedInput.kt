package com.dranovel.cuttothechase

import android.net.Uri

/** What was shared to the app: a link to resolve, or a video file to analyse directly. */
sealed interface SharedInput {
    data class Link(val url: String) : SharedInput
    data class LocalFile(val uri: Uri) : SharedInput
}
