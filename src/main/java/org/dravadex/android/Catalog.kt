/*
 * Extracts the assets listed in catalog.sha256 into no-backup storage and checks each file's
 * SHA-256 against the manifest. It then passes that directory and a user directory to Native.open.
 * The open flag makes later ensure calls return early, and close resets it.
 */
package org.dravadex.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Catalog {
  val worker: ExecutorService = Executors.newSingleThreadExecutor()
  val main = Handler(Looper.getMainLooper())
  private var open = false

  // Unpacks the bundled catalog into a directory named after the manifest hash, verifying every file.
  fun ensure(context: Context): Boolean {
    if (open) return true
    val manifest = context.assets.open("catalog.sha256").bufferedReader().use { it.readText() }
    // The directory name is the hex SHA-256 of the whole manifest text, so a changed manifest
    // unpacks into a new directory.
    val version = manifest.toByteArray().digest().hex()
    val root = File(context.noBackupFilesDir, "catalog").apply { mkdirs() }
    val active = File(root, version)
    if (!active.isDirectory) {
      // Files go into a freshly cleared staging directory first, so a failed check never leaves a
      // partial directory under the version name.
      val staging = File(root, "staging").apply { deleteRecursively() }
      manifest.lineSequence().filter { it.isNotEmpty() }.forEach {
        // Each line is a hex digest, two spaces, then a path under the assets base folder.
        val (digest, path) = it.split("  ", limit = 2)
        val target = File(staging, path).apply { parentFile!!.mkdirs() }
        val sha256 = MessageDigest.getInstance("SHA-256")
        DigestInputStream(context.assets.open("base/$path"), sha256).use { input ->
          target.outputStream().use { input.copyTo(it) }
        }
        check(sha256.digest().hex() == digest)
      }
      // The rename makes the verified tree visible under its version name in one step.
      check(staging.renameTo(active))
    }
    open = Native.open(active.path.toByteArray(), File(context.noBackupFilesDir, "user").path.toByteArray())
    // Older version directories and any leftover staging are removed only after a successful open.
    if (open) root.listFiles()?.forEach { if (it != active) it.deleteRecursively() }
    return open
  }

  fun close() {
    if (open) Native.close()
    open = false
  }

  private fun ByteArray.digest() = MessageDigest.getInstance("SHA-256").digest(this)
  private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}

/**
 * Every caller reads the same private preferences file named "keyboard".
 */
fun Context.settings() = getSharedPreferences("keyboard", Context.MODE_PRIVATE)

/** The form KeyboardService and SettingsActivity call; the JVM name keeps it apart from the extension. */
@JvmName("settingsOf")
fun settings(context: Context) = context.settings()
