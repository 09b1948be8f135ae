/*
 * Groups media files by folder for a folder listing and filters song paths against a set of
 * selected folders. The counting methods add to a caller-owned LinkedHashMap from folder path to
 * file count. getContainingFoldersOfFiles counts each file under its direct parent.
 * getParentFoldersOfFiles counts it under the top folder directly below specificFolder, stopping
 * below Constants.mostParentPath or, for SD files, mostParentSDPath. A null map skips counting.
 */
package managers.data;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import objects.Constants;
import objects.MediaFolder;

public class FoldersHelper {

    private static final String TAG = "managers.data.FoldersHelper";

    /** Always reports true. */
    public static boolean noMediaCheck(File checkExists) {
        return true;
    }

    /** Always reports true. */
    public static boolean noMediaFolderCheck(File checkFolderExists) {
        return true;
    }

    /** Counts the file under its containing folder in foldersAdded. */
    public static void getContainingFoldersOfFiles(Context context, File specificFolder, File fileToCheck,
                                                   LinkedHashMap<String, Integer> foldersAdded) {

        try {
            File containingFolder = fileToCheck.getParentFile();
            // The first file in a folder starts its count at 1 and each later one adds 1; a file
            // with no parent throws here, which is only printed.
            if (foldersAdded != null && !foldersAdded.containsKey(containingFolder.getPath())) foldersAdded.put(containingFolder.getPath(), 1);
            else if (foldersAdded != null && foldersAdded.containsKey(containingFolder.getPath())) foldersAdded.put(containingFolder.getPath(), foldersAdded.get(containingFolder.getPath())+1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks up from the file to the top folder below specificFolder (or below
     * Constants.mostParentPath / mostParentSDPath) and counts the file under that folder
     * in foldersAdded.
     */
    public static void getParentFoldersOfFiles(Context context, File specificFolder, File fileToCheck,
                                               LinkedHashMap<String, Integer> foldersAdded, boolean isInSD) {
        try {
            // The walk's boundary is the internal-storage root; SD files use the SD root only when
            // it is known.
            File mostParent = Constants.mostParentPath;
            if (isInSD && Constants.mostParentSDPath != null) {
                mostParent = Constants.mostParentSDPath;
            }

            // A file at the filesystem root, or directly inside the boundary folder, is not
            // counted.
            if (fileToCheck.getParent() == null || fileToCheck.getParentFile().equals(mostParent)) {
                return;
            }
            File currentFile = fileToCheck.getParentFile();
            // Climbs one folder at a time until the next step would reach specificFolder, the
            // boundary or the root; for specificFolder /m and file /m/rock/live/a.mp3 it stops at
            // /m/rock.
            while (currentFile.getParent() != null && !currentFile.getParent().equals(specificFolder.getPath()) && !currentFile.getParentFile().equals(mostParent)) {
                currentFile = currentFile.getParentFile();
            }
            // True when the climb ended on specificFolder itself, as when the boundary sits just
            // above it; such a file is not counted.
            boolean parentAndFullEqual = currentFile.getPath().equals(specificFolder.getPath());
            try {
                // A substring test, so a climb that ended outside specificFolder, such as at "/",
                // counts nothing.
                if (!(currentFile.getPath().contains(specificFolder.getPath()))) {
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }

            if(parentAndFullEqual || foldersAdded == null || foldersAdded.containsKey(currentFile.getPath())) {
                if (!parentAndFullEqual && foldersAdded != null) {
                    foldersAdded.put(currentFile.getPath(), foldersAdded.get(currentFile.getPath()) + 1);
                }
                return;
            }
            foldersAdded.put(currentFile.getPath(), 1);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * True when the path contains any selected folder's path as a substring; a null or empty
     * selection lets every song through.
     */
    public static boolean decideIfSongIsInSelectedFolders(String path, List<MediaFolder> selectedDirectories) {
        if(selectedDirectories != null && !selectedDirectories.isEmpty()) {
            boolean fileWithinSelectedFolders = false;
            for (MediaFolder folderOnList : selectedDirectories)
            {
                if (path.contains(folderOnList.toFile().getPath())) {
                    fileWithinSelectedFolders = true;
                    break;
                }
            }
            return fileWithinSelectedFolders;
        }
        return true;
    }

    /**
     * Same rule, with the selected folders given as path strings.
     */
    public static boolean decideIfSongIsInSelectedFoldersPaths(String path, List<String> selectedDirectories) {
        if(selectedDirectories != null && !selectedDirectories.isEmpty()) {
            boolean fileWithinSelectedFolders = false;
            for (String folderOnListPath : selectedDirectories)
            {
                if (path.contains(folderOnListPath)) {
                    fileWithinSelectedFolders = true;
                    break;
                }
            }
            return fileWithinSelectedFolders;
        }
        return true;
    }
}
