// Stand-in of the host (issue tracker): a resource serving one entity that can't be changed.
package jetbrains.gap.resource.components.impl

import jetbrains.gap.resource.Entity

class ReadOnlyEntity<T : Entity>(entity: T)
