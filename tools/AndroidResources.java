import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Android resources and AAR classes for a Maven build without Gradle or the Android SDK, with Debian's aapt
 * (Android 10). Run by exec-maven-plugin in generate-sources:  java tools/AndroidResources.java key=value ...
 *
 *  1. AARs: unzips each AAR (aars= main scope, testAars= test scope: path lists as maven-dependency-plugin's
 *     build-classpath writes them) into work/aar/{main,test}/<name>/, and its classes.jar and libs/*.jar into
 *     classes= (target/classes) or testClasses= (target/test-classes), which lead the compile and test
 *     classpaths. (maven-dependency-plugin cannot unpack .aar files: "No such archiver: 'aar'".)
 *  2. AAPT2 -> aapt syntax: rewrites in the extracted AARs what newer libraries contain and aapt v1 rejects
 *     (<id name=..>, <macro>, <dimen>30%</dimen>, android: attrs re-declared with a format, forward @id refs).
 *  3. framework-extra.apk: Debian's framework-res.apk is API 29, so AndroidX/Material resources naming newer
 *     framework resources (android:lStar, @android:color/system_accent1_100, ...) do not link. This reads the
 *     public ids of android.R in the android-all jar (API 35), takes those framework-res.apk lacks, and builds
 *     a small "android" package (aapt -x, package id 0x01) declaring them with their real ids; it is the
 *     second -I, so the app links against the real API 35 ids.
 *  4. Manifest merge (minimal): work/AndroidManifest.xml = the app manifest plus the libraries' components,
 *     permissions and meta-data (e.g. com.google.android.gms.version).
 *  5. aapt package: merged manifest; app res first, then every AAR's res as an overlay (--auto-add-overlay,
 *     first wins); writes the resource apk (-F), R.java for the manifest package and extraPackages= (-J), R.txt.
 *  6. R.java for every AAR package (from its AndroidManifest.xml), holding only the symbols of that
 *     library's own R.txt, with the ids of the app's R.txt (as the Android Gradle plugin does).
 *  7. testConfig= com/android/tools/test_config.properties for Robolectric (binary resources):
 *     android_merged_manifest, android_resource_apk, android_merged_assets, android_custom_package.
 *
 * Keys: aapt, frameworkRes, androidJar, manifest, res, assets, aars, testAars, classes, testClasses,
 * work, gen, extraPackages (':'-separated), testConfig, verbose; normalize=false and frameworkExtra=false
 * switch steps 2 and 3 off (to see what links with plain aapt). Skips steps 2-7 when nothing changed
 * (delete work/aapt.stamp to force them).
 */
