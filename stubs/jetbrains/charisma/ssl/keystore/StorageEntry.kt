// Stand-in of the host (issue tracker): the REST entity of an entry (an SSL key) of the key store.
package jetbrains.charisma.ssl.keystore

import jetbrains.youtrack.gaprest.db.util.DatabaseEntity

open class StorageEntry : DatabaseEntity()
