// Stand-in of the host (issue tracker): the services of the tracker model for Kotlin code (the
// beans), the logged-in user, and the project as plugin resources see it.
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.commands.CommandService
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

val commandService: CommandService get() = ServiceLocator.getBean("commandService") as CommandService

val security: Security get() = ServiceLocator.getBean("security") as Security

@Volatile
private var loggedIn: Entity? = null

/** The user the caller logged in (for every thread); the guest until one is set. */
var loggedInUser: XdUser
    get() = (loggedIn ?: security.guest).toXd()
    set(value) {
        loggedIn = value.entity
    }

/** A project, as the resources of plugins get it. */
class Project(val entity: Entity)
