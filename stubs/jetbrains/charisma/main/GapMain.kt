// Stand-in of the host (issue tracker): the store of the REST resources, the filter that hides
// nothing, and the mark of beans made per application.
package jetbrains.charisma.main

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.gap.resource.metadata.SecurityFilter

val gapStoreProvider: () -> TransientEntityStore = { TransientEntityStore.getInstance() }

fun noopSecurityFilter() = SecurityFilter { _, value -> value }

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class LocalScoped
