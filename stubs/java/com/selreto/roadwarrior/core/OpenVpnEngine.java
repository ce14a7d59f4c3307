/*
 * Stand-in for the OpenVPN engine (in the real app a native OpenVPN process that RoadWarriorService
 * runs), on the test and start class path only, never in the app. It speaks no OpenVPN: it reads
 * the profile's config, tries its connections in order against the gateway stand-in
 * com.selreto.stubs.VpnGatewayStub with that stub's small protocol (see there), and reports
 * remotes, states, log lines and byte counts through VpnStatus the way the real engine does.
 */
package com.selreto.roadwarrior.core;

import android.os.ParcelFileDescriptor;

import com.selreto.roadwarrior.VpnProfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads from the config: the {@code remote <host> <port> [udp|tcp-client]} lines (in
 * {@code <connection>} blocks or not, in order; a {@code proto} line in a block sets the protocol),
 * {@code data-ciphers}, {@code connect-retry <seconds> [max]} and {@code connect-retry-max <n>}
 * (absent: endless, as for always-on profiles).
 * <p>
 * Per connection: remote "host,port,proto", RESOLVE, TCP_CONNECT (tcp), WAIT, the hello; a gateway
 * that gives no push within {@link #TIMEOUT_PROPERTY} ms (default 2000; the config's
 * server-poll-timeout is not used) or refuses gets a log line and RECONNECTING
 * ("server_poll" or "init_instance"), and the next connection is tried. After each round of all
 * connections: CONNECTRETRY (message: the seconds waited; {@link #RETRY_PROPERTY} ms overrides the
 * config's connect-retry) and another round, up to connect-retry-max rounds; then an error line and
 * run() returns without EXITING, so the service's NOPROCESS is the app's failure signal.
 * <p>
 * On a push: AUTH, GET_CONFIG, the "Data Channel: cipher" line, ASSIGN_IP, ADD_ROUTES, CONNECTED
 * "SUCCESS,&lt;tunnel address&gt;,&lt;gateway address&gt;,&lt;port&gt;,,,&lt;management address&gt;",
 * then a keepalive every second and the totals of the bytes really exchanged every
 * {@link RoadWarriorManagement#BYTECOUNT_INTERVAL} s. A gateway that stops answering for three
 * timeouts, or closes the TCP connection, restarts the connection (RECONNECTING "ping-restart" or
 * "connection-reset"; the connections are tried again from the first).
 * <p>
 * pause(reason) reports SCREENOFF / NONETWORK / USERPAUSE at once and drops the connection;
 * resume() (unless the pause callback says it should not run) and reconnect() report RECONNECTING
 * and connect again. stopVPN ends run(), which reports EXITING unless the connection is being
 * replaced. Commands take effect within {@link #SLICE_MS} ms (during a TCP connect, within the
 * timeout). The service is used only for protect() and VpnService.Builder, both optional.
 */
public class OpenVpnEngine implements RoadWarriorManagement, Runnable {

    /** System property: ms to wait for a gateway's answer (default 2000). */
    public static final String TIMEOUT_PROPERTY = "roadwarrior.engine.timeout.ms";
    /** System property: ms to wait between rounds of connections (default: the config's). */
    public static final String RETRY_PROPERTY = "roadwarrior.engine.retry.ms";

    static final String MAGIC = "RWGW1";
    static final int SLICE_MS = 200;
    private static final int KEEPALIVE_MS = 1000;

    private static final class Remote {
        final String host;
        final int port;
        final String proto;

        Remote(String host, int port, String proto) {
            this.host = host;
            this.port = port;
            this.proto = proto;
        }

        boolean tcp() {
            return proto.startsWith("tcp");
        }
    }

    private final RoadWarriorService service;
    private final List<Remote> remotes = new ArrayList<>();
    private String ciphers = "AES-256-GCM";
    private int retrySeconds = 5;
    private int retryMaxSeconds = 300;
    private int retryMaxRounds = 0;
    private final int timeoutMs = Integer.getInteger(TIMEOUT_PROPERTY, 2000);

    private final Object lock = new Object();
    /** Raised by every command; reports of an older generation are dropped. */
    private int generation;
    private boolean stopped;
    private boolean replaced;
    private pauseReason paused;
    /** Why run() connects again (the RECONNECTING message), null for the first connect. */
    private String restartReason;
    private PausedStateCallback pauseCallback;

    private long bytesIn;
    private long bytesOut;
    private ParcelFileDescriptor tun;

    public OpenVpnEngine(RoadWarriorService service, VpnProfile profile) {
        this.service = service;
        parseConfig(profile.ConfigFile == null ? "" : profile.ConfigFile);
    }

    private void parseConfig(String config) {
        String blockProto = null;
        int blockStart = -1;
        for (String raw : config.split("\n")) {
            String[] w = raw.trim().split("\\s+");
            switch (w[0]) {
                case "<connection>":
                    blockProto = null;
                    blockStart = remotes.size();
                    break;
                case "</connection>":
                    blockStart = -1;
                    break;
                case "proto":
                    if (w.length > 1 && blockStart >= 0) {
                        blockProto = w[1];
                        for (int i = blockStart; i < remotes.size(); i++)
                            remotes.set(i, new Remote(remotes.get(i).host, remotes.get(i).port, blockProto));
                    }
                    break;
                case "remote":
                    if (w.length > 1)
                        remotes.add(new Remote(w[1], w.length > 2 ? parseInt(w[2], 1194) : 1194,
                                w.length > 3 ? w[3] : blockProto != null ? blockProto : "udp"));
                    break;
                case "data-ciphers":
                    if (w.length > 1)
                        ciphers = w[1];
                    break;
                case "connect-retry":
                    if (w.length > 1)
                        retrySeconds = parseInt(w[1], retrySeconds);
                    if (w.length > 2)
                        retryMaxSeconds = parseInt(w[2], retryMaxSeconds);
                    break;
                case "connect-retry-max":
                    if (w.length > 1)
                        retryMaxRounds = parseInt(w[1], 0);
                    break;
                default:
                    break;
            }
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ---- RoadWarriorManagement ----

    @Override
    public void pause(pauseReason reason) {
        synchronized (lock) {
            if (stopped || reason == null || reason == paused)
                return;
            generation++;
            paused = reason;
            String state = reason == pauseReason.screenOff ? "SCREENOFF"
                    : reason == pauseReason.noNetwork ? "NONETWORK" : "USERPAUSE";
            VpnStatus.updateStateString(state, "");
            lock.notifyAll();
        }
    }

    @Override
    public void resume() {
        synchronized (lock) {
            if (stopped || paused == null)
                return;
            if (pauseCallback != null && !pauseCallback.shouldBeRunning())
                return;
            generation++;
            paused = null;
            restartReason = "SIGUSR1";
            lock.notifyAll();
        }
    }

    @Override
    public void reconnect() {
        synchronized (lock) {
            if (stopped)
                return;
            generation++;
            paused = null;
            restartReason = "SIGUSR1";
            lock.notifyAll();
        }
    }

    @Override
    public void setPauseCallback(PausedStateCallback pausedStateCallback) {
        synchronized (lock) {
            pauseCallback = pausedStateCallback;
        }
    }

    @Override
    public boolean stopVPN(boolean replaceConnection) {
        synchronized (lock) {
            if (stopped)
                return false;
            generation++;
            stopped = true;
            replaced = replaceConnection;
            lock.notifyAll();
            return true;
        }
    }

    @Override
    public void networkChange(boolean networkOnline) {
        if (networkOnline)
            resume();
        else
            pause(pauseReason.noNetwork);
    }

    // ---- the connection ----

    @Override
    public void run() {
        try {
            if (remotes.isEmpty()) {
                VpnStatus.logError("Error: no remote in the configuration, exiting");
                return;
            }
            while (true) {
                int gen;
                String why;
                synchronized (lock) {
                    while (paused != null && !stopped)
                        lock.wait();
                    if (stopped)
                        break;
                    gen = generation;
                    why = restartReason;
                    restartReason = null;
                }
                if (why != null) {
                    VpnStatus.logInfo("SIGUSR1[soft," + why + "] received, process restarting");
                    report(gen, "RECONNECTING", why);
                }
                Link link = connectRounds(gen);
                if (link == null) {
                    if (isCurrent(gen))
                        return; // every round failed: the failure path
                    continue; // a command came
                }
                String end = keepAlive(gen, link);
                synchronized (lock) {
                    if (end != null && restartReason == null && isCurrent(gen))
                        restartReason = end;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            closeTun();
            boolean exiting;
            synchronized (lock) {
                exiting = stopped && !replaced;
            }
            if (exiting) {
                VpnStatus.logInfo("SIGTERM[hard,] received, process exiting");
                VpnStatus.updateStateString("EXITING", "SIGTERM");
            }
        }
    }

    /** All rounds of all connections: the connected link, or null (failed, or a command came). */
    private Link connectRounds(int gen) throws InterruptedException {
        for (int round = 1; ; round++) {
            for (Remote remote : remotes) {
                if (!isCurrent(gen))
                    return null;
                Link link = attempt(gen, remote);
                if (link != null)
                    return link;
            }
            if (retryMaxRounds > 0 && round >= retryMaxRounds) {
                VpnStatus.logError("All connections have been connect-retry-max (" + retryMaxRounds
                        + ") times unsuccessful, exiting");
                return null;
            }
            int seconds = Math.min(retryMaxSeconds, retrySeconds << Math.min(Math.max(round - 5, 0), 16));
            long waitMs = Long.getLong(RETRY_PROPERTY, seconds * 1000L);
            report(gen, "CONNECTRETRY", String.valueOf((waitMs + 999) / 1000));
            long until = System.currentTimeMillis() + waitMs;
            synchronized (lock) {
                for (long left = waitMs; left > 0 && generation == gen;
                     left = until - System.currentTimeMillis())
                    lock.wait(left);
            }
        }
    }

    /** One try of one connection: the link after the gateway's push, else null. */
    private Link attempt(int gen, Remote remote) {
        VpnStatus.updateRemote(remote.host + "," + remote.port + "," + remote.proto);
        report(gen, "RESOLVE", "");
        InetAddress address;
        try {
            address = InetAddress.getByName(remote.host);
        } catch (UnknownHostException e) {
            VpnStatus.logError("RESOLVE: Cannot resolve host address: " + remote.host + ":" + remote.port
                    + " (" + e.getMessage() + ")");
            report(gen, "RECONNECTING", "init_instance");
            return null;
        }
        String peer = "[" + (address instanceof Inet6Address ? "AF_INET6" : "AF_INET") + "]"
                + address.getHostAddress() + ":" + remote.port;
        Link link;
        if (remote.tcp()) {
            report(gen, "TCP_CONNECT", "");
            try {
                link = new TcpLink(address, remote.port, timeoutMs);
            } catch (IOException e) {
                VpnStatus.logError("TCP: connect to " + peer + " failed: " + errorText(e));
                report(gen, "RECONNECTING", "init_instance");
                return null;
            }
            VpnStatus.logInfo("TCP connection established with " + peer);
        } else {
            try {
                link = new UdpLink(address, remote.port);
            } catch (IOException e) {
                VpnStatus.logError("UDP link to " + peer + " failed: " + errorText(e));
                report(gen, "RECONNECTING", "init_instance");
                return null;
            }
            VpnStatus.logInfo("UDPv4 link remote: " + peer);
        }
        report(gen, "WAIT", "");
        String push = null;
        String failure = "server_poll";
        try {
            link.send(MAGIC + " HELLO " + ciphers);
            long until = System.currentTimeMillis() + timeoutMs;
            while (push == null && isCurrent(gen) && System.currentTimeMillis() < until) {
                String m = link.receive((int) Math.max(1, Math.min(SLICE_MS, until - System.currentTimeMillis())));
                if (m != null && m.startsWith(MAGIC + " PUSH"))
                    push = m;
            }
            if (push == null && isCurrent(gen))
                VpnStatus.logInfo("Server poll timeout, trying next remote entry...");
        } catch (PortUnreachableException e) {
            VpnStatus.logInfo("read UDPv4 [ECONNREFUSED]: Connection refused");
        } catch (IOException e) {
            VpnStatus.logInfo("Connection reset, restarting [" + errorText(e) + "]");
            failure = "connection-reset";
        }
        if (push == null) {
            link.close();
            report(gen, "RECONNECTING", failure);
            return null;
        }

        String tunnel = pushed(push, "ifconfig");
        String management = pushed(push, "management");
        String cipher = pushed(push, "cipher");
        boolean ok = report(gen, "AUTH", "")
                && report(gen, "GET_CONFIG", "");
        if (ok) {
            VpnStatus.logInfo("PUSH: Received control message: 'PUSH_REPLY,ifconfig " + tunnel
                    + ",cipher " + cipher + "'");
            Matcher bits = Pattern.compile("-(\\d+)-").matcher(cipher);
            VpnStatus.logInfo("Data Channel: cipher '" + cipher + "' initialized"
                    + (bits.find() ? " with " + bits.group(1) + " bit key" : ""));
            ok = report(gen, "ASSIGN_IP", "," + tunnel);
        }
        if (ok) {
            openTun(tunnel);
            ok = report(gen, "ADD_ROUTES", "")
                    && report(gen, "CONNECTED", "SUCCESS," + tunnel + "," + address.getHostAddress()
                    + "," + remote.port + ",,," + management);
        }
        if (!ok) {
            link.close();
            return null;
        }
        VpnStatus.logInfo("Initialization Sequence Completed");
        return link;
    }

    /**
     * The connected session: keepalives and byte counts until a command (null) or the gateway is
     * lost (the restart reason).
     */
    private String keepAlive(int gen, Link link) {
        long now = System.currentTimeMillis();
        long nextPing = now;
        long nextCount = now + BYTECOUNT_INTERVAL * 1000L;
        long lastAnswer = now;
        int seq = 0;
        try {
            while (isCurrent(gen)) {
                now = System.currentTimeMillis();
                if (now >= nextPing) {
                    link.send(MAGIC + " PING " + (++seq) + " keepalive-padding-0123456789abcdef");
                    nextPing += KEEPALIVE_MS;
                }
                if (now >= nextCount) {
                    synchronized (lock) {
                        if (generation == gen)
                            VpnStatus.updateByteCount(bytesIn, bytesOut);
                    }
                    nextCount += BYTECOUNT_INTERVAL * 1000L;
                }
                if (now - lastAnswer > 3L * Math.max(timeoutMs, KEEPALIVE_MS)) {
                    VpnStatus.logInfo("Inactivity timeout (--ping-restart), restarting");
                    return "ping-restart";
                }
                if (link.receive((int) Math.max(1, Math.min(SLICE_MS, nextPing - now))) != null)
                    lastAnswer = System.currentTimeMillis();
            }
            link.send(MAGIC + " BYE");
            return null;
        } catch (PortUnreachableException e) {
            VpnStatus.logInfo("read UDPv4 [ECONNREFUSED]: Connection refused");
            return "ping-restart";
        } catch (IOException e) {
            VpnStatus.logInfo("Connection reset, restarting [" + errorText(e) + "]");
            return "connection-reset";
        } finally {
            link.close();
            closeTun();
        }
    }

    private static String pushed(String push, String key) {
        for (String w : push.split(" "))
            if (w.startsWith(key + "="))
                return w.substring(key.length() + 1);
        return "";
    }

    private static String errorText(IOException e) {
        if (e instanceof SocketTimeoutException)
            return "Connection timed out";
        if (e instanceof java.net.NoRouteToHostException)
            return "No route to host";
        if (e instanceof EOFException)
            return "connection closed by the gateway";
        String m = e.getMessage();
        return m == null || m.isEmpty() ? "Unknown Error" : m;
    }

    private boolean isCurrent(int gen) {
        synchronized (lock) {
            return generation == gen;
        }
    }

    /** Reports a state unless a command came since gen; false when it came. */
    private boolean report(int gen, String state, String msg) {
        synchronized (lock) {
            if (generation != gen)
                return false;
            VpnStatus.updateStateString(state, msg);
            return true;
        }
    }

    // ---- what the engine asks of the service (none of it needed for the stand-in to run) ----

    private void protect(Socket s) {
        try {
            if (service != null)
                service.protect(s);
        } catch (Throwable ignored) {
            // not available in this host
        }
    }

    private void protect(DatagramSocket s) {
        try {
            if (service != null)
                service.protect(s);
        } catch (Throwable ignored) {
            // not available in this host
        }
    }

    /**
     * Opens the tun through VpnService.Builder where the host gives one; under Robolectric
     * establish() returns null and the engine runs without it. (addRoute(String, int) would need
     * Android's InetAddress.parseNumericAddress, hence InetAddress here.)
     */
    private void openTun(String address) {
        closeTun();
        if (service == null)
            return;
        try {
            InetAddress a = InetAddress.getByName(address);
            tun = service.new Builder()
                    .addAddress(a, a instanceof Inet6Address ? 128 : 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .establish();
        } catch (Throwable e) {
            tun = null;
        }
    }

    private void closeTun() {
        ParcelFileDescriptor t = tun;
        tun = null;
        if (t != null) {
            try {
                t.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- links: counted messages over UDP or TCP ----

    private abstract class Link {
        abstract void send(String message) throws IOException;

        /** The next message within timeoutMs, or null. */
        abstract String receive(int timeoutMs) throws IOException;

        abstract void close();
    }

    private final class UdpLink extends Link {
        private final DatagramSocket socket;
        private final byte[] buffer = new byte[2048];

        UdpLink(InetAddress address, int port) throws IOException {
            socket = new DatagramSocket();
            protect(socket);
            socket.connect(new InetSocketAddress(address, port));
        }

        @Override
        void send(String message) throws IOException {
            byte[] b = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(b, b.length));
            bytesOut += b.length;
        }

        @Override
        String receive(int timeoutMs) throws IOException {
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            socket.setSoTimeout(timeoutMs);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                return null;
            }
            bytesIn += p.getLength();
            return new String(buffer, 0, p.getLength(), StandardCharsets.UTF_8);
        }

        @Override
        void close() {
            socket.close();
        }
    }

    private final class TcpLink extends Link {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;

        TcpLink(InetAddress address, int port, int timeoutMs) throws IOException {
            socket = new Socket();
            protect(socket);
            try {
                socket.connect(new InetSocketAddress(address, port), timeoutMs);
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        }

        @Override
        void send(String message) throws IOException {
            byte[] b = message.getBytes(StandardCharsets.UTF_8);
            out.writeShort(b.length);
            out.write(b);
            out.flush();
            bytesOut += 2 + b.length;
        }

        @Override
        String receive(int timeoutMs) throws IOException {
            // Only the first byte may time out, so no frame is ever read in part.
            socket.setSoTimeout(timeoutMs);
            int high;
            try {
                high = in.read();
            } catch (SocketTimeoutException e) {
                return null;
            }
            if (high < 0)
                throw new EOFException();
            socket.setSoTimeout(5000);
            byte[] b = new byte[(high << 8) | in.readUnsignedByte()];
            in.readFully(b);
            bytesIn += 2 + b.length;
            return new String(b, StandardCharsets.UTF_8);
        }

        @Override
        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
