/*
 * Tries each distinct non-empty password in turn to decrypt an ENC source into a freshly recreated
 * stage directory, reporting stage, log and percent events through the callback. A password counts
 * as wrong only when an InvalidParameterException mentioning "password" arrives before any
 * positive progress; then the next candidate is tried. Any other failure, an unsafe or empty
 * result, or a stop request ends the loop at once. When every candidate is rejected, the result's
 * third flag is true, unlike the other failures.
 */
package xyz.allavel.unzip

import com.bralelix.sse.MessageHandler
import com.bralelix.sse.MobileEncCore
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.security.InvalidParameterException
import kotlin.io.deleteRecursively
import kotlin.io.walkTopDown
import xyz.allavel.unzip.UnzipEngine.Ev

object EncSupport {
    fun extract(
        source: File,
        stage: File,
        passwords: List<String>,
        cb: (Ev) -> Unit,
    ): ExtraLayers.Result {
        cb(Ev.Log("识别到 S.S.E. ENC 加密内容，自动解密；无需修改原文件后缀"))
        // Empty strings and duplicates are dropped, so ["a", "", "a", "b"] gives two attempts: "a"
        // then "b".
        val candidates = passwords.filter { it.isNotEmpty() }.distinct()
        for ((i, password) in candidates.withIndex()) {
            SafeOutput.checkStop()
            cb(Ev.Stage("校验 ENC 密码（${i + 1}/${candidates.size}）"))
            cb(Ev.Log("正在检查第 ${i + 1} 个 ENC 预设密码"))
            // The stage is wiped and recreated before every attempt so output from a rejected
            // password never mixes with the next one; if either step fails, the whole extraction
            // stops.
            if (!stage.deleteRecursively() || !stage.mkdirs()) return ExtraLayers.Result(
                false,
                null,
                false,
                "无法准备 ENC 工作目录，请检查存储权限",
            )
            var matched = false
            val chars = password.toCharArray()
            try {
                MobileEncCore.decrypt(source, stage, chars, object : MessageHandler.Callback {
                    override fun cancelled(): Boolean = Native7z.cancelled
                    override fun log(text: String) {
                        SafeOutput.checkStop()
                        // Free space is checked on each log callback; below 32 MiB (33,554,432
                        // bytes) the throw aborts decryption and is reported as a general failure,
                        // not a wrong password.
                        if (stage.usableSpace < 32L * 1024 * 1024) throw IOException("存储空间不足")
                    }
                    override fun progress(percent: Int) {
                        SafeOutput.checkStop()
                        // The first positive percent marks the password as accepted, so a later
                        // password error no longer moves on to the next candidate.
                        if (!matched && percent > 0) {
                            matched = true
                            cb(Ev.Stage("密码已匹配，正在解密 ENC"))
                        }
                        // A raw 100 is reported as 99.
                        cb(Ev.Percent(percent.coerceIn(0, 99)))
                    }
                })
                val root = stage.canonicalPath + File.separator
                // Reject symlinks and any entry that resolves outside the stage directory
                if (stage.walkTopDown().any {
                        Files.isSymbolicLink(it.toPath()) ||
                            (it != stage && !it.canonicalPath.startsWith(root))
                    }) {
                    throw IOException("ENC 内容包含不安全路径")
                }
                if (stage.listFiles().isNullOrEmpty()) throw IOException("ENC 未生成结果文件")
                cb(Ev.Log("ENC 解密完成，内容完整性校验通过"))
                return ExtraLayers.Result(true, password)
            } catch (e: Exception) {
                SafeOutput.checkStop()
                if (e is InvalidParameterException && e.message.orEmpty()
                        .contains("password", true) && !matched
                ) continue
                return ExtraLayers.Result(false, null, false, "ENC 解密或完整性校验失败，原文件已保留：${e.message}")
            } finally {
                // The char copy of the password is zeroed after every attempt, whether it
                // succeeded, failed or continued.
                chars.fill('\u0000')
            }
        }
        return ExtraLayers.Result(
            false,
            null,
            true,
            "现有 ENC 密码未匹配，请添加解压密码后重试",
        )
    }
}
