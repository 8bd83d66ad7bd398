package xyz.allavel.unzip

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.URL
import java.net.URLClassLoader
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

/** Writes ENC files in the layout that com.bralelix.sse.Encryptor documents, with the JDK's own AES-CTR. */
object EncWriter {
    fun write(target: File, password: String, entries: Map<String, ByteArray>, iterations: Int = 1000) {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            entries.forEach { (name, data) ->
                out.writeShort(name.toByteArray().size); out.write(name.toByteArray())
                out.writeLong(data.size.toLong()); out.write(data)
            }
            out.writeShort(0)
        }
        val plain = zstd(bytes.toByteArray())
        val salt = Random.nextBytes(16)
        val iv = Random.nextBytes(16)
        val keys = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 512)).encoded
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(keys.copyOfRange(32, 64), "HmacSHA256")) }
        val header = ByteBuffer.allocate(75).put("SSEFE".toByteArray()).put(1).put(1).putInt(iterations).put(salt).put(iv)
        mac.update(header.array(), 0, 43)
        header.put(mac.doFinal())
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(keys.copyOf(32), "AES"), IvParameterSpec(iv)) }.doFinal(plain)
        mac.update(header.array())
        target.writeBytes(header.array() + cipher + mac.doFinal(cipher))
    }

    /** airlift's compressor, loaded apart from the project's trimmed copies of its classes. */
    private fun zstd(data: ByteArray): ByteArray {
        val jar = URL(ClassLoader.getSystemResource("io/airlift/compress/zstd/ZstdCompressor.class").path.substringBefore("!"))
        val type = URLClassLoader(arrayOf(jar), ClassLoader.getPlatformClassLoader()).loadClass("io.airlift.compress.zstd.ZstdCompressor")
        val compressor = type.getConstructor().newInstance()
        val out = ByteArray(type.getMethod("maxCompressedLength", Int::class.java).invoke(compressor, data.size) as Int)
        val n = type.getMethod("compress", ByteArray::class.java, Int::class.java, Int::class.java, ByteArray::class.java, Int::class.java, Int::class.java)
            .invoke(compressor, data, 0, data.size, out, 0, out.size) as Int
        return out.copyOf(n)
    }
}
