/*
 * Installs and launches a Minecraft modpack from a hand-drawn Swing window, with a headless
 * install mode and an approval-probe mode selected by command-line flags. main loads settings from
 * Preferences into static fields: gameDir, mcDir, memoryGb, lang, autoJoin, autoLaunch and
 * prevDirs. Those fields are then read by the installer, the folder jobs and the window. On start,
 * View runs a worker that fetches the newest pack version, the server status and the launcher
 * version from web APIs. The Play button runs another worker. Installer downloads the .mrpack,
 * checks SHA-512, lays out its overrides, fetches every listed file and records the result in
 * tarkraft_install.json. The game is then started either through MsAuth and GameFiles, or by
 * writing a Fabric version and a launcher profile and opening the official Minecraft Launcher.
 * Workers change the window only through ui(), and the busy flag keeps one long job running at a
 * time.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Escape From Tarkraft launcher. Installs the pack from Modrinth into a
 * game folder of its own, then starts the game directly with a signed-in
 * account or hands it to the official Minecraft Launcher.
 *
 * The default game folder is kept apart from the player's normal .minecraft:
 *   Windows  %APPDATA%/.tarkraft
 *   macOS    ~/Library/Application Support/tarkraft
 *   Linux    ~/.tarkraft
 */
public class TarkraftLauncher {

    /**
     * Compared with the "version" field of UPDATE_INFO by isNewer, and also sent in the User-Agent
     * and in the support info.
     */
    static final String VERSION = "1.0.6";

    /** Microsoft Store build (-Dtarkraft.store=true): no launcher update notice. */
    static final boolean STORE = Boolean.getBoolean("tarkraft.store");
    /**
     * Modrinth project ids, used as path segments of the version and project API requests in
     * fetchLatest and startup.
     */
    static final String PACK_PROJECT = "jSVtuptz";
    static final String SERVER_PROJECT = "WfPFOLaU";
    /**
     * Used by Installer.serverAddress whenever liveServerAddress is null or does not look like
     * host[:port].
     */
    static final String FALLBACK_SERVER = "play.game-server.example";
    static final String SITE = "https://game-site.example/";
    /**
     * Expected to hold a JSON object whose "version" field is compared with VERSION at startup.
     */
    static final String UPDATE_INFO = SITE + "download/launcher.json";
    static final String DISCORD = "https://discord.gg/example";
    static final String STORE_URL = "https://game-store.example/";
    static final String MC_DOWNLOAD = "https://www.minecraft.net/download";
    /**
     * Sent as the User-Agent header on every request made through open().
     */
    static final String UA = "TarkraftLauncher/" + VERSION + " (escape-from-tarkraft; jar)";
    /**
     * PROFILE_KEY is the entry key under "profiles" in the launcher profile files. PROFILE_NAME is
     * the name shown there, and is also used as the macOS application name and as an error dialog
     * title.
     */
    static final String PROFILE_KEY = "tarkraft";
    static final String PROFILE_NAME = "Escape From Tarkraft";

    /** Package family name of the Microsoft Store copy of the Minecraft Launcher. */
    static final String STORE_PACKAGE = "Microsoft.4297127D64EC6_8wekyb3d8bbwe";

    /** Hosts pack files may be downloaded from (over https only). */
    static final String[] ALLOWED_HOSTS = {"cdn.modrinth.com", "github.com", "raw.githubusercontent.com",
            "gitlab.com"};

    /**
     * Lower-cased with Locale.ROOT so that the contains checks below do not depend on the user's
     * locale case rules.
     */
    static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    /**
     * Any system that is neither WIN nor MAC takes the Linux-style branch in the path and process
     * helpers.
     */
    static final boolean WIN = OS.contains("win"), MAC = OS.contains("mac");

    // --- Settings ----------------------------------------------------

    /** The normal Minecraft folder, where the official launcher keeps its
     *  profiles and versions. */
    static File mcDir;
    /** Where the pack installs, kept apart from mcDir. */
    static File gameDir;
    /**
     * Heap size in GB. javaArgs passes it as -Xmx. loadSettings accepts only 2 to 32 from the
     * preferences and otherwise keeps defaultMemory().
     */
    static int memoryGb;
    /** Join the Tarkraft server as soon as the game starts. */
    static boolean autoJoin = true;
    /** Start the game right after installing or updating. */
    static boolean autoLaunch = false;
    /** Earlier game folders, so their files can still be moved or deleted. */
    static final List<String> prevDirs = new ArrayList<>();
    /** Server address advertised on Modrinth this run; FALLBACK_SERVER is
     *  used without it. */
    static volatile String liveServerAddress;

    /**
     * On Windows this is %APPDATA%\.minecraft, falling back to user.home when APPDATA is unset.
     * macOS and other systems use fixed folders under the home directory.
     */
    static File defaultMcDir() {
        String home = System.getProperty("user.home");
        if (WIN) return new File(System.getenv("APPDATA") != null ? System.getenv("APPDATA") : home,
                ".minecraft");
        if (MAC) return new File(home, "Library/Application Support/minecraft");
        return new File(home, ".minecraft");
    }

    /**
     * The tarkraft.home system property wins when set and not empty. The method is called again by
     * gameEntries, oldCopies and others, so the property is read each time rather than cached.
     */
    static File defaultGameDir() {
        String override = System.getProperty("tarkraft.home");
        if (override != null && !override.isEmpty()) return new File(override);
        String home = System.getProperty("user.home");
        if (WIN) return new File(System.getenv("APPDATA") != null ? System.getenv("APPDATA") : home,
                ".tarkraft");
        if (MAC) return new File(home, "Library/Application Support/tarkraft");
        return new File(home, ".tarkraft");
    }

