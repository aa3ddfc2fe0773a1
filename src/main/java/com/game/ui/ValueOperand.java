package com.game.ui;

/**
 * The leaf operand of a Condition. Its type short picks the payload: 0 is a constant (an int),
 * 1 a script variable (its name as UTF), read through Game.getVar each time it is evaluated.
 * Any other type reads nothing and evaluates to 0.
 */
public class ValueOperand implements Operand {
    public static final short TYPE_CONST = 0;
    public static final short TYPE_VAR = 1;
    short type;
    int value;
    String name;

    public ValueOperand(short type) {
        this.type = type;
    }

    public int evaluate() {
        switch (this.type) {
            case TYPE_CONST: {
                return this.value;
            }
            case TYPE_VAR: {
                return Game.getVar(this.name);
            }
        }
        return 0;
    }

    public void read(DataReader r) {
        switch (this.type) {
            case TYPE_CONST: {
                this.value = r.readInt();
                break;
            }
            case TYPE_VAR: {
                this.name = r.readUtf();
                break;
            }
        }
    }

    public String toString() {
        if (this.type == TYPE_VAR) {
            return this.name;
        }
        return String.valueOf(this.value);
    }
}
