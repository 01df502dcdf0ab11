/*
 * Stand-in for the web servers the program fetches from (its api, update and stats hosts and the
 * outside sites), which can't be had here. It runs as the JVM's HTTP proxy (http.proxyHost and
 * http.proxyPort), so requests keep their own URLs and no host name in the code changes.
 *
 * http://host/path?query is answered from <folder>/host/path: a file named "path?query" answers
 * that query alone, else "path" answers any query; a folder answers with its index.html. Any
 * method gets the file's bytes (status 200); a missing file gets status 404.
 * Command line: java stubs.http.FolderHttpServer <folder> <port>
 */
package stubs.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FolderHttpServer {
    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Port 0 takes a free loopback port. */
    public FolderHttpServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points this JVM's plain-HTTP connections at this server. */
    public FolderHttpServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    File fileFor(URI uri, String hostHeader) {
        String host = uri.getHost() != null ? uri.getHost() : hostHeader.replaceFirst(":\\d+$", "");
        File file = new File(new File(folder, host), uri.getPath());
        if (uri.getRawQuery() != null) {
            File withQuery = new File(file.getPath() + "?" + uri.getRawQuery());
            if (withQuery.isFile())
                return withQuery;
        }
        return file.isDirectory() ? new File(file, "index.html") : file;
    }

    private void answer(HttpExchange exchange) throws IOException {
        File file = fileFor(exchange.getRequestURI(), String.valueOf(exchange.getRequestHeaders().getFirst("Host")));
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (found && type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        FolderHttpServer server = new FolderHttpServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " as HTTP proxy on 127.0.0.1:" + server.getPort());
    }
}
