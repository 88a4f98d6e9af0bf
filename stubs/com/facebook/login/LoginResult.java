// Stands in for the Facebook SDK's LoginResult (only used as a type here).
package com.facebook.login;

public class LoginResult {
}
