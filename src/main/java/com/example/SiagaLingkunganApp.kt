package com.example

import androidx.compose.runtime.Composable

// TEMPORARY placeholder until the Warga screen lands.
@Composable
fun SiagaLingkunganApp() {
}
