/*
 * Checks whether a notification endpoint URL is allowed, using only URI parsing and address
 * literals, so deciding never resolves a name.
 */
package cloud.branovio.notifications

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI

/**
 * https with a host is always allowed. Plain http only reaches hosts on the local network:
 * localhost, *.local and private, loopback or link-local IP literals. Names are never looked up.
 */
fun isAllowedNotificationEndpoint(endpoint: String): Boolean {
  val uri = runCatching { URI(endpoint) }.getOrNull() ?: return false
  val host = uri.host?.lowercase() ?: return false
  return when (uri.scheme?.lowercase()) {
    "https" -> true
    "http" -> host == "localhost" || host.endsWith(".local") || isLocalAddress(host)
    else -> false
  }
}

private fun isLocalAddress(host: String): Boolean {
  val octets = host.split('.').map { part -> part.toIntOrNull()?.takeIf { part.all(Char::isDigit) && it <= 255 } }
  val address = when {
    // getByAddress builds the address from the four bytes without any lookup.
    octets.size == 4 && octets.all { it != null } -> InetAddress.getByAddress(ByteArray(4) { octets[it]!!.toByte() })
    // URI only gives a bracketed host for a valid IPv6 literal, which is parsed without a lookup.
    host.startsWith("[") -> InetAddress.getByName(host)
    else -> return false
  }
  // The first byte identifies IPv6 unique-local addresses fc00::/7: 0xfd and 0xfe gives 0xfc, so
  // fd12::1 passes while 2001:db8::1 does not.
  val first = address.address[0].toInt() and 0xff
  return address.isLoopbackAddress || address.isLinkLocalAddress ||
    (address is Inet4Address && address.isSiteLocalAddress) || (address is Inet6Address && first and 0xfe == 0xfc)
}
