/*
 * Keeps verified APK copies for each release channel in a private directory under filesDir. A
 * download or a user-picked file is streamed into a randomly named .partial file while it is
 * hashed, then parsed and checked against the channel, any published release and
 * MinecraftApkPolicy. Only then is it renamed to a content-addressed name and recorded in
 * MinecraftApkStore. Installing hashes and parses the stored file again before a FileProvider URI
 * goes to the system installer. Installed packages are matched to channels through PackageManager
 * by package name, version code and signer digests, and construction deletes leftover partial
 * files and APKs that no record points to.
 */
package ru.selvara.launcher

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Every file this class installs or deletes must resolve inside root, which requireOwnedFile
 * enforces.
 */
internal class MinecraftApkManager(private val activity: Activity) {
    private val store = MinecraftApkStore(activity)
    /**
     * Created eagerly so that StatFs in importStream and listFiles in cleanupPrivateCache have a
     * directory to read.
     */
    private val root = File(activity.filesDir, "minecraft-apks").apply { mkdirs() }

    /**
     * Property initializers run in declaration order, so store and root both exist before the
     * cleanup reads them.
     */
    init { cleanupPrivateCache() }

    fun selected(channel: MinecraftReleaseChannel) = store.load(channel)
        /**
         * Returns the first channel whose stored record has the installed package name and version
         * code and shares at least one signer digest with it. A record with an empty signer set
         * never matches, and a null installed package gives null without loading any record.
         */
        fun installedChannel(installed: InstalledMinecraftInfo? = installed()): MinecraftReleaseChannel? =
            if (installed == null) null else MinecraftReleaseChannel.entries.firstOrNull { channel ->
                store.load(channel)?.let { apk ->
                apk.packageName == installed.packageName &&
                apk.versionCode == installed.versionCode &&
                apk.signerSha256.isNotEmpty() &&
                apk.signerSha256.intersect(installed.signerSha256).isNotEmpty()
                } == true
            }
        /**
         * Any PackageManager failure, such as a package that is not installed, becomes null. A
         * missing versionName is stored as an empty string.
         */
        fun installed(packageName: String = MinecraftApkPolicy.PACKAGE_NAME): InstalledMinecraftInfo? = runCatching {
        val pkg = packageInfo(packageName)
        val signer = signerInfo(pkg)
        InstalledMinecraftInfo(
            pkg.packageName, pkg.versionName ?: "", pkg.versionCodeLong(),
                signer.current, signer.history,
        )
    }.getOrNull()

