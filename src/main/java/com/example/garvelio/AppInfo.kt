/*
 * Describes one app by name, package and icon, with changeable selection and header flags for
 * grouping.
 */
package com.example.garvelio

import android.graphics.drawable.Drawable

data class AppInfo(
    val name: String,
    val packageName: String,
    val icon: Drawable,
    var isSelected: Boolean,
    val isSystem: Boolean = false,
    var isHeader: Boolean = false,
    val headerTitle: String = "",
    val isBlocked: Boolean = false
)
