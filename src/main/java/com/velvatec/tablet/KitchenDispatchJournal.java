/*
 * Records which printers have finished each kitchen dispatch as small text files in one directory.
 * markCompleted appends a printer key to the dispatch's file, isCompleted reads every line back
 * and looks for an exact match, and clear deletes the file. Each method is synchronized on the
 * journal, so reads and appends through one instance never interleave.
 */
package com.velvatec.tablet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Remembers, per kitchen dispatch, which printers already printed it: one file per dispatch id,
 * one printer key per line, so a retried send does not print twice.
 */
public final class KitchenDispatchJournal {
    private final File directory;

    public KitchenDispatchJournal(File directory) {
        this.directory = directory;
    }

    public synchronized boolean isCompleted(String dispatchId, String printerKey) throws IOException {
        File file = file(dispatchId);
        if (!file.isFile()) return false;
        List<String> printers = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        return printers.contains(printerKey);
    }

    public synchronized void markCompleted(String dispatchId, String printerKey) throws IOException {
        // The directory is created on the first mark rather than in the constructor, so reads
        // against a missing directory simply find no file and answer false.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("No se pudo crear " + directory);
        }
        // CREATE plus APPEND makes the first mark create the file and each later mark add one
        // line; marking the same key twice leaves two equal lines, which isCompleted still answers
        // true for.
        Files.write(file(dispatchId).toPath(), (printerKey + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    public synchronized void clear(String dispatchId) throws IOException {
        Files.deleteIfExists(file(dispatchId).toPath());
    }

    private File file(String dispatchId) {
        // Every character outside letters, digits, underscore and hyphen becomes an underscore, so
        // an id of "pos/12" maps to "pos_12.txt".
        return new File(directory, dispatchId.replaceAll("[^A-Za-z0-9_-]", "_") + ".txt");
    }
}
