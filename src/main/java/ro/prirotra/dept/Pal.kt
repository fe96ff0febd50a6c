package ro.prirotra.dept

import androidx.compose.ui.graphics.Color

/** Colour palette for the light or dark appearance. */
class Pal(
    val dark: Boolean,
    val ink: Color,
    val muted: Color,
    val mine: Color,
    val theirs: Color,
    val header: Color,
    val input: Color,
    val noticeBg: Color,
    val noticeText: Color,
    val line: Color,
    val page: Color,
    val fallback: Color,
)
