package xyz.allavel.unzip

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The naming, volume and layout rules that the unpacking jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun volumesGroupIntoOneSetAndTheFirstVolumeIsMain() {
        assertEquals(ArchiveName.groupKey("Game.part1.rar"), ArchiveName.groupKey("game.part12.rar"))
        assertEquals(ArchiveName.groupKey("a.rar"), ArchiveName.groupKey("a.r00"))
        assertEquals(ArchiveName.groupKey("b.zip"), ArchiveName.groupKey("b.z01"))
        assertEquals("a.rar", ArchiveName.pickMain(listOf("a.r01", "a.rar", "a.r00")))
        assertEquals("b.zip", ArchiveName.pickMain(listOf("b.z01", "b.zip")))
        assertEquals("x.7z.001", ArchiveName.pickMain(listOf("x.7z.003", "x.7z.001", "x.7z.002")))
        assertEquals("a", ArchiveName.baseDisplayName("a.tar.gz.001"))
        assertEquals("b", ArchiveName.baseDisplayName("b.part3.rar"))
    }

    @Test fun aMissingVolumeIsNamedInTheSetsOwnSpelling() {
        assertEquals("a.part02.rar", SplitVolumes.missing(listOf("a.part01.rar", "a.part03.rar")))
        assertEquals("x.7z.002", SplitVolumes.missing(listOf("x.7z.001", "x.7z.003")))
        assertEquals("old.rar", SplitVolumes.missing(listOf("old.r00", "old.r01")))
        assertEquals("z.zip", SplitVolumes.missing(listOf("z.z01")))
        assertNull(SplitVolumes.missing(listOf("x.7z.001", "x.7z.002")))
    }

    @Test fun zipPayloadOffsetFollowsLeadingBytesAndRefusesOtherFiles() {
        val zip = TestSupport.archive(tmp.root, "p.zip", "-tzip")
        assertEquals(0L, ZipPayload.offset(zip))
        val shell = File(tmp.root, "shell.bin").apply { writeBytes(ByteArray(777) { 7 } + zip.readBytes()) }
        assertEquals(777L, ZipPayload.offset(shell))
        assertEquals(listOf("-tzip:s1m"), ZipPayload.typeArgs(shell))
        assertNull(ZipPayload.offset(TestSupport.archive(tmp.root, "p.7z")))
        assertNull(ZipPayload.offset(File(tmp.root, "notes.txt").apply { writeText("PK\u0005\u0006 is no directory".padEnd(40)) }))
    }

    @Test fun sizesAndFolderNamesAreShownSafely() {
        assertEquals("512 B", UnzipEngine.formatStatic(512))
        assertEquals("1.5 KB", UnzipEngine.formatStatic(1536))
        assertEquals("3.0 GB", UnzipEngine.formatStatic(3L shl 30))
        val engine = UnzipEngine(androidx.test.core.app.ApplicationProvider.getApplicationContext())
        assertEquals("a_b_c_ d", engine.sanitize("a/b:c? d. "))
        assertEquals("unzip", engine.sanitize("..."))
    }
}
