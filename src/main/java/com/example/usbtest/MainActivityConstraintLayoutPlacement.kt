/*
 * Places children at positions the Measurer computed, so it must run after performMeasure on the
 * same measurer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.usbtest

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class MainActivityConstraintLayoutPlacement(private val measurer: Measurer, private val measurables: List<Measurable>) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(placeable: Placeable.PlacementScope) {
        // performLayout is an extension declared in Measurer, which is why `with` is needed.
        with(measurer) { placeable.performLayout(measurables) }
    }
}
