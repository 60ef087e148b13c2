package com.zalterex.scannerapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A document's page order, kept in the file pagesFileName inside the document's folder: one page
 * file name a line, relative to the document, so a copied or moved document keeps its pages.
 */
public class FileUtils {
    public static final String pagesFileName = ".pages";

    /**
     * The document's pages in their stored order; empty when no order file was written yet.
     */
    public static ArrayList<File> readPageList(File docDir) {
        ArrayList<File> pages = new ArrayList<>();
        File listFile = new File(docDir, pagesFileName);
        if (!listFile.exists()) {
            // A document with no order file has no pages here, even when its folder holds images.
            return pages;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(listFile))) {
            String name;
            while ((name = reader.readLine()) != null) {
                // Blank lines are skipped, so a trailing newline adds no page.
                if (!name.isEmpty()) {
                    pages.add(new File(docDir, name));
                }
            }
        } catch (IOException e) {
            // A read error keeps the pages read so far.
            e.printStackTrace();
        }
        return pages;
    }

    public static void writePageList(File docDir, List<File> pages) throws IOException {
        try (FileWriter writer = new FileWriter(new File(docDir, pagesFileName))) {
            for (File page : pages) {
                // Only the bare name is stored, so every page must sit directly in docDir, and a
                // name must hold no line break.
                writer.write(page.getName() + "\n");
            }
        }
    }

    /**
     * Deletes each file, and each folder with all it holds.
     */
    public static void deleteAll(List<File> files) throws IOException {
        for (File file : files) {
            // listFiles is null for a plain file. A folder's contents are deleted first because
            // only an empty folder can be deleted.
            File[] children = file.listFiles();
            if (children != null) {
                deleteAll(Arrays.asList(children));
            }
            // A file that is already gone is not an error.
            if (file.exists() && !file.delete()) {
                throw new IOException("Cannot delete " + file);
            }
        }
    }
}
