/*
 * Two empty classes with no fields, so they carry no request data.
 */
package com.lannoren.appmakerstorenative.data.entity.rpc

class JsonRpcRequest
class JsonRpcResponse
