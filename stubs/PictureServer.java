/*
 * Stand-in for the sample picture server that Screen.OpenSamplePicture downloads from; that server
 * cannot be had here. It answers a GET with the bytes of the file in this folder that the request
 * path names (its last part, e.g. /spviewer/sample7.mpo gives sample7.mpo), and 404 where there is
 * none. The app reaches it through the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT,
 * so the app's URL stays as it is.
 *
 * usage (from the project's top folder): java stubs/PictureServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PictureServer
{
	public static void main(String[] args) throws Exception
	{
		final File folder = new File("stubs");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			if (!exchange.getRequestMethod().equals("GET") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("PictureServer: 127.0.0.1:" + args[0] + " serves " + folder);
	}
}
