package TelvoNia;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; the static instance lets screens reach the Display and exit the game without
 * holding a reference.
 */
public class CatMID extends MIDlet {

    static CatMID instance;
    static LoopCanvas screen = null;

    public CatMID() {
        instance = this;
    }

    public void startApp() {
        // startApp also runs again on resume after a pause, so the splash screen is built only the
        // first time; a splash that the pause stopped counts on. The game screen stays paused until
        // its menu resumes it.
        if (screen == null) {
            screen = new SplashScreen(this);
            screen.showDisplayable(screen);
        } else if (screen instanceof SplashScreen) {
            screen.resume();
        }
    }

    static Display getDisplay() {
        return Display.getDisplay(instance);
    }

    static void showImageScreen(Image background) {
        screen = new TelvoNiaScreen(instance, background);
        screen.showDisplayable(screen);
    }

    public void pauseApp() {
        screen.pause();
        screen.repaint();
    }

    public void destroyApp(boolean conditional) {
    }

    public static void exitGame() {
        screen.destroy();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
