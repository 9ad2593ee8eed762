// Stand-in for the REST and RPC utility library's request message.
package org.jkiss.utils.rpc;

import java.util.UUID;

public record RpcRequest(UUID messageId, String payload) {
}
