/*
 * Measures children through the library's internal Measurer, which the file-level suppression
 * makes reachable, then places them with ConstraintLayoutPlacement.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.usbtest

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutMeasurePolicy(
    private val contentTracker: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>
) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>, constraints: Constraints
    ): MeasureResult {
        // A bare state read subscribes this measure pass to the tracker, so writing that state
        // forces a remeasure.
        contentTracker.value
        val size = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            optimizationLevel
        )
        // Registers a read so that ConstraintLayoutRemeasure flipping this flag reruns measure.
        remeasureRequesterState.value
        // Placement must use this same measurer, after performMeasure has run on it.
        return layout(size.width, size.height, placementBlock = ConstraintLayoutPlacement(measurer, measurables))
    }
}
