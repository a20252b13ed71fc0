/*
 * Local file handling for a server: sending and receiving files over socket channels through a
 * channel helper that does the framing and handshakes, copying between streams and files, and
 * moving, copying, deleting, listing and creating paths. Each method that writes to a path first
 * creates any missing parent directories through ensureParentDirsExist. Directory copies walk the
 * tree with the inner TreeCopier visitor, which hands each file to copyFile; copyFile replaces an
 * existing target. Failures are either wrapped in FMEServerException, rethrown, or logged through
 * the message logger and reported as a null or false result, depending on the method.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerTCPIPChannel;
import COM.elrolix.fmeserver.api.sharedresource.FMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.FMEFileType;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * File and directory operations, including transfer of files over socket channels and streams.
 */
public class FMEFileSystem implements IFMEServerInternalConstants {

    /**
     * Does the socket-level transfer work; every channel-based method calls it, so it must be
     * non-null for those methods.
     */
    private FMEServerTCPIPChannel channelHelper_=null;
    protected IFMEResourceBundle resBundle_;
    protected MessageLogger msgLogger_;
    protected Properties configProperties_;

    public FMEFileSystem(IFMEResourceBundle resourceBundle, MessageLogger msgLogger,
            FMEServerTCPIPChannel channelHelper) {
        channelHelper_=channelHelper;
        resBundle_ = resourceBundle;
        msgLogger_ = msgLogger;
    }

    /**
     * Same as the three-argument constructor, plus configuration properties; configProperties_
     * stays null when the other constructor is used.
     */
    public FMEFileSystem(IFMEResourceBundle resourceBundle, MessageLogger msgLogger,
            FMEServerTCPIPChannel channelHelper, Properties configProperties) {
        this(resourceBundle, msgLogger, channelHelper);
        configProperties_ = configProperties;
    }


    public void init(Map<String, String> directives) throws FMEServerException {
    }

    /**
     * A relative name resolves against the process working directory; Files.exists follows links
     * and returns false when existence cannot be determined.
     */
    public boolean exists(String fileName) {
        Path file = Paths.get(fileName);
        return Files.exists(file);
    }

     /**
      * Sends the contents of the file specified by the given file name over the channel
      * and waits for the receiver's handshake.
      *
      * @param fileName the name of the file to send
      * @throws FMEServerException if sending fails
      */
     public String sendFile(SocketChannel channel, String fileName, boolean enableFileCRCChecking) throws FMEServerException {
         File file = new File(fileName);
         try {
            // The 131072 argument is 128 KiB per transfer chunk.
            channelHelper_.sendFileContents(channel, file, 131072, enableFileCRCChecking);
         } catch(FMEServerException e) {
            // On a FILE_INTEGRITY failure the receiver still sends its handshake, so it is read
            // here to keep the channel in step before rethrowing; other failures rethrow without
            // reading it.
            if (e.getExceptionType()==FMEServerException.FMEServerExceptionType.FILE_INTEGRITY)
                channelHelper_.receiveHandshake(channel);
            throw e;
         }
         channelHelper_.receiveHandshake(channel);
         // Only the last name element is returned, e.g. "/data/in/b.txt" gives "b.txt".
         return file.getName();
     }

     public File receiveFile(SocketChannel channel, String fileName, boolean enableFileCRCChecking) throws FMEServerException {
         File file = new File(fileName);
         ensureParentDirsExist(file);
         // The handshake tells the sender this side is ready before any contents are read.
         channelHelper_.sendHandshake(channel);
         // A false result from the helper is reported to the caller as null instead of an
         // exception.
         if(!channelHelper_.receiveFileContents(channel, file, 131072, enableFileCRCChecking))
        	 return null;
         return file;
     }



     String sendStream(SocketChannel channel, String fileName)
             throws FMEServerException {
         File file = new File(fileName);
         try {
             FileInputStream inputStream = new FileInputStream(file);
             channelHelper_.sendFileStream(channel, inputStream, 131072);
         } catch (Exception e) {
             // Writing -1 where stream data was expected tells the peer the send failed before the
             // exception is raised locally.
             channelHelper_.writeInt( channel, -1 );
             msgLogger_.error(kResFileSysClosingFileStreamError, new Object[] { e.getLocalizedMessage() });
             throw new FMEServerException(e);
         }

         return file.getName();
     }

