/*
 * Tests PluginManager against a fresh temporary workspace, using real plugin zips built on the
 * fly. Each zip comes from pluginZip, which compiles a small Java class with the system compiler,
 * packs it into a jar and adds a metadata.json. Each test installs zips through the manager, then
 * checks the folder layout under the workspace, query results, loading and event delivery, update
 * checks, export, uninstall and cleanup.
 */
package com.ralrifen.cli.plugin

import com.google.gson.Gson
import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.tools.ToolProvider
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class PluginManagerTest {

    /**
     * JUnit injects a new directory before each test, so the lazy properties below only resolve
     * against it on first use.
     */
    @TempDir
    lateinit var temp: File

    private val workspace by lazy { File(temp, "workspace") }
    private val manager by lazy { PluginManager(workspace) }

    /**
     * Each install must return metadata, so a setup install that fails stops the test at once.
     */
    private fun installAll(vararg zips: File) = zips.forEach { assertNotNull(manager.install(it)) }

    /**
     * The metadata names a class the jar lacks, since the jar holds only TestPlugin: install
     * succeeds but loading fails.
     */
    private fun missingClassZip() =
        pluginZip("m", 1, metadata = mapOf("plugin_name" to "m", "version" to 1, "plugin_class" to "Missing"))

    /**
     * Reads the process's open file descriptors from /proc/self/fd, which exists only on Linux;
     * canonicalPath follows each descriptor link to the file it points at.
     */
    private fun openFiles() = File("/proc/self/fd").listFiles()!!.map { it.canonicalPath }

    @Test
    fun `install places each version in its own folder and keeps one record per version`() {
        val meta = manager.install(pluginZip("a", 1))
        assertEquals("a", meta?.pluginName)
        assertEquals(1, meta?.version)
        // "a" version 2 is installed twice, yet only three records are expected, so a repeat
        // install adds no record.
        installAll(pluginZip("a", 2), pluginZip("b", 1), pluginZip("a", 2))

        assertTrue(File(workspace, "a/1/code.jar").isFile)
        assertTrue(File(workspace, "a/2/metadata.json").isFile)
        assertTrue(File(workspace, "b/1/code.jar").isFile)
        val records = manager.queryAllPlugins(false).map { it.pluginName to it.version }
        assertEquals(3, records.size)
        assertEquals(setOf("a" to 1, "a" to 2, "b" to 1), records.toSet())
    }

    @Test
    fun `install rejects bad packages and writes nothing`() {
        val notZip = File(temp, "not.zip").apply { writeText("not a zip") }
        // Covers a missing file, a non-zip, no metadata, an empty plugin_class, no plugin_class,
        // and a name that climbs out of the workspace.
        val rejected = listOf(
            File(temp, "missing.zip"),
            notZip,
            pluginZip("a", 1, metadata = null),
            pluginZip("a", 1, metadata = mapOf("plugin_name" to "a", "version" to 1, "plugin_class" to "")),
            pluginZip("a", 1, metadata = mapOf("plugin_name" to "a", "version" to 1)),
            pluginZip("../x", 1),
        )
        for (zip in rejected) {
            assertNull(manager.install(zip), zip.name)
        }
        assertTrue(workspace.listFiles().isNullOrEmpty())
        // "../x" resolved against the workspace would land at temp/x, so its absence shows nothing
        // escaped.
        assertFalse(File(temp, "x").exists())
    }

    @Test
    fun `query answers by name and version`() {
        installAll(pluginZip("a", 1), pluginZip("a", 2), pluginZip("b", 1))

        assertEquals(3, manager.queryAllPlugins(false).size)
        // With true, only the highest version of each name is returned; queryPlugin below returns
        // every version when passed true.
        assertEquals(setOf("a" to 2, "b" to 1), manager.queryAllPlugins(true).map { it.pluginName to it.version }.toSet())
        assertEquals(setOf(1, 2), manager.queryPlugin("a", true).map { it.version }.toSet())
        assertEquals(listOf(2), manager.queryPlugin("a").map { it.version })
        assertTrue(manager.isPluginInstalled("a"))
        assertTrue(manager.isPluginInstalled("a", 1))
        assertFalse(manager.isPluginInstalled("a", 3))
        // Without a version, the highest installed version's folder is returned.
        assertEquals(File(workspace, "a/2"), manager.getPluginDirectory("a"))
        assertEquals(File(workspace, "a/1"), manager.getPluginDirectory("a", 1))

        assertTrue(manager.queryPlugin("zz", true).isEmpty())
        assertFalse(manager.isPluginInstalled("zz"))
        assertNull(manager.getPluginDirectory("zz"))
    }

    @Test
    fun `loadPlugin loads the highest version from its jar and caches it`() {
        installAll(pluginZip("a", 1), pluginZip("a", 2))

        val plugin = manager.loadPlugin("a")
        // The reply carries version 2 and a single event, so the newest jar was loaded on a new
        // instance.
        assertEquals("a:2:[PING]", plugin?.apply(mapOf("event" to "PING")))
        assertSame(plugin, manager.loadPlugin("a"))
        assertNull(manager.loadPlugin("zz"))

        installAll(missingClassZip())
        assertNull(manager.loadPlugin("m"))
        // After the failed load of the missing class, the jar must not still be held open.
        assertFalse(File(workspace, "m/1/code.jar").canonicalPath in openFiles())
    }

    @Test
    fun `loadPlugin falls back to the only jar when metadata names none`() {
        val metadata = mapOf("plugin_name" to "c", "version" to 1, "plugin_class" to "TestPlugin")
        // The metadata omits jar_file_name and the jar is not code.jar, so loading must find the
        // single jar in the folder.
        installAll(pluginZip("c", 1, jarName = "other.jar", metadata = metadata))

        assertEquals("c:1:[PING]", manager.loadPlugin("c")?.apply(mapOf("event" to "PING")))
    }

    @Test
    fun `loaded plugins get ON_LOAD and events, and a failing plugin is left out`() {
        // "b" throws on BOOM; "m" cannot load, so it should never show up in results.
        installAll(pluginZip("a", 1), pluginZip("a", 2), pluginZip("b", 1, failOn = "BOOM"), missingClassZip())
        manager.loadAllPlugins()

        // Each reply lists ON_LOAD before PING, so loadAllPlugins sends ON_LOAD to each plugin it
        // loads.
        assertEquals(
            mapOf("a" to "a:2:[ON_LOAD, PING]", "b" to "b:1:[ON_LOAD, PING]"),
            manager.notifyPlugins(mapOf("event" to "PING"))
        )
        // "b" throws and is dropped from the result map, while "a" still lists every earlier
        // event, showing the same instance is kept.
        assertEquals(mapOf("a" to "a:2:[ON_LOAD, PING, BOOM]"), manager.notifyPlugins(mapOf("event" to "BOOM")))
    }

    @Test
    fun `checkUpdate gives the newest version above the current one`() {
        installAll(pluginZip("a", 1), pluginZip("a", 3), pluginZip("a", 2))

        // Versions were installed out of order; from current 1 the answer is 3, not 2, and at the
        // top version it is null.
        assertEquals(3, manager.checkUpdate("a", 1))
        assertNull(manager.checkUpdate("a", 3))
        assertNull(manager.checkUpdate("zz", 0))
    }

    @Test
    fun `an exported plugin installs and loads in another workspace`() {
        installAll(pluginZip("a", 1), pluginZip("a", 2))
        val exported = File(temp, "out/a-1.zip")

        assertTrue(manager.exportPlugin("a", 1, exported))
        val other = PluginManager(File(temp, "other"))
        assertEquals(1, other.install(exported)?.version)
        // The other workspace holds only version 1, so that is what loads.
        assertEquals("a:1:[PING]", other.loadPlugin("a")?.apply(mapOf("event" to "PING")))
        assertFalse(manager.exportPlugin("zz", null, File(temp, "out/zz.zip")))
    }

    @Test
    fun `uninstall removes one version, the last version's folder, or all versions`() {
        installAll(pluginZip("a", 1), pluginZip("a", 2), pluginZip("b", 1), pluginZip("b", 2))
        // A file beside the workspace that a deletion escaping the workspace would remove.
        val outside = File(temp, "keep.txt").apply { writeText("keep") }

        assertTrue(manager.uninstall("a", 1))
        assertFalse(File(workspace, "a/1").exists())
        assertTrue(File(workspace, "a/2").isDirectory)
        assertTrue(manager.isPluginInstalled("a", 2))

        assertTrue(manager.uninstall("a", 2))
        // Removing the last version also removes the name's folder.
        assertFalse(File(workspace, "a").exists())

        assertTrue(manager.uninstall("b"))
        assertFalse(File(workspace, "b").exists())
        assertTrue(manager.queryAllPlugins(false).isEmpty())

        assertFalse(manager.uninstall("zz"))
        // ".." must be refused, leaving the parent folder and the database file in place.
        assertFalse(manager.uninstall(".."))
        assertTrue(outside.exists())
        assertTrue(File(workspace, "plugin_database.json").exists())
    }

    @Test
    fun `cleanInvalidPlugins drops records whose jar is gone and keeps named jars`() {
        installAll(pluginZip("a", 1), pluginZip("c", 1, jarName = "other.jar"))
        assertTrue(File(workspace, "a/1/code.jar").delete())

        // The return value is the number of dropped records: here only "a", whose jar was deleted.
        assertEquals(1, manager.cleanInvalidPlugins())
        assertFalse(manager.isPluginInstalled("a"))
        assertTrue(manager.isPluginInstalled("c"))
    }

    /**
     * Compiles a plugin class answering "<name>:<version>:<events received so far>" (throwing on
     * the event [failOn]), and packs its jar [jarName] with [metadata] into a plugin zip; a null
     * [metadata] leaves metadata.json out.
     */
    private fun pluginZip(
        name: String,
        version: Int,
        jarName: String = "code.jar",
        failOn: String? = null,
        metadata: Map<String, Any>? = mapOf(
            "plugin_name" to name, "version" to version, "plugin_class" to "TestPlugin", "jar_file_name" to jarName
        ),
    ): File {
        // nanoTime gives each call its own build folder, so repeated name and version pairs do not
        // overwrite each other.
        val build = File(temp, "build/${System.nanoTime()}").apply { mkdirs() }
        val source = File(build, "TestPlugin.java")
        // A null failOn is inserted as the text "null", so the class then throws only for an event
        // equal to that text.
        source.writeText(
            """
            import java.util.*;
            import java.util.function.Function;

            public class TestPlugin implements Function<Map<String, Object>, Object> {
                private final List<Object> events = new ArrayList<>();

                public Object apply(Map<String, Object> params) {
                    if ("$failOn".equals(params.get("event"))) throw new IllegalStateException("$failOn");
                    events.add(params.get("event"));
                    return "$name:$version:" + events;
                }
            }
            """.trimIndent()
        )
        // run returns 0 on success; null streams mean the compiler uses the standard streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", build.path, source.path))
        val jar = File(build, jarName)
        // The jar holds just the compiled class at its root, with no manifest.
        JarOutputStream(jar.outputStream()).use {
            it.putNextEntry(JarEntry("TestPlugin.class"))
            it.write(File(build, "TestPlugin.class").readBytes())
        }
        val zip = File(build, "plugin.zip")
        ZipOutputStream(zip.outputStream()).use {
            if (metadata != null) {
                it.putNextEntry(ZipEntry("metadata.json"))
                it.write(Gson().toJson(metadata).toByteArray())
            }
            // The jar goes at the zip root under jarName, beside metadata.json when that is
            // present.
            it.putNextEntry(ZipEntry(jarName))
            it.write(jar.readBytes())
        }
        return zip
    }
}
