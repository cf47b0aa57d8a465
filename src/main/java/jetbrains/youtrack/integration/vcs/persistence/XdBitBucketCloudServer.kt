package jetbrains.youtrack.integration.vcs.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType

/**
 * The public Bitbucket Cloud site. Its url is the site's web address, which commit and pull
 * request links are built on; the REST client turns it into the API host (see bitBucketUrl).
 */
class XdBitBucketCloudServer(entity: Entity) : XdVcsHostingServer(entity) {
    companion object : XdNaturalEntityType<XdBitBucketCloudServer>() {
        const val DEFAULT_URL = "https://bitbucket.org"
    }

    override val integrationType: String get() = "BitBucket"

    override fun constructor() {
        super.constructor()
        url = DEFAULT_URL
    }
}
