/*
 * Holds one downloadable asset that Gson parses, with @SerializedName binding the JSON keys.
 */
package com.example.garvelio

import com.google.gson.annotations.SerializedName

data class GitHubAsset(
    @SerializedName("name") val name: String,
    @SerializedName("browser_download_url") val browserDownloadUrl: String,
    @SerializedName("url") val url: String
)
