package xyz.allavel.unzip

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.bralelix.sse.MessageHandler
import com.bralelix.sse.MobileEncCore
import java.io.File
import java.io.InterruptedIOException
import net.jpountz.lz4.LZ4FrameOutputStream
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 9, 10 and 11 through UnzipTasks.enqueue, and the branches under them. */
@RunWith(RobolectricTestRunner::class)
class OuterLayersTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun unpack(file: File): UnzipTask {
        UnzipTasks.enqueue(listOf(TestSupport.uri(file)))
        return TestSupport.awaitTasks(1).single()
    }

    private fun out(name: String) = File(Prefs.outDir(ctx), name)

    /** Many entries over a few MB of entry stream: names and sizes that straddle zstd's block ends. */
    private val files = mapOf("doc/read.txt" to "secret text".toByteArray(), "pic.bin" to kotlin.random.Random(1).nextBytes(1_200_000)) +
        (0 until 3000).associate { "many/folder-$it/entry-$it-of-the-set.bin" to kotlin.random.Random(it).nextBytes(1000) }

    @Test fun aesZipWithANonAsciiCustomPassword() {
        val password = "密码Ünï"
        val zip = File(tmp.root, "aes.zip")
        ZipFile(zip, password.toCharArray()).addFolder(TestSupport.content(File(tmp.root, "aes")), ZipParameters().apply {
            isEncryptFiles = true; encryptionMethod = EncryptionMethod.AES; aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
        })
        Prefs.setCustomPasswords(ctx, listOf(password))
        assertEquals(TaskState.DONE, unpack(zip).state)
        assertEquals(3000L, File(out("aes"), "sub/b.bin").length())
    }

    private fun lz4(target: File, inner: File, skippableFirst: Boolean): File {
        target.outputStream().use { raw ->
            if (skippableFirst) raw.write(byteArrayOf(0x50, 0x2A, 0x4D, 0x18, 3, 0, 0, 0, 1, 2, 3))
            LZ4FrameOutputStream(raw).use { it.write(inner.readBytes()) }
        }
        return target
    }

    @Test fun lz4FrameAroundA7zIsDecodedThenUnpacked() {
        val inner = TestSupport.archive(tmp.root, "game.7z")
        assertEquals(TaskState.DONE, unpack(lz4(File(tmp.root, "game.7z.lz4"), inner, false)).state)
        assertTrue(File(out("game"), "sub/b.bin").isFile)
    }

    @Test fun skippableFrameBeforeTheLz4FrameIsPassedOver() {
        val inner = TestSupport.archive(tmp.root, "pack.7z")
        val file = lz4(File(tmp.root, "pack.7z.lz4"), inner, true)
        assertTrue(ExtraLayers.isLz4(file))
        assertEquals(TaskState.DONE, unpack(file).state)
        assertTrue(File(out("pack"), "a.txt").isFile)
    }

    @Test fun encFileOpensWithAPresetPasswordOrAsksForOne() {
        EncWriter.write(File(tmp.root, "story.enc"), "game", files)
        assertEquals(TaskState.DONE, unpack(File(tmp.root, "story.enc")).state)
        assertEquals("secret text", File(out("story"), "doc/read.txt").readText())
        assertTrue(files.all { (name, data) -> data.contentEquals(File(out("story"), name).readBytes()) })

        UnzipTasks.clearFinished()
        EncWriter.write(File(tmp.root, "locked.enc"), "nobody-knows", files)
        assertEquals(TaskState.NEED_PASSWORD, unpack(File(tmp.root, "locked.enc")).state)
    }

    @Test fun damagedEncFileFailsItsIntegrityCheck() {
        val file = File(tmp.root, "hurt.enc")
        EncWriter.write(file, "game", files)
        val bytes = file.readBytes()
        bytes[bytes.size - 40] = (bytes[bytes.size - 40].toInt() xor 1).toByte()
        file.writeBytes(bytes)
        val task = unpack(file)
        assertEquals(TaskState.FAILED, task.state)
        assertTrue(task.error, task.error!!.contains("ENC"))
    }

    @Test fun cancelDuringEncDecryptionStopsIt() {
        val file = File(tmp.root, "long.enc")
        EncWriter.write(file, "pw", mapOf("big.bin" to ByteArray(3 shl 20)))
        var cancelled = false
        try {
            MobileEncCore.decrypt(file, tmp.newFolder("dest"), "pw".toCharArray(), object : MessageHandler.Callback {
                override fun cancelled() = cancelled
                override fun log(text: String) {}
                override fun progress(percent: Int) { cancelled = true }
            })
            fail("decryption went on after cancel")
        } catch (expected: InterruptedIOException) {
        } catch (expected: InterruptedException) {
        }
    }
}
