package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmewebservices.FMEHttpResponse;
import COM.elrolix.fmewebservices.FMEServerHttpUtils;
import COM.elrolix.fmewebservices.FMEWebServiceException;
import COM.elrolix.utility.ds.MultipartFileRequest;

import java.util.List;
import java.util.Map;

/**
 * Wraps FMEServerHttpUtils with timeouts read once from the configuration. The multipart POST uses
 * its own timeout, and every other call uses the standard one.
 */
public class RemoteEngineHttpClient {

  private int httpSocketTimeout;
  
  private int httpPostMultiSocketTimeout;
  
  public RemoteEngineHttpClient (Configuration config) {
    try {
      // Defaults to 90 when the key is unset, and falls back to 90 when the value is not an
      // integer.
      httpSocketTimeout = config.getOptIntOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_CLIENT_SOCKET_TIMEOUT, 90);
    } catch (NumberFormatException e) {
      httpSocketTimeout = 90;
    }
    
    try {
      // Defaults to 3600, with the same fallback for a non-integer value. This timeout is used
      // only by the multipart post.
      httpPostMultiSocketTimeout = config.getOptIntOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_CLIENT_POST_MULTI_SOCKET_TIMEOUT, 3600);
    } catch (NumberFormatException e) {
      httpPostMultiSocketTimeout = 3600;
    }
  }
  
  /**
   * Perform an HTTP GET
   * @param url location to send request to
   * @return response from the request which will have a message and an HTTP status
   */
  public FMEHttpResponse get(String url, final IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
    // Perform the request.
    return FMEServerHttpUtils.get(url, proxyConfig, httpSocketTimeout);
  }

  /**
   * Perform an HTTP GET
   * @param url location to send request to
   * @param header headers for the request
   * @return response from the request which will have a message and an HTTP status
   */
  public FMEHttpResponse get(String url, Map<String, String> header, final IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
    // Perform the request.
    return FMEServerHttpUtils.get(url, header, proxyConfig, httpSocketTimeout);
  }
  
  /**
   * Perform an HTTP POST
   * @param url location to send request to
   * @param header headers for the request
   * @param formData form data for the request
   * @param fileRequest the files to be uploaded
   * @return response from the request which will have a message and an HTTP status
   */
  public FMEHttpResponse post(String url, Map<String, String> header, Map<String, String> formData, List<MultipartFileRequest> fileRequest, final IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
    // File uploads use the multipart timeout, not the standard one.
    return FMEServerHttpUtils.post(url, header, formData, fileRequest, proxyConfig, httpPostMultiSocketTimeout);
  }
  
  /**
   * Perform an HTTP POST
   * @param url location to send request to
   * @param header headers for the request
   * @param postData form data for the request
   * @return response from the request which will have a message and an HTTP status
   */
  public FMEHttpResponse post (String url, Map<String, String> header, String postData, final IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
    // A string body uses the standard timeout even though it is a POST.
    return FMEServerHttpUtils.post(url, header, postData, proxyConfig, httpSocketTimeout);
  }
  
  /**
   * Perform an HTTP DELETE
   * @param url location to send request to
   * @param header headers for the request
   * @return response from the request which will have a message and an HTTP status
   * @throws FMEWebServiceException 
   */
  public FMEHttpResponse delete (String url, Map<String, String> header, final IFMEProxyConfig proxyConfig) throws FMEWebServiceException {
    return FMEServerHttpUtils.delete(url, header, proxyConfig, httpSocketTimeout);
  }
  
}
