/*
 * Checks the pait sketch against a real movie: it encodes one second of red video into a temporary
 * sketch folder alongside copies of the two still images, then runs the sketch with that folder as
 * its sketch path. After at least four seconds and two frames it stops the loop and checks three
 * things: the movie played past its end, the particles take their colour from the movie, and the
 * screen centre is painted red. Counting overrides movieEvent, which Movie finds by reflection on
 * the sketch's class and calls for each decoded sample.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.freedesktop.gstreamer.Bus;
import org.freedesktop.gstreamer.Element;
import org.freedesktop.gstreamer.Gst;
import org.junit.Test;

import processing.core.PApplet;
import processing.video.Movie;

public class PaitMovieTest {

  // counts the frames the sketch reads
  public static class Counting extends pait {
    /**
     * Written from GStreamer's streaming thread through movieEvent and read by the test thread, so
     * it is volatile.
     */
    volatile int frames;

    public void movieEvent(Movie m) {
      super.movieEvent(m);
      frames++;
    }
  }

  @Test(timeout = 60000)
  public void particlesTakeTheLoopingMoviesColours() throws Exception {
    // a sketch folder whose movie is one second of red
    Path data = Files.createTempDirectory("pait").resolve("data");
    Files.createDirectories(data);
    for (String image : new String[] { "face.jpg", "sick.jpg" }) {
      Files.copy(Paths.get("data", image), data.resolve(image));
    }
    if (!Gst.isInitialized()) Gst.init("test");
    // Thirty buffers at 30/1 make exactly one second, 30 frames, of 32x24 red.
    Element encode = Gst.parseLaunch("videotestsrc pattern=red num-buffers=30"
        + " ! video/x-raw,width=32,height=24,framerate=30/1 ! theoraenc ! oggmux"
        + " ! filesink location=" + data.resolve("toks.ogv"));
    // The file is complete only after end of stream, so the sketch must not open it before the
    // latch opens.
    CountDownLatch done = new CountDownLatch(1);
    encode.getBus().connect((Bus.EOS) source -> done.countDown());
    encode.play();
    done.await();
    encode.stop();

    Counting s = new Counting();
    // The sketch path is the parent of data, so the sketch's dataPath lookups resolve into the
    // temporary folder.
    PApplet.runSketch(new String[] { "--sketch-path=" + data.getParent(), "pait" }, s);
    while (s.millis() < 4000 || s.frameCount < 2) Thread.sleep(100);
    s.noLoop();
    Thread.sleep(200);

    // One pass yields 30 frames, so more than 45 can only come from a second pass after the
    // end-of-stream seek to 0.
    assertTrue("the movie loops past its end", s.frames > 45);
    assertSame(s.movie, s.particles.img);
    int c = s.particles.getColor(s.width / 2, s.height / 2);
    // The thresholds leave room for colour loss in the Theora encode.
    assertTrue(s.red(c) > 200 && s.green(c) < 60 && s.blue(c) < 60);
    // the still image is grey; the painted centre is red
    c = s.get(s.width / 2, s.height / 2);
    assertTrue(s.red(c) > s.green(c) + 60 && s.red(c) > s.blue(c) + 60);
  }
}
