import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

/** Job 23: MediaPlayer plays a music file under the file-system root and refuses what it can't play. */
public class MediaPlayerTest {

    /** A display of its own, from a MIDlet made on another thread so the test thread's MIDlet stays. */
    private static Display display() throws Exception {
        final MIDlet[] midlet = new MIDlet[1];
        Thread thread = new Thread() {
            public void run() {
                midlet[0] = new MIDlet() {
                    protected void startApp() {
                    }

                    protected void pauseApp() {
                    }

                    protected void destroyApp(boolean unconditional) {
                    }
                };
            }
        };
        thread.start();
        thread.join();
        return Display.getDisplay(midlet[0]);
    }

    @Test
    public void aMusicFileUnderTheFileRootPlaysInThePlayer() throws Exception {
        File root = EmulatorSupport.start();
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 24));
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, midi);
        FileOutputStream file = new FileOutputStream(new File(root, "e/tune.mid"));
        file.write(midi.toByteArray());
        file.close();
        Display display = display();
        MediaPlayer player = new MediaPlayer(display, new Form("back"));
        assertTrue(player.play("file:///e/tune.mid", false));
        for (int i = 0; i < 100 && display.getCurrent() != player; i++) {
            Thread.sleep(20);
        }
        assertSame(player, display.getCurrent());
        player.close();
    }

    @Test
    public void contentTypeFollowsTheExtensionWhateverItsCase() {
        assertEquals("audio/midi", MediaPlayer.contentType("Ring.MID", true));
        assertEquals("video/3gpp", MediaPlayer.contentType("clip.3gp", false));
    }

    @Test
    public void withoutAKnownExtensionTheVideoFlagPicksTheType() {
        assertEquals("video/3gpp", MediaPlayer.contentType("media", true));
        assertEquals("audio/mpeg", MediaPlayer.contentType("media", false));
    }

    @Test
    public void dataThatCannotBePlayedIsRefused() throws Exception {
        EmulatorSupport.start();
        MediaPlayer player = new MediaPlayer(null, null);
        assertFalse(player.load(new ByteArrayInputStream(new byte[] {1, 2, 3}), "clip.3gp", true));
        player.close();
    }

    @Test
    public void aMissingFileIsRefused() throws Exception {
        EmulatorSupport.start();
        MediaPlayer player = new MediaPlayer(null, null);
        assertFalse(player.play("file:///e/none.mid", false));
        player.close();
    }
}
