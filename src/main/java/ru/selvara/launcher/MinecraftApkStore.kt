/*
 * Persists one verified APK record per release channel in private SharedPreferences as a JSON
 * string keyed by the channel's storageName, plus a separate key holding only the package name.
 * load rebuilds the record and returns null when the key is absent, the JSON is malformed or the
 * APK file no longer exists. save and remove write with commit, so failures surface synchronously
 * as exceptions from check.
 */
package ru.selvara.launcher

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MinecraftApkStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(
        "minecraft_apk_store",
        Context.MODE_PRIVATE
    )

    fun load(channel: MinecraftReleaseChannel): MinecraftApkInfo? {
        val raw = preferences.getString(channel.storageName, null) ?: return null
        return runCatching {
            val value = JSONObject(raw)
            // Records without a signerHistory array fall back to the signers list as their
            // history.
            MinecraftApkInfo(
                channel = channel,
                packageName = value.getString("packageName"),
                versionName = value.getString("versionName"),
                versionCode = value.getLong("versionCode"),
                minSdk = value.getInt("minSdk"),
                targetSdk = value.getInt("targetSdk"),
                abis = value.getJSONArray("abis").toStringSet(),
                signerSha256 = value.getJSONArray("signers").toStringSet(),
                signerHistorySha256 = (
                    value.optJSONArray("signerHistory") ?: value.getJSONArray("signers")
                ).toStringSet(),
                sizeBytes = value.getLong("sizeBytes"),
                sha256 = value.getString("sha256"),
                filePath = value.getString("filePath")
            )
        }.getOrNull()?.takeIf { File(it.filePath).isFile }
    }

    /**
     * Reads the separate package key and discards it unless MinecraftApkPolicy.allowedPackage
     * accepts it.
     */
    fun packageHint(channel: MinecraftReleaseChannel): String? =
        preferences.getString("${channel.storageName}_package", null)
            ?.takeIf(MinecraftApkPolicy::allowedPackage)

    @Throws(JSONException::class)
    fun save(info: MinecraftApkInfo) {
        // Sets are written sorted, so the same record always serializes to the same JSON.
        val value = JSONObject()
            .put("packageName", info.packageName)
            .put("versionName", info.versionName)
            .put("versionCode", info.versionCode)
            .put("minSdk", info.minSdk)
            .put("targetSdk", info.targetSdk)
            .put("abis", JSONArray(info.abis.sorted()))
            .put("signers", JSONArray(info.signerSha256.sorted()))
            .put("signerHistory", JSONArray(info.signerHistorySha256.sorted()))
            .put("sizeBytes", info.sizeBytes)
            .put("sha256", info.sha256)
            .put("filePath", info.filePath)
        // Both keys go in one edit, and a false result from commit makes check throw
        // IllegalStateException.
        check(
            preferences.edit()
                .putString(info.channel.storageName, value.toString())
                .putString("${info.channel.storageName}_package", info.packageName)
                .commit()
        ) {
            "Не удалось сохранить сведения о проверенном APK."
        }
    }

    fun remove(channel: MinecraftReleaseChannel) {
        // Only the record key is cleared; the package key written by save stays, so packageHint
        // keeps returning it.
        check(preferences.edit().remove(channel.storageName).commit()) {
            "Не удалось очистить сведения о локальном APK."
        }
    }

    /**
     * Blank entries are dropped and duplicates collapse into the set.
     */
    private fun JSONArray.toStringSet(): Set<String> = buildSet {
        for (index in 0 until length()) {
            optString(index)
                .takeIf(String::isNotBlank)
                ?.let(::add)
        }
    }
}
