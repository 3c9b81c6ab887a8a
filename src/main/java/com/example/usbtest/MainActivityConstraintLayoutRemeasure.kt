/*
 * Requests a fresh measure by flipping the Boolean that the measure policy reads, and marks the
 * constraint set for recomputation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.usbtest

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class MainActivityConstraintLayoutRemeasure(
    private val remeasureRequesterState: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl,
) : Function0<Unit> {
    override fun invoke() {
        // Flipping rather than setting true makes every call a real state change.
        remeasureRequesterState.value = !remeasureRequesterState.value
        constraintSet.knownDirty=true
    }
}
