/*
 * Draws one settings row inside a ConstraintLayout: an empty spacer label, the setting's
 * description, and a type-specific input control pinned to the row's end. Edits go to the activity
 * callbacks and the choiceMenu and switchAction helpers. The file-level suppression lets the code
 * call ConstraintLayoutScope members that are not public, such as reset and helpersHashCode.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.usbtest

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingType

@Composable
fun ConstraintLayoutScope.MainActivitySettingRowContent(contentTracker: MutableState<Unit>, onHelpersChanged: () -> Unit, activity: MainActivity, setting: Setting, expanded: MutableState<Boolean>, value: MutableState<String>, ipSwitch: MutableState<Boolean>) {
    // Writing the tracker state on every run records a state change that readers of contentTracker
    // observe for each composition of this row.
    contentTracker.value = Unit
    // The hash is captured before reset clears the scope, so the end of the function can tell
    // whether this pass produced different helpers.
    val previousHelpersHashCode = helpersHashCode
    reset()
    val (label, desc, widget) = createRefs()
    // Placement shared by every input control, aligned with the description text
    val constraintModifier = Modifier.constrainAs(widget) {
        top.linkTo(desc.top)
        bottom.linkTo(desc.bottom)
        end.linkTo(parent.end)
    }
    // This empty text only adds vertical space above the description; its height follows the
    // size-10 font.
    Text("", Modifier.constrainAs(label) {}, fontSize = activity.getDpTextUnit(10))
    Text(setting.desc, Modifier.constrainAs(desc) {
        top.linkTo(label.bottom, margin = 5.dp)
    }.padding(bottom = 5.dp), color = if (setting.type != SettingType.Header) Color.Gray else Color.Black, fontSize = activity.getDpTextUnit(14))
    when (setting.type) {
        // IP fields are 100dp wide; other text fields use setting.width, or 75dp when that width
        // is zero. IP fields are editable only when ipSwitch is off, except PING_IP, which stays
        // editable. They also turn gray while the switch is on. Integer fields get a number
        // keyboard, NTP_TZHOUR gets a Uri keyboard, Float and IP fields get a decimal keyboard,
        // and String fields get a text keyboard.
        SettingType.Integer, SettingType.Float, SettingType.IP, SettingType.String -> {
            BasicTextField(
                    value.value,
                    { text -> activity.onSettingChanged(setting, text, value) },
                    constraintModifier.width(if (setting.type == SettingType.IP) 100.dp else (if (setting.width == 0.dp) 75.dp else setting.width)).padding(bottom = 10.dp),
                    setting.name == "PING_IP" || setting.type != SettingType.IP || !ipSwitch.value,
                    textStyle = TextStyle.Default.copy(color = if (setting.type == SettingType.IP && ipSwitch.value) Color.Gray else Color.Black, fontSize = activity.getDpTextUnit(14), textAlign = TextAlign.End),
                    keyboardOptions = KeyboardOptions(keyboardType = if (setting.type == SettingType.Integer && setting.name == "NTP_TZHOUR") KeyboardType.Uri else (if (setting.type == SettingType.Integer) KeyboardType.Number else (if (setting.type == SettingType.Float || setting.type == SettingType.IP) KeyboardType.Decimal else KeyboardType.Text))),
                    singleLine = true
            )
        }
        // ChoiceString and Header rows show only the description text.
        SettingType.ChoiceString -> {}
        SettingType.Button -> Button(
                onClick = { activity.onButtonClick(setting) },
                modifier = constraintModifier,
                colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.primary), contentColor = Color.White),
                content = {
                    Text("OK")
                }
        )
        SettingType.Header -> {}
        SettingType.Choice -> {
            Box(contentAlignment = Alignment.TopStart, modifier = constraintModifier) {
                // An empty value falls back to min, so the list lookup below always has a number
                // to parse.
                if (setting.value == "")
                    setting.value = setting.min.toInt().toString()
                // The stored value is an offset from min. For example, with min 1 and value "3",
                // the label is choiceList[2]; value must parse as an Int inside that range.
                ClickableText(AnnotatedString(setting.choiceList[setting.value.toInt() - setting.min.toInt()]), onClick = {
                    expanded.value = true
                })
                // The menu shows while expanded is true, and dismissing it sets expanded back to
                // false.
                DropdownMenu(expanded.value, { expanded.value = false }, content = choiceMenu(setting, expanded, value))
            }
        }
        // Shows the row's live text state, not setting.value.
        SettingType.ReadOnly -> Text(value.value, constraintModifier)
        // The switch is on only when the value text is exactly "1".
        SettingType.Boolean ->
            Switch(
                    value.value == "1",
                    switchAction(setting, value, ipSwitch),
                    colors = SwitchDefaults.colors(
                            checkedTrackColor = colorResource(R.color.primary),
                            uncheckedTrackColor = Color.LightGray
                    ),
                    modifier = constraintModifier
            )
    }
    // SideEffect calls onHelpersChanged after composition commits, and only when the helper hash
    // differs from the one captured before reset.
    if (helpersHashCode != previousHelpersHashCode) {
        SideEffect(onHelpersChanged)
    }
}
