    /**
     * Runs GameCanvas.prepareState for a loading state on its own thread. prepareState moves
     * progress on as it works; once it returns, progress is left at 100. States 1 and 13 stop at
     * 99 and wait for that.
     */
    public class LoadTask
        implements Runnable
    {
        GameCanvas canvas;
        int state;
        int progress = 0;

        public LoadTask(GameCanvas canvas, int state)
        {
            this.canvas = canvas;
            this.state = state;
        }

        public void run()
        {
            canvas.prepareState(state);
            // This is set after prepareState returns, so 100 always means preparation has
            // finished, whatever value prepareState left.
            progress = 100;
        }
    }
