/*
 * Holds the live state of the connection screen as LiveData for the UI: the chosen profile and
 * certificate, the connection state, addresses, traffic counters and a list of per-remote items.
 * An attempt begins with setConnecting, setExternalConnecting or setChecking, each of which calls
 * reset first. addRemote then appends one item per remote tried, and setConnected or setFailed
 * settle the statuses of those items. updateStats feeds raw byte counts that mapped LiveData turn
 * into readable strings, while save writes a snapshot to a Paper book under a fixed key on a
 * background thread and load restores it. Values are set with LiveData.value, so callers must be
 * on the main thread.
 */
package com.selreto.buddy.ui

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import com.selreto.buddy.R
import com.selreto.buddy.datasets.EECertificates
import com.selreto.buddy.datasets.certificates.EECertificate
import com.selreto.buddy.datasets.profiles.Connection
import com.selreto.buddy.datasets.profiles.Profile
import com.selreto.buddy.pki.CertificateValidation
import com.selreto.buddy.ui.profiles.ConnectionItemViewModel
import com.selreto.roadwarrior.core.RoadWarriorApplication
import com.selreto.roadwarrior.core.RoadWarriorService
import io.paperdb.Paper
import kotlin.concurrent.thread
import kotlin.math.max

class MainActivityConnectedViewModel : ViewModel() {
    /**
     * save never stores Failed; it writes NotConnected instead, so load treats a failed session
     * like no session.
     */
    enum class ConnectionStateType {
        NotConnected,
        Connecting,
        Connected,
        Reconnecting,
        Failed,
        ConnectivityCheck,
        ConnectivityCheckDone
    }

    /**
     * Set by setConnecting, setExternalConnecting and load; reset and setChecking leave it as it
     * was, and save stores only its id.
     */
    var certificate: EECertificate? = null
        private set

    /**
     * The four profile fields are written only by setProfileInfo, never by reset.
     */
    private val _profileName by lazy { MutableLiveData("") }
    val profileName: LiveData<String>
        get() = _profileName

    private val _profileID by lazy { MutableLiveData("") }
    val profileID: LiveData<String>
        get() = _profileID

    private val _certValidity by lazy { MutableLiveData("") }
    val certValidity: LiveData<String>
        get() = _certValidity

    /**
     * Holds a resolved colour int, not a resource id; 0 stands for no warning colour.
     */
    private val _certValidityColor by lazy { MutableLiveData(0) }
    val certValidityColor: LiveData<Int>
        get() = _certValidityColor

    /**
     * These are public and mutable, so callers outside this class may write them as well; reset
     * and load set them all.
     */
    val connectState by lazy { MutableLiveData(ConnectionStateType.NotConnected) }
    val gatewayIP by lazy { MutableLiveData("") }
    val managementIP by lazy { MutableLiveData("") }
    val localIP by lazy { MutableLiveData("") }
    val algorithm by lazy { MutableLiveData("") }
    val status by lazy { MutableLiveData("") }
    val timer by lazy { MutableLiveData("") }

    /**
     * Plain fields that are not observed. updateAge is zeroed by updateStats and on the first
     * setConnected, logConnPointStr is set by addRemote to the last remote's address, and all four
     * go through save and load.
     */
    var startTime = 0L
    var updateAge = 0
    var logConnPointStr = ""
    var year = ""

    /**
     * Raw numbers kept private; the UI only sees the formatted strings mapped from them below.
     */
    private val currentSent by lazy { MutableLiveData(0L) }
    private val currentRcv by lazy { MutableLiveData(0L) }
    private val maxSent by lazy { MutableLiveData(0L) }
    private val maxRcv by lazy { MutableLiveData(0L) }
    private val totalSent by lazy { MutableLiveData(0L) }
    private val totalRcv by lazy { MutableLiveData(0L) }

    /**
     * The four rates pass true as the second argument and add a "ps" suffix, while the two totals
     * pass false.
     */
    val currentBpsSent = currentSent.map { RoadWarriorService.humanReadableByteCount(it, true) + "ps" }
    val currentBpsRcv = currentRcv.map { RoadWarriorService.humanReadableByteCount(it, true) + "ps" }
    val maxBpsSent = maxSent.map { RoadWarriorService.humanReadableByteCount(it, true) + "ps" }
    val maxBpsRcv = maxRcv.map { RoadWarriorService.humanReadableByteCount(it, true) + "ps" }
    val totalBytesSent = totalSent.map { RoadWarriorService.humanReadableByteCount(it, false) }
    val totalBytesRcv = totalRcv.map { RoadWarriorService.humanReadableByteCount(it, false) }

