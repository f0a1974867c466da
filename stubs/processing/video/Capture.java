// Stand-in camera for the video library's Capture (processing.video.Capture): a device, and the
// served library needs GStreamer 0.10. Its frames are the picture named by the system property
// camera.picture (set in pom.xml: stubs/camera.jpg), scaled to the asked size.
package processing.video;

import processing.core.PApplet;
import processing.core.PImage;

public class Capture extends PImage {
  PImage frame;
  boolean running = true;

  public Capture(PApplet parent, int width, int height) {
    super(width, height, RGB);
    this.parent = parent;
    frame = parent.loadImage(System.getProperty("camera.picture"));
    frame.resize(width, height);
    frame.loadPixels();
    parent.registerMethod("pre", this);
  }

  /** A frame is ready before each of the sketch's frames, as long as the camera runs. */
  public void pre() {
    if (running) {
      try {
        parent.getClass().getMethod("captureEvent", Capture.class).invoke(parent, this);
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public void read() {
    loadPixels();
    System.arraycopy(frame.pixels, 0, pixels, 0, pixels.length);
    updatePixels();
  }

  public void stop() {
    running = false;
  }
}
