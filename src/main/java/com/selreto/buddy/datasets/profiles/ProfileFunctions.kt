/*
 * Turns a Profile and its certificate into OpenVPN 2.x configuration text, starts and stops VPN
 * connections with that text, renders profile details as HTML or plain text, and stores an
 * always-on profile in the default shared preferences. connect builds the config with
 * generateOpenVPNConfig, wraps it in a VpnProfile handed to ProfileManager, then starts a fresh
 * LaunchVPN. generateOpenVPNConfig reads PEM data from shared temporary fields in EECertificates,
 * so generateTempCertData must run for the same certificate before those fields are used.
 * setAlwaysOnDefault saves a prebuilt always-on config through saveProfileToPrefs, and
 * getAlwaysOnDefault reads its ids back so connect can pick the always-on variant.
 */
package com.selreto.buddy.datasets.profiles

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.selreto.buddy.R
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.SecureSdDataStore
import com.selreto.buddy.datasets.algorithms.Algorithm
import com.selreto.buddy.datasets.algorithms.BuiltInAlgorithms
import com.selreto.buddy.datasets.algorithms.getAlgorithmsPath
import com.selreto.buddy.datasets.algorithms.getAlgorithmsSortedList
import com.selreto.buddy.datasets.certificates.EECertificate
import com.selreto.buddy.datasets.certificates.getInfoForProfile
import com.selreto.buddy.utility.tableRow
import com.selreto.roadwarrior.LaunchVPN
import com.selreto.roadwarrior.VpnProfile
import com.selreto.roadwarrior.core.NativeUtils
import com.selreto.roadwarrior.core.ProfileManager
import com.selreto.roadwarrior.core.RoadWarriorApplication
import com.selreto.roadwarrior.core.RoadWarriorService
import com.selreto.roadwarrior.core.VpnStatus

import java.io.File
import java.util.Locale

/**
 * Null until the first connect; each connect replaces it with a new LaunchVPN through
 * initLaunchVpn.
 */
var launchVpnInstance: LaunchVPN? = null
private fun initLaunchVpn() {
    launchVpnInstance = LaunchVPN()
}

// Get a sorted list of all profiles in all certificates
fun getProfilesSortedList(): List<Profile> {
    // Collects profiles from every certificate into one list; duplicates are kept, and the result
    // is ordered case-insensitively by toString(false).
    val profList = mutableListOf<Profile>()
    EECertificates.getSortedSet().forEach { cert ->
        cert.profilesIterator.forEach { prof ->
            profList.add(prof)
        }
    }
    return profList.sortedWith(Comparator<Profile>{ o1,o2 ->
        String.CASE_INSENSITIVE_ORDER.compare(o1.toString(false), o2.toString(false))
    })
}

// Get a unique string combining the system and certificate name (if remote) or Local: certificate name
fun getSystemCertString(prof: Profile) : String {
    val certName = prof.certificate?.toUniqueDisplayString() ?: "Unknown Certificate"
    val sysName = if (prof.remote) {
        prof.ipgSystem?.toString() ?: "Unknown System"
    } else {
        "Local"
    }
    // For a local profile this gives "Local: <certificate display string>"; missing system or
    // certificate falls back to the "Unknown" texts.
    return "$sysName: $certName"
}

// Get the profile details as plain text
fun exportInfo(cert_id:String, profile_id:String):String {
    return getInfo(cert_id, profile_id, false)
}

// Get the info in HTML for the profile details
fun getInfo(cert_id:String, profile_id:String):String {
    return getInfo(cert_id, profile_id, true)
}

/**
 * Expects cert_id to name a certificate in EECertificates; an unknown profile_id yields an empty
 * string. The same steps serve both formats, and only the wrappers, separators and indent strings
 * change with html_format.
 */
