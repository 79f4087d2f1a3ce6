/*
 * Defines the three top-level screens: mode select, host and join.
 */
package com.bravirio

/** 顶层模式：选择 房主 / 玩家。 */
sealed interface AppMode {
    data object Select : AppMode
    data object Host : AppMode
    data object Join : AppMode
}
