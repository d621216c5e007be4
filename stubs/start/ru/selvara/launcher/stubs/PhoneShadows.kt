/*
 * Two small parts of the phone that Robolectric lacks for reading a real APK's signature with
 * getPackageArchiveInfo: the APK data source reads through a FileChannel where Android maps
 * memory, and SigningInfo keeps its real getters over what the parser found.
 */
package ru.selvara.launcher.stubs

import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ApkFileDataSourceShadow {
    @RealObject
    private lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        fun field(name: String) = real.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(real)
        val channel = FileInputStream(field("mFd") as FileDescriptor).channel
        val buffer = ByteBuffer.allocate(size)
        val start = field("mFilePosition") as Long + offset
        while (buffer.hasRemaining()) if (channel.read(buffer, start + buffer.position()) < 0) break
        buffer.flip()
        real.javaClass.classLoader!!.loadClass("android.util.apk.DataDigester")
            .getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer)
    }
}

@Implements(SigningInfo::class)
class RealSigningInfoShadow