private fun getInfo(cert_id:String, profile_id:String, html_format:Boolean):String {
    val context = RoadWarriorApplication.GetApplicationContext()
    val cert = EECertificates[cert_id]
    val profile = cert!!.getProfile(profile_id)
    if(profile == null) {
        return ""
    }
    val stringBuilder = StringBuilder()
    // getColor returns an ARGB int, so for 0xFF333333 the hex string is "FF333333" and dropping
    // the first two characters leaves the "333333" colour used in the font tag.
    val textColor = String.format("%X",ContextCompat.getColor(context,R.color.colorWebViewText)).substring(2)
    // Each formatted entry takes two arguments: a bold label, then a suffix such as a newline.
    val formatString = if (html_format) "<font color=\"#${textColor}\"><b>%s</b></font>%s" else "%s%s"
    val newlineString = if (html_format) "<br>\r\n" else "\r\n"
    val indentString = if (html_format) "&nbsp;" else " "

    if (html_format) stringBuilder.append("<html><body><small>")
    stringBuilder.append(String.format(formatString,context.getString(R.string.prof_details),""))
    if (!html_format) stringBuilder.append(newlineString)

    if (html_format) stringBuilder.append("<table width=\"100%%\">").append(newlineString)

    stringBuilder.append(tableRow(context, R.string.prof_name,profile.name, html_format))
    if (profile.description != "") {
        // In HTML the description gets an empty labelled row followed by its own row, while plain
        // text puts label and description on one row.
        if (html_format) {
            stringBuilder.append(tableRow(context, R.string.prof_description, "", true))
            stringBuilder.append(tableRow(context,profile.description,true))
        } else {
            stringBuilder.append(tableRow(context, R.string.prof_description, profile.description, false))
        }
    }
    if (profile.remote) {
        stringBuilder.append(tableRow(context, R.string.prof_type, context.getString(R.string.prof_type_remote) + " "+ profile.ipgSystem?.name.toString(), html_format))
    }
    else {
        stringBuilder.append(tableRow(context, R.string.prof_type, context.getString(R.string.prof_type_local), html_format))
    }
    if (html_format) stringBuilder.append("</table>")

    stringBuilder.append(newlineString)

    // Counts connections across all devices; one connection picks the singular heading, two or
    // more the plural, and zero skips the whole section.
    val numberOfConnectionPoints = profile.devices.map{ it.connections }.flatten().size
    if(numberOfConnectionPoints > 0) {
        if(numberOfConnectionPoints > 1) {
            stringBuilder.append(String.format(formatString, context.getString(R.string.prof_conn_points), newlineString))
        } else {
            stringBuilder.append(String.format(formatString, context.getString(R.string.prof_conn_point), newlineString))
        }
        if (html_format) stringBuilder.append("<table>")
        profile.devices.forEach{ device ->
            val indent = if(!device.name.isBlank()) {
                stringBuilder.append(tableRow(context, "$device:", html_format))
                indentString + indentString
            } else {""}
            device.connections.forEach{ conn ->
                stringBuilder.append(tableRow(context, indent + conn, html_format))
            }
        }
        if (html_format) stringBuilder.append("</table>")
        if (!html_format) stringBuilder.append(newlineString)
    }

    if (html_format) stringBuilder.append(newlineString)
    // Certificate details close the text; the two flags are passed as opposites of each other
    // based on html_format.
    stringBuilder.append(getInfoForProfile(cert.id, !html_format, html_format))

    return stringBuilder.toString()
}

/**
 * Produces "<package> <versionName>", falling back to "unknown" when the package lookup fails or
 * versionName is null.
 */
private fun getVersionEnvString(ctx: Context): String {
    var version = "unknown"
    try {
        val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        version = pInfo.versionName ?: version
    } catch (e: PackageManager.NameNotFoundException) {
        VpnStatus.logException(e)
    }
    return String.format(Locale.ENGLISH,"%s %s", ctx.packageName, version)
}

/**
 * Returns null when the profile has no certificate, temporary certificate data cannot be built, or
 * no connections exist. always_on_config drops connect-retry-max and swaps ping-exit for
 * ping-restart with pull filters.
 */
