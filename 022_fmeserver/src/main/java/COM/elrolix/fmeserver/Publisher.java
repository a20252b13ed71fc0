/*
 * Relays requests to one external publisher process over sockets that carry length-prefixed text
 * messages. registerPublisherClient accepts a connection on a shared registration channel, decodes
 * the publisher's name, host and token, binds a new transaction server socket from the manager's
 * port pool and replies with that port. run() then accepts the publisher on the transaction port
 * and loops: it pulls requests from the PublisherManager, turns each into a tagged XML message and
 * exchanges it through onMessage, and sleeps on this object's monitor until abortWait when nothing
 * is queued. init must run first, because it sets the logger, the manager and the codec buffers
 * that registration uses.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.relay.FMEPublication;
import COM.elrolix.fmeserver.api.relay.FMERelay;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherRegistration;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherRegistrationResponse;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherStatus;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Publisher implements IFMEServerInternalConstants,
    IFMEServerAPIConstants,
    IFMEServerMessageConstants,
    IUtilityConstants,
    Runnable
{
    private PublisherManager    publisherMgr_;
    private MessageLogger msgLogger_;
    /**
     * Held around every use of txnSocketChannel_, so the probe in testConnection, which switches
     * blocking mode, cannot interleave with a request and response pair in onMessage.
     */
    private final Object mutex_;
    private String publisherName_;
    private String publisherHost_;
    private String publisherToken_;
    private int maxPendingConnectRequests_;
    private int maxPublisherAcceptAttempts_;
    /**
     * Becomes true only after a STARTUP request succeeds, and is passed to getNextRequest on every
     * loop in run.
     */
    private boolean started_;
    /**
     * Static, so it is shared by all instances; charset() overwrites it with the name it is given.
     */
    private static String charsetName_ = "UTF-8";
    private int transactionPort_;
    private ServerSocketChannel txnServerSocketChannel_;
    private SocketChannel txnSocketChannel_;
    /**
     * Holds the 4-byte length prefix, which ByteBuffer reads big-endian by default.
     */
    private ByteBuffer msgSizeBuffer_;
    /**
     * One-byte target for the liveness probe read.
     */
    private ByteBuffer tempBuffer_;
    private ByteBuffer byteBuf_;
    private CharBuffer charBuf_;
    private Charset charset_;
    private CharsetDecoder decoder_;
    private CharsetEncoder encoder_;
    /**
     * Capacity of both byteBuf_ and charBuf_, in bytes and in chars.
     */
    private int channelReadBufferSize_;
    /**
     * Set by abortWait and cleared by run under this object's monitor, so a wake that arrives
     * before run starts waiting is not lost.
     */
    private boolean wakePending_;



    /**
     * The parameter shadows the field, hence the this qualifier; the codec buffers that depend on
     * it are only allocated later by init.
     */
    public Publisher(
                         final int channelReadBufferSize_)
    {
        mutex_ = new Object();
        publisherName_ = "";
        publisherHost_ = "";
        publisherToken_ = "";
        started_ = false;
        txnServerSocketChannel_ = null;
        txnSocketChannel_ = null;
        msgSizeBuffer_ = ByteBuffer.allocateDirect(4);
        tempBuffer_ = ByteBuffer.allocateDirect(1);
        this.channelReadBufferSize_ = channelReadBufferSize_;
    }



    /**
     * Returns false when the charset or its encoder cannot be obtained, in which case the instance
     * cannot send or read messages.
     */
    public boolean init(final MessageLogger msgLogger, final PublisherManager publisherMgr,
                        final int maxPendingConnectRequests, final int maxPublisherAcceptAttempts)
    {
        msgLogger_ = msgLogger;
        publisherMgr_ = publisherMgr;
        maxPendingConnectRequests_ = maxPendingConnectRequests;
        maxPublisherAcceptAttempts_ = maxPublisherAcceptAttempts;
        return setupComms();
    }



    public String getName()
    {
        return publisherName_;
    }



    public String getHost()
    {
        return publisherHost_;
    }



    public String getToken()
    {
        return publisherToken_;
    }



    /**
     * Counts the peer as alive unless the read hits end of stream (-1) or throws; a read of 0
     * bytes, meaning nothing is pending, still returns true.
     */
    public boolean testConnection()
    {
        try
        {
            int numBytesRead;

            // Non-blocking probe read to detect a closed peer
            synchronized(mutex_)
            {
                txnSocketChannel_.configureBlocking(false);
                tempBuffer_.clear();
                numBytesRead = txnSocketChannel_.read(tempBuffer_);
                // Blocking is restored so that the reads in getFMEResponse wait for data instead
                // of returning 0.
                txnSocketChannel_.configureBlocking(true);
            }

            if(numBytesRead != -1)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(IOException ex)
        {
            return false;
        }
    }



    /**
     * Synchronizes on this to match the wait in run; the flag is set before notify so that run's
     * while loop exits even when notify comes before the wait.
     */
    synchronized public void abortWait()
    {
        wakePending_ = true;
        this.notify();
    }



    /**
     * Runs the handshake: it reads one framed registration request, stores the publisher's
     * identity, binds a transaction server socket and answers with its port, and returns false
     * after logging if any step fails.
     */
    public boolean registerPublisherClient(
                                           final ServerSocketChannel sscRegistrationChannel)
    {
        SocketChannel scRegistrationChannel;
        final StringBuilder response = new StringBuilder("");


        try
        {
            scRegistrationChannel = sscRegistrationChannel.accept();


            if(!getFMEResponse(scRegistrationChannel, response))
            {
                msgLogger_.error(407003);
                scRegistrationChannel.close();
                return false;
            }



            final String registrationRequest = response.toString();
            try
            {
                final FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(registrationRequest);
                // The registration object is decoded from the request text as an
                // FMEPUBLISHERREGISTRATION parameter.
                decoder.setParam("registrationObject", ParamType.FMEPUBLISHERREGISTRATION);
                final FMEPublisherRegistration publisherReg = (FMEPublisherRegistration)decoder.getParam("registrationObject");
                publisherName_ = publisherReg.getName();
                publisherHost_ = publisherReg.getHost();
                publisherToken_ = publisherReg.getToken();
                msgLogger_.inform(407062, new Object[]{getName(), getHost()});
            }
            catch(final FMEServerMessageDecoderException ex)
            {
                msgLogger_.error(407004);
                msgLogger_.logStackTrace(ex);
                scRegistrationChannel.close();
                return false;
            }

            msgLogger_.inform(407005, new Object[]{getName(), getHost()});
        }
        catch(final IOException ex)
        {
            msgLogger_.error(407004);
            msgLogger_.logStackTrace(ex);
            return false;
        }



        try
        {
            txnServerSocketChannel_ = ServerSocketChannel.open();
            // On a bind failure, disconnect closes the server channel opened just above;
            // txnSocketChannel_ is still null at this point.
            if(!publisherMgr_.getPortPool().bindServerSocketChannel(txnServerSocketChannel_, maxPendingConnectRequests_))
            {
                msgLogger_.error(407006);
                disconnect();
                scRegistrationChannel.close();
                return false;
            }

            // The port comes from the binding done by the port pool, and it is the port the
            // publisher must connect to next.
            transactionPort_ = txnServerSocketChannel_.socket().getLocalPort();

            msgLogger_.inform(407007, new Object[]{transactionPort_});
        }
        catch(final IOException ex)
        {
            msgLogger_.error(407006);
            msgLogger_.logStackTrace(ex);
            return false;
        }


        if(txnServerSocketChannel_.isOpen() && txnServerSocketChannel_.socket().isBound())
        {
            response.setLength(0);
            // The reply carries only the transaction port, wrapped as described in onRegistration.
            final FMEPublisherRegistrationResponse registrationResponse =
                new FMEPublisherRegistrationResponse(transactionPort_);
            final boolean ackStatus;
            ackStatus = onRegistration(scRegistrationChannel, registrationResponse);
            // The registration connection is closed whether or not the reply was sent; from here
            // on all traffic uses the transaction port.
            try { scRegistrationChannel.close(); } catch(final IOException ex) {}
            if(!ackStatus)
            {
                msgLogger_.error(407008, new Object[]{response});
                // Releases the transaction server channel, so run() must not be started after a
                // false return.
                disconnect();
                return false;
            }

            msgLogger_.inform(407009, new Object[]{transactionPort_});
        }

        return true;
    }



    /**
     * Messages take the form keyword, NUL, then an XML document whose root is named after the
     * keyword, e.g. "STARTUP\0<?xml ...?><STARTUP>...</STARTUP>".
     */
    public FMEPublisherStatus onStartup(final IFMEPublisherConfig config)
    {
        final Document xmlObject = DocumentHelper.createDocument();
        final Element root = xmlObject.addElement("STARTUP");
        FMEPublisherConfig.addElement(config, root);
        final String msg = "STARTUP" + "\0" + xmlObject.asXML();
        return onMessage(msg);
    }



    public FMEPublisherStatus onConfigure(final IFMEPublisherConfig config)
    {
        final Document xmlObject = DocumentHelper.createDocument();
        final Element root = xmlObject.addElement("CONFIGURE");
        FMEPublisherConfig.addElement(config, root);
        final String msg = "CONFIGURE" + "\0" + xmlObject.asXML();
        return onMessage(msg);
    }



    public FMEPublisherStatus onTest(final IFMEPublication publication)
    {
        final Document xmlObject = DocumentHelper.createDocument();
        final Element root = xmlObject.addElement("TEST");
        FMEPublication.addElement(publication, root);
        final String msg = "TEST" + "\0" + xmlObject.asXML();
        return onMessage(msg);
    }



    public FMEPublisherStatus onRelay(final IFMERelay relay)
    {
        final Document xmlObject = DocumentHelper.createDocument();
        final Element root = xmlObject.addElement("RELAY");
        FMERelay.addElement(relay, root);
        final String msg = "RELAY" + "\0" + xmlObject.asXML();
        return onMessage(msg);
    }



    /**
     * Unlike the other commands, SHUTDOWN is sent as the bare keyword, with no NUL and no XML.
     */
    public FMEPublisherStatus onShutdown()
    {
        return onMessage("SHUTDOWN");
    }



    /**
     * Sends one message and reads its reply under mutex_. A send or read failure disconnects and
     * returns ERROR with the resource text, while a well-formed non-SUCCESS reply returns ERROR
     * but leaves the connection open.
     */
    private FMEPublisherStatus onMessage(final String msg)
    {
        final StringBuilder response = new StringBuilder();

        synchronized(mutex_)
        {
            if(!sendFMEMessage(txnSocketChannel_, msg))
            {
                final String errorMsg = msgLogger_.getMessageResourceString(407022);
                msgLogger_.error(407022);
                disconnect();
                return new FMEPublisherStatus(FMEPublisherStatus.Status.ERROR, errorMsg);
            }
            else
            {
                msgLogger_.debug(407023);
                if(!getFMEResponse(txnSocketChannel_, response))
                {
                    final String errorMsg = msgLogger_.getMessageResourceString(407024);
                    msgLogger_.fatal(407024);
                    disconnect();
                    return new FMEPublisherStatus(FMEPublisherStatus.Status.ERROR, errorMsg);
                }
            }
        }

        // Response format: <status>\0<message>
        final String[] responseParts = response.toString().split("\0", 2);
        // The split limit of 2 keeps any NUL inside the message: "SUCCESS\0a\0b" gives ["SUCCESS",
        // "a\0b"], but a bare "SUCCESS" gives one part and is treated as a protocol error.
        if(responseParts.length != 2)
        {
            final String errorMsg = msgLogger_.getMessageResourceString(407064);
            msgLogger_.fatal(407064);
            disconnect();
            return new FMEPublisherStatus(FMEPublisherStatus.Status.ERROR, errorMsg);
        }

        final String status = responseParts[0];
        final String message = responseParts[1];
        // Matched case-insensitively, so any status text other than SUCCESS maps to ERROR.
        if(status.equalsIgnoreCase("SUCCESS"))
        {
            msgLogger_.debug(407065, new Object[]{message});
            return new FMEPublisherStatus(FMEPublisherStatus.Status.SUCCESS, message);
        }
        else
        {
            msgLogger_.error(407065, new Object[]{message});
            return new FMEPublisherStatus(FMEPublisherStatus.Status.ERROR, message);
        }
    }



    /**
     * Uses the same status NUL payload layout that onMessage expects from the publisher, here with
     * status SUCCESS and a REGISTRATION document.
     */
    private boolean onRegistration(final SocketChannel channel, final FMEPublisherRegistrationResponse resp)
    {
        final Document xmlObject = DocumentHelper.createDocument();
        final Element root = xmlObject.addElement("REGISTRATION");
        FMEPublisherRegistrationResponse.addElement(resp, root);
        final String msg = "SUCCESS" + "\0" + xmlObject.asXML();
        return sendFMEMessage(channel, msg);
    }



    private boolean setupComms()
    {
        // With the default UTF-8, n bytes decode to at most n chars, so charBuf_ can hold a full
        // decoded byteBuf_.
        byteBuf_ = ByteBuffer.allocateDirect(channelReadBufferSize_);
        charBuf_ = CharBuffer.allocate(channelReadBufferSize_);
        return charset(charsetName_);
    }



    private boolean charset(final String charsetName)
    {
        charsetName_ = charsetName;
        try
        {
            // Charset.forName throws for an illegal or unsupported name, and that case is reported
            // here as a false return.
            charset_ = Charset.forName(charsetName_);
        }
        catch (Exception ex)
        {
            msgLogger_.error(407010);
            msgLogger_.logStackTrace(ex);
            return false;
        }

        decoder_ = charset_.newDecoder();
        // newEncoder throws UnsupportedOperationException for decode-only charsets.
        try { encoder_ = charset_.newEncoder(); }
        catch (UnsupportedOperationException ex)
        {
            msgLogger_.error(407010);
            msgLogger_.logStackTrace(ex);
            return false;
        }

        return true;
    }



    /**
     * Frames the message as a 4-byte byte count followed by the encoded bytes; e.g. "SHUTDOWN"
     * encodes to 8 bytes, so 12 bytes are written: 0,0,0,8 and then the text.
     */
    private boolean sendFMEMessage(final SocketChannel client, final String message)
    {
        try
        {
            // 4-byte length prefix followed by the encoded message
            final ByteBuffer msgBuffer = encoder_.encode(CharBuffer.wrap(message));
            // The limit of the encoded buffer is its byte count, which can exceed the char count
            // for non-ASCII text.
            final int msgSize = msgBuffer.limit();
            final ByteBuffer writeBuffer = ByteBuffer.allocate(4 + msgSize);
            writeBuffer.putInt(msgSize);
            writeBuffer.put(msgBuffer);
            writeBuffer.flip();
            client.write(writeBuffer);
        }
        catch(CharacterCodingException ex)
        {
            msgLogger_.error(407013);
            msgLogger_.logStackTrace(ex);
            return false;
        }
        catch(IOException ex)
        {
            // I/O failures are not logged here; the callers log their own message.
            return false;
        }

        return true;
    }



    /**
     * Reads one frame written as sendFMEMessage writes it and appends the decoded text to response
     * only on success; the reads block because the channels used are in blocking mode.
     */
    private boolean getFMEResponse(final SocketChannel client, final StringBuilder response)
    {
        final StringBuilder FMEServerResponse = new StringBuilder("");
        long bytesRead;
        long totalBytesRead = 0;

        try
        {
            msgSizeBuffer_.clear();
            byteBuf_.clear();
            charBuf_.clear();

            // Reads repeat until all four bytes of the prefix arrive; end of stream or an empty
            // read fails.
            while(msgSizeBuffer_.hasRemaining())
            {
                if(((bytesRead = client.read(msgSizeBuffer_)) == -1) || (bytesRead <= 0))
                {
                    msgLogger_.error(407015);
                    return false;
                }
            }

            msgSizeBuffer_.flip();
            final int msgLength = msgSizeBuffer_.getInt();
            // Malformed or unmappable bytes are dropped instead of raising an error, and reset
            // clears any decoder state left from the previous message.
            decoder_.onMalformedInput(CodingErrorAction.IGNORE);
            decoder_.onUnmappableCharacter(CodingErrorAction.IGNORE);
            decoder_.reset();
            while((totalBytesRead < msgLength) &&
                  ((bytesRead = client.read(byteBuf_)) != -1) &&
                  (bytesRead > 0))
            {
                totalBytesRead += bytesRead;
                byteBuf_.flip();
                // endOfInput is false, so a multi-byte character split across reads stays
                // undecoded in byteBuf_, and compact keeps it in front of the next read.
                decoder_.decode(byteBuf_, charBuf_, false);
                charBuf_.flip();
                FMEServerResponse.append(charBuf_);
                charBuf_.clear();
                byteBuf_.compact();
            }

            // Decode any leftover bytes and flush the decoder
            if(byteBuf_.position() > 0)
            {
                byteBuf_.flip();
                decoder_.decode(byteBuf_, charBuf_, true);
                decoder_.flush(charBuf_);
                charBuf_.flip();
                FMEServerResponse.append(charBuf_);
            }

            // A short stream fails here, e.g. a prefix of 100 followed by end of stream after 60
            // bytes logs 100 and 60 and returns false.
            if(totalBytesRead != msgLength)
            {
                msgLogger_.error(407014, new Object[]{msgLength, totalBytesRead});
                return false;
            }
        }
        catch(final CharacterCodingException ex)
        {
            msgLogger_.error(407016);
            msgLogger_.logStackTrace(ex);
        }
        catch (IOException ex)
        {
            msgLogger_.error(407017);
            return false;
        }
        catch (RuntimeException e)
        {
        	msgLogger_.error(407018);
        	return false;
        }

        response.append(FMEServerResponse);

        return true;
    }



    /**
     * Nulls each field after closing it, so repeat calls only log; the flow in run relies on this,
     * since onMessage may already have disconnected before run calls it again.
     */
    private void disconnect()
    {
        try
        {
            if(txnSocketChannel_ != null)
            {
                txnSocketChannel_.close();
                txnSocketChannel_ = null;
            }

            if(txnServerSocketChannel_ != null)
            {
                txnServerSocketChannel_.close();
                txnServerSocketChannel_ = null;
            }
        }
        catch(final IOException ex) {}
        msgLogger_.debug(407019, new Object[]{getName()});
    }



    public void run()
    {

        try
        {
            // Polls accept in non-blocking mode so the wait for the publisher is bounded: with a
            // maximum of 500, the loop gives up after 501 further attempts, about 5 s of 10 ms
            // sleeps.
            txnServerSocketChannel_.configureBlocking(false);
            txnSocketChannel_ = txnServerSocketChannel_.accept();
            long acceptCounts = 0;
            while(txnSocketChannel_ == null)
            {
                txnSocketChannel_ = txnServerSocketChannel_.accept();
                acceptCounts++;
                if(acceptCounts > maxPublisherAcceptAttempts_)
                {
                    msgLogger_.error(407066, new Object[]{maxPublisherAcceptAttempts_});
                    disconnect();
                    return;
                }
                Thread.sleep(10);
            }
            // The accepted SocketChannel is in blocking mode whatever the server channel's mode,
            // so later exchanges block.
            txnServerSocketChannel_.configureBlocking(true);
        }
        catch(IOException | InterruptedException e)
        {
            msgLogger_.error(407012);
            msgLogger_.logStackTrace(e);
            disconnect();
            return;
        }


        // Each pass probes the connection, takes the next request for this publisher and processes
        // it; an ERROR status on STARTUP, CONFIGURATION or RELAY, a dead peer, an interrupt or
        // SHUTDOWN ends the thread after disconnecting.
        while(true)
        {
            if(!testConnection())
            {
                disconnect();
                return;
            }

            // The manager gets started_, so it can pick requests according to whether STARTUP has
            // succeeded yet.
            final PublisherRequest nextPublisherRequest = publisherMgr_.getNextRequest(publisherName_, started_);
            if(nextPublisherRequest == null)
            {
                // Wait until abortWait() signals a new request
                synchronized(this)
                {
                    try
                    {
                        while(!wakePending_)
                        {
                            this.wait();
                        }
                        wakePending_ = false;
                    }
                    catch(InterruptedException ex)
                    {
                        disconnect();
                        return;
                    }
                }

                // Goes back to the top, which probes the connection again before asking for the
                // next request.
                continue;
            }


            final PublisherRequest currentPublisherRequest = nextPublisherRequest;
            final PublisherRequest.PublisherRequestType requestType = currentPublisherRequest.getRequestType();
            if(requestType == PublisherRequest.PublisherRequestType.STARTUP)
            {
                msgLogger_.inform(407020, new Object[]{requestType, getName(), getHost()});
                final IFMEPublisherConfig config = currentPublisherRequest.getConfiguration();
                final FMEPublisherStatus status = onStartup(config);
                if(status.getStatus() == FMEPublisherStatus.Status.ERROR)
                {
                    msgLogger_.error(status.getMessage());
                    disconnect();
                    return;
                }

                // Set only after a successful reply, so a failed startup leaves started_ false and
                // ends the thread.
                started_ = true;
            }
            else if(requestType == PublisherRequest.PublisherRequestType.CONFIGURATION)
            {
                msgLogger_.inform(407020, new Object[]{requestType, getName(), getHost()});
                final IFMEPublisherConfig config = currentPublisherRequest.getConfiguration();
                final FMEPublisherStatus status = onConfigure(config);
                if(status.getStatus() == FMEPublisherStatus.Status.ERROR)
                {
                    msgLogger_.error(status.getMessage());
                    disconnect();
                    return;
                }
            }
            else if(requestType == PublisherRequest.PublisherRequestType.RELAY)
            {
                // Relays are logged at debug level, unlike the other request types, which are
                // logged at inform.
                msgLogger_.debug(407020, new Object[]{requestType, getName(), getHost()});
                final IFMERelay relay = currentPublisherRequest.getRelay();
                final FMEPublisherStatus status = onRelay(relay);
                if(status.getStatus() == FMEPublisherStatus.Status.ERROR)
                {
                    msgLogger_.error(status.getMessage());
                    disconnect();
                    return;
                }
            }
            else if(requestType == PublisherRequest.PublisherRequestType.SHUTDOWN)
            {
                msgLogger_.inform(407020, new Object[]{requestType, getName(), getHost()});
                // The shutdown reply status is ignored; the connection is closed whatever the
                // publisher answers.
                onShutdown();
                disconnect();
                return;
            }
        }
    }
}
