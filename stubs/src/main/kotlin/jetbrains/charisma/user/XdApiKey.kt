// Stands in for the tracker's platform: an API key (a token that lets a caller act for the tracker).
package jetbrains.charisma.user

import java.util.UUID

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdProp

class XdApiKey(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdApiKey>() {
        /**
         * A new key with a random token.
         */
        fun create(): XdApiKey = new { key = UUID.randomUUID().toString() }
    }

    var key by xdProp("")
}
