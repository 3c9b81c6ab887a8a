/*
 * Measures a row's children through the Measurer against the constraint set, then returns a layout
 * whose placement is handed to the placement class. Reading contentTracker and
 * remeasureRequesterState inside measure subscribes this pass to both states. So a content write
 * or a remeasure toggle re-runs it.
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

internal class MainActivityConstraintLayoutMeasurePolicy(
    private val contentTracker: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>,
) : MeasurePolicy{
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // when contentTracker changes → re-measure
        contentTracker.value
        // Returns the laid-out width and height, which become this layout's size.
        val (width, height) = measurer.performMeasure(constraints, this.layoutDirection, constraintSet, measurables, optimizationLevel)
        // The read happens after measuring yet still registers, so a later toggle triggers another
        // measure.
        remeasureRequesterState.value
        // Report size to the parent layout and layout children at the right location
        return layout(width, height, placementBlock = MainActivityConstraintLayoutPlacement(measurer, measurables))
    }
}
