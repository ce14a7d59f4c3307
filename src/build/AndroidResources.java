/*
 * Does the resource work of an Android build without Gradle. It unpacks AAR dependencies, compiles
 * their resources together with the app's through aapt into target/resources.ap_, and generates R
 * sources. main drives every step in order, after setting the shared base and target paths that
 * all helpers resolve against. aapt runs twice: the first pass only finds which resources exist
 * and their declared names, so main can write a public.xml pinning committed ids, and the second
 * pass uses that file. The final R.txt values then both check the committed R classes and fill the
 * generated library R classes.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin, generate-sources): what the Android Gradle plugin
 * would do for this app.
 * - unpacks the classes of every AAR dependency onto the class path (test-only AARs onto the test one);
 * - compiles src/main/res with the libraries' resources through Debian's aapt into target/resources.ap_,
 *   pinning every resource that the committed R classes name to its committed id;
 * - writes one R class per library package and checks the committed R classes against aapt's symbols;
 * - writes Robolectric's test_config.properties.
 * Usage: java AndroidResources.java <project dir> <framework-res.apk>
 */
public class AndroidResources {
    /**
     * Assigned once at the start of main; every helper resolves paths against them, so none of
     * them may run before main sets them.
     */
    static Path base, target;
    /**
     * Paths under src/main/java; the same three packages are the ones writeLibraryRs skips, so a
     * package listed here gets no generated R.
     */
    static final List<String> COMMITTED_R = List.of("com/selreto/buddy/R.java", "androidx/cardview/R.java", "androidx/recyclerview/R.java");
    static final String APP_PACKAGE = "com.selreto.buddy";

    /**
     * pkg, res and rTxt are null when the AAR has no matching manifest package, no kept res/ entry
     * or no R.txt.
     */
    record Aar(String name, String pkg, Path res, Path rTxt) {}
    /**
     * One R.txt line split into four parts: kind is int or int[], and value is the rest of the
     * line, which for an array still holds its braces and spaces.
     */
    record Sym(String kind, String type, String name, String value) {}

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path framework = Paths.get(args[1]);
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        // Names of the main AARs, so an AAR that is also a test dependency is unpacked once, onto
        // the main class path only.
        Set<String> mainNames = listAars(target.resolve("aars/main")).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<Aar> aars = new ArrayList<>();
        // Only main AARs are kept in aars; test-only AARs add classes but none of their resources
        // or R symbols.
        for (Path aar : listAars(target.resolve("aars/main"))) aars.add(unpack(aar, classes));
        for (Path aar : listAars(target.resolve("aars/test")))
            if (!mainNames.contains(aar.getFileName().toString())) unpack(aar, testClasses);

        Path gen = target.resolve("aapt/gen-res");
        Path lstar = lStarApk();
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(base.resolve("src/main/res"));
        // The app's res stays at index 0 of resDirs, a position that aapt() relies on.
        for (Aar a : aars) if (a.res != null) resDirs.add(a.res);
        // ids.xml is written before either aapt pass, because both passes include gen as a
        // resource dir.
        writeIds(resDirs, gen);

        // first pass: which resources exist, under which real names
        Path pass1 = target.resolve("aapt/pass1");
        // No pins dir is passed here, so aapt chooses every id itself; only the symbol set and the
        // declared names are taken from this pass.
        aapt(framework, lstar, resDirs, gen, null, pass1);
        // R.txt and Java use underscores where declared names have dots, and public.xml must use
        // the declared name, so this map turns one back into the other.
        Map<String, String> realNames = realNames(pass1.resolve("resources.ap_"));
        List<Sym> pass1Syms = readRTxt(pass1.resolve("R.txt"));

