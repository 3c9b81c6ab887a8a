/*
 * Snapshots the scope's container object as a RawConstraintSet on each call: the first snapshot
 * seeds both start and end, and later ones go to the channel.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.usbtest

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintSetSwap(
    val scope: ConstraintLayoutScope,
    val start: MutableState<RawConstraintSet?>,
    val end: MutableState<RawConstraintSet?>,
    val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        val cSet = RawConstraintSet(scope.containerObject.clone())
        // If either state is still null, both receive the same snapshot instance.
        if (start.value == null || end.value == null) {
            start.value = cSet
            end.value = start.value
        } else {
            channel.trySend(cSet)
        }
    }
}
