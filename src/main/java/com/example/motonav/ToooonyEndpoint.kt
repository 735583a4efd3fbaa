/*
 * Turns what the pairing screen is given into the round screen's link address. A typed IPv4
 * address becomes ws://IP:8328/nav-link with the port written out; a full ws:// or wss:// address
 * (advanced mode) is kept as typed; anything else throws with a message for the pairing dialog.
 */
package com.example.motonav

import java.net.URI

object ToooonyEndpoint {
    const val PORT = 8328
    const val PATH = "/nav-link"

    private fun octets(ip: String): List<Int>? {
        if (!ip.matches(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))) return null
        return ip.split('.').map { it.toInt() }.takeIf { parts -> parts.all { it <= 255 } }
    }

    /** Private, link-local and loopback IPv4 ranges: the addresses a local network gives out. */
    fun isLocal(ip: String): Boolean {
        val (a, b) = octets(ip.trim()) ?: return false
        return a == 10 || a == 127 || (a == 172 && b in 16..31) || (a == 192 && b == 168) ||
            (a == 169 && b == 254)
    }

    /** Whether a saved endpoint points back at the phone itself. */
    fun isLoopback(endpoint: String): Boolean {
        val host = runCatching { URI(endpoint.trim()).host }.getOrNull()?.removeSurrounding("[", "]")
            ?: return false
        return host.equals("localhost", true) || host == "::1" || octets(host)?.first() == 127
    }

    fun normalize(value: String): String {
        val v = value.trim()
        if (octets(v) != null) return "ws://$v:$PORT$PATH"
        val uri = runCatching { URI(v) }.getOrNull()
        require(uri != null && (uri.scheme == "ws" || uri.scheme == "wss") && !uri.host.isNullOrEmpty()) {
            "地址无效：请输入设备 IP（例如 10.31.0.221），或在高级模式下输入完整的 ws:// 地址"
        }
        return v
    }
}
