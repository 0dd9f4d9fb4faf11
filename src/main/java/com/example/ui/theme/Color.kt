/*
 * Declares shared color constants in grouped palettes plus three brushes composed from them; the
 * theme maps several onto Material roles.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// 1. Core Professional Neutrals
val SoftCoolGrey = Color(0xFFE9ECF1)
/**
 * Used by the theme as surfaceVariant, one step darker than the SoftCoolGrey background.
 */
val SoftCoolGreyDarker = Color(0xFFDCE1E9)
val MatteCharcoal = Color(0xFF1C1F24)
val DeepCharcoal = Color(0xFF141619)
val CharcoalBorder = Color(0xFF2D323B)
val CrispWhiteText = Color(0xFFF8FAFC)
val MutedSlateText = Color(0xFF94A3B8)
val CrispPureWhite = Color(0xFFFFFFFF)
val LightCardBorder = Color(0xFFE2E8F0)
val SubtleSlateText = Color(0xFF475569)

// 2. High Luminance Cyber Gold Palette
val CyberGold = Color(0xFFFACC15)
/**
 * AmberGold ends the gold gradient and serves as primaryContainer in the theme.
 */
val AmberGold = Color(0xFFF5B800)
/**
 * Same value as StatusProcessedAmber; the two are separate constants, so editing one does not
 * change the other.
 */
val DeepGoldAccent = Color(0xFFD97706)
val GoldHighlightSurface = Color(0xFFFEF9C3)

// 3. Emergency / Action Status Spectrum (Red shades)
val CrimsonRed = Color(0xFFDC2626)
val CrimsonRedDark = Color(0xFF991B1B)
val CrimsonRedLight = Color(0xFFFEE2E2)
val CrimsonPulseGlow = Color(0xFFEF4444)

// 4. Helper Accents for secondary features
val StatusProcessedAmber = Color(0xFFD97706)
val StatusProcessedBg = Color(0xFFFEF3C7)
val StatusResolvedGreen = Color(0xFF16A34A)
val StatusResolvedBg = Color(0xFFDCFCE7)
val WhatsAppGreen = Color(0xFF25D366)
val WhatsAppDarkGreen = Color(0xFF128C7E)
val TelegramBlue = Color(0xFF0088CC)

// 5. Gradients
val CyberGoldGradient = Brush.horizontalGradient(colors = listOf(CyberGold, AmberGold))
/**
 * Runs top to bottom, from DeepCharcoal into MatteCharcoal.
 */
val CharcoalHeaderGradient = Brush.verticalGradient(colors = listOf(DeepCharcoal, MatteCharcoal))
val EmergencyBannerGradient = Brush.horizontalGradient(colors = listOf(CrimsonRedDark, CrimsonRed))
