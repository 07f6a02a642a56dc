// Stand-in of the host (issue tracker): a plugin's resource under a host entity of type T.
package jetbrains.charisma.plugin

interface PluginResource<T> {
    /** The path of the resource under its entity's. */
    val path: String
}
