/*
 * Stand-in for processing.video.Movie: the published library binds GStreamer 0.10, which Debian
 * no longer ships. Only what the sketch calls; decoding is handed to gst1-java-core over
 * GStreamer 1.x.
 */
package processing.video;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.util.EnumSet;

import org.freedesktop.gstreamer.Buffer;
import org.freedesktop.gstreamer.Bus;
import org.freedesktop.gstreamer.Caps;
import org.freedesktop.gstreamer.Format;
import org.freedesktop.gstreamer.FlowReturn;
import org.freedesktop.gstreamer.Gst;
import org.freedesktop.gstreamer.Sample;
import org.freedesktop.gstreamer.Structure;
import org.freedesktop.gstreamer.elements.AppSink;
import org.freedesktop.gstreamer.elements.PlayBin;
import org.freedesktop.gstreamer.event.SeekFlags;
import org.freedesktop.gstreamer.event.SeekType;

import processing.core.PApplet;
import processing.core.PImage;

public class Movie extends PImage {
  PlayBin playbin;
  float rate = 1;
  boolean looping;

  // newest decoded frame, opaque ARGB
  int[] frame;
  int frameWidth, frameHeight;

  public Movie(PApplet parent, String filename) {
    if (!Gst.isInitialized()) Gst.init("pait");

    playbin = new PlayBin("movie");
    playbin.setURI(new File(parent.dataPath(filename)).toURI());

    // BGRx in little-endian memory reads as 0xXXRRGGBB ints
    String format = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? "BGRx" : "xRGB";
    AppSink sink = new AppSink("frames");
    sink.setCaps(Caps.fromString("video/x-raw,format=" + format));
    sink.set("emit-signals", true);
    playbin.setVideoSink(sink);

    Method event = null;
    try {
      event = parent.getClass().getMethod("movieEvent", Movie.class);
    } catch (NoSuchMethodException e) {
    }
    final Method movieEvent = event;
    sink.connect((AppSink.NEW_SAMPLE) s -> {
      keep(s.pullSample());
      try {
        if (movieEvent != null) movieEvent.invoke(parent, this);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return FlowReturn.OK;
    });
    playbin.getBus().connect((Bus.EOS) source -> {
      if (looping) seek(0);
    });

    // preroll paused so the first frame and its size are there before the first draw()
    playbin.pause();
    playbin.getState();
    keep(sink.pullPreroll());
    read();
  }

  synchronized void keep(Sample sample) {
    Structure caps = sample.getCaps().getStructure(0);
    frameWidth = caps.getInteger("width");
    frameHeight = caps.getInteger("height");
    if (frame == null || frame.length != frameWidth * frameHeight) {
      frame = new int[frameWidth * frameHeight];
    }
    Buffer buffer = sample.getBuffer();
    buffer.map(false).order(ByteOrder.nativeOrder()).asIntBuffer().get(frame);
    buffer.unmap();
    sample.dispose();
    for (int i = 0; i < frame.length; i++) frame[i] |= 0xff000000;
  }

  void seek(long position) {
    playbin.seek(rate, Format.TIME, EnumSet.of(SeekFlags.FLUSH, SeekFlags.ACCURATE),
                 SeekType.SET, position, SeekType.NONE, -1);
  }

  public void loop() {
    looping = true;
    playbin.play();
  }

  public void speed(float rate) {
    this.rate = rate;
    seek(playbin.queryPosition(Format.TIME));
  }

  // copies the newest frame into pixels, sizing the image to the video
  public synchronized void read() {
    if (width != frameWidth || height != frameHeight) init(frameWidth, frameHeight, RGB);
    System.arraycopy(frame, 0, pixels, 0, frame.length);
  }
}
