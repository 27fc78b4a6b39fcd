/*
 * Runs as one pass from main. AAR paths read by list are unpacked by unpack, and their jars are
 * merged into class directories by extractClasses through unzip. Their res folders are rewritten
 * by copyFixed into target/aar-res before aapt reads them, and macros from every AAR are gathered
 * first because one library may use a macro another declares. The R.txt that aapt writes is the
 * single source of ids: libraryR builds each library R from it, and javac compiles every R source
 * into target/classes.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step for an Android app built by Maven (run in generate-sources, plain JDK 17, no compile step):
 *   java tools/AarPrep.java <basedir> <builddir> <android-jar-for-aapt> <R-package>
 * 1. unpacks every AAR listed by dependency:build-classpath (target/aar/main.txt, test.txt);
 * 2. extracts classes.jar and libs/*.jar of main AARs into target/classes, of test-only AARs
 *    into target/test-classes (Maven puts no AAR on a class path, these directories are);
 * 3. rewrites AAR resources that only aapt2 understands into aapt (v1) form;
 * 4. runs aapt: R.java for the app package and every AAR package (--extra-packages),
 *    and target/res-apk/resources.ap_ with app + AAR resources;
 * 5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
 */
public class AarPrep {
  /**
   * Absolute project and build directories, set first in main; hoistInlineResources declares
   * locals with these names that hide them.
   */
  static Path base, out;

  public static void main(String[] args) throws Exception {
    base = Path.of(args[0]).toAbsolutePath();
    out = Path.of(args[1]).toAbsolutePath();
    String androidJar = args[2], rPackage = args[3];
    Path aarDir = out.resolve("aar");
    Path classes = out.resolve("classes"), testClasses = out.resolve("test-classes");
    Files.createDirectories(classes);
    Files.createDirectories(testClasses);

    List<Path> main = list(aarDir.resolve("main.txt"));
    List<Path> test = list(aarDir.resolve("test.txt"));
    // An AAR on both class paths stays only in main, so its classes land once, in target/classes,
    // and its resources are processed.
    test.removeAll(main);

    List<Path> resDirs = new ArrayList<>();
    Map<String, Path> packages = new LinkedHashMap<>(); // AAR package -> its R.txt
    for (Path aar : main) {
      Path d = unpack(aar, aarDir);
      extractClasses(d, classes, false);
      Path res = d.resolve("res");
      // A res folder holding only empty subdirectories gets no -S entry.
      if (Files.isDirectory(res) && hasFiles(res)) resDirs.add(res);
      String p = manifestPackage(d.resolve("AndroidManifest.xml"));
      Path rTxt = d.resolve("R.txt");
      // The app's own package is skipped because aapt already writes its R. putIfAbsent keeps the
      // first AAR when two declare one package, and an AAR without a package or with an empty
      // R.txt gets no R class.
      if (p != null && !p.equals(rPackage) && Files.exists(rTxt) && Files.size(rTxt) > 0) packages.putIfAbsent(p, rTxt);
    }
    // test-only AARs (androidx.test:monitor) are built with a Kotlin whose .kotlin_module
    // format Kotlin 1.7 cannot parse: leave those files out (Java-facing classes are enough)
    for (Path aar : test) extractClasses(unpack(aar, aarDir), testClasses, true);

    // aapt (v1) cannot read some aapt2-only resource syntax: rewrite copies
    Path fixedRoot = out.resolve("aar-res");
    // Copies from an earlier run are removed so resources of an AAR no longer on the class path
    // don't reach aapt.
    deleteTree(fixedRoot);
    Map<String, String> macros = new HashMap<>();
    // All macros are gathered before any copy so a reference resolves even when its macro lives in
    // another AAR; a later AAR overwrites a same-named macro.
    for (Path r : resDirs) collectMacros(r, macros);
    List<Path> fixed = new ArrayList<>();
    for (Path r : resDirs) {
      // Each copy is named after the AAR's unpacked directory, the parent of res, e.g.
      // target/aar/core-1.9.0/res goes to target/aar-res/core-1.9.0.
      Path to = fixedRoot.resolve(r.getParent().getFileName().toString());
      copyFixed(r, to, macros);
      fixed.add(to);
    }

    Path rDir = out.resolve("generated-sources/r"), symbols = out.resolve("r-txt");
    // Old R sources are cleared so R.java files of packages no longer present are not compiled.
    deleteTree(rDir);
    Files.createDirectories(rDir);
    Files.createDirectories(symbols);
    Files.createDirectories(out.resolve("res-apk"));
    // -m with -J writes R.java, --auto-add-overlay lets AAR directories add resources the app's
    // res lacks, and --no-version-vectors stops aapt generating versioned copies of vector
    // drawables.
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
    if (Files.isDirectory(base.resolve("src/main/res"))) { cmd.add("-S"); cmd.add(base.resolve("src/main/res").toString()); }
    // AAR copies follow the app's res; aapt lets the first -S directory holding a resource win, so
    // the app's values override same-named AAR ones.
    for (Path r : fixed) { cmd.add("-S"); cmd.add(r.toString()); }
    if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
    cmd.addAll(List.of("-I", androidJar, "-J", rDir.toString(), "--output-text-symbols", symbols.toString(),
        "-F", out.resolve("res-apk/resources.ap_").toString()));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    // A failing aapt stops the build with exit code 1 and prints the whole command.
    if (p.waitFor() != 0) { System.err.println("aapt failed: " + String.join(" ", cmd)); System.exit(1); }

    // R of each AAR package: only the symbols its R.txt names, with the app's final values
    // (what the Android Gradle plugin does; far smaller than aapt --extra-packages)
    Map<String, String> values = new HashMap<>();
    for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
      // An R.txt line is type, class, name, value: 'int string app_name 0x7f0b0001' gives key
      // 'string app_name'; the limit of 4 keeps an int[] value such as '{ 0x7f010001, 0x7f010002
      // }' whole in the fourth field.
      String[] f = line.split(" ", 4);
      if (f.length == 4) values.put(f[1] + " " + f[2], f[3]);
    }
    List<File> rSources = new ArrayList<>();
    // Every R.java aapt wrote, the app's included, is compiled together with the library R
    // classes.
    try (Stream<Path> st = Files.walk(rDir)) { st.filter(x -> x.toString().endsWith(".java")).forEach(x -> rSources.add(x.toFile())); }
    for (Map.Entry<String, Path> e : packages.entrySet()) rSources.add(libraryR(e.getKey(), e.getValue(), values, rDir));
    javac(rSources, classes);

