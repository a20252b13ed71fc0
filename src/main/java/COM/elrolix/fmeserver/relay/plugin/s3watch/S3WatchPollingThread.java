package COM.elrolix.fmeserver.relay.plugin.s3watch;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.plugin.AwsErrorMessageParser;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.proxy.AwsNetworkProxyHelper;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginS3WatchConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This thread runs once and continuously polls the configured S3 bucket for changes
 * and generates the appropriate notifications for each change.
 *
 */
public class S3WatchPollingThread extends Thread implements IFMEPublisherPluginS3WatchConstants, IUtilityConstants
{
  private LogCallback msgLogger_; // the message logger to be used
  private S3WatchConfig s3WatchConfig_; // the configuration that this thread is run for
  /**
   * Object key to ETag from the last completed listing. Comparing the next listing against it
   * yields CREATE, MODIFY and DELETE events.
   */
  private Map<String, String> objectKeyDict_ = new HashMap<String, String>();
  private AmazonS3 s3Client_ = null;
  private boolean running_ = true;
  private String publicationName_; // the name of the publication that this thread is running
  private FMEPublisherPluginBase plugin_;
  /**
   * The first poll only builds the baseline, so objects already present at start never produce
   * CREATE events.
   */
  private boolean retrievedInitialFileListing_ = false;
  /**
   * Whether the path existed in the previous poll. It lets the missing-path warning and status
   * changes fire only on transitions.
   */
  private boolean pathExists_ = true;
  private final boolean useAutomationSchema_;
  private IFMEProxyConfig proxyConfig_;

  /**
   * Called by parent to create thread to execute
   *
   * @param pollingThreads the thread group these threads reside in
   * @param msgLogger the message logger to use
   * @param s3WatchConfig this config contains all the configuration information about the target S3 instance,
   *                      the credentials to be used, and the polling frequency.
   * @param publicationName   the name of the publication this thread is running for
   */
  S3WatchPollingThread( ThreadGroup pollingThreads, LogCallback msgLogger, S3WatchConfig s3WatchConfig, String publicationName, FMEPublisherPluginBase plugin, boolean useAutomationSchema, IFMEProxyConfig proxyConfig )
  {
    super( pollingThreads, "S3 Watch Config: " + publicationName );
    msgLogger_ = msgLogger;
    s3WatchConfig_ = s3WatchConfig;
    publicationName_ = publicationName;
    plugin_ = plugin;
    useAutomationSchema_ = useAutomationSchema;
    proxyConfig_ = proxyConfig;
  }

  /**
   * Initialize Watch thread
   *
   * @return true if initialization succeded
   */
  public boolean init()
  {
    return initS3Client();
  }

  /**
   * Initialize the AmazonS3 client
   *
   * @return true if the client was successfully initialized
   */
  private boolean initS3Client()
  {
    // Credential checks run before any network call. A missing key marks the publication Invalid
    // and creates no client.
    if( s3WatchConfig_.getAccessKey() == null )
    {
      String errorMessage = msgLogger_.getMessage( kResAccessKeyNotSpecified );
      msgLogger_.error( errorMessage );
      plugin_.submitFailureNotification( publicationName_, errorMessage );
      plugin_.setStatus( publicationName_, new FMEPublicationStatus( IFMEPublicationStatus.Type.Invalid, errorMessage ) );
      return false;
    }

    if( s3WatchConfig_.getSecretKey() == null )
    {
      String errorMessage = msgLogger_.getMessage( kResSecretKeyNotSpecified );
      msgLogger_.error( errorMessage );
      plugin_.submitFailureNotification( publicationName_, errorMessage );
      plugin_.setStatus( publicationName_, new FMEPublicationStatus( IFMEPublicationStatus.Type.Invalid, errorMessage ) );
      return false;
    }

    ClientConfiguration clientConfiguration = AwsNetworkProxyHelper.getClientConfiguration(proxyConfig_);
    // s3Client_ is assigned before the test listing, so a failed listing still leaves it non-null.
    // run() then retries init only when a key was missing.
    s3Client_ = new AmazonS3Client( new BasicAWSCredentials( s3WatchConfig_.getAccessKey(), s3WatchConfig_.getSecretKey() ), clientConfiguration );

    // pull a very small amount of data to test connection
    try
    {
      ListObjectsRequest request = new ListObjectsRequest();
      // A single key is enough to prove both the credentials and access to the bucket.
      request.setMaxKeys( 1 );
      request.setBucketName( s3WatchConfig_.getBucketName() );
      s3Client_.listObjects( request );
    }
    catch( AmazonClientException e )
    {
      // Service errors also get a specific warning when the access key or secret key is the cause.
      if ( e instanceof AmazonServiceException )
      {
        logAWSServiceException((AmazonServiceException)e);
      }
      String message = msgLogger_.getMessage( kResErrorOccurred, e.getLocalizedMessage() );
      msgLogger_.error( message );
      plugin_.submitFailureNotification( publicationName_, e.getLocalizedMessage() );
      plugin_.setStatus( publicationName_, new FMEPublicationStatus( IFMEPublicationStatus.Type.Invalid, message ) );
      return false;
    }
    return true;
  }

