/*
 * Hosts the app's only Compose UI and switches between the mode-select, host and join screens
 * based on a remembered AppMode. Host mode gets a HostViewModel keyed by a room counter, so
 * leaving a room makes the next host session build a new view model. The activity keeps a
 * reference to the current host view model so that onPause can pause its playback, and every other
 * branch clears that reference.
 */
package com.bravirio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bravirio.ui.host.HostScreen
import com.bravirio.ui.host.HostViewModel
import com.bravirio.ui.host.HostViewModelFactory
import com.bravirio.ui.join.JoinScreen
import com.bravirio.ui.join.JoinViewModel
import com.bravirio.ui.mode.ModeSelectScreen
import com.bravirio.ui.theme.BraviRioTheme

class MainActivity : ComponentActivity() {

    /**
     * Set while the Host branch is composed and cleared in the other branches and on exit, so null
     * means there is no host playback to pause.
     */
    private var activeHostViewModel: HostViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            BraviRioTheme {
                var mode by remember { mutableStateOf<AppMode>(AppMode.Select) }
                // Incremented only when leaving host mode: the first room uses key "host-0", and
                // after one exit the next room uses "host-1".
                var hostRoomCounter by remember { mutableIntStateOf(0) }
                when (mode) {
                    AppMode.Select -> {
                        activeHostViewModel = null
                        ModeSelectScreen(
                            onHost = { mode = AppMode.Host },
                            onJoin = { mode = AppMode.Join },
                        )
                    }
                    AppMode.Host -> {
                        // A fresh key per room so a new HostViewModel is created after leaving
                        val roomKey = "host-$hostRoomCounter"
                        val hostVm: HostViewModel = viewModel(
                            key = roomKey,
                            factory = HostViewModelFactory(applicationContext),
                        )
                        // Reassigned on each recomposition of this branch, so it always points at
                        // the view model for the current key.
                        activeHostViewModel = hostVm
                        // On exit the room is closed first, then the counter is bumped so that
                        // returning to Host asks for a key that has not been used yet.
                        HostScreen(
                            model = hostVm,
                            onExit = {
                                hostVm.closeRoom()
                                activeHostViewModel = null
                                hostRoomCounter++
                                mode = AppMode.Select
                            },
                        )
                    }
                    AppMode.Join -> {
                        activeHostViewModel = null
                        // No key is given, so re-entering Join mode gets back the same
                        // JoinViewModel from this activity's store.
                        val joinVm: JoinViewModel = viewModel()
                        JoinScreen(
                            viewModel = joinVm,
                            onExit = { mode = AppMode.Select },
                        )
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Does nothing in Select or Join mode, because the reference is null there.
        activeHostViewModel?.pausePlayback()
    }
}
