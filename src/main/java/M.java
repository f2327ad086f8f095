import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class M extends Canvas implements Runnable
{

  public static Random RNG;
  public static int IC[];
  public static int KC;
  public static int KP;
  /**
   * Holds four colours in the range 1 to 7. essais and reponses hold one row of four pegs for each
   * of the ten tries, and 0 means an empty peg.
   */
  public static int secret[];
  public static int essais[][];
  public static int reponses[][];
  public static int i;
  public static int j;
  public static int c;
  public static int w;
  public static int h;
  public static int xa;
  public static int wa;
  public static int xb;
  public static int wb;
  public static int xe;
  public static int we;
  public static int xd;
  public static int s;
  public static int ya;
  public static int col;
  public static int n;
  public static int m;
  public static int oldcol;
  public static int oldm;
  public static int key;
  public static int fin;
  public static int premier;
  public static Image fond;
  public static Image sous_pointeur;
  public static Image pointeur;
  public static Image oeil;
  public static Command quit;
  public static Command play;
  public static Command comm;
  public static Graphics G;
  public static Image I;
  public static M T;

  public void run()
  {
    // Any exception ends the game thread with no message, because the catch below is empty.
    try {
      R();
    } catch(Exception e) {}
  }
  public static void R()
    throws Exception
  {
    RNG = new Random();
    IC = new int[25];
    KC = 0;
    KP = 0;
    secret = new int[4];
    essais = new int[10][4];
    reponses = new int[10][4];
    i = 0;
    j = 0;
    w = 0;
    h = 0;
    s = 0;
    c = 0;
    xa = 0;
    wa = 0;
    xb = 0;
    wb = 0;
    xd = 0;
    xe = 0;
    we = 0;
    ya = 0;
    quit = new Command(new String(), 1, 1);
    comm = new Command(new String(), 1, 1);
    play = new Command(new String(), 1, 1);
    key = 0;
    col = 0;
    oldcol = 0;
    n = 0;
    m = 0;
    oldm = 0;
    fin = 0;
    premier = 0;
    fond = Image.createImage(1, 1);
    sous_pointeur = Image.createImage(1, 1);
    pointeur = Image.createImage(1, 1);
    oeil = Image.createImage(1, 1);
    play = new Command("Play", Command.OK, 1);
    quit = new Command("Exit", Command.EXIT, 1);
    accueil();
    // A non-zero premier makes the first init_plateau build the pointer image and load the
    // background. init_plateau then sets premier back to 0, so later games reuse both.
    premier = -1;
    do
    {
      T.repaint();
      T.serviceRepaints();
      Display.getDisplay(FW.fw).setCurrent(T);
      FW.CD = T;
      FW.CD.addCommand(quit);
      init_plateau();
      choix_combinaison();
      // n is the current row (1 to 10), m is the selected peg (1 to 4) and col is the selected
      // colour (1 to 7).
      n = 1;
      oldcol = 1;
      col = 1;
      m = 1;
      oldm = 1;
      drawindex();
      do
      {
        int code = 0;
        synchronized(T)
        {
          code = KC;
          KC = 0;
        }
        // KC is cleared as it is read, so each key press is handled once.
        key = code == 0 ? 0 : T.getGameAction(code);
        if(key != 0)
        {
          // col may go past the range here. drawindex wraps 8 to 1 and 0 to 7.
          if(key == UP)
          {
            col++;
            drawindex();
          }
          if(key == DOWN)
          {
            col--;
            drawindex();
          }
          if((key == LEFT) & (m > 1))
          {
            m--;
            ajuste_col();
            drawindex();
          }
          if((key == RIGHT) & (m < 4))
          {
            m++;
            ajuste_col();
            drawindex();
          }
          // A solved row leaves n unchanged with fin set to -1. Otherwise the row counter moves
          // on. When n reaches 10 the game ends as lost, and fin_partie tests n == 10 to tell a
          // loss from a win.
          if(key == FIRE)
          {
            ajuste_col();
            fin = verif_solution();
            affiche_reponse();
            if(fin == 0)
            {
              n++;
              if(n == 10)
              {
                fin = -1;
              } else
              {
                drawindex();
              }
            }
          }
        }
        // The loop polls without sleeping. FW.LC is read and set to null under the same lock each
        // time, so a command is seen only once.
        synchronized(T)
        {
          comm = FW.LC;
          FW.LC = null;
        }
      } while((comm != quit) & (fin == 0));
      fin_partie();
    } while(comm != quit);
    FW.fw.destroyApp(true);
  }

  public static void accueil()
    throws Exception
  {
    String title = "Master Mind";
    String email = "auteur@jeu.example";
    String version = "MidletPascal 2.02";
    int hts = 0;
    int hta = 0;
    int titlewidth = 0;
    int titleheight = 0;
    int yy = 0;
    oeil = Image.createImage("/monoeil.png");
    hta = oeil.getHeight();
    w = I.getWidth();
    h = I.getHeight();
    G.setColor(255, 255, 255);
    G.fillRect(0, 0, w, h);
    G.setColor(0, 0, 0);
    G.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    hts = G.getFont().getHeight();
    G.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
    titleheight = G.getFont().getHeight();
    // The title, the image, two text lines and three 2-pixel gaps are centred vertically. For
    // h=200, a title of 20, an image of 50 and text of 12: (200-20-50-24-6)/2 = 50. That puts the
    // title at 50, the image at 72 and the text at 124 and 138.
    yy = ((h - titleheight) - hta) - hts - hts;
    yy = (yy - 6) / 2;
    titlewidth = G.getFont().stringWidth(title);
    G.drawString(title, (w - titlewidth) / 2, yy, Graphics.TOP | Graphics.LEFT);
    yy = (yy + titleheight) + 2;
    G.drawImage(oeil, (w - oeil.getWidth()) / 2, yy, Graphics.TOP | Graphics.LEFT);
    yy = (yy + hta) + 2;
    G.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    titlewidth = G.getFont().stringWidth(email);
    G.drawString(email, (w - titlewidth) / 2, yy, Graphics.TOP | Graphics.LEFT);
    titlewidth = G.getFont().stringWidth(version);
    G.drawString(version, (w - titlewidth) / 2, yy + hts + 2, Graphics.TOP | Graphics.LEFT);
    FW.CD.addCommand(play);
    T.repaint();
    T.serviceRepaints();
    G.setFont(Font.getDefaultFont());
    // Blocks the game thread until the play command arrives.
    do
    {
      synchronized(T)
      {
        comm = FW.LC;
        FW.LC = null;
      }
    } while(comm != play);
    FW.CD.removeCommand(play);
  }

  public static void fin_partie()
    throws Exception
  {
    String title = new String();
    String msg = new String();
    // fin is 0 here only when quit stopped the game. In that case quit is just removed, and the
    // outer loop in R ends.
    if(fin != 0)
    {
      FW.CD.removeCommand(quit);
      if(n == 10)
      {
        affiche_secret();
        title = "perdu!";
        msg = "/triste.png";
      } else
      {
        title = "gagné!";
        msg = "/joie.png";
      }
      T.repaint();
      T.serviceRepaints();
      // The pause lets the player see the last row, and on a loss the revealed secret, before the
      // alert covers the screen.
      Thread.sleep(2000);
      FW.A = new Alert("Fin du jeu", "Cette fois, vous avez " + title,
          Image.createImage(msg),
          AlertType.INFO);
      Display.getDisplay(FW.fw).setCurrent(FW.A);
      FW.CD = FW.A;
      FW.A.setCommandListener(FW.fw);
      fin = 0;
      FW.CD.addCommand(quit);
      FW.CD.addCommand(play);
      T.repaint();
      T.serviceRepaints();
      // play leaves comm unequal to quit, so R starts a new game. quit ends R's outer loop.
      do
      {
        synchronized(T)
        {
          comm = FW.LC;
          FW.LC = null;
        }
      } while((comm != quit) & (comm != play));
      FW.CD.removeCommand(play);
      FW.CD.removeCommand(quit);
    } else
    {
      FW.CD.removeCommand(quit);
    }
  }

/*
* Choisit la couleur d'après les bits de l'index :
* bit 0 rouge, bit 1 vert, bit 2 bleu (255 si présent).
* Au-delà de 7, les composantes absentes valent 192 au lieu de 0.
*/
  public static void fixe_couleur(int index)
    throws Exception
  {
    int r = 0;
    int v = 0;
    int b = 0;
    int m = 0;
    // The local m hides the static peg index, so the selected peg is not changed here. Examples:
    // index 5 gives (255, 0, 255), index 8 has no low bits set and gives (192, 192, 192).
    m = index > 7 ? 192 : 0;
    r = (index & 1) != 0 ? 255 : m;
    v = ((index / 2) & 1) != 0 ? 255 : m;
    b = ((index / 2 / 2) & 1) != 0 ? 255 : m;
    G.setColor(r, v, b);
  }

  public static void cadre(int x, int y, int width, int height)
    throws Exception
  {
    // The black copy, moved down and right by 3, is drawn first so that it shows as a shadow
    // behind the grey body.
    G.setColor(0, 0, 0);
    G.fillRoundRect(x + 3, y + 3, width, height, 9, 9);
    G.setColor(128, 128, 128);
    G.fillRoundRect(x, y, width, height, 9, 9);
    G.setColor(212, 212, 212);
    G.drawRoundRect(x, y, width, height, 9, 9);
  }

  public static void drawindex()
    throws Exception
  {
    // The saved patch is put back at the old pointer row. This must happen before oldcol is
    // updated. Each colour row is s/10 high, and the c/4 offset places the c/2 pointer within it.
    G.drawImage(sous_pointeur, xd, ya + s + (c / 4) - ((oldcol * s) / 10),
        Graphics.TOP | Graphics.LEFT);
    if(col > 7)
    {
      col = 1;
    }
    if(col == 0)
    {
      col = 7;
    }
    sous_pointeur = Offscreen.region(xd, ya + s + (c / 4) - ((col * s) / 10), c / 2, c / 2);
    G.drawImage(pointeur, xd, ya + s + (c / 4) - ((col * s) / 10),
        Graphics.TOP | Graphics.LEFT);
    oldcol = col;
    // Storing the colour here is what essais records as the guess, so every move of the pointer
    // changes the current peg.
    essais[n - 1][m - 1] = col;
    fixe_couleur(col);
    G.fillArc(xb + ((m - 1) * c) + 2, (ya + s) - ((n * s) / 10), c, c - 4, 0, 360);
    G.setColor(0, 0, 0);
    G.drawArc(xb + ((m - 1) * c) + 2, (ya + s) - ((n * s) / 10), c, c - 4, 0, 360);
    T.repaint();
    T.serviceRepaints();
  }

  public static void ajuste_col()
    throws Exception
  {
    fixe_couleur(col);
    // Redraws the outline of the peg just left in its chosen colour, which removes the black
    // outline of the selection. Callers change m first, so oldm still names the previous peg.
    G.drawArc(xb + ((oldm - 1) * c) + 2, (ya + s) - ((n * s) / 10), c, c - 4, 0, 360);
    // Moving onto a peg that already has a colour moves the pointer to that colour.
    if(essais[n - 1][m - 1] != 0)
    {
      col = essais[n - 1][m - 1];
    }
    oldm = m;
  }

  public static void point(int i, int dx, int dy)
    throws Exception
  {

    // The local i is a reply slot from 1 to 4. dx and dy place it in thirds of c across and
    // fiftieths of s down, and slots that are 0 are left blank.
    if(reponses[n - 1][i - 1] != 0)
    {
      fixe_couleur(reponses[n - 1][i - 1]);
      G.fillRect(xa + 2 + (c / 4) + ((dx * c) / 3),
          (ya + s) - ((n * s) / 10) + ((dy * s) / 50), c / 3, c / 3);
    }
  }

  public static void choix_combinaison()
    throws Exception
  {
    i = 1;
    do
    {
      // Masking with Integer.MAX_VALUE clears the sign
      // bit, so the remainder is 0..6 and each secret peg is 1..7, never 0.
      secret[i - 1] = 1 + (RNG.nextInt() & Integer.MAX_VALUE) % 7;
      // Clears this peg position in all ten rows of guesses and replies.
      for(j = 1; j <= 10; j++)
      {
        essais[j - 1][i - 1] = 0;
        reponses[j - 1][i - 1] = 0;
      }

      i++;
    } while (4 >= i);
  }

  public static void init_plateau()
    throws Exception
  {
    int e = 0;
    int d = 0;
    // s is the side of a square that fits inside min(w, h) - 10, and c is the peg size. For w=176
    // and h=208: s=166, c=18, xa=5, xb=49, xe=151, xd=138, ya=21.
    if (w > h) {
      s = h - 10;
    } else {
      s = w - 10;
    }
    c = s / 9;
    xa = (w - s) / 2;
    wa = c + c / 2 + 4;
    xb = xa + wa + 4 + c / 2;
    wb = c * 4 + 4;
    xe = xb + wb + c + 8;
    xd = xe - c / 2 - 4;
    we = c + 4;
    ya = (h - s) / 2;
    if(premier != 0)
    {
      // Builds the bevelled pointer square in the top-left corner and captures it. The background
      // tiles drawn next cover that corner again.
      G.setColor(220, 220, 200);
      G.fillRect(0, 0, c / 2, c / 2);
      G.setColor(255, 255, 255);
      G.drawLine(0, c / 2 - 1, 0, 0);
      G.drawLine(0, 0, c / 2 - 1, 0);
      G.setColor(128, 128, 128);
      G.drawLine(1, c / 2 - 1, c / 2 - 1, c / 2 - 1);
      G.drawLine(c / 2 - 1, c / 2 - 1, c / 2 - 1, 1);
      pointeur = Offscreen.region(0, 0, c / 2, c / 2);
      fond = Image.createImage("/fond.png");
    }
    d = fond.getWidth();
    e = fond.getHeight();
    i = 0;
    do
    {
      // The tile counts round up. For w=176 and a tile width of 32, (175)/32 = 5, so six columns
      // cover 192 pixels.
      for(j = 0; j <= (h - 1) / e; j++)
      {
        G.drawImage(fond, i * d, j * e, Graphics.TOP | Graphics.LEFT);
      }

      i++;
    } while(i <= (w - 1) / d);
    cadre(xa, ya + s / 10, wa, s - (s / 10));
    cadre(xb, ya, wb, s);
    cadre(xe, ya, we, s);
    for(i = 1; i <= 7; i++)
    {
      fixe_couleur(i);
      // Palette row i sits at ya+s-i*s/10, the same rows that drawindex uses for the pointer.
      G.fillArc(xe + 2, ya + s - ((i * s) / 10), c, c - 4, 0, 360);
    }

    T.repaint();
    T.serviceRepaints();
    if(premier != 0)
    {
      sous_pointeur = Offscreen.region(xd, (ya + s) + (c / 4) - (s / 10), c / 2, c / 2);
    }
    premier = 0;
  }

  /*
  * Marque 1 pour chaque pion bien placé, puis 7 pour chaque pion
  * de bonne couleur mal placé ; renvoie -1 si la combinaison est trouvée.
  */
  public static int verif_solution()
    throws Exception
  {
    int indice_secret = 0;
    int r[] = new int[4];
    int l[] = new int[4];
    int compteur_reponse = 0;
    compteur_reponse = 1;
    i = 1;
    do
    {
      r[i - 1] = essais[n - 1][i - 1];
      l[i - 1] = secret[i - 1];
      // A matched peg is marked -1 in the guess and -2 in the secret. Because the marks differ,
      // neither pass can match that peg again. For secret 1 2 3 3 and guess 3 2 1 5 the replies
      // are 1, 7, 7, 0.
      if(r[i - 1] == l[i - 1])
      {
        r[i - 1] = -1;
        l[i - 1] = -2;
        reponses[n - 1][compteur_reponse - 1] = 1;
        compteur_reponse++;
      }
      i++;
    } while (4 >= i);
    // A count of 5 means all four pegs were exact matches, so the second pass is skipped.
    if(compteur_reponse == 5)
    {
      indice_secret = -1;
    } else
    {
      i = 1;
      do
      {
        for(j = 1; j <= 4; j++)
        {
          if(r[i - 1] == l[j - 1])
          {
            r[i - 1] = -1;
            l[j - 1] = -2;
            reponses[n - 1][compteur_reponse - 1] = 7;
            compteur_reponse++;
          }
        }

        i++;
      } while (4 >= i);
      indice_secret = 0;
    }
    return indice_secret;
  }

  public static void affiche_reponse()
    throws Exception
  {
    point(1, 0, 1);
    point(2, 2, 1);
    point(3, 0, 3);
    point(4, 2, 3);
    T.repaint();
    T.serviceRepaints();
  }

  public static void affiche_secret()
    throws Exception
  {
    // Reuses the static m as the loop variable, leaving it at 5. R sets it back to 1 before the
    // next game. The pegs go at ya, the row-10 position.
    for(m = 1; m <= 4; m++)
    {
      fixe_couleur(secret[m - 1]);
      G.fillArc(xb + ((m - 1) * c) + 2, ya, c, c - 4, 0, 360);
    }

  }

  public void paint(Graphics g)
  {
    g.drawImage(I, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  public synchronized void keyPressed(int keyCode)
  {
    // Stores the raw key code under the same lock that R uses when it reads and clears KC.
    KC = KP = keyCode;
  }

  public void keyReleased(int keyCode)
  {
    KP = 0;
  }

}
