// Stand-in of the host (issue tracker): gives the link a Build value points to.
package jetbrains.charisma.customfields.plugin

import jetbrains.exodus.entitystore.Entity

interface BuildDecorator {
    fun getBuildLink(entity: Entity): String?
}
