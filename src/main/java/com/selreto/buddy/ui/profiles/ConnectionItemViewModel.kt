/*
 * Holds the display state of one server endpoint row for data binding: a fixed address, a UDP/TCP
 * flag, a port flag and a connect mode, plus a mutable check status, a measured time, a set of
 * connection errors and an OCSP message. The bindable getters turn this state into View visibility
 * constants and display strings. Each setter or add method calls notifyPropertyChanged for the
 * bindable values that depend on what it changed. connectMode decides which result shows: the
 * timing in check mode, the error text in connect mode.
 */
package com.selreto.buddy.ui.profiles

import android.view.View

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable

import com.selreto.buddy.BR
import com.selreto.buddy.R
import com.selreto.roadwarrior.core.RoadWarriorApplication

/**
 * Since checkStatus and time are body properties, a copy() made from this data class starts again
 * at Busy and 0. equals and hashCode are overridden below so that they also cover those two
 * fields.
 */
data class ConnectionItemViewModel(val address: String, val protocolUDP: Boolean, val port1194: Boolean, private val connectMode: Boolean, val connErrorSet: MutableSet<ErrorType> = mutableSetOf()) : BaseObservable() {
    /**
     * Busy is the starting value. Each of Busy, Ok and Error turns on one indicator, and None
     * hides all three.
     */
    enum class StatusType {None, Busy, Ok, Error}

    enum class ErrorType {
        CipherMismatch,
        ConfigCipherNotAllowed,
        DnsUnreachable,
        HostnameResolve,
        Internal,
        InvalidCa,
        InvalidCertificate,
        InvalidProtocol,
        NoPushReply1,
        NoPushReply2,
        ProxyPoll,
        PushedConfigError,
        ServerPoll,
        TapUnavailable,
        TlsUnknown,
        ConnTimeout,
        NoRoute,
    }

    /**
     * The row name is the toString form, for example "gw:1194 (UDP)".
     */
    @Bindable
    fun getConnItemName(): String = toString()

    /**
     * For any status, at most one of the three indicator getters returns VISIBLE.
     */
    @Bindable
    fun getCheckStatusBusy() = if (checkStatus == StatusType.Busy) View.VISIBLE else View.GONE

    @Bindable
    fun getCheckStatusOk() = if (checkStatus == StatusType.Ok) View.VISIBLE else View.GONE

    @Bindable
    fun getCheckStatusError() = if (checkStatus == StatusType.Error) View.VISIBLE else View.GONE

    /**
     * %d formats the value in the default locale, so a time of 37 gives "37 ms".
     */
    @Bindable
    fun getCheckTime() = String.format("%d ms", time)

    /**
     * The timing shows only after a successful check and never in connect mode.
     */
    @Bindable
    fun getCheckTimeVisibility() = if (checkStatus == StatusType.Ok && !connectMode) View.VISIBLE else View.GONE

    /**
     * The text shows only in connect mode, and only when there is at least one error or some OCSP
     * text. In check mode it stays GONE even when errors are recorded.
     */
    @Bindable
    fun getConnErrorTextVisibility() = if ((connErrorSet.isNotEmpty() || ocspText.length > 0) && connectMode) View.VISIBLE else View.GONE

