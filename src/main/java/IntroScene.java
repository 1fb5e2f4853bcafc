/*
 * Plays an animated intro: loadIntroImages loads images and fills scenery with ground, cloud and
 * flying sprites, and paintIntro both draws a frame and advances the animation, so the scene only
 * moves while painted. The stage field sequences it: stage 0 eases the view down to the ground,
 * stages 2, 4 and 6 drop and hop a bird group prepared by initBirds, and stage 7 and up shows the
 * logo. Soft keys first pick sound on or off, then skip; a skip lifts the view away and ends at
 * stage -1, where paint and tick start the game thread.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScene {

	
	public static boolean skipped = false;
	
	private static boolean ready = false;
	
	/**
	 * Set after the first completed soft-key press; from then on either soft key only requests the
	 * skip, and one button shows frames 6 to 9.
	 */
	private static boolean menuPending = false;
	
	private static boolean skipPressed = false;
	
	/**
	 * Painted frames per button frame: with 2, skipProgress 0 to 6 maps to frame offsets 0 to 3.
	 */
	private static int skipSpeed = 2;

	
	private static int skipProgress = 3 * skipSpeed;
	
	private static boolean finished = false;
	
	private static int spinnerFrame = 0;
	
	/**
	 * Halved toward zero after a skipped intro has scrolled away; the intro ends once halving
	 * leaves them unchanged.
	 */
	private static int zoomX;
	private static int zoomY;
	
	/**
	 * xOffsets, yOffsets and birds share one index; the arrays must stay the same length.
	 */
	private static int[] xOffsets = {2, 15, 31, 43, 53, 62, 72, 88, 99, 106, 116, 126, 130, 140, 9, 20, 28, 37, 45, 54, 64,
			71, 119, 23, 36, 52, 65, 84, 97, 107, 119, 132};
	
	private static int[] yOffsets = {1, 5, 9, 11, 11, 10, 8, 8, 10, 12, 14, 15, 15, 14, 3, 6, 8, 10, 11, 11, 10, 9, 4, 7, 9,
			10, 9, 8, 10, 12, 14, 5};
	
	private static int[] drawX = new int[xOffsets.length];
	
	/**
	 * Held in hundredths of a pixel; painting divides by 100.
	 */
	private static int[] drawY = new int[xOffsets.length];

	
	private static int[] velocities = new int[xOffsets.length];
	
	private static int[] frameCounts = new int[xOffsets.length];
	
	private static int[] steps = new int[xOffsets.length];

	
	/**
	 * Upward pixel moves per frame for the hop after landing; the values sum to zero, so each bird
	 * ends back on its landing line.
	 */
	private static int[] jumps = {5, 4, 3, 1, 0, 0, 0, 0, -1, -3, -4, -5, 2, 1, 0, -1, -2};

	
	private static int baseDelay;

	
	public static int stage;

	
	public static int scrollX;
	
	/**
	 * Vertical scroll in tenths of a pixel; starting at -groundY*10 shifts the scene up by groundY
	 * pixels, and stage 0 ends when it reaches 0.
	 */
	public static int scrollY;
		
	public static int groundY;
	
	
	public static Vector scenery;

	
	public static Image[] hills;
	
	public static Image[] cloudsBig;
	
	public static Image[] cloudsSmall;
	
	private static Image[] birds;

	
	public static SpriteSheet[] leaves;
	
	public static Image starImage;
	
	private static SpriteSheet skipButton;
	
	private static SpriteSheet houseSprite;
	
	private static SpriteSheet bloodLogo;


	private static Image tmpImage;
	private static Image tmpImage2;

	/**
	 * 0 draws nothing, 1 and 2 show a centred splash image, 3 and up runs the scene and accepts
	 * keys.
	 */
	public static int state = 0;
	
	public static int pendingIndex = -1;
	
	public static int scrollStep;
	
	/**
	 * Clouds move right by these while the view moves left by scrollStep, so on a 240-wide screen
	 * (scrollStep 5) big clouds drift 3 pixels left per frame and small ones 2.
	 */
	public static int cloudStep;
	public static int cloudStepFar;
	
	private static int firstIndex;
	
	private static int groupSize;
	
	public static boolean loaded;
	
	private static int fade = 0;
	
	private static int logoTimer = -1;

	private static int houseX;
	private static int houseY;
	private static int ticks = 0;

	public static void startIntro() {
		MainCanvas.showMainMenu();
		(new RepaintThread()).start();
	}

	/**
	 * Loading errors are ignored, but the layout below reads hills[0], cloudsBig[0] and
	 * cloudsSmall[0], so it needs those to have loaded.
	 */
	public static void loadIntroImages() {
		try {
			hills = new Image[5];
			cloudsBig = new Image[3];
			cloudsSmall = new Image[3];

			for (int i = 0; i < 5; i++) {
				hills[i] = Image.createImage(new StringBuffer().append("/intro/hills").append(i+1).append(".png").toString());
				if (i < 3) {
					cloudsBig[i] = Image.createImage(new StringBuffer().append("/intro/cloud_b").append(i+1).append(".png").toString());
					cloudsSmall[i] = Image.createImage(new StringBuffer().append("/intro/cloud_s").append(i+1).append(".png").toString());
				}
			}

			 birds = new Image[xOffsets.length];
			for (int i = 0; i < xOffsets.length; i++) {
				birds[i] = Image.createImage(new StringBuffer().append("/intro/w").append(i+1).append(".png").toString());
			}

			leaves = new SpriteSheet[2];
			leaves[0] = new SpriteSheet(Image.createImage("/intro/leaf1.png"), 6, 6);
			leaves[1] = new SpriteSheet(Image.createImage("/intro/leaf2.png"), 8, 8);

			starImage = Image.createImage("/intro/star.png");
			skipButton = GameState.loadSprite("intro/skip.png", 28, 28);
			houseSprite = GameState.loadSprite("intro/bombaka_house_v1.png", 63, 63);
			houseX = -houseSprite.frameWidth;
			houseY = 5 + GameState.screenHeight/8;
			bloodLogo = GameState.loadSprite("intro/pro_blood_short.png", 100, 73);

			GameMenu.loadingSpinner = GameState.loadSprite("menu/loading.png", 34, 34);
		} catch (Exception e) {}

		scrollStep = (GameState.screenWidth / 60) + 1;
		cloudStep = (GameState.screenWidth / 180) + 1;
		cloudStepFar = (GameState.screenWidth / 90) + 1;
		scenery = new Vector();
		stage = 0;
		groundY = (2 * GameState.screenHeight) / 3;
		scrollY = -groundY * 10;
		scrollX = 0;
		GameSprite t = null;
		GameSprite s;
		for (int x = 0; x < GameState.screenWidth; ) {
			s = new GameSprite(0, x + GameState.rng.nextInt(GameState.screenWidth / 8 + 20), groundY);
			scenery.addElement(s);
			x = s.x + s.width;
		}
		for (int x = 0; x < GameState.screenWidth; ) {
			// Clamping the bound to at least 2 keeps Random.nextInt from throwing on a small
			// screen; big clouds get y from -30 to the bound minus 31.
			int y = groundY - hills[0].getHeight() - cloudsBig[0].getHeight();
			y += 30;
			if (y < 2) y = 2;
			t = new GameSprite(1, x + GameState.rng.nextInt(GameState.screenWidth / 5), GameState.rng.nextInt(y) - 30);
			scenery.addElement(t);
			x = t.x + t.width;
		}
		for (int x = 0; x < GameState.screenWidth; ) {
			int y = groundY / 2 - cloudsSmall[0].getHeight();
			if (y < 2) y = 2;
			t = new GameSprite(2, x + GameState.rng.nextInt(GameState.screenWidth / 4), GameState.rng.nextInt(y) + groundY / 2);
			scenery.addElement(t);
			x = t.x + t.width;
		}
		// Places screenHeight/40 kind 3 sprites, 8 on a 320-pixel screen, up to half a screen
		// width beyond the right edge.
		for (int i = 0; i < GameState.screenHeight / 40; i++) {
			int y = groundY;
			y -= 20;
			if (y < 2) y = 2;
			scenery.addElement(new GameSprite(3, GameState.screenWidth + GameState.rng.nextInt(GameState.screenWidth / 2), GameState.rng.nextInt(y)));
		}
		loaded = true;
		ready = true;
	}


	/**
	 * After this, painting birds, the house, the logo or the skip button needs loadIntroImages
	 * again; GameMenu.loadingSpinner is kept.
	 */
	public static void unloadIntro() {
		scenery.removeAllElements();
		scenery = null;
		for (int i = 0; i < hills.length; i++) {
			hills[i] = null;
		}
		hills = null;
		for (int i = 0; i < cloudsBig.length; i++) {
			cloudsBig[i] = null;
		}
		cloudsBig = null;
		for (int i = 0; i < cloudsSmall.length; i++) {
			cloudsSmall[i] = null;
		}
		cloudsSmall = null;
		for (int i = 0; i < birds.length; i++) {
			birds[i] = null;
		}
		birds = null;
		for (int i = 0; i < leaves.length; i++) {
			leaves[i] = null;
		}
		leaves = null;
		starImage = null;
		skipButton = null;
		houseSprite = null;
		bloodLogo = null;
		tmpImage2 = null;
		tmpImage = null;
		System.gc();
	}
	
	/**
	 * Ignored until state 3 and stage above 0, and after a skip or finish. The first press picks
	 * sound: the left soft key turns music and effects on and starts the menu music, the right
	 * turns both off; either starts filling the skip button.
	 */
	public static void onKey(int keyCode) {
		if (state < 3) return;
		if (GameState.paused || skipped || ready == false || stage <= 0 || finished) {
			return;
		}
		if (menuPending) {
			if (keyCode == GameState.softKeyLeft || keyCode == GameState.softKeyRight || keyCode == GameState.softKeyLeftAlt || keyCode == GameState.softKeyRightAlt) {
				skipPressed = true;
			}
			return;
		}
		if (keyCode == GameState.softKeyLeft || keyCode == GameState.softKeyLeftAlt) {
			skipPressed = true;
			// Turning music on also sets GameState.musicVolume and GameState.effectsVolume, the same pairing that
			// SoundManager clears.
			GameState.musicOn = true; GameState.musicVolume = 50;
			GameState.sfxOn = true; GameState.effectsVolume = 50;
			
			GameState.soundPlayer.playMusic("/midi/music_menu.mid", 2);
		} else if (keyCode == GameState.softKeyRight || keyCode == GameState.softKeyRightAlt) {
			
			GameState.musicOn = false; GameState.musicVolume = 0;
			GameState.sfxOn = false; GameState.effectsVolume = 0;
			GameState.soundPlayer.stopMusic();
			skipPressed = true;
		}
	}

	
	public static void paintIntro(Graphics g) {
		if (state == 0) return;
		if (state == 1) {
			g.setColor(0);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			g.drawImage(tmpImage, (GameState.screenWidth-tmpImage.getWidth())/2, (GameState.screenHeight-tmpImage.getHeight())/2, 0);
			return;
		}
		if (state == 2) {
			g.setColor(0);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			g.drawImage(tmpImage2, (GameState.screenWidth-tmpImage2.getWidth())/2, (GameState.screenHeight-tmpImage2.getHeight())/2, 0);
			return;
		}
		if (fade > 240) fade = 240;
		// The ground colour (r, gr, b) and top colour (r2, gr2, 0) follow fade: at fade 0 the
		// ground is 160, 240, 60, at 120 it is 200, 130, 30.
		int r = 160 + 80 * fade / 240;
		int gr = 240 - 220 * fade / 240;
		int b = 60 - 60 * fade / 240;

		int r2 = 30+30*fade/240;
		int gr2 = 60-60*fade/240;

		g.setColor(0x000000);
		g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);

		if (ready == false) return;

		if (stage >= 0) {
			int y = scrollY/10;
			if (groundY + y > 0) {
				// Draws the sky in 2-pixel bands upward from the ground, blending linearly to the
				// top colour; at i = groundY/2 and fade 0 red is 160 - 130/2 = 95.
				for (int i = 0; i < groundY; i+=2) {
					g.setColor(r - ((r-r2)*i/groundY), gr - ((gr-gr2)*i/groundY), b - (b*i/groundY));
					g.fillRect(0, groundY + y - i - 2, GameState.screenWidth, 2);
				}
			}
			if (scenery != null) {
				GameSprite s;
				// Kind 2 is drawn first and kind 1 next, so the slower small clouds sit behind big
				// clouds, with ground and flyers in front.
				for (int i = 0; i < scenery.size(); i++) {
					s = (GameSprite) scenery.elementAt(i);
					if (s.kind == 2) {
						s.paint(g);
					}
				}
				for (int i = 0; i < scenery.size(); i++) {
					s = (GameSprite) scenery.elementAt(i);
					if (s.kind == 1) {
						s.paint(g);
					}
				}
				for (int i = 0; i < scenery.size(); i++) {
					s = (GameSprite) scenery.elementAt(i);
					if (s.kind != 1 && s.kind != 2) {
						s.paint(g);
					}
				}
			}
			if (stage > 2) {
				houseSprite.setPosition(houseX, houseY+y);
				int f = ticks / 3;
				if (f > 8) f = 8;
				houseSprite.frameIndex = f;
				houseSprite.draw(g);
			}
			if (stage >= 2) {
				for (int i = 0; i < xOffsets.length; i++) {
					g.drawImage(birds[i], drawX[i] + scrollX, (drawY[i] / 100) + y, 0);
				}
			}
			// skipProgress climbs while skipPressed and falls otherwise, clamped to
			// 0..3*skipSpeed. Before menuPending two buttons show, left from frames 0 to 3 and
			// right from 3 to 6; afterwards only the right one.
			if (skipped == false && stage > 0 && GameState.paused == false) {
				try {
					if (menuPending) {
						if (skipPressed) {
							if (skipProgress < 3*skipSpeed) skipProgress++;
						}
						if (skipPressed == false) {
							if (skipProgress > 0) skipProgress--;
						}
						skipButton.frameIndex = 6 + skipProgress / skipSpeed;
					} else if (finished == false) {
						if (skipPressed) {
							if (skipProgress < 3*skipSpeed) skipProgress++;
						}
						if (skipPressed == false) {
							if (skipProgress > 0) skipProgress--;
						}
						skipButton.frameIndex = 0 + skipProgress / skipSpeed;

						skipButton.setPosition(2, GameState.screenHeight - 2 - skipButton.frameHeight);
						skipButton.draw(g);
						skipButton.frameIndex = 3 + skipProgress / skipSpeed;
					}
					if (finished == false) {
						skipButton.setPosition(GameState.screenWidth - 2 - skipButton.frameWidth, GameState.screenHeight - 2 - skipButton.frameHeight);
						skipButton.draw(g);
					}
					
					// Once the fill reaches 3*skipSpeed-1, soundReady ends the intro outright.
					if (skipPressed && skipProgress >= 3*skipSpeed-1 && GameState.soundReady) {
						finished = true;
					}
					// Without soundReady a full fill advances one step: the first sets
					// menuPending, the second sets skipped; each refills the button and clears
					// skipPressed, so the next step needs a new key press.
					if (skipPressed && skipProgress >= 3*skipSpeed-1 && (menuPending == false || skipped == false) && GameState.soundReady == false) {
						
						if (skipped == false && menuPending) skipped = true;
						if (menuPending == false) menuPending = true;
						skipProgress = 3*skipSpeed;
						skipPressed = false;
					}
				} catch (Exception e) {}
			}
		}
		if (skipped && stage == -1) {
			if (++spinnerFrame > 11) {
				spinnerFrame = 0;
			}
			GameMenu.loadingSpinner.frameIndex = spinnerFrame;
			GameMenu.loadingSpinner.setPosition(GameState.screenWidth - GameMenu.loadingSpinner.frameWidth - 12, 12);
			GameMenu.loadingSpinner.draw(g);
		}



		if (stage >= 7 || skipped) {
			int f = ++logoTimer / 2;
			if (f > 4) f = 4;
			bloodLogo.setPosition((GameState.screenWidth - bloodLogo.frameWidth) / 2, (GameState.screenHeight - bloodLogo.frameHeight) / 2);
			bloodLogo.frameIndex = f;
			bloodLogo.draw(g);
		}

		
		if (state < 3) return;

		
		if (GameState.paused || ready == false) return;

		fade++;

		if (stage == -1) {
			GameState.startGameThread();
			return;
		}

		scrollX -= scrollStep;

		if (stage == 0) {
			
			
			// Each frame adds screenHeight/30 plus a share of the remaining distance: with
			// screenHeight 320 and groundY 213, the first step from -2130 is 10 + 2044800/6390 =
			// 330, shrinking toward 10 near 0.
			scrollY += (GameState.screenHeight/30) - (GameState.screenHeight * scrollY * 3) / (30 * groundY);
			if (scrollY >= 0) {
				scrollY = 0;
				stage = 1;
			}
		}

		if (stage > 2 || skipped) {
			houseX += 2 + (ticks/12);
			if (houseX > -30) {
				ticks++;
			}
		}

		if (skipped) {
			if (scrollY > -groundY * 10) {
				scrollY -= (GameState.screenHeight / 30) - (GameState.screenHeight * scrollY << 1) / (15 * groundY);
			} else {
				// When halving changes neither value, as in 5, 2, 1, 0, 0, the intro moves to
				// stage -1 and requests another paint.
				int oldX = zoomX, oldY = zoomY;
				int targetX = 0;
				int targetY = 0;
				zoomX = (zoomX + targetX) / 2;
				zoomY = (zoomY + targetY) / 2;
				if (oldX == zoomX && oldY == zoomY) {
					stage = -1;
					MainCanvas.instance.repaint();
					return;
				}
			}
		}

		int lastCloudIdx = -1;
		GameSprite s;
		if (scenery != null) {
			for (int i = 0; i < scenery.size(); i++) {
				s = (GameSprite) scenery.elementAt(i);
				GameSprite os = s;
				if (s.kind == 1) {
					
					s.x += cloudStep;
				} else if (s.kind == 2) {
					
					s.x += cloudStepFar;
				} else if (s.kind == 3) {
					s.x -= s.length;
					s.angle++;
					if (s.angle > 17) {
						s.angle = 0;
					}
				} else if (s.kind == 4) {
					s.angle++;
					if (s.angle > 9) {
						s.angle = 0;
					}
				}

				// A sprite fully left of the screen is removed and i stepped back so the next
				// element is not skipped. Kinds 1 to 3 respawn at world x screenWidth - scrollX;
				// the appended copy is moved once more later in this pass.
				if (s.x + scrollX >= -s.width == false) {
					s = null;
					scenery.removeElementAt(i);
					i--;

					if (os.kind == 1) {
						int y = groundY - hills[0].getHeight() - cloudsBig[0].getHeight();
						y += 30;
						if (y < 2) y = 2;
						s = new GameSprite(1, GameState.screenWidth - scrollX, GameState.rng.nextInt(y) - 30);
						scenery.addElement(s);
					} else if (os.kind == 2) {
						int y = groundY / 2 - cloudsSmall[0].getHeight();
						if (y < 2) y = 2;
						s = new GameSprite(2, GameState.screenWidth - scrollX, GameState.rng.nextInt(y) + groundY / 2);
						scenery.addElement(s);
					} else if (os.kind == 3) {
						int y = groundY;
						y -= 20;
						if (y < 2) y = 2;
						s = new GameSprite(3, GameState.screenWidth - scrollX + GameState.rng.nextInt(GameState.screenWidth / 2), GameState.rng.nextInt(y));
						scenery.addElement(s);
					}
				} else if (os.kind == 0) {
					// Later removals only shift higher indices, so this still names the same
					// ground sprite after the loop.
					lastCloudIdx = i;
				}
			}
			if (lastCloudIdx != -1) {
				s = (GameSprite) scenery.elementAt(lastCloudIdx);
				if (s != null && s.kind == 0 && s.x + scrollX + s.width < GameState.screenWidth) {
					scenery.addElement(new GameSprite(0, GameState.screenWidth - scrollX + GameState.rng.nextInt(GameState.screenWidth / 8 + 20), groundY));
				}
			}
		}

		// A bird falls by its velocity while frameCounts lasts, then moves up jumps[steps]*100 per
		// frame until the table ends. When no bird moved, stage goes 2 to 3, 4 to 5 or 6 to 7, or
		// to 10 if skipped.
		if (stage == 2 || stage == 4 || stage == 6) {
			boolean running = false;
			for (int i = firstIndex; i < firstIndex+groupSize; i++) {
				if (frameCounts[i] != 0) {
					running = true;
					drawY[i] += velocities[i];
					frameCounts[i]--;
				} else if (steps[i] < jumps.length) {
					running = true;
					drawY[i] -= jumps[steps[i]] * 100;
					steps[i]++;
				}
			}
			if (running == false) {
				if (skipped) {
					stage = 10;
					return;
				} else stage++;
			}
		}
	}

	
	/**
	 * Sets up the group for stage 2, 4 or 6 at world x baseX. Narrow screens lengthen the fall:
	 * width 176 gives groundOffset 6, so stage 2 birds take 27 frames plus 0 to 6.
	 */
	public static void initBirds(int baseX) {
		int offset = 240 - GameState.screenWidth;
		int groundOffset;
		if (offset > 0) {
			groundOffset = offset / 10;
		} else {
			groundOffset = 0;
		}

		if (stage == 2) {
			baseDelay = 21 + groundOffset;
			firstIndex = 0;
			groupSize = 14;
		} else if (stage == 4) {
			baseDelay = 17 + ((groundOffset >= 2) ? (groundOffset - 2) : groundOffset);
			firstIndex = 14;
			groupSize = 9;
		} else if (stage == 6) {
			baseDelay = 19 + groundOffset;
			firstIndex = 23;
			groupSize = 9;
		}

		
		for (int i = firstIndex; i < firstIndex+groupSize; i++) {
			
			drawX[i] = baseX + xOffsets[i];

			
			int y = (groundY - yOffsets[i] - birds[i].getHeight());
			if (i != 22 && i != 32) {
				
				// Each later bird starts 20 pixels higher. Velocity is in hundredths: height 10,
				// landing y 202 and 24 frames give 212*100/24 = 883, ending at -1000 + 24*883 =
				// 20192, pixel 201.
				drawY[i] = -birds[i].getHeight() - (i - firstIndex) * 20;
				drawX[i] = baseX + xOffsets[i];
				frameCounts[i] = baseDelay + GameState.rng.nextInt(7);
				velocities[i] = (y - drawY[i]) * 100 / frameCounts[i];
			} else {
				
				// Index 22 skips fall and hop and sits on its landing line from the start.
				frameCounts[i] = 0;
				steps[i] = jumps.length;
				drawY[i] = y;
			}
			drawY[i] *= 100;
		}
	}

	
	public static void tick() {
		if (state < 3) return;
		
		if (GameState.paused || ready == false) return;
		GameState.startGameThread();
	}
}
