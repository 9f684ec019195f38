/*
 * Gates Fighter's lifecycle on PayCheck.check("pay"): when it fails at construction, a 240 × 320
 * GameScreen is built and startApp and pauseApp do nothing, while destroyApp always notifies the
 * platform.
 */
import javax.microedition.lcdui.Display;

public class JMIDlet extends Fighter {
    public static boolean unlocked = false;

    public JMIDlet() {
        if (unlocked = PayCheck.check("pay")) return;
        new GameScreen(Display.getDisplay(this), this, 240, 320);

    }

    public void startApp() {
        if (unlocked)
            super.startApp();
    }


    public void pauseApp() {
        if (unlocked)
            super.pauseApp();
    }

    public void destroyApp(boolean unconditional) {
        if (unlocked)
            super.destroyApp(unconditional);
        notifyDestroyed();
    }


}
