/*
 * Represents a binary comparison or logical test read from a data stream, whose operands are plain
 * values or further conditions, so conditions form a tree. read() fills left, op and right in that
 * order. evaluate() dispatches on op and yields 1 for true and 0 for false, so a nested
 * condition's result can feed an AND or OR in its parent.
 */
package com.game.ui;

public class Condition implements Operand {
    /**
     * These are codes for op as read from the stream, but evaluate() and toString() switch on the
     * literal numbers, not on these fields.
     */
    public final int OP_EQ;
    public final int OP_NE;
    public final int OP_LT;
    public final int OP_LE;
    public final int OP_GT;
    public final int OP_GE;
    public final int OP_AND;
    public final int OP_OR;
    Operand left;
    Operand right;
    int op;

    public Condition() {
        this.OP_EQ = 0;
        this.OP_NE = 1;
        this.OP_LT = 2;
        this.OP_LE = 3;
        this.OP_GT = 4;
        this.OP_GE = 5;
        this.OP_AND = 6;
        this.OP_OR = 7;
    }

    @Override
    public int evaluate() {
        // An op outside 0 to 7 matches no case and evaluates to 0, which is false.
        int ret = 0;
        switch (this.op) {
            case 0: {
                ret = this.testEqual();
                break;
            }
            case 1: {
                ret = this.testNotEqual();
                break;
            }
            case 2: {
                ret = this.testLess();
                break;
            }
            case 3: {
                ret = this.testLessEqual();
                break;
            }
            case 4: {
                ret = this.testGreater();
                break;
            }
            case 5: {
                ret = this.testGreaterEqual();
                break;
            }
            case 6: {
                ret = this.testAnd();
                break;
            }
            case 7: {
                ret = this.testOr();
            }
        }
        return ret;
    }

    @Override
    public void read(DataReader r) {
        this.left = this.readOperand(r);
        // The operator sits between the two operands in the stream, so this read order must match
        // it.
        this.op = r.readShort();
        this.right = this.readOperand(r);
    }

    public int testEqual() {
        System.out.println(new StringBuffer().append("Condition:").append(this.left.evaluate()).append(":").append(this.right.evaluate()).toString());
        boolean ret = this.left.evaluate() == this.right.evaluate();
        return ret ? 1 : 0;
    }

    /**
     * Reads a short type tag, builds the matching operand, then lets it read its own payload from
     * the same reader. Nested conditions therefore recurse through read() and readOperand().
     */
    public Operand readOperand(DataReader r) {
        short type = r.readShort();
        Operand operand = null;
        // Type 2 is a nested condition, anything else a plain value
        if (type == 2) {
            operand = new Condition();
        } else {
            operand = new ValueOperand(type);
        }
        operand.read(r);
        return operand;
    }

    public int testNotEqual() {
        boolean ret = this.left.evaluate() != this.right.evaluate();
        return ret ? 1 : 0;
    }

    public int testLess() {
        boolean ret = this.left.evaluate() < this.right.evaluate();
        return ret ? 1 : 0;
    }

    public int testLessEqual() {
        boolean ret = this.left.evaluate() <= this.right.evaluate();
        return ret ? 1 : 0;
    }

    public int testGreater() {
        boolean ret = this.left.evaluate() > this.right.evaluate();
        return ret ? 1 : 0;
    }

    public int testGreaterEqual() {
        boolean ret = this.left.evaluate() >= this.right.evaluate();
        return ret ? 1 : 0;
    }

    /**
     * An operand counts as true only when it is positive, so negative values are false. && skips
     * right when left is not positive. Example: left 3 and right 0 give 0.
     */
    public int testAnd() {
        boolean ret = this.left.evaluate() > 0 && this.right.evaluate() > 0;
        return ret ? 1 : 0;
    }

    public int testOr() {
        // || skips evaluating right once left is positive, so left 2 gives 1 whatever right holds.
        boolean ret = this.left.evaluate() > 0 || this.right.evaluate() > 0;
        return ret ? 1 : 0;
    }

    @Override
    public String toString() {
        // Renders left, the operator and right, separated by spaces. Codes with no symbol here
        // print as OP(n), so op 2 gives "OP(2)".
        StringBuffer s = new StringBuffer();
        s.append(this.left.toString());
        s.append(' ');
        switch (this.op) {
            case 0: {
                s.append("==");
                break;
            }
            case 1: {
                s.append("!=");
                break;
            }
            case 4: {
                s.append(">");
                break;
            }
            case 5: {
                s.append(">=");
                break;
            }
            default: {
                s.append(new StringBuffer().append("OP(").append(this.op).append(")").toString());
            }
        }
        s.append(' ');
        s.append(this.right.toString());
        return s.toString();
    }
}
