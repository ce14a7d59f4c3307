/*
 * Runs one background port check per listed connection through WorkManager and shows the results
 * in a list fed by a view model shared with the activity. On start, each connection whose status
 * is None or Busy gets a one-time work request carrying its list index, address, protocol flag and
 * port flag. The fragment observes each request's WorkInfo and writes Busy, Ok, Error or None back
 * into the model, along with the elapsed time. When a check ends, it queries all tagged work and
 * tells the host once nothing is blocked, enqueued or running. Stopping, detaching or pressing the
 * stop button cancels all tagged work.
 */
package com.selreto.buddy.ui.profiles

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.selreto.buddy.databinding.FragmentCheckBinding
import com.selreto.buddy.ui.MainActivityConnectedViewModel
import com.selreto.buddy.ui.profiles.ConnectionItemViewModel.StatusType
import com.selreto.buddy.utility.isOpenVpnUdpPortOpen
import com.selreto.buddy.utility.isTcpPortOpen

/**
 * The host activity must implement ProfileCheckListener, or onAttach throws.
 */
class CheckFragment : Fragment(), View.OnClickListener {

    private val model: MainActivityConnectedViewModel by activityViewModels()
    private var _binding: FragmentCheckBinding? = null
    /**
     * Holds the requests enqueued by the latest onStart. checkerInfos holds the LiveData observed
     * for them, so that the next onStart can detach those observers.
     */
    private val checkers = mutableListOf<WorkRequest>()
    private val checkerInfos = mutableListOf<LiveData<WorkInfo>>()
    private lateinit var adapter: ConnectionListAdapter
    /**
     * Valid only between onCreateView and onDestroyView. Reading it outside that span throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    private var listener: ProfileCheckListener? = null

    /**
     * onProfileDoneCheck comes from sendOnProfileDoneCheck once no tagged work is pending.
     * onProfileStopCheck follows the stop button's cancellation.
     */
    interface ProfileCheckListener {
        fun onProfileDoneCheck()
        fun onProfileStopCheck()
    }

