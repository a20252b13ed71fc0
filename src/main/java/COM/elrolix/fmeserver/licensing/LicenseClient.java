/*
 * Requests and installs licenses from a remote license server. fetchLicenseServerConnectionInfo
 * reads a fixed JSON file from the server to get SNS credentials, a topic ARN and a license path.
 * submitRequestToGenerateLicenseFile uses the credentials and topic to publish a JSON license
 * request. The two polling methods use the license path to look for files named after the
 * dash-free request code: a status file matched to the request id, and the license file itself,
 * which is downloaded to a temporary file before replacing the installed one.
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

public class LicenseClient implements IFMEServerInternalConstants
{
	protected MessageLogger logger;
	/**
	 * Always held without dashes. The constructor passes it through prettyUpCode, so the value
	 * given must be non-null.
	 */
	protected String machineCode;
	protected String machineKey;

	/**
	 * Destination of the installed license. The download goes first to a sibling file with ".tmp"
	 * appended.
	 */
	private final String licenseFilePath;
	private final String licenseServerURI;
	protected String fmeBuildVersion;

	public LicenseClient(MessageLogger logger, String machineCode,
						 String machineKey, String licenseFilePath,
						 String licenseServerURI, String fmeBuildVersion)
	{
		this.logger = logger;
		// Ensure consistent format for machine code
		this.machineCode = prettyUpCode(machineCode);
		this.machineKey = machineKey;
		this.licenseFilePath = licenseFilePath;
		this.licenseServerURI = licenseServerURI;
		this.fmeBuildVersion = fmeBuildVersion;
	}

	/**
	 * Any response with a 2xx status is parsed as JSON. A missing key or malformed body becomes an
	 * FMEServerException with the parse-failure message. Any other status logs the code and body
	 * and throws the not-found message. Network errors throw the fetch-failure message.
	 */
	protected LicenseRequestConnectionInfo fetchLicenseServerConnectionInfo(IFMEProxyConfig proxyConfig) throws FMEServerException
    {
		String url = licenseServerURI + "/fd051bfa60f85550ce1bee32f62f5239.json";

		FMEHttpResponse response;
		try
		{
			response = FMEServerHttpUtils.get(url, proxyConfig);
		}
		catch (FMEWebServiceException e) {
			logger.error(e.getLocalizedMessage());
			logger.logStackTrace(e);
			throw new FMEServerException(logger.getMessageResourceString(kResLicMgrLicenseRequestInfoFetchFailure));
		}

		// Check the response.
		int status = response.getHttpStatus();
		if (status >= 200 && status < 300)
		{
			// Success
			String access_key;
			String secret_key;
			String topic_arn;
			String license_path;
			// Extract the key and secret from the response
			try
			{
				// Expected shape: {"fme_server": {"license_path": ..., "sns_credentials":
				// {"topic_arn": ..., "access_key": ..., "secret_key": ...}}}. All four strings are
				// required.
				JSONObject json_response = new JSONObject(response.getResponse());
				JSONObject json_fme_server = json_response.getJSONObject("fme_server");
				license_path = json_fme_server.getString("license_path");
				JSONObject json_sns_credentials = json_fme_server.getJSONObject("sns_credentials");
				topic_arn = json_sns_credentials.getString("topic_arn");
				access_key = json_sns_credentials.getString("access_key");
				secret_key = json_sns_credentials.getString("secret_key");
			}
			catch (JSONException e)
			{
				logger.error(e.getLocalizedMessage());
				logger.logStackTrace(e);
				throw new FMEServerException(logger.getMessageResourceString(kResLicMgrLicenseRequestInfoParseFailure));
			}

			return new LicenseRequestConnectionInfo(access_key, secret_key, topic_arn, license_path);
		}
		else
		{
			// Request failed
			String errorPhrase = response.getResponse();
			int errorCode = response.getHttpStatus();
			logger.error(kResLicMgrResponseError, new Object[]{Integer.valueOf(errorCode), errorPhrase});
			throw new FMEServerException(logger.getMessageResourceString(kResLicMgrGetConnectionInfoFileNotFoundFailure));
		}
	}

	// Get a random unique identifier
    protected static LicenseRequestCode getLicenseRequestCode(String machineCode, String machineKey) {
		String requestID = UUID.randomUUID().toString();
		return new LicenseRequestCode(machineCode, machineKey, requestID);
	}

	/**
	 * Makes at most maxNumRetries download attempts, with a 1-second pause after each failed one,
	 * and returns whether a 2xx response was received. If maxNumRetries is 0 or negative, no
	 * request is made and false is returned. For example, maxNumRetries of 5 with the file never
	 * available gives five GETs and about five seconds of waiting.
	 */
	protected boolean fetchLicenseFileFromLicenseServer(String licensePath, String code,
													 int maxNumRetries, IFMEProxyConfig proxyConfig)
	{
		final long kRetryDelayMillis = 1000;

		// Downloading into a temporary file keeps the existing license intact when the download
		// fails or the server answers with an error.
		String tmpLicenseFilePath = licenseFilePath + ".tmp";
		File tmpLicenseFile = new File(tmpLicenseFilePath);
		File licenseFile = new File(licenseFilePath);
		boolean licenseFetched = false;
		int attemptCount = 0;
		while (!licenseFetched && attemptCount < maxNumRetries)
		{
			logger.inform(kResLicMgrFetchingLicense, new Object[0]);
			try
			{
				// URL form: <licenseServerURI>/<licensePath>/FMELicense-<code without
				// dashes>-license.fmelic.
				FMEHttpResponse response = FMEServerHttpUtils.getFile(
						licenseServerURI + "/" + licensePath + "/FMELicense-"
						+ prettyUpCode(code)
						+ "-license.fmelic",
						tmpLicenseFilePath,
						proxyConfig);
				int status = response.getHttpStatus();
				if (status >= 200 && status < 300)
				{
					// Success
					licenseFetched = true;

					// Only replace the existing license file if the tmp file is successfully fetched
					try
					{
						Files.move(
								tmpLicenseFile.toPath(),
								licenseFile.toPath(),
								StandardCopyOption.REPLACE_EXISTING
						);
					}
					catch (Exception e)
					{
						logger.error(kResLicMgrFileRenameError, new Object[]{e.getLocalizedMessage()});
					}

					logger.inform(kResLicMgrLicenseInstalled, new Object[0]);
				}
				else
				{
					try
					{
						// A non-2xx response may still have written a body to the temporary file,
						// so it is removed before the retry.
						Files.delete(tmpLicenseFile.toPath());
					}
					catch (Exception e)
					{
						logger.error(kResLicMgrFileDeleteError, new Object[]{e.getLocalizedMessage()});
					}
					logger.inform(kResLicMgrLicenseNotYetAvailable, new Object[0]);
					try
					{
						Thread.sleep(kRetryDelayMillis);
					}
					catch (InterruptedException e)
					{
						// Catching the interrupt clears the thread's interrupted status. The
						// continue still passes through the finally block, so the attempt is
						// counted.
						continue;
					}
				}
			}
			catch (Exception e)
			{
				logger.inform(e.getLocalizedMessage());
				try
				{
					Thread.sleep(kRetryDelayMillis);
				} catch (InterruptedException e1)
				{
					continue;
				}
			} finally
			{
				// Incrementing in finally counts every attempt, whether it succeeded, failed,
				// threw or was interrupted. This keeps the loop bounded.
				++attemptCount;
			}

		}
		return licenseFetched;
	}

	/**
	 * Credentials and the proxy-aware client configuration come from the connection info and
	 * proxyConfig. The request body is built by generateJsonRequest with this client's build
	 * version.
	 */
	protected void submitRequestToGenerateLicenseFile(LicenseRequestConnectionInfo lri, LicenseRequestMessage lrm, IFMEProxyConfig proxyConfig) throws FMEServerException
	{
		AWSCredentials credentials = new BasicAWSCredentials(lri.getAccessKey(), lri.getSecretKey());
		ClientConfiguration clientConfiguration = AwsNetworkProxyHelper.getClientConfiguration(proxyConfig);
		AmazonSNSClient sns = new AmazonSNSClient(credentials, clientConfiguration);

		String topicARN = lri.getTopicARN();
		// The region is the fourth colon-separated field of the ARN. For example,
		// "arn:aws:sns:us-west-2:123:topic" gives "us-west-2" and the endpoint
		// "sns.us-west-2.amazonaws.com". An ARN with fewer than four fields throws
		// ArrayIndexOutOfBoundsException here.
		String region = topicARN.split(":")[3];
		if (region.isEmpty())
		{
			throw new FMEServerException(logger.getMessageResourceString(kResLicMgrUnableSetRegion));
		}
		sns.setEndpoint("sns." + region + ".amazonaws.com");

		// Format the request information
		String licenseRequest = generateJsonRequest(lrm, fmeBuildVersion);

		PublishRequest publishRequest = new PublishRequest(topicARN, licenseRequest);

		sns.publish(publishRequest);
		sns.shutdown();
	}

	/**
	 * Polls the status file up to maxNumRetries times, one second apart. It returns success only
	 * when the file's requestId matches requestId and its status is "success", both compared
	 * case-insensitively. When all attempts run out, it returns a failure carrying the timed-out
	 * message.
	 */
	protected LicenseRequestStatusResponse fetchStatusFileFromLicenseServer(
			String licensePath, String code, String requestId, int maxNumRetries, IFMEProxyConfig proxyConfig
	)
	{
		final long kRetryDelayMillis = 1000;
		int attemptCount = 0;

		while (attemptCount < maxNumRetries)
		{
			logger.inform(kResLicMgrFetchingStatus, new Object[0]);
			try
			{
				FMEHttpResponse response = FMEServerHttpUtils.get(
						licenseServerURI + "/"
								+ licensePath
								+ "/FMELicense-" + prettyUpCode(code)
								+ "-license.status",
						proxyConfig
				);
				int status = response.getHttpStatus();
				if (status >= 200 && status < 300)
				{
					// Success
					JSONObject json_response = new JSONObject(response.getResponse());
					String str_requestId = json_response.getString("requestId");
					// A different requestId means the file belongs to an earlier request, so
					// polling continues. requestId must be non-null.
					if (requestId.equalsIgnoreCase(str_requestId))
					{
						String str_message = json_response.getString("message");
						String str_status = json_response.getString("status");
						if (str_status.equalsIgnoreCase("success"))
						{
							// License file request succeeded
							return new LicenseRequestStatusResponse(true, str_message);
						}

						// Any status other than "success" ends polling at once with a failure and
						// the server's message. Retrying would not change it.
						return new LicenseRequestStatusResponse(false, str_message);
					}
					else
					{
						// RequestId differs from current in-process request, still waiting to acquire response
						logger.inform(kResLicMgrStatusNotYetAvailable, new Object[0]);
						try
						{
							Thread.sleep(kRetryDelayMillis);
						}
						catch (InterruptedException e)
						{
							continue;
						}
					}
				}
				else
				{
					logger.inform(kResLicMgrStatusNotYetAvailable, new Object[0]);
					try
					{
						Thread.sleep(kRetryDelayMillis);
					}
					catch (InterruptedException e)
					{
						continue;
					}
				}
			}
			catch (Exception e)
			{
				// Network failures and JSON errors, such as a missing requestId, message or status
				// key, land here and are retried like an unavailable file.
				logger.inform(e.getLocalizedMessage());
				try
				{
					Thread.sleep(kRetryDelayMillis);
				} catch (InterruptedException e1)
				{
					continue;
				}
			} finally
			{
				++attemptCount;
			}
		}

		return new LicenseRequestStatusResponse(false, logger.getMessageResourceString(kResLicMgrStatusRequestTimedOut));
	}

	/**
	 * Builds a flat JSON object from the request message. The product name is fixed, and the build
	 * version is taken from the parameter rather than from the message.
	 */
	protected static String generateJsonRequest(LicenseRequestMessage lrm, String fmeBuildVersion)
	{
		JSONObject json = new JSONObject();
		json.put("firstName", lrm.getFirstName());
		json.put("lastName", lrm.getLastName());
		json.put("email", lrm.getEmail());
		json.put("code", lrm.getCode());
		json.put("machineKey", lrm.getMachineKey());
		json.put("requestId", lrm.getRequestId());
		json.put("productName", "FME Flow Standard Edition");
		json.put("serialNumber", lrm.getSerialNumber());
		json.put("jobTitle", lrm.getJobTitle());
		json.put("company", lrm.getCompany());
		json.put("industry", lrm.getIndustry());
		json.put("subscribeToUpdates", lrm.getSubscribeToUpdates());
		json.put("fmeServerUri", lrm.getFmeServerUri());
		json.put("fmeBuild", fmeBuildVersion);
		json.put("publicIp", lrm.getPublicIp());

		return json.toString();
	}

	/**
	 * Ensures the code is in consistent format by removing dashes
	 */
	private static String prettyUpCode(String code) {

		// For example, "AB-12-CD" becomes "AB12CD". The stored machine code and the file names
		// built from request codes then match whether or not the input had dashes.
		return code.replace("-", "");

	}
}
