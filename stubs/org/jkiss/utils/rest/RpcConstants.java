// Stand-in for the REST and RPC utility library's constants.
package org.jkiss.utils.rest;

import com.google.gson.Gson;

public class RpcConstants {

    public static final Gson COMPACT_GSON = new Gson();
}
