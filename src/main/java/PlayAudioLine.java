/*
 * Opens a Java Sound source line for one audio format, starts it, and gives access to its master
 * gain. The constructor optionally prints each mixer's source formats, then setPlayback gets and
 * opens the line, asking for double the buffer the line reports and retrying with the reported
 * size if that open throws. doControls, run from setPlayback, keeps the master gain control and
 * turns its decibel limits into linear factors in gcMin and gcMax. stopPlayback drains, stops and
 * closes the line and sets the field to null.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * The line field stays null if AudioSystem.getLine throws, since setPlayback only prints the
 * exception.
 */
class PlayAudioLine {

    SourceDataLine line;
    AudioFormat format;
    FloatControl gainCtrl;
    /**
     * Linear gain limits; these defaults remain when the line offers no master gain control.
     */
    float gcMin = 0.0f;
    float gcMax = 2.0f;
    /**
     * Size actually granted by the opened line, which may differ from the size requested.
     */
    int bufferSize;

    boolean debug;


    public PlayAudioLine(AudioFormat fmt, boolean debug) {
        this.format = fmt;
        this.debug = debug;
        if (debug) getInfos();
        setPlayback();
    }

    public void getInfos() {
        Mixer.Info mixer[] = AudioSystem.getMixerInfo();
        System.out.println("Available Mixers: " + mixer.length);
        for (int i=0; i<mixer.length; i++) {
            Mixer mix = AudioSystem.getMixer(mixer[i]);
            // Matches any data line kind, so every source line of a mixer that supports one is
            // listed with all its formats.
            Line.Info lin = new Line.Info(DataLine.class);
            System.out.println("Mixer " + i + ": " + mixer[i].getName() + " desc: " +
                    mixer[i].getDescription() + " vend: " + mixer[i].getVendor() +
                    " ver: " + mixer[i].getVersion());
            if (mix.isLineSupported(lin)) {
                Line.Info ll[] = mix.getSourceLineInfo(lin);
                for (int j=0; j<ll.length; j++) {
                    AudioFormat af[] = ((DataLine.Info)ll[j]).getFormats();
                    for (int k=0; k<af.length; k++) {
                        AudioFormat afk = af[k];
                        System.out.println("    " + afk);
                    }
                }
            }
        }
    }

    public void setPlayback() {
        try {
            DataLine.Info info  = new DataLine.Info(SourceDataLine.class, format);
            line = (SourceDataLine) AudioSystem.getLine(info);
            line.addLineListener(new LineListener() {
                public void update (LineEvent event) {
                    if (debug) System.out.println("Event handler for TargetDataLine");
                    if (debug) System.out.println("Event type: " + event.getType());
                    if (debug && event.getType() == LineEvent.Type.STOP) System.out.println(" Stop!");
                    if (debug) System.out.println("Line info: " + event.getLine().getLineInfo());
                }
            } );
            try {
                // Asks for twice the size the line reports before opening; a Throwable here leads
                // to a second open with the reported size unchanged.
                line.open(format, line.getBufferSize()*2);
            }
            catch (Throwable e) { // bufferSize was bad
                System.out.println("bad bufferSize " + e);
                line.open(format, line.getBufferSize());
            }
            doControls(line );
            bufferSize = line.getBufferSize();
            if (debug) System.out.println("Play buffersize = " + bufferSize + " " + line.getClass().toString() );
            line.start();
        }
        catch (Exception e) {
            System.out.println("setPlayback " + e);
        }
    }
    public void stopPlayback() {
        try {
            if (debug) System.out.println("About to drain ...");
            // drain blocks until queued audio has played, so the following stop does not cut off
            // the tail.
            line.drain();
            if (debug) System.out.println("... drained");
            line.stop();
            line.close();
            line=null;
        }
        catch (Exception e) {
            System.out.println("stopPlayback " + e);
        }
    }

    public void doControls(Line line) {
        Control[] ctls;
        try {
            ctls = line.getControls();
            if (debug) System.out.println("ctls.length " + ctls.length);
            for (int i=0; i<ctls.length; i++) {
                if (debug) System.out.println("Controls " + i + " " +
		ctls[i].getType() );
                if (ctls[i].getType() == FloatControl.Type.MASTER_GAIN) {
                    if (debug) System.out.println("Type.MASTER_GAIN exists! " +
		    ctls[i].getType() );
                    gainCtrl = (FloatControl)ctls[i];
                    // Limits arrive in decibels: db2lin maps -80 dB to 0.0001 and 6 dB to about
                    // 1.995.
                    gcMin = db2lin(gainCtrl.getMinimum());
                    gcMax = db2lin(gainCtrl.getMaximum());
                }
            }
            // Uses the field this.line rather than the parameter; both are the same line when
            // setPlayback is the caller.
            if (debug) System.out.println("Type.VOLUME isControlSupported = " +
                    this.line.isControlSupported(FloatControl.Type.VOLUME));
            // Compound controls are only walked for debug output; no member control is stored.
            for (int i=0; i<ctls.length; i++) {
                if (ctls[i] instanceof CompoundControl) {
                    Control[] mns = ((CompoundControl)ctls[i]).getMemberControls();
                    for (int j=0; j<mns.length; j++) {
                        if (debug) System.out.println("CompoundControl " + j + " " +
			    mns[j].getType() );
                        if (mns[j].getType() == FloatControl.Type.VOLUME) {
                            if (debug) System.out.println("Type.VOLUME exists! " +
				mns[j].getType() );
                        }
                    }
                }
                else {
                    if (debug) System.out.println("Not a CompoundControl " + i + " " +
                        ctls[i].getType() );
                }
            }
        } catch (Exception e) {
        }
    }
    public float getGC() {
        if (gainCtrl != null) {
            // Returns the raw control value, which for master gain is in decibels rather than the
            // linear scale of gcMin and gcMax; 0.0 when no gain control was found.
            return gainCtrl.getValue();
        }
        else return 0.0f;
    }
    public void setGC(float val) {
        // Takes decibels as well; FloatControl.setValue throws IllegalArgumentException for values
        // outside its limits.
        if (gainCtrl != null) gainCtrl.setValue(val);
    }
    public float db2lin(float db) {
        // 20 dB gives 10 and 0 dB gives 1.
        return (float)Math.pow(10.0, db/20.0f);
    }
    public float lin2db(float g) {
        // Inverse of db2lin: 10 gives 20 and 1 gives 0; 0 gives negative infinity because
        // Math.log(0) does.
        return (float)(20.0*Math.log(g)/Math.log(10.0));
    }
}
