/*
 * Immutable holder that pairs a File with a connection string and a path; all three are set once
 * in the constructor and only read afterwards.
 */
package COM.elrolix.fmeserver.remoteengineclient;

import java.io.File;

public class FileParameter {
    private final File file;
    private final String connection;
    private final String path;

    public FileParameter(File file, String connection, String path) {
        this.file = file;
        this.connection = connection;
        this.path = path;
    }

    public File getFile() {
        return file;
    }

    public String getConnection() {
        return connection;
    }

    public String getPath() {
        return path;
    }
}