        // pins: every committed resource that exists keeps its id; then one entry of each other type
        Map<String, Map<String, String>> committed = new TreeMap<>();
        // The three committed R classes merge into one type to name to value map; a name found in
        // more than one keeps the value read last.
        for (String r : COMMITTED_R) readCommittedR(base.resolve("src/main/java").resolve(r), committed);
        // Styleables are arrays of attr ids rather than resources with ids of their own, so they
        // are neither pinned nor counted as existing.
        Set<String> existing = pass1Syms.stream().filter(s -> !s.type.equals("styleable")).map(s -> s.type + "/" + s.name).collect(Collectors.toSet());
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        Set<Integer> usedTypeIds = new HashSet<>();
        Set<String> pinnedTypes = new HashSet<>();
        List<String> missing = new ArrayList<>();
        for (var t : committed.entrySet()) {
            if (t.getKey().equals("styleable")) continue;
            for (var e : t.getValue().entrySet()) {
                String key = t.getKey() + "/" + e.getKey();
                // A committed constant absent from pass 1 cannot be pinned; it is collected here
                // and only reported by checkCommitted after the final pass, which still fails the
                // build.
                if (!existing.contains(key)) { missing.add(key); continue; }
                // Integer.decode accepts the hex form used in R sources; bits 16 to 23 hold the
                // type id, e.g. 0x7f040012 gives 0x04, which is recorded so that no unpinned type
                // reuses it.
                int id = Integer.decode(e.getValue());
                usedTypeIds.add((id >> 16) & 0xff);
                pinnedTypes.add(t.getKey());
                // The key uses the underscore name; realNames gives back the declared spelling,
                // falling back to the committed name when pass 1 reported none.
                pub.append("  <public type=\"").append(t.getKey()).append("\" name=\"").append(realNames.getOrDefault(key, e.getKey()))
                   .append("\" id=\"").append(String.format("0x%08x", id)).append("\"/>\n");
            }
        }
        // Each type with no pinned resource gets the lowest free type id from 3 upward, in
        // alphabetical type order; e.g. with 3 and 4 taken by pins, the first such type gets
        // 0x7f050000.
        int nextType = 3;
        for (String type : pass1Syms.stream().map(Sym::type).filter(t -> !t.equals("styleable")).collect(Collectors.toCollection(TreeSet::new))) {
            if (pinnedTypes.contains(type)) continue;
            while (usedTypeIds.contains(nextType)) nextType++;
            usedTypeIds.add(nextType);
            // Entry 0 of that type goes to its first symbol in pass-1 R.txt order; findFirst
            // cannot be empty because the type came from the same list.
            String name = pass1Syms.stream().filter(s -> s.type.equals(type)).findFirst().get().name;
            pub.append("  <public type=\"").append(type).append("\" name=\"").append(realNames.getOrDefault(type + "/" + name, name))
               .append("\" id=\"").append(String.format("0x7f%02x0000", nextType)).append("\"/>\n");
        }
        pub.append("</resources>\n");
        // Two levels up from this file is the pin-res dir, which is what aapt() receives as a
        // resource dir.
        Path pins = target.resolve("aapt/pin-res/values/public.xml");
        Files.createDirectories(pins.getParent());
        Files.writeString(pins, pub);

        Path fin = target.resolve("aapt/final");
        // Same inputs as pass 1 plus pin-res, so pinned names keep their committed ids and other
        // types stay off the type ids that pins use.
        aapt(framework, lstar, resDirs, gen, pins.getParent().getParent(), fin);
        // This copy is the path that test_config.properties names below.
        Files.copy(fin.resolve("resources.ap_"), target.resolve("resources.ap_"), StandardCopyOption.REPLACE_EXISTING);
        List<Sym> syms = readRTxt(fin.resolve("R.txt"));
        Map<String, Sym> byKey = new HashMap<>();
        // Keyed type/name like the committed map; a repeated key keeps the later line.
        for (Sym s : syms) byKey.put(s.type + "/" + s.name, s);

        // Runs before writeLibraryRs, so a mismatch stops the build before library R sources are
        // written.
        checkCommitted(committed, byKey, missing);
        writeLibraryRs(aars, byKey);

        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static List<Path> listAars(Path dir) throws IOException {
        // A missing directory yields no AARs instead of an error; sorting fixes the unpack order,
        // which decides which jar wins when two write the same class path.
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
    }

