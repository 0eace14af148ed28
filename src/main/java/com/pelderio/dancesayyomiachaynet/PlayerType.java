package com.pelderio.dancesayyomiachaynet;

/** The player an activity asks for; {@link Player} is its only implementation. */
public interface PlayerType {
    Player STREAM = Player.STREAM;
}
