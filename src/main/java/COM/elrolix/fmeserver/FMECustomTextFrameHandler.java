package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * A custom inbound handler for WebSocket text frames.
 */
public class FMECustomTextFrameHandler extends SimpleChannelInboundHandler<WebSocketFrame>
    implements IUtilityConstants, IFMEServerInternalConstants
{
	private static final ConcurrentMap<String, ChannelGroup> streamIDToChannels_ = new ConcurrentHashMap<String, ChannelGroup>(); // Thread safe.
	private static final ConcurrentMap<Channel, Set<String>> channelToStreamIDs_ = new ConcurrentHashMap<Channel, Set<String>>(); // Thread safe.
	
    private MessageLogger msgLogger_;
    private boolean logVerbose_;
    private boolean writeBufferLimited_;
    
	
	// lock objects
	private class StreamLock { }
	
	// for discard logging
	private final Set<ChannelId> logged_ = new HashSet<ChannelId>();
	private long discardCount_ = 0;
	private final boolean  logDiscardEnabled_;
	private final long logDiscardResetLimit_;
   

    public FMECustomTextFrameHandler(final FMEWebSocketMgr webSocketMgr)   
    {
        msgLogger_          = webSocketMgr.getMessageLogger();
        logVerbose_         = webSocketMgr.getLogVerbose();
        writeBufferLimited_ = webSocketMgr.getWriteBufferLimited();
        logDiscardEnabled_  = webSocketMgr.getLogDiscardEnabled(); 
        logDiscardResetLimit_ = webSocketMgr.getLogDiscardResetLimit(); 
    }
    
    @Override
    public void channelActive(ChannelHandlerContext ctx) 
    {  
    	final Channel channel = ctx.channel();
    	msgLogger_.inform(kResWSChannelOpen, new Object[] {getChannelInfo(channel)});
    }
    

    @Override
    public void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) 
    {   	
        if (frame instanceof TextWebSocketFrame) 
        {	
        	final String jsonMsg = ((TextWebSocketFrame)frame).text();
        	JSONObject jsonObject = null;
        	try 
        	{
        		jsonObject = new JSONObject(jsonMsg);
        		if (jsonObject == null)
        		{
        			msgLogger_.error(kResWSUnsupportedReq, new Object[] {jsonMsg});
        			return; 
        		}
        	}
        	catch (JSONException ex)
        	{
        		msgLogger_.error(kResWSUnsupportedReq, new Object[] {jsonMsg});
        		return; 
        	}
        	final String wsOp = jsonGetString(jsonObject, "ws_op");
        	if (wsOp == null)
        	{
        		msgLogger_.error(kResWSUnsupportedReq, new Object[] {jsonMsg});
        		return; 
        	}
        	if (wsOp.equalsIgnoreCase("open"))
        	{
        		// Subscribe the channel to the requested stream ID(s).
        		final Channel channel = ctx.channel();
        		String[] wsStreamIDs = jsonGetStringArray(jsonObject, "ws_stream_ids");
        		if (wsStreamIDs != null && wsStreamIDs.length > 0)
        		{
        			// multiple stream ids
        			for (String streamID : wsStreamIDs)
        			{
        				synchronized (StreamLock.class)  
		 				{
        					addChannelToStreamID(streamID, channel);
    					}
        			}
        		}
        		else
        		{  
        			// single stream id        			
 					final String wsStreamID = jsonGetString(jsonObject, "ws_stream_id");
 					if (wsStreamID != null)
 					{
 						synchronized (StreamLock.class)  
 						{
 							addChannelToStreamID(wsStreamID, channel);
 						}                             
 					}
 					else
 					{
 						// No stream id given. Log it.
 						msgLogger_.inform(kResWSOpenChannelMissingStreamID, new Object[] {getChannelInfo(channel)});
 					} 	
        		}
        	}
        	else if (wsOp.equalsIgnoreCase("send"))
        	{   	
        		// Send message to all clients connected to the sender's streams except the sender.
        		final Channel sender = ctx.channel();
        		Set<String> streamIDs = channelToStreamIDs_.get(sender);  
        		if (streamIDs != null)
        		{
        			for (String streamID : streamIDs)
        			{
        		    	final ChannelGroup receivers = streamIDToChannels_.get(streamID);  
        		    	if (receivers != null)
        		    	{   		        	
        		    		final String msg = jsonGetString(jsonObject, "ws_msg");
        		    		if (msg != null)
        		    		{
        		    			writeMessage(streamID, msg, sender, receivers);
        		    		}
        		    		else
        		    		{
        		    			// No message given. Log it.
        		    			msgLogger_.warn(kResWSSendMsgMissing,  new Object[] {}); 		    			
        		    		} 		    		
        		    	}
        		   	}
        		}	
        		else
        		{ 
        			// The channel to stream ID mapping is missing.
        			msgLogger_.warn(kResWSSendChannelIgnored, new Object[] {String.valueOf(sender.id())}); 
        		}
        	}
        	else if (wsOp.equalsIgnoreCase("admin"))
        	{   	
        		// Send administrative information to the other channels of the sender's streams.
        		// streamIDToChannels required for iteration
        		// channelToStreamIDs  required for precondition check
        		      		     		
        		final Channel sender = ctx.channel();
        		Set<String> streamIDs = channelToStreamIDs_.get(sender);  
        		if (streamIDs != null)
        		{
        			for (String streamID : streamIDs)
        			{
        		    	final ChannelGroup receivers = streamIDToChannels_.get(streamID);  
        		    	if (receivers != null)
        		    	{   		        	
        		    		final String msg = jsonGetString(jsonObject, "ws_msg");
        		    		if (msg != null && msg.equals("getchannelinfo()"))
        		    		{
        		    			// Send the channel and stream information (stream id can be used for grouping the output).
        		    			// Send even when the number of channels is zero.
    		    				JSONObject json = new JSONObject();      			    			     			    			
		    		    		int idx = 0;
    			    			JSONArray jsonReceivers = new JSONArray();	
    			    			// Walk the channels for each stream id to build up the total number of channels and array of channel info.
        		    			for (String keyStreamID : streamIDToChannels_.keySet())
        		    			{
        		    				final ChannelGroup channelsForStreamID = streamIDToChannels_.get(keyStreamID);  
        		    				if (channelsForStreamID != null)
        		    				{
        		    					for (Channel c : channelsForStreamID)
        		    					{
        		    						JSONObject jsonReceiver = new JSONObject(); 
        		    						jsonReceiver.put("host", getHost(c));
        		    						jsonReceiver.put("port", getPort(c));
        		    						jsonReceiver.put("writable", c.isWritable());
        		    						jsonReceiver.put("stream", keyStreamID);
        		    						jsonReceivers.put(idx++, jsonReceiver);
        		    					}
        		    				}
        		    			}
	    						json.put("channels", jsonReceivers); // channel info in an array
	    		    			json.put("numchannels", idx); // total number of channels
	    		    			writeMessage(streamID, json.toString(), sender, receivers);
	    		    		}	
	    		    		else if (msg != null && msg.equals("getnumchannels()"))
    		    			{
    		    				// Send the number of channels per stream id and in total.
        		    			int totalNumChannels = 0;
        		    			JSONObject json = new JSONObject();   
	    		    		    int idx = 0;
        			    		JSONArray jsonStreams = new JSONArray();
    		    				for (String keyStreamID : streamIDToChannels_.keySet())
    		    				{
    		    					final ChannelGroup channelsForStreamID = streamIDToChannels_.get(keyStreamID);  
    		    					if (channelsForStreamID != null)
    		    					{
    		    						int numChannels = channelsForStreamID.size();
    		    						JSONObject jsonReceiver = new JSONObject(); 
    		    						jsonReceiver.put("stream", keyStreamID);
    		    						jsonReceiver.put("numchannels", numChannels);
    		    						jsonStreams.put(idx++, jsonReceiver);
    			    			    	totalNumChannels += numChannels;
    		    					}
    		    				}
	    		    			json.put("streams", jsonStreams); // number of channels per stream id in an array
	    		    			json.put("numchannels", totalNumChannels);
	    		    			writeMessage(streamID, json.toString(), sender, receivers);    		    					    				
	    		    		}
		    				else
		    				{
		    					// Unknown admin command.
		    					msgLogger_.error(kResWSUnsupportedReq, new Object[] {jsonMsg}); 		    			
		    				} 		 
        		    	}
        		   	}
        		}	
        	}
        	else if (wsOp.equalsIgnoreCase("close"))
        	{
         		Channel channel = ctx.channel();
         		Set<String> streamIDs = channelToStreamIDs_.remove(channel);  
       			removeChannelFromStream(channel, streamIDs);
         		channel.close();       		
        	}
        	else
        	{
        	    msgLogger_.error(kResWSUnsupportedReq, new Object[] {jsonMsg}); 
        	}
        }
        else if (frame instanceof CloseWebSocketFrame)
        {
        	// Closing is handled through the 'close' ws_op of a TextWebSocketFrame; only log this frame.
            msgLogger_.inform(kResWSMessageRecv, new Object[] {"CloseWebSocketFrame"});     
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) 
    {    	    			
    	final Channel channel = ctx.channel();
		msgLogger_.inform(kResWSChannelClosed, new Object[] {getChannelInfo(channel)});
		Set<String> streamIDs = channelToStreamIDs_.remove(channel);  
		removeChannelFromStream(channel, streamIDs);	
		channel.close();
    }	
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) 
    {
        msgLogger_.error(kResWSDownstreamException, new Object[] {});
        msgLogger_.logStackTrace(cause);
    	final Channel channel = ctx.channel();
        Set<String> streamIDs = channelToStreamIDs_.remove(channel);  
        removeChannelFromStream(channel, streamIDs);
        channel.close();
    }
    
    
    /**
     * Add channel (and its containers) for a particular stream ID.
     * @param wsStreamID The stream ID.
     * @param channel The channel.
     */
    
    private void addChannelToStreamID (String wsStreamID, Channel channel)  
    {
    	// 3 possibilities to handle.
		// 0. first or unknown stream id
  		// 1. known stream id and unknown channel
		// 2. known stream id and known channel	
		// Callers serialize access through StreamLock.
		
		ChannelGroup channelGroup = streamIDToChannels_.get(wsStreamID);
		if (channelGroup == null)
		{
			// possibility 0 (first or unknown stream id)
			channelGroup = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE); 
			channelGroup.add(channel);
			Set<String> streamIDs = channelToStreamIDs_.get(channel);  
			if (streamIDs == null)
			{
		        Set<String> newStreamIDs = Collections.newSetFromMap(new ConcurrentHashMap<>()); 
		        newStreamIDs.add(wsStreamID);
				channelToStreamIDs_.put(channel, newStreamIDs);
			}
			else
			{
				if (!streamIDs.contains(wsStreamID))
				{
					streamIDs.add(wsStreamID);
				}
			}
			streamIDToChannels_.put(wsStreamID, channelGroup);
			// At this point, the stream id and channel have been added.
			msgLogger_.inform(kResWSOpenChannelAddNewStream, new Object[] {getChannelInfo(channel), wsStreamID});
		}
		else if (!channelGroup.contains(channel))
		{
			// possibility 1 (known stream id and unknown channel)
		    channelGroup.add(channel);
			Set<String> streamIDs = channelToStreamIDs_.get(channel);  
			if (streamIDs == null)
			{
		        Set<String> newStreamIDs = Collections.newSetFromMap(new ConcurrentHashMap<>()); 
		        newStreamIDs.add(wsStreamID);
				channelToStreamIDs_.put(channel, newStreamIDs);
			}
			else
			{
				if (!streamIDs.contains(wsStreamID))
				{
					streamIDs.add(wsStreamID);
				}
			}
			streamIDToChannels_.put(wsStreamID, channelGroup);
			// At this point, the channel has been added to the known stream id.
			msgLogger_.inform(kResWSOpenChannelAddExistStream, new Object[] {getChannelInfo(channel), wsStreamID});
		}
		else
		{
			// possibility 2 (known stream id and known channel)
			msgLogger_.inform(kResWSOpenChannelAlreadyInStream, new Object[] {getChannelInfo(channel), wsStreamID});
		}
    }
    
    /**
     * Write message to all channels except the sender.
     * @param streamID The stream id.
     * @param msg The message.
     * @param sender The channel which sent the message.
     * @param receivers The channel(s) which will receive the message.
     */
    
    private void writeMessage(String streamID, String msg, Channel sender, ChannelGroup receivers) 
    {	
    	// Low level sends to all channels except sender.
		for (Channel c : receivers)
		{
			if (c != sender)
			{
				if (writeBufferLimited_)
				{
	        		if (c.isWritable())
	        		{				    		              
	        			c.writeAndFlush(new TextWebSocketFrame(msg));
	        		}
	        		else
	        		{
	        			// Discard so the Netty write buffer is not exceeded.
	        			// Optionally log it (although having it switched on is verbose to the extreme). 
	        			if (logDiscardEnabled_)
		        		{
	        				// Thread safety isn't a big concern for this one-time warning. 
	        				if (!logged_.contains(c.id()))
		        			{
		        				msgLogger_.warn(kResWSSuspendWriting, new Object[] {getChannelInfo(c)});
		        				logged_.add(c.id());
		        			}
	        				else
	        				{
	        					if (discardCount_ < logDiscardResetLimit_)
	        					{
	        						++discardCount_;
	        					}
	        					else
	        					{
	        						discardCount_ = 0;
	        						logged_.clear();
	        					}
	        				}
		        		}
	        		}				    		
				}
				else
				{
			        c.writeAndFlush(new TextWebSocketFrame(msg));
				}
                
				if (logVerbose_)
				{
	                msgLogger_.inform(kResWSSendSuccessful, new Object[] {getChannelInfo(c), streamID, msg});
				}
    		}
    	}
    }
    
    /**
     * Remove channel from stream.
     * @param channel The channel.
     * @param streamIDs The stream ID(s).
     */
   
    private void removeChannelFromStream(Channel channel, Set<String> streamIDs)
    {
    	
        if (streamIDs == null)  
        {
			// The channel may already have been removed, e.g. in channel inactive
			// after a close operation. Logging is not wanted.
        	return;
        }
        
		synchronized (StreamLock.class)
		{		
			final Iterator<String> iter = streamIDs.iterator(); 
			while (iter.hasNext())
			{
				final String streamID = iter.next();
			
		        final ChannelGroup channelGroup = streamIDToChannels_.get(streamID);
		        if (channelGroup != null && !channelGroup.isEmpty())
		        {
		            if (channelGroup.contains(channel))
		            {
		            	channelGroup.remove(channel);	            	
	                    if (channelGroup.isEmpty())
	                    {
	                    	streamIDToChannels_.remove(streamID);
	                    	msgLogger_.inform(kResWSCloseStream, new Object[] {getChannelInfo(channel), streamID}); 
	                    }
	                    else
	                    {
	                    	msgLogger_.inform(kResWSRemoveChannelFromStream, new Object[] {getChannelInfo(channel), streamID});
	                    }
		            }	               
	            }
		        else
		        {
	               	streamIDToChannels_.remove(streamID);
	               	msgLogger_.inform(kResWSCloseStream, new Object[] {getChannelInfo(channel), streamID}); 
	            }
			}
        }
    }
    
    
    /**
     * Get the JSON string.
     * @param jsonObject The JSON object.
     * @param jsonKey The JSON key.
     * @return The JSON string.
     */
    private String jsonGetString(final JSONObject jsonObject,
                                 final String     jsonKey)
    {
    	try
    	{
        	return jsonObject.get(jsonKey).toString();	
    	}
    	catch (JSONException e)
    	{
    		return null;
    	}
    }
    
    
    /**
     * Get the JSON string array.
     * @param jsonObject The JSON object.
     * @param jsonKey The JSON key.
     * @return The JSON string array.
     */
    private String[] jsonGetStringArray(final JSONObject jsonObject,
                                 final String     jsonKey)
    {
    	try
    	{
             JSONArray jsonArr = jsonObject.getJSONArray(jsonKey);
             if (jsonArr != null)
             {
            	 // Use a list for the conversion (cannot just assume every array element is a string)
            	 List<String> stringList = new ArrayList<String>();
            	 for (int i = 0; i < jsonArr.length(); ++i)
            	 {
            		final String stringElem =jsonArr.getString(i);
            		 if (stringElem != null)
            		 {
            			 stringList.add(stringElem);
            		 }
            	 }
            	 return stringList.toArray(new String[stringList.size()]);
             }
             return null;
    	}
    	catch (JSONException e)
    	{
    		return null;
    	}
    }
    
    /**
     * Get the channel information.
     * @param channel The channel.
     * @return The channel information.
     */
 
    private String getChannelInfo(Channel channel)
    {
       String host = null;
       String port = null;
       String id   = null;
       
       if (channel != null)
       {
           InetSocketAddress socketAddr = (InetSocketAddress)channel.remoteAddress();
           if (socketAddr != null)
           {
               port = String.valueOf(socketAddr.getPort());
               final InetAddress inetAddr = socketAddr.getAddress();
               if (inetAddr != null)
               {
                   host = inetAddr.getHostAddress();
               }
           }
           ChannelId channelID = channel.id();
           if (channelID != null)
           {
               id = String.valueOf(channelID);
           }
       }
       
       return "(Channel ID: " + (id   != null ? id   : "unknown") + 
              " Host: "       + (host != null ? host : "unknown") + 
              " Port: "       + (port != null ? port : "unknown") + ")";
    }
    
    
    /**
     * Get the host.
     * @param channel The channel.
     * @return The host.
     */
   
    private String getHost(Channel channel)
    {
       String host = null; 
       if (channel != null)
       {
           InetSocketAddress socketAddr = (InetSocketAddress)channel.remoteAddress();
           if (socketAddr != null)
           {
               final InetAddress inetAddr = socketAddr.getAddress();
               if (inetAddr != null)
               {
                   host = inetAddr.getHostAddress();
               }
           }
       }          
       return (host != null ? host : "unknown");
    }
    
    
    /**
     * Get the port.
     * @param channel The channel.
     * @return The port.
     */
    
    private String getPort(Channel channel)
    {
       String port = null; 
       if (channel != null)
       {
         InetSocketAddress socketAddr = (InetSocketAddress)channel.remoteAddress();
         if (socketAddr != null)
         {
             port = String.valueOf(socketAddr.getPort());
         }
       }          
       return (port != null ? port : "unknown"); 
    }
}