fun generateOpenVPNConfig(prof: Profile, always_on_config:Boolean) : String? {
    val context = RoadWarriorApplication.GetApplicationContext()
    val cert = prof.certificate
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    val cachedir = context.cacheDir.absolutePath

    val builder = StringBuilder()

    if (cert == null) { return null }

    // fast_hunt (default true) picks retry and timeout values: true gives connect-retry 2,
    // connect-retry-max 2, server-poll-timeout 20; false gives 5, 3 and 60.
    val fast_hunt = prefs.getBoolean("fast_hunt", true)
    builder.append("# Config for OpenVPN 2.x\n")
    builder.append("# Enables connection to GUI\n")
    builder.append("management ")
    // The management interface listens on a unix socket in the cache directory, and
    // management-hold keeps OpenVPN waiting until the management client releases it.
    builder.append(cachedir).append("/mgmtsocket unix\n")

    builder.append("management-client\n")
    builder.append("management-query-remote\n")

    builder.append("management-hold\n\n")

    var iv_ver = String.format("setenv IV_GUI_VER %s \n", VpnProfile.openVpnEscape(getVersionEnvString(context)))
    builder.append(iv_ver)
    builder.append("setenv IV_SSO openurl,crtext\n")
    val native = NativeUtils.getNativeAPI()
    // Space-separated SDK level, release, native API, brand, board and model, escaped as one value
    // for IV_PLAT_VER.
    var iv_platform_version = String.format(Locale.ENGLISH, "%d %s %s %s %s %s",Build.VERSION.SDK_INT,
        Build.VERSION.RELEASE, native, Build.BRAND, Build.BOARD, Build.MODEL)
    iv_platform_version = String.format("setenv IV_PLAT_VER %s\n", VpnProfile.openVpnEscape(iv_platform_version))
    builder.append(iv_platform_version)

    // The whitespace-only line inside the block survives trimIndent as an empty line, which gives
    // "verb 3" its trailing newline; later blocks lack it and append "\n" themselves.
    val managementConfig =
        """
        machine-readable-output
        allow-recursive-routing
        ifconfig-nowarn
        client
        verb 3
        
    """.trimIndent()
    builder.append(managementConfig);

    val conn_retries = if (fast_hunt) "2" else "5"
    val conn_retry_max = if (fast_hunt) "2" else "3"

    if (!always_on_config)
        builder.append("connect-retry-max ").append(conn_retry_max).append("\n")

    builder.append("connect-retry ").append(conn_retries).append(" 300\n")
    builder.append("resolv-retry 60\n")
    builder.append("dev tun\n")

    // Note that the certdata _belongs_ to the certificate (cert)
    // and not to the profile. We first call generateTempCertData
    // to make sure the temp data structures correspond to cert.
    val res = EECertificates.generateTempCertData(cert.id, true)
    // Stops before any temporary PEM field is read if the data could not be prepared.
    if (!res) { return null }

    if (prof.ocspPolicy != Profile.OCSPPolicyType.None) {
        val pluginLib = File(context.applicationInfo.nativeLibraryDir, "libntq-ocsp-req.so")
        // When the OCSP plugin library is missing or not executable, the plugin line is omitted
        // and the config is still produced.
        if (pluginLib.exists() && pluginLib.canExecute()) {
            // The CA PEM is written to a cache file so its path can be passed to the plugin.
            val cacertfile = File(context.cacheDir.absolutePath, "ca_cert.pem")
            cacertfile.writeText(EECertificates.tempCACertPEM)

            // Relaxed maps to "1" and every other policy to "0"; the file path and policy are
            // quoted together as one plugin argument.
            val policy = if (prof.ocspPolicy == Profile.OCSPPolicyType.Relaxed) "1" else "0"
            builder
                .append("plugin ")
                .append(pluginLib.absolutePath)
                .append(" \"")
                .append(cacertfile.absolutePath)
                .append(" ")
                .append(policy)
                .append("\"\n")
        }
    }

    builder.append("<ca>\n").append(EECertificates.tempCACertPEM).append("\n</ca>\n")
    builder.append("<cert>\n").append(EECertificates.tempLocalCertPEM).append("\n</cert>\n")

    // An in-memory ECC key is embedded inline. Without one, external key management is requested
    // when the secure store is off or its entry for this certificate is RSA; a missing or non-RSA
    // secure entry adds neither.
    if(EECertificates.tempPrivateECCKey == null) {
        // If we are either using key store or if the smartcard key is an RSA key, we need to use external key management
        if(!SecureSdDataStore.useSecureSdDataStore()) {
            builder.append("management-external-key\n")
        } else {
            val secureData = SecureSdDataStore.getUsingCertId(cert.id)
            if (secureData != null) {
                if(secureData.isRSA) {
                    builder.append("management-external-key\n")
                }
            }
        }
    } else {
        builder.append("<key>\n").append(EECertificates.tempPrivateECCKey).append("\n</key>\n")
    }

    // Sends all IPv4 and IPv6 traffic through the tunnel and requires the peer certificate to be a
    // TLS server certificate.
    val routeOptions = """
        route-ipv6 ::/0
        route 0.0.0.0 0.0.0.0 vpn_gateway
        remote-cert-tls server
    """.trimIndent()
    builder.append(routeOptions).append("\n")

    // For remote profiles the certificate's algorithms come first, then the built-in ones, all
    // joined by ':'.
    val algorithmsList = mutableListOf<Algorithm>()
    if (prof.remote) {
        algorithmsList.addAll(getAlgorithmsSortedList(cert))
    }
    algorithmsList.addAll(BuiltInAlgorithms.algorithms)
    var algorithmsStr = algorithmsList.joinToString (separator=":") {it.cipherString}

    // Keeps the list under 255 characters without a cut-off name: a 260-character list is cut to
    // 254 characters, then everything after its last ':' is dropped.
    if (algorithmsStr.length >= 255)
        algorithmsStr = algorithmsStr.take(254).substringBeforeLast(":")

    builder.append("data-ciphers ").append(algorithmsStr).append("\n")

    val tunnelOptions = """
        float
        persist-tun
        # persist-tun also enables pre resolving to avoid DNS resolve problem
    """.trimIndent()
    builder.append(tunnelOptions).append("\n")

    // Mode 1 asks the management client for the system proxy globally; mode 2 adds a manual proxy
    // inside each connection block; 0, the default, adds neither.
    val proxymode = prefs.getInt("proxy_mode", 0)

    // Use system proxy
    if (proxymode == 1) {
        builder.append("# Use system proxy setting\nmanagement-query-proxy\n")
    }
    // We have set the proxy manually, the connection block will set it

    val connectTimeOutSec = if (fast_hunt) "20" else "60"

    val noCacheOptions = """
        auth-nocache
        persist-key
        route-delay 2
        server-poll-timeout $connectTimeOutSec
        passtos
        tmp-dir $cachedir
    """.trimIndent()
    builder.append(noCacheOptions).append("\n")

    // A normal connection exits after 1200 seconds without pings; an always-on one restarts after
    // 300 and ignores server-pushed ping-exit and inactive so it is not ended from the server
    // side.
    if (!always_on_config)
        builder.append("ping-exit 1200\n")
    else
        builder.append("ping-restart 300\npull-filter ignore \"ping-exit\"\npull-filter ignore \"inactive\"\n")

    if (prof.remote) {
        // Added only for remote profiles that have an algorithm path.
        val path = getAlgorithmsPath(prof)
        if (path != null) {
            builder.append("\nroadwarrior-algorithm-path \"").append(path).append("\"\n")
        }
    }

    builder.append(
        "# Connection Options are at the end to allow global options " +
                "(and global custom options) to influence connection blocks" + "\n"
    )

    // Connections from all devices are sorted by Connection's natural order, and OpenVPN tries
    // connection blocks in the order they appear.
    val connections = prof.devices.map{ it.connections }.flatten().sorted()

    if (connections.isEmpty()) {
        return null //Error if no connections even at this stage
    }

    connections.forEach { conn ->
        builder.append("<connection>\n");
        builder.append("remote ").append(conn.address).append(" ").append(conn.port.toString())

        // UDP maps to "udp" and every other protocol to "tcp-client"; explicit-exit-notify below
        // is added for UDP only.
        if (conn.protocol == Connection.ProtocolType.UDP) {
            builder.append(" udp\n")
        } else {
            builder.append(" tcp-client\n")
        }

        // proxy_type 0 writes an HTTP proxy and any other value a SOCKS proxy; an empty address or
        // port skips the proxy line.
        if (proxymode == 2) {
            val ptype = prefs.getInt("proxy_type", 0)
            val proxyname = prefs.getString("proxy_addr", "")
            val proxyport = prefs.getString("proxy_port", "")

            if (proxyname != "" && proxyport != "") {
                if (ptype == 0) {
                    builder.append(String.format(Locale.ENGLISH,"http-proxy %s %s\n", proxyname, proxyport))
                } else {
                    builder.append(String.format(Locale.ENGLISH,"socks-proxy %s %s\n", proxyname, proxyport))
                }
            }
        }

        if (conn.protocol == Connection.ProtocolType.UDP) {
            builder.append("explicit-exit-notify\n")
        }

        builder.append("</connection>\n")
    }
    return builder.toString()
}

