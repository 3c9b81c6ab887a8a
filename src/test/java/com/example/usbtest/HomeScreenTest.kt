/*
 * Launches the main activity with no stick and checks the start screen's title, tagline and
 * version texts, whose line breaks must match exactly.
 */
package com.example.usbtest

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheHomeScreenWithoutAStick() {
        rule.onNodeWithText("GARVIMEX\nCONFIGURATOR").assertExists()
        rule.onNodeWithText("УДОБНАЯ НАСТРОЙКА\nПРИБОРОВ РЭЛСИБ").assertExists()
        rule.onNodeWithText("Версия 1.2.0").assertExists()
    }
}
