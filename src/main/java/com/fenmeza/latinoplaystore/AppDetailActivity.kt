/*
 * Shows a detail page for one AppItem. openDetails puts the item into an Intent extra and starts
 * AppDetailActivity, which reads it back and renders AppDetailScreen with the app's Typography.
 * The screen stacks an icon with the name and metadata, the description, availability chips and a
 * horizontal row of screenshots whose shape depends on the tv and movil flags. Screenshot tiles
 * and chips are focusable, so a D-pad can move between them, and each tile keeps its own focus
 * state to scale and outline itself.
 */
package com.fenmeza.latinoplaystore

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.fenmeza.latinoplaystore.model.AppItem
import com.fenmeza.latinoplaystore.ui.theme.Typography

/**
 * openDetails writes under this key and onCreate reads under it, so both must use the same value.
 */
private const val EXTRA_APP = "app"

fun openDetails(context: Context, app: AppItem) {
    context.startActivity(Intent(context, AppDetailActivity::class.java).putExtra(EXTRA_APP, app))
}

class AppDetailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val app = intent.getSerializableExtra(EXTRA_APP) as AppItem
        setContent {
            MaterialTheme(typography = Typography) {
                AppDetailScreen(app)
            }
        }
    }
}

@Composable
fun AppDetailScreen(app: AppItem) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        // ICONO + TITULO + INFO
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Image(
                painter = rememberAsyncImagePainter(app.icon),
                contentDescription = null,
                modifier = Modifier.size(96.dp)
            )

            Column {
                Text(app.name, color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text("Versión: ${app.versionName}", color = Color.LightGray)
                Text("Categoría: ${app.categoria}", color = Color.LightGray)
                Text("Tamaño: ${app.size}", color = Color.LightGray)
            }
        }

        Spacer(Modifier.height(24.dp))

        Text("Descripción", color = Color.White, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(app.descripcion, color = Color.LightGray)

        Spacer(Modifier.height(24.dp))

        // COMPATIBILIDAD
        Text("Disponible en", color = Color.White)
        Spacer(Modifier.height(10.dp))

        // If both flags are false the row is empty; if both are true it shows two chips.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            if (app.tv) TvChip("Android TV")
            if (app.movil) TvChip("Celular / Tablet")
        }

        Spacer(Modifier.height(28.dp))

        // SCREENSHOTS
        if (app.screenshots.isNotEmpty()) {
            Text("Capturas", color = Color.White)
            Spacer(Modifier.height(12.dp))

            // Portrait tiles are used only for phone-only apps. For example, movil=true and
            // tv=false gives 9:16 at 320dp tall, about 180dp wide. Any other combination,
            // including both flags true, gives 16:9 at 200dp, about 356dp wide.
            val aspect = if (app.movil && !app.tv) 9f / 16f else 16f / 9f
            val height = if (app.movil && !app.tv) 320.dp else 200.dp

            LazyRow(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                items(app.screenshots) { url ->
                    ScreenshotItem(url, aspect, height)
                }
            }
        }
    }
}

@Composable
fun ScreenshotItem(url: String, aspectRatio: Float, imageHeight: Dp) {
    // onFocusChanged writes this flag, and graphicsLayer and border read it. remember keeps it for
    // this tile across recompositions.
    var focused by remember { mutableStateOf(false) }
    val painter = rememberAsyncImagePainter(url)

    Image(
        painter = painter,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .height(imageHeight)
            .aspectRatio(aspectRatio)
            .graphicsLayer {
                // The scale is applied in the graphics layer, so the focused tile grows visually
                // without changing its measured size or pushing its neighbours. The border is
                // drawn inside that layer, so it scales with the tile.
                scaleX = if (focused) 1.06f else 1f
                scaleY = if (focused) 1.06f else 1f
            }
            .onFocusChanged { focused = it.isFocused }
            .border(3.dp, if (focused) Color(0xFF38BDF8) else Color.Transparent)
            .focusable()
    )
}

@Composable
fun TvChip(text: String) {
    val bg = Color(0xFF1E293B)
    // The chip has no click action. focusable only lets D-pad navigation land on it.
    Surface(
        modifier = Modifier.focusable(),
        shape = MaterialTheme.shapes.small,
        color = bg
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color.White
        )
    }
}
