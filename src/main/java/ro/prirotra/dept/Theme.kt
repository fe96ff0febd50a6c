/*
 * Chooses between two fixed palettes by the system dark-mode setting and hands them to composables
 * through pal(). PrirotraTheme builds a Material colour scheme from the same palette colours, with
 * the brand green as primary. wa makes text styles whose line height scales with font size. The
 * wallpaper modifier paints the palette's fallback colour, then draws a bitmap picked by the same
 * dark flag, scaled to cover the area and centred.
 */
package ro.prirotra.dept

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp

/** Light and dark palettes. */
private val LightPal = Pal(
    dark = false,
    ink = Color(0xFF111B21),
    muted = Color(0xFF667781),
    mine = Color(0xFFD9FDD3),
    theirs = Color.White,
    header = Color.White,
    input = Color.White,
    noticeBg = Color(0xE6FFFFFF),
    noticeText = Color(0xFF54656F),
    line = Color(0x1A000000),
    page = Color(0xFFF0F2F5),
    fallback = Color(0xFFF5EDE1),
)

/**
 * As in the light palette, noticeBg and line have alpha below FF, so they stay translucent over
 * the wallpaper.
 */
private val DarkPal = Pal(
    dark = true,
    ink = Color(0xFFE9EDEF),
    muted = Color(0xFF8696A0),
    mine = Color(0xFF005C4B),
    theirs = Color(0xFF202C33),
    header = Color(0xFF1F2C34),
    input = Color(0xFF202C33),
    noticeBg = Color(0xCC182229),
    noticeText = Color(0xFF8696A0),
    line = Color(0x26FFFFFF),
    page = Color(0xFF111B21),
    fallback = Color(0xFF1D2122),
)

/**
 * Reads the system setting when it composes, so the palette follows the device theme on
 * recomposition.
 */
@Composable
fun pal(): Pal =
    if (isSystemInDarkTheme()) DarkPal else LightPal

/** System-font text style; `lineHeight` is a multiple of the size and `color` defaults to [Color.Unspecified] (inherit). */
fun wa(
    sizeSp: Float,
    weight: Int = 400,
    color: Color = Color.Unspecified,
    lineHeight: Float = 1.3f,
) = TextStyle(
    color = color,
    fontSize = sizeSp.sp,
    fontWeight = FontWeight(weight),
    fontFamily = FontFamily.Default,
    lineHeight = (sizeSp * lineHeight).sp,
)

@Composable
fun PrirotraTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    MaterialTheme(
        colorScheme = if (dark) {
            darkColorScheme(
                primary = Prirotra.Green,
                background = DarkPal.page,
                surface = DarkPal.header,
            )
        } else {
            lightColorScheme(
                primary = Prirotra.Green,
                background = LightPal.page,
                surface = Color.White,
            )
        },
        content = content,
    )
}

/**
 * The chat wallpaper: the theme's bitmap, cover-fitted and centred behind
 * the content, over the palette's fallback colour.
 */
@Composable
fun Modifier.wallpaper(): Modifier {
    val ctx = LocalContext.current
    val p = pal()
    // Keyed on dark, so the bitmap is decoded again only when the theme flips. If decoding yields
    // null, only the fallback colour shows.
    val bmp = remember(p.dark) {
        BitmapFactory.decodeResource(
            ctx.resources,
            if (p.dark) R.drawable.chat_wall_dark else R.drawable.chat_wall_light,
        )?.asImageBitmap()
    }
    // Both layers draw under the content, with the image drawn over the fallback fill.
    return background(p.fallback).drawBehind {
        val img = bmp ?: return@drawBehind
        // The larger ratio fills both dimensions and crops the other. For example, a 1000x500 area
        // over a 500x500 image gives s=2, so it is drawn at 1000x1000 with a vertical offset of
        // -250.
        val s = maxOf(size.width / img.width, size.height / img.height)
        val w = (img.width * s).toInt()
        val h = (img.height * s).toInt()
        drawImage(
            image = img,
            dstOffset = IntOffset(((size.width - w) / 2f).toInt(), ((size.height - h) / 2f).toInt()),
            dstSize = IntSize(w, h),
        )
    }
}
