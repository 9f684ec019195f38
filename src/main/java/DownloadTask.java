/**
 * Runs a load off the UI thread while the canvas shows its loading state.
 */
final class DownloadTask implements Runnable {
    private int sceneIndex;
    public Thread worker;
    private final GameCanvas owner;

    public DownloadTask(GameCanvas canvas, int screenIndex, int nextScreen, boolean hideLoadingBar) {
        this.owner = canvas;
        // State 21 is entered and its paint requested at once, so the loading screen shows before
        // the worker starts; the paint runs once the task is stored and loadingInProgress is set.
        canvas.setScreen(21);
        canvas.repaint();
        sceneIndex = screenIndex;
        canvas.loadingInProgress = true;
        canvas.screenAfterLoading = nextScreen;
        canvas.loadingBarSuppressed = hideLoadingBar;
        canvas.loadingBarTimer = 0;
    }

    public DownloadTask(GameCanvas canvas, String scriptName, boolean hideLoadingBar) {
        this.owner = canvas;
        canvas.setScreen(21);
        canvas.repaint();
        canvas.loadingScriptName = scriptName;
        // -1 marks script mode for run().
        sceneIndex = -1;
        canvas.loadingInProgress = true;
        canvas.screenAfterLoading = 3;
        canvas.loadingBarSuppressed = hideLoadingBar;
        canvas.loadingBarTimer = 0;
    }

    public final void startWorker() {
        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        try {
            // Short pause so the loading screen can be painted before the work starts.
            Thread.sleep(20L);
        } catch (Exception e) {
        }
        if (sceneIndex != -1) {
            owner.changeScene(sceneIndex);
        } else {
            // Set to 5 before fetching; the loop below waits for it to come back to 5.
            GameCanvas.scriptState = 5;
            owner.callScript(owner.loadScriptText(owner.loadingScriptName));
            owner.setScriptState(3);
            // wait until the response handling has returned the status to 5
            while (GameCanvas.scriptState != 5) {
                owner.stepScript();
                owner.repaint();
            }
        }
        owner.loadingInProgress = false;
        // Loading ends and the timer restarts at 120.
        owner.loadingBarTimer = 120;
    }
}
