/*
 * Formats elapsed time and a rough remaining-time range as short Chinese text for progress
 * display.
 */
package xyz.allavel.unzip

object TaskProgress {
    fun elapsed(seconds: Long): String {
        val safe = seconds.coerceAtLeast(0)
        return when {
            safe < 60 -> "${safe}秒"
            safe < 3_600 -> "${safe / 60}分${safe % 60}秒"
            else -> "${safe / 3_600}小时${(safe % 3_600) / 60}分"
        }
    }

    fun remaining(percent: Int, elapsedMs: Long, staleMs: Long): String? {
        // No estimate near either end, in the first 5 seconds, or once staleMs passes 15 seconds.
        if (percent !in 3..97 || elapsedMs < 5_000 || staleMs > 15_000) return null
        // Linear extrapolation, widened to 0.75–1.5 times. E.g. 20% after 30 s estimates 120 s, a
        // range of 90–180 s, shown as 2～3分钟.
        val estimate = elapsedMs / 1_000.0 * (100 - percent) / percent
        if (estimate < 15) return "剩余约十几秒"
        var lower = (estimate * 0.75).toLong().coerceAtLeast(1)
        var upper = kotlin.math.ceil(estimate * 1.5).toLong().coerceAtLeast(lower + 1)
        return when {
            upper < 90 -> {
                // Seconds are rounded outward to tens, with lower at least 10.
                lower = ((lower / 10) * 10).coerceAtLeast(10)
                upper = kotlin.math.ceil(upper / 10.0).toLong() * 10
                "剩余约$lower～${upper}秒"
            }
            else -> {
                lower = kotlin.math.ceil(lower / 60.0).toLong().coerceAtLeast(1)
                upper = kotlin.math.ceil(upper / 60.0).toLong().coerceAtLeast(2)
                "剩余约$lower～${upper}分钟"
            }
        }
    }
}
