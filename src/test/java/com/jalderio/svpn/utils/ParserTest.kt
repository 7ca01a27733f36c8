/*
 * Checks Parser.findAllSsr on ssr links that the test builds from base64 parts. vendor is one link
 * that carries every field. Its password and each query value are base64 encoded in the URL-safe,
 * unpadded form that b64 produces. The second test puts good, broken and differently encoded links
 * into one text and checks which are found.
 */
package com.jalderio.svpn.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ParserTest {
    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

    /**
     * Layout: host:port:protocol:method:obfs:password, then /? with obfsparam, protoparam,
     * remarks, group, node_id, node_class, node_heartbeat and rtts.
     */
    private val vendor = "ssr://" + b64(
        "hk.example.net:8443:auth_aes128_md5:aes-256-cfb:tls1.2_ticket_auth:" + b64("pa55?") +
            "/?obfsparam=" + b64("cdn.example.net") + "&protoparam=" + b64("12:ab") +
            "&remarks=" + b64("香港 IEPL 01") + "&group=" + b64("g") + "&node_id=" + b64("17") +
            "&node_class=" + b64("3") + "&node_heartbeat=" + b64("1700000000") + "&rtts=" + b64("85")
    )

    @Test
    fun vendorLinkGivesEveryField() {
        val p = Parser.findAllSsr(vendor).single()
        // remarks fills both name and ssr_name.
        assertEquals(listOf("hk.example.net", "auth_aes128_md5", "aes-256-cfb", "tls1.2_ticket_auth", "pa55?",
            "cdn.example.net", "12:ab", "香港 IEPL 01", "香港 IEPL 01"),
            listOf(p.host, p.protocol, p.method, p.obfs, p.password, p.obfs_param, p.protocol_param, p.name, p.ssr_name))
        assertEquals(listOf(8443L, 17L, 3L, 1700000000L, 85L),
            listOf(p.remotePort.toLong(), p.node_id.toLong(), p.node_class.toLong(), p.node_heartbeat, p.rtts.toLong()))
    }

    @Test
    fun findsEveryLinkInTextInOrderAndSkipsBrokenOnes() {
        // Standard base64 with padding, as some subscriptions write it, and an IPv6 host.
        val plain = "ssr://" + Base64.getEncoder().encodeToString("[::1]:1:origin:none:plain:eA==".toByteArray())
        // Between the two good links sit one link that is not base64 and one with too few fields.
        // Both are dropped, and a CRLF line end does not disturb parsing.
        val text = "info\n$plain\nssr://%%%\nssr://" + b64("no-port:origin") + "\r\n$vendor"
        val found = Parser.findAllSsr(text)
        assertEquals(listOf("[::1]" to 1, "hk.example.net" to 8443), found.map { it.host to it.remotePort })
        assertEquals(listOf("x", "pa55?"), found.map { it.password })
        // A link that has no node_id gives 0.
        assertEquals(listOf(0, 17), found.map { it.node_id })
    }
}
