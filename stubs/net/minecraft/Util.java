// Stand-in for the host (Minecraft): the platform's open (file manager / editor); it records and prints the path.
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Util {
    public static final OS PLATFORM = new OS();

    public static OS getPlatform() { return PLATFORM; }

    public static class OS {
        /** Every path handed to the platform's open, in order. */
        public final List<File> opened = new ArrayList<>();

        /**
         * Records and prints only; Minecraft opens the file.
         */
        public void openFile(File file) {
            opened.add(file);
            System.out.println("[platform] open " + file.getAbsolutePath());
        }
    }
}
