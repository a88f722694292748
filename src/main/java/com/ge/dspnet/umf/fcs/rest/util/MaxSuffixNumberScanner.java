package com.ge.dspnet.umf.fcs.rest.util;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * A scanner which finds out the maximum suffix number to append to a file name prefix.
 * For example, if given "string1", "string-2", "string3" in the tree to visit with
 * prefix "string", then the maximum suffix number is 3.
 */
public class MaxSuffixNumberScanner extends FileScanner {

    /**
     * Every matched name that starts with the prefix yields 0 or more, unless its suffix parses as
     * negative.
     */
    public static final int NOT_FOUND = -1;


    private String fileNamePrefix;
    private int maxSuffixNumber;

    public MaxSuffixNumberScanner(String pattern, String fileNamePrefix) {
        super(pattern);
        this.fileNamePrefix = fileNamePrefix;
        maxSuffixNumber = NOT_FOUND;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        Path name = file.getFileName();
        if (name != null && getMatcher().matches(name)) {

            // The first match is recorded as well, and only its file name is stored.
            if (getFirstMatched() == null) {
                setFirstMatched(name.toFile());
            }
            
            // update the max suffix number
            int suffixNumber = getSuffixNumber(name.toString());
            if (suffixNumber > maxSuffixNumber) {
                maxSuffixNumber = suffixNumber;
            }
        }
        // Always continues, so every file in the tree is considered for the maximum.
        return FileVisitResult.CONTINUE;
    }

    public int getMaxSuffixNumber() {
        return maxSuffixNumber;
    }

    /**
     * @return the suffix number in the given file name, 0 if the suffix is not a number,
     *         or NOT_FOUND if the name does not start with the prefix.
     */
    private int getSuffixNumber(String fileName) {
        
        // cut off possible file extension
        String noExtensionName = fileName;
        // Examples with prefix T: "T.cfg" leaves an empty suffix and counts as 0, "T-7.cfg" gives
        // 7, "Tab.cfg" gives 0.
        if (fileName.endsWith(".cfg")) {
            noExtensionName = fileName.substring(0, fileName.length() - ".cfg".length());
        }

        // test for prefix match
        if (noExtensionName.startsWith(fileNamePrefix)) {
            // try to parse the possible remaining suffix number
            String suffix = noExtensionName.substring(fileNamePrefix.length());
            // Only one hyphen is stripped, so "T--3.cfg" parses as -3 and never raises the
            // maximum.
            if (suffix.startsWith("-")) {
                suffix = suffix.substring(1);
            }
            try {
                return Integer.parseInt(suffix);
            } catch (NumberFormatException error) {
                // the suffix is not a number
                return 0;
            }
        }
        return NOT_FOUND;
    }
    
}
