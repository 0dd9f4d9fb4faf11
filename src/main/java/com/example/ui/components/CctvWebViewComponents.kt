/*
 * Renders the CCTV camera UI in Compose: a two-column grid of thumbnail cards, an optional inline
 * mini player above it, and a full-screen dialog player. Live video comes from Android WebViews
 * that CctvWebViewPool.obtainWebView returns through PooledAntMediaWebView. That composable shows
 * a loading overlay until the pool's onPageLoaded callback fires. Selection, highlight and the
 * mini player's reload token belong to the caller and arrive as parameters, and cards only raise
 * callbacks. A reload calls CctvWebViewPool.reloadCamera. A change in the reload token, used as a
 * Compose key, then discards the hosted view so that obtainWebView is called again.
 */
package com.example.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.model.CctvCamera
import com.example.ui.theme.CharcoalBorder
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.CrispWhiteText
import com.example.ui.theme.CyberGold
import com.example.ui.theme.DeepCharcoal
import com.example.ui.theme.JetBrainsMonoFontFamily
import com.example.ui.theme.MatteCharcoal
import com.example.ui.theme.MutedSlateText
import com.example.ui.theme.StatusResolvedGreen

/**
 * Lays out the cameras two per row, with the mini player for activePreviewCamera on top when it is
 * non-null. The playing and highlight flags are worked out per card by comparing ids. Two cameras
 * sharing an id would therefore both light up.
 */
