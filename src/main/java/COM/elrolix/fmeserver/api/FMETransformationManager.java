/*
 * Turns each job-management call into a named request message on the channel helper, fills it with
 * string parameters, sends it with genericRequest and reads the typed answer (job id, job list,
 * count, boolean, log info) from the reply. Each method follows the same order: create the
 * message, append its parameters, then send it. The scheduling and stream-based overloads end in
 * the string-based submitJob, so validation and the JOB_REQUEST message are built in one place.
 * List and count queries share appendJobFilter, which packs a status and an optional user into a
 * "jobFilter" string map. List queries also pass through parseJobDirectives for the limit and
 * published-parameter options.
 */
package COM.elrolix.fmeserver.api;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * The IFMETransformationManager class exposes methods which allow clients to
 * query and modify the state of a FMEServer TransformationManager instance.
 * Clients may submit jobs to a TransformationManager instance, retrieve results
 * of jobs, and alter queued jobs.
 * 
 */
public class FMETransformationManager extends FMEBaseTransformationManager implements
		IFMETransformationManager, IFMEServerMessageConstants
{
	/**
	 * This constructor is called internally to build a
	 * FMETransformationManager object.
	 */
	FMETransformationManager( FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper )
			throws FMEServerException
	{
		// Every method below works through channelHelper_, which builds and sends messages, and
		// resourceHelper_, which words exception texts; both are reached from the base class.
		super( resourceHelper, channelHelper );
	}
	
    /** {@inheritDoc} */
	@Override
	public long submitJob( String subsectionName, String request, Map<String, Object> directives )
		throws FMEServerException
	{
		// ensure that the validity of the args -- if invalid then this
		// method will throw an exception
		validateJobRequest( subsectionName, request );

		// create a new message
		IFMEServerRequestMessage requestMsg = channelHelper_.createRequestMessage(
				"JOB_REQUEST", directives, new Hashtable() );

		// append parameters
		requestMsg.appendString( "keyword", subsectionName );
		// Both strings are appended only after validateJobRequest has passed. Directives enter the
		// message when it is created rather than as appended strings, and that is how
		// scheduleJob's secondsFromNow reaches the server.
		requestMsg.appendString( "request", request );

		// send the request to the server
		return channelHelper_.genericRequest(requestMsg, 
				IFMEServerRequestMessage.RequestType.SUBMITJOB ).getJobID();
	}
	
    /** {@inheritDoc} */
	@Override
	public long scheduleJob(String subsectionName, String request, long secondsFromNow, Map<String, Object> directives)
		throws FMEServerException
	{
		// add secondsFromNow to the directives
		if ( directives == null )
			directives = new Hashtable<String, Object>();
		// The map holds Objects, so the delay is boxed; e.g. 300 becomes the Long 300 under
		// "secondsFromNow". A null map is replaced first so that put has a target.
		directives.put("secondsFromNow", Long.valueOf( secondsFromNow ) );
		
		// A scheduled job is an ordinary submission whose directives carry the delay, so it gets
		// the same validation and JOB_REQUEST message, and the returned value is the job id from
		// the reply.
		return submitJob( subsectionName, request, directives );
	}

    /** {@inheritDoc} */
	@Override
	public long scheduleJob( IFMETransformationRequest request, long secondsFromNow )
		throws FMEServerException
	{
		// The request object is flattened into its subsection, its string form and its TM
		// directives; the overload above puts secondsFromNow into that directives map.
		return scheduleJob( request.getSubsection(), request.toString(), 
				secondsFromNow, request.getTMDirectives() );
	}
	
    /** {@inheritDoc} */
	@Override
	public boolean getJobResult( long jobID, IFMETransformationResult result )
		throws FMEServerException
	{
		// create a new message
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"GET_JOB_RESULT_STRING");

		// append parameters
		request.appendString("jobID", 
				String.valueOf( jobID ) );

		// The job id travels as its decimal string, e.g. 42 becomes "42". getJobResult on the
		// reply fills the caller's result object and supplies the boolean returned here.
		return channelHelper_.genericRequest( request ).getJobResult( result );
	}
	
    /** {@inheritDoc} */
	@Override
	public void abortJob( long jobID )
		throws FMEServerException 
	{
		// create a new message
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"ABORT_JOB_REQUEST");

		// append parameters
		request.appendString("jobID", 
				String.valueOf( jobID ) );

		// The reply is not read; this method returns normally unless genericRequest throws.
		channelHelper_.genericRequest( request );
	}

    /** {@inheritDoc} */
	@Override
	public void abortJob( long jobID, String reason )
		throws FMEServerException 
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"ABORT_JOB_REQUEST");
		request.appendString("jobID", String.valueOf( jobID ) );
		// This is the same message as the one-argument overload plus "jobAbortReason", appended as
		// given without a null or empty check.
		request.appendString("jobAbortReason", reason );
		channelHelper_.genericRequest( request );
	}
	
    /** {@inheritDoc} */
	@Override
	public void abortJobs( Map<String, String> directives )
		throws FMEServerException
	{
		String directiveKey, directiveValue;
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"TM_ABORT_JOBS");
		
		// This check has to come before any selector lookup, because containsKey on a null map
		// would throw NullPointerException.
		if ( directives == null )
		{
			throw new FMEServerException(
				resourceHelper_.getMessageResourceString( 
						"QSInvalidParameter",
						new Object[] { "directives", "null" } ) );
		}

		// Only one selector is used, in this order: JOB_IDS, then JOB_USER, then JOB_CATEGORY.
		// JOB_CATEGORY also goes with JOB_IDS and JOB_USER: the server needs it to know which jobs
		// to abort.
		if ( directives.containsKey( "JOB_IDS" ) )
		{
			directiveKey = "JOB_IDS";
			directiveValue = directives.get( directiveKey );
			// A map such as a HashMap can hold JOB_IDS mapped to null; containsKey is then true
			// but there is no id list to send, so the entry is rejected.
			if ( directiveValue == null )
			{
				throw new FMEServerException(
					resourceHelper_.getMessageResourceString( 
							"QSInvalidParameter",
							new Object[] { "directives", directives } ) );
			}
			// The id list goes out as one string under "jobIDs" and is not parsed or checked on
			// this side.
			request.appendString(
					"jobIDs", 
					directiveValue );
			// Here the category is optional: a missing or null value just leaves "jobCategory"
			// out.
			if ( directives.get( "JOB_CATEGORY" ) != null )
				request.appendString( "jobCategory", directives.get( "JOB_CATEGORY" ) );
		}
		else if ( directives.containsKey( "JOB_USER" ) )
		{
			directiveKey = "JOB_USER";
			String userName = directives.get( directiveKey );
			// A null JOB_USER value is not an error: appendUserName then adds nothing, and the
			// request carries only the category, if one is given.
			appendUserName( request, userName );
			
			directiveKey = "JOB_CATEGORY";
			directiveValue = directives.get( directiveKey );
			if ( directiveValue != null )
			{
				request.appendString( 
						"jobCategory", directiveValue );
			}
		}
		else if ( directives.containsKey( "JOB_CATEGORY" ) )
		{
			directiveKey = "JOB_CATEGORY";
			directiveValue = directives.get( directiveKey );
			// In this branch the category is the only selector, so a null value is rejected
			// instead of skipped.
			if ( directiveValue == null )
			{
				throw new FMEServerException(
					resourceHelper_.getMessageResourceString( 
							"QSInvalidParameter",
							new Object[] { "directives", directives } ) );
			}
			request.appendString(
					"jobCategory", 
					directiveValue );
		}
		else
		{
			// Reached for a non-null map that has none of the three selector keys, e.g. an empty
			// map or one holding only JOB_LIMIT; nothing is sent.
			throw new FMEServerException(
				resourceHelper_.getMessageResourceString( 
						"QSInvalidParameter",
						new Object[] { "directives", directives } ) );
		}
	
		channelHelper_.genericRequest( request );
	}
	
	/**
	 * Parse the specified directives.
	 */
	private void parseJobDirectives( IFMEServerRequestMessage request, Map<String, String> directives )
		throws FMEServerException 
	{
        // This returns before the loop because entrySet on a null map would throw.
        if ( directives == null )
        {
			request.appendString(
					"jobLimit", "" );
			return;
        }
        
		// When JOB_LIMIT is absent an empty jobLimit is appended here, without touching the
		// caller's map. The server therefore gets "jobLimit" on every list query,
		// empty when no limit was given.
		if ( !directives.containsKey( "JOB_LIMIT" ) )
			request.appendString( "jobLimit", "" );
	 	
		// Each key must be JOB_LIMIT or JOB_EXCLUDE_PUB_PARAMS. The first other key ends the loop
		// with an exception, after earlier entries may already have been appended. Because the
		// exception reaches the caller before genericRequest, that message is not sent.
		for (Map.Entry<String, String> entry : directives.entrySet())
		{
			String directiveName = entry.getKey();
			String directiveValue = entry.getValue();
			
	        // This branch is reached only when JOB_LIMIT is present, so the empty jobLimit above
	        // and this one are never both appended for the same map.
	        if ( directiveName.equals( "JOB_LIMIT" ) )
	        {
	        	request.appendString( 
						"jobLimit", directiveValue );
	        	continue;
	        }
	        if ( directiveName.equals( "JOB_EXCLUDE_PUB_PARAMS" ) )
	        {
	        	// Values are forwarded unvalidated, renamed to the server's parameter names.
	        	request.appendString( 
						"jobExcludePubParams", directiveValue );
	        	continue;
	        }
	        // The error text carries the whole directives map, not just the key that was not
	        // recognized.
	        throw new FMEServerException(
				resourceHelper_.getMessage( 
						"QSInvalidParameter",
						"directives", directives ) );
		}
	}
	
    /** {@inheritDoc} */
	@Override
	public void deleteCompletedJobs( Map<String, String> directives )
		throws FMEServerException
	{
		String directiveKey, directiveValue;
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"TM_DELETE_JOBS" );
		
		// Unlike abortJobs, a null map is accepted here and sends an empty "jobIDs".
		if ( directives == null )
		{
			request.appendString( 
					"jobIDs", "" );
		}
		else if ( directives.containsKey( "JOB_IDS" ) )
		{
			// Selectors are tried in the order JOB_IDS, JOB_MAX_AGE_SECONDS, JOB_USER and the
			// first match wins; unlike abortJobs, no category is paired with any of them.
			directiveKey = "JOB_IDS";
			directiveValue = directives.get( directiveKey );
			if ( directiveValue == null )
			{
				throw new FMEServerException(
					resourceHelper_.getMessageResourceString( 
							"QSInvalidParameter",
							new Object[] { "directives", directives } ) );
			}
			request.appendString( 
					"jobIDs", 
					directiveValue );
		}
		else if ( directives.containsKey( "JOB_MAX_AGE_SECONDS" ) )
		{
			directiveKey = "JOB_MAX_AGE_SECONDS";
			directiveValue = directives.get( directiveKey );
			if ( directiveValue == null )
			{
				throw new FMEServerException(
					resourceHelper_.getMessageResourceString( 
							"QSInvalidParameter",
							new Object[] { "directives", directives } ) );
			}
			// The age is forwarded as text, so a non-numeric value is not caught before sending.
			request.appendString( 
					"jobMaxAgeSeconds", 
					directiveValue );
		}
		else if ( directives.containsKey( "JOB_USER" ) )
		{
			String userName = directives.get( "JOB_USER" );
			// A null user value appends nothing, which leaves this TM_DELETE_JOBS message with no
			// selector parameter.
			appendUserName( request, userName );
		}
		else
		{
			// An empty or unrecognised map is rejected here, while a null map is accepted above.
			throw new FMEServerException(
				resourceHelper_.getMessageResourceString( 
						"QSInvalidParameter",
						new Object[] { "directives", directives } ) );
		}
	
		channelHelper_.genericRequest( request );
	}
	
    /** {@inheritDoc} */
	@Override
	public ArrayList<IFMEJob> getCompletedJobs( Map<String, String> directives )
		throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"TM_GET_JOBS" );
		// The three status list queries differ only in the status passed here: "COMPLETED",
		// "QUEUED" or "RUNNING". A null user leaves JOB_USER out, so the filter holds only
		// JOB_STATUS.
		appendJobFilter( request, "COMPLETED", null );

		// parse directives
		parseJobDirectives( request, directives );
		
		// The filter and the directives share one TM_GET_JOBS message; getJobs reads the job list
		// from the reply.
		return channelHelper_.genericRequest( request ).getJobs();
	}

    /** {@inheritDoc} */
	@Override
	public long getNumJobs( Map<String, String> jobFilter )
		throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage( "TM_GET_NUMJOBS" );
		// Unlike the per-status counts, the caller's map becomes the filter unchanged, so
		// JOB_STATUS or JOB_USER entries must be supplied by the caller under the keys
		// appendJobFilter uses.
		request.appendStringMap( "jobFilter", jobFilter );
		return channelHelper_.genericRequest( request ).getNumber();
	}

    /** {@inheritDoc} */
	@Override
	public ArrayList<IFMEJob> getQueuedJobs( Map<String, String> directives )
		throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"TM_GET_JOBS");
		appendJobFilter( request, "QUEUED", null );

		// parse directives
		parseJobDirectives( request, directives );
		
		return channelHelper_.genericRequest( request ).getJobs();
	}
	
    /** {@inheritDoc} */
	@Override
	public ArrayList<IFMEJob> getRunningJobs( Map<String, String> directives )
		throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"TM_GET_JOBS");
		appendJobFilter( request, "RUNNING", null );

		// parse directives
		parseJobDirectives( request, directives );

		return channelHelper_.genericRequest( request ).getJobs();
	}
	
    /** {@inheritDoc} */
	@Override
	public ArrayList<IFMEEngine> getFMEEngines( Map<String, String> directives )
		throws FMEServerException
	{
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
                        "TM_GET_FMEENGINES");
        // This message carries no parameters; getFMEEngines reads the engine list from the reply.
        return channelHelper_.genericRequest( request ).getFMEEngines();
	}

    /** {@inheritDoc} */
	@Override
	public IFMEJob getJob( long jobID )
		throws FMEServerException
	{
		// create a new message
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"TM_GET_JOB");

		// append parameters
		request.appendString(
				"jobID", 
				String.valueOf( jobID ) );

		// The id is sent as a decimal string and the reply is read back as a single job.
		return channelHelper_.genericRequest( request ).getJob();
	}
	
    /** {@inheritDoc} */
	@Override
	public long getNumQueuedJobs( Map<String, String> directives )
		throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"TM_GET_NUMJOBS");
		// The count request carries only the status filter; jobLimit and the other list options
		// are not appended to counts.
		appendJobFilter( request, "QUEUED", null );
	
		return channelHelper_.genericRequest( request ).getNumber();
	}
	
    /** {@inheritDoc} */
	@Override
	public long getNumRunningJobs( Map<String, String> directives )
		throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"TM_GET_NUMJOBS");
		appendJobFilter( request, "RUNNING", null );
	
		return channelHelper_.genericRequest( request ).getNumber();
	}
	
    /** {@inheritDoc} */
	@Override
	public long getNumCompletedJobs( Map<String, String> directives )
		throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"TM_GET_NUMJOBS");
		appendJobFilter( request, "COMPLETED", null );
	
		return channelHelper_.genericRequest( request ).getNumber();
	}
	
    /** {@inheritDoc} */
	@Override
	public long getNumFMEEngines( Map<String, String> directives )
		throws FMEServerException
	{
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
                "TM_GET_NUMFMEENGINES");

        // The engine count is read from the reply with getNumber, as for job counts.
        return channelHelper_.genericRequest( request ).getNumber();
	}

    /** {@inheritDoc} */
	@Override
	public boolean logFileExists( long jobID )
		throws FMEServerException
	{
		IFMEServerRequestMessage request =
			channelHelper_.createRequestMessage("LOG_FILEEXISTS");
		request.appendString(
			"jobID",
			String.valueOf( jobID ) );
		// The answer is read from the reply as a boolean.
		return channelHelper_.genericRequest( request ).getBoolean();
	}

    /** {@inheritDoc} */
	@Override
	public IFMELogFileInfo getLogFileInfo( long jobID )
		throws FMEServerException
	{
		IFMEServerRequestMessage request =
			channelHelper_.createRequestMessage("LOG_GET_FILEINFO");
		request.appendString(
			"jobID",
			String.valueOf( jobID ) );
		// The reply is parsed into a log file info object for the given job id.
		return channelHelper_.genericRequest( request ).getLogFileInfo();
	}

    /** {@inheritDoc} */
	@Override
	public boolean getLogFile( long jobID, String logFilePath )
		throws FMEServerException
	{
		// A null or empty path is rejected before any message is built, so "" fails here and never
		// becomes a File.
		if ( logFilePath == null || logFilePath.length() == 0 )
		{
			throw new FMEServerException(
					resourceHelper_.getMessageResourceString(
						"QSInvalidParameter",
						new Object[] { "logFilePath", logFilePath } ) );
		}
		// The File only names the local destination; appendFile with RECEIVE marks it as a file
		// that comes back from the server rather than one sent up.
		File logFile = new File(logFilePath);
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
											"LOG_GET_FILE");

		// CRC checking is disabled for the log file transfer
		request.appendString(
			"logFileCRCCheckingEnabled", "false" );
		// CRC checking is switched off both as a string parameter and on the message object
		// itself, and both happen before the file is attached.
		request.setCRCChecking( false );
		request.appendString(
			"jobID",
			String.valueOf( jobID ) );
		request.appendFile( IFMEServerRequestMessage.FileDirection.RECEIVE, logFile);

		// The boolean result comes from the reply.
		return channelHelper_.genericRequest( request ).getBoolean();
	}

	/**
	 * This is a convenience method for submitting a IFMETransformationRequest with
	 * multiple stream readers and streamwriters.
	 * <p>
	 * Stream readers and writers must be instances of FMEStreamReader and
	 * FMEStreamWriter from this library.
	 */
	@Override
	public long submitJob(IFMETransformationRequest request,
			ArrayList<IFMEStreamReader> readers, ArrayList<IFMEStreamWriter> writers)
			throws FMEServerException
	{
		// initialize the streams and add them to the request
		// currently we can only validate instances of the stream classes
		// provided in this library

		if ( readers != null )
		{
			// A null list is skipped, and an empty list adds nothing.
			for (IFMEStreamReader iReader : readers)
			{
				// The cast throws ClassCastException for any other implementation of the
				// interface, which is why the method requires this library's classes.
				FMEStreamReader reader = (FMEStreamReader) iReader;
				// init is called on each stream before its host and port are read into the
				// request.
				reader.init();
				// add them to the request
				request.setPublishedParameter( reader.getHostPublishedParameterName(),
						reader.getLocalHost() );
				// Each stream adds two published parameters under names it supplies itself, with
				// the port turned into text; e.g. port 7071 becomes "7071".
				request.setPublishedParameter( reader.getPortPublishedParameterName(),
						String.valueOf( reader.getLocalPort() ) );
			}
		}
		
		// The request object is changed in place, so every host and port set in these loops is
		// already in request.toString() when the string-based submitJob receives it.
		if ( writers != null )
		{
			for (IFMEStreamWriter iWriter : writers)
			{
				FMEStreamWriter writer = (FMEStreamWriter) iWriter;
				writer.init();
				// add them to the request
				request.setPublishedParameter( writer.getHostPublishedParameterName(),
						writer.getLocalHost() );
				request.setPublishedParameter( writer.getPortPublishedParameterName(),
						String.valueOf( writer.getLocalPort() ) );
			}
		}
		
		// submit the job
		return submitJob(request.getSubsection(), request.toString(),
				request.getTMDirectives());
	}

    /** {@inheritDoc} */
	@Override
	public void pause( boolean pause )
			throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(	"TM_PAUSE" );
		// The flag travels as the text "true" or "false".
		request.appendString( "pause", Boolean.valueOf(pause).toString() );
		channelHelper_.genericRequest( request );
	}

    /** {@inheritDoc} */
	@Override
	public boolean isPaused()
			throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(	"TM_GET_ISPAUSED" );
		return channelHelper_.genericRequest( request ).getBoolean();
	}
	
	/** {@inheritDoc} */
	@Override
	public ArrayList<IFMEJob> getRunningJobs(String userName, Map<String, String> directives) throws FMEServerException
	{
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
                "TM_GET_JOBS");
        // The user-scoped variants put the name into the filter as JOB_USER; a null name gives the
        // same filter as the overloads without a user.
        appendJobFilter( request, "RUNNING", userName );
        parseJobDirectives( request, directives );
        return channelHelper_.genericRequest( request ).getJobs();
	}

	/** {@inheritDoc} */
	@Override
	public long getNumRunningJobs(String userName, Map<String, String> directives) throws FMEServerException
	{
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
                "TM_GET_NUMJOBS");
        // The count uses the same status-and-user filter as the list query but with no directives.
        appendJobFilter( request, "RUNNING", userName );
        return channelHelper_.genericRequest( request ).getNumber();
	}

	/** {@inheritDoc} */
	@Override
	public ArrayList<IFMEJob> getQueuedJobs(String userName, Map<String, String> directives) throws FMEServerException
	{
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
                "TM_GET_JOBS");
        appendJobFilter( request, "QUEUED", userName );
        parseJobDirectives( request, directives );
        return channelHelper_.genericRequest( request ).getJobs();
	}

    /** {@inheritDoc} */
	@Override
	public long getNumQueuedJobs(String userName, Map<String, String> directives) throws FMEServerException
	{
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
                "TM_GET_NUMJOBS");
        appendJobFilter( request, "QUEUED", userName );
        return channelHelper_.genericRequest( request ).getNumber();
	}

    /** {@inheritDoc} */
	@Override
	public ArrayList<IFMEJob> getCompletedJobs(String userName, Map<String, String> directives) throws FMEServerException
	{
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
                "TM_GET_JOBS");
        appendJobFilter( request, "COMPLETED", userName );
        parseJobDirectives( request, directives );
        return channelHelper_.genericRequest( request ).getJobs();
	}

    /** {@inheritDoc} */
	@Override
	public long getNumCompletedJobs(String userName, Map<String, String> directives) throws FMEServerException
	{
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
                "TM_GET_NUMJOBS");
        appendJobFilter( request, "COMPLETED", userName );
        return channelHelper_.genericRequest( request ).getNumber();
	}

    /** {@inheritDoc} */
	@Override
	public void restartFMEEngines(Map<String, String> directives) throws FMEServerException
	{
        // This message carries no parameters and the reply is not read.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
                "TM_RESTART_FMEENGINES");
        channelHelper_.genericRequest( request );
	}

    /** {@inheritDoc} */
	@Override
	public void refreshFMEEngines(Map<String, String> directives) throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"TM_REFRESH_FMEENGINES");
		// Of the directives, this method reads only ENGINE_MAX_QUEUED_NOTIFY_REQUESTS; when that
		// key is absent or null, the refresh goes out with no parameters.
		if (directives != null && directives.get("ENGINE_MAX_QUEUED_NOTIFY_REQUESTS") != null)
		{
			request.appendString("engineMaxQueuedNotifyRequests", directives.get("ENGINE_MAX_QUEUED_NOTIFY_REQUESTS"));
		}
		channelHelper_.genericRequest( request );
	}

    /** {@inheritDoc} */
	@Override
	public void abortUtilityEngineJob(String requestID) throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"ABORT_UTILITY_ENGINE_JOB_REQUEST");
		// The utility engine request id is sent as given, under "utilityEngineRequestID".
		request.appendString("utilityEngineRequestID", requestID);
		channelHelper_.genericRequest( request );
	}

    /** {@inheritDoc} */
	@Override
	public void resubmitJob(long jobID) throws FMEServerException
	{
		// Duration.ZERO makes the two-argument overload send "jobWaitDuration" as "0".
		resubmitJob(jobID, Duration.ZERO);
	}

    /** {@inheritDoc} */
	@Override
	public void resubmitJob(long jobID, Duration submissionDelay) throws FMEServerException
	{
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage(
				"TM_RESUBMIT_JOB");
		request.appendString("jobID", String.valueOf(jobID));
		// getSeconds keeps whole seconds only; e.g. Duration.ofMillis(2500) sends "2". A null
		// Duration throws NullPointerException here, before anything is sent.
		request.appendString("jobWaitDuration", String.valueOf(submissionDelay.getSeconds()));
		channelHelper_.genericRequest( request );
	}

	/**
	 * Adds the user name argument to the specified request.
	 * An argument is added only if userName is non-null
	 */
	private void appendUserName(IFMEServerRequestMessage request, String userName) 
	{
		// The abort and delete paths use this helper and send the user as a plain "username"
		// parameter, while the list and count queries put it inside jobFilter through
		// appendJobFilter.
		if (userName != null)
		{
			request.appendString("username", userName);
		}
	}

	/**
	 * Adds the job filter that TM_GET_JOBS and TM_GET_NUMJOBS read: the job status, and the user
	 * only if userName is non-null.
	 */
	private void appendJobFilter(IFMEServerRequestMessage request, String status, String userName)
	{
		// Each call builds a fresh Hashtable, and Hashtable rejects null values, which is why the
		// user is put only when it is non-null.
		Map<String, String> jobFilter = new Hashtable<String, String>();
		jobFilter.put( "JOB_STATUS", status );
		if (userName != null)
		{
			jobFilter.put( "JOB_USER", userName );
		}
		// The map is stored under "jobFilter", the same key that getNumJobs uses for a
		// caller-supplied filter.
		request.appendStringMap( "jobFilter", jobFilter );
	}

}
