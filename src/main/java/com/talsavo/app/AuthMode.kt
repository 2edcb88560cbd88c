package com.talsavo.app

private enum class AuthMode {
    LOGIN,
    REGISTER
}
