package com.jalderix.nitro.core

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Returns a duplicate of this ByteBuffer in native byte order, with its position and limit reset.
 * The position, limit and mark of the original buffer are left unchanged.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun ByteBuffer.arrayBufferView(): ByteBuffer {
  return duplicate().apply {
    order(ByteOrder.nativeOrder())
    (this as Buffer).clear()
  }
}
