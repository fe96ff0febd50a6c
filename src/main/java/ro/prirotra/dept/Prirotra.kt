/*
 * Opaque ARGB brand accents; Green becomes the Material primary colour in PrirotraTheme.
 */
package ro.prirotra.dept

import androidx.compose.ui.graphics.Color

/** Brand accent colours. */
object Prirotra {
    val Green = Color(0xFF1F9A82)
    val Red = Color(0xFFD42A32)
    val Amber = Color(0xFFE8A317)
}
