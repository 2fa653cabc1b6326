/*
 * Tests the pait sketch in two ways. One test starts it full screen through main and finds it by
 * scanning the AWT frames. The others build sketches with offscreen(), which are never started,
 * and call draw, plan and move directly so that particle counts, velocities, masses and pixels can
 * be checked after each step. plain makes a flat 40x30 image, add returns the particle just
 * appended, and count sums particles over the grid cells.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JFrame;

import org.junit.Test;

import processing.core.PGraphicsJava2D;
import processing.core.PImage;
import processing.core.PMatrix2D;
import processing.video.Movie;

public class PaitTest {

  // A sketch that is not started: it draws into a renderer of its own, reading data/ here.
  static pait offscreen(int colour) {
    pait s = new pait();
    // The Movie constructor looks for toks.ogv under data/ in the working directory, so tests must
    // run from the project root.
    s.sketchPath = System.getProperty("user.dir");
    s.width = 400;
    s.height = 300;
    // A Java2D renderer with beginDraw and no endDraw lets drawing calls and get() work without a
    // window.
    s.g = new PGraphicsJava2D();
    s.g.setParent(s);
    s.g.setSize(s.width, s.height);
    s.g.beginDraw();
    s.movie = new Movie(s, "toks.ogv");
    s.particles = s.new ParticleSystem(s, plain(s, colour));
    return s;
  }

  static PImage plain(pait s, int colour) {
    PImage img = s.createImage(40, 30, pait.RGB);
    java.util.Arrays.fill(img.pixels, colour);
    return img;
  }

  static pait.Particle add(pait s, float x, float y) {
    s.particles.add(x, y);
    // Relies on add appending the new particle to the end of particleDump.
    return s.particles.particleDump.get(s.particles.particleDump.size() - 1);
  }

  static int count(pait s) {
    int n = 0;
    for (pait.Cell[] row : s.particles.cells) for (pait.Cell c : row) n += c.particles.size();
    return n;
  }

  @Test(timeout = 60000)
  public void startsFullScreenAndKeepsPaintingPastTheClears() throws Exception {
    pait.main(new String[0]);
    pait s = null;
    // main starts the sketch on other threads; polling stops once a JFrame holds a pait and two
    // frames are drawn.
    while (s == null || s.frameCount < 2) {
      Thread.sleep(100);
      for (Frame f : Frame.getFrames()) {
        for (Component c : ((JFrame) f).getContentPane().getComponents()) {
          if (c instanceof pait) s = (pait) c;
        }
      }
    }
    assertEquals(s.displayWidth, s.width);
    assertEquals(s.displayHeight, s.height);
    assertEquals(64, s.image.width);
    assertEquals(64, s.image2.width);
    assertEquals(64, s.movie.width);
    assertEquals(s.width / 20, s.particles.cellWidth);
    assertEquals(0xffffffff, s.get(0, 0));

    while (s.millis() < 16500) Thread.sleep(100);
    int frames = s.frameCount;
    Thread.sleep(500);
    assertTrue("still drawing", s.frameCount > frames);
    s.noLoop();
  }

  @Test
  public void particlesPushApart() {
    pait s = offscreen(0xff000000);
    // With 400/20 = 20-pixel cells, a and b share the cell spanning x 20 to 40, and c lies in the
    // next cell.
    pait.Particle a = add(s, 25, 30), b = add(s, 35, 30);
    pait.Particle c = add(s, 45, 30);  // in the next cell
    pait.Particle heavy = add(s, 100, 100), light = add(s, 110, 100);
    heavy.mass = 2;
    pait.Particle lone = add(s, 300, 200);
    lone.velocity.set(1, 0);

    s.particles.plan();
    // b is pushed equally from its own cell and the neighbour cell
    assertEquals(0, b.velocity.x, 1e-5);
    // pushes are capped at 1.1, then divided by mass
    assertEquals(-1.1f, a.velocity.x, 1e-5);
    assertEquals(1.1f, c.velocity.x, 1e-5);
    assertEquals(-0.55f, heavy.velocity.x, 1e-5);
    assertEquals(1.1f, light.velocity.x, 1e-5);
    // lone has no neighbour, so its velocity of 1 only decays to 0.98.
    assertEquals(0.98f, lone.velocity.x, 1e-5);
  }

  @Test
  public void particlesEaseTheirMassAndMoveBetweenCells() {
    pait s = offscreen(0xff000000);
    pait.Particle growing = add(s, 110, 110), full = add(s, 150, 110);
    full.mass = 19.5f;
    // leaving moves from x 1 to x -2 and is dropped, which is why five added particles count as
    // four.
    pait.Particle crossing = add(s, 39, 30), leaving = add(s, 1, 30);
    crossing.velocity.set(2, 0);
    leaving.velocity.set(-3, 0);
    // growing and full are added on the black image and shrinking after the switch to white, and
    // their masses move in opposite directions.
    s.particles.setImage(plain(s, 0xffffffff));
    pait.Particle shrinking = add(s, 110, 150);

    s.particles.move();
    // black pixels draw the mass toward CELL_SIZE, white ones toward about 0.08, 10% a frame
    assertEquals(1.1f, growing.mass, 1e-5);
    assertEquals(20, full.mass, 1e-5);
    assertEquals(0.9f, shrinking.mass, 1e-5);

    assertTrue(s.particles.cells[2][1].particles.contains(crossing));
    assertFalse(s.particles.cells[1][1].particles.contains(crossing));
    // handed on to a cell later in the sweep, it still moves once a frame
    assertEquals(41, crossing.origin.x, 1e-5);
    assertEquals(4, count(s));

    // before the movie's first frame its image is empty: particles move on and read colour 0
    s.particles.setImage(new PImage());
    pait.Particle early = add(s, 200, 150);
    early.velocity.set(1, 0);
    s.particles.move();
    assertEquals(201, early.origin.x, 1e-5);
    assertEquals(0, s.particles.getColor(200, 150));
  }

  @Test
  public void drawAddsTwelveAtTheCentreAndPaintsThemInTheirPixelsColour() {
    pait s = offscreen(0xff0000ff);
    s.draw();
    assertEquals(12, count(s));
    for (pait.Particle p : s.particles.particleDump) {
      assertTrue(Math.abs(p.origin.x - 200) < 4 && Math.abs(p.origin.y - 150) < 4);
    }
    // the view turns by at most 0.05 rad about the centre
    PMatrix2D m = (PMatrix2D) s.g.getMatrix();
    // The rotation angle is read from the matrix entries; multX(200, 150) returning 200 confirms
    // the turn is about the centre.
    assertTrue(Math.abs(Math.atan2(m.m10, m.m00)) <= 0.05f + 1e-6);
    assertEquals(200, m.multX(200, 150), 1e-3);

    // A fresh system holds just the one heavy particle, so any blue near (100, 100) comes from it.
    s.particles = s.new ParticleSystem(s, plain(s, 0xff0000ff));
    s.g.resetMatrix();
    s.background(255);
    pait.Particle p = add(s, 100, 100);
    p.mass = 20;
    s.particles.draw2();
    s.particles.draw();
    boolean blue = false;
    for (int y = 95; y <= 105; y++) {
      for (int x = 95; x <= 105; x++) {
        int c = s.get(x, y);
        // Blue at 255 with equal red and green below 245 is the image's blue blended over the
        // white background.
        blue |= s.blue(c) == 255 && s.red(c) < 245 && s.red(c) == s.green(c);
      }
    }
    assertTrue("painted in the image's blue", blue);
  }

  @Test
  public void everyTwentySixthFrameWashesTheScreenWhite() {
    pait s = offscreen(0xff000000);
    s.background(0);
    // The first draw raises framec to 25 with no wash; the second reaches the wash, resets to 0
    // and lifts black to about 16.
    s.framec = 24;
    s.draw();
    assertEquals(0xff000000, s.get(200, 10));
    s.draw();
    assertEquals(0, s.framec);
    assertEquals(16, s.red(s.get(200, 10)), 1);
  }

  @Test
  public void clearsAtTenSecondsThenEverySixByTheClock() throws Exception {
    pait s = offscreen(0xff000000);
    s.draw();
    s.draw();
    assertEquals(24, count(s));
    // Sleeps until 10.05 s after the sketch object was made, so the next draw crosses the first
    // clear and sets nextClear to 10000 + 6000.
    Thread.sleep(10050 - s.millis());
    s.draw();
    assertEquals(0, count(s));
    assertTrue("no particle kept after the clear", s.particles.particleDump.isEmpty());
    assertEquals(16000, s.nextClear, 0);
    s.draw();
    assertEquals(12, count(s));
  }
}
