/*
 * MIDlet lifecycle wrapper that shows one BattleCanvas and starts its thread when the app first
 * starts, then stops that thread on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Mu extends MIDlet {
    
    private BattleCanvas canvas = null;
    
    public Mu() {
        canvas=new BattleCanvas(this);
    }

    public void startApp() {
        // startApp runs again on resume after pause, so this check keeps the canvas thread from
        // being started twice.
        if(Display.getDisplay(this).getCurrent()==null) {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas.stopThread();
    }
}
