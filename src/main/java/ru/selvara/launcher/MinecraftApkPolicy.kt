/*
 * Decides whether a chosen APK may be accepted as Minecraft Bedrock on this device. validate runs
 * every check and collects one message per failure instead of stopping at the first, so an empty
 * list means the candidate passed. MinecraftApkStore reuses the package-name rule to filter its
 * stored package hints. Checks against the installed copy run only when one is passed in.
 */
package ru.selvara.launcher

object MinecraftApkPolicy {
    const val PACKAGE_NAME = "com.mojang.minecraftpe"

    const val REQUIRED_ABI = "arm64-v8a"

    // 2 GiB
    const val MAX_APK_BYTES = 2L * 1024L * 1024L * 1024L

    /** True for the exact official package name or a com.mojang.v<digits>xxx package. */
    fun allowedPackage(name: String): Boolean =
        name == PACKAGE_NAME ||
            Regex("""com\.mojang\.v[0-9]{5,16}xxx""").matches(name)

    fun validate(
        candidate: MinecraftApkCandidate,
        installed: MinecraftInstalledCandidate?,
        deviceSdk: Int,
        deviceAbis: Set<String>
    ): List<String> = buildList {
        if (!allowedPackage(candidate.packageName)) {
            add("Выбран не Minecraft Bedrock: package должен быть $PACKAGE_NAME.")
        }
        if (candidate.versionCode <= 0L) {
            add("APK содержит некорректный versionCode.")
        }
        // Zero-byte files fail too because the range starts at 1, while exactly MAX_APK_BYTES is
        // still accepted.
        if (candidate.sizeBytes !in 1L..MAX_APK_BYTES) {
            add("Размер APK должен быть не больше 2 ГБ.")
        }
        // Expects exactly 64 uppercase hex characters, so a lowercase digest is rejected.
        if (!Regex("""[0-9A-F]{64}""").matches(candidate.sha256)) {
            add("Не удалось вычислить корректный SHA-256 APK.")
        }
        if (candidate.signerSha256.isNotEmpty()) {
            if (candidate.signerSha256.any {
                    !Regex("""[0-9A-F]{64}""").matches(it)
                }
            ) {
                add("APK не содержит корректной цифровой подписи.")
            }
        } else {
            add("APK не содержит корректной цифровой подписи.")
        }
        // Every current signer must also appear in the signing history, so a candidate signed by A
        // whose history holds only B fails here.
        if (
            candidate.signerHistorySha256.isEmpty() ||
            candidate.signerHistorySha256.any { !Regex("""[0-9A-F]{64}""").matches(it) }
        ) {
            add("APK не содержит корректную историю цифровой подписи.")
        } else if (!candidate.signerHistorySha256.containsAll(candidate.signerSha256)) {
            add("APK не содержит корректную историю цифровой подписи.")
        }
        if (deviceSdk < candidate.minSdk) {
            add("APK требует Android API ${candidate.minSdk}, устройство использует API $deviceSdk.")
        }
        // Needs arm64-v8a or x86_64 in the APK, and separately at least one ABI shared with the
        // device.
        if (candidate.abis.none { it in setOf(REQUIRED_ABI, "x86_64") }) {
            add("APK не содержит поддерживаемую 64-битную архитектуру.")
        }
        if (candidate.abis.intersect(deviceAbis).isEmpty()) {
            add("Архитектуры APK и устройства не совпадают.")
        }

        if (installed != null) {
            if (installed.packageName != candidate.packageName) {
                add("Установленный пакет Minecraft имеет неожиданное имя.")
            }
            val exactSigner = candidate.signerSha256 == installed.signerSha256
            // Accepts a single-signer key rotation, where the installed signer must appear in the
            // candidate's history while the candidate's own signer may differ.
            val currentSignerRotated =
                installed.signerSha256.size == 1 &&
                    candidate.signerSha256.size == 1 &&
                    candidate.signerHistorySha256.containsAll(installed.signerSha256)
            if (!exactSigner && !currentSignerRotated) {
                add("Подпись APK не совпадает с подписью установленного Minecraft.")
            }
            // Equal versionCodes pass, so reinstalling the same version is allowed.
            if (candidate.versionCode < installed.versionCode) {
                add(
                    "Понижение версии запрещено Android: ${candidate.versionCode} < ${installed.versionCode}."
                )
            }
        }
    }
}
