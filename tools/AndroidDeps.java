import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Flattens the dependency graph of Android libraries (AARs and the jars they bring) the way
 * Gradle would (highest requested version wins, POM dependencyManagement entries act as
 * constraints, packaging from each POM decides aar or jar), and prints Maven <dependency>
 * elements: every AAR with <type>aar</type>, every Android-group artifact with a *:* exclusion
 * (Maven must not walk their POMs again: many say jar where the artifact is an AAR, and Maven
 * picks the nearest version, not the highest).
 *
 * Run with plain JDK 17, no compilation step:
 *   java tools/AndroidDeps.java android-deps.txt [pom.xml] > target/android-deps.xml
 * Artifacts that pom.xml declares itself outside the generated block are left out (pom.xml's
 * version is used; a warning says when a library asks for a higher one).
 * android-deps.txt: one G:A:V per line (# comments); "!G:A:V" forces a version, "-G:A" drops an
 * artifact with everything only it brings.
 * POMs come from the local repository; missing ones are fetched with mvn (ordinary client).
 */
public class AndroidDeps {
  static final Path REPO = Path.of(System.getProperty("repo",
      System.getProperty("user.home") + "/.m2/repository"));
  /** AARs and Google's Android groups: we walk their POMs ourselves; other jars are left to Maven */
  static boolean walk(String g, Pom pom) {
    return "aar".equals(pom.packaging) || g.startsWith("androidx.") || g.startsWith("com.google.android.")
        || g.startsWith("com.android.") || g.startsWith("com.google.firebase")
        || g.startsWith("com.google.ads.") || g.startsWith("com.facebook.android");
  }

  record Dep(String g, String a, String v, String scope, boolean optional) {}
  record Pom(String packaging, List<Dep> deps, List<Dep> constraints) {}

  static final Map<String, Pom> poms = new HashMap<>();
  static final Set<String> missing = new TreeSet<>();

  public static void main(String[] args) throws Exception {
    List<String[]> roots = new ArrayList<>();
    Map<String, String> forced = new HashMap<>();
    Set<String> dropped = new HashSet<>();
    for (String line : Files.readAllLines(Path.of(args[0]))) {
      line = line.replaceAll("#.*", "").trim();
      if (line.isEmpty()) continue;
      if (line.startsWith("!")) { String[] p = line.substring(1).split(":"); forced.put(p[0] + ":" + p[1], p[2]); continue; }
      if (line.startsWith("-")) { dropped.add(line.substring(1)); continue; }
      roots.add(line.split(":"));
    }
    Map<String, String> declared = new HashMap<>(); // G:A -> version declared in pom.xml by hand
    Set<String> managed = new HashSet<>();           // G:A in pom.xml's dependencyManagement
    Set<String> bomGroups = new HashSet<>();         // groupIds of BOMs it imports (kotlin-bom: org.jetbrains.kotlin)
    if (args.length > 1) {
      String full = Files.readString(Path.of(args[1]));
      var dmm = java.util.regex.Pattern.compile("(?s)<dependencyManagement>(.*?)</dependencyManagement>").matcher(full);
      if (dmm.find()) {
        var d = java.util.regex.Pattern.compile("(?s)<dependency>(.*?)</dependency>").matcher(dmm.group(1));
        while (d.find()) {
          String body = d.group(1);
          String g = tag(body, "groupId"), a = tag(body, "artifactId");
          if ("import".equals(tag(body, "scope"))) bomGroups.add(g); else managed.add(g + ":" + a);
        }
      }
      String pomText = full.replaceAll("(?s)<!-- BEGIN android-deps.*?<!-- END android-deps -->", "")
          .replaceAll("(?s)<dependencyManagement>.*?</dependencyManagement>", "").replaceAll("(?s)<plugins>.*</plugins>", "");
      var m = java.util.regex.Pattern.compile("(?s)<dependency>\\s*<groupId>([^<]+)</groupId>\\s*<artifactId>([^<]+)</artifactId>\\s*(?:<version>([^<]*)</version>)?").matcher(pomText);
      while (m.find()) declared.put(m.group(1).trim() + ":" + m.group(2).trim(), m.group(3) == null ? "" : m.group(3).trim());
    }
    Map<String, String> selected = new HashMap<>();
    List<String> order = new ArrayList<>();
    Map<String, String> via = new HashMap<>();
    for (int round = 0; ; round++) {
      Map<String, List<String>> requests = new HashMap<>();
      order.clear(); via.clear();
      Deque<String> queue = new ArrayDeque<>();
      for (String[] r : roots) {
        String ga = r[0] + ":" + r[1];
        requests.computeIfAbsent(ga, k -> new ArrayList<>()).add(r[2]);
        if (!order.contains(ga)) { order.add(ga); queue.add(ga); via.put(ga, "(top)"); }
      }
      Map<String, List<String>> constraints = new HashMap<>();
      // walk in breadth-first order, fetching missing POMs level by level
      while (!queue.isEmpty()) {
        List<String> level = new ArrayList<>(queue); queue.clear();
        List<String> coords = new ArrayList<>();
        for (String ga : level) coords.add(ga + ":" + pick(ga, selected, requests, forced));
        fetch(coords);
        for (String c : coords) {
          String[] p = c.split(":"); String ga = p[0] + ":" + p[1];
          Pom pom = pom(p[0], p[1], p[2]);
          if (pom == null || !walk(p[0], pom)) continue;
          for (Dep d : pom.constraints) constraints.computeIfAbsent(d.g + ":" + d.a, k -> new ArrayList<>()).add(d.v);
          for (Dep d : pom.deps) {
            if (d.optional || !(d.scope.equals("compile") || d.scope.equals("runtime"))) continue;
            String dga = d.g + ":" + d.a;
            if (dropped.contains(dga)) continue;
            requests.computeIfAbsent(dga, k -> new ArrayList<>()).add(d.v);
            if (!order.contains(dga)) { order.add(dga); queue.add(dga); via.put(dga, ga); }
          }
        }
      }
      Map<String, String> next = new HashMap<>();
      for (String ga : order) {
        List<String> all = new ArrayList<>(requests.get(ga));
        if (constraints.containsKey(ga)) all.addAll(constraints.get(ga));
        next.put(ga, forced.getOrDefault(ga, all.stream().max(AndroidDeps::cmp).get()));
      }
      if (next.equals(selected) || round > 20) { selected = next; break; }
      selected = next;
    }
    missing.clear(); // only what the final selection lacks counts
    for (String ga : order) {
      String[] p = ga.split(":");
      if (!Files.exists(pomPath(p[0], p[1], selected.get(ga)))) missing.add(ga + ":" + selected.get(ga));
    }
    if (!missing.isEmpty()) {
      System.err.println("NOT SERVED (POM missing): " + missing + "  (add a '!G:A:V' line with a served version, or '-G:A')");
    }
    StringBuilder out = new StringBuilder();
    out.append("    <!-- BEGIN android-deps: generated by tools/AndroidDeps.java from android-deps.txt; do not edit -->\n");
    for (String ga : order) {
      String[] p = ga.split(":");
      String v = selected.get(ga);
      if (declared.containsKey(ga)) {
        String dv = declared.get(ga);
        if (!dv.isEmpty() && !dv.startsWith("$") && cmp(dv, v) < 0)
          System.err.println("warning: pom.xml declares " + ga + ":" + dv + ", the libraries ask for " + v);
        continue;
      }
      Pom pom = pom(p[0], p[1], v);
      boolean w = pom != null && walk(p[0], pom);
      String type = pom != null && "aar".equals(pom.packaging) ? "aar" : "jar";
      // a plain-jar leaf that pom.xml manages (explicitly or through an imported BOM of its group)
      // gets no version here, so the managed one applies
      boolean leafManaged = !w && (managed.contains(ga) || bomGroups.contains(p[0]));
      out.append("    <dependency><groupId>").append(p[0]).append("</groupId><artifactId>").append(p[1]).append("</artifactId>");
      if (!leafManaged) out.append("<version>").append(v).append("</version>");
      if (type.equals("aar")) out.append("<type>aar</type>");
      if (w) out.append("<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>");
      out.append("</dependency><!-- via ").append(via.get(ga)).append(" -->\n");
    }
    out.append("    <!-- END android-deps -->\n");
    System.out.print(out);
    if (!missing.isEmpty()) System.exit(2);
  }

  static String tag(String body, String name) {
    var m = java.util.regex.Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(body);
    return m.find() ? m.group(1) : null;
  }

  static String pick(String ga, Map<String, String> selected, Map<String, List<String>> req, Map<String, String> forced) {
    if (forced.containsKey(ga)) return forced.get(ga);
    String best = req.get(ga).stream().max(AndroidDeps::cmp).get();
    String sel = selected.get(ga);
    return sel != null && cmp(sel, best) > 0 ? sel : best;
  }

  static String clean(String v) {
    if (v == null) return null;
    v = v.trim();
    if (v.startsWith("[") || v.startsWith("(")) { // [1.6.1] or [1.6.1,1.6.1] or [1.0,2.0)
      String in = v.substring(1, v.length() - 1);
      String[] parts = in.split(",", -1);
      return parts[0].isEmpty() ? parts[1].trim() : parts[0].trim();
    }
    return v;
  }

  static int cmp(String x, String y) {
    String[] a = x.split("[.-]"), b = y.split("[.-]");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      String s = i < a.length ? a[i] : "", t = i < b.length ? b[i] : "";
      int c = part(s, t);
      if (c != 0) return c;
    }
    return 0;
  }

  static int part(String s, String t) {
    boolean ns = s.matches("\\d+"), nt = t.matches("\\d+");
    if (ns && nt) return Long.compare(Long.parseLong(s), Long.parseLong(t));
    if (s.isEmpty()) return nt ? -1 : 1;   // 1.0 < 1.0.1 ; 1.0 > 1.0-rc01
    if (t.isEmpty()) return ns ? 1 : -1;
    if (ns) return 1;
    if (nt) return -1;
    return rank(s) != rank(t) ? Integer.compare(rank(s), rank(t)) : s.compareTo(t);
  }

  static int rank(String q) {
    q = q.toLowerCase().replaceAll("\\d+$", "");
    return switch (q) { case "alpha" -> 1; case "beta" -> 2; case "rc" -> 3; default -> 0; };
  }

  static Path pomPath(String g, String a, String v) {
    return REPO.resolve(g.replace('.', '/')).resolve(a).resolve(v).resolve(a + "-" + v + ".pom");
  }

  static void fetch(List<String> coords) throws IOException, InterruptedException {
    List<String> need = coords.stream().filter(c -> {
      String[] p = c.split(":");
      return !Files.exists(pomPath(p[0], p[1], p[2])) && !missing.contains(c);
    }).collect(Collectors.toList());
    if (need.isEmpty()) return;
    Path dir = Files.createTempDirectory("android-deps");
    StringBuilder sb = new StringBuilder("<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>");
    for (String c : need) {
      String[] p = c.split(":");
      sb.append("<dependency><groupId>").append(p[0]).append("</groupId><artifactId>").append(p[1]).append("</artifactId><version>")
        .append(p[2]).append("</version><type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>");
    }
    sb.append("</dependencies></project>");
    Files.writeString(dir.resolve("pom.xml"), sb);
    mvn(dir, "dependency:resolve");
    for (String c : need) {
      String[] p = c.split(":");
      if (!Files.exists(pomPath(p[0], p[1], p[2]))) { // batch failed somewhere: one by one
        mvn(dir, "org.apache.maven.plugins:maven-dependency-plugin:3.6.1:get", "-Dartifact=" + c + ":pom", "-Dtransitive=false");
        if (!Files.exists(pomPath(p[0], p[1], p[2]))) missing.add(c);
      }
    }
  }

  static void mvn(Path dir, String... goal) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<>(List.of("mvn", "-B", "-q"));
    String extra = System.getenv("ANDROID_DEPS_MVN_ARGS");
    if (extra != null && !extra.isBlank()) cmd.addAll(Arrays.asList(extra.trim().split("\\s+")));
    cmd.addAll(Arrays.asList(goal));
    Process pr = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    pr.waitFor();
  }

  static Pom pom(String g, String a, String v) throws Exception {
    String key = g + ":" + a + ":" + v;
    if (poms.containsKey(key)) return poms.get(key);
    Path f = pomPath(g, a, v);
    if (!Files.exists(f)) { missing.add(key); poms.put(key, null); return null; }
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile());
    Element root = doc.getDocumentElement();
    Map<String, String> props = new HashMap<>();
    props.put("project.version", v); props.put("version", v); props.put("pom.version", v);
    props.put("project.groupId", g); props.put("pom.groupId", g);
    Element pe = child(root, "properties");
    if (pe != null) for (Element e : children(pe)) props.put(e.getTagName(), e.getTextContent().trim());
    String packaging = text(root, "packaging");
    List<Dep> deps = new ArrayList<>(), cons = new ArrayList<>();
    Element de = child(root, "dependencies");
    if (de != null) for (Element d : children(de)) deps.add(dep(d, props, g));
    Element dm = child(root, "dependencyManagement");
    if (dm != null && child(dm, "dependencies") != null)
      for (Element d : children(child(dm, "dependencies"))) {
        Dep x = dep(d, props, g);
        if (!"import".equals(x.scope)) cons.add(x);
      }
    deps.removeIf(d -> d.v == null);
    cons.removeIf(d -> d.v == null);
    Pom p = new Pom(packaging == null ? "jar" : packaging, deps, cons);
    poms.put(key, p);
    return p;
  }

  static Dep dep(Element d, Map<String, String> props, String g) {
    String scope = text(d, "scope");
    return new Dep(subst(text(d, "groupId"), props), subst(text(d, "artifactId"), props),
        clean(subst(text(d, "version"), props)), scope == null ? "compile" : scope,
        "true".equals(text(d, "optional")));
  }

  static String subst(String s, Map<String, String> props) {
    if (s == null) return null;
    for (int i = 0; i < 5 && s.contains("${"); i++)
      for (var e : props.entrySet()) s = s.replace("${" + e.getKey() + "}", e.getValue());
    return s;
  }

  static Element child(Element e, String name) {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element x && x.getTagName().equals(name)) return x;
    return null;
  }

  static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element x) l.add(x);
    return l;
  }

  static String text(Element e, String name) {
    Element c = child(e, name);
    return c == null ? null : c.getTextContent().trim();
  }
}
