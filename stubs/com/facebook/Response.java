// Stand-in for the Facebook SDK 3 sign-in service (see Session): the reply to a Request, with no
// graph object when the request failed.
package com.facebook;

public class Response {
    private final GraphObject graphObject;

    Response(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }
}
