package io.heap.core

/**
 * Recording options; both masking flags are off unless set.
 */
data class Options(
    val maskAllTextInputs: Boolean = false,
    val maskAllSensitiveInputs: Boolean = false
)
