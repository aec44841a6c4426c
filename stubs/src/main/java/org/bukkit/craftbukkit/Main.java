// Stand-in for Paper's server launcher (not the real one): runs the stand-in host on this folder.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

public class Main {
    // java -jar paper-standin.jar [--vault] [--olavault] [--placeholderapi]; then console lines until "stop" or end of input.
    public static void main(String[] args) throws Exception {
        CraftServer server = CraftServer.start(new File("."), List.of(args));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.console(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        server.stop();
        System.exit(0);
    }
}
