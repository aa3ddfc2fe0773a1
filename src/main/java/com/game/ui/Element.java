package com.game.ui;

/**
 * An element of the game screen; GameScreen2 only declares an array of them.
 */
public class Element {
}
