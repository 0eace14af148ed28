package com.pelderio.dancesayyomiachaynet;

/** The app-name helper under the name some screens use. */
class AppName extends AppNameHelper {
}
