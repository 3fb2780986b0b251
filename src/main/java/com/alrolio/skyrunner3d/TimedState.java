/*
 * Accumulates elapsed seconds from update calls until reset zeroes it.
 */
package com.alrolio.skyrunner3d;

public class TimedState implements State {

    private float time = 0.0f;

    @Override
    public void update(float delta){
        time += delta;
    }

    @Override
    public void reset(){
        time = 0.0f;
    }

    public float getTime(){
        return time;
    }
}