@Composable
fun CctvCompactThumbnailGrid(
    cameras: List<CctvCamera>,
    activePreviewCamera: CctvCamera?,
    highlightedCameraId: String?,
    reloadToken: Int,
    onSelectCameraPreview: (CctvCamera) -> Unit,
    onCloseActivePreview: () -> Unit,
    onReloadActivePreview: (String) -> Unit,
    onOpenFullscreen: (CctvCamera) -> Unit,
    modifier: Modifier = Modifier
) {
    // The grouping is remembered against cameras and recomputed only when an unequal list arrives.
    // Example: five cameras become [[c1, c2], [c3, c4], [c5]]. An empty list gives no rows,
    // leaving only the mini player if one is set.
    val chunkedRows = remember(cameras) { cameras.chunked(2) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The mini player shows only while a preview camera is set. Its reload handler reloads the
        // pool entry first and then reports the id upward. The view is recreated only if the
        // caller then passes a different reloadToken.
        activePreviewCamera?.let { selectedCamera ->
            ActiveCctvMiniPlayerCard(
                camera = selectedCamera,
                reloadToken = reloadToken,
                onReloadClick = {
                    CctvWebViewPool.reloadCamera(selectedCamera.id, selectedCamera.streamUrl)
                    onReloadActivePreview(selectedCamera.id)
                },
                onFullscreenClick = { onOpenFullscreen(selectedCamera) },
                onCloseClick = onCloseActivePreview
            )
        }

        chunkedRows.forEach { rowCameras ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowCameras.forEach { camera ->
                    val isPlayingInMiniPlayer = (activePreviewCamera?.id == camera.id)
                    // A playing camera always counts as highlighted, so its card gets the gold
                    // border even when it is not the search match.
                    val isSearchMatched = (highlightedCameraId == camera.id || isPlayingInMiniPlayer)

                    CctvCompactThumbnailCard(
                        camera = camera,
                        isPlaying = isPlayingInMiniPlayer,
                        isHighlighted = isSearchMatched,
                        onWatchLiveClick = { onSelectCameraPreview(camera) },
                        onFullscreenClick = { onOpenFullscreen(camera) },
                        modifier = Modifier.weight(1f)
                    )
                }
                // A lone camera in the last row is paired with an equal-weight Spacer, so it keeps
                // half the width instead of stretching across the row. Example: with five cameras,
                // c5 sits in the left half of the third row.
                if (rowCameras.size == 1) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * One grid cell holds a 40:23 preview area with a faint grid, status pill, fullscreen button,
 * centre badge and id label, followed by the name and category. A tap on the card calls
 * onWatchLiveClick. The small corner button has its own clickable, which calls onFullscreenClick.
 */
@Composable
fun CctvCompactThumbnailCard(
    camera: CctvCamera,
    isPlaying: Boolean,
    isHighlighted: Boolean,
    onWatchLiveClick: () -> Unit,
    onFullscreenClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The border colour fades between gold and the normal border when isHighlighted flips. The
    // width below switches at once between 1.dp and 2.dp.
    val cardBorderColor by animateColorAsState(
        targetValue = if (isHighlighted) CyberGold else CharcoalBorder,
        label = "thumbBorderColor"
    )

    val cardBorderWidth = if (isHighlighted) 2.dp else 1.dp

    // The border uses the same 14.dp corner radius as the card shape, so it traces the rounded
    // edge. The test tag embeds the camera id, giving each card its own tag.
    Card(
        modifier = modifier
            .border(cardBorderWidth, cardBorderColor, RoundedCornerShape(14.dp))
            .clickable { onWatchLiveClick() }
            .testTag("cctv_card_${camera.id}"),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MatteCharcoal),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Height follows width at 23/40, so a 200.dp wide cell gets a 115.dp tall preview
            // area. This area is a dark gradient placeholder, not video.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(40f / 23f)
                    .background(Brush.verticalGradient(listOf(DeepCharcoal, Color(0xFF0F1318)))),
                contentAlignment = Alignment.TopStart
            ) {
                // Draws a faint 4-by-3 guide grid: three vertical lines at w/4, w/2 and 3w/4, and
                // two horizontal lines at h/3 and 2h/3. Example: for 320 by 184 px, the vertical
                // lines fall at x = 80, 160 and 240, and the horizontal ones at about y = 61.3 and
                // 122.7.
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val w = size.width
                    val h = size.height
                    val gridSize = 4

                    // Starting at 1 skips the left edge, and i = 4 is excluded, so neither outer
                    // edge is drawn.
                    for (i in 1 until gridSize) {
                        drawLine(
                            color = Color.White.copy(alpha = 0.04f),
                            start = Offset(i * (w / gridSize), 0f),
                            end = Offset(i * (w / gridSize), h),
                            strokeWidth = 1f
                        )
                    }
                    // The row count 3 is written inline rather than taken from gridSize, so
                    // changing gridSize alters only the columns.
                    for (j in 1 until 3) {
                        drawLine(
                            color = Color.White.copy(alpha = 0.04f),
                            start = Offset(0f, j * (h / 3f)),
                            end = Offset(w, j * (h / 3f)),
                            strokeWidth = 1f
                        )
                    }
                }

                // The status pill at the top left shows a gold dot with DIPUTAR while this camera
                // is in the mini player, and a green dot with LIVE otherwise.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(DeepCharcoal.copy(alpha = 0.85f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(if (isPlaying) CyberGold else StatusResolvedGreen)
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = if (isPlaying) "DIPUTAR" else "LIVE",
                        color = if (isPlaying) CyberGold else CrispWhiteText,
                        fontSize = 9.sp,
                        fontFamily = JetBrainsMonoFontFamily,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Tombol layar penuh kecil di kanan atas thumbnail
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(5.dp)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(DeepCharcoal.copy(alpha = 0.8f))
                        .clickable { onFullscreenClick() }
                        .testTag("btn_fullscreen_cctv_${camera.id}"),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Fullscreen,
                        contentDescription = "Layar Penuh ${camera.name}",
                        modifier = Modifier.size(15.dp),
                        tint = CyberGold
                    )
                }

                // The centre badge is full-opacity gold with a camera icon when playing, and 90%
                // gold with a play icon otherwise.
                Surface(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(34.dp),
                    shape = CircleShape,
                    color = if (isPlaying) CyberGold else CyberGold.copy(alpha = 0.9f)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = if (isPlaying) Icons.Default.Videocam else Icons.Default.PlayArrow,
                            contentDescription = "Tonton Live ${camera.name}",
                            modifier = Modifier.size(20.dp),
                            tint = DeepCharcoal
                        )
                    }
                }

                // The raw camera id is shown bottom-left on one line without an ellipsis, so a
                // long id is clipped at the edge.
                Text(
                    text = camera.id,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                    color = CyberGold,
                    fontSize = 9.sp,
                    fontFamily = JetBrainsMonoFontFamily,
                    maxLines = 1
                )
            }

            // The caption strip ellipsizes name and category on one line each. The category takes
            // the leftover width through weight, so the hint text on the right keeps its space.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MatteCharcoal)
                    .padding(horizontal = 9.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = camera.name,
                    color = CrispWhiteText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = camera.category,
                        modifier = Modifier.weight(1f),
                        color = MutedSlateText,
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The hint reads Aktif for the playing camera and Tonton ▶ otherwise,
                    // following the same isPlaying flag as the pill.
                    Text(
                        text = if (isPlaying) "Aktif" else "Tonton ▶",
                        color = CyberGold,
                        fontSize = 9.sp,
                        fontFamily = JetBrainsMonoFontFamily,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Inline player for the selected camera: a header with name, id and category, the Reload,
 * Fullscreen and Close controls, and a 16:9 video area. Each control only forwards to its
 * callback, and the card holds no state of its own.
 */
@Composable
fun ActiveCctvMiniPlayerCard(
    camera: CctvCamera,
    reloadToken: Int,
    onReloadClick: () -> Unit,
    onFullscreenClick: () -> Unit,
    onCloseClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .border(1.5.dp, CyberGold, RoundedCornerShape(16.dp))
            .testTag("active_cctv_player_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MatteCharcoal),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DeepCharcoal)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title block takes the leftover width through weight, so a long name
                // ellipsizes instead of squeezing the three controls.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This green dot is fixed and does not follow the loading state of the player
                    // below.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(StatusResolvedGreen)
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(
                            text = camera.name,
                            color = CrispWhiteText,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleSmall
                        )
                        Text(
                            text = "ID: ${camera.id} • ${camera.category}",
                            color = CyberGold,
                            fontSize = 10.sp,
                            fontFamily = JetBrainsMonoFontFamily
                        )
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Giving Surface an onClick makes the whole pill, icon and label together, one
                    // click target.
                    Surface(
                        onClick = onReloadClick,
                        modifier = Modifier.border(1.dp, CharcoalBorder, RoundedCornerShape(50)),
                        shape = RoundedCornerShape(50),
                        color = MatteCharcoal
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = "Muat Ulang Player",
                                modifier = Modifier.size(12.dp),
                                tint = CyberGold
                            )
                            Spacer(Modifier.width(3.dp))
                            Text(
                                text = "Reload",
                                color = CrispWhiteText,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }

                    Surface(
                        onClick = onFullscreenClick,
                        shape = RoundedCornerShape(50),
                        color = CyberGold
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Default.Fullscreen,
                                contentDescription = "Buka Fullscreen",
                                modifier = Modifier.size(13.dp),
                                tint = DeepCharcoal
                            )
                            Spacer(Modifier.width(3.dp))
                            Text(
                                text = "Fullscreen",
                                color = DeepCharcoal,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }

                    // Close only calls onCloseClick. The card goes away once the caller passes a
                    // null activePreviewCamera to the grid.
                    IconButton(
                        onClick = onCloseClick,
                        modifier = Modifier.size(26.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Tutup",
                            modifier = Modifier.size(15.dp),
                            tint = MutedSlateText
                        )
                    }
                }
            }

            // Height is width times 9/16, so a 360.dp wide card gives a 202.5.dp tall video area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(Color.Black),
                contentAlignment = Alignment.TopStart
            ) {
                // Keying on both id and reloadToken makes Compose drop the old
                // PooledAntMediaWebView and build a new one when either changes. That resets its
                // loading flag and runs the AndroidView factory again. Example: a token change
                // from 3 to 4 for the same camera recreates the view, while unchanged values keep
                // the current one.
                key(camera.id, reloadToken) {
                    PooledAntMediaWebView(
                        cameraId = camera.id,
                        streamUrl = camera.streamUrl,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}

/**
 * Hosts the WebView that CctvWebViewPool.obtainWebView returns and covers it with a loading
 * overlay until the pool's onPageLoaded callback fires. The factory runs once per instance and
 * update is empty. New cameraId or streamUrl values therefore reach the view only when the caller
 * recreates this composable, as the key blocks in this file do.
 */
@Composable
fun PooledAntMediaWebView(
    cameraId: String,
    streamUrl: String,
    modifier: Modifier = Modifier
) {
    // Loading starts as true and resets to true whenever cameraId changes. Only onPageLoaded
    // clears it, so if that callback never runs, the overlay stays up.
    var isLoading by remember(cameraId) { mutableStateOf(true) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The onPageLoaded lambda writes to Compose state, which triggers a recomposition that
        // removes the overlay.
        AndroidView(
            factory = { ctx ->
                CctvWebViewPool.obtainWebView(
                    context = ctx,
                    cameraId = cameraId,
                    streamUrl = streamUrl,
                    onPageLoaded = {
                        isLoading = false
                    }
                )
            },
            update = { },
            modifier = Modifier.fillMaxSize()
        )

        // The overlay comes after the AndroidView inside the Box, so it is drawn over the video at
        // 78% opacity.
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(DeepCharcoal.copy(alpha = 0.78f)),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = CyberGold,
                        strokeWidth = 2.dp
                    )
                    Text(
                        text = "Memuat Live Stream $cameraId...",
                        color = CrispWhiteText,
                        fontSize = 11.sp,
                        fontFamily = JetBrainsMonoFontFamily
                    )
                }
            }
        }
    }
}

