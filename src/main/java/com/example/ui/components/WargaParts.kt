/*
 * Holds fixed pieces of the citizen (Warga) screen as composable lambdas stored in vals of one
 * object, so callers can pass them straight into slots such as a button's content, a text field's
 * placeholder or leading icon, or a card's header. Each lambda takes no parameters and keeps no
 * state, so one instance is reused everywhere and its output depends only on the theme values it
 * names. The receiver type of each val decides which slot it fits: a plain slot, a RowScope slot
 * or a ColumnScope slot. Text sizes and weights set here override the typography style passed
 * alongside them, and only unset values come from that style.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.CrispWhiteText
import com.example.ui.theme.CyberGold
import com.example.ui.theme.CyberGoldGradient
import com.example.ui.theme.DeepCharcoal
import com.example.ui.theme.JetBrainsMonoFontFamily
import com.example.ui.theme.MatteCharcoal
import com.example.ui.theme.SubtleSlateText

/** Shared, stateless composable lambdas used by the Warga screen components. */
internal object WargaParts {

    /**
     * The monospace family sets this status apart from the labels around it. At 10sp, the 8dp by
     * 3dp padding keeps it compact.
     */
    internal val waitingForAdminBadge: @Composable () -> Unit = {
        Text(
                "⏳ Menunggu Admin Klik Proses...",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                color = CrispWhiteText,
                fontSize = 10.sp,
                fontFamily = JetBrainsMonoFontFamily
        )
    }

