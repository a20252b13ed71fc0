/*
 * Polls one IMAP account's inbox every pollInterval_ seconds and turns unread messages whose
 * subjects pass the configured filter into notifications on the publication's topics. run()
 * reconnects whenever the store or folder is missing, and connect() opens the inbox and sets the
 * starting date through computeUpdatedDate(). fetch() searches unread messages and hands each
 * match to processMessage(), which builds the notification through EmailProcessor and
 * createNotification() and submits it. store_, folder_ and updatedDate_ are shared by these steps,
 * and the stop flag is shared between run() and interrupt().
 */
package COM.elrolix.fmeserver.relay.plugin.imap;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.plugin.email.EmailProcessor;
import COM.elrolix.fmeserver.plugin.email.ProcessedEmail;
import COM.elrolix.fmeserver.relay.plugin.FMEPublisherPluginIMAP;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginIMAPConstants;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.search.FlagTerm;

/**
 *	Thread to monitor the IMAP server
 *	
 *	This library class provides the thread for monitoring the 
 *  IMAP email account and forwards notifications to the FME Server engine.
 */
public class IMAPPollingThread extends Thread
    implements
	IUtilityConstants ,
        IFMEPublisherPluginIMAPConstants
{
    // The following members are constructor-defined:
    private final LogCallback msgLogger_;
    /**
     * Also used as the thread's name and passed to EmailProcessor and every status or notification
     * call on the plugin.
     */
    private final String publicationName_;
    private FMEPublisherPluginBase plugin_;

    /**
     *	List of destination topics
     */
    private final List<String> topicNames_;

    /**
     * Set by interrupt() from another thread and read by run(); the synchronized accessors give
     * that thread visibility.
     */
    private boolean stop_ = false;

    /**
     * In seconds; run() multiplies it by 1000 before sleeping.
     */
    private final int pollInterval_;

    /**
     * Only "UNREAD" and "NEW" select messages in fetch(); with any other value nothing is
     * processed and computeUpdatedDate() returns at once.
     */
    private String option_;

    /**
     * Starts at the epoch, so before any baseline is computed every message counts as received
     * after it.
     */
    private Date updatedDate_ = new Date( 0 );

    private FMEPublisherPluginIMAP.IMAPConfig imapConfig_;

    /**
     * Null until connect() runs and again after close(); run() reconnects whenever it is null or
     * disconnected.
     */
    private IMAPStore store_ = null;

    private IMAPFolder folder_ = null;

    private final boolean useAutomationSchema_;

    /**
     * Holds the same topic list object as imapConfig, not a copy of it.
     */
    IMAPPollingThread( ThreadGroup pollingThreads ,
                       LogCallback msgLogger ,
                       FMEPublisherPluginIMAP.IMAPConfig imapConfig ,
                       String publicationName ,
                       FMEPublisherPluginBase plugin ,
                       final boolean useAutomationSchema
    )
    {
        // Note: This effectively adds to ThreadGroup!
        super( pollingThreads , publicationName );

        msgLogger_ = msgLogger;
        imapConfig_ = imapConfig;
        pollInterval_ = imapConfig.imapPollInterval;
        option_ = imapConfig.imapFetchOption;
        topicNames_ = imapConfig_.topicNames;
        publicationName_ = publicationName;
        plugin_ = plugin;
        useAutomationSchema_ = useAutomationSchema;
    }

    public void run()
    {
        try
        {
            while ( !isStopped() )
            {
                // A failed connect() only logs and sets the status to Invalid, so fetch() still
                // runs; any exception it then throws is handled by the catch below.
                if ( store_ == null || !store_.isConnected() || folder_ == null ) connect();

                try
                {
                    fetch();
                }
                catch ( Exception e )
                {
                    msgLogger_.error( 
						kResErrorContent, 
						new Object[] { imapConfig_.imapAccount , e.getLocalizedMessage() } );

                    // Closing sets store_ to null, which forces a reconnect on the next pass and,
                    // under "NEW", a fresh baseline date.
                    close();
                    plugin_.submitFailureNotification(publicationName_, e.getLocalizedMessage());
                }

                //  Thread.sleep() time is in milliseconds.
                Thread.sleep( 1000 * pollInterval_ );
            }
        }
        catch ( InterruptedException e )
        {
            msgLogger_.inform( kResInterrupted, new Object[] { imapConfig_.imapAccount } );
            // InterruptedException is caught outside the loop, so an interrupt during the sleep
            // ends the thread.
            close();
        }
    }

    private void close()
    {
        try
        {
            if ( store_ != null )
            {
                store_.close();
                store_ = null;
            }
        }
        catch ( MessagingException e )
        {
            // no need to log failure if close() function fails as we are already closing
        }
    }

    private void connect()
    {
        try
        {
            msgLogger_.inform(
                kResConnecting,
                new Object[] {
                    imapConfig_.imapAccount ,
                    imapConfig_.imapHost ,
                    imapConfig_.imapPort
                }
            );

            // The global system properties object is passed in, so any settings written to it are
            // visible to the whole JVM.
            Properties prop = System.getProperties();
            store_ = IMAPConnectionUtility.setConnectionDetails( imapConfig_ , prop );
            store_.connect( imapConfig_.imapHost, imapConfig_.imapPort, imapConfig_.imapAccount, imapConfig_.imapPassword );

            folder_ = (IMAPFolder)store_.getFolder("inbox" );
            if ( !folder_.isOpen() ) folder_.open( IMAPFolder.READ_WRITE );

            msgLogger_.inform( kResConnectionSucceed, new Object[] { imapConfig_.imapAccount } );

            // Runs only after the inbox is open; a MessagingException from it is caught below and
            // marks the publication Invalid even though login succeeded.
            computeUpdatedDate();

            // Valid
            plugin_.setStatus(publicationName_, new FMEPublicationStatus(IFMEPublicationStatus.Type.Valid));
        }
        catch ( MessagingException |
                GeneralSecurityException e
        )
        {
            msgLogger_.warn( kResConnectionFailed, new Object[] { imapConfig_.imapAccount , e.getLocalizedMessage() } );

            // Failed Connection Invalid
            plugin_.setStatus(publicationName_, new FMEPublicationStatus(IFMEPublicationStatus.Type.Invalid, e.getLocalizedMessage()));
        }
    }

    /**
     * Sets the "NEW" baseline to just after the newest unread message already in the inbox, so
     * existing mail is skipped. updatedDate_ is not reset first, so on a reconnect the result is
     * the later of its earlier value and the newest unread date.
     */
    private void computeUpdatedDate() throws MessagingException
    {
        if ( !option_.equals( "NEW" ) ) return;

        if ( !folder_.isOpen() ) folder_.open( IMAPFolder.READ_WRITE );
        Message[] messages = folder_.search( new FlagTerm( new Flags( Flags.Flag.SEEN ) , false ) );
        for ( Message message : messages )
        {
            if ( message != null )
            {
                Date received = message.getReceivedDate();
                updatedDate_ = received.after( updatedDate_ ) ? received : updatedDate_;
            }
        }

        // A zero time means no unread message was newer than the epoch, for example an empty
        // inbox.
        if ( updatedDate_.getTime() == 0 )
        {
            //  New is specified, but no new messages were found
            msgLogger_.inform( kResFetchingNewMessages, new Object[] { imapConfig_.imapAccount } );
        }
        else
        {
            // Example: the newest unread message is received at T, so updatedDate_ becomes T + 1.
            // fetch() then skips that message, because T is before T + 1, and processes anything
            // received at T + 1 or later.
            msgLogger_.inform(
                kResFetchingNewMessagesAfter ,
                new Object[] {
                    imapConfig_.imapAccount ,
                    updatedDate_
                }
            );
        }

        //  Only pick up messages received after the newest existing unread one.
        updatedDate_ = new Date( updatedDate_.getTime() + 1 );
    }

    private void fetch() throws Exception
    {
        // Collects the newest received date among the messages processed in this pass; it is
        // stored only after the loop, so every message is compared against the same starting
        // threshold.
        Date newUpdatedDate = updatedDate_;
        Message[] messages = null;

        try
        {
            msgLogger_.inform( kResFetching, new Object[] { imapConfig_.imapAccount } );

            if ( !folder_.isOpen() ) folder_.open( IMAPFolder.READ_WRITE );

            messages = folder_.search( new FlagTerm( new Flags( Flags.Flag.SEEN ) , false ) );
        }
        catch ( MessagingException e )
        {
            msgLogger_.error(
                kResErrorFetching ,
                new Object[] {
                    imapConfig_.imapAccount,
                    e.getLocalizedMessage()
                }
            );

            // Report the failure
            plugin_.submitFailureNotification(publicationName_, e.getLocalizedMessage());
        }

        // Only a failed search leaves messages null; it is logged and reported above, and
        // updatedDate_ is left unchanged.
        if (messages == null) return;

        for ( Message msg : messages )
        {
            if ( msg != null )
            {
                String subject = msg.getSubject();
                if ( subject == null ) subject = "";
                Date received = msg.getReceivedDate();
                // "UNREAD" processes every unread message that matches the filter, whatever its
                // date; the date is still tracked but not used for selection.
                if ( option_.equals( "UNREAD" ) )
                {
                    boolean isMatchingSubject = false;
                    String filterType = imapConfig_.filterType;
                    String filter = imapConfig_.imapSubjectFilter;
                    boolean emptyFilter = ((filter == null) || (filter.length() == 0));
                    // "Simple", or an empty type, does a case-insensitive substring test. "Regex"
                    // finds the pattern anywhere in the subject. Any other type matches nothing,
                    // and a null or empty filter matches every subject for the two known types.
                    if (filterType.equalsIgnoreCase("Simple") || filterType.isEmpty()) {
                        isMatchingSubject =
                            emptyFilter 
                        || (subject.toLowerCase().contains( filter.toLowerCase() ));
                    } else if (filterType.equalsIgnoreCase("Regex")) {
                        isMatchingSubject = emptyFilter || Pattern.compile(filter).matcher(subject).find();
                    }

                    if ( isMatchingSubject )
                    {
                        processMessage( msg );
                        newUpdatedDate = received.after( newUpdatedDate ) ? received : newUpdatedDate;
                    }
                }
                else if ( option_.equals( "NEW" ) && !received.before( updatedDate_ ) )
                {
                    boolean isMatchingSubject = false;
                    String filterType = imapConfig_.filterType;
                    String filter = imapConfig_.imapSubjectFilter;
                    boolean emptyFilter = ((filter == null) || (filter.length() == 0));
                    if (filterType.equalsIgnoreCase("Simple") || filterType.isEmpty()) {
                        isMatchingSubject =
                            emptyFilter 
                        || (subject.toLowerCase().contains( filter.toLowerCase() ));
                    } else if (filterType.equalsIgnoreCase("Regex")) {
                        isMatchingSubject = emptyFilter || Pattern.compile(filter).matcher(subject).find();
                    }

                    if ( isMatchingSubject )
                    {
                        processMessage( msg );
                        newUpdatedDate = received.after( newUpdatedDate ) ? received : newUpdatedDate;
                    }
                }
            }
        }

        // If processMessage() throws partway through, this line is never reached, so the threshold
        // keeps its earlier value.
        updatedDate_ = newUpdatedDate;
    }

    private Map<String, String> createNotification( final ProcessedEmail email )
    {
        // The automation schema path builds its map through FMENotificationManager under the
        // "imap" type; otherwise flat keys with the "imap_publisher" prefix are used.
        if ( useAutomationSchema_ ) {
            return FMENotificationManager.createEmailMessage(
                "imap",
                email.subject,
                email.from,
                email.to,
                email.sentAt,
                email.receivedAt,
                email.contents,
                email.attachments
            );
        }

        final Map<String, String> notificationContent = new HashMap<String, String>();
        notificationContent.put( "fns_type", "imap_publisher" );
        notificationContent.put( "imap_publisher_subject", email.subject );
        notificationContent.put( "imap_publisher_to", email.to );
        notificationContent.put( "imap_publisher_from", email.from );
        notificationContent.put( "imap_publisher_received", email.receivedAt );
        notificationContent.put( "imap_publisher_sent", email.sentAt );
        // Content entries and attachments are each numbered from zero. Example: two content parts
        // and one attachment give imap_publisher_content_type{0}, imap_publisher_content{0},
        // imap_publisher_content_type{1}, imap_publisher_content{1} and
        // imap_publisher_attachment{0}.
        int i = 0;
        for (Map.Entry<String, String> content : email.contents.entrySet()) {
            notificationContent.put( "imap_publisher_content_type" + "{" + i + "}", content.getKey());
            notificationContent.put( "imap_publisher_content" + "{" + i + "}", content.getValue());
            i++;
        }

        i = 0;
        for (String attachment : email.attachments) {
            notificationContent.put( "imap_publisher_attachment" + "{" + i + "}", attachment );
            i++;
        }

        return notificationContent;
    }

    private void processMessage( final Message msg )
        throws
            MessagingException ,
            IOException
    {
        final ProcessedEmail email = new EmailProcessor(msg, attachmentBaseDir(), publicationName_).process();
        final String subject = email.subject;
        final Map<String, String> notificationContent = createNotification( email );

        // message log submission
        msgLogger_.inform(
            kResSentToTopic ,
            new Object[] {
                imapConfig_.imapAccount ,
                subject ,
                email.attachments.size()
            }
        );

        // event submission
        try
        {
            // A submission failure is logged and not rethrown, so fetch() still counts this
            // message when it advances the date.
            plugin_.submitNotification( getTopicNames() , notificationContent );
        }
        catch ( FMEServerException e )
        {
            msgLogger_.error(
                kResErrorSendingTopic ,
                new Object[] {
                    imapConfig_.imapAccount ,
                    subject ,
                    e.getLocalizedMessage()
                }
            );
        }
    }

    private Path attachmentBaseDir()
    {
        final String attachmentParam = imapConfig_.path;
        // An empty configured path falls back to the system shared resource folder.
        if ( attachmentParam.isEmpty() )
        {
            return defaultAttachmentBaseDir();
        }

        return resolvedAttachmentsBaseDir( attachmentParam );
    }

    private Path resolvedAttachmentsBaseDir( final String attachmentParam )
    {
        Path baseDir;
        try
        {
            baseDir = FMESharedResourceClient.getSharedResourcePath( attachmentParam );
        }
        catch ( FMEServerException e )
        {
            baseDir = defaultAttachmentBaseDir();
            // When the default cannot be resolved either, defaultAttachmentBaseDir() has already
            // logged an error, and null is returned.
            if ( baseDir != null )
            {
                msgLogger_.warn(
                    kResWarnDefaultPath ,
                    new Object[] {
                        imapConfig_.imapAccount,
                        attachmentParam,
                        baseDir.toString() ,
                        e.getLocalizedMessage()
                    }
                );
            }
        }

        return baseDir;
    }

    private Path defaultAttachmentBaseDir()
    {
        try
        {
            // Returns null on failure, so callers may get a null base directory for
            // EmailProcessor.
            return FMESharedResourceClient.getSharedResourcePath( "$(FME_SHAREDRESOURCE_SYSTEM)temp/emailattachments" );
        }
        catch ( FMEServerException e1 )
        {
            msgLogger_.error(
                kResErrorSharedResourcePath ,
                new Object[] {
                    imapConfig_.imapAccount ,
                    imapConfig_.path
                }
            );
            return null;
        }
    }

    @Override
    public void interrupt()
    {
        try
        {
            // This wakes run() from Thread.sleep; setStop() then ends the loop even when the
            // interrupt arrives between sleeps.
            super.interrupt();

            // NOTE: This will make a thread stop that is ready to stop but is
            //       actually doing work.  It cannot make a thread stop when the
            //       thread is stuck in I/O.
            setStop();

            // close(true) expunges messages flagged as deleted; errors are ignored because the
            // thread is shutting down.
            if ( folder_ != null && folder_.isOpen() ) folder_.close( true );
        }
        catch ( MessagingException | IllegalStateException e )
        {
        }
    }

    /**
     * Synchronized on this thread object like the stop flag accessors.
     */
    private synchronized List<String> getTopicNames()
    {
        return topicNames_;
    }

    private synchronized boolean isStopped()
    {
        return stop_;
    }

    private synchronized void setStop()
    {
        stop_ = true;
    }
}
