/*
 * Callback contract for start and end notices, plus access to a ScriptPlayer state.
 */
package com.game.ui;

public interface MissionListener {

    void onStart();

    void onEnd();

    ScriptPlayer getState();
}
