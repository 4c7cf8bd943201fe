// The build's Android resource step (run by pom.xml in generate-sources with `java tools/AndroidPrep.java key=value...`).
// It unzips the AAR dependencies, puts their classes on the class path (target/classes, test AARs in target/test-classes),
// rewrites their res/ for Debian's aapt (v1), runs aapt once over the app's and the libraries' resources (R.java for the
// app, R.txt, and the resource APK that Robolectric reads), and writes an R class for each library package and for each
// extra package of the app's own (from R.txt, with the app's ids). It does nothing when its inputs are unchanged.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
    static Map<String, String> a = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Each argument must contain '='. The key is the text before the first '=', so "res=a=b"
        // maps res to "a=b". Every later step reads its paths and tool locations from this map.
        for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
        Path work = Paths.get(a.get("work")), gen = Paths.get(a.get("gen"));
        List<Path> aars = list(a.get("aars")), testAars = list(a.get("testAars"));
        // The hash covers the whole option map, so changing any option value, and not only a file,
        // makes the next run redo everything.
        String hash = hash(aars, testAars);
        Path stamp = work.resolve("prep.sha256");
        // Work is skipped only when the stamp matches and both outputs still exist: the resource
        // APK and the record of extracted class files. Deleting either one forces a full rerun
        // even when the inputs are the same.
        if (Files.exists(stamp) && Files.readString(stamp).equals(hash) && Files.exists(Paths.get(a.get("apk")))
                && Files.exists(Paths.get(a.get("classes"), ".aar-files"))) {
            System.out.println("AndroidPrep: inputs unchanged"); return;
        }
        // The stamp is removed before any work starts. A run that fails part way then has no
        // stamp, so the next run starts over instead of looking up to date.
        Files.deleteIfExists(stamp);
        Path unz = work.resolve("aars");
        // Earlier unzipped AARs, generated sources and placeholder resources are cleared first.
        // Nothing from a library that has since been removed can then reach aapt or the R classes.
        deleteTree(unz); deleteTree(gen); deleteTree(work.resolve("compat-stubs"));
        extractClasses(aars, Paths.get(a.get("classes")), unz);
        // Test AARs are unzipped into the same folder as the main ones, but their classes go to
        // the separate test class folder.
        extractClasses(testAars, Paths.get(a.get("testClasses")), unz);
        // The framework attribute names must be known before normalize runs, because normalize
        // drops or renames any android: attribute that is not in this set.
        Set<String> known = frameworkAttrs();
        List<Path> resDirs = new ArrayList<>();
        Map<Path, String> libPackages = new LinkedHashMap<>();
        // Only the main AARs give resource folders and library R classes; test AARs are used for
        // their classes alone.
        for (Path aar : aars) {
            Path dir = unz.resolve(name(aar));
            Path res = dir.resolve("res");
            // A res folder that exists but is empty is not passed to aapt.
            if (Files.isDirectory(res)) try (Stream<Path> s = Files.list(res)) { if (s.findAny().isPresent()) resDirs.add(res); }
            Path man = dir.resolve("AndroidManifest.xml");
            // A library needs both a manifest and an R.txt to get an R class; its package is the
            // first package="..." found in the manifest.
            if (Files.exists(man) && Files.exists(dir.resolve("R.txt"))) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(man));
                if (m.find()) libPackages.put(dir.resolve("R.txt"), m.group(1));
            }
        }
        List<Path> allRes = new ArrayList<>(resDirs);
        // The app's res goes first, and dropNewFolders compares each folder against it so that the
        // app's own versioned folders are never dropped.
        allRes.add(0, Paths.get(a.get("res")));
        // This runs before normalize, so folders it deletes are never rewritten. A null result
        // means no placeholders were needed, and no extra -S is added.
        Path stubs = dropNewFolders(allRes, work.resolve("compat-stubs/res"));
        for (Path res : resDirs) normalize(res, known);
        Files.createDirectories(gen);
        // -f overwrites existing output, and -m puts R.java under package folders inside the -J
        // folder. --auto-add-overlay lets the later -S folders add resources that the app's res
        // does not define.
        List<String> cmd = new ArrayList<>(List.of(a.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", a.get("manifest"), "-S", a.get("res")));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (stubs != null) { cmd.add("-S"); cmd.add(stubs.toString()); }
        if (Files.isDirectory(Paths.get(a.get("assets")))) { cmd.add("-A"); cmd.add(a.get("assets")); }
        cmd.addAll(List.of("-I", a.get("framework"), "-J", gen.toString(), "-F", a.get("apk"),
                "--output-text-symbols", work.toString()));
        // The command is saved so a failed run can be repeated by hand. It is joined with plain
        // spaces, without quoting.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: see above; command in " + work.resolve("aapt-command.txt"));
        // aapt writes R.txt into the work folder because of --output-text-symbols. ids maps "type
        // name" to the value aapt assigned in this build.
        Map<String, String> ids = readIds(work.resolve("R.txt"));
        List<String> appR = Files.readAllLines(work.resolve("R.txt"));
        // The app package is marked done from the start, so no library or extra package replaces
        // the R.java that aapt wrote for the app. When two libraries share a package, the first in
        // sorted AAR order wins.
        Set<String> done = new HashSet<>(List.of(a.get("package")));
        for (Map.Entry<Path, String> e : libPackages.entrySet()) {
            if (!done.add(e.getValue())) continue;
            writeR(gen, e.getValue(), Files.readAllLines(e.getKey()), ids);
        }
        // Extra packages may be separated by ':' or ','. Blank entries are skipped. Each extra
        // package gets an R class holding all of the app's symbols.
        for (String pkg : a.getOrDefault("extraRPackages", "").split("[:,]")) {
            if (!pkg.isBlank() && done.add(pkg.trim())) writeR(gen, pkg.trim(), appR, ids);
        }
        // The stamp is written last, so it exists only after every step above has succeeded.
        Files.writeString(stamp, hash);
    }

    static List<Path> list(String dir) throws IOException {
        // A missing option or folder gives an empty list. Sorting by path keeps the hash and the
        // extraction order the same from run to run.
        if (dir == null || !Files.isDirectory(Paths.get(dir))) return List.of();
        try (Stream<Path> s = Files.list(Paths.get(dir))) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Drops the last four characters, meant for ".aar": "core-1.0.aar" becomes "core-1.0".
     */
    static String name(Path aar) { String n = aar.getFileName().toString(); return n.substring(0, n.length() - 4); }

    static String hash(List<Path> aars, List<Path> testAars) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // A TreeMap prints the options in key order, so the same options always hash the same way
        // whatever order they were given in.
        md.update(new TreeMap<>(a).toString().getBytes(StandardCharsets.UTF_8));
        // The script's own source ("self") is part of the hash, so editing this script also forces
        // a rerun.
        md.update(Files.readAllBytes(Paths.get(a.get("self"))));
        List<Path> files = new ArrayList<>(aars);
        files.addAll(testAars);
        files.add(Paths.get(a.get("manifest")));
        for (String d : new String[]{a.get("res"), a.get("assets")}) {
            if (Files.isDirectory(Paths.get(d))) try (Stream<Path> s = Files.walk(Paths.get(d))) {
                s.filter(Files::isRegularFile).sorted().forEach(files::add);
            }
        }
        // Both the path and the content of each file are hashed. Renaming, adding or removing a
        // file therefore changes the hash, not only editing one.
        for (Path f : files) { md.update(f.toString().getBytes(StandardCharsets.UTF_8)); md.update(Files.readAllBytes(f)); }
        return HexFormat.of().formatHex(md.digest());
    }

    // Unzips each AAR and puts the entries of its classes.jar and libs/*.jar into the given classes folder.
    static void extractClasses(List<Path> aars, Path classes, Path unz) throws IOException {
        Files.createDirectories(classes);
        Path record = classes.resolve(".aar-files");
        // The record from the last run lists every file that run wrote, and those are deleted
        // first. Classes from removed or updated AARs then do not linger, while other files in the
        // folder are left alone.
        if (Files.exists(record)) for (String f : Files.readAllLines(record)) Files.deleteIfExists(classes.resolve(f));
        Set<String> written = new TreeSet<>();
        Map<String, StringBuilder> services = new TreeMap<>();
        for (Path aar : aars) {
            Path dir = unz.resolve(name(aar));
            // The whole AAR is unpacked into its own folder. main later reads res,
            // AndroidManifest.xml and R.txt from there.
            unzip(Files.newInputStream(aar), dir, n -> true);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
            }
            for (Path jar : jars) {
                try (ZipInputStream z = new ZipInputStream(Files.newInputStream(jar))) {
                    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                        String n = e.getName();
                        // Jar manifests, module-info, multi-release version folders and signature
                        // files are skipped. One jar's metadata then does not sit among classes
                        // merged from many jars.
                        if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                                || n.startsWith("META-INF/versions/") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                        // Service files with the same name from several jars are joined, each
                        // followed by a newline. Otherwise the last copy would overwrite the
                        // others.
                        if (n.startsWith("META-INF/services/")) {
                            services.computeIfAbsent(n, k -> new StringBuilder()).append(new String(z.readAllBytes(), StandardCharsets.UTF_8)).append('\n');
                            continue;
                        }
                        Path out = classes.resolve(n);
                        Files.createDirectories(out.getParent());
                        // An entry with the same name in a later jar overwrites the earlier copy.
                        // The order follows the sorted AAR list and the listing order of each libs
                        // folder.
                        Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
                        written.add(n);
                    }
                }
            }
        }
        for (Map.Entry<String, StringBuilder> e : services.entrySet()) {
            Path out = classes.resolve(e.getKey());
            Files.createDirectories(out.getParent());
            Files.writeString(out, e.getValue());
            written.add(e.getKey());
        }
        // The record is always written, even when empty, because main's up-to-date check looks for
        // it.
        Files.write(record, written);
    }

    static void unzip(InputStream in, Path dir, java.util.function.Predicate<String> keep) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                Path out = dir.resolve(e.getName()).normalize();
                // After normalizing, an entry such as "../x" would land outside the target folder,
                // so it is skipped.
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static Set<String> frameworkAttrs() throws IOException, InterruptedException {
        // Error output is merged into standard output, and all of it is read before waitFor. This
        // way aapt cannot stall on a full pipe.
        Process p = new ProcessBuilder(a.get("aapt"), "dump", "resources", a.get("framework")).redirectErrorStream(true).start();
        Set<String> known = new HashSet<>();
        Matcher m = Pattern.compile("android:attr/(\\w+):").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) known.add(m.group(1));
        p.waitFor();
        return known;
    }

    /**
     * Matches folder names that end in -v and a number: "values-v31" gives 31, and
     * "layout-sw600dp-v13" gives 13.
     */
    static final Pattern VERSIONED = Pattern.compile(".*-v(\\d+)$");
    /**
     * Matches an opening tag that has a name attribute, wherever that attribute sits. Group 1 is
     * the tag, group 2 the name and group 3 the rest: <color name="red"> gives color and red.
     */
    static final Pattern VALUE = Pattern.compile("<(\\w[\\w-]*)\\s+(?:[^>]*?\\s)?name=\"([^\"]+)\"([^>]*)>");

    // Library folders for API levels above the framework's (29) go; a name defined only there gets a placeholder so R stays whole.
    static Path dropNewFolders(List<Path> resDirs, Path stubRes) throws IOException {
        // dropped maps "type/name" to the type for every resource in a dropped folder, and kept
        // holds the keys from all other folders. Only names found in dropped but not in kept get a
        // placeholder.
        Map<String, String> dropped = new TreeMap<>();
        Set<String> kept = new HashSet<>();
        for (Path res : resDirs) {
            List<Path> folders;
            try (Stream<Path> s = Files.list(res)) { folders = s.collect(Collectors.toList()); }
            for (Path folder : folders) {
                Matcher v = VERSIONED.matcher(folder.getFileName().toString());
                // For example, a library's values-v30 is dropped and its values-v29 is kept. A
                // folder from the app's own res is never dropped.
                boolean drop = v.matches() && Integer.parseInt(v.group(1)) > 29 && !res.equals(Paths.get(a.get("res")));
                // The type is the folder name up to its first '-': "drawable-hdpi-v31" gives
                // drawable.
                String type = folder.getFileName().toString().split("-")[0];
                Map<String, String> names = new HashMap<>();
                List<Path> fs;
                try (Stream<Path> s = Files.list(folder)) { fs = s.collect(Collectors.toList()); }
                for (Path f : fs) {
                    if (type.equals("values")) {
                        Matcher m = VALUE.matcher(Files.readString(f));
                        while (m.find()) {
                            String t = m.group(1);
                            // An <item> takes its type from its type attribute. Items without one
                            // are skipped, which also skips style entries such as <item
                            // name="android:textSize">.
                            if (t.equals("item")) {
                                Matcher tm = Pattern.compile("type=\"(\\w+)\"").matcher(m.group(0));
                                if (!tm.find()) continue;
                                t = tm.group(1);
                            }
                            if (Set.of("declare-styleable", "public", "enum", "flag").contains(t)) continue;
                            // string-array and integer-array are both recorded under array.
                            if (t.equals("string-array") || t.equals("integer-array")) t = "array";
                            names.put(t + "/" + m.group(2), t);
                        }
                    } else {
                        String n = f.getFileName().toString();
                        // A file resource is named up to its first dot, so "ic_x.9.png" gives
                        // drawable/ic_x when it is in a drawable folder.
                        names.put(type + "/" + n.substring(0, n.indexOf('.') < 0 ? n.length() : n.indexOf('.')), type);
                    }
                }
                if (drop) { dropped.putAll(names); deleteTree(folder); } else kept.addAll(names.keySet());
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        int n = 0;
        for (Map.Entry<String, String> e : dropped.entrySet()) {
            if (kept.contains(e.getKey())) continue;
            String name = e.getKey().substring(e.getKey().indexOf('/') + 1), t = e.getValue();
            // Each type gets a neutral value. Any other type, such as layout, becomes <item
            // type="layout" name="...">@null</item>.
            String line = switch (t) {
                case "color" -> "<color name=\"" + name + "\">#FF808080</color>";
                case "dimen" -> "<dimen name=\"" + name + "\">0dp</dimen>";
                case "style" -> "<style name=\"" + name + "\"/>";
                case "string" -> "<string name=\"" + name + "\"></string>";
                case "bool" -> "<bool name=\"" + name + "\">false</bool>";
                case "integer" -> "<integer name=\"" + name + "\">0</integer>";
                case "drawable" -> "<drawable name=\"" + name + "\">#00000000</drawable>";
                case "attr" -> "<attr name=\"" + name + "\" format=\"reference\"/>";
                default -> "<item type=\"" + t + "\" name=\"" + name + "\">@null</item>";
            };
            sb.append("  ").append(line).append('\n');
            n++;
        }
        if (n == 0) return null;
        Files.createDirectories(stubRes.resolve("values"));
        Files.writeString(stubRes.resolve("values/placeholders.xml"), sb.append("</resources>\n"));
        return stubRes;
    }

    // The rewrites that make library resources acceptable to aapt v1; each keeps the resource's meaning.
    static void normalize(Path res, Set<String> known) throws IOException {
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        Pattern macro = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>\\s*");
        // The first pass collects the macro definitions from every values file and removes them.
        // The second pass then replaces references in all XML files, including files read before
        // the file that defines the macro.
        for (Path f : files) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            String s = Files.readString(f);
            Matcher m = macro.matcher(s);
            boolean any = false;
            while (m.find()) { macros.put(m.group(1), m.group(2).trim()); any = true; }
            if (any) Files.writeString(f, m.replaceAll(""));
        }
        for (Path f : files) {
            String s = Files.readString(f), o = s;
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            for (Map.Entry<String, String> e : macros.entrySet())
                s = s.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"").replace(">@macro/" + e.getKey() + "<", ">" + e.getValue() + "<");
            if (values) {
                // <id name="a"/> or <id name="a"></id> becomes <item type="id" name="a"/>.
                s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>");
                // A dimen whose value ends in %, such as <dimen name="w">50%</dimen>, becomes an
                // item of type dimen.
                s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
                // The format is removed from attr declarations that reuse a framework attribute,
                // whichever order name and format appear in.
                s = s.replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
                // A reference to an android: attribute that the framework lacks becomes a local
                // attr named android_<name> with format float. Known attributes are left
                // unchanged.
                s = replace(s, Pattern.compile("<attr\\s+name=\"android:(\\w+)\"\\s*/>"),
                        m -> known.contains(m.group(1)) ? m.group(0) : "<attr name=\"android_" + m.group(1) + "\" format=\"float\"/>");
                // Style items that set an unknown android: attribute are removed with their
                // trailing whitespace; the next statement does the same for the self-closing form.
                s = replace(s, Pattern.compile("<item\\s+name=\"android:(\\w+)\"\\s*>[^<]*</item>\\s*"),
                        m -> known.contains(m.group(1)) ? m.group(0) : "");
                s = replace(s, Pattern.compile("<item\\s+name=\"android:(\\w+)\"\\s*/>\\s*"),
                        m -> known.contains(m.group(1)) ? m.group(0) : "");
            } else {
                // In layouts and other non-values files, "@id/" becomes "@+id/". An id referenced
                // there is then created even if no values file declares it.
                s = s.replace("\"@id/", "\"@+id/");
                // Any android:xxx="..." attribute whose name is not in the framework set is
                // removed from non-values files.
                s = replace(s, Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\""),
                        m -> known.contains(m.group(1)) ? m.group(0) : "");
            }
            // A file is written back only when a rewrite changed it.
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    static String replace(String s, Pattern p, java.util.function.Function<Matcher, String> f) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
        return m.appendTail(sb).toString();
    }

    static Map<String, String> readIds(Path rtxt) throws IOException {
        Map<String, String> ids = new HashMap<>();
        for (String l : Files.readAllLines(rtxt)) {
            // R.txt lines read "<javaType> <resType> <name> <value>", for example "int color red
            // 0x7f010000", which gives the key "color red". The limit of four keeps an int[] value
            // such as "{ 0x7f01, 0x7f02 }" whole.
            String[] p = l.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], p[3]);
        }
        return ids;
    }

    // An R class for the package, holding the symbols of the given R.txt with the app's ids.
    static void writeR(Path gen, String pkg, List<String> symbols, Map<String, String> ids) throws IOException {
        // The TreeMap orders the nested classes by resource type.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String l : symbols) {
            String[] p = l.split(" ", 4);
            if (p.length < 4) continue;
            // Values come from the app's build ids, not from the library's own R.txt, so a
            // library's R agrees with the merged resource APK. A symbol missing from the app's
            // R.txt is left out.
            String v = ids.get(p[1] + " " + p[2]);
            if (v == null) continue;
            if (p[0].equals("int[]")) {
                // Whatever braces the value had are stripped and added back, giving "{ 0x7f01,
                // 0x7f02 }".
                v = v.replace("{", "").replace("}", "").trim();
                v = "{ " + v + " }";
            }
            types.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("    public static final ").append(p[0]).append(' ').append(p[2]).append(" = ").append(v).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet())
            sb.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.append("}\n"));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Sorting in reverse puts each file ahead of its parent folder, so every folder is
            // empty by the time it is deleted. A missing path is a no-op.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