public class AndroidResources {
    static Map<String, String> a = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String s : args) {
            int i = s.indexOf('=');
            a.put(s.substring(0, i), s.substring(i + 1));
        }
        Path work = Paths.get(a.get("work"));
        Path gen = Paths.get(a.get("gen"));
        Files.createDirectories(work);
        String aapt = a.getOrDefault("aapt", "aapt");
        Path fw = Paths.get(a.getOrDefault("frameworkRes", "/usr/share/android-framework-res/framework-res.apk"));
        if (!Files.isRegularFile(fw)) fail("framework-res.apk not found at " + fw + " (apt-get install android-framework-res)");

        // 1. extract the AARs (main and test scope) and put their classes on the classpaths
        List<Path> aars = new ArrayList<>();
        aars.addAll(extractAars(a.get("aars"), work.resolve("aar/main"), a.get("classes")));
        // build-classpath's test scope lists the main AARs too: keep only the test-only ones
        Set<String> mainAars = new HashSet<>(Arrays.asList(a.getOrDefault("aars", "").split(File.pathSeparator)));
        String testOnly = Arrays.stream(a.getOrDefault("testAars", "").split(File.pathSeparator))
                .filter(x -> !mainAars.contains(x)).collect(Collectors.joining(File.pathSeparator));
        aars.addAll(extractAars(testOnly, work.resolve("aar/test"), a.get("testClasses")));
        Path manifest = Paths.get(a.get("manifest"));
        Path appRes = Paths.get(a.get("res"));
        Path assets = a.containsKey("assets") ? Paths.get(a.get("assets")) : null;
        Path apk = work.resolve("resources.ap_");

        // up-to-date check: skip when nothing that feeds aapt changed
        long newestInput = Math.max(newest(manifest), Math.max(newest(appRes), assets == null ? 0 : newest(assets)));
        for (Path p : aars) newestInput = Math.max(newestInput, newest(p.resolve("res")));
        Path stamp = work.resolve("aapt.stamp");
        String key = String.join("\n", args) + "\n" + aars;
        if (Files.exists(stamp) && Files.exists(apk) && Files.isDirectory(gen)
                && Files.getLastModifiedTime(stamp).toMillis() >= newestInput
                && new String(Files.readAllBytes(stamp), StandardCharsets.UTF_8).equals(key)) {
            System.out.println("[android-resources] up to date");
            writeTestConfig(work.resolve("AndroidManifest.xml"), apk, assets, packageOf(manifest));
            return;
        }

        // 2. AAPT2-only syntax in newer AARs -> aapt (v1) syntax
        if (!"false".equals(a.get("normalize"))) normalizeAarResources(aars);

        // 3. framework-extra.apk
        Path fwExtra = "false".equals(a.get("frameworkExtra")) ? null
                : buildFrameworkExtra(aapt, fw, Paths.get(a.get("androidJar")), work.resolve("framework-extra"));

        // 4. merged manifest (Robolectric's package manager reads the one compiled into the resource apk)
        Path merged = mergeManifests(manifest, aars, work.resolve("AndroidManifest.xml"));

        // 5. aapt package
        Map<Path, String> aarPackage = new LinkedHashMap<>();
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", merged.toString(), "-I", fw.toString(),
                "-J", gen.toString(), "-F", apk.toString(), "--output-text-symbols", work.toString()));
        if (fwExtra != null) { cmd.add("-I"); cmd.add(fwExtra.toString()); }
        String extra = a.getOrDefault("extraPackages", "");
        if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(extra); }
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path aar : aars) {
            String pkg = packageOf(aar.resolve("AndroidManifest.xml"));
            if (pkg != null) aarPackage.put(aar, pkg);
            Path r = aar.resolve("res");
            if (Files.isDirectory(r) && hasFiles(r)) { cmd.add("-S"); cmd.add(r.toString()); }
        }
        if (assets != null && Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        deleteTree(gen);
        Files.createDirectories(gen);
        run(cmd, "aapt package");

        // 6. R.java per library package, with only that library's symbols
        Map<String, String[]> symbols = readRTxt(work.resolve("R.txt"));   // "type/name" -> {javaType, value}
        Set<String> appPackages = new HashSet<>(Arrays.asList(extra.split(":")));
        appPackages.add(packageOf(manifest));
        Map<String, Set<String>> byPackage = new TreeMap<>();
        for (Map.Entry<Path, String> e : aarPackage.entrySet()) {
            if (appPackages.contains(e.getValue())) continue;
            Path rtxt = e.getKey().resolve("R.txt");
            if (!Files.isRegularFile(rtxt)) continue;
            Set<String> names = byPackage.computeIfAbsent(e.getValue(), k -> new TreeSet<>());
            names.addAll(readRTxt(rtxt).keySet());
        }
        int missing = 0, written = 0;
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            missing += writeR(gen, e.getKey(), e.getValue(), symbols);
            written++;
        }
        System.out.println("[android-resources] linked " + aars.size() + " AARs; R classes: " + appPackages.size()
                + " app packages, " + written + " library packages" + (missing > 0 ? "; " + missing + " library symbols not linked (given id 0)" : ""));
        // 7. Robolectric's test_config.properties
        writeTestConfig(merged, apk, assets, packageOf(manifest));
        Files.write(stamp, key.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- AARs
    /** Unzips each AAR of pathList (File.pathSeparator-separated) into dir/<file name>/ when newer, and
     *  its classes.jar and libs/*.jar into classesDir. Returns the AAR directories, in the given order. */
    static List<Path> extractAars(String pathList, Path dir, String classesDir) throws IOException {
        List<Path> out = new ArrayList<>();
        if (pathList == null || pathList.startsWith("${")) pathList = "";
        if (classesDir != null) {
            // a changed set of AARs (a version bump) leaves stale classes behind: start that directory afresh
            Path cd = Paths.get(classesDir), list = cd.resolve(".aar-list");
            String now = String.join("\n", new TreeSet<>(Arrays.asList(pathList.split(File.pathSeparator))));
            if (Files.exists(cd) && !(Files.exists(list) && new String(Files.readAllBytes(list), StandardCharsets.UTF_8).equals(now))) {
                if (Files.exists(list) || hasFiles(cd)) System.out.println("[android-resources] AAR set changed: emptying " + cd);
                deleteTree(cd);
            }
            Files.createDirectories(cd);
            Files.write(list, now.getBytes(StandardCharsets.UTF_8));
        }
        if (pathList.isBlank()) return out;
        Files.createDirectories(dir);
        for (String f : pathList.split(File.pathSeparator)) {
            if (f.isBlank()) continue;
            Path aar = Paths.get(f);
            Path grp = aar.getParent() == null || aar.getParent().getParent() == null ? null : aar.getParent().getParent().getParent();
            String name = (grp == null ? "" : grp.getFileName() + "_") + aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path d = dir.resolve(name);
            out.add(d);
            Path stamp = d.resolve(".extracted");
            if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).toMillis() >= Files.getLastModifiedTime(aar).toMillis()
                    && (classesDir == null || Files.exists(Paths.get(classesDir).resolve(".aar-" + name)))) continue;
            deleteTree(d);
            unzip(aar, d, null);
            if (classesDir != null) {
                Path cd = Paths.get(classesDir);
                List<Path> jars = new ArrayList<>();
                if (Files.exists(d.resolve("classes.jar"))) jars.add(d.resolve("classes.jar"));
                if (Files.isDirectory(d.resolve("libs")))
                    try (Stream<Path> s = Files.list(d.resolve("libs"))) { s.filter(x -> x.toString().endsWith(".jar")).sorted().forEach(jars::add); }
                for (Path j : jars) unzip(j, cd, n -> !(n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")));
                Files.createDirectories(cd);
                Files.write(cd.resolve(".aar-" + name), new byte[0]);
            }
            Files.write(stamp, new byte[0]);
        }
        return out;
    }

    static void unzip(Path zip, Path dest, java.util.function.Predicate<String> filter) throws IOException {
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip.toFile())) {
            for (java.util.zip.ZipEntry e : Collections.list(z.entries())) {
                if (filter != null && !filter.test(e.getName())) continue;
                Path t = dest.resolve(e.getName()).normalize();
                if (!t.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(t); continue; }
                Files.createDirectories(t.getParent());
                try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }

    // ---------------------------------------------------------------- AAPT2 -> aapt syntax
    static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    /** style items whose value the API 29 framework cannot express (enum values added after API 29) */
    static final List<Pattern> UNLINKABLE_ITEMS = List.of(
            Pattern.compile("\\s*<item name=\"android:windowLayoutInDisplayCutoutMode\">always</item>"));
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">\\s*([-0-9.]+%p?)\\s*</dimen>");
    static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr((?:\\s+[a-z:]+=\"[^\"]*\")*?)\\s+format=\"[^\"]*\"((?:\\s+[a-z:]+=\"[^\"]*\")*)\\s*/>");

    /** Rewrites, in the extracted AARs, what newer libraries (built with AAPT2) contain and aapt v1 rejects:
     *  <id name="x"/>  -> <item type="id" name="x"/>;
     *  <attr name="android:x" format="..."/> inside declare-styleable -> <attr name="android:x"/> (no redefinition);
     *  <macro name="m">v</macro> (Material 1.13+) -> removed, and every @macro/m replaced by v;
     *  <dimen name="x">30%</dimen> -> <item type="dimen" name="x" format="fraction">30%</item>;
     *  style items with enum values newer than API 29 (UNLINKABLE_ITEMS) -> removed;
     *  "@id/x" in layouts etc. -> "@+id/x" (aapt v1 rejects forward references within a file). */
    static void normalizeAarResources(List<Path> aars) throws IOException {
        Map<String, String> macros = new HashMap<>();
        List<Path> xmls = new ArrayList<>();
        for (Path aar : aars) {
            Path res = aar.resolve("res");
            if (!Files.isDirectory(res)) continue;
            try (Stream<Path> s = Files.walk(res)) { s.filter(x -> x.toString().endsWith(".xml")).forEach(xmls::add); }
        }
        Path macroFile = aars.isEmpty() ? null : aars.get(0).getParent().getParent().resolve("macros.properties");
        Properties saved = new Properties();
        if (macroFile != null && Files.exists(macroFile)) try (InputStream in = Files.newInputStream(macroFile)) { saved.load(in); }
        for (String k : saved.stringPropertyNames()) macros.put(k, saved.getProperty(k));
        for (Path x : xmls) {
            if (!x.getParent().getFileName().toString().startsWith("values")) continue;
            String t = new String(Files.readAllBytes(x), StandardCharsets.UTF_8);
            if (!t.contains("<macro")) continue;
            Matcher m = MACRO.matcher(t);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        if (macroFile != null && !macros.isEmpty()) {   // macros are removed from the files: keep them for later runs
            Properties p = new Properties();
            p.putAll(macros);
            try (OutputStream o = Files.newOutputStream(macroFile)) { p.store(o, "AAPT2 macros of the extracted AARs"); }
        }
        int changed = 0;
        for (Path x : xmls) {
            String t = new String(Files.readAllBytes(x), StandardCharsets.UTF_8), o = t;
            boolean values = x.getParent().getFileName().toString().startsWith("values");
            if (values) {
                if (t.contains("<macro")) t = MACRO.matcher(t).replaceAll("");
                if (t.contains("<id ")) t = ID_TAG.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
                for (Pattern drop : UNLINKABLE_ITEMS) if (drop.matcher(t).find()) t = drop.matcher(t).replaceAll("");
                if (t.contains("%</dimen>")) t = FRACTION_DIMEN.matcher(t).replaceAll("<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
                if (t.contains("format=")) {
                    Matcher m = ANDROID_ATTR_FORMAT.matcher(t);
                    StringBuffer sb = new StringBuffer();
                    while (m.find()) {
                        String all = m.group();
                        m.appendReplacement(sb, Matcher.quoteReplacement(all.contains("name=\"android:") ? "<attr" + m.group(1) + m.group(2) + "/>" : all));
                    }
                    m.appendTail(sb);
                    t = sb.toString();
                }
            }
            // aapt v1 rejects forward references to ids declared later in the same file; "@+id/" is harmless
            if (!values && t.contains("\"@id/")) t = t.replace("\"@id/", "\"@+id/");
            if (!macros.isEmpty() && t.contains("@macro/")) {
                for (int i = 0; i < 10 && t.contains("@macro/"); i++) {
                    Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(t);
                    StringBuffer sb = new StringBuffer();
                    while (m.find()) {
                        String v = macros.get(m.group(1));
                        m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
                    }
                    m.appendTail(sb);
                    t = sb.toString();
                }
            }
            if (!t.equals(o)) { Files.write(x, t.getBytes(StandardCharsets.UTF_8)); changed++; }
        }
        if (changed > 0) System.out.println("[android-resources] rewrote AAPT2-only syntax in " + changed + " AAR resource files (" + macros.size() + " macros)");
    }

    // ---------------------------------------------------------------- framework-extra.apk
    static final String[] TYPES = {"attr", "id", "style", "string", "dimen", "color", "array", "drawable", "layout",
            "anim", "animator", "interpolator", "mipmap", "integer", "transition", "raw", "bool", "fraction", "plurals", "xml", "menu", "font"};

    static Path buildFrameworkExtra(String aapt, Path fw, Path androidJar, Path dir) throws Exception {
        Path out = dir.resolve("framework-extra.apk");
        if (Files.exists(out) && Files.getLastModifiedTime(out).toMillis() >= Files.getLastModifiedTime(androidJar).toMillis())
            return out;
        // public ids of framework-res.apk (API 29)
        Set<Integer> have = new HashSet<>();
        Process p = new ProcessBuilder(aapt, "dump", "resources", fw.toString()).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x([0-9a-f]{8}) android:[^/]+/[^:]+: flags=0x([0-9a-f]{8})");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) {
                Matcher m = spec.matcher(l);
                if (m.find() && (Long.parseLong(m.group(2), 16) & 0x40000000L) != 0) have.add((int) Long.parseLong(m.group(1), 16));
            }
        }
        p.waitFor();
        if (have.size() < 1000) fail("could not read public ids of " + fw);
        // public ids of android.R in android-all (API 35)
        StringBuilder values = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder pub = new StringBuilder();
        int n = 0;
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidJar.toUri().toURL()}, null)) {
            for (String t : TYPES) {
                Class<?> c;
                try { c = Class.forName("android.R$" + t, false, cl); } catch (ClassNotFoundException e) { continue; }
                // the usual type id of this type; ids of other types are "staged" resources (e.g. 0x01b7....)
                Map<Integer, Integer> typeIds = new HashMap<>();
                for (Field f : c.getDeclaredFields())
                    if (f.getType() == int.class && Modifier.isStatic(f.getModifiers())) { f.setAccessible(true); typeIds.merge((f.getInt(null) >>> 16) & 0xff, 1, Integer::sum); }
                int typeId = typeIds.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(-1);
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    int id = f.getInt(null);
                    if (have.contains(id) || (id >>> 24) != 0x01 || ((id >>> 16) & 0xff) != typeId) continue;
                    String name = t.equals("style") ? f.getName().replace('_', '.') : f.getName();
                    values.append("  ").append(placeholder(t, name)).append('\n');
                    pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", t, name, id));
                    n++;
                }
            }
        }
        values.append(pub).append("</resources>\n");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.write(dir.resolve("res/values/values.xml"), values.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n".getBytes(StandardCharsets.UTF_8));
        run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", out.toString()), "aapt framework-extra");
        System.out.println("[android-resources] framework-extra.apk: " + n + " public framework resources newer than framework-res.apk");
        return out;
    }

    static String placeholder(String t, String name) {
        switch (t) {
            case "attr": return "<attr name=\"" + name + "\"/>";          // no format = any
            case "id": return "<item type=\"id\" name=\"" + name + "\"/>";
            case "style": return "<style name=\"" + name + "\" parent=\"\"/>";  // no implicit parent
            case "string": return "<string name=\"" + name + "\">" + name + "</string>";
            case "dimen": return "<dimen name=\"" + name + "\">0dp</dimen>";
            case "color": return "<color name=\"" + name + "\">#ff000000</color>";
            case "integer": return "<integer name=\"" + name + "\">0</integer>";
            case "bool": return "<bool name=\"" + name + "\">false</bool>";
            case "fraction": return "<fraction name=\"" + name + "\">0%</fraction>";
            case "array": return "<array name=\"" + name + "\"/>";
            case "plurals": return "<plurals name=\"" + name + "\"><item quantity=\"other\">x</item></plurals>";
            default: return "<item type=\"" + t + "\" name=\"" + name + "\">#00000000</item>"; // drawable, mipmap, raw, ...
        }
    }

    // ---------------------------------------------------------------- R classes
    static Map<String, String[]> readRTxt(Path f) throws IOException {
        Map<String, String[]> m = new LinkedHashMap<>();
        for (String l : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            String[] p = l.split(" ", 4);       // int[] styleable Foo { 0x7f.., .. }  |  int attr foo 0x7f010000
            if (p.length < 4) continue;
            m.put(p[1] + "/" + p[2], new String[]{p[0], p[3]});
        }
        return m;
    }

    static int writeR(Path gen, String pkg, Set<String> names, Map<String, String[]> symbols) throws IOException {
        Map<String, List<String>> byType = new TreeMap<>();
        int missing = 0;
        for (String tn : names) {
            String[] s = symbols.get(tn);
            String type = tn.substring(0, tn.indexOf('/')), name = tn.substring(tn.indexOf('/') + 1);
            String line;
            if (s == null) {
                missing++;
                line = type.equals("styleable") && !name.contains("_") ? "public static int[] " + name + " = {};"
                        : "public static int " + name + " = 0;";
            } else if (s[0].equals("int[]")) {
                line = "public static final int[] " + name + " = " + s[1] + ";";
            } else {
                line = "public static final int " + name + " = " + s[1] + ";";
            }
            byType.computeIfAbsent(type, k -> new ArrayList<>()).add(line);
        }
        StringBuilder sb = new StringBuilder("/* Generated by tools/AndroidResources.java from the AAR's R.txt. */\npackage ")
                .append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
        for (Map.Entry<String, List<String>> e : byType.entrySet()) {
            sb.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey()).append("() {}\n");
            for (String l : e.getValue()) sb.append("    ").append(l).append('\n');
            sb.append("  }\n");
        }
        sb.append("}\n");
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.write(f, sb.toString().getBytes(StandardCharsets.UTF_8));
        return missing;
    }

    // ---------------------------------------------------------------- manifest merge (minimal)
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";

    /** Adds to the app manifest what the libraries' manifests declare: permissions and the <application>
     *  children (activities, services, receivers, providers, meta-data such as com.google.android.gms.version),
     *  with relative class names expanded and ${applicationId} replaced. An element declared again (same tag and
     *  android:name) gets the new children merged in; tools:node="remove" in the app manifest drops it.
     *  Not handled: <queries>, <uses-feature>, tools:replace and the other merge rules of the real merger. */
    static Path mergeManifests(Path appManifest, List<Path> aars, Path out) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        org.w3c.dom.Document doc = f.newDocumentBuilder().parse(appManifest.toFile());
        org.w3c.dom.Element root = doc.getDocumentElement();
        String appId = root.getAttribute("package");
        org.w3c.dom.Element app = first(root, "application");
        if (app == null) { app = doc.createElement("application"); root.appendChild(app); }
        Map<String, org.w3c.dom.Element> known = new HashMap<>();
        Set<String> removed = new HashSet<>();
        for (org.w3c.dom.Element e : children(root)) collectNames(e, known, removed);
        for (org.w3c.dom.Element e : children(app)) collectNames(e, known, removed);
        int added = 0;
        for (Path aar : aars) {
            Path m = aar.resolve("AndroidManifest.xml");
            if (!Files.isRegularFile(m)) continue;
            org.w3c.dom.Document lib = f.newDocumentBuilder().parse(m.toFile());
            String libPkg = lib.getDocumentElement().getAttribute("package");
            List<org.w3c.dom.Element> candidates = new ArrayList<>();
            for (org.w3c.dom.Element e : children(lib.getDocumentElement()))
                if (Set.of("uses-permission", "uses-permission-sdk-23", "permission").contains(e.getTagName())) candidates.add(e);
            org.w3c.dom.Element libApp = first(lib.getDocumentElement(), "application");
            if (libApp != null) candidates.addAll(children(libApp));
            for (org.w3c.dom.Element e : candidates) {
                String tag = e.getTagName();
                String name = e.getAttributeNS(ANDROID_NS, "name").replace("${applicationId}", appId);
                if (!name.isEmpty() && Set.of("activity", "activity-alias", "service", "receiver", "provider").contains(tag)
                        && (name.startsWith(".") || !name.contains("."))) name = libPkg + (name.startsWith(".") ? "" : ".") + name;
                String k = tag + ":" + name;
                if (name.isEmpty() || removed.contains(k)) continue;
                org.w3c.dom.Element have = known.get(k);
                if (have != null) {
                    // same component in several libraries (androidx.startup's InitializationProvider, Firebase's
                    // ComponentDiscoveryService): merge their <meta-data> etc. children
                    Set<String> names = new HashSet<>();
                    for (org.w3c.dom.Element hc : children(have)) names.add(hc.getTagName() + ":" + hc.getAttributeNS(ANDROID_NS, "name"));
                    for (org.w3c.dom.Element lc : children(e)) {
                        if (!names.add(lc.getTagName() + ":" + lc.getAttributeNS(ANDROID_NS, "name"))) continue;
                        org.w3c.dom.Element c = (org.w3c.dom.Element) doc.importNode(lc, true);
                        replacePlaceholders(c, appId);
                        have.appendChild(c);
                        added++;
                    }
                    continue;
                }
                org.w3c.dom.Element c = (org.w3c.dom.Element) doc.importNode(e, true);
                replacePlaceholders(c, appId);
                c.setAttributeNS(ANDROID_NS, "android:name", name);
                if (tag.startsWith("uses-permission") || tag.equals("permission")) root.insertBefore(c, app); else app.appendChild(c);
                known.put(k, c);
                added++;
            }
        }
        // drop the app's own tools:node="remove" markers
        for (org.w3c.dom.Element e : children(app)) if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) app.removeChild(e);
        javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
        Files.createDirectories(out.getParent());
        t.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(out.toFile()));
        System.out.println("[android-resources] merged manifest: " + added + " elements from library manifests");
        return out;
    }

    static void collectNames(org.w3c.dom.Element e, Map<String, org.w3c.dom.Element> known, Set<String> removed) {
        String k = e.getTagName() + ":" + e.getAttributeNS(ANDROID_NS, "name");
        if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) removed.add(k); else known.put(k, e);
    }

    static void replacePlaceholders(org.w3c.dom.Element e, String appId) {
        org.w3c.dom.NamedNodeMap at = e.getAttributes();
        for (int i = 0; i < at.getLength(); i++) {
            org.w3c.dom.Node n = at.item(i);
            if (n.getNodeValue().contains("${applicationId}")) n.setNodeValue(n.getNodeValue().replace("${applicationId}", appId));
        }
        for (org.w3c.dom.Element c : children(e)) replacePlaceholders(c, appId);
    }

    static List<org.w3c.dom.Element> children(org.w3c.dom.Element e) {
        List<org.w3c.dom.Element> l = new ArrayList<>();
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof org.w3c.dom.Element) l.add((org.w3c.dom.Element) n);
        return l;
    }

    static org.w3c.dom.Element first(org.w3c.dom.Element e, String tag) {
        for (org.w3c.dom.Element c : children(e)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    // ---------------------------------------------------------------- Robolectric
    static void writeTestConfig(Path manifest, Path apk, Path assets, String pkg) throws IOException {
        Path f = Paths.get(a.get("testConfig"));
        Files.createDirectories(f.getParent());
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
        p.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
        if (assets != null && Files.isDirectory(assets)) p.setProperty("android_merged_assets", assets.toAbsolutePath().toString());
        p.setProperty("android_custom_package", pkg);
        try (OutputStream o = Files.newOutputStream(f)) { p.store(o, "Generated by tools/AndroidResources.java for Robolectric"); }
    }

    // ---------------------------------------------------------------- helpers
    static String packageOf(Path manifest) throws IOException {
        if (!Files.isRegularFile(manifest)) return null;
        Matcher m = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL)
                .matcher(new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static long newest(Path p) throws IOException {
        if (!Files.exists(p)) return 0;
        try (Stream<Path> s = Files.walk(p)) {
            return s.mapToLong(x -> { try { return Files.getLastModifiedTime(x).toMillis(); } catch (IOException e) { return 0; } }).max().orElse(0);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    static void run(List<String> cmd, String what) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        int rc = p.waitFor();
        String text = out.toString(StandardCharsets.UTF_8);
        // aapt is chatty about the two "android" packages; keep only real problems
        String shown = Arrays.stream(text.split("\n"))
                .filter(l -> !l.contains("entry count inconsistent") && !l.contains("is beyond type entryCount")
                        && !l.contains("larger than entry count") && !l.startsWith("warning: Package not found for resource"))
                .collect(Collectors.joining("\n"));
        if (rc != 0) {
            Files.write(Paths.get(a.get("work")).resolve("aapt-command.txt"), String.join("\n", cmd).getBytes(StandardCharsets.UTF_8));
            fail(what + " failed (rc " + rc + "):\n" + shown);
        }
        if (!shown.isBlank() && Boolean.parseBoolean(a.getOrDefault("verbose", "false"))) System.out.println(shown);
    }

    static void fail(String msg) {
        System.err.println("[android-resources] " + msg);
        System.exit(1);
    }
}
