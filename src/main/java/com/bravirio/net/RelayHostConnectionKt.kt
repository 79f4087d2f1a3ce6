package com.bravirio.net

/**
 * Bare host name with no scheme or trailing slash.
 */
const val PLAY_DOMAIN = "play.songquiz.example"
