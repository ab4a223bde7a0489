package com.ralrifen.cli.plugin

import com.google.gson.annotations.SerializedName

/**
 * Plugin metadata.
 */
class MetaData {
    /**
     * The version of this plugin.
     */
    @SerializedName("version")
    var version: Int? = null

    /**
     * The compile SDK version of this plugin.
     */
    @SerializedName("compile_sdk_version")
    var compileSdkVersion: Int? = null

    /**
     * Plugin's name.
     */
    @SerializedName("plugin_name")
    var pluginName: String? = null

    /**
     * The class of plugin.
     */
    @SerializedName("plugin_class")
    var pluginClass: String? = null

    /**
     * Plugin file name.
     */
    @SerializedName("jar_file_name")
    var jarFileName: String? = null
}