/**
 * Marks any connected profile disconnected first, then builds the always-on variant when this
 * profile's id matches the stored always-on profile. Returns false without launching if no config
 * or certificate is available, otherwise the result of LaunchVPN.start.
 */
fun connect(activity: Activity, prof:Profile):Boolean {
    val pm = ProfileManager.getInstance()
    ProfileManager.setConnectedVpnProfileDisconnected()

    val alwaysOn = getAlwaysOnDefault()
    val config = generateOpenVPNConfig(prof, prof.id == alwaysOn?.profileId)
    if (config == null) { return false } // failed to generate a viable config

    val cert = prof.certificate
    if (cert == null) { return false } // failed to generate a viable config

    val vp = VpnProfile(prof.name)
    vp.ConfigFile = config
    // The certificate id is stored as the alias so later steps can find the certificate behind
    // this VPN profile.
    vp.mAlias = cert.id

    pm.profile = vp

    VpnStatus.clearLog()
    // A new LaunchVPN is created for every connect, after the log is cleared.
    initLaunchVpn()
    return launchVpnInstance!!.start(activity)
}

/**
 * Stops the tunnel through the management interface when the service has one, then refreshes the
 * certificate's managed systems, profiles (only with a profile id) and algorithms; every step
 * tolerates null arguments.
 */
