/*
 * Holds one release record parsed by Gson: tag, name, body text, a prerelease flag and its assets.
 */
package com.example.garvelio

import com.google.gson.annotations.SerializedName

data class GitHubRelease(
    @SerializedName("tag_name") val tagName: String,
    @SerializedName("name") val name: String,
    @SerializedName("body") val body: String,
    @SerializedName("prerelease") val prerelease: Boolean,
    @SerializedName("assets") val assets: List<GitHubAsset>
)
