// Stand-in for the RWMS central-management server: a small working replacement serving a data folder; not the real server.
//
// Written from the app's callers only (buddy/central_management/*.kt, utility/HTTPComms.kt,
// datasets/Algorithms.kt). Every answer is built from the data folder and the request:
//   dataDir/server.json            optional {"APIs":["v3","v2"]}: served API versions (others get 404)
//   dataDir/system.json            {"ID":..,"Name":..[,"LastUpdateUTC":"yyyy-MM-dd HH:mm:ss"]}
//   dataDir/profiles/<id>.json     profile in the app's JSON form {Name, Description, Devices[, OCSPPolicy,
//                                  LastUpdateUTC]}; the ID is the file name, LastUpdateUTC defaults to the mtime
//   dataDir/algorithms/<Name>.conf algorithm config, packed on request as an NDP package (tar holding <Name>.conf);
//   dataDir/algorithms/<Name>.json optional {"UUID","Slot","DSVersion","SDK"} overrides
//   dataDir/software/<file>        release files (version taken from the name, e.g. buddy-4.3.0.apk);
//   dataDir/software/<file>.json   optional overrides of the list entry (Version, Platform, ProductID, VPN, ...)
package com.selreto.stubs.rwms;

import com.selreto.NDPP.NdpOut;
import com.selreto.NDPP.NdpValues;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

