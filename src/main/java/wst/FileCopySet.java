package wst;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * The class bundles a list of files with a path. It can be used for internal calculations and for
 * examination of copy operations.
 * 
 */
public class FileCopySet {

    /** List of files (conditionally) with absolute path */
    public List<File> sourceFileList;
    /** Path, where all files of the list shall be copied into */
    public String destinationPath;
    /** Paths, that are replaced from children of the list by destination path when copying/moving */
    public String commonRoot;

    /**
     * Gets the number of source files in this FileCopySet instance.
     * 
     * @return The size of the list of source files in the FileCopySet instance. If the list is
     *         null, zero is returned.
     */
    public int getSize() {
        // A null list counts as empty, so callers need no null check.
        if ( sourceFileList == null ) {
            return 0;
        } else {
            return sourceFileList.size();
        }
    }

    /**
     * Adds a list of source files and a destination path to a list of FileCopySet instances.
     * 
     * @param setList
     *            A complete list of all FileCopySets that have been specified with source file paths
     *            and destination file paths. If the list is null, the operation is silently
     *            cancelled.
     * @param sources
     *            A list of source files that will be added to the setList.
     * @param dest
     *            The destination path.
     */
    public static void addToList( List<FileCopySet> setList, List<File> sources, String dest ) {
        // Delegates with a null common root.
        addToList( setList, sources, dest, null );
    }

    /**
     * Adds a list of source files and a destination path to a list of FileCopySet instances.
     * 
     * @param setList
     *            A complete list of all FileCopySets that have been specified with source file paths
     *            and destination file paths. If the list is null, the operation is silently
     *            cancelled.
     * @param sources
     *            A list of source files that will be added to the setList.
     * @param dest
     *            The destination path.
     * @param commonRoot
     *            Paths, that are replaced from children of the list by destination path when
     *            copying/moving
     */
    public static void addToList( List<FileCopySet> setList, List<File> sources, String dest,
            String commonRoot ) {
        // A null setList is replaced by a local list, so the new set is not visible to the caller.
        if ( setList == null ) {
            setList = new LinkedList<FileCopySet>();
        }
        FileCopySet fcs = new FileCopySet();
        // The sources list is stored by reference, so later changes to the caller's list show up
        // in this set.
        fcs.sourceFileList = sources;
        fcs.destinationPath = dest;
        fcs.commonRoot = commonRoot;
        // Exactly one set is appended per call, even for an empty or null sources list.
        setList.add( fcs );
    }
}
