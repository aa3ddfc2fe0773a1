package com.game.ui;

/**
 * One row of an EventQueue: every animation in it shares the same posY. The rows are chained
 * through next in ascending y, and the animations of a row through Animation2.next in ascending x.
 */
final class Node {
    // -1000 marks a free slot of EventQueue's pool
    int y;
    Node next;
    Animation2 first;
}
