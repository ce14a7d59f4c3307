/*
 * Runs a one-shot background download of a software update. startWorker enqueues a tagged
 * WorkManager request carrying the connected flag, and doWork reads that flag back and calls
 * downloadSoftware. When the work succeeds and the activity is a MainActivity, an observer shows a
 * toast. downloadSoftware tries each update URL in turn until Updates accepts a downloaded file,
 * and it marks the download as failed if no update is possible afterwards. stopWorker cancels by
 * the same tag.
 */
package com.selreto.buddy.central_management

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.selreto.buddy.R
import com.selreto.buddy.datasets.Updates
import com.selreto.buddy.datasets.logs.ApplicationLog
import com.selreto.buddy.ui.MainActivity
import com.selreto.buddy.utility.HTTPCommsException
import com.selreto.buddy.utility.HTTPNotFoundException
import com.selreto.buddy.utility.downloadBinary
import com.selreto.roadwarrior.core.RoadWarriorApplication

class SoftwareDownloadWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params)
{
    override suspend fun doWork(): Result
    {
        // A request built without this key is treated as not connected.
        val connected = inputData.getBoolean(INPUT_CONNECTED,false)
        return if (downloadSoftware(connected))
            Result.success()
        else
            Result.failure()
    }

    companion object
    {
        // startWorker writes this key and doWork reads it, so both must use the same name.
        const val INPUT_CONNECTED = "input_connected"
        // All requests share this tag, so stopWorker cancels every one that startWorker queued,
        // not just the latest.
        private const val TAG_SOFTWARE_DOWNLOAD = "software_download_tag"

        fun startWorker(ctx: Activity, owner: LifecycleOwner, connected: Boolean)
        {
            val wm = WorkManager.getInstance(ctx)

            val work = OneTimeWorkRequest.Builder(SoftwareDownloadWorker::class.java)
                .addTag(TAG_SOFTWARE_DOWNLOAD)
                .setInputData(workDataOf(INPUT_CONNECTED to connected))
                .build()

            // Each call enqueues a new request, and nothing prevents several from running at once.
            wm.enqueue(work)

            // The observer follows the owner's lifecycle. Only SUCCEEDED produces feedback;
            // failure and cancellation pass silently.
            wm.getWorkInfoByIdLiveData(work.id).observe(owner,{
                it?.let {
                    when (it.state)
                    {
                        WorkInfo.State.SUCCEEDED -> run {
                            if (ctx is MainActivity)
                            {
                                ctx.runOnUiThread {
                                    Toast.makeText(ctx,
                                        ctx.getString(R.string.toast_sw_download), Toast.LENGTH_SHORT)
                                        .show()
                                }
                            }
                        }
                        else -> {}
                    }
                }
            })
        }

        fun stopWorker(ctx: Activity)
        {
            val wm = WorkManager.getInstance(ctx)
            wm.cancelAllWorkByTag(TAG_SOFTWARE_DOWNLOAD)
        }

        suspend fun downloadSoftware(connected:Boolean): Boolean
        {
            // The application context is used because this method can run inside the worker with
            // no activity present.
            val ctx = RoadWarriorApplication.GetApplicationContext()

            val urls = Updates.getURLs(connected)
            val errorDownload = arrayListOf<String>()
            val errorCheck = arrayListOf<String>()

            // When downloading is not allowed, this returns before Updates is marked as
            // downloading, so no state changes.
            if (Updates.canDownload(connected) == false)
                return false

            var fileDownloaded = false

            Updates.setDownloading()

            for(url in urls)
            {
                try
                {
                    // A null file counts as a download error. A file that setDownloaded rejects
                    // counts as a check error, and the loop then moves to the next URL.
                    val file = downloadBinary(url, Updates.filename)
                    if (file != null)
                    {
                        if (Updates.setDownloaded(file))
                        {
                            ApplicationLog.writeLine(
                                ApplicationLog.LogLevel.Info,
                                ctx.getString(R.string.applog_sw_download,
                                    ctx.getString(R.string.app_name),Updates.version,Updates.displayDate)
                                )
                            fileDownloaded = true
                            // The first accepted file ends the loop, and any remaining URLs are
                            // not tried.
                            break
                        }
                        else
                            errorCheck.add(url)
                    }
                    else
                        errorDownload.add(url)
                }
                catch(e:HTTPNotFoundException)
                {
                    // HTTP errors are logged here as warnings and are not added to either error
                    // list, so the summary below leaves them out.
                    e.message?.let {
                        ApplicationLog.writeLine(
                            ApplicationLog.LogLevel.Warning,
                            it)
                    }
                }
                catch(e:HTTPCommsException)
                {
                    e.message?.let {
                        ApplicationLog.writeLine(
                            ApplicationLog.LogLevel.Warning,
                            it)
                    }
                }
            }

            // The result depends on Updates.canUpdate, not on fileDownloaded. For URLs A and B,
            // where A returns null and B fails the check, A is logged as a download error and B as
            // a check error.
            if (Updates.canUpdate == false)
            {
                Updates.setDownloadFailed()

                for (url in errorDownload)
                {
                    ApplicationLog.writeLine(ApplicationLog.LogLevel.Info,
                        ctx.getString(R.string.applog_sw_download_download_error,url))
                }

                for (url in errorCheck)
                {
                    ApplicationLog.writeLine(ApplicationLog.LogLevel.Info,
                        ctx.getString(R.string.applog_sw_download_check_error,url))
                }
            }

            // doWork maps this value to success or failure.
            return fileDownloaded
        }
    }
}
