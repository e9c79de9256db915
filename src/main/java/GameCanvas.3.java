import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen canvas whose own thread drives repaint, timing and sound; the frame loop runs until
 * menuId2screen becomes -1.
 */
public final class GameCanvas
  extends Canvas
  implements Runnable
{

  private static int[] drawBossFlag = { 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2 };
  /**
   * One value per save slot, indexed by currentSlot.
   */
  private static int[] display = new int[2];
  private static int[] soundSprites = { 5, 6, 4, 1, 3, 2, 13, 14, 12, 9, 0, 11, 7, 10, 21, 8, 22, 19, 15, 17, 18, 22, 20, 16, 23 };
  /**
   * Each entry equals the soundSprites entry at the same position plus 24; both tables hold 25
   * entries.
   */
  private static int[] mapIndex = { 29, 30, 28, 25, 27, 26, 37, 38, 36, 33, 24, 35, 31, 34, 45, 32, 46, 43, 39, 41, 42, 46, 44, 40, 47 };
  /**
   * One value per save slot; -1 marks it unset and initMenu resets it to 0.
   */
  private static int[] scrollX = new int[2];
  private static int[] sequenceIndex = { 0, 4, 26, 5, 9, 27, 10, 14, 28, 15, 19, 29, 20, 24, 30 };
  private static int[] spriteIndex = { 0, 4, 26, 5, 9, 27, 10, 14, 28, 15, 19, 29, 20, 24, 30 };
  private static int[] colMapIndex = { 160712, 183467, 260492, 194158, 214575, 169250, 184642, 226133 };
  private static int[][] levelTable;
  private static int[] colAlphaIndex;
  private static int[] moveSpeedIndex;
  private static int[] delayIndex;
  private static int keyCounter;
  private static int currentMenu;
  private static int menuSelection;
  private static int[][] spText;
  private static int[][] drawFields;
  private static Graphics g;
  private static boolean interrupted;
  private static int menuId2screen;
  private static boolean resumed;
  private static boolean isHidden;
  private static int rand;
  private int resumeSound = -1;
  private static long lastShowTime;
  private static long startTime;
  static long deltaT;
  private static boolean saveDataFlag;
  private static boolean redrawAll;
  private static int menuId2key;
  private static byte[][] selectSpriteMap;
  private static SpriteEntry[] spriteEntries;
  private static int spriteIndexNum;
  private Sprite selectSprite;
  static int playStartIndex;
  private Sprite softkeySprite;
  private Sprite menuFontSprite;
  private Image spriteLogo1;
  private String btLabelName;
  private String btLabelNamePlus;
  private static int lineSpacing;
  private static int currentState;
  private static int dialogChoice;
  private int savedKeyCounter;
  private static int pauseRequest;
  private static boolean overlayLoaded;
  private int pendingMenu;
  private byte[] charMap;
  private Sprite[] menuSprites;
  private Sprite transson1;
  private Sprite dialogSprite;
  private Sprite iconSprite;
  private Sprite loadtriangle;
  private Image backgroundImage;
  private Sprite panelSprite;
  private static int listScroll;
  private static int menuCursor;
  private static int menuAnim;
  private static int menuAnimFrame;
  private static int menuAnimTime;
  private static StringBuffer textBuffer;
  private static int pageCount;
  private static int currentPage;
  private static short[] wrappedLines;
  private static int scrollTextY;
  private static int scrollTextSpeed;
  private int previousOption;
  private int optionMode;
  static int currentSlot;
  static Sprite[] backAnimationSpriteMap;
  private int optionValue;
  static int playMode;
  private int menuTick;
  private int menuDelay;
  private int menuFlash;
  private static long recordTime;
  private int touchX;
  private int touchY;
  private static int selectSpriteName;
  static int gameMode;
  private static int helpPage;
  private static int pendingAction;
  private static int dialogPhase;
  private static boolean unlockAll;
  private static int curLevel;
  private static int[][] trackProgress;
  private static int[] slotProgress;
  private static Sprite[] previewSprites;
  private static boolean menuLoaded;
  private static int menuTab;
  private static int tabScroll;
  private static boolean bonusMode;
  private static int loadCounter;
  private static boolean soundEnabled;
  private static boolean isTimeForSoundBuffering;
  private static int currentSoundToBePlayed;
  private static int soundVolume;
  private static Player mpSound;
  private static int lastSoundBufferedIndex;
  
  public GameCanvas()
  {
    setFullScreenMode(true);
    
    Display.getDisplay(GloftGRT2.instance).setCurrent(this);
    
    // Starts the frame loop once the canvas is current.
    new Thread(this).start();
  }
  
  public final void showDisplay()
  {
    Display.getDisplay(GloftGRT2.instance).setCurrent(this);
  }
  
  public static void reset()
  {
    stopAllSounds();
  }
  
  public final void hideNotify()
  {
    // ignore notifications arriving shortly after the canvas was shown
    if ((lastShowTime > 0L) && (System.currentTimeMillis() - lastShowTime < 2000L)) {
      return;
    }
    isHidden = true;
    Thread.yield();
    // Remembers which sound was playing, or -1 when none was.
    resumeSound = isSoundPlaying() ? currentSoundToBePlayed : -1;
    stopAllSounds();
    resetKeys();
    // A yes/no dialog open while hidden falls back to the second choice.
    if (currentState == 2) {
      dialogChoice = 1;
    }
    pauseRequest = 1;
    interrupted = true;
  }
  
  public final void showNotify()
  {
    // lastShowTime is refreshed only when this notification is accepted, so the 2000 ms window is
    // not stretched by ignored ones.
    if ((lastShowTime > 0L) && (System.currentTimeMillis() - lastShowTime < 2000L)) {
      return;
    }
    lastShowTime = System.currentTimeMillis();
    Thread.yield();
    isHidden = false;
    // Only a show that follows an accepted hide flags a resume.
    if (interrupted)
    {
      interrupted = false;
      resumed = true;
    }
    redrawAll = true;
  }
  
  public final void run()
  {
    menuId2screen = 0;
    rand = 0;
    startTime = System.currentTimeMillis();
    
    deltaT = 0L;
    while (menuId2screen != -1)
    {
      Thread.yield();
      
      deltaT = (System.currentTimeMillis() - startTime);
      
      // Recovers from the system clock jumping backwards or by more than ten hours (36,000,000 ms)
      // by pretending exactly one 66 ms frame passed, so the wait below neither spins nor stalls.
      if ((deltaT < 0L) || (deltaT > 36000000L))
      {
        deltaT = 66L;
        startTime = (System.currentTimeMillis() - deltaT);
      }
      try
      {
        // Sleeps in 5 ms slices until at least 66 ms have passed since startTime, capping the loop
        // at roughly 15 frames per second.
        while (deltaT < 66L)
        {
          Thread.sleep(5L);
          deltaT = (System.currentTimeMillis() - startTime);
          if ((deltaT < 0L) || (deltaT > 36000000L))
          {
            deltaT = 66L;
            startTime = (System.currentTimeMillis() - deltaT);
          }
        }
      }
      catch (Exception localException) {}
      // Moves startTime up to the moment this frame's wait ended, so the next frame measures its
      // 66 ms from there.
      startTime += deltaT;
      if (!isHidden)
      {
        repaint();
        serviceRepaints();
        if ((isTimeForSoundBuffering) && 
          (soundEnabled) && 
          (currentSoundToBePlayed >= 0))
        {
          // A different sound than the last one started must drop the old player first; only a
          // null mpSound is rebuilt below.
          if (lastSoundBufferedIndex != currentSoundToBePlayed)
          {
            stopAllSounds();
            closeSound();
          }
          // Cleared before the attempt, so a player that fails to build or start is not retried
          // every frame.
          isTimeForSoundBuffering = false;
          try
          {
            if (mpSound == null) {
              mpSound = playSound(currentSoundToBePlayed);
            }
            Player player = mpSound;
            if (player != null)
            {
              try
              {
                Thread.sleep(100L);
              }
              catch (Exception localException3) {}
              player.start();
              soundVolume = 100;
              lastSoundBufferedIndex = currentSoundToBePlayed;
              
              System.currentTimeMillis();
            }
          }
          catch (Exception e1)
          {
            e1.printStackTrace();
          }
        }
      }
    }
    // Reached only after shutdown sets menuId2screen to -1.
    GloftGRT2.instance.destroyApp(true);
  }
  
  private static void releaseSprite()
  {
    // Clears from the top down and leaves spriteIndexNum at 0.
    while (spriteIndexNum > 0)
    {
      spriteEntries[(--spriteIndexNum)] = null;
    }
  }
  
  private void spriteRelease()
  {
    backAnimationSpriteMap[10] = null;
    backAnimationSpriteMap[13] = null;
    backAnimationSpriteMap[14] = null;
    backAnimationSpriteMap[11] = null;
    backAnimationSpriteMap[9] = null;
    
    selectSprite = null;
    
    releaseSprite();
    
    for (int i = 0; i < 1; i++) {
      selectSpriteMap[0] = null;
    }
    for (int i = 9; i < 27; i++) {
      backAnimationSpriteMap[i] = null;
    }
  }
  
  private static void initSpriteIndex()
  {
    // In play modes 4 and 1, or in game mode 6, an already chosen selectSpriteName keeps the
    // current entries; in any other mode the table is always rebuilt.
    if ((playMode != 4) && (playMode != 1))
    {
      if (gameMode == 6)
      {
        if (selectSpriteName >= 0) {
          return;
        }
        selectSpriteName = 0;
      }
    }
    else
    {
      if (selectSpriteName >= 0) {
        return;
      }
      selectSpriteName = 0;
    }
    playStartIndex = 0;
    
    // Two consecutive selectSpriteName values share one map.
    byte[] sprite = selectSpriteMap[(selectSpriteName >> 1)];
    
    // Holds at most 20 values; an entry with a larger frame count overruns it. The same buffer is
    // passed to every SpriteEntry.
    short[] speFrame = new short[20];
    
    int sdata = 0;
    
    releaseSprite();
    
    spriteIndexNum = 0;
    // each entry: frame count, then that many little-endian 16-bit values
    while (sdata < sprite.length)
    {
      int numFrame = sprite[(sdata++)] & 0xFF;
      // A zero count entry creates no SpriteEntry, so spriteIndexNum can be smaller than the
      // number of entries in the data.
      if (numFrame != 0)
      {
        for (int i = 0; i < numFrame; i++) {
          speFrame[i] = ((short)(sprite[(sdata++)] & 0xFF | (sprite[(sdata++)] & 0xFF) << 8));
        }
        spriteEntries[(spriteIndexNum++)] = new SpriteEntry(speFrame);
      }
    }
  }
  
  private void showSplashScreen()
  {
    g.setColor(16777215);
    g.fillRect(0, 0, 240, 320);
    // Anchor 3 is HCENTER plus VCENTER, centring the logo on the 240 by 320 screen.
    g.drawImage(spriteLogo1, 120, 160, 3);
  }
  
  private void screenInit(int screen, int value)
  {
    keyCounter = -1;
    
    screenExit();
    
    menuId2screen = screen;
    menuId2key = value;
    if ((menuId2screen == 7) && (menuId2key == 0))
    {
      // Picks one of ten consecutive strings from 263 by rand.
      btLabelName = getString(0, 263 + rand % 10);
      getString(0, 133);
      if (saveDataFlag)
      {
        // Six ints per level table entry; the first one plus 352 picks the level name string.
        btLabelNamePlus = getString(0, getLevelTable(currentSlot)[(display[currentSlot] * 6)] + 352);
        return;
      }
      btLabelNamePlus = getString(0, 352 + curLevel);
    }
  }
  
  private void screenExit()
  {
    btLabelName = null;
    btLabelNamePlus = null;
    
    if ((menuId2screen == 7) && (menuId2key >= 0)) {
      backAnimationSpriteMap[4] = null;
    }
    System.gc();
  }
  
  private void updateWait()
  {
    // Screen 5 finishes loading in 35 steps, every other loading screen in 52.
    int total = menuId2screen == 5 ? 35 : 52;
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    
    drawGradientBackground(g, 0, 160, 160, 240, 0, 3234484, 32, 0, true);
    
    transson1.paintFrame(0, 120, -20, 0);
    transson1.paintFrame(3, 0, 87, 0);
    
    g.setColor(16777215);
    g.fillRect(0, 141, 240, 42);
    // Keeps the loading bar inside the white band below.
    g.setClip(0, 141, 240, 50);
    // Slides the bar in from the left: x runs from minus the frame width at step 0 to 0 at step
    // total. With a 240 pixel frame, step 26 of 52 gives x = -120.
    loadtriangle.paintFrame(0, menuId2key * loadtriangle.getFrameWidth(0) / total - loadtriangle.getFrameWidth(0), 171, 0);
    if (backAnimationSpriteMap[0] != null)
    {
      if (btLabelName != null)
      {
        if ((menuId2screen != 7) || (menuId2key < 52)) {
          drawText(2, getString(0, 0), 120, 110, 3);
        }
        drawText(2, btLabelNamePlus, 120, 165, 3);
        lineSpacing = 6;
        drawWrappedText(2, btLabelName, 120, 240, 240, 0, 17);
        lineSpacing = 0;
      }
      else
      {
        drawText(2, getString(0, 0), 120, 160, 3);
      }
    }
    keyCounter = -1;
    // Loading for screen 7 ends at step 52 and hands over to screen 8.
    if ((menuId2screen == 7) && (menuId2key >= 52))
    {
      screenExit();
      menuId2screen = 8;
    }
  }
  
  private void aniInit(int state)
  {
    currentState = state;
    dialogChoice = 1;
    // 56 is the phase in which paintDialog draws the yes/no choices.
    dialogPhase = 56;
    // keyCounter is stored here and restored by actionUpdate once the dialog is dismissed or
    // answered.
    savedKeyCounter = keyCounter;
    keyCounter = 0;
    resetKeys();
    if (menuId2screen != 6) {
      onDialogOpen();
    }
  }
  
  private void actionUpdate()
  {
    if (interrupted) {
      dialogChoice = 1;
    }
    switch (currentState)
    {
    case 1: 
      if ((!isKeyReleased(16416)) && (!isKeyPressed(65536))) {
        break;
      }
      currentState = 5;
      keyCounter = savedKeyCounter;
      redrawAll = true;
      return;
    case 2: 
      if (isKeyPressed(3332))
      {
        // Toggles between choice 0 and 1; addition binds before the mask.
        dialogChoice = dialogChoice + 1 & 0x1;
        return;
      }
      if (isKeyReleased(81952))
      {
        // Choice 0 confirms into state 3, any other into state 4.
        if (dialogChoice == 0) {
          currentState = 3;
        } else {
          currentState = 4;
        }
        redrawAll = true;
        return;
      }
      break;
    case 3: 
    case 4: 
    case 5: 
      keyCounter = savedKeyCounter;
      break;
    default: 
      break;
    }
  }
  
  private void drawDialogBox(int textId)
  {
    if (textId == -1) {
      return;
    }
    drawPanel(0, 85, 0, 0);
    drawSpriteText(2, backAnimationSpriteMap[1], getString(0, textId), 120, 85 + dialogSprite.getFrameHeight(0) / 2, 3);
    int y = 85 + (dialogSprite.getFrameHeight(0) + 15);
    int hintId = 543;
    if (menuId2screen == 6) {
      hintId = 151;
    }
    drawPanel(0, y, 1, 0);
    drawSpriteText(2, backAnimationSpriteMap[1], getString(0, hintId), 120, y + dialogSprite.getFrameHeight(1) / 2, 3);
    drawPanel(0, y + dialogSprite.getFrameHeight(1), 6, 1);
  }
  
  private void paintDialog(int textId)
  {
    if (menuId2screen == 6)
    {
      drawMenuBackground();
      transson1.paintFrame(0, 120, -20, 0);
    }
    // State 1 shows a plain centred message; state 3 draws no box at all.
    if (currentState == 1) {
      drawSpriteText(0, backAnimationSpriteMap[1], getString(0, textId), 120, 160, 3);
    } else if (currentState != 3) {
      drawDialogBox(textId);
    }
    if (dialogPhase != 56) {
      return;
    }
    int y = 85 + dialogSprite.getFrameHeight(0) + dialogSprite.getFrameHeight(1) + 15;
    if (currentState == 2)
    {
      int cursorY;
      if (dialogChoice == 0) {
        cursorY = y;
      } else {
        cursorY = y + dialogSprite.getFrameHeight(0);
      }
      drawPanel(0, cursorY, 0, 2);
      backAnimationSpriteMap[3].paintFrame(61, 70, cursorY + dialogSprite.getFrameHeight(0) / 2, 0);
      int yesId = 540;
      int noId = 541;
      if (menuId2screen == 6)
      {
        yesId = 89;
        noId = 90;
      }
      drawText(dialogChoice == 0 ? 0 : 1, getString(0, yesId), 120, y + dialogSprite.getFrameHeight(0) / 2, 3);
      drawText(dialogChoice == 0 ? 1 : 0, getString(0, noId), 120, y + dialogSprite.getFrameHeight(0) + dialogSprite.getFrameHeight(0) / 2, 3);
    }
  }
  
  /**
   * Performs one step of resource loading and returns the next step.
   */
  private int loadStep(int step)
  {
    switch (step)
    {
    case 1: 
      // With the sprite already loaded, steps 2 and 3 are skipped and the next step is 4.
      if (backAnimationSpriteMap[4] != null) {
        step += 2;
      }
      openPack("/d5", 1L);
      break;
    case 2: 
      backAnimationSpriteMap[4] = new Sprite();
      backAnimationSpriteMap[4].load(getPackData(0), 0);
      break;
    case 3: 
      backAnimationSpriteMap[4].buildCache(0);
      closePack();
      break;
    case 4: 
      openPack("/d0", -1L);
      break;
    case 5: 
      backAnimationSpriteMap[1] = new Sprite();
      charMap = getPackData(0);
      backAnimationSpriteMap[1].load(getPackData(2), 0);
      Sprite.setCharMap(charMap);
      Sprite.maxLineWidth = 120;
      closePack();
      break;
    case 6: 
      // Two menu sprites per pair of spText[4] entries after the first three.
      menuSprites = new Sprite[spText[4].length - 3 >> 1];
      for (int i = 0; i < menuSprites.length; i++) {
        menuSprites[i] = new Sprite();
      }
      break;
    case 7: 
    case 8: 
    case 9: 
      // Splits the menu sprites into three near-equal batches; with 7 sprites the steps load
      // indices 0-1, 2-3 and 4-6.
      for (int i = menuSprites.length * (step - 7) / 3; i < menuSprites.length * (step - 6) / 3; i++)
      {
        openPack("/d1", -1L);
        menuSprites[i] = new Sprite();
        menuSprites[i].load(getPackData(i + 9), 0);
        menuSprites[i].buildCache(1);
        closePack();
      }
      break;
    case 10: 
      openPack("/d5", -1L);
      // Null checks let these sprites survive repeated loads; they are only built once.
      if (dialogSprite == null)
      {
        dialogSprite = new Sprite();
        dialogSprite.load(getPackData(6), 0);
        for (int i = 0; i < dialogSprite.paletteCount; i++) {
          dialogSprite.buildPaletteCache(i, 0, -1, -1);
        }
        dialogSprite.freeData();
      }
      if (iconSprite == null)
      {
        iconSprite = new Sprite();
        iconSprite.load(getPackData(7), 0);
        iconSprite.buildPaletteCache(0, 0, -1, -1);
        iconSprite.freeData();
      }
      break;
    case 11: 
      if (panelSprite == null)
      {
        panelSprite = new Sprite();
        panelSprite.load(getPackData(14), 0);
        panelSprite.buildPaletteCache(0, 0, -1, -1);
        panelSprite.freeData();
      }
      if (transson1 == null)
      {
        transson1 = new Sprite();
        transson1.load(getPackData(4), 0);
        transson1.buildCache(0);
      }
      if (menuFontSprite == null)
      {
        menuFontSprite = new Sprite();
        menuFontSprite.load(getPackData(2), 0);
        menuFontSprite.buildCache(0);
      }
      if (backgroundImage == null)
      {
        ByteArrayInputStream stream = new ByteArrayInputStream(getPackData(8));
        try
        {
          backgroundImage = Image.createImage(stream);
        }
        catch (IOException e1)
        {
          // Loading continues without a background when the image data cannot be decoded.
          backgroundImage = null;
        }
      }
      closePack();
      break;
    case 12: 
      previewSprites = new Sprite[15];
      openPack("/d7", -1L);
      break;
    case 13: 
    case 14: 
    case 15: 
    case 16: 
    case 17: 
      // Loads the 15 previews three per step over steps 13 to 17, all from the pack opened in step
      // 12.
      for (int i = 15 * (step - 13) / 5; i < 15 * (step - 12) / 5; i++)
      {
        previewSprites[i] = new Sprite();
        previewSprites[i].load(getPackData(i), 0);
      }
      break;
    case 18: 
      closePack();
      break;
    case 24: 
      backAnimationSpriteMap[1].buildCache(2);
      listScroll = 0;
      menuCursor = -1;
      menuAnimFrame = 0;
      menuAnimTime = 0;
      tabScroll = 0;
      menuTab = 1;
      break;
    case 25: 
      if (!overlayLoaded)
      {
        openPack("/d5", 6L);
        softkeySprite = new Sprite();
        softkeySprite.load(getPackData(1), 0);
        menuFontSprite = new Sprite();
        menuFontSprite.load(getPackData(2), 0);
        closePack();
        softkeySprite.buildPaletteCache(0, 0, -1, -1);
        softkeySprite.freeData();
        menuFontSprite.buildCache(0);
        Overlay.init(GloftGRT2.instance, this, 240, 320);
      }
      break;
    case 27: 
      dialogPhase = 2;
      pendingAction = -1;
      break;
    case 28: 
      // Outside bonus mode this returns 32, skipping steps 29 to 31 including the loadCounter
      // reset.
      if (!bonusMode) {
        step += 3;
      }
      break;
    case 30: 
      loadCounter = 0;
      break;
    case 34: 
      // Opens menu 0 unless a menu was queued, then clears the queue.
      if (pendingMenu == -1) {
        initMenu(0);
      } else {
        initMenu(pendingMenu);
      }
      pendingMenu = -1;
      break;
    default: 
      break;
    }
    step++;
    return step;
  }
  
  private void unloadMenuResources()
  {
    backAnimationSpriteMap[1] = null;
    backAnimationSpriteMap[2] = null;
    charMap = null;
    menuFontSprite = null;
    menuSprites = null;
    panelSprite = null;
    Sprite.freeCache(0);
    Sprite.freeCache(1);
    previewSprites = null;
    pendingAction = -1;
  }
  
  private void initMenu(int menu)
  {
    currentMenu = menu;
    menuSelection = 0;
    listScroll = 0;
    resetKeys();
    dialogPhase = 56;
    // Menus whose first entry is -1 skip the per-slot selection setup.
    if (spText[currentMenu][0] != -1)
    {
      if (scrollX[currentSlot] == -1)
      {
        scrollX[currentSlot] = 0;
        display[currentSlot] = 0;
      }
      if (currentMenu == 11) {
        saveDataFlag = false;
      }
      if (display[currentSlot] == -1) {
        display[currentSlot] = 0;
      }
      if (currentMenu == 4)
      {
        menuSelection = 0;
        if (menuCursor == -1) {
          menuCursor = 0;
        }
      }
      if ((currentMenu == 5) && (slotProgress[currentSlot] == 0) && (!unlockAll)) {
        menuSelection = 0;
      }
      if (currentMenu == 5)
      {
        // select the first entry of the group that is not finished yet
        for (int i = getGroupTable(currentSlot)[(scrollX[currentSlot] * 3)]; i <= getGroupTable(currentSlot)[(scrollX[currentSlot] * 3 + 1)]; i++) {
          if (trackProgress[currentSlot][i] == 0)
          {
            display[currentSlot] = i;
            break;
          }
        }
        menuSelection = display[currentSlot] - getGroupTable(currentSlot)[(scrollX[currentSlot] * 3)];
        if (menuSelection >= 5) {
          menuSelection = 0;
        }
        if (menuSelection - listScroll >= 5) {
          listScroll = menuSelection - 5 + 1;
        }
        menuCursor = 1000;
      }
    }
    if (currentMenu == 7)
    {
      if ((pendingAction >= 114) && (pendingAction <= 122)) {}
    }
    else if (currentMenu == 14)
    {
      scrollTextY = 385;
      scrollTextSpeed = 40960;
    }
    else if (currentMenu == 15)
    {
      helpPage = 0;
    }
    else if ((currentMenu != 13) && 
      ((currentMenu == 4) || (currentMenu == 6) || (currentMenu == 8) || (currentMenu == 0) || (currentMenu == 5) || (currentMenu == 3) || (currentMenu == 2) || (currentMenu == 11)))
    {
      if (currentMenu == 5)
      {
        if ((menuTab == 2) || (menuTab == 3)) {
          menuTab = 1;
        }
      }
      else if (currentMenu == 3)
      {
        String text;
        if (bonusMode) {
          text = getString(0, 45);
        } else {
          text = getString(0, 40 + scrollX[currentSlot]);
        }
        short[] lines = backAnimationSpriteMap[0].wrapText(text, 160);
        if (wrappedLines != null) {
          wrappedLines = null;
        }
        wrappedLines = new short[lines.length];
        System.arraycopy(lines, 0, wrappedLines, 0, lines.length);
        currentPage = 0;
        // five lines per page
        pageCount = lines[0] / 5;
        if (lines[0] % 5 != 0) {
          pageCount++;
        }
      }
      else
      {
        menuAnim = 0;
        if (currentMenu == 6) {
          if (recordTime != -1L)
          {
            optionValue = 0;
            optionMode = 2;
          }
          else
          {
            previousOption = optionValue;
            optionMode = 0;
          }
        }
      }
    }
    // Entry 7 of the main menu is shown as 48 only when the overlay is available, and -1
    // otherwise.
    if (currentMenu == 0)
    {
      if (Overlay.isAvailable())
      {
        spText[currentMenu][7] = 48;
        return;
      }
      spText[currentMenu][7] = -1;
    }
  }
  
  private void shutdown()
  {
    cleanup();
    stopAllSounds();
    // Releases tracks 0 to 8 before ending the frame loop.
    for (int i = 0; i < 8; i++) {
      releaseTrack(i);
    }
    releaseTrack(8);
    
    menuId2screen = -1;
  }
  
  private void openOverlay()
  {
    keyCounter = 20;
    stopAllSounds();
    closeSound();
    // Menu resources are dropped and collected before the overlay is built; menuLoaded false makes
    // the menu load again afterwards.
    unloadMenuResources();
    menuLoaded = false;
    cleanup();
    System.gc();
    Overlay.init(GloftGRT2.instance, this, 240, 320);
    Overlay.show(getString(0, 0), 0);
    menuId2screen = 13;
  }

}
