package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.player.PlayerActivity;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ForwardingPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * A video and an audio file of a workspace played: opened from the files tab, its page's play button
 * opens the player on the uploaded file, which is on this machine; the user grants the player the
 * storage it asks for, and it shows the file's length and plays and pauses it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MediaFlowTest {

    @Test
    public void playVideoAndAudio() throws Exception {
        AppDriver d = Workspaces.filesTab("Garden plan");
        RecyclerView list = d.view("files_list");
        Activity files = d.activity;

        // A video (2 s) and a sound (3 s) from the device's storage.
        File video = new File(d.app.getCacheDir(), "walkthrough.mp4");
        File audio = new File(d.app.getCacheDir(), "birdsong.wav");
        File damaged = new File(d.app.getCacheDir(), "damaged.mp4");
        Files.write(video.toPath(), mp4());
        Files.write(audio.toPath(), wav(3));
        Files.write(damaged.toPath(), new byte[64]);
        d.click("btn_add_file");
        FilesFlowTest.entry(d, "Files");
        FilesFlowTest.pick(d, video, audio, damaged);
        d.idle();
        while (shadowOf(d.app).getNextStartedActivity() != null) {
            // The picker asked for is no screen of the program's.
        }

        // The device decodes H.264 (Robolectric has no codec of its own; PCM needs none).
        CodecProfileLevel baseline = new CodecProfileLevel();
        baseline.profile = CodecProfileLevel.AVCProfileBaseline;
        baseline.level = CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.device.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 16, 16))
                        .setProfileLevels(new CodecProfileLevel[] {baseline})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());

        play(d, list, "walkthrough", video, C.TRACK_TYPE_VIDEO, "00:02");
        d.screenshot("player");
        // Closed: the player lets its cache go.
        d.click("close_button");
        AppDriver.destroy(d.activity);
        play(d.returnTo(files), list, "birdsong", audio, C.TRACK_TYPE_AUDIO, "00:03");
        d.screenshot("player_audio");

        // A damaged video fails; Play tapped to try again prepares it anew on the same player, which
        // keeps its one media session.
        d.click("close_button");
        AppDriver.destroy(d.activity);
        FilesFlowTest.row(d.returnTo(files).view("files_list"), "damaged").performClick();
        d.follow().click("play_button");
        ExoPlayer player = (ExoPlayer) ((ForwardingPlayer) d.<PlayerView>view("player_view").getPlayer()).getWrappedPlayer();
        await(player, () -> player.getPlayerError() != null);
        Field session = PlayerActivity.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        Object first = session.get(d.activity);
        d.view("exo_play").performClick();
        await(player, () -> player.getPlayerError() != null);
        assertSame(first, session.get(d.activity));
    }

    /**
     * The file's row, its page's play button, the storage granted when the player asks: the player
     * plays the file's track and shows its length; pause and play stop and start it.
     */
    private static void play(AppDriver d, RecyclerView list, String title, File file, int track, String length)
            throws Exception {
        FilesFlowTest.row(list, title).performClick();
        d.follow();
        assertTrue(d.activity instanceof PagerActivity);
        d.screenshot("media_page");
        d.click("play_button");
        assertTrue(d.activity.getClass().getName(), d.activity instanceof PlayerActivity);
        Uri played = d.activity.getIntent().getData();
        assertEquals("file", played.getScheme());
        assertEquals(file.length(), new File(played.getPath()).length());
        ShadowActivity.PermissionsRequest asked = shadowOf(d.activity).getLastRequestedPermission();
        if (asked != null) {
            // A device grants only what the manifest declares.
            String[] declared = d.app.getPackageManager().getPackageInfo(d.app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            assertTrue(Arrays.asList(declared).containsAll(Arrays.asList(asked.requestedPermissions)));
            shadowOf(d.app).grantPermissions(asked.requestedPermissions);
            d.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        ExoPlayer player = (ExoPlayer) ((ForwardingPlayer) d.<PlayerView>view("player_view").getPlayer()).getWrappedPlayer();
        await(player, () -> player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
        assertTrue(player.getCurrentTracks().isTypeSelected(track));
        assertEquals(length, d.text("exo_duration"));

        // Paused, then played: it plays on; paused again, it stays where it is. Robolectric's audio
        // output takes a sound's samples at once, so a sound has played straight to its end: it
        // shows Play (which plays it again from its start), not Pause.
        boolean video = track == C.TRACK_TYPE_VIDEO;
        if (video) {
            tap(d, player, "exo_pause");
            assertFalse(player.getPlayWhenReady());
        }
        tap(d, player, "exo_play");
        assertTrue(player.getPlayWhenReady());
        long from = player.getCurrentPosition();
        await(player, () -> player.isPlaying() || player.getPlaybackState() == Player.STATE_ENDED);
        run(player, 1000);
        if (video) {
            tap(d, player, "exo_pause");
        }
        run(player, 100);
        long at = player.getCurrentPosition();
        assertTrue(from + " " + at, at > from);
        run(player, 1000);
        assertFalse(player.isPlaying());
        assertEquals(at, player.getCurrentPosition());
    }

    /** Taps the player's control once the screen has caught up with the player: it must be shown. */
    private static void tap(AppDriver d, ExoPlayer player, String id) {
        run(player, 10);
        assertTrue(id + " is not shown", d.view(id).isShown());
        d.view(id).performClick();
    }

    /** Lets the player run for that long: the clock moves in 10 ms steps, its thread and the screen keep up. */
    private static void run(ExoPlayer player, int ms) {
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            shadowOf(player.getPlaybackLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets it run until done, giving its loader's thread time to read the file. */
    private static void await(ExoPlayer player, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            run(player, 10);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A 16x16 H.264 video of one grey frame shown for 2 s: ftyp, the frame (mdat), its index (moov). */
    private static byte[] mp4() throws IOException {
        byte[] pcm = new byte[384];
        Arrays.fill(pcm, (byte) 0x80);
        // An IDR slice of one I_PCM macroblock: the header, the samples, the stop bit.
        byte[] frame = cat(ints(390), bytes(0x65, 0x88, 0x84, 0xA0, 0xD0), pcm, bytes(0x80));
        byte[] ftyp = box("ftyp", "isom".getBytes(), ints(512), "isomavc1".getBytes());
        byte[] mdat = box("mdat", frame);
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        // Its decoder's set-up: Baseline profile, level 1.0, one SPS (16x16, one macroblock) and one PPS.
        byte[] avcC = box("avcC", bytes(1, 0x42, 0xC0, 0x0A, 0xFF, 0xE1, 0, 6, 0x67, 0x42, 0xC0, 0x0A, 0xDA, 0x79,
                1, 0, 4, 0x68, 0xCE, 0x3C, 0x80));
        byte[] avc1 = box("avc1", ints(0, 1, 0, 0, 0, 0, 16 << 16 | 16, 0x480000, 0x480000, 0), bytes(0, 1),
                new byte[32], bytes(0, 0x18, 0xFF, 0xFF), avcC);
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), avc1), box("stts", ints(0, 1, 1, 2000)),
                box("stsc", ints(0, 1, 1, 1, 1)), box("stsz", ints(0, 0, 1, frame.length)),
                box("stco", ints(0, 1, ftyp.length + 8)));
        byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)),
                box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, 2000, 0x55C40000)),
                box("hdlr", ints(0, 0), "vide".getBytes(), ints(0, 0, 0), new byte[1]), minf);
        byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, 2000, 0, 0, 0, 0), ints(matrix), ints(16 << 16, 16 << 16));
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, 2000, 0x10000, 0x01000000, 0, 0), ints(matrix),
                ints(0, 0, 0, 0, 0, 0, 2));
        return cat(ftyp, mdat, box("moov", mvhd, box("trak", tkhd, mdia)));
    }

    /** A WAV of a 440 Hz tone: 8 kHz mono 16-bit PCM, the given seconds long. */
    private static byte[] wav(int seconds) {
        int samples = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        return b.array();
    }

    private static byte[] box(String type, byte[]... body) throws IOException {
        byte[] content = cat(body);
        return cat(ints(8 + content.length), type.getBytes(), content);
    }

    private static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p);
        }
        return out.toByteArray();
    }

    private static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length);
        for (int i : v) {
            b.putInt(i);
        }
        return b.array();
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }
}
