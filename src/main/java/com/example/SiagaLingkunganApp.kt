/*
 * Hosts the whole Compose UI. It gets the SiagaViewModel, collects its uiState and shows one of
 * three screens, chosen by appMode, inside a Scaffold that carries the snackbar host. The scroll
 * state and the reporter FocusRequester are remembered here and handed to WargaScreen, so one-shot
 * ViewModel events can scroll the citizen screen back to the top or focus the reporter field. A
 * fullscreen camera dialog is drawn above everything for as long as the state holds a camera.
 */
package com.example

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.components.FullscreenCctvDialog
import com.example.ui.screens.AdminDashboardScreen
import com.example.ui.screens.AdminLoginScreen
import com.example.ui.screens.WargaScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.SoftCoolGrey
import com.example.ui.viewmodel.AppMode
import com.example.ui.viewmodel.SiagaViewModel

@Composable
fun SiagaLingkunganApp() {
    MyApplicationTheme {
        // viewModel() returns the instance scoped to the hosting owner, so the same object and its
        // flows survive recomposition and configuration changes.
        val viewModel: SiagaViewModel = viewModel()
        val state by viewModel.uiState.collectAsState()
        val snackbarHostState = remember { SnackbarHostState() }
        val scrollState = rememberScrollState()
        val reporterFocus = remember { FocusRequester() }

        // Cleared only after the snackbar is gone; a newer message changes the key, which cancels
        // this one and shows the newer message instead.
        LaunchedEffect(state.infoMessage) {
            val message = state.infoMessage ?: return@LaunchedEffect
            snackbarHostState.showSnackbar(message)
            viewModel.clearSnackbarMessage()
        }
        // Keyed on the ViewModel rather than on state, so this collector starts once and is not
        // restarted on every state change; each emitted event animates the shared scroll state to
        // offset 0.
        LaunchedEffect(viewModel) {
            viewModel.scrollEvents.collect { scrollState.animateScrollTo(0) }
        }
        LaunchedEffect(viewModel) {
            // The reporter field exists only on the SOS tab; a focus request for a field that is
            // not composed would throw, so it is skipped.
            viewModel.focusReporterInputEvents.collect { runCatching { reporterFocus.requestFocus() } }
        }

        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = SoftCoolGrey
        ) { padding ->
            val contentModifier = Modifier.fillMaxSize().padding(padding)
            when (state.appMode) {
                AppMode.WARGA -> WargaScreen(state, viewModel, scrollState, reporterFocus, contentModifier)
                AppMode.ADMIN_LOGIN -> Box(contentModifier) { AdminLoginScreen(state, viewModel) }
                AppMode.ADMIN_DASHBOARD -> Box(contentModifier) { AdminDashboardScreen(state, viewModel) }
            }
        }

        // Dismissing calls openFullscreenCamera with null; the dialog stays composed for as long
        // as fullscreenCamera is non-null.
        state.fullscreenCamera?.let { camera ->
            FullscreenCctvDialog(camera = camera, onDismiss = { viewModel.openFullscreenCamera(null) })
        }
    }
}
