package com.selreto.roadwarrior.core;

import com.selreto.buddy.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static status hub between the VPN engine and the UI: the engine reports states, remotes, log
 * lines and byte counts here, and the registered listeners are called on the reporting thread.
 */
public class VpnStatus {

    public enum LogLevel { INFO, ERROR, WARNING, VERBOSE, DEBUG }

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_START,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL
    }

    public interface RemoteListener {
        /** remote is "address,port,proto". */
        void newRemote(String remote);
    }

    public interface StateListener {
        void updateState(String state, String logMessage, int resId, ConnectionStatus level);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final int MAX_LOG_ENTRIES = 1000;
    private static final LinkedList<LogItem> logBuffer = new LinkedList<>();

    private static final List<RemoteListener> remoteListeners = new CopyOnWriteArrayList<>();
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();

    /** Engine state name -> { string resource id, ConnectionStatus }. */
    private static final Map<String, Object[]> STATES = new HashMap<>();

    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long mLastIn = 0;
    private static long mLastOut = 0;

    /**
     * The running connection's last state { state, message, resId, level } and remote, null when
     * none runs: a listener that registers later learns them. The remote goes once, to the first
     * listener after a report that no listener heard (a connection started before the app's screen).
     */
    private static volatile Object[] mLastState;
    private static volatile String mLastRemote;
    private static volatile boolean mLastRemoteHeard;

    /** Time (ms) at which the state last became CONNECTED. */
    public static long mConnecttime = 0;

    static {
        state("CONNECTING", R.string.rw_state_connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        state("WAIT", R.string.rw_state_wait, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        state("RESOLVE", R.string.rw_state_resolve, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        state("TCP_CONNECT", R.string.rw_state_tcp_connect, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        state("RECONNECTING", R.string.rw_state_reconnecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        state("CONNECTRETRY", R.string.rw_state_waitconnectretry, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        state("AUTH", R.string.rw_state_auth, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        state("GET_CONFIG", R.string.rw_state_get_config, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        state("ASSIGN_IP", R.string.rw_state_assign_ip, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        state("ADD_ROUTES", R.string.rw_state_add_routes, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        state("AUTH_PENDING", R.string.rw_auth_pending, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
        state("CONNECTED", R.string.rw_state_connected, ConnectionStatus.LEVEL_CONNECTED);
        state("AUTH_FAILED", R.string.rw_state_auth_failed, ConnectionStatus.LEVEL_AUTH_FAILED);
        state("EXITING", R.string.rw_state_exiting, ConnectionStatus.LEVEL_NOTCONNECTED);
        state("NOPROCESS", R.string.rw_state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        state("NONETWORK", R.string.rw_state_nonetwork, ConnectionStatus.LEVEL_NONETWORK);
        state("SCREENOFF", R.string.rw_state_screenoff, ConnectionStatus.LEVEL_VPNPAUSED);
        state("USERPAUSE", R.string.rw_state_userpause, ConnectionStatus.LEVEL_VPNPAUSED);
    }

    private static void state(String name, int resId, ConnectionStatus level) {
        STATES.put(name, new Object[]{resId, level});
    }

    /** The string resource of an engine state name, R.string.unknown_state for others. */
    public static int getLocalizedState(String state) {
        Object[] s = STATES.get(state);
        return s == null ? R.string.unknown_state : (Integer) s[0];
    }

    /** The ConnectionStatus of an engine state name, UNKNOWN_LEVEL for others. */
    public static ConnectionStatus getLevel(String state) {
        Object[] s = STATES.get(state);
        return s == null ? ConnectionStatus.UNKNOWN_LEVEL : (ConnectionStatus) s[1];
    }

    /** Drops every registered listener (the UI registers its listeners again on each start). */
    public static void releaseOldListeners() {
        remoteListeners.clear();
        stateListeners.clear();
        logListeners.clear();
        byteCountListeners.clear();
    }

    public static void addRemoteListener(RemoteListener l) {
        if (!remoteListeners.contains(l)) remoteListeners.add(l);
        String remote = mLastRemote;
        if (remote != null && !mLastRemoteHeard) {
            mLastRemoteHeard = true;
            l.newRemote(remote);
        }
    }

    public static void addStateListener(StateListener l) {
        if (!stateListeners.contains(l)) stateListeners.add(l);
        Object[] s = mLastState;
        if (s != null)
            l.updateState((String) s[0], (String) s[1], (Integer) s[2], (ConnectionStatus) s[3]);
    }

    public static void addLogListener(LogListener l) {
        if (!logListeners.contains(l)) logListeners.add(l);
    }

    public static void addByteCountListener(ByteCountListener l) {
        if (!byteCountListeners.contains(l)) byteCountListeners.add(l);
    }

    /** Reports an engine state by name; resource and level come from the state table. */
    public static void updateStateString(String state, String msg) {
        updateStateString(state, msg, getLocalizedState(state), getLevel(state));
    }

    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        if (level == ConnectionStatus.LEVEL_CONNECTED && mLastLevel != ConnectionStatus.LEVEL_CONNECTED)
            mConnecttime = System.currentTimeMillis();
        if (level != ConnectionStatus.UNKNOWN_LEVEL)
            mLastLevel = level;
        state = state == null ? "" : state;
        msg = msg == null ? "" : msg;
        if (level == ConnectionStatus.LEVEL_NOTCONNECTED)
            mLastRemote = null;
        mLastState = mLastRemote == null ? null : new Object[]{state, msg, resId, level};
        for (StateListener l : stateListeners)
            l.updateState(state, msg, resId, level);
    }

    /** Reports the remote being tried, as "address,port,proto". */
    public static void updateRemote(String remote) {
        mLastRemote = remote;
        mLastRemoteHeard = !remoteListeners.isEmpty();
        for (RemoteListener l : remoteListeners)
            l.newRemote(remote);
    }

    /** Reports the engine's total byte counts; the differences to the last report are computed here. */
    public static synchronized void updateByteCount(long in, long out) {
        long diffIn = in >= mLastIn ? in - mLastIn : in;
        long diffOut = out >= mLastOut ? out - mLastOut : out;
        mLastIn = in;
        mLastOut = out;
        for (ByteCountListener l : byteCountListeners)
            l.updateByteCount(in, out, diffIn, diffOut);
    }

    public static void newLogItem(LogItem item) {
        synchronized (logBuffer) {
            logBuffer.add(item);
            if (logBuffer.size() > MAX_LOG_ENTRIES)
                logBuffer.removeFirst();
        }
        for (LogListener l : logListeners)
            l.newLog(item);
    }

    public static void logInfo(String message) {
        newLogItem(new LogItem(LogLevel.INFO, message));
    }

    public static void logInfo(int resId, Object... args) {
        newLogItem(new LogItem(LogLevel.INFO, resId, args));
    }

    public static void logWarning(String message) {
        newLogItem(new LogItem(LogLevel.WARNING, message));
    }

    public static void logError(String message) {
        newLogItem(new LogItem(LogLevel.ERROR, message));
    }

    public static void logError(int resId, Object... args) {
        newLogItem(new LogItem(LogLevel.ERROR, resId, args));
    }

    public static void logException(Throwable e) {
        logError(e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    /** A copy of the kept log lines, oldest first. */
    public static LogItem[] getLogBuffer() {
        synchronized (logBuffer) {
            return logBuffer.toArray(new LogItem[0]);
        }
    }

    public static void clearLog() {
        synchronized (logBuffer) {
            logBuffer.clear();
        }
    }
}
