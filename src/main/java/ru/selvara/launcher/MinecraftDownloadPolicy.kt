/*
 * Turns a possibly null catalog into an ordered release list for one channel and a
 * preference-ordered ABI list, then picks the stored selection or the first entry. officialUrl
 * maps each of the two channels to a store page.
 */
package ru.selvara.launcher

object MinecraftDownloadPolicy {
    fun releases(
        catalog: MinecraftCatalog?,
        channel: MinecraftReleaseChannel,
        abis: List<String>,
    ): List<MinecraftDownload> {
        // A null catalog yields an empty list and ABIs absent from abis are dropped; with abis
        // [arm64, armv7], arm64 sorts first at equal versionCode.
        return catalog?.releases
            .orEmpty()
            .filter { it.channel == channel && it.abi in abis }
            .sortedWith(
                compareByDescending<MinecraftDownload> { it.versionCode }
                    .thenBy { abis.indexOf(it.abi) },
            )
            // Keep one entry per package and version; the preferred ABI sorts first.
            .distinctBy { Triple(it.packageName, it.versionCode, it.versionName) }
    }

    fun selected(
        releases: List<MinecraftDownload>,
        selectedId: String?,
    ): MinecraftDownload? {
        // A null or unmatched selectedId falls back to the newest entry; an empty list gives null.
        return releases.firstOrNull { it.id == selectedId } ?: releases.firstOrNull()
    }

    fun officialUrl(channel: MinecraftReleaseChannel): String {
        return when (channel) {
            MinecraftReleaseChannel.STABLE -> "https://play.google.com/store/apps/details?id=com.mojang.minecraftpe"
            MinecraftReleaseChannel.BETA -> "https://play.google.com/apps/testing/com.mojang.minecraftpe"
        }
    }
}
