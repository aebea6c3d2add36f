package com.parse;

/** Parse is a static singleton, while Robolectric gives every test a new application: tests end it here. */
public final class ParseTestAccess {
    private ParseTestAccess() {
    }

    public static void destroy() {
        Parse.destroy();
    }
}
