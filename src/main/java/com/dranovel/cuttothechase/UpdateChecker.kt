/*
 * Fetches a JSON manifest on the IO dispatcher and returns an UpdateInfo only when the manifest's
 * versionCode is greater than the installed one.
 */
package com.dranovel.cuttothechase

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val MANIFEST_URL = "https://updates.example/latest.json"

// Returns null when no newer version is published or the check fails.
suspend fun checkForUpdate(currentVersionCode: Int): UpdateInfo? = withContext(Dispatchers.IO) {
    try {
        val connection = URL(MANIFEST_URL).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        val remoteVersionCode = json.getInt("versionCode")
        // Equal codes count as up to date, so a remote 12 against a current 12 returns null.
        if (remoteVersionCode <= currentVersionCode) return@withContext null
        UpdateInfo(
            versionCode = remoteVersionCode,
            versionName = json.optString("versionName", ""),
            downloadPageUrl = json.optString("url", "https://updates.example/"),
        )
    } catch (_: Exception) {
        // Network errors, timeouts and bad JSON, including a missing versionCode that makes getInt
        // throw, all end here as null.
        null
    }
}
