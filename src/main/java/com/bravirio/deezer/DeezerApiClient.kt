/*
 * Looks up a track's preview URL from the Deezer API. getPreviewUrl runs a blocking OkHttp GET on
 * the IO dispatcher and returns the JSON "preview" string in a Result; HTTP error codes, an empty
 * preview, I/O errors and malformed JSON become DeezerApiException failures, not throws.
 */
package com.bravirio.deezer

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

class DeezerApiClient(
    private val httpClient: OkHttpClient = OkHttpClient(),
) {
    companion object {
        private const val BASE_URL = "https://api.deezer.com"
    }

    suspend fun getPreviewUrl(trackId: String): Result<String> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$BASE_URL/track/$trackId")
            .get()
            .build()

        try {
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // Returns from withContext directly, skipping JSON parsing.
                    return@withContext Result.failure(DeezerApiException("Deezer API error ${response.code}"))
                }
                val json = JSONObject(body)
                // optString yields "" when the key is absent, so a missing and an empty preview
                // both fail below.
                val preview = json.optString("preview")
                if (preview.isEmpty()) {
                    Result.failure(DeezerApiException("No preview available for track $trackId"))
                } else {
                    Result.success(preview)
                }
            }
        } catch (e: IOException) {
            Result.failure(DeezerApiException("Network error calling Deezer: ${e.message}", e))
        } catch (e: JSONException) {
            Result.failure(DeezerApiException("Invalid response from Deezer for track $trackId"))
        }
    }
}
