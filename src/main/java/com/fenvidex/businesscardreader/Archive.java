package com.fenvidex.businesscardreader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Archive {
    private static final int BUFFER = 8192;

    private final String[] files;
    private final String zipPath;

    public Archive(String[] files, String zipPath) {
        this.files = files;
        this.zipPath = zipPath;
    }

    /*
     * Packs every regular file of the list (under its short name) into zipPath.
     */
    public void zip() throws IOException {
        File zipFile = new File(zipPath);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] data = new byte[BUFFER];
            for (String path : files) {
                File file = new File(path);
                if (!file.isFile() || file.getCanonicalPath().equals(zipFile.getCanonicalPath())) {
                    continue;
                }
                try (InputStream in = new BufferedInputStream(new FileInputStream(file), BUFFER)) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    int count;
                    while ((count = in.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                }
            }
        }
    }
}
