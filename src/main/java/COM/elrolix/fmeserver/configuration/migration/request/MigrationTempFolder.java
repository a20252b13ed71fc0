package COM.elrolix.fmeserver.configuration.migration.request;

import java.io.File;

/**
 * Class representing the working temp folder structure of the configuration package
 */
public class MigrationTempFolder {
    private final String rootTempFolder_;

    /**
     * Constructs the object
     * @param rootTempFolder the root folder where all files are extracted
     */
    public MigrationTempFolder(String rootTempFolder){
        rootTempFolder_ = rootTempFolder;
    }

    /**
     * Gets the root temp folder where all files on the package are extracted
     * @return the path to the root temp folder
     */
    public String getRootTempFolder(){
        return rootTempFolder_;
    }

    /**
     * Creates a temporary file in the temp directory
     * @param fileName the filename
     * @return the handle to the temporary file
     */
    public File createTempFile(String fileName){
        // Only builds the path, so nothing is created on disk, and the file sits directly in the
        // root folder rather than in a namespace folder.
        return new File(rootTempFolder_ + File.separator + fileName);
    }

    /**
     * Creates a directory in the temp directory
     * @param namespace the namespace
     * @return the handle to the directory
     */
    public File createTempFolder(String namespace){
        File directory = new File(rootTempFolder_ + File.separator + namespace);
        // The mkdirs result is not checked, so the handle is returned even if the folder could not
        // be made; an existing folder is left as it is.
        directory.mkdirs();
        return directory;
    }

    /**
     * Creates a temporary file in a temp directory with the namespace specified
     * @param namespace the namespace
     * @param fileName the filename without any paths
     * @return the handle to the temporary file
     */
    public File createTempFile(String namespace, String fileName){
        File directory = createTempFolder(namespace);
        return new File(directory, fileName);
    }
}