    /** Unpacks an AAR's classes (and libs/*.jar) into classesDir, its res/ (rewritten for aapt 1) and R.txt under target/aars/unpacked. */
    static Aar unpack(Path aar, Path classesDir) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path out = target.resolve("aars/unpacked").resolve(name);
        String pkg = null;
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and any jar under libs/ are extracted into classesDir; an entry with
                // the same path from a later jar overwrites the earlier file.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzipJar(in, classesDir); }
                } else if (n.equals("AndroidManifest.xml")) {
                    // The package comes from a regex on the manifest text; with no package
                    // attribute, pkg stays null and writeLibraryRs skips this AAR.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) {
                    Files.createDirectories(out);
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out.resolve("R.txt"), StandardCopyOption.REPLACE_EXISTING); }
                } else if (n.startsWith("res/")) {
                    // dir is the resource directory right after res/, e.g. values-v31 for
                    // res/values-v31/values.xml.
                    String dir = n.split("/")[1];
                    Matcher v = Pattern.compile("-v(\\d+)").matcher(dir);
                    // Directories qualified with version 30 or higher are dropped, e.g. values-v31
                    // is skipped while values-v21 and plain values are kept.
                    if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                    Path dest = out.resolve(n);
                    Files.createDirectories(dest.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only XML files in values* directories are rewritten; every other resource is
                    // copied byte for byte.
                    if (dir.startsWith("values") && n.endsWith(".xml")) data = rewriteValues(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Files.write(dest, data);
                    hasRes = true;
                }
            }
        }
        Path rTxt = out.resolve("R.txt");
        // hasRes is true only if at least one res/ file was written, and R.txt counts only when
        // the file exists after unpacking.
        return new Aar(name, pkg, hasRes ? out.resolve("res") : null, Files.exists(rTxt) ? rTxt : null);
    }

    /**
     * Four regex rewrites on values XML: id elements and percent-valued dimen elements become
     * generic item elements, and format is dropped from any declaration of an android: attr in
     * either attribute order, e.g. <attr name="android:gravity" format="flags"/> becomes <attr
     * name="android:gravity"/>.
     */
    static String rewriteValues(String xml) {
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Only a dimen whose text ends in %, e.g. 50%, is turned into an item; other dimens stay
        // as they are.
        xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        xml = xml.replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
        return xml;
    }

    static void unzipJar(InputStream in, Path dir) throws IOException {
        // zin is not closed here; the caller's try-with-resources closes the stream it wraps.
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // && binds tighter than ||: directories are skipped, and META-INF entries are skipped
            // unless they are under META-INF/services/ or end in .kotlin_module.
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/")
                    && !e.getName().endsWith(".kotlin_module")) continue;
            Path dest = dir.resolve(e.getName()).normalize();
            // An entry whose normalized path leaves dir, e.g. ../x.class, is dropped.
            if (!dest.startsWith(dir)) continue;
            Files.createDirectories(dest.getParent());
            // Copies only the current entry, since ZipInputStream ends the stream at the end of
            // each entry.
            Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** values/ids.xml declaring every @+id/ of every resource dir, so a forward @id/x resolves. */
    static void writeIds(List<Path> resDirs, Path gen) throws IOException {
        Set<String> ids = new TreeSet<>();
        // Only @+id/ definitions are collected, not plain @id/ references; names may hold letters,
        // digits, underscores and dots.
        Pattern p = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
        for (Path res : resDirs) {
            if (!Files.isDirectory(res)) continue;
            try (var s = Files.walk(res)) {
                for (Path f : s.filter(f -> f.toString().endsWith(".xml")).toList()) {
                    Matcher m = p.matcher(Files.readString(f, StandardCharsets.UTF_8));
                    while (m.find()) ids.add(m.group(1));
                }
            }
        }
        Path f = gen.resolve("values/ids.xml");
        Files.createDirectories(f.getParent());
        // The TreeSet makes the items sorted and unique, so an id defined in many files appears
        // once; with no ids the file is an empty resources element.
        Files.writeString(f, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + ids.stream().map(i -> "  <item type=\"id\" name=\"" + i + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");
    }

    /** A one-attribute package "android" holding android:lStar (API 31), which androidx.core reads and framework-res 29 lacks. */
    static Path lStarApk() throws Exception {
        Path dir = target.resolve("aapt/lstar");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/attrs.xml"), "<resources>\n  <attr name=\"lStar\" format=\"float\"/>\n"
                + "  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
        Path apk = dir.resolve("lstar.apk");
        // aapt must be on the PATH; run throws if it exits non-zero.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static void aapt(Path framework, Path lstar, List<Path> resDirs, Path gen, Path pins, Path out) throws Exception {
        Files.createDirectories(out.resolve("java"));
        // --auto-add-overlay lets a later resource dir add resources that earlier dirs do not
        // define; pins is null in the first pass.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework.toString(), "-I", lstar.toString()));
        List<Path> dirs = new ArrayList<>();
        // Order is app res, then the pin dir when given, then the generated ids, then library res
        // dirs, which assumes resDirs.get(0) is the app's res.
        dirs.add(resDirs.get(0));
        if (pins != null) dirs.add(pins);
        dirs.add(gen);
        dirs.addAll(resDirs.subList(1, resDirs.size()));
        // Missing directories are left off the command instead of being passed to aapt.
        for (Path d : dirs) if (Files.isDirectory(d)) { cmd.add("-S"); cmd.add(d.toString()); }
        // -m with -J writes R.java under out/java; --output-text-symbols puts the R.txt that main
        // reads into out.
        cmd.addAll(List.of("-F", out.resolve("resources.ap_").toString(), "-m", "-J", out.resolve("java").toString(), "--output-text-symbols", out.toString()));
        run(cmd);
    }

    /** "type/name_with_underscores" -> real resource name (styles keep their dots), from aapt dump resources. */
    static Map<String, String> realNames(Path apk) throws Exception {
        Map<String, String> names = new HashMap<>();
        // Matches the spec lines of aapt dump resources and captures type and name; the key swaps
        // dots for underscores, e.g. a style a.b is stored under style/a_b.
        Pattern p = Pattern.compile("spec resource 0x[0-9a-f]+ [^:]+:([a-z]+)/(\\S+):");
        for (String line : run(List.of("aapt", "dump", "resources", apk.toString())).split("\n")) {
            Matcher m = p.matcher(line);
            if (m.find()) names.put(m.group(1) + "/" + m.group(2).replace('.', '_'), m.group(2));
        }
        return names;
    }

    static List<Sym> readRTxt(Path f) throws IOException {
        List<Sym> out = new ArrayList<>();
        for (String line : Files.readAllLines(f)) {
            // A limit of four parts keeps an int[] value whole; lines with fewer parts are
            // ignored.
            String[] p = line.split(" ", 4);
            if (p.length == 4) out.add(new Sym(p[0], p[1], p[2], p[3]));
        }
        return out;
    }

    static void readCommittedR(Path f, Map<String, Map<String, String>> into) throws IOException {
        String type = null;
        Pattern cls = Pattern.compile("static final class (\\w+)");
        Pattern field = Pattern.compile("public static final int(\\[\\])? (\\w+) = (.+);");
        for (String line : Files.readAllLines(f)) {
            Matcher c = cls.matcher(line);
            // A nested class line sets the type for the fields after it; fields before any class
            // line are ignored.
            if (c.find()) { type = c.group(1); continue; }
            Matcher m = field.matcher(line);
            // A constant matches only if it ends on the same line; its value is kept as written,
            // trimmed, and parsed later by Integer.decode or normalise.
            if (m.find() && type != null) into.computeIfAbsent(type, k -> new TreeMap<>()).put(m.group(2), m.group(3).trim());
        }
    }

    /**
     * Brings committed and aapt values to one form: drops new int[], whitespace and braces,
     * decodes each element with Long.decode and narrows it to int, then restores braces for
     * arrays, e.g. "new int[] { 0x10, 0x20 }" and "{ 0x10, 0x20 }" both become "{16,32}".
     */
    static String normalise(String value) {
        value = value.replace("new int[]", "").replaceAll("\\s", "");
        StringBuilder sb = new StringBuilder();
        for (String part : value.replace("{", "").replace("}", "").split(","))
            if (!part.isEmpty()) sb.append(sb.length() == 0 ? "" : ",").append(Long.decode(part).intValue());
        return value.contains("{") ? "{" + sb + "}" : sb.toString();
    }

    /** Every constant of the committed R classes must name a resource and hold aapt's value. */
    static void checkCommitted(Map<String, Map<String, String>> committed, Map<String, Sym> byKey, List<String> missing) {
        List<String> bad = new ArrayList<>();
        for (var t : committed.entrySet())
            for (var e : t.getValue().entrySet()) {
                // A committed name absent from the final R.txt is skipped here; names already
                // absent in pass 1 arrive through missing.
                Sym s = byKey.get(t.getKey() + "/" + e.getKey());
                if (s == null) continue;
                if (!normalise(e.getValue()).equals(normalise(s.value)))
                    bad.add(t.getKey() + "/" + e.getKey() + ": committed " + e.getValue() + ", aapt " + s.value);
            }
        // All value mismatches are reported together in one exception, before any missing names.
        if (!bad.isEmpty()) throw new IllegalStateException("committed R constants differ from aapt:\n" + String.join("\n", bad));
        if (!missing.isEmpty()) throw new IllegalStateException("committed R constants name no resource: " + missing);
    }

    /** One R class per library package, with the symbols of its own R.txt and the final values. */
    static void writeLibraryRs(List<Aar> aars, Map<String, Sym> byKey) throws IOException {
        Path out = target.resolve("generated-sources/r");
        // Packages with committed R classes, the same as COMMITTED_R, get no generated R.
        Set<String> skip = new HashSet<>(List.of(APP_PACKAGE, "androidx.cardview", "androidx.recyclerview"));
        Map<String, Set<String>> symbolsByPackage = new TreeMap<>();
        for (Aar a : aars) {
            if (a.pkg == null || a.rTxt == null || skip.contains(a.pkg)) continue;
            // Symbols are kept as "kind type name" strings in a TreeSet, so AARs sharing a package
            // merge into one sorted R with no duplicates.
            for (Sym s : readRTxt(a.rTxt)) symbolsByPackage.computeIfAbsent(a.pkg, k -> new TreeSet<>()).add(s.kind + " " + s.type + " " + s.name);
        }
        for (var e : symbolsByPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String sym : e.getValue()) {
                String[] p = sym.split(" ");
                Sym fin = byKey.get(p[1] + "/" + p[2]);
                // Values come from the final R.txt; a symbol aapt did not produce gets 0, or an
                // empty array written as "new int[] { }".
                String value = fin != null ? fin.value : (p[0].equals("int[]") ? "{ }" : "0");
                types.computeIfAbsent(p[1], k -> new StringBuilder()).append("    public static final ").append(p[0]).append(' ').append(p[2])
                     .append(" = ").append(p[0].equals("int[]") ? "new int[] " : "").append(value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            // Type classes appear in alphabetical order, each holding its fields in sorted order.
            types.forEach((t, body) -> src.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
            src.append("}\n");
            Path f = out.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, src);
        }
    }

    static String run(List<String> cmd) throws Exception {
        // stderr is merged into stdout; output is read to the end before waitFor, so the child
        // cannot stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The message names only the first two arguments, e.g. "aapt package".
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd.subList(0, 2)) + " failed:\n" + out);
        return out;
    }
}
