/*
 * Launches the sketch once, the way main() does, and drives it through its steps by posting mouse
 * and key events and waiting on its frame counter. A "pre" handler drains a queue of tasks on the
 * sketch's animation thread, so set-ups that write the sketch's fields run between frames. One
 * sketch instance is shared by every test, and the tests run in name order. Before each test,
 * intro() pauses the player and restarts the sketch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Runs the sketch as main() does, under the display and sound card stand-ins, and drives it with
 * posted events. Set-ups that skip a visitor's long gestures run on the sketch's own thread.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransientSelfPortraitTest {
  /**
   * The single running sketch. Tests read and write its fields directly, so anything that intro()
   * does not reset carries over into the next test.
   */
  static TransientSelfPortrait sketch;
  /**
   * Filled by the test thread and emptied by the sketch thread, which is why it is a concurrent
   * queue.
   */
  static final Queue<FutureTask<Void>> tasks = new ConcurrentLinkedQueue<>();

  /**
   * Registered as a "pre" method, so pre() runs before each frame on the animation thread. It
   * polls until the queue is empty, so every queued task runs in the order it was added.
   */
  public static class SketchThread {
    public void pre() {
      for (FutureTask<Void> task; (task = tasks.poll()) != null; ) {
        task.run();
      }
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    sketch = new TransientSelfPortrait();
    TransientSelfPortrait.runSketch(new String[] {"--present", "--bgcolor=#666666", "--hide-stop", "TransientSelfPortrait"}, sketch);
    // A non-null cam shows that setup has run, so the handler is registered with a sketch that is
    // already running. The wait gives up after 30 seconds.
    waitFor("setup", () -> sketch.cam != null, 30);
    sketch.registerMethod("pre", new SketchThread());
    frames(5);
  }

  /** Back to the intro, as a restart does, with the reading paused. */
  @Before
  public void intro() throws Exception {
    // The player is null until a language has been chosen, and a test may also set it to null.
    // Pausing it first stops a reading left over from the previous test.
    onSketch(() -> {
      if (sketch.player != null) {
        sketch.player.pause();
      }
      sketch.startAgain();
    });
    frames(2);
  }

  /**
   * Blocks the test thread for up to 20 seconds until the sketch thread has run the action. get()
   * rethrows the action's exception as an ExecutionException and throws a TimeoutException if the
   * sketch stalls, so the test fails either way.
   */
  static void onSketch(Runnable action) throws Exception {
    FutureTask<Void> task = new FutureTask<>(action, null);
    tasks.add(task);
    task.get(20, TimeUnit.SECONDS);
  }

  /**
   * Polls every 20 ms. fail() throws an AssertionError, which is what ends the loop on timeout.
   */
  static void waitFor(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  static void frames(int count) throws InterruptedException {
    // The target is fixed once from the current count. For example, at frame 120 with count 2, the
    // wait ends at frame 122 or later.
    int last = sketch.frameCount + count;
    waitFor(count + " frames", () -> sketch.frameCount >= last, 60);
  }

  static void mouse(int action, int x, int y) {
    // The arguments are: no native event, a timestamp, the action, no modifiers, x, y, the left
    // button and a click count of 1. postEvent queues the event for the sketch to handle during a
    // later frame.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PConstants.LEFT, 1));
  }

  static void click(int x, int y) throws InterruptedException {
    // Moving first and waiting one frame lets the sketch update its hover state before the press
    // arrives.
    mouse(MouseEvent.MOVE, x, y);
    frames(1);
    mouse(MouseEvent.PRESS, x, y);
    mouse(MouseEvent.RELEASE, x, y);
    frames(2);
  }

  static void space() throws InterruptedException {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, ' ', 32));
    frames(2);
  }

  /** Clicks the language's button on the intro and waits for its reading to load. */
  static void choose(TransientSelfPortrait.LanguageButton button) throws InterruptedException {
    // A point 5 px right of and 5 px above the button's x and y. The intro test shows that
    // overRect() counts this point as inside the button.
    click(button.x + 5, button.y - 5);
    waitFor("STEP1", () -> sketch.currentStep == TransientSelfPortrait.STEP1, 30);
  }

  /**
   * Returns true when every flag equals value, and also when the array is empty.
   */
  static boolean masked(boolean value) {
    for (boolean flag : sketch.maskCamera) {
      if (flag != value) {
        return false;
      }
    }
    return true;
  }

  @Test
  public void introDrawsItsPictureTextsAndButtons() throws Exception {
    frames(3);
    assertEquals(TransientSelfPortrait.STEP0, sketch.currentStep);
    assertEquals(640, sketch.introductionImage.width);
    assertEquals(48, sketch.fontTitle.getSize());
    mouse(MouseEvent.MOVE, sketch.buttonEnglish.x + 5, sketch.buttonEnglish.y - 5);
    frames(2);
    assertTrue(sketch.buttonEnglish.overRect());
    assertFalse(sketch.buttonFrench.overRect());
  }

  @Test
  public void clickOnALanguageLoadsItsReadingAndPoems() throws Exception {
    choose(sketch.buttonFrench);
    assertEquals(TransientSelfPortrait.FRENCH, sketch.currentLanguage);
    assertEquals(TransientSelfPortrait.POSITIONFRENCH, sketch.soundPosition);
    assertEquals(TransientSelfPortrait.POSITIONFRENCH, sketch.player.length());
    assertTrue(sketch.poemStep1.startsWith("Tandis que tour"));
    assertTrue(sketch.poemStep2.startsWith("Tandis que pour"));
  }

  @Test
  public void pressPlaysDragRevealsReleasePauses() throws Exception {
    choose(sketch.buttonEnglish);
    mouse(MouseEvent.PRESS, 100, 100);
    // One press followed by 21 drag events along y = 100, from x = 100 to x = 300.
    for (int x = 100; x <= 300; x += 10) {
      mouse(MouseEvent.DRAG, x, 100);
    }
    frames(2);
    assertTrue(sketch.player.isPlaying());
    // maskCamera is row-major and 640 wide. Pixel (200, 109) is revealed while (200, 110) and
    // (200, 300) are not, which pins the revealed band's lower edge 9 rows below the drag line.
    assertTrue(sketch.maskCamera[109 * 640 + 200]);
    assertFalse(sketch.maskCamera[110 * 640 + 200]);
    assertFalse(sketch.maskCamera[300 * 640 + 200]);
    mouse(MouseEvent.RELEASE, 300, 100);
    frames(2);
    assertFalse(sketch.player.isPlaying());
  }

  @Test
  public void pressAfterTheReadingEndedReplaysItFromTheStart() throws Exception {
    choose(sketch.buttonFrench);
    // Cueing 300 ms before the end makes the reading finish within the 10-second waits.
    onSketch(() -> sketch.player.cue(TransientSelfPortrait.POSITIONFRENCH - 300));
    mouse(MouseEvent.PRESS, 100, 100);
    waitFor("the reading", () -> sketch.player.isPlaying(), 10);
    waitFor("the end of the reading", () -> !sketch.player.isPlaying(), 10);
    assertEquals(TransientSelfPortrait.POSITIONFRENCH, sketch.player.position());
    mouse(MouseEvent.RELEASE, 100, 100);
    mouse(MouseEvent.PRESS, 100, 100);
    frames(2);
    assertTrue(sketch.player.isPlaying());
    // A position under 2000 ms shows that playback restarted from the beginning rather than
    // staying at the end.
    assertTrue(sketch.player.position() < 2000);
    mouse(MouseEvent.RELEASE, 100, 100);
  }

  @Test
  public void revealPastSixtyFivePercentFadesToTheSecondPoem() throws Exception {
    choose(sketch.buttonSpanish);
    mouse(MouseEvent.PRESS, 10, 10);
    // A grid with a 20 px step: 24 rows from y = 10 to 470 and 32 columns from x = 10 to 630,
    // giving 768 drags that cover the 640 by 480 picture.
    for (int y = 10; y < 480; y += 20) {
      for (int x = 10; x < 640; x += 20) {
        mouse(MouseEvent.DRAG, x, y);
      }
    }
    waitFor("the transition", () -> sketch.currentStep == TransientSelfPortrait.STEPTRANSITION12, 10);
    mouse(MouseEvent.RELEASE, 630, 470);
    waitFor("STEP2", () -> sketch.currentStep == TransientSelfPortrait.STEP2, 60);
    assertFalse(sketch.player.isPlaying());
    assertTrue(masked(false));
  }

  /** A low tone through the default output, which the sound card stand-in hands to the microphone. */
  static void tone(int millis) throws Exception {
    AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
    // Two bytes per mono 16-bit frame. For 2000 ms that is 88200 frames, or 176400 bytes.
    byte[] samples = new byte[44100 * millis / 1000 * 2];
    for (int i = 0; i < samples.length / 2; i++) {
      // A 200 Hz sine at an amplitude of 16000, about half of the 16-bit full scale.
      short value = (short) (16000 * Math.sin(2 * Math.PI * 200 * i / 44100.0));
      // Low byte first, matching the little-endian format.
      samples[2 * i] = (byte) value;
      samples[2 * i + 1] = (byte) (value >> 8);
    }
    try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
      line.open(format);
      line.start();
      line.write(samples, 0, samples.length);
      // drain() blocks until the samples have played, so tone() returns only after about millis
      // milliseconds.
      line.drain();
    }
  }

  @Test
  public void pastFortyFourLettersOnlyAVoiceAdvancesTheSecondPoem() throws Exception {
    choose(sketch.buttonEnglish);
    onSketch(() -> sketch.currentStep = TransientSelfPortrait.STEP2);
    waitFor("44 letters", () -> sketch.position > 44, 60);
    // Thirty frames with no sound must leave the position below 45, so only the tone that follows
    // can move it on.
    frames(30);
    assertTrue(sketch.position < 45);
    tone(2000);
    assertTrue(sketch.position > 50);
  }

  @Test
  public void fallEndsInTheCodeViewOnceEveryLetterLeftTheScreen() throws Exception {
    choose(sketch.buttonEnglish);
    onSketch(() -> {
      sketch.currentStep = TransientSelfPortrait.STEP2;
      // Starting at 2.5 times the poem's length skips the slow part of the second poem.
      sketch.position = 2.5f * sketch.poemStep2.length();
    });
    waitFor("STEP3", () -> sketch.currentStep == TransientSelfPortrait.STEP3, 300);
    assertTrue(sketch.step2Stop);
    for (TransientSelfPortrait.Letter letter : sketch.letters) {
      assertTrue(letter.y > 480);
    }
  }

  @Test
  public void codeReadingEndsInTheCredits() throws Exception {
    choose(sketch.buttonEnglish);
    onSketch(() -> sketch.currentStep = TransientSelfPortrait.STEP3);
    waitFor("the code reading", () -> sketch.player.isPlaying() && sketch.player.length() > 90000, 10);
    // The code reading is longer than 90000 ms. Cueing to 89500 brings it within half a second of
    // that mark.
    onSketch(() -> sketch.player.cue(89500));
    waitFor("the mask", () -> sketch.launchTransition, 10);
    assertFalse(sketch.player.isPlaying());
    waitFor("STEP4", () -> sketch.currentStep == TransientSelfPortrait.STEP4, 120);
    assertTrue(masked(true));
  }

  @Test
  public void restartReturnsToTheIntroAndASecondRoundRuns() throws Exception {
    choose(sketch.buttonFrench);
    onSketch(() -> sketch.currentStep = TransientSelfPortrait.STEP4);
    frames(2);
    assertEquals("Recommencer", sketch.startAgain.textButton);
    // Setting one flag means masked(false) after the restart proves that the restart cleared the
    // mask.
    onSketch(() -> sketch.maskCamera[0] = true);
    click(sketch.startAgain.x + 5, sketch.startAgain.y - 5);
    assertEquals(TransientSelfPortrait.STEP0, sketch.currentStep);
    assertTrue(masked(false));
    assertTrue(sketch.step2Init && sketch.step3Init && sketch.step4Init);
    assertEquals(0, sketch.position, 0);
    choose(sketch.buttonSpanish);
    assertTrue(sketch.poemStep1.startsWith("En tanto que"));
  }

  @Test
  public void spaceSkipsToTheCreditsOnceAReadingWasLoaded() throws Exception {
    // With no player, the space key on the intro must leave the step unchanged.
    onSketch(() -> sketch.player = null);
    space();
    assertEquals(TransientSelfPortrait.STEP0, sketch.currentStep);
    frames(2);
    choose(sketch.buttonEnglish);
    space();
    assertEquals(TransientSelfPortrait.STEP4, sketch.currentStep);
    assertFalse(sketch.player.isPlaying());
    // The restart keeps the loaded player, so space still skips ahead to STEP4.
    onSketch(sketch::startAgain);
    space();
    assertEquals(TransientSelfPortrait.STEP4, sketch.currentStep);
  }

  /** Blanks the camera's pixels and tells whether the next frames read a picture into them. */
  static boolean framesRead() throws Exception {
    // The fill runs on the sketch thread between frames. pixels[0] becomes non-zero again only if
    // a camera read copies a picture in.
    onSketch(() -> java.util.Arrays.fill(sketch.cam.pixels, 0));
    frames(2);
    return sketch.cam.pixels[0] != 0;
  }

  @Test
  public void cameraFramesAreReadOnlyWhereTheirColoursAreUsed() throws Exception {
    // Expected reads in order: none on the intro, reads on the first step, none on the second step
    // once step2Stop is set, and reads again on the third step.
    assertFalse(framesRead());
    choose(sketch.buttonEnglish);
    assertTrue(framesRead());
    onSketch(() -> {
      sketch.currentStep = TransientSelfPortrait.STEP2;
      sketch.step2Stop = true;
    });
    assertFalse(framesRead());
    onSketch(() -> sketch.currentStep = TransientSelfPortrait.STEP3);
    assertTrue(framesRead());
  }
}
