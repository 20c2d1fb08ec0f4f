import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Test helpers: the stand-in server's settings, runs of the launcher's main in a new JVM,
 *  waiting, and answering the launcher's dialogs. */
final class Stand {
    static final File SETTINGS = new File("stubs/work/settings.properties");

    /** Puts the stand-in server back to its defaults, then applies key, value pairs. */
    static void set(String... pairs) throws IOException {
        Properties p = new Properties();
        String[] defaults = {"approved", "true", "name", "Player", "launcher", "1.0.6", "pack", "1",
                "xerr", "", "refuse", "false", "players", "12"};
        for (int i = 0; i < defaults.length; i += 2) p.setProperty(defaults[i], defaults[i + 1]);
        for (int i = 0; i < pairs.length; i += 2) p.setProperty(pairs[i], pairs[i + 1]);
        try (OutputStream out = new FileOutputStream(SETTINGS)) {
            p.store(out, "Stand-in server settings, written by the tests");
        }
    }

    static final class Run {
        int code;
        String out;
    }

    /** Runs TarkraftLauncher.main from target/classes in a new JVM with this JVM's stand-in
     *  properties plus the given -D options, then the arguments after "--". */
    static Process start(File output, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String k : new String[]{"jdk.net.hosts.file", "javax.net.ssl.trustStore", "user.home"})
            cmd.add("-D" + k + "=" + System.getProperty(k));
        int i = 0;
        while (i < args.length && !args[i].equals("--")) cmd.add(args[i++]);
        cmd.add("-cp");
        cmd.add("target/classes");
        cmd.add("TarkraftLauncher");
        for (i++; i < args.length; i++) cmd.add(args[i]);
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
    }

    static Run run(String... args) throws Exception {
        File out = File.createTempFile("launcher", ".out");
        Run r = new Run();
        r.code = start(out, args).waitFor();
        r.out = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        out.delete();
        return r;
    }

    static void until(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(100);
        }
    }

    /** Value of a getter read on the event thread. */
    static <T> T ui(java.util.function.Supplier<T> get) throws Exception {
        Object[] v = new Object[1];
        SwingUtilities.invokeAndWait(() -> v[0] = get.get());
        @SuppressWarnings("unchecked") T t = (T) v[0];
        return t;
    }

    /** Waits on another thread for a visible dialog with a button of the given text, lets fill
     *  change the dialog on the event thread, then presses that button. */
    static void answer(Consumer<JDialog> fill, String button) {
        Thread t = new Thread(() -> {
            try {
                AbstractButton[] b = new AbstractButton[1];
                JDialog[] d = new JDialog[1];
                until(() -> {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog && w.isShowing())
                            for (Component c : all((JDialog) w))
                                if (c instanceof AbstractButton && button.equals(((AbstractButton) c).getText())) {
                                    b[0] = (AbstractButton) c;
                                    d[0] = (JDialog) w;
                                }
                    return b[0] != null;
                }, 60);
                SwingUtilities.invokeAndWait(() -> {
                    if (fill != null) fill.accept(d[0]);
                    b[0].doClick();
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "answer");
        t.setDaemon(true);
        t.start();
    }

    static List<Component> all(Container c) {
        List<Component> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            out.add(k);
            if (k instanceof Container) out.addAll(all((Container) k));
        }
        return out;
    }
}
