/*
 * Runs one NIO selector loop that owns every outbound TCP connection, keyed by "host:port", and
 * turns bytes on those sockets into packets passed to a MessageSink. Caller threads use send(),
 * which finds or opens a Connection, records packets awaiting a reply in its pending map, queues
 * them in outgoing and wakes the selector. openConnection pushes new Connections onto
 * pendingConnections, and the selector thread connects and registers them. Each pass then adds
 * write interest where packets are queued and handles connect completion, framed reads (a 7-byte
 * header, then a payload) and writes. closeConnection fails every outstanding packet, reports the
 * close and reconnects while the connection's retries counter is above zero.
 */
package com.taldelor.api.net.socket;

import android.util.Log;

import com.taldelor.api.media.HeaderCodec;
import com.taldelor.api.net.MessageSink;
import com.taldelor.api.net.PacketFactory;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.packet.control.ConnectResultPacket;
import com.taldelor.api.net.packet.control.PingPacket;
import com.taldelor.api.net.protocol.MessageType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Must be started as a thread so run() drives the selector; send() may be called from other
 * threads at any time.
 */
public final class SelectorThread extends Thread {
	/**
	 * Chooses the result code closeConnection reports: 0 while true, 1 once shutdown(true) has
	 * cleared it.
	 */
	private boolean running = true;
    private MessageSink handler;
    private long clientId;
    private byte secret[];
    
    /**
     * Written by openConnection and closeConnection, read by send through findConnection, so it is
     * a concurrent map.
     */
    private ConcurrentHashMap <String, Connection> connections = new ConcurrentHashMap<String, Connection>();
    /**
     * Filled by openConnection on any thread and drained only on the selector thread, because
     * channel registration is done inside the loop; push adds at the head and poll takes from the
     * head, so the newest request is registered first.
     */
    private ConcurrentLinkedDeque <Connection> pendingConnections = new ConcurrentLinkedDeque <Connection> ();
    private Selector selector;
    /**
     * Runs each connection's keepalive task and is purged when one is cancelled.
     */
    private Timer timer;
    
    public SelectorThread(Selector selector, MessageSink handler, long clientId, byte[] secret, Timer timer) {
        this.handler = handler;
        this.clientId = clientId;
        this.secret = secret;
        this.selector = selector;
        this.timer = timer;
    }