    /** Total physical RAM in GB, 8 if unknown. */
    static int totalRamGb() {
        // Reflection reaches getTotalPhysicalMemorySize on the JDK-specific interface without a
        // compile-time dependency on it. If the class or method is absent, the Throwable catch
        // returns 8.
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            Class<?> c = Class.forName("com.sun.management.OperatingSystemMXBean");
            long bytes = ((Number) c.getMethod("getTotalPhysicalMemorySize").invoke(os)).longValue();
            // Rounds to the nearest GiB; for example 17,070,000,000 bytes is about 15.9 and
            // becomes 16.
            return (int) Math.round(bytes / (1024.0 * 1024 * 1024));
        } catch (Throwable t) {
            return 8;
        }
    }

    /**
     * Picks the game heap from total RAM: 32 GB gives 8, 16 gives 6, 12 gives 4, 8 gives 3 and
     * anything below 8 gives 2. An unknown RAM size (8) therefore gives 3.
     */
    static int defaultMemory() {
        int ram = totalRamGb();
        return ram >= 24 ? 8 : ram >= 16 ? 6 : ram >= 12 ? 4 : ram >= 8 ? 3 : 2;
    }

    /**
     * Defaults are assigned first, so a preference that is missing, out of range or unreadable
     * leaves the computed default in place.
     */
    static void loadSettings() {
        mcDir = defaultMcDir();
        gameDir = defaultGameDir();
        memoryGb = defaultMemory();
        lang = detectLang();
        try {
            // The same node name as in saveSettings; both must agree for settings to survive a
            // restart.
            Preferences p = Preferences.userRoot().node("tarkraftlauncher");
            String g = p.get("gameDir", "");
            if (!g.isEmpty()) gameDir = new File(g);
            int m = p.getInt("memoryGb", 0);
            // The stored default of 0, and any value outside 2 to 32, is ignored.
            if (m >= 2 && m <= 32) memoryGb = m;
            String l = p.get("lang", "");
            // A stored language is used only if it is one of LANGS; otherwise the detected locale
            // language stays.
            if (Arrays.asList(LANGS).contains(l)) lang = l;
            autoJoin = p.getBoolean("autoJoin", true);
            autoLaunch = p.getBoolean("autoLaunch", false);
            // prevDirs is stored as one newline-joined string and blank lines are skipped. Entries
            // are appended to the list without clearing it, and main calls this once at start.
            for (String d : p.get("prevDirs", "").split("\n"))
                if (!d.trim().isEmpty()) prevDirs.add(d.trim());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes every setting. Any failure is swallowed, so saving never interrupts the caller. flush
     * asks the Preferences backend to persist now rather than at some later time.
     */
    static void saveSettings() {
        try {
            Preferences p = Preferences.userRoot().node("tarkraftlauncher");
            p.put("gameDir", gameDir.getAbsolutePath());
            p.putInt("memoryGb", memoryGb);
            p.put("lang", lang);
            p.putBoolean("autoJoin", autoJoin);
            p.putBoolean("autoLaunch", autoLaunch);
            p.put("prevDirs", String.join("\n", prevDirs));
            p.flush();
        } catch (Throwable ignored) {
        }
    }

    // --- Localisation --------------------------------------------------
    //
    // Text is English in the code and translated at display time through
    // resource files inside the jar.

    static final String[] LANGS = {"en", "ru", "pt"};
    /**
     * Read by T on every call, so switching it takes effect on the next repaint without reloading
     * anything.
     */
    static String lang = "en";
    /**
     * Parsed translation tables per language code. langMap fills an entry once and returns it from
     * then on, even when it is empty.
     */
    static final Map<String, Map<String, String>> LANG_MAPS = new HashMap<>();

    /** Marker file that makes a folder a game folder of this launcher. */
    static final String FOLDER_MARK = "tarkraft_folder.txt";

    /**
     * Uses only the language part of the default locale, so for example pt_BR and pt_PT both map
     * to "pt".
     */
    static String detectLang() {
        String l = Locale.getDefault().getLanguage();
        return Arrays.asList(LANGS).contains(l) ? l : "en";
    }

    /**
     * Each translation is a "> English" line followed by a "< translated" line, with a literal \n
     * turned into a newline on both sides so keys match multi-line strings in the code. A "<" line
     * with no pending key is ignored. A second ">" line replaces the pending key. When the
     * resource is absent the reader construction throws, the catch swallows it and an empty map is
     * cached, so T falls back to English.
     */
    static Map<String, String> langMap(String code) {
        Map<String, String> m = LANG_MAPS.get(code);
        if (m != null) return m;
        m = new HashMap<>();
        try (InputStream in = TarkraftLauncher.class.getResourceAsStream("/lang_" + code + ".txt");
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line, pending = null;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("> ")) pending = line.substring(2).replace("\\n", "\n");
                else if (line.startsWith("< ") && pending != null) {
                    m.put(pending, line.substring(2).replace("\\n", "\n"));
                    pending = null;
                }
            }
        } catch (Throwable ignored) {
        }
        LANG_MAPS.put(code, m);
        return m;
    }

    /** Translate English {@code s} into the chosen language; {@code s}
     *  itself when no translation exists. */
    static String T(String s) {
        // English and null skip the lookup entirely.
        if (s == null || lang.equals("en")) return s;
        String v = langMap(lang).get(s);
        return v != null ? v : s;
    }

    /** Translate a format string, then fill {0}, {1}, ... with args. */
    static String F(String s, Object... args) {
        // Placeholders are filled after translation, so a translated pattern may move {0} and {1}
        // around. For example F("{0} of {1}", "5.0 MB", "10.0 MB") gives "5.0 MB of 10.0 MB".
        s = T(s);
        for (int i = 0; i < args.length; i++) s = s.replace("{" + i + "}", String.valueOf(args[i]));
        return s;
    }

    // --- JSON (only what Modrinth and Mojang send us) -----------------

    @SuppressWarnings("unchecked")
    static final class Json {
        /**
         * Parser state: the whole source text and a cursor that every method below advances.
         */
        final String src;
        int pos;

        Json(String s) { src = s; }

        /**
         * Parses one value and skips trailing whitespace; any text after that value is not
         * examined.
         */
        static Object parse(String s) { Json j = new Json(s); Object v = j.value(); j.ws(); return v; }

        /**
         * Treats every character up to and including the space (code points 0 to 32) as
         * whitespace.
         */
        void ws() { while (pos < src.length() && src.charAt(pos) <= ' ') pos++; }

        /**
         * Recursive descent on the first significant character. Objects become LinkedHashMap, so
         * key order from the source survives a round trip through write, which matters when
         * launcher profile files are rewritten.
         */
        Object value() {
            ws();
            if (pos >= src.length()) throw new IllegalStateException("Unexpected end of JSON");
            char c = src.charAt(pos);
            if (c == '{') {
                pos++;
                Map<String, Object> o = new LinkedHashMap<>();
                ws();
                if (src.charAt(pos) == '}') { pos++; return o; }
                while (true) {
                    ws();
                    String k = str();
                    ws();
                    expect(':');
                    // A key that appears twice keeps its last value, because put replaces the
                    // earlier one.
                    o.put(k, value());
                    ws();
                    if (src.charAt(pos) == ',') { pos++; continue; }
                    expect('}');
                    return o;
                }
            }
            if (c == '[') {
                pos++;
                List<Object> a = new ArrayList<>();
                ws();
                if (src.charAt(pos) == ']') { pos++; return a; }
                while (true) {
                    a.add(value());
                    ws();
                    if (src.charAt(pos) == ',') { pos++; continue; }
                    expect(']');
                    return a;
                }
            }
            if (c == '"') return str();
            // The keyword literals are matched by prefix at the cursor; text directly after them
            // is left for the caller's next expect.
            if (src.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
            if (src.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
            if (src.startsWith("null", pos)) { pos += 4; return null; }
            int start = pos;
            while (pos < src.length() && "+-0123456789.eE".indexOf(src.charAt(pos)) >= 0) pos++;
            if (start == pos) throw new IllegalStateException("Bad JSON at " + pos);
            String n = src.substring(start, pos);
            // Integers become Long and everything else Double: "42" gives 42L, and "1.5" or "2e3"
            // give a Double. An integer too long for a long, such as 20 digits, falls through to
            // Double.
            if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) {
                try { return Long.parseLong(n); } catch (NumberFormatException ignored) { /* too big */ }
            }
            return Double.parseDouble(n);
        }

        /**
         * Consumes exactly the expected character, or throws with the current offset in the
         * message.
         */
        void expect(char c) { if (pos >= src.length() || src.charAt(pos) != c) throw new IllegalStateException("Bad JSON at " + pos); pos++; }

        String str() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = src.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = src.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(src.substring(pos, pos + 4), 16)); pos += 4; break;
                    default: sb.append(e);
                }
            }
        }

        /**
         * Pretty-prints a tree of maps, lists, strings and other values; write output parses back
         * with parse to an equal tree.
         */
        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(sb, v, 0);
            return sb.toString();
        }

        /**
         * Two spaces per nesting level.
         */
        static void indent(StringBuilder sb, int d) { for (int i = 0; i < d; i++) sb.append("  "); }

        // Objects are indented with " : " between key and value; lists stay on one line.
        static void write(StringBuilder sb, Object v, int d) {
            // Values are dispatched by runtime type; null prints as the JSON literal.
            if (v == null) { sb.append("null"); return; }
            if (v instanceof String) { quote(sb, (String) v); return; }
            if (v instanceof Map) {
                Map<String, Object> m = (Map<String, Object>) v;
                if (m.isEmpty()) { sb.append("{}"); return; }
                sb.append("{\n");
                int i = 0;
                for (Map.Entry<String, Object> e : m.entrySet()) {
                    indent(sb, d + 1);
                    quote(sb, e.getKey());
                    sb.append(" : ");
                    write(sb, e.getValue(), d + 1);
                    // entrySet has no index, so the counter decides whether a comma follows: with
                    // three entries the first two end in ",\n" and the last in "\n".
                    sb.append(++i < m.size() ? ",\n" : "\n");
                }
                indent(sb, d);
                sb.append('}');
                return;
            }
            if (v instanceof List) {
                List<Object> l = (List<Object>) v;
                sb.append('[');
                for (int i = 0; i < l.size(); i++) {
                    if (i > 0) sb.append(", ");
                    write(sb, l.get(i), d + 1);
                }
                sb.append(']');
                return;
            }
            // Numbers and booleans print via toString: 3L gives "3" and Boolean.TRUE gives "true".
            sb.append(v.toString());
        }

        static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /**
     * Returns null for anything that is not an object. Chains such as str(obj(get(m, "a")), "b")
     * therefore give null instead of a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : null; }

    /**
     * Returns a new empty list for non-lists, so loops over a missing or mistyped field simply run
     * zero times.
     */
    @SuppressWarnings("unchecked")
    static List<Object> arr(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    static Object get(Map<String, Object> o, String k) { return o == null ? null : o.get(k); }

    /**
     * Converts any value with toString, so a numeric field comes back as text, for example 42L as
     * "42" and 4.0 as "4.0".
     */
    static String str(Map<String, Object> o, String k) { Object v = get(o, k); return v == null ? null : v.toString(); }

    // --- Network -------------------------------------------------------

    static HttpURLConnection open(String url) throws IOException {
        // Every request shares the User-Agent header, a 20 s connect timeout and a 30 s read
        // timeout.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", UA);
        c.setConnectTimeout(20000);
        c.setReadTimeout(30000);
        // HttpURLConnection follows redirects only within the same protocol.
        c.setInstanceFollowRedirects(true);
        return c;
    }

    /**
     * Reads the whole response body as UTF-8. An error status makes getInputStream throw an
     * IOException, which the caller sees.
     */
    static String getString(String url) throws IOException {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                b.write(buf, 0, n);
                // The cap is 32 << 20 = 33,554,432 bytes. It is checked after each chunk, so the
                // body may pass it by up to one 64 KiB buffer before the throw.
                if (b.size() > 32 << 20) throw new IOException("Response too large");
            }
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Download into dest + ".part", resuming a partial file and retrying
     * up to six times. Returns the part file; the caller verifies it and
     * moves it into place.
     */
    static File download(String url, File dest, long knownSize, BiConsumer<Long, Long> progress) throws IOException {
        // Retry budget shared by every failure kind: bad status, early close and I/O errors.
        final int TRIES = 6;
        File tmp = new File(dest.getPath() + ".part");
        // Creates the destination folder so that both the .part file and the later move into place
        // have somewhere to land.
        dest.getParentFile().mkdirs();
        IOException last = null;
        for (int attempt = 0; attempt < TRIES; attempt++) {
            try {
                // A .part left by an earlier attempt, or an earlier run, is resumed from its
                // current length.
                long have = tmp.exists() ? tmp.length() : 0;
                // A .part already at the expected size is returned without any request; the caller
                // still hashes it.
                if (knownSize > 0 && have == knownSize) return tmp;
                if (knownSize > 0 && have > knownSize) {
                    // A partial larger than the expected file cannot be right: start over.
                    tmp.delete();
                    have = 0;
                }
                HttpURLConnection c = open(url);
                // Asks only for the remaining bytes; with 1,000,000 bytes present the header is
                // "bytes=1000000-".
                if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
                int code = c.getResponseCode();
                // Deleting the part and then throwing sends control to the catch, which waits
                // before the next attempt starts from zero.
                if (code == 416) {
                    // The server cannot serve the requested range: start over.
                    tmp.delete();
                    throw new IOException("Restarting download");
                }
                // Any status other than full content (200) or partial content (206) counts as a
                // failed attempt.
                if (code != 200 && code != 206) throw new IOException("Server answered " + code);
                // Append only when the server honoured the range
                boolean append = have > 0 && code == 206;
                // A 200 answer to a range request carries the whole file, so writing restarts at
                // zero and overwrites the part.
                if (!append) have = 0;
                long len = c.getContentLengthLong();
                // len is the rest of the file, so the total is what is already here plus it
                long total = knownSize > 0 ? knownSize : len > 0 ? have + len : -1;
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(tmp, append)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        have += n;
                        // Progress is reported on this downloading thread for every chunk;
                        // throttling is left to the callback.
                        if (progress != null) progress.accept(have, total);
                    }
                } finally {
                    c.disconnect();
                }
                // With an unknown size, any body read to its end counts as complete. With a known
                // size, a short body throws, and the next attempt resumes from the bytes already
                // written.
                long need = knownSize > 0 ? knownSize : have;
                if (have >= need) return tmp;
                throw new IOException("Connection closed early");
            } catch (IOException e) {
                last = e;
                // Linear back-off: 1.5 s after the first failure, 3 s after the second, up to 9 s
                // after the sixth, which is also slept before the final throw.
                try { Thread.sleep(1500L * (attempt + 1)); } catch (InterruptedException ignored) { }
            }
        }
        // The message is built from the last failure's text and keeps that failure as the cause.
        throw new IOException(F("Download failed: {0}", last != null ? last.getMessage() : url), last);
    }

    /**
     * Streams the file in 1 MiB chunks and returns the digest as lower-case hex; SHA-512 gives 128
     * characters. Callers compare it case-insensitively.
     */
    static String hash(File f, String algo, BiConsumer<Long, Long> progress) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest d = MessageDigest.getInstance(algo);
            byte[] buf = new byte[1 << 20];
            long total = f.length(), done = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                d.update(buf, 0, n);
                done += n;
                if (progress != null) progress.accept(done, total);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : d.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name is reported as an IOException so callers handle a single
            // exception type.
            throw new IOException(e);
        }
    }

    // --- Modpack -------------------------------------------------------

    static final class PackInfo {
        /**
         * Filled by fetchLatest. changelog is never null. mrpackSha512 is null when the listing
         * has no SHA-512, and install then skips the pack check.
         */
        String versionNumber, name, changelog, mrpackUrl;
        String mrpackSha512;
    }

    /**
     * One downloadable entry of the pack manifest. The path is relative to gameDir, and a size of
     * 0 means the manifest gave none.
     */
    static final class PackFile {
        String path, url, sha512;
        long size;
    }

    /** Entries of the default game folder that are never treated as
     *  game files, so they are not moved or deleted with them. */
    static final Set<String> HOME_KEEP = new HashSet<>(Arrays.asList("runtime", "launcher",
            "tarkraft_account.json"));

    /** Names that count as game files in a folder without the marker file. */
    static final Set<String> GAME_ENTRIES = new HashSet<>(Arrays.asList(
            "versions", "libraries", "assets", "natives", "mods", "config", "resourcepacks", "shaderpacks",
            "saves", "screenshots", "logs", "crash-reports", "data", "downloads", "defaultconfigs",
            ".fabric", "emotes", "options.txt", "optionsof.txt", "optionsshaders.txt",
            "servers.dat", "servers.dat_old", "usercache.json", "usernamecache.json", "command_history.txt",
            "tarkraft_install.json", "tarkraft_pack.mrpack", "tarkraft_account.json",
            "approval_notified", "approval_signin_notified", FOLDER_MARK));

    /**
     * Canonical paths resolve "..", symlinks and case differences that the file system ignores. If
     * canonicalisation fails, the absolute paths are compared instead.
     */
    static boolean sameDir(File a, File b) {
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }

    /**
     * Only the presence of the state file is tested. InstallState.load is the one that checks its
     * contents.
     */
    static boolean hasInstall(File dir) {
        return new File(dir, "tarkraft_install.json").isFile();
    }

    /** Release number from a version string or jar name ("release.7" or
     *  "release7"). -1 if there is none. */
    static final Pattern RELEASE = Pattern.compile("release\\.?(\\d+)");

    static int releaseOf(String s) {
        // Takes the first match anywhere in the text: "eftmod-release.12.jar" gives 12,
        // "1.0-release7" gives 7, and null or "Release.3" gives -1 because the pattern is
        // case-sensitive.
        Matcher m = RELEASE.matcher(s == null ? "" : s);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** Release of a jar whose fabric.mod.json has the id "eftmod", read
     *  from its version; -1 for any other jar. */
    static int modRelease(File jar) {
        // Any failure, whether the file is not a zip, has unreadable JSON or anything else, is
        // reported as -1, the same value as a jar of another mod.
        try (ZipFile zf = new ZipFile(jar)) {
            ZipEntry e = zf.getEntry("fabric.mod.json");
            if (e == null) return -1;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (InputStream in = zf.getInputStream(e)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            }
            Map<String, Object> m = obj(Json.parse(new String(b.toByteArray(), StandardCharsets.UTF_8)));
            // Only a jar whose fabric.mod.json id is exactly "eftmod" yields a release; its
            // version string is then parsed by releaseOf.
            return "eftmod".equals(str(m, "id")) ? releaseOf(str(m, "version")) : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Newest eftmod release among the jars in mods/, or -1. */
    static int newestLocalMod() {
        // listFiles returns null when mods/ does not exist, which leaves the result at -1.
        int newest = -1;
        File[] jars = new File(gameDir, "mods").listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars != null)
            for (File j : jars) newest = Math.max(newest, modRelease(j));
        return newest;
    }

    /** Leave only the eftmod jar with the highest release in mods/ (the
     *  newest file on a tie). The others are renamed to .disabled, or
     *  deleted if renaming fails. Returns the kept release, or -1 if no
     *  mod jar is there. */
    static int settleModJars() {
        // Only jars whose modRelease is 0 or more take part; other mods are left alone.
        File[] jars = new File(gameDir, "mods").listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars == null) return -1;
        File keep = null;
        int keepRelease = -1;
        Map<File, Integer> releases = new LinkedHashMap<>();
        for (File j : jars) {
            int r = modRelease(j);
            if (r < 0) continue;
            releases.put(j, r);
            // The first eftmod jar always wins over the initial -1. A later jar replaces it on a
            // higher release, or on an equal release with a newer modification time. For example,
            // releases 9, 11 and 11 keep whichever of the two 11s was modified last.
            if (r > keepRelease || r == keepRelease && keep != null && j.lastModified() > keep.lastModified()) {
                keep = j;
                keepRelease = r;
            }
        }
        for (Map.Entry<File, Integer> e : releases.entrySet()) {
            if (e.getKey().equals(keep)) continue;
            // Any earlier parked copy with the same name is removed first, so the rename does not
            // collide with it.
            File parked = new File(e.getKey().getPath() + ".disabled");
            parked.delete();
            // A jar that cannot be renamed is deleted, so only one eftmod jar is left to load.
            if (!e.getKey().renameTo(parked)) e.getKey().delete();
        }
        return keepRelease;
    }

    /**
     * An existing path that cannot be listed, such as a regular file, counts as not empty, so it
     * is never treated as a free target folder.
     */
    static boolean emptyOrMissing(File d) {
        if (!d.exists()) return true;
        String[] names = d.list();
        return names != null && names.length == 0;
    }

    /**
     * Compares path elements, not characters, so /a/bc is not inside /a/b. A path that cannot be
     * resolved counts as inside, which makes changeFolder refuse the change.
     */
    static boolean isInside(File child, File parent) {
        try {
            return child.getCanonicalFile().toPath().startsWith(parent.getCanonicalFile().toPath());
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Picks which entries of a folder are moved or deleted with the game. listFiles returns null
     * for a missing or unreadable folder, which gives an empty list.
     */
    static List<File> gameEntries(File dir) {
        List<File> out = new ArrayList<>();
        File[] kids = dir.listFiles();
        if (kids == null) return out;
        // The default folder: everything except HOME_KEEP. A marked
        // folder: everything. Any other folder: only GAME_ENTRIES names.
        boolean home = sameDir(dir, defaultGameDir());
        boolean ours = new File(dir, FOLDER_MARK).isFile();
        for (File k : kids) {
            String n = k.getName();
            // Precedence: in the default folder, every name not in HOME_KEEP; elsewhere, every
            // name when the marker exists, otherwise only names in GAME_ENTRIES.
            if (home ? !HOME_KEEP.contains(n) : ours || GAME_ENTRIES.contains(n)) out.add(k);
        }
        return out;
    }

    /** The default folder and earlier game folders that still hold an
     *  install, other than the current one, without duplicates. */
    static List<File> oldCopies() {
        // Candidates are the default folder first, then prevDirs in stored order. A folder is
        // skipped unless it holds an install, and skipped when it is the current gameDir.
        List<File> out = new ArrayList<>();
        List<String> all = new ArrayList<>();
        all.add(defaultGameDir().getAbsolutePath());
        all.addAll(prevDirs);
        for (String p : all) {
            File d = new File(p);
            if (!hasInstall(d) || sameDir(d, gameDir)) continue;
            boolean dup = false;
            // Duplicates are found with sameDir, so two spellings of one folder are listed once.
            for (File o : out) dup |= sameDir(o, d);
            if (!dup) out.add(d);
        }
        return out;
    }

    /** First install found in an earlier game folder or a few common
     *  places, or null. */
    static File findExisting() {
        // Earlier folders come first, then three fixed names under every file-system root, then a
        // folder in the home directory; the first one with an install wins.
        List<File> cand = new ArrayList<>();
        for (String p : prevDirs) cand.add(new File(p));
        File[] roots = File.listRoots();
        if (roots != null)
            for (File r : roots) {
                cand.add(new File(r, "Tarkraft"));
                cand.add(new File(r, "Games/Tarkraft"));
                cand.add(new File(r, "Games/Escape From Tarkraft"));
            }
        cand.add(new File(System.getProperty("user.home"), "Tarkraft"));
        for (File d : cand) {
            try {
                // A candidate that cannot be checked, such as an unready drive, is passed over
                // instead of stopping the search.
                if (hasInstall(d)) return d.getAbsoluteFile();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /** Write the marker file, which makes every entry of the folder a
     *  game entry. */
    static void markFolder(File dir) {
        // Failures are ignored. An unmarked folder still works, but only GAME_ENTRIES names are
        // then moved or deleted with it.
        try {
            dir.mkdirs();
            write(new File(dir, FOLDER_MARK),
                    "This folder holds Escape From Tarkraft game files, made by Tarkraft Launcher.\r\n" +
                    "Move or delete them from the launcher: Settings, Game folder.\r\n");
        } catch (IOException ignored) {
        }
    }

    // --- Moving and deleting game folders, with progress ---------------

    /** Total size of a file tree. Symlinks count as 0. */
    static long treeSize(File f) {
        // The symlink check comes first, so a linked tree is neither counted nor walked; an
        // unreadable directory adds 0.
        if (Files.isSymbolicLink(f.toPath())) return 0;
        if (!f.isDirectory()) return f.length();
        long s = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) s += treeSize(k);
        return s;
    }

    /**
     * Binary gigabytes with one decimal; 1,610,612,736 bytes gives "1.5 GB".
     */
    static String gb(long bytes) {
        return String.format(Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** Moves and deletions of game folders, run on a worker thread and
     *  reporting through {@link #progress}, at most every 80 ms. */
    static final class FolderJob {
        /**
         * total is the byte count expected for the current step, done the bytes handled so far,
         * and shown the time of the last report. The caller replaces progress before running a
         * job.
         */
        BiConsumer<Double, String> progress = (p, d) -> { };
        long total, done, shown;

        /**
         * Throttles reports to one every 80 ms, plus a last one once done reaches total. With
         * total at 0, for example after the counters are reset, nothing is reported. Example:
         * total 100 MB and 30 MB done gives 0.3 and "30.0 MB / 100.0 MB".
         */
        void tick(long bytes) {
            done += bytes;
            long now = System.currentTimeMillis();
            if (total > 0 && (now - shown > 80 || done >= total)) {
                shown = now;
                progress.accept(Math.min(1.0, done / (double) total),
                        mb(done) + " / " + mb(total));
            }
        }

        /** Move every source into parent. On the same file system: renames,
         *  undone if one fails. Otherwise (or after such a failure) copy
         *  everything first and delete the sources only when every copy has
         *  landed; a failed copy removes what was already copied. */
        void move(List<File> sources, File parent) throws IOException {
            // parent is created first so that the file store of the target can be looked up.
            parent.mkdirs();
            boolean sameFs;
            try {
                // Only the first source is compared with the target. gameEntries supplies entries
                // of a single folder, so they share one store.
                sameFs = Files.getFileStore(parent.toPath())
                        .equals(Files.getFileStore(
                        sources.isEmpty() ? parent.toPath() : sources.get(0).toPath()));
            } catch (IOException e) {
                sameFs = false;
            }
            if (sameFs) {
                List<File[]> done = new ArrayList<>();
                try {
                    for (File s : sources) {
                        File d = new File(parent, s.getName());
                        // Files.move without options throws if the target name already exists,
                        // which triggers the undo below.
                        Files.move(s.toPath(), d.toPath());
                        done.add(new File[]{s, d});
                    }
                    return;
                } catch (IOException e) {
                    // Undoes the renames already done, newest first, ignoring failures, then falls
                    // through to the copy path below.
                    for (int i = done.size() - 1; i >= 0; i--)
                        try {
                            Files.move(done.get(i)[1].toPath(), done.get(i)[0].toPath());
                        } catch (IOException ignored) {
                        }
                }
            }
            // Copy progress is measured against the full size of every source tree.
            total = 0;
            for (File s : sources) total += treeSize(s);
            List<File> copied = new ArrayList<>();
            try {
                for (File s : sources) {
                    File d = new File(parent, s.getName());
                    // The existence check comes before the target is recorded in copied, so a
                    // folder that was already there is never removed by the rollback.
                    if (d.exists())
                        throw new IOException(F("{0} already exists.", d.getAbsolutePath()));
                    copied.add(d);
                    copy(s, d);
                }
            } catch (IOException e) {
                // Best-effort rollback; the original error is the one reported
                for (File d : copied)
                    try {
                        delete(d);
                    } catch (IOException ignored) {
                    }
                throw e;
            }
            // Resetting both counters silences tick during deletion of the sources, since a total
            // of 0 never reports.
            done = 0;
            total = 0;
            // The copies are in place; the sources are removed without
            // progress, and whatever cannot be deleted stays behind.
            for (File s : sources)
                try {
                    delete(s);
                } catch (IOException ignored) {
                }
        }

        /**
         * Files are copied without REPLACE_EXISTING, so an existing target file makes Files.copy
         * throw and the whole move roll back.
         */
        void copy(File s, File d) throws IOException {
            // Symlinks are skipped, not followed
            if (Files.isSymbolicLink(s.toPath())) return;
            if (s.isDirectory()) {
                if (!d.mkdirs() && !d.isDirectory())
                    throw new IOException("Could not create " + d);
                File[] kids = s.listFiles();
                if (kids != null) for (File k : kids) copy(k, new File(d, k.getName()));
            } else {
                Files.copy(s.toPath(), d.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                // Counts the source file's length, matching what treeSize added for it.
                tick(s.length());
            }
        }

        /**
         * Delete every given tree, carrying on past failures, and throw
         * the first error once all have been tried.
         */
        void deleteAll(List<File> parents) throws IOException {
            // The total is taken before anything is removed, so the bar runs from 0 to 1 across
            // all trees together.
            total = 0;
            for (File p : parents) total += treeSize(p);
            IOException first = null;
            for (File p : parents) {
                try {
                    delete(p);
                } catch (IOException e) {
                    if (first == null) first = e;
                }
            }
            if (first != null) throw first;
        }

        /**
         * Removes a tree depth-first: children are removed before their directory, and the
         * directory itself is removed last.
         */
        void delete(File f) throws IOException {
            boolean link = Files.isSymbolicLink(f.toPath());
            // A link is removed itself, never descended into
            if (f.isDirectory() && !link) {
                File[] kids = f.listFiles();
                if (kids != null) for (File k : kids) delete(k);
            }
            // The size is read before deletion; directories and links count 0, which matches
            // treeSize.
            long size = f.isFile() ? f.length() : 0;
            try {
                // If a child could not be removed, the directory is not empty and this throws, so
                // the failure reaches deleteAll.
                Files.deleteIfExists(f.toPath());
            } catch (AccessDeniedException e) {
                // Read-only files
                f.setWritable(true);
                Files.deleteIfExists(f.toPath());
            }
            tick(size);
        }
    }

    /** What is installed in the game folder, kept in tarkraft_install.json. */
    static final class InstallState {
        /**
         * version is the pack version number. minecraft and loader come from the pack's
         * dependencies. files holds the relative paths of the manifest downloads, not of the
         * copied overrides.
         */
        String version, minecraft, loader;
        List<String> files = new ArrayList<>();

        /**
         * With loader 0.15.11 and Minecraft 1.20.1 this gives "fabric-loader-0.15.11-1.20.1";
         * installFabric requires the fetched profile to carry exactly this id.
         */
        String fabricId() { return "fabric-loader-" + loader + "-" + minecraft; }

        String tarkraftId() { return "tarkraft-fabric-" + loader + "-" + minecraft; }

        /**
         * Resolved against gameDir at each call, so after the folder changes, load and save use
         * the new folder.
         */
        static File file() { return new File(gameDir, "tarkraft_install.json"); }

        static InstallState load() {
            // Returns null for a missing file, unparsable JSON or any missing key. The play label,
            // status and paint code call this on every pass, so it always reflects the file on
            // disk.
            try {
                if (!file().exists()) return null;
                Map<String, Object> m = obj(Json.parse(read(file())));
                InstallState s = new InstallState();
                s.version = str(m, "version");
                s.minecraft = str(m, "minecraft");
                s.loader = str(m, "loader");
                // Each entry is stored via toString, so a non-string entry still becomes a path
                // string.
                for (Object f : arr(get(m, "files"))) s.files.add(f.toString());
                return s.version != null && s.minecraft != null && s.loader != null ? s : null;
            } catch (Throwable t) {
                return null;
            }
        }

        /**
         * Overwrites the state file in place. install calls this last, so an interrupted install
         * leaves the previous state behind.
         */
        void save() throws IOException {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("version", version);
            m.put("minecraft", minecraft);
            m.put("loader", loader);
            // A fresh list is stored so the map does not share the live files list.
            m.put("files", new ArrayList<Object>(files));
            gameDir.mkdirs();
            write(file(), Json.write(m));
        }

        /** True when every installed file still exists (and there is at least one). */
        boolean filesPresent() {
            // Each path goes through safeJoin, and a rejected path counts as missing. An empty
            // list returns false, so such a state always leads to a new install.
            for (String f : files)
                try {
                    if (!safeJoin(gameDir, f).exists()) return false;
                } catch (IOException e) {
                    return false;
                }
            return !files.isEmpty();
        }
    }

    /**
     * Whole-file UTF-8 helpers; write creates the file or truncates an existing one.
     */
    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File f, String s) throws IOException {
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    /** The pack names file paths; refuse any that would leave root. */
    static File safeJoin(File root, String rel) throws IOException {
        // Accepts only plain relative paths. "mods/a.jar" passes, while "../x", "/etc/x", "C:x",
        // "a//b", "./a" and "mods/" are refused. The canonical check then refuses paths that leave
        // root through a symlink.
        String norm = rel.replace('\\', '/');
        if (norm.isEmpty() || norm.startsWith("/") || norm.indexOf(':') >= 0)
            throw new IOException("Unsafe path in pack: " + rel);
        // The -1 limit keeps trailing empty parts, which is why a trailing slash is refused.
        for (String part : norm.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("Unsafe path in pack: " + rel);
        File out = new File(root, norm).getCanonicalFile();
        if (!out.toPath().startsWith(root.getCanonicalFile().toPath()))
            throw new IOException("Unsafe path in pack: " + rel);
        return out;
    }

    /**
     * Needs the https scheme and a host that exactly matches an entry of ALLOWED_HOSTS after
     * lower-casing, so a subdomain of a listed host does not match.
     */
    static void checkUrl(String url) throws IOException {
        URI u = URI.create(url);
        if (!"https".equals(u.getScheme()) || u.getHost() == null
                || !Arrays.asList(ALLOWED_HOSTS).contains(u.getHost().toLowerCase(Locale.ROOT)))
            throw new IOException("Pack lists a download from a host that is not allowed: " + u.getHost());
    }

    /**
     * Binary megabytes with one decimal; 1,572,864 bytes gives "1.5 MB".
     */
    static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    /**
     * The query string is the URL-encoded form of ["fabric"], so only Fabric versions are listed.
     */
    static PackInfo fetchLatest() throws IOException {
        List<Object> versions = arr(Json.parse(getString(
                "https://api.modrinth.com/v2/project/" + PACK_PROJECT + "/version?loaders=%5B%22fabric%22%5D")));
        Map<String, Object> best = null;
        for (Object v : versions) {
            // A non-object entry becomes null; str on null returns null, so such an entry is never
            // picked as a release.
            Map<String, Object> m = obj(v);
            if (best == null) best = m;
            // The first release wins; without one, the first version listed
            if ("release".equals(str(m, "version_type"))) {
                best = m;
                break;
            }
        }
        if (best == null) throw new IOException("No pack version found on Modrinth");
        PackInfo p = new PackInfo();
        p.versionNumber = str(best, "version_number");
        p.name = str(best, "name");
        p.changelog = str(best, "changelog") == null ? "" : str(best, "changelog");
        Map<String, Object> file = null;
        // The same rule for files: the first file marked primary wins, otherwise the first file
        // listed.
        for (Object f : arr(get(best, "files"))) {
            Map<String, Object> m = obj(f);
            if (file == null) file = m;
            if (Boolean.TRUE.equals(get(m, "primary"))) {
                file = m;
                break;
            }
        }
        if (file == null) throw new IOException("Pack version has no file");
        p.mrpackUrl = str(file, "url");
        // Missing hashes give null here, and install then skips the pack checksum.
        p.mrpackSha512 = str(obj(get(file, "hashes")), "sha512");
        return p;
    }

    // --- Installing ------------------------------------------------------

    static final class Installer {
        /**
         * No-op defaults so install can run without a listener. View.work and the headless mode in
         * main replace both.
         */
        Consumer<String> status = s -> { };
        BiConsumer<Double, String> progress = (p, d) -> { };

        /** Download the pack, lay out its overrides and fetch every listed
         *  file, verified by SHA-512. Files already installed for this
         *  version are trusted unless force is set. Returns the new state;
         *  throws on anything unfit to launch. */
        InstallState install(PackInfo info, boolean force) throws IOException {
            // A new folder other than the default gets the marker file
            if (emptyOrMissing(gameDir) && !sameDir(gameDir, defaultGameDir()))
                markFolder(gameDir);
            // The folder must exist before the state is read and the pack is downloaded into it.
            gameDir.mkdirs();
            // Read before anything changes. It decides which files may skip hashing and which
            // stale files are removed at the end.
            InstallState old = InstallState.load();

            status.accept(F("Reading pack {0}...", info.versionNumber));
            // A progress value of -1 hides the bar in the window; the headless printer skips
            // negative values.
            progress.accept(-1.0, "");
            File mr = new File(gameDir, "tarkraft_pack.mrpack");
            checkUrl(info.mrpackUrl);
            // A size of 0 tells download that the size is unknown, so the first completed body
            // counts as the whole pack.
            File tmp = download(info.mrpackUrl, mr, 0, null);
            if (info.mrpackSha512 != null && !hash(tmp, "SHA-512", null).equalsIgnoreCase(info.mrpackSha512)) {
                tmp.delete();
                throw new IOException(T("The pack file did not match its checksum. Try again."));
            }
            // The verified pack replaces the previous one only after its checksum passed.
            Files.move(tmp.toPath(), mr.toPath(), StandardCopyOption.REPLACE_EXISTING);

            List<PackFile> downloads = new ArrayList<>();
            // Paths the new pack ships as overrides, which the removal of stale files below keeps.
            Set<String> overrides = new HashSet<>();
            InstallState state = new InstallState();
            state.version = info.versionNumber;
            try (ZipFile zip = new ZipFile(mr)) {
                // Reads the manifest into memory before anything else is taken from the pack.
                ZipEntry e = zip.getEntry("modrinth.index.json");
                if (e == null) throw new IOException("Pack has no modrinth.index.json");
                String idx;
                try (InputStream in = zip.getInputStream(e)) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
                    idx = new String(b.toByteArray(), StandardCharsets.UTF_8);
                }
                Map<String, Object> manifest = obj(Json.parse(idx));
                Map<String, Object> deps = obj(get(manifest, "dependencies"));
                state.minecraft = str(deps, "minecraft");
                state.loader = str(deps, "fabric-loader");
                if (state.minecraft == null || state.loader == null)
                    throw new IOException("Pack does not name a Minecraft and Fabric version");

                for (Object fo : arr(get(manifest, "files"))) {
                    Map<String, Object> m = obj(fo);
                    // Entries marked unsupported for the client are skipped; entries without env
                    // are kept.
                    if ("unsupported".equals(str(obj(get(m, "env")), "client"))) continue;
                    PackFile pf = new PackFile();
                    pf.path = str(m, "path");
                    pf.sha512 = str(obj(get(m, "hashes")), "sha512");
                    // fileSize may be missing; 0 means unknown
                    pf.size = get(m, "fileSize") instanceof Number ? ((Number) get(m, "fileSize")).longValue() : 0;
                    List<Object> urls = arr(get(m, "downloads"));
                    if (urls.isEmpty() || pf.path == null || pf.sha512 == null)
                        throw new IOException("Pack entry is incomplete");
                    // Only the first listed URL is used, after the host check.
                    pf.url = urls.get(0).toString();
                    checkUrl(pf.url);
                    // Every path is checked before any download starts, so one bad entry aborts
                    // the install before files are written.
                    safeJoin(gameDir, pf.path);
                    downloads.add(pf);
                }

                // Copy overrides/ and client-overrides/ into the game folder.
                // A mod jar whose release is older than the newest eftmod jar
                // already in mods/ is skipped, so a newer local build stays.
                int newestLocal = newestLocalMod();
                // Walks every zip entry; names under overrides/ and client-overrides/ map to paths
                // inside gameDir, and both may write the same path, in which case the later entry
                // in zip order wins.
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry ze = entries.nextElement();
                    String rel = null;
                    if (ze.getName().startsWith("overrides/")) rel = ze.getName().substring("overrides/".length());
                    else if (ze.getName().startsWith("client-overrides/"))
                        rel = ze.getName().substring("client-overrides/".length());
                    // Directory entries are skipped; folders are created from the file paths
                    // instead.
                    if (rel == null || rel.isEmpty() || ze.isDirectory()) continue;
                    overrides.add(rel);
                    // Example: with release 12 in mods/, an override named
                    // mods/eftmod-release.10.jar gives 10 and is skipped. A jar with no release in
                    // its name takes the pack version's release. If neither yields a number, the
                    // jar is copied.
                    if (rel.startsWith("mods/") && rel.toLowerCase(Locale.ROOT).endsWith(".jar") && newestLocal >= 0) {
                        int jarRelease = releaseOf(rel);
                        if (jarRelease < 0) jarRelease = releaseOf(info.versionNumber);
                        if (jarRelease >= 0 && jarRelease < newestLocal) continue;
                    }
                    File out = safeJoin(gameDir, rel);
                    out.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(ze)) {
                        // Override files always overwrite what is there, so local edits to files
                        // the pack ships are replaced on each install.
                        Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }

            // Each file takes its size's share of the progress bar.
            long totalBytes = 0;
            for (PackFile pf : downloads) totalBytes += pf.size;
            // At least 1, to avoid dividing by zero. When every size is unknown, the fractions
            // exceed 1, and the window clamps the bar to full.
            final long denominator = Math.max(1, totalBytes);
            long placed = 0;
            for (PackFile pf : downloads) {
                File dest = safeJoin(gameDir, pf.path);
                String fileName = dest.getName();
                boolean ready = false;
                long base = placed;
                // Only a file that exists and has the expected length, or any length when the size
                // is unknown, is worth checking.
                if (dest.exists() && (pf.size == 0 || dest.length() == pf.size)) {
                    boolean installedByUs = old != null && old.files.contains(pf.path)
                            && info.versionNumber.equals(old.version);
                    // A file recorded for this same version is accepted on its length alone unless
                    // force is set; otherwise it is hashed.
                    if (installedByUs && !force) ready = true;
                    else {
                        status.accept(F("Checking {0}...", fileName));
                        // Hash progress uses the same base offset, so verifying fills this file's
                        // share of the bar.
                        ready = hash(dest, "SHA-512", (done, total) -> progress.accept(
                                (base + done) / (double) denominator, T("Verifying files"))).equalsIgnoreCase(pf.sha512);
                    }
                }
                if (!ready) {
                    // One more download when the first does not match its checksum
                    int attempt = 0;
                    while (true) {
                        status.accept(F("Downloading {0}...", fileName));
                        long t0 = System.currentTimeMillis();
                        // [0] time of the last shown update, [1] bytes present at the first report
                        long[] ticks = {-1000, -1};
                        // Each attempt downloads to the .part file; dest itself is only replaced
                        // after a matching hash.
                        File part = download(pf.url, dest, pf.size, (done, total) -> {
                            // The first report records the bytes already present, so resumed bytes
                            // do not inflate the speed.
                            if (ticks[1] < 0) ticks[1] = done;
                            long now = System.currentTimeMillis() - t0;
                            // At most one update every 150 ms, except the final report where done
                            // equals total.
                            if (now - ticks[0] < 150 && !done.equals(total)) return;
                            ticks[0] = now;
                            // Speed is shown only after 500 ms. For example, 20 MB of new bytes in
                            // 4 s gives 5.0 MB/s.
                            double bps = now > 500 ? (done - ticks[1]) / (now / 1000.0) : 0;
                            String line = F("{0} of {1}", mb(done), mb(total > 0 ? total : done));
                            if (bps > 0) {
                                line += String.format(Locale.ROOT, "   %.1f MB/s", bps / 1048576.0);
                                if (total > done) {
                                    // Example: 400 MB left at 5 MB/s gives 80 s, shown as "1 min
                                    // 20 s"; 150 MB left gives "30 s".
                                    int secs = (int) ((total - done) / bps);
                                    String eta = secs >= 60 ? (secs / 60) + " " + T("min") + " " + (secs % 60) + " " + T("s")
                                            : secs + " " + T("s");
                                    line += "   " + F("{0} left", eta);
                                }
                            }
                            progress.accept((base + done) / (double) denominator, line);
                        });
                        status.accept(F("Checking {0}...", fileName));
                        // The download replaces dest only when its hash matches, so a bad download
                        // never overwrites an existing file.
                        if (hash(part, "SHA-512", null).equalsIgnoreCase(pf.sha512)) {
                            Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            break;
                        }
                        part.delete();
                        // The second mismatch ends the install, so each file is downloaded at most
                        // twice.
                        if (attempt >= 1)
                            throw new IOException(F("{0} did not match its checksum after two downloads.", fileName));
                        attempt++;
                    }
                }
                // Advances by the manifest size rather than by bytes read, keeping the bar in step
                // with the denominator.
                placed += pf.size;
                state.files.add(pf.path);
                progress.accept(placed / (double) denominator, "");
            }

            // Remove files the previous install had that the new pack no longer lists
            if (old != null)
                for (String f : old.files) {
                    // Only paths from the old manifest are compared, and one that the new pack ships
                    // as an override stays; overrides are never removed here.
                    if (state.files.contains(f) || overrides.contains(f)) continue;
                    try {
                        File stale = safeJoin(gameDir, f);
                        stale.delete();
                        // A leftover partial download of the removed file is deleted too.
                        new File(stale.getPath() + ".part").delete();
                    } catch (IOException ignored) {
                    }
                }

            // Seed files are written before the state is saved, so they exist once the install
            // counts as done.
            firstRunFiles();
            // Saved last. If anything above throws, the previous state (or none) remains, and the
            // next Play installs again.
            state.save();
            progress.accept(-1.0, "");
            return state;
        }

        /** Copy options.txt from the normal Minecraft folder and write a
         *  servers.dat with the Tarkraft server, each only when missing. */
        void firstRunFiles() {
            // The player's options.txt from the normal Minecraft folder seeds the game folder
            // once; later runs never overwrite it.
            try {
                File opt = new File(gameDir, "options.txt");
                File seed = new File(mcDir, "options.txt");
                if (!opt.exists() && seed.exists())
                    Files.copy(seed.toPath(), opt.toPath());
            } catch (IOException ignored) {
            }
            try {
                File servers = new File(gameDir, "servers.dat");
                // Only created when absent, so a server list the player has edited is never
                // touched.
                if (!servers.exists())
                    Files.write(servers.toPath(), serversDat(
                            "Escape From Tarkraft Online", serverAddress()));
            } catch (IOException ignored) {
            }
        }

        /** The advertised address when it looks like a host[:port];
         *  otherwise the built-in one. */
        static String serverAddress() {
            // Read once into a local, since the startup thread may write the volatile field at any
            // moment.
            String a = liveServerAddress;
            // "play.example.net" or "play.example.net:25565" pass; anything with a scheme, path or
            // space falls back. The port is limited to five digits, not to a range.
            return a != null && a.matches("^[A-Za-z0-9.\\-]+(:\\d{1,5})?$") ? a : FALLBACK_SERVER;
        }

        /** A single-entry servers.dat (uncompressed NBT). */
        static byte[] serversDat(String name, String ip) throws IOException {
            // DataOutputStream.writeUTF writes a two-byte length followed by modified UTF-8, the
            // string form the NBT format uses.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            // Root compound tag with an empty name.
            d.writeByte(10);
            d.writeUTF("");
            // A list named "servers" whose elements are compounds, with a count of one.
            d.writeByte(9);
            d.writeUTF("servers");
            d.writeByte(10);
            d.writeInt(1);
            // Two string tags, name and ip, inside the single server compound.
            d.writeByte(8);
            d.writeUTF("name");
            d.writeUTF(name);
            d.writeByte(8);
            d.writeUTF("ip");
            d.writeUTF(ip);
            // Two end tags close the server compound and then the root.
            d.writeByte(0);
            d.writeByte(0);
            return out.toByteArray();
        }

        /** Put the Fabric profile for the pack into the Minecraft folder's
         *  versions/, plus a copy under the Tarkraft id that adds the
         *  auto-join arguments. Both get an empty jar beside them. */
        void installFabric(InstallState s) throws IOException {
            // fid is checked against the fetched profile's id, so the folder name and the id
            // inside always agree.
            String fid = s.fabricId();
            File versions = new File(mcDir, "versions");
            File dir = new File(versions, fid);
            File json = new File(dir, fid + ".json");
            String minecraft = s.minecraft, loader = s.loader;
            // The names become folder names and part of a URL
            if (minecraft.matches("^[0-9A-Za-z.\\-+_]+$") && loader.matches("^[0-9A-Za-z.\\-+_]+$")) {
                // Fetched only when missing or clearly incomplete
                if (!json.exists() || json.length() <= 200) {
                    status.accept(F("Installing Fabric {0}...", loader));
                    // Both names passed the pattern above, so they can only add plain path
                    // segments to this URL.
                    String raw = getString(
                            "https://meta.fabricmc.net/v2/versions/loader/" + minecraft + "/" + loader + "/profile/json");
                    Map<String, Object> pm = obj(Json.parse(raw));
                    // The profile must carry the expected id and a mainClass; otherwise nothing is
                    // written.
                    if (!fid.equals(str(pm, "id")) || str(pm, "mainClass") == null)
                        throw new IOException("Fabric returned an unexpected profile");
                    dir.mkdirs();
                    // The fetched text is stored unchanged, then re-read below for the copy.
                    write(json, raw);
                    File jar = new File(dir, fid + ".jar");
                    // Each version folder gets an empty jar beside its JSON, created only when
                    // absent.
                    if (!jar.exists()) Files.write(jar.toPath(), new byte[0]);
                }
                // Read back from disk whether it was just fetched or already present, so an
                // earlier download is reused.
                Map<String, Object> p = obj(Json.parse(read(json)));
                String tid = s.tarkraftId();
                // The copy differs from the Fabric profile only in its id and in the auto-join
                // arguments.
                p.put("id", tid);
                Map<String, Object> args = obj(get(p, "arguments"));
                if (args == null) {
                    args = new LinkedHashMap<>();
                    p.put("arguments", args);
                }
                // The profile's own game arguments are kept and the auto-join pair is appended
                // after them.
                List<Object> gameArgs = new ArrayList<>(arr(get(args, "game")));
                if (autoJoin) {
                    gameArgs.add("--quickPlayMultiplayer");
                    // autoJoin is read at call time, so switching it off in settings drops these
                    // arguments the next time this runs.
                    gameArgs.add(serverAddress());
                }
                args.put("game", gameArgs);
                File tdir = new File(versions, tid), tjson = new File(tdir, tid + ".json");
                // Rewritten only when the content changed
                String text = Json.write(p);
                tdir.mkdirs();
                // Compared with the exact text Json.write produced, so a file rewritten by another
                // program is replaced once and then left alone.
                if (!tjson.exists() || !read(tjson).equals(text)) write(tjson, text);
                File tjar = new File(tdir, tid + ".jar");
                if (!tjar.exists()) Files.write(tjar.toPath(), new byte[0]);
                return;
            }
            // Reached when either the Minecraft or the loader version contains characters outside
            // the allowed set.
            throw new IOException("Unexpected version name in pack");
        }

        /** JVM arguments for the profile: memory and G1 settings. */
        static String javaArgs() {
            // Example: memoryGb 6 gives "-Xmx6G" followed by the G1 flags. profileCurrent compares
            // this exact string, so a changed memory setting makes the profile out of date.
            return "-Xmx" + memoryGb + "G"
                    + " -XX:+UnlockExperimentalVMOptions -XX:+UseG1GC"
                    + " -XX:G1NewSizePercent=20 -XX:G1ReservePercent=20"
                    + " -XX:MaxGCPauseMillis=50 -XX:G1HeapRegionSize=32M";
        }

        /** Profile files of the classic and the Microsoft Store launcher. */
        static File[] profileFiles() {
            // Index 0 belongs to the classic launcher and index 1 to the Store launcher;
            // writeProfile tests both to decide whether to create a file.
            return new File[]{new File(mcDir, "launcher_profiles.json"),
                    new File(mcDir, "launcher_profiles_microsoft_store.json")};
        }

        /** True when at least one profile file exists and every existing
         *  one already carries an up-to-date Tarkraft profile. */
        static boolean profileCurrent(InstallState s) {
            // Stays false until an existing file is found, so no profile files at all means the
            // profile is not current.
            boolean any = false;
            for (File pf : profileFiles()) {
                if (!pf.exists()) continue;
                any = true;
                try {
                    Map<String, Object> cur = obj(get(obj(get(obj(Json.parse(read(pf))),
                            "profiles")), PROFILE_KEY));
                    if (cur == null) return false;
                    if (!s.tarkraftId().equals(str(cur, "lastVersionId"))) return false;
                    // Case-insensitive, so a drive-letter or folder case difference does not force
                    // a rewrite.
                    if (!gameDir.getAbsolutePath().equalsIgnoreCase(str(cur, "gameDir"))) return false;
                    if (!javaArgs().equals(str(cur, "javaArgs"))) return false;
                } catch (Throwable t) {
                    return false;
                }
            }
            return any;
        }

        /**
         * Adds or updates the Tarkraft entry in each profile file, keeping every other entry and
         * field as parsed. An existing file's first original contents are kept in a
         * .tarkraft-backup copy.
         */
        void writeProfile(InstallState s, String iconDataUri) throws IOException {
            status.accept(T("Adding the Tarkraft profile..."));
            mcDir.mkdirs();
            File[] targets = profileFiles();
            // New profile files are only created when neither exists yet
            boolean anyExists = targets[0].exists() || targets[1].exists();
            // A UTC timestamp with milliseconds and a literal Z; created and lastUsed share it.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            String ts = fmt.format(new Date());
            for (File profTarget : targets) {
                Map<String, Object> data;
                if (profTarget.exists()) {
                    String orig = read(profTarget);
                    try {
                        data = obj(Json.parse(orig));
                    } catch (Throwable t) {
                        data = null;
                    }
                    // An existing but unreadable file stops the write here, before this file is
                    // changed.
                    if (data == null) throw new IOException(F("Could not read {0}. Open the Minecraft Launcher once, close it, and try again.", profTarget.getName()));
                    File backup = new File(profTarget.getPath() + ".tarkraft-backup");
                    // The backup is written only once, so it keeps the oldest original rather than
                    // the previous run's output.
                    if (!backup.exists()) write(backup, orig);
                } else if (anyExists || profTarget.getName().contains("microsoft_store") && !WIN) {
                    // The Store launcher's file is only created on Windows
                    continue;
                } else {
                    // The minimal layout of a new profile file: empty settings and format version
                    // 3.
                    data = new LinkedHashMap<>();
                    data.put("settings", new LinkedHashMap<>());
                    data.put("version", 3L);
                }
                Map<String, Object> profiles = obj(get(data, "profiles"));
                if (profiles == null) {
                    profiles = new LinkedHashMap<>();
                    data.put("profiles", profiles);
                }
                Map<String, Object> prof = obj(get(profiles, PROFILE_KEY));
                if (prof == null) {
                    prof = new LinkedHashMap<>();
                    // Only a new profile gets created. An existing one keeps its date and any
                    // fields this code does not set.
                    prof.put("created", ts);
                }
                prof.put("name", PROFILE_NAME);
                prof.put("type", "custom");
                prof.put("icon", iconDataUri);
                prof.put("lastUsed", ts);
                prof.put("lastVersionId", s.tarkraftId());
                prof.put("gameDir", gameDir.getAbsolutePath());
                prof.put("javaArgs", javaArgs());
                profiles.put(PROFILE_KEY, prof);
                // The new content is written completely to a temp file first, then moved over the
                // real file, so a failed write does not leave a half-written profile file.
                File tmp = new File(profTarget.getPath() + ".tarkraft-tmp");
                write(tmp, Json.write(data));
                Files.move(tmp.toPath(), profTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // --- The process and the official launcher --------------------------------

    static boolean runQuiet(String... command) {
        // Output and errors are merged and drained so the child cannot block on a full pipe. The
        // result is true only for exit code 0; any failure to start gives false.
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[4096];
                while (in.read(buf) > 0) { }
            }
            return p.waitFor() == 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Collects merged output in the default charset and returns "" if the command cannot run.
     */
    static String runOutput(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            }
            p.waitFor();
            return b.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Starts a program that keeps running on its own, with its output discarded: a pipe that nothing
     * reads would stall it once full, and would break once this launcher exits.
     */
    static void startDiscardingOutput(ProcessBuilder command) throws IOException {
        command.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    /** Is the official Minecraft Launcher currently running? */
    static boolean launcherRunning() {
        if (WIN) {
            // CSV without a header puts each image name in quotes, so matching the quoted name
            // avoids hits on names that merely end the same way.
            String tasks = runOutput("tasklist", "/FO", "CSV", "/NH").toLowerCase(Locale.ROOT);
            return tasks.contains("\"minecraftlauncher.exe\"")
                    || tasks.contains("\"minecraft.exe\"");
        }
        // pgrep -f matches the full command line and exits 0 when at least one process matches.
        if (MAC) return runQuiet("pgrep", "-f", "Minecraft.app/Contents/MacOS/launcher");
        return runQuiet("pgrep", "-f", "minecraft-launcher");
    }

    /** Start the official Minecraft Launcher if it can be found. On
     *  Windows the Store build is tried first. */
    static boolean startMinecraftLauncher() {
        // Returns true as soon as a start command is issued, without waiting to see whether the
        // launcher actually opens.
        try {
            if (MAC) {
                // Checks the system and the per-user Applications folders, then lets open -a find
                // the app by name.
                for (File app : new File[]{new File("/Applications/Minecraft.app"),
                        new File(System.getProperty("user.home"), "Applications/Minecraft.app")})
                    if (app.exists()) {
                        new ProcessBuilder("open", app.getPath()).start();
                        return true;
                    }
                return runQuiet("open", "-a", "Minecraft");
            }
            if (WIN) {
                String local = System.getenv("LOCALAPPDATA");
                // A package folder under LOCALAPPDATA\Packages is taken as the sign of a Store
                // install, which is opened through the shell:AppsFolder entry.
                if (local != null && new File(local, "Packages/" + STORE_PACKAGE).exists()) {
                    new ProcessBuilder("explorer.exe",
                            "shell:AppsFolder\\" + STORE_PACKAGE + "!Minecraft").start();
                    return true;
                }
                // Classic install locations, checked in the order of these environment variables.
                for (String env : new String[]{"ProgramFiles(x86)", "ProgramW6432", "ProgramFiles"}) {
                    String pf = System.getenv(env);
                    if (pf == null) continue;
                    File exe = new File(pf, "Minecraft Launcher/MinecraftLauncher.exe");
                    if (exe.exists()) {
                        // Started with its own folder as the working directory.
                        startDiscardingOutput(new ProcessBuilder(exe.getPath()).directory(exe.getParentFile()));
                        return true;
                    }
                }
                return false;
            }
            // ProcessBuilder.start throws IOException when the program does not exist, which moves
            // on to the next candidate.
            for (String b : new String[]{"minecraft-launcher", "/opt/minecraft-launcher/minecraft-launcher"})
                try {
                    startDiscardingOutput(new ProcessBuilder(b));
                    return true;
                } catch (IOException ignored) {
                }
            // The shell hides flatpak's output; exit 0 means the app is installed.
            if (runQuiet("sh", "-c", "flatpak info com.mojang.Minecraft >/dev/null 2>&1")) {
                startDiscardingOutput(new ProcessBuilder("flatpak", "run", "com.mojang.Minecraft"));
                return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Open a link in the default browser. */
    static void browse(String url) {
        // Prefers the Desktop API; when it is unsupported or fails, falls back to the platform's
        // open command.
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            startDiscardingOutput(new ProcessBuilder(MAC ? "open" : (WIN ? "explorer" : "xdg-open"), url));
        } catch (Throwable ignored) {
        }
    }

    /** Open a local folder in the file manager. */
    static void openFolder(File f) {
        // The folder is created first so that opening a game folder that does not exist yet still
        // works.
        f.mkdirs();
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(f);
                return;
            }
        } catch (Throwable ignored) {
        }
        try {
            startDiscardingOutput(new ProcessBuilder(MAC ? "open" : (WIN ? "explorer" : "xdg-open"), f.getPath()));
        } catch (Throwable ignored) {
        }
    }

    /**
     * The bundled icon becomes the profile's "icon" value as a base64 data URI.
     */
    static String iconDataUri() throws IOException {
        try (InputStream in = TarkraftLauncher.class.getResourceAsStream("/icon128.png")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(b.toByteArray());
        }
    }

    // --- The window ------------------------------------------------------

    /**
     * Release notes from Modrinth come as markdown. Strip what cannot be
     * drawn, and make bullets bullets.
     */
    static String cleanMarkdown(String s) {
        if (s == null) return "";
        s = s.replace("\r", "");
        // Images go before links, since image syntax contains link syntax and would otherwise
        // leave a stray "!".
        s = s.replaceAll("!\\[[^\\]]*\\]\\([^)]*\\)", "");
        s = s.replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1");
        s = s.replaceAll("<[^>]+>", "");
        // Drops up to six heading marks at line start, together with up to three leading spaces.
        s = s.replaceAll("(?m)^\\s{0,3}#{1,6}\\s*", "");
        // List markers become bullets, keeping their indentation.
        s = s.replaceAll("(?m)^(\\s*)[-*+]\\s+", "$1\u2022 ");
        s = s.replace("**", "").replace("__", "").replace("`", "");
        // Three or more newlines collapse to a single blank line.
        s = s.replaceAll("\\n{3,}", "\n\n");
        return s.trim();
    }

    /**
     * Compares numerically part by part, treating missing parts as 0. "1.0.10" vs "1.0.6" gives
     * true, and "1.1" vs "1.1.0" gives false. Any non-numeric part, such as "1.0.7-beta", makes
     * the result false.
     */
    static boolean isNewer(String remote, String current) {
        try {
            String[] r = remote.split("\\."), c = current.split("\\.");
            for (int i = 0; i < Math.max(r.length, c.length); i++) {
                int a = i < r.length ? Integer.parseInt(r[i]) : 0;
                int b = i < c.length ? Integer.parseInt(c[i]) : 0;
                if (a != b) return a > b;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Window palette, from the darkest background to the accent colours.
     */
    static final Color BG = new Color(20, 19, 15);
    static final Color PANEL = new Color(29, 27, 22);
    static final Color LINE = new Color(52, 48, 42);
    static final Color TEXT = new Color(236, 230, 218);
    static final Color DIM = new Color(168, 160, 147);
    static final Color ACCENT = new Color(224, 165, 38);
    static final Color RED = new Color(214, 69, 47);
    static final Color GREEN = new Color(111, 191, 74);

    /**
     * Same colour with the given alpha from 0 to 255, used for the translucent layers.
     */
    static Color alpha(Color c, int a) { return new Color(c.getRed(), c.getGreen(), c.getBlue(), a); }

    /** One clickable area of the window; everything is drawn and
     *  hit-tested by hand. */
    static final class Hit {
        /**
         * Screen area, id compared with hover, and the action run on click.
         */
        Rectangle r;
        String id;
        Runnable click;
    }

    /**
     * The whole window. It paints every element by hand, records clickable areas in hits during
     * each paint, and routes mouse events back to them. Long work runs on daemon threads that
     * report through ui().
     */
    static final class View extends JPanel {
        /**
         * Every coordinate in paintComponent is laid out against this fixed 920 by 540 size.
         */
        static final int W = 920, H = 540;
        final JFrame frame;
        BufferedImage bg, icon;
        /**
         * Rebuilt on every paint, so hit-testing always uses the layout of the last frame drawn.
         */
        final List<Hit> hits = new ArrayList<>();
        /**
         * Id of the hit under the pointer; paint code compares element ids with it to choose hover
         * colours.
         */
        String hover;
        String status = T("Checking for updates...");
        String detail = "";
        double progress = -1; // -1 = no bar
        /**
         * busy is set and cleared on the event thread and blocks a second job. offline records a
         * failed pack fetch, and serverOnline a successful server ping.
         */
        boolean busy, offline, serverOnline;
        /** True while waiting for a browser sign-in, so it can be cancelled. */
        volatile boolean signingIn;
        /** Name of the signed-in account, or null. */
        String account = MsAuth.enabled() ? MsAuth.savedName() : null;
        /**
         * The account and support menus are drawn on top of everything; each toggle closes the
         * other.
         */
        boolean menuOpen, supportOpen;
        /** Full text of the last failure, for the support info. */
        String lastError;
        String newsTitle = "LATEST RELEASE", newsBody = "Loading release notes...";
        String serverLine = "", serverPlayers;
        /**
         * Null until the pack fetch succeeds. Installing needs it, and without it only an existing
         * install can be used.
         */
        PackInfo latest;
        /**
         * Newer launcher version to advertise, or null.
         */
        String updateVersion;
        /** True once the startup network checks are done. */
        volatile boolean fetchDone;
        /**
         * Grab offset for moving the undecorated window, or null when the press landed on a hit.
         */
        Point dragFrom;
        final String family;
        /**
         * Every font is built from the one family chosen below.
         */
        final Font fTitle, fSub, fBold, fPlay, fSmall, fCap;

        View(JFrame frame) throws IOException {
            this.frame = frame;
            bg = ImageIO.read(TarkraftLauncher.class.getResource("/bg.jpg"));
            icon = ImageIO.read(TarkraftLauncher.class.getResource("/icon.png"));
            Set<String> avail = new HashSet<>(Arrays.asList(
                    GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
            // The first available of two preferred families, otherwise the logical SansSerif font.
            family = avail.contains("Segoe UI") ? "Segoe UI"
                    : avail.contains("Helvetica Neue") ? "Helvetica Neue" : "SansSerif";
            fTitle = new Font(family, Font.BOLD, 28);
            fSub = new Font(family, Font.PLAIN, 13);
            fBold = new Font(family, Font.BOLD, 15);
            fPlay = new Font(family, Font.BOLD, 23);
            fSmall = new Font(family, Font.PLAIN, 11);
            fCap = new Font(family, Font.BOLD, 11);
            setPreferredSize(new Dimension(W, H));
            setBackground(BG);

            MouseAdapter m = new MouseAdapter() {
                @Override public void mouseMoved(MouseEvent e) {
                    Hit h = hitAt(e.getPoint());
                    String id = h == null ? null : h.id;
                    if (!Objects.equals(id, hover)) {
                        hover = id;
                        // The hand cursor marks clickable items; the window controls and the menu
                        // background keep the default arrow.
                        setCursor(Cursor.getPredefinedCursor(id == null || id.equals("close") || id.equals("min")
                                || id.equals("menu:bg") ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
                        repaint();
                    }
                }

                @Override public void mouseExited(MouseEvent e) {
                    if (hover != null) {
                        hover = null;
                        repaint();
                    }
                }

                @Override public void mousePressed(MouseEvent e) {
                    // A press outside every hit starts a window drag; a press on a hit leaves
                    // dragFrom null so the release can click.
                    dragFrom = hitAt(e.getPoint()) == null ? e.getPoint() : null;
                }

                @Override public void mouseDragged(MouseEvent e) {
                    if (dragFrom != null) {
                        Point sc = e.getLocationOnScreen();
                        // Keeps the grab point under the pointer: screen position minus the offset
                        // inside the window.
                        frame.setLocation(sc.x - dragFrom.x, sc.y - dragFrom.y);
                    }
                }

                @Override public void mouseReleased(MouseEvent e) {
                    Hit h = hitAt(e.getPoint());
                    // A click fires on release with the left button over a hit, and only when the
                    // press did not start a drag.
                    if (h != null && dragFrom == null && SwingUtilities.isLeftMouseButton(e)) h.click.run();
                    dragFrom = null;
                }
            };
            addMouseListener(m);
            addMouseMotionListener(m);

            // A daemon thread, so the network checks never keep the JVM alive after the window
            // closes.
            Thread t = new Thread(this::startup, "startup");
            t.setDaemon(true);
            t.start();
        }

        Hit hitAt(Point p) {
            // Searched newest first, so menus painted last win over what lies under them.
            for (int i = hits.size() - 1; i >= 0; i--) if (hits.get(i).r.contains(p)) return hits.get(i);
            return null;
        }

        void ui(Runnable r) {
            // Worker threads pass window state changes through this, so they are applied on the
            // event thread.
            SwingUtilities.invokeLater(r);
        }

        /** Runs once on a worker thread: find an existing install, then
         *  check Modrinth, the server and the launcher version. */
        void startup() {
            // The search only runs when nothing is installed and the default folder is in use; a
            // folder the player chose is never replaced.
            if (InstallState.load() == null && sameDir(gameDir, defaultGameDir())) {
                File hit = findExisting();
                if (hit != null) ui(() -> {
                    // Whatever the player already did in the meantime wins
                    if (!busy && InstallState.load() == null) {
                        gameDir = hit;
                        saveSettings();
                        refreshIdle();
                        status = F("Found your game files in {0}", hit.getAbsolutePath());
                        repaint();
                    }
                });
            }
            try {
                // Success sets latest and the news card. Failure marks the launcher offline, so
                // the player is told to connect before installing.
                PackInfo info = fetchLatest();
                ui(() -> {
                    latest = info;
                    // Uses the version name, or the version number when the name is missing, in
                    // upper case.
                    newsTitle = (info.name != null ? info.name : info.versionNumber).toUpperCase(Locale.ROOT);
                    newsBody = cleanMarkdown(info.changelog);
                    if (newsBody.isEmpty()) newsBody = "No release notes for this version.";
                    refreshIdle();
                });
            } catch (Throwable t) {
                ui(() -> {
                    offline = true;
                    newsBody = "Could not reach Modrinth. Check your connection.";
                    refreshIdle();
                });
            }
            try {
                // Reads the server project's Java server address and ping data, and leaves the
                // window untouched when any of it is missing.
                Map<String, Object> srv = obj(Json.parse(getString(
                        "https://api.modrinth.com/v3/project/" + SERVER_PROJECT)));
                Map<String, Object> mjs = obj(get(srv, "minecraft_java_server"));
                // The address is stored even without ping data, so servers.dat and the auto-join
                // arguments can still use it.
                liveServerAddress = str(mjs, "address");
                Map<String, Object> ping = mjs == null ? null : obj(get(mjs, "ping"));
                Map<String, Object> data = ping == null ? null : obj(get(ping, "data"));
                if (data != null) {
                    String count = str(data, "players_online");
                    ui(() -> {
                        serverOnline = true;
                        serverPlayers = count;
                        serverLine = "x"; // any non-empty value shows the server line
                        repaint();
                    });
                }
            } catch (Throwable ignored) {
            }
            try {
                Map<String, Object> u = obj(Json.parse(getString(UPDATE_INFO)));
                String v = str(u, "version");
                // Store builds never show the launcher update notice.
                if (!STORE && v != null && isNewer(v, VERSION)) ui(() -> {
                    updateVersion = v;
                    repaint();
                });
            } catch (Throwable ignored) {
            }
            // Set after every check, whether it succeeded or not; the --shot timer in main waits
            // for it.
            fetchDone = true;
        }

        /**
         * Re-reads the state file on every paint, so the label follows changes made by other code
         * paths.
         */
        String playLabel() {
            if (busy) return T("WORKING");
            InstallState s = InstallState.load();
            if (s == null) return T("INSTALL");
            if (latest != null && !latest.versionNumber.equals(s.version)) return T("UPDATE");
            return T("PLAY");
        }

        /**
         * Does nothing while a job runs, so a job's own status lines are not overwritten.
         */
        void refreshIdle() {
            if (busy) return;
            InstallState s = InstallState.load();
            progress = -1;
            detail = "";
            if (s == null) status = offline ? T("No connection. Connect to the internet to install.")
                    : T("Ready to install. About 1.1 GB download.");
            else if (latest != null && !latest.versionNumber.equals(s.version))
                status = F("Update available: {0}", latest.versionNumber);
            else status = offline ? F("Offline. Installed: {0}", s.version)
                    : F("Up to date: {0}", s.version);
            // Say so when mods/ holds a newer eftmod release than the pack
            int mine = newestLocalMod();
            // Compares with the newest published release when known, otherwise with the installed
            // version.
            int theirs = releaseOf(latest != null ? latest.versionNumber : s != null ? s.version : null);
            // Example: release 14 in mods/ and release 12 published gives "Using your own build:
            // release 14 (published: 12)".
            if (mine >= 0 && theirs >= 0 && mine > theirs)
                status = F("Using your own build: release {0} (published: {1})", mine, theirs);
            repaint();
        }

        // --- The main button ------------------------------------------

        void playClick() {
            // check is true only when something is installed, it matches the latest version (or
            // the latest is unknown), and every file is present.
            InstallState s = InstallState.load();
            boolean check = s != null && (latest == null || latest.versionNumber.equals(s.version))
                    && s.filesPresent();
            // Launch when already up to date, or always with autoLaunch on
            startWork(false, check || autoLaunch);
        }

        /**
         * Entry point for the Play button and for Repair; force re-hashes every file, and
         * alsoLaunch starts the game afterwards.
         */
        void startWork(boolean force, boolean alsoLaunch) {
            if (busy) return;
            // Nothing to install from and nothing to launch, so the player is told and no job
            // starts.
            if (latest == null && InstallState.load() == null) {
                JOptionPane.showMessageDialog(frame, T("Could not reach Modrinth to download the game files.\n"
                        + "Check your internet connection and start the launcher again."), frame.getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // busy is set on the event thread before the worker starts, so a second click is
            // refused at once.
            busy = true;
            repaint();
            Thread t = new Thread(() -> work(force, alsoLaunch), "work");
            t.setDaemon(true);
            t.start();
        }

        /**
         * Runs on the worker thread. The outcome always ends in one ui() call that clears busy and
         * shows the final status line.
         */
        void work(boolean force, boolean alsoLaunch) {
            String done;
            try {
                Installer in = new Installer();
                // Both callbacks hop to the event thread, so the installer never touches Swing
                // directly.
                in.status = s -> ui(() -> {
                    status = s;
                    repaint();
                });
                in.progress = (p, d) -> ui(() -> {
                    progress = p;
                    detail = d;
                    repaint();
                });

                InstallState s = InstallState.load();
                // Installs when forced, when nothing is installed, when a newer version exists or
                // when files are missing. Without pack info, a complete install is used as it is.
                if (latest != null && (force || s == null || !latest.versionNumber.equals(s.version)
                        || !s.filesPresent())) {
                    s = in.install(latest, force);
                } else if (s != null && !s.filesPresent())
                    throw new IOException(T("Game files are missing and Modrinth cannot be reached."));

                // Before launching, leave a single eftmod jar in mods/
                if (alsoLaunch) settleModJars();

                // Stays null unless the direct launch produced a status line, in which case the
                // official launcher is skipped.
                String outcome = null;
                // With sign-in enabled the game is started here; otherwise,
                // or when sign-in is not yet approved, the official launcher
                // takes over.
                if (MsAuth.enabled()) try {
                    // When sign-in is not approved, control falls through with outcome still null,
                    // and the official launcher path takes over below.
                    outcome = playDirect(s, force, alsoLaunch);
                } catch (MsAuth.NotApproved refused) {
                    // The Store build has no official-launcher fallback
                    if (STORE)
                        throw new MsAuth.AuthError(T("Sign-in for this launcher is still waiting for approval by Mojang. Please try again later."));
                    // Refreshes the account name and explains the switch to the official launcher
                    // before it happens.
                    ui(() -> {
                        account = MsAuth.savedName();
                        status = T("Sign-in for this launcher is still waiting for approval. Using the official Minecraft Launcher instead.");
                        repaint();
                    });
                    // A short pause so the explanation stays readable before the next status
                    // replaces it.
                    Thread.sleep(2500);
                }
                // handoff runs only when the direct path gave no result.
                done = outcome != null ? outcome : handoff(in, s, alsoLaunch);
                // A plain install or update without launch ends with this prompt instead of the
                // handoff's line.
                if (!alsoLaunch && !force) done = F("Ready to play: {0}. Press PLAY to start the game.", s.version);
            } catch (InterruptedException e) {
                // handoff throws this when the player cancels the close-the-launcher dialog.
                done = T("Cancelled.");
            } catch (MsAuth.Cancelled e) {
                done = T("Sign-in cancelled.");
            } catch (Throwable t) {
                String m = t.getMessage() != null ? t.getMessage() : t.toString();
                // The class name and message are kept for the support info; the player sees only
                // the message in a dialog.
                lastError = t.getClass().getSimpleName() + ": " + m;
                done = T("Something went wrong. Press the button to try again.");
                ui(() -> JOptionPane.showMessageDialog(frame, m, frame.getTitle(), JOptionPane.ERROR_MESSAGE));
            }
            final String result = done;
            // The single place where a Play job clears busy and hides the bar.
            ui(() -> {
                busy = false;
                progress = -1;
                detail = "";
                status = result;
                repaint();
            });
        }

        /** Add the Tarkraft profile to the official launcher and, when
         *  launching, open it. Returns the finished status line. Throws
         *  {@link InterruptedException} when the player cancels. */
        String handoff(Installer in, InstallState s, boolean launch) throws Exception {
            // The Fabric version and the Tarkraft copy are refreshed before the profile is
            // checked, since the profile points at the copy's id.
            in.installFabric(s);
            if (!Installer.profileCurrent(s)) {
                // The profile file is only written while the Minecraft Launcher is closed
                while (launcherRunning()) {
                    // Defaults to cancel in case the dialog returns without setting a choice.
                    int[] choice = {JOptionPane.CANCEL_OPTION};
                    // invokeAndWait blocks this worker until the player answers. Retry is index 0,
                    // equal to OK_OPTION; closing the dialog gives -1 and cancels.
                    SwingUtilities.invokeAndWait(() -> choice[0] = JOptionPane.showOptionDialog(frame,
                            T("The Minecraft Launcher is open.\n\n"
                            + "Close it so the Escape From Tarkraft profile can be added, then press Retry."),
                            frame.getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
                            null, new Object[]{T("Retry"), T("Cancel")}, T("Retry")));
                    if (choice[0] != JOptionPane.OK_OPTION) throw new InterruptedException();
                    // A short pause before checking again whether the launcher has closed.
                    Thread.sleep(800);
                }
                // Reached only once no launcher process is found.
                in.writeProfile(s, iconDataUri());
            }

            if (launch) {
                ui(() -> {
                    status = T("Opening the Minecraft Launcher...");
                    repaint();
                });
                // A successful start ends the job with instructions for picking the profile there.
                if (startMinecraftLauncher())
                    return F("Minecraft Launcher opened. Pick \"{0}\" next to PLAY and sign in there.", PROFILE_NAME);
                // Asks on the event thread and waits for the answer before returning the final
                // status.
                SwingUtilities.invokeAndWait(() -> {
                    if (JOptionPane.showConfirmDialog(frame, T("Everything is installed, but the official Minecraft Launcher was not found on this computer.\n\n"
                            + "You need it to sign in with your Minecraft account. Open the download page?"),
                            frame.getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) browse(MC_DOWNLOAD);
                });
                return T("Installed. Install the Minecraft Launcher, then press PLAY again.");
            }
            // Without launching, the job ends once the files and profile are in place.
            return F("Files verified: {0}", s.version);
        }

        /** Prepare the game files and, when launching, sign in and run the
         *  game from here. Returns the finished status line. */
        String playDirect(InstallState s, boolean force, boolean launch) throws Exception {
            // Progress and status from GameFiles reach the window through ui(), like the
            // installer's.
            GameFiles gf = new GameFiles();
            gf.status = text -> ui(() -> {
                status = text;
                repaint();
            });
            gf.progress = (p, d) -> ui(() -> {
                progress = p;
                detail = d;
                repaint();
            });
            // Without launching, only the game files are prepared and checked; no sign-in happens.
            if (!launch) {
                gf.prepare(s.minecraft, s.loader, force);
                return F("Files verified: {0}", s.version);
            }
            ui(() -> {
                status = T("Signing in...");
                progress = -1;
                repaint();
            });
            // A saved sign-in is reused; otherwise the browser opens and waits for the player.
            GameFiles.Session session = MsAuth.restore();
            // No usable saved session, so an interactive sign-in is needed.
            if (session == null) {
                ui(() -> {
                    status = T("Waiting for you to sign in in your browser...");
                    repaint();
                });
                // Lets the window offer a cancel link while waiting; the finally clears it even
                // when the sign-in throws.
                signingIn = true;
                try {
                    session = MsAuth.interactive();
                } finally {
                    signingIn = false;
                }
            }
            final String who = session.name;
            ui(() -> {
                account = who;
                repaint();
            });
            // Files are prepared only after sign-in succeeded, so a failed sign-in does not start
            // any downloads.
            GameFiles.LaunchSpec spec = gf.prepare(s.minecraft, s.loader, force);
            ui(() -> {
                status = T("Starting the game...");
                progress = -1;
                repaint();
            });
            Process game = gf.launch(spec, session);
            ui(() -> {
                status = T("The game is running.");
                repaint();
                // The window is minimised while the game runs and restored when it exits.
                frame.setState(Frame.ICONIFIED);
            });
            // The worker blocks here for the whole game session, so busy stays set until the game
            // exits.
            int code = game.waitFor();
            ui(() -> {
                frame.setState(Frame.NORMAL);
                frame.toFront();
            });
            // Exit code 0 reports the normal status; any other code points the player to the logs.
            return code == 0
                    ? F("Up to date: {0}", s.version)
                    : F("The game closed with an error (code {0}). See the logs in the game folder.", code);
        }

        /** The account link: opens the account menu, or with no saved
         *  account starts (or cancels) a sign-in. */
        void accountClick() {
            // With no saved accounts the link signs in, or cancels a running sign-in; otherwise it
            // toggles the menu.
            if (MsAuth.accounts().isEmpty()) {
                // Cancellation is requested through MsAuth's cancel flag.
                if (signingIn) MsAuth.cancel = true;
                else if (!busy) addAccount();
                repaint();
                return;
            }
            // Opening the account menu always closes the support menu.
            menuOpen = !menuOpen;
            supportOpen = false;
            repaint();
        }

        /** Sign in with Microsoft in the browser, on a worker thread. */
        void addAccount() {
            // Claims busy on the event thread; every outcome below clears it through ui().
            if (busy) return;
            busy = true;
            status = T("Waiting for you to sign in in your browser...");
            repaint();
            Thread t = new Thread(() -> {
                String done;
                try {
                    signingIn = true;
                    GameFiles.Session session;
                    // signingIn is cleared in finally, so the cancel link disappears whatever
                    // happens.
                    try { session = MsAuth.interactive(); } finally { signingIn = false; }
                    String who = session.name;
                    ui(() -> account = who);
                    done = F("Signed in as {0}", who);
                } catch (MsAuth.Cancelled e) {
                    done = T("Sign-in cancelled.");
                } catch (MsAuth.NotApproved e) {
                    // The saved name is shown again after a refused sign-in.
                    ui(() -> account = MsAuth.savedName());
                    done = STORE
                            ? T("Sign-in for this launcher is still waiting for approval by Mojang. Please try again later.")
                            : T("Sign-in for this launcher is still waiting for approval. Using the official Minecraft Launcher instead.");
                } catch (Throwable t2) {
                    String m = t2.getMessage() != null ? t2.getMessage() : t2.toString();
                    lastError = "sign-in: " + m;
                    done = T("Sign-in was not completed.");
                    ui(() -> JOptionPane.showMessageDialog(frame, m, frame.getTitle(), JOptionPane.ERROR_MESSAGE));
                }
                final String result = done;
                ui(() -> {
                    busy = false;
                    status = result;
                    repaint();
                });
            }, "signin");
            t.setDaemon(true);
            t.start();
        }

        // --- Settings --------------------------------------------------

        void openSettings() {
            // While a job runs, the folder can't change and Repair isn't offered; memory and the
            // checkboxes can still be saved.
            boolean blocked = busy;
            menuOpen = supportOpen = false;
            JTextField pathField = new JTextField(gameDir.getAbsolutePath(), 34);
            JButton browse = new JButton(T("Browse..."));
            pathField.setEnabled(!blocked);
            browse.setEnabled(!blocked);
            browse.addActionListener(e -> {
                JFileChooser fc = new JFileChooser(pathField.getText());
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
                    pathField.setText(fc.getSelectedFile().getAbsolutePath());
            });
            // The spinner's upper limit is the RAM size clamped to 2 to 32 GB, and the current
            // setting is clamped into that range.
            int ram = Math.max(2, Math.min(32, totalRamGb()));
            JSpinner spinner = new JSpinner(new SpinnerNumberModel(
                    Math.min(ram, Math.max(2, memoryGb)), 2, ram, 1));

            JPanel pathRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
            pathRow.add(pathField);
            pathRow.add(browse);
            JPanel ramRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
            ramRow.add(spinner);
            ramRow.add(new JLabel(F("Memory for the game (GB). This computer has {0} GB.", totalRamGb())));
            JPanel form = new JPanel();
            form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));

            JLabel pathLabel = new JLabel(T("Game folder (kept apart from your normal Minecraft)"));
            JCheckBox autoJoin = new JCheckBox(T("Join the Tarkraft server automatically when the game starts"),
                    TarkraftLauncher.autoJoin);
            JCheckBox autoLaunch = new JCheckBox(T("Start the game right after installing or updating"),
                    TarkraftLauncher.autoLaunch);
            List<JComponent> rows = new ArrayList<>(Arrays.asList(pathLabel, pathRow));
            if (blocked) rows.add(new JLabel(T("The game folder can be changed when the launcher is not busy.")));
            rows.add(ramRow);
            rows.add(autoJoin);
            rows.add(autoLaunch);

            // The size of the old copies is measured in the background and
            // put into the checkbox label when it is known.
            List<File> old = blocked ? new ArrayList<>() : oldCopies();
            JCheckBox deleteOld = null;
            if (!old.isEmpty()) {
                // The size shown is replaced once the background measurement below finishes.
                JCheckBox c = new JCheckBox(F("Delete the old game files ({0})", "00.0 GB"), false);
                StringBuilder where = new StringBuilder("<html>");
                // "<html>" is six characters long, so a line break is added only between entries;
                // & and < are escaped so paths render as text.
                for (File f : old)
                    where.append(where.length() > 6 ? "<br>" : "")
                            .append(shortPath(f).replace("&", "&amp;").replace("<", "&lt;"));
                JLabel w = new JLabel(where.append("</html>").toString());
                w.setForeground(Color.GRAY);
                w.setBorder(BorderFactory.createEmptyBorder(0, 24, 0, 0));
                w.setToolTipText(old.get(0).getAbsolutePath());
                deleteOld = c;
                rows.add(c);
                rows.add(w);
                // Measures only the entries gameEntries would delete, so the size matches what the
                // checkbox removes.
                Thread measure = new Thread(() -> {
                    long bytes = 0;
                    for (File f : old)
                        for (File e : gameEntries(f))
                            bytes += treeSize(e);
                    String line = F("Delete the old game files ({0})", gb(bytes));
                    SwingUtilities.invokeLater(() -> c.setText(line));
                }, "oldsize");
                measure.setDaemon(true);
                measure.start();
            }
            // Vertical gaps: 14 px before the memory row and before the first checkbox after it,
            // none between a checkbox and a label right below it, and 6 px elsewhere.
            for (int i = 0; i < rows.size(); i++) {
                JComponent row = rows.get(i);
                row.setAlignmentX(LEFT_ALIGNMENT);
                if (i > 0) form.add(Box.createVerticalStrut(row != ramRow
                        && !(row instanceof JCheckBox && rows.get(i - 1) == ramRow)
                        ? row instanceof JLabel && rows.get(i - 1) instanceof JCheckBox ? 0 : 6
                        : 14));
                form.add(row);
            }

            // With Repair absent, index 1 is Cancel, which is why the choice test below depends on
            // blocked.
            Object[] buttons = blocked
                    ? new Object[]{T("Save"), T("Cancel")}
                    : new Object[]{T("Save"), T("Repair files"), T("Cancel")};
            int choice = JOptionPane.showOptionDialog(frame, form, T("Launcher settings"),
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, buttons, buttons[0]);
            // Continues only for Save (0), or for Repair (1) when Repair is offered; Cancel and
            // closing the dialog return.
            if (choice != 0 && !(choice == 1 && !blocked)) return;

            // Memory and the checkboxes are saved for both Save and Repair.
            memoryGb = (Integer) spinner.getValue();
            TarkraftLauncher.autoJoin = autoJoin.isSelected();
            TarkraftLauncher.autoLaunch = autoLaunch.isSelected();
            saveSettings();
            // While busy, only the settings above are applied.
            if (blocked) {
                repaint();
                return;
            }
            // Old copies are deleted only when the checkbox was shown and ticked.
            List<File> cleanup = deleteOld != null && deleteOld.isSelected() ? old : new ArrayList<>();

            String typed = pathField.getText().trim();
            File dir = new File(typed).getAbsoluteFile();
            // The game folder must be absolute and must not be the normal Minecraft folder
            if (!new File(typed).isAbsolute() || sameDir(dir, mcDir)) {
                // A relative path or the normal .minecraft folder is refused, and nothing else
                // from this dialog is applied.
                JOptionPane.showMessageDialog(frame, T("Pick a folder other than your normal .minecraft folder,"
                        + " so Tarkraft's mods stay out of your other worlds and profiles."),
                        T("Launcher settings"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // A new folder goes through changeFolder and deletion alone runs as a folder job;
            // Repair runs only when neither of those happens.
            if (!sameDir(dir, gameDir)) changeFolder(dir, cleanup);
            else if (!cleanup.isEmpty()) folderTask(T("Deleting old game files..."), job -> deleteCopies(cleanup), null);
            else {
                refreshIdle();
                // Repair forces every file to be hashed, without launching.
                if (choice == 1) startWork(true, false);
            }
        }

        /** Adopt an existing install picked by the player (or one in its
         *  Tarkraft subfolder). */
        void locate() {
            if (busy) return;
            // The chooser opens at the first file-system root, or at its default when there are no
            // roots.
            JFileChooser fc = new JFileChooser(File.listRoots().length > 0 ? File.listRoots()[0] : null);
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setDialogTitle(T("Already installed? Pick the game folder"));
            if (fc.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) return;
            File picked = fc.getSelectedFile().getAbsoluteFile();
            // Accepts the picked folder itself or its Tarkraft subfolder, whichever holds an
            // install.
            File hit = hasInstall(picked) ? picked
                    : hasInstall(new File(picked, "Tarkraft")) ? new File(picked, "Tarkraft") : null;
            if (hit == null) {
                JOptionPane.showMessageDialog(frame, T("No Tarkraft game files were found in that folder."),
                        frame.getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Switches folders without moving anything; the previous folder's files stay where
            // they are.
            gameDir = hit;
            saveSettings();
            refreshIdle();
            status = F("Found your game files in {0}", hit.getAbsolutePath());
            repaint();
        }

        /** The path with the home folder as ~, shortened in the middle
         *  past 60 characters. */
        String shortPath(File f) {
            // Example: a path of 80 characters becomes its first 24, "..." and its last 33, which
            // is 60 characters. The home prefix is matched ignoring case.
            String s = f.getAbsolutePath();
            String home = System.getProperty("user.home");
            if (home != null && !home.isEmpty()
                    && s.toLowerCase(Locale.ROOT).startsWith(home.toLowerCase(Locale.ROOT)))
                s = "~" + s.substring(home.length());
            return s.length() > 60 ? s.substring(0, 24) + "..." + s.substring(s.length() - 33) : s;
        }

        /**
         * Lets folder jobs throw checked exceptions, which folderTask catches and shows.
         */
        interface Job { void run(FolderJob job) throws Exception; }

        /** Run a folder job on a worker thread with a progress bar. On
         *  failure the error is shown and a failure status replaces
         *  doneStatus. */
        void folderTask(String line, Job job, String doneStatus) {
            // Refused while another job runs; busy is claimed here on the event thread.
            if (busy) return;
            busy = true;
            status = line;
            repaint();
            Thread t = new Thread(() -> {
                String done = doneStatus;
                try {
                    FolderJob fj = new FolderJob();
                    fj.progress = (p, d) -> ui(() -> {
                        progress = p;
                        detail = d;
                        repaint();
                    });
                    job.run(fj);
                } catch (Throwable t2) {
                    String m = t2.getMessage() != null ? t2.getMessage() : t2.toString();
                    lastError = "folder: " + m;
                    // The detailed message goes into a dialog, and the status shows a general
                    // failure line.
                    done = T("The game files could not be moved or deleted.");
                    ui(() -> JOptionPane.showMessageDialog(frame, m, frame.getTitle(), JOptionPane.ERROR_MESSAGE));
                }
                final String shown = done;
                ui(() -> {
                    busy = false;
                    // The idle status is rebuilt first, then replaced by doneStatus when one was
                    // given; a null doneStatus leaves the idle status showing.
                    refreshIdle();
                    if (shown != null) {
                        status = shown;
                        repaint();
                    }
                });
            }, "folder");
            t.setDaemon(true);
            t.start();
        }

        /**
         * Each folder gets its own FolderJob, so the bar runs from 0 to 100% once per folder.
         */
        void deleteCopies(List<File> copies) throws IOException {
            for (File old : copies) {
                // The folder in use is no old copy, even when the player switched to one that the
                // settings listed for deletion.
                if (sameDir(old, gameDir)) continue;
                FolderJob fj = new FolderJob();
                fj.progress = (p, d) -> ui(() -> {
                    progress = p;
                    detail = d;
                    repaint();
                });
                // Only gameEntries are deleted, so HOME_KEEP items and the files of an unmarked
                // folder stay.
                fj.deleteAll(gameEntries(old));
                // An emptied folder other than the default is removed too
                if (!sameDir(old, defaultGameDir()) && emptyOrMissing(old)) old.delete();
                // The folder is dropped from prevDirs, so oldCopies stops offering it.
                prevDirs.removeIf(p -> sameDir(new File(p), old));
            }
            saveSettings();
        }

        /** Move or switch the game folder, asking the player what to do
         *  about an existing install or other files in the new folder. */
        void changeFolder(File dir, List<File> cleanup) {
            // from is captured now, because gameDir changes before some of the jobs below run.
            File from = gameDir;
            String title = T("Launcher settings");
            // Nothing installed in the old folder: just switch
            if (!hasInstall(from)) {
                gameDir = dir;
                saveSettings();
                if (!cleanup.isEmpty()) folderTask(T("Deleting old game files..."), job -> deleteCopies(cleanup), null);
                else refreshIdle();
                return;
            }
            // Refuses nested folders, since moving a folder's entries into its own subfolder, or
            // the other way round, would move the target itself.
            if (isInside(dir, from) || isInside(from, dir)) {
                JOptionPane.showMessageDialog(frame, T("Pick a folder that is not inside the current game folder (or the other way round)."),
                        title, JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (!hasInstall(dir) && !emptyOrMissing(dir)) {
                // A folder with other files in it: offer its Tarkraft subfolder instead
                File sub = new File(dir, "Tarkraft");
                // A Tarkraft subfolder is offered only when it is empty, missing or already an
                // install.
                if (!hasInstall(sub) && !emptyOrMissing(sub)) {
                    JOptionPane.showMessageDialog(frame, F("{0} already has other files in it. Pick an empty folder.", dir.getAbsolutePath()),
                            title, JOptionPane.WARNING_MESSAGE);
                    return;
                }
                if (JOptionPane.showConfirmDialog(frame, F("{0} already has other files in it.\n\nUse {1} instead?", dir.getAbsolutePath(), sub.getAbsolutePath()),
                        title, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
                dir = sub;
            }
            File target = dir;
            // The target already holds an install, so it is adopted instead of moving files onto
            // it.
            if (hasInstall(target)) {
                int c = JOptionPane.showOptionDialog(frame,
                        F("Tarkraft is already installed in\n{0}\n\nUse that copy? The old copy is in\n{1}",
                                target.getAbsolutePath(), from.getAbsolutePath()), title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                        new Object[]{T("Use it, delete the old files"), T("Use it, keep the old files"), T("Cancel")}, T("Use it, delete the old files"));
                // Any answer other than the two "use it" buttons, including closing the dialog,
                // changes nothing.
                if (c != 0 && c != 1) return;
                gameDir = target;
                // Keeping the old folder in prevDirs lets the settings offer to delete it later.
                if (c == 1 && !prevDirs.contains(from.getAbsolutePath())) prevDirs.add(from.getAbsolutePath());
                saveSettings();
                List<File> extra = new ArrayList<>(cleanup);
                // "Delete the old files" adds the old folder to this run's deletions.
                if (c == 0) extra.add(from);
                if (extra.isEmpty()) refreshIdle();
                else folderTask(T("Deleting old game files..."), job -> deleteCopies(extra), null);
                return;
            }

            // Move keeps the downloaded files. "Download again" switches folders and deletes the
            // old copy, so the next Play installs from scratch.
            int c = JOptionPane.showOptionDialog(frame,
                    F("Move the game files from\n{0}\nto\n{1}?\n\nNothing has to be downloaded again.", from.getAbsolutePath(), target.getAbsolutePath()),
                    title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                    new Object[]{T("Move the files"), T("Download again, delete the old files"), T("Cancel")}, T("Move the files"));
            if (c == 0) folderTask(T("Moving game files..."), job -> {
                // A new, empty target gets the marker file
                boolean mark = emptyOrMissing(target);
                // Sources are the old folder's game entries, so HOME_KEEP items and foreign files
                // stay behind.
                job.move(gameEntries(from), target);
                if (mark) markFolder(target);
                // gameDir changes only after the move succeeded; a failed move leaves the old
                // folder in use.
                gameDir = target;
                saveSettings();
                // An emptied old folder is removed, unless it is the default folder.
                if (!sameDir(from, defaultGameDir()) && emptyOrMissing(from)) from.delete();
                if (!cleanup.isEmpty()) deleteCopies(cleanup);
            }, F("Game files moved to {0}", target.getAbsolutePath()));
            else if (c == 1) {
                // The switch happens first; the old copy is then deleted by a folder job.
                gameDir = target;
                saveSettings();
                List<File> extra = new ArrayList<>(cleanup);
                extra.add(from);
                folderTask(T("Deleting old game files..."), job -> deleteCopies(extra), null);
            }
        }

        /**
         * Records a clickable area for this paint pass; the list is cleared at the start of every
         * paint.
         */
        void hit(String id, Rectangle r, Runnable click) {
            Hit h = new Hit();
            h.id = id;
            h.r = r;
            h.click = click;
            hits.add(h);
        }

        /** A link that changes colour on hover and is clickable. Returns
         *  the x where the next item in the row should start. */
        int link(Graphics2D g, String id, String label, int x, int y, Runnable click) {
            // Draws in the link font and returns the x where the next link starts, leaving an 18
            // px gap.
            g.setFont(fSub);
            FontMetrics fm = g.getFontMetrics();
            int w = fm.stringWidth(label);
            g.setColor(id.equals(hover) ? ACCENT : DIM);
            g.drawString(label, x, y + fm.getAscent());
            // The clickable area extends 4 px beyond the text on each side.
            hit(id, new Rectangle(x - 4, y - 4, w + 8, fm.getHeight() + 8), click);
            return x + w + 18;
        }

        /** Draw text that wraps at word boundaries within maxWidth. */
        void wrapped(Graphics2D g, String text, int x, int y, int maxWidth, int maxHeight) {
            // Line height is the font height plus 2 px; text starts one ascent below y.
            FontMetrics fm = g.getFontMetrics();
            int lh = fm.getHeight() + 2;
            int cy = y + fm.getAscent();
            List<String> lines = new ArrayList<>();
            for (String para : text.split("\n", -1)) {
                // Blank paragraphs keep an empty line, preserving paragraph gaps.
                if (para.trim().isEmpty()) {
                    lines.add("");
                    continue;
                }
                StringBuilder cur = new StringBuilder();
                for (String word : para.split(" ")) {
                    String candidate = cur.length() == 0 ? word : cur + " " + word;
                    // A word wider than maxWidth on its own is not broken; it stays on a line by
                    // itself.
                    if (fm.stringWidth(candidate) > maxWidth && cur.length() > 0) {
                        lines.add(cur.toString());
                        cur = new StringBuilder(word);
                    } else cur = new StringBuilder(candidate);
                }
                lines.add(cur.toString());
            }
            // Example: a 250 px box with 19 px lines shows 13 lines, and the 13th ends in " ..."
            // when more text is cut off.
            int max = Math.max(1, maxHeight / lh);
            for (int i = 0; i < lines.size() && i < max; i++) {
                String line = lines.get(i);
                if (i == max - 1 && lines.size() > max) line += " ...";
                g.drawString(line, x, cy + i * lh);
            }
        }

        /**
         * Draws the whole window in layers: background, brand, news card, status, links and
         * button, with the menus last. Every clickable element registers its hit while it is
         * drawn.
         */
        @Override
        protected void paintComponent(Graphics gr) {
            super.paintComponent(gr);
            Graphics2D g = (Graphics2D) gr;
            // Hits from the previous frame are discarded and rebuilt in drawing order.
            hits.clear();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(bg, 0, 0, W, H, null);

            // Darken the artwork towards the left and under the bottom band
            g.setPaint(new GradientPaint(0, 0, alpha(BG, 245), W, 0, alpha(BG, 95)));
            g.fillRect(0, 0, W, H);
            // The bottom band starts 140 px above the window's bottom edge, at y = 400.
            int splitY = H - 140;
            // A 60 px fade blends the artwork into the solid bottom band.
            g.setPaint(new GradientPaint(0, splitY - 60, alpha(BG, 0), 0, splitY, alpha(BG, 240)));
            g.fillRect(0, splitY - 60, W, 60);
            g.setColor(alpha(BG, 240));
            g.fillRect(0, splitY, W, H - splitY);
            g.setColor(LINE);
            g.drawLine(0, splitY, W, splitY);

            // Window controls; the frame is undecorated
            Rectangle closeR = new Rectangle(W - 44, 0, 44, 32);
            Rectangle minR = new Rectangle(W - 88, 0, 44, 32);
            if ("close".equals(hover)) {
                g.setColor(RED);
                g.fill(closeR);
            }
            if ("min".equals(hover)) {
                g.setColor(new Color(255, 255, 255, 70));
                g.fill(minR);
            }
            g.setColor(TEXT);
            g.setStroke(new BasicStroke(1.3f));
            // The cross is centred in the close box, 16 px from the top.
            int cx = closeR.x + closeR.width / 2, cy = 16;
            g.drawLine(cx - 5, cy - 5, cx + 5, cy + 5);
            g.drawLine(cx - 5, cy + 5, cx + 5, cy - 5);
            g.drawLine(minR.x + minR.width / 2 - 5, cy + 1, minR.x + minR.width / 2 + 5, cy + 1);
            g.setStroke(new BasicStroke(1f));
            // System.exit ends the JVM, including any worker thread still running.
            hit("close", closeR, () -> System.exit(0));
            hit("min", minR, () -> frame.setState(Frame.ICONIFIED));

            // Language choice, right-aligned next to the window controls
            g.setFont(fCap);
            // Labels are placed right to left from x = 820, so they read in LANGS order ending
            // next to the window controls.
            int lx = W - 100;
            for (int i = LANGS.length - 1; i >= 0; i--) {
                String code = LANGS[i];
                String label = code.toUpperCase(Locale.ROOT);
                String id = "lang-" + code;
                int w = g.getFontMetrics().stringWidth(label);
                lx -= w + 10;
                g.setColor(lang.equals(code) ? ACCENT : id.equals(hover) ? TEXT : DIM);
                g.drawString(label, lx, 21);
                // Choosing a language saves it and rebuilds the idle status in the new language
                // unless a job is running.
                hit(id, new Rectangle(lx - 5, 4, w + 10, 26), () -> {
                    lang = code;
                    saveSettings();
                    if (!busy) refreshIdle();
                    repaint();
                });
            }

            // Brand
            g.drawImage(icon, 32 - 6, 34, 150, 150, null);
            // Title in two colours; the second word uses the accent colour.
            g.setFont(fTitle);
            g.setColor(TEXT);
            g.drawString("ESCAPE FROM", 32, 226);
            g.setColor(ACCENT);
            g.drawString("TARKRAFT", 32, 262);
            g.setFont(fSub);
            g.setColor(DIM);
            g.drawString(T("Tarkov-style raids, loot and gunplay"), 32, 294);
            g.drawString(T("in Minecraft Java."), 32, 312);
            // serverLine becomes non-empty only after a successful ping, so the line stays hidden
            // otherwise.
            if (!serverLine.isEmpty()) {
                g.setColor(serverOnline ? GREEN : DIM);
                g.fillOval(33, 337, 9, 9);
                g.setColor(TEXT);
                g.drawString(T("Server online")
                        + (serverPlayers != null ? "  \u00b7  " + F("{0} playing", serverPlayers) : ""), 48, 346);
            }

            // News card
            RoundRectangle2D.Float card = new RoundRectangle2D.Float(372, 52, 516, 318, 12, 12);
            g.setColor(alpha(PANEL, 215));
            g.fill(card);
            g.setColor(LINE);
            g.draw(card);
            g.setFont(fCap);
            g.setColor(ACCENT);
            // The default title and body have translations; fetched release names usually pass
            // through unchanged.
            g.drawString(T(newsTitle), 390, 80);
            g.setColor(LINE);
            g.drawLine(390, 94, 870, 94);
            g.setFont(fSub);
            g.setColor(TEXT);
            wrapped(g, T(newsBody), 390, 106, 480, 250);

            // Status and progress
            g.setFont(fBold);
            // Status text wider than 644 px switches to the smaller font.
            if (g.getFontMetrics().stringWidth(status) > 676 - 32) g.setFont(fSub);
            g.setColor(TEXT);
            g.drawString(status, 32, splitY + 36);
            // A bar 628 px wide; progress 0.5 fills 314 px. A fill narrower than the 8 px corner
            // arc is not drawn.
            if (progress >= 0) {
                g.setColor(LINE);
                g.fill(new RoundRectangle2D.Float(32, splitY + 56, 628, 8, 8, 8));
                int w = (int) (628 * Math.min(1, progress));
                if (w > 8) {
                    g.setColor(ACCENT);
                    g.fill(new RoundRectangle2D.Float(32, splitY + 56, w, 8, 8, 8));
                }
                g.setFont(fSmall);
                g.setColor(DIM);
                // The percentage is truncated, so 0.999 shows as 99%.
                g.drawString((int) (Math.min(1, progress) * 100) + "%"
                        + (detail.isEmpty() ? "" : "   " + detail), 32, splitY + 82);
            } else if (busy) {
                g.setFont(fSmall);
                g.setColor(DIM);
                g.drawString(T("Please wait..."), 32, splitY + 58);
                // The cancel link appears only while a browser sign-in is waiting.
                if (signingIn) {
                    int cw = g.getFontMetrics().stringWidth(T("Please wait..."));
                    link(g, "cancelsignin", T("Cancel sign-in"), 32 + cw + 22, splitY + 46, () -> {
                        MsAuth.cancel = true;
                        repaint();
                    });
                }
            } else if (InstallState.load() == null) {
                // The locate link is offered only when no install is recorded in the current
                // folder.
                String m = T("Already installed? Pick the game folder");
                g.setFont(fSub);
                g.setColor("locate".equals(hover) ? TEXT : ACCENT);
                g.drawString(m, 32, splitY + 62);
                hit("locate", new Rectangle(32, splitY + 46, g.getFontMetrics().stringWidth(m), 22), this::locate);
            } else if (updateVersion != null) {
                String note = F("Launcher {0} is available. Click here to download it.", updateVersion);
                g.setFont(fSub);
                g.setColor("selfupdate".equals(hover) ? TEXT : ACCENT);
                g.drawString(note, 32, splitY + 62);
                hit("selfupdate", new Rectangle(32, splitY + 46, g.getFontMetrics().stringWidth(note), 22),
                        () -> browse(SITE));
            }

            // Links row
            int left = 32, rowY = splitY + 104;
            // Each link returns the x where the next one starts, chaining the row from left to
            // right.
            int x = link(g, "discord", "Discord", left, rowY, () -> browse(DISCORD));
            x = link(g, "site", T("Website"), x, rowY, () -> browse(SITE));
            x = link(g, "folder", T("Game folder"), x, rowY, () -> openFolder(gameDir));
            x = link(g, "settings", T("Settings"), x, rowY, this::openSettings);
            // The account link appears only when sign-in is enabled.
            if (MsAuth.enabled()) {
                if (account == null) {
                    link(g, "account", signingIn ? T("Cancel sign-in") : T("Sign in"), x, rowY, this::accountClick);
                } else {
                    int ax = link(g, "account", F("Account: {0}", account) + "    ", x, rowY, this::accountClick);
                    FontMetrics fm = g.getFontMetrics();
                    // The small arrow sits in the padding at the end of the account label,
                    // computed back from the returned x.
                    int arx = ax - 18 - fm.stringWidth("   ");
                    int ary = rowY + fm.getAscent() - fm.getAscent() / 3;
                    g.fillPolygon(new int[]{arx, arx + 8, arx + 4}, new int[]{ary - 3, ary - 3, ary + 2}, 3);
                }
            }

            // Play button
            Rectangle play = new Rectangle(W - 228, splitY + 26, 196, 64);
            // Button colour follows busy first, then hover.
            g.setColor(busy ? new Color(90, 82, 64) : "play".equals(hover) ? new Color(242, 186, 63) : ACCENT);
            g.fill(new RoundRectangle2D.Float(play.x, play.y, play.width, play.height, 12, 12));
            g.setFont(fPlay);
            g.setColor(busy ? DIM : new Color(26, 20, 5));
            FontMetrics fm = g.getFontMetrics();
            String label = playLabel();
            // A translated label too wide for the button falls back to 18 pt.
            if (fm.stringWidth(label) > play.width - 12) {
                g.setFont(fPlay.deriveFont(18f));
                fm = g.getFontMetrics();
            }
            g.drawString(label, play.x + (play.width - fm.stringWidth(label)) / 2,
                    play.y + (play.height - fm.getHeight()) / 2 + fm.getAscent());
            // No hit while busy, so the button cannot start a second job.
            if (!busy) hit("play", play, this::playClick);

            g.setFont(fSmall);
            g.setColor(DIM);
            String vt = F("Launcher {0}", VERSION);
            // The version text is right-aligned to the button's right edge.
            int vx = play.x + play.width - g.getFontMetrics().stringWidth(vt);
            g.drawString(vt, vx, rowY + 14);
            g.setFont(fSub);
            String supLabel = T("Support");
            // The Support link sits 22 px left of the version text.
            link(g, "support", supLabel, vx - g.getFontMetrics().stringWidth(supLabel) - 22, rowY,
                    () -> {
                        supportOpen = !supportOpen;
                        menuOpen = false;
                        repaint();
                    });

            g.setColor(LINE);
            g.drawRect(0, 0, W - 1, H - 1);

            // Menus are painted last, so they cover everything and their hits are tested first.
            if (menuOpen) paintAccountMenu(g);
            if (supportOpen) paintSupportMenu(g);
        }

        /**
         * Support menu above the Support link, drawn last so it sits over
         * everything. A whole-window hit behind the entries closes it;
         * hits are tested newest first, so the entries win.
         */
        void paintSupportMenu(Graphics2D g) {
            // Looks up the Support link's area in this frame's hits, which positions the menu.
            Rectangle anchor = null;
            for (Hit h : hits) if ("support".equals(h.id)) anchor = h.r;
            // Without an anchor the menu cannot be placed, so it closes.
            if (anchor == null) { supportOpen = false; return; }
            // A whole-window hit added before the entries; hitAt searches newest first, so only
            // clicks outside the entries reach it.
            hit("menu:bg", new Rectangle(0, 0, W, H), () -> {
                supportOpen = false;
                repaint();
            });
            String[] ids = {"sup:discord", "sup:copy", "sup:logs", "sup:store"};
            String[] labels = {T("Get help on Discord"), T("Copy info for support"),
                    T("Open log folder"), T("Support the server (store)")};
            Runnable[] clicks = {
                    () -> browse(DISCORD),
                    () -> {
                        try {
                            // The status line confirms whether copying to the clipboard worked.
                            Toolkit.getDefaultToolkit().getSystemClipboard()
                                    .setContents(new StringSelection(supportInfo()), null);
                            status = T("Copied. Paste it in Discord with your question.");
                        } catch (Throwable t) {
                            status = T("Could not copy to the clipboard.");
                        }
                    },
                    () -> {
                        File logs = new File(gameDir, "logs");
                        openFolder(logs.isDirectory() ? logs : gameDir);
                    },
                    () -> browse(STORE_URL)};

            int rowH = 34, labelW = 230;
            g.setFont(fSub);
            FontMetrics fm = g.getFontMetrics();
            for (String s : labels) labelW = Math.max(labelW, fm.stringWidth(s) + 56);
            // Height: 6 px padding top and bottom, four 34 px rows and a 9 px separator, giving
            // 157 px.
            int menuH = 6 * 2 + rowH * ids.length + 9;
            // Right-aligned to the Support link but kept at least 12 px inside both window edges.
            int mx = Math.max(12, Math.min(anchor.x + anchor.width - labelW, W - labelW - 12));
            // The menu opens upwards, 6 px above the link.
            int my = anchor.y - menuH - 6;

            // Soft shadow, then the card
            for (int i = 1; i <= 6; i++) {
                // Six offset layers of alpha 14 build a soft shadow.
                g.setColor(new Color(0, 0, 0, 14));
                g.fill(new RoundRectangle2D.Float(mx - i, my - i + 3,
                        labelW + 2 * i, menuH + 2 * i, 14 + i, 14 + i));
            }
            g.setColor(alpha(BG, 205));
            g.fill(new RoundRectangle2D.Float(mx, my, labelW, menuH, 12, 12));
            g.setColor(alpha(LINE, 230));
            g.draw(new RoundRectangle2D.Float(mx, my, labelW - 1, menuH - 1, 12, 12));

            Stroke plain = g.getStroke();
            int y = my + 6;
            for (int i = 0; i < ids.length; i++) {
                String id = ids[i];
                // The local hover shadows the field and says whether this row is the one under the
                // pointer.
                boolean hover = id.equals(this.hover);
                Rectangle r = new Rectangle(mx + 4, y, labelW - 8, rowH);
                if (hover) {
                    g.setColor(alpha(ACCENT, 38));
                    g.fill(new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, 8, 8));
                }

                int cy = y + rowH / 2, cx = mx + 20;
                g.setColor(hover ? ACCENT : DIM);
                g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                if (i == 0) { // speech bubble
                    g.draw(new RoundRectangle2D.Float(cx - 5, cy - 5, 10, 8, 4, 4));
                    g.draw(new Line2D.Float(cx - 2, cy + 3, cx - 3, cy + 6));
                } else if (i == 1) { // two sheets
                    g.draw(new RoundRectangle2D.Float(cx - 3, cy - 5, 7, 8, 2, 2));
                    g.draw(new Line2D.Float(cx - 5, cy - 2, cx - 5, cy + 5));
                    g.draw(new Line2D.Float(cx - 5, cy + 5, cx + 1, cy + 5));
                } else if (i == 3) { // heart
                    g.draw(new Path2D.Float() {{
                        moveTo(cx, cy + 5);
                        curveTo(cx - 7, cy, cx - 5, cy - 6, cx, cy - 2);
                        curveTo(cx + 5, cy - 6, cx + 7, cy, cx, cy + 5);
                        closePath();
                    }});
                } else { // open folder
                    g.draw(new Path2D.Float() {{
                        moveTo(cx - 5, cy + 4);
                        lineTo(cx - 5, cy - 4);
                        lineTo(cx - 1, cy - 4);
                        lineTo(cx, cy - 2);
                        lineTo(cx + 5, cy - 2);
                        lineTo(cx + 5, cy + 4);
                        closePath();
                    }});
                }
                g.setStroke(plain);
                g.setColor(hover ? TEXT : DIM);
                g.drawString(labels[i], mx + 36, cy - fm.getHeight() / 2 + fm.getAscent());

                final Runnable act = clicks[i];
                // Every entry closes the menu before running its action, then repaints.
                hit(id, r, () -> {
                    supportOpen = false;
                    act.run();
                    repaint();
                });
                y += rowH;
                // A separator after the third entry sets the store link apart.
                if (i == 2) {
                    g.setColor(alpha(LINE, 200));
                    g.drawLine(mx + 12, y + 4, mx + labelW - 12, y + 4);
                    y += 9;
                }
            }
        }

        /** Text a player pastes into Discord along with a question. */
        String supportInfo() {
            // Collects launcher version, system, Java version, pack versions, game folder, account
            // count, status and the last error.
            InstallState s = InstallState.load();
            StringBuilder b = new StringBuilder();
            b.append("Tarkraft Launcher ").append(VERSION).append(STORE ? " (Microsoft Store)" : "").append('\n');
            b.append("System: ").append(System.getProperty("os.name")).append(' ')
                    .append(System.getProperty("os.version")).append(" (")
                    .append(System.getProperty("os.arch")).append(")\n");
            b.append("Launcher Java: ").append(System.getProperty("java.version")).append('\n');
            b.append("Pack: ").append(s == null ? "not installed"
                    : s.version + " (Minecraft " + s.minecraft + ", Fabric " + s.loader + ")").append('\n');
            String dir = gameDir.getAbsolutePath();
            String home = System.getProperty("user.home");
            // The home directory is shown as ~, matched ignoring case.
            if (home != null && !home.isEmpty()
                    && dir.toLowerCase(Locale.ROOT).startsWith(home.toLowerCase(Locale.ROOT)))
                dir = "~" + dir.substring(home.length());
            b.append("Game folder: ").append(dir).append('\n');
            // Only the number of saved accounts is included, not their names.
            b.append("Sign-in: ").append(MsAuth.accounts().isEmpty() ? "none saved"
                    : MsAuth.accounts().size() + " account(s) saved").append('\n');
            b.append("Status: ").append(status).append('\n');
            if (lastError != null) b.append("Last error: ").append(lastError).append('\n');
            return b.toString();
        }

        /** Account menu above the account link: pick an account, add one
         *  or sign out. */
        void paintAccountMenu(Graphics2D g) {
            // Anchored to the account link's area from this frame, as in the support menu.
            Rectangle anchor = null;
            for (Hit h : hits) if ("account".equals(h.id)) anchor = h.r;
            if (anchor == null) {
                menuOpen = false;
                return;
            }
            // Whole-window hit under the entries: a click outside them closes the menu
            hit("menu:bg", new Rectangle(0, 0, W, H), () -> {
                menuOpen = false;
                repaint();
            });

            List<MsAuth.Account> all = MsAuth.accounts();
            String active = MsAuth.activeId();
            int rowH = 34, padY = 6, labelW = 260;
            g.setFont(fSub);
            FontMetrics fm = g.getFontMetrics();
            // The menu widens to fit the longest account label, the sign-out line and the busy
            // form of the add line.
            for (MsAuth.Account a : all) labelW = Math.max(labelW, fm.stringWidth(MsAuth.label(a)) + 70);
            String outLabel = F("Sign out {0}", account != null ? account : "");
            labelW = Math.max(labelW, fm.stringWidth(outLabel) + 56);
            labelW = Math.max(labelW, fm.stringWidth(T("Add account (when the launcher is free)")) + 56);
            // Height: one row per account plus the add and sign-out rows, the padding and a 9 px
            // separator.
            int menuH = padY * 2 + rowH * (all.size() + 2) + 9;

            // Left-aligned to the account link, but kept 12 px inside the right edge.
            int mx = Math.min(anchor.x, W - labelW - 12);
            int my = anchor.y - menuH - 6;

            for (int i = 1; i <= 6; i++) {
                g.setColor(new Color(0, 0, 0, 14));
                g.fill(new RoundRectangle2D.Float(mx - i, my - i + 3,
                        labelW + 2 * i, menuH + 2 * i, 14 + i, 14 + i));
            }
            g.setColor(alpha(BG, 205));
            g.fill(new RoundRectangle2D.Float(mx, my, labelW, menuH, 12, 12));
            g.setColor(alpha(LINE, 230));
            g.draw(new RoundRectangle2D.Float(mx, my, labelW - 1, menuH - 1, 12, 12));

            int y = my + padY;
            for (MsAuth.Account a : all) {
                String id = "menu:acc:" + a.id;
                // The active account gets a filled dot and bold text; the others get a hollow dot.
                boolean selected = a.id.equals(active);
                Rectangle r = new Rectangle(mx + 4, y, labelW - 8, rowH);
                if (id.equals(hover)) {
                    g.setColor(alpha(ACCENT, 38));
                    g.fill(new RoundRectangle2D.Float(r.x, r.y, r.width, r.height, 8, 8));
                }
                int cy = y + rowH / 2;
                if (selected) {
                    g.setColor(ACCENT);
                    g.fillOval(mx + 16, cy - 4, 8, 8);
                } else {
                    g.setColor(alpha(DIM, 140));
                    g.drawOval(mx + 16, cy - 4, 8, 8);
                }
                g.setFont(selected ? fBold.deriveFont(13f) : fSub);
                g.setColor(selected || id.equals(hover) ? TEXT : DIM);
                FontMetrics rowFm = g.getFontMetrics();
                g.drawString(MsAuth.label(a), mx + 36, cy - rowFm.getHeight() / 2 + rowFm.getAscent());
                // A failure to switch is ignored, and the name shown is re-read from MsAuth either
                // way.
                hit(id, r, () -> {
                    menuOpen = false;
                    try {
                        MsAuth.setActive(a.id);
                    } catch (IOException ignored) {
                    }
                    account = MsAuth.savedName();
                    status = F("Playing as {0}", account);
                    repaint();
                });
                y += rowH;
            }

            g.setColor(alpha(LINE, 200));
            g.drawLine(mx + 12, y + 4, mx + labelW - 12, y + 4);
            y += 9;

            g.setFont(fSub);
            Rectangle addR = new Rectangle(mx + 4, y, labelW - 8, rowH);
            if ("menu:add".equals(hover)) {
                g.setColor(alpha(ACCENT, 38));
                g.fill(new RoundRectangle2D.Float(addR.x, addR.y, addR.width, addR.height, 8, 8));
            }
            int cy = y + rowH / 2;
            Stroke plain = g.getStroke();
            g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor("menu:add".equals(hover) ? ACCENT : DIM);
            // During a sign-in the icon turns into an X, because the entry then cancels.
            if (signingIn) {
                g.draw(new Line2D.Float(mx + 16.4f, cy - 3.6f, mx + 23.6f, cy + 3.6f));
                g.draw(new Line2D.Float(mx + 23.6f, cy - 3.6f, mx + 16.4f, cy + 3.6f));
            } else {
                g.drawLine(mx + 16, cy, mx + 24, cy);
                g.drawLine(mx + 20, cy - 4, mx + 20, cy + 4);
            }
            g.setStroke(plain);
            // While busy but not signing in, the entry is dimmed and clicking it does nothing.
            String addLabel = signingIn ? T("Cancel sign-in")
                    : busy ? T("Add account (when the launcher is free)")
                    : T("Add account...");
            g.setColor(busy && !signingIn ? alpha(DIM, 120) : "menu:add".equals(hover) ? TEXT : DIM);
            g.drawString(addLabel, mx + 36, cy - fm.getHeight() / 2 + fm.getAscent());
            hit("menu:add", addR, () -> {
                menuOpen = false;
                if (signingIn) MsAuth.cancel = true;
                else if (!busy) addAccount();
                repaint();
            });
            y += rowH;

            Rectangle outR = new Rectangle(mx + 4, y, labelW - 8, rowH);
            if ("menu:out".equals(hover)) {
                g.setColor(alpha(RED, 40));
                g.fill(new RoundRectangle2D.Float(outR.x, outR.y, outR.width, outR.height, 8, 8));
            }
            cy = y + rowH / 2;
            g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor("menu:out".equals(hover) ? ACCENT : DIM);
            g.draw(new Line2D.Float(mx + 16.4f, cy - 3.6f, mx + 23.6f, cy + 3.6f));
            g.draw(new Line2D.Float(mx + 23.6f, cy - 3.6f, mx + 16.4f, cy + 3.6f));
            g.setStroke(plain);
            g.setColor("menu:out".equals(hover) ? TEXT : DIM);
            g.drawString(outLabel, mx + 36, cy - fm.getHeight() / 2 + fm.getAscent());
            // Sign-out closes the menu and shows whatever name MsAuth reports afterwards.
            hit("menu:out", outR, () -> {
                menuOpen = false;
                MsAuth.signOut();
                account = MsAuth.savedName();
                repaint();
            });
        }
    }

    // --- Command line ----------------------------------------------------

    /** {@code --key value} on the command line, or null. */
    static String arg(String[] args, String key) {
        // The last argument cannot be a key because it has no value after it; the first match
        // wins.
        for (int i = 0; i < args.length - 1; i++)
            if (args[i].equals(key)) return args[i + 1];
        return null;
    }

    /**
     * One approval probe: try the saved sign-in and report the result on
     * stdout and, when logPath is given, as a line appended to that file.
     */
    static int checkApproval(String logPath, boolean showNotice) {
        // Maps the outcome of restoring the saved sign-in to an exit code and a line of text.
        String verdict;
        int code;
        try {
            // Null means no usable saved sign-in; NotApproved and AuthError are reported as
            // distinct codes.
            GameFiles.Session mine = MsAuth.restore();
            if (mine == null) {
                code = 3;
                verdict = "no usable saved sign-in: open the launcher and press Sign in once";
            } else {
                code = 0;
                verdict = "APPROVED: signed in as " + mine.name;
            }
        } catch (MsAuth.NotApproved e) {
            code = 2;
            verdict = "still waiting (Minecraft services answered 403)";
        } catch (MsAuth.AuthError e) {
            code = 1;
            verdict = "account problem: " + e.getMessage();
        } catch (Throwable t) {
            code = 1;
            verdict = "error: " + t;
        }
        // Local time with minute precision, followed by the verdict.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) + "  " + verdict;
        System.out.println(line);
        // The log is opened in append mode, so each probe adds one line.
        if (logPath != null) try (Writer out = new OutputStreamWriter(
                new FileOutputStream(logPath, true), StandardCharsets.UTF_8)) {
            out.write(line + System.lineSeparator());
        } catch (IOException ignored) {
        }

        // Approval and a missing sign-in are each shown once, tracked by a
        // marker file in the game folder.
        if (showNotice && (code == 0 || code == 3)) {
            File flag = new File(gameDir, code == 0 ? "approval_notified" : "approval_signin_notified");
            if (!flag.exists()) {
                try {
                    flag.getParentFile().mkdirs();
                    flag.createNewFile();
                } catch (IOException ignored) {
                }
                // The account name is cut from the verdict after "as "; "APPROVED: signed in as
                // PlayerOne" gives "PlayerOne".
                String msg = code == 0
                        ? "Mojang has approved the Tarkraft Launcher.\n\nSign-in now works without the official Minecraft Launcher ("
                        + verdict.substring(verdict.indexOf("as ") + 3) + ").\n"
                        + "You can remove the daily check task \"Tarkraft approval check\"."
                        : "The Tarkraft approval check has no saved sign-in to test with.\n\n"
                        + "Open the Tarkraft Launcher and press Sign in once.";
                try {
                    // The dialog takes the system look when possible, since this mode never builds
                    // the main window.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Throwable ignored) {
                }
                JOptionPane.showMessageDialog(null, msg, "Tarkraft approval check",
                        code == 0 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
            }
        }
        // While still waiting, the missing sign-in notice may show again
        if (code == 2) new File(gameDir, "approval_signin_notified").delete();
        return code; // 0 approved, 2 waiting, 1 probe problem, 3 no account
    }

    public static void main(String[] args) throws Exception {
        // Settings load first; the command-line options below override them for this run only,
        // until something saves settings.
        loadSettings();
        if (arg(args, "--mcdir") != null) mcDir = new File(arg(args, "--mcdir")).getAbsoluteFile();
        if (arg(args, "--gamedir") != null) gameDir = new File(arg(args, "--gamedir")).getAbsoluteFile();
        // The language is not checked against LANGS; an unknown code finds no translation file, so
        // English text is shown.
        if (arg(args, "--lang") != null) lang = arg(args, "--lang");
        List<String> cmdArgs = Arrays.asList(args);

        // Headless install: --install [--repair]
        if (cmdArgs.contains("--install")) {
            try {
                Installer in = new Installer();
                // Holds the last printed tenth; the array lets the lambda change it.
                String[] lastBucket = {""};
                in.status = System.out::println;
                // Print only when the tenth changes
                in.progress = (p, d) -> {
                    // Example: p = 0.37 gives bucket "3" and prints 37% once; negative values,
                    // which hide the bar in the window, print nothing.
                    String bucket = String.valueOf((int) (p * 10));
                    if (p >= 0 && !bucket.equals(lastBucket[0])) {
                        lastBucket[0] = bucket;
                        System.out.println("  " + (int) (p * 100) + "% " + d);
                    }
                };
                // The headless path runs the same install, Fabric and profile steps as the window,
                // without the close-the-launcher prompt.
                InstallState s = in.install(fetchLatest(), cmdArgs.contains("--repair"));
                in.installFabric(s);
                boolean current = Installer.profileCurrent(s);
                if (!current) in.writeProfile(s, iconDataUri());
                // One summary line that scripts can read, followed by exit code 0.
                System.out.println("DONE " + s.version + " " + s.tarkraftId() + " profileWasCurrent=" + current);
                System.exit(0);
            } catch (Throwable t) {
                t.printStackTrace();
                System.exit(1);
            }
        }

        // The process exits with checkApproval's code.
        if (cmdArgs.contains("--check-approval")) System.exit(checkApproval(
                arg(args, "--log"), cmdArgs.contains("--notify")));

        // Sets the application name macOS shows for the running app.
        if (MAC) System.setProperty("apple.awt.application.name", PROFILE_NAME);
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable ignored) {
        }
        final String shot = arg(args, "--shot");
        SwingUtilities.invokeLater(() -> {
            try {
                JFrame frame = new JFrame("Escape From Tarkraft");
                // Undecorated, so View's own controls and drag handling stand in for the title
                // bar.
                frame.setUndecorated(true);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setIconImage(ImageIO.read(TarkraftLauncher.class.getResource("/icon.png")));
                View view = new View(frame);
                frame.setContentPane(view);
                frame.pack();
                // First centred on the default screen, then moved to the centre of the screen
                // holding the pointer; a failure there keeps the first position.
                frame.setLocationRelativeTo(null);
                try {
                    Rectangle bounds = MouseInfo.getPointerInfo()
                            .getDevice().getDefaultConfiguration().getBounds();
                    frame.setLocation(bounds.x + (bounds.width - frame.getWidth()) / 2,
                            bounds.y + (bounds.height - frame.getHeight()) / 2);
                } catch (Throwable headless) { }
                frame.setVisible(true);

                if (shot != null) {
                    // Screenshot mode polls every 250 ms and waits for the startup checks, up to
                    // 60 ticks.
                    int[] tries = {0};
                    Timer t = new Timer(250, null);
                    t.addActionListener(e -> {
                        if (!view.fetchDone && ++tries[0] < 60) return; // up to 15 s of network
                        t.stop();
                        if (cmdArgs.contains("--shot-menu")) {
                            view.menuOpen = true;
                            view.hover = arg(args, "--hover");
                        }
                        if (cmdArgs.contains("--shot-support")) {
                            view.supportOpen = true;
                            view.hover = arg(args, "--hover");
                        }
                        // --shot-scale renders at N times the window size
                        int scale = arg(args, "--shot-scale") != null
                                ? Integer.parseInt(arg(args, "--shot-scale")) : 1;
                        // The image is scale times the window size, and the graphics are scaled to
                        // match, so the layout stays the same.
                        BufferedImage img = new BufferedImage(
                                View.W * scale, View.H * scale, BufferedImage.TYPE_INT_RGB);
                        Graphics2D g = img.createGraphics();
                        g.scale(scale, scale);
                        // Paints straight into the image, which also rebuilds the hit list as a
                        // side effect.
                        view.paint(g);
                        g.dispose();
                        try {
                            ImageIO.write(img, "png", new File(shot));
                        } catch (IOException notWritten) {
                            // A picture that could not be written ends the run with exit code 1.
                            notWritten.printStackTrace();
                            System.exit(1);
                        }
                        // Screenshot mode exits as soon as the file is written.
                        System.exit(0);
                    });
                    t.start();
                }
            } catch (Throwable t) {
                t.printStackTrace();
                // Any startup failure is shown in a dialog and ends the process with exit code 1.
                JOptionPane.showMessageDialog(null, "The launcher could not start:\n" + t, PROFILE_NAME, JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        });
    }
}
