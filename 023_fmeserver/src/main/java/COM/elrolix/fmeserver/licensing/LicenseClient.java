/*
 * Handles the network side of getting a license. fetchLicenseServerConnectionInfo downloads a JSON
 * descriptor that gives a license path and SNS credentials. submitRequestToGenerateLicenseFile
 * publishes a JSON license request to that SNS topic. fetchStatusFileFromLicenseServer polls a
 * status file until its requestId matches, and fetchLicenseFileFromLicenseServer downloads the
 * license to a temporary file and moves it over the configured path. LicenseRequestClient calls
 * them in that order; they share the protected machine code, machine key and build version.
 * Server-side file names use the machine code with its hyphens removed.
 */
package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.proxy.AwsNetworkProxyHelper;
import COM.elrolix.fmewebservices.FMEHttpResponse;
import COM.elrolix.fmewebservices.FMEServerHttpUtils;
import COM.elrolix.fmewebservices.FMEWebServiceException;
import COM.elrolix.utility.MessageLogger;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.PublishRequest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseClient implements IFMEServerInternalConstants {
 
  protected MessageLogger logger;
  /**
   * Stored with every hyphen removed, so AB-CD-12 becomes ABCD12.
   */
  protected String        machineCode;
  protected String        machineKey;
  /**
   * Final destination of the license; downloads are staged at this path plus .tmp.
   */
  private final String    licenseFilePath;
  /**
   * Base URL; descriptor, status and license paths are appended to it.
   */
  private final String    licenseServerURI;
  protected String        fmeBuildVersion;

  public LicenseClient(MessageLogger logger, String machineCode, String machineKey, String licenseFilePath, String licenseServerURI, String fmeBuildVersion) {
    this.logger = logger;
    // machineCode must not be null, because prettyUpCode calls replace on it.
    this.machineCode = prettyUpCode(machineCode);
    this.machineKey = machineKey;
    this.licenseFilePath = licenseFilePath;
    this.licenseServerURI = licenseServerURI;
    this.fmeBuildVersion = fmeBuildVersion;
  }

  /**
   * Each failure becomes an FMEServerException. A transport error gives message 409006, a non-2xx
   * status gives 409004 after the code and body are logged, and a missing or malformed JSON field
   * gives 409005.
   */
  protected LicenseRequestConnectionInfo fetchLicenseServerConnectionInfo(IFMEProxyConfig proxyConfig) throws FMEServerException {
    // The descriptor is a fixed file name directly under the server URI.
    String url = this.licenseServerURI + "/fd051bfa60f85550ce1bee32f62f5239.json";
    FMEHttpResponse httpResponse = null;
    try {
      httpResponse = FMEServerHttpUtils.get(url, proxyConfig);
    }catch(FMEWebServiceException e) {
      logger.error(e.getLocalizedMessage());
      logger.logStackTrace(e);
      throw new FMEServerException(logger.getMessageResourceString(409006));
    }

    int status = httpResponse.getHttpStatus();
    if (status < 200 || status >= 300) {
      String errorPhrase = httpResponse.getResponse();
      int errorCode = httpResponse.getHttpStatus();
      logger.error(409012, (Object) errorCode, (Object) errorPhrase);
      throw new FMEServerException(logger.getMessageResourceString(409004));
    }

    String license_path;
    String topic_arn;
    String access_key;
    String secret_key;
    try {
      // Expects an fme_server object holding license_path and an sns_credentials object with
      // topic_arn, access_key and secret_key; getJSONObject and getString throw JSONException when
      // any of them is missing.
      JSONObject json_response = new JSONObject(httpResponse.getResponse());
      JSONObject json_fme_server = json_response.getJSONObject("fme_server");
      license_path = json_fme_server.getString("license_path");
      JSONObject json_sns_credentials = json_fme_server.getJSONObject("sns_credentials");
      topic_arn = json_sns_credentials.getString("topic_arn");
      access_key = json_sns_credentials.getString("access_key");
      secret_key = json_sns_credentials.getString("secret_key");
    } catch (JSONException e) {
      logger.error(e.getLocalizedMessage());
      logger.logStackTrace(e);
      throw new FMEServerException(logger.getMessageResourceString(409005));
    }

    return new LicenseRequestConnectionInfo(access_key, secret_key, topic_arn, license_path);
  }

  /**
   * Pairs the machine code and key with a fresh random UUID string, so two calls never share a
   * requestId.
   */
  protected static LicenseRequestCode getLicenseRequestCode(String machineCode, String machineKey) {
    String requestID = UUID.randomUUID().toString();
    return new LicenseRequestCode(machineCode, machineKey, requestID);
  }

  /**
   * Makes at most maxNumRetries download attempts, pausing one second after each failure, and
   * returns true at the first 2xx response. A value of 0 or less returns false without any
   * request. The counter rises in finally, so exceptions also use up an attempt.
   */
  protected boolean fetchLicenseFileFromLicenseServer(String licensePath, String code, int maxNumRetries, IFMEProxyConfig proxyConfig) {
    
    long kRetryDelayMillis = 1000;

    // Downloading to a side file means a non-2xx response never overwrites the existing license;
    // only the move below replaces it.
    String tmpLicenseFilePath = licenseFilePath + ".tmp";
    File tmpLicenseFile = new File(tmpLicenseFilePath);
    File licenseFile = new File(licenseFilePath);
    
    boolean licenseFetched = false;
    int attemptCount = 0;
    while (!licenseFetched && attemptCount < maxNumRetries) {
      logger.inform(409009);
      try {
        // The URL has the form base/licensePath/FMELicense-<code>-license.fmelic, so code AB-12
        // gives FMELicense-AB12-license.fmelic.
        FMEHttpResponse httpResponse = FMEServerHttpUtils.getFile(this.licenseServerURI + "/" + licensePath + "/FMELicense-" + prettyUpCode(code) + "-license.fmelic", tmpLicenseFilePath, proxyConfig);

        int status = httpResponse.getHttpStatus();
        if (status >= 200 && status < 300) {
          licenseFetched = true;
          
          try {
            // REPLACE_EXISTING lets the new file overwrite a current license; a move error is
            // logged and the result stays true.
            Files.move(tmpLicenseFile.toPath(), licenseFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
          }catch(Exception e) {
            logger.error(409058, e.getLocalizedMessage());
          }
          
          logger.inform(409011);
        } else {
          
          // Try to delete temp file
          try {
            // Removes whatever the rejected response wrote before the next attempt; a failed
            // delete is only logged.
            Files.delete(tmpLicenseFile.toPath());
          }catch(Exception e) {
            logger.error(409057, e.getLocalizedMessage());
          }
          logger.inform(409010);
          try {
            // Interruption is caught and ignored, and the loop carries on.
            Thread.sleep(kRetryDelayMillis);
          } catch (InterruptedException e) {
          }
        }
      } catch (Exception e) {
        // Transport and I/O errors are logged at inform level and count as a failed attempt.
        logger.inform(e.getLocalizedMessage());
        try {
          Thread.sleep(kRetryDelayMillis);
        } catch (InterruptedException ie) {
        }
      } finally {
        attemptCount++;
      }
    }
    return licenseFetched;
  }

  /**
   * Builds an SNS client from the descriptor's key pair and the proxy-aware client configuration,
   * then publishes the output of generateJsonRequest to the topic.
   */
  protected void submitRequestToGenerateLicenseFile(LicenseRequestConnectionInfo lri, LicenseRequestMessage lrm, IFMEProxyConfig proxyConfig) throws FMEServerException {
    AWSCredentials credentials = new BasicAWSCredentials(lri.getAccessKey(), lri.getSecretKey());
    ClientConfiguration clientConfiguration = AwsNetworkProxyHelper.getClientConfiguration(proxyConfig);
    AmazonSNSClient sns = new AmazonSNSClient(credentials, clientConfiguration);
    
    String topicARN = lri.getTopicARN();
    // An ARN splits on colons as arn, partition, service, region, account, resource. So
    // arn:aws:sns:us-west-2:123456789012:t gives us-west-2. Fewer than four parts throws
    // ArrayIndexOutOfBoundsException.
    String region = topicARN.split(":")[3];
    if (!region.isEmpty()) {
      // The endpoint host is built from the ARN's region instead of the client default.
      sns.setEndpoint("sns." + region + ".amazonaws.com");
      String licenseRequest = generateJsonRequest(lrm, this.fmeBuildVersion);
      PublishRequest publishRequest = new PublishRequest(topicARN, licenseRequest);
      sns.publish(publishRequest);
      sns.shutdown();
    }
    else {
      // An empty region segment gives message 409007, and nothing is published.
      throw new FMEServerException(logger.getMessageResourceString(409007));
    }
  }

  /**
   * Polls the .status file up to maxNumRetries times, one second apart, and returns the first
   * response whose requestId matches, ignoring case. The result is success only when status equals
   * success, ignoring case, and it carries the server's message. When attempts run out it returns
   * failure with message 409022.
   */
  protected LicenseRequestStatusResponse fetchStatusFileFromLicenseServer(String licensePath, String code, String requestId, int maxNumRetries, IFMEProxyConfig proxyConfig) {
    
    long kRetryDelayMillis = 1000;
    
    int attemptCount = 0;
    while (attemptCount < maxNumRetries) {
      logger.inform(409021);
      try {
        // Same URL form as the license download, but ending in -license.status.
        FMEHttpResponse httpResponse = FMEServerHttpUtils.get(this.licenseServerURI + "/" + licensePath + "/FMELicense-" + prettyUpCode(code) + "-license.status", proxyConfig);

        int status = httpResponse.getHttpStatus();
        if (status < 200 || status >= 300) {
          logger.inform(409020);
          try {
            Thread.sleep(kRetryDelayMillis);
          } catch (InterruptedException e) {
          }
          // continue still runs the finally block, so a non-2xx response uses up an attempt.
          continue;
        }
        
        JSONObject json_response = new JSONObject(httpResponse.getResponse());
        String str_requestId = json_response.getString("requestId");
        // A status file with another requestId is handled like a missing one: pause and poll
        // again.
        if(!requestId.equalsIgnoreCase(str_requestId)) {
          logger.inform(409020);
          try {
            Thread.sleep(kRetryDelayMillis);
          } catch (InterruptedException e) {
          }
          continue;
        }
        String str_message = json_response.getString("message");
        String str_status = json_response.getString("status");
        if(str_status.equalsIgnoreCase("success")) {
          return new LicenseRequestStatusResponse(true, str_message);
        }else {
          return new LicenseRequestStatusResponse(false, str_message);
        }
      } catch (Exception e) {
        logger.inform(e.getLocalizedMessage());
        try {
          Thread.sleep(kRetryDelayMillis);
        } catch (InterruptedException ie) {
        }
      } finally {
        attemptCount++;
      }
    }
    return new LicenseRequestStatusResponse(false, logger.getMessageResourceString(409022));
  }

  /**
   * String fields come through the message getters, which turn null into an empty string, so those
   * keys are always present. The product name is a fixed constant. fmeBuildVersion is not
   * normalised, and org.json's put removes a key whose value is null.
   */
  protected static String generateJsonRequest(LicenseRequestMessage lrm, String fmeBuildVersion) {
    JSONObject json = new JSONObject();

    json.put("salesSource", lrm.getSalesSource());
    json.put("firstName", lrm.getFirstName());
    json.put("lastName", lrm.getLastName());
    json.put("email", lrm.getEmail());
    json.put("code", lrm.getCode());
    json.put("machineKey", lrm.getMachineKey());
    json.put("requestId", lrm.getRequestId());
    json.put("productName", "FME Server Standard Edition");
    json.put("serialNumber", lrm.getSerialNumber());
    json.put("category", lrm.getCategory());
    json.put("company",lrm.getCompany());
    json.put("industry",lrm.getIndustry());
    json.put("subscribeToUpdates",lrm.getSubscribeToUpdates());
    json.put("fmeServerUri",lrm.getFmeServerUri());
    json.put("fmeBuild", fmeBuildVersion);
    json.put("publicIp",lrm.getPublicIp());
    return json.toString();
  }
  
  /**
   * Removes every hyphen; a null code throws NullPointerException.
   */
  private static String prettyUpCode(String code) {
    return code.replace("-", "");
  }

}
