package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The parameters of an AI attack (ActorScript value type 6): the shot it launches, the effect
 * the monster gets, whether it is invincible meanwhile, the bonus and how long it lasts.
 */
public class MoveParams {
    int attackId;
    StatusEffect deathEffect;
    boolean invincible;
    int bonusPercent;
    int durationMillis;

    public void read(DataInputStream dis) throws IOException {
        attackId = dis.readShort();
        deathEffect = StatusEffect.read(dis);
        invincible = dis.readBoolean();
        bonusPercent = dis.readShort();
        durationMillis = dis.readInt();
    }
}
