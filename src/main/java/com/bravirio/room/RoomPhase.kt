package com.bravirio.room

/** Where the room is in its game loop. */
enum class RoomPhase { WAITING, ARMED, BUZZED, REVEALED, ROUND_SUMMARY, GAME_OVER }
