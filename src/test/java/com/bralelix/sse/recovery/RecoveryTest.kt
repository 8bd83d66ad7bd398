package com.bralelix.sse.recovery

import com.bralelix.sse.Encryptor
import com.bralelix.sse.MessageHandler
import com.bralelix.sse.MobileEncCore
import com.bralelix.sse.recovery.wirehair.V2Encoder
import com.bralelix.sse.recovery.wirehair.Wirehair
import java.io.File
import java.io.IOException
import java.security.InvalidParameterException
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.allavel.unzip.EncWriter

/**
 * Jobs 18 and 19 as a caller of the library runs them. In Robolectric's sandbox like the other
 * tests: a JCA look-up outside it would start conscrypt, which those tests share, without Android.
 */
@RunWith(RobolectricTestRunner::class)
class RecoveryTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun wirehairDecodesTheMessageFromAnyEnoughBlocks() {
        val message = Random(3).nextBytes(10_500)
        val encoder = V2Encoder.create(message, 0, message.size.toLong(), 1000)
        val k = encoder.blockCount()
        assertEquals(11, k)
        val lost = setOf(0, 4, 10)
        Wirehair.createDecoder(encoder.descriptor()).use { decoder ->
            var done = false
            for (id in 0 until k) if (id !in lost) done = decoder.addPacket(id.toLong(), message, id * 1000, minOf(1000, message.size - id * 1000))
            var extra = k.toLong()
            val packet = ByteArray(1000)
            while (!done) {
                encoder.encode(extra, packet, 0)
                done = decoder.addPacket(extra++, packet, 0, 1000)
            }
            val block = ByteArray(1000)
            for (id in lost) {
                val len = decoder.recoverBlock(id, block, 0)
                assertArrayEquals(message.copyOfRange(id * 1000, id * 1000 + len), block.copyOf(len))
            }
        }
    }

    private fun protectedFile(): Pair<File, ByteArray> {
        val file = File(tmp.root, "data.bin")
        file.writeBytes(Random(5).nextBytes(20_000))
        RecoveryFixture.embed(file, 2048, 3)
        return file to file.readBytes()
    }

    @Test fun embeddedContainerIsReadVerifiedAndRepairedIntoACopy() {
        val (file, original) = protectedFile()
        val container = RecoveryEmbedded.read(file, 0)!!
        assertTrue(RecoveryEmbedded.verify(file, container, 0, null, 1).isIntact)
        RecoveryFixture.damage(file, 5000)
        val report = RecoveryEmbedded.verify(file, container, 0, null, 1)
        assertEquals(1, report.damagedBlocks)
        assertTrue(report.repairable)
        val copy = File(tmp.root, "copy.bin")
        assertEquals(1, RecoveryEmbedded.repairToCopy(file, copy, container, report, 0, null, 1))
        assertArrayEquals(original, copy.readBytes())
    }

    @Test fun truncatedRegionIsReportedAsDamage() {
        val (file, original) = protectedFile()
        val cut = BlockCrcCheckInputStream(original.inputStream(0, 15_000), RecoveryEmbedded.read(file, 0)!!)
        val e = assertThrows(BlockCrcCheckInputStream.RecoveryDamageException::class.java) { cut.readBytes() }
        assertEquals(7, e.block)
    }

    @Test fun progressThatAsksToStopCancelsVerification() {
        val (file, _) = protectedFile()
        val stop = object : RecoveryVerifier.Progress {
            override fun shouldStop() = true
            override fun onBlock(done: Long, total: Long, status: RecoveryVerifier.Status) = true
        }
        try {
            RecoveryEmbedded.verify(file, RecoveryEmbedded.read(file, 0)!!, 0, stop, 1)
            fail("verification went on")
        } catch (e: IOException) {
            assertEquals("canceled", e.message)
        }
    }

    private val quiet = object : MessageHandler.Callback {
        override fun cancelled() = false
        override fun log(text: String) {}
        override fun progress(percent: Int) {}
    }

    private val text = Random(7).nextBytes(20_000)

    /** An ENC of story.txt with a record of 1024-byte blocks. */
    private fun encWithRecord(): File {
        val file = File(tmp.root, "story.enc")
        EncWriter.write(file, "pw", mapOf("story.txt" to text))
        RecoveryFixture.embed(file, 1024, 4)
        return file
    }

    private fun open(file: File, detect: Boolean, repair: Boolean, out: File, password: String = "pw") = Encryptor(password.toCharArray(), 0, 1, true).run {
        setRecoveryDetection(detect)
        setRecoveryAutoRepair(repair)
        unzipAndDecryptFile(file, MessageHandler(quiet), out, ArrayList())
    }

    @Test fun intactEncFileWithARecordOpensInTheApp() {
        val out = tmp.newFolder("out")
        MobileEncCore.decrypt(encWithRecord(), out, "pw".toCharArray(), quiet)
        assertArrayEquals(text, File(out, "story.txt").readBytes())
    }

    @Test fun damagedHeaderIsReportedAsDamageNotAsAWrongPassword() {
        val file = encWithRecord()
        assertThrows(InvalidParameterException::class.java) { open(file, true, false, tmp.newFolder("other"), "other") }
        RecoveryFixture.damage(file, 20)
        try {
            open(file, true, false, tmp.newFolder("out"))
            fail("damage went unnoticed")
        } catch (expected: BlockCrcCheckInputStream.RecoveryDamageException) {
            assertEquals(0, expected.block)
        }
    }

    @Test fun encFileWithADamagedBlockDecryptsWithDetectionAndRepairOn() {
        val file = encWithRecord()
        RecoveryFixture.damage(file, 300)
        val plain = runCatching { open(file, false, false, tmp.newFolder("plain")) }
        assertTrue("damage must not pass unrepaired", plain.isFailure || plain.getOrNull() != 0L)
        try {
            open(file, true, false, tmp.newFolder("detected"))
            fail("damage went unnoticed")
        } catch (expected: BlockCrcCheckInputStream.RecoveryDamageException) {
        }
        val repaired = tmp.newFolder("repaired")
        assertEquals(0L, open(file, true, true, repaired))
        assertArrayEquals(text, File(repaired, "story.txt").readBytes())
        assertFalse(tmp.root.listFiles()!!.any { it.name.startsWith("enc-repair") })
    }
}
