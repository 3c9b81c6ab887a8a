/*
 * Builds one settings row inside a ConstraintLayout: an empty spacer text, the setting's
 * description, and a widget chosen by the setting's type, each placed through the header,
 * description and widget constraint helpers. Shared MutableState objects carry the edited text,
 * the dropdown's open state and the IP switch state between this row and the action factories that
 * handle input. Each composition marks the content tracker, resets the scope before creating
 * references, and ends with a SideEffect that passes the scope and the start and end constraint
 * sets to ConstraintSetSwap along with the channel.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.usbtest

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingType

import kotlinx.coroutines.channels.Channel

/**
 * 各設定の入力スタイル(BasicTextField)を SettingType 毎に設定
 * ChoiceString は未サポート
 */
@Suppress("FunctionName")
internal class ConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val activity: MainActivity,
    private val setting: Setting,
    private val expanded: MutableState<Boolean>,
    private val value: MutableState<String>,
    private val ipSwitch: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        contentTracker.value = Unit
        // The source is only moved away from Unknown, so a value already set elsewhere is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Resetting before createRefs lets each recomposition get the same three references again
        // instead of adding new ones to the scope.
        scope.reset()
        val (label, desc, widget) = scope.createRefs()
        // The widget is constrained against the description, and this modifier is built once and
        // shared by whichever widget branch is drawn below.
        val widgetModifier = with(scope) { Modifier.constrainAs(widget, widgetConstraint(desc)) }

        // The empty text at size 10 only serves as the top anchor that the description is
        // constrained to.
        Text(
            text = "", fontSize = activity.getDpTextUnit(10),
            modifier = with(scope) { Modifier.constrainAs(label, headerConstraint()) },
        )
        // Header rows show their description in black; all other types show it in gray.
        Text(
            text = setting.desc,
            color = if (setting.type == SettingType.Header) Color.Black else Color.Gray,
            fontSize = activity.getDpTextUnit(14),
            modifier = with(scope) { Modifier.constrainAs(desc, descConstraint(label)) }
                .padding(bottom = 5.dp),
        )
        // ChoiceString and Header draw no widget, so those rows show only the description.
        when (setting.type) {
            // The switch is on only when the value is exactly "1"; any other string, including
            // empty, shows it off.
            SettingType.Boolean -> Switch(
                modifier = widgetModifier,
                checked = (value.value == "1"),
                colors = SwitchDefaults.colors(
                    uncheckedTrackColor = Color.LightGray,
                    checkedTrackColor = colorResource(id = R.color.primary),
                ),
                onCheckedChange = switchAction(setting, value, ipSwitch),
            )

            // Width is 100dp for IP; otherwise setting.width is used, falling back to 75dp when it
            // is 0dp, so a setting with width 0.dp gets 75dp. PING_IP and non-IP fields are always
            // editable, and other IP fields only while ipSwitch is off.
            SettingType.Integer, SettingType.Float, SettingType.IP, SettingType.String -> BasicTextField(

                value = value.value,
                onValueChange = valueChangeAction(setting, activity, value),

                modifier = widgetModifier.width(
                    if (setting.type == SettingType.IP) (100.dp) else
                        (if (setting.width == 0.dp) (75.dp) else (setting.width))
                ).padding(bottom = 10.dp),

                // IP はスイッチがオンの間は編集不可
                enabled = (setting.name == "PING_IP" || setting.type != SettingType.IP ||
                        (setting.type == SettingType.IP && !ipSwitch.value)),

                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (setting.type == SettingType.Integer && setting.name == "NTP_TZHOUR") KeyboardType.Uri
                    else when (setting.type) {
                        // This is reached only when the NTP_TZHOUR Integer case above does not
                        // apply; Float and IP use the decimal keyboard.
                        SettingType.Float, SettingType.IP -> KeyboardType.Decimal
                        SettingType.Integer -> KeyboardType.Number
                        else -> KeyboardType.Text
                    }
                ),

                // 右寄せにする
                textStyle = TextStyle.Default.copy(
                    color = if (setting.type == SettingType.IP && ipSwitch.value) Color.Gray else Color.Black,
                    textAlign = TextAlign.End,
                    fontSize = activity.getDpTextUnit(14)
                ),

            )

            SettingType.ChoiceString -> {}
            SettingType.Header -> {}

            // The button always reads OK, and buttonAction decides what a click does for this
            // setting.
            SettingType.Button -> Button(
                modifier = widgetModifier,
                onClick = buttonAction(setting, activity),

                colors = ButtonDefaults.buttonColors(containerColor = colorResource(id = R.color.primary), contentColor = Color.White),
                content = { Text(text = "OK") }
            )

            SettingType.Choice -> Box(
                modifier = widgetModifier,
                contentAlignment = Alignment.TopStart
            ) {
                // An empty value is set to min as a whole number, so a min of 1.0 becomes "1".
                if (setting.value == "") // 初回時に初期化
                    setting.value = setting.min.toInt().toString()
                // The shown entry is indexed by value minus min, so value "3" with min 1 shows
                // choiceList[2].
                ClickableText(
                    text = AnnotatedString(setting.choiceList[setting.value.toInt() - setting.min.toInt()]),
                    onClick = { expanded.value = true },
                )
                // Tapping the text opens the menu and dismissing it closes it; choiceMenu gets
                // both expanded and value so that a selection can update them.
                DropdownMenu(
                    expanded = expanded.value,

                    onDismissRequest = { expanded.value = false },
                    content = choiceMenu(setting, expanded, value),
                )
            }

            // ReadOnly rows show the current value as plain text with no way to edit it.
            SettingType.ReadOnly ->
                Text(
                    modifier = widgetModifier,
                    text = value.value,
                )
        }

        // SideEffect runs after every successful composition of this content, so the constraint
        // set swap follows each rebuild of the row.
        SideEffect(effect = ConstraintSetSwap(scope, start, end, channel))
    }
}