    /**
     * The explicit fontSize of 10.5sp and Black weight override the labelLarge values. The style
     * only supplies what is left unset.
     */
    internal val openRouteBadge: @Composable () -> Unit = {
        Text(
                "Buka Rute ↗",
                modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
                color = DeepCharcoal,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * Declared with a RowScope receiver so it can fill a row-shaped content slot. No colour is
     * set, so the text takes the surrounding content colour.
     */
    internal val navigateToReporterLabel: @Composable RowScope.() -> Unit = {
        Text(
                "🗺️ Navigasi ke Lokasi Pelapor",
                fontSize = 10.5.sp,
                fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * The icon passes a null description because the label beside it names the action for
     * accessibility. maxLines = 1 with Ellipsis cuts a long label with "…" instead of wrapping it.
     */
    internal val forwardToRondaWhatsAppContent: @Composable RowScope.() -> Unit = {
        Icon(
                Icons.AutoMirrored.Filled.Send,
                null,
                modifier = Modifier.size(14.dp)
        )
        Spacer(Modifier.width(5.dp))
        Text(
                "Teruskan WA Ronda",
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * This uses the same icon, spacer and label layout as the Send entry, so the two rows line up
     * when shown side by side.
     */
    internal val checkCctvContent: @Composable RowScope.() -> Unit = {
        Icon(
                Icons.Default.Videocam,
                null,
                modifier = Modifier.size(14.dp)
        )
        Spacer(Modifier.width(5.dp))
        Text(
                "Cek Kamera CCTV",
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * Centering in both axes keeps the icon and text together when the row is given more width
     * than it needs.
     */
    internal val muteSirenContent: @Composable () -> Unit = {
        Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
        ) {
            // The tint is set explicitly because, without it, Icon takes the surrounding content
            // colour; CyberGold makes the decorative icon stand out against the white label.
            Icon(
                    Icons.Default.NotificationsOff,
                    null,
                    modifier = Modifier.size(15.dp),
                    tint = CyberGold
            )
            // The 6dp gap is the only spacing between icon and label, and Arrangement.Center
            // places icon, gap and text as one centred group.
            Spacer(Modifier.width(6.dp))
            // Colour and weight are given here, but no fontSize is set, so the size comes from
            // bodySmall.
            Text(
                    "Matikan Suara Sirine di HP Ini",
                    color = CrispWhiteText,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * There is no vertical padding here, unlike the siren row, so the height comes from the 15dp
     * icon and the text line.
     */
    internal val hotlineButtonContent: @Composable () -> Unit = {
        Row(
                modifier = Modifier.padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
        ) {
            // This icon uses the same 15dp size and CyberGold tint as the siren row's icon, so the
            // two button contents look alike.
            Icon(
                    Icons.Default.PhoneInTalk,
                    null,
                    modifier = Modifier.size(15.dp),
                    tint = CyberGold
            )
            // A 5dp gap and only 10dp of horizontal padding leave as much width as possible for
            // the label in a narrow button.
            Spacer(Modifier.width(5.dp))
            // The label is held to one line and ellipsised so the row never grows taller than a
            // single line.
            Text(
                    "Hotline 24 Jam",
                    color = CrispWhiteText,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge
            )
        }
    }

    /**
     * Hint for the camera search field. The 12sp size overrides bodySmall's size, while the rest
     * of that style still applies, and the hint lists sample search words.
     */
    internal val cameraSearchPlaceholder: @Composable () -> Unit = {
        Text(
                "Cari titik kamera (rt2rw3, balai, masjid)...",
                color = SubtleSlateText,
                fontSize = 12.sp,
                style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Decorative leading icon with a null description; its 18dp size and MatteCharcoal tint are
     * the same as the reporter name icon's.
     */
    internal val cameraSearchIcon: @Composable () -> Unit = {
        Icon(
                Icons.Default.Search,
                null,
                modifier = Modifier.size(18.dp),
                tint = MatteCharcoal
        )
    }

    /**
     * Unlike the other icons, this one carries a description. It is the only thing marking its
     * action, since no text stands beside it.
     */
    internal val clearCameraSearchIcon: @Composable () -> Unit = {
        Icon(
                Icons.Default.Clear,
                "Hapus Pencarian",
                modifier = Modifier.size(18.dp),
                tint = SubtleSlateText
        )
    }

    /**
     * With no fontSize set, the size comes wholly from bodySmall, unlike the 11sp and 12sp
     * placeholders around it.
     */
    internal val reporterNamePlaceholder: @Composable () -> Unit = {
        Text(
                "Contoh: Bpk. Budi - Blok C No. 14 (RT 02/03)",
                color = SubtleSlateText,
                style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * At 18dp, like the search and location icons, so every leading icon in this object has the
     * same size.
     */
    internal val reporterNameIcon: @Composable () -> Unit = {
        Icon(
                Icons.Default.Person,
                null,
                modifier = Modifier.size(18.dp),
                tint = MatteCharcoal
        )
    }

    /**
     * This is the only placeholder in the monospace family, and at 11sp it is the smallest one;
     * its text points to the automatic GPS button as the other way to fill the field.
     */
    internal val locationDetailPlaceholder: @Composable () -> Unit = {
        Text(
                "Klik 'Ambil GPS Otomatis' atau ketik patokan rumah...",
                color = SubtleSlateText,
                fontSize = 11.sp,
                fontFamily = JetBrainsMonoFontFamily
        )
    }

    /**
     * CrimsonRed sets the location icon apart from the MatteCharcoal person and search icons.
     */
    internal val locationDetailIcon: @Composable () -> Unit = {
        Icon(
                Icons.Default.LocationOn,
                null,
                modifier = Modifier.size(18.dp),
                tint = CrimsonRed
        )
    }

    /**
     * Declared with a ColumnScope receiver so it can fill a column-shaped content slot.
     * fillMaxWidth lets the title row span the whole slot.
     */
    internal val hotlineDirectoryHeader: @Composable ColumnScope.() -> Unit = {
        Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
        ) {
            // The clip comes before the background so the gradient is painted only inside the
            // rounded shape. In the reverse order, square corners would show.
            Box(
                    modifier = Modifier.size(34.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(CyberGoldGradient),
                    contentAlignment = Alignment.Center
            ) {
                // A 19dp icon in the 34dp box leaves 7.5dp on each side, and contentAlignment
                // keeps it centred.
                Icon(
                        Icons.Default.PhoneInTalk,
                        null,
                        modifier = Modifier.size(19.dp),
                        tint = DeepCharcoal
                )
            }
            Spacer(Modifier.width(10.dp))
            // Title and subtitle are stacked with no spacing, and the Row's CenterVertically
            // centres this two-line block against the 34dp tile.
            Column {
                // The explicit fontSize of 15sp and ExtraBold override titleSmall. Only unset
                // values come from the style.
                Text(
                        "Hotline Nomor Penting 24 Jam",
                        color = CrispWhiteText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.titleSmall
                )
                // The subtitle uses CyberGold to tie it to the gradient tile on the left.
                Text(
                        "Panggilan Cepat Telepon & Chat WhatsApp Siaga",
                        color = CyberGold,
                        fontSize = 11.sp,
                        style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