fun disconnect(roadwarrior_service: RoadWarriorService?, cert: EECertificate?, profile_id: String?) {
    ProfileManager.setConnectedVpnProfileDisconnected()

    if (roadwarrior_service?.management != null) {
        roadwarrior_service.management.stopVPN(false)
    }

    if (cert != null) cert.updateManagedSystems()
    if (profile_id != null && cert != null) cert.updateManagedProfiles(profile_id)
    if (cert != null) cert.updateManagedAlgorithms()
}

/**
 * Writes four entries: key holds the profile id, and key.name, key.config and key.cert_id hold the
 * VPN profile fields. Putting a null string removes that entry, so a null vpn_profile clears the
 * stored config.
 */
fun saveProfileToPrefs(key: String, profile_id: String?, vpn_profile: VpnProfile?) {
    val prefs = PreferenceManager.getDefaultSharedPreferences(RoadWarriorApplication.GetApplicationContext())
    val prefsedit = prefs.edit()

    if (prefsedit.putString(key, profile_id) == null) prefsedit.remove(key)
    if (prefsedit.putString(key+".name", vpn_profile?.mName) == null) prefsedit.remove(key+".name")
    if (prefsedit.putString(key+".config", vpn_profile?.ConfigFile) == null) prefsedit.remove(key+".config")
    if (prefsedit.putString(key+".cert_id", vpn_profile?.mAlias) == null) prefsedit.remove(key+".cert_id")

    // apply writes the edits asynchronously.
    prefsedit.apply()
}

/**
 * Returns null unless name, config and certificate id are all present; the profile id under the
 * bare key is not read here.
 */
fun loadProfileFromPrefs(key: String): VpnProfile? {
    val prefs = PreferenceManager.getDefaultSharedPreferences(RoadWarriorApplication.GetApplicationContext())

    val str_name = prefs.getString(key+".name", null) ?: return null
    val str_config = prefs.getString(key+".config", null) ?: return null
    val str_cert_id = prefs.getString(key+".cert_id", null) ?: return null
    val result = VpnProfile(str_name)
    result.ConfigFile = str_config
    result.mAlias = str_cert_id

    return result
}

/**
 * A null argument, an unknown certificate or profile, or a failed config leaves prof_vpn null,
 * which clears the stored name, config and certificate id. The always-on config is built with
 * always_on_config true.
 */
fun setAlwaysOnDefault(always_on: AlwaysOnDefault?) {
    val cert = EECertificates[always_on?.certId]
    val prof = cert?.getProfile(always_on?.profileId)

    val profConfig = if (prof != null) generateOpenVPNConfig(prof,true) else null
    val prof_vpn = if (profConfig != null) {
        val vp = VpnProfile(prof!!.name)
        vp.ConfigFile = profConfig
        vp.mAlias = cert!!.id
        vp
    } else null

    saveProfileToPrefs("always_on_profile", always_on?.profileId, prof_vpn)

    // Only after a config is stored are disconnect-on-sleep and disconnect-on-mobile-data switched
    // off.
    if (prof_vpn != null) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RoadWarriorApplication.GetApplicationContext())
        val prefsedit = prefs.edit()

        prefsedit.putBoolean("disconnect_on_sleep", false)
        prefsedit.putBoolean("disconnect_on_mobile_data", false)
        prefsedit.apply()
    }
}
/**
 * Needs both the certificate id and the profile id; since the certificate id is written only with
 * a generated config, a failed setAlwaysOnDefault makes this return null.
 */
fun getAlwaysOnDefault(): AlwaysOnDefault? {
    val prefs = PreferenceManager.getDefaultSharedPreferences(RoadWarriorApplication.GetApplicationContext())
    var result: AlwaysOnDefault? = null

    if (prefs != null) {
        val cert_id = prefs.getString("always_on_profile.cert_id", null)
        val profile_id = prefs.getString("always_on_profile", null)

        if (cert_id != null && profile_id != null) {
            result = AlwaysOnDefault(cert_id, profile_id)
        }
    }

    return result
}
