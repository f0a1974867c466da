// Stand-in for Ess's spectrum analyser (krister.Ess.FFT): Minim's FFT over the input's latest
// buffer. Each band is its amplitude as a fraction of full scale, mapped from the limits onto 0..1.
package krister.Ess;

import processing.core.PApplet;

public class FFT {
  public boolean smooth;
  public float[] spectrum = new float[AudioInput.BUFFER_SIZE / 2];
  float minimum = 0, maximum = 1;
  ddf.minim.analysis.FFT fft = new ddf.minim.analysis.FFT(AudioInput.BUFFER_SIZE, AudioInput.SAMPLE_RATE);

  /** Only unweighted bands are served: the sketch turns the equalizer off. */
  public void equalizer(boolean on) {
  }

  public void limits(float minimum, float maximum) {
    this.minimum = minimum;
    this.maximum = maximum;
  }

  public void getSpectrum(AudioInput input) {
    fft.forward(input.line.mix);
    for (int i = 0; i < spectrum.length; i++) {
      float amplitude = fft.getBand(i) * 2 / AudioInput.BUFFER_SIZE;
      float band = PApplet.constrain(PApplet.map(amplitude, minimum, maximum, 0, 1), 0, 1);
      spectrum[i] = smooth ? (spectrum[i] + band) / 2 : band;
    }
  }
}
