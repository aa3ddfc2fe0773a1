package com.game.ui;

/**
 * One side of a Condition: a nested Condition or a ValueOperand, read from the script stream.
 */
public interface Operand {
    int evaluate();

    void read(DataReader r);
}
