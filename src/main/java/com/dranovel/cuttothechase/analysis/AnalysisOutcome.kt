/*
 * Represents an analysis result as either flagged frames with the video duration in microseconds,
 * or a failure message.
 */
package com.dranovel.cuttothechase.analysis

/**
 * Outcome of a [FrameAnalyzer] run.
 */
sealed interface AnalysisOutcome {
    data class Success(val frames: List<FlaggedFrame>, val videoDurationUs: Long) : AnalysisOutcome
    data class Failure(val message: String) : AnalysisOutcome
}
