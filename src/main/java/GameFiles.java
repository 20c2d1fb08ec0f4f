/*
 * Resolves, downloads and starts a modded game install. prepare reads the vanilla version json and
 * the loader profile, then queues the client jar, libraries, logging config, asset objects and a
 * Java runtime as Dl entries. It hands that list to fetch and returns a LaunchSpec, which launch
 * needs, so prepare must run first. fetch skips files whose size (and, when asked, SHA-1) already
 * match, and downloads the rest on ten threads into temporary files that are moved into place only
 * after their checksum passes. launch turns the spec and a Session into a command line by
 * replacing ${name} placeholders, then starts the game process. Metadata goes through json, which
 * keeps disk copies so an install whose files already exist can still be prepared offline.
 */
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class GameFiles {

    static final String VERSION_MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    static final String RUNTIME_INDEX = "https://piston-meta.mojang.com/v1/products/java-runtime/2ec0cc96c44e5a76b9c8b7c39df7210883d12871/all.json";
    /**
     * Base for asset objects; fetch appends the two-character hash prefix directory and the full
     * hash to it.
     */
    static final String ASSET_HOST = "https://resources.download.minecraft.net/";
    /**
     * Allow-list for checkHost, which every metadata fetch and every queued download passes
     * through before any network access.
     */
    static final String[] HOSTS = {
        "piston-meta.mojang.com", "piston-data.mojang.com", "libraries.minecraft.net",
        "resources.download.minecraft.net", "launchermeta.mojang.com", "launcher.mojang.com",
        "maven.fabricmc.net", "meta.fabricmc.net"
    };

    /** Progress: fraction (negative = indeterminate), status line. */
    Consumer<String> status = s -> {};
    /**
     * Both callbacks default to no-ops, so prepare and fetch can run with no listener attached.
     */
    BiConsumer<Double, String> progress = (f, s) -> {};

    /** Everything the launch command needs. */
    static final class LaunchSpec {
        /**
         * Set by runtime() before fetch has downloaded it, so the file may not exist until prepare
         * finishes.
         */
        File java;
        File logConfig;
        File nativesDir;
        File clientJar;
        /**
         * Library files in LinkedHashMap order, with the client jar appended last.
         */
        final List<File> classpath = new ArrayList<>();
        String mainClass;
        final List<String> jvmArgs = new ArrayList<>();
        final List<String> gameArgs = new ArrayList<>();
        String assetIndex;
        String versionName;
        /**
         * Holds a ${path} placeholder that launch replaces with logConfig's absolute path; launch
         * uses it only when logConfig is also set.
         */
        String logArgument;
    }

    /**
     * One queued download. A size of zero or less means unknown length, so fetch skips the length
     * check; a null sha1 skips checksum checks; exec marks the file executable on non-Windows
     * systems.
     */
    static final class Dl {
        String url; File file; long size; String sha1; boolean exec;
        Dl(String u, File f, long s, String h) { url = u; file = f; size = s; sha1 = h; }
    }

    /** Logged-in session for the launch substitutions. */
    static final class Session {
        /**
         * xuid may be null; launch substitutes an empty string for it.
         */
        final String name, uuid, accessToken, xuid;
        Session(String n, String u, String t, String x) { name = n; uuid = u; accessToken = t; xuid = x; }
    }

    static String osName() { return TarkraftLauncher.WIN ? "windows" : TarkraftLauncher.MAC ? "osx" : "linux"; }

    /**
     * Anything that is neither ARM nor 32-bit x86 counts as x64, so "amd64" or an empty property
     * gives "x64".
     */
    static String arch() {
        String a = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (a.contains("aarch64") || a.contains("arm64")) return "arm64";
        if (a.equals("x86") || a.equals("i386") || a.equals("i686")) return "x86";
        return "x64";
    }

    /** Mojang's runtime index key for this platform. */
    static String runtimePlatform() {
        // For example, macOS on "aarch64" gives "mac-os-arm64", Linux on "i686" gives
        // "linux-i386", and Linux on "amd64" gives "linux".
        String a = arch();
        if (TarkraftLauncher.WIN) return a.equals("arm64") ? "windows-arm64" : a.equals("x86") ? "windows-x86" : "windows-x64";
        if (TarkraftLauncher.MAC)  return a.equals("arm64") ? "mac-os-arm64" : "mac-os";
        return a.equals("x86") ? "linux-i386" : "linux";
    }

    /** Evaluates Mojang's library/arguments rule lists for this osName+arch. */
    static boolean rulesAllow(Object rulesObj) {
        List<Object> rules = TarkraftLauncher.arr(rulesObj);
        // A missing or empty rule list allows the entry. Otherwise the default is deny, and the
        // last applicable rule's action wins.
        if (rules.isEmpty()) return true;
        boolean allowed = false;
        for (Object o : rules) {
            Map<String, Object> r = TarkraftLauncher.obj(o);
            // Rules that test features are skipped outright. An entry gated only by a feature rule
            // therefore never becomes allowed and is left out.
            if (r == null || r.get("features") != null) continue;
            Map<String, Object> os = TarkraftLauncher.obj(r.get("os"));
            if (os != null) {
                String n = TarkraftLauncher.str(os, "name"), a = TarkraftLauncher.str(os, "arch");
                // A rule whose os name or arch differs is ignored, not treated as a deny. So
                // [{action:allow, os:{name:osx}}] on Windows leaves allowed false.
                if ((n != null && !n.equals(osName())) || (a != null && !a.equals(arch()))) continue;
            }
            allowed = "allow".equals(TarkraftLauncher.str(r, "action"));
        }
        return allowed;
    }

    /**
     * Requires https and an exact, case-insensitive host match against HOSTS; subdomains do not
     * match. A malformed URL makes URI.create throw IllegalArgumentException, not IOException.
     */
    static void checkHost(String url) throws IOException {
        URI u = URI.create(url);
        if (!"https".equals(u.getScheme()) || u.getHost() == null
                || !Arrays.asList(HOSTS).contains(u.getHost().toLowerCase(Locale.ROOT)))
            throw new IOException("Unexpected download host: " + u.getHost());
    }

    /** Fetches a json document, cached on disk and reused when its checksum matches. */
    static Map<String, Object> json(String url, File cache, String sha1) throws IOException {
        checkHost(url);
        // The cached copy is returned without any network access only when a checksum was given
        // and matches. With a null sha1, as for the loader profile, the document is fetched every
        // time.
        if (cache.exists() && sha1 != null && sha1.equalsIgnoreCase(TarkraftLauncher.hash(cache, "SHA-1", null)))
            return TarkraftLauncher.obj(TarkraftLauncher.Json.parse(TarkraftLauncher.read(cache)));
        try {
            String text = TarkraftLauncher.getString(url);
            Map<String, Object> m = TarkraftLauncher.obj(TarkraftLauncher.Json.parse(text));
            if (m == null) throw new IOException("Unexpected answer from " + url);
            // The parent directory must exist before Files.write, which does not create
            // directories.
            cache.getParentFile().mkdirs();
            Files.write(cache.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return m;
        } catch (IOException e) {
            // A failed download or an unexpected answer falls back to any disk copy, whether or
            // not its checksum matches; with no copy the error propagates.
            if (cache.exists()) return TarkraftLauncher.obj(TarkraftLauncher.Json.parse(TarkraftLauncher.read(cache)));
            throw e;
        }
    }

    /** Maven "group:artifact:version[:classifier][@ext]" → path under libraries/. */
    static String mavenPath(String coord) {
        // Coordinates need at least group, artifact and version, or indexing p[2] throws. For
        // example "a.b:c:1.0:natives@zip" gives "a/b/c/1.0/c-1.0-natives.zip".
        String[] p = coord.split(":");
        String ext = "jar", last = p[p.length - 1];
        int at = last.indexOf('@');
        if (at >= 0) { ext = last.substring(at + 1); p[p.length - 1] = last.substring(0, at); }
        String file = p[1] + "-" + p[2] + (p.length > 3 ? "-" + p[3] : "") + "." + ext;
        return p[0].replace('.', '/') + "/" + p[1] + "/" + p[2] + "/" + file;
    }

    /** Two coordinates of the same library (different versions) share a key. */
    static String libKey(String coord) {
        // The version is dropped but the classifier is kept: "a.b:c:1.0" and "a.b:c:2.0" both give
        // "a.b:c", while "a.b:c:1.0:natives" gives "a.b:c:natives".
        String[] p = coord.split(":");
        return p[0] + ":" + p[1] + (p.length > 3 ? ":" + p[3] : "");
    }

    LaunchSpec prepare(String version, String loaderVersion, boolean verify) throws IOException {
        File gameDir = TarkraftLauncher.gameDir;
        // Both names become path segments and URL segments below, so only letters, digits and . -
        // + _ are accepted, which keeps out slashes.
        if (!version.matches("^[0-9A-Za-z.\\-+_]+$") || !loaderVersion.matches("^[0-9A-Za-z.\\-+_]+$"))
            throw new IOException("Unexpected version name in pack");

        status.accept(TarkraftLauncher.T("Checking game files..."));
        progress.accept(-1.0, "");
        List<Dl> todo = new ArrayList<>();

        // 1. The Minecraft version json + client jar.
        LaunchSpec spec = new LaunchSpec();
        File vDir = new File(gameDir, "versions/" + version);
        File vFile = new File(vDir, version + ".json");
        Map<String, Object> vMeta = null;
        try {
            // The manifest itself is not cached. Any failure here, including the version being
            // absent, falls back to the version json saved by an earlier run.
            Map<String, Object> manifest = TarkraftLauncher.obj(TarkraftLauncher.Json.parse(TarkraftLauncher.getString(VERSION_MANIFEST)));
            for (Object o : TarkraftLauncher.arr(manifest.get("versions"))) {
                Map<String, Object> v = TarkraftLauncher.obj(o);
                if (version.equals(TarkraftLauncher.str(v, "id")))
                    vMeta = json(TarkraftLauncher.str(v, "url"), vFile, TarkraftLauncher.str(v, "sha1"));
            }
            if (vMeta == null)
                throw new IOException("Minecraft " + version + " is not in Mojang's version list");
        } catch (IOException e) {
            if (!vFile.exists()) throw e;
            vMeta = TarkraftLauncher.obj(TarkraftLauncher.Json.parse(TarkraftLauncher.read(vFile)));
        }

        Map<String, Object> client = TarkraftLauncher.obj(TarkraftLauncher.get(TarkraftLauncher.obj(vMeta.get("downloads")), "client"));
        spec.clientJar = new File(vDir, version + ".jar");
        todo.add(new Dl(TarkraftLauncher.str(client, "url"), spec.clientJar, num(client.get("size")),
                TarkraftLauncher.str(client, "sha1")));

        // 2. Libraries: vanilla's list, Fabric adds/overrides.
        Map<String, File> libs = new LinkedHashMap<>();
        File libDir = new File(gameDir, "libraries");
        for (Object o : TarkraftLauncher.arr(vMeta.get("libraries"))) {
            Map<String, Object> lib = TarkraftLauncher.obj(o);
            if (!rulesAllow(lib.get("rules"))) continue;
            Map<String, Object> artifact = TarkraftLauncher.obj(TarkraftLauncher.get(TarkraftLauncher.obj(lib.get("downloads")), "artifact"));
            // Entries with no artifact download, such as natives-only entries, add nothing to the
            // queue or the classpath.
            if (artifact == null) continue;
            File out = TarkraftLauncher.safeJoin(libDir, TarkraftLauncher.str(artifact, "path"));
            todo.add(new Dl(TarkraftLauncher.str(artifact, "url"), out, num(artifact.get("size")), TarkraftLauncher.str(artifact, "sha1")));
            libs.put(libKey(TarkraftLauncher.str(lib, "name")), out);
        }

        File loaderFile = new File(gameDir, "versions/fabric-loader-" + loaderVersion + "-" + version + ".json");
        Map<String, Object> loader = json("https://meta.fabricmc.net/v2/versions/loader/"
                + version + "/" + loaderVersion + "/profile/json", loaderFile, null);
        for (Object o : TarkraftLauncher.arr(loader.get("libraries"))) {
            Map<String, Object> lib = TarkraftLauncher.obj(o);
            String name = TarkraftLauncher.str(lib, "name");
            String base = TarkraftLauncher.str(lib, "url");
            if (name == null) continue;
            // Loader entries with no repository URL are fetched from the vanilla library host.
            if (base == null) base = "https://libraries.minecraft.net/";
            String rel = mavenPath(name);
            File out = TarkraftLauncher.safeJoin(libDir, rel);
            todo.add(new Dl(base + (base.endsWith("/") ? "" : "/") + rel, out,
                    num(lib.get("size")), TarkraftLauncher.str(lib, "sha1")));
            libs.put(libKey(name), out);
        }
        spec.classpath.addAll(libs.values());
        spec.classpath.add(spec.clientJar);
        spec.mainClass = TarkraftLauncher.str(loader, "mainClass");
        if (spec.mainClass == null) throw new IOException("Fabric returned an unexpected profile");
        spec.versionName = "tarkraft-fabric-" + loaderVersion + "-" + version;

        // 3. Log4j config + asset index & objects.
        Map<String, Object> logging = TarkraftLauncher.obj(TarkraftLauncher.get(TarkraftLauncher.obj(vMeta.get("logging")), "client"));
        if (logging != null) {
            Map<String, Object> lf = TarkraftLauncher.obj(logging.get("file"));
            String id = TarkraftLauncher.str(lf, "id");
            // The id becomes a file name under assets/log_configs, so it is restricted to
            // characters without slashes; otherwise no log config is used.
            if (id != null && id.matches("^[0-9A-Za-z.\\-_]+$")) {
                spec.logConfig = new File(gameDir, "assets/log_configs/" + id);
                spec.logArgument = TarkraftLauncher.str(logging, "argument");
                todo.add(new Dl(TarkraftLauncher.str(lf, "url"), spec.logConfig, num(lf.get("size")), TarkraftLauncher.str(lf, "sha1")));
            }
        }

        Map<String, Object> assetIndexRef = TarkraftLauncher.obj(vMeta.get("assetIndex"));
        spec.assetIndex = TarkraftLauncher.str(assetIndexRef, "id");
        if (spec.assetIndex == null || !spec.assetIndex.matches("^[0-9A-Za-z.\\-_]+$"))
            throw new IOException("Unexpected asset index name");
        Map<String, Object> assets = json(TarkraftLauncher.str(assetIndexRef, "url"),
                new File(gameDir, "assets/indexes/" + spec.assetIndex + ".json"),
                TarkraftLauncher.str(assetIndexRef, "sha1"));
        Set<String> seen = new HashSet<>();
        Map<String, Object> objects = TarkraftLauncher.obj(assets.get("objects"));
        if (objects != null) for (Object o : objects.values()) {
            Map<String, Object> a = TarkraftLauncher.obj(o);
            String hash = TarkraftLauncher.str(a, "hash");
            // Different asset names can share content. The seen set queues each hash once, and
            // malformed hashes are dropped because they become paths.
            if (hash == null || !hash.matches("^[0-9a-f]{40}$") || !seen.add(hash)) continue;
            // A hash starting with "3f" is stored as assets/objects/3f/<hash>, with the same
            // relative path appended to ASSET_HOST.
            String rel = hash.substring(0, 2) + "/" + hash;
            todo.add(new Dl(ASSET_HOST + rel, new File(gameDir, "assets/objects/" + rel), num(a.get("size")), hash));
        }

        // 4. Java runtime, matching the game's requirement.
        Map<String, Object> jv = TarkraftLauncher.obj(vMeta.get("javaVersion"));
        String component = TarkraftLauncher.str(jv, "component");
        long majorVersion = num(TarkraftLauncher.get(jv, "majorVersion"));
        // The runtime lives under the default game directory rather than gameDir, so it is shared
        // across directories. A missing component name falls back to "java-runtime-delta"; a
        // missing majorVersion becomes 0, which any running JVM satisfies.
        spec.java = runtime(TarkraftLauncher.defaultGameDir(), component == null ? "java-runtime-delta" : component, majorVersion, todo);

        // 5. Download the lot.
        fetch(todo, verify);

        // 6. Arguments: vanilla's, then Fabric's on top.
        Map<String, Object> vArgs = TarkraftLauncher.obj(vMeta.get("arguments"));
        Map<String, Object> fArgs = TarkraftLauncher.obj(loader.get("arguments"));
        // Vanilla arguments come before the loader's, and each list keeps its ${...} placeholders
        // until launch fills them.
        addArgs(spec.jvmArgs, TarkraftLauncher.get(vArgs, "jvm"));
        addArgs(spec.jvmArgs, TarkraftLauncher.get(fArgs, "jvm"));
        addArgs(spec.gameArgs, TarkraftLauncher.get(vArgs, "game"));
        addArgs(spec.gameArgs, TarkraftLauncher.get(fArgs, "game"));

        spec.nativesDir = new File(gameDir, "natives/" + version);
        spec.nativesDir.mkdirs();
        progress.accept(-1.0, "");
        return spec;
    }

    /**
     * Null and non-numeric values give 0, which fetch treats as an unknown size; fractional
     * numbers are truncated.
     */
    static long num(Object o) { return o instanceof Number ? ((Number) o).longValue() : 0L; }

    static void addArgs(List<String> out, Object list) {
        for (Object o : TarkraftLauncher.arr(list)) {
            // Plain strings are always kept. Object entries are kept only when their rules allow
            // them, and their value may be a single string or an array.
            if (o instanceof String) { out.add((String) o); continue; }
            Map<String, Object> rule = TarkraftLauncher.obj(o);
            if (rule == null || !rulesAllow(rule.get("rules"))) continue;
            Object v = rule.get("value");
            if (v instanceof String) out.add((String) v);
            else for (Object x : TarkraftLauncher.arr(v)) out.add(String.valueOf(x));
        }
    }

    /** Java runtime: prefer Mojang's runtime for the game; else the one we run on. */
    File runtime(File common, String component, long majorVersion, List<Dl> todo) throws IOException {
        // The component name becomes a directory name, so only lowercase letters, digits and
        // hyphens are accepted.
        if (!component.matches("^[0-9a-z\\-]+$")) throw new IOException("Unexpected Java runtime name");
        String plat = runtimePlatform();
        File dir = new File(common, "runtime/" + component + "/" + plat);
        File meta = new File(common, "runtime/" + component + "-" + plat + ".json");
        File bin = TarkraftLauncher.WIN ? new File(dir, "bin/javaw.exe")
                : TarkraftLauncher.MAC ? new File(dir, "jre.bundle/Contents/Home/bin/java") : new File(dir, "bin/java");

        Map<String, Object> mf = null;
        // A saved runtime manifest is reused without network access only when the java binary also
        // exists. A manifest that fails to parse is discarded and fetched again.
        if (meta.exists() && bin.exists()) {
            try { mf = TarkraftLauncher.obj(TarkraftLauncher.Json.parse(TarkraftLauncher.read(meta))); } catch (RuntimeException cached) { mf = null; }
        }
        if (mf == null) try {
            Map<String, Object> all = TarkraftLauncher.obj(TarkraftLauncher.Json.parse(TarkraftLauncher.getString(RUNTIME_INDEX)));
            List<Object> entries = TarkraftLauncher.arr(TarkraftLauncher.get(TarkraftLauncher.obj(all.get(plat)), component));
            // When the index has no entry for this platform and component, mf stays null and the
            // JVM running the launcher is used instead.
            if (!entries.isEmpty()) {
                Map<String, Object> ref = TarkraftLauncher.obj(TarkraftLauncher.obj(entries.get(0)).get("manifest"));
                mf = json(TarkraftLauncher.str(ref, "url"), meta, TarkraftLauncher.str(ref, "sha1"));
            }
        } catch (IOException e) {
            if (!meta.exists()) throw e;
            mf = TarkraftLauncher.obj(TarkraftLauncher.Json.parse(TarkraftLauncher.read(meta)));
        }
        if (mf == null) {
            String spec = System.getProperty("java.specification.version", "0");
            long ours = 0;
            // Older JVMs report "1.8", which parses as 8; newer ones report "17" directly.
            // Anything unparseable counts as 0 and fails whenever a version is required.
            try { ours = Long.parseLong(spec.startsWith("1.") ? spec.substring(2) : spec); }
            catch (NumberFormatException ignored) {}
            if (ours < majorVersion) throw new IOException("This computer needs Java "
                    + majorVersion + " installed to run the game.");
            return new File(System.getProperty("java.home"), "bin/java" + (TarkraftLauncher.WIN ? "w.exe" : ""));
        }
        Map<String, Object> files = TarkraftLauncher.obj(mf.get("files"));
        List<String[]> links = new ArrayList<>();
        // Directories are created now, regular files are queued for fetch, and links are collected
        // so they can be made after every directory exists.
        for (Map.Entry<String, Object> e : files.entrySet()) {
            Map<String, Object> f = TarkraftLauncher.obj(e.getValue());
            String type = TarkraftLauncher.str(f, "type");
            File out = TarkraftLauncher.safeJoin(dir, e.getKey());
            if ("directory".equals(type)) out.mkdirs();
            else if ("link".equals(type)) links.add(new String[]{ e.getKey(), TarkraftLauncher.str(f, "target") });
            else if ("file".equals(type)) {
                Map<String, Object> raw = TarkraftLauncher.obj(TarkraftLauncher.get(TarkraftLauncher.obj(f.get("downloads")), "raw"));
                Dl d = new Dl(TarkraftLauncher.str(raw, "url"), out, num(raw.get("size")), TarkraftLauncher.str(raw, "sha1"));
                d.exec = Boolean.TRUE.equals(f.get("executable"));
                todo.add(d);
            }
        }
        // Symbolic links are made only off Windows and only where nothing exists yet. The target
        // is used as given, so relative targets resolve from the link's folder, and any failure is
        // ignored.
        if (!TarkraftLauncher.WIN) for (String[] l : links) try {
            File link = TarkraftLauncher.safeJoin(dir, l[0]);
            if (l[1] != null && !Files.isSymbolicLink(link.toPath()) && !link.exists()) {
                link.getParentFile().mkdirs();
                Files.createSymbolicLink(link.toPath(), new File(l[1]).toPath());
            }
        } catch (Exception ignored) {}
        // The binary is returned even though the queued runtime files are only downloaded later by
        // fetch.
        return bin;
    }

    /** Checks what is already downloaded, then fetches the rest in parallel. */
    void fetch(List<Dl> all, boolean verify) throws IOException {
        List<Dl> need = new ArrayList<>();
        long totalBytes = 0;
        for (Dl d : all) totalBytes += d.size;
        long verified = 0;

        for (Dl d : all) {
            // Every URL is checked before any download starts, so one bad host fails the whole
            // call, even for files already present.
            checkHost(d.url);
            // Presence plus matching length counts as done. The SHA-1 is checked only when verify
            // is true, and only verified files advance the verification progress.
            boolean ok = d.file.isFile() && (d.size <= 0 || d.file.length() == d.size);
            if (ok && verify && d.sha1 != null) {
                ok = d.sha1.equalsIgnoreCase(TarkraftLauncher.hash(d.file, "SHA-1", null));
                verified += d.size;
                progress.accept((double) verified / Math.max(1, totalBytes), TarkraftLauncher.T("Verifying files"));
            }
            if (ok) { if (d.exec && !TarkraftLauncher.WIN) d.file.setExecutable(true, false); }
            else need.add(d);
        }
        if (need.isEmpty()) return;

        long needBytes = 0;
        for (Dl d : need) needBytes += d.size;
        // needBytes is zero when every size is unknown; clamping to 1 keeps the progress division
        // defined.
        final long total = Math.max(1, needBytes);
        final AtomicLong got = new AtomicLong();
        final long started = System.currentTimeMillis();
        final AtomicLong lastTick = new AtomicLong();
        final int count = need.size();
        AtomicLong finished = new AtomicLong();

        status.accept(TarkraftLauncher.T("Downloading game files..."));
        ExecutorService pool = Executors.newFixedThreadPool(10);
        List<Future<Void>> futures = new ArrayList<>();
        try {
            for (Dl d : need) futures.add(pool.submit(() -> {
                for (int attempt = 0; ; attempt++) {
                    // A one-element array lets the callback lambda update the running count for
                    // this attempt. That count is also what gets subtracted from the shared total
                    // if the checksum fails.
                    final long[] progressed = { 0 };
                    File tmp = TarkraftLauncher.download(d.url, d.file, d.size, (cur, of) -> {
                        long delta = cur - progressed[0];
                        progressed[0] = cur;
                        long now = got.addAndGet(delta);
                        long t = System.currentTimeMillis() - started, last = lastTick.get();
                        // Reports at most about every 150 ms. The compareAndSet lets only one
                        // thread claim each window, and speed appears only after half a second, so
                        // early figures are not inflated.
                        if (t - last >= 150 && lastTick.compareAndSet(last, t)) {
                            double bps = t > 500 ? now / (t / 1000.0) : 0;
                            String label = TarkraftLauncher.F("{0} of {1}", TarkraftLauncher.mb(now), TarkraftLauncher.mb(total));
                            if (bps > 0) label += String.format(Locale.ROOT, "   %.1f MB/s", bps / 1048576);
                            progress.accept(Math.min(1.0, (double) now / total), label);
                        }
                    });
                    if (d.sha1 != null && !d.sha1.equalsIgnoreCase(TarkraftLauncher.hash(tmp, "SHA-1", null))) {
                        tmp.delete();
                        got.addAndGet(-progressed[0]);
                        progressed[0] = 0;
                        // Attempt 0 failing continues the loop, and attempt 1 failing throws, so
                        // each file gets two downloads at most. Files with no sha1 are accepted
                        // after one download.
                        if (attempt >= 1) throw new IOException(TarkraftLauncher.F(
                                "{0} did not match its checksum after two downloads.", d.file.getName()));
                        continue;
                    }
                    // The file appears under its final name only after it passes the checksum, so
                    // an interrupted run never leaves a partial file that the size check could
                    // accept.
                    Files.move(tmp.toPath(), d.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    if (d.exec && !TarkraftLauncher.WIN) d.file.setExecutable(true, false);
                    finished.incrementAndGet();
                    return null;
                }
            }));
            // Futures are awaited in submission order, and the first failure is rethrown as an
            // IOException; the finally block then interrupts the remaining downloads.
            for (Future<Void> f : futures) try { f.get(); } catch (ExecutionException ee) {
                Throwable c = ee.getCause();
                throw c instanceof IOException ? (IOException) c : new IOException(String.valueOf(c), c);
            } catch (InterruptedException ie) { throw new IOException("Interrupted"); }
        } finally { pool.shutdownNow(); }
        if (finished.get() != count) throw new IOException("Some game files could not be downloaded.");
    }

    Process launch(LaunchSpec spec, Session s) throws IOException {
        File gameDir = TarkraftLauncher.gameDir;
        StringBuilder cp = new StringBuilder();
        for (File f : spec.classpath) {
            // Entries are joined with the platform separator (';' on Windows, ':' elsewhere) in
            // classpath order, with the client jar last.
            if (cp.length() > 0) cp.append(File.pathSeparatorChar);
            cp.append(f.getAbsolutePath());
        }
        // Values for the ${key} placeholders in the version and loader argument lists; fill
        // applies them in insertion order.
        Map<String, String> vars = new LinkedHashMap<>();
        vars.put("natives_directory", spec.nativesDir.getAbsolutePath());
        vars.put("launcher_name", "TarkraftLauncher");
        vars.put("launcher_version", TarkraftLauncher.VERSION);
        vars.put("classpath", cp.toString());
        vars.put("classpath_separator", File.pathSeparator);
        vars.put("library_directory", new File(gameDir, "libraries").getAbsolutePath());
        vars.put("auth_player_name", s.name);
        vars.put("version_name", spec.versionName);
        vars.put("game_directory", gameDir.getAbsolutePath());
        vars.put("assets_root", new File(gameDir, "assets").getAbsolutePath());
        vars.put("assets_index_name", spec.assetIndex);
        vars.put("auth_uuid", s.uuid);
        vars.put("auth_access_token", s.accessToken);
        vars.put("clientid", "");
        vars.put("auth_xuid", s.xuid == null ? "" : s.xuid);
        vars.put("user_type", "msa");
        vars.put("version_type", "release");

        List<String> cmd = new ArrayList<>();
        cmd.add(spec.java.getAbsolutePath());
        cmd.add("-Xmx" + TarkraftLauncher.memoryGb + "G");
        cmd.add("-Xms512M");
        for (String o : new String[]{ "-XX:+UnlockExperimentalVMOptions", "-XX:+UseG1GC",
                "-XX:G1NewSizePercent=20", "-XX:G1ReservePercent=20", "-XX:MaxGCPauseMillis=50",
                "-XX:G1HeapRegionSize=32M" })
            cmd.add(o);
        // The fixed heap and GC options come before the version's JVM arguments, and the main
        // class must come after all JVM arguments and before the game arguments.
        if (spec.logConfig != null && spec.logArgument != null)
            cmd.add(spec.logArgument.replace("${path}", spec.logConfig.getAbsolutePath()));
        for (String a : spec.jvmArgs) cmd.add(fill(a, vars));
        cmd.add(spec.mainClass);
        for (String a : spec.gameArgs) cmd.add(fill(a, vars));
        if (TarkraftLauncher.autoJoin) { cmd.add("--quickPlayMultiplayer"); cmd.add(TarkraftLauncher.Installer.serverAddress()); }

        File logs = new File(gameDir, "logs");
        logs.mkdirs();
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(gameDir);
        // stderr is merged into stdout, and redirecting to a File truncates the log on each
        // launch.
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(logs, "launcher_game_output.log"));
        return pb.start();
    }

    static String fill(String s, Map<String, String> vars) {
        for (Map.Entry<String, String> e : vars.entrySet())
            s = s.replace("${" + e.getKey() + "}", e.getValue());
        return s;
    }
}
