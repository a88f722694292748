/*
 * Finds, during a Files.walkFileTree walk, the first file whose bare name matches a regular
 * expression. The walk goes on to the end, but once a file has matched, later matches are ignored.
 */
package com.ge.dspnet.umf.fcs.rest.util;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Walks a tree and records the first file whose name matches a regular expression.
 */
public class FileScanner extends SimpleFileVisitor<Path> {

    private PathMatcher matcher;
    private File firstMatched;

    public FileScanner(String regex) {
        // The regex: syntax matches the whole path given to it, which here is only the file name.
        matcher = FileSystems.getDefault().getPathMatcher("regex:" + regex);
    }

    public PathMatcher getMatcher() {
        return matcher;
    }

    public File getFirstMatched() {
        return firstMatched;
    }

    /**
     * Resetting this to null lets the same scanner record a new first match on a later walk.
     */
    public void setFirstMatched(File firstMatched) {
        this.firstMatched = firstMatched;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        Path name = file.getFileName();
        // Only the last name element is matched, so the regex .*\.cfg matches a.cfg from
        // /x/y/a.cfg. The null check covers a path with no name element.
        if (firstMatched == null && name != null && matcher.matches(name)) {
            // This stores the bare name as a relative File, not the full path of the visited file.
            firstMatched = name.toFile();
        }
        return FileVisitResult.CONTINUE;
    }
}