    /**
     * One list instance is reused for the whole lifetime. Publishing reassigns the same reference
     * to _connections, so observers get the same object each time and must re-read its items.
     */
    private val connectionsList = mutableListOf<ConnectionItemViewModel>()
    private val _connections by lazy { MutableLiveData<List<ConnectionItemViewModel>>(connectionsList) }
    val connections: LiveData<List<ConnectionItemViewModel>>
        get() = _connections

    /**
     * Returns connection state, counters and the item list to their starting values; the profile
     * fields and certificate are kept, and callers set them right after.
     */
    private fun reset() {
        startTime = 0
        updateAge = 0
        logConnPointStr = ""
        year = ""

        connectState.value = ConnectionStateType.NotConnected
        gatewayIP.value = ""
        managementIP.value = ""
        localIP.value = ""
        algorithm.value = ""
        status.value = ""
        timer.value = ""

        currentSent.value = 0L
        currentRcv.value = 0L
        maxSent.value = 0L
        maxRcv.value = 0L
        totalSent.value = 0L
        totalRcv.value = 0L

        connectionsList.clear()
        _connections.value = connectionsList
    }

    /**
     * A null profile clears all four profile fields. A null cert leaves the validity text and
     * color untouched. Expiry statuses other than Warn and Expired clear the color.
     */
    private fun setProfileInfo(cert: EECertificate?, profile: Profile?) {
        profile?.let {
            _profileID.value = it.id
            _profileName.value = it.toString()

            // With a null cert, the text and colour from an earlier profile stay on screen.
            cert?.let {
                _certValidity.value = CertificateValidation.getExpiryString(cert.expiryDate)

                val context = RoadWarriorApplication.GetApplicationContext()
                // The status decides the colour: Warn gives the warning colour, Expired the error
                // colour, and any other status clears it to 0.
                when (CertificateValidation.getExpiryStatus(cert.expiryDate)) {
                    CertificateValidation.ExpiryType.Warn -> {
                        _certValidityColor.value = ContextCompat.getColor(context, R.color.colorTextWarning)
                    }
                    CertificateValidation.ExpiryType.Expired -> {
                        _certValidityColor.value = ContextCompat.getColor(context, R.color.colorTextError)
                    }
                    else -> {
                        // A valid certificate drops the colour of an earlier one.
                        _certValidityColor.value = 0
                    }
                }
            }
        } ?: run {
            _profileID.value = ""
            _profileName.value = ""
            _certValidity.value = ""
            _certValidityColor.value = 0
        }
    }

    /**
     * Snapshot of one list item, with the fields copied from ConnectionItemViewModel in save.
     */
    private data class ConnectionItemViewModelStorage(
        val address: String,
        val protocolUDP: Boolean,
        val port1194: Boolean,
        val connectionsErrorSet: Set<ConnectionItemViewModel.ErrorType>
    )

    /**
     * Flat, serialisable copy of the view model: LiveData become plain values, the state becomes
     * its enum name, and certificate and profile are kept only by id.
     */
    private data class ConnectedViewModelStorage(
        val startTime: Long,
        val updateAge: Int,
        val logConnPointStr: String,
        val year: String,

        val connectState: String,
        val gatewayIP: String,
        val managementIP: String,
        val localIP: String,
        val algorithm: String,
        val status: String,
        val timer: String,

        val currentSent: Long,
        val currentRcv: Long,
        val maxSent: Long,
        val maxRcv: Long,
        val totalSent: Long,
        val totalRcv: Long,

        val certID: String,
        val profileID: String,
        val connectionsDetails: List<ConnectionItemViewModelStorage>
    )

    /**
     * The snapshot is built on the calling thread, so all values are read before the background
     * write starts.
     */
    fun save() {
        /**
         * A null state falls back to NotConnected.
         */
        var connState = connectState.value ?: ConnectionStateType.NotConnected

        /* If the connection failed we want to resume the full connection process the next time */
        if (connState == ConnectionStateType.Failed)
            connState = ConnectionStateType.NotConnected

        val storage = ConnectedViewModelStorage(
            startTime,
            updateAge,
            logConnPointStr,
            year,
            connState.name,
            gatewayIP.value ?: "",
            managementIP.value ?: "",
            localIP.value ?: "",
            algorithm.value ?: "",
            status.value ?: "",
            timer.value ?: "",
            currentSent.value ?: 0L,
            currentRcv.value ?: 0L,
            maxSent.value ?: 0L,
            maxRcv.value ?: 0L,
            totalSent.value ?: 0L,
            totalRcv.value ?: 0L,
            certificate?.id ?: "",
            profileID.value ?: "",
            connectionsList.map {
                ConnectionItemViewModelStorage(
                    it.address,
                    it.protocolUDP,
                    it.port1194,
                    it.connErrorSet
                )
            }
        )

        /**
         * The disk write runs on a new thread so the caller is not blocked by Paper's I/O.
         */
        thread {
            Paper.book().write("ConnectedViewModelStorage", storage)
        }
    }


