/*
 * Shows one setting of the chosen query as a row in a ConstraintLayout scope: its description and,
 * depending on the setting type, either a clickable value that opens a list of choices or an
 * editable text field. QueryConstraintContent remembers the tracker, composition source, conflated
 * channel and start and end states, then builds and runs the content class on each composition.
 * The content copies paramQuery.value into the caller's valueState, picks the widget by type, and
 * wires clicks and edits to handler classes that write back into paramQuery. Finally, a remembered
 * ConstraintSetSwap runs as a SideEffect.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.usbtest

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.Ref
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingType
import kotlinx.coroutines.channels.Channel

/**
 * Implements a composable function type, so an instance can be called like a composable. A new
 * instance is created on each composition.
 */
internal class QueryConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val paramQuery: Setting,
    private val activity: MainActivity,
    private val valueDelegate: MutableState<String>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Writing this state on every composition makes the measure policy, which reads it,
        // measure again after the content recomposes.
        contentTracker.value = Unit
        // Only an Unknown source is moved to Content, so a source that is already set is never
        // overwritten.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // The scope is cleared before refs are created, so each composition builds a fresh set of
        // refs and constraints.
        scope.reset()
        val (headerRef, valueRef) = scope.createRefs()
        var state: String by valueDelegate
        // The delegate is reset to the setting's stored value on every composition, so typed text
        // that was not saved into paramQuery.value is replaced.
        state = paramQuery.value
        Text(
            text = paramQuery.desc, color = Color.Gray, fontSize = activity.getDpTextUnit(16)
        )
        // Both states survive recomposition through remember. expanded is shared by the opener,
        // the dismiss handler and the item clicks, while selected is written only by item clicks.
        val selected = remember { mutableIntStateOf(0) }
        val expanded = remember { mutableStateOf(false) }
        // Choice and ChoiceString get the menu. Every other type falls through to an editable text
        // field.
        when (paramQuery.type) {
            SettingType.Choice, SettingType.ChoiceString -> {
                val constrainedModifier = with(scope) { Modifier.constrainAs(valueRef, ChoiceConstrain) }
                Box(
                    modifier = constrainedModifier, contentAlignment = Alignment.TopStart
                ) {
                    val textValue = if (paramQuery.type == SettingType.Choice) {
                        // The stored value is an integer offset by min. With min 1 and value "3",
                        // this shows choiceList[2]. A value that is not an integer throws, and so
                        // does one outside min..min+size-1.
                        paramQuery.choiceList[paramQuery.value.toInt() - paramQuery.min.toInt()]
                    } else {
                        // A ChoiceString shows the stored value as it is, whether that value is an
                        // item's text or a min-offset number.
                        paramQuery.value
                    }
                    // New handler instances are created on every composition here, unlike the
                    // remembered ones in the group chooser.
                    ClickableText(text = AnnotatedString(textValue), onClick = ExpandOnClick(expanded))
                    DropdownMenu(
                        expanded = expanded.value, onDismissRequest = CollapseMenu(expanded), content = {
                            // A ChoiceString with min equal to max stores the item text; otherwise
                            // index + min is stored: with min 1, the first item stores "1", matching
                            // how the label is read back above.
                            paramQuery.choiceList.forEachIndexed { index, s ->
                                DropdownMenuItem(text = {
                                    Text(
                                        text = s, textAlign = TextAlign.End
                                    )
                                }, onClick = MainActivityChoiceOptionClick(paramQuery, expanded, selected, index))
                            }
                        })
                }
            }

            else -> {
                // This read-only view shadows the outer var, so the field shows the delegate while
                // edits go through ValueChangeLambda.
                val state: String by valueDelegate
                // End alignment keeps typed text flush with the row's end, matching the End
                // alignment of the menu items.
                val textStyle = TextStyle(textAlign = TextAlign.End)
                val constrainedModifier = with(scope) { Modifier.constrainAs(valueRef, DefaultConstrain) }
                // Each keystroke goes to ValueChangeLambda, which updates paramQuery and then the
                // delegate. The delegate change recomposes this row, and the reset at the top
                // copies the same text back.
                BasicTextField(
                    value = state, onValueChange = ValueChangeLambda(paramQuery, valueDelegate),
                    textStyle = textStyle,
                    modifier = constrainedModifier
                )
            }
        }
        // The effect is rebuilt only when the scope or channel changes. A new start or end value
        // is still seen, because these are passed as state objects.
        val effect = remember(scope, channel) {
            ConstraintSetSwap(scope, start, end, channel)
        }
        // SideEffect runs after every successful composition, never while a composition is
        // abandoned.
        SideEffect(effect)
    }
}

/**
 * One row of the chosen query, run inside the library's ConstraintLayout.
 */
@Composable
fun QueryConstraintContent(
    scope: ConstraintLayoutScope,
    paramQuery: Setting,
    activity: MainActivity,
    valueState: MutableState<String>
) {
    // neverEqualPolicy lets every write of Unit register as a change, so the write at the start of
    // the content always invalidates readers.
    val contentTracker = remember { mutableStateOf(Unit, neverEqualPolicy()) }
    // Starts as Unknown, so the first content pass can mark it as Content.
    val compositionSource = remember { Ref<CompositionSource>().apply { value = CompositionSource.Unknown } }
    // CONFLATED keeps only the newest constraint set sent, dropping an older one that was not yet
    // received.
    val channel = remember { Channel<RawConstraintSet>(Channel.CONFLATED) }
    // Both states start as null and hold no constraint set until one is assigned.
    val start = remember { mutableStateOf<RawConstraintSet?>(null) }
    val end = remember { mutableStateOf<RawConstraintSet?>(null) }
    QueryConstraintLayoutContent(
        contentTracker, compositionSource, scope, channel, start, end, paramQuery, activity, valueState
    )()
}
