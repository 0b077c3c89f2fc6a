// Stand-in for the Facebook SDK 4 LoginResult: what a successful sign-in hands its callback. The
// app reads the granted token from AccessToken, so it carries nothing else.
package com.facebook.login;

public class LoginResult {
}
