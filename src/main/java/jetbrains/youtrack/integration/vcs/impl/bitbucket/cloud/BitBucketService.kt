/*
 * Spring service that connects a Bitbucket Cloud changes processor to its REST client, change
 * consumers and importer, and checks webhook callers by source IP. Webhook payloads enter through
 * consume, which sends push changes and pull-request events to two consumer classes built per call
 * around the same processor. Stored changes are turned back into DTOs by mapChange, and
 * replaceUserMention rewrites mention tokens using nicknames fetched through the REST client. The
 * IP allow-lists are built in the companion object from built-in CIDR ranges plus
 * semicolon-separated system properties, which are read only once, when the companion is
 * initialized.
 */
package jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud

import com.github.jgonian.ipmath.Ipv4
import com.github.jgonian.ipmath.Ipv4Range
import com.github.jgonian.ipmath.Ipv6
import com.github.jgonian.ipmath.Ipv6Range
import jetbrains.youtrack.integration.gap.vcs.VcsChange
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.impl.VcsDataImporter
import jetbrains.youtrack.integration.vcs.impl.VcsHostingService
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.BitBucket20HookPayload
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.BitBucketRest
import jetbrains.youtrack.integration.vcs.impl.bitbucket.cloud.api.Bitbucket20ChangesWithRepo
import jetbrains.youtrack.integration.vcs.persistence.XdBitBucketChangesProcessor
import kotlinx.dnq.query.XdQuery
import org.springframework.stereotype.Service

