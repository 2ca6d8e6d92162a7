package com.dranovel.cuttothechase.ui

/** Save-to-gallery status. */
enum class SaveState { IDLE, SAVING, SAVED, FAILED }