  /**
   * Main run loop
   */
  public void run()
  {
    try
    {
      while( running_ )
      {
        // if S3Client was not initialized successfully, retry initialization
        if( s3Client_ == null )
          initS3Client();
        poll();
        // The interval is in seconds: 300 sleeps 300000 ms. An interrupt during the sleep ends the
        // loop through InterruptedException.
        Thread.sleep( 1000 * s3WatchConfig_.getPollInterval() );
      }
    }
    catch( InterruptedException e )
    {
      msgLogger_.warn( kResInterrupted );
    }
    catch( AmazonClientException e )
    {
      msgLogger_.logStackTrace( e );
      plugin_.submitFailureNotification( publicationName_, e.getLocalizedMessage() );
      plugin_.setStatus( publicationName_, new FMEPublicationStatus( IFMEPublicationStatus.Type.Invalid, e.getLocalizedMessage() ) );
    }
  }

  /**
   * determine changes to the bucket since the last poll
   */
  private void poll()
  {
    Map<String, String> tempDict = new HashMap<String, String>();
    ObjectListing objectListing = null;
    boolean pathExistsInThisPoll = pathToWatchExists();

    // On the first poll the baseline is recorded and the status set, then it returns without
    // sending any events.
    if( !retrievedInitialFileListing_ )
    {
      getInitialFileListing( pathExistsInThisPoll );
      if( pathExistsInThisPoll )
      {
        msgLogger_.inform( kResPathFound );
        plugin_.setStatus( publicationName_, new FMEPublicationStatus( IFMEPublicationStatus.Type.Valid ) );
      }
      else
      {
        String message = msgLogger_.getMessage( kResPathNotFound, s3WatchConfig_.getPath(), s3WatchConfig_.getBucketName() );
        msgLogger_.warn( message );
        msgLogger_.inform( kResWatchingPathNotFound, s3WatchConfig_.getPath(), s3WatchConfig_.getBucketName() );
        plugin_.setStatus( publicationName_, new FMEPublicationStatus( IFMEPublicationStatus.Type.Invalid, message ) );
      }
      pathExists_ = pathExistsInThisPoll;
      return;
    }
    else
    {
      if( !pathExistsInThisPoll )
      {
        // if everything has been deleted, we need to send deleted
        Map<String, String> deletedFiles = new HashMap<String, String>( objectKeyDict_ );
        publishDeleteMessagesAndRemoveFromFileListing( deletedFiles );
        // only show the warning once
        if( pathExists_ )
        {
          String message = msgLogger_.getMessage( kResPathNotFound, s3WatchConfig_.getPath(), s3WatchConfig_.getBucketName() );
          msgLogger_.warn( message );
          msgLogger_.inform( kResWatchingPathNotFound, s3WatchConfig_.getPath(), s3WatchConfig_.getBucketName() );
          plugin_.setStatus( publicationName_, new FMEPublicationStatus( IFMEPublicationStatus.Type.Invalid, message ) );
        }
      }
      else
      {
        // tempDict starts with every known key. Each key found in the listing is removed, so what
        // remains are the deleted objects.
        tempDict.putAll( objectKeyDict_ );

        // setup the initial request
        ListObjectsRequest request = setupRequest();
        // get the objects
        objectListing = s3Client_.listObjects( request );

        // only send message once, if path had not previously existed
        if ( !pathExists_ )
        {
          msgLogger_.inform( kResPathFound );
          plugin_.setStatus( publicationName_, new FMEPublicationStatus( IFMEPublicationStatus.Type.Valid ) );
        }
      }
      pathExists_ = pathExistsInThisPoll;
    }

    if( objectListing != null )
    {
      // loop over the objects
      while( true )
      {
        //loop over the summaries for the objects
        for( S3ObjectSummary objectSummary : objectListing.getObjectSummaries() )
        {
          String key = objectSummary.getKey();
          String etag = objectSummary.getETag();

          // if we have seen this object before
          if( objectKeyDict_.keySet().contains( key ) )
          {
            // check if the etag has changed, if it has it has been modified
            if( !objectKeyDict_.get( key ).matches( etag ) )
            {
              //found a modified file;
              processEvents( key, "MODIFY" );
              // The new ETag is stored so the same modification is not reported again on the next
              // poll.
              objectKeyDict_.put( key, etag );
            }

            // remove this item from tempDict so that we know what files are new/deleted
            tempDict.remove( key );
          }
          else
          {
            objectKeyDict_.put( key, etag );
            // new file created
            processEvents( key, "CREATE" );
          }
        }

        // check if we are getting the next batch of objects
        if( objectListing.isTruncated() )
        {
          objectListing = s3Client_.listNextBatchOfObjects( objectListing );
        }
        else
        {
          break;
        }
      }
    }

    // When the path is missing, tempDict is empty and this does nothing; those deletes were
    // already published above.
    publishDeleteMessagesAndRemoveFromFileListing( tempDict );
  }

