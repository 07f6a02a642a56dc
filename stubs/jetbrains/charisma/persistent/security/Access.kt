// Stand-in of the host (issue tracker): access checks for Kotlin code.
package jetbrains.charisma.persistent.security

import jetbrains.charisma.persistent.security
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import javax.ws.rs.ForbiddenException

/** Throws ForbiddenException (HTTP 403) unless allowed. */
fun assertAccess(allowed: Boolean) {
    if (!allowed) throw ForbiddenException()
}

fun XdUser.hasPermission(permission: Permission): Boolean = security.hasPermission(entity, permission)

fun XdUser.hasPermission(permission: Permission, project: XdProject): Boolean = security.hasPermission(entity, permission, project.entity)