    /**
     * shutdown(false) leaves running true, so later closes still report result 0; closing the
     * selector makes the run loop leave at its isOpen check or through the outer catch.
     */
    public void shutdown(boolean rightnow) {
    	this.running = !rightnow;
    	
    	if (this.selector != null) {
        	try {
				this.selector.close();
				this.selector.wakeup();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}    	
    }

    public void run() {
		try {
			super.run();
			
	        // Read once into a local, so a later setSelector does not affect a running loop.
	        Selector selector = this.selector;
	        while(true) {
				if (selector.isOpen() == false) {
					break;
				}
	
				try {
					Log.d("", "selector wait");
					// Blocks until a registered channel is ready or wakeup() is called by send,
					// openConnection or closeConnection.
					selector.select();
					Log.d("", "selector wake up");
				} catch (IOException e) {
					e.printStackTrace();
				}

				Connection c;
				while ((c = pendingConnections.poll()) != null) {
					SelectionKey key = null;
					SocketChannel sc = c.channel;
					try {
						// A linger time of 0 makes close() reset the socket at once instead of
						// waiting for unsent data.
						sc.socket().setSoLinger(true, 0);
						sc.socket().setSoTimeout(45000);
						sc.configureBlocking(false);
						// In non-blocking mode connect returns at once; completion is finished
						// later when the key reports OP_CONNECT.
						sc.connect(new InetSocketAddress(c.host.trim(), c.port));
						key = sc.register(selector, SelectionKey.OP_CONNECT);
						key.attach(c);
					} catch(Exception e) {
						e.printStackTrace();
						if (key != null) { key.cancel(); }
						closeConnection(c, timer);
					} catch(Error e) {
						if (key != null) { key.cancel(); }
						closeConnection(c, timer);
					}
				}
				
				// send() only wakes the selector, so write interest is added here; the queue is
				// drained when the key comes back writable on a later select.
				for (SelectionKey key: selector.keys()) {
					c = (Connection)key.attachment();
					
					if (c != null) {							
						if (c.outgoing.size() != 0) {
							key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
						}							
					}
				}

				Log.d("", "selector iterator");
				Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
	            while(iter.hasNext()) {
            		Log.d("", "selector iteratoring...");
	                SelectionKey key = iter.next();
	                // Removes the key from the selected set so the next select can report it
	                // again.
	                iter.remove();
	                
    				c = (Connection)key.attachment();
    				
    				try {
		                SocketChannel sc = (SocketChannel)key.channel();
		                int readLen = 0;
		                if (key.isReadable()) {
		                	try {
		                		// The header buffer is filled while getHeader is true, and payload
		                		// then points at the same buffer, so header bytes always come
		                		// first.
		                		readLen = sc.read(c.getHeader == true? c.header : c.payload);
		                	} catch (java.io.IOException e) {
		                		e.printStackTrace();
		                		readLen = -1;
		                	}
		                    
		                    if (readLen < 0) {
		                        key.cancel();
		                        closeConnection(c, timer);
	                        	continue;
		                    }

                        	if (readLen == 0 && c.payload.hasRemaining()) {
                        		continue;
                        	}
                        	
	                        // A partly filled buffer waits for more bytes; for example, a read of
	                        // 4 of the 7 header bytes leaves 3 remaining.
	                        if (c.payload != null && c.payload.hasRemaining()) {
                        		continue;
	                        }
		                    
	                        if (c.getHeader == false) {
	                        	try {
	                        		// The payload is complete, so the packet is decoded and handed
	                        		// on, and the connection goes back to reading a header into
	                        		// the cleared header buffer.
	                        		deliver(c, c.receivedPacket, c.payload);

	                        		c.receivedPacket = null;
	                        		c.getHeader = true;
	                        		c.payload = c.header;
	                        	} catch(Exception e) {
	                        		e.printStackTrace();
	                        		key.cancel();
	                        		closeConnection(c, timer); 
	                        		continue;
	                        	}
	                        } else {
	                        	// readPacket throws on an invalid header, which reaches the
	                        	// per-key catch and closes the connection.
	                        	c.receivedPacket = readPacket(c.header);
	                            // For a command PacketFactory does not know, a buffer of the
	                            // header length minus 2 still consumes the payload bytes; deliver
	                            // then does nothing with them because the packet is null. A length
	                            // of 12 gives a 10-byte buffer.
	                            c.payload = c.receivedPacket == null? ByteBuffer.allocate(HeaderCodec.readLength(c.header.array()) - 2) : c.receivedPacket.getPayloadBuffer();
	                        	c.getHeader = false;
	                        }
		                }
	
		                if (key.isConnectable()) {
	                        try {
								if (sc.isConnectionPending()) {
									sc.finishConnect();
								}
			                    
								ConnectResultPacket cr = new ConnectResultPacket();
								cr.setHost(c.host);
								cr.setPort(c.port);
								cr.setResult(-1);
			                    // Result -1 tells the sink that the connection is established.
			                    handler.handle(cr);
	                        } catch(Exception e) {
	                        	e.printStackTrace();
	                        	closeConnection(c, timer);
	                        	key.cancel();
	                        	continue;
	                        }
		                    
	                        // start keepalive
	                        timer.scheduleAtFixedRate(c.keepAlive, 0L, 90000L);
	                        
	                        // Connect interest is dropped once the connection is complete, so
	                        // OP_CONNECT is not reported again.
	                        key.interestOps(key.interestOps() | SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	                        key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);
		                }
	
	                    // Write
		                if (key.isWritable()) {
	                        // Writes every queued packet; after a failed write the packet is
	                        // reported with status 2 and the connection is closed, which fails the
	                        // rest of the queue.
	                        while (true) {
	                        	Packet p = c.outgoing.poll();
	                        	
	                        	if (p != null) {
	                        		try { 
	                        			c.writer.write(p);
	                        			Log.d("", "send " + c.host.trim() + ":" + c.port + " = " + p);
	                        			continue;
	                        		} catch(Exception e) {	
	                        			e.printStackTrace();
	                        			p.setStatus(2);
	                					handler.handle(p);
	                					
	                					closeConnection(c, timer);
	                        			key.cancel();
	                        		}			                        		
	                        	}
	                        	break;
	                        }
	                        
	                        // The failure path may have cancelled the key, and changing
	                        // interestOps on a cancelled key throws CancelledKeyException.
	                        if (key.isValid()) {
	                        	key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
	                        }
		                }
    				} catch (Exception e) {
                        e.printStackTrace();
                        key.cancel();
                        closeConnection(c, timer);
    				}
	            }
	            Log.d("", "selector iterator finish");
	        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				for (SelectionKey key: this.selector.keys()) {
					Connection c = (Connection)key.attachment();
					if (c != null) {
						try {
							c.channel.close();
						} catch (Exception e) { /* ignore */ }
					}
				}
			} catch (Exception e) { /* ignore */ }				
		}
    }

    /**
     * Each send resets the retry budget to 5. A packet that needs an ack is stored under
     * "senderId-sequence" (sender 7, sequence 3 gives "7-3"), which deliver matches against a
     * reply's "receiverId-sequence".
     */
    public void send(String host, int port, Packet p) throws Exception {
        Connection c = openConnection(host, port, false, null);
        if (c != null) {
        	c.retries = 5;
             
        	if (p.needsAck()) {
				synchronized (c.pending) {
                    c.pending.put(p.getSenderId() + "-" + p.getSequence(), p);
				}
         		p.setStatus(1);
        	} else {
         		// no ack required
         		p.setStatus(0);
        	}
             
        	try {
        		c.outgoing.put(p);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        	Log.d("", "send write cmd");
            // Lets the selector thread add write interest for this connection on its next pass.
            selector.wakeup();
        } else {
    		// No connection could be opened, so the packet is reported as unsent right away.
    		p.setStatus(2);
    		this.handler.handle(p);
        }
    }

     private Connection findConnection(String host, int port) {
    	 return this.connections.get(host + ":" + port);
     }
     
     /**
      * When reopen is true and c is given, the same Connection object is reused, so its retries
      * count carries over; otherwise an existing entry for host:port is returned before anything
      * is opened.
      */
     private Connection openConnection(String host, int port, boolean reopen, Connection c) {
    	 if (reopen == false || c == null) {
             c = findConnection(host, port);
             if (c != null) {
            	 return c;
             }    		 
    	 }
    	 
    	 // open new connection
    	 String key = host + ":" + port;

    	 try {
        	 SocketChannel channel = SocketChannel.open();
        	 
        	 Connection newC = null;

        	 if (reopen == true && c != null) {
        		 newC = c;
        	 } else {
        		 newC = new Connection();
        	 }

        	 newC.channel = channel;
        	 newC.writer = new MessageWriter(newC);
        	 // The channel, writer, keepalive and buffers are recreated even for a reused
        	 // Connection, because the old channel was closed.
        	 newC.keepAlive = newC.writer.newKeepAlive();
        	 // fixed-size message header
        	 newC.header = ByteBuffer.allocate(7);
        	 // Aliasing payload to header makes the first read fill the header.
        	 newC.payload = newC.header;
        	 newC.getHeader = true;
        	 newC.host = host;
        	 newC.port = port;
        	 newC.secret = secret;
        	 
        	 // Only fresh connections get a new budget; a reopen keeps the count closeConnection
        	 // has already decremented.
        	 if (reopen == false) {
            	 // reconnect attempts left
        		 newC.retries = 5;
        	 }
        	 
        	 // stored
             this.connections.put(host + ":" + port, newC);
             this.pendingConnections.push(newC);
             
             c = newC;
             
     		 Log.d("", "send connect cmd");
             selector.wakeup();
    	 } catch (Exception e) {
    		 e.printStackTrace();
             // On failure the map entry is dropped and null is returned, which send reports as an
             // unsent packet.
             this.connections.remove(key);
             c = null;
    	 }
    	 
    	 return c;
     }

     /**
      * Parses the 7 header bytes and builds an empty packet whose payload array will be filled by
      * the following reads. It returns null when PacketFactory does not know the command and
      * always leaves the header buffer cleared for the next header.
      */
     private static Packet readPacket(ByteBuffer header) {
         ((Buffer) header).flip();
         byte h[] = new byte[7];
         header.get(h);
         
	     int seq = HeaderCodec.readSequence(h);
	     int payloadLen = HeaderCodec.readLength(h);
	     // The length field counts two bytes that do not follow as payload, so a length of 2 means
	     // an empty payload.
	     payloadLen -= 2;
	     int msgcmd = HeaderCodec.readCommand(h);
	     byte msgType = h[0];

	     MessageType[] types = MessageType.values();
	     // The first header byte is used as an index into MessageType.values(), so it must lie in
	     // range, and a negative payload length is rejected before any array is allocated.
	     if (payloadLen < 0 || msgType < 0 || msgType >= types.length) {
	         ((Buffer) header).clear();
	         throw new IllegalArgumentException("invalid message header");
	     }

         // create packet
	     Packet p = PacketFactory.create(msgcmd);
	     if (p != null) {
	         p.init(types[msgType], payloadLen, seq, new byte[payloadLen]);
	     }
	     ((Buffer) header).clear();
	     return p;
   }
     
     /**
      * Decodes a complete payload into p, pairs it with the request it answers and passes it to
      * the sink. It returns false for ping packets, which are neither decoded nor handed on, and
      * true otherwise, including when p is null.
      */
     private boolean deliver(Connection c, Packet p, ByteBuffer payload) throws Exception {
    	 boolean ok = true;
    	 
	     if (p != null) {
	     	if (!(p instanceof PingPacket)) {
	     		try {
	     			((Buffer) payload).flip();
	     			p.setClientId(this.clientId);
	     			p.setSecret(this.secret);
	     			p.setHost(c.host);
	     			p.setPort(c.port);
	     			p.decode();
	     		} catch (Exception e) {
	     			// payload error
	     			e.printStackTrace();

	     			// Status 4 marks a payload that failed to decode; rethrowing makes the caller
	     			// close the connection.
	     			p.setStatus(4);
	     			throw e;
	     		}
	     		
	     		Packet send = null;
	     		// Locked because send adds to pending from other threads.
	     		synchronized (c.pending) {
	     			send = c.pending.remove(p.getReceiverId() + "-" + p.getSequence());
				}
	     		// The stored request gets status 0 and is attached to the reply so the sink can
	     		// match them.
	     		if (send != null) {
	     			p.setRequest(send);
	     			send.setStatus(0);
	     		}

	     		p.setStatus(0);
	     		this.handler.handle(p);
	     	} else {
	     		ok = false;
	     	}
	     }
	     
	     return ok;
     }
     
     /**
      * Callers cancel the key themselves; this method releases the connection's state, reports its
      * outcome and may start a reconnect.
      */
     private void closeConnection(Connection c, Timer timer) {
      	 try {
     		 c.channel.close();
     	 } catch (IOException e) {	
    		 e.printStackTrace();
     	 }
      	 
      	 // what is still queued or awaiting its reply could not be sent
      	 ArrayList<Packet> unsent = new ArrayList<Packet>();
      	 c.outgoing.drainTo(unsent);
      	 synchronized (c.pending) {
      		 unsent.addAll(c.pending.values());
      		 c.pending.clear();
      	 }
      	 for (Packet p : unsent) {
      		 // Skips packets already reported with status 2; a packet whose write failed can still
      		 // be in pending, and without this check it would be reported twice.
      		 if (p.getStatus() != 2) {
      			 p.setStatus(2);
      			 this.handler.handle(p);
      		 }
      	 }
    	 
      	 // Removes the entry only if it still maps to this Connection, so a newer one for the same
      	 // host:port stays.
      	 this.connections.remove(c.host + ":" + c.port, c);

      	 // notify closed
     	 ConnectResultPacket cr = new ConnectResultPacket();
	     cr.setPort(c.port);
	     cr.setHost(c.host);
         if (this.running) {
   	         cr.setResult(0);
        } else {
   	         cr.setResult(1);
        }

	     this.handler.handle(cr);   

       	 // stop keepalive
      	 c.keepAlive.cancel();
      	 timer.purge();
      	 
     	 // With a fresh budget of 5, five further closes each reopen the connection; the sixth
     	 // close finds retries at 0 and stops.
     	 if (c.retries > 0) {
     		c.retries--;
            this.openConnection(c.host, c.port, true, c);
     		this.selector.wakeup();
     	 }
     }

     /**
      * Runs the same select cycle as run(), but keeps one header/payload read state in locals for
      * all keys instead of the per-Connection fields. Payloads of unknown commands go into a fixed
      * 4096-byte buffer.
      */
     private void selectLoop(Selector selector) {
    	 Packet receivedPacket = null;
    	 ByteBuffer header = ByteBuffer.allocate(7);
    	 boolean getHeader = true;
    	 ByteBuffer payload = header;

    	 while (selector.isOpen()) {
    		 try {
    			 Log.d("", "selector wait");
    			 selector.select();
    			 Log.d("", "selector wake up");
    		 } catch (IOException e) {
    			 e.printStackTrace();
    		 }

    		 Connection c;
    		 while ((c = pendingConnections.poll()) != null) {
    			 SelectionKey key = null;
    			 SocketChannel sc = c.channel;
    			 try {
    				 sc.socket().setSoLinger(true, 0);
    				 sc.socket().setSoTimeout(45000);
    				 sc.configureBlocking(false);
    				 sc.connect(new InetSocketAddress(c.host.trim(), c.port));
    				 key = sc.register(selector, SelectionKey.OP_CONNECT);
    				 key.attach(c);
    			 } catch (Exception e) {
    				 e.printStackTrace();
    				 if (key != null) { key.cancel(); }
    				 closeConnection(c, timer);
    			 } catch (Error e) {
    				 if (key != null) { key.cancel(); }
    				 closeConnection(c, timer);
    			 }
    		 }

    		 for (SelectionKey key : selector.keys()) {
    			 c = (Connection) key.attachment();
    			 if (c != null && c.outgoing.size() != 0) {
    				 key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
    			 }
    		 }

    		 Log.d("", "selector iterator");
    		 Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
    		 while (iter.hasNext()) {
    			 Log.d("", "selector iteratoring...");
    			 SelectionKey key = iter.next();
    			 iter.remove();

    			 c = (Connection) key.attachment();

    			 try {
    				 SocketChannel sc = (SocketChannel) key.channel();
    				 if (key.isReadable()) {
    					 int readLen;
    					 try {
    						 readLen = sc.read(payload);
    					 } catch (IOException e) {
    						 e.printStackTrace();
    						 readLen = -1;
    					 }

    					 if (readLen < 0) {
    						 key.cancel();
    						 closeConnection(c, timer);
    						 continue;
    					 }

    					 // A zero-byte read or a buffer that is not yet full both wait for the
    					 // next readable event.
    					 if (readLen == 0 || payload != null && payload.hasRemaining()) {
    						 continue;
    					 }

    					 if (getHeader == false) {
    						 try {
    							 deliver(c, receivedPacket, payload);

    							 receivedPacket = null;
    							 getHeader = true;
    							 payload = header;
    						 } catch (Exception e) {
    							 e.printStackTrace();
    							 key.cancel();
    							 closeConnection(c, timer);
    							 continue;
    						 }
    					 } else {
    						 receivedPacket = readPacket(header);
    						 payload = receivedPacket == null ? ByteBuffer.allocate(4096) : receivedPacket.getPayloadBuffer();
    						 getHeader = false;
    					 }
    				 }

    				 if (key.isConnectable()) {
    					 try {
    						 if (sc.isConnectionPending()) {
    							 sc.finishConnect();
    						 }

    						 ConnectResultPacket cr = new ConnectResultPacket();
    						 cr.setHost(c.host);
    						 cr.setPort(c.port);
    						 cr.setResult(-1);
    						 handler.handle(cr);
    					 } catch (Exception e) {
    						 e.printStackTrace();
    						 closeConnection(c, timer);
    						 key.cancel();
    						 continue;
    					 }

    					 // start keepalive
    					 timer.scheduleAtFixedRate(c.keepAlive, 0L, 90000L);

    					 key.interestOps(key.interestOps() | SelectionKey.OP_READ | SelectionKey.OP_WRITE);
    					 key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);
    				 }

    				 // Write
    				 if (key.isWritable()) {
    					 while (true) {
    						 Packet p = c.outgoing.poll();

    						 if (p != null) {
    							 try {
    								 c.writer.write(p);
    								 Log.d("", "send " + c.host.trim() + ":" + c.port + " = " + p);
    								 continue;
    							 } catch (Exception e) {
    								 e.printStackTrace();
    								 p.setStatus(2);
    								 handler.handle(p);

    								 closeConnection(c, timer);
    								 key.cancel();
    							 }
    						 }
    						 break;
    					 }

    					 key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
    				 }
    			 } catch (Exception e) {
    				 e.printStackTrace();
    				 key.cancel();
    				 closeConnection(c, timer);
    			 }
    		 }
    		 Log.d("", "selector iterator finish");
    	 }
     }

	private Selector getSelector() {
		return selector;
	}

	/**
	 * Replaces the selector that send, openConnection and closeConnection wake and that shutdown
	 * closes; a running run() keeps the one it copied at start.
	 */
	private void setSelector(Selector selector) {
		this.selector = selector;
	}

	private MessageSink getHandler() {
		return handler;
	}

	private void setHandler(MessageSink handler) {
		this.handler = handler;
	}
}
