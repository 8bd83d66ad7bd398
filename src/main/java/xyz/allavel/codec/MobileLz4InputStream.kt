package xyz.allavel.codec

import java.io.FilterInputStream
import java.io.InputStream
import net.jpountz.lz4.LZ4FrameInputStream

/** Decodes LZ4 frames, concatenated and with skippable frames among them, through lz4-java. */
class MobileLz4InputStream(input: InputStream) : FilterInputStream(LZ4FrameInputStream(input))
