package com.dranovel.cuttothechase.analysis

import android.graphics.Bitmap

/**
 * A frame flagged during analysis, with its timestamp in microseconds.
 */
data class FlaggedFrame(val timestampUs: Long, val bitmap: Bitmap)
