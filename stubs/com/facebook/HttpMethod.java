// Stand-in for the Facebook SDK 4 HttpMethod: how a Graph request is sent.
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
