/*
 * Loads the song catalog from the bundled songs.json asset on the IO dispatcher and keeps it in
 * memory, so later calls, including findById, reuse the same list.
 */
package com.bravirio.data

import android.content.Context
import com.bravirio.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class SongRepository(private val context: Context) {

    private val json = Json {
        // Keys in the asset that Song does not declare are skipped rather than failing decoding.
        ignoreUnknownKeys = true
    }

    private var cached: List<Song>? = null

    suspend fun getCatalog(): List<Song> = withContext(Dispatchers.IO) {
        cached ?: run {
            val fileText = context.assets.open("songs.json").bufferedReader().use { it.readText() }
            // Songs whose previewTrackId is null, empty or only whitespace, such as " ", are
            // dropped.
            val list = json.decodeFromString(ListSerializer(Song.serializer()), fileText)
                .filter { !it.previewTrackId.isNullOrBlank() }
            cached = list
            list
        }
    }

    /**
     * Scans the catalog in order, so a repeated id yields the first match and an unknown id yields
     * null.
     */
    suspend fun findById(id: String): Song? = getCatalog().firstOrNull { it.id == id }
}
