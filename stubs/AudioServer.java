// Stand-in for the web server that hosts the applet and its audio servlet; not part of the applet.
// Run from the project's root: java stubs/AudioServer.java PORT FILE.wav
// GET /snd sends the WAV file's PCM frames at the file's real-time rate, then closes the stream.
// Any other path sends that file under the current directory, or 404 when it is missing.
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AudioServer
{
	public static void main(String[] args) throws Exception
	{
		File wav = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/snd", ex -> sendAudio(ex, wav));
		server.createContext("/", AudioServer::sendFile);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("AudioServer on port " + args[0]);
	}

	static void sendAudio(HttpExchange ex, File wav)
	{
		try(AudioInputStream in = AudioSystem.getAudioInputStream(wav); OutputStream out = ex.getResponseBody())
		{
			AudioFormat fmt = in.getFormat();
			int bytesPerSec = (int)fmt.getFrameRate() * fmt.getFrameSize();
			byte[] slice = new byte[bytesPerSec / 20];
			ex.sendResponseHeaders(200, 0);
			long start = System.currentTimeMillis(), sent = 0;
			int n;
			while((n = in.read(slice)) > 0)
			{
				out.write(slice, 0, n);
				out.flush();
				sent += n;
				long wait = start + sent * 1000 / bytesPerSec - System.currentTimeMillis();
				if(wait > 0)
					Thread.sleep(wait);
			}
		}
		catch(Exception e)
		{
			System.out.println("snd " + e);
		}
		ex.close();
	}

	static void sendFile(HttpExchange ex) throws java.io.IOException
	{
		File f = new File("." + ex.getRequestURI().getPath());
		if(!f.isFile())
			ex.sendResponseHeaders(404, -1);
		else
		{
			ex.sendResponseHeaders(200, f.length());
			try(OutputStream out = ex.getResponseBody())
			{
				Files.copy(f.toPath(), out);
			}
		}
		ex.close();
	}
}
