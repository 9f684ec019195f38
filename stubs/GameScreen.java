import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing service's screen, which is not available. It only says that the
 * game is not unlocked and offers Exit, which ends the MIDlet.
 */
public final class GameScreen implements CommandListener {
    private final MIDlet midlet;

    public GameScreen(Display display, MIDlet midlet, int width, int height) {
        this.midlet = midlet;
        Form form = new Form("Fighter");
        form.append("The game is not unlocked.");
        form.addCommand(new Command("Exit", Command.EXIT, 1));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        midlet.notifyDestroyed();
    }
}
