/*
 * Shows a live connection screen by copying the activity-scoped view model's LiveData (profile,
 * certificate, addresses, traffic figures, status and connection list) into a view binding and a
 * list adapter. A main-thread Handler runs a self-reposting tick once a second. Each tick writes
 * the time elapsed since model.startTime into model.timer, and the timer observer puts that text
 * on screen. The clock runs while the state is Connected, or when the view is rebuilt with
 * startTime set. It stops on any other state or on detach. The disconnect button goes to the host
 * activity, which must implement ProfileDisconnectListener.
 */
package com.selreto.buddy.ui.profiles

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.selreto.buddy.R
import com.selreto.buddy.databinding.FragmentConnectBinding
import com.selreto.buddy.ui.MainActivityConnectedViewModel
import com.selreto.buddy.ui.MainActivityConnectedViewModel.ConnectionStateType

class ConnectFragment : Fragment(), View.OnClickListener {

    /**
     * Callback the host activity must provide; this fragment's button always passes false.
     */
    interface ProfileDisconnectListener {
        fun onProfileDisconnect(hunting_fail: Boolean)
    }

    private var _binding: FragmentConnectBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it after _binding is cleared
     * throws a NullPointerException.
     */
    private val binding get() = _binding!!
    /**
     * The model is shared with the activity, so its values outlive this fragment's view and
     * survive its re-creation.
     */
    private val model: MainActivityConnectedViewModel by activityViewModels()
    private lateinit var adapter: ConnectionListAdapter
    private var listener: ProfileDisconnectListener? = null
    /**
     * Created in onCreate on the main looper, so ticks run on the UI thread and may set
     * model.timer.value directly.
     */
    lateinit var timerHandler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        timerHandler = Handler(Looper.getMainLooper())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        _binding = FragmentConnectBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(activity)
        binding.recyclerViewConnectPoints.layoutManager = layoutManager
        adapter = ConnectionListAdapter()
        binding.recyclerViewConnectPoints.adapter = adapter

        binding.buttonConnDisconnect.setOnClickListener(this)

        // Every state other than Connected stops and hides the clock. Failed also relabels the
        // button with the close text, but a click still calls the same listener.
        model.connectState.observe(viewLifecycleOwner, {
            if (it == ConnectionStateType.Connected) {
                startTimer()
                binding.textConnectTimer.visibility = View.VISIBLE
            } else {
                stopTimer()
                binding.textConnectTimer.visibility = View.GONE
            }
            if (it == ConnectionStateType.Failed) {
                binding.buttonConnDisconnect.setText(getString(R.string.conn_close_button))
            }
        })
        model.profileName.observe(viewLifecycleOwner, {
            binding.textConnectProfName.setText(it)
        })
        model.certValidity.observe(viewLifecycleOwner, {
            binding.textConnectCertValidity.setText(it)
        })
        model.certValidityColor.observe(viewLifecycleOwner, {
            // Null or transparent colours are ignored, so the text keeps its previous colour.
            if (it != null && it != Color.TRANSPARENT)
                binding.textConnectCertValidity.setTextColor(it)
        })
        model.gatewayIP.observe(viewLifecycleOwner, {
            binding.textConnectGateway.setText(it)
        })
        model.localIP.observe(viewLifecycleOwner, {
            binding.textConnectLocalIp.setText(it)
        })
        model.algorithm.observe(viewLifecycleOwner, {
            binding.textConnectAlgorithm.setText(it)
        })
        model.currentBpsSent.observe(viewLifecycleOwner, {
            binding.textConnectCurrentBpsSent.setText(it)
        })
        model.currentBpsRcv.observe(viewLifecycleOwner, {
            binding.textConnectCurrentBpsRcv.setText(it)
        })
        model.maxBpsSent.observe(viewLifecycleOwner, {
            binding.textConnectMaxBpsSent.setText(it)
        })
        model.maxBpsRcv.observe(viewLifecycleOwner, {
            binding.textConnectMaxBpsRcv.setText(it)
        })
        model.totalBytesSent.observe(viewLifecycleOwner, {
            binding.textConnectTotalBytesSent.setText(it)
        })
        model.totalBytesRcv.observe(viewLifecycleOwner, {
            binding.textConnectTotalBytesRcv.setText(it)
        })
        model.status.observe(viewLifecycleOwner, {
            binding.textConnectStatus.setText(it)
        })
        model.timer.observe(viewLifecycleOwner, {
            binding.textConnectTimer.setText(it)
        })
        model.connections.observe(viewLifecycleOwner, {
            adapter.submitList(it)
        })

        // Restarts the clock when the view is rebuilt during a timed session, for example after
        // rotation, without waiting for a connectState change.
        if (model.startTime > 0) {
            startTimer()
        }
    }

    override fun onClick(v: View?) {
        listener?.onProfileDisconnect(false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Enforces the host contract at attach time; a host without the interface crashes here.
        if (context is ProfileDisconnectListener)
            listener = context
        else throw RuntimeException("$context must implement ProfileDisconnectListener")
    }

    override fun onDetach() {
        super.onDetach()
        // The tick reads the model and reposts itself, so it is removed here. Clearing the
        // listener makes a late click do nothing.
        stopTimer()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding; observers bound to viewLifecycleOwner are removed at this point as
        // well.
        _binding = null
    }

    private val timerTask: Runnable = object : Runnable {
        override fun run() {
            // Example: diff 3,725,000 ms gives seconds 3725, then minutes 62 and seconds 5, then
            // hours 1 and minutes 2, which formats as "01:02:05". A diff of 65,000 ms formats as
            // "01:05".
            val diff: Long = (System.currentTimeMillis() - model.startTime)
            var seconds = diff / 1000
            var minutes: Long = 0
            var hours: Long = 0
            if (seconds >= 60) {
                minutes = seconds / 60
                seconds %= 60
            }
            if (minutes >= 60) {
                hours = minutes / 60
                minutes %= 60
            }
            if (hours > 0) {
                model.timer.value = String.format("%02d:%02d:%02d", hours, minutes, seconds)
            } else {
                model.timer.value = String.format("%02d:%02d", minutes, seconds)
            }
            // Counts ticks; once it exceeds 2, setCurrentTo0 runs on every tick unless updateAge
            // is lowered elsewhere.
            model.updateAge += 1
            if (model.updateAge > 2) {
                model.setCurrentTo0()
            }
            // Reposts itself so the tick repeats every 1000 ms until stopTimer removes it.
            timerHandler.postDelayed(this, 1000)
        }
    }

    private fun startTimer() {
        // Posts the first tick at once, and later ticks follow every 1000 ms. A running chain is
        // removed first, so the clock never ticks twice.
        timerHandler.removeCallbacks(timerTask)
        timerHandler.post(timerTask)
    }

    private fun stopTimer() {
        timerHandler.removeCallbacks(timerTask)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            ConnectFragment()
    }
}
