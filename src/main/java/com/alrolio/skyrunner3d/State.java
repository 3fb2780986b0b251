/*
 * Per-frame update with a reset to the starting condition.
 */
package com.alrolio.skyrunner3d;

public interface State {
    public void update(float delta);

    public void reset();
}
