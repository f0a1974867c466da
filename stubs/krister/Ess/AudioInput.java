// Stand-in for Ess's microphone input (krister.Ess.AudioInput): Minim's mono line-in.
package krister.Ess;

import ddf.minim.Minim;

public class AudioInput {
  static final int BUFFER_SIZE = 512;
  static final float SAMPLE_RATE = 44100;
  ddf.minim.AudioInput line;

  public void start() {
    line = Ess.minim.getLineIn(Minim.MONO, BUFFER_SIZE, SAMPLE_RATE);
  }
}
