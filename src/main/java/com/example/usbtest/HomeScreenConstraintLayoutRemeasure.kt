/*
 * Forces the home screen layout to measure again. It flips the toggle state that the measure
 * policy reads and marks the inline constraint set dirty, and calling it does nothing else.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.usbtest

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

@Suppress(
    "KotlinRedundantDiagnosticSuppress",
    "SpellCheckingInspection"
)
internal class HomeScreenConstraintLayoutRemeasure(
    private val remeasureRequesterState: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl
) : Function0<Unit> {
    public override operator fun invoke() {
        // Negating always changes the value, so every reader is invalidated. knownDirty marks the
        // constraint set to be applied again.
        remeasureRequesterState.value = !remeasureRequesterState.value
        constraintSet.knownDirty = true
    }
}
