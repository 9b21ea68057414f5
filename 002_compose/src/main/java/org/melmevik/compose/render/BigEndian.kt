/*
 * Reads big-endian integers at absolute offsets, ignoring the buffer's position and byte order.
 */
package org.melmevik.compose.render

import java.nio.ByteBuffer

fun ByteBuffer.u8(o: Int): Int = get(o).toInt() and 0xFF
fun ByteBuffer.u16(o: Int): Int = (u8(o) shl 8) or u8(o + 1)
fun ByteBuffer.s16(o: Int): Int = u16(o).toShort().toInt()
/**
 * Values of 0x80000000 and above come out negative in the 32-bit Int.
 */
fun ByteBuffer.u32(o: Int): Int = (u16(o) shl 16) or u16(o + 2)
