/*
 * Wraps a Dropbox API v2 client for a server plugin: each instance builds one DbxClientV2 from an
 * access token and an optional proxy configuration at construction. The Dropbox calls go through
 * that client and turn SDK errors into FMEDropboxException. Path queries such as existence, file
 * tests, counting, listing and change deltas share getMetadata, sanitizePath and isRootFolder.
 * Folder listings page through results by following the returned cursor until hasMore is false.
 * Transfers use two inner stream classes that log progress in 4 MB steps through the shared logger
 * and thread id. Change watching pairs getDeltaWithPrefix, which hands out cursors, with
 * getLongPollResult, a raw HTTP long poll that another thread can cut short through abortHttpPost.
 */
package COM.elrolix.fmeserver.plugin.dropbox;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmewebservices.FMEServerHttpUtils;
import COM.elrolix.utility.ILogger;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxStreamWriter;
import com.dropbox.core.NoThrowOutputStream;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderContinueErrorException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DropboxClient implements IFMEDropboxGeneralConstants, IDropboxClient {
  
  /**
   * Client identifier passed to the SDK request configuration built in connect.
   */
  private static final String kClientIdentifier = "FME";  
  
  /**
   * Created once by connect during construction and used by every SDK call here; it carries the
   * access token, so a different token needs a new instance.
   */
  private DbxClientV2 dbxClient_ = null;
  private DbxDownloader downloader_ = null;
  
  private ILogger msgLogger_;
  private String accessToken_;
  /**
   * Included in progress messages so parallel transfers can be told apart; stays 0 after the
   * three-argument constructor until setThreadId is called.
   */
  private long threadId_; 
  /**
   * 1024*1024*4 = 4194304 bytes, used both as the upload copy buffer size and as the step at which
   * download progress is logged.
   */
  private int kChunkSize = 1024*1024*4;  // 4MB
  
  /**
   * Volatile so that abortHttpPost, running on another thread, sees the request most recently set
   * by getLongPollResult.
   */
  private volatile HttpPost post_ = null;

  DropboxClient(ILogger msgLogger, String accessToken, long threadId, IFMEProxyConfig proxyConfig) {
    msgLogger_ = msgLogger;
    accessToken_ = accessToken;
    threadId_ = threadId;

    connect(proxyConfig);
  }
  
  /**
   * Leaves threadId_ at 0; callers that want the id in progress messages set it later with
   * setThreadId.
   */
  DropboxClient(ILogger msgLogger, String accessToken, IFMEProxyConfig proxyConfig) {
    msgLogger_ = msgLogger;
    accessToken_ = accessToken;

    connect(proxyConfig);
  }

  @Override
  public IDropboxDownloader createDownloader(ILogger logger, long threadId){
    // The downloader receives this client, so it reuses the same authenticated connection and
    // proxy settings.
    return new DropboxDownloader(this, logger, threadId);
  }
  
  @Override
  public IDropboxUploader createUploader(ILogger msgLogger, long threadId){
    return new DropboxUploader(msgLogger, this, threadId);
  }
  
  private void connect(IFMEProxyConfig proxyConfig) {
    // The user locale reported with requests comes from the JVM default locale.
    DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder(kClientIdentifier).withUserLocaleFrom(Locale.getDefault());
    
    // The proxy is used only when it is enabled and none of the four Dropbox hosts is bypassed; if
    // any one host is listed as bypassed, all traffic goes direct through the SDK's default
    // requestor.
    if (proxyConfig != null && proxyConfig.getIsProxyEnabled() && !bypassProxy(proxyConfig)) {
      // Deriving the client from a shared singleton with newBuilder keeps that client's connection
      // pool and dispatcher while adding a proxy for this instance only.
      OkHttpClient okHttpClient = Dropbox.getProxyOkHttpClientSingleton();
      
      OkHttpClient.Builder okHttpClientBuilder = okHttpClient.newBuilder()
          .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort())));
      
      if (proxyConfig.getRequiresAuthentication()) {
        // Credentials are read once here and captured by the authenticator, so later changes to
        // the proxy configuration do not reach this client.
        String username = proxyConfig.getAuthenticationCredentials().getUserName();
        String password = proxyConfig.getAuthenticationCredentials().getPassword();
        
        // OkHttp calls this after a 407 response; returning null when the failed request already
        // carried Proxy-Authorization stops the retry, so wrong credentials fail instead of
        // looping.
        Authenticator proxyAuthenticator = (Route route, Response response) -> {
          if (response.request().header("Proxy-Authorization") != null) {
            return null;
          } else {
            String credential = Credentials.basic(username, password);
            return response.request().newBuilder().header("Proxy-Authorization", credential).build();
          }
        };
        
        okHttpClientBuilder.proxyAuthenticator(proxyAuthenticator);
      }
      
      HttpRequestor requestor = new OkHttp3Requestor(okHttpClientBuilder.build());

      builder.withHttpRequestor(requestor);
    }
    
    DbxRequestConfig config = builder.build();
    
    dbxClient_ = new DbxClientV2(config, accessToken_);
  }
  
  private boolean bypassProxy(IFMEProxyConfig proxyConfig) {
    return proxyConfig.bypassProxy(DbxHost.DEFAULT.getApi())
        || proxyConfig.bypassProxy(DbxHost.DEFAULT.getContent())
        || proxyConfig.bypassProxy(DbxHost.DEFAULT.getNotify())
        || proxyConfig.bypassProxy(DbxHost.DEFAULT.getWeb());
  }
  
  @Override
  public void checkAccountInfo() throws FMEDropboxException {
    try {
      dbxClient_.users().getCurrentAccount();
    } catch (DbxException e) {
      throw new FMEDropboxException(e);
    }
  }
  
  /**
   * Returns null rather than throwing when the path is not found or malformed, which lets
   * fileExists and isFile treat both as absent; any other metadata error is wrapped.
   */
  Metadata getMetadata(String filepath) throws FMEDropboxException {
    Metadata metadata;
    try {
      metadata = dbxClient_.files().getMetadata(filepath);
    } catch (GetMetadataErrorException e) {
      if (e.errorValue.getPathValue().isNotFound() || e.errorValue.getPathValue().isMalformedPath()) {
        metadata = null;
      } else {
        throw new FMEDropboxException(e);
      }
    } catch (DbxException e) {
      throw new FMEDropboxException(e);
    }
    return metadata;    
  }
    
  /**
   * The root folder cannot be resolved in Dropbox, so it is always reported as existing.
   */
  @Override
  public boolean fileExists(String filepath) throws FMEDropboxException {
    if (isRootFolder(filepath)) {
      return true;
    }
    
    Metadata metadata = getMetadata(filepath);
    return metadata != null;
  }
  
  /**
   * Throws FileNotFoundException if the path does not exist or has been deleted.
   */
  @Override
  public boolean isFile(String path) throws FMEDropboxException, FileNotFoundException {
    // The root counts as a folder, so it returns false here and callers such as
    // getNumberOfEntriesInPath go on to list it.
    if (isRootFolder(path)) {
      return false;
    }
    
    Metadata metadata = getMetadata(path);
    
    // A deleted entry is treated the same as a missing one.
    if (metadata == null || metadata instanceof DeletedMetadata) {
      throw new FileNotFoundException();
    }
    
    return metadata instanceof FileMetadata;
  }
  
  @Override
  public int getNumberOfEntriesInPath(String path) throws FMEDropboxException, FileNotFoundException{
    ListFolderResult response;
    String cursor = null;
    int entryCount = 0;
    
    // One trailing slash is removed first; for example "/" becomes "", which isRootFolder accepts
    // and which Dropbox's listing uses as the root.
    String pathToUse = sanitizePath(path);
    
    // A single file counts as one entry; a missing path throws FileNotFoundException from isFile.
    if (isFile(pathToUse)) {
      return 1;
    }
    
    try {
      // Counts every entry of the recursive listing, files, folders and deleted entries alike,
      // page by page; for example pages of 500 and 120 entries give 620.
      do {
        if (cursor == null) {
          response = dbxClient_.files().listFolderBuilder(pathToUse).withRecursive(true).start();
          cursor = response.getCursor();   
          entryCount += response.getEntries().size();
        }
        else {
          response = dbxClient_.files().listFolderContinue(cursor);
          cursor = response.getCursor();
          entryCount += response.getEntries().size();
        }
      } while (response.getHasMore());
    } catch (DbxException e) {
      throw new FMEDropboxException(e);
    }
    
    return entryCount;
  }
  
  @Override
  public String getDisplayName() throws FMEDropboxException {
    try {
      return dbxClient_.users().getCurrentAccount().getName().getDisplayName();
    } catch (DbxException e) {
      throw new FMEDropboxException(e);
    }
  }

  /**
   * Deleted entries keep only their lower-case path and get an empty display path, folders get no
   * modification time, and anything else is cast to FileMetadata and carries its server
   * modification time.
   */
  private static Entry toEntry(Metadata metadata) {
    Entry entry = new Entry();
    entry.lcPath = metadata.getPathLower();

    if (metadata instanceof DeletedMetadata) {
      entry.doesExist = false;
      entry.isFile = false;
      entry.lastModified = null;
      entry.path = "";
    } else if (metadata instanceof FolderMetadata) {
      entry.doesExist = true;
      entry.isFile = false;
      entry.lastModified = null;
      entry.path = metadata.getPathDisplay();
    } else {
      FileMetadata fileMetadata = (FileMetadata) metadata;
      entry.doesExist = true;
      entry.isFile = true;
      entry.lastModified = fileMetadata.getServerModified();
      entry.path = metadata.getPathDisplay();
    }
    return entry;
  }

  private static List<Entry> toEntries(List<Metadata> metadataEntries) {
    List<Entry> entries = new ArrayList<>();
    for (Metadata metadata : metadataEntries) {
      entries.add(toEntry(metadata));
    }
    return entries;
  }
  
  /**
   * reset tells the consumer whether this listing starts over rather than continuing from an
   * earlier cursor.
   */
  private static Delta toDelta(ListFolderResult listFolderResult, boolean reset) {
    Delta delta = new Delta();
    delta.cursor = listFolderResult.getCursor();
    delta.reset = reset;
    delta.hasMore = listFolderResult.getHasMore();
    delta.entries = toEntries(listFolderResult.getEntries());
    return delta;
  }
  
  @Override
  public Delta getDeltaWithPrefix(String cursor, String pathToWatch) throws FMEDropboxException, FileNotFoundException {
    Delta deltaWithPrefix;
    // A null cursor starts a full recursive listing with reset true; a cursor continues where the
    // last delta stopped with reset false, and the returned cursor is what the caller passes next.
    String pathToUse = sanitizePath(pathToWatch);
    
    try {
      if (cursor == null) {
        // do initial full dump recursively on the folder, so we can process intial contents
        deltaWithPrefix = toDelta(dbxClient_.files().listFolderBuilder(pathToUse).withRecursive(true).start(), true);
      } else {
        // If continuing fails, the listing restarts from scratch and reset follows the error: true
        // when Dropbox reports the cursor was reset, false for other continue errors.
        try {
          // load more (incremental)
          deltaWithPrefix = toDelta(dbxClient_.files().listFolderContinue(cursor), false);
        } catch (ListFolderContinueErrorException e) {
          // fall back to full dump when the cursor can no longer be continued
          deltaWithPrefix = toDelta(dbxClient_.files().listFolderBuilder(pathToUse).withRecursive(true).start(), e.errorValue.isReset());
        }
      }
    } catch (ListFolderErrorException lfee) {
      // Only a not-found path becomes FileNotFoundException, carrying the caller's original
      // unsanitized path; this catch also covers the restart inside the inner catch.
      if (lfee.errorValue.isPath() && lfee.errorValue.getPathValue().isNotFound()) {
          throw new FileNotFoundException(pathToWatch);
      }
      
      throw new FMEDropboxException(lfee);
    } catch (DbxException e) {
      throw new FMEDropboxException(e);
    }
    
    return deltaWithPrefix;
  }

  @Override
  public List<FMEMetadata> listObjectsInPath(String path) throws FMEDropboxException, FileNotFoundException {
    ListFolderResult response;
    String cursor = null;    
    List<FMEMetadata> list = new ArrayList<FMEMetadata>();
    
    String pathToUse = sanitizePath(path);
    
    // For a file path the result is a one-item list; getMetadata is called a second time to read
    // the file's details.
    if (isFile(pathToUse)) {
      FileMetadata file = (FileMetadata)getMetadata(pathToUse);
      
      FMEMetadata md = new FMEMetadata();
      md.name = file.getName();
      md.path = file.getPathDisplay();
      // size is a display string, for example "4 MB" for 4194304 bytes, while numBytes keeps the
      // exact count.
      md.size = FileUtils.byteCountToDisplaySize(file.getSize());
      md.numBytes = file.getSize();
      md.revision = file.getRev();
      md.modTime = file.getServerModified();
      md.type = FMEMetadata.ObjectType.FILE;
      
      list.add(md);
      return list;
    }
    
    try {
      // Pages through the recursive listing the same way as getNumberOfEntriesInPath.
      do {
        if (cursor == null) {
          response = dbxClient_.files().listFolderBuilder(pathToUse).withRecursive(true).start();
        }
        else {
          response = dbxClient_.files().listFolderContinue(cursor);
        }
        
        cursor = response.getCursor();
        
        // Deleted entries match neither branch and are left out; folders carry only name, path and
        // type.
        for (Metadata entry : response.getEntries()) {
          if (entry instanceof FileMetadata) {
            FileMetadata fileMd = (FileMetadata)entry;
            
            FMEMetadata md = new FMEMetadata();
            md.name = fileMd.getName();
            md.path = fileMd.getPathDisplay();
            md.size = FileUtils.byteCountToDisplaySize(fileMd.getSize());
            md.numBytes = fileMd.getSize();
            md.revision = fileMd.getRev();
            md.modTime = fileMd.getServerModified();
            md.type = FMEMetadata.ObjectType.FILE;
            
            list.add(md);
          }
          else if (entry instanceof FolderMetadata){
            FolderMetadata folderMd = (FolderMetadata)entry;
            
            FMEMetadata md = new FMEMetadata();
            md.name = folderMd.getName();
            md.path = folderMd.getPathDisplay();
            md.type = FMEMetadata.ObjectType.FOLDER;
            
            list.add(md);
          }
        }
      } while (response.getHasMore());
    } catch (DbxException e) {
      throw new FMEDropboxException(e);
    }
    
    return list;
  }

  /**
   * Any path conflict counts as success, not only an existing folder; other failures are wrapped.
   */
  void createFolder(String path) throws FMEDropboxException{    
    try {
      dbxClient_.files().createFolder(path);
    } catch (CreateFolderErrorException e) {
      // ignore already existing folders
      if (e.errorValue.getPathValue().isConflict()) { 
      } else {
        throw new FMEDropboxException(e);
      }
    } catch (DbxException e) {
      throw new FMEDropboxException(e);
    }
  }

  /**
   * Uploads the whole stream in one request with the given write mode; autorename lets Dropbox
   * choose a new name when the target conflicts.
   */
  FileMetadata uploadSingleFile(String fileName, String filePath, WriteMode writeMode, long fileLength, FileInputStream inputStream) throws FMEDropboxException, IOException {
    new DropboxInputStreamWriter(inputStream, fileName);
    try {
      return dbxClient_.files().uploadBuilder(filePath).withMode(writeMode).withAutorename(true).uploadAndFinish(inputStream);
    } catch (DbxException e) {
      throw new FMEDropboxException(e);
    }    
  }
  
  /**
   * Same single-request upload as uploadSingleFile but without autorename, so a conflict under the
   * write mode surfaces as an FMEDropboxException.
   */
  FileMetadata uploadByteArray(String fileName, String filePath, WriteMode writeMode, long fileLength, ByteArrayInputStream stream) throws FMEDropboxException, IOException {
    new DropboxInputStreamWriter(stream, fileName);
    try {
      return dbxClient_.files().uploadBuilder(filePath).withMode(writeMode).uploadAndFinish(stream);
    } catch (DbxException e) {
      throw new FMEDropboxException(e);
    }    
  }

  /**
   * Download a file from Dropbox to a local file.
   *
   * @param sourcePath the full path in Dropbox of the file to download. The name of the file is expected to be in the path.
   * @param targetFile file to get downloaded into. If it does not exist it will be created, otherwise it will be cleared before writing.
   *
   * @return metadata of the downloaded file
   */
  FileMetadata getFile(String sourcePath, File targetFile) throws FMEDropboxException, IOException {
    // The result of mkdirs is not checked; if the folders cannot be created, opening the stream
    // below fails with FileNotFoundException.
    File parentFile = targetFile.getParentFile();
    if (parentFile != null) {
      // make sure we have all folders created above
      parentFile.mkdirs();
    }
    
    // Opening the stream creates or truncates the file before any data arrives, and
    // try-with-resources closes it whether or not the download succeeds, so a failed download
    // leaves an empty or partial file.
    try (DropboxOutputStream stream = new DropboxOutputStream(targetFile, sourcePath)) {
      return dbxClient_.files().downloadBuilder(sourcePath).download(stream);

    } catch (DbxException e) {
      throw new FMEDropboxException(e);
    }
  }

  /**
   * Opens the download and returns it unread; the caller must read and close the DbxDownloader to
   * release its connection.
   */
  DbxDownloader getDownloader(String sourcePath) throws FMEDropboxException {
    try {
      return dbxClient_.files().download(sourcePath);
    } catch (DbxException e) {
      throw new FMEDropboxException(e);
    }
  }

  /**
   * Removes the given file or folder.
   *
   * @param filePath full Dropbox path to file to remove (including file name)
   * @throws FMEDropboxException
   */
  @Override
  public void deleteFileOrFolder(String filePath) throws FMEDropboxException {
    try {
      // A folder path removes the folder together with its contents in this one call.
      dbxClient_.files().delete(filePath);
    } catch (DbxException e) {
      throw new FMEDropboxException(e);
    }
  }
  
  /**
   * 
   * @param filePath
   * @return url that points to filePath
   * @throws Exception 
   */
  @Override
  public String createShareableURL(String filePath) throws Exception{
    String url;
    
    try {
      url = dbxClient_.sharing().createSharedLinkWithSettings(filePath).getUrl();
    } catch (CreateSharedLinkWithSettingsErrorException e) {
      // When a link already exists, the first direct link listed for the path is returned instead;
      // errors from that lookup propagate as the raw DbxException without the warning, which the
      // throws Exception clause allows.
      if (e.errorValue.isSharedLinkAlreadyExists()) {
        // already shared
        url = dbxClient_.sharing().listSharedLinksBuilder().withPath(filePath).withDirectOnly(true).start().getLinks().get(0).getUrl();
      } else {
        // Logged before throwing so the failing path appears in the log even if the caller only
        // reports the exception.
        msgLogger_.warn(kURLCreationFailed, new Object[]{filePath});
        throw new FMEDropboxException(e);
      }
    } catch (DbxException e) {
      msgLogger_.warn(kURLCreationFailed, new Object[]{filePath});
      throw new FMEDropboxException(e);
    }
    
    return url;
  }
  
  /**
   * 
   * @param sharableUrl URL retrieved using "createSharableURL"
   * @return direct download URL
   */
  @Override
  public String convertToDirectDownloadUrl(String sharableUrl){
    // Drops any query string and appends raw=1; for example a link ending in f.txt?dl=0 becomes
    // one ending in f.txt?raw=1.
    return sharableUrl.replaceAll("\\?.*$", "")+"?raw=1";
  }
  
  /**
   * FileOutputStream that reports download progress for the path being fetched, counting bytes
   * passed through the array form of write.
   */
  private class DropboxOutputStream extends FileOutputStream {
    
    private long bytesWritten = 0;
    private File targetFile;
    private String sourcePath;
    
    DropboxOutputStream(File targetFile, String sourcePath) throws FileNotFoundException {
      super(targetFile);
      
      this.targetFile = targetFile;
      this.sourcePath = sourcePath;
    }

    @Override
    public void write(int b) throws IOException {
      super.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      super.write(b, off, len);
      
      bytesWritten += len;
      
      // Logs only when the running total lands exactly on a multiple of 4194304 bytes; with
      // 8192-byte writes that happens after every 512 writes.
      if (bytesWritten % kChunkSize == 0) {
        msgLogger_.inform(kDownloaded, new Object[]{threadId_, sourcePath, Dropbox.humanReadableByteCount(bytesWritten)});
      }
    }
  }
  
  /**
   * Copies a stream to the SDK's output in reads of up to 4 MB, logging progress; read and write
   * errors are logged as warnings instead of being thrown.
   */
  private class DropboxInputStreamWriter extends DbxStreamWriter<IOException> {
    private final InputStream stream;
    private final String filename;
    
    DropboxInputStreamWriter(InputStream stream, String filename) {
      this.stream = stream;
      this.filename = filename;
    }
    
    @Override
    public void write(NoThrowOutputStream noThrowOutputStream) {
      int shouldLogCount = 0;
      
      long totalBytesUploaded = 0;
      byte[] copyBuffer = new byte[kChunkSize];
      
      while (true) {
        int count = 0; 
        
        try {
          // A failed read is logged and leaves count at 0, so that round writes nothing.
          count = stream.read(copyBuffer);
        } catch (IOException e) {
          msgLogger_.warn(kExceptionMessage, new Object[]{e.getLocalizedMessage()});
        }
        
        if (count != -1) {
          try {
            noThrowOutputStream.write(copyBuffer, 0, count);
            
            totalBytesUploaded += count;
            
            // The post-increment logs on the 1st, 5th, 9th write and so on, so with full 4 MB
            // reads progress appears at 4 MB, 20 MB and 36 MB.
            if (shouldLogCount++%4 == 0) {
              msgLogger_.inform(kTransferred, new Object[]{threadId_, filename, Dropbox.humanReadableByteCount(totalBytesUploaded)});
            }
          } catch (NoThrowOutputStream.HiddenException e) {
            msgLogger_.warn(kExceptionMessage, new Object[]{e.getLocalizedMessage()});
         }
        } else {
          break;
        }
      }
    }
  }

  @Override
  public PollResult getLongPollResult(String cursor, IFMEProxyConfig proxyConfig) throws FMEDropboxException {
    // Default Dropbox notify endpoint; the three-argument overload accepts another URL.
    return getLongPollResult("https://notify.dropboxapi.com/2/files/list_folder/longpoll", cursor, proxyConfig);
  }
  
  @Override
  public PollResult getLongPollResult(String url, String cursor, IFMEProxyConfig proxyConfig) throws FMEDropboxException {
    // Stored in post_ before executing so abortHttpPost can cancel this request from another
    // thread; each call replaces the previously stored request.
    post_ = new HttpPost(url);

    post_.setHeader("Content-Type", "application/json");

    String dropboxCursor = "{\"cursor\":\"" + cursor + "\"}";
    post_.setEntity(new StringEntity(dropboxCursor, StandardCharsets.UTF_8));

    // Proxy and related settings are applied to this request through the shared helper's context.
    HttpClientContext context = FMEServerHttpUtils.configureContext(post_, proxyConfig);
    
    // A fresh HTTP client is created for each poll and closed together with the response.
    try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
      try (CloseableHttpResponse response = httpClient.execute(post_, context)) {
        HttpEntity entity = response.getEntity();
        
        if (entity != null) {
          String json = EntityUtils.toString(entity);
          JSONObject jsonResult = new JSONObject(json);

          PollResult pollResult = new PollResult();

          // changes must be present as a JSON boolean; org.json's get throws JSONException when
          // the key is absent.
          pollResult.changes = (boolean)jsonResult.get("changes");

          // backoff is set only when the server includes it in the response.
          if (jsonResult.has("backoff")) {
            pollResult.backoff = jsonResult.getLong("backoff");
          }

          return pollResult;
        } else {
          // An empty body, like an aborted poll below, yields a PollResult with its default field
          // values.
          return new PollResult();
        }
      }
    } catch (SocketException se) {
      // expected when the long poll has been aborted
      return new PollResult();
    } catch (SSLException e) {
      // a closed socket may also surface as an SSLException caused by a SocketException
      if (e.getCause() instanceof SocketException) {
        return new PollResult();
      } else {
        throw new FMEDropboxException(e);
      }
    } catch (IOException e) {
      throw new FMEDropboxException(e);
    }
  }
  
  @Override
  public void abortHttpPost() {
    // The null check covers a call before any poll has started; aborting unblocks the thread
    // waiting in getLongPollResult.
    if (post_ != null) {
      post_.abort();
    }
  }

  @Override
  public void setThreadId(long threadId) {
    // Takes effect for progress messages logged after this call.
    this.threadId_ = threadId;
  }
  
  private static String sanitizePath(String path) {
    // Removes at most one trailing slash: "/a/b/" becomes "/a/b", "/" becomes "" and "//" becomes
    // "/".
    return path.endsWith("/") ? path.substring(0, path.lastIndexOf("/")) : path;
  }
  
  private static boolean isRootFolder(String path) {
    // Both "/" and "" name the root, since sanitizePath turns the first into the second.
    return path.equals("/") || path.equals("");
  }
}
