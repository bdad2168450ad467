/*
 * Shows a Compose store screen that loads an app catalog from a remote API, lists each entry as a
 * card, and drives download, install, open, details and uninstall actions. AppListScreen owns all
 * the state: the list, loading and error flags, the one package being downloaded with its download
 * id and progress, and a refresh counter. A package broadcast receiver bumps the counter on
 * install, removal or replacement. That refetches the list and changes every item key, so each
 * card recomposes and reads its installed state again. AppCard picks a button state by comparing
 * the installed version with the catalog versionCode, and reports taps back to the screen through
 * onAction.
 */
package com.fenmeza.latinoplaystore

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import coil.compose.rememberAsyncImagePainter

import com.fenmeza.latinoplaystore.model.AppItem
import com.fenmeza.latinoplaystore.network.ApiClient
import com.fenmeza.latinoplaystore.ui.theme.AppActionState
import com.fenmeza.latinoplaystore.ui.theme.TvActionButton
import com.fenmeza.latinoplaystore.ui.theme.Typography

/**
 * Holds no state of its own; it only sets AppListScreen as the content under the app's Typography.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(typography = Typography) {
                AppListScreen()
            }
        }
    }
}

@Composable
fun AppListScreen() {
    val context = LocalContext.current

    var apps by remember { mutableStateOf<List<AppItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only one download is tracked at a time; activePkg picks the card that shows progress.
    var activePkg by remember { mutableStateOf<String?>(null) }
    // Setting this value restarts the monitoring effect below, and setting it to null ends it.
    var activeDownloadId by remember { mutableStateOf<Long?>(null) }
    var progress by remember { mutableStateOf(0) }
    // Incremented by the package receiver; it is the key of the refresh effect and part of every
    // list item key.
    var refreshCounter by remember { mutableStateOf(0) }

    // The receiver lives only as long as this composable and is unregistered on dispose. The
    // "package" data scheme is needed because package broadcasts carry a package: URI, and without
    // it the filter would not match.
    DisposableEffect(Unit) {
        val receiver = AppPackageReceiver { refreshCounter++ }
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addDataScheme("package")
        }
        context.registerReceiver(receiver, filter)
        onDispose { context.unregisterReceiver(receiver) }
    }

    // First load only. A failure shows the error text in place of the whole list, and the finally
    // block clears loading in both cases. A null apps field becomes an empty list.
    LaunchedEffect(Unit) {
        try {
            apps = ApiClient.api.getApps().apps ?: emptyList()
        } catch (_: Exception) {
            error = "No se pudo cargar el contenido"
        } finally {
            loading = false
        }
    }

    // Runs once at start alongside the first load, then again on every counter change. Errors are
    // swallowed, so a failed refresh keeps the previous list on screen.
    LaunchedEffect(refreshCounter) {
        try {
            apps = ApiClient.api.getApps().apps ?: emptyList()
        } catch (_: Exception) {}
    }

    LaunchedEffect(activeDownloadId) {
        // A null id means nothing is downloading, so the effect returns at once.
        val id = activeDownloadId ?: return@LaunchedEffect

        // Both the confirmed and cancelled callbacks reset the package, the id and the progress,
        // which returns the card to its normal buttons.
        monitorDownload(
            context = context,
            downloadId = id,
            onProgress = { progress = it },
            onInstallConfirmed = {
                activePkg = null
                activeDownloadId = null
                progress = 0
            },
            onCancelled = {
                activePkg = null
                activeDownloadId = null
                progress = 0
            }
        )
    }

    when {
        // The order matters: the spinner wins while loading, then the error text, and only then
        // the list.
        loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color.White)
        }

        error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(text = error!!, color = Color.White)
        }

        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { StoreHeader() }

            // With package "com.x" and counter 2 the key is "com.x_2"; after a package broadcast
            // it becomes "com.x_3", so Compose treats each card as new. LazyColumn requires unique
            // keys, so each packagename must appear once in the catalog.
            items(apps, key = { app -> app.packagename + "_" + refreshCounter }) { app ->
                AppCard(
                    app = app,
                    activePkg = activePkg,
                    progress = progress
                ) { action ->

                    when (action) {
                        AppActionState.INSTALL,
                        AppActionState.UPDATE -> {
                            // Without permission to install unknown apps, this opens that settings
                            // screen and returns without downloading. The user must tap again
                            // after granting it.
                            if (!canInstallUnknownApps(context)) {
                                openUnknownAppsSettings(context)
                                return@AppCard
                            }
                            activePkg = app.packagename
                            // Storing the returned id starts the monitoring effect for this
                            // download.
                            activeDownloadId = startDownload(
                                context = context,
                                url = app.apk,
                                packageName = app.packagename
                            )
                        }

                        AppActionState.OPEN -> {
                            openInstalledApp(context, app.packagename)
                        }

                        // A tap on a downloading card acts as cancel. It cancels the download by
                        // id if there is one, then clears the state, which also stops the
                        // monitoring effect.
                        AppActionState.INSTALLING -> {
                            activeDownloadId?.let { cancelDownloadById(context, it) }
                            activePkg = null
                            activeDownloadId = null
                            progress = 0
                        }

                        AppActionState.DETAILS -> {
                            openDetails(context, app)
                        }

                        AppActionState.UNINSTALL -> {
                            uninstallApp(context, app.packagename)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun StoreHeader() {
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Botones de acceso rápido
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons call the same openStoreStorageSettings.
            OutlinedButton(
                onClick = { openStoreStorageSettings(context) }
            ) {
                Text(
                    text = "Instalar Juegos"
                )
            }

            OutlinedButton(
                onClick = { openStoreStorageSettings(context) }
            ) {
                Text(
                    text = "Actualizar Juegos"
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Logo principal
        Image(
            painter = painterResource(id = R.drawable.logo_latino_play),
            contentDescription = null,
            modifier = Modifier.height(90.dp)
        )
    }
}

@Composable
fun AppCard(
    app: AppItem,
    activePkg: String?,
    progress: Int,
    onAction: (AppActionState) -> Unit
) {
    val context = LocalContext.current
    // Read on every composition, so a refresh key change picks up installs done outside the app.
    val installed = isAppInstalled(context, app.packagename)
    // An update is offered only for an installed app whose version is lower than the catalog's.
    // For example, installed 5 against catalog 6 gives UPDATE, while 6 against 6 gives OPEN.
    val needsUpdate = installed && getInstalledVersionCode(context, app.packagename) < app.versionCode
    val isDownloading = activePkg == app.packagename

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF020617))
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {

            Image(
                painter = rememberAsyncImagePainter(model = app.icon),
                contentDescription = null,
                modifier = Modifier.size(64.dp)
            )

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(app.name, color = Color.White)
                Text("Versión: ${app.versionName}", color = Color.LightGray)
                Text("Tamaño: ${app.size}", color = Color.LightGray)

                Spacer(Modifier.height(8.dp))

                // Downloading takes priority over everything, then not installed, then an older
                // version. An installed, up-to-date app that is downloading still shows
                // INSTALLING.
                val state = when {
                    isDownloading -> AppActionState.INSTALLING
                    !installed -> AppActionState.INSTALL
                    needsUpdate -> AppActionState.UPDATE
                    else -> AppActionState.OPEN
                }

                // Only the downloading card gets a progress value; every other card passes null.
                TvActionButton(
                    state = state,
                    progress = if (isDownloading) progress else null,
                    onClick = { onAction(state) }
                )

                Spacer(Modifier.height(6.dp))

                TvActionButton(
                    state = AppActionState.DETAILS,
                    onClick = { onAction(AppActionState.DETAILS) }
                )

                // Uninstall is offered only for installed apps and is hidden while the app is
                // downloading.
                if (installed && !isDownloading) {
                    Spacer(Modifier.height(6.dp))
                    TvActionButton(
                        state = AppActionState.UNINSTALL,
                        onClick = { onAction(AppActionState.UNINSTALL) }
                    )
                }
            }
        }
    }
}
