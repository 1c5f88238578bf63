package com.zalvavio.foundation;

import java.io.IOException;
import java.net.Socket;

/** A connector provides the ability to create a socket
 * to a named destination.
 * 
 */
public interface SocketConnector {
	/** Connects to the destination supplied by a resolver,
	 * using the supplied Socket.
	 */
	public void connect(Socket socket,String resolverName,int resolverPort) throws IOException;
}
