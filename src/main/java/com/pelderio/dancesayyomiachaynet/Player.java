package com.pelderio.dancesayyomiachaynet;

/** The players the app has: only the streaming one. */
public enum Player implements PlayerType {
    STREAM
}
