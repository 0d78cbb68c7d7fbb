/*
 * Stand-in for the Facebook SDK's GraphResponse: the raw answer next to the parsed JSON; the
 * stand-in answers locally, so it only says whether there was an error.
 */
package com.facebook;

public class GraphResponse {
    private final FacebookException error;

    GraphResponse(FacebookException error) {
        this.error = error;
    }

    public FacebookException getError() {
        return error;
    }
}
