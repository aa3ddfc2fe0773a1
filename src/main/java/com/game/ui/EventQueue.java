/*
 * Keeps animations in draw and update order. They sit in a singly linked list of row nodes sorted
 * by ascending y, and each row holds its own list of Animation2 objects sorted by ascending posX,
 * chained through their next field. Row nodes come from one static pool of 200 that every queue
 * shares, where a y of -1000 marks a free slot. add and remove claim and release those nodes, and
 * reschedule moves an animation by removing it, changing its position and adding it again. draw,
 * updateAll and releaseAll then walk the rows top to bottom and each row left to right.
 */
package com.game.ui;

import javax.microedition.lcdui.Graphics;

public class EventQueue {
    /**
     * Static, so a node claimed by one queue cannot be handed to any other queue until it is
     * released or reset runs.
     */
    private static Node[] nodePool = new Node[200];
    Node head = null;

    static {
        // Every slot starts free.
        for (int i = 0; i < 200; i++) {
            nodePool[i] = new Node();
            nodePool[i].y = -1000;
        }
    }

    /**
     * Marks every pool slot free and unlinks it, whether or not some queue's head still reaches
     * it.
     */
    public static void reset() {
        for (int i = 0; i < 200; i++) {
            nodePool[i].y = -1000;
            nodePool[i].next = null;
            nodePool[i].first = null;
        }
    }

    private static void releaseNode(Node node) {
        node.y = -1000;
        node.first = null;
        node.next = null;
    }

    // a pool slot whose y is -1000 is free
    private static Node allocNode() {
        for (int i = 0; i < 200; i++) {
            if (nodePool[i].y == -1000) {
                // Setting y to 0 claims the slot before the caller writes the real row value; when
                // all 200 slots are claimed the method returns null.
                nodePool[i].y = 0;
                return nodePool[i];
            }
        }
        return null;
    }

    /**
     * Looks only in the row whose y equals target.posY, visiting rows while their y is at most
     * posY, so the walk stops once it passes that row. If target is the row's first animation, the
     * row head moves on, and a row left empty is unlinked and returned to the pool. Because the
     * row is chosen from the current posY, reschedule removes before it changes the position.
     */
    public void remove(Animation2 target) {
        if (target == null || head == null) {
            return;
        }
        if (head.y <= target.posY) {
            Node node = head;
            Node prev = head;
            while (node != null && node.y <= target.posY) {
                // Rows above the target's keep prev trailing one behind, so the matching row can
                // be unlinked.
                if (node.y < target.posY) {
                    prev = node;
                    node = node.next;
                } else {
                    if (node.y <= target.posY) {
                        Animation2 anim = node.first;
                        if (anim == target) {
                            node.first = anim.next;
                            if (node.first == null) {
                                if (node == head) {
                                    head = node.next;
                                } else {
                                    prev.next = node.next;
                                }
                                releaseNode(node);
                            }
                            target.next = null;
                        } else {
                            Animation2 nxt;
                            // anim trails cur, so when target is found its predecessor is relinked
                            // past it.
                            for (Animation2 cur = anim; cur != null; cur = nxt) {
                                if (cur == target) {
                                    anim.next = cur.next;
                                    target.next = null;
                                    return;
                                }
                                nxt = cur.next;
                                anim = cur;
                            }
                        }
                    }
                    // Only one row can match, so the walk ends after it whether or not target was
                    // found.
                    break;
                }
            }
        }
    }

    /**
     * Order matters: remove finds the animation under its old posY, and add files it under the new
     * one.
     */
    public void reschedule(Animation2 target, int x, int y) {
        remove(target);
        target.posX = x;
        target.posY = y;
        add(target);
    }

    public void draw(Graphics graphics, int offsetX, int offsetY) {
        Node node = head;

        for (Animation2 anim = null; node != null; node = node.next) {
            for (anim = node.first; anim != null; anim = anim.next) {
				anim.drawIfVisible(graphics, offsetX, offsetY);
            }
        }

    }

    public void clear() {
        // Drops the rows without returning their nodes to the pool, so those slots stay claimed
        // until reset runs.
        head = null;
    }

    // nodes are kept sorted by y, and the animations within a node by x
    public void add(Animation2 anim) {
        // Example: with rows at y 10 and 30, adding posY 20 walks past 10, meets 30 > 20 and links
        // a new node between them. An animation at y 30 with posX 5 joins row 30 before the first
        // member whose posX exceeds 5, so it goes after any members with equal posX.
        if (anim != null) {
            if (head == null) {
                head = allocNode();
                head.first = anim;
                anim.next = null;
                head.y = anim.posY;
            } else if (head.y > anim.posY) {
                Node fresh = allocNode();
                fresh.y = anim.posY;
                fresh.first = anim;
                anim.next = null;
                fresh.next = head;
                head = fresh;
            } else {
                Node node = head;
                Node prev = head;
                while (node != null) {
                    if (node.y > anim.posY) {
                        Node fresh = allocNode();
                        fresh.y = anim.posY;
                        fresh.first = anim;
                        anim.next = null;
                        fresh.next = node;
                        prev.next = fresh;
                        return;
                    }
                    if (node.y < anim.posY) {
                        prev = node;
                        node = node.next;
                    } else {
                        // Equal y: insert into this row's x-ordered list.
                        Animation2 first = node.first;

                        if (first.posX > anim.posX) {
                            node.first = anim;
                            anim.next = first;
                            return;
                        }
                        Animation2 cur;
                        Animation2 nxt;
                        // first trails cur as the predecessor, and on the first pass cur is the
                        // row head already checked above. Meeting the animation itself means it is
                        // already queued, so nothing is added.
                        for (cur = first; cur != null; cur = nxt) {
                            if (cur.posX > anim.posX) {
                                first.next = anim;
                                anim.next = cur;
                                return;
                            }
                            if (cur == anim) {
                                return;
                            }
                            nxt = cur.next;
                            first = cur;
                        }
                        // Reached the end of the row: append after the last member.
                        if (cur == null) {
                            first.next = anim;
                            anim.next = null;
                            return;
                        }
                    }
                }
                // Every row has a smaller y, so the new row goes after the last one, which prev
                // holds.
                Node fresh = allocNode();
                fresh.y = anim.posY;
                fresh.first = anim;
                anim.next = null;
                prev.next = fresh;
                return;
            }
        }

    }

    public void updateAll() {
        Node node = head;

        for (Animation2 anim = null; node != null; node = node.next) {
            for (anim = node.first; anim != null; anim = anim.next) {
                anim.step();
            }
        }

    }

    public void releaseAll() {
        Node node = head;
        for (Animation2 anim = null; node != null; node = node.next) {
            for (anim = node.first; anim != null; anim = anim.next) {
                // The hero keeps its frames and images.
                if (anim == Game.hero) {
                    continue;
                }
                anim.releaseResources();
            }
        }
    }
}