/**
 * Full-screen player for one camera, with its own reload control. Because reloadToken lives in
 * remember here, the count starts again from 0 each time the dialog enters the composition.
 */
@Composable
fun FullscreenCctvDialog(
    camera: CctvCamera,
    onDismiss: () -> Unit
) {
    // Each Reload press increments this token. Going from 0 to 1 changes the key around the web
    // view and recreates it.
    var reloadToken by remember { mutableStateOf(0) }

    // Tombol Back menutup layar penuh
    BackHandler(enabled = true) {
        // Back can reach onDismiss both through this handler and through the dialog's
        // dismissOnBackPress setting.
        onDismiss()
    }

    // usePlatformDefaultWidth = false lets the black Box span the full screen width instead of the
    // platform's dialog width. Taps outside do not dismiss, so Back and the close button are the
    // ways out.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // This uses the same id-plus-token keying as the mini player. Because reloadToken is
            // local here, the dialog recreates its view without involving the caller.
            key(camera.id, reloadToken) {
                PooledAntMediaWebView(
                    cameraId = camera.id,
                    streamUrl = camera.streamUrl,
                    modifier = Modifier.fillMaxSize()
                )
            }

            // Overlay Header Fullscreen Kontrol
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .background(DeepCharcoal.copy(alpha = 0.85f))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title column takes the leftover width. The name has no line limit, while the
                // id line ellipsizes on a single line.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = camera.name,
                        color = CrispWhiteText,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = "ID: ${camera.id} • ${camera.category}",
                        color = CyberGold,
                        fontSize = 11.sp,
                        fontFamily = JetBrainsMonoFontFamily,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                // Reload calls CctvWebViewPool.reloadCamera and then bumps reloadToken. The
                // recomposition that the bump triggers runs the new view's factory after the pool
                // call has returned.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Tombol reload stream berbasis token Compose
                    IconButton(
                        onClick = {
                            CctvWebViewPool.reloadCamera(camera.id, camera.streamUrl)
                            reloadToken++
                        },
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(MatteCharcoal)
                    ) {
                        Icon(Icons.Default.Refresh, contentDescription = "Reload Player", tint = CyberGold)
                    }

                    // Tombol tutup player
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(CrimsonRed)
                            .testTag("btn_close_fullscreen_cctv")
                    ) {
                        // Closing only calls onDismiss, and the dialog stays until the caller
                        // stops composing it.
                        Icon(Icons.Default.Close, contentDescription = "Tutup Layar Penuh", tint = CrispWhiteText)
                    }
                }
            }
        }
    }
}

