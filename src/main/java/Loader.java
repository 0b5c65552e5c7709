/*
 * Shows a borderless, always-on-top splash window with a background image, then keeps a client jar
 * in the user's home directory matched to a remote copy and starts it in a separate java process.
 * main calls setDetails first because update and launch both read the shared mac flag and
 * JAR_FILE. update compares the server's last-modified time and length with the local file, and
 * downloads only when they differ. If the jar exists afterwards, launch starts it and the loader
 * exits; otherwise the process exits with status 1.
 */
import java.awt.Color;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

public class Loader {
	static final String SERVER_NAME = "Nebula"; //Your Client's Name
	/**
	 * Either download location can be replaced at startup with the loader.link.win or
	 * loader.link.mac system property.
	 */
	static final String JAR_LINK_WIN = System.getProperty("loader.link.win", "https://downloads.example/public/Nebula.jar"); //Make It A Direct Link
	static final String JAR_LINK_MAC = System.getProperty("loader.link.mac", "https://downloads.example/public/Nebula-mac.jar"); //Make It A Direct Link, set to Client mac dl if you not planning on making a seperate one, or you dont support mac
	
	private static JFrame frame;
	static File JAR_FILE;
	static boolean mac;

	public static void main(String[] args) {
		frame = new JFrame(SERVER_NAME+" Launcher");
		frame.add(new JLabel(new ImageIcon(Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource("background.png")))));
		frame.setUndecorated(true);
		frame.setBackground(new Color(0, 0, 0, 0));
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setAlwaysOnTop(true);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setVisible(true);
		frame.toFront();

		setDetails();
		System.out.println(System.getProperty("user.home")+" - "+System.getProperty("os.name")+ " (mac: "+mac+")");
		if(!update())
			JOptionPane.showMessageDialog(frame, "Unable to update.");
		// A failed update still launches whatever older jar is already on disk.
		if(JAR_FILE.exists())
			launch();
		else
			System.exit(1);
	}

	/**
	 * The finally block disposes the window and exits with status 0 even when starting the process
	 * fails; the child process is not waited on.
	 */
	private static void launch() {
		try {
			ProcessBuilder builder = null;
			if(mac)
				// the jar path is passed as $0 so the shell runs java with it
				builder = new ProcessBuilder("/bin/bash", "-c", "java -jar \"$0\"", JAR_FILE.getAbsolutePath());
			else
				builder = new ProcessBuilder("java", "-jar", JAR_FILE.getAbsolutePath());
			builder.start();
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			frame.dispose();
			System.exit(0);
		}		
	}
	private static boolean update() {
		try {
			URLConnection connection = new URL(mac ? JAR_LINK_MAC : JAR_LINK_WIN).openConnection();
			if(mac)
				connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X x.y; Intel Mac OS X 10.4; en-US; rv:47.0) Gecko/20100101 Firefox/47.0");
	    	else
	    		connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Win64; x64; rv:47.0) Gecko/20100101 Firefox/47.0");
	    	connection.setRequestProperty("Cache-Control", "no-cache");
	    	connection.setUseCaches(false);
	    	connection.setDefaultUseCaches(false);
	    	connection.setConnectTimeout(30000);
	    	connection.setReadTimeout(30000);
			connection.connect();
			long lastModified = connection.getLastModified();
			long contentLength = connection.getContentLength();
			if(JAR_FILE.exists() && JAR_FILE.lastModified() == lastModified && Files.size(JAR_FILE.toPath()) == contentLength) {
				System.out.println(SERVER_NAME+" is already up to date.");
				return true;
			}
			System.out.println(SERVER_NAME+" is not up to date! Updating...");
			// Writing to a ".part" file first leaves the existing jar untouched if the transfer
			// breaks.
			File part = new File(JAR_FILE+".part");
			long finalSize = Files.copy(connection.getInputStream(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);  
			// With an unknown length of -1, only the empty-download check can fail.
			if(finalSize <= 0 || finalSize < contentLength)
				throw new Exception("Failed to download jar.");
			Files.move(part.toPath(), JAR_FILE.toPath(), StandardCopyOption.REPLACE_EXISTING);
			JAR_FILE.setLastModified(lastModified);
			return true;
		}catch(FileSystemException fse) {
			System.out.println("File open Error. (can ignore)");
			return true;
		}catch(Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	private static void setDetails() {
		String OS = System.getProperty("os.name").toLowerCase();
		// For example, "Mac OS X" lowercases to "mac os x", which contains "mac".
		mac = (OS.indexOf("mac") >= 0);
		if(mac)
			JAR_FILE = new File(System.getProperty("user.home")+File.separator+SERVER_NAME+"-mac.jar");
		else
			JAR_FILE = new File(System.getProperty("user.home")+File.separator+SERVER_NAME+".jar");
	}
}
