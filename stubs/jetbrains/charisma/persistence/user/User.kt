// Stand-in of the host (issue tracker): the REST entity of a user.
package jetbrains.charisma.persistence.user

import jetbrains.youtrack.gaprest.db.util.DatabaseEntity

open class User : DatabaseEntity()
