/*
 * Derives display values from transferred bytes and an optional total; without a positive total,
 * percent is null and verifying is false.
 */
package ru.selvara.launcher

data class MinecraftTransferProgress(val bytes: Long, val total: Long?) {
    val percent: Int? get() = total?.takeIf { it > 0 }?.let { ((bytes.coerceAtLeast(0) * 100.0 / it).toInt()).coerceIn(0, 100) }
    val verifying: Boolean get() = total?.takeIf { it > 0 }?.let { bytes >= it } == true
    /**
     * Sizes are whole MiB by integer division, e.g. 5_000_000 bytes shows 4; verifying is checked
     * first, so bytes at or past total show the 100% text.
     */
    val text: String get() { val p = percent; return when { verifying -> "Скачано 100% · проверяем APK…"; p != null -> "$p% · ${bytes.coerceAtLeast(0)/1_048_576} из ${total!!/1_048_576} МБ"; else -> "${bytes.coerceAtLeast(0)/1_048_576} МБ · размер уточняется" } }
}
