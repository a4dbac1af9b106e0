import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs FortuneCookie once in the headless emulator, as its statics outlive a run in the same JVM, and
 * presses its commands as the soft keys do: the jobs in the order a user takes them, Exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FortuneCookieTest
{
	// what the test's fortune server sends next; it waits for each one
	private static final SynchronousQueue<String> fortunes = new SynchronousQueue<String>();
	private static DisplayAccess access;
	
	@BeforeClass
	public static void start() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/apps/fortune/fortune.php", exchange ->
		{
			byte[] body;
			try{ body = fortunes.poll(5, TimeUnit.SECONDS).getBytes("ISO-8859-1"); }
			catch(InterruptedException e){ throw new RuntimeException(e); }
			// an empty answer stands for a fortune server that can't be reached, as a proxy reports it
			exchange.sendResponseHeaders(body.length == 0 ? 502 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("java.awt.headless", "true");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Headless.main(new String[] {"--appclassloader", "system", "FortuneCookie"});
		access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		await(() -> access.getCurrent() instanceof FortuneCookie.FortuneCanvas);
		Thread.sleep(200); // lets NetworkThread reach its wait()
	}
	
	@Test
	public void job1StartShowsCanvasWithItsCommands()
	{
		assertEquals(Arrays.asList("Exit", "Tell", "About"), labels());
		// paints the title and a frame of /yy.png
		FortuneCookie.FortuneCanvas canvas = (FortuneCookie.FortuneCanvas)access.getCurrent();
		canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
	}
	
	@Test
	public void job1ResumeAfterPauseShowsCanvasAgain() throws Exception
	{
		// as the phone window does when it is minimised and restored
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals(Arrays.asList("Exit", "Tell", "About"), labels());
	}
	
	@Test
	public void job2TellShowsEachFortuneAloneAndNetworkFailure() throws Exception
	{
		// while it waits, only Exit stays on the canvas
		press("Tell");
		await(() -> labels().equals(Arrays.asList("Exit")));
		answer("First fortune.");
		press("Tell");
		answer("Second fortune.");
		
		press("Tell");
		assertTrue(fortunes.offer("", 5, TimeUnit.SECONDS));
		await(() -> "Failed to access network".equals(text()));
		press("Tell");
		answer("Third fortune.");
	}
	
	@Test
	public void job3AboutStaysUntilOkThenGivesBackScreen() throws Exception
	{
		press("About");
		await(() -> access.getCurrent() instanceof FortuneCookie.AboutAlert);
		Thread.sleep(1000);
		assertTrue(access.getCurrent() instanceof FortuneCookie.AboutAlert);
		press("OK");
		await(() -> "Third fortune.".equals(text()));
	}
	
	@Test
	public void job4ExitEndsMIDletAndItsThreads() throws Exception
	{
		press("Exit");
		await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof FortuneCookie) && !runningOwnCode());
	}
	
	private static void answer(String fortune) throws Exception
	{
		assertTrue(fortunes.offer(fortune, 5, TimeUnit.SECONDS));
		await(() -> fortune.equals(text()));
	}
	
	private static boolean runningOwnCode()
	{
		for(StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for(StackTraceElement frame : stack)
			{
				if(frame.getClassName().matches("FortuneCookie(\\$.*)?")){ return true; }
			}
		}
		return false;
	}
	
	private static String text()
	{
		return access.getCurrent() instanceof Form ? ((StringItem)((Form)access.getCurrent()).get(0)).getText() : null;
	}
	
	private static List<String> labels()
	{
		List<String> labels = new ArrayList<String>();
		for(Object ui : access.getCurrentUI().getCommandsUI()){ labels.add(((CommandUI)ui).getCommand().getLabel()); }
		return labels;
	}
	
	private static void press(String label)
	{
		for(Object ui : access.getCurrentUI().getCommandsUI())
		{
			Command command = ((CommandUI)ui).getCommand();
			if(command.getLabel().equals(label)){ access.commandAction(command, access.getCurrent()); return; }
		}
		throw new AssertionError("no command " + label + " in " + labels());
	}
	
	private static void await(BooleanSupplier done) throws InterruptedException
	{
		for(int i = 0; i < 50 && !done.getAsBoolean(); i++){ Thread.sleep(100); }
		assertTrue(done.getAsBoolean());
	}
}
