/*
 * A full-screen Processing sketch that emits a dozen particles near the screen centre each frame
 * and lets them push one another apart across a grid of square cells, tinting each by the pixel of
 * a looping movie under it. Each frame runs plan, move and two draw passes over every cell in that
 * order. Plan sums repulsion from a particle's own cell and its eight neighbours, and move applies
 * the velocity and hands particles that cross a cell edge back to the system to be re-placed. A
 * particle's mass follows the darkness of the pixel under it, so particles over dark areas push
 * harder and draw larger in the first draw pass. A faint white wash now and then fades old marks
 * into trails, and the particles are periodically cleared: first after ten seconds, then every
 * six.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.video.Movie;

public class pait extends PApplet {
  public boolean sketchFullScreen(){ return true; }


  /**
   * Holds one particle's position, velocity and mass, plus the image it samples, fixed when it is
   * constructed.
   */
  class Particle{
    PVector origin;
    PVector forces;
    PVector velocity;
    float mass;
    float age;
    // Set once the particle has moved, cleared when it is planned next frame.
    boolean moved;

    PImage img;

    Particle(float a, float b, PImage i){
      origin = new PVector(a,b);
      mass = 1;
      age = 0;

      velocity = new PVector(0, 0);

      img = i;
    }

    /**
     * Damps the velocity by 2% and then adds the force divided by mass, so heavy particles turn
     * slowly: with mass 2, a force of (1, 0) adds (0.5, 0). Dividing changes the caller's vector,
     * which Cell.plan builds fresh for each particle.
     */
    public void plan(PVector v){
      velocity.mult(0.98f);

      v.div(mass);
      velocity.add(v);

      age ++;
      moved = false;
    }

    public void move(){
      origin.add(velocity);

      // A particle off screen keeps its old mass; the cell will hand it to place, which drops it.
      if(outOfBounds()) return;

      int x = floor(map(origin.x, 0, width, 0, img.width));
      int y = floor(map(origin.y, 0, height, 0, img.height));

      // A movie that has not delivered a frame yet is empty and has no pixels.
      if(y >= img.height || x >= img.width) return;
      int c = img.pixels[y * img.width + x];
      // norm with 256 and 0 reverses the brightness scale, so darker means heavier: brightness 64
      // gives (256 - 64) / 256 = 0.75, times 20 = 15.
      float newMass = CELL_SIZE * norm(brightness(c), 256, 0);

      // Mass moves at most 10% toward its target each frame without passing it: mass 10 aiming at
      // 15 becomes 11.
      if(newMass > mass){
        mass = min(mass * 1.1f, newMass);
      }else{
        mass = max(mass * 0.9f, newMass);
      }
    }

    public boolean outOfBounds(){
      if(origin.x < 0 || origin.x >= width) return true;
      if(origin.y < 0 || origin.y >= height) return true;
      
      return false;
    }

    public void draw(){
      
      // Squaring the mass fraction makes light particles very small: mass 10 gives 0.5, then 20 *
      // 0.25 = 5.
      float edge = norm(mass, 0, CELL_SIZE);
      edge = CELL_SIZE * edge * edge;

      int x = floor(map(origin.x, 0, width, 0, img.width));
      int y = floor(map(origin.y, 0, height, 0, img.height));

      int col = 0;
      if(y < img.height && x < img.width) col = img.pixels[y * img.width + x];
 
      if(imageswap){
        col += millis() * 0.02f;
      }

      // Alpha pulses between 16 and 208.
      float alph = 16 + abs(sin(millis() * 0.04f) * 192);
      random(32,192);
    
      fill(col, alph);
      random(0.1f, 1.1f);
      // The diameter grows with edge, less a flicker of up to 8.
      float r =  edge * 4 - abs(cos(millis()*0.1f*edge)*8);
      // The centre circles the particle at a 4 pixel radius, faster for larger edge, and the
      // ellipse is eight times wider than it is tall.
      ellipse(origin.x+cos(edge * millis() * 0.0001f)*4, origin.y+sin(edge * millis() * 0.0001f)*4, (r+4)/2, (r+4)/16);
    }

    public void draw2(){
        float edge = norm(mass, 0, CELL_SIZE);
      edge = CELL_SIZE * edge * edge;

      int x = floor(map(origin.x, 0, width, 0, img.width));
      int y = floor(map(origin.y, 0, height, 0, img.height));

      int col = 0;
      if(y < img.height && x < img.width) col = img.pixels[y * img.width + x];
 
      if(imageswap){
        col += millis() * 0.02f;
      }

      float alph = 16 + abs(sin(millis() * 0.00004f) * 92);
      alph = random(32,192);
      fill(col, 32);
      random(0.1f, 1.1f);
      // Random alpha from 32 to 192 gives r between 7.2 and 23.2, so the round dot is about 3.7 to
      // 9 pixels across.
      float r = 4 + alph * 0.1f;

      ellipse(origin.x+cos(edge * millis() * 0.01f)*16, origin.y+sin(edge * millis() * 0.01f)*16, (r+4)/3, (r+4)/3);
    }
  }

  /**
   * A CELL_SIZE square of the screen with the particles whose positions lie in it. Its neighbours
   * are set by ParticleSystem after every cell exists, with null for slots past the grid edge.
   */
  class Cell{
    ParticleSystem sys;
    ArrayList<Particle> particles;
    Cell[] neighbors;
    PVector origin;

    Cell(ParticleSystem s, float x, float y){
      sys = s;
      particles = new ArrayList<Particle>();
      origin = new PVector(CELL_SIZE * x, CELL_SIZE * y);
    }

    public void plan(){
      for(Particle particle : particles){
        PVector forces = repel(particle);

        for(Cell c : neighbors){
          if(c != null) forces.add(c.repel(particle));
        }

        // Capping the summed force at 1.1 keeps close, heavy pairs from flinging particles across
        // the screen.
        forces.limit(1.1f);
        particle.plan(forces);
      }
    }

    public void move(){
      // Walking backwards keeps the lower indices valid when the current particle is removed.
      for(int i = particles.size() - 1; i >= 0; i--){
        Particle p = particles.get(i);
        // A particle handed on from a cell earlier in the sweep has already moved this frame.
        if(p.moved) continue;
        p.moved = true;
        p.move();

        // A particle leaving the screen is removed here, and place adds it to no cell, so it drops
        // out of the simulation.
        if(!contains(p.origin.x, p.origin.y)){
          remove(p);
          sys.place(p);
        }
      }
    }

    public void draw(){
      for(Particle particle : particles){
        particle.draw();
      }
      debugDraw();
    }

    
    public void draw2(){
      for(Particle particle : particles){
        particle.draw2();
      }
      debugDraw();
    }

    public void debugDraw(){
      if(!DEBUG) return;

      noFill();
      stroke(255, 0, 0);
      strokeWeight(1);
      rect(origin.x, origin.y, CELL_SIZE, CELL_SIZE);
    }

    public void add(Particle p){
      particles.add(p);
    }

    public void remove(Particle p){
      particles.remove(p);
    }

    public void removeAll(){
      particles.clear();
    }

    /**
     * Pushes pa away from every other particle of this cell within CELL_SIZE, with strength mass
     * times mass over the square of the distance as a fraction of CELL_SIZE. Two particles of mass
     * 1 that are 10 apart give 0.5, then 1 / 0.25 = 4.
     */
    public PVector repel(Particle pa){
      PVector forces = new PVector(0, 0);

      for(Particle pb : particles){
        if(pb == pa) continue;

        float distance = PVector.dist(pa.origin, pb.origin);
        if(distance > CELL_SIZE) continue;

        PVector force = PVector.sub(pa.origin, pb.origin);
        force.normalize();

        float strength = norm(distance, 0, CELL_SIZE);
        force.mult((pa.mass * pb.mass) / (strength * strength));

        forces.add(force);
      }

      return forces;
    }

    /**
     * Both bounds are inclusive, so a point on a shared edge still counts as inside this cell.
     */
    public boolean contains(float x, float y){
      x -= origin.x;
      if(x < 0 || x > CELL_SIZE) return false;

      y -= origin.y;
      if(y < 0 || y > CELL_SIZE) return false;
      return true;
    }
  }

  public class ParticleSystem{
    
    Cell[][] cells;
    ArrayList<Particle> particleDump;
    PImage img;
    PImage img2;

    int cellWidth;
    int cellHeight;

    ParticleSystem(PApplet p, PImage i){
      // Integer division drops any leftover strip at the right and bottom: a width of 1366 gives
      // 68 cells covering 1360 pixels, and particles in the last 6 are not placed.
      cellWidth = width / (int)CELL_SIZE;
      cellHeight = height / (int)CELL_SIZE;
      img = i;
      particleDump = new ArrayList<Particle>();

      cells = new Cell[cellWidth][cellHeight];
      for(int x = 0; x < cellWidth; x++) for(int y = 0; y < cellHeight; y++) cells[x][y] = new Cell(this, x, y);
      // This runs as a second pass because a neighbour lookup needs every cell to exist already.
      for(int x = 0; x < cellWidth; x++) for(int y = 0; y < cellHeight; y++) cells[x][y].neighbors = neighbors(x, y);
    }

    /**
     * Particles keep the image they were built with, so only particles added later see the new
     * one.
     */
    public void setImage(PImage i){
      img = i;
    }

    public void removeAll(){
      for(int x = 0; x < cellWidth; x++) for(int y = 0; y < cellHeight; y++) cells[x][y].removeAll();
      particleDump.clear();
    }

    /**
     * Every particle plans before any moves, so all forces come from positions at the start of the
     * frame.
     */
    public void plan(){
      for(int x = 0; x < cellWidth; x++) for(int y = 0; y < cellHeight; y++) cells[x][y].plan();
    }

    public void move(){
      for(Cell[] row : cells) for(Cell cell : row) cell.move();
    }

    public void draw(){
      for(Cell[] row : cells) for(Cell cell : row) cell.draw();
    }

    public void draw2(){
      for(Cell[] row : cells) for(Cell cell : row) cell.draw2();
    }

    public void add(float x, float y){
      Particle p = new Particle(x, y, img);
      place(p);
      particleDump.add(p);
    }

    public void place(Particle p){
      // floor sends a point on a shared edge to the higher cell, while contains would still accept
      // it in the lower one.
      int x = floor(p.origin.x / CELL_SIZE);
      int y = floor(p.origin.y / CELL_SIZE);

      if(x < 0 || x >= cellWidth) return;
      if(y < 0 || y >= cellHeight) return;

      cells[x][y].add(p);
    }

    /**
     * The eight surrounding cells in row order, with null where the grid ends.
     */
    public Cell[] neighbors(int x, int y){
      return new Cell[]
      {
        getCell(x - 1, y - 1), getCell(x, y - 1), getCell(x + 1, y - 1),
        getCell(x - 1, y),                        getCell(x + 1, y),
        getCell(x - 1, y + 1), getCell(x, y + 1), getCell(x + 1, y + 1)
      };
    }

    public Cell getCell(int x, int y){
      if(x < 0 || x >= cellWidth) return null;
      if(y < 0 || y >= cellHeight) return null;

      return cells[x][y];
    }

    public int getColor(float x, float y){
      int px = floor(map(x, 0, width, 0, img.width));
      int py = floor(map(y, 0, height, 0, img.height));

      if(py >= img.height || px >= img.width) return 0;
      return img.pixels[py * img.width + px];
    }
  }
  
  Movie movie;
  
  /**
   * Sets the cell size, the repulsion radius and the largest mass.
   */
  float CELL_SIZE = 20;
  boolean DEBUG = false;
  PImage image, image2;
  ParticleSystem particles;
  /**
   * In milliseconds since the sketch started; it is compared with millis().
   */
  float nextClear = 10000;
  PGraphics can;
  
  boolean imageswap = false;
  
  public void setup(){
    
    
    size(displayWidth, displayHeight);
    image = loadImage("face.jpg");
    image2 = loadImage("sick.jpg");
    
    movie = new Movie(this, "toks.ogv");
  movie.loop();
    movie.speed(1);
    
    particles = new ParticleSystem(this, image);
    background(255);
    noStroke();
    
   
  }
  
  /**
   * Reads each new movie frame as it arrives, so the pixels that particles sample keep changing.
   */
  public void movieEvent(Movie m) {
  m.read();
}
  
 int framec = 0;
  public void draw(){
    
    
    // move around camera 
    translate(width/2,height/2);
    // A small wobble of up to 0.05 radians about the screen centre.
    rotate(cos(millis()) * 0.05f);
    translate(-width/2,-height/2);
    
    
    // Makes the movie the image for every particle created from now on.
    particles.setImage(movie);
    
    
   
    
    // Twelve new particles per frame, each within 2 pixels of the centre.
    particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
    particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
    particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));                                                                   
    particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
    particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
    particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
    particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
    particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
    particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
    particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
    particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
    particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
    
    
    
    particles.plan();
    particles.move();
    particles.draw2();
    particles.draw();
    
    
    // fade all the cells out. (this is what leaves trail)
    framec ++;
    // framec reaches 26, so the wash runs once every 26 frames at alpha 16.
    if(framec > 25){
      fill(255, 16);
    rect(0, 0, width, height);
    framec = 0;
    }
    
    // Only adding a fixed step keeps the clears on a steady schedule even when a frame runs late.
    if(millis() > nextClear)
    {
      particles.removeAll();
      nextClear += 6000;
    }
  }
  
  static public void main(String args[]){
    // The last entry names the sketch class for PApplet.main to launch, and any command-line
    // arguments are added after it.
    String[] coreArgs = { "--full-screen", "--bgcolor=#666666", "--stop-color=#cccccc", "pait" };

    if(args != null) PApplet.main(PApplet.concat(coreArgs, args));
    else PApplet.main(coreArgs);
  }
}