@SuppressWarnings("unchecked")
public final class RwmsServer {
    /** The product id CMSoftwareList keeps; the default ProductID of software entries. */
    public static final String BUDDY_PRODUCT_ID = "EA0426B7-0673-36E6-B57F-AEFF8D19C723";
    private static final Pattern API = Pattern.compile("/rwms/(v\\d+)/([a-z]+)(?:/([^/]+))?");
    private static final Pattern PEM = Pattern.compile("-----BEGIN CERTIFICATE-----([A-Za-z0-9+/=\\s]+?)-----END CERTIFICATE-----");
    private static final Pattern FILE_VERSION = Pattern.compile("(\\d+(?:\\.\\d+)+)\\.[A-Za-z0-9]+$");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "rwms-stub"); t.setDaemon(true); return t; });
    private final File dataDir, workDir;
    private final String host;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();          // token -> SHA-256 of the leaf certificate
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();   // request path -> requests
    private final List<String> statusBodies = new CopyOnWriteArrayList<>();

    private RwmsServer(String host, int port, File dataDir) throws IOException {
        this.host = host;
        this.dataDir = dataDir;
        this.workDir = Files.createTempDirectory("rwms-stub").toFile();
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts serving dataDir on host:port (port 0 = any free port). */
    public static RwmsServer start(String host, int port, File dataDir) throws IOException { return new RwmsServer(host, port, dataDir); }
    public int port() { return http.getAddress().getPort(); }
    /** "host:port", the form the app takes as management IP. */
    public String address() { return host + ":" + port(); }
    public void stop() { http.stop(0); pool.shutdownNow(); delete(workDir); }

    /** The body of the last POST to /rwms/v/status with a known userID (kept even when its Certificate does not match the token and 403 is answered), or null. */
    public String lastStatusBody() { return statusBodies.isEmpty() ? null : statusBodies.get(statusBodies.size() - 1); }
    public List<String> statusBodies() { return new ArrayList<>(statusBodies); }
    /** Requests seen for a path without query, e.g. "/rwms/v3/token" or "/download/buddy-4.3.0.apk". */
    public int requestCount(String path) { AtomicInteger n = counts.get(path); return n == null ? 0 : n.get(); }
    public Map<String, Integer> requestCounts() { Map<String, Integer> m = new TreeMap<>(); counts.forEach((k, v) -> m.put(k, v.get())); return m; }
    public Set<String> issuedTokens() { return new HashSet<>(tokens.keySet()); }

    // ---------------------------------------------------------------- routing

    private static final class HttpError extends Exception { private static final long serialVersionUID = 1L; final int code; HttpError(int code, String msg) { super(msg); this.code = code; } }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        counts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        int code = 200; String type = "application/json"; byte[] body;
        try {
            Object r = route(ex, path);
            if (r instanceof File) { body = Files.readAllBytes(((File) r).toPath()); type = "application/octet-stream"; }
            else body = toJson(r).getBytes(StandardCharsets.UTF_8);
        } catch (HttpError e) { code = e.code; type = "text/plain"; body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8); }
        catch (Exception e) { code = 500; type = "text/plain"; body = String.valueOf(e).getBytes(StandardCharsets.UTF_8); }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private Object route(HttpExchange ex, String path) throws Exception {
        String method = ex.getRequestMethod();
        if (path.startsWith("/download/")) { need(method, "GET"); return softwareFile(path.substring("/download/".length())); }
        Matcher m = API.matcher(path);
        if (!m.matches()) throw new HttpError(404, "no such path: " + path);
        String v = m.group(1), what = m.group(2), id = m.group(3);
        if (!apis().contains(v)) throw new HttpError(404, "API " + v + " not served");
        int version = Integer.parseInt(v.substring(1));
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        switch (id == null ? what : what + "/") {
            case "token": need(method, "POST"); return token(version, readAll(ex.getRequestBody()));
            case "system": need(method, "GET"); return system();
            case "profiles": need(method, "GET"); user(q, true); return profileList(version);
            case "profile/": need(method, "GET"); user(q, false); return profile(version, id);
            case "algorithms": need(method, "GET"); user(q, true); return algorithmList(version);
            case "algorithm/": need(method, "GET"); return algorithmPackage(id);
            case "status": need(method, "POST"); return status(version, user(q, true), readAll(ex.getRequestBody()));
            case "software": need(method, "GET"); return softwareList(version, q.get("platform"), "http://" + hostHeader(ex) + "/download/");
            default: throw new HttpError(404, "no such path: " + path);
        }
    }

    private static void need(String method, String wanted) throws HttpError { if (!method.equals(wanted)) throw new HttpError(405, method + " not allowed"); }

    private List<Object> apis() throws Exception {
        Map<String, Object> cfg = optJson(new File(dataDir, "server.json"));
        Object a = cfg.get("APIs");
        return a instanceof List ? (List<Object>) a : Arrays.asList("v3", "v2");
    }

    /** userID is only checked on the paths where the app sends it; when present elsewhere it must be valid too. */
    private String user(Map<String, String> q, boolean required) throws HttpError {
        String t = q.get("userID");
        if (t == null) { if (required) throw new HttpError(401, "userID missing"); return null; }
        if (!tokens.containsKey(t)) throw new HttpError(403, "unknown userID");
        return t;
    }

    // ---------------------------------------------------------------- endpoints

    private Object token(int version, byte[] body) throws Exception {
        String leaf = leafFingerprint(new String(body, StandardCharsets.UTF_8));
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = hex(b);
        tokens.put(token, leaf);
        return map("Version", version, "Token", token);
    }

    private Map<String, Object> system() throws Exception {
        File f = new File(dataDir, "system.json");
        if (!f.isFile()) throw new HttpError(404, "no system.json");
        Map<String, Object> s = json(f);
        return map("ID", req(s, "ID", f), "Name", req(s, "Name", f), "LastUpdateUTC", dateOr(s.get("LastUpdateUTC"), f.lastModified()));
    }

    private String systemId() throws Exception { return (String) system().get("ID"); }

    private Object profileList(int version) throws Exception {
        File dir = new File(dataDir, "profiles");
        long last = dir.lastModified();
        List<Object> list = new ArrayList<>();
        for (File f : files(dir, ".json")) {
            Map<String, Object> p = profileContent(f);
            last = Math.max(last, parse((String) p.get("LastUpdateUTC")));
            list.add(map("LastUpdateUTC", p.get("LastUpdateUTC"), "ID", p.get("ProfileID")));
        }
        return map("Version", version, "LastUpdateUTC", format(last, "yyyy-MM-dd HH:mm:ss"), "Profiles", list);
    }

    private Object profile(int version, String id) throws Exception {
        File f = new File(new File(dataDir, "profiles"), id + ".json");
        if (!safeName(id) || !f.isFile()) throw new HttpError(404, "no profile " + id);
        Map<String, Object> p = profileContent(f);
        if (version < 3) p.remove("OCSPPolicy");
        return map("Version", version, "Profile", p);
    }

    private Map<String, Object> profileContent(File f) throws Exception {
        Map<String, Object> in = json(f);
        Map<String, Object> p = map("Name", req(in, "Name", f), "ProfileID", f.getName().replaceAll("\\.json$", ""),
                "Description", in.getOrDefault("Description", ""), "LastUpdateUTC", dateOr(in.get("LastUpdateUTC"), f.lastModified()),
                "Devices", new ArrayList<>(), "OCSPPolicy", in.getOrDefault("OCSPPolicy", "None"));
        for (Object d : (List<Object>) req(in, "Devices", f)) {
            List<Object> conns = new ArrayList<>();
            for (Object c : (List<Object>) ((Map<String, Object>) d).get("connections")) {
                Map<String, Object> cm = (Map<String, Object>) c;
                conns.add(map("gatewayAddress", cm.get("gatewayAddress"), "protocol", cm.get("protocol"),
                        "port", plain(cm.get("port")), "priority", cm.getOrDefault("priority", 1)));   // the app reads port as a String
            }
            ((List<Object>) p.get("Devices")).add(map("name", ((Map<String, Object>) d).get("name"), "connections", conns));
        }
        return p;
    }

    /** The algorithms of dataDir/algorithms, sorted by name: each {id, name, slot, dsVersion, sdk, conf}. */
    private List<Map<String, Object>> algorithms() throws Exception {
        String system = systemId();
        List<Map<String, Object>> out = new ArrayList<>();
        int slot = 1;
        for (File conf : files(new File(dataDir, "algorithms"), ".conf")) {
            String name = conf.getName().replaceAll("\\.conf$", "");
            Map<String, Object> o = optJson(new File(conf.getParentFile(), name + ".json"));
            String uuid = String.valueOf(o.getOrDefault("UUID", UUID.nameUUIDFromBytes(("rwms-algorithm:" + system + ":" + name).getBytes(StandardCharsets.UTF_8))));
            out.add(map("UUID", uuid, "Name", name, "Slot", plain(o.getOrDefault("Slot", slot++)), "DSVersion", plain(o.getOrDefault("DSVersion", "1.0")),
                    "SDK", plain(o.getOrDefault("SDK", "1.0")), "SystemID", system, "conf", conf));
        }
        return out;
    }

    private Object algorithmList(int version) throws Exception {
        File dir = new File(dataDir, "algorithms");
        long last = dir.lastModified();
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> a : algorithms()) { ids.add(a.get("UUID")); last = Math.max(last, ((File) a.get("conf")).lastModified()); }
        return map("Version", version, "LastUpdateUTC", format(last, "yyyy-MM-dd HH:mm:ss"), "Algorithms", ids);
    }

    /** Builds the NDP package for the algorithm with this UUID. */
    private synchronized File algorithmPackage(String id) throws Exception {
        Map<String, Object> a = null;
        for (Map<String, Object> x : algorithms()) if (x.get("UUID").equals(id)) a = x;
        if (a == null) throw new HttpError(404, "no algorithm " + id);
        return pack(workDir, (File) a.get("conf"), a, new File(workDir, id + ".bcp"));
    }

    /**
     * Packs conf as an algorithm package (product 1, application 4, SHA-256, XZ, no password): a tar
     * holding <Name>.conf, with the metadata tags UUID, Name, Slot, DSVersion, SDK and SystemID of tags.
     */
    public static File pack(File workDir, File conf, Map<String, ?> tags, File out) throws Exception {
        String name = (String) tags.get("Name");
        File tar = new File(workDir, name + ".tar");
        try (TarArchiveOutputStream t = new TarArchiveOutputStream(new FileOutputStream(tar))) {
            t.putArchiveEntry(new TarArchiveEntry(conf, name + ".conf"));
            Files.copy(conf.toPath(), t);
            t.closeArchiveEntry();
        }
        StringBuilder meta = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Algorithm>");
        for (String tag : new String[]{"UUID", "Name", "Slot", "DSVersion", "SDK", "SystemID"})
            meta.append('<').append(tag).append('>').append(xml(String.valueOf(tags.get(tag)))).append("</").append(tag).append('>');
        meta.append("</Algorithm>");
        NdpOut ndp = new NdpOut(workDir.getPath());
        try {
            ndp.setProductID(NdpValues.PRODID_IPGRANITE);
            ndp.setApplicationID(NdpValues.Type_CustomAlg);
            ndp.setSignatureType(NdpValues.SignatureType.HASH_SHA256);
            ndp.setDataCompressionType(NdpValues.DataCompressionType.XZ);
            ndp.setEncryptionType(NdpValues.EncryptionType.NONE);
            ndp.setMetaData(meta.toString());
            ndp.setDataFromFile(tar);
            ndp.generateFile(out);
        } finally { ndp.destroy(); }
        return out;
    }

    private Object status(int version, String token, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        statusBodies.add(text);
        Object cert;
        try { cert = ((Map<String, Object>) parseJson(text)).get("Certificate"); }
        catch (Exception e) { throw new HttpError(400, "status is not JSON: " + e.getMessage()); }
        if (!(cert instanceof String) || !leafFingerprint((String) cert).equals(tokens.get(token)))
            throw new HttpError(403, "status certificate does not match the token");
        return map("Version", version);
    }

    private Object softwareList(int version, String platform, String base) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        File dir = new File(dataDir, "software");
        for (File f : files(dir, "")) {
            if (f.getName().endsWith(".json")) continue;
            Map<String, Object> o = optJson(new File(dir, f.getName() + ".json"));
            Matcher vm = FILE_VERSION.matcher(f.getName());
            String ver = o.containsKey("Version") ? plain(o.get("Version")) : vm.find() ? vm.group(1) : null;
            if (ver == null || !ver.matches("\\d+(\\.\\d+)*")) continue;          // the app compares versions numerically
            String plat = String.valueOf(o.getOrDefault("Platform", "Android"));
            if (platform != null && !platform.equalsIgnoreCase(plat)) continue;
            String sha = hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath())));
            List<Object> urls = new ArrayList<>();
            for (boolean vpn : new boolean[]{true, false})
                if (!o.containsKey("VPN") || o.get("VPN").equals(vpn)) urls.add(map("VPN", vpn, "URL", base));  // the app appends Filename
            Map<String, Object> e = map("ProductFamily", "Buddy", "ProductFamilyID", UUID.nameUUIDFromBytes("rwms-family:Buddy".getBytes(StandardCharsets.UTF_8)).toString().toUpperCase(),
                    "Product", "Buddy " + plat, "ProductID", BUDDY_PRODUCT_ID, "Buddy", map("Platform", plat, "Version", ver),
                    "ReleaseDate", format(f.lastModified(), "yyyy-MM-dd"), "MinimumCenter", "", "sha256", sha, "Filename", f.getName(),
                    "UpdateID", UUID.nameUUIDFromBytes(("rwms-update:" + f.getName() + ":" + sha).getBytes(StandardCharsets.UTF_8)).toString(), "URLList", urls);
            for (String k : new String[]{"ProductFamily", "ProductFamilyID", "Product", "ProductID", "ReleaseDate", "MinimumCenter", "UpdateID", "URLList"})
                if (o.containsKey(k)) e.put(k, o.get(k));
            list.add(e);
        }
        list.sort((x, y) -> compareVersions((String) ((Map<?, ?>) x.get("Buddy")).get("Version"), (String) ((Map<?, ?>) y.get("Buddy")).get("Version")));
        return map("Version", version, "Software", list);
    }

    private File softwareFile(String name) throws HttpError {
        File f = new File(new File(dataDir, "software"), name);
        if (!safeName(name) || !f.isFile()) throw new HttpError(404, "no file " + name);
        return f;
    }

    // ---------------------------------------------------------------- helpers

    /** SHA-256 of the first certificate of a PEM chain; 400 unless the text holds at least one PEM certificate. */
    private static String leafFingerprint(String pem) throws Exception {
        Matcher m = PEM.matcher(pem);
        if (!m.find()) throw new HttpError(400, "body is not a PEM certificate");
        try {
            byte[] der = Base64.getMimeDecoder().decode(m.group(1).replaceAll("\\s", ""));
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            return hex(MessageDigest.getInstance("SHA-256").digest(der));
        } catch (Exception e) { throw new HttpError(400, "bad certificate: " + e.getMessage()); }
    }

    private static List<File> files(File dir, String suffix) {
        File[] fs = dir.listFiles(f -> f.isFile() && !f.getName().startsWith(".") && f.getName().endsWith(suffix));
        List<File> l = fs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(fs));
        l.sort(Comparator.comparing(File::getName));
        return l;
    }

    private static boolean safeName(String n) { return !n.isEmpty() && !n.contains("/") && !n.contains("\\") && !n.startsWith("."); }

    private String hostHeader(HttpExchange ex) { String h = ex.getRequestHeaders().getFirst("Host"); return h != null ? h : address(); }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) { int c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i])); if (c != 0) return c; }
        return Integer.compare(x.length, y.length);
    }

    private static String format(long millis, String pattern) { SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.UK); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.format(new Date(millis)); }
    private static long parse(String s) throws Exception { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.parse(s).getTime(); }
    private static String dateOr(Object given, long mtime) throws Exception { return given instanceof String ? format(parse((String) given), "yyyy-MM-dd HH:mm:ss") : format(mtime, "yyyy-MM-dd HH:mm:ss"); }

    private static Object req(Map<String, Object> m, String key, File f) throws HttpError { Object v = m.get(key); if (v == null) throw new HttpError(500, f.getName() + " lacks " + key); return v; }
    private static String plain(Object o) { return o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : String.valueOf(o); }
    private static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
    private static String xml(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c > 126 ? "&#" + (int) c + ";" : String.valueOf(c));
        return b.toString();
    }
    private static byte[] readAll(InputStream in) throws IOException { ByteArrayOutputStream o = new ByteArrayOutputStream(); in.transferTo(o); return o.toByteArray(); }
    private static void delete(File f) { File[] c = f.listFiles(); if (c != null) for (File x : c) delete(x); f.delete(); }

    private static Map<String, Object> map(Object... kv) { Map<String, Object> m = new LinkedHashMap<>(); for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]); return m; }

    // ---------------------------------------------------------------- minimal JSON

    private static Map<String, Object> json(File f) throws Exception { return (Map<String, Object>) parseJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)); }
    private static Map<String, Object> optJson(File f) throws Exception { return f.isFile() ? json(f) : new HashMap<>(); }

    static String toJson(Object o) {
        if (o == null) return "null";
        if (o instanceof String) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray()) b.append(c == '"' ? "\\\"" : c == '\\' ? "\\\\" : c == '\n' ? "\\n" : c == '\r' ? "\\r" : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        if (o instanceof Double) return plain(o);
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringJoiner j;
        if (o instanceof Map) { j = new StringJoiner(",", "{", "}"); for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(toJson(e.getKey()) + ":" + toJson(e.getValue())); }
        else { j = new StringJoiner(",", "[", "]"); for (Object x : (List<?>) o) j.add(toJson(x)); }
        return j.toString();
    }

    static Object parseJson(String s) { int[] pos = {0}; Object v = value(s, pos); ws(s, pos); if (pos[0] != s.length()) throw new IllegalArgumentException("trailing data at " + pos[0]); return v; }
    private static void ws(String s, int[] p) { while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++; }
    private static Object value(String s, int[] p) {
        ws(s, p);
        char c = s.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>(); p[0]++; ws(s, p);
            if (s.charAt(p[0]) == '}') { p[0]++; return m; }
            while (true) {
                String k = (String) value(s, p); ws(s, p); expect(s, p, ':'); m.put(k, value(s, p)); ws(s, p);
                if (s.charAt(p[0]++) == '}') return m; else if (s.charAt(p[0] - 1) != ',') throw new IllegalArgumentException("bad object at " + p[0]);
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>(); p[0]++; ws(s, p);
            if (s.charAt(p[0]) == ']') { p[0]++; return l; }
            while (true) {
                l.add(value(s, p)); ws(s, p);
                if (s.charAt(p[0]++) == ']') return l; else if (s.charAt(p[0] - 1) != ',') throw new IllegalArgumentException("bad array at " + p[0]);
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder(); p[0]++;
            for (char x; (x = s.charAt(p[0]++)) != '"'; ) {
                if (x != '\\') { b.append(x); continue; }
                char e = s.charAt(p[0]++);
                if (e == 'u') { b.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; }
                else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
            }
            return b.toString();
        }
        for (String lit : new String[]{"true", "false", "null"})
            if (s.startsWith(lit, p[0])) { p[0] += lit.length(); return lit.equals("null") ? null : Boolean.valueOf(lit); }
        int start = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        if (start == p[0]) throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
        return Double.valueOf(s.substring(start, p[0]));
    }
    private static void expect(String s, int[] p, char c) { if (s.charAt(p[0]++) != c) throw new IllegalArgumentException("expected '" + c + "' at " + (p[0] - 1)); }
}
