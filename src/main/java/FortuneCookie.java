/*
 * A MIDlet that fetches a text fortune over HTTP and shows it on a form, animating an image strip
 * on a canvas while it waits. The constructor builds the canvas, form, about alert and commands,
 * and startApp shows the canvas and starts a network thread that blocks in wait(). Tell sets the
 * shared fetching flag, so the canvas thread animates every half second, and notifies the network
 * thread. That thread reads the reply into a static buffer, puts it or an error text on the form,
 * clears fetching, restores the commands and shows the form.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FortuneCookie extends MIDlet implements CommandListener
{
	private static Display display;
	private static Command exitCommand;
	private static Command tellCommand;
	private static Command aboutCommand;
	private static StringBuffer response = new StringBuffer();
	private NetworkThread networkThread = new NetworkThread(this);
	private static FortuneCanvas canvas;
	private static ResultForm resultForm;
	private static AboutAlert aboutAlert;
	private static Image fortuneImage;
	/**
	 * These static flags are shared by the UI thread, the canvas animation thread and the network
	 * thread; fetching stays true from startFetch until fetchData ends.
	 */
	private static boolean networkFailed;
	private static boolean fetching;
	
	public FortuneCookie()
	{	
		display = Display.getDisplay(this);
		// The canvas starts its animation thread in its constructor, but that thread only repaints
		// while fetching is true.
		canvas = new FortuneCanvas(this);
		resultForm = new ResultForm(this);
		aboutAlert = new AboutAlert(this);
		
		exitCommand = new Command("Exit", Command.EXIT, 1);
		tellCommand = new Command("Tell", Command.SCREEN, 1);
		aboutCommand = new Command("About", Command.SCREEN, 1);
	
		// add and set command listener
		canvas.addCommand(exitCommand);
		canvas.addCommand(tellCommand);
		canvas.addCommand(aboutCommand);	
		
		resultForm.addCommand(exitCommand);
		resultForm.addCommand(tellCommand);
		resultForm.addCommand(aboutCommand);
		
		canvas.setCommandListener(this);	
		
		fetching = false;
		networkFailed = false;
		
		try
		{
			// The image is read as a horizontal strip of 30px frames; if loading fails
			// fortuneImage stays null.
			fortuneImage = Image.createImage("/yy.png");
		}
		catch(IOException io)
		{
			log("Failed to load image");
		}
	}
	
	/**
	 * The isAlive check stops a resumed MIDlet from calling start again on the running network
	 * thread.
	 */
	public void startApp() throws MIDletStateChangeException { display.setCurrent(canvas); if(!networkThread.isAlive()){ networkThread.start(); } }
	public void pauseApp() {}
	public void destroyApp(boolean unconditional) { canvas.stop(); }
	
	private void fetch()
	{
		// Tell and About stay off the canvas during a fetch, so no second fetch or alert starts
		// until fetchData adds them back.
		canvas.removeCommand(tellCommand);
		canvas.removeCommand(aboutCommand);
		// The form gets its listener here and not in the constructor, so its commands respond only
		// once a fetch has begun.
		resultForm.setCommandListener(this);
		
		display.setCurrent(canvas);
		canvas.startFetch();
		networkThread.wakeUp();
	}
	
	public void commandAction(Command command, Displayable displayable)
	{
		if(command == tellCommand)
		{
			// wake the network thread to fetch a fortune
			fetch();
		}
		
		if(command == aboutCommand)
		{
			display.setCurrent(aboutAlert);
		}
		
		if(command == exitCommand)
		{
			// The network thread is told to stop first, then destroyApp stops the animation
			// thread, before the MIDlet reports itself destroyed.
			networkThread.stopThread();
			destroyApp(false);
			this.notifyDestroyed();
		}
	}
	
	public void log(String str){ System.out.println(str);}
	
	static class AboutAlert extends Alert
	{
		private final FortuneCookie midlet;
		
		public AboutAlert(FortuneCookie midlet)
		{
			super("", "Fortune Cookie v1.1.0\n[c] 2002-11-16\nInfo:\nwww.cookieapps.example", null, AlertType.INFO);
			this.midlet = midlet;
			setTimeout(Alert.FOREVER);
		}
	}
	
	static class ResultForm extends Form
	{
		private StringItem textItem;
		private final FortuneCookie midlet;
		
		public ResultForm(FortuneCookie midlet)
		{
			super("");
			this.midlet = midlet;
			
			textItem = new StringItem("", "");
			
			append(textItem);
		}
		
		public void showText(String text){ textItem.setText(text); }
	}
	
	static class FortuneCanvas extends Canvas implements Runnable
	{
		private final FortuneCookie midlet;
		private int width;
		private int height;
		private int titleY;
		private int titleX;
		private int imageX;
		private int imageY;
		private int offset;	
		
		private Font font;
		private boolean animating;
		private Thread thread;
	
		public FortuneCanvas(FortuneCookie midlet)
		{
			this.midlet = midlet;
			
			width = getWidth();
			height = getHeight();
			
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		
			titleX = width/2;
			// For a 200px high canvas the title sits at (100-30)/2 = 35, and the image box's
			// top-left is pulled back 15px so the 30x30 frame is centred.
			titleY = (height/2-30)/2;
			imageX = width/2-15;
			imageY = height/2-15;
			
			offset = 0;
			
			// fireup and start thread
			thread = new Thread(this);
			animating = true;
			thread.start();
		}
	
		public void run()
		{
			while(animating)
			{
				try
				{
					Thread.sleep(500);
				}
				catch(InterruptedException ie)
				{
					midlet.log("Thread failed");
				}
			
				// only animate when waiting for the server
				if(fetching == true){ animate(); }
			}
		}
		
		public void stop()
		{
			animating = false;
			
			// This loops until the animation thread leaves its loop, which can take up to one 500
			// ms sleep.
			while(thread.isAlive()){ continue; }

			thread = null;
		}
		
		public void startFetch(){ offset = 0; fetching = true; }
		
		public void animate()
		{
			// step to the next 30px frame of the image strip, wrapping after four frames
			offset = ((offset + 30) > 90) ? 0 : offset + 30;
			// Traced: offset runs 0, 30, 60, 90, then 90+30 = 120 exceeds 90 and it wraps to 0.
			repaint();
		}
		
		public void paint(Graphics g)
		{
			g.setFont(font);
		
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);
			
			// draw title
			g.setColor(0x000000);
			g.drawString("Fortune Cookie", titleX, titleY, Graphics.TOP|Graphics.HCENTER); 
			
			// draw image
			g.setClip(imageX, imageY, 30, 30);
			// Shifting the strip left by offset inside the 30x30 clip exposes one frame; offset 60
			// shows strip pixels 60 to 89.
			g.drawImage(fortuneImage, imageX-offset, imageY, Graphics.TOP|Graphics.LEFT);
		}
	}
	
	static class NetworkThread extends Thread
	{
		private StreamConnection connection;
		private InputStream input;
		private boolean running;
		private final FortuneCookie midlet;
	
		NetworkThread(FortuneCookie midlet)
		{
			this.midlet = midlet;
			connection = null;
			input = null;
			running = true;
		}
		
		/**
		 * run, wakeUp and stopThread all synchronize on this thread, so their notify calls are
		 * legal; since fetchData runs inside this method, stopThread waits for a fetch in progress
		 * to finish.
		 */
		public synchronized void run()
		{
			while(running)
			{
				try
				{
					wait();
				}
				catch(InterruptedException e)
				{
					midlet.log("Failed to initiate connection:\n" + e);
				}
			
				// running is checked again after waking so the notify from stopThread ends the
				// loop without a fetch.
				if(running){ fetchData(); }
			}
		}		
		
		private synchronized void wakeUp()
		{
			networkFailed = false;
			
			try
			{
				notify();
			}
			catch(Exception e)
			{
				midlet.log("Failed to begin connection:\n" + e);
			}
		}
		
		private void fetchData()
		{
			try
			{	
				connection = (StreamConnection)Connector.open("http://www.cookieapps.example/apps/fortune/fortune.php");
				input = connection.openInputStream();
		
				int ch;

				// Each byte becomes one char until read returns -1, so the reply is taken as
				// single-byte text.
				while((ch = input.read()) != -1){ response.append((char)ch); }

				input.close();
				connection.close();
			}
			catch(Exception e)
			{
				midlet.log("Failed to access network!");
				networkFailed = true;
				
				// close what the failed fetch left open
				try
				{
					if(input != null){ input.close(); }
					if(connection != null){ connection.close(); }
				}
				catch(IOException io){}
			}		
			
			// show result
			if(!networkFailed)
			{
				resultForm.showText(response.toString());
			}
			else
			{
				resultForm.showText("Failed to access network");
			}
			
			// reset fetching
			fetching = false;
	
			// A fresh buffer lets the next fortune start empty instead of appending to this one.
			response = new StringBuffer();		
			
			canvas.addCommand(aboutCommand);
			canvas.addCommand(tellCommand);
			
			// the form shows last, so no change to the canvas commands races its show event
			display.setCurrent(resultForm);
		}
		
		private synchronized void stopThread()
		{
			running = false;
			
			try
			{
				notify();
			}
			catch(Exception e)
			{
				midlet.log("Ex: " + e);
			}
		
			// These references are cleared only after running is false, so the woken run loop
			// exits without using them.
			response = null;
			connection = null;
			input = null;
		}
	}
}
