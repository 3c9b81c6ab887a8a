/*
 * Draws the query-number chooser of a specification card: a fixed text, then a clickable number
 * that opens a menu of the five query indices. Everything sits inside a ConstraintLayout scope
 * owned by the caller. GroupConstraintContent remembers a never-equal tracker state and runs the
 * content class with an empty helpers callback. The content resets the scope and creates fresh
 * references before placing anything. The chosen index lives in num, which the menu writes and the
 * clickable text reads.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.usbtest

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.constraintlayout.compose.ConstraintLayoutScope

/**
 * Every parameter is supplied by GroupConstraintContent. The scope is reused across compositions,
 * which is why invoke resets it before creating references.
 */
class GroupConstraintLayoutContent(
    val contentTracker: MutableState<Unit>,
    val scope: ConstraintLayoutScope,
    val onHelpersChanged: () -> Unit,
    val activity: MainActivity,
    val num: MutableIntState,
    val expanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Assigning the tracker on every composition marks that this content pass ran, for
        // whatever reads it.
        contentTracker.value = Unit

        // Read the hash before reset, because reset clears the helpers; comparing afterwards shows
        // whether this pass built a different set.
        val previousHelpersHashCode = scope.helpersHashCode
        scope.reset()
        val (_, box) = scope.createRefs()

        Text(
        text = "\u0417\u0430\u043f\u0440\u043e\u0441-------------->",
        color = colorResource(R.color.primary),
        fontSize = activity.getDpTextUnit(16)
        )
        Box(
            modifier = with(scope) {
                // ChoiceConstrain is an object, so remember only keeps hold of the same block
                // instance across compositions.
                Modifier.constrainAs(
                    ref = box,
                    constrainBlock = remember { ChoiceConstrain }
                )
            },
            contentAlignment = Alignment.TopStart
        ) {
            // Shows the current index from num. Reading intValue here makes this text recompose
            // when a menu item changes it.
            ClickableText(
                text = AnnotatedString(num.intValue.toString()),
                onClick = remember { ExpandOnClick(expanded) }
            )
            // expanded drives visibility. DropdownMenuContent builds a new item lambda on each
            // composition, and each item writes num and then closes the menu.
            DropdownMenu(
                expanded = expanded.value,
                onDismissRequest = remember { CollapseMenu(expanded) },
                content = DropdownMenuContent(
                    expanded,
                    num
                )
            )
        }

        // Notify the layout only when the set of helpers changed during this pass
        if (scope.helpersHashCode != previousHelpersHashCode) {
            // Deferred to SideEffect so the callback runs only after this composition is applied,
            // never for a discarded pass.
            SideEffect {
                onHelpersChanged()
            }
        }
    }
}

/**
 * The query chooser of a specification card, run inside the library's ConstraintLayout; its
 * helpers never change, so there is nothing to report.
 */
@Composable
fun GroupConstraintContent(
    scope: ConstraintLayoutScope,
    activity: MainActivity,
    num: MutableIntState,
    expanded: MutableState<Boolean>
) {
    // neverEqualPolicy makes every assignment of Unit count as a change. As a result, the write at
    // the start of invoke notifies readers even though the value never differs.
    val contentTracker = remember { mutableStateOf(Unit, neverEqualPolicy()) }
    // The content object is built anew and invoked at once on each composition. Only the tracker
    // survives between passes, through remember.
    GroupConstraintLayoutContent(contentTracker, scope, {}, activity, num, expanded)()
}
