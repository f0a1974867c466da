// Stand-in for the fullscreen library (fullscreen.FullScreen), which no registry serves: it puts the
// sketch's P3D window, a NEWT GLWindow, into full screen.
package fullscreen;

import com.jogamp.newt.opengl.GLWindow;
import processing.core.PApplet;

public class FullScreen {
  PApplet sketch;

  public FullScreen(PApplet sketch) {
    this.sketch = sketch;
  }

  public void enter() {
    final GLWindow window = (GLWindow) sketch.getSurface().getNative();
    // setup() runs inside the GL display call: a switch made there would block the animator.
    new Thread(() -> window.setFullscreen(true)).start();
  }
}