     /**
      * Sends the file data referred to by the given <b>fileName</b> to the given <b>outputStream</b>.
      *
      * @param outputStream the stream to write into.
      * @param fileName the name of the file that will be sent.
      * @throws FMEServerException If the file specified via <b>fileName</b> does not exist or cannot be copied.
      */
     public String sendStream(OutputStream outputStream, String fileName) throws FMEServerException {
         File file = new File(fileName);
         FileInputStream inputStream = null;
         // The caller owns outputStream and it is not closed here; the input stream is closed
         // quietly in finally, which also covers the null case when opening the file fails.
         try {
             inputStream = new FileInputStream(file);
             IOUtils.copyLarge(inputStream, outputStream);
             outputStream.flush();
         } catch (IOException e) {
             throw new FMEServerException(e);
         } finally {
             IOUtils.closeQuietly(inputStream);
         }

         return file.getName();
     }


     File receiveStream(SocketChannel channel, String fileName)
             throws FMEServerException {
         File file = new File(fileName);
         ensureParentDirsExist(file);
         // Mirrors receiveFile: readiness handshake first, then the stream body.
         channelHelper_.sendHandshake(channel);
         try {
             FileOutputStream destFileStream = new FileOutputStream(file);
             if(!channelHelper_.receiveFileStream(channel, destFileStream, 131072))
            	 return null;
         } catch (Exception e) {
             // On any failure the channel is closed, since its position in the data is no longer
             // known; the error is logged only when close returns normally.
             try {
                 channel.close();
                msgLogger_.error(kResFileSysClosingChannelError, new Object[] { e.getLocalizedMessage() });
             } catch (IOException e1) { }
             throw new FMEServerException(e);
         }
         return file;
     }

     /**
      * Copies the file data from the given <b>inputStream</b> to the given <b>fileName</b>.
      *
      * @param inputStream The input stream containing the file data.
      * @param fileName The name of the file that will be received.
      * @return the number of bytes copied.
      * @throws FMEServerException If the data cannot be written; the partial file is deleted.
      */
     public long receiveStream(InputStream inputStream, String fileName) throws FMEServerException {
         File file = new File(fileName);
         ensureParentDirsExist(file);
         // try-with-resources closes the file even on failure; the input stream belongs to the
         // caller and stays open. copyLarge counts in a long, so sizes above 2 GB are returned
         // correctly.
         try (FileOutputStream destFileStream = new FileOutputStream(file)) {
             long fileSize = IOUtils.copyLarge(inputStream, destFileStream);
             destFileStream.flush();
             return fileSize;
         } catch (Exception e) {
             // Removes the partial file so a failed copy leaves no truncated output behind.
             file.delete();
             throw new FMEServerException(e);
         }
     }

