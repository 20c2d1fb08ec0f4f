import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import static org.junit.jupiter.api.Assertions.*;

/** One test a job of the launcher, run against the stand-ins of stubs/. */
class JobsTest {
    @TempDir File tmp;
    File game, home;

    @BeforeEach
    void setUp() throws Exception {
        Stand.set();
        home = new File(tmp, "home");
        game = new File(tmp, "game");
        System.setProperty("tarkraft.home", home.getPath());
        TarkraftLauncher.prevDirs.clear();
        TarkraftLauncher.loadSettings();
        TarkraftLauncher.prevDirs.clear();
        TarkraftLauncher.gameDir = game;
        TarkraftLauncher.mcDir = new File(System.getProperty("user.home"), ".minecraft");
        TarkraftLauncher.lang = "en";
        TarkraftLauncher.memoryGb = 2;
        TarkraftLauncher.autoJoin = true;
    }

    @AfterEach
    void tearDown() throws Exception {
        Stand.set();
        new ProcessBuilder("pkill", "-f", "minecraft-launcher").start().waitFor();
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A window as main builds it, after its start-up checks. */
    static TarkraftLauncher.View view() throws Exception {
        TarkraftLauncher.View v = Stand.ui(() -> {
            try {
                JFrame f = new JFrame("Escape From Tarkraft");
                TarkraftLauncher.View view = new TarkraftLauncher.View(f);
                f.setContentPane(view);
                f.pack();
                f.setVisible(true);
                return view;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Stand.until(() -> v.fetchDone, 60);
        SwingUtilities.invokeAndWait(() -> { });
        return v;
    }

    /** Presses Play twice, to install and then to play, waiting for each job to end; returns
     *  the final status line. */
    static String play(TarkraftLauncher.View v) throws Exception {
        for (int i = 0; i < 2; i++) {
            SwingUtilities.invokeAndWait(v::playClick);
            Stand.until(() -> !v.busy, 300);
        }
        return Stand.ui(() -> v.status);
    }

    @Test
    void startUpChecksReadPackPlayersAndLauncherUpdate() throws Exception {
        Stand.set("launcher", "1.0.7");
        TarkraftLauncher.View v = view();
        assertEquals("release.1", v.latest.versionNumber);
        assertEquals("12", v.serverPlayers);
        assertEquals("1.0.7", v.updateVersion);
        assertFalse(v.offline);
    }

    @Test
    void installUpdatesAndRepairsThePack() throws Exception {
        File mc = new File(tmp, "mc");
        String[] install = {"--", "--install", "--gamedir", game.getPath(), "--mcdir", mc.getPath()};
        Stand.Run r = Stand.run(install);
        assertEquals(0, r.code, r.out);
        assertTrue(r.out.contains("DONE release.1 tarkraft-fabric-0.15.11-1.20.1"), r.out);
        File helper = new File(game, "mods/helper-lib.jar"), mod = new File(game, "mods/eftmod.jar");
        assertTrue(helper.isFile());
        assertTrue(new File(game, "config/tarkraft.properties").isFile());
        assertTrue(new File(mc, "versions/tarkraft-fabric-0.15.11-1.20.1").isDirectory());
        String profiles = read(new File(mc, "launcher_profiles.json"));
        assertTrue(profiles.contains("\"tarkraft\"") && profiles.contains("data:image/png;base64,"), profiles);

        Stand.set("pack", "2");
        r = Stand.run(install);
        assertTrue(r.out.contains("DONE release.2"), r.out);
        assertFalse(helper.exists());
        // A file that release.2 ships as an override instead of a download stays.
        assertTrue(new File(game, "resourcepacks/tarkraft-ui.zip").isFile());
        byte[] good = Files.readAllBytes(mod.toPath());

        Files.write(mod.toPath(), new byte[]{1, 2, 3});
        List<String> repair = new ArrayList<>(Arrays.asList(install));
        repair.add("--repair");
        r = Stand.run(repair.toArray(new String[0]));
        assertEquals(0, r.code, r.out);
        assertArrayEquals(good, Files.readAllBytes(mod.toPath()));
    }

    @Test
    void signInSavesRenewsSwitchesAndSignsOut() throws Exception {
        GameFiles.Session first = MsAuth.interactive();
        assertEquals("Player", first.name);
        String refresh = MsAuth.active().refresh;
        assertEquals("Player", MsAuth.restore().name);
        assertNotEquals(refresh, MsAuth.active().refresh);

        Stand.set("name", "Second");
        MsAuth.interactive();
        assertEquals(2, MsAuth.accounts().size());
        assertEquals("Second", MsAuth.savedName());
        String firstId = MsAuth.accounts().stream().filter(a -> a.name.equals("Player")).findFirst().get().id;
        MsAuth.setActive(firstId);
        assertEquals("Player", MsAuth.savedName());
        MsAuth.signOut();
        assertEquals("Second", MsAuth.savedName());
        assertEquals(1, MsAuth.accounts().size());
    }

    @Test
    void playSignsInAndRunsTheGame() throws Exception {
        TarkraftLauncher.View v = view();
        assertEquals("Up to date: release.1", play(v));
        assertEquals("Player", v.account);
        String log = read(new File(game, "logs/launcher_game_output.log"));
        assertTrue(log.contains("username: Player"), log);
        assertTrue(log.contains(game.getAbsolutePath()), log);
        assertTrue(log.contains("eftmod.jar"), log);
    }

    @Test
    void notApprovedHandsOverToTheOfficialLauncher() throws Exception {
        Stand.set("approved", "false");
        File log = new File("stubs/work/minecraft-launcher.log");
        log.delete();
        TarkraftLauncher.View v = view();
        assertTrue(play(v).startsWith("Minecraft Launcher opened."), v.status);
        assertTrue(new File(TarkraftLauncher.mcDir, "versions/tarkraft-fabric-0.15.11-1.20.1").isDirectory());
        Stand.until(log::isFile, 20);
        Stand.until(() -> {
            try {
                return read(log).contains("lastVersionId: tarkraft-fabric-0.15.11-1.20.1");
            } catch (Exception e) {
                return false;
            }
        }, 20);
        assertTrue(TarkraftLauncher.launcherRunning());
    }

    @Test
    void checkApprovalExitCodesAndNotices() throws Exception {
        String[] check = {"-Dtarkraft.home=" + home, "--", "--check-approval", "--gamedir", game.getPath()};
        assertEquals(3, Stand.run(check).code);
        MsAuth.interactive();
        assertEquals(0, Stand.run(check).code);
        Stand.set("approved", "false");
        Stand.Run r = Stand.run(check);
        assertEquals(2, r.code, r.out);
        Stand.set();

        List<String> notify = new ArrayList<>(Arrays.asList(check));
        notify.add("--notify");
        File out = new File(tmp, "notify.out"), marker = new File(game, "approval_notified");
        Process p = Stand.start(out, notify.toArray(new String[0]));
        Stand.until(marker::isFile, 60);
        p.destroy();
        // With the marker there, the notice is not shown again and the probe ends at once.
        assertEquals(0, Stand.run(notify.toArray(new String[0])).code);

        MsAuth.signOut();
        File signin = new File(game, "approval_signin_notified");
        p = Stand.start(out, notify.toArray(new String[0]));
        Stand.until(signin::isFile, 60);
        p.destroy();
    }

    /** Opens the settings dialog, saves it with the given folder, memory, auto-join and deletion
     *  of old copies, answers the question that follows with the given button and waits until
     *  the folder job is done. */
    static void changeInSettings(TarkraftLauncher.View v, File dir, int gb, boolean join, boolean deleteOld,
                                 String answer) throws Exception {
        Stand.answer(d -> {
            for (java.awt.Component c : Stand.all(d)) {
                if (c instanceof JTextField && !(c.getParent() instanceof JSpinner.DefaultEditor))
                    ((JTextField) c).setText(dir.getAbsolutePath());
                if (c instanceof JSpinner) ((JSpinner) c).setValue(gb);
                if (c instanceof JCheckBox && ((JCheckBox) c).getText().startsWith("Join"))
                    ((JCheckBox) c).setSelected(join);
                if (c instanceof JCheckBox && ((JCheckBox) c).getText().startsWith("Delete"))
                    ((JCheckBox) c).setSelected(deleteOld);
            }
        }, "Save");
        Stand.answer(null, answer);
        SwingUtilities.invokeLater(v::openSettings);
        Stand.until(() -> TarkraftLauncher.gameDir.equals(dir), 60);
        SwingUtilities.invokeAndWait(() -> { });
        Stand.until(() -> !v.busy, 60);
    }

    @Test
    void settingsMoveCopyAndDeleteTheGameFolder() throws Exception {
        assertEquals(0, Stand.run("--", "--install", "--gamedir", game.getPath(),
                "--mcdir", new File(tmp, "mc").getPath()).code);
        TarkraftLauncher.View v = view();
        File moved = new File(tmp, "moved");
        changeInSettings(v, moved, 3, false, false, "Move the files");
        assertTrue(new File(moved, "mods/eftmod.jar").isFile());
        assertFalse(new File(game, "mods").exists());
        Preferences p = Preferences.userRoot().node("tarkraftlauncher");
        assertEquals(3, p.getInt("memoryGb", 0));
        assertFalse(p.getBoolean("autoJoin", true));

        // Another file system: the files are copied, then the sources deleted.
        File shm = Files.createTempDirectory(new File("/dev/shm").toPath(), "tarkraft").toFile();
        File copied = new File(shm, "game");
        try {
            changeInSettings(v, copied, 2, true, false, "Move the files");
            assertTrue(new File(copied, "mods/eftmod.jar").isFile());
            assertFalse(new File(moved, "mods").exists());

            // An old copy left behind is deleted from the settings.
            File old = new File(tmp, "old");
            new File(old, "mods").mkdirs();
            Files.write(new File(old, "tarkraft_install.json").toPath(), "{}".getBytes());
            TarkraftLauncher.prevDirs.add(old.getAbsolutePath());
            v.deleteCopies(TarkraftLauncher.oldCopies());
            assertFalse(old.exists());
            assertTrue(TarkraftLauncher.prevDirs.isEmpty());

            // Switching to a listed old copy with the deletion of old copies ticked keeps that copy.
            File back = new File(tmp, "back");
            back.mkdirs();
            Files.write(new File(back, "tarkraft_install.json").toPath(), "{}".getBytes());
            TarkraftLauncher.prevDirs.add(back.getAbsolutePath());
            changeInSettings(v, back, 2, true, true, "Use it, keep the old files");
            assertTrue(new File(back, "tarkraft_install.json").isFile());
        } finally {
            new TarkraftLauncher.FolderJob().delete(shm);
        }
    }

    @Test
    void findsAnExistingInstall() throws Exception {
        File earlier = new File(tmp, "earlier");
        earlier.mkdirs();
        assertNull(TarkraftLauncher.findExisting());
        Files.write(new File(earlier, "tarkraft_install.json").toPath(), "{}".getBytes());
        TarkraftLauncher.prevDirs.add(earlier.getPath());
        assertEquals(earlier.getAbsoluteFile(), TarkraftLauncher.findExisting());
    }

    @Test
    void languageFilesTranslateAndFillPlaceholders() {
        TarkraftLauncher.lang = "ru";
        assertNotEquals("Cancel", TarkraftLauncher.T("Cancel"));
        String ru = TarkraftLauncher.F("Signed in as {0}", "Steve");
        assertTrue(ru.contains("Steve") && !ru.contains("Signed in"), ru);
        TarkraftLauncher.lang = "pt";
        String pt = TarkraftLauncher.F("Update available: {0}", "release.2");
        assertTrue(pt.contains("release.2") && !pt.startsWith("Update"), pt);
        TarkraftLauncher.lang = "en";
        assertEquals("Cancel", TarkraftLauncher.T("Cancel"));
    }

    @Test
    void shotWritesPicturesOfTheWindowAndMenus() throws Exception {
        List<int[]> seen = new ArrayList<>();
        for (String extra : new String[]{"--lang", "--shot-menu", "--shot-support"}) {
            File png = new File(tmp, extra + ".png");
            Stand.Run r = Stand.run("-Dtarkraft.home=" + home, "--", "--shot", png.getPath(), "--gamedir",
                    game.getPath(), extra, "ru");
            assertEquals(0, r.code, r.out);
            BufferedImage img = ImageIO.read(png);
            assertEquals(TarkraftLauncher.View.W, img.getWidth());
            assertEquals(TarkraftLauncher.View.H, img.getHeight());
            int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
            // The window, the account menu and the support menu each look different.
            for (int[] other : seen) assertFalse(Arrays.equals(other, px), extra);
            seen.add(px);
        }
        // A picture that cannot be written is a failure.
        assertNotEquals(0, Stand.run("-Dtarkraft.home=" + home, "--", "--shot",
                new File(tmp, "missing/out.png").getPath(), "--gamedir", game.getPath()).code);
    }
}
