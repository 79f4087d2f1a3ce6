package com.bravirio.deezer

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** DeezerApiClient against the Deezer stand-in, and against a failing network. */
@RunWith(AndroidJUnit4::class)
class DeezerApiClientTest {
    private fun failure(client: DeezerApiClient, id: String) =
        runBlocking { client.getPreviewUrl(id) }.exceptionOrNull() as DeezerApiException

    @Test
    fun aKnownTrackGivesItsPreviewAndEachFailureItsOwnError() {
        val preview = runBlocking { DeezerApiClient().getPreviewUrl("3135556") }.getOrThrow()
        assertTrue(preview, preview.startsWith("https://api.deezer.com/"))

        assertEquals("No preview available for track 1", failure(DeezerApiClient(), "1").message)

        val serverError = OkHttpClient.Builder().addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(503).message("busy")
                .body("".toResponseBody()).build()
        }.build()
        assertEquals("Deezer API error 503", failure(DeezerApiClient(serverError), "3135556").message)

        val offline = OkHttpClient.Builder().dns(object : okhttp3.Dns {
            override fun lookup(hostname: String) = throw UnknownHostException(hostname)
        }).build()
        val error = failure(DeezerApiClient(offline), "3135556")
        assertTrue(error.message!!.startsWith("Network error calling Deezer"))
        assertTrue(error.cause is IOException)
    }
}
