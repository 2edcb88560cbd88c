/*
 * Enumerates the two authentication modes: logging in or registering an account.
 */
package com.talsavo.app

internal enum class AuthMode {
    LOGIN,
    REGISTER
}
