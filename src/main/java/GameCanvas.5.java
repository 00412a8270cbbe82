/*
 * Runs one game screen on a MIDP Canvas. Each frame, updateGame advances the hero, sprites, coins,
 * effects and NPCs held in LevelManager, refills energy and counts down item cooldowns. State
 * changes are drawn as overlays: a tiled fade (setFade or startFade, then drawFade every frame)
 * and an eight-stripe wipe, driven by the static flags battleReady, exitRequested, slideOutQuit
 * and gameOver. Upgrades are bought by moving bestScore into layerTable until a level's target is
 * met; levelMap then advances and applySetting recomputes the values that depend on it. Most state
 * is static so that other classes can set these flags and tables directly.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable{
	private LevelManager stateManager;
	/**
	 * Width of each of the eight stripes that drawStripeTransition paints across the screen.
	 */
	private static int stripeWidth;
	private PagedText menu;
	private PagedText subMenu;
	public static SpriteLoader[] loaders;
	public static int coinCount;
	public static int frameCount;
	public static int extraCount;
	public static int frameCount2;
	public static boolean autoPlay;
	public static int keyCode;
	private Image effGradual;
	public static Image background;
	private Image chooseSkillBox;
	private Image chooseSkillIcon;
	private byte menuIndex;
	private static int selection;
	public static boolean inMenu;
	public static int[] enemyArray;
	public static int[] upgradeCosts;
	public static int[] cooldowns;
	public static int[] bankLevels;
	public static int[] offsetTable;
	public static int[] animTable;
	public static int[] heightTable;
	public static int[] buildCosts;
	public static int[] colorTable;
	public static int[] fireRates;
	public static int[] coolDownValues;
	public static int[] damages;
	public static int[] clipTable;
	public static int[] maskTable;
	private byte currentItem;
	/**
	 * One row per item id: column 0 is the current level and column 1 the maximum level, as
	 * updateUpgrades buys only while [0] < [1]; row 3's level indexes cooldowns, row 2's level
	 * indexes upgradeCosts.
	 */
	public static int[][] levelMap;
	/**
	 * Purchase progress per item, filled toward 200 + 100 * current level and reset to 0 after a
	 * level is bought.
	 */
	public static int[] layerTable; 
	public static int bestScore;
	private boolean fireHeld2;
	private int cursorPos;
	public static boolean gameRunning;
	public static boolean battleOver;
	public static Image cursorImage;
	public static Image buttonImage;
	public static Image blinkIcon;
	public static Image arrowImage;
	private byte idleTicks;
	/**
	 * Ranges 0..3: step 1 and step 2 tile different 24-pixel columns of effGradual, step 3 fills
	 * the screen black, and step 0 draws nothing.
	 */
	private static byte fadeStep;
	public static boolean active;
	/**
	 * A value of 1 moves fadeStep up toward 3, a value of 2 moves it down toward 0, and any other
	 * value holds it.
	 */
	private static byte fadeDirection;
	private static final int gridCols;
	private static final int gridRows;
	private int tickCounter;
	private boolean blinkStopped;
	private byte inputMode;
	public static Image helpKeyImage;
	public static Image helpNumImage;
	public static Image frameImage;
	public static Image badgeImage;
	private static boolean blinking;
	private static int blinkTick;
	public static boolean exitPending;
	/**
	 * Moves between -8 (stripes fully closed, each stripeWidth + 8 wide) and stripeWidth (stripes
	 * fully open, zero width).
	 */
	private int stripeOffset;
	public static boolean battleReady;
	public static boolean slideOutQuit;
	public static boolean exitRequested;
	public static boolean gameOver; 
	public static int barWidthBase;
	public static int barWidthExtra;
	/**
	 * Per upgrade slot: itemFlags marks a slot as ready, gainedItems is the remaining cooldown
	 * counter, and itemLimits is the counter's full value, used to size the refill bar.
	 */
	private boolean[] itemFlags;
	private int[] gainedItems;
	private int[] itemLimits;
	/**
	 * Counts 0..10, so energy is refilled once every 11 passes through the gated section of
	 * updateGame.
	 */
	private byte incomeTimer;
	/**
	 * Rows of four ints; addBonusItem replaces the array with a copy that is one row longer.
	 */
	private static int[][] bossTable;
	private Image arrowIcon;
	private int autoScrollLimit;
	private int cursorY;
	private int cooldown;
	public static boolean dialogOpen;
	public static boolean debugMode2;
	
	/** Loads the sprite data of the given slot only when it matches the expected id. */
	private static void updateActorIfMatch(byte id, int expected) {
		if(id==expected) {
			loaders[id].load(id);
		}
	}
	
	public static void setSelection(int value) {
		selection = value;
	}
	
	private void updateTransition() {
		// The dialog counts as finished once subMenu has paged to its end (position == length);
		// the null check covers the case where no sub menu exists.
		if(dialogOpen&&subMenu!=null&&subMenu.position==subMenu.length) {
			if(debugMode2)closeMusic();
			dialogOpen=false;
		}

		switch(LevelManager.levelId) {
			case 12:
				// Level 12 ends the battle only after the dialog has closed by itself, while the
				// levels in the next group force the dialog shut and end at once.
				if(!dialogOpen){
					gameRunning = false;
					battleOver = true;
					battleReady = true;
					freeState((byte)33);
					stateManager.changeState((byte)31);
				}
				break;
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
				dialogOpen=false;
				gameRunning=false;
				battleOver=true;
				
				
				battleReady=true;
				freeState((byte)33);
				stateManager.changeState((byte)31);
				break;
			default:break;
		}
	}
	
	private void completeTransition() {
		// Once the dialog text is fully paged, clears the dialog and game-over flags and loads
		// state 11.
		if(dialogOpen&&subMenu.position==subMenu.length) {
			if(debugMode2)closeMusic();
			
			dialogOpen=false;
			gameOver=false;			
			loadState((byte)11);
		}
	}
	
	private void updateGame() {
		// The level tick runs even while a menu is open or the battle has ended; every other step
		// below is skipped in those cases.
		LevelManager.tick();
		
		if(inMenu||battleOver)return;
		LevelManager.hud.update();		
		// A blocking HUD freezes all gameplay updates for this frame after the HUD itself has
		// updated.
		if(LevelManager.hud.isBlocking())return;
		
		if(cooldown>0)cooldown--;
			
		idleTicks++;
		if(idleTicks>300) {
			LevelManager.respawnOffscreen();

			idleTicks=0;
		}
			
		// The hero acts only while the orb is inactive or in a non-zero state, so an active orb in
		// state 0 holds the hero and arrow still.
		if(!LevelManager.orb.isActive()||LevelManager.orb.getState()!=0){
			if(LevelManager.hero.isActive()) {
				LevelManager.hero.act();
					
				// Key 12 or key 4 starts action 11, but only when the hero is idle and no HUD is
				// showing.
				if(Device.isKeyTriggered(12,1)
					||Device.isKeyTriggered(4,1)
				){					
					if(LevelManager.hero.isActive()
						&&!LevelManager.hero.busy&&!LevelManager.hud.isShowing()){
						LevelManager.hero.setAction((byte)11);
					}
				}
			}
			if(LevelManager.arrow.isActive())
				LevelManager.arrow.update();
		}
		if(LevelManager.star.isActive())
			LevelManager.star.update();
		if(LevelManager.spark.isActive())
			LevelManager.spark.update();
		if(LevelManager.sky.isActive())
			LevelManager.sky.update();
		
		LevelManager.viewport.step(100L);
		
		if(LevelManager.hudCount>0){
			for(int i=0;i<LevelManager.hudSprites.length;i++){
				if(LevelManager.hudSprites[i].isActive()){
					LevelManager.hudSprites[i].update();
				}
			}
		}
		
		if(LevelManager.ring.isActive())
			LevelManager.ring.update();
			
		for(int i=0;i<LevelManager.coins.length;i++) {
			if(LevelManager.coins[i].isActive())
				LevelManager.coins[i].update();
		}
		
		for(int i=0;i<LevelManager.debris.length;i++) {
			if(LevelManager.debris[i].isActive())
				LevelManager.debris[i].update();
		}
			
		if(LevelManager.coin.isActive())
			LevelManager.coin.update();

		if(LevelManager.orb.isActive())
			LevelManager.orb.update();
			
		// Actors, the gem, energy refill, item cooldowns, the companion, the key and particles all
		// pause while the spark is active or the arrow is active in state 0.
		if(!LevelManager.spark.isActive()&&(!LevelManager.arrow.isActive()||LevelManager.arrow.state!=0)){

			if(LevelManager.slotCount>0){
				for(int i=0;i<LevelManager.actors.length;i++){
					if(LevelManager.actors[i].isActive()){
						LevelManager.actors[i].act();
					}
				}
			}
			
			if(LevelManager.gem.isActive())
				LevelManager.gem.update();
			
			// regenerate energy every 10 ticks
			if(incomeTimer==10){
				if(LevelManager.hero.energy<LevelManager.hero.maxEnergy){
					// The refill amount comes from cooldowns at the row-3 level and is clamped to
					// the maximum, e.g. energy 95, max 100, gain 10 gives 100 rather than 105.
					if(LevelManager.hero.energy+cooldowns[levelMap[3][0]]<=LevelManager.hero.maxEnergy)
						LevelManager.hero.energy+=cooldowns[levelMap[3][0]];
					else LevelManager.hero.energy=LevelManager.hero.maxEnergy;
				}
				incomeTimer=0;
			}else incomeTimer++;
			
			// count down item cooldowns and re-enable items that are ready
			for(int i=0;i<itemFlags.length;i++){
				// Each counter falls to the floor given by upgradeCosts at the row-2 level rather
				// than to 0. At the floor, the slot is marked ready once and its coin sprite
				// restarts at frame 0 with animation 1; e.g. floor 20, counter 25 means five more
				// ticks.
				if(gainedItems[i]-upgradeCosts[levelMap[2][0]]>0){
					gainedItems[i]--;
				}
				else if(!itemFlags[i]){
					itemFlags[i]=true;
					LevelManager.coins[i].frame=0;
					LevelManager.coins[i].setAnimation(1);
					LevelManager.coins[i].state = 0;
					LevelManager.coins[i].setActive(true);
				}
			}
			
			// Only levels 1, 12, 26 and 31 run the companion.
			switch (LevelManager.levelId) {
				case 1:
				case 12:
				case 26:
				case 31:
				if (LevelManager.companion.isActive()) {
					LevelManager.companion.act();
				}
				break;
			default:
			}

			// The key updates only when hasKey is positive, and it freezes in state 21.
			if (LevelManager.hasKey > 0 && LevelManager.key.isActive() && LevelManager.key.state!=21)
				LevelManager.key.update();
			
			if (LevelManager.particleCount > 0) {
				for (int i = 0; i < LevelManager.particles.length; i++) {
					if (LevelManager.particles[i].isActive())
						LevelManager.particles[i].update();
				}
			}
		}
		
		// Effects, boulders and NPCs update even while the spark/arrow gate above is closed.
		if (LevelManager.effectCount > 0)
			for (int i = 0; i < LevelManager.effects.length; i++) {
				if (LevelManager.effects[i].isActive())
					LevelManager.effects[i].update();
			}

		if (LevelManager.rockCount > 0)
			for (int i = 0; i < LevelManager.boulders.length; i++) {
				if (LevelManager.boulders[i].isActive())
					LevelManager.boulders[i].update();
			}
				
		if (LevelManager.npcCount > 0)
			for (int i = 0; i < LevelManager.npcs.length; i++){
				// NPCs freeze while the hero is in action 16.
				if (LevelManager.npcs[i].isActive()&&LevelManager.hero.action!=16)
					LevelManager.npcs[i].update();
			}

		LevelManager.tileMap.refresh();
	}
	
	private void updateUpgrades() {
		int step=0;
		/** 购买 */
		if (!inMenu&&bestScore > 0&&fireHeld2) {
			if((step=(200+(100*levelMap[currentItem][0]))/20)>bestScore){
				step=bestScore;
			}
			if (levelMap[currentItem][0] < levelMap[currentItem][1]) {
				// Only item ids 0 to 10 can be bought; other ids still advance cursorPos without
				// spending.
				switch (currentItem) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
		
					if (GameCanvas.layerTable[currentItem] < 200 + (100 * levelMap[currentItem][0])) {
						if(GameCanvas.layerTable[currentItem]+step<=200 + (100 * levelMap[currentItem][0])){
							GameCanvas.layerTable[currentItem] += step;
							GameCanvas.bestScore-=step;
						}else{
							// Trims the step to what the target still needs, e.g. progress 290,
							// step 15 and target 300 spends only 10.
							step-=GameCanvas.layerTable[currentItem]+step-(200 + (100 * levelMap[currentItem][0]));
							GameCanvas.bestScore-=step;
							GameCanvas.layerTable[currentItem] =200 + (100 * levelMap[currentItem][0]);
						}
						// When the target is reached, holding stops, the level rises and
						// applySetting refreshes dependent values. Progress resets only if more
						// levels remain, so a maxed item keeps a full bar.
						if (GameCanvas.layerTable[currentItem] == 200 + (100 * levelMap[currentItem][0])) {
							this.fireHeld2 = false;
							levelMap[currentItem][0]++;
							applySetting(currentItem);
							if (levelMap[currentItem][0] < levelMap[currentItem][1]) 
								GameCanvas.layerTable[currentItem] = 0;
						}
					}
					break;

				default:
					break;
				}
				cursorPos++;
			}
		}
		
		menu.update();
		// autoScrollLimit becomes 42 once cursorY passes 20, and cursorY advances only while no
		// dialog is open.
		if(cursorY>20)autoScrollLimit=42;
		if(!dialogOpen)cursorY++;
	}
	
	/**应用设置*/
	public static void applySetting(int itemId){
		// Item 0 turns autoPlay on at any level above 0. Item 5 is capped at level 3 (and max 3)
		// and maps levels 0, 1, 2 and 3 to frameCount2 values 1, 2, 4 and 4, which are copied to
		// the hero's pierceCount when a hero exists. Items 1 to 4 change nothing here.
		switch (itemId) {
			case 0:
				if(levelMap!=null){
					if(levelMap[0][0]>0) autoPlay=true;
					else autoPlay=false;
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				break;
			case 5:
				if(levelMap!=null){
					if(GameCanvas.levelMap[5][0]>3){
						GameCanvas.levelMap[5][0]=3;
						GameCanvas.levelMap[5][1]=3;
					}
					switch(GameCanvas.levelMap[5][0]){
						case 0:GameCanvas.frameCount2=1;break;
						case 1:GameCanvas.frameCount2=2;break;
						case 2:GameCanvas.frameCount2=4;break;
						case 3:GameCanvas.frameCount2=4;break;
					}
					if(LevelManager.hero!=null){
						LevelManager.hero.pierceCount=GameCanvas.frameCount2;
					}
				}
				break;
	
				default:break;
		}
	}
	
	/** 渐释图形 */
	/**进场效果*/
	private void drawFade(Graphics g){
		// Draws the current step first and advances it afterwards, so a fade with direction 1
		// shows steps 0, 1, 2 and 3 on successive frames and then stays black.
		if(active){
			switch(fadeStep){
				case 1:
					for(int r=0;r<gridRows;r++){
						for(int c=0;c<gridCols;c++){
							// Source x 24 selects the second 24x24 tile of effGradual for step 1,
							// and source x 0 selects the first tile for step 2.
							GraphicsUtil.drawImageClip(g,effGradual,c*24,r*24,24,0,24,24);
						}
					}
					break;
				case 2:
					for(int r=0;r<gridRows;r++){
						for(int c=0;c<gridCols;c++){
							GraphicsUtil.drawImageClip(g,effGradual,c*24,r*24,0,0,24,24);
						}
					}
					break;
				case 3:
					g.setColor(0);
					g.fillRect(0,0,Device.canvasWidth,Device.canvasHeight);
			}
			
			switch(fadeDirection){
				case 1:
					if(fadeStep<3)
						fadeStep++;
					break;
				case 2:
					if(fadeStep>0)
						fadeStep--;
			}
		}
	}
	/**
	 * Sets the starting step for the direction: direction 1 starts clear at 0 and darkens,
	 * direction 2 starts black at 3 and reveals.
	 */
	public static void setFade(boolean a,byte b){
		active=a;
		fadeDirection=b;
		switch(fadeDirection){
			case 1:
				fadeStep=0;
				break;
			case 2:
				fadeStep=3;
				break;
		}				
	}		
	/**
	 * Fixes the fade at startStep with direction 0, so drawFade keeps redrawing that step. A start
	 * step of 0 turns the fade off through setFade(false, 0).
	 */
	public static void startFade(byte stepOffset, byte startStep) {
		active = true;
		fadeDirection = 0;
		switch(0){
		case 0:
			fadeStep=startStep;
			if(startStep==0){
				setFade(false, startStep);
			}
			break;
		case 1:
			fadeStep=0;
			break;
		case 2:
			fadeStep=3;
			break;
		}		
	}
	
	private void drawSettings(Graphics g) {
		drawPanel(g,4,63,Device.canvasWidth-8,92);
		g.setColor(0x444444);
		g.drawLine(18,89,Device.canvasWidth-36,89);
		String[] sets= new String[]{
				"设置","声音　","文字速度　"
		};
		// Each label is centred by subtracting half its measured width from the screen's midpoint.
		drawGlyphs(g, splitChars(sets[0]),Device.canvasWidth*1/2-measureText(sets[0])/2,74);
		if(debugMode2)drawGlyphs(g,splitChars(sets[1]+"开"),Device.canvasWidth*1/2-measureText(sets[1]+"开")/2,100);
		else drawGlyphs(g,splitChars(sets[1]+"关"),Device.canvasWidth*1/2-measureText(sets[1]+"关")/2,100);
		
		// inputMode values 0, 1 and 2 choose the three text speed labels.
		switch(inputMode){
			case 0:
				drawGlyphs(g,splitChars(sets[2]+"慢"),Device.canvasWidth*1/2-measureText(sets[2]+"慢")/2,122);
				break;
			case 1:
				drawGlyphs(g,splitChars(sets[2]+"中"),Device.canvasWidth*1/2-measureText(sets[2]+"中")/2,122);
				break;
			case 2:
				drawGlyphs(g,splitChars(sets[2]+"快"),Device.canvasWidth*1/2-measureText(sets[2]+"快")/2,122);
				break;
		}
		
		// menuIndex must be 0 or 1, since it indexes sets[menuIndex + 1]. The arrow sits left of
		// the chosen row at y 100 or 122, less a quarter of its height.
		GraphicsUtil.drawImageAt(g,arrowIcon,
				Device.canvasWidth*1/2-measureText(sets[menuIndex+1]+"　")/2-arrowIcon.getWidth()-4,
				100+menuIndex*22-arrowIcon.getHeight()/4);
	}
	private void drawHelp(Graphics g) {
		drawPanel(g,0,0,Device.canvasWidth,Device.canvasHeight);
		g.setColor(0x444444);
		g.drawLine(12,29,Device.canvasWidth-24,29);
		
		drawGlyphs(g,splitChars("帮助"),Device.canvasWidth/2-measureText("帮助")/2,12);
		menu.draw(g,4);
		menu.draw(g,0,0xFFBA00);
		g.setColor(0x444444);
		g.drawLine(12,292,Device.canvasWidth-24,292);
	}
	private void drawAbout(Graphics g) {
		drawPanel(g,0,0,Device.canvasWidth,Device.canvasHeight);
		g.setColor(0x444444);
		g.drawLine(12,29,Device.canvasWidth-24,29);
		drawGlyphs(g,splitChars("关于"),Device.canvasWidth*1/2-measureText("帮助")/2,12);
		menu.draw(g,4);
		g.setColor(0x444444);
		g.drawLine(12,292,Device.canvasWidth-24,292);
	}
	/**绘制闪光光标图标*/
	private void drawBlinkIcon(Graphics g){
		// The arrow bobs: blinkTick % 6 gives an offset of 0 for three frames and 3 for the next
		// three. It sits above blinkIcon's height near the bottom-right corner.
		if(blinking && !blinkStopped){
			int offsetY = 0;
			switch(blinkTick%6){case 0:case 1:case 2:offsetY=0;break;case 3:case 4:case 5:offsetY=3;break;}
			g.drawImage(arrowImage,Device.canvasWidth-blinkIcon.getWidth()/2-arrowImage.getWidth()/2-1,Device.canvasHeight-blinkIcon.getHeight()-arrowImage.getHeight()-3-offsetY,0);
			blinkTick++;
		}
	}
	/**设置闪动开关 */
	public static void setBlinking(boolean b){
		blinking = b;
		// Resetting the tick makes each new blink start at the raised position.
		blinkTick = 0;		
	}
	private void drawMainMenu(Graphics g) {
		 final String[] items = new String[] {
			"菜单","继续游戏","主菜单"
		 };		
		drawPanel(g,5,119,Device.canvasWidth-10,82);
		g.setColor(0x444444);
		g.drawLine(22,148,Device.canvasWidth-22,148);
		
		drawGlyphs(g,splitChars(items[0]), Device.canvasWidth*1/2-measureText(items[0])/2,132);
		drawGlyphs(g,splitChars(items[1]), Device.canvasWidth*1/2-measureText(items[1])/2,154);
		drawGlyphs(g,splitChars(items[2]), Device.canvasWidth*1/2-measureText(items[2])/2,173);
		// The arrow y equals 154 + menuIndex * 20 minus a quarter of its height, lining up with
		// the rows at 154 and 173.
		GraphicsUtil.drawImageAt(g,arrowIcon,Device.canvasWidth*1/2-measureText(items[menuIndex+1])/2-arrowIcon.getWidth()-4,84+menuIndex*20-arrowIcon.getHeight()/4+70);
	}
	
	/** Vertical stripe wipe: opens the screen on entry, closes it before leaving. */
	private void drawStripeTransition(Graphics g) {
		if(battleReady){
			// Level 1 opens at once, with no stripe animation.
			if(LevelManager.levelId==1){
				stripeOffset=stripeWidth;
				battleOver=false;
				battleReady=false;
				return;
			}
			g.setColor(0);
			// Each stripe is stripeWidth - stripeOffset wide. Opening adds 4 per frame until the
			// offset reaches stripeWidth, e.g. stripeWidth 30 gives widths 30, 26, ..., 2 and then
			// 0 after the clamp.
			for(int i=0;i<8;i++){
				g.fillRect(0+i*stripeWidth,0,stripeWidth-stripeOffset,Device.canvasHeight);
			}
			if(stripeOffset+4<=stripeWidth)
				stripeOffset+=4;
			else stripeOffset=stripeWidth;
			if(stripeOffset==stripeWidth){
				battleOver=false;
				battleReady=false;
				return;
			}
		}
		if(exitRequested||slideOutQuit||gameOver){
			g.setColor(0);
			for(int i=0;i<8;i++){
				g.fillRect(0+i*stripeWidth,0,stripeWidth-stripeOffset,Device.canvasHeight);
			}
			// Closing lowers the offset by 4 per frame, clamped at -8, so stripes grow to
			// stripeWidth + 8 and cover any gap between them.
			if(stripeOffset-4>=-8)
				stripeOffset-=4;
			else stripeOffset=-8;
			// Once fully closed, exitRequested takes priority over slideOutQuit, and slideOutQuit
			// over gameOver. Each path may close music, updates the hero once more, and then loads
			// or switches state.
			if(stripeOffset==-8){
				if(exitRequested){
					if(debugMode2)closeMusic();
					LevelManager.hero.update();
					loadState((byte)30);
					exitPending=false;
					return;
				}
				if(slideOutQuit){
					if(debugMode2)closeMusic();
					LevelManager.hero.update();
					freeState((byte)31);
					loadState((byte)11);
					return;
				}
				if(gameOver){
					if(debugMode2)closeMusic();
					LevelManager.hero.update();
					freeState((byte)31);
					switchScreen((byte)6);
					stateManager.changeState((byte)34);
					return;
				}
			}
			return;
		}
	}
	
	private void drawUpgradeSlots(Graphics g) {
		final int TOP= Device.canvasHeight - 30 + 4;

		int iLeft = Device.canvasWidth / 2 - chooseSkillBox.getWidth() / 2;

		GraphicsUtil.drawImageAt(g,chooseSkillBox,iLeft,TOP);
		// Slots 0 to 4 show items 7, 8, 9, 10 and 6. Each slot is 19 pixels apart, and xLoc picks
		// a 7-pixel-wide clip of background drawn at the slot's lower right.
		byte[] base = { 7, 8, 9, 10, 6 };
		int[] xLoc = { 7, 9, 10, 11, 0 };

		for (int i = 0; i < base.length; i++) {
			if (levelMap[base[i]][0] > 0) {
				int visit = 0;
				switch(base[i]){
					case 6:
						// visit equals current energy minus the item's cost at its level, taken
						// from that item's table; it is negative when the hero cannot afford the
						// item.
						visit = LevelManager.hero.energy - animTable[levelMap[6][0]];
						break;
					case 7:
						visit = LevelManager.hero.energy - buildCosts[levelMap[7][0]];break;
					case 8:
						visit = LevelManager.hero.energy - fireRates[levelMap[8][0]];break;
					case 9:
						visit = LevelManager.hero.energy - damages[levelMap[9][0]];break;
					case 10:
						visit = LevelManager.hero.energy - maskTable[levelMap[10][0]];break;
				}
				// Within chooseSkillIcon, source x i*16 is the coloured icon and 80 + i*16 is the
				// greyed icon.
				if (itemFlags[i]) {
					if (visit >= 0) { // enough
						GraphicsUtil.drawImageClip(g,
							chooseSkillIcon, iLeft + 2 + 1+ i * (15+3+1), TOP + 4,
								0 + i * 16, 0, 16, 16);
					} else { // not enough
						GraphicsUtil.drawImageClip(g,
							chooseSkillIcon, iLeft + 2 + 1+ i * (15+3+1), TOP + 4,
								80 + i * 16, 0, 16, 16);
					}
				} else {
					int width = 0;
					// The fill height is (limit - counter) * 16 / (limit - floor), e.g. limit 100,
					// counter 60, floor 20 gives 40 * 16 / 80 = 8 pixels. The coloured part is
					// drawn over grey only when the item is affordable, with a line at the fill
					// edge.
					width =(itemLimits[i] - gainedItems[i]) << 4;
					width /= (itemLimits[i] - upgradeCosts[levelMap[2][0]]);
					GraphicsUtil.drawImageClip(g,
							chooseSkillIcon, iLeft + 2 + 1+ i * (15+3+1), TOP + 4,
							80 + i * 16, 0, 16, 16);

					if (visit >= 0) { // enough
						GraphicsUtil.drawImageClip(g,
							chooseSkillIcon, iLeft + 2 + +1+ i * (15+3+1), TOP + 4,
							0 + i * 16, 0, 16, width);
					}
					int y = TOP + 4 + width;
					int x = iLeft + 2 +1 + i * (15+3+1);

					g.setColor(0x4D4D4D);
					g.drawLine(x, y, x + 15, y);
				}
			} else {//未购买
				GraphicsUtil.drawImageClip(g,chooseSkillIcon,iLeft + 2+1+ i * (15+3+1),TOP + 4,80+i*16,0,16,16);
			}
			// Each slot's coin sprite is drawn over its icon while active.
			if(LevelManager.coins[i].isActive()) LevelManager.coins[i].draw(g);
			GraphicsUtil.drawImageClip(g,
					background, iLeft - 1 + i * (15+3+1)+ 16,TOP + 4 + 16 - 4,xLoc[i]*7,0,7,9);
		}
	}

	public static void addBonusItem(int itemId) {
		// Id 0 is ignored. progressMax must be non-zero, or the integer division throws an
		// ArithmeticException.
		if(itemId==0)return;
		// Start x equals hero progress scaled to the bar width plus 31, e.g. bar width 100,
		// progressMax 200, progress 50 gives 25 + 31 = 56. Width equals itemId scaled the same
		// way, at least 1.
		int ax1 = LevelManager.hero.progress * (barWidthBase +barWidthExtra) / LevelManager.hero.progressMax + 31;
		int ax2 = itemId * (barWidthBase +barWidthExtra) / LevelManager.hero.progressMax;
		ax2=ax2 == 0 ? 1 : ax2;

		// Old rows are copied into an array one row longer, and the new last row is filled with
		// start x, 4, width and 6.
		int[][] newboss = new int[GameCanvas.bossTable.length + 1][4];
		for (int i = 0; i < GameCanvas.bossTable.length; i++) {
			for (int j = 0; j < GameCanvas.bossTable[i].length; j++) {
				newboss[i][j] = GameCanvas.bossTable[i][j];
			}
		}

		newboss[GameCanvas.bossTable.length][1] = 4;
		newboss[GameCanvas.bossTable.length][2] = ax2;
		newboss[GameCanvas.bossTable.length][0] = ax1;
		newboss[GameCanvas.bossTable.length][3] = 6;

		GameCanvas.bossTable = newboss;
	}
}
