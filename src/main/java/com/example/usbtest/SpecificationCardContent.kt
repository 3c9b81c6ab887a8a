/*
 * Renders one settings group as a card: a title, then a label and editable field for each
 * parameter, then a control area, then one row per parameter of the selected query. Text typed
 * into a field is written back into that parameter object. The int state num starts at 0 and is
 * handed to GroupConstraintContent with expanded; its value picks which queryList entry supplies
 * the query rows.
 */
package com.example.usbtest

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.example.usbtest.model.SettingGroup

@Composable
fun ColumnScope.SpecificationCardContent(specification: SettingGroup, activity: MainActivity) {
    Text(
        specification.groupName,
        modifier = Modifier.padding(10.dp),
        color = colorResource(R.color.primary),
        fontSize = activity.getDpTextUnit(16)
    )
    specification.list.forEach { specParam ->
        val valueState = remember {
            mutableStateOf("")
        }
        Column {
            // Copying the model value into the state on each recomposition keeps the field showing
            // specParam.value. Because onValueChange updates both, typed text is kept.
            valueState.value = specParam.value
            Text(
                specParam.desc, modifier = Modifier.padding(start = 10.dp),
                color = Color.Gray,
                fontSize = activity.getDpTextUnit(16)
            )
            BasicTextField(
                value = valueState.value,
                onValueChange = remember(specParam) {
                    { newValue: String ->
                        valueState.value = newValue
                        // This changes the parameter object inside the SettingGroup itself, so any
                        // code holding the same group sees the edit.
                        specParam.value = newValue
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, bottom = 10.dp)
            )
        }
    }
    val expanded = remember { mutableStateOf(false) }
    val num = remember { mutableIntStateOf(0) }
    ConstraintLayout(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp, bottom = 10.dp)
            .fillMaxWidth()
    ) {
        GroupConstraintContent(this, activity, num, expanded)
    }
    // queryList needs an entry at num.intValue. On first composition num is 0, so an empty
    // queryList throws here.
    val query = specification.queryList[num.intValue]
    query.list.forEach { paramQuery ->
        val valueState = remember { mutableStateOf("") }
        ConstraintLayout(
            modifier = Modifier
                .fillMaxWidth(1f)
                .padding(10.dp)
        ) {
            QueryConstraintContent(this, paramQuery, activity, valueState)
        }
    }
}
