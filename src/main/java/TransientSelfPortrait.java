/*
 * An interactive piece that walks through a fixed sequence of screens, driven by the draw loop
 * through the currentStep value. The viewer picks a language on the intro screen, which loads a
 * recorded reading and two texts; clicking and dragging then reveals the first text, coloured by
 * the live camera image, while the reading plays. The second text is advanced by microphone
 * loudness, then its letters fall to the bottom and drop off screen. A rotatable 3D field of code
 * characters, with depth taken from camera brightness, follows, then a credits screen with a
 * restart button. The mouse, key and capture callbacks share the step flags, the player and the
 * maskCamera array with draw, so their behaviour depends on which step is current.
 */
import ddf.minim.AudioMetaData;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import fullscreen.FullScreen;

import krister.Ess.AudioInput;
import krister.Ess.Ess;
import krister.Ess.FFT;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.video.Capture;

public class TransientSelfPortrait extends PApplet {

//Sound analyser
final static float textSpeed = 0.7f; 
/**
 * Threshold that the averaged low FFT bins must exceed before loud sound pushes the second text
 * forward.
 */
final static float soundLimit = 0.35f;
final int debutX = 80, debutY = 80;
/**
 * Multiplier on the second text's length: once the position passes this many lengths, the letters
 * are shuffled and start to fall.
 */
final static float disintegration = 1.5f;
AudioInput in;  
FFT analysis; 
float level; 

// Code transition
Letter[] letters;
/**
 * Progress counter of the second text: letters whose index exceeds it are drawn black, and it also
 * schedules the falling and exit of letters.
 */
float position = 0;
/**
 * Running letter index, reset every frame, that is compared with position.
 */
int p;
boolean shuffle = true;

//Vars step2
boolean step2Init = true;
/**
 * Pixel index shared by the text-drawing loops, computed as x + y * width.
 */
static int loc;
PFont fontStep2;
String poemStep2;
/**
 * Set once the letters are shuffled; from then on the microphone is ignored and captureEvent stops
 * reading new frames in step 2.
 */
boolean step2Stop = false;
boolean allLettersMoved2 = false;


//Intro
String title = "transient self-portrait";
String subtitle = "Elena Vidal";
String explainText = "YOU ARE PART OF THIS POEM\nAS YOU READ THE POEM, THIS POEM READS YOU\nIT SPEAKES TO YOU\nIT NEEDS TO BE CARESSED, IT NEEDS LIGHT\nYOU NEED TO SPEAK TO IT\nYOU ARE ITS INK, ITS COLOUR, ITS SURFACE\nPLAY WITH IT";

String languageEnglish = "English";
String languageFrench = "Français";
String languageSpanish = "Español";
PImage introductionImage;
PFont fontStep1;
PFont fontLongText;
LanguageButton buttonEnglish, buttonFrench, buttonSpanish;
LanguageButton startAgain;
FullScreen fs;

//Camera
Capture cam;
String poemStep1;

//Audio
Minim minim;
AudioPlayer player;
ddf.minim.AudioInput input;
AudioMetaData metaData;

//Params
int posMouseX, posMouseY;

//Transition1-2 params
int transition12stepcount = 10;
/**
 * Frames spent at the current stride of the first transition; the stride drops by one after
 * NFRAMEMAXTRANSITION12 + 1 frames.
 */
int nFrameTransition12 = 0;
int NFRAMEMAXTRANSITION12 = 18;

//Fonts
PFont fontTitle;
public void settings() {
  size(640, 480, P3D);
}

/**
 * Buttons, fonts, the Ess microphone input with its FFT, the camera and full-screen mode are all
 * created here, and the mask starts all false, so nothing of the first text shows until the viewer
 * drags.
 */
public void setup() {
  background(0);
  minim = new Minim(this);
  fontTitle = loadFont("BankGothic-Light-48.vlw");
  fontLongText = loadFont("Calibri-16.vlw");
  textFont(fontTitle, 8);
  introductionImage = loadImage("self_portrait.png");
  size(640, 480, P3D);
  buttonSpanish = new LanguageButton(languageSpanish, width/20, (4*height/5)+30);
  buttonEnglish = new LanguageButton(languageEnglish, width/20, (4*height/5)+50);
  buttonFrench = new LanguageButton(languageFrench, width/20, (4*height/5)+70);
  for (int i = 0; i < maskCamera.length; i++) {
    maskCamera[i] = false; //Camera hidden
  }
  fontStep2 = loadFont("LucidaBlackletter-20.vlw");

  Ess.start(this);
  in = new AudioInput();
  in.start();
  // Smoothed FFT without equalisation, so step 2 reads raw spectrum magnitudes that are clamped to
  // the 0.005 to 0.05 limits.
  analysis = new FFT();
  analysis.smooth = true;
  analysis.equalizer(false);
  analysis.limits(0.005f, 0.05f);
  cam = new Capture(this, 640, 480);
  fs = new FullScreen(this); 
  fs.enter();
}

//STEPS
static int STEP0 = 0;
static int STEP1 = 1;
static int STEPTRANSITION12 = 5;
static int STEP2 = 2;
static int STEPTRANSITION23 = 7;
static int STEP3 = 3;
static int STEP4 = 4;

//LANGUAGES
int currentLanguage = 0;

static int SPANISH = 1;
static int ENGLISH = 2;
static int FRENCH = 3;


//POSITION
int currentStep = STEP0;
/**
 * One flag per screen pixel. In step 1 a true entry marks a pixel the viewer has uncovered, while
 * in step 3 a true entry keeps that pixel from being drawn.
 */
boolean[] maskCamera = new boolean[640*480];
boolean mousePress = false;

/**
 * Share of true mask entries as a percentage, for example 200000 true out of 307200 gives about
 * 65.1.
 */
float percentageRevealing(){
  float nbToConsider = 0;
  for(int i = 0; i < maskCamera.length; i++){
    if(maskCamera[i]) {
      nbToConsider++; 
    }
  }
  return ((nbToConsider/maskCamera.length)*100);
}

/**
 * The screen is cleared every frame and exactly one branch runs according to currentStep; steps 2,
 * 3 and 4 run their init code on their first frame only.
 */
public void draw() {
  background(0);
  posMouseX = mouseX;
  posMouseY = mouseY;
  if (currentStep == STEP0){
    fill(255);
    image(introductionImage, 0, 0, width, height);
    textFont(fontTitle, 26);
    text(title, width/20, height/8);
    text(subtitle, width/20, (height/8) + 50);
    textFont(fontLongText, 16);
    text(explainText, width/20, height/3);
    textFont(fontTitle, 16);
    buttonSpanish.display();
    buttonEnglish.display();
    buttonFrench.display();
    textFont(fontTitle, 16);
    // Runs on the first frame after a button click: the previous player is closed, the reading and
    // both texts for the chosen language are loaded, and the step moves on, so this block runs
    // once per language choice.
    if(currentLanguage != 0){
      fontStep1 = loadFont("Apple-Chancery-20.vlw");
      textFont(fontStep1, 15);
      if(player != null) player.close();
      if(currentLanguage == ENGLISH){
        player = minim.loadFile("garcilaso_english.mp3");
        soundPosition = POSITIONENGLISH;
        poemStep1 = "So long as of red rose and lily white the proper colors" 
        +" of your face now show, and your impassioned, fervent, honest glance"
        +" inflames the heart and holds it close in tow; and so long as"
        +" your hair, which in a vein of gold was mined, endowed with"
        +" a rapid flight, around your lovely white, and haughty throat"
        +" the wind can still move, scatter, and uncomb; go, pluck now from"
        +" the spring of your delight the sweetest fruit, before the angry years"
        +" can wrap the lovely peak in snowy scenes. The icy wind will cause"
        +" the rose to wilt, and all things will be changed by fickle time,"
        +" so as the never change its own routine.";
        
        poemStep2 = "While trying with your tresses to complete"+
        "\nIn vain the sun's rays shine on burnished gold;" +
        "\nWhile with abundant scorn across the plain" +
        "\nDoes your white brow the lily's hue behold;" +
        "\n\nWhile to each of your lips, to catch and keep," +
        "\nAre drawn more eyes than to carnations bright;" +
        "\nAnd while with graceful scorn your lovely throat" +
        "\nTransparently still bests all crystal's light," +
        "\n\nTake your delight in throat, locks, lips, and brow," +
        "\nBefore what in your golden years was gold," +
        "\nCarnation, lily, crystal luminous," +
        "\n\nNot just to silver or limp violets" +
        "\nWill turn, but you and all of it as well" +
        "\nTo earth, decay, dust, gloom, and nothingness.";
      }
      else if(currentLanguage == SPANISH){
        player = minim.loadFile("garcilaso_espanol.mp3");
        soundPosition = POSITIONSPANISH;
        poemStep1 = "En tanto que de rosa y azucena"+
        " Se muestre la color en vuestro gesto," +
        " Y que vuestro mirar ardiente, honesto,"+
        " Encienda el corazón y lo refrena;"  +
        " Y en tanto que el cabello, que en la vena"+
        " Del oro se escogió, con vuelo presto,"+
        " Por el hermoso cuello blanca, enhiesto,"+
        " El viento mueve, esparce y desordena;" +
        " Coged de vuestra alegre primavera"+
        " El dulce fruto, antes que el tiempo aireado"+
        " Cubra de nieve la hermosa cumbre.";
        poemStep1 += " Marchitará la rosa el viento helado," +
        " Todo mudará la edad ligera," +
        " Por no hacer mudanza en su costumbre.";
        
        poemStep2 = "Mientras por competir con tu cabello"+
        "\nOro bruñido al sol relumbra en vano;"+
        "\nMientras con menosprecio en medio el llano"+
        "\nMira tu blanca frente el lilio bello;"+
        "\n\nMientras a cada labio, por cogello,"+
        "\nSiguen más ojos que al clavel temprano,"+
        "\ny mientras triunfa con desdén lozano"+
        "\nDel luciente cristal tu gentil cuello,"+
        "\n\nGoza cuello, cabello, labio y frente,"+
        "\nAntes que lo que fue en tu edad dorada"+
        "\nOro, lilio, clavel, cristal luciente,"+
        "\n\nNo sólo en plata o vïola troncada"+
        "\nSe vuelva, mas tú y ello juntamente"+
        "\nEn tierra, en humo, en polvo, en sombra, en nada.";
      }
      else if(currentLanguage == FRENCH){
        player = minim.loadFile("garcilaso_french.mp3");
        soundPosition = POSITIONFRENCH;
        poemStep1 = "Tandis que tour à tour de roses et de lys"+
        " Se dessine en couleur votre teint élégant,"+
        " Et ue votre regard, honnête, flamboyant,"+
        " Embrase alors le coeur qu'il condamne au supplice;"+
        " Tandis que les cheveux prennent leurs origines"+
        " Dans la veine de l'or, avec un vol pressé,"+
        " Dessus la nuque blanche, éclatante et dressée,"+
        " Le vent souffle et remue, disperse et dissémine ;"+
        " Empoignez vivement de ce printemps léger"+
        " Le doux fruit, avant que les rafales du temps"+
        " Ne couvrent de flocons les belles altitudes;";
        
        poemStep1 += " La rose fanera sous les glacials autans,"+
        " Et tout s'altèrera dans l'âge passager,"+
        " Pour ne point déroger à sa ferme habitude.";
        
        poemStep2 = "Tandis que pour ternir l'éclat de tes cheveux,"+
        "\nLe soleil, or poli, vainement étincelle;"+
        "\nTandis qu'avec mépris au milieu de la plaine"+
        "\nTon front blanc se compare à la beauté d'un lis;"+
        "\n\nTandis que pour cueillir chacune de tes lèvres"+
        "\nVont après toi plus d'yeux qu'après l'œillet précoce"+
        "\nEt tandis que triomphe avec un frais dédain"+
        "\nSur le luisant cristal ton col délicieux,"+
        "\n\nCède à ce col, ce front, ces lèvres, ces cheveux,"+
        "\nAvant que ce qui fut en ton âge radieux"+
        "\nOr pur, et lis, œillet, cristal luisant,"+
        "\n\nNon seulement devienne ou argent ou violette"+
        "\nFlétrie, mais avec toi tout cela réuni,"+
        "\nTerre, fumée, poussière, ombre, néant.";
      }
      // loop() followed by pause() leaves the reading loaded but silent until the first click in
      // step 1 calls play().
      player.loop();
      player.pause();
      currentStep = STEP1;
    }
  }
  else if(currentStep == STEP1){
    // The first text is tiled across the screen from one font size in from the left and top,
    // repeating from its start when it runs out; a character is drawn only if the mask pixel at
    // its baseline position is uncovered, in that pixel's camera colour.
    int nCarX = fontStep1.getSize();
    int nCarY = fontStep1.getSize()+1;
    loc = nCarX + nCarY * width;
    // The loop ends only on nCarY, so indice is wrapped by the modulo instead of bounding the
    // loop.
    for(int indice= 0; nCarY < height; indice++){
      indice %= poemStep1.length();
      loc = nCarX + nCarY * width;
      if(maskCamera[loc]){
        fill(red(cam.pixels[loc]), green(cam.pixels[loc]), blue(cam.pixels[loc]));
        text(poemStep1.charAt(indice), nCarX, nCarY);
      }
      // The cursor advances by the character's width even when it is not drawn, so hidden
      // characters keep their place and uncovering a pixel never shifts the layout.
      nCarX += textWidth(poemStep1.charAt(indice));
      if(nCarX + fontStep1.getSize() > width){
        nCarX = fontStep1.getSize();
        nCarY += fontStep1.getSize();
      }
    }
    // Dragging uncovers 20 by 20 squares; once more than 65 percent of the mask is true, the first
    // transition starts.
    if(percentageRevealing() > 65){ //revealing > 65%
      currentStep = STEPTRANSITION12;
    }
  }
  else if(currentStep == STEPTRANSITION12){
      // Playback that started in step 1 continues here, and the player is paused as soon as its
      // position in milliseconds falls within any of the listed ranges for the chosen language.
      if(isPlayed){
        if(currentLanguage == ENGLISH){
          if( (player.position() > 0 &&  player.position() < 866) || //playback pauses inside these time ranges
          (player.position() > 6354 && player.position() < 8265) ||
          (player.position() > 9418 && player.position() < 9773) ||
          (player.position() > 10600 && player.position() < 10935) ||
          (player.position() > 13871 && player.position()<14413) ||
          (player.position() > 16098 && player.position()<17428) ||
          (player.position() > 22305 && player.position()<22550) ||
          (player.position() > 24184 && player.position()<24370) ||
          (player.position() > 28303 && player.position()<28538) ||
          (player.position() > 30046 && player.position()<30629) ||
          (player.position() > 31049 && player.position()<31739) ||
          (player.position() > 35512 && player.position()<36214) ||
          (player.position() > 40745 && player.position()<41684) ||
          (player.position() > 44740 && player.position()<45437) ||
          (player.position() > 47924 && player.position()<48201) ||
          (player.position() > 49313 && player.position()<50357) ||
          (player.position() > 52334 && player.position()<52947) ||
          (player.position() > 53729)){
            player.pause();
            isPlayed = false;
          }     
        }
        else if(currentLanguage == FRENCH){
          if( (player.position() > 2037 && player.position() < 2362) ||
          (player.position() > 4084 && player.position() < 4760) ||
          (player.position() > 7303 && player.position() < 8240) ||
          (player.position() > 9638 && player.position() < 10215) ||
          (player.position() > 10702 && player.position()<11300) ||
          (player.position() > 12054 && player.position()<12685) ||
          (player.position() > 16240 && player.position()<17698) || 
          (player.position() > 20106 && player.position()<20746) ||
          (player.position() > 23171 && player.position()<23739) ||
          (player.position() > 26480 && player.position()<26976) || 
          (player.position() > 28779 && player.position()<29428) ||
          (player.position() > 31340 && player.position()<32990) ||
          (player.position() > 35310 && player.position()<35970) || 
          (player.position() > 36939 && player.position()<37642) ||
          (player.position() > 39166 && player.position()<39923) ||
          (player.position() > 42538 && player.position()<43629) || 
          (player.position() > 46225 && player.position()<47181) ||
          (player.position() > 49660 && player.position()<50724) ||
          (player.position() > 52843)){
            player.pause();
            isPlayed = false;
          }
        }
        else if(currentLanguage == SPANISH){
          if( (player.position() > 0 &&  player.position() < 627) || //playback pauses inside these time ranges
          (player.position() > 2196 && player.position() < 2863)  ||
          (player.position() > 4475 && player.position() < 5296)  ||
          (player.position() > 6609 && player.position() < 7105)  ||
          (player.position() > 7578 && player.position()<8179)    ||
          (player.position() > 9801 && player.position()<10852)   || 
          (player.position() > 11995 && player.position()<12530)  ||
          (player.position() > 13994 && player.position()<14576)  ||
          (player.position() > 15400 && player.position()<16152)  ||
          (player.position() > 17432 && player.position()<17761)  ||
          (player.position() > 18299 && player.position()<18940)  ||
          (player.position() > 19754 && player.position()<20053)  ||
          (player.position() > 21034 && player.position()<22026)  || 
          (player.position() > 23549 && player.position()<23914)  ||
          (player.position() > 24679 && player.position()<25244)  ||
          (player.position() > 26528 && player.position()<27040)  || 
          (player.position() > 28449 && player.position()<29234)  ||
          (player.position() > 30876 && player.position()<31457)  ||
          (player.position() > 33046 && player.position()<33657)  || 
          (player.position() > 35246)){
            player.pause();
            isPlayed = false;
          }     
        }
      }

      // Same tiled drawing of the first text as in step 1, so the uncovered characters stay
      // visible while the mask is being cleared.
      int nCarX = fontStep1.getSize();
      int nCarY = fontStep1.getSize()+1;
      loc = nCarX + nCarY * width;
      for(int indice= 0; nCarY < height; indice++){
        indice %= poemStep1.length();
        loc = nCarX + nCarY * width;
        if(maskCamera[loc]){
          fill(red(cam.pixels[loc]), green(cam.pixels[loc]), blue(cam.pixels[loc]));
          text(poemStep1.charAt(indice), nCarX, nCarY);
        }
        nCarX += textWidth(poemStep1.charAt(indice));
        if(nCarX + fontStep1.getSize() > width){
          nCarX = fontStep1.getSize();
          nCarY += fontStep1.getSize();
        }
      }

      // Every transition12stepcount-th mask entry is cleared each frame, so the hidden share grows
      // as the stride shrinks; at a stride of 1 every entry is cleared.
      for(int i = 0; i < maskCamera.length; i+=transition12stepcount) {
        maskCamera[i] = false; //Camera hidden
      }
      // With a maximum of 18 each stride lasts 19 frames, so the strides 10 down to 1 take 190
      // frames before the stride reaches 0.
      nFrameTransition12++;
      if(nFrameTransition12 > NFRAMEMAXTRANSITION12){
        nFrameTransition12 = 0;
        transition12stepcount--;
      }
      // The check comes after the clearing loop, so a stride of 0 is never used as a loop step; it
      // is reset to 10 for a later restart.
      if(transition12stepcount < 1){
        currentStep = STEP2;
        transition12stepcount = 10;
        player.pause();
      }
  }
  else if(currentStep == STEP2){
    // The letter layout uses poemStep2, so it has to be built after the language is chosen and is
    // rebuilt after each restart.
    if(step2Init) {
      Step2InitLetters();
      step2Init = false;
    }
    Step2();
  }
  else if(currentStep == STEP3){
    // The code font, the depth array and the language's second recording are set up once on entry
    // to step 3.
    if(step3Init){
      setupstep3();
      step3Init = false;
    }
      step3();
  }
  else if(currentStep == STEP4){
    if(step4Init){
      step4Init = false;
      step4init();
    }
    step4();
  }
}

/**
 * Clickable text label used for the language choices and for the restart button; its position is
 * the text baseline.
 */
class LanguageButton {
  String textButton;
  int x;
  int y;
  LanguageButton(String textButton, int x, int y){
    this.x = x;
    this.y = y;
    this.textButton = textButton;
  }
  
