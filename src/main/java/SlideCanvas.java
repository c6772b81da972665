/*
 * Drives a slide-style browser of screens on a MIDP canvas. A presentation screen shows first, and
 * two seconds later it gives way to the first content screen. From then on, key presses and
 * softkey commands push new screens onto the screens array, pop them back, or hand a URL to the
 * platform. The array works as a stack with current as its top index, and each push or pop also
 * swaps the canvas commands between a main menu at depth 1 and a navigation menu at depth 2 and
 * up, tracked in navState. A FIRE press runs through a short-lived thread that hands the real work
 * back to the display's serial queue.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideCanvas extends Canvas implements CommandListener, Runnable {
  
    int width, height;
    ScreenLoader loader;
    DemoEmbebida demo;

    /**
     * Index of the visible screen and top of the screens stack: 0 is the presentation, 1 the first
     * content screen with the main menu, 2 and up use the navigation menu.
     */
    int current=0;
    /**
     * The image of the screen being left, when it has one, or the start image after the
     * presentation; advance and paint apply it, doubled when small, to screens past the first.
     */
    public Image background;
    /**
     * Fixed at 10 slots, so at most ten screens can be stacked; goBack nulls a slot when its
     * screen is popped.
     */
    ScreenView[] screens;
    
    // -1=inicial o navegación con "Entrar"; 0=menú principal; 1=navegación con "emoción"
    int navState = -1;

    /**
     * True while a help or about screen is on top, so paint leaves that screen's own image in
     * place of the background; advance and goBack clear it.
     */
    boolean loading = false;
    
    // Main menu commands
    static final Command
        cmdExit        = new Command("Salir", Command.EXIT, 1),
        cmdBack        = new Command("Atrás", Command.SCREEN, 1),
        cmdOpen        = new Command("Abrir", Command.SCREEN, 1),
        cmdGoEmotion   = new Command("Ir a emoción", Command.SCREEN, 2),
        cmdHelp        = new Command("Ayuda", Command.SCREEN, 3),
        cmdAbout       = new Command("Acerca de...", Command.SCREEN, 4),
        cmdExitConfirm = new Command("Salir", Command.SCREEN, 5);

    // Navigation menu commands
    static final Command
        cmdBackNav     = new Command("Atrás", Command.BACK, 1),
        cmdEmotion     = new Command("emoción", Command.SCREEN, 2),
        cmdEnter       = new Command("Entrar", Command.SCREEN, 2);
    
    // Ok/No
    static final Command
        cmdYes = new Command("Si", Command.SCREEN, 1),
        cmdNo  = new Command("No", Command.EXIT, 2);
    
    // Gestión del menú principal
    private void updateMainCommands(boolean main) {
        // Returning early when navState is already 0 avoids adding the same commands twice. The
        // navigation commands are torn down before navState becomes 0, because that teardown reads
        // the old value to decide whether Enter or emoción is removed.
        if(main) { // Activar menú principal
           if(navState == 0)
              return;       
           updateNavCommands(!main);
           navState=0;
           addCommand(cmdExit);
           addCommand(cmdOpen);
           if(ScreenLoader.enabled) {
             addCommand(cmdGoEmotion);
           }
           addCommand(cmdHelp);
           addCommand(cmdAbout);
        } else { // Desactivar menú principal          
           removeCommand(cmdExit);
           removeCommand(cmdOpen);
           if(ScreenLoader.enabled) {
              removeCommand(cmdGoEmotion);
           }
           removeCommand(cmdHelp);
           removeCommand(cmdAbout);
           removeCommand(cmdExitConfirm);
        }
    }

    private void updateNavCommands(boolean nav) {
        if (nav) { // Activar menú de navegación
          // Only a switch from the main menu installs the base navigation commands; in navigation
          // mode the call just re-checks the Enter or emoción choice below for the new top screen.
          if(navState==0) {
             updateMainCommands(!nav);
             navState=1;
             addCommand(cmdBackNav);
             if (ScreenLoader.enabled) {
                addCommand(cmdEmotion);
             }
          }
          if (ScreenLoader.enabled) {
            // A screen with a URL gets Enter and one without gets emoción, and navState records
            // which is showing (-1 or 1) so the next call removes the right one. For example,
            // moving from a linked screen (navState -1) to one with no URL removes Enter, adds
            // emoción and sets navState to 1.
            String URL = screens[current].getUrl();
            if(ScreenLoader.debug) System.out.println("URL<"+URL+">");
            if(URL!=null) {
               if(navState==1) {
                  removeCommand(cmdEmotion);
                  addCommand(cmdEnter);
                  navState=-1;
               }
            } else {
               if(navState==-1) {
                 removeCommand(cmdEnter);
                 addCommand(cmdEmotion);
                 navState=1;
               }
            }
          }
        } else { // Desactivar menú nav
          // navState is read but not changed here; updateMainCommands sets it to 0 right after
          // this call.
          removeCommand(cmdBackNav);
          if (ScreenLoader.enabled) {
            if(navState==1)
                removeCommand(cmdEmotion);
            if(navState==-1)
                removeCommand(cmdEnter);
          }
        }
    }

    // Background thread
    public final void run() {
        // A positive current means openSelected started this thread after a FIRE press; the 0 case
        // is the thread started by the constructor to leave the presentation.
        if (current > 0) {
            // Picamos el hilo del Canvas
            try { Thread.sleep(100); } catch (Exception e) { }
            // El cambio se hace en el hilo del Canvas: una pulsación tras otra, nunca mientras pinta
            demo.display.callSerially(new Runnable() { public void run() {
                // Abrimos el enlace si es un enlace
                if (screens[current].isOnLink())
                   openLink();
	        else 
                   advance();
            } });
        } else {
            // Pintamos la imagen primero durante dos segundos
            try { Thread.sleep(2000); } catch (Exception e) { }
            // advance loads Inicial.txt, normally making current 1, before the main menu commands
            // are installed.
            advance();
            // Sacamos el menu principal
            updateMainCommands(true);
        }
    }

    // Paint routine
    boolean exitPrompt = false;
    Image exitIcon;
    final public void paint(Graphics g) {
        if(ScreenLoader.debug) System.out.println("Pintando pantalla <"+current+">");
        // Runs on every paint, so screens past the first get the stretched background again each
        // time unless a help or about screen holds its own image.
        if (current > 1 && background != null && !loading) {
          screens[current].setImage(enlargeBackground(background));
        }
        screens[current].paint(g);
        // Modal exit dialog: every second pixel in each direction outside the box is set grey to
        // dim the screen, then a framed box holds the icon and the question.
        if (exitPrompt) {
            g.setClip(0, 0, width, height);
            g.setColor(0xaaaaaa);
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            String   dialogString = "\u00BFDesea salir?";
           
            int dialogPad = 4;
            int dialogMargin = 2;
            int dialogBorder = 2;
            // Box size comes from the icon and font plus fixed padding. With a 40x40 icon and a
            // 16-pixel font it is 48 wide and 66 high, so on a 176x208 canvas it starts at (64,
            // 71).
            int dialogHeight = dialogPad + exitIcon.getHeight() + dialogMargin
                                   + f.getHeight() + dialogMargin + dialogBorder;
            int dialogWidth = dialogPad + exitIcon.getWidth() + dialogMargin + dialogBorder;
            int spaceWidth = (width / 2) - (dialogWidth / 2);
            int spaceHeight = (height / 2) - (dialogHeight / 2);
            int spaceEndW = spaceWidth + dialogWidth - 1;
            int spaceEndH = spaceHeight + dialogHeight - 1;
            for (int j = 0; j < width; j += 2) {
                for (int k = 0; k < height; k += 2) {
                    if ((j < spaceWidth) || (j > spaceEndW) || (k < spaceHeight)
                            || (k > spaceEndH))
                        g.drawLine(j, k, j, k);
                }
            }
            g.setColor(0x0);
            g.fillRect(spaceWidth, spaceHeight, dialogWidth, dialogHeight); // Fill Rect
            g.setColor(0xffffff);
            g.fillRect(spaceWidth + dialogBorder, spaceHeight + dialogBorder, dialogWidth
                    - dialogBorder * 2, dialogHeight - dialogBorder * 2); // Paint the
                                                                            // window
            g.drawImage(exitIcon,spaceWidth + dialogWidth / 2 - exitIcon.getWidth()
                    / 2 , spaceHeight + dialogBorder + dialogPad,
                            Graphics.TOP | Graphics.LEFT); // Icon paint
            g.setColor(0x0);
            g.setFont(f);
            // The question is centred across the whole canvas width rather than the box, just
            // below the icon.
            g.drawString(dialogString, (width
                    - f.stringWidth(dialogString)) / 2, spaceHeight + dialogBorder
                    + dialogPad + exitIcon.getHeight() + dialogMargin,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    public SlideCanvas(DemoEmbebida d) {
        // Loads the presentation into slot 0, then starts the thread whose run waits two seconds
        // and moves to the first content screen.
        screens = new ScreenView[10];
        demo = d;
        this.width = getWidth();
        this.height = getHeight();
        loader = new ScreenLoader();
        
        ScreenView sv;
        current=0;
        sv = loader.loadScreenInfo(getWidth(), getHeight(), "I_Presentacion.txt");
        screens[current] = sv;
        screens[current].setHost(this);
        setCommandListener(this);
        new Thread(this).start();
    }

    private void openHelp() {
        ScreenView sp = null;
        sp = loader.loadScreenInfo(getWidth(), getHeight(), "I_Ayuda.txt");
        if(sp==null)
          return;
        screens[current].onHide(); // Envío un evento onHide a la actual
        current++;
        screens[current] = sp;
        screens[current].setHost(this);
        // At depth 2 the navigation commands replace the main menu.
        if(current==2)
           updateNavCommands(true);
        if(ScreenLoader.debug) System.out.println("Cargada pantalla!!<"+current+">");
        // Set after the push so paint keeps the help screen's own image.
        loading = true;
        repaint();
    }

    private void openAbout() {
        ScreenView sp = null;
        sp = loader.loadScreenInfo(getWidth(), getHeight(), "I_AcercaDe.txt");
        if(sp==null)
          return;
        screens[current].onHide(); // Envío un evento onHide a la actual
        current++;
        screens[current] = sp;
        screens[current].setHost(this);
        if(current==2)
           updateNavCommands(true);
        if(ScreenLoader.debug) System.out.println("Cargada pantalla!!<"+current+">");
        loading = true;
        repaint();
    }
    
  private void advance() {
    loading = false;
    String next=null;
    // Leaving the presentation always goes to Inicial.txt and loads the start image. Otherwise the
    // next name comes from the current screen, and that screen's image, if any, becomes the
    // background.
    if(current==0) {
       next="Inicial.txt";
       background=ScreenLoader.loadImage("movistaremocion.png");
    } else {
       next=screens[current].getNext();
       if(screens[current].getImage()!=null) {
         background=screens[current].getImage();
       }
    }
    if(ScreenLoader.debug) System.out.println("Next=<"+next+">");
    if((next==null) || (next.length()==0))
       return;
    ScreenView sv=null;
    // Names starting with I_ load as info screens and the rest as regular screens. A null result
    // leaves the current screen in place.
    if((next.charAt(0)=='I') && (next.charAt(1)=='_')) {
       sv=loader.loadScreenInfo(getWidth(), getHeight(), next);       
    } else {
       sv=loader.loadScreen(getWidth(), getHeight(), next);
    }
    if(sv==null)
       return;
    screens[current].onHide(); // Envío un evento onHide a la actual
    current++;
    screens[current]=sv;
    screens[current].setHost(this);
    if(background!=null)
      screens[current].setImage(enlargeBackground(background));
    if(current>=2)
      updateNavCommands(true);
    // Commands move from the screen being left to the new one, so the canvas carries only the top
    // screen's own commands.
    screens[current-1].removeCommands();
    screens[current].addCommands();
    if(ScreenLoader.debug) System.out.println("Cargada pantalla!!<"+current+">");
    repaint();
  }
  
  private void openSelected() {
    // The selection is inverted now so it can be painted before the thread acts on it.
    screens[current].invert();
    new Thread(this).start();
  }

    final protected void keyPressed(int keyCode) {
        // Keys are ignored on the presentation screen and while the exit dialog is up.
        if (current==0) // Pantalla de presentación.
            return;

        if(exitPrompt) {
            return;
        }
        
        switch (getGameAction(keyCode)) {
            case DOWN:
                screens[current].selectNext();
                break;
                
            case UP:
                screens[current].selectPrevious();
                break;
                
            case FIRE:
                openSelected();
                break;
                
            case LEFT:
                // LEFT pops only above depth 1, so a key cannot return from the first content
                // screen to the presentation.
                if(current>1)
                   goBack();
                break;
        }
        repaint();
        // serviceRepaints forces the paint now, so the change shows before the next key is
        // handled.
        serviceRepaints();
    }
    
    final protected void keyReleased(int keyCode) {
    }

    final protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    final protected void pointerDragged(int x, int y) {
    }

    final protected void pointerPressed(int x, int y) {
    }

    final protected void pointerReleased(int x, int y) {
    }

    private void goBack() {
        loading = false;
        if (current == 0)
            return;
        // The popped screen's commands go and its slot is cleared before current drops. The
        // revealed screen then gets its menu mode and its own commands back.
        screens[current].removeCommands();
        screens[current].onHide(); // Envío un evento onHide a la propia
        screens[current] = null;
        System.gc();
        current--;
        if (current==1)
            updateMainCommands(true);
        else if (current>=2)
            updateNavCommands(true);
        screens[current].addCommands();
        repaint();
    }

    private void setExitPrompt(boolean on) {
        exitPrompt = on;
        if (on) {
            // The icon is loaded once and kept. The main menu commands give way to Si and No, and
            // the else branch puts them back.
            if (exitIcon == null) {
              exitIcon = ScreenLoader.loadImage("movistaremocion.png");
            }
            addCommand(cmdYes);
            addCommand(cmdNo);
            removeCommand(cmdExit);
            removeCommand(cmdOpen);
            if(ScreenLoader.enabled) {
              removeCommand(cmdGoEmotion);
            }
            removeCommand(cmdHelp);
            removeCommand(cmdAbout);
        } else {
            removeCommand(cmdYes);
            removeCommand(cmdNo);
            addCommand(cmdExit);
            addCommand(cmdOpen);
            if(ScreenLoader.enabled) {
              addCommand(cmdGoEmotion);
            }
            addCommand(cmdHelp);
            addCommand(cmdAbout);
        }
        repaint();
    }

    public final void commandAction(Command c, Displayable s) {
        // Every command first sends onHide to the top screen and is then matched against each
        // command in turn.
        screens[current].onHide();
    	if (c == cmdExit || c == cmdExitConfirm) {
            setExitPrompt(true);
        }
        if (c == cmdYes)
            demo.exitApp();
        if (c == cmdNo)
            setExitPrompt(false);
        if (c == cmdBack || c == cmdBackNav) {
            goBack();
        }
        
        // All three link commands open the top screen's URL.
        if(c==cmdGoEmotion||c==cmdEmotion||c==cmdEnter)
           openLink();

        if (c == cmdOpen)
            advance();
        
        if(c==cmdHelp)
           openHelp();

        if(c==cmdAbout)
           openAbout();
    }

    private Image enlargeBackground(Image base) {
        // The first content screen keeps the image as is. An image is doubled only when twice its
        // width fits in a fifth of the screen width. On a 176-pixel screen the limit is 35, so a
        // 16-pixel-wide image becomes 32 wide, while a 20-pixel one is returned unchanged.
        if (current==1)
         return base;
        if(base==null)
         return null;
        int bh = base.getHeight();
        int bw = base.getWidth();
        int screenMax=(getWidth()/5);
        if(bw*2>screenMax) {
          return base;
        }

        Image tiled;
        tiled = Image.createImage(bw * 2, bh * 2);
        Graphics g = tiled.getGraphics();
        int y, x;
        int w = bw*2;
        int h = bh*2;
        // Each source column is drawn twice, through one-pixel-wide clips at columns 2y and 2y+1,
        // by shifting the whole image so that column lands under the clip.
        for (x = 0, y = 0; y <= bw; y++, x += 2) { // Stretches the columns horizontally
            g.setClip(x, 0, 1, bh);
            g.drawImage(base, y, 0, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + 1, 0, 1, bh);
            g.drawImage(base, y + 1, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Rows are doubled by drawing the new image onto itself through one-row clips. Going
        // bottom-up means the upper rows being read are not yet overwritten.
        for (y = bh - 1, x = h - 1; x >= 0; x -= 2, y--) { // Stretches the rows vertically, from the bottom up
            g.setClip(0, x, w, 1);
            g.drawImage(tiled, 0, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, x - 1, w, 1);
            g.drawImage(tiled, 0, y, Graphics.TOP | Graphics.LEFT);
        }
        return tiled;
    }

  private void openLink() {
    try {
       String URL = screens[current].getUrl();
       // Screens without a URL fall back to a fixed portal address. Any exception from the
       // platform request is only printed.
       if(URL==null)
          URL="http://wap.portal.example";
       demo.platformRequest(URL);
    } catch(Exception e) {
      System.out.println(e.toString());
    }
  }

}
