// Stand-in for the game client jar that the launcher downloads and starts: it only records that it was started,
// by writing a file named "started", holding its own jar's file name, into the folder of its own jar.
import java.nio.file.Files;
import java.nio.file.Path;

public class Client {
	public static void main(String[] args) throws Exception {
		Path jar = Path.of(Client.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.writeString(jar.resolveSibling("started"), jar.getFileName().toString());
	}
}