  /**
   * Hit box starts at the baseline and reaches 20 pixels up, and its width is measured with
   * whatever font is current when it is called.
   */
  boolean overRect() {
      if (mouseX >= x && mouseX <= x+textWidth(textButton) && mouseY <= y && mouseY >= y-20) {
        return true;
      } 
      else {
        return false;
      }
    }
    
  /**
   * Full white when hovered, pink otherwise.
   */
  void display(){
    if(overRect()){
      fill(255);
    }
    else{
      fill(255, 155, 155);
    }
    text(textButton, x, y);
  }
}

boolean isPlayed = false;

/**
 * Clicks choose the language on the intro, start the reading in step 1 and trigger the restart
 * button in step 4; the language only takes effect on the next draw frame.
 */
public void mousePressed() {
  if(currentStep == STEP0){
    if(buttonSpanish.overRect()){
      currentLanguage = SPANISH;
      println("Language choosen : Spanish");
    }
    else if(buttonEnglish.overRect()){
      currentLanguage = ENGLISH;
      println("Language choosen : English");
    }
    else if(buttonFrench.overRect()){
      currentLanguage = FRENCH;
      println("Language choosen : French");
    }
  }
  else if(currentStep == STEP1){
    // A click starts playback only when it is not already playing; mouseReleased pauses it again,
    // so the reading advances only while the button is held.
    if(isPlayed == false){
      isPlayed = true;
      player.play();
      // When the player's position equals the language's soundPosition value, playback is rewound
      // and started again.
      if(soundPosition == player.position()){ //position du son
        player.rewind(); //replay a la fin
        player.play();
      }
    }
  }
  else if(currentStep == STEP4){
    if(startAgain.overRect()){
      startAgain();    
    }
  }
}

/**
 * Half the side of the square uncovered around the mouse while dragging, giving 20 by 20 pixels.
 */
int step = 10;
/**
 * Position value for the chosen reading, set from the three POSITION constants when the language
 * is loaded and compared with player.position() to restart playback.
 */
int soundPosition = 0;
static int POSITIONENGLISH = 54432;
static int POSITIONFRENCH = 53185;
static int POSITIONSPANISH = 36240;

/**
 * Uncovering happens only while the reading is playing, so dragging after a release does nothing
 * until the next click restarts the sound.
 */
public void mouseDragged(){
  if(currentStep == STEP1){
    if(isPlayed ){
      // Each drag event marks the square from -step to step - 1 around the mouse, skipping pixels
      // outside the screen so the index stays within the mask.
      for(int y = -step; y < step; y++){
        for(int x = -step; x < step; x++){
          if(y+mouseY >= 0 && y+mouseY < height && x+mouseX >= 0 && x+mouseX < width)
          maskCamera[(y+mouseY)*width + (x+mouseX)] = true;
        } 
      }
      
      if(soundPosition == player.position()){
        player.rewind();
        player.play();
      }
    }
  }
}

/**
 * Camera frames are read only in step 1, in step 2 before the shuffle, and in step 3; in the other
 * steps cam.pixels keeps the last frame.
 */
public void captureEvent(Capture c) {
  if(currentStep == STEP1 || (currentStep == STEP2 && step2Stop == false) || currentStep == STEP3){
    c.read();
  }
}

/**
 * Pausing on release together with clearing isPlayed is what lets the next click in step 1 resume
 * playback.
 */
public void mouseReleased(){
   if(currentStep == STEP1){
      if(isPlayed){
        player.pause();
        isPlayed = false;
      }
    } 
}

/**
 * Ess, the camera and Minim are released after the sketch stops, then the program exits.
 */
public void stop() {
  super.stop();
  Ess.stop();
  cam.stop();
  minim.stop();
  exit();
}



//Codage
float angle = 0;
/**
 * Cursor into the code string for step 3; it keeps running across frames, so the characters shift
 * between frames as the number of drawn points changes.
 */
int indice=0; 
/**
 * Text whose characters are laid out one by one over the camera grid in step 3, cycling from the
 * start when it ends.
 */
String code = "import ddf.minim.signals.*; float angle = 0;"
+" void setup() {size(640,480,P3D); "+
" f=loadFont(\"Serif-20.vlw\");"+
"textFont(f,sizef);"+
"void captureEvent(Capture myCapture) {myCapture.read();}"+
"int x = 5, y=sizef, loc=x+y*width;"+
"for (int i = 0; y < height; i++) {"+
"i=i%poem2.length();loc=x+y*width;"+
"float r=red(cam.pixels[loc]);"+
"float g=green(cam.pixels[loc]);"+
"float b=blue(cam.pixels[loc]);"+
"fill(r,g,b);"+
"text(poem2.charAt(i),x,y);"+
"x += textWidth(poem2.charAt(i));"+
"if(x+10>width){x = 5;y += sizef;}";
PFont f;
int sizef=7;
/**
 * Brightness of each camera pixel, indexed [x][y], refilled every frame in step 3 and used as both
 * stroke value and depth.
 */
int[][] values;
LanguageButton finish;

/**
 * The label and position of the restart button depend on the current language.
 */
void step4init(){
  if(currentLanguage == FRENCH){
    startAgain = new LanguageButton("Recommencer", 15*width/20 + 20, height/15 + 420);
  }
  else if(currentLanguage == SPANISH){
    startAgain = new LanguageButton("Volver a empezar", 15*width/20, height/15 + 420);
  }
  else if(currentLanguage == ENGLISH){
    startAgain = new LanguageButton("Restart", 17*width/20, height/15 + 420);
  }
}

/**
 * Static credits screen; the restart button is the only interactive element and is handled in
 * mousePressed.
 */
void step4(){
  textFont(fontTitle, 14);
  fill(255);
  text("Transient Self-Portrait", width/20, height/15);
  text("Artist and Concept by Elena Vidal", width/20, height/15 + 20);
  text("Programming/Realisation: Tom Barker & Leo Ranz", width/20, height/15 + 40);
  text("Special thanks to Paul Garnier", width/20, height/15 + 60);
  text("Sonnets:", width/20, height/15 + 100);
  text("En tanto que de rosa y azucena, Sonnet XXIII by Garcilaso de la Vega", width/20, height/15 + 120);
  text("Mientras por competir con tu cabello by  Luís de Gongora", width/20, height/15 + 140);
  text("Translations:", width/20, height/15 + 180);
  text("English translation by Ruth Carver", width/20, height/15 + 200);
  text("French translation by Henri Dubois", width/20, height/15 + 220);
  text("Readers:", width/20, height/15 + 260);
  text("Diego Salas, Spanish", width/20, height/15 + 280);
  text("Mark Dunn, English", width/20, height/15 + 300);
  text("Paul Garnier, French", width/20, height/15 + 320);
  text("Funded by Faculty of Arts and Social Sciences", width/20, height/15 + 360);
  text("Kingston University, London, UK", width/20, height/15 + 380);
  text("Residency hosted by Technologies and Human Sciences (TSH) Department,", width/20, height/15 + 400);
  text("University of Technology of Compiegne, France", width/20, height/15 + 420);
  
  startAgain.display();
}
  
