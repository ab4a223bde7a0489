package com.ralrifen.cli.plugin

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Plugin database.
 */
class PluginDatabase {

    /**
     * Database version.
     */
    @SerializedName("version")
    var version: Int? = null

    /**
     * Plugins list.
     */
    @SerializedName("plugins")
    var plugins: ArrayList<MetaData>? = null
}
