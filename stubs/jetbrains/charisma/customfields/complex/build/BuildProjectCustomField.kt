// Stand-in of the host (issue tracker): the REST entity of a project's build field.
package jetbrains.charisma.customfields.complex.build

import jetbrains.youtrack.gaprest.db.util.DatabaseEntity

open class BuildProjectCustomField : DatabaseEntity()