  /**
   * Every step flag, counter and progress value goes back to its starting state and the language
   * is cleared, so the intro shows the buttons again; the player and texts are replaced when a new
   * language is chosen.
   */
  void startAgain(){ //Reset to the intro screen
    currentStep = STEP0;
    step4init();
    step4Init = true;
    step3Init = true;
    position = 0;
    shuffle = true;
    step2Init = true;
    step2Stop = false;
    allLettersMoved2 = false;
    isPlayed = false;
    launchTransition = false;
    nFrameTransition4f = 0;
    transition4finstepcount = 10;
    nFrameTransition12 = 0;
    transition12stepcount = 10;
    currentLanguage = 0;
    for (int i = 0; i < maskCamera.length; i++) {
      maskCamera[i] = false;
    }
  }
  
/**
 * Layout is computed once with the step 2 font from debutX, debutY; a newline moves the cursor
 * back to debutX and one font size down, and newline letters keep their 0,0 position and are never
 * drawn.
 */
void Step2InitLetters(){ //To calculate the position of each char on the canvas
  textFont(fontStep2);
  letters = new Letter[poemStep2.length()];
  for(int i = 0; i < poemStep2.length(); i++){
    letters[i] = new Letter(0, 0,poemStep2.charAt(i));
  }
  int nCarX = debutX;
  int nCarY = debutY;
  for(int i = 0; i < poemStep2.length(); i++){
    if(letters[i].letter == '\n'){
      nCarX = debutX;
      nCarY += fontStep2.getSize();
    }
    else {
      letters[i].x = nCarX;
      letters[i].y = nCarY;
      nCarX += textWidth(letters[i].letter); //position of the next char
    }
  }
}

/**
 * Per frame the position counter advances by time, and by sound once it passes 43. Letters up to
 * the position take their camera colour and the rest stay black. Past 1.5 lengths the letters are
 * shuffled once and fall in index order toward a mound at the bottom; once the last letter in the
 * array has landed, all of them leave through the bottom edge, and when every letter has left the
 * sketch moves to step 3.
 */
void Step2(){
  background(0);
  // A failing spectrum read is caught and only logged, so the last spectrum values are used
  // instead.
  if(step2Stop == false) {
      try {
      analysis.getSpectrum(in); 
      } 
      catch (ArrayIndexOutOfBoundsException err) {
        println("Trololo : Exception");
      } 
    
    // Loudness is the mean of the first five spectrum bins, for example bins summing to 2.0 give
    // 0.4, which is above soundLimit.
    level = 0;
    for (int i = 0; i <= 4; i++) {
      level += analysis.spectrum[i];
    }
    level /= 5;
  
    if (level > soundLimit && position >= 43) {
      position += textSpeed;
    }
  }
  
  // Time alone moves the position by 0.2 per frame only up to just past 44, so the first letters
  // appear without sound and the rest need the viewer to speak.
  if (position <= 44)  
    position += 0.2f;
  p = 0;    
  for (int i = 0; i < poemStep2.length(); i++) {
    loc = letters[i].x + letters[i].y*width;  
    // A letter whose pixel index falls outside the screen, such as a newline at 0,0, keeps the
    // fill of the letter before it.
    if (p > position) {
      fill(0);
    } else if(loc < width*height && loc > 0)
      fill(cam.pixels[loc]);
  
    letters[i].display();
    p++;
  }
  
  // Once the whole text is coloured, the position keeps moving on its own so the fall starts
  // without further sound.
  if (position > poemStep2.length())
    position += textSpeed;
  
  if (position > disintegration * poemStep2.length()) {     
    // The shuffle runs once, on the first frame past the threshold; swapping random pairs changes
    // which letters fall first because falling follows array order.
    if (shuffle) {
      step2Stop = true;
      for (int i=0; i < letters.length; i++) {
        int rand1 = floor(random(0, letters.length)); 
        int rand2 = floor(random(0, letters.length)); 
        Letter temp = letters[rand1]; 
        letters[rand1] = letters[rand2];
        letters[rand2] = temp;
        shuffle = false;
      }
    }
  
    for (int i = 0; i < letters.length; i++) {
      if (letters[i].end) {        
         // Landing height is a random multiple of half the font size, with a higher maximum near x
         // = 290; with size 20 a letter at x = 290 gets 0 to 80 in steps of 10, and one at x = 546
         // gets 0.
         int relY = floor(random(0, (84-(abs(letters[i].x - 290)/3.2f))/(fontStep2.getSize()/2))) * (fontStep2.getSize()/2);
        letters[i].x2 = letters[i].x;
        letters[i].y2 = height-relY;
        letters[i].end = false;
      }
      // A letter starts falling once the position passes 1.5 lengths plus its index, so letters
      // leave one by one as the position keeps rising.
      if (i + disintegration * poemStep2.length() < position) {
        if (!letters[i].moved) {
          letters[i].move();
        }
      }
    }
  }
  
  // The exit phase starts once the last letter in the array has landed; the end2 flag of letter 0
  // makes the reset of the position and targets happen only once.
  if (letters[letters.length-1].moved) {
    if (letters[0].end2) {
      position = 2.5f * poemStep2.length();
      for (int i = 0; i < letters.length; i++) {
        letters[i].y2 = height + 20;
        letters[i].end2 = false;
      }
    }
    // In this phase the position rises by half of textSpeed per frame, on top of the full
    // textSpeed added above, and a letter begins to leave once the position passes 2.5 lengths
    // plus its index.
    position += textSpeed/2; 
    for (int i = 0; i < letters.length; i++) {
      if (i + 2.5f * poemStep2.length() < position) {
        if (!letters[i].moved2) {
          letters[i].move();
        }
      }
    }
  }
  
  // Step 3 starts only when every letter, including spaces and newlines, has reached its second
  // target.
  allLettersMoved2 = true;
  for (int i = 0; i < letters.length; i++) {
    if (!letters[i].moved2) {
      allLettersMoved2 = false;
    }
  }
  if (allLettersMoved2) {
    currentStep = STEP3;
  }
}

/**
 * A character of the second text with its current position, a target position, and flags that
 * record which phase of the fall it has reached.
 */
class Letter {
  char letter;
  int x, y;
  int x2, y2;
  /**
   * end and end2 mark that a first or second target still has to be assigned; moved and moved2
   * record arrival at the first and second target.
   */
  boolean end, end2, moved, moved2;
 
