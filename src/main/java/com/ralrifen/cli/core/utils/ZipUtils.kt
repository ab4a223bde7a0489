package com.ralrifen.cli.core.utils

import com.ralrifen.files.child
import com.ralrifen.files.ensureDirectory
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Extracts and creates zip archives.
 */
object ZipUtils {
    /**
     * Writes every entry of the zip at [zipPath] under [destDir], creating folders as needed.
     * Throws when the zip is missing or corrupt.
     */
    fun extract(zipPath: String, destDir: String) {
        val dest = File(destDir)
        // ZipFile throws here on a missing or corrupt archive; use closes it even when a later
        // copy fails.
        ZipFile(zipPath).use { zip ->
            for (entry in zip.entries()) {
                val target = dest.child(entry.name)
                if (entry.isDirectory) {
                    target.ensureDirectory()
                    continue
                }
                // A file entry may come before its folder entry, or have none, so its parent
                // folders are created here.
                target.parentFile?.ensureDirectory()
                zip.getInputStream(entry).use { input ->
                    target.outputStream().use { input.copyTo(it) }
                }
            }
        }
    }

    /**
     * Writes every file under [sourceDir] into a new zip at [zipPath], with entry names relative
     * to [sourceDir] and '/'-separated.
     */
    fun compress(sourceDir: String, zipPath: String) {
        val source = File(sourceDir)
        ZipOutputStream(File(zipPath).outputStream()).use { zipOut ->
            source.walkTopDown().filter { it.isFile }.forEach { file ->
                zipOut.putNextEntry(ZipEntry(file.relativeTo(source).invariantSeparatorsPath))
                file.inputStream().use { it.copyTo(zipOut) }
                // Each entry is closed before the next one starts.
                zipOut.closeEntry()
            }
        }
    }
}
