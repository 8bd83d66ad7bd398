package com.bralelix.sse.recovery

import com.bralelix.sse.recovery.wirehair.V2Encoder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.CRC32

/** Writes an embedded recovery container in the layout RecoveryContainer's comment gives. */
object RecoveryFixture {
    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    private fun crc(b: ByteArray, off: Int, len: Int) = CRC32().apply { update(b, off, len) }.value.toInt()

    /** Appends a one-segment container over all of [file] with [recoveryBlocks] recovery blocks. */
    fun embed(file: File, blockBytes: Int, recoveryBlocks: Int) {
        val body = file.readBytes()
        val encoder = V2Encoder.create(body, 0, body.size.toLong(), blockBytes)
        val k = encoder.blockCount()
        val recovery = List(recoveryBlocks) { i -> ByteArray(blockBytes).also { encoder.encode((k + i).toLong(), it, 0) } }
        val header = le(64).put(RecoveryContainer.MAGIC).putShort(1).put(10, 20).putInt(12, blockBytes).putLong(16, body.size.toLong()).array()
        le(4).putInt(crc(header, 0, 60)).array().copyInto(header, 60)
        val segment = le(48).putLong(0).putInt(recoveryBlocks).put(encoder.descriptor()).array()
        le(4).putInt(crc(segment, 0, 44)).array().copyInto(segment, 44)
        val index = le(4 * (k + recoveryBlocks))
        for (j in 0 until k) index.putInt(crc(body, j * blockBytes, minOf(blockBytes, body.size - j * blockBytes)))
        recovery.forEach { index.putInt(crc(it, 0, blockBytes)) }
        val segTableOff = 64L + recoveryBlocks * blockBytes
        val indexOff = segTableOff + 48
        val length = indexOff + index.capacity() + 88
        val hash = MessageDigest.getInstance("SHA-256").run { update(header); update(segment); digest(index.array()) }
        val trailer = le(88).putLong(segTableOff).putLong(indexOff).putLong(length).putLong(body.size.toLong())
            .putInt(1).putInt(1).put(hash).array()
        le(4).putInt(crc(trailer, 0, 72)).array().copyInto(trailer, 72)
        RecoveryContainer.MAGIC.copyInto(trailer, 80)
        file.appendBytes(header + recovery.fold(ByteArray(0)) { a, b -> a + b } + segment + index.array() + trailer)
    }

    fun damage(file: File, at: Int) {
        val bytes = file.readBytes()
        bytes[at] = (bytes[at].toInt() xor 0x5A).toByte()
        file.writeBytes(bytes)
    }
}
