// Stands in for the tracker platform's key store entries (SSL client keys) kept in the database.
package jetbrains.youtrack.core.ssl

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdNullableProp

/**
 * A PKCS#12 key store (base64) with its password, whose keys identify this instance to a server.
 */
class XdStorageEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdStorageEntry>()

    var keyStore by xdNullableProp<String>()
    var password by xdNullableProp<String>()
}
