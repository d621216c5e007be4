/*
 * Stand-in for AndroidX's FileProvider, which comes only as an AAR from a registry not reached
 * here. It maps files under the roots named in the provider's FILE_PROVIDER_PATHS meta-data
 * (<cache-path>, <files-path>) to content:// URIs and opens them for reading.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String {
        val extension = fileFor(uri).extension.lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: if (extension == "apk") "application/vnd.android.package-archive" else "application/octet-stream"
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileFor(uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    /**
     * Only mode "r" is accepted here, and any other mode throws IllegalArgumentException.
     * AndroidX's FileProvider also opens files for writing, in modes such as "w" and "rw".
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        require(mode == "r") { "Только чтение" }
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    /**
     * Deleting throws here, whereas AndroidX's FileProvider deletes the file and returns 1 or 0.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()

    private fun fileFor(uri: Uri): File {
        val segments = uri.pathSegments
        val root = roots(context!!, uri.authority!!)[segments.firstOrNull()] ?: throw FileNotFoundException("$uri")
        val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) throw FileNotFoundException("$uri")
        return file
    }

    companion object {
        /** A file outside every root named in the paths file is refused. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .firstOrNull { path.startsWith(it.value.path + File.separator) }
                ?.toPair() ?: throw IllegalArgumentException("Файл вне разрешённых каталогов: $path")
            return Uri.Builder().scheme("content").authority(authority)
                .appendPath(name).appendEncodedPath(Uri.encode(path.substring(root.path.length + 1), "/")).build()
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Нет провайдера $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Нет android.support.FILE_PROVIDER_PATHS у $authority")
            val roots = linkedMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only cache-path and files-path roots are read. AndroidX also accepts
                // external-path, external-files-path and external-cache-path, which this stub
                // skips, so files under those roots are refused.
                val base = when (parser.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> continue
                }
                val name = parser.getAttributeValue(null, "name") ?: continue
                roots[name] = File(base, parser.getAttributeValue(null, "path").orEmpty()).canonicalFile
            }
            return roots
        }
    }
}
