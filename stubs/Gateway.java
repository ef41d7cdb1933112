// A stand-in for the SMS gateway, which can't be had here. It checks each message and delivers
// it by printing the SMS to its standard output (its outbox), answers the operators in
// operators.txt and the newest version it was started with.
// Start from the project's root: java stubs/Gateway.java [newest version]

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Gateway
{

public static void main(String[] args) throws Exception
{
	String version = args.length > 0 ? args[0] : "2.2";
	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8225), 0);
	server.createContext("/", x ->
	{
		String path = x.getRequestURI().getPath();
		// /send takes number, e-mail, session id and text, one a line.
		String[] f = new String(x.getRequestBody().readAllBytes(), "UTF-8").split("\n", 4);
		String r = "OK";
		if (path.equals("/version"))
		{
			r = version;
		}
		else if (path.equals("/operators"))
		{
			r = new String(Files.readAllBytes(Paths.get("stubs/operators.txt")), "UTF-8");
		}
		else if (f.length < 4 || !f[0].matches("\\+?[0-9]+"))
		{
			r = "неверный номер";
		}
		else if (f[3].isEmpty())
		{
			r = "пустое сообщение";
		}
		else
		{
			System.out.println("SMS " + f[0] + ": " + f[1] + " " + f[3]);
		}
		byte[] b = r.getBytes("UTF-8");
		x.sendResponseHeaders(200, b.length);
		x.getResponseBody().write(b);
		x.close();
	});
	server.start();
}
}
