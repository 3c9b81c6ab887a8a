/*
 * Shared helpers copy an example stick to a temp folder, plug it in and launch MainActivity. They
 * also find the top bar's icon buttons by index.
 */
package com.example.usbtest

import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import com.example.usbtest.stubs.UsbStick
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.file.Files

val app: Application get() = RuntimeEnvironment.getApplication()

/** An example stick of stubs/sticks, optionally changed in a copy first. */
fun stick(name: String, change: (File) -> Unit = {}): UsbStick {
    // Working on a fresh copy keeps the example unchanged by any test's edits and saves.
    val copy = Files.createTempDirectory("stick").toFile()
    // Resolved against the test's working directory.
    File("stubs/sticks/$name").copyRecursively(copy)
    change(copy)
    return UsbStick(copy)
}

/** Starts the app with [plugged] in (or none) and lets the permission answer arrive. */
fun launchApp(plugged: UsbStick? = null): ActivityScenario<MainActivity> {
    // Plugged in before launch so that the app finds it at start; idling the main looper then runs
    // the posted work.
    plugged?.plugIn(app)
    return ActivityScenario.launch(MainActivity::class.java).also { ShadowLooper.idleMainLooper() }
}

/** The top bar's icon buttons (buttons without text) in order: info, command, list, monitor, save. */
fun ComposeTestRule.topBarAction(index: Int) = onAllNodes(SemanticsMatcher("icon button") {
    // Only buttons without text match, which leaves out every labelled button.
    it.config.getOrNull(SemanticsProperties.Role) == Role.Button && SemanticsProperties.Text !in it.config
})[index]
