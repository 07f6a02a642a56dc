// Stand-in of the host (issue tracker): asked before a hosted instance is unloaded when idle.
package jetbrains.youtrack.api.hosted

interface HostedAutoUnloadRestrictor {
    fun canAutoUnload(): Boolean
}
