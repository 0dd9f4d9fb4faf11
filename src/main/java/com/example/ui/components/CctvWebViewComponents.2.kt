package com.example.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.crispWhiteText
import com.example.ui.theme.deepCharcoal
import com.example.ui.theme.mutedSlateText

@Composable
private fun CctvRefreshRow() {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Refresh, contentDescription = "Muat Ulang", modifier = Modifier.size(13.dp), tint = crispWhiteText)
        Spacer(modifier = Modifier.width(3.dp))
        // The explicit fontSize of 10.sp takes precedence over the size in bodySmall; the style
        // still supplies the other text attributes.
        Text("Ulang", color = crispWhiteText, fontSize = 10.sp, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun CctvFullscreenRow() {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tint matches the label's deepCharcoal color, unlike the refresh row, which uses
        // crispWhiteText for both.
        Icon(Icons.Default.Fullscreen, contentDescription = "Layar Penuh", modifier = Modifier.size(14.dp), tint = deepCharcoal)
        Spacer(modifier = Modifier.width(3.dp))
        Text("Penuh", color = deepCharcoal, fontSize = 10.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun CctvCloseIcon() {
    // contentDescription is what accessibility services announce for this icon-only control.
    Icon(Icons.Default.Close, contentDescription = "Tutup Player", modifier = Modifier.size(16.dp), tint = mutedSlateText)
}

/**
 * No size modifier is given, so this icon takes the Material 3 default of 24.dp, larger than the
 * 13 to 16.dp icons in the rows above.
 */
@Composable
private fun CctvRefreshStreamIcon() {
    Icon(Icons.Default.Refresh, contentDescription = "Muat Ulang Stream", tint = crispWhiteText)
}

@Composable
private fun CctvFullscreenExitIcon() {
    Icon(Icons.Default.FullscreenExit, contentDescription = "Tutup Layar Penuh", tint = crispWhiteText)
}
