/*
 * Enumerates the categories that media lists are grouped by, with None as the empty choice.
 */
package com.belnovio.android.model;

public enum VideoCategory {
    None,
    AllVideo,
    Recently,
    Flolder,
    AllAudio,
}
