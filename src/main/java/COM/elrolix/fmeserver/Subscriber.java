/*
 * Drives one subscriber connection on its own thread. After connecting, it loops: it pulls the
 * next request for its name from the SubscriberManager, encodes it as a command word, a NUL and an
 * XML document, sends it over the transaction channel and reads the plug-in's NUL-separated status
 * reply. Each request type maps to a private sender, and every sender ends in the string
 * onMessage, which holds mutex_ for the whole exchange. When no request is waiting, the thread
 * sleeps on its own monitor until abortWait wakes it. Notification results are counted, and
 * reaching a configured limit sends RESTART and ends the thread.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.configuration.FMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.FMESubscription;
import COM.elrolix.fmeserver.api.notification.FMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberConfig;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberRegistration;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberRegistrationResponse;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.PortPool;

import java.io.StringReader;
import java.nio.channels.SocketChannel;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class Subscriber extends ProcessInstance implements IFMEServerInternalConstants, IFMEServerMessageConstants, Runnable
{
	private SubscriberManager subscriberMgr_;
	/**
	 * These counters only grow while the matching limit is above zero. Nothing here resets them,
	 * because reaching a limit ends the thread.
	 */
	private int resultSuccessCount_ = 0;
	private int resultFailureCount_ = 0;
	private int maxNotificationResultSuccesses_;
	private int maxNotificationResultFailures_;
	private boolean notificationResultSuccessRestartEnabled_;
	private boolean notificationResultFailureRestartEnabled_;
	/**
	 * Set after a successful STARTUP and cleared by every disconnect. run passes it to
	 * getNextRequest.
	 */
	private boolean started_ = false;
	/**
	 * Guarded by this object's monitor, which both abortWait and the wait block in run hold.
	 */
	private boolean wakePending_ = false;

	public boolean init(MessageLogger msgLogger, SubscriberManager subscriberMgr, int maxPendingConnectRequests, int maxNotificationResultSuccesses, int maxNotificationResultFailures, int maxSubscriberAcceptAttempts, int channelReadBufferSize)
	{
		subscriberMgr_ = subscriberMgr;
		maxNotificationResultSuccesses_ = maxNotificationResultSuccesses;
		maxNotificationResultFailures_ = maxNotificationResultFailures;
		// A limit of zero or less turns off that restart rule and its counting. For example, a
		// success limit of 0 leaves resultSuccessCount_ at 0 for good.
		notificationResultSuccessRestartEnabled_ = (maxNotificationResultSuccesses_ > 0);
		notificationResultFailureRestartEnabled_ = (maxNotificationResultFailures_ > 0);
		
		return super.init(msgLogger, maxPendingConnectRequests, maxSubscriberAcceptAttempts, channelReadBufferSize);
	}
	
	// Wake up the waiting thread
	synchronized void abortWait()
	{
		// Recording the wake lets run skip wait when abortWait ran after getNextRequest returned
		// null but before run reached wait, so the signal is not lost.
		wakePending_ = true;
		notify();
	}

	// Decode registration parameters
	void decodeRegistration(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException
	{
		decoder.setParam("registrationObject", ParamType.FMESUBSCRIBERREGISTRATION);
		FMESubscriberRegistration subscriberReg = (FMESubscriberRegistration)decoder.getParam("registrationObject");
		// name_ is the key run later passes to getNextRequest and updateSubscriptionStatus.
		name_ = subscriberReg.getName();
		host_ = subscriberReg.getHost();
		token_ = subscriberReg.getToken();
	}

	// Port pool
	PortPool getPortPool()
	{
		return subscriberMgr_.getPortPool();
	}

	// Create root element
	private Element createRootElement(String elementName)
	{
		Document document = DocumentHelper.createDocument();
		return document.addElement(elementName);
	}

	// Send the element's document to the subscriber
	private FMESubscriberStatus onMessage(Element root)
	{
		// The root's name is repeated in front as the command word, for example "CONFIGURE", a
		// NUL, then the whole XML document including its declaration.
		String msg = root.getName() + "\0" + root.getDocument().asXML();
		return onMessage(msg);
	}

	private FMESubscriberStatus onStartup(IFMESubscriberConfig config)
	{
		Element root = createRootElement("STARTUP");
		FMESubscriberConfig.addElement(config, root);
		return onMessage(root);
	}

	private FMESubscriberStatus onConfigure(IFMESubscriberConfig config)
	{
		Element root = createRootElement("CONFIGURE");
		FMESubscriberConfig.addElement(config, root);
		return onMessage(root);
	}

	private FMESubscriberStatus onNotification(IFMENotification notification)
	{
		Element root = createRootElement("NOTIFICATION");
		// The notification writes its own content under the NOTIFICATION root.
		notification.encodeTo(root);

		FMESubscriberStatus status = onMessage(root);
		
		// Only SUCCESS and ERROR replies move a counter, and only when that counter's limit is
		// enabled.
		switch (status.getStatus())
		{
		case SUCCESS:
			if (notificationResultSuccessRestartEnabled_)
			{
				++resultSuccessCount_;
			}
			break;
		
		case ERROR:
			if (notificationResultFailureRestartEnabled_)
			{
				++resultFailureCount_;
			}
			break;
		
		default:
			//ignore
			break;
		}
		
		return status;
	}

	private FMESubscriberStatus onGetStatus(IFMESubscription subscription)
	{
		Element root = createRootElement("TEST");
		FMESubscription.addElement(subscription, root);
		return onMessage(root);
	}

	private FMESubscriberStatus onShutdown()
	{
		// SHUTDOWN and RESTART are sent as bare command words, with no NUL and no XML body.
		return onMessage("SHUTDOWN");
	}
	
	
	// Restart the Subscriber
	private FMESubscriberStatus onRestart()
	{
		return onMessage("RESTART");
	}
	
	/**
	 * Sends a message to the subscriber to tell them to refresh their FMEServerProxy. 
	 * The ProxyConfig will also get resent to them so they can have a fresh one associated
	 * with their loaded FMEServerProxy class.
	 */
	private FMESubscriberStatus onRefresh(IFMEProxyConfig proxyConfig) //send REFRESH_PROXYCONFIG
	{
		Element root = createRootElement("REFRESH_PROXYCONFIG");
		FMEProxyConfig.addElement(proxyConfig, root);
		return onMessage(root);
	}

	// Send message to subscriber for processing
	private FMESubscriberStatus onMessage(String msg)
	{
		// Holding mutex_ across the send and the receive keeps each request paired with its own
		// reply on txnSocketChannel_.
		synchronized(mutex_)
		{
			if (!sendFMEMessage(txnSocketChannel_, msg))
			{
				String errorMsg = msgLogger_.getMessageResourceString(kResSendRequestFailed);
				msgLogger_.error(kResSendRequestFailed);
				// A failed send drops the connection, so the ERROR status returned here also makes
				// errored in run disconnect and stop.
				disconnect();
			
				return new FMESubscriberStatus(FMESubscriberStatus.Status.ERROR, errorMsg);
			}

			msgLogger_.debug(kResWaitForResult);

			// Get FME Server response
			StringBuilder response = new StringBuilder();
			if (!getFMEResponse(txnSocketChannel_, response))
			{
				// Don't retry the message.
				String errorMsg = msgLogger_.getMessageResourceString(kResWaitForResultFailed);
				msgLogger_.fatal(kResWaitForResultFailed);
				disconnect();
			
				return new FMESubscriberStatus(FMESubscriberStatus.Status.ERROR, errorMsg);
			}

			// A limit of 2 splits only at the first NUL, so the message may itself contain NULs.
			// "SUCCESS\0<a/>" gives status SUCCESS and message "<a/>". A reply with no NUL gives
			// one part and is treated as incomplete.
			String responseParts[] = response.toString().split("\0", 2);
			if (responseParts.length != 2)
			{
				String errorMsg = msgLogger_.getMessageResourceString(kResPluginIncompleteResponse);
				msgLogger_.fatal(kResPluginIncompleteResponse);
				disconnect();
				return new FMESubscriberStatus(FMESubscriberStatus.Status.ERROR, errorMsg);
			}
			
			// The status word is matched without regard to case. Anything other than SUCCESS
			// becomes ERROR carrying the plug-in's text. For example, "FAILED\0disk full" returns
			// ERROR "disk full", and unlike the failures above it does not disconnect here.
			String status  = responseParts[0];
			String message = responseParts[1];

			// Return success status
			if (status.equalsIgnoreCase("SUCCESS"))
			{
				msgLogger_.debug(kResPluginResponse, message);
				return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS, message);
			}
			
			// Return error status
			msgLogger_.error(kResPluginResponse, message);
			return new FMESubscriberStatus(FMESubscriberStatus.Status.ERROR, message);
		}
	}

	// Callback method to send response back to the Subscriber
	boolean onRegistration(SocketChannel channel, int transactionPort)
	{
		// The reply goes on the channel passed in, not on txnSocketChannel_. It is "SUCCESS", a
		// NUL, then a REGISTRATION document holding the transaction port. The result tells whether
		// the send worked.
		FMESubscriberRegistrationResponse resp = new FMESubscriberRegistrationResponse(transactionPort);

		Document xmlObject = DocumentHelper.createDocument();
		Element root = xmlObject.addElement("REGISTRATION");
		FMESubscriberRegistrationResponse.addElement(resp, root);
		String msg = "SUCCESS" + "\0" + xmlObject.asXML();

		return sendFMEMessage(channel, msg);
	}

	// Checks for error status
	private boolean errored(FMESubscriberStatus status)
	{
		// Every ERROR status disconnects, so a true result means the caller must stop using the
		// connection.
		if (status.getStatus() == FMESubscriberStatus.Status.ERROR)
		{
			msgLogger_.error(status.getMessage());
			disconnect();
			return true;
		}
		
		return false;
	}
	
	@Override
	protected void disconnect()
	{
		// Because started_ is cleared on every disconnect path, only a later successful STARTUP
		// sets it again.
		started_ = false;
		super.disconnect();
	}
	
	// Thread start method
	@Override
	public void run()
	{
		// If no connection is ever made, the thread ends without handling any request.
		if (!blockUntilConnected())
		{
			return;
		}

		// Get next request
		while(true)
		{
			// The connection is checked before every request, including after each wake from wait.
			if (!testConnection())
			{
				disconnect();
				return;
			}	
			
			// A null result means nothing is queued for this subscriber yet.
			SubscriberRequest nextSubscriberRequest = subscriberMgr_.getNextRequest(name_, started_);

			if (nextSubscriberRequest == null)
			{
				// No request found to handle, wait for the request
				synchronized(this)
				{
					try
					{
						if (!wakePending_)
						{
							// The wait is skipped when abortWait already fired. The flag is
							// cleared either way.
							wait();
						}
						wakePending_ = false;
					}
					catch (InterruptedException ex)
					{
						// Just terminate
						disconnect();
						return;
					}
				}
				// After waking, the loop starts over, so the connection is tested again before the
				// next fetch.
				continue;
			}
			
			// Dispatch to the handler based on the request type
			SubscriberRequest currentSubscriberRequest = nextSubscriberRequest;
			SubscriberRequest.SubscriberRequestType requestType = currentSubscriberRequest.getRequestType();
			if (requestType == SubscriberRequest.SubscriberRequestType.STARTUP)
			{
				// Process startup with Subscriber
				msgLogger_.inform(kResSendingRequest, requestType, getName(), getHost());
				IFMESubscriberConfig config = currentSubscriberRequest.getConfiguration();
				FMESubscriberStatus status = onStartup(config);
				if (errored(status))
				{
					return;
				}
				
				// Mark subscriber started
				started_ = true;
			}
			else if (requestType == SubscriberRequest.SubscriberRequestType.CONFIGURATION)
			{
				// The subscriptions of a started subscriber changed.
				msgLogger_.inform(kResSendingRequest, requestType, getName(), getHost());
				if (errored(onConfigure(currentSubscriberRequest.getConfiguration())))
				{
					return;
				}
			}
			else if (requestType == SubscriberRequest.SubscriberRequestType.NOTIFICATION)
			{
				// Process notification with Subscriber
				msgLogger_.debug(kResSendingRequest, requestType, getName(), getHost());
				IFMENotification notification = currentSubscriberRequest.getNotification();
				
				UUID requestId = currentSubscriberRequest.getRequestId();
				// The reply is checked only after the manager has been told the request finished.
				FMESubscriberStatus status = onNotification(notification); // Process notification
				try 
				{
					// The manager is updated with a null status for every notification, even when
					// the send failed.
					subscriberMgr_.updateSubscriptionStatus(requestId, name_, null); // Callback to update subscription status
				} 
				catch (FMEServerException ex) 
				{
					msgLogger_.error(ex.getLocalizedMessage());
					msgLogger_.logStackTrace(ex);		
				}

				// A failure the plug-in answered counts towards the failure limit checked below.
				if ((!notificationResultFailureRestartEnabled_ || txnSocketChannel_ == null) && errored(status))
				{
					// This is reached only when failure restarts are off or txnSocketChannel_ is
					// null. With failure restarts on and the channel non-null, errored is
					// short-circuited, so an ERROR reply neither disconnects nor ends the loop. It
					// only raises resultFailureCount_.
					return;
				}
			}
			else if (requestType == SubscriberRequest.SubscriberRequestType.SHUTDOWN)
			{
				msgLogger_.inform(kResSubscriberRequest, requestType);
				// Process shutdown request, just shutdown and exit
				onShutdown();

				// The shutdown reply is ignored, and the thread always disconnects and exits.
				disconnect();
				return;
			}
			else if (requestType == SubscriberRequest.SubscriberRequestType.REFRESH_PROXYCONFIG)
			{
				msgLogger_.inform(kResRefreshProxyConfig);
				IFMEProxyConfig proxyConfig = currentSubscriberRequest.getProxyConfig();
				FMESubscriberStatus status = onRefresh(proxyConfig);
				if (errored(status))
				{
					return;
				}			
			}
			else if (requestType == SubscriberRequest.SubscriberRequestType.TEST)
			{					
				IFMESubscription subscription = currentSubscriberRequest.getSubscription();
				UUID requestId = currentSubscriberRequest.getRequestId();
				FMESubscriberStatus status = onGetStatus(subscription);
				// Decoding runs even on an ERROR reply. A body that is not parseable XML gives
				// null.
				IFMESubscriptionStatus subscriptionStatus = decodeStatus(status.getMessage());
				try 
				{
					// The manager gets the decoded status, possibly null, before the reply's error
					// check.
					subscriberMgr_.updateSubscriptionStatus(requestId, name_, subscriptionStatus);
				} 
				catch (FMEServerException ex) 
				{
					msgLogger_.error(ex.getLocalizedMessage());
					msgLogger_.logStackTrace(ex);		
				}

				if (errored(status))
				{
					return;
				}

				// A SUCCESS reply whose body is not a parseable status counts as an incomplete
				// response and ends the thread.
				if (subscriptionStatus == null)
				{
					msgLogger_.error(kResPluginIncompleteResponse);
					msgLogger_.error(kResPluginResponse, status.getMessage());
					disconnect();
					return;
				}

			}
			else
			{
				// Unhandled request type, get the next request
				continue;
			}
			
			// Restart the subscriber when the maximum number of successes or failures is reached
			if (notificationResultSuccessRestartEnabled_ && (resultSuccessCount_ >= maxNotificationResultSuccesses_))
			{
				// The limits are checked after every handled request, not only notifications, and
				// the success limit is checked first. Example: with a limit of 3, the third
				// counted success makes 3 >= 3, so RESTART is sent. An error reply to it is only
				// logged, and then the thread disconnects and returns.
				msgLogger_.inform(kResSubscriberMaxNotificationSuccessesReached, maxNotificationResultSuccesses_);
				msgLogger_.inform(kResSubscriberRequest, SubscriberRequest.SubscriberRequestType.SHUTDOWN);

				FMESubscriberStatus shutdownStatus = onRestart();
				if (shutdownStatus.getStatus() == FMESubscriberStatus.Status.ERROR)
				{
					msgLogger_.error(kResWaitForResultFailed);
				}

				disconnect();
				return;
			}
			
			if ( notificationResultFailureRestartEnabled_ && (resultFailureCount_ >= maxNotificationResultFailures_) )
			{
				// With a limit of 2 failures, the second counted ERROR notification leads here,
				// because those errors did not end the loop earlier.
				msgLogger_.inform(kResSubscriberMaxNotificationFailuresReached, maxNotificationResultFailures_);
				msgLogger_.inform(kResSubscriberRequest, SubscriberRequest.SubscriberRequestType.SHUTDOWN);
				
				FMESubscriberStatus shutdownStatus = onRestart();
				if ( shutdownStatus.getStatus() == FMESubscriberStatus.Status.ERROR)
				{
					msgLogger_.error(kResWaitForResultFailed);
				}
				
				disconnect();
				return;
			}
		}
	}
	
	/**
	 * Parses the reply body as XML and converts its root element through
	 * FMESubscriptionStatus.getStatusFromNode. Both parse errors and rejected parser features
	 * return null, which run treats as an incomplete response.
	 */
	private static IFMESubscriptionStatus decodeStatus(String response)
	{
		try 
		{
			SAXReader reader = new SAXReader();
			// External general and parameter entities and external DTD loading are turned off, so
			// parsing does not fetch outside resources.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = reader.read(new StringReader(response));
			return FMESubscriptionStatus.getStatusFromNode(document.getRootElement());
		} 
		catch (DocumentException e) 
		{
			return null;
		}
		catch (SAXException e) 
		{
			return null;
		}
	}
}
