/*
 * Formats bytes as hex, checks whether a remote TCP or UDP port answers within a timeout, reads
 * the device lock and Wi-Fi state, compares dotted version strings and builds random alphanumeric
 * strings. The port probes switch to the IO dispatcher, so callers may invoke them from any
 * coroutine. No function keeps or shares state.
 */
package com.selreto.buddy.utility

import android.app.KeyguardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val LOG_ADDRESS_SEPARATOR = "  "
const val LOG_MESSAGE_SEPARATOR = " >  "
const val EMPTY_STRING = ""

/**
 * Each byte becomes two uppercase hex digits with no separator, so a byte of -1 yields "FF".
 */
fun ByteArray.toHexString(): String {
    return map {
        String.format("%02X", it)
    }.joinToString("")
}

/**
 * An odd-length input leaves a single trailing digit, so "A1B2C" becomes "A1:B2:C".
 */
fun hexToPrettyHex( hex: String ): String {
    return hex.chunked( 2 ).joinToString(":")
}


/**
 * Only a timeout yields false; other IO failures, such as a refused connection, propagate to the
 * caller.
 */
suspend fun isTcpPortOpen( host: String, port: Int, timeout: Int ): Boolean =
    withContext( Dispatchers.IO ) {

        try {
            Socket().use { it.connect( InetSocketAddress( host, port ), timeout ) }
            true
        } catch ( exc: SocketTimeoutException ) {
            false
        }
    }

suspend fun isOpenVpnUdpPortOpen( host: String, port: Int, timeout: Int ): Boolean =
    withContext( Dispatchers.IO ) {

        try {
            val response = ByteArray(1024)
            val responsePacket = DatagramPacket(response, response.size)
            DatagramSocket().use { socket ->
                socket.soTimeout = timeout
                socket.connect( InetSocketAddress( host, port ) )
                socket.send( DatagramPacket( byteArrayOf( 0xB8.toByte(), 0x01, 0, 0, 0, 0, 0, 0, 0 ), 9 ) ) // opcode is shifted 3 to right
                // The port counts as open once any datagram arrives before soTimeout expires; with
                // no reply, receive throws SocketTimeoutException and the function returns false.
                socket.receive(responsePacket)
            }
            true
        } catch ( exc: SocketTimeoutException ) {
            false
        }
    }

fun isDeviceSecure( ctx: Context ): Boolean {
    val keyguardManager = ctx.getSystemService( Context.KEYGUARD_SERVICE ) as KeyguardManager

    return keyguardManager.isDeviceSecure
}

fun isWifiOn( conn: ConnectivityManager ): Boolean {
    val network = conn.activeNetwork
    val capabilities = network?.let { conn.getNetworkCapabilities( it ) }

    // False when there is no active network or its capabilities are unavailable.
    return capabilities?.hasTransport( NetworkCapabilities.TRANSPORT_WIFI ) ?: false
}

/**
 * Returns -1, 0 or 1. Segments are compared as numbers, so "1.10" beats "1.9". When one version is
 * a prefix of the other, the longer one wins, so "1.2.3" against "1.2" gives 1.
 */
fun versionCompare( ver1: String, ver2: String ): Int {
    val vals1 = ver1.split(Regex("\\."))
    val vals2 = ver2.split(Regex("\\."))
    var i = 0

    while ( i < vals1.size && i < vals2.size && vals1[i] == vals2[i] )
        i++

    return if ( i < vals1.size && i < vals2.size ) {
        // Reached only at the first differing segment; a non-numeric segment makes toInt throw
        // NumberFormatException.
        val diff = vals1[i].toInt().compareTo(vals2[i].toInt())

        Integer.signum(diff)
    } else
        Integer.signum( vals1.size - vals2.size )
}

fun randomString( length: Int ): String {
    // Characters are drawn uniformly from these 62 symbols; a length of zero or less returns an
    // empty string.
    val pool: CharArray = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz".toCharArray()
    val seed = BigInteger.valueOf( Date().time ).toByteArray()
    val random = SecureRandom( seed )

    return buildString {
        for ( i in 0 until length )
            append( pool[random.nextInt( pool.size )] )
    }
}
