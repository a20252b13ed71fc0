package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.PublisherRequest.PublisherRequestType;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.relay.FMEPublication;
import COM.elrolix.fmeserver.api.relay.FMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.FMERelay;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherRegistration;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherRegistrationResponse;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherStatus;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.PortPool;

import java.io.StringReader;
import java.nio.channels.SocketChannel;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * A Publisher represents the metadata for a remote FMEServer node.
 * Provides the underlying mechanism to handle publication events 
 * against the remote FME Server node.
 */
public class Publisher extends ProcessInstance 
	implements IFMEServerInternalConstants, IFMEServerMessageConstants, Runnable {
	
	/**
	 * Supplies the request queue, the shared port pool and the publication status updates.
	 */
	private PublisherManager publisherMgr_;
	/**
	 * Passed to getNextRequest on every loop; it becomes true only after a STARTUP exchange
	 * succeeds.
	 */
	private boolean started_ = false;
	/**
	 * Set by abortWait so a wake-up that arrives before the run loop waits is not lost.
	 */
	private boolean wakeupPending_ = false;
	
    /**
     * Constructor.
     */
    public Publisher() {
    	super();
    }   
    
    /**
     * Initializes the Publisher.
     * @return true on success, false otherwise.
     */
    public boolean init(MessageLogger msgLogger, 
    		PublisherManager publisherMgr, 
    		int maxPendingConnectRequests,
	        int maxAcceptAttempts, 
	        int channelReadBufferSize) {
    	
    	publisherMgr_ = publisherMgr;
    	return super.init(msgLogger, maxPendingConnectRequests, 
    				maxAcceptAttempts,channelReadBufferSize);
    }
    
    /**
     * Causes the thread to stop waiting for notification. This can be
     * used to force a stop to blocking wait.
     */
    synchronized void abortWait() {
    	// Wakes the run loop blocked in wait() on this object; it must hold the same monitor,
    	// hence synchronized.
    	wakeupPending_ = true;
    	notify();
    }
    
    /**
     * Decodes the registration object and saves the name, host and token from the
     * registration object.
     * 
     * @param decoder a decoder.
     * @throws FMEServerMessageDecoderException
     */
    void decodeRegistration(FMEServerMessageDecoder decoder) 
    	throws FMEServerMessageDecoderException {
    	
    	// The parameter must be declared with its type before getParam can return it.
    	decoder.setParam("registrationObject", ParamType.FMEPUBLISHERREGISTRATION);
    	FMEPublisherRegistration publisherReg = (FMEPublisherRegistration)decoder.getParam("registrationObject");
    	// Overwrites any earlier name, host and token with the values from this registration.
    	name_ = publisherReg.getName();
    	host_ = publisherReg.getHost();
    	token_= publisherReg.getToken();
    }
    
    /**
     * Gets the port pool for this publisher.
     * @return the port pool.
     */
    PortPool getPortPool() {
        // The pool belongs to the manager and is shared by all publishers.
        return publisherMgr_.getPortPool();
    }

    /**
     * Creates an xml element with a given element name.
     * @param elementName 
     * @return An element.
     */
    private Element createRootElement(String elementName) {
    	
    	Document document = DocumentHelper.createDocument();
    	return document.addElement(elementName);
    }

    /**
     * Performs the requested message exchange.  The element's name and
     * the element's Xml string are sent to the publisher.
     * 
     * @param element containing the object to send in the "body" of the 
     * message.
     * @return a status containing the response code and the response.
     */
    private FMEPublisherStatus onMessage(Element root) {
    	// Wire format is element name, NUL, whole document XML, so the receiver can dispatch on
    	// the name before parsing.
    	String msg = root.getName() + "\0" + root.getDocument().asXML();
    	return onMessage(msg);
    }
    
    /**
     * Handles the startup of a publisher.
     * @param config a publisher configuration.
     * @return a status of the FMEPublisher for this startup.
     */
    private FMEPublisherStatus onStartup(IFMEPublisherConfig config) {
    	Element root = createRootElement("STARTUP");
    	FMEPublisherConfig.addElement(config, root);
    	return onMessage(root);
    }

    /**
     * Adds a publication to the publisher.
     * @param publication a publication.
     * @return the status of the adding this publication.
     */
    private FMEPublisherStatus onAddPublication(IFMEPublication publication) {
    	Element root = createRootElement("ADD");
    	FMEPublication.addElement(publication, root);
    	return onMessage(root);
    }
    
    /**
     * Removes a publication from the publisher.
     * @param publication a publication.
     * @return a status of the removal.
     */
    private FMEPublisherStatus onRemovePublication(IFMEPublication publication) {
    	Element root = createRootElement("REMOVE");
    	FMEPublication.addElement(publication, root);
    	return onMessage(root);
    }
    
    /**
     * Configures the publisher.
     * @param config a new configuration.
     * @return a status for configuring.
     */
    private FMEPublisherStatus onConfigure(IFMEPublisherConfig config) {
    	Element root = createRootElement("CONFIGURE");
    	FMEPublisherConfig.addElement(config, root);
    	return onMessage(root);
    }
    
    /**
     * Gets the status of a publication or test the underlying
     * FME Server host.
     * @param type the request type.
     * @param publication an optional publication.
     * @return the status.
     */
    private FMEPublisherStatus onGetStatus(PublisherRequestType type, 
                                           IFMEPublication publication) {
        // Any type other than TEST is sent as STATUS; both carry the publication.
        String requestType = type == PublisherRequestType.TEST ? "TEST" : "STATUS";
    	Element root = createRootElement(requestType);
    	FMEPublication.addElement(publication, root);
    	return onMessage(root);
    }
    
    /**
     * Forwards a relay request to the Publisher.
     * 
     * @param relay a relay to forward.
     * @return a status response.
     */
    private FMEPublisherStatus onRelay(IFMERelay relay) {
    	Element root = createRootElement("RELAY");
    	FMERelay.addElement(relay, root);
    	return onMessage(root);
    }

    /**
     * Shuts the publisher down.
     * @return the status after shutdown.
     */
    private FMEPublisherStatus onShutdown() {
    	// Control messages are a bare word with no NUL or body, unlike the element-based messages.
    	return onMessage("SHUTDOWN");
    }

    /**
     * Refreshes the encryption key on the remote FMEServer.
     * @return the status after the requested refresh.
     */
    private FMEPublisherStatus onRefreshEncryptionKey() {
    	return onMessage("REFRESH_KEY");
    }

    /**
     * Disable all remote FMEServer's publications.
     * @return the status after the disabling.
     */
    private FMEPublisherStatus onDisableAll() {
    	return onMessage("DISABLE");
    }

    /**
     * Enables all remote FMEServer's publications.
     * @return the status after the enabling.
     */
    private FMEPublisherStatus onEnableAll() {
    	return onMessage("ENABLE");
    }

    /**
     * Performs the requested message exchange.  The message is sent to
     * the publisher and its response is read.
     * <p>
     * @param msg a message to send to the remote FMEServer.
     * @return the response message from the FMEServer.
     */
    private FMEPublisherStatus onMessage(String msg) {

        StringBuilder response = new StringBuilder();
        
        // mutex_ is held across the send and the read, so request/response pairs on the
        // transaction channel never interleave; parsing happens after it is released.
        synchronized(mutex_) {
            // Any transport failure disconnects this publisher and returns ERROR instead of
            // throwing.
            if (!sendFMEMessage(txnSocketChannel_, msg)) {
            	String errorMsg = msgLogger_.getMessageResourceString(kResSendRequestFailed);
                msgLogger_.error(kResSendRequestFailed);
                disconnect();
                return new FMEPublisherStatus(
                		FMEPublisherStatus.Status.ERROR, errorMsg);
            }
            
            msgLogger_.debug(kResWaitForResult);
            
            if (!getFMEResponse(txnSocketChannel_, response)) {
                // Log the failure to get the servers response and return an error status.
            	String errorMsg = msgLogger_.getMessageResourceString(kResWaitForResultFailed);
                msgLogger_.fatal(kResWaitForResultFailed);
                disconnect();
                return new FMEPublisherStatus(
                		FMEPublisherStatus.Status.ERROR, errorMsg);
            }
        }
        
	    // Parse the response to get the status and appended detailed information.
	    String [] responseParts = response.toString().split("\0", 2);
	    // The limit of 2 keeps any later NULs inside the body: "SUCCESS\0a\0b" gives ["SUCCESS",
	    // "a\0b"]. A reply with no NUL gives one part and is treated as fatal.
	    if (responseParts.length != 2) {
	    	String errorMsg = msgLogger_.getMessageResourceString(kResPluginIncompleteResponse);
	        msgLogger_.fatal(kResPluginIncompleteResponse);
            disconnect();
            return new FMEPublisherStatus(
            		FMEPublisherStatus.Status.ERROR, errorMsg);
	    }
	    
	    // Parse the response.
	    String status = responseParts[0];
	    String message = responseParts[1];
	    
	    // Determine if an error occurred during the message exchange.
        if (status.equalsIgnoreCase("SUCCESS")) {
            // The status word is compared ignoring case; any other word counts as ERROR, and the
            // body is still returned as the message.
            msgLogger_.debug(kResPluginResponse, message);
            return new FMEPublisherStatus(
            		FMEPublisherStatus.Status.SUCCESS, message);
        } else {
            msgLogger_.error(kResPluginResponse, message);
            return new FMEPublisherStatus(
            		FMEPublisherStatus.Status.ERROR, message);
        }
    }
    
    /** 
     * Replies to a registration request from the publisher.
     * 
     * @param channel a channel for this publisher's registration.
     * @param transactionPort a transaction port dedicated for this publisher.
     * @return true the response was sent, false otherwise.
     */
    boolean onRegistration(SocketChannel channel, int transactionPort) {
    	// Create the response and convert it to an Xml document to send to the Publisher.
    	FMEPublisherRegistrationResponse resp = new FMEPublisherRegistrationResponse(transactionPort);
    	Document xmlObject = DocumentHelper.createDocument();
    	Element root = xmlObject.addElement("REGISTRATION");
    	FMEPublisherRegistrationResponse.addElement(resp, root);
    	// The reply goes on the registration channel, not the transaction channel, and without
    	// mutex_; it tells the publisher which transaction port to use.
    	String msg = "SUCCESS" + "\0" + xmlObject.asXML();
    	
    	// Send it to the Publisher.
    	return sendFMEMessage(channel, msg);
    }
    
    /**
     * Checks the status of the underlying FME Server.  If an error occurred, then
     * log the error and disconnect from the publisher.
     * @param status FME Publisher status.
     * @return true if an error occurred, false otherwise.
     */
    private boolean errored(FMEPublisherStatus status) {
    	// Every caller returns right after a true result, so an error status ends the publisher
    	// thread with the connection closed.
    	if (status.getStatus() == FMEPublisherStatus.Status.ERROR) { 
            msgLogger_.error(status.getMessage());
            disconnect();
            return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * The main loop of the Publisher thread.
     */
	public void run() {

		// Wait until the connection has made, either successful or unsuccessful.
		// On unsuccessful the thread can safely just return.
    	if (!blockUntilConnected()) {
    		// A failed connect ends the thread without calling disconnect.
    		return;
    	}
		
		// Test the connect and if successful, process remote requests.  If
		// the connection test fails then disconnect this Publisher instance.
    	while (true) {
    		
            // The connection is tested before every request, including after each wake-up.
            if (!testConnection()) {
            	disconnect();
            	return;
            }
            
            // Get the next publisher request.  If none are available
            // then wait for a notification or interruption.  An interruption
            // disconnects this publisher and ends the thread.
            PublisherRequest nextPublisherRequest = publisherMgr_.getNextRequest(name_, started_);
            // Nothing is pending for this publisher; the wait below has no timeout and ends only
            // on notify or interrupt.
            if (nextPublisherRequest == null) {
            	synchronized (this) {
					try {
						if (!wakeupPending_) {
							wait();
						}
						wakeupPending_ = false;
					} catch (InterruptedException ex) {
						disconnect();
						return;
					}
				}
            	// After a wake-up, the loop retests the connection and fetches again, so a wake
            	// with no request just waits again.
            	continue;
            }

            // Dispatch the request to the publisher.
            PublisherRequest currentPublisherRequest = nextPublisherRequest;
			PublisherRequestType requestType = currentPublisherRequest.getRequestType();
			if (requestType == PublisherRequestType.STARTUP) {

                msgLogger_.inform(kResSendingRequest,
                		requestType, getName(), getHost());
				IFMEPublisherConfig config = currentPublisherRequest.getConfiguration();
				FMEPublisherStatus status = onStartup(config);
				if (errored(status)) return;
				// Set only after a successful startup; an error has already returned above.
				started_ = true;
				
			} else  if (requestType == PublisherRequestType.ADD) {
				
				IFMEPublication publication = currentPublisherRequest.getPublication();
                msgLogger_.inform(kResAddPublication,
                		publication.getName(), getName());
				FMEPublisherStatus status = onAddPublication(publication);
				if (errored(status)) return;
				
			} else  if (requestType == PublisherRequestType.REMOVE) {
				
				IFMEPublication publication = currentPublisherRequest.getPublication();
                msgLogger_.inform(kResRemovePublication,
                		publication.getName(), getName());
				FMEPublisherStatus status = onRemovePublication(publication);
				if (errored(status)) return;
				
			} else if (requestType == PublisherRequestType.CONFIGURATION) {

                msgLogger_.inform(kResSendingRequest,
                		requestType, getName(), getHost());
				IFMEPublisherConfig config = currentPublisherRequest.getConfiguration();
				FMEPublisherStatus status = onConfigure(config);
				if (errored(status)) return;
				
			} else if (requestType == PublisherRequestType.RELAY) {
				
			    // RELAY is logged at debug level, while the other request types are logged at
			    // inform.
			    msgLogger_.debug(kResSendingRequest, 
			    		requestType, getName(), getHost());
				IFMERelay relay = currentPublisherRequest.getRelay();
				FMEPublisherStatus status = onRelay(relay);
				if (errored(status)) return;
				
			} else if (requestType == PublisherRequestType.SHUTDOWN) {
                msgLogger_.inform(kResSendingRequest, 
                		requestType, getName(), getHost());
                // The shutdown status is ignored; the publisher disconnects and the thread ends
                // whatever the reply.
                onShutdown();
				disconnect();
				return;
				
			} else if (requestType == PublisherRequestType.REFRESH_ENCRYPTION_KEY) {
                msgLogger_.inform(407088);
				FMEPublisherStatus status = onRefreshEncryptionKey();
				if (errored(status)) return;
				
			} else if (requestType == PublisherRequestType.DISABLE_ALL) {
                msgLogger_.inform(kResDisablePublications);
				FMEPublisherStatus status = onDisableAll();
				if (errored(status)) return;

			} else if (requestType == PublisherRequestType.ENABLE_ALL) {
                msgLogger_.inform(kResEnablePublications);
				FMEPublisherStatus status = onEnableAll();
				if (errored(status)) return;
			
			} else if (requestType == PublisherRequestType.TEST || 
					   requestType == PublisherRequestType.STATUS) {

		        // Get the proposed publication.
				IFMEPublication publication = currentPublisherRequest.getPublication();
				String requestId = currentPublisherRequest.getRequestId();
				FMEPublisherStatus status = onGetStatus(requestType, publication);
				if (errored(status)) return;
                
				// Get the status from the Xml string.
				IFMEPublicationStatus publicationStatus = decodeStatus(status.getMessage());
				// An unparsable status ends the thread after logging the raw reply; the manager
				// gets no update for this request id.
				if (publicationStatus == null) {
                    msgLogger_.error(kResPluginIncompleteResponse);
                    msgLogger_.error(kResPluginResponse, status.getMessage());
					disconnect();
					return;
				}
				// The status is matched to the waiting request by its id.
				publisherMgr_.updatePublicationStatus(requestId, publicationStatus);
			}
    	}
	}
    
	/** 
	 * Decode an Xml status into a IFMEPublicationStatus.
	 * @param response string representing an Xml status.
	 * @return null if it couldn't be decoded, or an IFMEPublicationStatus.
	 */
	private static IFMEPublicationStatus decodeStatus(String response) {
	    try {
	    	SAXReader reader = new SAXReader();
	    	// External entities and external DTD loading are turned off, so the reply is parsed
	    	// only from the given string.
	    	reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    	Document document = reader.read(new StringReader(response));
	    	return FMEPublicationStatus.getStatusFromNode(document.getRootElement());
	    } catch (DocumentException e) {
	    	// Malformed XML gives null rather than an exception; a parser that rejects one of the
	    	// features above also gives null.
	    	return null;
	    } catch (SAXException e) {
	    	return null;
	    }
	}
}
