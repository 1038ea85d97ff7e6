package com.cylanex.tools;

/**
 * A Runnable whose work is written in runn().
 */
public abstract class NewRunnable implements Runnable {
    @Override
    public void run() {
        runn();
    }

    public abstract void runn();
}
