package com.fenmeza.latinoplaystore

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part for the README's start command: Robolectric runs MainActivity against the
 * catalogue server at the app's default setting, prints the texts it shows and saves a
 * screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h1300dp-mdpi")
class StoreLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Ver detalles").fetchSemanticsNodes().isNotEmpty() }
            lateinit var bitmap: Bitmap
            // The first drawing gives the images their size, which starts their loading; the
            // second, once they have arrived, is the screenshot.
            repeat(2) {
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                }
                repeat(30) {
                    Thread.sleep(100)
                    compose.waitForIdle()
                }
            }
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
        }
    }
}
