/*
 * Drives the MIDlet FW through the headless emulator with real commands and keys, then checks
 * fields of M and pixels of the off-screen image M.I that FW creates at the size of M.T. Each test
 * calls start to wait for the Play command on the title, then play to send it. exit runs after
 * every test: it sends quit if FW is still live, then waits until FW has ended and no thread is
 * inside M.run. Helpers poll with waitFor rather than sleeping a fixed time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in the emulator without a window and plays it as a player does.
public class MTest
{

  /**
   * Polls every 5 ms and fails once ten seconds pass; a condition already true returns without
   * sleeping.
   */
  static void waitFor(Callable<Boolean> done) throws Exception
  {
    long end = System.currentTimeMillis() + 10000;
    while(!done.call())
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }

  static boolean running()
  {
    // FW never clears FW.fw, so only matching the emulator's current MIDlet shows it is still
    // live.
    return FW.fw != null && MIDletBridge.getCurrentMIDlet() == FW.fw;
  }

  static Vector commands(Displayable d) throws Exception
  {
    // Displayable has no public getter for its commands, so the non-public getCommands is reached
    // by reflection.
    Method get = Displayable.class.getDeclaredMethod("getCommands");
    get.setAccessible(true);
    return (Vector) get.invoke(d);
  }

  // Like a soft key, the command comes on the event thread, after the event that shows its screen.
  static void command(Command c)
  {
    // FW.commandAction only stores the command, so the displayable passed here does not affect the
    // result.
    Display.getDisplay(FW.fw).callSerially(() -> FW.fw.commandAction(c, FW.CD));
  }

  // Stores a key code and waits until the game loop has taken it.
  static void key(int code) throws Exception
  {
    M.T.keyPressed(code);
    waitFor(() -> M.KC == 0);
  }

  // After each press, a key with no game action is taken only once that press has been handled.
  static void press(int... actions) throws Exception
  {
    for(int action : actions)
    {
      // getKeyCode maps the game action to this device's key code, so tests do not depend on the
      // emulator's key layout.
      key(M.T.getKeyCode(action));
      key(Canvas.KEY_NUM0);
    }
  }

  static void start() throws Exception
  {
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "FW"});
    // Waiting for the Play command as well as for running keeps the command from being sent before
    // the title is set up.
    waitFor(() -> running() && commands(M.T).contains(M.play));
  }

  static void play() throws Exception
  {
    command(M.play);
    key(Canvas.KEY_NUM0);
  }

  // Plays a guess slot by slot from the first slot.
  static void enter(int... guess) throws Exception
  {
    for(int slot = 0; slot < 4; slot++)
    {
      if(slot > 0)
      {
        press(Canvas.RIGHT);
      }
      // UP cycles through the colours 1 to 7, so at most seven presses reach the target; from 1 to
      // 5 it takes four.
      for(int k = 0; k < 7 && M.col != guess[slot]; k++)
      {
        press(Canvas.UP);
      }
    }
  }

  static int rgb(int x, int y)
  {
    int[] pixel = new int[1];
    M.I.getRGB(pixel, 0, 1, x, y, 1, 1);
    // The mask drops the alpha byte so results compare with plain 0xRRGGBB values.
    return pixel[0] & 0xFFFFFF;
  }

  static int colour(int index)
  {
    // Bit 0 gives red, bit 1 green and bit 2 blue, each at full strength: index 5 gives 0xFF00FF
    // and index 7 white.
    return ((index & 1) != 0 ? 0xFF0000 : 0) | ((index & 2) != 0 ? 0xFF00 : 0)
        | ((index & 4) != 0 ? 0xFF : 0);
  }

  static int pointerY(int col)
  {
    // Each step up in col lowers the y by M.s / 10, in integer division, so neighbouring colours
    // fall on different rows.
    return M.ya + M.s + M.c / 4 - col * M.s / 10 + M.c / 4;
  }

  static boolean gameThreadRunning()
  {
    for(StackTraceElement[] stack : Thread.getAllStackTraces().values())
    {
      for(StackTraceElement frame : stack)
      {
        // Any thread whose stack holds a frame of M.run counts, whatever the thread is named.
        if(frame.getClassName().equals("M") && frame.getMethodName().equals("run"))
        {
          return true;
        }
      }
    }
    return false;
  }

  // The game thread's notifyDestroyed starts the emulator's launcher, so the next test's MIDlet
  // starts only once that thread has ended.
  @After
  public void exit() throws Exception
  {
    // A test that has already ended the MIDlet, such as the win test, skips straight to waiting.
    if(running())
    {
      command(M.quit);
    }
    waitFor(() -> !running() && !gameThreadRunning());
  }

  @Test
  public void startShowsTitleWithPlay() throws Exception
  {
    start();
    waitFor(() -> Display.getDisplay(FW.fw).getCurrent() == M.T);
    assertTrue(commands(M.T).contains(M.play));
    assertEquals("Play", M.play.getLabel());
    int dark = 0;
    for(int x = 0; x < M.w; x++)
    {
      for(int y = 0; y < M.h; y++)
      {
        // Counts pure black pixels over the whole M.w by M.h area; more than 50 is taken as title
        // text.
        dark += rgb(x, y) == 0 ? 1 : 0;
      }
    }
    assertTrue("title text drawn", dark > 50);
    play();
  }

  @Test
  public void playDealsSecretOnClearedBoard() throws Exception
  {
    start();
    play();
    for(int peg : M.secret)
    {
      // Every secret peg must be one of the seven colours 1 to 7.
      assertTrue(peg >= 1 && peg <= 7);
    }
    assertArrayEquals(new int[] {1, 0, 0, 0}, M.essais[0]);
    for(int row = 1; row < 10; row++)
    {
      assertArrayEquals(new int[4], M.essais[row]);
    }
    for(int[] row : M.reponses)
    {
      assertArrayEquals(new int[4], row);
    }
  }

  @Test
  public void upDownWrapsColourAndMovesPointer() throws Exception
  {
    start();
    play();
    press(Canvas.DOWN);
    // DOWN from colour 1 wraps round to 7.
    assertEquals(7, M.col);
    // Each of a hundred presses is handled once.
    for(int k = 1; k <= 100; k++)
    {
      press(Canvas.UP);
      // UP from 7 wraps to 1, so after k presses the colour is 1 + (k - 1) % 7: k = 7 gives 7 and
      // k = 8 gives 1.
      assertEquals(1 + (k - 1) % 7, M.col);
      assertEquals(M.col, M.essais[0][0]);
    }
    assertEquals(0xDCDCC8, rgb(M.xd + M.c / 4, pointerY(M.col)));
    assertEquals(0xFFFFFF, rgb(M.xd + M.c / 4, pointerY(M.col - 1)));
  }

  @Test
  public void leftRightMovesSlotAndPointerToItsColour() throws Exception
  {
    start();
    play();
    // LEFT on the first slot does not wrap to the last one.
    press(Canvas.LEFT);
    assertEquals(1, M.m);
    press(Canvas.RIGHT, Canvas.UP, Canvas.UP);
    assertEquals(2, M.m);
    // Moving right carries the colour in use into the new slot, so slot 2 starts at 1 and two UPs
    // make it 3.
    assertArrayEquals(new int[] {1, 3, 0, 0}, M.essais[0]);
    press(Canvas.LEFT);
    // Going back to a slot sets M.col to the colour stored there.
    assertEquals(1, M.col);
    press(Canvas.RIGHT);
    assertEquals(3, M.col);
    press(Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT);
    // RIGHT stops at the fourth slot, so three presses from slot 2 end there.
    assertEquals(4, M.m);
    assertArrayEquals(new int[] {1, 3, 3, 3}, M.essais[0]);
  }

  @Test
  public void fireScoresRowAndMovesOn() throws Exception
  {
    start();
    play();
    M.secret = new int[] {1, 2, 3, 4};
    enter(1, 3, 2, 5);
    press(Canvas.FIRE);
    // Against secret 1 2 3 4 the guess 1 3 2 5 has one exact place, scored 1 and listed first, two
    // right colours in wrong places, scored 7 each, and one miss, scored 0.
    assertArrayEquals(new int[] {1, 7, 7, 0}, M.reponses[0]);
    assertEquals(2, M.n);
    // The next row's fourth slot starts with 5, the colour in use when the row was scored.
    assertEquals(5, M.essais[1][3]);
    int y = M.ya + M.s - M.s / 10 + M.s / 50 + 1;
    // Score values act as colour indexes: a 1 draws red and a 7 draws white.
    assertEquals(0xFF0000, rgb(M.xa + 3 + M.c / 4, y));
    assertEquals(0xFFFFFF, rgb(M.xa + 3 + M.c / 4 + 2 * M.c / 3, y));
  }

  @Test
  public void winShowsAlertWithExitAndPlay() throws Exception
  {
    start();
    play();
    enter(M.secret);
    key(M.T.getKeyCode(Canvas.FIRE));
    waitFor(() -> FW.CD == FW.A && commands(FW.A).contains(M.play));
    waitFor(() -> Display.getDisplay(FW.fw).getCurrent() == FW.A);
    assertEquals("Cette fois, vous avez gagné!", FW.A.getString());
    assertNotNull(FW.A.getImage());
    assertTrue(commands(FW.A).contains(M.quit));
    command(M.quit);
    waitFor(() -> !running());
  }

  @Test
  public void loseShowsSecretThenAlertAndPlayAgain() throws Exception
  {
    start();
    play();
    for(int row = 1; row < 9; row++)
    {
      // Rows holding empty slots can never match a secret of colours 1 to 7, so these FIREs only
      // use up rows.
      press(Canvas.FIRE);
    }
    key(M.T.getKeyCode(Canvas.FIRE));
    waitFor(() -> FW.CD == FW.A && commands(FW.A).contains(M.play));
    assertEquals("Cette fois, vous avez perdu!", FW.A.getString());
    for(int slot = 0; slot < 4; slot++)
    {
      // Each secret peg is read from the centre of its cell on the top row, cells being M.c pixels
      // apart.
      assertEquals(colour(M.secret[slot]), rgb(M.xb + slot * M.c + 2 + M.c / 2, M.ya + M.c / 2));
    }
    play();
    waitFor(() -> Display.getDisplay(FW.fw).getCurrent() == M.T);
    // Playing again starts from the first row with cleared scores.
    assertEquals(1, M.n);
    assertArrayEquals(new int[] {1, 0, 0, 0}, M.essais[0]);
    for(int row = 0; row < 10; row++)
    {
      assertArrayEquals(new int[4], M.reponses[row]);
    }
    assertTrue(commands(M.T).contains(M.quit));
  }

  @Test
  public void exitFromBoardEndsMidlet() throws Exception
  {
    start();
    play();
    command(M.quit);
    waitFor(() -> !running());
  }

  @Test
  public void scoreCountsExactPlacesFirstAndEachPegOnce() throws Exception
  {
    // Secret, guess, expected score.
    int[][] cases = {
      {1, 2, 3, 4, 1, 2, 3, 4, 1, 1, 1, 1},
      {1, 2, 3, 4, 1, 1, 1, 1, 1, 0, 0, 0},
      {1, 2, 3, 4, 2, 1, 1, 5, 7, 7, 0, 0},
      {2, 2, 5, 5, 5, 2, 1, 1, 1, 7, 0, 0}};
    for(int[] t : cases)
    {
      M.secret = new int[] {t[0], t[1], t[2], t[3]};
      // Fresh arrays and M.n = 1 make verif_solution score essais[0] into reponses[0].
      M.essais = new int[10][4];
      M.reponses = new int[10][4];
      M.n = 1;
      System.arraycopy(t, 4, M.essais[0], 0, 4);
      // verif_solution must give -1 only when all four pegs match and 0 otherwise.
      assertEquals(t[4] == t[0] && t[5] == t[1] && t[6] == t[2] && t[7] == t[3] ? -1 : 0,
          M.verif_solution());
      assertArrayEquals(new int[] {t[8], t[9], t[10], t[11]}, M.reponses[0]);
    }
  }

}