    // Robolectric reads this file from the test class path to find the manifest, resource APK and
    // R package.
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg,
        "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
        + "android_resource_apk=" + out.resolve("res-apk/resources.ap_") + "\n"
        + "android_custom_package=" + rPackage + "\n");
    // The package count adds one for the app's own R package.
    System.out.println("aar-prep: " + main.size() + " main AARs (" + resDirs.size() + " with res), "
        + test.size() + " test-only AARs, R classes for " + (packages.size() + 1) + " packages");
  }

  /**
   * Builds one library R whose fields carry the app table's values, grouped by resource type and
   * sorted by the TreeMap, so each nested class such as R.string lists only this library's
   * symbols.
   */
  static File libraryR(String pkg, Path rTxt, Map<String, String> values, Path rDir) throws IOException {
    Map<String, StringBuilder> types = new TreeMap<>();
    for (String line : Files.readAllLines(rTxt)) {
      String[] f = line.split(" ", 4);
      if (f.length < 4) continue;
      // The library's own value in f[3] is ignored; only ids from the app table exist in
      // resources.ap_.
      String v = values.get(f[1] + " " + f[2]);
      // the android:lStar index (dropped above) reads the library's own lStar attr instead
      if (v == null && f[2].endsWith("_android_lStar")) v = values.get(f[1] + " " + f[2].replace("_android_lStar", "_lStar"));
      if (v == null) continue; // symbol the app table does not have: never resolved at run time
      // aapt's brace form of an int[] value is a valid Java array initializer in a field
      // declaration.
      String decl = f[0].equals("int[]") ? "public static final int[] " + f[2] + " = " + v + ";\n"
          : "public static final int " + f[2] + " = " + v + ";\n";
      types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    ").append(decl);
    }
    StringBuilder src = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
    for (Map.Entry<String, StringBuilder> t : types.entrySet())
      src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
    src.append("}\n");
    // Written under rDir, so the next run's deleteTree clears it too.
    Path f = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, src);
    return f.toFile();
  }

  /**
   * Compiles in-process with the system compiler, so a full JDK is needed; --release 8 emits Java
   * 8 class files, and -Xlint:-options silences the warning newer JDKs give for that release.
   */
  static void javac(List<File> sources, Path classes) throws IOException {
    javax.tools.JavaCompiler c = javax.tools.ToolProvider.getSystemJavaCompiler();
    try (javax.tools.StandardJavaFileManager fm = c.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
      boolean ok = c.getTask(null, fm, null, List.of("-d", classes.toString(), "--release", "8", "-nowarn", "-Xlint:-options"),
          null, fm.getJavaFileObjectsFromFiles(sources)).call();
      if (!ok) { System.err.println("javac of R classes failed"); System.exit(1); }
    }
  }

  /**
   * Reads a file holding paths joined by the platform path separator; a missing file gives an
   * empty list, which stays mutable so main can call removeAll on it.
   */
  static List<Path> list(Path f) throws IOException {
    if (!Files.exists(f)) return new ArrayList<>();
    return Arrays.stream(Files.readString(f).trim().split(File.pathSeparator))
        .filter(s -> !s.isBlank()).map(Path::of).collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * Unpacks into aarDir/<name without .aar>, e.g. appcompat-1.6.1.aar to aarDir/appcompat-1.6.1.
   * .stamp is written only after unzip completes, so a stamp at least as new as the AAR marks a
   * finished unpack that is reused.
   */
  static Path unpack(Path aar, Path aarDir) throws IOException {
    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
    Path d = aarDir.resolve(name), stamp = d.resolve(".stamp");
    if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0) return d;
    // A stale or partial directory is wiped so entries dropped from a newer AAR don't linger.
    deleteTree(d);
    unzip(Files.newInputStream(aar), d, n -> true);
    Files.writeString(stamp, aar.toString());
    return d;
  }

  static void extractClasses(Path d, Path to, boolean dropKotlinModules) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(d.resolve("classes.jar"))) jars.add(d.resolve("classes.jar"));
    if (Files.isDirectory(d.resolve("libs")))
      try (Stream<Path> s = Files.list(d.resolve("libs"))) { s.filter(x -> x.toString().endsWith(".jar")).forEach(jars::add); }
    for (Path j : jars)
      unzip(Files.newInputStream(j), to, n -> !(n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
          || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)") || (dropKotlinModules && n.endsWith(".kotlin_module"))));
  }

  interface Filter { boolean ok(String name); }

  static void unzip(InputStream in, Path to, Filter f) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        Path t = to.resolve(e.getName()).normalize();
        // The name is normalized first, so an entry such as ../x that resolves outside to is
        // skipped, as is any entry the filter rejects.
        if (!t.startsWith(to) || !f.ok(e.getName())) continue;
        if (e.isDirectory()) { Files.createDirectories(t); continue; }
        // Parents are created for each file, so zips without directory entries still unpack.
        Files.createDirectories(t.getParent());
        Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /**
   * True when a regular file exists anywhere below d.
   */
  static boolean hasFiles(Path d) throws IOException {
    try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
  }

  /**
   * Takes the first package="..." by regex, not XML parsing; a missing file or attribute gives
   * null.
   */
  static String manifestPackage(Path m) throws IOException {
    if (!Files.exists(m)) return null;
    Matcher x = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(m));
    return x.find() ? x.group(1) : null;
  }

  /**
   * DOTALL lets a macro body span lines; the lazy .*? ends it at the first closing tag.
   */
  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  /**
   * Only XML files in folders starting with values are scanned; bodies are stored trimmed.
   */
  static void collectMacros(Path res, Map<String, String> macros) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(x -> x.toString().endsWith(".xml") && x.getParent().getFileName().toString().startsWith("values")).toList()) {
        Matcher m = MACRO.matcher(Files.readString(f, StandardCharsets.UTF_8));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }
  }

  static String expandMacros(String s, Map<String, String> macros) {
    for (int i = 0; i < 10 && s.contains("@macro/"); i++) {
      Matcher m = MACRO_REF.matcher(s);
      StringBuilder sb = new StringBuilder();
      while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
      m.appendTail(sb);
      s = sb.toString();
    }
    return s;
  }

  /**
   * Matches self-closing or empty <id name="x"> elements, which copyFixed turns into item form.
   */
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
  /**
   * Groups: opening tag, body, closing tag, so dedupeStyleables can rebuild the element around a
   * filtered body.
   */
  static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
  /**
   * Includes leading whitespace so a dropped duplicate leaves no blank line; group 1 is the attr
   * name.
   */
  static final Pattern ATTR_IN = Pattern.compile("\\s*<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);
  /**
   * Matches both attribute orders: format="color" name="android:textColor" fills group 1, the
   * reverse order fills group 2.
   */
  static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"|<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"");
  /**
   * E.g. 30% or -5%p; only plain digits and dots count as the number.
   */
  static final Pattern DIMEN_FRACTION = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");
  static final Pattern ID_REF = Pattern.compile("\"@id/");

  static void copyFixed(Path from, Path to, Map<String, String> macros) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path f : s.filter(Files::isRegularFile).toList()) {
        Path t = to.resolve(from.relativize(f).toString());
        Files.createDirectories(t.getParent());
        if (!f.toString().endsWith(".xml")) { Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING); continue; }
        String x = Files.readString(f, StandardCharsets.UTF_8);
        // Any folder starting with values counts, e.g. values-v21 or values-night.
        boolean values = f.getParent().getFileName().toString().startsWith("values");
        if (values) {
          // Definitions are removed because expandMacros inlines every use below.
          x = MACRO.matcher(x).replaceAll("");
          x = ID_TAG.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
          x = dedupeStyleables(x);
          // aapt2 takes <dimen>30%</dimen>, aapt wants the fraction format spelled out
          x = DIMEN_FRACTION.matcher(x).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
          // aapt: an android: attr given a format counts as a second definition
          x = ANDROID_ATTR_FORMAT.matcher(x).replaceAll(r -> Matcher.quoteReplacement(
              "<attr name=\"" + (r.group(1) != null ? r.group(1) : r.group(2)) + "\""));
          // framework-res (API 29) has no android:lStar (API 31); androidx.core reads its own lStar attr as well
          x = x.replace("<attr name=\"android:lStar\"/>", "");
        } else {
          // aapt2 resolves @id/x declared later in the file, aapt needs @+id/x at first use
          x = ID_REF.matcher(x).replaceAll("\"@+id/");
        }
        // Runs after the rewrites, so text a macro body brings in gets none of them.
        x = expandMacros(x, macros);
        // t is the target path, so hoisted files are written into the copied tree, not the
        // unpacked AAR.
        if (!values && x.contains("http://schemas.android.com/aapt")) x = hoistInlineResources(x, t);
        Files.writeString(t, x, StandardCharsets.UTF_8);
      }
    }
  }

  /**
   * aapt2 compiles {@code <aapt:attr name="android:animation"><objectAnimator/></aapt:attr>} into a
   * separate resource; aapt does not know that syntax: write each such child into its own file
   * (res/animator|drawable|interpolator/NAME__N.xml) and point the parent's attribute at it.
   */
  static String hoistInlineResources(String xml, Path file) throws IOException {
    try {
      var dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
      // Needed so getElementsByTagNameNS finds aapt:attr by namespace.
      dbf.setNamespaceAware(true);
      org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(xml)));
      // The list is live: removing an aapt:attr drops it from the list, so the loop keeps taking
      // item 0 until none remain.
      org.w3c.dom.NodeList inline = doc.getElementsByTagNameNS("http://schemas.android.com/aapt", "attr");
      String base = file.getFileName().toString().replaceAll("\\.xml$", "");
      // file is res/<folder>/<name>.xml, so two parents up is the res root.
      Path resRoot = file.getParent().getParent();
      // Numbers hoisted files per source file: icon.xml gives icon__0, icon__1.
      int n = 0;
      while (inline.getLength() > 0) {
        org.w3c.dom.Element attr = (org.w3c.dom.Element) inline.item(0);
        org.w3c.dom.Element parent = (org.w3c.dom.Element) attr.getParentNode();
        org.w3c.dom.Element child = null;
        for (org.w3c.dom.Node c = attr.getFirstChild(); c != null; c = c.getNextSibling())
          if (c instanceof org.w3c.dom.Element e) { child = e; break; }
        parent.removeChild(attr);
        // An aapt:attr without an element child is just removed, and no attribute is set.
        if (child == null) continue;
        String tag = child.getLocalName() != null ? child.getLocalName() : child.getTagName();
        // E.g. objectAnimator gives animator, pathInterpolator gives interpolator, vector gives
        // drawable.
        String type = Set.of("objectAnimator", "animator", "set", "propertyValuesHolder").contains(tag) ? "animator"
            : tag.toLowerCase().contains("interpolator") ? "interpolator" : "drawable";
        String name = base + "__" + (n++);
        org.w3c.dom.Document sub = dbf.newDocumentBuilder().newDocument();
        org.w3c.dom.Element root = (org.w3c.dom.Element) sub.importNode(child, true);
        sub.appendChild(root);
        // Both prefixes are declared on the new root so the standalone file binds any android: or
        // app: attributes it holds.
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", "http://schemas.android.com/apk/res/android");
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:app", "http://schemas.android.com/apk/res-auto");
        Path out = resRoot.resolve(type).resolve(name + ".xml");
        Files.createDirectories(out.getParent());
        // The hoisted child goes through this method too, so a nested aapt:attr lands in a file
        // such as icon__0__0.
        Files.writeString(out, hoistInlineResources(serialize(sub), out), StandardCharsets.UTF_8);
        String an = attr.getAttribute("name"); // android:animation, android:drawable, ...
        String local = an.contains(":") ? an.substring(an.indexOf(':') + 1) : an;
        // E.g. name android:animation sets android:animation="@animator/icon__0"; any other prefix
        // is written as app: in res-auto.
        if (an.startsWith("android:")) parent.setAttributeNS("http://schemas.android.com/apk/res/android", "android:" + local, "@" + type + "/" + name);
        else parent.setAttributeNS("http://schemas.android.com/apk/res-auto", "app:" + local, "@" + type + "/" + name);
      }
      return serialize(doc);
    } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException | javax.xml.transform.TransformerException e) {
      // Parse and transform errors become an IOException naming the file, so main fails with that
      // path.
      throw new IOException(file + ": " + e, e);
    }
  }

  /**
   * Identity transform of the DOM into a string.
   */
  static String serialize(org.w3c.dom.Document doc) throws javax.xml.transform.TransformerException {
    var tf = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
    StringWriter w = new StringWriter();
    tf.transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(w));
    return w.toString();
  }

  /** aapt2 accepts the same attr twice in one declare-styleable, aapt does not */
  static String dedupeStyleables(String x) {
    Matcher m = STYLEABLE.matcher(x);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      // seen is per styleable, so one attr may still appear in two different styleables.
      Set<String> seen = new HashSet<>();
      Matcher a = ATTR_IN.matcher(m.group(2));
      StringBuilder body = new StringBuilder();
      while (a.find()) a.appendReplacement(body, Matcher.quoteReplacement(seen.add(a.group(1)) ? a.group() : ""));
      a.appendTail(body);
      m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Reverse-sorted paths put each file before its parent, so every directory is empty when
   * deleted; a missing path does nothing.
   */
  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
    }
  }
}
