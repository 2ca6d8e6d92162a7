/*
 * Declares a suspending analysis of a resolved video at a given sensitivity, which reports
 * progress as a fraction and returns an AnalysisOutcome.
 */
package com.dranovel.cuttothechase.analysis

import android.content.Context
import com.dranovel.cuttothechase.resolver.ResolvedVideo

interface FrameAnalyzer {
    suspend fun analyze(
        context: Context,
        video: ResolvedVideo,
        sensitivity: Float,
        onProgress: (fraction: Float) -> Unit,
    ): AnalysisOutcome
}
