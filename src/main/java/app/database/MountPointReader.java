/*
 * Reads /proc/mounts line by line and collects the second field of vold block-device mounts that
 * are not secure, asec, obb, device-mapper or tmpfs mounts. Read errors are logged, and the list
 * gathered so far is returned.
 */
package app.database;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class MountPointReader {

    public static List<String> listExternalVolumes() {
        HashSet<String> devControl = new HashSet<>();
        List<String> volumes = new ArrayList<>();

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));

            String line;
            while ((line = reader.readLine()) != null) {
                // A cheap first test; only lines mentioning vfat or /mnt are split into fields.
                if ((line.contains("vfat") || line.contains("/mnt"))) {
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken();
                    // In /proc/mounts the fields are device, mount point, filesystem type and
                    // options, so devString holds the mount point.
                    String devString = tokens.nextToken();
                    // The set keeps each mount point once even when several lines list it.
                    if (devControl.contains(devString))
                        continue;
                    tokens.nextToken();
                    String flags = tokens.nextToken();
                    List<String> flagsList = Arrays.asList(flags.split(","));

                    if (line.contains("/dev/block/vold")
                            && !line.contains("/mnt/secure")
                            && !line.contains("/mnt/asec")
                            && !line.contains("/mnt/obb")
                            && !line.contains("/dev/mapper")
                            && !line.contains("tmpfs")) {
                        devControl.add(devString);
                        volumes.add(devString);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        return volumes;
    }

}
