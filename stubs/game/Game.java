/*
 * Stand-in for the game. Not Minecraft: stubs/StandIn.java compiles this class into the Fabric
 * loader jar it serves, and names it as the loader profile's mainClass. It prints the arguments
 * the launcher filled in, lists mods/ of its game folder, and exits 0 after a few seconds.
 */
package standin;

import java.io.File;
import java.util.Arrays;

public class Game {
    public static void main(String[] args) throws Exception {
        System.out.println("Game stand-in started");
        for (String key : new String[]{"--username", "--uuid", "--gameDir", "--version", "--quickPlayMultiplayer"})
            System.out.println(key.substring(2) + ": " + value(args, key));
        String[] mods = new File(value(args, "--gameDir"), "mods").list();
        if (mods != null) Arrays.sort(mods);
        System.out.println("mods: " + (mods == null ? "none" : String.join(", ", mods)));
        Thread.sleep(3000);
        System.out.println("Game stand-in closed");
    }

    static String value(String[] args, String key) {
        for (int i = 0; i < args.length - 1; i++) if (args[i].equals(key)) return args[i + 1];
        return null;
    }
}
