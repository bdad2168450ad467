package com.fenmeza.latinoplaystore

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.fenmeza.latinoplaystore.model.AppItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h2000dp")
class AppListScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val packages get() = shadowOf(app.packageManager)
    private val downloads get() = app.getSystemService(DownloadManager::class.java)!!
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @Before fun server() {
        CatalogServer.down = false
        CatalogServer.start()
    }

    @After fun close() = scenarios.forEach { it.close() }

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java), waitText: String = "Ver detalles") {
        scenarios += ActivityScenario.launch<Activity>(intent)
        waitFor(waitText)
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The download state is cleared: each of the three cards shows Instalar again. */
    private fun waitUntilEveryCardShowsInstall() =
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Instalar").fetchSemanticsNodes().size == 3 }

    private fun install(packageName: String, versionCode: Long) {
        packages.installPackage(PackageInfo().apply {
            this.packageName = packageName
            longVersionCode = versionCode
        })
    }

    /** The newest download request; the shadow's ids keep counting across tests. */
    private fun lastRequest(): DownloadManager.Request {
        var id = 0L
        downloads.query(DownloadManager.Query()).use {
            while (it.moveToNext()) id = maxOf(id, it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)))
        }
        return shadowOf(downloads).getRequest(id)
    }

    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    @Test fun listShowsACardPerCatalogueApp() {
        launch()
        for (text in listOf("Cine Latino", "Versión: 2.1.0", "Tamaño: 18 MB", "Radio Latina", "Versión: 1.4.2",
            "Tamaño: 6 MB", "Fútbol Latino", "Versión: 3.0.1", "Tamaño: 24 MB", "Instalar Juegos", "Actualizar Juegos")) {
            compose.onNodeWithText(text).assertExists()
        }
        assertEquals(3, compose.onAllNodesWithText("Instalar").fetchSemanticsNodes().size)
        assertEquals(3, compose.onAllNodesWithText("Ver detalles").fetchSemanticsNodes().size)
    }

    @Test fun unreachableServerShowsTheError() {
        CatalogServer.down = true
        launch(waitText = "No se pudo cargar el contenido")
    }

    @Test fun installWithoutPermissionOpensSettingsThenDownloadsAndOpensTheInstaller() {
        packages.setCanRequestPackageInstalls(false)
        launch()
        compose.onAllNodesWithText("Instalar")[0].performClick()
        val settings = nextStarted()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:${app.packageName}"), settings.data)
        assertEquals(0, shadowOf(downloads).requestCount)

        packages.setCanRequestPackageInstalls(true)
        compose.onAllNodesWithText("Instalar")[0].performClick()
        assertEquals(1, shadowOf(downloads).requestCount)
        val request = lastRequest()
        assertEquals(Uri.parse("http://localhost:8080/apks/cinelatino.apk"), shadowOf(request).uri)
        assertTrue(shadowOf(request).destination.path!!.endsWith("/Download/com.example.cinelatino.apk"))

        shadowOf(request).status = DownloadManager.STATUS_RUNNING
        shadowOf(request).totalSize = 200
        shadowOf(request).bytesSoFar = 50
        waitFor("Cancelar (25%)")

        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        waitUntilEveryCardShowsInstall()
        val installer = nextStarted()
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals(
            Uri.parse("content://com.fenmeza.latinoplaystore.fileprovider/downloads/com.example.cinelatino.apk"),
            installer.data
        )
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /** A TV has no touch mode: D-pad down from the header, then select, runs the card button. */
    @OptIn(ExperimentalTestApi::class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun dpadSelectRunsTheFocusedCardButtonAndItIsHighlighted() {
        packages.setCanRequestPackageInstalls(false)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        launch()
        compose.onNodeWithText("Instalar Juegos").requestFocus()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().action)
        val bounds = compose.onAllNodesWithText("Instalar")[0].fetchSemanticsNode().boundsInWindow
        scenarios.last().onActivity {
            val screen = Bitmap.createBitmap(it.window.decorView.width, it.window.decorView.height, Bitmap.Config.ARGB_8888)
            it.window.decorView.draw(Canvas(screen))
            // The middle row of the 3dp focus border (mdpi) along the button's top edge.
            assertEquals(0xFF38BDF8.toInt(), screen.getPixel(bounds.center.x.toInt(), (bounds.top + 1.5f).toInt()))
        }
    }

    @Test fun cancelRemovesTheDownloadAndAFailedOneEndsIt() {
        packages.setCanRequestPackageInstalls(true)
        launch()
        compose.onAllNodesWithText("Instalar")[1].performClick()
        waitFor("Cancelar (0%)")
        val cancelled = shadowOf(lastRequest()).id
        compose.onNodeWithText("Cancelar (0%)").performClick()
        waitUntilEveryCardShowsInstall()
        assertNull(shadowOf(downloads).getRequest(cancelled))

        compose.onAllNodesWithText("Instalar")[1].performClick()
        waitFor("Cancelar (0%)")
        shadowOf(lastRequest()).status = DownloadManager.STATUS_FAILED
        waitUntilEveryCardShowsInstall()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun installedAppsShowUpdateOpenAndUninstall() {
        install("com.example.cinelatino", 20)
        install("com.example.radiolatina", 142)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            .setPackage("com.example.radiolatina")
        packages.addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.radiolatina"
                name = "com.example.radiolatina.TvActivity"
            }
        })
        launch()
        compose.onNodeWithText("Actualizar").assertExists()
        assertEquals(1, compose.onAllNodesWithText("Instalar").fetchSemanticsNodes().size)

        compose.onNodeWithText("Abrir").performClick()
        assertEquals("com.example.radiolatina.TvActivity", nextStarted().component!!.className)

        compose.onAllNodesWithText("Desinstalar")[0].performClick()
        val delete = nextStarted()
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals(Uri.parse("package:com.example.cinelatino"), delete.data)
    }

    @Test fun packageAddedBroadcastRefreshesTheCards() {
        launch()
        install("com.example.futbollatino", 301)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.futbollatino")))
        waitFor("Abrir")
        compose.onNodeWithText("Desinstalar").assertExists()
    }

    @Test fun headerButtonsOpenTheStorageSettings() {
        launch()
        for (button in listOf("Instalar Juegos", "Actualizar Juegos")) {
            compose.onNodeWithText(button).performClick()
            val intent = nextStarted()
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
            assertEquals(Uri.parse("package:${app.packageName}"), intent.data)
        }
    }

    @Test fun detailsOpenAppDetailActivityWithThatApp() {
        launch()
        compose.onAllNodesWithText("Ver detalles")[1].performClick()
        scenarios.removeFirst().close()
        val intent = nextStarted()
        assertEquals(AppDetailActivity::class.java.name, intent.component!!.className)
        @Suppress("DEPRECATION")
        val item = intent.getSerializableExtra("app") as AppItem
        assertEquals("com.example.radiolatina", item.packagename)
        assertEquals("http://localhost:8080/icons/radiolatina.png", item.icon)

        launch(intent, "Capturas")
        for (text in listOf("Radio Latina", "Versión: 1.4.2", "Categoría: Música", "Tamaño: 6 MB",
            "Emisoras de radio latinas en vivo desde el celular.", "Disponible en", "Celular / Tablet", "Capturas")) {
            compose.onNodeWithText(text).assertExists()
        }
        compose.onNodeWithText("Android TV").assertDoesNotExist()
    }
}
