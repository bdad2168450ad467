/*
 * Draws a full-width action button for focus-based navigation, whose color and label come from an
 * AppActionState. A local focused flag, set by onFocusChanged, enlarges the button by 6% and adds
 * a 3dp light-blue border. Color changes between states are animated. In INSTALLING state the
 * content becomes a progress bar over a cancel label; every other state shows a single text label.
 * Clicks go straight to onClick, and a disabled button uses a near-black container.
 */
package com.fenmeza.latinoplaystore.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.unit.dp

@Composable
fun TvActionButton(
    state: AppActionState,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    progress: Int? = null,
    onClick: () -> Unit
) {
    // Remembered per call site and starts false; only onFocusChanged updates it, so scale and
    // border follow focus on the next recomposition.
    var focused by remember { mutableStateOf(false) }

    // The when has no else, so it must cover every AppActionState value for this to compile;
    // changing state fades the color instead of jumping.
    val bgColor by animateColorAsState(
        targetValue = when (state) {
            AppActionState.INSTALL -> Color(0xFF16A34A)
            AppActionState.OPEN -> Color(0xFF2563EB)
            AppActionState.UPDATE -> Color(0xFFF59E0B)
            AppActionState.UNINSTALL -> Color(0xFF7F1D1D)
            AppActionState.INSTALLING -> Color(0xFFDC2626)
            AppActionState.DETAILS -> Color(0xFF334155)
        }, label = "bg"
    )

    // The same shape serves the border and the button, so the focus outline follows the rounded
    // corners.
    val shape = RoundedCornerShape(14.dp)

    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp)
            .graphicsLayer {
                // Scaling inside graphicsLayer changes only drawing, not layout, so a focused
                // button can overlap its neighbours without moving them.
                if (focused) {
                    scaleX = 1.06f
                    scaleY = 1.06f
                } else {
                    scaleX = 1f
                    scaleY = 1f
                }
            }
            .onFocusChanged { focused = it.isFocused }.border(
                width = if (focused) 3.dp else 0.dp,
                color = if (focused) Color(0xFF38BDF8) else Color.Transparent,
                shape = shape
            ),
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = bgColor,
            disabledContainerColor = Color(0xFF020617)
        )
    ) {
        // Render distinto si está en estado INSTALLING, mostrando progreso
        if (state == AppActionState.INSTALLING) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // progress is a percentage, e.g. 45 gives 0.45f; null shows an empty bar.
                LinearProgressIndicator(
                    progress = (progress ?: 0) / 100f,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 4.dp),
                )
                // With progress 45 this reads "Cancelar (45%)".
                Text(
                    text = if (progress != null) "Cancelar ($progress%)" else "Cancelar",
                    color = Color.White
                )
            }
        } else {
            // INSTALLING is handled above, so the else branch only satisfies the when expression.
            Text(
                text = when (state) {
                    AppActionState.INSTALL -> "Instalar"
                    AppActionState.OPEN -> "Abrir"
                    AppActionState.UPDATE -> "Actualizar"
                    AppActionState.UNINSTALL -> "Desinstalar"
                    AppActionState.DETAILS -> "Ver detalles"
                    else -> ""
                }
                , color = Color.White
            )
        }
    }
}
