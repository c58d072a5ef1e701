/*
 * Message reader that keeps one WebSocket client per audio player and turns every text frame
 * received from them into a serialized message envelope. It listens for NewAudioPlayerEvent and
 * ReconnectPlayerEvent, and each event opens a connection to the player's URI on the fixed remote
 * port and protocol, or reopens it if it is not open. Frames arrive on WebSocket callback threads,
 * are appended to a shared list and wake any thread blocked in readMessage, which hands them out
 * in arrival order. reconnectClosedWebSockets replaces sockets that reached CLOSED, and close
 * disconnects everything and makes readMessage return null.
 */
package be.jalrovan.audiointerface.communicator.io;

import be.jalrovan.audiointerface.communicator.io.data.EventInputData;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;
import be.jalrovan.audiointerface.event.AudioEvent;
import be.jalrovan.audiointerface.event.AudioEventListener;
import be.jalrovan.audiointerface.event.AudioPlayerDiscoveredEvent;
import be.jalrovan.audiointerface.event.NewAudioPlayerEvent;
import be.jalrovan.audiointerface.event.ReconnectPlayerEvent;
import be.jalrovan.audiointerface.message.Message;
import be.jalrovan.audiointerface.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CombiWebSocketMessageReader extends AudioEventListener implements MessageReader{

	private final int remotePort;
	private final String protocol;
	private WebSocketListener webSocketListener;
	/**
	 * FIFO of received envelopes. Its own monitor guards it and carries the wait and notify
	 * between listener callbacks and readMessage.
	 */
	private final LinkedList messages;
	/**
	 * Set only by close. Once true, readMessage returns null even if envelopes are still queued.
	 */
	private boolean stopped = false;

	/**
	 * WebSocket Ip adress, connection
	 */
	private final LinkedHashMap<String, WebSocket> webSockets;
	
	/**
	 * Passes the two handled event classes to AudioEventListener. One WebSocketListener instance
	 * is shared by every socket created here.
	 */
	public CombiWebSocketMessageReader(int remotePort, String protocol) {
		super( new Class[]{ NewAudioPlayerEvent.class, ReconnectPlayerEvent.class });
		Logger.disableApacheLogging();
		
		this.remotePort = remotePort;
		this.protocol = protocol;
		this.messages = new LinkedList();
		this.webSockets = new LinkedHashMap<String, WebSocket>();
		this.webSocketListener = new WebSocketListener();
	}

	/**
	 * Replaces the entry for remoteIpAddress with a freshly connected socket. The old socket is
	 * only dropped from the map, not disconnected; reconnectClosedWebSockets calls this for
	 * sockets already CLOSED. If creation or connect fails, no entry is left for that address, so
	 * later reconnect passes no longer see it.
	 */
	private synchronized void putWebSocketClientFor(String remoteIpAddress) {
		if(webSockets.containsKey(remoteIpAddress)){
			webSockets.remove(remoteIpAddress);
		}
		try{
			WebSocket webSocket = createWebSocket(remoteIpAddress);
			if (webSocket == null)
				return;
			webSocket.connect();
			
			// Reached only when connect returned without a WebSocketException.
			webSockets.put(remoteIpAddress, webSocket);
		} catch (WebSocketException e) {
			Logger.error("Connecting to the WS server, starting a listening thread or performing the opening handshake failed", e);
		}
	}

	/**
	 * Used for player events: an existing OPEN socket is kept as is, and any other existing socket
	 * is disconnected and replaced. If the new socket can't be created or connected, the old
	 * disconnected entry stays in the map.
	 */
	private synchronized void addWebSocketClientFor(String remoteIpAddress) {
		synchronized (webSockets) {
			try{
				if(webSockets.containsKey(remoteIpAddress)){
					WebSocket socket = webSockets.get(remoteIpAddress);
					if (socket.getState() == WebSocketState.OPEN)
						return;
					socket.disconnect();
				}
				WebSocket webSocket = createWebSocket(remoteIpAddress);
				if (webSocket == null)
					return;
				webSocket.connect();
				webSockets.put(remoteIpAddress, webSocket);
			} catch (WebSocketException e) {
				Logger.error("Connecting to the WS server, starting a listening thread or performing the opening handshake failed", e);
			}
		}
	}
	
	/**
	 * Disconnects each socket and closes its raw socket, ignoring errors from that close, then
	 * empties the map.
	 */
	public synchronized void clearWebSocketClients(){
		for(Map.Entry<String, WebSocket> entry : webSockets.entrySet()){
			entry.getValue().disconnect();
			try {
				entry.getValue().getSocket().close();
			}
			catch (Exception e) {
			}
		}
		webSockets.clear();
	}
	
	/**
	 * Unknown addresses are logged and ignored. A known address has its socket disconnected, its
	 * raw socket closed and its entry removed.
	 */
	public synchronized void removeWebSocketClientFor(String remoteIpAddress){
		if(!webSockets.containsKey(remoteIpAddress)){
			Logger.error("Asked to remove websocket connection to " + remoteIpAddress + " , but there is no connection known for this ip address");
			return;
		}
		
		WebSocket webSocket = webSockets.get(remoteIpAddress);
		
		webSocket.disconnect();
		try {
			webSocket.getSocket().close();
		}
		catch (Exception e) {
		}
		Logger.info("Disconnected websocket from server " + remoteIpAddress);
		
		webSockets.remove(remoteIpAddress);
	}
	
	/**
	 * Returns true when at least one CLOSED socket was replaced, even if the new connection then
	 * failed. Sockets in any other state are left for a later call.
	 */
	public boolean reconnectClosedWebSockets(){
		boolean reconnectionsNeeded = false;
		
		synchronized (this) {

			// iterate over a copy, reconnecting replaces entries in the map
			Iterator it = new ArrayList<>(webSockets.entrySet()).iterator();
			while (it.hasNext()) {
				Map.Entry webSocketEntry = (Map.Entry) it.next();
				WebSocket webSocket = (WebSocket) webSocketEntry.getValue();
				if (WebSocketState.CLOSED.equals(webSocket.getState())) {
					String remoteIpAddress = (String) webSocketEntry.getKey();
					putWebSocketClientFor(remoteIpAddress);
					Logger.info("Reconnected web socket for " + remoteIpAddress);
					reconnectionsNeeded = true;
				}
			}
		}
		return reconnectionsNeeded;
	}
	
	/**
	 * Blocks until an envelope is queued or close has run; interrupts are swallowed and waiting
	 * resumes. After close it returns null and leaves queued envelopes unread.
	 */
	@Override
	public SerializedMessageEnvelope readMessage() throws IOException {
		synchronized (messages) {
			while (messages.isEmpty() && !stopped) {
				try {
					messages.wait();
				} catch (InterruptedException e) {
				}
			}
			if (!stopped) 
				return (SerializedMessageEnvelope) messages.remove(0);
			return null;
		}
	}

	@Override
	public void onAudioEvent(AudioEvent audioEvent) {
		// Both subscribed event types are cast to AudioPlayerDiscoveredEvent, so any other event
		// type reaching here would throw ClassCastException.
		final AudioPlayerDiscoveredEvent audioPlayersEvent = (AudioPlayerDiscoveredEvent) audioEvent;
	
		if(audioEvent instanceof ReconnectPlayerEvent)
			Logger.info("Reconnecting player with host " + audioPlayersEvent.getAudioPlayer().getUri());

		// The player's URI string serves both as the map key and as the host part of the ws URL
		// built in createWebSocket.
		addWebSocketClientFor(audioPlayersEvent.getAudioPlayer().getUri());
	}

	/**
	 * stopped is set first so that threads woken by the final notifyAll see it and return null.
	 * Sockets are disconnected and their raw sockets closed, but the map entries are kept.
	 */
	@Override
	public void close() throws IOException {
		stopped = true;
		synchronized (this) {
			Iterator it = webSockets.values().iterator();
			while (it.hasNext()) {
				WebSocket webSocket = (WebSocket) it.next();
				webSocket.disconnect();
				try {
					webSocket.getSocket().close();
				}
				catch (Exception e) {
				}

			}
		}
		synchronized (messages) { messages.notifyAll(); }
	}

	private class WebSocketListener extends WebSocketAdapter {
		@Override
		public void onTextMessage(final WebSocket websocket, final String text) {

			// The envelope address is the peer's numeric host address, not the URI string used as
			// the map key.
			String remoteAddress = websocket.getSocket().getInetAddress().getHostAddress();
			Logger.info("Received a new text message on the WebSocket from " + remoteAddress + " :: " + text);

			// The text is also stored as bytes in the platform default charset, because getBytes()
			// is called without one. The message type is the base Message class.
			SerializedMessageEnvelope serializedMessageEnvelope = new SerializedMessageEnvelope(
					new Address(remoteAddress),
					new EventInputData(text.getBytes()),
					Message.class,
					null,
					text);

			// notifyAll wakes every reader waiting in readMessage, and each one takes at most one
			// envelope.
			synchronized (messages) {
				messages.add(serializedMessageEnvelope);
				messages.notifyAll();
			}
		}

		@Override
		public void onConnected(final WebSocket websocket,
				final Map<String, List<String>> headers) {
			log("On Connected", websocket);
		}

		@Override
		public void onDisconnected(final WebSocket websocket,
				final WebSocketFrame serverCloseFrame,
				final WebSocketFrame clientCloseFrame,
				final boolean closedByServer) {
			log(closedByServer ? "On Disconnected by server" : "On Disconnected by client", 
					websocket, null, serverCloseFrame, clientCloseFrame);
		}

		@Override
		public void onCloseFrame(final WebSocket websocket, final WebSocketFrame frame) {
			log("On CloseFrame", websocket, null, frame);
		}

		@Override
		public void onError(final WebSocket websocket, final WebSocketException cause) {
			log("On Error", websocket, cause);
		}

		@Override
		public void onFrameError(final WebSocket websocket,
				final WebSocketException cause,
				final WebSocketFrame frame) {
			log("On Frame Error", websocket, cause, frame);
		}

		@Override
		public void onMessageError(final WebSocket websocket,
				final WebSocketException cause,
				final List<WebSocketFrame> frames) {
			log("On Message Error", websocket, cause);
		}

		@Override
		public void onTextMessageError(final WebSocket websocket,
				final WebSocketException cause,
				final byte[] data) {
			log("On Text Message Error", websocket, cause);
		}

		@Override
		public void onSendError(final WebSocket websocket,
				final WebSocketException cause,
				final WebSocketFrame frame) {
			log("On Send Error", websocket, cause, frame);
		}

		@Override
		public void onUnexpectedError(final WebSocket websocket,
				final WebSocketException cause) {
			log("On Unexpected Error", websocket, cause);
		}

		/**
		 * InetAddress.toString() gives the host name, a slash and the literal address, with an
		 * empty name part when no name is known.
		 */
		private String getWebSocketIP(WebSocket webSocket){
			return webSocket.getSocket().getInetAddress().toString();
		}

		private void log(final String event, final WebSocket webSocket) {
			log(event, webSocket, null);
		}

		private void log(final String event, final WebSocket webSocket, final WebSocketException cause) {
			log(event, webSocket, cause, null);
		}

		private void log(final String event,
				final WebSocket webSocket,
				final WebSocketException cause,
				final WebSocketFrame frame) {
			log(event, webSocket, cause, frame, null);
		}

		/**
		 * The shorter overloads all end here, with nulls for the missing parts. Each non-null
		 * cause or frame adds a " || " section; for example, an error with a cause logs the event,
		 * " from ", the socket address, then " || cause : " with the error name and message.
		 */
		private void log(final String event,
				final WebSocket webSocket,
				final WebSocketException cause,
				final WebSocketFrame serverFrame,
				final WebSocketFrame clientFrame) {

			final StringBuilder logMessage = new StringBuilder(event);

			logMessage.append(" from ").append(getWebSocketIP(webSocket));


			if (cause != null) {
				logMessage
				.append(" || cause : ")
				.append(cause.getError().name())
				.append(" :: ")
				.append(cause.getMessage());
			}
			if (serverFrame != null) {
				logMessage.append(" || frame : ").append(serverFrame.toString());
			}
			if (clientFrame != null) {
				logMessage.append(" || client frame : ").append(clientFrame.toString());
			}
			Logger.info(logMessage.toString());
		}
	}
	
	/**
	 * Creates a web socket client for the given remote ip.
	 * @return the web socket, or null when it could not be created
	 */
	private WebSocket createWebSocket(String remoteIp) {
		WebSocket webSocket = null;
		try {
			webSocket = new WebSocketFactory().createSocket(java.net.URI.create("ws://" + remoteIp + ":" + remotePort + "/"));
			webSocket.addProtocol(protocol);
			// Keep-alive is set on the underlying socket before any connect, and the shared
			// listener is attached so text frames reach the messages list.
			webSocket.getSocket().setKeepAlive(true);
			webSocket.addListener(webSocketListener);
		} catch (IllegalArgumentException e){
			Logger.error("The URL for the WebSocket connection is invalid", e);

		} catch (IOException e) {
			Logger.error("Unable to create a Socket for the WS connection to " + remoteIp, e);
		}
		return webSocket;
	}	
}
