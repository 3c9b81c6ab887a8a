/*
 * Gathers the small callbacks and constraint blocks that the settings rows, the query chooser and
 * the home screen pass to Compose. Click and change handlers write a chosen or typed value into a
 * Setting, mirror it into the MutableState the row displays, and close the menu through the shared
 * expanded flag. Choice values are stored as min plus the item index, and the rows turn them back
 * into a list item the same way. Constraint blocks are handed to constrainAs, usually inside
 * remember, so the same block is passed on each recomposition.
 */
package com.example.usbtest

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension
import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingType

/**
 * Writes typed text into the setting, which writeFile saves, and into the field's state.
 */
class ValueChangeLambda(private val setting: Setting, private val state: MutableState<String>) : (String) -> Unit {
    /**
     * The setting is written as well as the state because the query row copies setting.value back
     * into this state on every composition. Writing only the state would lose the typed text on
     * the next pass.
     */
    override fun invoke(text: String) {
        setting.value = text
        state.value = text
    }
}

/**
 * Only forwards the call. What is stored is decided by MainActivity.onSettingChanged, which also
 * receives the field state.
 */
fun valueChangeAction(setting: Setting, activity: MainActivity, value: MutableState<String>): (String) -> Unit =
    { text -> activity.onSettingChanged(setting, text, value) }

fun buttonAction(setting: Setting, activity: MainActivity): () -> Unit = { activity.onButtonClick(setting) }

/**
 * A Boolean switch stores "1" or "0" and sets the shared ipSwitch that locks the IP fields.
 */
fun switchAction(setting: Setting, value: MutableState<String>, ipSwitch: MutableState<Boolean>): (Boolean) -> Unit =
    { checked ->
        setting.value = if (checked) "1" else "0"
        value.value = setting.value
        ipSwitch.value = checked
    }

/**
 * A Choice menu stores min + index, the form the row reads back.
 */
fun choiceMenu(setting: Setting, expanded: MutableState<Boolean>, value: MutableState<String>): @Composable ColumnScope.() -> Unit =
    {
        setting.choiceList.forEachIndexed { index, description ->
            DropdownMenuItem(
                text = { Text(description) },
                onClick = {
                    setting.value = "${setting.min.toInt() + index}"
                    value.value = setting.value
                    expanded.value = false
                }
            )
        }
    }

/**
 * The row's control sits at the end, level with its description.
 */
fun widgetConstraint(desc: ConstrainedLayoutReference): ConstrainScope.() -> Unit = {
    top.linkTo(desc.top)
    bottom.linkTo(desc.bottom)
    end.linkTo(parent.end)
}

fun headerConstraint(): ConstrainScope.() -> Unit = {}

/**
 * Only the top edge is linked, 5 dp below the label. No horizontal link is set here.
 */
fun descConstraint(label: ConstrainedLayoutReference): ConstrainScope.() -> Unit = {
    top.linkTo(label.bottom, margin = 5.dp)
}

/**
 * A choice box at the end of its row.
 */
object ChoiceConstrain : (ConstrainScope) -> Unit {
    /**
     * Linking both top and bottom to the parent centres the box vertically in the row. The 5 dp
     * end margin keeps it off the edge, and wrapContent sizes it to the item shown.
     */
    override fun invoke(scope: ConstrainScope) = with(scope) {
        top.linkTo(parent.top)
        bottom.linkTo(parent.bottom)
        end.linkTo(parent.end, margin = 5.dp)
        width = Dimension.wrapContent
        height = Dimension.wrapContent
    }
}

/**
 * A text field at the end of its row.
 */
object DefaultConstrain : (ConstrainScope) -> Unit {
    /**
     * Unlike ChoiceConstrain, the 5 dp goes on the top link. The field is therefore shifted a
     * little down from the vertical centre and sits flush with the end, and wrapContent lets it
     * grow with its text.
     */
    override fun invoke(scope: ConstrainScope) = with(scope) {
        top.linkTo(parent.top, 5.dp)
        bottom.linkTo(parent.bottom)
        end.linkTo(parent.end)
        width = Dimension.wrapContent
        height = Dimension.wrapContent
    }
}

class ExpandOnClick(private val expanded: MutableState<Boolean>) : (Int) -> Unit {
    /**
     * The character offset that ClickableText passes is ignored, so a click anywhere on the text
     * opens the menu.
     */
    override fun invoke(offset: Int) {
        expanded.value = true
    }
}

class CollapseMenu(private val expanded: MutableState<Boolean>) : () -> Unit {
    /**
     * Used as the menu's dismiss request, so a tap outside the menu or a back press closes it by
     * clearing the same flag that ExpandOnClick sets.
     */
    override fun invoke() {
        expanded.value = false
    }
}

/**
 * A ChoiceString with min equal to max stores the item text; otherwise min + index is stored.
 */
class MainActivityChoiceOptionClick(
    private val setting: Setting,
    private val expanded: MutableState<Boolean>,
    private val selected: MutableIntState,
    private val index: Int
) : () -> Unit {
    /**
     * selected only records the index. The label shown by the query row is read back from
     * setting.value, not from selected.
     */
    override fun invoke() {
        selected.intValue = index
        // Example: for a Choice with min 1, index 2 stores "3". For a ChoiceString whose min
        // equals its max, with items A and B, index 1 stores "B".
        setting.value = if (setting.type == SettingType.ChoiceString && setting.max == setting.min)
            setting.choiceList[index] else (index + setting.min.toInt()).toString()
        expanded.value = false
    }
}

/**
 * The query chooser's items: the five queries of a specification, 0..4. A lambda, like
 * [choiceMenu]: a class implementing a composable function type has no invoke the menu can call.
 */
fun DropdownMenuContent(expanded: MutableState<Boolean>, num: MutableIntState): @Composable ColumnScope.() -> Unit =
    {
        repeat(5) { index ->
            DropdownMenuItem(text = { Text("$index") }, onClick = {
                num.intValue = index
                expanded.value = false
            })
        }
    }

/**
 * Home screen: logo at the top, the devices picture in the middle, the title and subtitle under it,
 * the version at the bottom.
 */
object HomeScreenTopConstrain : (ConstrainScope) -> Unit {
    /**
     * Pins the element 40 dp below the parent's top and centres it across the width.
     */
    override fun invoke(scope: ConstrainScope) = with(scope) {
        top.linkTo(parent.top, 40.dp)
        centerHorizontallyTo(parent)
    }
}

object HomeScreenCenterConstrain : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = with(scope) {
        centerTo(parent)
    }
}

/**
 * The reference to follow is a parameter, so one class places both the title under the devices
 * picture and the subtitle under the title. Each is 20 dp below its reference and centred.
 */
class HomeScreenBelowConstrain(private val above: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = with(scope) {
        top.linkTo(above.bottom, 20.dp)
        centerHorizontallyTo(parent)
    }
}

/**
 * Only the bottom is linked, so the element rests on the parent's bottom edge. The caller's
 * padding lifts the visible text off that edge.
 */
object HomeScreenBottomConstrain : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = with(scope) {
        bottom.linkTo(parent.bottom)
        centerHorizontallyTo(parent)
    }
}
