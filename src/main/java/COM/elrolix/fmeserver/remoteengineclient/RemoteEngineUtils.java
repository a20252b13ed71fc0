package COM.elrolix.fmeserver.remoteengineclient;

import COM.elrolix.fmeserver.JobRequest;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.jobs.IJobQueue;
import COM.elrolix.utility.MessageLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

public class RemoteEngineUtils {
	
	/**
	 * Perform application/x-www-form-urlencoded encoding on a URL String
	 * @param value URL String
	 * @return Encoded URL String
	 * @throws UnsupportedEncodingException declared for callers; UTF-8 is always available.
	 */
	public static String urlEncode(String value) throws UnsupportedEncodingException {
		value = URLEncoder.encode(value, StandardCharsets.UTF_8);
		// Special case to handle spaces as URLEncoder replaces spaces with "+"
		value = value.replaceAll("\\+", "%20");
		return value;
	}
	
	public static String stripTrailingForwardSlash(String str) {
		 // Null or blank input gives "". Whitespace is trimmed first, and only one trailing slash
		 // is removed: "a//" gives "a/".
		 return StringUtils.removeEnd(StringUtils.stripToEmpty(str), "/");
	 }
	
	public static String stripTrailingForwardBackSlash(String str) {
		 // The slash is removed before the backslash, so "a\/" gives "a" but "a/\" gives "a/".
		 return StringUtils.removeEnd(StringUtils.removeEnd(StringUtils.stripToEmpty(str), "/"), "\\");
	}
	
	/**
	 * Informs the job queue of the job which is being archived
	 */
	public static void archiveJob(MessageLogger logger, IJobQueue jobQueue, JobRequest job) {
		try {
			// Failures are logged with a stack trace and not rethrown, so the caller carries on.
			jobQueue.archiveJob(job);
		} 
		catch (FMEServerException e) {
			logger.error(e.getLocalizedMessage());
			logger.logStackTrace(e);
		}
	}

}
