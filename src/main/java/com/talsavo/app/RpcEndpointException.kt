package com.talsavo.app

/**
 * RPC 调用失败。
 * - retryable=true：可重试
 * - retryable=false：不应重试
 */
internal class RpcEndpointException(message: String, val retryable: Boolean) : IllegalStateException(message)
