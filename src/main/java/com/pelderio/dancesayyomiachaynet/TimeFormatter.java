package com.pelderio.dancesayyomiachaynet;

/** The time formatter under the name some screens use. */
class TimeFormatter extends TimeFormat {
}
