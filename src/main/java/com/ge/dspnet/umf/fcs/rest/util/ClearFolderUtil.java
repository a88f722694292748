/*
 * Clears a folder during a Files.walkFileTree walk. The first folder it visits is taken as the
 * walk's start. Files are deleted as they are visited and each folder after its contents, so every
 * folder is already empty by the time it is deleted.
 */
package com.ge.dspnet.umf.fcs.rest.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Deletes every file and folder below the folder it walks; the folder itself stays.
 */
public class ClearFolderUtil extends SimpleFileVisitor<Path> {

    /**
     * Set once, by the first preVisitDirectory call, which is the folder the walk was started on.
     */
    private Path start;

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        if (start == null) {
            start = dir;
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        // A failure while listing or deleting inside this folder is rethrown, which ends the walk
        // rather than trying to delete a folder that is not empty.
        if (exc != null) {
            throw exc;
        }
        // Only the start folder is kept; every folder below it is deleted once its contents are
        // gone.
        if (!dir.equals(start)) {
            Files.delete(dir);
        }
        return FileVisitResult.CONTINUE;
    }
}
