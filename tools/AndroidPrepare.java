// Prepares an Android app module for a plain JVM (Maven) build, with no Android SDK:
//  1. unpacks each AAR (res, manifest, R.txt) and extracts its classes.jar (+ libs/*.jar)
//     into the class output folder, so that kotlinc, javac and surefire see AndroidX classes;
//  2. rewrites AAR resources that Debian's aapt (aapt 1, Android 10) rejects;
//  3. runs aapt: R.java for the app package and for every library package that has
//     resources, plus a binary resource APK (resources.arsc, compiled XML, manifest);
//  4. writes com/android/tools/test_config.properties so that Robolectric loads them.
// Run with the JDK's source launcher: java tools/AndroidPrepare.java key=value ...
//  0. mirrors the sources (src less the paths listed in the exclude file) into a folder of symbolic links;
// Keys: src, exclude, mirror (the source mirror), assets, extraR (packages that get an R of the app's own symbols),
//       aars, testAars (files from dependency:build-classpath), work, classes, testClasses, manifest, res, gen, apk,
//       testConfig, framework (a folder with android-all's resources.arsc + AndroidManifest.xml, or an apk),
//       aapt (default "aapt"), minSdk, targetSdk.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrepare {
    static Map<String, String> opt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            opt.put(a.substring(0, i), a.substring(i + 1));
        }
        long t0 = System.currentTimeMillis();
        if (opt.containsKey("mirror")) mirror();
        Path work = Paths.get(opt.get("work"));
        Files.createDirectories(work);

        List<Path> mainAars = list(Paths.get(opt.get("aars")));
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<Path> testOnly = new ArrayList<>();
        if (opt.containsKey("testAars"))
            for (Path p : list(Paths.get(opt.get("testAars"))))
                if (!mainNames.contains(p.getFileName().toString())) testOnly.add(p);

        boolean resChanged = false;
        List<Path> libDirs = new ArrayList<>();
        for (Path aar : mainAars) {
            Path dir = work.resolve(strip(aar));
            resChanged |= unpack(aar, dir);
            extractClasses(aar, dir, Paths.get(opt.get("classes")));
            libDirs.add(dir);
        }
        for (Path aar : testOnly) {
            Path dir = work.resolve(strip(aar));
            unpack(aar, dir);
            extractClasses(aar, dir, Paths.get(opt.get("testClasses")));
        }

        Path gen = Paths.get(opt.get("gen"));
        Path apk = Paths.get(opt.get("apk"));
        Path manifest = Paths.get(opt.get("manifest"));
        Path appRes = Paths.get(opt.get("res"));
        long newestInput = Math.max(newest(appRes), Files.getLastModifiedTime(manifest).toMillis());
        if (opt.containsKey("assets")) newestInput = Math.max(newestInput, newest(Paths.get(opt.get("assets"))));
        // a removed or replaced AAR changes this list (its classes stay in the class folder until mvn clean)
        Path listStamp = work.resolve(".aar-list");
        String aarList = mainAars.toString();
        resChanged |= !Files.exists(listStamp) || !Files.readString(listStamp).equals(aarList);
        Files.writeString(listStamp, aarList);
        if (resChanged || !Files.exists(apk) || Files.getLastModifiedTime(apk).toMillis() < newestInput
                || !Files.exists(gen)) {
            runAapt(libDirs, manifest, appRes, gen, apk, work);
        }
        writeTestConfig(manifest, apk, packageOf(manifest));
        System.out.println("[android-prepare] " + mainAars.size() + " AARs (+" + testOnly.size()
                + " test-only), done in " + (System.currentTimeMillis() - t0) + " ms");
    }

    /** Links every file of src into the mirror folder, less the paths (files or folders) listed in the exclude file. */
    static void mirror() throws IOException {
        Path src = Paths.get(opt.get("src")), out = Paths.get(opt.get("mirror"));
        Set<String> excluded = new HashSet<>();
        String ex = opt.getOrDefault("exclude", "");
        if (!ex.isBlank() && Files.exists(Paths.get(ex)))
            for (String l : Files.readAllLines(Paths.get(ex))) {
                l = l.strip();
                if (!l.isEmpty() && !l.startsWith("#")) excluded.add(l.endsWith("/") ? l.substring(0, l.length() - 1) : l);
            }
        deleteTree(out);
        int n = 0, skipped = 0;
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = src.relativize(f).toString().replace(File.separatorChar, '/');
                boolean skip = false;
                for (String r = rel; r != null && !skip; r = r.contains("/") ? r.substring(0, r.lastIndexOf('/')) : null)
                    skip = excluded.contains(r);
                if (skip) { skipped++; continue; }
                Path link = out.resolve(rel);
                Files.createDirectories(link.getParent());
                Files.createSymbolicLink(link, f.toAbsolutePath());
                n++;
            }
        }
        System.out.println("[android-prepare] sources: " + n + " in the build, " + skipped + " excluded");
    }

    /** Reads a path list written by dependency:build-classpath (one line, File.pathSeparator between paths). */
    static List<Path> list(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        List<Path> out = new ArrayList<>();
        for (String s : Files.readString(file).trim().split(File.pathSeparator))
            if (s.endsWith(".aar")) out.add(Paths.get(s));
        out.sort(Comparator.comparing(p -> p.getFileName().toString()));
        return out;
    }

    static String strip(Path aar) {
        String n = aar.getFileName().toString();
        return n.substring(0, n.length() - 4);
    }

    static long newest(Path dir) throws IOException {
        if (!Files.exists(dir)) return 0;
        try (Stream<Path> s = Files.walk(dir)) {
            return s.mapToLong(p -> p.toFile().lastModified()).max().orElse(0);
        }
    }

    /** Unzips everything but classes.jar; returns true when it (re)unpacked. */
    static boolean unpack(Path aar, Path dir) throws IOException {
        Path stamp = dir.resolve(".unpacked");
        String id = Files.size(aar) + ":" + Files.getLastModifiedTime(aar).toMillis();
        if (Files.exists(stamp) && Files.readString(stamp).equals(id)) return false;
        deleteTree(dir);
        Files.createDirectories(dir);
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("classes.jar")) continue;
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (Files.isDirectory(dir.resolve("res"))) fixResources(dir.resolve("res"));
        Files.writeString(stamp, id);
        return true;
    }

    /** Copies the classes of classes.jar and libs/*.jar into the class folder (once per AAR version). */
    static void extractClasses(Path aar, Path dir, Path classes) throws IOException {
        Path stamp = dir.resolve(".classes");
        if (Files.exists(stamp)) {
            String probe = Files.readString(stamp);
            if (probe.isEmpty() || Files.exists(classes.resolve(probe))) return;
        }
        Files.createDirectories(classes);
        String probe = "";
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry je : Collections.list(z.entries())) {
                String n = je.getName();
                if (!(n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) continue;
                try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(z.getInputStream(je)))) {
                    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                        String en = e.getName();
                        if (e.isDirectory() || en.equals("META-INF/MANIFEST.MF") || en.startsWith("META-INF/versions/")
                                || en.endsWith(".SF") || en.endsWith(".RSA") || en.endsWith(".DSA")) continue;
                        Path out = classes.resolve(en).normalize();
                        if (!out.startsWith(classes)) continue;
                        Files.createDirectories(out.getParent());
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        if (probe.isEmpty() && en.endsWith(".class")) probe = en;
                    }
                }
            }
        }
        Files.writeString(stamp, probe);
    }

    // ---- resource fixes for aapt 1 -------------------------------------------------------------
    static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([\\w.]+)");
    static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">\\s*(-?[0-9.]+%p?)\\s*</dimen>");
    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable[^>]*>.*?</declare-styleable>", Pattern.DOTALL);
    static final Pattern ANDROID_ATTR_WITH_FORMAT =
            Pattern.compile("<attr((?:\\s+[\\w:]+=\"[^\"]*\")*?)\\s+format=\"[^\"]*\"((?:\\s+[\\w:]+=\"[^\"]*\")*)\\s*/>");
    static final Pattern ID_REF = Pattern.compile("\"@id/([\\w.]+)\"|>@id/([\\w.]+)<");

    static void fixResources(Path res) throws IOException {
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        Map<String, String> macros = new HashMap<>();
        Map<Path, String> text = new LinkedHashMap<>();
        for (Path p : xmls) text.put(p, Files.readString(p, StandardCharsets.UTF_8));
        // <macro> (aapt2 only): collect and drop the definitions
        for (Map.Entry<Path, String> e : text.entrySet()) {
            if (!e.getKey().getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = MACRO.matcher(e.getValue());
            boolean found = false;
            while (m.find()) { macros.put(m.group(1), m.group(2).trim()); found = true; }
            if (found) {
                e.setValue(MACRO.matcher(e.getValue()).replaceAll(""));
                Files.writeString(e.getKey(), e.getValue(), StandardCharsets.UTF_8);
            }
        }
        Set<String> idRefs = new TreeSet<>();
        for (Map.Entry<Path, String> e : text.entrySet()) {
            String s = e.getValue(), orig = s;
            // @macro/x references: inline the macro's value (macros may refer to macros)
            for (int round = 0; round < 5 && s.contains("@macro/"); round++) {
                s = MACRO_REF.matcher(s).replaceAll(mr -> Matcher.quoteReplacement(
                        macros.getOrDefault(mr.group(1), mr.group(0))));
            }
            if (e.getKey().getParent().getFileName().toString().startsWith("values")) {
                // <id name="x"/> (aapt2 shorthand) -> <item type="id" name="x"/>
                s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
                // <dimen>30%</dimen>: aapt 1 takes a fraction only as <item type="dimen" format="fraction">
                s = FRACTION_DIMEN.matcher(s).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                // <attr name="android:x" format="..."/> inside a styleable re-defines a framework attr in aapt 1
                s = STYLEABLE.matcher(s).replaceAll(sm -> Matcher.quoteReplacement(
                        ANDROID_ATTR_WITH_FORMAT.matcher(sm.group()).replaceAll(am ->
                                (am.group(1) + am.group(2)).contains("name=\"android:")
                                        ? Matcher.quoteReplacement("<attr" + am.group(1) + am.group(2) + "/>")
                                        : Matcher.quoteReplacement(am.group()))));
            }
            // ids referenced with @id/x: aapt 1 wants them declared before use
            Matcher im = ID_REF.matcher(s);
            while (im.find()) idRefs.add(im.group(1) != null ? im.group(1) : im.group(2));
            if (!s.equals(orig)) Files.writeString(e.getKey(), s, StandardCharsets.UTF_8);
        }
        if (!idRefs.isEmpty()) {
            Files.createDirectories(res.resolve("values"));
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String id : idRefs) sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
            Files.writeString(res.resolve("values/aapt1-ids.xml"), sb.append("</resources>\n").toString());
        }
    }

    // ---- aapt ----------------------------------------------------------------------------------
    static final Pattern PACKAGE = Pattern.compile("<manifest[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL);

    static String packageOf(Path manifest) throws IOException {
        Matcher m = PACKAGE.matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    static void runAapt(List<Path> libDirs, Path manifest, Path appRes, Path gen, Path apk, Path work) throws Exception {
        Path framework = frameworkApk(work);
        List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors", "--min-sdk-version", opt.getOrDefault("minSdk", "24"),
                "--target-sdk-version", opt.getOrDefault("targetSdk", "35"),
                "-M", manifest.toString(), "-I", framework.toString(), "-J", gen.toString(), "-F", apk.toString(),
                "--output-text-symbols", apk.getParent().toString()));
        if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
        String assets = opt.getOrDefault("assets", "");
        if (!assets.isEmpty() && Files.isDirectory(Paths.get(assets))) cmd.addAll(List.of("-A", assets));
        Set<String> extra = new TreeSet<>();
        String appPackage = packageOf(manifest);
        for (Path d : libDirs) {
            if (Files.isDirectory(d.resolve("res"))) cmd.addAll(List.of("-S", d.resolve("res").toString()));
            Path rtxt = d.resolve("R.txt");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(d.resolve("AndroidManifest.xml"))) {
                String p = packageOf(d.resolve("AndroidManifest.xml"));
                if (!p.equals(appPackage)) extra.add(p);
            }
        }
        Path scratch = apk.getParent().resolve("aapt-r");
        cmd.set(cmd.indexOf(gen.toString()), scratch.toString());
        deleteTree(scratch);
        Files.createDirectories(scratch);
        Files.createDirectories(apk.getParent());
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(pr.getInputStream().readAllBytes());
        int rc = pr.waitFor();
        if (rc != 0) {
            System.err.println(out);
            System.err.println(String.join(" ", cmd));
            throw new IllegalStateException("aapt failed with " + rc);
        }
        // R classes from R.txt (what AGP does): the app's with every symbol, each library's with its own symbols,
        // all with the ids of this link. Much smaller than aapt's --extra-packages (every symbol in every package).
        Map<String, String> all = new LinkedHashMap<>();
        for (String line : Files.readAllLines(apk.getParent().resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) all.put(f[1] + " " + f[2], line);
        }
        deleteTree(gen);
        writeR(gen, appPackage, all.values());
        // packages whose code reads R as its own (plain R, or an R of another name): the app's own symbols
        Set<String> libSymbols = new HashSet<>();
        for (Path d : libDirs) {
            Path rtxt = d.resolve("R.txt");
            if (Files.exists(rtxt))
                for (String line : Files.readAllLines(rtxt)) {
                    String[] f = line.split(" ", 4);
                    if (f.length == 4) libSymbols.add(f[1] + " " + f[2]);
                }
        }
        List<String> own = all.entrySet().stream().filter(e -> !libSymbols.contains(e.getKey()))
                .map(Map.Entry::getValue).collect(Collectors.toList());
        for (String p : opt.getOrDefault("extraR", "").split(","))
            if (!p.isBlank() && !p.equals(appPackage)) writeR(gen, p.strip(), own);
        for (Path d : libDirs) {
            Path rtxt = d.resolve("R.txt");
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || !Files.exists(d.resolve("AndroidManifest.xml"))) continue;
            String p = packageOf(d.resolve("AndroidManifest.xml"));
            if (p.equals(appPackage)) continue;
            List<String> mine = new ArrayList<>();
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.split(" ", 4);
                if (f.length == 4 && all.containsKey(f[1] + " " + f[2])) mine.add(all.get(f[1] + " " + f[2]));
            }
            writeR(gen, p, mine);
        }
        System.out.println("[android-prepare] aapt: " + all.size() + " symbols; R for " + appPackage + " + "
                + extra.size() + " library packages");
    }

    static void writeR(Path gen, String pkg, Collection<String> lines) throws IOException {
        Map<String, StringBuilder> byType = new TreeMap<>();
        for (String line : lines) {
            String[] f = line.split(" ", 4); // int[] styleable Name { 0x.., 0x.. } | int attr name 0x7f01..
            StringBuilder sb = byType.computeIfAbsent(f[1], k -> new StringBuilder());
            if (f[0].equals("int[]")) sb.append("    public static final int[] ").append(f[2]).append(" = ")
                    .append(f[3].replace("{ ", "{").replace(" }", "}")).append(";\n");
            else sb.append("    public static final int ").append(f[2]).append(" = ").append(f[3]).append(";\n");
        }
        StringBuilder out = new StringBuilder("// generated by tools/AndroidPrepare.java from aapt's R.txt\npackage ")
                .append(pkg).append(";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : byType.entrySet())
            out.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        out.append("}\n");
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, out.toString());
    }

    /** aapt 1 cannot read android-all 15's resources.arsc, but reads 14's (API 34): -I wants an apk (zip),
     *  so zip the resources.arsc and AndroidManifest.xml that Maven unpacked from android-all 14. */
    static Path frameworkApk(Path work) throws IOException {
        Path fw = Paths.get(opt.get("framework"));
        if (!Files.isDirectory(fw)) return fw; // an apk, e.g. /usr/share/android-framework-res/framework-res.apk
        Path out = work.resolve("framework-res.apk");
        if (Files.exists(out)) return out;
        try (ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(out))) {
            for (String n : List.of("AndroidManifest.xml", "resources.arsc")) {
                zo.putNextEntry(new ZipEntry(n));
                Files.copy(fw.resolve(n), zo);
                zo.closeEntry();
            }
        }
        return out;
    }

    static void writeTestConfig(Path manifest, Path apk, String pkg) throws IOException {
        if (!opt.containsKey("testConfig")) return;
        Path f = Paths.get(opt.get("testConfig"));
        Files.createDirectories(f.getParent());
        String s = "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=" + pkg + "\n";
        Files.writeString(f, s);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
