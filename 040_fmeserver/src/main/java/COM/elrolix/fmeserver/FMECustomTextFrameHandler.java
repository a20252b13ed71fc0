/*
 * Relays JSON text messages between WebSocket channels grouped by stream ID, as a Netty channel
 * handler. Each text frame holds a "ws_op": "open" joins the channel to one or more streams,
 * "send" forwards "ws_msg" to the other channels of each stream the sender has joined, "admin"
 * answers with channel or stream statistics, and "close" detaches and closes the channel. Two
 * static maps, shared by every handler instance, hold the stream-to-channels and
 * channel-to-streams directions of the same association, and joins and removals change them while
 * holding the lock on StreamLock.class. When write buffers are limited, messages to unwritable
 * channels are dropped and the drops are logged at a throttled rate.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FMECustomTextFrameHandler extends SimpleChannelHandler  implements IUtilityConstants, IFMEServerInternalConstants {

	// Lock guarding changes to the stream/channel associations
	private class StreamLock {};
	// All channels that currently have a certain streamID. For ex. "stream1"
	private static final ConcurrentMap<String, ChannelGroup> streamIDToChannels_ = new ConcurrentHashMap<String, ChannelGroup>();
	// All streamIDs that a channel is associated with.
	private static final ConcurrentMap<Channel, Set<String>> channelToStreamIDs_ = new ConcurrentHashMap<Channel, Set<String>>();
	
	// The logger
	private MessageLogger msgLogger_;
	// Whether verbose logging of received and/or sent messages is enabled.
	private boolean logVerbose_;
	// Should limit write() buffer of each channel? By limitting, can set water marks on buffer.
	private boolean writeBufferLimited_;

	// Keeps track of channels who have already been logged for writing discarded and too full.
	private final Set<Integer> logged_ = new HashSet<Integer>();
	// Keeps track of count of discarded messages since last logging
	private long discardCount_ = 0;
	// Should logging of discarded messages be enabled?
	private final boolean logDiscardEnabled_; 
	// When logging discarded, after how much the count of discarded messages reset?
	private final long logDiscardResetLimit_;
	
	/**
	 * Copies each setting from the manager once; the handler reads only these copies afterwards.
	 */
	public FMECustomTextFrameHandler( FMEWebSocketMgr webSocketMgr ) {
		super();
		msgLogger_ = webSocketMgr.getMessageLogger();
		logVerbose_ = webSocketMgr.getLogVerbose();
		writeBufferLimited_ = webSocketMgr.getWriteBufferLimited();
		logDiscardEnabled_ = webSocketMgr.getLogDiscardEnabled();
		logDiscardResetLimit_ = webSocketMgr.getLogDiscardResetLimit();
	}

	@Override
	public void channelOpen( ChannelHandlerContext ctx, ChannelStateEvent e )
			throws Exception {

		// Only logs the open; the channel joins no stream until it sends an "open" message.
		msgLogger_.inform( 408506, new Object[]{getChannelInfo( e.getChannel() )} );
		
	}
	
	/**
	 * Only text frames are parsed; a close frame is just logged, and any other frame type is
	 * ignored.
	 */
	@Override
	public void messageReceived( ChannelHandlerContext ctx, MessageEvent e ) throws Exception {

		// Get the data that was sent 
		if( e.getMessage() instanceof TextWebSocketFrame ) {
			TextWebSocketFrame frame = (TextWebSocketFrame) e.getMessage();
			String jsonMsg = frame.getText();
			JSONObject jsonObject;
			try {
				jsonObject =  new JSONObject( jsonMsg );
				if( jsonObject == null ) {
					msgLogger_.error( 408510, new Object[]{jsonMsg});
					return;
				}
			} catch( JSONException ex ) {
				msgLogger_.error( 408510, new Object[]{jsonMsg});
				return;
			} 
			
			// The value is stringified, so a non-string ws_op is still read; a missing key gives
			// null. Operation names match case-insensitively.
			String wsOp = jsonGetString( jsonObject, "ws_op" );
			if( wsOp == null ) {
				msgLogger_.error( 408510, new Object[]{jsonMsg});
				return;
			}
			
			if( wsOp.equalsIgnoreCase( "open" ) ) {
				// Add channel to existing StreamID
				Channel channel = e.getChannel();
			
				// Is there an array of stream id's to test for existing channels?
				String[] wsStreamIDs = jsonGetStringArray( jsonObject, "ws_stream_ids" );
				// A non-empty ws_stream_ids array takes precedence, and ws_stream_id is then
				// ignored.
				if( wsStreamIDs != null && wsStreamIDs.length > 0 ) {
					for( String streamID : wsStreamIDs ) {
						// The lock is taken per ID, so other threads may change the maps between
						// two IDs of the same request.
						synchronized (StreamLock.class) {
							addChannelToStreamID( streamID, channel );
						}
					}
				}
				// The default is only 1
				else {
					String wsStreamID = jsonGetString( jsonObject, "ws_stream_id" );
					if( wsStreamID != null ) {
						synchronized (StreamLock.class) {
							addChannelToStreamID( wsStreamID, channel );
						}
					} else {
						// The channel stays in no stream, so a later "send" from it only logs a
						// warning.
						msgLogger_.inform( 408515, new Object[]{getChannelInfo( channel )} );
					}
				}
				
			}
			// Operation to send message to other channels
			else if( wsOp.equalsIgnoreCase( "send" ) ) {
				// Get the associated stream's of this channel
				Channel sender = e.getChannel();
				// Delivery happens once per stream, so a receiver sharing two streams with the
				// sender gets the message twice; e.g. sender and B both in s1 and s2 means B gets
				// two frames.
				Set<String> streamIDs = channelToStreamIDs_.get( sender );
				if( streamIDs != null ) {
					// Send message to all channels associated with the associated streams of this channel
					for( String streamID : streamIDs ) {
						ChannelGroup receivers = streamIDToChannels_.get( streamID );
						if( receivers != null ) {
							// A missing ws_msg is warned about once per stream of the sender.
							String msg = jsonGetString( jsonObject, "ws_msg" );
							if( msg != null ) {
								writeMessage( streamID, msg, sender, receivers );
							} else {
								msgLogger_.warn( 408518, new Object[]{} );
							}
						}
					}
				} else {
					// The sender never joined a stream, so nothing is sent.
					msgLogger_.warn( 408519, new Object[]{String.valueOf( sender.getId() )} );					
				}
			} 
			// Admin operation to get info
			else if( wsOp.equalsIgnoreCase( "admin" ) ) {
				// Get the associated stream's of this channel
				Channel sender = e.getChannel();
				Set<String> streamIDs = channelToStreamIDs_.get( sender );
				if( streamIDs != null ) {
					// Send message to all channels associated with the associated streams of this channel
					for( String streamID : streamIDs ) {
						ChannelGroup receivers = streamIDToChannels_.get( streamID );
						if( receivers != null ) {
							String msg = jsonGetString( jsonObject, "ws_msg" );
							
							// The reply goes through writeMessage, which skips the sender, so only
							// the other channels of each of the sender's streams receive it, once
							// per stream. A sender with no streams gets no reply and no log entry.
							if( msg != null && msg.equals( "getchannelinfo()" ) ) {
								JSONObject json = new JSONObject();
								// idx counts entries, and a channel in several streams gets one
								// entry per stream, so "numchannels" counts associations rather
								// than distinct channels.
								int idx = 0;
							    JSONArray jsonReceivers = new JSONArray();
					    
							    for( String keyStreamID: streamIDToChannels_.keySet() ) {
							    	ChannelGroup channelsForStreamID = streamIDToChannels_.get( keyStreamID  );
							    	if( channelsForStreamID != null ) {
							    		for( Channel c : channelsForStreamID ) {
							    			JSONObject jsonReceiver = new JSONObject();
											jsonReceiver.put( "host", getHost( c ) );
											jsonReceiver.put( "port", getPort( c ) );
											jsonReceiver.put( "writable", c.isWritable() );
											jsonReceiver.put( "stream", keyStreamID );
											jsonReceivers.put( idx++, jsonReceiver );
							    		}
							    	}
							    }
								json.put( "channels", jsonReceivers );
								json.put( "numchannels", idx );
								
								writeMessage( streamID, json.toString(), sender, receivers );
							}
							else if( msg != null && msg.equals( "getnumchannels()" ) ) {
								JSONObject json = new JSONObject();
								int totalNumChannels = 0;
								int idx = 0;
					    		JSONArray jsonStreams = new JSONArray();

							    for( String keyStreamID: streamIDToChannels_.keySet() ) {
							    	ChannelGroup channelsForStreamID = streamIDToChannels_.get( keyStreamID  );
							    	if( channelsForStreamID != null ) {
							    		// Sums group sizes, so a channel in two streams counts
							    		// twice; e.g. A in s1 and s2 with B in s1 gives streams
							    		// s1:2 and s2:1, and numchannels 3.
							    		int numChannels = channelsForStreamID.size();
							    		JSONObject jsonReceiver = new JSONObject();
										jsonReceiver.put( "stream", keyStreamID );
										jsonReceiver.put( "numchannels", numChannels );
										jsonStreams.put( idx++, jsonReceiver );
										totalNumChannels += numChannels;
							    	}
							    }
								json.put( "streams", jsonStreams );
								json.put( "numchannels", totalNumChannels );
								
								writeMessage( streamID, json.toString(), sender, receivers );
							} else {
								// An unknown admin message is logged as an error once per stream
								// of the sender.
								msgLogger_.error( 408510, new Object[]{jsonMsg});
							}
						}
					}
				}
			}
			// Request to close this channel
			else if( wsOp.equalsIgnoreCase( "close" ) ) {
				Channel channel = e.getChannel();
				// Removing the reverse entry first returns its stream set for the group cleanup.
				// The later channelClosed then finds no entry and skips the cleanup.
				removeChannelFromStream( channel, channelToStreamIDs_.remove( channel ) );
				channel.close(); 
			}
			else {
				msgLogger_.error( 408510, new Object[]{jsonMsg});
			}
		} 
		else if ( e.getMessage() instanceof CloseWebSocketFrame ) {
			// Cleanup for a close frame happens in channelClosed.
			msgLogger_.inform( 408509, new Object[]{"CloseWebSocketFrame"} );
		}
	}
	
	@Override
	public void channelClosed( ChannelHandlerContext ctx, ChannelStateEvent e )
			throws Exception {

		// Close channel
		Channel channel = e.getChannel();
		msgLogger_.inform( 408511, new Object[]{getChannelInfo( channel )} );
		// After a "close" operation or an exception, this entry is already gone, so
		// removeChannelFromStream returns at once.
		removeChannelFromStream( channel, channelToStreamIDs_.remove( channel ) );
		channel.close();
		return;

	}
	
	@Override
	public void exceptionCaught( ChannelHandlerContext ctx, ExceptionEvent e ) {
		
		// The exception itself is not logged; the channel is detached from its streams and closed.
		msgLogger_.error( 408505, new Object[]{});
		
		// Close channel
		Channel channel = e.getChannel();
		removeChannelFromStream( channel, channelToStreamIDs_.remove( channel ) );
		channel.close();
		
	}
	
	/**
	 * Keeps the two maps in step: the channel is in a stream's group exactly when that stream is
	 * in the channel's set. Both callers hold the StreamLock.class lock. A new group is put into
	 * the map only after its first channel is added.
	 */
	private void addChannelToStreamID( String wsStreamID, Channel channel ) {

		ChannelGroup channelGroup = streamIDToChannels_.get( wsStreamID );
		if( channelGroup == null ) {
			// First channel in stream, create the group for the stream
			channelGroup = new DefaultChannelGroup();
			channelGroup.add( channel );

			Set<String> streamIDs = channelToStreamIDs_.get( channel );
			if( streamIDs == null ) {
				// The set is backed by a ConcurrentHashMap, so "send" and "admin" can iterate it
				// while another thread adds to it.
				Set<String> newStreamIDs = Collections.newSetFromMap( new ConcurrentHashMap<String, Boolean>() );
				newStreamIDs.add( wsStreamID );
				channelToStreamIDs_.put( channel, newStreamIDs );
			} else {
				if( !streamIDs.contains( wsStreamID ) ) {
					streamIDs.add( wsStreamID );
				}
			}
			
			streamIDToChannels_.put( wsStreamID, channelGroup );
			msgLogger_.inform( 408512, new Object[]{getChannelInfo( channel ), wsStreamID} );
		}
		else {
			// Stream and channel exists, check if already associated, if not add channel
			if( !channelGroup.contains( channel ) ) {
				
				channelGroup.add( channel );
				Set<String> streamIDs = channelToStreamIDs_.get( channel );
				if( streamIDs == null ) {
					Set<String> newStreamIDs = Collections.newSetFromMap( new ConcurrentHashMap<String, Boolean>() );
					newStreamIDs.add( wsStreamID );
					channelToStreamIDs_.put( channel, newStreamIDs );
				} else {
					if( !streamIDs.contains( wsStreamID ) ) {
						streamIDs.add( wsStreamID );
					}
				}
				
				// Stores the same group again; the mapping is unchanged.
				streamIDToChannels_.put( wsStreamID, channelGroup );
				msgLogger_.inform( 408513, new Object[]{getChannelInfo( channel ), wsStreamID} );
			} else {
				// Channel already added
				msgLogger_.inform( 408514, new Object[]{getChannelInfo( channel ), wsStreamID} );
			}
		}
		
	}
	
	/**
	 * Writes msg to every channel in receivers except the sender.
	 */
	private void writeMessage( String streamID, String msg, Channel sender, ChannelGroup receivers ) {
		
		for( Channel c : receivers ) {
			if( c != sender ) {
				if( writeBufferLimited_ ) {
					if( c.isWritable() ) {
						c.write( new TextWebSocketFrame( msg ));
					} else {
						// Discard warnings are throttled: the first drop for a channel ID warns,
						// and later drops increment a counter shared by all channels until it
						// reaches the limit. The next drop then resets the counter and clears the
						// logged set, so channels warn again. With a limit of 2, one channel's
						// drops 1 to 5 give warn, count 1, count 2, reset, warn.
						if( logDiscardEnabled_ ) {
							// First time discarding message, log
							if( !logged_.contains( c.getId() ) ) {
								msgLogger_.warn( 408523, new Object[]{getChannelInfo( c )} );
								logged_.add( c.getId() );
							}
							else {
								// Next reached discard count to display, reset discard count and list
								if( discardCount_ < logDiscardResetLimit_ ) {
									discardCount_++;
								} else {
									discardCount_ = 0;
									logged_.clear();
								}
							}
						}
					}
				} else {
					c.write( new TextWebSocketFrame( msg ));
				}
				
				// This is logged even when the message was dropped above.
				if( logVerbose_ ) {
					msgLogger_.inform( 408517, new Object[]{getChannelInfo( c ), streamID, msg} );
				}
			}
		}

	}
	
	/**
	 * streamIDs is null when the channel never joined a stream or was already removed, and the
	 * method then does nothing.
	 */
	private void removeChannelFromStream( Channel channel, Set<String> streamIDs ) {

		if( streamIDs == null ) {
			return;
		}
		
		synchronized (StreamLock.class) {
			for( String streamID : streamIDs ) {
				ChannelGroup channelGroup = streamIDToChannels_.get( streamID );
				// A missing or already empty group is dropped from the map.
				if( channelGroup == null || channelGroup.isEmpty() ) {
					streamIDToChannels_.remove( streamID );
					msgLogger_.inform( 408507, new Object[]{getChannelInfo( channel ), streamID} );
				}
				else {
					if( channelGroup.contains( channel ) ) {
						channelGroup.remove( channel );
						// The last channel leaving a stream removes that stream from the map, so a
						// later "open" creates a new group.
						if( channelGroup.isEmpty() ) {
							streamIDToChannels_.remove( streamID );
							msgLogger_.inform( 408507, new Object[]{getChannelInfo( channel ), streamID} );
						} else {
							msgLogger_.inform( 408508, new Object[]{getChannelInfo( channel ), streamID} );
						}
					}
				}
			}
		}
		
	}
	
	private String jsonGetString( JSONObject jsonObject, String jsonKey ) {
		
		try {
			// get throws JSONException for a missing key, which becomes null here.
			return jsonObject.get( jsonKey ).toString();
		} catch( JSONException e ) {
			return null;
		}
		
	}
	
	private String[] jsonGetStringArray( JSONObject jsonObject, String jsonKey ) {
		
		try {
			// A missing key, a value that is not an array, or any other JSONException while
			// reading the elements returns null. The caller then falls back to ws_stream_id.
			JSONArray jsonArr = jsonObject.getJSONArray( jsonKey );
			if( jsonArr == null ) {
				return null;
			}

			List<String> stringList = new ArrayList<String>();
			for( int i = 0; i < jsonArr.length(); i++ ) {
				String stringElem = jsonArr.getString( i );
				if( stringElem != null ) {
					stringList.add( stringElem );
				}
			}
			return stringList.toArray( new String[stringList.size()] );
		} catch( JSONException e ) {
			return null;
		}
		
	}
	
	private String getChannelInfo( Channel channel ) {
		
		String host = null;
		String port = null;
		String id = null;
		
		if( channel != null  ) {
			InetSocketAddress socketAddr = (InetSocketAddress) channel.getRemoteAddress();
			if( socketAddr != null ) {
				port = String.valueOf( socketAddr.getPort() );
				InetAddress inetAddr = socketAddr.getAddress();
				if( inetAddr != null ) {
					host = inetAddr.getHostAddress();
				}
			}
			
			Integer channelID = channel.getId();
			if( channelID != null ) {
				id = String.valueOf( channelID );
			}
		}
		return "(Channel ID: " + ( id != null ? id : "unknown" ) + " Host: " + ( host != null ? host : "unknown" ) + " Port: " + ( port != null ? port : "unknown" ) + ")"; 
		
	}

	/**
	 * Gives the host text for the "getchannelinfo()" admin reply, or "unknown" if the remote
	 * address or its IP is absent.
	 */
	private String getHost( Channel channel ) {
		
		String host = null;
		
		if( channel != null  ) {
			InetSocketAddress socketAddr = (InetSocketAddress) channel.getRemoteAddress();
			if( socketAddr != null ) {
				InetAddress inetAddr = socketAddr.getAddress();
				if( inetAddr != null ) {
					host = inetAddr.getHostAddress();
				}
			}
		}
		return host != null ? host : "unknown";
	}

	/**
	 * Gives the port as a string, or "unknown" if there is no remote address.
	 */
	private String getPort( Channel channel ) {
		
		String port = null;
		
		if( channel != null  ) {
			InetSocketAddress socketAddr = (InetSocketAddress) channel.getRemoteAddress();
			if( socketAddr != null ) {
				port = String.valueOf( socketAddr.getPort() );
			}
		}
		return port != null ? port : "unknown";
		
	}
	
}
