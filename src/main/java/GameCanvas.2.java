/*
 * Paints one frame for whatever screen LevelManager.currentState selects, and also advances that
 * screen: it moves the splash and cut-scene timers, runs one loading step per frame, moves the
 * menu snow, ages damage numbers and messages, and calls updateGame during battle. Moves between
 * screens go through freeState, loadState and stateManager.changeState. Because of this, paint
 * order and call order decide when the game moves forward. Much of the state is static and shared
 * with LevelManager, GameCanvas2 and the UI helpers, which read and write these fields directly.
 * Every path ends with drawButtons and, when frameLocked is set, throttleFrame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that is also Runnable. Nearly all of its game data is public static, so flags such as
 * battleOver, autoPlay and inMenu act as globals that other classes both set and test.
 */
public final class GameCanvas
   extends Canvas
   implements Runnable {
   /**
    * Besides holding the current state, its pendingState serves here as a step counter: it picks
    * the splash image in state 1 and counts loading steps in state 30.
    */
   private LevelManager stateManager;
   /**
    * Menu snow system: each flakes row is {alive flag, x, y, size kind 0..2, sway counter}.
    * Loading step 2 sets it to null, so state 11 must not be drawn again until a new one is
    * created.
    */
   private Snowflake effects;
   /**
    * Cut-scene animation for state 3; drawScene reads its frameIndex and finished flag and, once
    * it has finished, shows frames[5] as the still image.
    */
   private SpriteAnimation scene;
   /**
    * Opens packed resource archives as streams; each stream opened here is passed to close once
    * all of its images have been read.
    */
   private static ResourceArchive resourceLoader;
   private PagedText subMenu;
   /**
    * Actor slots, created as 51 fresh SpriteLoader objects at loading step 2; the notify loop at
    * step 14 covers the same index range 0..50.
    */
   public static SpriteLoader[] actors;
   public static int strainLevel;
   public static int coinCount;
   public static int frameCount;
   public static int frameCount2;
   public static boolean paused;
   public static int keyCode;
   public static Image iconOk;
   private Image imgPanel;
   private Image imgFrame;
   private Image imgIcon;
   private Image imgButton;
   private Image hpBarImage;
   public static Image background;
   private Image chooseSkillBox;
   private Image chooseSkillIcon;
   public static Image headImage;
   /**
    * Selected main-menu row, 0..5. It places the arrow at y = 108 + menuIndex * 20 - arrowHeight /
    * 4; for row 2 with an 8-pixel-high arrow that is 148 - 2 = 146.
    */
   private byte menuIndex;
   private Image bgA;
   private Image bgB;
   public static boolean inMenu;
   public static int[] enemyArray;
   public static int[] upgradeCosts;
   public static int[] cooldowns;
   public static int[] heightTable;
   public static int[] damageValues;
   public static int[] animTable;
   public static int[] bankLevels;
   public static int[] buildCosts;
   public static int[] colorTable;
   public static int[] fireRates;
   public static int[] offsetTable;
   public static int[] damages;
   public static int[] clipTable;
   public static int[] maskTable;
   private byte currentItem;
   /**
    * Loading step 28 calls applySetting once for every row index of this table.
    */
   public static int[][] levelMap;
   public static int bestScore;
   private boolean fireHeld2;
   private int cursorPos;
   /**
    * When set, the whole frame is replaced by a centred notice and no state logic runs, so nothing
    * advances until it is cleared.
    */
   public boolean dirty;
   public static boolean autoPlay;
   public static boolean battleOver;
   /**
    * In state 1, counts frames for the current splash image; it runs 0..25 and then resets as
    * pendingState moves on.
    */
   private int menuState;
   public static Image helpKeyImage;
   public static Image helpNumImage;
   public static Image blinkIcon;
   public static Image arrowImage;
   public static boolean active;
   private Image bufA;
   private Image bufB;
   private Image bufC;
   /**
    * Blink flag for the prompt text; state 3 toggles it through blinkTick2, and state 1 only reads
    * it.
    */
   private boolean needRedraw;
   /**
    * Blink tick counter: the prompt is hidden while it is at or below blinkOn, shown above that,
    * and the counter restarts once it passes blinkOff.
    */
   private int blinkTick2;
   private int blinkOn;
   private int blinkOff;
   private boolean confirmOpen;
   /**
    * Used as the open flag of the settings overlay: states 11 and 31 call drawSettings when it is
    * set, and loading step 29 clears it.
    */
   private boolean confirmOpen2;
   /**
    * Used as the open flag of the help overlay (drawHelp); it is cleared at loading step 29.
    */
   private boolean blinkStopped;
   /**
    * Used as the open flag of the about overlay in state 11 (drawAbout); it is cleared at loading
    * step 29.
    */
   private boolean downHeld;
   private Image btnImgA;
   private Image btnImgB;
   private Image btnImgC;
   /**
    * Tip lines shown on the loading screen. A single line is centred; more than one line is
    * left-aligned and stacked around y = 26.
    */
   private String[] clewLines;
   public static Image cursorImage;
   public static Image buttonImage;
   public static Image imgMenu3;
   public static Image imageZ;
   public static Image adValue;
   public static Image headSmrImage;
   public static Image headXiaoyingImage;
   /**
    * Bobbing offset for the level-40 pointer; it cycles 0, 2, 4, 0 so the icon nudges inward by up
    * to 4 pixels.
    */
   private int menuCursor;
   public static boolean exitPending;
   private int pulseTick;
   public static boolean battleReady;
   public static boolean exitRequested;
   public static boolean slideOutQuit;
   public static boolean gameOver;
   /**
    * The HP bar length is barWidthBase + barWidthExtra; the energy bar length is colorB + colorD.
    * Both are in pixels.
    */
   public static int barWidthBase;
   public static int colorB;
   public static int barWidthExtra;
   public static int colorD;
   /**
    * Cleared together with gainedItems at loading step 5 by one loop over gainedItems.length, so
    * this array must be at least that long.
    */
   private boolean[] itemFlags;
   private int[] gainedItems;
   /**
    * Rows of {x, y, width, timer} for 3-pixel flashes in the HUD. The timer picks the colour and
    * counts down once per frame; the table is reset to one zeroed row.
    */
   private static int[][] bossTable;
   /**
    * Bonus number shown in battle: bonusStage chooses the digit image, and bonusTimer counts down
    * to clearing bonusValue.
    */
   public static int bonusValue;
   public static int bonusTimer;
   public static int bonusStage;
   public Image imgJmPoint;
   private int introTick;
   private Image gaugeImage;
   private Image arrowIcon;
   public static boolean dataReady;
   public static byte lastSkillId;
   public static byte lastItemId;
   public static boolean dialogOpen;
   /**
    * When set, drawScene ends every frame by calling throttleFrame.
    */
   private static boolean frameLocked;
   private static boolean messageVisible;
   private static boolean messageActive;
   /**
    * Message bar state. messageAlign 0 scrolls the text from x = delayC leftward by delayB pixels
    * per frame until it has moved delayA pixels past messageMargin. messageAlign 1 centres it for
    * delayF + 1 frames, counted by delayE.
    */
   private static String messageText;
   private static byte messageAlign;
   private static int delayA;
   private static int delayB;
   private static int delayC;
   private static int messageMargin;
   private static int delayE;
   private static int delayF;

   /**
    * Called for each repaint. It draws into the given Graphics and mutates game state, so skipping
    * or repeating a call changes timing as well as what is shown.
    */
   public final void drawScene(Graphics graphics) {
      graphics.setColor(0);
      // Clears the full view area first; the state branches below clear only the canvas area,
      // which may be smaller.
      graphics.fillRect(0, 0, GameCanvas2.viewWidth, GameCanvas2.viewHeight);
      // The paused notice takes the place of all state drawing, but drawButtons and the throttle
      // at the end still run.
      if (this.dirty) {
         GraphicsUtil.drawText(
            graphics, "\u6682\u505c\u4e2d,\u63095\u952e\u7ee7\u7eed", GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight / 2 - GameCanvas2.fontHeight / 2, 16759296, 17
         );
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight);
         // No case returns early; each one falls through to drawButtons, so soft-key labels always
         // sit on top of the state's picture.
         switch (LevelManager.currentState) {
            case 1:
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight);
               // pendingState picks the splash image: 0 shows bufA, 1 shows bufB, and 2 or more
               // shows bufC, always centred on a filled background.
               if (this.stateManager.pendingState == 0) {
                  graphics.drawImage(this.bufA, GameCanvas2.canvasWidth / 2 - this.bufA.getWidth() / 2, GameCanvas2.canvasHeight / 2 - this.bufA.getHeight() / 2, 0);
               } else if (this.stateManager.pendingState == 1) {
                  graphics.drawImage(this.bufB, GameCanvas2.canvasWidth / 2 - this.bufB.getWidth() / 2, GameCanvas2.canvasHeight / 2 - this.bufB.getHeight() / 2, 0);
               } else if (this.stateManager.pendingState >= 2) {
                  graphics.drawImage(this.bufC, GameCanvas2.canvasWidth / 2 - this.bufC.getWidth() / 2, GameCanvas2.canvasHeight / 2 - this.bufC.getHeight() / 2, 0);
               }

               if (this.needRedraw) {
                  GraphicsUtil.drawOutlinedText(
                     graphics, "按任意键跳过", GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight / 3 + GameCanvas2.canvasHeight / 2, 0, 16777215, 17
                  );
               }

               // Each image stays up for 26 frames: menuState climbs 0..25, then resets while
               // pendingState advances. After three images (78 frames) the next frame, with
               // pendingState at 3, swaps to state 2.
               if (this.stateManager.pendingState < 3) {
                  if (this.menuState < 25) {
                     this.menuState++;
                  } else {
                     this.menuState = 0;
                     this.stateManager.pendingState++;
                  }
               } else {
                  // The splash resources are freed before state 2 is loaded, so both sets are
                  // never held at the same time.
                  this.freeState((byte)1);
                  this.loadState((byte)2);
               }
               break;
            case 2:
               graphics.setColor(0);
               graphics.fillRect(0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight);
               // Sound question screen. The left soft-key label sits at x = 1 with a top-left
               // anchor (0), and the right one at canvasWidth - 1 anchored right and top (24),
               // which keeps both labels on screen.
               GraphicsUtil.drawOutlinedText(
                  graphics,
                  "（关闭声音更流畅）",
                  GameCanvas2.canvasWidth / 2,
                  GameCanvas2.canvasHeight / 2 - GameCanvas2.fontHeight / 2 - GameCanvas2.fontHeight,
                  16759296,
                  0,
                  17
               );
               GraphicsUtil.drawOutlinedText(
                  graphics, "开启声音?", GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight / 2 - GameCanvas2.defaultFont.getHeight() / 2, 16759296, 0, 17
               );
               GraphicsUtil.drawOutlinedText(graphics, "是", 1, GameCanvas2.canvasHeight - GameCanvas2.fontHeight - 1, 16759296, 0, 0);
               GraphicsUtil.drawOutlinedText(graphics, "否", GameCanvas2.canvasWidth - 1, GameCanvas2.canvasHeight - GameCanvas2.fontHeight - 1, 16759296, 0, 24);
               break;
            case 3:
               // While the cut-scene runs, its current frame is drawn and faded in the listed
               // ranges; after it finishes, frame 5 stays up with a blinking prompt 35 pixels
               // above the bottom edge.
               if (!this.scene.finished) {
                  this.scene.draw(graphics);
                  // frame ranges of the cut-scene that are drawn with a fade
                  if (this.scene.frameIndex >= 16 && this.scene.frameIndex <= 23
                     || this.scene.frameIndex >= 24 && this.scene.frameIndex <= 29
                     || this.scene.frameIndex >= 42 && this.scene.frameIndex <= 49
                     || this.scene.frameIndex >= 50 && this.scene.frameIndex <= 55
                     || this.scene.frameIndex >= 68 && this.scene.frameIndex <= 75
                     || this.scene.frameIndex >= 76 && this.scene.frameIndex <= 81
                     || this.scene.frameIndex >= 94 && this.scene.frameIndex <= 101
                     || this.scene.frameIndex >= 102 && this.scene.frameIndex <= 107
                     || this.scene.frameIndex >= 118 && this.scene.frameIndex <= 125
                     || this.scene.frameIndex >= 126 && this.scene.frameIndex <= 131) {
                     this.drawFade(graphics);
                  }
               } else {
                  graphics.drawImage(this.scene.frames[5], 0, 0, 0);
                  if (this.needRedraw) {
                     GraphicsUtil.drawText(graphics, "按5键继续", GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight - 35 - GameCanvas2.fontHeight / 2, 16777215, 17);
                  }
               }

               // The first frame of each 8-frame span (16, 42, 68, 94, 118) starts fade mode 1,
               // and the first frame of each following 6-frame span (24, 50, 76, 102, 126) starts
               // mode 2. This runs after drawFade, so a new mode first shows on the next drawFade
               // call.
               if (this.scene.frameIndex >= 16 && this.scene.frameIndex <= 23
                  || this.scene.frameIndex >= 24 && this.scene.frameIndex <= 29
                  || this.scene.frameIndex >= 42 && this.scene.frameIndex <= 49
                  || this.scene.frameIndex >= 50 && this.scene.frameIndex <= 55
                  || this.scene.frameIndex >= 68 && this.scene.frameIndex <= 75
                  || this.scene.frameIndex >= 76 && this.scene.frameIndex <= 81
                  || this.scene.frameIndex >= 94 && this.scene.frameIndex <= 101
                  || this.scene.frameIndex >= 102 && this.scene.frameIndex <= 107
                  || this.scene.frameIndex >= 118 && this.scene.frameIndex <= 125
                  || this.scene.frameIndex >= 126 && this.scene.frameIndex <= 131) {
                  if (this.scene.frameIndex == 16
                     || this.scene.frameIndex == 42
                     || this.scene.frameIndex == 68
                     || this.scene.frameIndex == 94
                     || this.scene.frameIndex == 118) {
                     setFade(true, (byte)1);
                  }

                  if (this.scene.frameIndex == 24
                     || this.scene.frameIndex == 50
                     || this.scene.frameIndex == 76
                     || this.scene.frameIndex == 102
                     || this.scene.frameIndex == 126) {
                     setFade(true, (byte)2);
                  }
               }

               // Worked example with blinkOn 5 and blinkOff 10: ticks 1..5 hide the prompt and
               // ticks 6..11 show it; at tick 11 the counter drops to 0, giving a 5-frame off,
               // 6-frame on cycle.
               this.blinkTick2++;
               if (this.blinkTick2 > this.blinkOn) {
                  this.needRedraw = true;
                  if (this.blinkTick2 > this.blinkOff) {
                     this.blinkTick2 = 0;
                  }
               } else {
                  this.needRedraw = false;
               }
               break;
            case 11:
               // The menu picture and snow are drawn only when no overlay is open; an open overlay
               // is painted on the black background instead.
               if (!this.confirmOpen2 && !this.downHeld && !this.blinkStopped) {
                  graphics.drawImage(this.bgA, 0, 0, 0);
                  drawPanel(graphics, 4, 93, GameCanvas2.canvasWidth - 8, 140);
                  String[] items = new String[]{"开始游戏", "继续游戏", "设置", "帮助", "关于", "退出游戏"};

                  for (int row = 0; row < items.length; row++) {
                     // Each label is horizontally centred by half its measured width, with rows 20
                     // pixels apart from y = 108 down to y = 208.
                     this.drawGlyphs(graphics, splitChars(items[row]), GameCanvas2.canvasWidth / 2 - measureText(items[row]) / 2, 108 + row * 20);
                  }

                  // The arrow sits 4 pixels left of the selected label's left edge, so its x
                  // changes with the width of the selected text.
                  graphics.drawImage(
                     this.arrowIcon,
                     GameCanvas2.canvasWidth / 2 - measureText(items[this.menuIndex]) / 2 - this.arrowIcon.getWidth() - 4,
                     63 + this.menuIndex * 20 - this.arrowIcon.getHeight() / 4 + 45,
                     0
                  );
                  // Each frame the snow is drawn, then moved, then possibly given one new flake;
                  // all three loops work on the same flakes array.
                  Snowflake snow = this.effects;

                  for (int flake = 0; flake <= 18; flake++) {
                     // All three kinds come from one sprite sheet through clipping. Kind 0 shows a
                     // 19x19 cell at the sheet origin, kind 1 a 10x10 cell 19 pixels in, and kind
                     // 2 a 7x7 cell at (20, 10). A flake is drawn only while alive and above the y
                     // = 300 limit.
                     if (snow.flakes[flake][3] == 0) {
                        if (snow.flakes[flake][0] == 1 && snow.flakes[flake][2] + 10 < 300) {
                           graphics.setClip(snow.flakes[flake][1], snow.flakes[flake][2], 19, 19);
                           graphics.drawImage(snow.image, snow.flakes[flake][1], snow.flakes[flake][2], 20);
                        }
                     } else if (snow.flakes[flake][3] == 1) {
                        if (snow.flakes[flake][0] == 1 && snow.flakes[flake][2] + 7 < 300) {
                           graphics.setClip(snow.flakes[flake][1], snow.flakes[flake][2], 10, 10);
                           graphics.drawImage(snow.image, snow.flakes[flake][1] - 19, snow.flakes[flake][2], 20);
                        }
                     } else if (snow.flakes[flake][3] == 2 && snow.flakes[flake][0] == 1 && snow.flakes[flake][2] + 3 < 300) {
                        graphics.setClip(snow.flakes[flake][1], snow.flakes[flake][2], 7, 7);
                        graphics.drawImage(snow.image, snow.flakes[flake][1] - 20, snow.flakes[flake][2] - 10, 20);
                     }
                  }

                  // One roll per frame is shared by all flakes, so every flake of a kind falls the
                  // same distance that frame. With a roll of 41, kind 1 falls 41 % 3 + 5 = 7, kind
                  // 2 falls 5, and kind 0 falls 41 % 2 + 2 = 3.
                  snow.roll = Utils.randomInt(100);

                  for (int flake = 0; flake <= 18; flake++) {
                     if (snow.flakes[flake][3] == 1) {
                        snow.flakes[flake][2] += snow.roll % 3 + 5;
                        // When randomInt(4) returns 0 the flake drifts left; any other result
                        // drifts it right, so kinds 1 and 2 creep rightward over time.
                        if (Utils.randomInt(4) == 0) {
                           snow.flakes[flake][1] -= Utils.randomInt(3);
                        } else {
                           snow.flakes[flake][1] += Utils.randomInt(3);
                        }

                        // A flake below the canvas bottom is marked free; its old coordinates stay
                        // but are ignored until the slot is reused.
                        if (snow.flakes[flake][2] > GameCanvas2.canvasHeight) {
                           snow.flakes[flake][0] = 0;
                        }
                     } else if (snow.flakes[flake][3] == 2) {
                        snow.flakes[flake][2] += snow.roll % 3 + 3;
                        if (Utils.randomInt(4) == 0) {
                           snow.flakes[flake][1] -= Utils.randomInt(2);
                        } else {
                           snow.flakes[flake][1] += Utils.randomInt(2);
                        }

                        if (snow.flakes[flake][2] > GameCanvas2.canvasHeight) {
                           snow.flakes[flake][0] = 0;
                        }
                     } else {
                        // Kind 0 sways instead of drifting at random. Its counter modulo 16 splits
                        // time into 8-frame halves, and even and odd slots take opposite phases:
                        // at counter 3 an even slot moves left and an odd slot moves right.
                        snow.flakes[flake][2] += snow.roll % 2 + 2;
                        if (flake % 2 == 0) {
                           if (snow.flakes[flake][4] % 16 >= 8) {
                              snow.flakes[flake][1]++;
                           } else {
                              snow.flakes[flake][1]--;
                           }
                        } else if (snow.flakes[flake][4] % 16 < 8) {
                           snow.flakes[flake][1]++;
                        } else {
                           snow.flakes[flake][1]--;
                        }

                        if (snow.flakes[flake][2] > GameCanvas2.canvasHeight) {
                           snow.flakes[flake][0] = 0;
                        }

                        snow.flakes[flake][4]++;
                     }
                  }

                  // occasionally spawn a new flake in the first free slot
                  if (Utils.randomInt(10) < 3) {
                     // Math.abs keeps the roll non-negative before the modulo. Remainders 0..3
                     // pick kind 2, 4..6 kind 1 and 7..9 kind 0, a 40/30/30 split.
                     snow.roll = Math.abs(Utils.randomInt(100));
                     if (snow.roll % 10 < 4) {
                        snow.kind = 2;
                     } else if (snow.roll % 10 < 7) {
                        snow.kind = 1;
                     } else if (snow.roll % 10 < 10) {
                        snow.kind = 0;
                     }

                     int startX = Utils.randomInt(GameCanvas2.canvasWidth);
                     int kind = snow.kind;

                     // A new flake goes into the first free slot among 0..12 and starts at y = 50
                     // with a random x; if all of those slots are alive, nothing spawns this
                     // frame.
                     for (int slot = 0; slot <= 12; slot++) {
                        if (snow.flakes[slot][0] == 0) {
                           snow.flakes[slot][0] = 1;
                           snow.flakes[slot][1] = startX;
                           snow.flakes[slot][2] = 50;
                           snow.flakes[slot][3] = kind;
                           snow.flakes[slot][4] = 0;
                           break;
                        }
                     }
                  }

                  // The snow drawing left a small clip rectangle, so the full-canvas clip is
                  // restored before overlays and soft keys are drawn.
                  graphics.setClip(0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight);
               }

               // Overlays are checked in a fixed order, settings then about then help, so if
               // several flags were set the later one would paint over the earlier.
               if (this.confirmOpen2) {
                  this.drawSettings(graphics);
               }

               if (this.downHeld) {
                  this.drawAbout(graphics);
               }

               if (this.blinkStopped) {
                  this.drawHelp(graphics);
               }
               break;
            case 12:
               this.drawSettings(graphics);
               break;
            case 13:
               this.drawHelp(graphics);
               break;
            case 14:
               this.drawAbout(graphics);
               break;
            case 15:
               GraphicsUtil.fillBox(graphics, 0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight, 0);
               GraphicsUtil.drawText(
                  graphics, "是否进入教学关？", GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight / 2 - GameCanvas2.fontHeight / 2, 16777215, 17
               );
               GraphicsUtil.drawText(graphics, "是", 1, GameCanvas2.canvasHeight - GameCanvas2.fontHeight - 1, 16777215, 0);
               GraphicsUtil.drawText(graphics, "否", GameCanvas2.canvasWidth - 1, GameCanvas2.canvasHeight - GameCanvas2.fontHeight - 1, 16777215, 24);
               break;
            case 16:
               GraphicsUtil.fillBox(graphics, 0, 0, GameCanvas2.canvasWidth, GameCanvas2.canvasHeight, 0);
               GraphicsUtil.drawText(
                  graphics, "是否覆盖记录？", GameCanvas2.canvasWidth / 2, GameCanvas2.canvasHeight / 2 - GameCanvas2.fontHeight / 2, 16777215, 17
               );
               GraphicsUtil.drawText(graphics, "是", 1, GameCanvas2.canvasHeight - GameCanvas2.fontHeight - 1, 16777215, 0);
               GraphicsUtil.drawText(graphics, "否", GameCanvas2.canvasWidth - 1, GameCanvas2.canvasHeight - GameCanvas2.fontHeight - 1, 16777215, 24);
               break;
            case 30:
               GraphicsUtil.drawImageAt(graphics, this.btnImgC, 0, GameCanvas2.fontHeight * 3);
               this.drawGlyphs(graphics, new String[]{"Y载", "Y入", "Y中", "Y。", "Y。"}, GameCanvas2.canvasWidth / 2 - measureText("载入中。。") / 2, GameCanvas2.canvasHeight - 10 - 5);

               // Fills the strip above the progress bar with copies of btnImgB; the + 1 covers the
               // leftover when canvasWidth is not a multiple of the tile width.
               for (int tile = 0; tile < GameCanvas2.canvasWidth / this.btnImgB.getWidth() + 1; tile++) {
                  GraphicsUtil.drawImageAt(graphics, this.btnImgB, 0 + tile * this.btnImgB.getWidth(), GameCanvas2.canvasHeight - 39);
               }

               // The progress value is capped at 29 before scaling, so the bar stops growing
               // during the final steps 30 and 31.
               byte step;
               if ((step = this.stateManager.pendingState) > 29) {
                  step = 29;
               }

               // Bar length in pixels. With a 240-pixel canvas and step 14: 14 * 240 / 28 = 120,
               // which gives 15 whole 8-pixel tiles and a 0-pixel partial tile.
               int progress = step * GameCanvas2.canvasWidth / 28;

               for (int tile = 0; tile < progress / 8; tile++) {
                  // Whole tiles go at tile << 3, that is tile * 8; the clipped call after the loop
                  // draws only the remaining progress % 8 pixels of the next tile.
                  GraphicsUtil.drawImageAt(graphics, this.btnImgA, tile << 3, GameCanvas2.canvasHeight - 33);
               }

               GraphicsUtil.drawImageClip(graphics, this.btnImgA, progress / 8 << 3, GameCanvas2.canvasHeight - 33, 3, 0, progress % 8, 11);
               // Several lines are stacked so their block is centred on y = 26. With 3 lines and
               // fontHeight 16, the first line's y is 26 - 2 * 16 / 2 = 10, then 26 and 42.
               if (this.clewLines.length != 1) {
                  for (int line = 0; line < this.clewLines.length; line++) {
                     GraphicsUtil.drawText(
                        graphics,
                        this.clewLines[line],
                        10,
                        26 - (this.clewLines.length - 1) * GameCanvas2.fontHeight / 2 + line * GameCanvas2.fontHeight,
                        16777215,
                        0
                     );
                  }
               } else {
                  GraphicsUtil.drawText(graphics, this.clewLines[0], GameCanvas2.canvasWidth / 2, 26 - GameCanvas2.fontHeight / 2, 16777215, 17);
               }

               // Asks for a collection on every loading frame so that objects released by earlier
               // steps can be reclaimed before the next step allocates.
               System.gc();
               // one loading step per frame
               if (this.stateManager.pendingState < 32) {
                  // Step 2 drops the menu snow, creates the 51 actor slots, a new tile map and
                  // HUD, resets battle flags, cursors and the boss flash table, and loads the UI
                  // images.
                  if (this.stateManager.pendingState == 2) {
                     if (this.effects != null) {
                        this.effects.image = null;
                     }

                     this.effects = null;
                     actors = new SpriteLoader[51];

                     for (int index = 0; index < actors.length; index++) {
                        actors[index] = new SpriteLoader();
                     }

                     LevelManager.tileMap = new TriggerManager();
                     (LevelManager.hud = new StageScreen()).resetState();
                     battleOver = false;
                     battleReady = false;
                     slideOutQuit = false;
                     exitRequested = false;
                     gameOver = false;
                     loadInfoScreen();
                     this.cursorPos = 0;
                     this.fireHeld2 = false;
                     this.currentItem = 0;
                     this.confirmOpen = false;
                     autoPlay = true;
                     exitPending = false;
                     this.setScrollLimit(4);
                     this.introTick = 0;
                     this.pulseTick = 0;
                     lastSkillId = -1;
                     lastItemId = -1;
                     bossTable = new int[1][4];
                     // All UI images come from one stream of res_ui.bmi; it is closed only after
                     // the last read, and then the gauge digits come from res_jm.bmi.
                     DataInputStream stream = resourceLoader.open("res_ui.bmi");
                     arrowImage = loadImage(stream, "ui_arrow");
                     this.chooseSkillBox = loadImage(stream, "ui_chooseskill_box");
                     this.chooseSkillIcon = loadImage(stream, "ui_chooseskill_icon");
                     headImage = loadImage(stream, "ui_head");
                     helpNumImage = loadImage(stream, "ui_help_key");
                     helpKeyImage = loadImage(stream, "ui_help_num");
                     this.hpBarImage = loadImage(stream, "ui_hp");
                     blinkIcon = loadImage(stream, "ui_iconl");
                     this.bgB = loadImage(stream, "ui_iconr");
                     this.imgFrame = loadImage(stream, "ui_num_big");
                     this.imgButton = loadImage(stream, "ui_num_hit");
                     this.imgPanel = loadImage(stream, "ui_num_small");
                     background = loadImage(stream, "ui_num_small2");
                     this.imgIcon = loadImage(stream, "ui_text_hit");
                     this.imgJmPoint = loadImage(stream, "ui_title");
                     resourceLoader.close(stream);
                     this.gaugeImage = loadImageFile("res_jm.bmi", "jm_num");
                  }

                  if (this.stateManager.pendingState == 3) {
                     (LevelManager.viewport = new MapScene("xt_map.sce", "map0_1")).setPosition(0, 0);
                     LevelManager.viewport.setSize(GameCanvas2.canvasWidth, GameCanvas2.canvasHeight);
                  }

                  if (this.stateManager.pendingState == 5) {
                     // Clears the items gained during the previous level before the new one is
                     // built.
                     for (int index = 0; index < this.gainedItems.length; index++) {
                        this.gainedItems[index] = 0;
                        this.itemFlags[index] = false;
                     }
                  }

                  if (this.stateManager.pendingState == 7) {
                     adValue = Utils.loadImage("map_map_icon");
                  }

                  if (this.stateManager.pendingState == 11) {
                     LevelManager.viewport.updateBounds();
                  }

                  // For each of the 51 slots, notifyScene is called with ids that depend on the
                  // level, then with ids shared by every level. An unknown levelId sends only the
                  // shared ids.
                  if (this.stateManager.pendingState == 14) {
                     for (int index = 0; index < 51; index++) {
                        switch (LevelManager.levelId) {
                           case 1:
                              notifyScene((byte)1, index);
                              notifyScene((byte)2, index);
                              notifyScene((byte)11, index);
                              notifyScene((byte)7, index);
                              notifyScene((byte)25, index);
                              notifyScene((byte)30, index);
                              break;
                           case 11:
                              notifyScene((byte)7, index);
                              notifyScene((byte)11, index);
                              notifyScene((byte)9, index);
                              notifyScene((byte)30, index);
                              break;
                           case 12:
                              notifyScene((byte)10, index);
                              notifyScene((byte)9, index);
                              notifyScene((byte)7, index);
                              notifyScene((byte)8, index);
                              notifyScene((byte)11, index);
                              notifyScene((byte)31, index);
                              notifyScene((byte)50, index);
                              break;
                           case 13:
                              notifyScene((byte)11, index);
                              notifyScene((byte)9, index);
                              notifyScene((byte)32, index);
                              notifyScene((byte)33, index);
                              break;
                           case 14:
                              notifyScene((byte)11, index);
                              notifyScene((byte)9, index);
                              notifyScene((byte)32, index);
                              notifyScene((byte)33, index);
                              break;
                           case 15:
                              notifyScene((byte)11, index);
                              notifyScene((byte)9, index);
                              notifyScene((byte)7, index);
                              notifyScene((byte)8, index);
                              notifyScene((byte)32, index);
                              notifyScene((byte)33, index);
                              break;
                           case 16:
                              notifyScene((byte)4, index);
                              notifyScene((byte)10, index);
                              notifyScene((byte)27, index);
                              notifyScene((byte)32, index);
                              notifyScene((byte)33, index);
                              break;
                           case 21:
                              notifyScene((byte)7, index);
                              notifyScene((byte)9, index);
                              notifyScene((byte)11, index);
                              notifyScene((byte)1, index);
                              notifyScene((byte)25, index);
                              notifyScene((byte)30, index);
                              notifyScene((byte)19, index);
                              break;
                           case 22:
                              notifyScene((byte)7, index);
                              notifyScene((byte)9, index);
                              notifyScene((byte)11, index);
                              break;
                           case 23:
                              notifyScene((byte)11, index);
                              notifyScene((byte)7, index);
                              notifyScene((byte)9, index);
                              notifyScene((byte)19, index);
                              break;
                           case 24:
                              notifyScene((byte)11, index);
                              notifyScene((byte)9, index);
                              break;
                           case 25:
                              notifyScene((byte)11, index);
                              notifyScene((byte)9, index);
                              notifyScene((byte)7, index);
                              notifyScene((byte)19, index);
                              notifyScene((byte)26, index);
                              break;
                           case 26:
                              notifyScene((byte)5, index);
                              notifyScene((byte)3, index);
                              notifyScene((byte)40, index);
                              notifyScene((byte)41, index);
                              notifyScene((byte)26, index);
                              break;
                           case 31:
                              notifyScene((byte)3, index);
                              break;
                           case 32:
                              notifyScene((byte)11, index);
                              notifyScene((byte)12, index);
                              notifyScene((byte)7, index);
                              notifyScene((byte)8, index);
                              notifyScene((byte)9, index);
                              notifyScene((byte)10, index);
                              break;
                           case 33:
                              notifyScene((byte)12, index);
                              notifyScene((byte)9, index);
                              notifyScene((byte)10, index);
                              notifyScene((byte)8, index);
                              notifyScene((byte)26, index);
                              break;
                           case 34:
                              notifyScene((byte)10, index);
                              break;
                           case 35:
                              notifyScene((byte)9, index);
                              notifyScene((byte)10, index);
                              notifyScene((byte)12, index);
                              notifyScene((byte)8, index);
                              break;
                           case 36:
                              notifyScene((byte)11, index);
                              notifyScene((byte)9, index);
                              notifyScene((byte)8, index);
                              notifyScene((byte)12, index);
                              notifyScene((byte)10, index);
                              notifyScene((byte)30, index);
                              break;
                           case 37:
                              notifyScene((byte)5, index);
                              notifyScene((byte)40, index);
                              notifyScene((byte)26, index);
                              break;
                           case 38:
                              notifyScene((byte)10, index);
                              notifyScene((byte)12, index);
                              notifyScene((byte)7, index);
                              notifyScene((byte)8, index);
                              notifyScene((byte)13, index);
                              break;
                           case 39:
                              notifyScene((byte)13, index);
                              notifyScene((byte)10, index);
                              notifyScene((byte)12, index);
                              break;
                           case 40:
                              notifyScene((byte)6, index);
                              notifyScene((byte)19, index);
                              notifyScene((byte)26, index);
                              notifyScene((byte)44, index);
                              notifyScene((byte)43, index);
                              notifyScene((byte)41, index);
                              notifyScene((byte)46, index);
                              notifyScene((byte)45, index);
                              break;
                           default:
                              break;
                        }

                        notifyScene((byte)0, index);
                        notifyScene((byte)14, index);
                        notifyScene((byte)23, index);
                        notifyScene((byte)37, index);
                        notifyScene((byte)22, index);
                        notifyScene((byte)18, index);
                        notifyScene((byte)15, index);
                        notifyScene((byte)17, index);
                        notifyScene((byte)49, index);
                        notifyScene((byte)20, index);
                        notifyScene((byte)21, index);
                        notifyScene((byte)16, index);
                        notifyScene((byte)42, index);
                        notifyScene((byte)28, index);
                        notifyScene((byte)37, index);
                        notifyScene((byte)35, index);
                        notifyScene((byte)38, index);
                        notifyScene((byte)39, index);
                        notifyScene((byte)34, index);
                        notifyScene((byte)29, index);
                        notifyScene((byte)28, index);
                        notifyScene((byte)47, index);
                        if (index == 51) {
                           this.stateManager.pendingState++;
                        }
                     }
                  }

                  if (this.stateManager.pendingState == 16) {
                     ItemPopup.loadInfoTable();
                  }

                  // dataReady is cleared at the same step as the notify loop, after that loop has
                  // finished.
                  if (this.stateManager.pendingState == 14) {
                     dataReady = false;
                  }

                  // Steps 19, 20 and 22 run in this order: level data first, then the HUD stage
                  // for the same levelId, then population, which may rely on the first two.
                  if (this.stateManager.pendingState == 19) {
                     this.stateManager.initLevel(LevelManager.levelId);
                  }

                  if (this.stateManager.pendingState == 20) {
                     LevelManager.hud.loadStage(LevelManager.levelId);
                  }

                  if (this.stateManager.pendingState == 22) {
                     this.stateManager.populateLevel();
                  }

                  // The info table loaded at step 16 is held only until this step, so it covers
                  // initLevel and populateLevel.
                  if (this.stateManager.pendingState == 25) {
                     ItemPopup.releaseInfoTable();
                  }

                  // lowMemory acts as a one-shot skip: when it is set, the info screen load is
                  // skipped once and the flag is cleared for the next load.
                  if (this.stateManager.pendingState == 26) {
                     if (!LevelManager.lowMemory) {
                        this.loadInfoScreen((byte)5);
                     } else {
                        LevelManager.lowMemory = false;
                     }
                  }

                  // Only some levels load a portrait image; the others leave headSmrImage and
                  // headXiaoyingImage as they were.
                  if (this.stateManager.pendingState == 27) {
                     switch (LevelManager.levelId) {
                        case 1:
                        case 21:
                        case 40:
                           headSmrImage = loadImageFile("res_else.bmi", "head_smr");
                           break;
                        case 26:
                        case 31:
                           headXiaoyingImage = loadImageFile("res_else.bmi", "head_xiaoying");
                           break;
                        default:
                           break;
                     }
                  }

                  if (this.stateManager.pendingState == 28) {
                     for (int index = 0; index < levelMap.length; index++) {
                        applySetting(index);
                     }
                  }

                  // Closes any menu overlay left open so that settings, help or about never show
                  // up when the battle starts.
                  if (this.stateManager.pendingState == 29) {
                     this.confirmOpen2 = false;
                     this.blinkStopped = false;
                     this.downHeld = false;
                  }

                  // A single increment after all checks keeps the rule of exactly one step per
                  // frame.
                  this.stateManager.pendingState++;
               } else {
                  // Loading is complete once pendingState reaches 32. Level 16 goes straight into
                  // battle with autoPlay off; every other level goes to the intro state 33.
                  this.freeState((byte)30);
                  if (LevelManager.levelId != 16) {
                     this.loadState((byte)33);
                  } else {
                     autoPlay = false;
                     this.stateManager.changeState((byte)31);
                  }
               }
               break;
            case 31:
               // The camera is updated before anything below converts world coordinates with
               // offsetFromCameraX and offsetFromCameraY.
               this.stateManager.updateCamera();
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               // The world layer (backdrop, map, NPCs, boulders and tile map) is skipped while the
               // spark is active, or while the arrow is active with an action other than 1.
               if (!LevelManager.spark.isActive() && (!LevelManager.arrow.isActive() || LevelManager.arrow.action == 1)) {
                  switch (LevelManager.levelId) {
                     case 1:
                     case 11:
                     case 12:
                        // The backdrop's vertical offset depends on the level (0, 24 or 96 world
                        // pixels); other levels draw no backdrop image.
                        GraphicsUtil.drawImageAt(graphics, iconOk, 0, LevelManager.offsetFromCameraY(0));
                        break;
                     case 15:
                        GraphicsUtil.drawImageAt(graphics, iconOk, 0, LevelManager.offsetFromCameraY(24));
                        break;
                     case 16:
                        GraphicsUtil.drawImageAt(graphics, iconOk, 0, LevelManager.offsetFromCameraY(96));
                        break;
                     default:
                        break;
                  }

                  LevelManager.viewport.paint(graphics);
                  if (LevelManager.npcCount > 0) {
                     for (int index = 0; index < LevelManager.npcs.length; index++) {
                        if (LevelManager.npcs[index].isActive()) {
                           LevelManager.npcs[index].paint(graphics);
                        }
                     }
                  }

                  if (LevelManager.rockCount > 0) {
                     for (int index = 0; index < LevelManager.boulders.length; index++) {
                        if (LevelManager.boulders[index].isActive()) {
                           LevelManager.boulders[index].paint(graphics);
                        }
                     }
                  }

                  LevelManager.tileMap.draw(graphics);
               }

               // The fade is applied after the world layer but before the HUD background and
               // actors, so it covers only the world.
               this.drawFade(graphics);
               LevelManager.hud.paintBackground(graphics);
               if (LevelManager.propCount > 0) {
                  for (int index = 0; index < LevelManager.props.length; index++) {
                     if (LevelManager.props[index].isActive()) {
                        LevelManager.props[index].paint(graphics);
                     }
                  }
               }

               if (LevelManager.specialCount > 0 && LevelManager.specialActor.isActive() && LevelManager.specialActor.action != 21) {
                  LevelManager.specialActor.paint(graphics);
               }

               switch (LevelManager.levelId) {
                  case 1:
                  case 12:
                  case 26:
                  case 31:
                     if (LevelManager.stageProp.isActive()) {
                        LevelManager.stageProp.paint(graphics);
                     }
                     break;
                  default:
                     break;
               }

               if (LevelManager.enemyCount > 0) {
                  for (int index = 0; index < LevelManager.enemies.length; index++) {
                     if (LevelManager.enemies[index].isActive()) {
                        LevelManager.enemies[index].paint(graphics);
                     }
                  }
               }

               if (LevelManager.specialCount > 0 && LevelManager.specialActor.isActive() && LevelManager.specialActor.action == 21) {
                  LevelManager.specialActor.updateFrame();
                  LevelManager.specialActor.paint(graphics);
               }

               if (LevelManager.pickupCount > 0) {
                  for (int index = 0; index < LevelManager.pickups.length; index++) {
                     if (LevelManager.pickups[index].isVisible()) {
                        LevelManager.pickups[index].paint(graphics);
                     }
                  }
               }

               if (LevelManager.player.isActive()) {
                  LevelManager.player.paint(graphics);
               }

               if (LevelManager.playerEffect.isActive()) {
                  LevelManager.playerEffect.paint(graphics);
               }

               if (LevelManager.spark.isActive()) {
                  // Spark kinds 21 to 32 get a filled 74x176 box behind them, centred on the
                  // spark's x and reaching 176 pixels up from its y.
                  switch (LevelManager.spark.kind) {
                     case 21:
                     case 22:
                     case 23:
                     case 24:
                     case 25:
                     case 26:
                     case 27:
                     case 28:
                     case 29:
                     case 30:
                     case 31:
                     case 32:
                        GraphicsUtil.fillBox(
                           graphics, LevelManager.offsetFromCameraX(LevelManager.spark.worldX) - 37, LevelManager.offsetFromCameraY(LevelManager.spark.worldY) - 176, 74, 176, 16316664
                        );
                        break;
                     default:
                        break;
                  }

                  LevelManager.spark.paint(graphics);
               }

               if (LevelManager.arrow.isActive()) {
                  LevelManager.arrow.paint(graphics);
               }

               for (int index = 0; index < LevelManager.projectiles.length; index++) {
                  if (LevelManager.projectiles[index].isActive()) {
                     LevelManager.projectiles[index].paint(graphics);
                  }
               }

               if (LevelManager.frontEffect.isActive()) {
                  LevelManager.frontEffect.paint(graphics);
               }

               if (LevelManager.upperEffect.isActive()) {
                  LevelManager.upperEffect.paint(graphics);
               }

               if (LevelManager.topEffect.isActive()) {
                  LevelManager.topEffect.paint(graphics);
               }

               if (!LevelManager.spark.isActive() && (!LevelManager.arrow.isActive() || LevelManager.arrow.action != 0) && LevelManager.markerCount > 0) {
                  for (int index = 0; index < LevelManager.markers.length; index++) {
                     if (LevelManager.markers[index].isActive()) {
                        LevelManager.markers[index].paint(graphics);
                     }
                  }
               }

               if (LevelManager.overlayCount > 0) {
                  for (int index = 0; index < LevelManager.overlays.length; index++) {
                     if (LevelManager.overlays[index].isActive()) {
                        LevelManager.overlays[index].paint(graphics);
                     }
                  }
               }

               // floating damage numbers: x, y, value, timer, active
               for (int index = 0; index < LevelManager.damageNumbers.length; index++) {
                  // The timer in column 3 runs 5 down to 0. At 5 the value is drawn with the large
                  // digits and rises 2 pixels; at 4 and 3 it stays still; at 2 and 1 it switches
                  // to the small digits and rises 10 pixels per frame; at 0 the slot is turned
                  // off.
                  if (LevelManager.damageNumbers[index][4] == 1) {
                     if (LevelManager.damageNumbers[index][3] < 1) {
                        LevelManager.damageNumbers[index][4] = 0;
                     } else if (LevelManager.damageNumbers[index][3] < 3) {
                        GraphicsUtil.drawNumber(
                           graphics,
                           this.imgPanel,
                           LevelManager.damageNumbers[index][2],
                           LevelManager.offsetFromCameraX(LevelManager.damageNumbers[index][0]),
                           LevelManager.offsetFromCameraY(LevelManager.damageNumbers[index][1]),
                           10,
                           11,
                           0,
                           false,
                           1
                        );
                        LevelManager.damageNumbers[index][3]--;
                        LevelManager.damageNumbers[index][1] -= 10;
                     } else if (LevelManager.damageNumbers[index][3] < 5) {
                        GraphicsUtil.drawNumber(
                           graphics,
                           this.imgButton,
                           LevelManager.damageNumbers[index][2],
                           LevelManager.offsetFromCameraX(LevelManager.damageNumbers[index][0]),
                           LevelManager.offsetFromCameraY(LevelManager.damageNumbers[index][1]),
                           15,
                           14,
                           0,
                           false,
                           1
                        );
                        LevelManager.damageNumbers[index][3]--;
                     } else if (LevelManager.damageNumbers[index][3] < 6) {
                        GraphicsUtil.drawNumber(
                           graphics,
                           this.imgButton,
                           LevelManager.damageNumbers[index][2],
                           LevelManager.offsetFromCameraX(LevelManager.damageNumbers[index][0]),
                           LevelManager.offsetFromCameraY(LevelManager.damageNumbers[index][1]),
                           15,
                           14,
                           0,
                           false,
                           1
                        );
                        LevelManager.damageNumbers[index][3]--;
                        LevelManager.damageNumbers[index][1] -= 2;
                     }
                  }
               }

               // bonusStage counts down every frame: values 1 and 2 use the larger imgFrame
               // digits, and 0 or below uses the imgButton digits. bonusTimer clears bonusValue
               // once it drops below zero.
               if (bonusValue > 0) {
                  if (bonusStage < 1) {
                     GraphicsUtil.drawNumber(graphics, this.imgButton, bonusValue, 150, GameCanvas2.canvasHeight / 4 - 32, 15, 14, 0, false, 2);
                     GraphicsUtil.drawImageAt(graphics, this.imgIcon, 158, 41);
                  } else if (bonusStage < 3) {
                     GraphicsUtil.drawNumber(graphics, this.imgFrame, bonusValue, 150, GameCanvas2.canvasHeight / 4 - 34, 20, 19, 0, false, 2);
                     GraphicsUtil.drawImageAt(graphics, this.imgIcon, 158, 41);
                  }

                  bonusStage--;
                  if (--bonusTimer < 0) {
                     bonusValue = 0;
                  }
               }

               // level 40: point towards the distant enemy
               if (LevelManager.levelId == 40
                  && LevelManager.distance(LevelManager.player, LevelManager.enemies[0]) > GameCanvas2.canvasWidth / 2
                  && !LevelManager.hud.isActive()) {
                  // The pointer appears at the right edge when the enemy is to the right, and
                  // otherwise appears mirrored at the left edge. menuCursor goes 0 to 2 to 4 and
                  // then, since 4 + 2 is not below 5, back to 0.
                  if (LevelManager.player.posX < LevelManager.enemies[0].posX) {
                     GraphicsUtil.drawImageAt(graphics, adValue, GameCanvas2.canvasWidth - 10 - adValue.getWidth() - this.menuCursor, GameCanvas2.canvasHeight / 2 - 20);
                  } else {
                     GraphicsUtil.drawImageTransformed(graphics, adValue, 10 + this.menuCursor, GameCanvas2.canvasHeight / 2 - 20, (byte)2);
                  }

                  if (this.menuCursor + 2 < 5) {
                     this.menuCursor += 2;
                  } else {
                     this.menuCursor = 0;
                  }
               }

               if (LevelManager.banner.isActive()) {
                  LevelManager.banner.paint(graphics);
               }

               LevelManager.hud.paint(graphics);
               // The health and energy bars are drawn only while the HUD is inactive; each bar is
               // a fill plus layered outline lines and an end cap image.
               if (!LevelManager.hud.isActive()) {
                  int upperWidth = barWidthBase + barWidthExtra;
                  int lowerWidth = colorB + colorD;
                  graphics.setColor(4007726);
                  graphics.fillRect(27, 7, lowerWidth, 10);
                  graphics.setColor(3545355);
                  graphics.drawLine(27, 7, lowerWidth + 27, 7);
                  graphics.setColor(16250836);
                  graphics.drawLine(27, 8, lowerWidth + 27, 8);
                  graphics.setColor(11623685);
                  graphics.drawLine(27, 9, lowerWidth + 27, 9);
                  graphics.setColor(0);
                  graphics.drawLine(27, 10, lowerWidth + 27, 10);
                  GraphicsUtil.drawImageAt(graphics, this.hpBarImage, lowerWidth + 27, 7);
                  graphics.setColor(0);
                  graphics.drawLine(27, 14, lowerWidth + 27, 14);
                  graphics.setColor(16250836);
                  graphics.drawLine(27, 15, lowerWidth + 27, 15);
                  graphics.setColor(11623685);
                  graphics.drawLine(27, 16, lowerWidth + 27, 16);
                  graphics.setColor(0);
                  graphics.drawLine(27, 17, lowerWidth + 27, 17);
                  // Fill length = energy * barLength / maxEnergy, multiplied first to keep integer
                  // precision. With energy 30, maxEnergy 120 and a bar of 80 this gives 20 pixels.
                  // maxEnergy must not be zero, or the division throws ArithmeticException.
                  int energyWidth = LevelManager.player.energy * lowerWidth / LevelManager.player.maxEnergy;
                  graphics.setColor(1083348);
                  graphics.fillRect(27, 11, energyWidth, 3);
                  graphics.setColor(4007726);
                  graphics.fillRect(31, 4, upperWidth, 3);
                  graphics.setColor(3545355);
                  graphics.drawLine(27, 0, upperWidth + 31, 0);
                  graphics.setColor(16250836);
                  graphics.drawLine(27, 1, upperWidth + 31, 1);
                  graphics.setColor(11623685);
                  graphics.drawLine(27, 2, upperWidth + 31, 2);
                  graphics.setColor(0);
                  graphics.drawLine(27, 3, upperWidth + 31, 3);
                  graphics.setColor(0);
                  graphics.drawLine(27, 7, upperWidth + 31, 7);
                  graphics.setColor(16250836);
                  graphics.drawLine(27, 8, upperWidth + 31, 8);
                  graphics.setColor(11623685);
                  graphics.drawLine(27, 9, upperWidth + 31, 9);
                  graphics.setColor(0);
                  graphics.drawLine(27, 10, upperWidth + 31, 10);
                  GraphicsUtil.drawImageAt(graphics, this.hpBarImage, upperWidth + 31, 0);
                  // Same scaling for health: hp 45 of maxHp 90 on a 60-pixel bar fills 30 pixels.
                  // maxHp must be non-zero.
                  int hpWidth = LevelManager.player.hp * upperWidth / LevelManager.player.maxHp;
                  graphics.setColor(7066640);
                  graphics.fillRect(31, 4, hpWidth, 3);
                  GraphicsUtil.drawImageAt(graphics, this.arrowIcon, 31, 13);
                  // background holds 12 digit cells side by side, so the cell width is its width /
                  // 12.
                  GraphicsUtil.drawNumber(graphics, background, bestScore, 44, 20, background.getWidth() / 12, background.getHeight(), 0, false, 0);
                  if (LevelManager.hudIcon.isActive()) {
                     LevelManager.hudIcon.paint(graphics);
                  }

                  GraphicsUtil.drawImageAt(graphics, headImage, -4, -16);

                  // Rows with a non-zero timer draw a 3-pixel-high flash. The timer picks one of
                  // seven colours, from 6 down to 0 and below, and drops by one each frame. A row
                  // below zero that is the last row resets the table to one zeroed row.
                  for (int index = 0; index < bossTable.length; index++) {
                     if (bossTable[index][3] != 0) {
                        if (bossTable[index][3] < 1) {
                           graphics.setColor(130, 0, 0);
                           if (index == bossTable.length - 1) {
                              bossTable = null;
                              bossTable = new int[1][4];
                           }
                        } else if (bossTable[index][3] < 2) {
                           graphics.setColor(155, 51, 51);
                        } else if (bossTable[index][3] < 3) {
                           graphics.setColor(180, 102, 102);
                        } else if (bossTable[index][3] < 4) {
                           graphics.setColor(205, 153, 153);
                        } else if (bossTable[index][3] < 5) {
                           graphics.setColor(230, 204, 204);
                        } else if (bossTable[index][3] < 6) {
                           graphics.setColor(155, 255, 255);
                        } else if (bossTable[index][3] < 7) {
                           graphics.setColor(255, 255, 255);
                        }

                        graphics.fillRect(bossTable[index][0], bossTable[index][1], bossTable[index][2], 3);
                        bossTable[index][3]--;
                     }
                  }

                  this.drawHudExtras(graphics);
               }

               if (inMenu && !this.confirmOpen2 && !this.blinkStopped) {
                  this.drawMenu(graphics);
               }

               if (this.confirmOpen2) {
                  this.drawSettings(graphics);
               }

               if (this.blinkStopped) {
                  this.drawHelp(graphics);
               }

               // scrolling or centred message bar
               if (!inMenu && !this.confirmOpen2 && !this.blinkStopped) {
                  if (messageActive && messageReady()) {
                     GraphicsUtil.fillBox(graphics, 0, 70, GameCanvas2.canvasWidth, GameCanvas2.fontHeight + 2, 0);
                     switch (messageAlign) {
                        case 0:
                           GraphicsUtil.drawText(graphics, messageText, delayC, 70 + (GameCanvas2.fontHeight + 2) / 2 - GameCanvas2.fontHeight / 2, 16777215, 0);
                           // Scroll end, worked example: with messageMargin 10, delayA 100 and
                           // delayB 3, the text moves left 3 pixels per frame and is cleared once
                           // its x drops below -90.
                           if ((delayC -= delayB) < -delayA + messageMargin) {
                              messageVisible = false;
                              messageText = null;
                           }

                           // Black boxes are drawn over both side margins after the text, so the
                           // scrolling text appears cut off inside the margins.
                           GraphicsUtil.fillBox(graphics, 0, 70, messageMargin, GameCanvas2.fontHeight + 2, 0);
                           GraphicsUtil.fillBox(graphics, GameCanvas2.canvasWidth - messageMargin, 70, messageMargin, GameCanvas2.fontHeight + 2, 0);
                           break;
                        case 1:
                           GraphicsUtil.drawText(
                              graphics, messageText, GameCanvas2.canvasWidth / 2, 70 + (GameCanvas2.fontHeight + 2) / 2 - GameCanvas2.fontHeight / 2, 16777215, 17
                           );
                           // Centred text stays until delayE exceeds delayF; for example, delayE
                           // starting at 0 with delayF 40 shows the text for 41 frames.
                           if (delayE > delayF) {
                              messageVisible = false;
                              messageText = null;
                              break;
                           }

                           delayE++;
                           break;
                        default:
                           break;
                     }
                  }
               }

               if (exitPending && !battleOver) {
                  this.drawExitConfirm(graphics);
               }

               if (LevelManager.hud != null && !LevelManager.hud.isActive()) {
                  this.drawBlinkIcon(graphics);
               }

               // Game logic runs from inside painting, after the frame is drawn, and only when no
               // quit, exit or battle-end flag is set. The game therefore advances at the repaint
               // rate.
               if (!slideOutQuit && !exitRequested && !battleOver) {
                  this.updateGame();
               }

               // With battleOver set, the slide transition is drawn instead of the game advancing.
               // The skip path in state 33 relies on this by setting battleOver before entering
               // state 31.
               if (battleOver) {
                  this.drawSlideTransition(graphics);
               }
               break;
            case 32:
               // The map screen is drawn first and the upgrade logic runs after it in the same
               // frame.
               this.drawMapScreen(graphics);
               this.updateUpgrades();
               break;
            case 33:
               // The listed levels skip the intro screen. They close the dialog, turn autoPlay
               // off, set battleOver and battleReady, free state 33 and enter battle straight
               // away.
               switch (LevelManager.levelId) {
                  case 13:
                  case 14:
                  case 16:
                  case 17:
                  case 22:
                  case 23:
                  case 24:
                  case 25:
                  case 26:
                  case 32:
                  case 33:
                  case 34:
                  case 35:
                  case 36:
                  case 37:
                  case 38:
                  case 39:
                  case 40:
                     dialogOpen = false;
                     autoPlay = false;
                     battleOver = true;
                     battleReady = true;
                     this.freeState((byte)33);
                     this.stateManager.changeState((byte)31);
                     break;
                  default:
                     this.drawIntroScreen(graphics);
                     this.updateTransition();
                     break;
               }
               break;
            case 34:
               // The paged text is drawn four lines at a time and scrolled only while dialogOpen
               // is set; completeTransition runs every frame either way.
               if (dialogOpen) {
                  this.subMenu.paintLines(graphics, 4);
                  this.subMenu.stepScroll();
               }

               this.completeTransition();
               break;
            default:
               break;
         }
      }

      // Soft-key labels are drawn last, after any state or the paused notice, so they always stay
      // visible.
      this.drawButtons(graphics);
      // throttleFrame runs after all drawing and logic, so any delay it adds falls between frames.
      if (frameLocked) {
         throttleFrame();
      }
   }
}
