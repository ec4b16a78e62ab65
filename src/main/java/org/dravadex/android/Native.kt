/*
 * Declares the JNI entry points of the native mjkeyboard library. The init block loads the library
 * the first time Native is used.
 */
package org.dravadex.android

object Native {
    init { System.loadLibrary("mjkeyboard") }

    external fun start(wubi: Boolean, learn: Boolean): Boolean
    external fun stop()
    external fun open(root: ByteArray, state: ByteArray): Boolean
    external fun close()
    external fun key(key: Int): Boolean
    external fun turn(backwards: Boolean): Boolean
    external fun select(revision: Long, row: Int, variant: Int, identity: ByteArray): Boolean
    external fun visible(revision: Long, mask: Int)
    external fun cancel()
    external fun commit(): Boolean
    external fun ack(): Boolean
    external fun pending(): ByteArray?
    external fun discard()
    external fun snapshot(): Array<ByteArray>?
}