  Letter(int x, int y, char letter) {
    this.x = x;
    this.y = y;
    this.letter = letter;
    end = true;
    end2 = true;
    moved = false;
  }
  
  void display() {
    if(letter != ' ' && letter != '\n') { 
      text(letter, x, y);
    }
  }
  
  /**
   * Moves one pixel per call along each axis toward the target, so a letter travels diagonally and
   * then straight; the call made after arrival sets moved the first time and moved2 the next time.
   */
  void move() {
    if (x == x2 && y == y2) {
      if (moved) {
        moved2 = true;
      } else {
        moved = true;
      }
      return;
    }
    int dx = 0, dy = 0;
    if (x2 > x) {
      dx = 1;
    } else if (x2 < x) {
      dx = -1;
    }
    if (y2 > y) {
      dy = 1;
    } else if (y2 < y) {
      dy = -1;
    }
    x += dx;
    y += dy;
  }
}
  
/**
 * The reading player is closed and replaced with the language's second recording, and the mask is
 * cleared so every grid point of step 3 is drawn at first.
 */
void setupstep3() {
  f = loadFont("Serif-20.vlw");
  textFont(f,sizef);
  values = new int[cam.width][cam.height];
  player.close();
  if(currentLanguage == FRENCH){
    player = minim.loadFile("french_code_2mnts.mp3");
  }
  else if(currentLanguage == ENGLISH){
    player = minim.loadFile("english_code2mnts.mp3");
  }
  else if(currentLanguage == SPANISH){
    player = minim.loadFile("espanol_code2mnts.mp3");
  }
  player.play();
  for (int i = 0; i < maskCamera.length; i++) {
      maskCamera[i] = false; //Camera hidden
  }
}

void step3() {
  cam.loadPixels(); //the code rises and falls in layers
  for(int y=0; y < cam.height; y++){
    for (int x = 0; x < cam.width; x++){ //each pixel (x,y)
      // Brightness is read through cam.get for every pixel, though only every third pixel in each
      // direction is drawn below.
      values[x][y]=parseInt(brightness(cam.get(x,y))); 
     }
  }  
  println(player.position());
  // Mouse distance from the screen centre is mapped to rotations about the Y and Z axes.
  rotateY(map(mouseX- width/2, 0, width, 0, PI)); //rotate the view
  rotateZ(map(mouseY- height/2, 0, height, 0, -PI));
  // A 3-pixel grid keeps the number of characters per frame to about a ninth of the pixels.
  for(int y = 0; y < cam.height; y+=3){
    for(int x =0;x < cam.width; x+=3){
      // Pixels with a true mask entry are skipped, so the closing transition makes the character
      // field vanish.
      if(!maskCamera[x+y*width]) {
        stroke(values[x][y]); //brightness used as depth
        fill(red(cam.pixels[x+y*width]),green(cam.pixels[x+y*width]),blue(cam.pixels[x+y*width])); //same for color
        // Brighter pixels get a larger value and are pushed further back along the Z axis.
        text(code.charAt(indice),x,y,-values[x][y]); 
        indice++;
        if(indice>=code.length())indice=0; 
      }
      
    }
  }
  
  // After 90 seconds of the recording, measured in milliseconds, the player is paused and the
  // closing transition starts.
  if(player.position() > 90000){
    launchTransition = true;
    player.pause();
  }
  if (launchTransition){
    nFrameTransition4f++;
    if(nFrameTransition4f > NFRAMEMAXTRANSITION4F){
      nFrameTransition4f = 0;
      transition4finstepcount--;
    }
    // Mask entries are set at a shrinking stride, and the stride drops by one every 11 frames; at
    // a stride of 1 every entry is set, and the following check then moves to the credits.
    for(int i = 0; i < maskCamera.length; i+=transition4finstepcount) {
      maskCamera[i] = true; //Camera hidden
    }
    println(transition4finstepcount);
    if(transition4finstepcount < 2){
      currentStep = STEP4;
      nFrameTransition4f = 0;
      transition4finstepcount = 10;
      launchTransition = false;
      player.pause();
    }
  }
}

/**
 * Stride and frame counter of the closing transition in step 3; both are reset when step 4 starts
 * and on restart.
 */
int transition4finstepcount = 10;
int nFrameTransition4f = 0;
int NFRAMEMAXTRANSITION4F = 10;
boolean launchTransition = false;

/**
 * No state is reset here, so step4Init being true on a first visit still lets step 4 create its
 * button.
 */
public void keyPressed(){
  // keyCode 32 is the space bar. It jumps to the credits from any step once a reading has been loaded.
  if(keyCode == 32 && player != null){ //Press space to jump step 4
    currentStep = STEP4;
    player.pause();
  }
}

boolean step3Init = true;
boolean step4Init = true;

/**
 * Starts the sketch in present mode with a grey surround and no stop button.
 */
public static void main(String[] args) {
  PApplet.main(new String[] { "--present", "--bgcolor=#666666", "--hide-stop", "TransientSelfPortrait" });
}
}
