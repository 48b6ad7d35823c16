/*
 * Defines six named constants for classifying log entries.
 */
package com.example.garvelio

enum class LogType {
    SUCCESS,
    INFO,
    WARNING,
    ERROR,
    SWITCH,
    TRAFFIC
}