    companion object {
        @JvmStatic
        fun newInstance(): CheckFragment {
            return CheckFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        _binding = FragmentCheckBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setup recycler view
        val layoutManager = LinearLayoutManager(activity)
        binding.recyclerViewCheckConnections.layoutManager = layoutManager
        adapter = ConnectionListAdapter()
        binding.recyclerViewCheckConnections.adapter = adapter

        binding.buttonCheckStop.setOnClickListener(this)

        model.profileName.observe(viewLifecycleOwner) { profileName ->
            binding.textCheckProfName.text = profileName
        }

        model.connections.observe(viewLifecycleOwner) { connectionItemViewModels ->
            adapter.submitList(connectionItemViewModels)
        }

    }

    override fun onStart() {
        val workManager = WorkManager.getInstance(requireActivity())
        super.onStart()

        // enqueue and start all workers
        // The last start's requests were cancelled at stop; their observers are dropped, so that
        // old cancellation is not taken for the new checks.
        checkerInfos.forEach { it.removeObservers(viewLifecycleOwner) }
        checkerInfos.clear()
        checkers.clear()
        // Ok and Error entries are skipped, so finished results survive a stop and start. The
        // position in the list is the index later passed to setCheckStatus. If connections has no
        // value, nothing is enqueued and no done callback fires.
        model.connections.value?.forEachIndexed { index, connectionItemViewModel ->
            if (connectionItemViewModel.checkStatus == StatusType.None ||
                connectionItemViewModel.checkStatus == StatusType.Busy) {
                val checker =
                    OneTimeWorkRequestBuilder<ConnectivityCheck>()
                        .addTag(ConnectivityCheck.TAG_CONN_CHECK)
                        .setInputData(workDataOf(
                            Pair(ConnectivityCheck.CONN_INDEX, index),
                            Pair(ConnectivityCheck.CONN_ADDR, connectionItemViewModel.address),
                            Pair(ConnectivityCheck.CONN_PROTOCOL_UDP, connectionItemViewModel.protocolUDP),
                            Pair(ConnectivityCheck.CONN_PORT_1194, connectionItemViewModel.port1194)))
                        .build()
                checkers.add(checker)
                workManager.enqueue(checker)
            }
        }

        // register all listeners
        checkers.forEach {
            // Each LiveData is kept so it can be unobserved on the next start, since the observer
            // is tied to the view lifecycle, not to this run.
            workManager.getWorkInfoByIdLiveData(it.id).also { info -> checkerInfos.add(info) }.observe(
                viewLifecycleOwner) { workInfo ->
                // Checks that end together report after the first has already marked the check
                // done, so a done check still takes their results.
                if (workInfo != null && (model.connectState.value == MainActivityConnectedViewModel.ConnectionStateType.ConnectivityCheck
                            || model.connectState.value == MainActivityConnectedViewModel.ConnectionStateType.ConnectivityCheckDone)) {
                    // Progress data exists only while the worker is pending or running and is
                    // empty once it finishes, so -1 marks "not in progress data" and the values
                    // are read from outputData instead. A check not yet started, or cancelled,
                    // has neither, so its index comes from the request's input.
                    var connIndex = workInfo.progress.getInt(ConnectivityCheck.CONN_INDEX, -1)
                    var progress = workInfo.progress.getLong(ConnectivityCheck.PROGRESS_TIME, -1)
                    if (connIndex == -1)
                        connIndex = workInfo.outputData.getInt(
                            ConnectivityCheck.CONN_INDEX, it.workSpec.input.getInt(ConnectivityCheck.CONN_INDEX, 0))
                    if (progress == -1L)
                        progress = workInfo.outputData.getLong(
                            ConnectivityCheck.PROGRESS_TIME, 0)
                    when (workInfo.state) {
                        WorkInfo.State.BLOCKED,
                        WorkInfo.State.ENQUEUED,
                        WorkInfo.State.RUNNING -> {
                            // A request that is still enqueued has no progress data and no output.
                            // For it, the index comes from the request's input and the time falls
                            // back to 0.
                            model.setCheckStatus(connIndex, StatusType.Busy, progress)
                        }
                        WorkInfo.State.SUCCEEDED -> {
                            model.setCheckStatus(connIndex, StatusType.Ok, progress)
                            sendOnProfileDoneCheck()
                        }
                        WorkInfo.State.FAILED -> {
                            model.setCheckStatus(connIndex, StatusType.Error, progress)
                            sendOnProfileDoneCheck()
                        }
                        WorkInfo.State.CANCELLED -> {
                            // Resetting to None with time 0 makes the next onStart enqueue this
                            // connection again.
                            model.setCheckStatus(connIndex, StatusType.None, 0)
                            sendOnProfileDoneCheck()
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels every request with the shared tag, not only those in checkers. The observers remain
     * attached until the view lifecycle stops, so they may still see the cancellation.
     */
    override fun onStop() {
        val workManager = WorkManager.getInstance(requireActivity())

        workManager.cancelAllWorkByTag(ConnectivityCheck.TAG_CONN_CHECK)

        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onClick(v: View?) {
        val workManager = WorkManager.getInstance(requireActivity())

        // Observers are still active here, so each cancelled request is reported back as None
        // through the CANCELLED branch.
        workManager.cancelAllWorkByTag(ConnectivityCheck.TAG_CONN_CHECK)

        listener?.onProfileStopCheck()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        when (context) {
            is ProfileCheckListener -> {
                listener = context
            }
            else -> {
                throw RuntimeException("$context must implement ProfileCheckListener")
            }
        }
    }

    override fun onDetach() {
        super.onDetach()

        val workManager = WorkManager.getInstance(requireActivity())

        workManager.cancelAllWorkByTag(ConnectivityCheck.TAG_CONN_CHECK)

        listener = null
    }

    /**
     * Called after every terminal state, so with several checks it runs several times. It signals
     * only when the last pending one is gone.
     */
    private fun sendOnProfileDoneCheck() {
        // if none running then all done on check endpoints
        val workManager = WorkManager.getInstance(requireActivity())
        var allDone = true

        // The future's get() blocks the calling thread, here the observer's main thread, until
        // WorkManager answers. The list can include finished requests from earlier runs, and these
        // never count as pending.
        workManager.getWorkInfosByTag(ConnectivityCheck.TAG_CONN_CHECK).get()
            .forEach {
                if (it.state == WorkInfo.State.BLOCKED ||
                    it.state == WorkInfo.State.ENQUEUED ||
                    it.state == WorkInfo.State.RUNNING) allDone = false
            }

        if (allDone) {
            listener?.onProfileDoneCheck()
        }
    }

    /**
     * Checks one address and port, and reports the connection index and elapsed milliseconds both
     * as progress and as output data.
     */
    class ConnectivityCheck(ctx: Context, params: WorkerParameters)
        : CoroutineWorker(ctx, params)
    {
        companion object {
            const val TAG_CONN_CHECK = "connectivity_check_tag"
            const val CONN_INDEX = "conn_index"
            const val CONN_ADDR = "conn_addr"
            const val CONN_PROTOCOL_UDP = "conn_protocol_udp"
            const val CONN_PORT_1194 = "conn_port_1194"
            const val PROGRESS_TIME = "progress_time"
        }

        override suspend fun doWork(): Result {
            val connIndex = inputData.getInt(CONN_INDEX, 0)
            // The address is required and must not be null. The index defaults to 0 when absent.
            val connAddr = inputData.getString(CONN_ADDR)!!
            // When the flags are absent, the check uses the UDP probe on port 1194.
            val connProtocolUdp = inputData.getBoolean(CONN_PROTOCOL_UDP, true)
            val connPort1194 = inputData.getBoolean(CONN_PORT_1194, true)
            val startTime = SystemClock.uptimeMillis()

            // set progress busy
            val progressData = workDataOf(
                Pair(CONN_INDEX, connIndex),
                Pair(PROGRESS_TIME, SystemClock.uptimeMillis() - startTime)
            )
            setProgress(progressData)

            // check port
            val portNumber = if (!connPort1194) 443 else 1194
            // Both probes get a 5000 timeout value, and any exception they throw counts as a
            // closed port.
            val portOk = try {
                if (!connProtocolUdp)
                    isTcpPortOpen(connAddr, portNumber, 5000)
                else
                    isOpenVpnUdpPortOpen(connAddr, portNumber, 5000)
            } catch (e: Exception) {
                false
            }

            // result OK or error
            val resultData = workDataOf(
                Pair(CONN_INDEX, connIndex),
                Pair(PROGRESS_TIME, SystemClock.uptimeMillis() - startTime)
            )
            // Failure, not an exception, signals a closed port, so the fragment maps FAILED to the
            // Error status.
            return if (portOk)
                Result.success(resultData)
             else
                Result.failure(resultData)
        }
    }

}
