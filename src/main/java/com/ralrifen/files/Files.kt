package com.ralrifen.files

import java.io.File

/**
 * Returns the file [name] inside this directory.
 */
fun File.child(name: String): File = File(this, name)

/**
 * Creates this directory, with its parents, when it is missing.
 */
fun File.ensureDirectory() {
    // An existing directory is left as it is; mkdirs also creates missing parents.
    if (!isDirectory) {
        mkdirs()
    }
}

/**
 * When this file does not exist, creates its parent directories and the empty file, then runs
 * [block] on it; when it exists, does nothing.
 */
fun File.createNewFileIfNotExist(block: File.() -> Unit) {
    if (exists()) {
        return
    }
    parentFile?.ensureDirectory()
    // [block] runs only on the call that found the file missing, so it can write initial content.
    createNewFile()
    block()
}
