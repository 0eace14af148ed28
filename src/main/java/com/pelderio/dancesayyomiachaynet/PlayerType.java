package com.pelderio.dancesayyomiachaynet;

/** The player an activity asks for; {@link Player} is its only implementation (gaps/services.md §4). */
public interface PlayerType {
    Player STREAM = Player.STREAM;
}