    /**
     * Any exception while reading or restoring is swallowed, which leaves whatever state was
     * already set.
     */
    fun load() {
        try {
            val storage = Paper.book().read<ConnectedViewModelStorage>("ConnectedViewModelStorage")
            storage?.let {
                // An unknown stored name maps to NotConnected, which then skips the restore.
                val connState = try {
                    ConnectionStateType.valueOf(storage.connectState)
                } catch (e: Exception) {
                    ConnectionStateType.NotConnected
                }

                if (connState == ConnectionStateType.NotConnected) {
                    /* nothing to do, skip load */
                } else {
                    startTime = storage.startTime
                    updateAge = storage.updateAge
                    logConnPointStr = storage.logConnPointStr
                    year = storage.year

                    connectState.value = connState
                    gatewayIP.value = storage.gatewayIP
                    managementIP.value = storage.managementIP
                    localIP.value = storage.localIP
                    algorithm.value = storage.algorithm
                    status.value = storage.status
                    timer.value = storage.timer

                    currentSent.value = storage.currentSent
                    currentRcv.value = storage.currentRcv
                    maxSent.value = storage.maxSent
                    maxRcv.value = storage.maxRcv
                    totalSent.value = storage.totalSent
                    totalRcv.value = storage.totalRcv

                    // If the certificate id or the profile id no longer resolves, the scalar
                    // fields above stay restored but the profile info and the item list do not.
                    certificate = EECertificates.get(storage.certID)
                    certificate?.let {
                        val profile = certificate?.getProfile(storage.profileID)
                        profile?.let {
                            setProfileInfo(certificate, profile)

                            connectionsList.clear()
                            // Restored items get true as the fourth argument, as addRemote items
                            // do, unlike the false that setChecking passes.
                            for (c in storage.connectionsDetails) {
                                connectionsList.add(
                                    ConnectionItemViewModel(
                                        c.address,
                                        c.protocolUDP,
                                        c.port1194,
                                        true,
                                        c.connectionsErrorSet.toMutableSet()
                                    )
                                )
                            }

                            // For Connected, setConnected keeps the restored startTime because the
                            // state is already Connected, then marks the last item Ok and the rest
                            // Error before publishing.
                            if (connState == ConnectionStateType.Connected) {
                                setConnected(startTime)
                            } else {
                                _connections.value = connectionsList
                            }
                        }
                    }
                }
            }

        } catch (e: Exception) {
            /* Error reading, just ignore */
        }
    }

    /**
     * Maxima only grow: with maxSent 500, a current_sent of 300 leaves 500, and a current_sent of
     * 800 raises it to 800.
     */
    fun updateStats(total_sent: Long, total_rcv: Long, current_sent: Long, current_rcv: Long) {
        updateAge = 0
        totalSent.value = total_sent
        totalRcv.value = total_rcv
        currentSent.value = current_sent
        currentRcv.value = current_rcv
        maxSent.value = max(current_sent, maxSent.value ?: 0L)
        maxRcv.value = max(current_rcv, maxRcv.value ?: 0L)

        fixIndicators()
    }

    /**
     * Only the current rates drop to zero; maxima and totals stay.
     */
    fun setCurrentTo0() {
        currentSent.value = 0
        currentRcv.value = 0
    }

    /**
     * Clears the profile's log so each attempt starts with a fresh log.
     */
    fun setConnecting(cert: EECertificate, prof: Profile) {
        reset()

        this.certificate = cert
        setProfileInfo(cert, prof)
        prof.log.clear()
        connectState.value = ConnectionStateType.Connecting
    }

    /**
     * Same as setConnecting, except that connectState stays NotConnected, as reset left it.
     */
    fun setExternalConnecting(cert: EECertificate, prof: Profile) {
        reset()

        this.certificate = cert
        setProfileInfo(cert, prof)
        prof.log.clear()
    }

    /**
     * While Connected, the last item must show Ok; the list is republished only when that status
     * actually changes.
     */
    private fun fixIndicators() {
        if (connectState.value == ConnectionStateType.Connected &&
            connectionsList.isNotEmpty() &&
            connectionsList.last().checkStatus != ConnectionItemViewModel.StatusType.Ok
        ) {
            connectionsList.last().checkStatus = ConnectionItemViewModel.StatusType.Ok
            _connections.value = connectionsList
        }
    }

