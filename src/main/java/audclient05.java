/*
 * Streams 16-bit PCM audio over HTTP from the applet's own host and plays it through a
 * PlayAudioLine, while drawing a scrolling level meter and applying mute thresholds set by the
 * user. init reads the applet parameters and builds the AWT controls. start derives the audio
 * format, creates the playback line and launches the audio thread; stop only clears runStatus,
 * which the run and getAudio loops poll. run reconnects through getAudio until too many errors
 * have occurred. getAudio moves bytes from the connection through a CircularBuffer into the line
 * in fixed slices, and each slice passes through doProcessing, checkMute and checkDrop. The canvas
 * reads the shared bar arrays and thresholds directly.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

public class audclient05 extends Applet implements Runnable, AdjustmentListener, ActionListener
{
	/**
	 * Set by start and cleared by stop or after repeated load errors; volatile so the audio thread
	 * sees a stop issued from the applet thread.
	 */
	volatile boolean	runStatus;

	int					dWidth, dHeight;

	// Slider
	Scrollbar			slider				= new Scrollbar();
	/**
	 * The scrollbar maximum is SLIDER_MAX + SLIDER_VIS, so the thumb's value can still reach
	 * SLIDER_MAX.
	 */
	int					SLIDER_VIS			= 10;					// size of visual component
	int					SLIDER_MIN			= 1;
	int					SLIDER_MAX			= 100;
	/**
	 * 99.0, the span used to map slider positions to gain fractions and back.
	 */
	float				SLIDER_RANGE		= SLIDER_MAX - SLIDER_MIN;

	Canvas				canvas;
	Panel				sliderPanel;
	TextField			muteHighField;
	TextField			muteLowField;

	boolean				errorLoad;
	int					errorcount;

	// playing back code
	PlayAudioLine		playBytesLine;
	/**
	 * Linear gain last read from or sent to the playback line; doProcessing multiplies the
	 * measured level by it, so the meter follows the volume setting.
	 */
	float				scale;
	/**
	 * Derived in start from the AudioFormat; bytesPerSec sizes every buffer and slice in getAudio,
	 * e.g. 8000 frames/s times 2-byte frames = 16000.
	 */
	int					frameSize, frameRate, bytesPerSec, sampleSizeInBits;
	boolean				bigEndian, signed;

	// drawing variables
	int					bars;
	Color[]				colBars;
	/**
	 * Parallel to colBars: one level in 0..128 per meter bar, oldest at index 0 and newest at
	 * bars-1.
	 */
	int[]				hgtBars;

	// mute variables
	int					pos;
	/**
	 * Ring of the last 100 slice levels used by checkDrop; -1 marks an empty slot, and getAudio
	 * resets every slot on each new connection.
	 */
	int					levelDataL[]		= new int[100];
	boolean				mute				= false;
	int					muteHigh			= 0;
	int					muteLow			= 0;
	/**
	 * Milliseconds since the last slice louder than muteHigh that must pass before a level below
	 * muteLow may set mute.
	 */
	int					pegMuteFalse		= 10000;
	/**
	 * Time of the last slice louder than muteHigh.
	 */
	long				timerMute			= System.currentTimeMillis();

	int					sourceRate			= 8000;
	int					sourceChannels		= 1;
	/**
	 * -1 means no port parameter was given, and run then uses the web port plus one.
	 */
	int					audport				= -1;
	/**
	 * Percentage applied to the meter level in doProcessing; 100 leaves it unchanged.
	 */
	int					wave					= 100;
	boolean				debug					= false;

	/**
	 * Reads the wid, hgt, rate, port and wave parameters, where a non-numeric value makes parseInt
	 * throw, then lays out the meter canvas, the gain slider and the two mute threshold steppers.
	 */
	public void init()
	{
		String tmp = getParameter("wid");
		if(tmp == null)
			tmp = "320";
		dWidth = Integer.parseInt(tmp.trim());

		tmp = getParameter("hgt");
		if(tmp == null)
			tmp = "80";
		dHeight = Integer.parseInt(tmp.trim());

		tmp = getParameter("rate");
		if(tmp != null)
			sourceRate = Integer.parseInt(tmp.trim());

		tmp = getParameter("port");
		if(tmp != null)
			audport = Integer.parseInt(tmp.trim());

		tmp = getParameter("wave");
		if(tmp != null)
			wave = Integer.parseInt(tmp.trim());

		if(debug)
			System.out.println("" + dWidth + " " + dHeight + " " + sourceRate + " " + audport + " " + wave);

		// Layout applet
		Panel p0 = new Panel();
		p0.setLayout(new BorderLayout(0, 0));

		// wave display
		canvas = new MyCanvas(this, new Dimension(dWidth, dHeight));
		p0.add(canvas);

		// audio controls
		Panel pAudioCon = new Panel();
		sliderPanel = new MyPanel(this, new Dimension(160, 6));
		sliderPanel.setLayout(new BorderLayout(0, 0));
		scale = 1.0f;
		// Values run 1..100 because the maximum includes the thumb size; the midpoint set below is
		// replaced by setSliderFromControl once start has a playback line.
		slider = new Scrollbar(Scrollbar.HORIZONTAL, SLIDER_MIN, SLIDER_VIS, SLIDER_MIN, SLIDER_MAX + SLIDER_VIS);
		slider.setUnitIncrement(SLIDER_VIS);
		slider.setBlockIncrement(SLIDER_VIS);
		slider.setValue((SLIDER_MIN + SLIDER_MAX) / 2);
		slider.addAdjustmentListener(this);
		sliderPanel.add(slider);
		pAudioCon.add(new Label("Audio", Label.RIGHT));
		pAudioCon.add(sliderPanel);
		pAudioCon.add(new Label("SECuRET", Label.LEFT));

		Panel pWaveCon = new Panel();
		pWaveCon.setLayout(new FlowLayout(FlowLayout.LEFT));
		pWaveCon.add(new Label("MH", Label.RIGHT));
		Button hd = new Button("<");
		pWaveCon.add(hd);
		hd.addActionListener(this);
		hd.setActionCommand("Hdn");
		muteHighField = new TextField("" + muteHigh, 3);
		// Disabled so the thresholds change only through the buttons, which keep them in 0..128
		// with low never above high.
		muteHighField.setEnabled(false);
		pWaveCon.add(muteHighField);
		Button hu = new Button(">");
		pWaveCon.add(hu);
		hu.addActionListener(this);
		hu.setActionCommand("Hup");

		pWaveCon.add(new Label("ML", Label.RIGHT));
		Button ld = new Button("<");
		pWaveCon.add(ld);
		ld.addActionListener(this);
		ld.setActionCommand("Ldn");
		muteLowField = new TextField("" + muteLow, 3);
		muteLowField.setEnabled(false);
		pWaveCon.add(muteLowField);
		Button lu = new Button(">");
		pWaveCon.add(lu);
		lu.addActionListener(this);
		lu.setActionCommand("Lup");

		Color c = Color.lightGray;
		setBackground(c);
		p0.setBackground(Color.white);
		pAudioCon.setBackground(c);
		pWaveCon.setBackground(c);
		add(p0);
		add(pAudioCon);
		add(pWaveCon);
		validate();
		repaint();

		slider.requestFocus();
	}

	/**
	 * Builds a signed 16-bit PCM format in the platform's byte order, e.g. rate 8000 mono gives
	 * 2-byte frames and 16000 bytes per second. It then creates the playback line, syncs the
	 * slider to its gain and starts a new audio thread on each call.
	 */
	public void start()
	{
		ByteOrder byOrder = ByteOrder.nativeOrder();
		System.out.println("LITTLE_ENDIAN " + (byOrder == ByteOrder.LITTLE_ENDIAN));
		if(debug)
			System.out.println("BIG_ENDIAN " + (byOrder == ByteOrder.BIG_ENDIAN));

		AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
												sourceRate,
												16,
												sourceChannels,
												2 * sourceChannels,
												sourceRate,
												byOrder == ByteOrder.BIG_ENDIAN);
		// information for playing back to the speaker
		frameSize = format.getFrameSize();
		frameRate = (int)format.getFrameRate();
		bytesPerSec = frameRate * frameSize;
		sampleSizeInBits = format.getSampleSizeInBits();
		bigEndian = format.isBigEndian();
		// Compares the encoding name prefix; with the PCM_SIGNED format above this is true.
		signed = format.getEncoding().toString().startsWith("PCM_SIGN");
		playBytesLine = new PlayAudioLine(format, debug);
		// Must follow the line's creation, otherwise it returns without touching the slider.
		setSliderFromControl();

		// start audio reception
		runStatus = true;
		Thread audThread = new Thread(this);
		audThread.setPriority(Thread.MAX_PRIORITY);
		audThread.start();

		// End of start()
	}

	/**
	 * Only signals; the audio thread sees the flag at its next loop check, leaves getAudio and
	 * then releases the playback line itself.
	 */
	public void stop()
	{
		runStatus = false;
		// End of stop()
	}

	/**
	 * Resolves the audio URL from the code base, then keeps calling getAudio, which returns only
	 * when the stream ends, runStatus drops or an exception occurs.
	 */
	public void run()
	{
		// Get the host this applet was loaded from
		String audHost = getCodeBase().getHost();
		int webPort = getCodeBase().getPort();

		if(debug)
			System.out.println("" + audHost + " " + webPort + " " + getCodeBase());

		// An empty host, as with a local file code base, falls back to loopback port 8000, so the
		// audio port becomes 8001 unless one was given.
		if(audHost.equals(""))
		{
			// local test fallback
			audHost = "127.0.0.1";
			webPort = 8000;
		}

		if(webPort == -1)
			webPort = 80;

		URL audurl = null;
		// audio server defaults to the port after the web server
		if(audport == -1)
		{
			audport = webPort + 1;
		}
		try
		{
			// A malformed URL leaves audurl null; getAudio then throws on openConnection, and each
			// retry counts as an error.
			audurl = new URL("http://" + audHost + ":" + audport + "/" + "snd");
		}
		catch(Exception e)
		{ }

		if(debug)
			System.out.println("" + audHost + " " + webPort + " " + audurl);
		// End of Setup

		if(debug)
			System.out.println("Aud Thread started *********** " + audurl);

		while(runStatus)
		{
			// true means failure; a clean end of stream returns false and reconnects at once.
			errorLoad = getAudio(audurl);

			// get errors so slow down a bit
			if(errorLoad)
			{
				// After 51 consecutive failures, about 51 seconds with the one-second sleeps, the
				// loop stops and the canvas shows the reload hint.
				errorcount++;
				// repeated errors so stop this thread
				if(errorcount > 50)
					runStatus = false;
				if(debug)
					System.out.println("errorLoad " + errorcount);
				// Painted directly so the error message appears even before any meter bars exist.
				Graphics g = canvas.getGraphics();
				canvas.paint(g);
				if(g != null)
					g.dispose();
				try
				{
					Thread.sleep(1000);
				}
				catch(InterruptedException e)
				{ }
			}
			// working ok so reset
			else
			{
				errorcount = 0;
				Thread.yield();
			}

			// End of while() else stop()
		}

		if(debug)
			System.out.println("Aud Thread stopped *********** " + audurl);
		// Runs on this thread after the loop, so the line is released only once the current
		// getAudio has returned.
		playBytesLine.stopPlayback();
		playBytesLine.gainCtrl = null;
		playBytesLine = null;

		// end of run()
	}

	// Subroutines
	//************************************
	public boolean getAudio(URL audioServlet)
	{
		// grab the audio data from the server
		BufferedInputStream in = null;
		// Reads the stream until end of data or until runStatus is false and returns false in
		// those cases; any exception closes the stream and returns true.
		try
		{
			URLConnection serverConn = audioServlet.openConnection();
			serverConn.setUseCaches(false);
			serverConn.setDoInput(true);
			serverConn.setRequestProperty("accept", "image/jpeg,text/html,text/plain");

			in = new BufferedInputStream(serverConn.getInputStream());

			// Cleared as soon as the connection opens, so the canvas stops showing the error
			// message.
			errorLoad = false;
			// to avoid playing out all the old buffered audio
			playBytesLine.line.flush();

			// at least four play buffers or two seconds of audio
			int circBuffSize = 4 * playBytesLine.bufferSize;

			// Two seconds of audio is the floor for the circular buffer, e.g. 32000 bytes at 16000
			// bytes/s.
			int minOutAudio = bytesPerSec * 2;
			if(circBuffSize < minOutAudio)
				circBuffSize = minOutAudio;
			CircularBuffer circBuff = new CircularBuffer(circBuffSize);
			int bytesIn, bytesOut;

			byte[] bBuff = new byte[playBytesLine.bufferSize];
			byte[] bBuffIn = new byte[playBytesLine.bufferSize];

			int frameCountL = 0;
			boolean playBufferFull = false;
			boolean canDrop;
			// Forgets the levels of a previous connection, so the minimum in checkDrop is rebuilt
			// from fresh data.
			for(int s = 0;s < levelDataL.length;s++)
				levelDataL[s] = -1;
			long timerAfterRead = System.currentTimeMillis();
			long timerComfort = System.currentTimeMillis();

			// Control Loop is here
			//---------------------
			int comfortSliceSize = bytesPerSec / 20;
			// Starts as silence and is replaced by the quietest slice heard; it is written
			// whenever the line runs low.
			byte[] comfortNoise = new byte[comfortSliceSize];
			// 2.5 marks the noise as reset; any slice at or below the current minNoise replaces
			// the stored noise.
			float minNoise = 2.5f, levelVal = 0;

			int loopWait = 35;
			while(runStatus)
			{
				// Bytes queued in the line but not yet played.
				int playingOut = playBytesLine.line.getBufferSize() - playBytesLine.line.available();
				if(debug)
					System.out.println(frameCountL + " Playing out = " + playingOut + " playBytesLine buffersize = "
							+ playBytesLine.line.getBufferSize() + " or " + (1000 * playBytesLine.line.getBufferSize() / bytesPerSec) + "msec");

				// top up the play buffer with comfort noise if it is running low
				int d3 = bytesPerSec * (loopWait * 3 / 2) / 1000;
				// When less than loopWait*3/2 = 52 ms is queued (832 bytes at 16000 bytes/s),
				// comfort slices are written until just over that amount is added or the line
				// lacks room. At 800-byte slices that is two slices, so the line does not run dry
				// during the sleep.
				if(playingOut < d3)
					for(int i3 = 0;i3 <= d3 && playBytesLine.line.available() >= comfortSliceSize;i3 += comfortSliceSize)
					{
						playBytesLine.line.write(comfortNoise, 0, comfortSliceSize);
						if(debug)
							System.out.println(frameCountL + " Comfort noise " + comfortSliceSize);
					}

				try
				{
					Thread.sleep(loopWait);
				}
				catch(Exception e)
				{ }

/*****   Read From Server  *******/
//*******************************************
				if((bytesIn = in.read(bBuffIn, 0, Math.min(in.available(), bBuffIn.length))) == -1)
					break;
				// The read asked only for what available() reported, so it does not block; a count
				// of zero means nothing arrived this cycle.
				if(bytesIn > 0)
					timerComfort = System.currentTimeMillis();
				// no data: after 2 s reset the comfort noise to silence, after 10 s do a blocking read
				else
				{
					// After 2 s without data the quiet sample becomes silence again; since
					// minNoise is then back at 2.5, this happens once.
					if(System.currentTimeMillis() - timerComfort > 2000 && minNoise != 2.5f)
					{
						comfortNoise = new byte[comfortSliceSize];
						minNoise = 2.5f;
					}
					// After 10 s without data, a blocking read of one frame waits for data or end
					// of stream, repeated each cycle until bytes arrive and reset timerComfort.
					if(System.currentTimeMillis() - timerComfort > 10000)
						if((bytesIn = in.read(bBuffIn, 0, frameSize)) == -1)
							break;
				}
				if(debug)
				{
					long timerAfterReadVal = (System.currentTimeMillis() - timerAfterRead);
					timerAfterRead = System.currentTimeMillis();
					System.out.println(frameCountL + " Timer after read = " + timerAfterReadVal + " Expected bytes played = " + (timerAfterReadVal * frameRate * frameSize / 1000));
					System.out.println(frameCountL + " Server bytes read = " + bytesIn + " from " + bBuffIn.length + " in.available after = " + in.available());
				}
				if(bytesIn != 0)
				{
					// Write into the CircBuffer
					bytesOut = circBuff.write(bBuffIn, 0, bytesIn);
					if(debug)
						System.out.println(frameCountL + " Written CircBuff = " + bytesOut + " Bytes available CircBuff = " + circBuff.bytesAvailableToRead()
								+ " of CircBuff size = " + circBuffSize);

					// A full circular buffer means input outpaces playback; all of it is discarded
					// instead of being played late.
					if(circBuff.bytesAvailableToRead() == circBuffSize)
					{
						// only when playback is very slow
						circBuff.flush();
						if(debug)
							System.out.println(" ******************** Buffer full! Cleared to empty");
					}
				}

				if(debug)
					System.out.println(frameCountL
							+ " Now playing out = " + (playBytesLine.line.getBufferSize() - playBytesLine.line.available()) + " playBytesLine available = "
							+ playBytesLine.line.available());

				// Read sequentially from the Circular Buffer into bBuff in slices while the play line has room
				bytesIn = 0;

				// Moves data only while the line has room for a slice and the buffer holds a whole
				// slice; a partial slice waits for a later cycle.
				while(playBytesLine.line.available() >= comfortSliceSize && circBuff.bytesAvailableToRead() >= comfortSliceSize)
				{
					// The summed count is used only by the debug output.
					bytesIn += circBuff.read(bBuff, 0, comfortSliceSize, frameSize);

					levelVal = doProcessing(bBuff, comfortSliceSize);
					checkMute((int)levelVal);
					canDrop = checkDrop((int)levelVal);

					// Muted slices are still read and measured but not written, so checkMute can
					// lift the mute on a loud slice.
					if(mute)
					{
						// do nothing as mute has been set - not even comfort noise just continue
						if(debug)
							System.out.println(frameCountL + " mute ################################################################ bytes not played - continue");
					}
					else if(canDrop && playBufferFull)
					{
						if(debug)
							System.out.println(frameCountL + " canDrop && playBufferFull ######################################################### bytes not played - continue");
					}
					else
					{
						// Reached only when not muted and not when a quiet slice arrives while the
						// line was full at the end of the previous cycle.
						playBytesLine.line.write(bBuff, 0, comfortSliceSize);
					}

					// keep a quiet piece for potential use for filling up the buffer regardless of level later
					if(levelVal <= minNoise)
					{
						// Slices at or below the running minimum, which starts at 2.5, become the
						// comfort noise, so it only gets quieter until the 2 s no-data reset.
						minNoise = levelVal;
						System.arraycopy(bBuff, 0, comfortNoise, 0, comfortSliceSize);
						if(debug)
							System.out.println(" XXX levelDataL<=minNoise                               " + levelVal);
					}

					// End of looping piecewise through the CircBuff and playing out frames
				}

				// Computed after the writes, so drops in the next cycle depend on how full this
				// cycle left the line.
				playBufferFull = (playBytesLine.line.available() <= comfortSliceSize);
				if(debug)
					if(playBufferFull)
						System.out.println(
								frameCountL + " playBufferFull *** so may drop byte slices if quiet *** " + playBytesLine.line.available() + " " + playBufferFull);

				if(debug)
					System.out.println(frameCountL + " Read CircBuff = " + bytesIn + " Remaining in CircBuff = " + circBuff.bytesAvailableToRead());

				if(debug)
					System.out.println(frameCountL
							+ " Now playing out = " + (playBytesLine.line.getBufferSize() - playBytesLine.line.available()) + " playBytesLine available = "
							+ playBytesLine.line.available());

				if(debug)
					if(playBytesLine.line.available() == playBytesLine.line.getBufferSize())
						System.out.println(frameCountL + " All played out BEFORE looking to read new data !!!!! ");
				if(debug)
					System.out.println();

				frameCountL++;

				// End of Readloop
			}

			// Reached on end of stream or when runStatus is false; returning false tells run this
			// was not an error.
			in.close();

			return false;
		}
		catch(Exception e)
		{
			System.out.println("Audio " + e);
			// close the stream of a connection that failed part way
			try
			{
				if(in != null)
					in.close();
			}
			catch(Exception e2)
			{ }
			// Tells run to count an error and wait a second before reconnecting.
			return true;
		} //error occured

		// End of getAudio()
	}

	//************************************
	public float doProcessing(byte[] bBuff, int bytesIn)
	{
		// Samples one frame in every frameStep and averages the absolute 8-bit-scaled values. With
		// 16000 bytes/s, byteStep = 16000/25/10 = 64 and frameStep = 32, so an 800-byte slice of
		// 400 frames uses frames 0, 32, … 384, which is 13 samples.
		int stepsPerSec = 25;
		int divsPerSec = 10;
		float level = -1;

		int byteStep = bytesPerSec / stepsPerSec / divsPerSec;
		byteStep = byteStep / frameSize * frameSize; // could be one frameSize below
		int byteCount = 0;
		int frameStep = byteStep / frameSize;

		int summ;
		byte valL;
		summ = 0;
		for(int b = 0;b < bytesIn / frameSize;b++)
		{
			if(b % frameStep == 0)
			{
				valL = getAudioData(bBuff, b * frameSize);
				byteCount++;
				summ += Math.abs(valL);
			}
		}
		if(byteCount != 0)
		{
			// Average magnitude scaled by gain and the wave percentage, clamped to 0..128 and
			// pushed to the meter; the level stays -1 when no frame was sampled.
			level = (float)summ / byteCount * scale * wave / 100;
			if(level < 0)
				level = 0;
			if(level > 128)
				level = 128;
			doWave((int)level);
		}

		if(debug)
			System.out.println("levelDataL bytes = " + bytesIn + " read = " + level);
		return level;
	}

	//************************************
	public void checkMute(int levelVal)
	{
		// -1 means no measurement and leaves the mute state unchanged.
		if(levelVal < 0)
			return;
		// With both thresholds at their default 0, mute never turns on, because no measured level
		// is below 0.
		if(levelVal < muteLow && System.currentTimeMillis() - timerMute > pegMuteFalse)
			mute = true;
		// Any level above muteHigh clears mute and restarts the hold time, so levels between the
		// two thresholds keep the current state.
		if(levelVal > muteHigh)
		{
			mute = false;
			timerMute = System.currentTimeMillis();
		}
		if(debug)
			if(mute)
				System.out.println(" *** mute==true                               " + levelVal + " " + muteLow + " " + muteHigh);
		// End of checkMute()
	}

	//************************************
	public boolean checkDrop(int levelVal)
	{
		// Check whether frame may be dropped.
		if(levelVal < 0)
			return false;

		// average, max and min over the last 100 levels
		int minLevel = 128, levelSum = 0, maxLevel = 0, avLevel = -1, avCount = 0;
		// The stats use only filled slots; minLevel stays 128 while the ring is empty, so the
		// first slice after a connect is always droppable.
		for(int i = 0;i < levelDataL.length;i++)
		{
			if(levelDataL[i] != -1)
			{
				if(levelDataL[i] < minLevel)
					minLevel = levelDataL[i];
				if(levelDataL[i] > maxLevel)
					maxLevel = levelDataL[i];
				levelSum += levelDataL[i];
				avCount++;
			}
		}
		if(avCount != 0)
			avLevel = levelSum / avCount;
		if(debug)
			System.out.println("min=" + minLevel + " max=" + maxLevel + " avg=" + avLevel);

		// careful only 100 values in buffer
		levelDataL[pos] = levelVal;
		// The current level is stored after the stats, so it is compared only against the earlier
		// levels.
		pos++;
		if(pos >= levelDataL.length)
			pos = 0;

		boolean canDrop = false;
		// drop if the current level is at or below the recent minimum
		if(levelVal <= minLevel)
		{
			// avLevel and maxLevel feed only the debug output; the decision rests on the minimum
			// alone.
			canDrop = true;
			if(debug)
				System.out.println(" *** levelDataL<=minLevel                               " + levelVal);
		}

		return canDrop;
		// End of checkDrop()
	}

	//************************************
	public void doWave(int levelVal)
	{
		// visual component (after audio)
		try
		{
			int border = 10, gap = 5, brdHi;
			brdHi = 10; //border

			// bars = (dWidth - 20) / 15, e.g. 300 / 15 = 20 bars at the default width 320.
			int wid = dWidth - brdHi - brdHi;
			int highg = 128;

			// first time around or redo
			bars = wid / (border + gap);

			// The arrays are sized once; bars is recomputed on each call, but dWidth is set only
			// in init, so the size matches.
			if(colBars == null)
			{
				colBars = new Color[bars];
				for(int b = 0;b < bars;b++)
				{
					colBars[b] = new Color(255, 255, 255);
				}
				hgtBars = new int[bars];
			}

			// shift the old readings left
			for(int b = 0;b < bars - 1;b++)
			{
				// Scrolls left by one so the newest level lands in the last bar.
				colBars[b] = colBars[b + 1];
				hgtBars[b] = hgtBars[b + 1];
			}

			int red = 255, grn = 255, blu = 255;
			int rgb = 1;
			// Levels below 64 go from green to yellow by raising red, e.g. 32 gives red 127.
			// Levels from 64 up go from yellow to red by lowering green, e.g. 96 gives green 127
			// and 128 gives 0.
			if(levelVal < highg / 2)
				rgb = 0;

			if(rgb == 1) // red to yellow
			{
				red = 255;
				grn = 255 * (highg - levelVal) / (highg / 2);
				blu = 0;
			}
			else if(rgb == 0) // green to yellow
			{
				red = 255 * levelVal / (highg / 2);
				grn = 255;
				blu = 0;
			}

			colBars[bars - 1] = new Color(red, grn, blu);
			hgtBars[bars - 1] = levelVal;

			// final repaint
			Graphics g = canvas.getGraphics();
			// Painted synchronously on the audio thread, not queued as a repaint.
			canvas.paint(g);
			if(g != null)
				g.dispose();

		}
		catch(Exception e)
		{
			System.out.println("doWave " + e);
		}

		// End of doWave()
	}

	//************************************
	public byte getAudioData(byte[] bBuff, int boff)
	{
		// 16 bit: combine the two bytes to a signed value and scale it to the byte range
		// 8 bit: signed value as is, unsigned value shifted by 128

		byte vol = 0;
		byte b0, b1;

		if(sampleSizeInBits == 16)
		{
			// b1 is the high byte, b0 the low byte
			if(bigEndian)
			{
				b1 = bBuff[boff + 0];
				b0 = bBuff[boff + 1];
			}
			else
			{
				b0 = bBuff[boff + 0];
				b1 = bBuff[boff + 1];
			}
			// The signed 16-bit value times 128/32768 maps to -128..127, e.g. high byte 0x40 and
			// low byte 0x00 give 16384 * 128 / 32768 = 64.
			vol = (byte)(128 * (b1 << 8 | (b0 & 0xFF)) / 32768);
		}
		else if(sampleSizeInBits == 8)
		{
			if(signed)
				vol = bBuff[boff];
			else
				vol = (byte)(bBuff[boff] - 128);
		}
		// Any sample size other than 8 or 16 bits yields 0.
		return vol;
		// End of getAudioData()
	}

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		// Ignores intermediate drag events and applies the gain once the adjustment is complete.
		if(e.getValueIsAdjusting())
			return;
		slider.requestFocus();

		// Get current value
		setControlFromSlider();
	}

	/**
	 * Places db2lin(getGC()) within gcMin..gcMax and maps that fraction onto 1..100, e.g. span
	 * 0..2 with value 1 gives 0.5 and slider 1 + 49.5, truncated to 50; the value also becomes the
	 * meter scale.
	 */
	private void setSliderFromControl()
	{
		if(playBytesLine == null)
			return;

		// Determine current control settings
		float minimum = playBytesLine.gcMin;
		float maximum = playBytesLine.gcMax;
		float range = maximum - minimum;
		float value = playBytesLine.db2lin(playBytesLine.getGC());
		float percent = 0.0f;
		// A zero span leaves the fraction at 0 and the slider at its minimum.
		if(range != 0.0f)
			percent = (value - minimum) / range;

		// Set slider to equivalent position
		float pos = SLIDER_MIN + percent * SLIDER_RANGE;

		slider.setValue((int)pos);

		scale = value;
		if(debug)
			System.out.println(minimum + " " + maximum + " " + value + " " + pos);
		// End of setSliderFromControl()
	}

	/**
	 * Inverse of setSliderFromControl: slider 100 gives 99/99 = 1, so the value is gcMax, which is
	 * passed through lin2db before setGC.
	 */
	private void setControlFromSlider()
	{
		if(playBytesLine == null)
			return;

		// Get slider value
		float pos = slider.getValue() - SLIDER_MIN;

		// Determine control settings
		float minimum = playBytesLine.gcMin;
		float maximum = playBytesLine.gcMax;
		float range = maximum - minimum;
		float percent = 0.0f;
		if(SLIDER_RANGE != 0.0f)
			percent = pos / SLIDER_RANGE;
		float value = minimum + percent * range;

		// Set control to equivalent value
		playBytesLine.setGC(playBytesLine.lin2db(value));

		scale = value;

		// End of setControlFromSlider()
	}

	/**
	 * Each button reads the field text, steps it by one, clamps it to 0..128 and pins it to the
	 * other threshold so muteLow never exceeds muteHigh, e.g. with both at 0, Lup gives 1 and is
	 * pinned back to 0.
	 */
	public void actionPerformed(ActionEvent e)
	{
		String cmd = e.getActionCommand();

		if(cmd.equals("Hdn"))
		{
			muteHigh = Integer.parseInt(muteHighField.getText().trim());
			muteHigh--;
			if(muteHigh < 0)
				muteHigh = 0;
			if(muteHigh > 128)
				muteHigh = 128;
			if(muteHigh < muteLow)
				muteHigh = muteLow;
			muteHighField.setText("" + muteHigh);
		}
		else if(cmd.equals("Hup"))
		{
			muteHigh = Integer.parseInt(muteHighField.getText().trim());
			muteHigh++;
			if(muteHigh < 0)
				muteHigh = 0;
			if(muteHigh > 128)
				muteHigh = 128;
			if(muteHigh < muteLow)
				muteHigh = muteLow;
			muteHighField.setText("" + muteHigh);
		}
		else if(cmd.equals("Ldn"))
		{
			muteLow = Integer.parseInt(muteLowField.getText().trim());
			muteLow--;
			if(muteLow < 0)
				muteLow = 0;
			if(muteLow > 128)
				muteLow = 128;
			if(muteLow > muteHigh)
				muteLow = muteHigh;
			muteLowField.setText("" + muteLow);
		}
		else if(cmd.equals("Lup"))
		{
			muteLow = Integer.parseInt(muteLowField.getText().trim());
			muteLow++;
			if(muteLow < 0)
				muteLow = 0;
			if(muteLow > 128)
				muteLow = 128;
			if(muteLow > muteHigh)
				muteLow = muteHigh;
			muteLowField.setText("" + muteLow);
		}
	}

	//SUBPANEL
	//******************************************************
	static class MyCanvas extends Canvas
	{
		Dimension			size;
		/**
		 * Gives paint direct access to the applet's meter arrays, sizes and thresholds.
		 */
		private final audclient05	asr01;

		public MyCanvas(audclient05 sr, Dimension sz)
		{
			asr01 = sr;
			size = sz;
			setForeground(Color.cyan);
			setFont(new Font("Arial", Font.PLAIN, 10));
		}

		public Dimension getPreferredSize()
		{
			return size;
		}

		/**
		 * Paints without clearing first; paint overwrites each column with white itself.
		 */
		public void update(Graphics g)
		{
			paint(g);
		}

		public void paint(Graphics g)
		{
			if(g == null)
				return;
			int brdHi, brdLo, brdLeft, gap = 5, brdRight, border;
			border = 10;
			brdHi = 10;
			brdLo = 10;
			brdRight = 10;
			brdLeft = brdRight;

			int hgt = 0, wid = 10;

			// Drawable height, e.g. 80 - 20 = 60 pixels; levels 0..128 are scaled to it.
			hgt = asr01.dHeight - brdHi - brdLo;

			// draw a bar at each colbar position
			if(asr01.colBars != null)
			{
				for(int col = 0;col < asr01.bars;col++)
				{
					g.setColor(Color.white);
					// Each column is 15 px wide, a 10 px bar plus a 5 px gap, starting at x = 10 +
					// 15*col, which matches the bar count in doWave.
					g.fillRect(border + gap * col + wid * col, asr01.dHeight - brdLo - hgt, wid + gap, hgt);

					// Draw column at certain height
					if(asr01.hgtBars[col] * hgt / 128 > 0)
					{
						// Bars whose scaled height truncates to zero are not drawn.
						g.setColor(asr01.colBars[col]);
						g.fill3DRect(border + gap * col + wid * col, asr01.dHeight - brdLo - asr01.hgtBars[col] * hgt / 128, wid,
								asr01.hgtBars[col] * hgt / 128, true);
					}
				}

				// draw the mute high threshold line
				int yh = asr01.dHeight - brdLo - 1 - asr01.muteHigh * hgt / 128;
				// The thresholds use the same 0..128 scale, one pixel above the bar baseline.
				g.setColor(Color.pink);
				g.drawLine(brdLeft, yh, asr01.dWidth - brdLeft - gap - 1, yh);

				// draw the mute low threshold line
				int yl = asr01.dHeight - brdLo - 1 - asr01.muteLow * hgt / 128;
				g.setColor(Color.orange);
				g.drawLine(brdLeft, yl, asr01.dWidth - brdRight - gap - 1, yl);
			}
			else if(!asr01.errorLoad)
			{
				g.setColor(Color.cyan);
				// Shown until the first level arrives, but only while no load error is set.
				g.drawString("Loading ...", 25, 10 + brdHi);
			}

			// Give error | Reload|
			if(asr01.errorLoad)
			{
				// give error and try again message
				g.setColor(Color.cyan);
				g.drawString("Failed to find resource url - retrying.", 25, 10);
				// When runStatus is false, a reload hint is added at the bottom edge.
				if(!asr01.runStatus)
					g.drawString("Please reload.", 25, asr01.dHeight);
			}
			else
			{
				// clear msg
				g.setColor(Color.white);
				// Drawing the same text in white erases the error message once loading succeeds.
				g.drawString("Failed to find resource url - retrying.", 25, 10);
			}
			// End of paint()
		}
	} // main canvas class

	//******************************************************
	//SUBPANEL
	//******************************************************
	static class MyPanel extends Panel
	{
		Dimension			size;
		private final audclient05	asr01;

		public MyPanel(audclient05 sr, Dimension sz)
		{
			asr01 = sr;
			size = sz;
			setForeground(Color.cyan);
			setFont(new Font("Arial", Font.PLAIN, 10));
		}

		/**
		 * Returns the fixed size given in init, 160 by 6, which sets the space the slider gets in
		 * its row.
		 */
		public Dimension getPreferredSize()
		{
			return size;
		}

		public void update(Graphics g)
		{
			paint(g);
		}
	} // slider panel class
}
