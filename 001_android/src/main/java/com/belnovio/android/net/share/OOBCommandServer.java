/*
 * Runs a background thread that listens for TCP connections on the given IPv4 address and passes
 * each JSON command a client sends to a registered handler. run() binds the listening socket and
 * accepts connections. Each accepted socket first closes the previously tracked connection, then
 * gets its own receiverThread, which splits incoming text into commands and records the connection
 * with its "id" in _current_connection. SendOOBCommand and canSendOOBCommand then talk back over
 * that tracked connection. clear() stops the accept loop.
 */
package com.belnovio.android.net.share;

import com.belnovio.android.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OOBCommandServer extends Thread {
	private static final String LOGTAG = OOBCommandServer.class.getSimpleName();
	/**
	 * Only the first port tried; run() moves upward from here while binding fails.
	 */
	public static final int OOBSERVER_LISTEN_PORT = 9000;
	/**
	 * Non-null exactly while the server is listening; clear() nulls it to end the accept loop, and
	 * the status getters read it.
	 */
	private ServerSocket _oobServerSock = null;
	public static class ConnectionInfo
	{
		public int connectionId;
		public Socket conn;
	}
	/**
	 * Shared between the receiver threads, which replace it on each parsed command, and the
	 * sending and closing methods, which read it from other threads.
	 */
	private ConnectionInfo _current_connection = null;
	private String _currentIP;
	/**
	 * May be null or replaced at any time, so receivers check it before each call.
	 */
	private OOBCommandServerHandler mOOBCommandHandler;
	public interface OOBCommandServerHandler
	{
		public void onHandleOOBCommand(String cmd);
	}
	
	public OOBCommandServer(String ipaddress)
	{		
		super("OOB-CommandServerThread");
		_currentIP = ipaddress;
		mOOBCommandHandler = null;
	}
	
	public void setOOBCommandServerHandler(OOBCommandServerHandler handlerObj)
	{
		mOOBCommandHandler = handlerObj;
	}
	@Override
	public void run()
	{
		int port = OOBSERVER_LISTEN_PORT;
		InetAddress localAddr = null;
		ServerSocket srv = null;
		Utility.LogD(LOGTAG, "--- OOBCommandServerThread - run - enter");
		try {
			localAddr = Inet4Address.getByName ( _currentIP );
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		// Without a resolved local address there is nothing to bind, so the thread ends without
		// listening.
		if(localAddr == null) {
			return;
		}
		// try successive ports until one can be bound
		while(srv == null) {
			try {
				srv = new ServerSocket(
						port,
						100,
						localAddr
						);
			} catch ( IOException e ) {
				// Port in use or not bindable: try the next one, e.g. 9000 busy gives 9001.
				++port;
			}catch(Exception e) {
				// Any non-IO failure stops the search, such as the IllegalArgumentException thrown
				// once the port passes 65535.
				break;
			}
		}
		if(srv == null) {
			Utility.LogE("LOGTAG", "--- OOBCommandServerThread - run - failed");
			return;
		}
		_oobServerSock = srv;
		Utility.LogE(LOGTAG, "--- OOBCommandServerThread - run - sock="+srv);
		while(_oobServerSock != null)
		{
			try {
				// Blocks until a client connects; once clear() closes the socket this throws, and
				// the loop then sees the null field and exits.
				Socket conn = srv.accept();
				// Only one client is tracked at a time, so the older connection is dropped before
				// the new one is served.
				CloseOOBSock();
				receiverThread rThread = new receiverThread(conn);
				rThread.start();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		Utility.LogE(LOGTAG, "--- OOBCommandServerThread - run - exit");
	}
	public void clear() {
		if(_oobServerSock != null) {
			try {
				_oobServerSock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_oobServerSock = null;
		}
	}
	public int server_pot( ) {
		return null == _oobServerSock ? -1: _oobServerSock.getLocalPort ( );
	}
	public InetAddress server_ip( ) {
		return null == _oobServerSock ? null : _oobServerSock.getInetAddress ( );
	}
	public boolean is_running ( ) {
		return null != _oobServerSock;
	}
	private class receiverThread extends Thread
	{
		Socket _conn = null;
		receiverThread(Socket sock)
		{
			super("OOB-receiverThread");
			_conn = sock;
		}
		@Override
		public void run() {
			byte[] buffer = new byte[100];
			String cmd_buffer = "";
			while(_conn != null && _conn.isConnected() && !_conn.isInputShutdown()) {
				try {
					InputStream is = _conn.getInputStream();
					// Reads at most 100 bytes, so one command may arrive over several reads and is
					// kept in cmd_buffer until its closing brace appears.
					int len = is.read(buffer);
					// A negative count means the peer closed the stream, so the connection is
					// closed and the thread ends.
					if(len < 1) {
						_conn.close();
						break;
					}
					cmd_buffer += new String(buffer, 0, len);
					// each command is a JSON object ending with '}'
					for(int pos = cmd_buffer.indexOf('}'); pos != -1; pos = cmd_buffer.indexOf('}')) {
						// Example: with cmd_buffer holding {"id":3}{"id, cmd becomes {"id":3} and
						// the partial {"id stays in the buffer for the next read.
						String cmd = cmd_buffer.substring(0, pos+1);
						Utility.LogD("UpnpTrace", "oob recive cmd " + cmd);
						try {
							JSONObject json = (JSONObject) new JSONTokener(cmd.toString()).nextValue ();
							int connectionId = json.getInt("id");
							
							// Ties the current connection to the id the client sent, which
							// canSendOOBCommand later compares against.
							_current_connection = new ConnectionInfo();
							_current_connection.connectionId = connectionId;
							_current_connection.conn = _conn;
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ClassCastException e) {
							
							e.printStackTrace();
						}
						// The handler gets the raw text even if it did not parse or had no "id".
						if ( null != mOOBCommandHandler ) {
							mOOBCommandHandler.onHandleOOBCommand ( cmd.toString () );						
						}
						// Drops the handled command so the loop looks for the next closing brace.
						cmd_buffer = cmd_buffer.substring(pos+1);
					}
				} catch (SocketException e) {
					e.printStackTrace();
					try {
						_conn.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// Nulling the socket ends the read loop on the next check.
					_conn = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Closes only the socket, leaving the recorded connection id; a receiver blocked on that
	 * socket then fails its read and stops.
	 */
	public void CloseOOBSock() {
		Utility.LogE("Trace", "CloseOOBSock");
		if(_current_connection != null) {
			if(_current_connection.conn != null) {
				try {
					_current_connection.conn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				_current_connection.conn = null;
			}
		}
	}
	
	public void SendOOBCommand(final String cmd) {
		Utility.runInBackgroundAsync(new Runnable(){
			@Override
			public void run() {
				// Copied to a local so the null check and the write use the same object even if a
				// receiver replaces the field meanwhile.
				ConnectionInfo info = _current_connection;
				Socket sock = info != null ? info.conn : null;
				if(cmd != null && sock != null) {
					if(sock.isConnected() && !sock.isOutputShutdown()) {
						try {			
							OutputStream os = sock.getOutputStream();
							// Uses the platform default charset and adds no delimiter, so cmd
							// itself must be a complete command.
							os.write(cmd.getBytes());
						} catch (IOException e) {
							e.printStackTrace();
							CloseOOBSock();
						}
					}
				}			
			}
		});
	}
	
	/**
	 * True only while a live connection exists and it last announced exactly this id.
	 */
	public boolean canSendOOBCommand(int connectionId) {
		return _current_connection != null && _current_connection.conn != null && _current_connection.conn.isConnected() && !_current_connection.conn.isOutputShutdown() && _current_connection.connectionId == connectionId;
	}
	
}
