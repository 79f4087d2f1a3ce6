/*
 * Failure type inside DeezerApiClient's Results; only network errors attach a cause.
 */
package com.bravirio.deezer

class DeezerApiException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
