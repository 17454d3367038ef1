/*
 * An activity that, once created, hands its whole screen to a Compose tree: the app's root
 * composable wrapped in the field-ops theme.
 */
package com.tornerex.fieldops

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.tornerex.fieldops.ui.TornerexFieldOpsApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FieldOpsTheme {
                TornerexFieldOpsApp()
            }
        }
    }
}
