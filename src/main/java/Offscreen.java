import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Offscreen
{

  // Returns a copy of a region of the off-screen image M.I.
  public static Image region(int x, int y, int width, int height)
  {
    return Image.createImage(M.I, x, y, width, height, Sprite.TRANS_NONE);
  }

}
