import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the launcher's jobs rest on. */
class RulesTest {
    @TempDir File tmp;

    @BeforeEach
    void setUp() throws Exception {
        Stand.set();
        System.setProperty("tarkraft.home", new File(tmp, "home").getPath());
        TarkraftLauncher.gameDir = new File(tmp, "game");
        TarkraftLauncher.lang = "en";
    }

    @AfterEach
    void tearDown() throws Exception {
        Stand.set();
    }

    @Test
    void packDownloadsAreRefusedFromOtherHostsOverHttpAndWithAWrongHash() throws Exception {
        TarkraftLauncher.PackInfo info = TarkraftLauncher.fetchLatest();
        String url = info.mrpackUrl;
        TarkraftLauncher.Installer in = new TarkraftLauncher.Installer();
        info.mrpackUrl = url.replace("cdn.modrinth.com", "game-site.example");
        assertTrue(assertThrows(IOException.class, () -> in.install(info, false)).getMessage().contains("not allowed"));
        info.mrpackUrl = url.replace("https:", "http:");
        assertThrows(IOException.class, () -> in.install(info, false));
        info.mrpackUrl = url;
        info.mrpackSha512 = info.mrpackSha512.replace(info.mrpackSha512.charAt(0), info.mrpackSha512.charAt(0) == '0' ? '1' : '0');
        assertEquals("The pack file did not match its checksum. Try again.",
                assertThrows(IOException.class, () -> in.install(info, false)).getMessage());
        assertNull(TarkraftLauncher.InstallState.load());
    }

    @Test
    void safeJoinRefusesPathsLeavingTheFolder() throws Exception {
        File root = new File(tmp, "root");
        root.mkdirs();
        assertEquals(new File(root, "mods/a.jar").getCanonicalFile(), TarkraftLauncher.safeJoin(root, "mods/a.jar"));
        for (String bad : new String[]{"../x", "/etc/passwd", "mods/../../x", "C:x", "a//b", "mods/"})
            assertThrows(IOException.class, () -> TarkraftLauncher.safeJoin(root, bad), bad);
    }

    @Test
    void xstsErrorsBecomeTheirMessages() throws Exception {
        Stand.set("xerr", "2148916233");
        assertEquals("This Microsoft account has no Xbox profile yet. Sign in at xbox.com once, then try again.",
                assertThrows(MsAuth.AuthError.class, MsAuth::interactive).getMessage());
        Stand.set("xerr", "2148916227");
        assertEquals("Xbox Live has banned this account. (XErr 2148916227)",
                assertThrows(MsAuth.AuthError.class, MsAuth::interactive).getMessage());
        Stand.set("xerr", "1234");
        assertEquals("Xbox Live did not accept this account. (XErr 1234)",
                assertThrows(MsAuth.AuthError.class, MsAuth::interactive).getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void jsonParsesAndWritesNestedValuesAndEscapes() {
        String src = "{\"a\": [1, 2.5, true, null, {\"b\": \"x\\\"y\\\\z\\n\\u00e9\"}], \"c\": {}}";
        Map<String, Object> m = (Map<String, Object>) TarkraftLauncher.Json.parse(src);
        List<Object> a = (List<Object>) m.get("a");
        assertEquals(5, a.size());
        assertEquals(true, a.get(2));
        assertNull(a.get(3));
        assertEquals("x\"y\\z\n\u00e9", ((Map<String, Object>) a.get(4)).get("b"));
        String written = TarkraftLauncher.Json.write(m);
        assertEquals(m, TarkraftLauncher.Json.parse(written));
        assertTrue(written.contains("x\\\"y\\\\z\\n"), written);
        assertThrows(IllegalStateException.class, () -> TarkraftLauncher.Json.parse("{\"a\": "));
    }

    @Test
    void isNewerComparesVersionNumbers() {
        assertTrue(TarkraftLauncher.isNewer("1.0.10", "1.0.9"));
        assertTrue(TarkraftLauncher.isNewer("1.1", "1.0.6"));
        assertFalse(TarkraftLauncher.isNewer("1.0.6", "1.0.6.0"));
        assertFalse(TarkraftLauncher.isNewer("1.0.5", "1.0.6"));
        assertFalse(TarkraftLauncher.isNewer("beta", "1.0.6"));
    }

    @Test
    void argWithoutValueIsNull() {
        assertEquals("ru", TarkraftLauncher.arg(new String[]{"--lang", "ru"}, "--lang"));
        assertNull(TarkraftLauncher.arg(new String[]{"--shot", "--lang"}, "--lang"));
        assertNull(TarkraftLauncher.arg(new String[]{"--install"}, "--gamedir"));
    }
}
