/*
 * Drives the audclient05 applet against a real audio stream. Before all tests, startServer writes
 * a WAV file, runs stubs/AudioServer.java as a child process on the port after the page's, and
 * waits until it accepts connections; stopServer kills it at the end. Each test builds the applet
 * through applet(...), which installs a stub and calls init(), and @After stops it so no playback
 * thread outlives its test. The other tests call handlers and helpers directly to check
 * thresholds, mute timing, sample decoding and meter levels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs under a display and with a sound device (xvfb-run, PulseAudio). The page's code base is
 * http://localhost:N/ and stubs/AudioServer.java serves /snd on N + 1, the default audio port.
 */
public class audclient05Test
{
	static int pagePort;
	static Process server;
	audclient05 applet;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// 10 s of samples alternating +16384 and -16384, 16-bit signed little-endian mono at 8000 Hz
		byte[] pcm = new byte[160000];
		// Each step covers two 2-byte frames; the low bytes stay 0, so the samples are 0x4000 and
		// 0xC000.
		for(int i = 0;i < pcm.length;i += 4)
		{
			pcm[i + 1] = 0x40;
			pcm[i + 3] = (byte)0xC0;
		}
		AudioFormat fmt = new AudioFormat(8000, 16, 1, true, false);
		File wav = new File("target/test.wav");
		// The length is given in frames, and a mono 16-bit frame is 2 bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), fmt, pcm.length / 2), AudioFileFormat.Type.WAVE, wav);
		// The free port goes to the audio server, and the page port is one below it, so the
		// applet's default of code base port + 1 reaches the server.
		pagePort = freePort() - 1;
		String java = System.getProperty("java.home") + "/bin/java";
		// Runs the stub as a single-file source program on the test's own JVM, with its output on
		// the test console.
		server = new ProcessBuilder(java, "stubs/AudioServer.java", "" + (pagePort + 1), wav.getPath()).inheritIO().start();
		waitFor(() ->
		{
			try(Socket s = new Socket("localhost", pagePort + 1))
			{
				return true;
			}
			catch(Exception e)
			{
				return false;
			}
		}, 30000);
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
	}

	@After
	public void stopApplet()
	{
		// JUnit makes a new instance per test, so this is null for a test that never built the
		// applet.
		if(applet != null)
			applet.stop();
	}

	static int freePort() throws Exception
	{
		try(ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/**
	 * Polls every 50 ms, and the assertion fails the test once the deadline has passed.
	 */
	static void waitFor(BooleanSupplier done, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while(!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** The applet as its host joins it: a stub with the parameters and the code base, then init(). */
	audclient05 applet(String... params) throws Exception
	{
		Map<String, String> map = new HashMap<>();
		// Parameters come as name and value pairs, so an odd count throws here.
		for(int i = 0;i < params.length;i += 2)
			map.put(params[i], params[i + 1]);
		URL codeBase = new URL("http://localhost:" + pagePort + "/");
		applet = new audclient05();
		applet.setStub(new AppletStub()
		{
			public boolean isActive()
			{
				return true;
			}
			public URL getDocumentBase()
			{
				return codeBase;
			}
			public URL getCodeBase()
			{
				return codeBase;
			}
			public String getParameter(String name)
			{
				return map.get(name);
			}
			public AppletContext getAppletContext()
			{
				return null;
			}
			public void appletResize(int width, int height)
			{
			}
		});
		applet.init();
		return applet;
	}

	static void commands(Container c, StringBuilder out)
	{
		for(Component child : c.getComponents())
		{
			if(child instanceof Button)
				out.append(((Button)child).getActionCommand()).append(' ');
			if(child instanceof Container)
				commands((Container)child, out);
		}
	}

	@Test
	public void initLaysOutMeterSliderAndThresholdRow() throws Exception
	{
		// wid and hgt set the meter canvas size, as the assertion on its size shows.
		applet("wid", "200", "hgt", "60");
		Frame frame = new Frame();
		frame.add(applet);
		frame.pack();
		try
		{
			assertEquals(new Dimension(200, 60), applet.canvas.getSize());
			assertTrue(applet.isAncestorOf(applet.slider));
			assertTrue(applet.isAncestorOf(applet.muteHighField));
			assertTrue(applet.isAncestorOf(applet.muteLowField));
			StringBuilder cmds = new StringBuilder();
			commands(applet, cmds);
			assertEquals("Hdn Hup Ldn Lup ", cmds.toString());
		}
		finally
		{
			frame.dispose();
		}
	}

	@Test
	public void playsStreamAndDrawsLevelBars() throws Exception
	{
		applet().start();
		SourceDataLine line = applet.playBytesLine.line;
		// A high byte of 0x40 decodes to level 64 (see getAudioData), so the newest bar reaches 64
		// only once real stream data has been metered.
		waitFor(() -> applet.hgtBars != null && applet.hgtBars[applet.bars - 1] == 64, 10000);
		assertEquals(new Color(255, 255, 0), applet.colBars[applet.bars - 1]);
		assertTrue(line.getLongFramePosition() > 0);
		assertFalse(applet.errorLoad);
	}

	@Test
	public void sliderReleaseSetsGainAndMeterScale() throws Exception
	{
		applet().start();
		applet.slider.setValue(applet.SLIDER_MAX);
		applet.adjustmentValueChanged(new AdjustmentEvent(applet.slider, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
				AdjustmentEvent.TRACK, applet.SLIDER_MAX, false));
		assertEquals(6.0, applet.playBytesLine.getGC(), 0.1);
		assertEquals(2.0, applet.scale, 0.01);
	}

	@Test
	public void missingServerCountsErrorsThenStops() throws Exception
	{
		// Nothing listens on this fresh port, so every connection attempt fails and raises
		// errorcount.
		applet("port", "" + freePort()).start();
		waitFor(() -> applet.errorcount >= 2, 10000);
		assertTrue(applet.errorLoad);
		assertTrue(applet.runStatus);
		// Pushing the count to 50 makes the playback thread give up, clear runStatus and drop its
		// line.
		applet.errorcount = 50;
		waitFor(() -> !applet.runStatus && applet.playBytesLine == null, 5000);
	}

	@Test
	public void stopEndsThreadAndClosesLine() throws Exception
	{
		applet().start();
		// The line is captured first because stop() sets playBytesLine to null.
		SourceDataLine line = applet.playBytesLine.line;
		waitFor(() -> line.getLongFramePosition() > 0, 10000);
		applet.stop();
		waitFor(() -> applet.playBytesLine == null, 5000);
		assertFalse(line.isOpen());
	}

	/**
	 * Fires the command straight at the handler, with no button involved.
	 */
	void press(String cmd, int times)
	{
		for(int i = 0;i < times;i++)
			applet.actionPerformed(new ActionEvent(applet, ActionEvent.ACTION_PERFORMED, cmd));
	}

	@Test
	public void thresholdButtonsStayInRangeAndOrdered() throws Exception
	{
		applet();
		// The assertions show 0 <= muteLow <= muteHigh <= 128: Lup stops at muteHigh, so three
		// presses after two Hup leave low at 2, and Hdn can't take high below 2.
		press("Ldn", 1);
		press("Lup", 1);
		assertEquals(0, applet.muteLow);
		press("Hup", 2);
		press("Lup", 3);
		assertEquals(2, applet.muteLow);
		press("Hdn", 1);
		assertEquals(2, applet.muteHigh);
		press("Hup", 130);
		assertEquals(128, applet.muteHigh);
		assertEquals("128", applet.muteHighField.getText());
		assertEquals("2", applet.muteLowField.getText());
	}

	@Test
	public void checkMuteMutesBelowLowAfterTenSecondsAndUnmutesAboveHigh() throws Exception
	{
		applet();
		press("Hup", 40);
		press("Lup", 20);
		// With high at 40 and low at 20, level 10 is below low, but mute waits until timerMute is
		// more than ten seconds old.
		applet.checkMute(50);
		applet.checkMute(10);
		assertFalse(applet.mute);
		// Backdates the timer by 11 s instead of sleeping.
		applet.timerMute -= 11000;
		applet.checkMute(10);
		assertTrue(applet.mute);
		// 30 lies between the thresholds and keeps the mute; only 50, above high, lifts it.
		applet.checkMute(30);
		assertTrue(applet.mute);
		applet.checkMute(50);
		assertFalse(applet.mute);
	}

	@Test
	public void getAudioDataScalesEachSampleFormat() throws Exception
	{
		applet();
		applet.sampleSizeInBits = 16;
		// 16-bit samples give their high byte as a signed value: 0x4000 becomes 64 and 0x8000
		// becomes -128; bigEndian makes the first byte the high one.
		assertEquals(64, applet.getAudioData(new byte[] { 0x00, 0x40 }, 0));
		assertEquals(-128, applet.getAudioData(new byte[] { 0x00, (byte)0x80 }, 0));
		applet.bigEndian = true;
		assertEquals(64, applet.getAudioData(new byte[] { 0x40, 0x00 }, 0));
		applet.sampleSizeInBits = 8;
		applet.signed = true;
		assertEquals(-5, applet.getAudioData(new byte[] { -5 }, 0));
		applet.signed = false;
		// Unsigned 8-bit samples are shifted by -128, so 2 becomes -126.
		assertEquals(-126, applet.getAudioData(new byte[] { 2 }, 0));
	}

	@Test
	public void doProcessingClampsLevelAt128() throws Exception
	{
		applet();
		applet.frameSize = 2;
		applet.bytesPerSec = 16000;
		applet.sampleSizeInBits = 16;
		applet.scale = 2.0f;
		byte[] slice = new byte[800];
		for(int i = 0;i < slice.length;i += 2)
			slice[i + 1] = 0x60;
		// 800 bytes is 400 frames, 0.05 s at 16000 bytes/s; a high byte of 0x60 is 96, times scale
		// 2 gives 192, which is clamped to 128 and drawn red.
		assertEquals(128.0f, applet.doProcessing(slice, slice.length), 0.0f);
		assertEquals(128, applet.hgtBars[applet.bars - 1]);
		assertEquals(new Color(255, 0, 0), applet.colBars[applet.bars - 1]);
	}

	@Test
	public void checkDropAtOrBelowRecentMinimum() throws Exception
	{
		applet();
		java.util.Arrays.fill(applet.levelDataL, -1);
		// With the history filled with -1, 50 counts as a drop, 60 is above the minimum of 50, 50
		// matches it, 40 is below it, and -1 is never a drop.
		assertTrue(applet.checkDrop(50));
		assertFalse(applet.checkDrop(60));
		assertTrue(applet.checkDrop(50));
		assertTrue(applet.checkDrop(40));
		assertFalse(applet.checkDrop(-1));
	}
}
