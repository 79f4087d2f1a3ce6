@file:JvmName("RoomStateKt")

package com.bravirio.room

/**
 * Compile-time constant, so Kotlin inlines its value at each use site.
 */
const val MAX_PLAYERS = 6
