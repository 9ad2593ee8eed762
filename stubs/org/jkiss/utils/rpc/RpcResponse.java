// Stand-in for the REST and RPC utility library's response message.
package org.jkiss.utils.rpc;

import java.util.UUID;

public record RpcResponse(UUID messageId, String result, String error) {
}
