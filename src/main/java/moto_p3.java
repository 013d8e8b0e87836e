/*
 * Shows the game canvas and drives it from a background thread: after each 100 ms sleep it draws
 * the background, advances the canvas state, clears its flags, then repaints and waits for the
 * paint.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class moto_p3 extends MIDlet implements Runnable {
    Display display;
    private maincanvas mainCanvas;
    /**
     * Volatile so the loop thread sees the null written by pauseApp or destroyApp and exits.
     */
    private volatile Thread gameThread = null;

    public moto_p3() {
        this.display = Display.getDisplay(this);
        this.mainCanvas = new maincanvas(this.display, this);
        this.display.setCurrent(this.mainCanvas);
    }

    protected void pauseApp() {
        this.mainCanvas.repaint();
        this.gameThread = null;
    }

    protected void startApp() {
        this.mainCanvas.repaint();
        // The game loop runs until pauseApp or destroyApp clears gameThread; a resume starts a new one
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    protected void destroyApp(boolean unconditional) {
        this.gameThread = null;
        this.notifyDestroyed();
    }

    public void run() {
        while (this.gameThread == Thread.currentThread()) {
            try {
                Thread.sleep(100L);
                this.mainCanvas.drawBackground();
                this.mainCanvas.runState();
                this.mainCanvas.clearAllFlags();
                this.mainCanvas.repaint();
                // Blocks until the pending paint is processed, so the next tick never starts
                // mid-paint.
                this.mainCanvas.serviceRepaints();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
