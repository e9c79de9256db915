import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable
{
  private static int[] cursorIndex = new int[2];
  private static int[] cellIndexMap = { 5, 6, 4, 1, 3, 2, 13, 14, 12, 9, 0, 11, 7, 10, 21, 8, 22, 19, 15, 17, 18, 22, 20, 16, 23 };
  private static int[] altOrder = { 29, 30, 28, 25, 27, 26, 37, 38, 36, 33, 24, 35, 31, 34, 45, 32, 46, 43, 39, 41, 42, 46, 44, 40, 47 };
  private static int[] chapterIndex2 = new int[2];
  private static int[] frameOffsets = { 0, 4, 26, 5, 9, 27, 10, 14, 28, 15, 19, 29, 20, 24, 30 };
  private static int[] colOffsets = { 0, 4, 26, 5, 9, 27, 10, 14, 28, 15, 19, 29, 20, 24, 30 };
  private static int currentStage;
  private static int activePlayer;
  private static int[][] commandTable;
  private static int[][] pixelBuffer;
  private static Graphics graphics;
  private static boolean running;
  private static int frameCounter;
  private static long lastTick2;
  private static boolean continueAllowed;
  private static boolean downPressed;
  private static boolean isShowingLog;
  private static byte[][] sampleBuffers;
  private static FrameSpec[] sprites2;
  private BitmapFont mainSprite;
  static int activeScene;
  static int lastPage;
  private String statusText;
  private static int lives;
  private BitmapFont hudLayer;
  private BitmapFont backLayer;
  private static int scrollTop;
  private static int savedCursor;
  private static StringBuffer logBuffer;
  static int currentSlot;
  private static int levelProgress;
  private static int delayTimer;
  static BitmapFont[] sprites;
  private int cellCount;
  private int fuel;
  private int missileCount;
  private int doneLane;
  private static int menuCursor;
  private static int achievementBits;
  static int fadeAlpha;
  private int bossHp;
  private int bottomMargin;
  private static boolean hasSaveFile2;
  private int dragStart;
  private static int bestTime;
  private boolean blinking;
  private static boolean autoAdvance;
  private int cursorDir;
  private int cursorSpeed = 1;
  private static boolean clipping;
  private static int[][] cellStates2;
  private static int[] completedCounts;
  private static int[] inputY;
  private static BitmapFont[] effects;
  private static int menuScreen;
  private static RecordStore recordStore;
  private static int saveHeaderSize;
  private static int gridOffset;
  private static int saveBufferSize;
  private static boolean hasSaveFile;
  private static int[] completionPercent;
  private static int elapsedTime;
  private static int difficulty;
  private static boolean firstRun;
  private static boolean hardMode;
  private static boolean canAdvance;

  private static void drawText(int color, String text, int x, int y, int anchor)
  {
    if (text.startsWith("\\n")) {
      return;
    }
    if (text.startsWith("\u0001")) {
      sprites[0].setPalette(1);
      text = text.substring(1);
    }
    else {
      sprites[0].setPalette(color);
    }
    sprites[0].drawString(text, x, y, anchor);
  }

  private void drawLabel(int color, String text, int x, int y, int width, int startLine, int anchor)
  {
    drawTextLine(sprites[0], color, text, 120, y, width, 0, anchor);
  }

  private void drawTextLine(BitmapFont font, int color, String text, int x, int y, int width, int startLine, int anchor)
  {
    int i = 0;
    font.setPalette(color);
    short[] lineBreaks = font.wrapText(text, width);
    if (lives != 0) {
      i = lives;
    }
    else {
      i = currentStage == 14 ? (320 - hudLayer.glyphHeight(1) - sprites[3].glyphHeight(16) - hudLayer.glyphHeight(0)) / (sprites[0].fontHeight() + sprites[0].glyphWidth()) : 3;
    }
    font.drawWrapped(text, lineBreaks, x, y, startLine, i, anchor);
  }

  private static int measureText(String text, BitmapFont font)
  {
    int i = 0;
    font.measure(text);
    i = BitmapFont.maxWidth;
    return i;
  }

  private static void drawBoxedText(int color, BitmapFont font, String text, int x, int y, int anchor)
  {
    if (font == null) {
      return;
    }
    int i = 3;
    font.setPalette(color);
    font.drawWrapped(text, font.wrapText(text, clipping ? 480 : 240), x, y, 0, i, anchor);
  }

  private static String formatThousands(int value)
  {
    String result = "";
    int i = 1;
    if (value == 0) {
      result = result + value;
    }
    while (value >= 1)
    {
      int j = value % 10;
      if ((i % 3 == 0) && (value >= 10)) {
        result = "" + ',' + j + result;
      }
      else {
        result = "" + j + result;
      }
      value = (value - j) / 10;
      i++;
    }
    return result;
  }

  private void resetInput()
  {
    int i = 5;

    blinking = false;
    autoAdvance = false;
    cursorDir = 0;
    cursorSpeed = 1;
    for (int j = 1; j < i; j++) {
      cursorSpeed *= 10;
    }
  }

  private void appendDigit(int digit)
  {
    int i = 10;

    cursorDir %= cursorSpeed;
    cursorDir = cursorDir * i + digit;
  }

  private static int averageProgress(int row)
  {
    int i = 0;
    for (int j = 0; j < 8; j++) {
      i += cellStates2[currentSlot][(getCellTable(currentSlot).length / 6 << 1) + (row << 3) + j];
    }
    int k;
    if ((k = i / 8) >= 92) {
      k = 100;
    }
    return k;
  }

  private void drawRewardRows()
  {
    int j = 67;
    int k = 0;
    int m = 3;
    int n = 2;
    int i1 = 10;
    int i2 = 261;
    int i4 = 1;
    int i5 = 15;
    if (!downPressed) {
      return;
    }
    for (int i = 0; i < m; i++)
    {
      if (i == activePlayer) {
        drawMenuItemWithLabel(k, j, i5, k, n);
        drawBoxedText(i4, sprites[k], getString(k, commandTable[currentStage][3 + (i << 1)]), 25, j + backLayer.glyphHeight(k) / n, 6);
      }
      else {
        drawMenuItem(k, j, k, i4);
        drawBoxedText(k, sprites[k], getString(k, commandTable[currentStage][3 + (i << 1)]), 25, j + backLayer.glyphHeight(k) / n, 6);
      }
      j += backLayer.glyphHeight(k);
      drawMenuItem(240 - backLayer.cacheKeys(i1), j, i1, k);
      drawBoxedText(i4, sprites[k], getString(k, i2), 240 - backLayer.cacheKeys(i1) + 2, j + backLayer.glyphHeight(i1) / n, 6);
      int i6 = 240 - sprites[3].cacheKeys(12) - 20;
      int i7 = averageProgress(i);
      drawBoxedText(i4, sprites[k], new StringBuffer().append(i7).append("%").toString(), i6, j + backLayer.glyphHeight(i1) / n, i1);
      j += backLayer.glyphHeight(i1) + 12;
    }
  }

  private void drawLevelList()
  {
    sprites[1].setStyle(3);
    if ((!downPressed) && (!isShowingLog))
    {
      int i;

      i = hudLayer.glyphHeight(0) - 10 + backLayer.glyphHeight(0) + (scrollTop > 0 ? activePlayer - scrollTop : activePlayer) * (backLayer.glyphHeight(0) + backLayer.glyphHeight(10) + 10);

      graphics.setClip(240 - backLayer.cacheKeys(10), i, backLayer.cacheKeys(10), 11);
      drawBackdrop();
      clipping = true;
      drawMenuItem(240 - backLayer.cacheKeys(10), i, 10, 0);
      // the label scrolls horizontally with the frame counter
      drawBoxedText(2, sprites[0], getString(0, 362 + activePlayer), 240 - frameCounter % (backLayer.cacheKeys(10) + measureText(getString(0, 362 + activePlayer), sprites[0])), i + backLayer.glyphHeight(0) / 3, 6);
      graphics.setClip(0, 0, 240, 320);
      clipping = false;
      return;
    }
    else if ((isShowingLog) && (!downPressed))
    {
      graphics.setClip(0, hudLayer.glyphHeight(0), 240, (264 - hudLayer.glyphHeight(1) - sprites[3].glyphHeight(16) - hudLayer.glyphHeight(0)) / (sprites[1].fontHeight() + (sprites[1].glyphWidth() << 1) - 2) * (sprites[1].fontHeight() + (sprites[1].glyphWidth() << 1) - 2) + 2);

      drawBackdrop();
      graphics.setClip(0, 0, 240, 320);
    }
    int k = hudLayer.glyphHeight(0) - 10;
    for (int j = scrollTop; j < scrollTop + 5; j++)
    {
      if (j == activePlayer)
      {
        drawMenuItem(0, k, 0, 2);
        drawBoxedText(0, sprites[0], getString(0, j + 352), 15, k + backLayer.glyphHeight(0) / 2, 6);

        sprites[3].drawFrame(61, 6, k + backLayer.glyphHeight(0) / 2, 0);
      }
      else
      {
        drawMenuItem(0, k, 0, 1);
        drawBoxedText(0, sprites[0], getString(0, j + 352), 15, k + backLayer.glyphHeight(0) / 2, 6);
      }
      k += backLayer.glyphHeight(0);
      drawMenuItem(240 - backLayer.cacheKeys(10), k, 10, 0);
      clipping = true;
      drawBoxedText(2, sprites[0], getString(0, j + 362), 240 - backLayer.cacheKeys(10) + 2, k + backLayer.glyphHeight(0) / 3, 6);
      clipping = false;
      k += backLayer.glyphHeight(10) + 10;
    }
  }

  private static void initProgressData()
  {
    cellStates2 = new int[2][];
    for (int i = 0; i < cellStates2.length; i++)
    {
      cellStates2[i] = new int[(getCellTable(i).length / 6 << 1) + 24];
      for (int j = 0; j < cellStates2[i].length; j++) {
        cellStates2[i][j] = 0;
      }
    }
    for (int k = 0; k < completedCounts.length; k++) {
      completedCounts[k] = 0;
    }
  }

  private static int[] getGridSteps(int slot)
  {
    int[] steps = null;
    if (slot == 0) {
      steps = frameOffsets;
    }
    else if (slot == 1) {
      steps = colOffsets;
    }
    return steps;
  }

  private static int[] getCellTable(int slot)
  {
    int[] table = null;
    if (slot == 0) {
      table = melodyData;
    }
    else if (slot == 1) {
      table = melodyDataAlt;
    }
    return table;
  }

  private static int getSectionValue(int section, int slot)
  {
    int i = 0;
    if ((section < completedCounts[slot]) || (autoAdvance)) {
      i = getGridSteps(currentSlot)[section * 3 + 1] - getGridSteps(currentSlot)[section * 3];
    }
    else if (section == completedCounts[slot]) {
      i = inputY[slot];
    }
    return i;
  }

  private static boolean isSectionFull(int slot)
  {
    int i = 0;
    boolean full = false;
    int k = getGridSteps(slot)[completedCounts[slot] * 3 + 1] - getGridSteps(slot)[completedCounts[slot] * 3] + 1;

    inputY[slot] = 0;
    for (int m = getGridSteps(slot)[(completedCounts[slot] * 3)]; m <= getGridSteps(slot)[(completedCounts[slot] * 3 + 1)]; m++) {
      if (cellStates2[slot][m] > 0)
      {
        i++;
        inputY[slot] += 1;
      }
    }
    if (inputY[slot] >= k) {
      inputY[slot] = (k - 1);
    }
    if ((completedCounts[slot] < getGridSteps(slot).length / 3 - 1) && (!autoAdvance))
    {
      if (i == k)
      {
        if (completedCounts[slot] < getGridSteps(slot).length / 3 - 1) {
          inputY[slot] = 0;
        }
        full = true;
      }
    }
    else full = false;
    return full;
  }

  private static void closeStore()
  {
    if (recordStore == null) {
      return;
    }
    try
    {
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
    }
    recordStore = null;
    return;
  }

  private static void openStore(String name) throws RecordStoreException
  {
    recordStore = RecordStore.openRecordStore(name, true);
  }

  private static byte[] readRecord(String name)
  {
    byte[] data = null;
    try
    {
      openStore(name);
      if (recordStore.getNumRecords() > 0) {
        data = recordStore.getRecord(1);
      }

    }
    catch (RecordStoreException e)
    {
      data = null;
    }
    closeStore();
    return data;
  }

  private void loadGame()
  {
    int i = 10;
    int k = 11;
    int m = 12;
    int n = 13;
    int i1 = 14;
    int i2 = 15;
    int i3 = 16;
    int i4 = 17;
    int i5 = 18;
    int i6 = 26;
    int i7 = 30;
    int i8 = 31;
    int i9 = 6;
    int i10 = 7;
    int i11 = 8;
    int i12 = 9;
    byte[] data;
    if ((data = readRecord("GLEGENDS")) == null)
    {
      resetGame(); return;
    }
    if (data.length != saveBufferSize)
    {
      resetGame(); return;
    }
    int j;
    for (j = 0; j < data.length; j++)
      if ((j != 0) && (data[j] != 0) && (j != 5))
      {
        hasSaveFile = true;
        break;
      }
    firstRun = data[0] == 1;
    difficulty = data[1];
    canAdvance = data[2] != 0;
    for (j = 0; j < cursorIndex.length; j++) {
      cursorIndex[j] = data[(j + 3)];
    }
    elapsedTime = (elapsedTime = (elapsedTime = (elapsedTime = data[i] & 0xFF) | (data[k] & 0xFF) << 8) | (data[m] & 0xFF) << 16) | (data[n] & 0xFF) << 24;

    menuScreen = (menuScreen = (menuScreen = (menuScreen = data[i1] & 0xFF) | (data[i2] & 0xFF) << 8) | (data[i3] & 0xFF) << 16) | (data[i4] & 0xFF) << 24;

    if (logBuffer == null) {
      logBuffer = new StringBuffer();
    }
    char c1;
    for (j = 0; j < 8; j++) {
      if ((data[(j + i5)] < 255) && (data[(j + i5)] > 0)) {
        c1 = (char)(data[(j + i5)] & 0xFF);
        logBuffer.append(c1);
      }
    }
    delayTimer = data[i6];

    hasSaveFile2 = data[i7] != 1;
    hasSaveFile = data[i8] != 1;
    for (j = 0; j < 2; j++)
    {
      for (int i13 = 0; i13 < getGridSteps(j).length / 3; i13++) {
        if ((cursorIndex[j] >= getGridSteps(currentSlot)[(i13 * 3)]) && (cursorIndex[j] <= getGridSteps(currentSlot)[(i13 * 3 + 1)]))
        {
          chapterIndex2[j] = i13;
          break;
        }
      }
    }
    achievementBits = (achievementBits = (achievementBits = (achievementBits = data[i9] & 0xFF) | (data[i10] & 0xFF) << 8) | (data[i11] & 0xFF) << 16) | (data[i12] & 0xFF) << 24;

    int i13 = 0;
    for (j = 0; j < 2; j++)
    {
      if (j < 1) i13 = 0;
      else i13 += getCellTable(j - 1).length / 6;
      int i14;
      for (i14 = 0; i14 < getCellTable(j).length / 6; i14++)
      {
        cellStates2[j][(i14 + getCellTable(j).length / 6)] = (data[(saveHeaderSize + (i13 << 2) + (i14 << 2))] & 0xFF);

        cellStates2[j][(i14 + getCellTable(j).length / 6)] |= (data[(saveHeaderSize + (i13 << 2) + (i14 << 2) + 1)] & 0xFF) << 8;

        cellStates2[j][(i14 + getCellTable(j).length / 6)] |= (data[(saveHeaderSize + (i13 << 2) + (i14 << 2) + 2)] & 0xFF) << 16;

        cellStates2[j][(i14 + getCellTable(j).length / 6)] |= (data[(saveHeaderSize + (i13 << 2) + (i14 << 2) + 3)] & 0xFF) << 24;
      }

      for (i14 = 0; i14 < 24; i14++)
      {
        cellStates2[j][(i14 + (getCellTable(currentSlot).length / 6 << 1))] = (data[(gridOffset + (j << 3) * 12 + (i14 << 2))] & 0xFF);

        cellStates2[j][(i14 + (getCellTable(currentSlot).length / 6 << 1))] |= (data[(gridOffset + (j << 3) * 12 + (i14 << 2) + 1)] & 0xFF) << 8;

        cellStates2[j][(i14 + (getCellTable(currentSlot).length / 6 << 1))] |= (data[(gridOffset + (j << 3) * 12 + (i14 << 2) + 2)] & 0xFF) << 16;

        cellStates2[j][(i14 + (getCellTable(currentSlot).length / 6 << 1))] |= (data[(gridOffset + (j << 3) * 12 + (i14 << 2) + 3)] & 0xFF) << 24;
      }

      for (i14 = 0; i14 < getCellTable(j).length / 6; i14++)
      {
        cellStates2[j][i14] = data[(i14 + i13 + 32)];
        if (cellStates2[j][i14] > 0)
        {
          for (int i15 = 0; i15 < getGridSteps(j).length / 3; i15++) {
            if ((i14 < getGridSteps(j)[(i15 * 3)]) || (i14 > getGridSteps(j)[(i15 * 3 + 1)]))
              continue;
            completedCounts[j] = i15;
            break;
          }
        }

      }

    }

    for (j = 0; j < 2; j++)
    {
      if ((isSectionFull(j)) && (completedCounts[j] + 1 < getGridSteps(j).length / 3))
        completedCounts[j] += 1;
    }
    updateCompletion();
  }

  static void saveGame()
  {
    int i = 1;
    int j = 0;
    int k = 2;
    int i1 = 6;
    int i2 = 255;
    int i3 = 26;
    int i4 = 30;
    int i5 = 31;
    int i6 = 5;
    int i7 = 8;
    if ((!continueAllowed) && (commandTable[currentStage][2] != 11) && (bestTime != i6))
      delayTimer = savedCursor;
    byte[] data;
    (data = new byte[saveBufferSize])[0] = (byte)(firstRun ? i : j);
    data[i] = (byte)difficulty;
    if (!canAdvance)
    {
      if (fadeAlpha == i1) {
        data[k] = (byte)(hardMode ? i : j);
      }
      if (data[k] == i) canAdvance = true; 
    }
    else { data[k] = 1; }

    // first unfinished cell of the current section, or its last cell
    int i9;
    for (int i8 = 0; i8 < 2; i8++)
    {
      for (i9 = getGridSteps(i8)[(completedCounts[i8] * 3)]; i9 <= getGridSteps(i8)[(completedCounts[i8] * 3 + i)]; i9++)
      {
        if (cellStates2[i8][i9] != 0)
          continue;
        data[(i8 + 3)] = (byte)i9;
        break;
      }
      if (i9 > getGridSteps(i8)[(completedCounts[i8] * 3 + 1)]) {
        data[(i8 + 3)] = (byte)getGridSteps(i8)[(completedCounts[i8] * 3 + 1)];
      }
    }
    // 32-bit values are stored little-endian
    data[10] = (byte)elapsedTime;
    data[11] = (byte)(elapsedTime >> 8 & i2);
    data[12] = (byte)(elapsedTime >> i7 * 2 & i2);
    data[13] = (byte)(elapsedTime >> i7 * 3);

    data[14] = (byte)menuScreen;
    data[15] = (byte)(menuScreen >> 8 & i2);
    data[16] = (byte)(menuScreen >> i7 * 2 & i2);
    data[17] = (byte)(menuScreen >> i7 * 3);

    data[i1] = (byte)achievementBits;
    data[7] = (byte)(achievementBits >> 8 & i2);
    data[i7] = (byte)(achievementBits >> i7 * 2 & i2);
    data[9] = (byte)(achievementBits >> i7 * 3);
    if (logBuffer != null) {
      for (i9 = 0; i9 < i7; i9++) {
        if (i9 < logBuffer.length())
          data[(i9 + 18)] = (byte)logBuffer.charAt(i9);
        else {
          data[(i9 + 18)] = -1;
        }
      }
    }
    data[i3] = (byte)delayTimer;

    if (hasSaveFile2)
      data[i4] = 0;
    else data[i4] = 1;
    if (hasSaveFile) data[i5] = 0;
    else data[i5] = 1;

    int i11 = 0;
    for (int i10 = 0; i10 < 2; i10++)
    {
      if (i10 < 1) i11 = 0;
      else i11 += getCellTable(i10 - 1).length / 6;
      int i12 = 0;
      for (i9 = 0; i9 < getCellTable(i10).length / 6; i9++) {
        data[(i9 + 32 + i11)] = (byte)cellStates2[i10][i9];
      }
      for (i9 = 0; i9 < getCellTable(i10).length / 6; i9++)
      {
        data[(saveHeaderSize + (i11 << k) + (i9 << k))] = (byte)cellStates2[i10][(i9 + getCellTable(currentSlot).length / 6)];
        data[(saveHeaderSize + (i11 << k) + (i9 << k) + 1)] = (byte)(cellStates2[i10][(i9 + getCellTable(currentSlot).length / 6)] >> 8 & i2);

        data[(saveHeaderSize + (i11 << k) + (i9 << k) + 2)] = (byte)(cellStates2[i10][(i9 + getCellTable(currentSlot).length / 6)] >> i7 * 2 & i2);

        data[(saveHeaderSize + (i11 << k) + (i9 << k) + 3)] = (byte)(cellStates2[i10][(i9 + getCellTable(currentSlot).length / 6)] >> i7 * 3);
      }

      for (i9 = 0; i9 < 24; i9++)
      {
        data[(gridOffset + (i10 << 3) * 12 + (i9 << k))] = (byte)cellStates2[i10][(i9 + (getCellTable(currentSlot).length / 6 << 1))];

        data[(gridOffset + (i10 << 3) * 12 + (i9 << k) + 1)] = (byte)(cellStates2[i10][(i9 + (getCellTable(currentSlot).length / 6 << 1))] >> 8 & i2);

        data[(gridOffset + (i10 << 3) * 12 + (i9 << k) + 2)] = (byte)(cellStates2[i10][(i9 + (getCellTable(currentSlot).length / 6 << 1))] >> i7 * 2 & i2);

        data[(gridOffset + (i10 << 3) * 12 + (i9 << k) + 3)] = (byte)(cellStates2[i10][(i9 + (getCellTable(currentSlot).length / 6 << 1))] >> i7 * 3);
      }

    }

    byte[] record = data;
    String str = "GLEGENDS";
    try
    {
      openStore(str);
      if (recordStore.getNumRecords() > 0) recordStore.setRecord(1, record, 0, record.length); else
        recordStore.addRecord(record, 0, record.length);
    }
    catch (RecordStoreException e) {
    }
    closeStore();
    hasSaveFile = true;
    updateCompletion();
  }

  private static void updateCompletion()
  {
    int i = 0;
    for (int j = 0; j < 2; j++)
    {
      i = getCellTable(j).length / 6;
      for (int k = 0; k < getCellTable(j).length / 6; k++) {
        if (cellStates2[j][k] != 0)
          continue;
        i--;
      }
      completionPercent[j] = (i * 100 / (getCellTable(currentSlot).length / 6));
    }
  }

  private static void resetGame()
  {
    if (cellStates2 != null) {
      for (int i = 0; i < cellStates2.length; i++)
        for (int j = 0; j < cellStates2[i].length; j++)
          cellStates2[i][j] = 0;
    }
    hasSaveFile2 = true;
    for (int j = 0; j < 2; j++) {
      completedCounts[j] = 0;
      cursorIndex[j] = 0;
      chapterIndex2[j] = 0;
      inputY[j] = 0;
    }
    levelProgress = 0;
    elapsedTime = 0;
    delayTimer = -1;
    menuCursor = 0;
    difficulty = 0;
    canAdvance = false;
    hardMode = false;
    achievementBits = 0;
    menuScreen = 0;
    if (effects != null) {
      for (int i = 0; i < getCellTable(currentSlot).length / 6; i++) {
        if (getCellTable(currentSlot)[(i * 6 + 4)] == -1)
          continue;
        if ((menuScreen & 1 << getCellTable(currentSlot)[(i * 6 + 4)]) != 0)
          effects[getCellTable(currentSlot)[(i * 6 + 4)]].setPalette(0);
        else {
          effects[getCellTable(currentSlot)[(i * 6 + 4)]].setPalette(1);
        }
      }
    }
    logBuffer = null;
    logBuffer = new StringBuffer();
    saveGame();
    hasSaveFile = false;
  }

  private static int roundDiv256(int value)
  {
    int i = 128;
    int j = 8;
    int k = value + i >> j;
    return k;
  }
}