    fun addRemote(remoteStr: String) {
        val parts = remoteStr.split(",")

        var address = "unknown"
        var port1194 = true
        var udp = true
        if (parts.size >= 3) {
            address = parts[0]
            port1194 = (parts[1] == "1194")
            udp = parts[2].startsWith("udp", true)
        }
        logConnPointStr = address

        // Moving on to a new remote marks the previous one as Error, and it gets ServerPoll only
        // when no other error has been recorded for it.
        if (connectionsList.isNotEmpty()) {
            connectionsList.last().checkStatus = ConnectionItemViewModel.StatusType.Error
            if (connectionsList.last().connErrorSet.isEmpty())
            connectionsList.last().addConnError(ConnectionItemViewModel.ErrorType.ServerPoll)
        }
        connectionsList.add(ConnectionItemViewModel(address, udp, port1194, true))
        _connections.value = connectionsList

        // If the state is already Connected, this marks the item just added as Ok straight away.
        fixIndicators()
    }

    /**
     * Only the first call records start_time and zeroes updateAge; repeated calls keep the
     * original start. Every item is set to Error, then the last one to Ok.
     */
    fun setConnected(start_time: Long) {
        if (connectState.value != ConnectionStateType.Connected) {
            connectState.value = ConnectionStateType.Connected
            startTime = start_time
            updateAge = 0
        }
        for (connection in connectionsList) {
            connection.checkStatus = ConnectionItemViewModel.StatusType.Error
        }
        if (connectionsList.isNotEmpty()) {
            connectionsList.last().checkStatus =
                ConnectionItemViewModel.StatusType.Ok
        }

        _connections.value = connectionsList

        fixIndicators()
    }

    /**
     * The last item gets ServerPoll only if it has no error yet. The save that follows stores the
     * state as NotConnected.
     */
    fun setFailed() {
        for (connection in connectionsList) {
            connection.checkStatus = ConnectionItemViewModel.StatusType.Error
        }

        if (connectionsList.isNotEmpty() && connectionsList.last().connErrorSet.isEmpty())
            connectionsList.last().addConnError(ConnectionItemViewModel.ErrorType.ServerPoll)
        _connections.value = connectionsList
        connectState.value = ConnectionStateType.Failed

        save()
    }

    /**
     * An empty list adds nothing but still republishes; exceptions from the item are ignored.
     */
    fun addConnectionError(error: ConnectionItemViewModel.ErrorType) {
        try {
            if (connectionsList.isNotEmpty())
                connectionsList.last().addConnError(error)
            _connections.value = connectionsList
        } catch (e: Exception) {
            // ignored
        }
    }

    /**
     * Only the most recent item is checked; an empty list or an exception gives false.
     */
    fun connectionErrorContains(error: ConnectionItemViewModel.ErrorType): Boolean {
        try {
            if (connectionsList.isNotEmpty()) {
                return connectionsList.last().connErrorContains(error)
            }
        } catch (e: Exception) {
            //ignored
        }
        return false
    }

    /**
     * last() throws NoSuchElementException if no remote has been added yet.
     */
    fun showOCSPRequesterString(str: String) {
        connectionsList.last().addOCSPText(str)
    }

    /**
     * Builds the list from every connection of every device of the profile, sorted by Connection's
     * natural order. The certificate field is not set here.
     */
    fun setChecking(prof: Profile) {
        reset()
        connectState.value = ConnectionStateType.ConnectivityCheck
        setProfileInfo(prof.certificate, prof)
        val conn = prof.devices.flatMap { it.connections }.sorted()

        connectionsList.clear()
        connectionsList.addAll(conn.map {
            val vm = ConnectionItemViewModel(
                it.address,
                it.protocol == Connection.ProtocolType.UDP,
                it.port == Connection.PortType.P1194,
                false
            )
            // None marks a connection not yet checked; setCheckStatus fills in results later.
            vm.checkStatus = ConnectionItemViewModel.StatusType.None

            vm
        })

        _connections.value = connectionsList
    }

    /**
     * The index must be valid for the current list, and it follows the sorted order built by
     * setChecking; an index out of range throws.
     */
    fun setCheckStatus(index: Int, status: ConnectionItemViewModel.StatusType, time: Long) {
        connectionsList[index].checkStatus = status
        connectionsList[index].time = time
        _connections.value = connectionsList
    }
}