  /**
   * Thread interruption
   */
  public void interrupt()
  {
    // Clearing the flag stops the loop even when the interrupt arrives during poll() rather than
    // during sleep.
    running_ = false;
    super.interrupt();
  }

  private Map<String, String> createNotification( String eventType, String key, String bucket )
  {
    if( useAutomationSchema_ )
      return FMENotificationManager.createFileWatchMessage( "s3", eventType, key, new String[] { "s3.bucket", bucket } );

    Map<String, String> msg = new HashMap<String, String>();
    msg.put( "fns_type", "s3watch_publisher" );
    msg.put( "s3watch_publisher_action", eventType );
    msg.put( "s3watch_publisher_bucket", bucket );
    msg.put( "s3watch_publisher_key", key );
    return msg;
  }

  /**
   * Process bucket changes.  If the change is an allowed event type
   * then submits a notification to the configured topics
   *
   * @param key        the object key of the fired event
   * @param eventType  the type of event that occurred
   * either CREATE, MODIFY, or DELETE
   */
  private void processEvents( String key, String eventType )
  {
    // A failed notification is logged and reported, but objectKeyDict_ is updated anyway, so the
    // event is not resent.
    if( allowEvent( eventType, s3WatchConfig_.getFilter() ) )
    {
      String bucket = s3WatchConfig_.getBucketName();
      msgLogger_.inform( kResNotificationPublished, eventType, key );

      Map<String, String> msg = createNotification( eventType, key, bucket );
      try
      {
        plugin_.submitNotification( s3WatchConfig_.getTopicNames(), msg );
      }
      catch( FMEServerException e )
      {
        msgLogger_.logStackTrace( e );
        plugin_.submitFailureNotification( publicationName_, e.getLocalizedMessage() );
      }
    }
  }