    @Bindable
    fun getConnErrorText(): String {
        val context = RoadWarriorApplication.GetApplicationContext()
        val text = StringBuilder()

        if (ocspText.length > 0) {
            text.append(ocspText)
            text.append('\n')
        }

        connErrorSet.forEach { e ->
            text.append(context.getString(when (e) {
                ConnectionItemViewModel.ErrorType.CipherMismatch -> R.string.conn_error_cipher_mismatch
                ConnectionItemViewModel.ErrorType.ConfigCipherNotAllowed -> R.string.conn_error_config_cipher_not_allowed
                ConnectionItemViewModel.ErrorType.DnsUnreachable -> R.string.conn_error_dns_unreachable
                ConnectionItemViewModel.ErrorType.HostnameResolve -> R.string.conn_error_hostname_resolve
                ConnectionItemViewModel.ErrorType.Internal -> R.string.conn_error_internal
                ConnectionItemViewModel.ErrorType.InvalidCa -> R.string.conn_error_invalid_ca
                ConnectionItemViewModel.ErrorType.InvalidCertificate -> R.string.conn_error_invalid_certificate
                ConnectionItemViewModel.ErrorType.InvalidProtocol -> R.string.conn_error_invalid_protocol
                ConnectionItemViewModel.ErrorType.NoPushReply1 -> R.string.conn_error_no_push_reply1
                ConnectionItemViewModel.ErrorType.NoPushReply2 -> R.string.conn_error_no_push_reply2
                ConnectionItemViewModel.ErrorType.ProxyPoll -> R.string.conn_error_proxy_poll
                ConnectionItemViewModel.ErrorType.PushedConfigError -> R.string.conn_error_pushed_config_error
                ConnectionItemViewModel.ErrorType.ServerPoll -> R.string.conn_error_server_poll
                ConnectionItemViewModel.ErrorType.TapUnavailable -> R.string.conn_error_tap_unavailable
                ConnectionItemViewModel.ErrorType.TlsUnknown -> R.string.conn_error_tls_unknown
                ConnectionItemViewModel.ErrorType.ConnTimeout -> R.string.conn_error_conn_timeout
                ConnectionItemViewModel.ErrorType.NoRoute -> R.string.conn_error_no_route
            }))
            text.append('\n')
        }

        return text.toString().trim()
    }

    /**
     * A false port1194 means port 443. For example, port1194=false with protocolUDP=true gives
     * "addr:443 (UDP)". The adapter's diff uses this string as row identity, so changing the
     * format changes which rows count as the same item.
     */
    override fun toString(): String {
        val port = if (port1194) "1194" else "443"
        val protocol = if (protocolUDP) "UDP" else "TCP"

        return "$address:$port ($protocol)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // This compares exact classes, so an instance of a subclass never equals an instance of
        // this class.
        if (javaClass != other?.javaClass) return false

        other as ConnectionItemViewModel

        if (address != other.address) return false
        if (protocolUDP != other.protocolUDP) return false
        if (port1194 != other.port1194) return false
        if (connectMode != other.connectMode) return false
        if (checkStatus != other.checkStatus) return false
        if (time != other.time) return false
        if (connErrorSet != other.connErrorSet) return false

        return true
    }

    /**
     * Hashes the same seven fields that equals compares. checkStatus, time and the error set can
     * change, so the hash changes after updates.
     */
    override fun hashCode(): Int {
        var result = address.hashCode()

        result = 31 * result + protocolUDP.hashCode()
        result = 31 * result + port1194.hashCode()
        result = 31 * result + connectMode.hashCode()
        result = 31 * result + checkStatus.hashCode()
        result = 31 * result + time.hashCode()
        result = 31 * result + connErrorSet.hashCode()

        return result
    }

    var checkStatus: StatusType = StatusType.Busy
        set(status) {
            // An unchanged value sends no notifications. A real change refreshes the three
            // indicators and the timing visibility, because all four depend on the status.
            if (status != field) {
                field = status

                notifyPropertyChanged(BR.checkStatusBusy)
                notifyPropertyChanged(BR.checkStatusOk)
                notifyPropertyChanged(BR.checkStatusError)
                notifyPropertyChanged(BR.checkTimeVisibility)
            }
        }

    var time: Long = 0
        set(new_time) {
            // Only checkTime is notified, because the timing visibility depends on the status, not
            // on the time.
            if (new_time != field) {
                field = new_time

                notifyPropertyChanged(BR.checkTime)
            }
        }

    private var ocspText: String = ""

    fun addConnError(error: ErrorType) {
        // Adding an error that is already in the set leaves the set unchanged but still sends both
        // notifications.
        connErrorSet.add(error)

        notifyPropertyChanged(BR.connErrorTextVisibility)
        notifyPropertyChanged(BR.connErrorText)
    }

    fun addConnErrors(errors: Set<ErrorType>) {
        connErrorSet.addAll(errors)

        notifyPropertyChanged(BR.connErrorTextVisibility)
        notifyPropertyChanged(BR.connErrorText)
    }

    fun connErrorContains(error: ErrorType): Boolean = connErrorSet.contains(error)

    fun addOCSPText(str: String) {
        // This replaces any earlier text rather than appending to it. Passing an empty string
        // removes the OCSP line, and in connect mode it hides the text when the set is empty.
        ocspText = str

        notifyPropertyChanged(BR.connErrorTextVisibility)
        notifyPropertyChanged(BR.connErrorText)
    }
}
