/**
 * Drives frame timing and input: tick is called repeatedly, runs fixed 83 ms update steps,
 * repaints, and pauses when the screen is hidden or a gap between ticks is too long. Key events
 * gather in pendingPresses and downKeys between steps, and each step publishes them as frameKeys
 * and heldKeys. hideNotify and showNotify set and clear the pause bit, and setGameState can start
 * a worker thread.
 */
public abstract class MidletHolder extends GameLoop
{
    public BaseMidlet midlet;
    /**
     * Presses delivered to the current step.
     */
    public static int frameKeys;
    /**
     * Keys down or pressed during the current step.
     */
    public static int heldKeys;
    /**
     * Bit 0 means paused; starting at 1 makes the first visible tick call showNotify. hideNotify
     * also sets bit 4, which showNotify leaves set.
     */
    private static int pauseFlags = 1;
    public static String rightSoftkeyLabel;
    public static String leftSoftkeyLabel;
    /**
     * True when a step ran during this tick, which allows the sleep before repainting.
     */
    private static boolean ticked = false;
    /**
     * Presses not yet delivered to a step.
     */
    private static int pendingPresses;
    /**
     * Keys currently held, cleared on release.
     */
    private static int downKeys;

    public synchronized void update()
    {
    }

    /**
     * Bit 28 asks for a worker thread. No second thread starts while the current state already
     * have that bit.
     */
    public final void setGameState(int newState)
    {
        if ((gameState & 268435456) != 0 && (newState & 268435456) != 0)
        {
            return;
        }
        gameState = newState;

        if ((newState & 268435456) != 0)
        {
            Thread r = (new Thread(this));
            r.setPriority(5);
            r.start();
        }
    }

    /**
     * Zero or negative yields instead of sleeping; interruption is ignored.
     */
    private static void sleepMillis(int ms)
    {
        try
        {
            if (ms <= 0)
            {
                Thread.yield();
            }
            else
            {
                Thread.sleep((long)ms);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Pauses only once, because bit 0 of pauseFlags blocks repeats until showNotify clears it. All
     * three sound channels stop.
     */
    public void hideNotify()
    {
        if (gameState != 0 && (pauseFlags & 1) == 0)
        {
            pauseFlags |= 17;
            for (int i = 0; i < 3; i++)
            {
                this.stopSound(i);
            }
        }
    }

    public void showNotify()
    {
        // Clears only bit 0; keys are cleared so presses made while hidden are not delivered.
        pauseFlags &= -2;
        clearKeys();
    }

    public static void clearKeys()
    {
        heldKeys = 0;
        frameKeys = 0;
        downKeys = 0;
        pendingPresses = 0;
    }

    public void pointerDragged(int x, int y)
    {
    }

    public final void destroy()
    {
        thread = null;
        midlet.destroyApp(true);
    }

    public final void tick()
    {
        // A hidden screen pauses, and the tick still ends with the 10 ms sleep.
        if (!this.isShown())
        {
            hideNotify();
        }
        else
        {
            if ((pauseFlags & 1) == 0)
            {
                long now = System.currentTimeMillis();
                long delta = now - lastTime;
                int iterCount = 0;
                GameScreen.screenWidth = this.getWidth();
                GameScreen.screenHeight = this.getHeight();

                if (GameScreen.idleThreshold > 0)
                {
                    if (GameScreen.idleThreshold == 0)
                    {
                        GameScreen.idleThreshold = 400;
                    }

                    // A long gap between ticks also pauses, unless loading is flagged or the state
                    // is 4 or 14 and above.
                    if (!GameScreen.idleNotWorkInitLoading && GameScreen.getGameState() < 14 && GameScreen.getGameState() != 4 && delta > GameScreen.idleThreshold)
                    {
                        hideNotify();
                    }
                }

                // fixed 83 ms logic steps, at most two catch-up steps per call
                while (delta > 0L)
                {
                    // Time until the next 83 ms boundary. With the step time equal to lastTime and
                    // delta 200, two steps run, leaving 34, which is below 83, so the loop stops;
                    // with delta 300 a third step is due, so the backlog is dropped and
                    // lastStepTime jumps to now.
                    long timeToNext = lastStepTime + 83L - lastTime;

                    if (delta >= timeToNext)
                    {
                        iterCount++;

                        if (iterCount <= 2)
                        {
                            // Each press reaches one step only; if the key is still down, later
                            // steps see it in heldKeys.
                            frameKeys = pendingPresses;
                            heldKeys = downKeys | pendingPresses;
                            pendingPresses &= ~frameKeys;
                            ticked = true;
                            update();
                            lastStepTime += 83L;
                            lastTime += timeToNext;
                            delta -= timeToNext;
                        }
                        else
                        {
                            lastStepTime = now;
                            delta = 0L;
                        }
                    }
                    else
                    {
                        delta = 0L;
                    }
                }

                lastTime = now;

                if (gameState != 0 && !BaseMidlet.destroyed && ticked && GameScreen.sleepBeforeRepaint > 0)
                {
                    sleepMillis(GameScreen.sleepBeforeRepaint);
                }
                ticked = false;

                repaint();
                serviceRepaints();
            }
            else if (this.isShown())
            {
                showNotify();
            }
        }

        sleepMillis(10);
    }

    /**
     * Action -1 is ignored and 8192 pauses on press. A release clears only downKeys, so a key
     * pressed and released before the next step still appears in frameKeys.
     */
    public final void onKeyAction(int action, boolean pressed)
    {
        if (action != -1)
        {
            if (action == 8192)
            {
                if (pressed)
                {
                    hideNotify();
                }
            }
            else if (pressed)
            {
                // Bits 25 and 24 are accepted only once the right and left soft-key labels,
                // respectively, are set.
                if ((action & 33554432) == 0 || rightSoftkeyLabel != null)
                {
                    if ((action & 16777216) == 0 || leftSoftkeyLabel != null)
                    {
                        pendingPresses |= action;
                        downKeys |= action;
                    }
                }
            }
            else
            {
                downKeys &= ~action;
            }
        }
    }
}