  /**
   * Called by polling thread: does requested path prefix match anything in the bucket
   *
   * @return false if no objects were matched
   */
  private boolean pathToWatchExists()
  {
    // The path must not be null. An empty path watches the whole bucket and always counts as
    // existing.
    if( !s3WatchConfig_.getPath().equals( "" ) )
    {
      ListObjectsRequest request = new ListObjectsRequest()
              .withBucketName( s3WatchConfig_.getBucketName() )
              .withPrefix( s3WatchConfig_.getPath() );

      // Only the first page is checked; any object under the prefix means the path exists.
      ObjectListing initListing = s3Client_.listObjects( request );

      List<S3ObjectSummary> summaryList = initListing.getObjectSummaries();

      return summaryList.size() != 0;
    }
    return true;
  }

  /**
   * Sends delete events for all objects (referenced by keys) in deletedFiles map and
   * removes them from the file list
   *
   * @param deletedFiles    keys in map are files to delete
   */
  private void publishDeleteMessagesAndRemoveFromFileListing( Map<String, String> deletedFiles )
  {
    for( String deletedKey : deletedFiles.keySet() )
    {
      processEvents( deletedKey, "DELETE" );
      objectKeyDict_.remove( deletedKey );
    }
  }

  /**
   * Gets and stores file listing for ever file in folder path_ and all subfolders if
   * recursive_ is true (or only top level files if false)
   */
  private void getInitialFileListing( boolean pathExists )
  {
    objectKeyDict_ = new HashMap<String, String>();

    if( pathExists )
    {
      // setup the initial request
      ListObjectsRequest request = setupRequest();
      ObjectListing initListing = s3Client_.listObjects( request );

      List<S3ObjectSummary> summaryList;
      // iterate over all the objects
      while( true )
      {
        summaryList = initListing.getObjectSummaries();

        for( S3ObjectSummary objectSummary : summaryList )
        {
          objectKeyDict_.put( objectSummary.getKey(), objectSummary.getETag() );
        }

        if( !initListing.isTruncated() )
          break;

        // get the next batch of objects
        initListing = s3Client_.listNextBatchOfObjects( initListing );
      }
    }
    // This is set even when the path is missing, so objects that appear later are reported as
    // CREATE.
    retrievedInitialFileListing_ = true;
  }

  /**
   * Creates and prepares a ListObjectsRequest to be run.
   *
   * @return the prepared and ready to run ListObjectsRequest
   */
  private ListObjectsRequest setupRequest()
  {
    // setup the initial request
    ListObjectsRequest request = new ListObjectsRequest()
            .withBucketName( s3WatchConfig_.getBucketName() )
            .withPrefix( s3WatchConfig_.getPath() );

    // With "/" as delimiter, deeper keys collapse into common prefixes that are not object
    // summaries. For example, prefix "data/" lists "data/a.csv" but not "data/sub/b.csv".
    if( !s3WatchConfig_.getRecursive() )
      request.setDelimiter( "/" );

    return request;
  }

  /**
   * Does eventType exist in filter OR filter is empty
   *
   * @param eventType  event type should be on of create, modify, or delete
   * @param filter     list of all event types to allow
   * @return true if eventType in filter or filter is null or empty
   */
  private boolean allowEvent( String eventType, String filter )
  {
    // This is a case-sensitive substring match against "CREATE", "MODIFY" or "DELETE". For
    // example, filter "CREATE,DELETE" suppresses MODIFY events.
    return filter == null || filter.length() == 0 || filter.contains( eventType );
  }

  /**
   * Generate appropriate warning label if AmazonServiceException is
   * of known type.
   *
   * @param ase the AmazonServiceException.
   */
  private void logAWSServiceException(AmazonServiceException ase)
  {
    // Other error types get no extra warning; the caller still logs the general failure.
    final AwsErrorMessageParser.ErrorType errorType = AwsErrorMessageParser.getErrorType(ase);
    if ( errorType.equals(AwsErrorMessageParser.ErrorType.IncorrectAccessKey) )
    {
      msgLogger_.warn( kResIncorrectAccessKey );
    }
    else if ( errorType.equals(AwsErrorMessageParser.ErrorType.IncorrectSecretKey) )
    {
      msgLogger_.warn( kResIncorrectSecretKey );
    }
  }
}
