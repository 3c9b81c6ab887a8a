/*
 * Measures and places the home screen's children through the ConstraintLayout Measurer. measure
 * first reads the content tracker. It then has the measurer solve constraintSet for the incoming
 * constraints and children, reads the remeasure toggle, and reports the solved size with a
 * placement block that applies the measurer's positions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.usbtest

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer
import androidx.compose.ui.unit.Constraints

@Suppress(
    "KotlinRedundantDiagnosticSuppress",
    "SpellCheckingInspection",
    "CAST_NEVER_SUCCEEDS",
    "RedundantVisibilityModifier",
    "MemberVisibilityCanBePrivate",
)
/**
 * optimizationLevel is stored once and passed unchanged to the solver on every measure pass.
 */
internal class HomeScreenConstraintLayoutMeasurePolicy(
    private val contentTracker: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>
) : MeasurePolicy {
    public override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // This value is read only so that measuring subscribes to content changes. Without the
        // read, new content would not cause a remeasure.
        contentTracker.value
        return with(measurer) {
            // The size the measurer settles on is reported as this layout's width and height, with
            // no further clamping in this method.
            val layoutSize = performMeasure(
                constraints,
                layoutDirection, constraintSet,
                measurables,
                optimizationLevel
            )

            // This read subscribes measuring to the toggle in HomeScreenConstraintLayoutRemeasure, so
            // flipping it forces a new measure pass.
            remeasureRequesterState.value
            layout(layoutSize.width, layoutSize.height) {
                // Places children using the results of the performMeasure call above, so it must
                // run after that call.
                with(measurer) { performLayout(measurables) }
            }
        }
    }
}
