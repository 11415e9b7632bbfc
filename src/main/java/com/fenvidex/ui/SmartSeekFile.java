package com.fenvidex.ui;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds files by extension in the shared storage (its root, Download, Documents, … and their
 * sub-folders, hidden folders skipped).
 */
public class SmartSeekFile {

    private static final int MAX_DEPTH = 4;

    /**
     * @param extension e.g. ".vcf" (case ignored)
     * @return full paths of the files found, sorted, or null if none
     */
    public String[] seek(String extension) {
        List<String> found = new ArrayList<>();
        seekIn(Environment.getExternalStorageDirectory(), extension.toLowerCase(), 0, found);
        if (found.isEmpty()) {
            return null;
        }
        Collections.sort(found);
        return found.toArray(new String[0]);
    }

    private void seekIn(File dir, String extension, int depth, List<String> found) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                if (depth < MAX_DEPTH) {
                    seekIn(f, extension, depth + 1, found);
                }
            } else if (f.getName().toLowerCase().endsWith(extension)) {
                found.add(f.getAbsolutePath());
            }
        }
    }
}