    public File moveFile(File sourceFile, String destinationFilename) throws FMEServerException {

        File destination = new File(destinationFilename);
        ensureParentDirsExist(destination);

        try {
            // REPLACE_EXISTING overwrites a file already at the destination; an I/O failure is
            // logged and turned into a null result rather than an exception.
            Files.move(sourceFile.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return destination;
        } catch (IOException e) {
            msgLogger_.error(kResFileSysCouldNotMoveFileError, new Object[] { sourceFile.getAbsolutePath(), destinationFilename,
                    e.getLocalizedMessage() });
            return null;
        }
    }

    public IFMEFileInfo getFileInfo(String systemSharePath, String path) throws IOException {
       // The share path and the relative path are joined as plain strings, so one of them must
       // supply the separator, e.g. "/share" + "/a.txt" gives "/share/a.txt".
       Path file = Paths.get(systemSharePath + path);
       FMEFileType fiFileType = Files.isDirectory(file) ? FMEFileType.DIR : FMEFileType.FILE;
       // Directories report size 0; the returned info carries the relative path, not the absolute
       // one.
       long fiSize = Files.isDirectory(file) ? 0 : Files.size(file);
       Date fiLastModifiedDate = new Date(Files.getLastModifiedTime(file).toMillis());

       return new FMEFileInfo(new FMEPath(path), fiFileType, fiSize, fiLastModifiedDate);
    }


    public List<IFMEFileInfo> listFileInfos(String systemSharePath, String path,
                                            String mpName) throws IOException {
        List<IFMEFileInfo> fileInfos = new ArrayList<>();
        Path dir = Paths.get(systemSharePath + path);

        // Entries come in whatever order the directory stream yields them.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path file : stream) {
                try {
                    FMEFileType fiFileType = Files.isDirectory(file) ? FMEFileType.DIR : FMEFileType.FILE;
                    long fiSize = Files.isDirectory(file) ? 0 : Files.size(file);
                    Date fiLastModifiedDate = new Date(Files.getLastModifiedTime(file).toMillis());
                    fileInfos.add(new FMEFileInfo(new FMEPath(path, file.getFileName().toString()), fiFileType, fiSize,
                            fiLastModifiedDate));
                } catch (AccessDeniedException ade) {
                    msgLogger_.inform(kResUnableAccessFile, new Object[] {path, mpName});
                }
            }
        }
        return fileInfos;
    }

    /**
     * The whole fileName is created as a directory chain, not just its parents.
     */
    public void make(String fileName) throws FMEServerException, IOException {
        ensureParentDirsExist( new File(fileName) );
        Path file = Paths.get(fileName);
        try {
            Files.createDirectories(file);
        } catch (FileAlreadyExistsException e) {
            // just continue, not a problem
        }
    }

    public boolean delete(String fileName, boolean recursive) throws IOException {
        // False means nothing existed at the start; true means the path existed, not that every
        // entry was removed.
        if (! exists( fileName ))
            return false;
        Path svrPath = Paths.get( fileName );
        if( recursive ) {
            // Files are deleted as they are visited and each directory after its contents, so
            // directories are empty when their turn comes; single delete failures are swallowed so
            // the walk goes on.
            Files.walkFileTree(svrPath, new SimpleFileVisitor<Path>() {
               @Override
               public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                   try {
                       Files.delete(file);
                   } catch (IOException e) {}
                   return FileVisitResult.CONTINUE;
               }

               @Override
               public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                   // A non-null exc means the directory could not be fully listed; rethrowing
                   // stops the walk and propagates out of delete.
                   if (exc == null) {
                       try {
                           Files.delete(dir);
                       } catch (IOException e) {}
                       return FileVisitResult.CONTINUE;
                   } else {
                       throw exc;
                   }
               }
           });
        }
        else{
        	// Non-recursive mode on a directory removes only its direct non-directory entries,
        	// leaving subdirectories and the directory itself; e.g. a directory holding a.txt and
        	// sub/ keeps sub/ and loses a.txt. On a plain file it deletes that file.
        	if(Files.isDirectory(svrPath)) {
        		  DirectoryStream<Path> stream = null; 
	        	  try {
	        		  stream = Files.newDirectoryStream(svrPath);
	        	      for (Path file: stream) {
	        	    	  if(! Files.isDirectory(file))
	        	    		    Files.delete( file );
	        	      }
	        	  } finally {
	        		  if(stream != null) {
		        		  try {
		                      stream.close();
		                  } catch(IOException e) {}
	        	      }
	        	 }
        	} else
        		Files.delete( svrPath );
        } 
        return true;
    }

    public void copy(String srcFileName, String destFileName) throws IOException, FMEServerException {
        ensureParentDirsExist( new File(destFileName) );
        Path svrSrcPath = Paths.get(srcFileName);
        Path svrDestPath = Paths.get(destFileName);
        boolean preserve = false;
        // Directories are walked with link following and no depth limit; a single file goes
        // straight to copyFile, overwriting any existing target.
        if( Files.isDirectory(svrSrcPath) ) {
            EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
            TreeCopier tc = new TreeCopier(svrSrcPath, svrDestPath, false);
            Files.walkFileTree(svrSrcPath, opts, Integer.MAX_VALUE, tc);
        }
        else{
            copyFile(svrSrcPath, svrDestPath, false);
        }
    }

    public void move(String srcFileName, String destFileName) throws IOException, FMEServerException {
        ensureParentDirsExist( new File(destFileName) );
        Path svrSrcPath = Paths.get(srcFileName);
        Path svrDestPath = Paths.get(destFileName);

        try {
            // Without REPLACE_EXISTING this throws when the destination exists, and it can also
            // fail across file systems; both cases fall back to copy (which overwrites) followed
            // by a recursive delete of the source.
            Files.move(svrSrcPath, svrDestPath);
        } catch (IOException e) { // fall back to copy and delete
            copy( srcFileName, destFileName);
            delete( srcFileName, true);
        }
    }

    /**
     * Normalizing removes ".." steps before the prefix test, e.g. "/share" + "/../etc" becomes
     * "/etc", which does not start with "/share", giving false. Path.startsWith compares whole
     * name elements, so "/share2/x" does not start with "/share".
     */
    public boolean isPathValid(String systemSharePath, String path) {
        Path normalizedMpDir = Paths.get(systemSharePath).normalize();
        Path normalizedPath = Paths.get(systemSharePath + path).normalize();
        return normalizedPath.startsWith(normalizedMpDir);
    }

    private void ensureParentDirsExist(File file) throws FMEServerException {
        try {
            File parentDirectory = file.getParentFile();
            if (parentDirectory != null && !parentDirectory.exists()) {
                // The mkdirs result is not checked, so a failure shows up later when the file
                // itself is opened; only SecurityException is converted here.
                parentDirectory.mkdirs();

            }
        } catch (SecurityException e) {
            throw new FMEServerException(e);
        }
     }

    boolean deleteDirectory(File directory) {
        try {
        	// Commons IO removes the directory with all its contents; a failure is logged and
        	// reported as false.
        	FileUtils.deleteDirectory(directory);
        	return true;
        } catch (IOException e) {
        	msgLogger_.error(kResFileSysCouldNotDelete, new Object[] { directory.getAbsolutePath(), e.getMessage() });
        	return false;
        }
    }


    void deleteFile(File file) {
        try {
            if (file.exists()) {
                // The boolean result of delete is not checked; only a SecurityException is logged.
                file.delete();
            }
        } catch (SecurityException e) {
            msgLogger_.error(kResFileSysCouldNotDelete, new Object[] { file.getName() });
        }
    }


    protected static String getSystemTemp() {
        // try FME_TEMP, then java.io.tmpdir

        String tmp = System.getenv("FME_TEMP");
        // An empty FME_TEMP counts the same as an unset one.
        if (tmp == null || tmp.isEmpty()) {
            tmp = System.getProperty("java.io.tmpdir");
        }
        return tmp;
    }


    // The file copy action for walkFileTree in the copy() method
    private class TreeCopier implements FileVisitor<Path> {
        /**
         * Each visited path maps to the target by relativizing against source and resolving
         * against target, e.g. source /a, target /b and file /a/x/y.txt give /b/x/y.txt.
         */
        private final Path source;
        private final Path target;
        private final boolean preserve;

        TreeCopier(Path source, Path target, boolean preserve) {
            this.source = source;
            this.target = target;
            this.preserve = preserve;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            // before visiting entries in a directory we copy the directory
            // (okay if directory already exists).
            CopyOption[] options = (preserve) ?
                new CopyOption[] { StandardCopyOption.COPY_ATTRIBUTES  } : new CopyOption[0];

            // The first call is for the source root, whose relative path is empty, so newdir is
            // target itself; copying a directory creates only an empty directory, and its files
            // arrive through visitFile.
            Path newdir = target.resolve(source.relativize(dir));
            try {
                Files.copy(dir, newdir, options);
            } catch (FileAlreadyExistsException x) {
                // ignore
            } catch (IOException e) {
                msgLogger_.logStackTrace(e);
                // If the directory cannot be created its entries are not visited, avoiding one
                // failure per contained file.
                return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
             throws IOException
        {
            // An exception from copyFile propagates out of the walk, ending it and making copy()
            // throw.
            copyFile(file, target.resolve(source.relativize(file)), preserve);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
            // Time is set only after the contents are copied, because writing entries into newdir
            // changes its modification time.
            if (exc == null && preserve) {
                Path newdir = target.resolve(source.relativize(dir));
                try {
                    FileTime time = Files.getLastModifiedTime(dir);
                    Files.setLastModifiedTime(newdir, time);
                } catch (IOException e) {
                	msgLogger_.logStackTrace(e);
                }
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
            // Both branches only log, and CONTINUE skips the unreadable entry so the rest of the
            // tree is still copied.
            if (exc instanceof FileSystemLoopException) {
            	msgLogger_.logStackTrace(exc);
            } else {
            	msgLogger_.logStackTrace(exc);
            }
            return FileVisitResult.CONTINUE;
        }
    }

    private void copyFile(Path source, Path target, boolean preserve) throws IOException {
        // REPLACE_EXISTING is always set, so reruns overwrite earlier copies; COPY_ATTRIBUTES is
        // added only when preserving.
        CopyOption[] options = (preserve) ?
            new CopyOption[] { StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING } :
            new CopyOption[] { StandardCopyOption.REPLACE_EXISTING };
        try {
            Files.copy(source, target, options);
        } catch (IOException e) {
        	// The failure is logged here and still rethrown, so callers see it as well.
        	msgLogger_.logStackTrace(e);
            throw e;
        }
    }




}
