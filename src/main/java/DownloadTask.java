/**
 * Runs a load off the UI thread while the canvas shows its loading state.
 */
final class DownloadTask implements Runnable {
    private int sceneIndex;
    public Thread worker;
    private final GameCanvas owner;

    public DownloadTask(GameCanvas coc, int homeIndex, int n, boolean saveToRecord) {
        this.owner = coc;
        // State 21 is entered and its paint requested at once, so the loading screen shows before
        // the worker starts; the paint runs once the task is stored and loading is set.
        coc.setScreen(21);
        coc.repaint();
        sceneIndex = homeIndex;
        coc.active = true;
        coc.selectedIndex2 = n;
        coc.ready = saveToRecord;
        coc.selectedIndex = 0;
    }

    public DownloadTask(GameCanvas coc, String url, boolean saveToRecord) {
        this.owner = coc;
        coc.setScreen(21);
        coc.repaint();
        coc.title = url;
        // -1 marks URL mode for run().
        sceneIndex = -1;
        coc.active = true;
        coc.selectedIndex2 = 3;
        coc.ready = saveToRecord;
        coc.selectedIndex = 0;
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
            owner.callScript(owner.loadScriptText(owner.title));
            owner.setScriptState(3);
            // wait until the response handling has returned the status to 5
            while (GameCanvas.scriptState != 5) {
                owner.stepScript();
                owner.repaint();
            }
        }
        owner.active = false;
        // Loading ends and the timer restarts at 120.
        owner.selectedIndex = 120;
    }
}
