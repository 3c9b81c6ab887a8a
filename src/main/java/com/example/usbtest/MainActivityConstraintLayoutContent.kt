/*
 * Renders one settings row inside a ConstraintLayout scope: a gray description, then, at the end
 * reference, either a clickable label with a dropdown for choice settings or an end-aligned text
 * field for any other type. Each recomposition writes contentTracker, which the measure policy
 * reads, so new content forces a re-measure. The scope is reset and its refs are recreated on
 * every pass. If this pass changed the helpers hash, onHelpersChanged is scheduled to run after
 * composition.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.usbtest

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingType

/**
 * Row body: desc text, and at [end] an input control chosen by the setting type.
 */
class MainActivityConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onHelpersChanged: () -> Unit,
    private val paramQuery: Setting,
    private val activity: MainActivity,
    private val valueState: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // recomposition of ConstraintLayout content causes re-measure
        contentTracker.value=Unit
        // Captured before reset so the check at the end can tell whether this pass altered the
        // helpers.
        val helpersHashCode = scope.helpersHashCode
        scope.reset()
        // Refs are created after reset, so each pass starts allocating them afresh.
        val (start, end) = scope.createRefs()
        // Runs on every recomposition, so the shown value is reloaded from paramQuery each pass.
        valueState.value = paramQuery.value
        Text(text = this.paramQuery.desc, color = Color.Gray, fontSize = activity.getDpTextUnit(16))

        // Kept across recompositions and handed to each item's click handler with that item's
        // index.
        val selected = remember{mutableIntStateOf(0)}
        // whether the choice dropdown is open
        val expanded = remember { mutableStateOf(false) }

        when(this.paramQuery.type){
            SettingType.Choice, SettingType.ChoiceString -> {
                Box(modifier = with(scope) { Modifier.constrainAs(end, ChoiceConstrain) }, contentAlignment = Alignment.TopStart) {
                    // A Choice value is an integer offset by min, so with min 1 and value "3" the
                    // label is choiceList[2]. A non-numeric value throws NumberFormatException,
                    // and an offset outside the list throws. ChoiceString shows the raw value.
                    val text = if (paramQuery.type == SettingType.Choice) paramQuery.choiceList[paramQuery.value.toInt() - paramQuery.min.toInt()] else paramQuery.value
                    ClickableText(
                        text = AnnotatedString(text),
                        onClick =ExpandOnClick(expanded)
                    )
                    // Visibility follows expanded: the label click opens the menu, and dismissing
                    // it goes through CollapseMenu.
                    DropdownMenu(
                        expanded = expanded.value,
                        onDismissRequest = CollapseMenu(expanded),
                    ){
                        for (i in 0 until paramQuery.choiceList.count()) {
                            // Items show their labels from choiceList, as the selected value does,
                            // falling back to the index.
                            val itemLabel = paramQuery.choiceList.getOrNull(i) ?: ("$i")
                            DropdownMenuItem(
                                text = { Text(itemLabel) },
                                onClick =MainActivityChoiceOptionClick(paramQuery,expanded,selected,i),
                                modifier = Modifier.padding(8.dp))
                        }
                    }
                }
            }
            // 其余按 String 处理（BasicTextField）
            else -> {
                // Shows valueState and routes edits through ValueChangeLambda, which receives both
                // paramQuery and valueState.
                BasicTextField(valueState.value,
                    ValueChangeLambda(paramQuery,valueState),
                    modifier = with(scope) { Modifier.constrainAs(end, DefaultConstrain) },
                    textStyle = TextStyle(textAlign = TextAlign.End))
            }
        }
        if (scope.helpersHashCode != helpersHashCode) {
            // SideEffect defers the callback until composition succeeds, so it never runs
            // mid-composition.
            SideEffect(onHelpersChanged)
        }
    }
}
