/*
 * Holds a ParserHost reference and a name that starts empty.
 */
package com.belnovio.videoparser;

public final class ParseContext {
    final ParserHost host;
    public String name;

    public ParseContext(ParserHost host) {
        this.host = host;
        this.name = "";
    }
}
