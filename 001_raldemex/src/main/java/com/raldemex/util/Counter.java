package com.raldemex.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Enumeration;

/** Singleton class to return a unique number */
/* Internal note: this class opens and closes a loopback server socket
 * so that the port allocated by the OS contributes to the generated UID.
 * */
public class Counter {
	private static final Logger LOGGER = Logger.getLogger(Counter.class);
	
	/** This is intentionally private */
	private Counter() {} 

	/** Singleton instance */
	private static Counter counter;
	
	/** Returns the singleton instance, creating it on first use. */
	public static Counter getInstance() {
		synchronized(Counter.class)
		{
			if (null == counter) {
				counter = new Counter();
			}
		}				
		return counter; 
	}

	/** Current counter value.  Initialized when the first instance is created
	 *  to the absolute value of a new generated UID */
	private long currentValue = Math.abs(generateUID());
	
	/** Returns the next counter value.
	 * Increments each time called.
	 * <p>
	 * This method will "wrap" at @see Long.MAX_VALUE.
	 * */
	public synchronized long getValue()
	{
		if(currentValue == Long.MAX_VALUE) {
			currentValue = 1;
		} else {
			currentValue+=1;
		}
		
		return currentValue;
	}

	/** Value used by generateUID()
	 * time as long
	 * <hex>(ms since jan 1 1970:4 bytes):(port#of server socket 2 bytes):(ip addr 2 bytes)
	 * The server socket prevents two handlers created in same ms on same node 
	 * having the same UID.
	 */
	public static long generateUID() {
		// get current time
		// assign uniqueID in upper 32 bits
		boolean gotNetworkAddress = false;
		long id = System.currentTimeMillis() << 32;

		// assign low order shorts: port and IP address
		int port = 0;

		// port
		port = getServerSocketPort();
		if (-1 == port) {
			// use identityHashCode of this class
			id |= ((long) (System.identityHashCode(Counter.class) & 0xFFFF) << 16);
		} else {
			id |= ((long) (port & 0xFFFF) << 16);
		}

		// get IP address of this machine - just low 16 bits
		try {
			InetAddress addr = getCachedNetworkAddress();
			if (addr != null) {
				id ^= ((addr.getAddress()[3] & 0xFF) | ((addr.getAddress()[2] & 0xFF) << 8));
			}
		}  catch(Exception e) {
			LOGGER.debug("Counter.generateUID() - cannot get IP address: " + e);
		}
		
		LOGGER.debug("Counter.generateUID() - generated new uid: " + id);

		return id;
	}

	/** Used to cache the result of a call to the OS to find my own
	 * IP address.  */
	private static long cachedNetworkTime = 0;

	/** Used to cache the result of a call to the OS to find my own
	 * IP address.  */
	private static InetAddress cachedNetworkAddress = null;

	/** Gets a cached copy of local InetAddress.  If called more than 30s
	 * since the last call, or if this is the first call, will look up
	 * a fresh copy of my local address.  */
	private static InetAddress getCachedNetworkAddress() throws SocketException {
		if(cachedNetworkTime + 30000 >= System.currentTimeMillis()) {
			return cachedNetworkAddress;
		}
		Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
		while(netInterfaces.hasMoreElements()) {
			NetworkInterface iface = netInterfaces.nextElement();
			Enumeration<InetAddress> addresses = iface.getInetAddresses();
			while(addresses.hasMoreElements()) {
				InetAddress addr = addresses.nextElement();
				if(!addr.isLoopbackAddress()) {
					cachedNetworkTime = System.currentTimeMillis();
					cachedNetworkAddress = addr;
					return cachedNetworkAddress;
				}
			}
		}
		return null;
	}
	
	/** 
	 * Set up a listening server socket and return the port that
	 * the OS has allocated. If anything goes wrong, return -1.
	 *
	 * @return the port that the OS has allocated, or -1
	 */
	private static int getServerSocketPort() {
		int port = -1;
		try {
			// Create server socket and return port number x.
			// Then close x in the background to allow x to be allocated to the next process.
			// accepts connections only on the localhost interface.
			byte[] loopbackAddress = { 127, 0, 0, 1};
			InetAddress address = InetAddress.getByAddress(loopbackAddress);
			ServerSocket ss = new ServerSocket(0, 1,address);
			port = ss.getLocalPort();
			LOGGER.debug("Counter.getServerSocketPort() - port: " + port);
			class SocketCloser extends Thread {
				ServerSocket ss = null;
				long startTime;
				SocketCloser(ServerSocket ss) {
					this.ss = ss;
					this.startTime = System.currentTimeMillis();
					this.setDaemon(false);
					this.setName("com.raldemex.util.Counter$1SocketCloser");
				}
				public void run() {
					if (null == ss)
						return;
					// wait until the next ms
					while (startTime == System.currentTimeMillis())
					{
						try {
							sleep(1);
						} catch (InterruptedException e) {}
					}
					
					try {
						// close the socket to free up the port
						ss.close();
					} catch (Exception e) {
						LOGGER.error("Counter$1SocketCloser.run() - exception closing socket: " +e.getMessage());
					}
				}
			}
			// close the socket in a new thread to free up the port
			SocketCloser t = new SocketCloser(ss);
			t.start();
			
		} catch (Exception e) {
			LOGGER.error("Counter.getServerSocketPort() - exception: " + e.getMessage());
		}
		return port;
	}
}
