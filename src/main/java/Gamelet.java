/*
 * A MIDlet that, on its first startApp, builds one ListScreen, makes it current and runs it on a
 * new thread. The constructor publishes the instance in a static field.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*程序入口：宿主创建本类并调用 startApp*/
public final class Gamelet extends MIDlet {
   public static Gamelet instance;
   private ListScreen screen;

   public Gamelet() {
      instance = this;
   }

   /**
    * Creates the canvas once, makes it current and starts its frame loop.
    */
   protected final void startApp() {
      if(this.screen == null) {
         this.screen = new ListScreen();
         Display.getDisplay(this).setCurrent(this.screen);
         new Thread(this.screen).start();
      }
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
   }
}
