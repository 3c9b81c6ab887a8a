/*
 * Start command (stubs/): runs the app in Robolectric, its host, and prints what the screen shows.
 *   mvn -q test -Dtest=StartApp                                # no stick: the home screen
 *   mvn -q test -Dtest=StartApp -Dstick=stubs/sticks/eco       # with a stand-in stick
 * With a stick, it is plugged in before MainActivity starts; the permission dialog stand-in
 * allows, and the screen is made tall, so that the whole settings list is laid out. The texts are
 * printed in screen order and the screen is saved to target/screenshot.png.
 */
package com.example.usbtest.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.example.usbtest.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbStickConnection::class, UsbPermissionDialog::class], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        System.getProperty("stick")?.takeIf { it.isNotBlank() }?.let {
            RuntimeEnvironment.setQualifiers("+h9000dp")
            UsbStick(File(it)).plugIn(RuntimeEnvironment.getApplication())
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            ShadowLooper.idleMainLooper()
            rule.waitForIdle()
            println("---- screen ----")
            rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes().forEach { printTexts(it) }
            println("----------------")
            try {
                val file = File("target/screenshot.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("screenshot: ${file.absolutePath}")
            } catch (e: Throwable) {
                println("no screenshot: $e")
            }
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.filter { it.isNotBlank() }?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { println("[switch ${it.name.lowercase()}]") }
    }
}
