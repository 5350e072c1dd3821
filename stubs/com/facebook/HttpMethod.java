// Stand-in for the Facebook SDK 3 sign-in service (see Session): the Graph request methods.
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
