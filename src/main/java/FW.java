import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class FW extends MIDlet implements CommandListener
{

  public static FW fw;
  public static Displayable CD;
  public static Command LC;
  public static Alert A;

  public void startApp()
  {
    // A startApp after pauseApp resumes the running game.
    if(fw == this)
    {
      return;
    }
    fw = this;
    M.T = new M();
    M.I = Image.createImage(M.T.getWidth(), M.T.getHeight());
    M.G = M.I.getGraphics();
    M.T.setCommandListener(this);
    Display.getDisplay(this).setCurrent(M.T);
    CD = M.T;
    new Thread(M.T).start();
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }

  public void commandAction(Command c, Displayable d)
  {
    // The game thread takes LC under the same lock, so no command is lost.
    synchronized(M.T)
    {
      LC = c;
    }
  }

}