@Service("bitBucketService")
class BitBucketService() :
    VcsHostingService<XdBitBucketChangesProcessor, BitBucketRest>() {
    companion object {
        /**
         * Captures the text between '@{' and the first '}' as group 1, so '@{abc:123}' yields
         * 'abc:123'; '@{}' also matches, with an empty group.
         */
        val MENTION_PATTERN = Regex("@\\{([^}]*)}")
        /**
         * An unset property gives an empty list; each semicolon-separated entry must parse as an
         * IPv4 CIDR range when bitbucketIP4Masks is built below.
         */
        private val additionalIps: List<String> =
            System.getProperty("jetbrains.youtrack.bitbucket.ip4addresses")?.split(";")
                ?: emptyList<String>()

        private val predefinedIps = listOf(
            "13.52.5.96/28",
            "13.236.8.224/28",
            "18.136.214.96/28",
            "18.184.99.224/28",
            "18.234.32.224/28",
            "18.246.31.224/28",
            "52.215.192.224/28",
            "104.192.137.240/28",
            "104.192.138.240/28",
            "104.192.140.240/28",
            "104.192.142.240/28",
            "104.192.143.240/28",
            "185.166.143.240/28",
            "185.166.142.240/28"
        )
        /**
         * Built-in and property ranges are merged and parsed once; verifyIncomingIpAddress tests
         * each IPv4 caller against this list.
         */
        val bitbucketIP4Masks = (predefinedIps + additionalIps).map { Ipv4Range.parse(it) }

        /**
         * Single IPv6 addresses, matched by equality, unlike the ranges from the mask property
         * read next.
         */
        private val additionalIpV6s: List<String> =
            System.getProperty("jetbrains.youtrack.bitbucket.ip6addresses")?.split(";")
                ?: emptyList<String>()

        private val additionalIpV6Masks: List<String> =
            System.getProperty("jetbrains.youtrack.bitbucket.ip6masks")?.split(";") ?: emptyList<String>()

        private val predefinedIp6Mask = listOf(
            "2401:1d80:3000:100::/61",
            "2401:1d80:3000:200::/61",
            "2401:1d80:3000:300::/61",
            "2401:1d80:3000:400::/61",
            "2401:1d80:3000:500::/61",
            "2401:1d80:3000:600::/61",
            "2401:1d80:3000:700::/61",
            "2406:da18:809:e04::/63",
            "2406:da18:809:e06::/64",
            "2406:da1c:1e0:a204::/63",
            "2406:da1c:1e0:a206::/64",
            "2600:1f14:824:304::/63",
            "2600:1f14:824:306::/64",
            "2600:1f18:2146:e304::/63",
            "2600:1f18:2146:e306::/64",
            "2600:1f1c:cc5:2304::/63",
            "2a05:d014:f99:dd04::/63",
            "2a05:d014:f99:dd06::/64",
            "2a05:d018:34d:5804::/63",
            "2a05:d018:34d:5806::/64"
        )

        val bitbucketIpV6Addresses = additionalIpV6s.map { Ipv6.parse(it) }
        val bitbucketIpV6Masks = (predefinedIp6Mask + additionalIpV6Masks).map { Ipv6Range.parse(it) }
    }

    override val integrationType = "BitBucket"

    override val urlProvider: BitbucketUrlProvider = BitbucketUrlProvider

    override val entityType = XdBitBucketChangesProcessor

    override val queryAll: XdQuery<XdBitBucketChangesProcessor> get() = XdBitBucketChangesProcessor.all()

    override fun tryFindChange(
        processor: XdBitBucketChangesProcessor,
        hash: String,
        change: VcsChange?
    ): CommonChangeDTO? =
        BitbucketVcsChangesConsumer(this, processor).findCommit(hash)

    /**
     * A payload can carry both a push and a pull request; both are handled, push first. Push
     * changes with a null new side are skipped, and each remaining change is paired with the
     * payload repository.
     */
    override fun consume(processor: XdBitBucketChangesProcessor, payload: Any) {
        val payload = payload as BitBucket20HookPayload
        payload.push?.let { push ->
            val consumer = BitbucketVcsChangesConsumer(this, processor)
            push.changes.filter { change -> change.new != null }.forEach {
                consumer.consume(Bitbucket20ChangesWithRepo(it, payload.repository!!))
            }
        }

        payload.pullRequest?.let { pullRequest ->
            pullRequest.actor = payload.actor
            BitBucket20PullRequestConsumer(this, processor).consume(pullRequest)
        }
    }

    /**
     * tweakChangeDto fills the common fields first, then id is set from the stored version.
     */
    override fun mapChange(change: XdVcsChange): BitBucketChangeDTO {
        val bitBucketChange = BitBucketChangeDTO()
        tweakChangeDto(change, bitBucketChange)
        bitBucketChange.id = change.version
        return bitBucketChange
    }

    override fun rest(processor: XdBitBucketChangesProcessor) = BitBucketRest(processor)

    /**
     * The importer gets its own consumers built around the same processor, so imported data goes
     * through the same consumer classes as webhook data.
     */
    override fun newImporter(processor: XdBitBucketChangesProcessor): VcsDataImporter = BitBucketImporter(
        processor, rest(processor),
        BitbucketVcsChangesConsumer(this, processor),
        BitBucket20PullRequestConsumer(this, processor)
    )

    /**
     * Each mention costs one REST lookup. Any failure keeps the original token, so '@{x}' stays
     * unchanged when no nickname can be fetched; null text gives null.
     */
    fun replaceUserMention(text: String?, processor: XdBitBucketChangesProcessor) =
        text?.replace(MENTION_PATTERN) { match ->
            val atlId = match.groupValues[1]
            try {
                "@" + rest(processor).getUserNickname(atlId)
            } catch (e: Throwable) {
                match.value
            }
        }


    /**
     * Null gives false. The input is tried as IPv4 first, and a parse failure falls through to
     * IPv6, where it passes if it equals a configured address or lies inside a mask. Text that
     * parses as neither, such as 'localhost', gives false.
     */
    fun verifyIncomingIpAddress(ipAddress: String?): Boolean {
        if (ipAddress == null) {
            return false
        }

        try {
            val ip4 = Ipv4.parse(ipAddress)
            return bitbucketIP4Masks.any { it.contains(ip4) }
        } catch (e: Throwable) {
            // not an IPv4 address, try IPv6 below
        }

        try {
            val ipv6 = Ipv6.parse(ipAddress)
            return bitbucketIpV6Addresses.contains(ipv6) ||
                    bitbucketIpV6Masks.any { it.contains(ipv6) }
        } catch (e: Throwable) {
            // not a valid IPv6 address either
        }

        return false
    }
}
