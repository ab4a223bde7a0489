/*
 * Manages plugins stored under a workspace directory, using plugin_database.json in that directory
 * as the record of what is installed. Install unpacks a ZIP into a temporary folder, checks its
 * metadata.json, copies the contents into <name>/<version> and adds the metadata to the database.
 * Queries, uninstall, cleanup, update checks and export all re-read that JSON with Gson, and any
 * change rewrites the whole file. Loading picks the highest recorded version and hands its jar to
 * PluginJarLoader. The resulting entry point is cached by plugin name, and notifyPlugins and
 * loadAllPlugins work over that cache.
 */
package com.ralrifen.cli.plugin

import com.google.gson.Gson
import com.ralrifen.cli.core.utils.ZipUtils
import com.ralrifen.cli.plugin.loader.PluginJarLoader
import com.ralrifen.files.child
import com.ralrifen.files.createNewFileIfNotExist
import com.ralrifen.files.ensureDirectory
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.function.Function
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 插件管理器
 *
 * 负责插件的安装、查询、加载、导出、卸载、更新检查以及向已加载插件派发事件。
 */
class PluginManager(private val pluginWorkspace: File) {

    /**
     * Keyed by plugin name only, with no version. Nothing in this class removes entries, so a
     * cached function stays here after a newer install or an uninstall.
     */
    private val plugins = HashMap<String, Function<Map<String, Any>, Any>>()

