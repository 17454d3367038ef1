/*
 * Shows a static loading screen: a logo, the app name, a tagline and an indeterminate spinner,
 * centred in a padded full-screen column. It takes no input and keeps no state, so whatever shows
 * it decides when to leave it.
 */
package com.tornerex.fieldops.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tornerex.fieldops.R

@Composable
fun SplashScreen() {
    // Both centring settings keep the stack in the middle of the screen, whatever its size.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Padding comes before size, so the 18 dp gap sits outside the 240 by 96 dp logo box.
        Image(
            painter = painterResource(R.drawable.tornerex_logo),
            contentDescription = "Tornerex logo",
            modifier = Modifier
                .padding(bottom = 18.dp)
                .size(width = 240.dp, height = 96.dp)
        )
        Text("Tornerex", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.displayMedium)
        Text("Field movement and safety records", style = MaterialTheme.typography.bodyLarge)
        // The spinner gets no progress value, so it is indeterminate and keeps animating.
        CircularProgressIndicator(modifier = Modifier.padding(top = 32.dp))
    }
}