        fun installedForChannel(
            channel: MinecraftReleaseChannel,
            preferredPackage: String? = null,
        ): InstalledMinecraftInfo? {
        // A linked set drops duplicates, so each candidate package is queried once even when the
        // preferred package, the record and the hint agree.
        val packages = linkedSetOf<String>()
                preferredPackage
                    ?.takeIf(MinecraftApkPolicy::allowedPackage)
                    ?.let(packages::add)
        // The selected record's package counts only if the policy allows it. The stored hint below
        // is added without that check, but the channel filter further down still applies to it.
        selected(channel)?.packageName
            ?.takeIf(MinecraftApkPolicy::allowedPackage)
                ?.let(packages::add)
            store.packageHint(channel)?.let(packages::add)
        if (channel == MinecraftReleaseChannel.STABLE) {
            packages.add(MinecraftApkPolicy.PACKAGE_NAME)
        } else {
            // Non-stable channels also discover packages that handle the preview URI scheme. A
            // failed query only skips this discovery.
            runCatching {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("minecraft-preview://connect"))
                activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    .forEach { packages.add(it.activityInfo.packageName) }
            }
        }
        return packages
            .asSequence()
            .filter { candidate ->
                if (channel == MinecraftReleaseChannel.STABLE) {
                    candidate == MinecraftApkPolicy.PACKAGE_NAME
                } else {
                    Regex("com\\.mojang\\.v[0-9]{5,16}xxx").matches(candidate)
                }
            }
            .mapNotNull { packageName -> installed(packageName) }
            .maxWithOrNull { a, b ->
                compareVersion(a.versionName, b.versionName).takeIf { it != 0 }
                    ?: compareValuesBy(a, b, { it.versionCode }, { it.packageName })
            }
    }

        /**
         * Falls back from the installed package to the stored record, then to the hint. Only when
         * none of these is known does it use a fixed package for BETA and the policy package for
         * any other channel.
         */
        fun packageFor(channel: MinecraftReleaseChannel): String =
        installedForChannel(channel)?.packageName
            ?: selected(channel)?.packageName
            ?: store.packageHint(channel)
            ?: if (channel == MinecraftReleaseChannel.BETA) "com.mojang.v1266021xxx"
                else MinecraftApkPolicy.PACKAGE_NAME

        /**
         * The release supplies the declared length and is also passed as the expected build, so
         * the copy must match its published hash, size, package, version and ABI.
         */
        suspend fun download(
        release: MinecraftDownload,
        api: ApiClient,
        onProgress: (Long, Long?) -> Unit,
        ): MinecraftApkInfo = importStream(
        release.channel, release.sizeBytes, { api.openMinecraftDownload(release) },
                onProgress, release,
        )

        suspend fun import(
        uri: Uri,
        channel: MinecraftReleaseChannel,
        onProgress: (Long, Long?) -> Unit,
        ): MinecraftApkInfo {
            // A negative descriptor length means the length is unknown and becomes null. With null
            // there is no size precheck and no completeness check after copying.
            val declared = activity.contentResolver.openAssetFileDescriptor(uri, "r")?.use {
                if (it.length >= 0) it.length else null
            }
        return importStream(
            channel, declared, {
                activity.contentResolver.openInputStream(uri) ?: error("Не удалось открыть APK")
            },
                onProgress,
        )
        }

        private suspend fun importStream(
        channel: MinecraftReleaseChannel,
        declaredLength: Long?,
        open: () -> InputStream,
        onProgress: (Long, Long?) -> Unit,
        expected: MinecraftDownload? = null,
        ): MinecraftApkInfo {
        // A null declared length counts as zero here, so up front only the storage reserve has to
        // be free.
        if ((declaredLength ?: 0L) > MinecraftApkPolicy.MAX_APK_BYTES) {
                throw IllegalArgumentException("Minecraft APK превышает допустимый размер 2 ГБ.")
        }
        // Free space is measured once, and the copy loop checks the running size against this
        // snapshot.
        val availableSpace = StatFs(root.absolutePath).availableBytes
        if (availableSpace < (declaredLength ?: 0L) + STORAGE_RESERVE_BYTES) {
                throw IllegalStateException("Недостаточно свободного места для безопасной копии APK.")
        }
        // The random name keeps parallel imports apart, and the .partial suffix lets
        // cleanupPrivateCache remove files left by a crash.
        val partial = File(root, UUID.randomUUID().toString() + ".partial")
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                var size = 0L
                var lastProgressAt = 0L
                open().buffered(128 * 1024).use { input ->
                    partial.outputStream().buffered(128 * 1024).use { output ->
                            val buffer = ByteArray(128 * 1024)
                            while (true) {
                                // Checked once per buffer so that cancellation stops the copy.
                                // CancellationException then reaches the catch below, which
                                // deletes the partial file.
                                currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                                if (read < 0) break
                                size += read
                            // Both limits are checked before the chunk is written, so the partial
                            // file never grows past them.
                            if (size > MinecraftApkPolicy.MAX_APK_BYTES) {
                                        throw IllegalArgumentException("Minecraft APK превышает допустимый размер 2 ГБ.")
                            }
                            if (size + STORAGE_RESERVE_BYTES > availableSpace) {
                                    throw IllegalStateException("Недостаточно свободного места для безопасной копии APK.")
                            }
                        digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                            val now = System.nanoTime()
                            // Прогресс публикуется не чаще раза в PROGRESS_INTERVAL_NANOS,
                            // а также при достижении заявленного размера.
                            if (lastProgressAt == 0L ||
                                now - lastProgressAt >= PROGRESS_INTERVAL_NANOS ||
                                (declaredLength != null && size == declaredLength)
                            ) {
                                // The first chunk always reports because lastProgressAt starts at
                                // zero. A chunk arriving 100 ms after the last report is skipped
                                // unless it brings the size exactly to the declared length.
                                lastProgressAt = now
                        onProgress(size, declaredLength)
                            }
                                }
                            output.flush()
                }
                }
            // These checks run after the streams are closed, so the file on disk is complete when
            // it is parsed.
            if (size <= 0L) throw IllegalArgumentException("Выбран пустой APK.")
            if (declaredLength != null && size != declaredLength) throw IllegalArgumentException("APK скопирован не полностью.")
            // toHex produces uppercase hex, which is why stored and freshly computed hashes are
            // compared ignoring case elsewhere.
            val sha256 = digest.digest().toHex()
                // The package parsed from the archive decides the channel check. STABLE must be
                // exactly the policy package and BETA must be any other package, while any other
                // channel passes this check.
                val archiveInfo = archiveInfo(partial, channel, size, sha256)
            if ((channel == MinecraftReleaseChannel.STABLE && archiveInfo.packageName != MinecraftApkPolicy.PACKAGE_NAME) ||
                    (channel == MinecraftReleaseChannel.BETA && archiveInfo.packageName == MinecraftApkPolicy.PACKAGE_NAME)
                ) {
                        throw SecurityException("APK не соответствует выбранному каналу Stable / бета-клон.")
                }
            // Локально хранится только APK, идентичность которого совпала с опубликованной сборкой.
            if (expected != null && (
                        archiveInfo.sha256 != expected.sha256 ||
                        archiveInfo.sizeBytes != expected.sizeBytes ||
                        archiveInfo.packageName != expected.packageName ||
                        archiveInfo.versionCode != expected.versionCode ||
                        archiveInfo.versionName != expected.versionName ||
                        expected.abi !in archiveInfo.abis
                    )
                ) {
                        throw SecurityException("Скачанный APK не совпадает с опубликованным выпуском.")
                }
            // The policy also compares the candidate with the installed package of the same name,
            // if there is one.
            val policyErrors = policyErrors(archiveInfo)
                if (policyErrors.isNotEmpty()) throw IllegalArgumentException(policyErrors.joinToString("\n"))
            // The name combines channel, versionCode and the lowercase hash, so identical content
            // for one channel and version always maps to the same path.
            val finalFile = File(
                    root,
                "${channel.storageName}-${archiveInfo.versionCode}-${sha256.lowercase()}.apk",
                )
            // If that path already exists it is hashed again. A matching copy is kept and the new
            // partial file is discarded, while a differing one is deleted and replaced by the
            // partial file.
            if (!finalFile.exists()) {
                if (!partial.renameTo(finalFile)) error("Не удалось атомарно сохранить проверенный APK.")
            } else {
                val existing = hashFile(finalFile)
                if (existing.first == size && existing.second.equals(sha256, ignoreCase = true)) {
                        partial.delete()
                } else if (!finalFile.delete() || !partial.renameTo(finalFile)) {
                        error("Не удалось заменить повреждённую локальную копию APK.")
                }
            }
            // The new record is saved before the old file is touched. If saving fails, the new
            // file is deleted unless the previous record already pointed to it, since that record
            // still needs the file.
            val stored = archiveInfo.copy(filePath = finalFile.absolutePath)
            val previous = store.load(channel)
            runCatching { store.save(stored) }
                .onFailure {
                    if (previous?.filePath != finalFile.absolutePath) finalFile.delete()
                    throw it
                }
                // The previous file is removed quietly only after the new record is saved and only
                // if it is a different path.
                previous?.filePath?.takeIf { it != stored.filePath }?.let(::deleteOwnedFile)
            return stored
            } catch (e: Throwable) {
            // After a successful rename the partial path no longer exists, so this delete does
            // nothing on later failures.
            partial.delete()
            throw e
        }
    }

        /**
         * Installing a package that is not yet present requires the caller to confirm the first
         * signer. Without install permission, the settings screen is opened and an error is
         * thrown, so the user must press install again.
         */
        suspend fun install(info: MinecraftApkInfo, firstSignerConfirmed: Boolean = false) {
        val installed = installed(info.packageName)
        // Первую установку, когда пакет ещё не установлен, должен подтвердить пользователь.
            if (installed == null && !firstSignerConfirmed) {
                throw SecurityException("Источник подписи первого Minecraft APK должен быть подтверждён пользователем.")
            }
        withContext(Dispatchers.Main.immediate) {
            if (!activity.packageManager.canRequestPackageInstalls()) {
                activity.startActivity(
                    Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}"),
                )
                )
                    error("Разрешите установку из SelvaRa и снова нажмите «Установить». Действие всегда подтверждается Android.")
            }
        }
        // What is installed is the freshly verified archive info, not the info that was passed in.
        val checked = withContext(Dispatchers.IO) { verifyStoredApk(info) }
        // Повторная проверка файла выполняется в IO-диспетчере, а Intent создаётся на Main.
        withContext(Dispatchers.Main.immediate) {
            // The ownership check is repeated right before the URI is built. getUriForFile throws
            // IllegalArgumentException if no provider with this authority covers the file.
            val safeFile = requireOwnedFile(checked.filePath)
            val uri = FileProvider.getUriForFile(
                activity,
                    "${activity.packageName}.updates",
                    safeFile,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_ACTIVITY_NEW_TASK,
            )
            }
                try {
            // NEW_TASK and the read grant let the installer open the private file through the
            // content URI.
            activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                            error("Системный установщик APK недоступен.")
                    }
        }
    }

        fun clear(channel: MinecraftReleaseChannel) {
        // The record is removed only after its file is gone. A path outside root makes
        // requireOwnedFile throw, which leaves the record in place.
        store.load(channel)?.let { info ->
                // A file already gone from disk leaves only the record to remove.
                if (!File(info.filePath).exists()) return@let
                val file = requireOwnedFile(info.filePath)
                // A failed delete still counts as success if the file has disappeared anyway.
                if (!file.delete() && file.exists()) {
                    throw IOException("Не удалось удалить локальный APK. Метаданные сохранены, повторите очистку.")
                }
        }
        store.remove(channel)
    }

        /**
         * Hashes and parses the stored file again and requires every listed field to equal the
         * saved record. Signer digests are compared as whole sets.
         */
        private suspend fun verifyStoredApk(expected: MinecraftApkInfo): MinecraftApkInfo {
        val file = requireOwnedFile(expected.filePath)
            val actualHash = hashFile(file)
        val actualArchive = archiveInfo(file, expected.channel, actualHash.first, actualHash.second)
            .copy(filePath = file.absolutePath)
        val mismatch = buildList {
                if (actualArchive.packageName != expected.packageName) add("package")
                if (actualArchive.versionName != expected.versionName) add("versionName")
                if (actualArchive.versionCode != expected.versionCode) add("versionCode")
                if (actualArchive.minSdk != expected.minSdk) add("minSdk")
                if (actualArchive.targetSdk != expected.targetSdk) add("targetSdk")
                if (actualArchive.abis != expected.abis) add("ABI")
                if (actualArchive.signerSha256 != expected.signerSha256) add("подпись")
                if (actualArchive.sizeBytes != expected.sizeBytes) add("размер")
                if (!actualArchive.sha256.equals(expected.sha256, ignoreCase = true)) add("SHA-256")
                // Both sides are canonical, because requireOwnedFile returns a canonical File.
                if (File(expected.filePath).canonicalFile != file) add("путь")
            }
        if (mismatch.isNotEmpty()) {
                throw SecurityException("Сохранённый APK изменён после проверки: ${mismatch.joinToString()}.")
        }
            val policyErrors = policyErrors(actualArchive)
            if (policyErrors.isNotEmpty()) throw IllegalArgumentException(policyErrors.joinToString("\n"))
            return actualArchive
        }

    /**
     * Returns the byte count and the uppercase SHA-256 hex of the file.
     */
    private suspend fun hashFile(file: File): Pair<Long, String> {
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        file.inputStream().buffered(128 * 1024).use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                if (read < 0) break
                    size += read
                    if (size > MinecraftApkPolicy.MAX_APK_BYTES) {
                        throw SecurityException("Сохранённый APK превышает допустимый размер 2 ГБ.")
                    }
                digest.update(buffer, 0, read)
            }
        }
        // A length that differs from the bytes read means the file changed while it was being
        // read.
        if (size != file.length()) throw SecurityException("Сохранённый APK изменился во время проверки.")
            return size to digest.digest().toHex()
        }

    @Suppress("DEPRECATION")
    private fun archiveInfo(file: File, channel: MinecraftReleaseChannel, size: Long, sha256: String): MinecraftApkInfo {
        // A null result means PackageManager could not parse the file as an APK.
        val pkg = activity.packageManager.getPackageArchiveInfo(file.absolutePath, signingFlags())
                ?: throw IllegalArgumentException("Файл не является корректным Android APK.")
        val appInfo = pkg.applicationInfo ?: throw IllegalArgumentException("В APK отсутствует applicationInfo.")
        // The zip is opened again to require a manifest entry and to collect ABIs from
        // lib/<abi>/<name>.so entries. For example, lib/arm64-v8a/libx.so yields arm64-v8a, while
        // lib/arm64-v8a/sub/x.so does not match because neither segment may contain a slash.
        val abis = ZipFile(file).use { zip ->
            if (zip.getEntry("AndroidManifest.xml") == null) {
                throw IllegalArgumentException("В APK отсутствует AndroidManifest.xml.")
            }
                zip.entries().iterator().asSequence().map { it.name }
                .mapNotNull { Regex("^lib/([^/]+)/[^/]+\\.so$").matchEntire(it)?.groupValues?.get(1) }
                .toSet()
        }
        val signer = signerInfo(pkg)
        return MinecraftApkInfo(
            channel, pkg.packageName, pkg.versionName ?: "", pkg.versionCodeLong(), appInfo.minSdkVersion,
                appInfo.targetSdkVersion, abis, signer.current, signer.history, size, sha256, file.absolutePath,
        )
    }

        /**
         * Passes the candidate, the installed package of the same name (or null), the device SDK
         * and the supported ABIs to MinecraftApkPolicy.validate. An empty list means the APK is
         * acceptable.
         */
        private fun policyErrors(info: MinecraftApkInfo): List<String> {
        val installed = installed(info.packageName)
        return MinecraftApkPolicy.validate(
            MinecraftApkCandidate(
                packageName = info.packageName,
                versionCode = info.versionCode,
                minSdk = info.minSdk,
                abis = info.abis,
                signerSha256 = info.signerSha256,
                signerHistorySha256 = info.signerHistorySha256,
                sizeBytes = info.sizeBytes,
                sha256 = info.sha256,
            ),
            installed?.let {
                MinecraftInstalledCandidate(
                    it.packageName,
                    it.versionCode,
                    it.signerSha256,
                    it.signerHistorySha256,
                )
            },
                Build.VERSION.SDK_INT,
                Build.SUPPORTED_ABIS.toSet(),
        )
    }

    @Suppress("DEPRECATION")
    private fun packageInfo(packageName: String): PackageInfo =
            activity.packageManager.getPackageInfo(packageName, signingFlags())

        /**
         * Android P added GET_SIGNING_CERTIFICATES, which exposes rotation history, and older
         * releases only offer GET_SIGNATURES.
         */
        private fun signingFlags(): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
            else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

        @Suppress("DEPRECATION")
        private fun signerInfo(pkg: PackageInfo): ApkSignerInfo {
        val current = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pkg.signingInfo?.apkContentsSigners.orEmpty()
        } else {
            pkg.signatures.orEmpty()
        }
        // Before P there is no rotation history, so the current signers stand in for it. On P and
        // later, a failure reading the history yields an empty array.
        val history = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                runCatching { pkg.signingInfo?.signingCertificateHistory.orEmpty() }.getOrDefault(emptyArray())
        } else current
        fun digest(signatures: Array<out Signature>) = signatures.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHex()
            }.toSet()
        // The history set always includes the current digests, so a signer that never rotated
        // still appears in its own history.
        return ApkSignerInfo(digest(current), (digest(history) + digest(current)).toSet())
    }

        @Suppress("DEPRECATION")
        private fun PackageInfo.versionCodeLong(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()
        /**
         * Canonicalization resolves ".." and symbolic links before the prefix test. The appended
         * separator stops a sibling such as minecraft-apks-old from passing, and the root itself
         * fails because it is not a file.
         */
        internal fun requireOwnedFile(path: String?): File {
                val candidate = File(path).canonicalFile
                        val base = root.canonicalFile
                        require(candidate.path.startsWith(base.path + File.separator) && candidate.isFile) { "Проверенный APK больше не найден." }
                        return candidate
    }

    /**
     * Errors are swallowed because this only removes an APK that the store no longer references.
     */
    private fun deleteOwnedFile(path: String) {
        runCatching { requireOwnedFile(path).delete() }
    }

        /**
         * Deletes every .partial file and every .apk whose canonical path is not referenced by a
         * stored record for any channel.
         */
        private fun cleanupPrivateCache() {
        val active = MinecraftReleaseChannel.entries.mapNotNull { store.load(it) }
                .mapNotNull { runCatching { File(it.filePath).canonicalPath }.getOrNull() }
                .toSet()
        root.listFiles()
            ?.filter { it.isFile && (it.name.endsWith(".partial") || it.name.endsWith(".apk")) }
                ?.filter { file ->
                    file.name.endsWith(".partial") || file.canonicalPath !in active
                }
                ?.forEach { file ->
                            runCatching { file.delete() }
        }
    }

    /**
     * Compares up to four dot-separated components, and a missing or non-numeric component counts
     * as -1. For example, 1.21.0 is greater than 1.21 because 0 beats -1, and "0-beta" also counts
     * as -1.
     */
    private fun compareVersion(left: String, right: String): Int {
        val av = left.split('.').take(4).map { it.toIntOrNull() ?: -1 }
                val bv = right.split('.').take(4).map { it.toIntOrNull() ?: -1 }
                repeat(4) { index -> val c = av.getOrElse(index) { -1 }.compareTo(bv.getOrElse(index) { -1 }); if (c != 0) return c }
                return 0
    }

        /**
         * Formatting a Byte with %X treats it as unsigned, so every byte becomes exactly two
         * uppercase hex digits.
         */
        private fun ByteArray.toHex() = joinToString("") { "%02X".format(it) }
        private data class ApkSignerInfo(val current: Set<String>, val history: Set<String>)

        companion object {
                /**
                 * 64 MiB must stay free beyond the APK itself, so a declared size of 1 GiB needs 1
                 * GiB plus 64 MiB available.
                 */
                private const val STORAGE_RESERVE_BYTES = 64L * 1024L * 1024L
                        /**
                         * 250 ms between progress callbacks.
                         */
                        private const val PROGRESS_INTERVAL_NANOS = 250_000_000L
                        const val APK_MIME = "application/vnd.android.package-archive"
    }
}
