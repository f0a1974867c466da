// Stand-in for the Ess sound library (krister.Ess), which no registry serves: it hands the work to
// Minim.
package krister.Ess;

import ddf.minim.Minim;
import processing.core.PApplet;

public class Ess {
  static Minim minim;

  public static void start(PApplet sketch) {
    minim = new Minim(sketch);
  }

  public static void stop() {
    minim.stop();
  }
}