    /**
     * 安装插件
     *
     * @param pluginFile 插件文件，ZIP 格式，内含 metadata.json 和 code.jar，解压后
     * 应包含：metadata.json、code.jar 或其他文件
     * @return 返回插件的元数据，返回 null 表示安装失败
     */
    fun install(pluginFile: File): MetaData? {
        // Any exception from extraction, reading or copying is printed and turned into a null
        // result.
        try {
            if (!pluginFile.exists() || !pluginFile.isFile) {
                return null
            }

            // 确保插件工作空间目录存在
            pluginWorkspace.ensureDirectory()

            // 使用临时目录解压，解析 metadata.json
            val tempDir = pluginWorkspace.child("install_temp")
            // Clearing the folder first keeps files left by an earlier interrupted install out of
            // this plugin's copy.
            tempDir.deleteRecursively()
            tempDir.ensureDirectory()
            tempDir.deleteOnExit()

            try {
                // 解压 zip 到临时目录
                ZipUtils.extract(pluginFile.absolutePath, tempDir.absolutePath)

                // 查找并解析 metadata.json
                val metaFile = tempDir.child("metadata.json")
                if (!metaFile.exists()) {
                    return null
                }

                val json = metaFile.readText()
                val gson = Gson()
                // A parse error and a null from Gson (for example, blank JSON) both end the
                // install with null.
                val metaObj = try {
                    gson.fromJson(json, MetaData::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                } ?: return null

                // Name, class and version are required. jarFileName may be absent, and loadPlugin
                // then falls back to code.jar.
                val pluginName = metaObj.pluginName ?: return null
                val pluginClass = metaObj.pluginClass ?: return null
                val version = metaObj.version ?: return null

                // 确保必须字段都有值
                if (pluginName.isEmpty()) {
                    return null
                }
                if (pluginClass.isEmpty()) {
                    return null
                }

                // The name becomes a directory, so it must resolve strictly below the workspace.
                // Example: with workspace /w, the name "../evil" resolves to /evil and is
                // rejected, and "." resolves to /w itself and is also rejected.
                if (!isInsideDirectory(pluginWorkspace, pluginWorkspace.child(pluginName))) {
                    return null
                }

                // Layout is <workspace>/<name>/<version>; for example, name "fmt" with version 3
                // goes to workspace/fmt/3. Reinstalling the same version replaces that folder.
                val targetDir = pluginWorkspace.child(pluginName).child(version.toString())

                // 将临时目录中的内容复制到目标目录
                targetDir.deleteRecursively()
                // Everything extracted is copied, metadata.json included, so the version folder
                // mirrors the archive's contents.
                tempDir.copyRecursively(targetDir)

                // 更新插件数据库
                updatePluginDatabase(metaObj)

                return metaObj

            } finally {
                // Runs on every exit from the inner block, including the early null returns, so
                // the temporary folder never outlives the call.
                tempDir.deleteRecursively()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. Appending the separator makes a
     * sibling such as /w2 fail against base /w, and makes the base itself fail as well.
     */
    private fun isInsideDirectory(base: File, target: File): Boolean {
        val basePath = base.canonicalFile.path
        val targetPath = target.canonicalFile.path
        return targetPath.startsWith(basePath + File.separator)
    }

    /**
     * Works as an upsert: an entry with the same name and version is replaced, other versions of
     * that name are kept, and the new entry goes to the end.
     */
    private fun updatePluginDatabase(metaObj: MetaData) {
        val databaseFile = pluginWorkspace.child("plugin_database.json")
        val gson = Gson()

        // 创建必要的文件夹和数据库文件
        databaseFile.createNewFileIfNotExist {
            val database = PluginDatabase()
            database.version = 1
            database.plugins = arrayListOf()
            val jsonDb = gson.toJson(database)
            writeText(jsonDb)
        }

        val jsonDb = databaseFile.readText()
        val database = gson.fromJson(jsonDb, PluginDatabase::class.java)

        // Covers a database file whose "plugins" key is missing or null.
        if (database.plugins == null) {
            database.plugins = arrayListOf()
        }

        val plugins = database.plugins!!
        // Returns -1 when no entry matches, so nothing is removed before the add.
        val existingIndex = plugins.indexOfFirst {
            it.pluginName == metaObj.pluginName &&
                    it.version == metaObj.version
        }

        if (existingIndex >= 0) {
            plugins.removeAt(existingIndex)
        }

        plugins.add(metaObj)

        val updatedJson = gson.toJson(database)
        databaseFile.writeText(updatedJson)
    }

    /**
     * With onlyLatestVersion false, returns entries in stored order. Otherwise, keeps the highest
     * version per name, counting a missing version as 0. Example: fmt 1, lint 2, fmt 3 gives [fmt
     * 3, lint 2]. Groups come out in order of first appearance.
     */
    fun queryAllPlugins(onlyLatestVersion: Boolean): List<MetaData> {

        val databaseFile = pluginWorkspace.child("plugin_database.json")
        // A missing database means nothing is installed, so an empty list is returned rather than
        // an error.
        if (!databaseFile.exists()) {
            return emptyList()
        }

        val json = databaseFile.readText()
        val gson = Gson()
        val database = gson.fromJson(json, PluginDatabase::class.java)

        val allPlugins = database.plugins ?: return emptyList()
        if (!onlyLatestVersion) {
            return allPlugins
        }

        return allPlugins.groupBy { it.pluginName }
            .values
            .mapNotNull { it.maxByOrNull { data -> data.version ?: 0 } }
    }

    /**
     * 查询指定插件名的插件
     *
     * @param pluginName 插件名
     * @param includeAllVersions 为 true 时返回所有版本，否则只返回最新版本
     * @return 返回匹配的插件列表，若不存在该插件则返回一个空 List
     */
    fun queryPlugin(pluginName: String, includeAllVersions: Boolean = false): List<MetaData> {
        val allPlugins = queryAllPlugins(false)
        val filtered = allPlugins.filter { it.pluginName == pluginName }
        // With zero or one match there is nothing to choose between.
        if (includeAllVersions || filtered.size <= 1) {
            return filtered
        }
        // If two entries share the top version, maxByOrNull keeps the first one.
        val latestVersion = filtered.maxByOrNull { it.version ?: 0 } ?: return emptyList()
        return listOf(latestVersion)
    }

    /**
     * 判断插件是否已经安装
     *
     * @param pluginName 插件名
     * @param version 若插件版本没有指定则只需要判断对应名字的插件是否安装，若插件版本指定了，
     * 则对应名字和版本的插件都安装的时候才会返回 true
     */
    fun isPluginInstalled(pluginName: String, version: Int? = null): Boolean {
        val allPlugins = queryAllPlugins(false)
        // A null version means any version of the name counts.
        return if (version == null) {
            allPlugins.any { it.pluginName == pluginName }
        } else {
            allPlugins.any { it.pluginName == pluginName && it.version == version }
        }
    }

    /**
     * 卸载插件
     *
     * @param pluginName 插件名
     * @param version 所需要卸载的版本。若是 null 则卸载所有版本的插件
     * @return 若是至少删除了一个插件则返回 true，否则返回 false
     */
    fun uninstall(pluginName: String, version: Int? = null): Boolean {
        val databaseFile = pluginWorkspace.child("plugin_database.json")
        if (!databaseFile.exists()) {
            return false
        }

        // Rejects names that resolve outside the workspace before any deletion happens.
        if (!isInsideDirectory(pluginWorkspace, pluginWorkspace.child(pluginName))) {
            return false
        }

        val json = databaseFile.readText()
        val gson = Gson()
        val database = gson.fromJson(json, PluginDatabase::class.java)

        val allPlugins = database.plugins ?: return false
        // With a null version, every entry of the name is dropped; otherwise only the exact name
        // and version pair is dropped.
        val remainingPlugins = allPlugins.filter {
            if (version == null) {
                it.pluginName != pluginName
            } else {
                !(it.pluginName == pluginName && it.version == version)
            }
        }

        // No entry matched, so neither files nor the database are touched.
        if (remainingPlugins.size == allPlugins.size) {
            return false // 没有找到要删除的插件
        }

        // 删除文件系统中的插件文件
        if (version == null) {
            // Removes the plugin folder with every version folder inside it.
            val pluginDir = pluginWorkspace.child(pluginName)
            if (pluginDir.exists()) {
                pluginDir.deleteRecursively()
            }
        } else {
            val versionDir = pluginWorkspace.child(pluginName).child(version.toString())
            if (versionDir.exists()) {
                versionDir.deleteRecursively()

                // 如果目录为空，也删除父目录
                val pluginDir = pluginWorkspace.child(pluginName)
                if (pluginDir.exists()) {
                    // listFiles gives null on an I/O error, and the parent folder is then kept. It
                    // is removed only when the last version folder is gone.
                    val files = pluginDir.listFiles()
                    if (files != null && files.isEmpty()) {
                        pluginDir.delete()
                    }
                }
            }
        }

        // 更新数据库
        database.plugins = ArrayList(remainingPlugins)
        val updatedJson = gson.toJson(database)
        databaseFile.writeText(updatedJson)

        return true
    }

    /**
     * 加载插件
     * 加载插件到内存，并返回插件调用入口
     *
     * @param pluginName 插件名
     * @return 返回插件的函数调用入口，若插件不存在或加载失败则返回 null
     */
    fun loadPlugin(pluginName: String): Function<Map<String, Any>, Any>? {
        // 如果插件已加载，直接返回
        if (plugins.containsKey(pluginName)) {
            // Returns the cached entry whatever version is now highest.
            return plugins[pluginName]
        }

        // 查询插件所有版本，取其中最新的版本
        val candidates = queryPlugin(pluginName, true)
        if (candidates.isEmpty()) {
            return null
        }

        // Entries written by install always carry a name and version, which the !! calls below
        // rely on.
        val pluginMeta = candidates.maxByOrNull { it.version ?: 0 } ?: return null

        // 找到插件目录
        val pluginDir = pluginWorkspace.child(pluginMeta.pluginName!!).child(pluginMeta.version!!.toString())

        // 获取 JAR 文件路径
        val jarFileName = pluginMeta.jarFileName ?: "code.jar"
        var jarFile = pluginDir.child(jarFileName)

        // jarFileName comes from the plugin's own metadata, so the jar must also stay inside its
        // version folder. For example, "../../x.jar" is refused.
        if (!isInsideDirectory(pluginWorkspace, pluginWorkspace.child(pluginMeta.pluginName!!)) ||
            !isInsideDirectory(pluginDir, jarFile)) {
            return null
        }

        if (!jarFile.exists()) {
            // 指定的 JAR 不存在时，目录中只有一个 JAR 文件则使用它
            val jarFiles = pluginDir.listFiles { file -> file.isFile && file.name.endsWith(".jar") } ?: emptyArray()
            jarFile = if (jarFiles.size == 1) {
                jarFiles[0]
            } else {
                return null
            }
        }

        // 使用 PluginJarLoader 加载插件
        val pluginClass = pluginMeta.pluginClass!!
        // Each call builds a new URLClassLoader. The result is null when the class is missing,
        // cannot be instantiated, or is not a Function.
        val plugin = PluginJarLoader.load(jarFile, pluginClass)

        // 缓存已加载的插件
        if (plugin != null) {
            // Failures are not cached, so a later call tries again.
            plugins[pluginName] = plugin
        }

        return plugin
    }

    /**
     * 获取指定插件的代码工作空间目录
     *
     * @param pluginName 插件名
     * @param version 若插件版本没有指定，则使用最新版本的插件。插件版本指定了，
     * 则使用用户指定的插件
     * @return 若插件不存在则返回 null，否则返回对应的工作空间，该工作空间中应包含：metadata.json、
     * code.jar 或其他文件
     */
    fun getPluginDirectory(pluginName: String, version: Int? = null): File? {
        // With a version, all versions are fetched and the exact one is picked. Without one,
        // queryPlugin already returns only the latest.
        val candidates = queryPlugin(pluginName, version != null)
        if (candidates.isEmpty()) {
            return null
        }

        val pluginMeta = if (version != null) {
            candidates.firstOrNull { it.version == version }
        } else {
            candidates.maxByOrNull { it.version ?: 0 }
        } ?: return null

        val pluginDir = pluginWorkspace.child(pluginMeta.pluginName!!).child(pluginMeta.version!!.toString())
        // Returns null for a version that is still recorded in the database but whose folder is
        // gone.
        return if (pluginDir.exists() && pluginDir.isDirectory) pluginDir else null
    }

    /**
     * 清除非法插件
     * 核对数据库与实际的插件是否一致
     *
     * @return 返回实际删除的插件个数
     */
    fun cleanInvalidPlugins(): Int {
        val databaseFile = pluginWorkspace.child("plugin_database.json")
        if (!databaseFile.exists()) {
            return 0
        }

        val json = databaseFile.readText()
        val gson = Gson()
        val database = gson.fromJson(json, PluginDatabase::class.java)

        val allPlugins = database.plugins ?: return 0
        var removedCount = 0

        // Checks only that the folder and jar exist, not that the jar loads. Only database entries
        // are dropped; no files are deleted.
        val validPlugins = allPlugins.filter { metaData ->
            val pluginDir = pluginWorkspace.child(metaData.pluginName!!).child(metaData.version!!.toString())
            val codeJar = pluginDir.child(metaData.jarFileName ?: "code.jar")

            // 检查目录和 JAR 文件是否存在
            val isValid = pluginDir.exists() && codeJar.exists()
            if (!isValid) {
                removedCount++
            }
            isValid
        }

        // 如果有无效插件，更新数据库
        if (removedCount > 0) {
            database.plugins = ArrayList(validPlugins)
            val updatedJson = gson.toJson(database)
            databaseFile.writeText(updatedJson)
        }

        return removedCount
    }

    /**
     * 检查插件是否有更新
     *
     * @param pluginName 插件名
     * @param currentVersion 所需检查的版本
     * @return 若目前没有安装插件或者没有新版本，则返回 null。若有新版本则返回插件最近一次的版本号
     */
    fun checkUpdate(pluginName: String, currentVersion: Int): Int? {
        val candidates = queryPlugin(pluginName, true)
        if (candidates.isEmpty()) {
            return null
        }

        // 获取比当前版本新的所有版本
        val newerVersions = candidates.filter { (it.version ?: 0) > currentVersion }
        if (newerVersions.isEmpty()) {
            return null
        }

        // 返回最新版本
        return newerVersions.maxByOrNull { it.version ?: 0 }?.version
    }

    /**
     * 导出插件
     * 将插件导出到指定的输出文件
     *
     * @param pluginName 插件名
     * @param version 指定要导出的插件版本，如果为null则导出最新版本
     * @param outputFile 输出文件
     * @return 是否导出成功
     */
    fun exportPlugin(pluginName: String, version: Int? = null, outputFile: File): Boolean {
        try {
            // A null version resolves to the latest installed one through getPluginDirectory.
            val pluginDir = getPluginDirectory(pluginName, version)
            if (pluginDir == null || !pluginDir.exists()) {
                return false
            }

            // 确保输出目录存在
            outputFile.parentFile?.ensureDirectory()

            // 使用 ZipUtils 压缩整个插件目录
            try {
                ZipUtils.compress(pluginDir.absolutePath, outputFile.absolutePath)
            } catch (e: NoSuchMethodError) {
                // Used when ZipUtils has no compress method at run time.
                compressDirectory(pluginDir, outputFile)
            }


            // Success is judged only by the output file existing afterwards.
            return outputFile.exists()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Entries are prefixed with the directory's own name. For example, folder "3" holding code.jar
     * yields the entry "3/code.jar".
     */
    private fun compressDirectory(directory: File, zipFile: File) {
        val buffer = ByteArray(4096)
        ZipOutputStream(FileOutputStream(zipFile)).use { zipOut ->
            compressDirectoryRecursive(directory, directory.name, zipOut, buffer)
        }
    }

    private fun compressDirectoryRecursive(directory: File, basePath: String, zipOut: ZipOutputStream, buffer: ByteArray) {
        // An unreadable directory is skipped silently, and empty directories produce no entries.
        val files = directory.listFiles() ?: return
        for (file in files) {
            if (file.isDirectory) {
                compressDirectoryRecursive(file, "$basePath/${file.name}", zipOut, buffer)
            } else {
                FileInputStream(file).use { fis ->
                    zipOut.putNextEntry(ZipEntry("$basePath/${file.name}"))
                    var length: Int
                    // read returns -1 at end of file, which ends the loop; each chunk written is
                    // at most 4096 bytes.
                    while (fis.read(buffer).also { length = it } > 0) {
                        zipOut.write(buffer, 0, length)
                    }
                    zipOut.closeEntry()
                }
            }
        }
    }

    /**
     * 派发事件到所有已加载的插件
     */
    fun notifyPlugins(params: Map<String, Any>): Map<String, Any> {
        // Results are keyed by plugin name. A plugin that throws is left out of the map, and the
        // others still run.
        val results = mutableMapOf<String, Any>()

        for ((pluginName, pluginInstance) in plugins) {
            try {
                results[pluginName] = pluginInstance.apply(params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return results
    }

    /**
     * 加载所有已安装的插件到内存
     * 并向每个加载成功的插件发送 ON_LOAD 事件
     */
    fun loadAllPlugins() {
        // Gives one entry per name; loadPlugin then chooses the highest version itself.
        val metadataList = queryAllPlugins(true)

        for (metadata in metadataList) {
            val pluginName = metadata.pluginName!!

            // 加载插件
            val plugin = loadPlugin(pluginName)
            if (plugin != null) {
                try {
                    // Sent even when the plugin was already cached, so calling this method again
                    // sends ON_LOAD again.
                    plugin.apply(mapOf("event" to "ON_LOAD"))
                } catch (e: Exception) {
                    // 忽略单个插件回调错误，避免影响加载流程
                }
            }
        }
    }

}
