package stubs.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the TV box that the remote controller drives (a device): a TCP server on loopback
 * that greets each client with "BOX <name>" and records each command line it gets (ClientManager's
 * protocol). Runs: java -cp target/classes stubs.remote.TvBox <name> <port>, then set the app's
 * setting remote_box to 127.0.0.1:<port>.
 */
public class TvBox {
	public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	private final ServerSocket server;

	public TvBox(final String name, int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		new Thread("tv box " + name) {
			public void run() {
				try {
					while (true)
						serve(server.accept(), name);
				} catch (IOException closed) {
				}
			}
		}.start();
	}

	private void serve(final Socket client, final String name) {
		new Thread("tv box client") {
			public void run() {
				try {
					OutputStream out = client.getOutputStream();
					out.write(("BOX " + name + "\n").getBytes("UTF-8"));
					out.flush();
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
					for (String line; (line = in.readLine()) != null;)
						commands.add(line);
					client.close();
				} catch (IOException e) {
				}
			}
		}.start();
	}

	/** host:port, as the setting remote_box takes it. */
	public String address() {
		return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("TV box on " + new TvBox(args[0], Integer.parseInt(args[1])).address());
	}
}
