/**
 * Runs a load off the UI thread while the canvas shows its loading state.
 */
final class DownloadTask implements Runnable {
    private int sourceIndex;
    public Thread worker;
    private final GameCanvas owner;

    public DownloadTask(GameCanvas coc, int homeIndex, int n, boolean saveToRecord) {
        this.owner = coc;
        // State 21 is entered and drawn at once, so the loading screen shows before the worker
        // starts.
        coc.setState(21);
        coc.render();
        sourceIndex = homeIndex;
        coc.loading = true;
        coc.loadMode = n;
        coc.saveToRecord = saveToRecord;
        coc.loadTimer = 0;
    }

    public DownloadTask(GameCanvas coc, String url, boolean saveToRecord) {
        this.owner = coc;
        coc.setState(21);
        coc.render();
        coc.requestUrl = url;
        // -1 marks URL mode for run().
        sourceIndex = -1;
        coc.loading = true;
        coc.loadMode = 3;
        coc.saveToRecord = saveToRecord;
        coc.loadTimer = 0;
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
        if (sourceIndex != -1) {
            owner.loadResource(sourceIndex);
        } else {
            // Set to 5 before fetching; the loop below waits for it to come back to 5.
            GameCanvas.netStatus = 5;
            String s = owner.fetch(owner.requestUrl);
            owner.handleResponse(s);
            owner.setPhase(3);
            // wait until the response handling has returned the status to 5
            while (GameCanvas.netStatus != 5) {
                owner.update();
                owner.render();
            }
        }
        owner.loading = false;
        // Loading ends and the timer restarts at 120.
        owner.loadTimer = 120;
    }
}
