/*
 * Stand-in for the VPN gateway (the OpenVPN server the app's profiles point at), started by the
 * tests and the start on this machine, never by the app. It is no OpenVPN server: it answers the
 * app's OpenVPN UDP probe (utility/Utility.kt isOpenVpnUdpPortOpen), accepts TCP connections
 * (isTcpPortOpen), and speaks a small protocol of its own with the engine stand-in
 * com.selreto.roadwarrior.core.OpenVpnEngine.
 */
package com.selreto.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens on TCP and UDP at one host and port (both from the caller).
 * <p>
 * The protocol, shared with OpenVpnEngine. Messages are UTF-8 text starting with {@link #MAGIC};
 * over UDP one message is one datagram, over TCP each message is framed by a two-byte big-endian
 * length (as OpenVPN frames its packets over TCP):
 * <pre>
 * engine  -> gateway  RWGW1 HELLO &lt;data-ciphers, colon separated&gt;
 * gateway -> engine   RWGW1 PUSH ifconfig=&lt;tunnel address&gt; management=&lt;management address&gt; cipher=&lt;first offered cipher&gt;
 * engine  -> gateway  RWGW1 PING &lt;anything&gt;       (keepalive, every second)
 * gateway -> engine   RWGW1 PONG &lt;the same&gt;
 * engine  -> gateway  RWGW1 BYE                   (the engine ends the session; no answer)
 * </pre>
 * A UDP datagram whose first byte is 0xB8 (the app's OpenVPN probe, a P_CONTROL_HARD_RESET_CLIENT
 * packet) is answered with a 9-byte datagram starting 0x40 (P_CONTROL_HARD_RESET_SERVER_V2).
 * Anything else is ignored (UDP) or ends the connection (TCP).
 */
public class VpnGatewayStub {

    public static final String MAGIC = "RWGW1";

    private final String host;
    private final String tunnelAddress;
    private final String managementAddress;
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    private final AtomicInteger udpProbes = new AtomicInteger();
    private final AtomicInteger tcpConnections = new AtomicInteger();
    private final AtomicInteger hellos = new AtomicInteger();
    private final AtomicInteger pings = new AtomicInteger();
    private final AtomicInteger byes = new AtomicInteger();

    /**
     * Starts a gateway listening on host:port over TCP and UDP; it pushes tunnelAddress and
     * managementAddress (null or "" for none) to every engine that says hello. Port 0 takes a free
     * port, the same for TCP and UDP (see {@link #getPort()}).
     */
    public static VpnGatewayStub start(String host, int port, String tunnelAddress,
                                       String managementAddress) throws IOException {
        return new VpnGatewayStub(host, port, tunnelAddress, managementAddress);
    }

    private VpnGatewayStub(String host, int port, String tunnelAddress, String managementAddress)
            throws IOException {
        this.host = host;
        this.tunnelAddress = tunnelAddress;
        this.managementAddress = managementAddress == null ? "" : managementAddress;
        InetAddress address = InetAddress.getByName(host);
        ServerSocket t = null;
        DatagramSocket u = null;
        for (int attempt = 0; u == null; attempt++) {
            t = new ServerSocket();
            t.setReuseAddress(true);
            t.bind(new InetSocketAddress(address, port));
            try {
                u = new DatagramSocket(new InetSocketAddress(address, t.getLocalPort()));
            } catch (SocketException e) {
                t.close();
                if (port != 0 || attempt >= 20)
                    throw e;
            }
        }
        tcp = t;
        udp = u;
        thread("VpnGatewayStub-tcp", this::acceptLoop);
        thread("VpnGatewayStub-udp", this::udpLoop);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return tcp.getLocalPort();
    }

    /** OpenVPN UDP probes answered (the app's reachability check). */
    public int getUdpProbes() {
        return udpProbes.get();
    }

    /** TCP connections accepted, from the app's reachability check and from the engine. */
    public int getTcpConnections() {
        return tcpConnections.get();
    }

    /** Engine hellos answered with a push, over UDP and TCP. */
    public int getHellos() {
        return hellos.get();
    }

    /** Keepalives echoed. */
    public int getPings() {
        return pings.get();
    }

    /** Sessions the engine ended with a bye. */
    public int getByes() {
        return byes.get();
    }

    /** Closes the listening sockets and every open connection. */
    public void stop() {
        running = false;
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        for (Socket s : clients) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The answer to one engine message, or null for none. */
    private byte[] answer(String message) {
        String[] parts = message.split(" ", 3);
        if (parts.length < 2 || !MAGIC.equals(parts[0]))
            return null;
        switch (parts[1]) {
            case "HELLO": {
                hellos.incrementAndGet();
                String cipher = parts.length > 2 ? parts[2].split(":")[0].trim() : "";
                return text(MAGIC + " PUSH ifconfig=" + tunnelAddress + " management="
                        + managementAddress + " cipher=" + cipher);
            }
            case "PING":
                pings.incrementAndGet();
                return text(MAGIC + " PONG" + (parts.length > 2 ? " " + parts[2] : ""));
            case "BYE":
                byes.incrementAndGet();
                return null;
            default:
                return null;
        }
    }

    private void udpLoop() {
        byte[] buffer = new byte[2048];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                byte[] reply;
                if (packet.getLength() > 0 && (buffer[0] & 0xff) == 0xB8) {
                    udpProbes.incrementAndGet();
                    reply = new byte[9];
                    reply[0] = 0x40;
                    System.arraycopy(buffer, 1, reply, 1, Math.min(8, packet.getLength() - 1));
                } else {
                    reply = answer(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                }
                if (reply != null)
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!running)
                    return;
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = tcp.accept();
                tcpConnections.incrementAndGet();
                clients.add(s);
                thread("VpnGatewayStub-client", () -> serve(s));
            } catch (IOException e) {
                if (!running)
                    return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (running) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                String message = new String(frame, StandardCharsets.UTF_8);
                if (!message.startsWith(MAGIC + " "))
                    return;
                byte[] reply = answer(message);
                if (reply != null) {
                    out.writeShort(reply.length);
                    out.write(reply);
                    out.flush();
                }
                if (message.startsWith(MAGIC + " BYE"))
                    return;
            }
        } catch (EOFException ignored) {
            // the peer closed the connection (the app's reachability check does so at once)
        } catch (IOException ignored) {
        } finally {
            clients.remove(s);
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
