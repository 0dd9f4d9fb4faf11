package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

/**
 * Material 3's default type scale; the screens set their own sizes and weights where they differ.
 */
val typography = Typography()

/**
 * Monospace face for clocks, ids and status codes.
 */
val JetBrainsMonoFontFamily = FontFamily(Font(R.font.jetbrains_mono))
