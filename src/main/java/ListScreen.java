/*
 * Runs the display loop on its own thread and makes each repaint one step of a state machine. run
 * repaints about every 70 ms until stop, then exits through Gamelet.instance. paint first steps
 * through an opening sequence that loads and slides in splash images. Then, at a negative state,
 * it hands every frame to GameScreen with the key captured since the last frame. keyPressed and
 * keyReleased only record codes, so input reaches the game once per frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*主画布：开场画面、列表页与按键输入*/
public final class ListScreen extends Canvas implements Runnable {
   //主要流程
   private GameScreen game;
   public final void stop() {
      this.stopped = true;
   }
   
   public final void run() {
      try {
         while(!this.stopped) {
            // The deadline is taken before painting, so a slow frame shortens the wait and frames
            // start no closer than 70 ms apart.
            long deadline = System.currentTimeMillis() + 70L;
            this.repaint();
            this.serviceRepaints();

            while(deadline > System.currentTimeMillis()) {
               Thread.yield();
            }
         }
      } catch (Exception e) {
      }

      // Reached both after stop and after any exception in the loop, so either way the application
      // is told to exit.
      Gamelet.instance.notifyDestroyed();
   }
   
   
   
   //绘图
   public final void paint(Graphics graphics) {
      // A negative state means the opening is over and each paint is one game frame.
      if(this.state < 0) {
         this.game.applyNextState();
         // Each press reaches the game for exactly one frame, then goes back to the no-key marker
         // 268435455.
         this.game.keyCode = this.pendingKey;
         this.pendingKey = 268435455;
         this.game.render(graphics);
         ++this.idleTicks;
    	  // A release seen since the last frame clears both the release and the held key, so
    	  // heldKey stays set from a press until the frame after its release.
    	  if(this.releasedKey != 268435455) {
    	    this.releasedKey = 268435455;
    	    this.heldKey = 268435455;
    	  }
         
         System.gc();
      } else {
         ResourceReader reader;
         switch(this.state) {
         // States run in the order 0, 10, 1 (repeated until the slide ends), 20, 2 (repeated),
         // then -100. States 0, 10 and 20 return at once and take a single frame each.
         case 0:
            reader = new ResourceReader('l', 0, 0);
            this.splashImage = reader.readImage();
            this.game.fillScreen(graphics, 16777215);
            reader.preload(0);
            GameScreen.drawClippedImage(graphics, this.splashImage, 30, 26, 0, 0, 116, 77);
            GameScreen.drawClippedImage(graphics, this.splashImage, 5, 129, 116, 0, 61, 77);
            this.splashImage = null;
            // The second image read from the same resource is the one slid in and held by states 1
            // and 2.
            this.splashImage = reader.readImage();
            reader.close();
            this.state = 10;
            return;
         case 1:
            graphics.setColor(16777215);
            graphics.fillRect(75, 127, 101, 93);
            // Slides left 16 px per frame. game.frame counts 5 down to 0, so x goes 155, 139 … 75,
            // and then state 20 follows.
            graphics.drawImage(this.splashImage, 75 + this.game.frame * 16, 127, 20);
            --this.game.frame;
            if(this.game.frame < 0) {
               this.state = 20;
               return;
            }
            break;
         case 2:
            graphics.setColor(16777215);
            graphics.fillRect(75, 127, 101, 93);
            graphics.drawImage(this.splashImage, 75, 127, 20);
            // Holds the final image until game.stage reaches 10. It then frees the image, drops
            // keys pressed during the opening and enters the game.
            ++this.game.stage;
            if(this.game.stage == 10) {
               this.splashImage = null;
               System.gc();
               this.game.nextState = 0;
               this.pendingKey = 268435455;
               this.state = -100;
            }
            break;
         case 10:
            this.game.frame = 5;
            this.game.initGame();
            this.state = 1;
            return;
         case 20:
            this.game.initMapsAndMusic();
            this.state = 2;
            return;
         }

      }
   }
   
   /**
    * Draws one page of ItemList entries, ten rows per page. The key is applied first, so the page
    * shown already reflects this frame's press.
    */
   public final void drawList(Graphics graphics) {
      // 54 and 52 are the '6' and '4' key codes. -7 returns to game.prevState.
      switch(this.game.keyCode) {
      case -7:
         this.game.nextState = this.game.prevState;
         break;
      case -4:
      case 54:
         this.page = GameScreen.wrapIncrement(this.page, this.pageCount, false);
         break;
      case -3:
      case 52:
         this.page = GameScreen.wrapDecrement(this.page, this.pageCount, false);
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      graphics.setColor(16777215);
      graphics.drawRect(1, 1, 173, 217);
      graphics.setColor(16777215);
      if(this.page > 0) {
         graphics.drawLine(6, 110, 6, 104);
         graphics.drawLine(5, 110, 2, 107);
         graphics.drawLine(2, 107, 5, 104);
      }

      if(this.page < this.pageCount - 1) {
         graphics.drawLine(169, 110, 169, 104);
         graphics.drawLine(170, 110, 173, 107);
         graphics.drawLine(173, 107, 170, 104);
      }

      int y = 7;
      // Page 2 starts at item 20. The loop stops at ten rows or at itemCount, so the last page may
      // be short. Rows sit at y 7, 25 … 169.
      int item = this.page * 10;

      int row;
      for(row = 0; row < 10 && item < this.itemCount; ++row) {
         graphics.drawString(this.list.getItem(item), 10, y, 20);
         y += 18;
         ++item;
      }

      // Anchor 33 is BOTTOM|HCENTER, so a label such as "- 3/5 -" is centred at x 88 on the bottom
      // border, showing the zero-based page plus one.
      graphics.drawString("- " + (this.page + 1) + "/" + this.pageCount + " -", 88, 217, 33);
      drawRightLabel(graphics, "返回", 16777215);
   }
   
    /** 在画布右下角绘制导航文字。 */
    public static void drawRightLabel(Graphics graphics, String text, int color) {
        graphics.setColor(color);
        // Anchor 40 is BOTTOM|RIGHT, so the text ends at x 173 just above y 218.
        graphics.drawString(text, 173, 218, 40);
    }

    /** 在画布左下角绘制导航文字。 */
    public static void drawLeftLabel(Graphics graphics, String text, int color) {
        graphics.setColor(color);
        graphics.drawString(text, 2, 218, 36);
    }
   
    
    //按键
    public final void keyPressed(int keyCode) {
    	// Only the latest press between two frames survives, because paint reads pendingKey once
    	// and then resets it. idleTicks restarts here, so paint's per-frame count measures frames
    	// since the last press.
    	this.pendingKey = keyCode;
    	this.heldKey = keyCode;
    	this.idleTicks = 0;
    }
    
    public final void keyReleased(int keyCode) {
       this.releasedKey = keyCode;
    }
   
    
   //变量
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int pendingKey;
    public int heldKey;
    public int releasedKey;
    public int idleTicks;
    private int state = 0;
    private boolean stopped;
    private Image splashImage;
    public ItemList list;
    public int page;
    public int pageCount;
    public int itemCount;
   
    public ListScreen() {
       this.game = new GameScreen(this);
       this.pendingKey = 268435455;
       this.heldKey = 268435455;
       this.releasedKey = 268435455;
       this.idleTicks = 0;
       this.stopped = false;
       this.setFullScreenMode(true);
    }
   
}
