// Stand-in for the fortune server (www.cookieapps.example/apps/fortune/fortune.php), which can't be had.
// Answers GET /apps/fortune/fortune.php with one fortune picked at random from a fortune file, whose
// entries are apart by lines that hold only %. Run: java stubs/FortuneServer.java FILE PORT
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.sun.net.httpserver.HttpServer;

public class FortuneServer
{
	public static void main(String[] args) throws Exception
	{
		List<String> fortunes = new ArrayList<String>();
		StringBuilder entry = new StringBuilder();
		for(String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8))
		{
			if(line.equals("%")){ add(fortunes, entry); entry.setLength(0); }
			else { entry.append(line).append('\n'); }
		}
		add(fortunes, entry);
		
		Random random = new Random();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		server.createContext("/apps/fortune/fortune.php", exchange ->
		{
			// the MIDlet makes one char of each byte
			byte[] body = fortunes.get(random.nextInt(fortunes.size())).getBytes(StandardCharsets.ISO_8859_1);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			try(OutputStream out = exchange.getResponseBody()){ out.write(body); }
		});
		server.start();
		System.out.println("Fortune server on 127.0.0.1:" + args[1] + " with " + fortunes.size() + " fortunes");
	}
	
	private static void add(List<String> fortunes, StringBuilder entry)
	{
		String text = entry.toString().trim();
		if(!text.isEmpty()){ fortunes.add(text); }
	}
}
