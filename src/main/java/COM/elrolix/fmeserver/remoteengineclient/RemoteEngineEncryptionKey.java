package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmewebservices.FMEHttpResponse;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.ds.MultipartFileRequest;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one Remote Engine's encryption key in step with the local key file. If the file exists it
 * is uploaded; if not, the engine is asked to drop its uploaded key.
 */
public class RemoteEngineEncryptionKey implements IFMEServerInternalConstants, IRemoteEngineConstants {
  
  // The Remote Engine.
  private final RemoteEngineInfo remoteEngineInfo;
  
  // The http client.
  private final RemoteEngineHttpClient httpClient;
  
  // The core logger.
  private final MessageLogger coreLogger;
  
  // The Remote Engine token manager.
  private final RemoteEngineTokenManager remoteEngineTokenMgr;
  
  // The FME Proxy configuration.
  private final IFMEProxyConfig proxyConfig;
  
  // Encryption key file path.
  private final String keyFilePath;

  
  /**
   * Initializes a new instance of the {@link RemoteEngineEncryptionKey} class.
   * 
   * @param remoteEngineInfo The Remote Engine you want to send a request to.
   * @param httpClient The http client.
   * @param coreLogger The core logger.
   * @param remoteEngineTokenMgr The Remote Engine token manager.
   * @param proxyConfig The FME proxy configuration.
   * @param keyFilePath Encryption key file path.
   */
  public RemoteEngineEncryptionKey(RemoteEngineInfo remoteEngineInfo, RemoteEngineHttpClient httpClient,
      MessageLogger coreLogger, RemoteEngineTokenManager remoteEngineTokenMgr, IFMEProxyConfig proxyConfig,
      String keyFilePath) {
    this.remoteEngineInfo = remoteEngineInfo;
    this.httpClient = httpClient;
    this.coreLogger = coreLogger;
    this.remoteEngineTokenMgr = remoteEngineTokenMgr;
    this.proxyConfig = proxyConfig;
    this.keyFilePath = keyFilePath;
  }
  
  /**
   * Refreshes the encryption key.
   * 
   * @param remoteEngineClientManager The FME Server Remote Engine Client Manager.
   * @return True if the encryption key succeeded; false otherwise.
   * @throws FMEServerException 
   */
  public boolean refresh(RemoteEngineClientManager remoteEngineClientManager) throws FMEServerException {
    //Check if an encryption key file exists
    File keyFile = new File(keyFilePath);
    // The file is checked again inside uploadKeyFileRequest. If it disappears between the two
    // checks, the upload goes out with an empty file list.
    if(keyFile.exists()){
      //If true upload the file to the remote engine
      if(uploadKeyFileRequest()){
        // After a successful upload the engine is marked as having its key uploaded.
        remoteEngineClientManager.updateRemoteEngineUploadedKey(true, remoteEngineInfo.getID());
        return true;
      }
    }else{
      //If false reset statefulness to secure key
      if(resetToSecureKeyRequest()){
        // A successful reset also passes true. The flag then means the engine matches the local
        // state, not that a file was sent.
        remoteEngineClientManager.updateRemoteEngineUploadedKey(true, remoteEngineInfo.getID());
        return true;
      }
    }
    // On failure the manager's flag is left untouched, so the caller decides whether to try again.
    return false;
  }
  
  //==================================================================================================================================
  
  ///////////////////////
  //PRIVATE OPERATIONS//
  /////////////////////
  
