/*
 * Builds a HostViewModel from the stored Context for any requested modelClass; the view model
 * keeps only the application context.
 */
package com.bravirio.ui.host

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class HostViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return HostViewModel(context) as T
    }
}