/**
 * A small refresh label with a 13.dp icon, a 3.dp gap and a 10.sp Ulang label. It takes no
 * parameters, so its text and colours are fixed.
 */
@Composable
private fun CctvRefreshRow() {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Refresh, contentDescription = "Muat Ulang", modifier = Modifier.size(13.dp), tint = CrispWhiteText)
        Spacer(modifier = Modifier.width(3.dp))
        Text("Ulang", color = CrispWhiteText, fontSize = 10.sp, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Same layout as the refresh row, with a 14.dp Fullscreen icon and a bold Penuh label.
 */
@Composable
private fun CctvFullscreenRow() {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tint matches the label's DeepCharcoal color, unlike the refresh row, which uses
        // CrispWhiteText for both.
        Icon(Icons.Default.Fullscreen, contentDescription = "Layar Penuh", modifier = Modifier.size(14.dp), tint = DeepCharcoal)
        Spacer(modifier = Modifier.width(3.dp))
        Text("Penuh", color = DeepCharcoal, fontSize = 10.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A 16.dp close icon tinted MutedSlateText, one dp larger than the close icon in the mini player
 * header.
 */
@Composable
private fun CctvCloseIcon() {
    Icon(Icons.Default.Close, contentDescription = "Tutup Player", modifier = Modifier.size(16.dp), tint = MutedSlateText)
}

@Composable
private fun CctvRefreshStreamIcon() {
    // This refresh icon keeps the default icon size, unlike the fixed 12.dp and 13.dp refresh
    // icons elsewhere here.
    Icon(Icons.Default.Refresh, contentDescription = "Muat Ulang Stream", tint = CrispWhiteText)
}

@Composable
private fun CctvFullscreenExitIcon() {
    // Its content description matches the text on the fullscreen dialog's close button.
    Icon(Icons.Default.FullscreenExit, contentDescription = "Tutup Layar Penuh", tint = CrispWhiteText)
}