  /**
   * Resets the encryption key back to the secure default.
   * 
   * @return True if successful; false otherwise.
   */
  private boolean resetToSecureKeyRequest(){
    // Sends at most three DELETE requests, and only a 401 leads to another one. Any other status,
    // or an exception, ends the loop after one try.
    boolean succeeded   = false;
    boolean doneRequest = false;
    int numAttempts = 0;
    do{
      FMEHttpResponse response;
      
      try{
        String url = remoteEngineInfo.getUrl() + "/fmeapiv4/remoteengines/configuration/encryption/keyfile";
        
        Map<String, String> header = new HashMap<String, String>();
        header.put("Accept", "application/json");
        header.put("Content-Type", "application/json");
        // getToken runs inside the try, so a failure to obtain a token is also treated as a 500.
        header.put("Authorization", "fmetoken token=" +
            remoteEngineTokenMgr.getToken(remoteEngineInfo, coreLogger, proxyConfig));
        
        response = this.httpClient.delete(url, header, proxyConfig);
      }catch(Exception e){
        coreLogger.error(e.getLocalizedMessage());
        // An exception becomes a synthetic 500 so that it reaches the default branch: logged as
        // 411656 and not retried.
        response = new FMEHttpResponse(e.getLocalizedMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e.getLocalizedMessage());
      }
      
      String responseString = response.getResponse();
      
      // Only 204 counts as success. Any other 2xx falls to the default branch and is logged as an
      // error.
      if(response.getHttpStatus() == HttpURLConnection.HTTP_NO_CONTENT){
        // DELETE completed successfully.
        coreLogger.inform(kResRemoteEngineRegistrationSuccessful, new Object []{remoteEngineInfo.getName(), remoteEngineInfo.getUrl()});
        doneRequest = true;
        succeeded = true;
        break;
      }else{
        switch(response.getHttpStatus()){
          case HttpURLConnection.HTTP_UNAUTHORIZED:
            //Remove the remote engine from the remote engine token manager
            remoteEngineTokenMgr.remove(remoteEngineInfo);
            numAttempts++;
            // The third 401 logs 411651 and the loop then exits with false.
            if(numAttempts >= kMaxNumAttempts){
              coreLogger.error(kResRemoteEngineRegistrationAuthFailure, new Object []{remoteEngineInfo.getName(), remoteEngineInfo.getUrl()});
            }
            break;
          default:
            coreLogger.error(kResRemoteEngineEncryptionKeyUpdateFailure, new Object []{remoteEngineInfo.getName(), remoteEngineInfo.getUrl(), responseString});
            doneRequest = true;
        }
      }
    }while(!doneRequest && numAttempts < kMaxNumAttempts);
    return succeeded;
  }
  
  /**
   * Sets the encryption key to the file path provided.
   * 
   * @return True if successful; false otherwise.
   */
  private boolean uploadKeyFileRequest(){
    boolean succeeded   = false;
    boolean doneRequest = false;
    int numAttempts = 0;
    do{
      FMEHttpResponse response;
      
      try{
        String url = remoteEngineInfo.getUrl() + "/fmeapiv4/remoteengines/configuration/encryption/keyfile";
        
        Map<String, String> header = new HashMap<String, String>();
        header.put("Accept", "application/json");
        header.put("Authorization", "fmetoken token=" +
            remoteEngineTokenMgr.getToken(remoteEngineInfo, coreLogger, proxyConfig));
        
        Map<String, String> formData = new HashMap<String, String>();
        List<File> encryptionKeyFiles = new ArrayList<File>();
        File keyFile = new File(keyFilePath);
        // If the file no longer exists, the multipart part is still sent, but with no files.
        if(keyFile.exists()){
          encryptionKeyFiles.add(keyFile);
        }
        MultipartFileRequest uploadEncryptionKeyFiles = 
            new MultipartFileRequest("encryptionKeyFile", encryptionKeyFiles);
        List<MultipartFileRequest> uploadFiles = List.of(uploadEncryptionKeyFiles);
        response = this.httpClient.post(url, header, formData, uploadFiles, proxyConfig);
      }catch(Exception e){
        coreLogger.error(e.getLocalizedMessage());
        response = new FMEHttpResponse(e.getLocalizedMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e.getLocalizedMessage());
      }
      
      String responseString = response.getResponse();
      
      if(response.getHttpStatus() == HttpURLConnection.HTTP_NO_CONTENT){
        // POST completed successfully.
        coreLogger.inform(kResRemoteEngineRegistrationSuccessful, new Object []{remoteEngineInfo.getName(), remoteEngineInfo.getUrl()});
        doneRequest = true;
        succeeded = true;
        break;
      }else{
        switch(response.getHttpStatus()){
          case HttpURLConnection.HTTP_UNAUTHORIZED:
            //Remove the remote engine from the remote engine token manager
            remoteEngineTokenMgr.remove(remoteEngineInfo);
            numAttempts++;
            if(numAttempts >= kMaxNumAttempts){
              coreLogger.error(kResRemoteEngineRegistrationAuthFailure, new Object []{remoteEngineInfo.getName(), remoteEngineInfo.getUrl()});
            }
            break;
          default:
            coreLogger.error(kResRemoteEngineEncryptionKeyUpdateFailure, new Object []{remoteEngineInfo.getName(), remoteEngineInfo.getUrl(), responseString});
            doneRequest = true;
        }
      }
    }while(!doneRequest && numAttempts < kMaxNumAttempts);
    return succeeded;
  }
  
}
