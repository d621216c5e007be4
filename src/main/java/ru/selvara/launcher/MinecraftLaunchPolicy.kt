/*
 * Decides whether to install, update or play, and picks the single best release for a channel and
 * ABI list.
 */
package ru.selvara.launcher

object MinecraftLaunchPolicy {
    fun action(
        installed: InstalledMinecraftInfo?,
        bestAvailable: MinecraftDownload?,
    ): MinecraftLaunchAction {
        if (installed == null) return MinecraftLaunchAction.INSTALL
        // Same package compares versionCode, e.g. installed 100 against offered 120 gives UPDATE;
        // otherwise version names go to MinecraftVersionPolicy.isOlder, and a null release gives
        // PLAY.
        val needsUpdate =
            if (bestAvailable?.packageName == installed.packageName) {
                bestAvailable.versionCode > installed.versionCode
            } else {
                bestAvailable?.let { MinecraftVersionPolicy.isOlder(installed.versionName, it.versionName) } == true
            }
        return if (needsUpdate) MinecraftLaunchAction.UPDATE else MinecraftLaunchAction.PLAY
    }

    fun release(
        catalog: MinecraftCatalog?,
        channel: MinecraftReleaseChannel,
        abis: List<String>,
    ): MinecraftDownload? {
        // Uses the same filter and order as MinecraftDownloadPolicy.releases without
        // deduplication, keeping only the first entry or null.
        return catalog?.releases
            .orEmpty()
            .filter { it.channel == channel && it.abi in abis }
            .sortedWith(compareByDescending<MinecraftDownload> { it.versionCode }.thenBy { abis.indexOf(it.abi) })
            .firstOrNull()
    }
}
