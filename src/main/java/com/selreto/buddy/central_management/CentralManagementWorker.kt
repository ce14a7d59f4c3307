/*
 * Runs in the background to sync one certificate with a central management server, then checks
 * that server for a software update. doWork probes the server's TCP port up to five times, then
 * tries API versions in order until one yields a token. It then fetches system data, profiles and
 * algorithms, sends status, and finally asks for the software list, optionally downloading the
 * update. Each stage is published as a ProgressType name under PROGRESS_STEP. The apiIndex picked
 * while getting the token is reused for the software request. startWorker enqueues the work with a
 * delay and watches it until it reaches a final state, then clears temporary certificate data and
 * shows toasts based on the output flags.
 */
package com.selreto.buddy.central_management

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.preference.PreferenceManager
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.selreto.buddy.R
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.IPGSystems
import com.selreto.buddy.datasets.Updates
import com.selreto.buddy.datasets.certificates.EECertificate
import com.selreto.buddy.datasets.logs.ApplicationLog
import com.selreto.buddy.ui.MainActivity
import com.selreto.buddy.utility.HTTPCommsException
import com.selreto.buddy.utility.HTTPNotFoundException
import com.selreto.buddy.utility.downloadBinary
import com.selreto.buddy.utility.isTcpPortOpen
import com.selreto.buddy.utility.versionCompare
import com.selreto.roadwarrior.core.RoadWarriorApplication
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class CentralManagementWorker(ctx: Context, params: WorkerParameters) :
        CoroutineWorker(ctx, params) {

    /**
     A worker or background task to call the central management interface.

     InputData:
     INPUT_CERT_ID (required):     A reference to the cert which has CM enabled.
     INPUT_MANAGEMENT_IP (required):  The IPv4 address(with optional port/Domain name) of the Central Management Server.

     OutputData:
     OUTPUT_PROFILES_UPDATED:  Boolean indicating whether managed profiles were updated.
     OUTPUT_SOFTWARE_DOWNLOADED:  Boolean indicating whether a software update was downloaded.

     ProgressData:
     Info on what step it is busy with. Enum values of type ProgressType as String.
     */
    override suspend fun doWork(): Result {
        val appContext = RoadWarriorApplication.GetApplicationContext()
        var gotUpdate = false

        // The list follows enum declaration order, so v3 is tried before v2, and apiIndex indexes
        // into this list.
        val supportedApis = SupportedAPIsType.values().map { it.name }
        var apiIndex = 0

        var profilesUpdated = false
        // A missing or unknown certificate ID, or a missing address, fails the work before any
        // network access.
        var cert = EECertificates.get(inputData.getString(INPUT_CERT_ID))
            ?: return Result.failure()

        var managementIp = inputData.getString(INPUT_MANAGEMENT_IP)
            ?: return Result.failure()

        setProgress(workDataOf(PROGRESS_STEP to ProgressType.Connecting.name))

        // Try 5 times to connect to the management server
        try {
            var host = ""
            var port = 80

            //check if ip address has the port
            var portIndex = managementIp.indexOf(':')
            if (portIndex > 0) {
                host = managementIp.substring(0, portIndex)
                port = managementIp.substring(portIndex + 1).toInt()
            } else {
                host = managementIp
            }

            var failedAttempts = 0
            // Probes stop at the first success, each with a 2000 timeout argument. failedAttempts
            // can only reach 5 when all five probes failed.
            do {
                val connectSuccess = isTcpPortOpen(host, port, 2000)
                if (!connectSuccess)
                    failedAttempts++
            } while (!connectSuccess && failedAttempts < 5)

            if (failedAttempts >= 5) {
                ApplicationLog.writeLine(
                    ApplicationLog.LogLevel.Warning,
                    appContext.getString(R.string.applog_manage_connect_fail)
                )
                return Result.failure()
            }
        } catch (e: Exception) {
            ApplicationLog.writeLine(
                ApplicationLog.LogLevel.Warning,
                appContext.getString(R.string.applog_manage_connect_fail)
            )
            return Result.failure()
        }

        try {
            setProgress(workDataOf(PROGRESS_STEP to ProgressType.GetToken.name))
            var token: String? = null

            // We loop through the list of known API versions to check for a compatible version.
            while (apiIndex < supportedApis.size && token == null) {
                // A null token or an HTTPNotFoundException moves on to the next version. If v3 is
                // not found and v2 returns a token, apiIndex ends at 1 and v2 is used. If every
                // version returns null, apiIndex ends equal to the list size.
                try {
                    val tokenRet = CMToken.requestToken(
                        supportedApis[apiIndex], managementIp, cert)
                    // The token is URL-encoded once here because it is passed as-is to the later
                    // profile, algorithm and status requests.
                    token = tokenRet?.let { URLEncoder.encode(it.Token, "UTF-8") }
                    if (token == null)
                        apiIndex++
                } catch (e: HTTPNotFoundException) {
                    // Give up only when the last API version was not found either.
                    if (apiIndex >= supportedApis.size - 1)
                        throw e
                    apiIndex++
                }
            }
            if (token == null) {
                ApplicationLog.writeLine(
                    ApplicationLog.LogLevel.Warning,
                    appContext.getString(R.string.applog_manage_connect_fail)
                )
                // This exception is caught by the generic catch below, which only prints the
                // trace, so the run still goes on to the software stage.
                throw  Exception("No token")
            }
            val apiVersion = supportedApis[apiIndex]

            setProgress(workDataOf(PROGRESS_STEP to ProgressType.GetSystem.name))

            val systemRet = CMSystem.requestSystem(apiVersion, managementIp)
            // When the system request returns null, the managed system is not set and an empty
            // systemID is passed to the profile, algorithm and status calls.
            val systemID = systemRet?.let {
                cert.setManagedSystem(it.SystemID, it.SystemName)
                it.SystemID
            } ?: ""

            setProgress(workDataOf(PROGRESS_STEP to ProgressType.GetProfiles.name))

            val profileListRet = CMProfileList.requestProfileList(
                apiVersion, managementIp, token
            )
            // If the profile list is null, profilesUpdated stays false and no profiles are removed
            // or fetched.
            if (profileListRet != null) {
                profilesUpdated = updateProfiles(
                    apiVersion, managementIp,
                    profileListRet, cert, systemID
                )
            }

            setProgress(workDataOf(PROGRESS_STEP to ProgressType.GetAlgorithms.name))

            val algorithmListRet = CMAlgorithmList.requestAlgorithmList(
                apiVersion, managementIp, token
            )
            if (algorithmListRet != null) { // Get new algorithms.
                // The Boolean result is discarded, so only profile changes reach the worker's
                // output.
                updateAlgorithms(
                    apiVersion, managementIp,
                    algorithmListRet, cert, systemID
                )
            }

            setProgress(workDataOf(PROGRESS_STEP to ProgressType.SendStatus.name))

            // Status is sent last, after profiles and algorithms have been applied to the
            // certificate.
            CMStatus.sendStatus(
                apiVersion, managementIp,
                token, cert, systemID
            )
        } catch (e: HTTPNotFoundException) {
            // Any exception in this block skips the remaining steps of that block without failing
            // the work.
            e.message?.let {
                ApplicationLog.writeLine(ApplicationLog.LogLevel.Warning,
                    it)
            }
        } catch (e: HTTPCommsException) {
            e.message?.let {
                ApplicationLog.writeLine(ApplicationLog.LogLevel.Warning,
                    it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            setProgress(workDataOf(PROGRESS_STEP to ProgressType.GetUpdateList.name))

            val softwareListRet = CMSoftwareList.requestSoftwareList(
                supportedApis[apiIndex.coerceAtMost(supportedApis.lastIndex)], managementIp)
            if (softwareListRet != null) {
                // A new waiting update is recorded when none exists, one is already waiting, the
                // server's release date is later, or its version compares higher. For example,
                // "2.1" against a stored "2.0" qualifies.
                if (Updates.isNoUpdate || Updates.isWaiting
                    || softwareListRet.releaseDate.after(
                        Updates.date)                        || versionCompare(
                        softwareListRet.version,
                        Updates.version) > 0
                ) {
                    //We do nothing if no URLs was provided
                    if (!softwareListRet.fullURLs.isEmpty()) {
                        Updates.setWaiting(softwareListRet.version, softwareListRet.releaseDate,
                            softwareListRet.sha256, softwareListRet.filename, softwareListRet.fullURLs
                        )
                    }
                }
            }

            // Downloading runs only when the "auto_update" preference is set, and defaults to off.
            // Its result becomes OUTPUT_SOFTWARE_DOWNLOADED.
            if (PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getBoolean("auto_update", false)
            ) {
                setProgress(workDataOf(PROGRESS_STEP to ProgressType.GetUpdates.name))
                gotUpdate = SoftwareDownloadWorker.downloadSoftware(true)
            }
        } catch (e: HTTPNotFoundException) {
            e.message?.let {
                ApplicationLog.writeLine(ApplicationLog.LogLevel.Warning,
                    it)
            }
        } catch (e: HTTPCommsException) {
            e.message?.let {
                ApplicationLog.writeLine(ApplicationLog.LogLevel.Warning,
                    it)
            }
        } catch (e: Exception) {
            // Unlike the earlier block, an unexpected exception here fails the whole run, so no
            // output flags are delivered.
            e.printStackTrace()
            return Result.failure()
        }

        // Finished is published only on the path that reaches success.
        setProgress(workDataOf(PROGRESS_STEP to ProgressType.Finished.name))

        return Result.success(
            workDataOf(
                OUTPUT_PROFILES_UPDATED to profilesUpdated,
                OUTPUT_SOFTWARE_DOWNLOADED to gotUpdate
            ))
    }

    companion object {

        /**
         * Every request from startWorker carries this tag, which lets stopWorker cancel them as a
         * group.
         */
        private const val TAG_CENTRAL_MANAGEMENT = "central_management_tag"

        const val INPUT_CERT_ID = "input_cert_id"
        const val INPUT_MANAGEMENT_IP = "input_management_ip"
        const val OUTPUT_PROFILES_UPDATED = "output_profiles_updated"
        const val OUTPUT_SOFTWARE_DOWNLOADED = "output_software_downloaded"

        const val PROGRESS_STEP = "progress_step"

        /** Start the worker and show its results in toasts when it has finished. */
        fun startWorker(
            ctx: Activity, owner: LifecycleOwner,
            cert_id: String, management_ip: String
        ) {
            val wm = WorkManager.getInstance(ctx)

            // The request waits 5 seconds before it first runs.
            val requestBuilder =
                OneTimeWorkRequest.Builder(CentralManagementWorker::class.java)
                    .setInitialDelay(5, TimeUnit.SECONDS).addTag(TAG_CENTRAL_MANAGEMENT)

            val data = Data.Builder()
            data.put(INPUT_CERT_ID, cert_id)
            data.put(INPUT_MANAGEMENT_IP, management_ip)
            requestBuilder.setInputData(data.build())

            val workRequest = requestBuilder.build()
            wm.enqueue(workRequest)

            // React only to the final states of the work.
            wm.getWorkInfoByIdLiveData(workRequest.id).observe(owner,
                { workInfo: WorkInfo? ->
                    if (workInfo != null) {
                        when (workInfo.state) {
                            WorkInfo.State.CANCELLED, WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED -> {
                                // Temporary certificate data is cleared for cancelled, failed and
                                // successful runs alike.
                                EECertificates.clearTempCertData()
                                // A failed run has no output data, so getBoolean returns the
                                // default false and no toast is shown.
                                if (workInfo.outputData.getBoolean(
                                        OUTPUT_PROFILES_UPDATED,
                                        false)
                                ) {
                                    Toast.makeText(ctx,
                                        ctx.getString(R.string.toast_managed_prof_updated),
                                        Toast.LENGTH_SHORT).show()
                                }
                                if (workInfo.outputData.getBoolean(
                                        OUTPUT_SOFTWARE_DOWNLOADED, false)) {
                                    Toast.makeText(ctx, ctx.getString(R.string.toast_sw_download), Toast.LENGTH_SHORT).show()
                                }
                                // The extra UI call is made only when the starting activity is a
                                // MainActivity, and it runs on its UI thread.
                                if (ctx is MainActivity) {
                                    ctx.runOnUiThread {
                                        ctx.annoyTheUser()
                                    }

                                }
                            }
                            else -> {}
                        }
                    }
                })
        }

        /**
         * Cancels every enqueued or running request that carries the tag, not just the most recent
         * one.
         */
        fun stopWorker(ctx: Activity) {
            val wm = WorkManager.getInstance(ctx)
            wm.cancelAllWorkByTag(TAG_CENTRAL_MANAGEMENT)

        }

    }

    /**
     * Marks profiles absent from the server list for removal and asks the certificate which IDs
     * are new or changed. It fetches each one and returns true if at least one fetch returned
     * data. A not-found or comms error on one profile is logged and the loop goes on. Both stores
     * are saved after the loop, even when no fetch succeeded.
     */
    private suspend fun updateProfiles(
        version: String,
        management_ip: String,
        profile_list: CMProfileList.ProfileListReturnType, cert: EECertificate,
        system_id: String
    ): Boolean {
        val appContext = RoadWarriorApplication.GetApplicationContext()

        var profileUpdated = false

        val profilesOnServer: MutableList<String> = mutableListOf()
        for (idDatePair in profile_list.profileIdDatePairs) {
            profilesOnServer.add(idDatePair.first)
        }

        // Remove old profiles.
        cert.setProfilesToRemove(system_id, profilesOnServer,
            profile_list.lastUpdate)
        val profilesToUpdate = cert.getNewAndUpdatedProfiles(system_id,
            profile_list.profileIdDatePairs)
        for (profileId in profilesToUpdate) {
            try {
                val serverRet = CMProfile.requestProfile(version, management_ip, profileId)
                if (serverRet != null) {
                    profileUpdated = true
                    cert.newOrUpdatedManagedProfile(serverRet.Name, serverRet.Description,
                        serverRet.Devices, system_id, serverRet.ProfileID,
                        serverRet.LastUpdate, serverRet.OCSPPolicy)
                    ApplicationLog.writeLine(ApplicationLog.LogLevel.Info,
                        appContext.getString(R.string.applog_managed_prof_received,
                            serverRet.Name))
                }
            } catch (e: HTTPNotFoundException) {
                e.message?.let {
                    ApplicationLog.writeLine(ApplicationLog.LogLevel.Warning,
                        it)
                }
            } catch (ex: HTTPCommsException) {
                ex.message?.let {
                    ApplicationLog.writeLine(ApplicationLog.LogLevel.Warning,
                        it)
                }
            }
        }

        EECertificates.save()
        IPGSystems.save()

        return profileUpdated
    }

    /**
     * Marks algorithms missing from the server list for removal, downloads each new or changed
     * one, and hands the downloaded file paths to the certificate for import. The returned flag
     * becomes true as soon as any ID needs updating, even if its download fails or is skipped.
     */
    private suspend fun updateAlgorithms(
        version: String,
        management_ip: String,
        algorithm_list:
        CMAlgorithmList.AlgorithmListReturnType,
        cert: EECertificate,
        system_id: String
    ): Boolean {
        var algorithmUpdated = false

        cert.setAlgorithmsToRemove(system_id, algorithm_list.algorithmIds,
            algorithm_list.lastUpdate)
        val algorithmsToUpdate = cert.getNewAndUpdatedAlgorithms(system_id,
            algorithm_list.algorithmIds, algorithm_list.lastUpdate)
        val algorithmPaths: MutableList<String> = mutableListOf()
        for (algorithm in algorithmsToUpdate) {
            algorithmUpdated = true
            try {
                val urlString = "http://" + management_ip +
                        "/rwms/" + version + "/algorithm/" + algorithm

                val fileName = "$algorithm.bcp"
                // IDs whose file name changes when parsed as a path are skipped. For example,
                // "a/b" gives name "b.bcp", which differs from "a/b.bcp".
                if (File(fileName).name != fileName) {
                    continue
                }

                val file = downloadBinary(
                    urlString,
                    fileName)
                if (file != null) {
                    algorithmPaths.add(file.path)
                }
            } catch (ex: HTTPNotFoundException) {
                ex.message?.let {
                    ApplicationLog.writeLine(ApplicationLog.LogLevel.Warning,
                        it)
                }
            } catch (ex: HTTPCommsException) {
                ex.message?.let {
                    ApplicationLog.writeLine(ApplicationLog.LogLevel.Warning,
                        it)
                }
            }
        }

        // Only downloads that returned a file are included, so the list may be empty.
        cert.setAlgorithmsToImport(algorithmPaths)

        return algorithmUpdated
    }

    /**
     * Progress is published as these names; doWork never sets Unknown.
     */
    enum class ProgressType {
        Connecting,
        GetToken,
        GetSystem,
        GetProfiles,
        GetAlgorithms,
        SendStatus,
        GetUpdateList,
        GetUpdates,
        Finished,
        Unknown
    }

    /**
     * Declaration order is the order the token loop tries versions in.
     */
    enum class SupportedAPIsType {
        v3,
        v2
    }


}
