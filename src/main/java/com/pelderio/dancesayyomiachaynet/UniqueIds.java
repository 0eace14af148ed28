package com.pelderio.dancesayyomiachaynet;

/** The request-code source under the name some screens use. */
class UniqueIds extends RequestCodes {
}
