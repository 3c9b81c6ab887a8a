/*
 * Draws one settings group as a card: a header row with the group name and, when the group's head
 * setting is a choice, a label that opens a menu for picking which element of
 * DeviceUtil.gtElementList to show. Picking an element writes the menu index to both the local
 * selectedElement state and DeviceUtil.elem, and replaces group.list with that element's settings.
 * Below the header, each setting in group.list becomes a row holding its name and a value area
 * that MainActivitySettingRowContent draws. Every row shares one ipSwitch state, which is set from
 * the DHCP_MODE setting while the rows are built.
 */
package com.example.usbtest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.example.usbtest.R
import com.example.usbtest.model.SettingGroup
import com.example.usbtest.model.SettingType
import com.example.usbtest.utils.DeviceUtil

/**
 * Changes the passed objects directly: group.list is reassigned, and some settings in it have
 * their type and value overwritten; activity supplies text sizes and is handed to every row.
 */
@Composable
fun ColumnScope.GroupCardContent(
    group: SettingGroup,
    activity: MainActivity
) {
    // index of the selected element in DeviceUtil.gtElementList
    var selectedElement by remember { mutableStateOf(DeviceUtil.elem.value) }

    // The name Text has weight 1f, so it takes all the width the choice label leaves free and
    // pushes that label to the right edge.
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = group.groupName,
            modifier = Modifier
                .padding(10.dp)
                .weight(1f),
            color = colorResource(id = R.color.primary),
            fontSize = activity.getDpTextUnit(16)
        )
        // The menu appears only for a Choice head setting, while the list swap further down runs
        // for any non-null head setting.
        if (
            group.headSetting != null &&
            group.headSetting?.type == SettingType.Choice
        ) {
            Box(
                modifier = Modifier.padding(10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                var isContextMenuVisible by remember {
                    mutableStateOf(false)
                }
                // An empty head value is filled from min through toInt(), so a min of 3 is stored
                // as "3".
                if (group.headSetting?.value == "")
                    group.headSetting!!.value = group.headSetting!!.min.toInt().toString()
                // The label shows DeviceUtil.elem, not selectedElement.
                ClickableText(
                    text = AnnotatedString(DeviceUtil.elem.value.toString()),
                    onClick = {
                        isContextMenuVisible = true
                    }
                )
                // The menu opens only while isContextMenuVisible is true; dismissing it or picking
                // an entry sets it back to false.
                DropdownMenu(
                    expanded = isContextMenuVisible,
                    onDismissRequest = {
                        isContextMenuVisible = false
                    },
                    modifier = Modifier.align(Alignment.CenterEnd)
                ) {
                    // The head setting's choices are the slot numbers 0..29, one for each element
                    // of gtElementList, in order.
                    val elementList = group.headSetting!!.choiceList
                    // index is used directly as the gtElementList position of the chosen element,
                    // and it becomes selectedElement.
                    for ((index, option) in elementList.withIndex()) {
                        // The click swaps group.list right away and also changes selectedElement,
                        // which triggers a recomposition where the same list is assigned again
                        // below.
                        DropdownMenuItem(
                            text = { Text(option) },
                            onClick = {
                                group.list = DeviceUtil.gtElementList[index].list
                                for (setting in group.list) {
                                    println("${setting.name} = ${setting.value}")
                                }
                                selectedElement = index
                                DeviceUtil.elem.value = index
                                isContextMenuVisible = false
                            }
                        )
                    }
                }
            }
        }
    }
    // ipSwitch starts as true and is remembered across recompositions; only a DHCP_MODE row
    // changes it.
    val ipSwitch = remember { mutableStateOf(true) }
    // selectedElement comes from DeviceUtil.elem only on the first composition, because remember
    // has no key; after that only this card's menu changes it.
    if (group.headSetting != null){
        // Runs on every recomposition, so picking a menu entry, which changes selectedElement, swaps in
        // that element's settings before the items below are drawn.
        group.list = DeviceUtil.gtElementList[selectedElement].list
        // Logs the element at DeviceUtil.elem, which is a separate index from selectedElement.
        DeviceUtil.gtElementList[DeviceUtil.elem.value].list.forEach { setting ->
            println("${setting.name} = ${setting.value}")
        }
    }

    //list items
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The remember calls in this loop are matched to rows by position, so after a list swap a
        // row reuses the state of the row that had the same position before.
        group.list.forEach {
            //special case if ip and ip_switcher property
            if(it.name == "DHCP_MODE"){
                // Any value other than "1" sets the shared switch to false, and every row receives
                // this same state object.
                ipSwitch.value = it.value == "1"
            }
            //special case if asc is uncontrollable
            if (it.name == "ASC" && it.value == "2"){
                // The setting object in gtElementList is changed in place, so the read-only type
                // and the fixed text stay after the swap; since the value is then no longer "2",
                // this check does not match again.
                it.type = SettingType.ReadOnly
                it.value = "не опред"
            }
            val currentValue = remember {
                mutableStateOf("")
            }
            val isContextMenuVisible = remember {
                mutableStateOf(false)
            }
            // Resetting from the setting on every recomposition overwrites a value that a reused
            // positional state would otherwise carry over.
            currentValue.value = it.value

            //TODO refactoring: move setting and value tosettingsvalueitem
            ConstraintLayout(
                //todo move this to each ElementValue inner modifiers
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .padding(top = 1.dp)
            ) {
                // Two references: the name on the left and the value area filling the rest.
                val (setting, value) = createRefs()
                // Linking both top and bottom to the parent centers the name vertically in the 40
                // dp row.
                Text(
                    text = it.name,
                    textAlign = TextAlign.Start,
                    modifier = Modifier.constrainAs(setting) {
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        start.linkTo(parent.start)
                        width = Dimension.wrapContent
                    },
                    fontFamily = FontFamily(Font(R.font.aclonica)),
                    color = Color.Black
                )
                // fillToConstraints makes the value area span from 20 dp past the name's end to
                // the right edge, so a longer name leaves less room for the value.
                ConstraintLayout(modifier = Modifier.constrainAs(value) {
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        start.linkTo(setting.end, margin = 20.dp)
                        end.linkTo(parent.end)
                        width = Dimension.fillToConstraints
                    }) {
                    // With neverEqualPolicy, assigning Unit again still counts as a change, so
                    // code that reads this state recomposes on every assignment.
                    val contentTracker = remember { mutableStateOf(Unit, neverEqualPolicy()) }
                    MainActivitySettingRowContent(contentTracker, {}, activity, it, isContextMenuVisible, currentValue, ipSwitch)
                }
            }
        }
    }
}
