/*
 * Builds algorithm directory paths under the app's files directory, keyed by certificate id and
 * then system id, using the application context from RoadWarriorApplication. Also extracts a
 * hyphenated algorithm name from a log line. The list functions walk each certificate's
 * algorithmsIterator and keep only the first algorithm seen for each id. They then sort the result
 * case-insensitively by display string.
 */
package com.selreto.buddy.datasets.algorithms

import android.content.Context
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.certificates.EECertificate
import com.selreto.buddy.datasets.profiles.Profile
import com.selreto.roadwarrior.core.RoadWarriorApplication
import java.io.File

// return the profile's algorithms dir if it exists
fun getAlgorithmsPath(profile: Profile): String?
{
    val cert = profile.certificate
    return if ((cert != null) && (profile.ipgSystem != null))
    {
        // Gives filesDir/algorithms/<cert id>/<system id>; null is returned when the directory
        // does not exist yet.
        val path = generateAlgorithmPath(cert.id,profile.ipgSystem!!.id)
        val algoPath = File(path)
        if (algoPath.exists()) path else null
    }
    else null
}

fun getAlgorithmsPath(cert: EECertificate): String
{
    // With an empty system id, the path ends with a separator and names the certificate-level
    // directory.
    return generateAlgorithmPath(cert.id, "")
}

fun generateAlgorithmPath(cert_id: String, system_id: String): String
{
    val ctx: Context = RoadWarriorApplication.GetApplicationContext()
    return ctx.filesDir.absolutePath + File.separator + "algorithms" + File.separator + cert_id + File.separator + system_id
}

fun getAlgorithmNameFromLogString(log_string: String): String
{
    // Example: "Data Channel: cipher 'AES-256-CBC'" splits into ["Data Channel: cipher ", "AES",
    // "256", "CBC", ""], so sta = 1, end = 3, and the result is "AES-256 CBC".
    val tmp = log_string.split("-", "'")
    var sta = 0
    var end = 0
    for (i in tmp.indices)
    {
        // get start
        if (tmp[i] == "Data Channel: cipher ")
        {
            if (tmp.size > (i+1)) sta = i+1
        }
        // get end
        if ((tmp[i] == "CBC") || (tmp[i] == "GCM"))
        {
            // The first CBC or GCM token ends the name, so later tokens are ignored.
            end = i
            break
        }
    }
    return tmp.subList(sta, end).joinToString("-", postfix = " "+tmp[end])
}

fun getAlgorithmsSortedList(): List<Algorithm>
{
    val algos = mutableListOf<Algorithm>()
    val ids = mutableListOf<String>()
    for (cert in EECertificates.getSortedSet())
    {
        val iterator = cert.algorithmsIterator
        while (iterator.hasNext())
        {
            val algo = iterator.next()
            // Across certificates, the first algorithm with a given id wins, in getSortedSet
            // order; the list lookup is linear.
            if (ids.contains(algo.id).not()) {
                algos.add(algo)
                ids.add(algo.id)
            }
        }
    }
    // Sorts by toString, meaning the name plus " 256bit", ignoring case.
    return algos.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.toString() })
}

fun getAlgorithmsSortedList(cert: EECertificate): List<Algorithm>
{
    val algos = mutableListOf<Algorithm>()
    val ids = mutableListOf<String>()
    val iterator = cert.algorithmsIterator
    while (iterator.hasNext()) {
        val algo = iterator.next()
        if (ids.contains(algo.id).not()) {
            algos.add(algo)
            ids.add(algo.id)
        }
    }
    return algos.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.toString() })
}
