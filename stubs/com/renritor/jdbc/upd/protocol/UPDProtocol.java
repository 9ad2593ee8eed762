// Stand-in for the UPD driver library's protocol: JDBC objects held by the server, called by id.
package com.renritor.jdbc.upd.protocol;

import java.util.Map;

public interface UPDProtocol {

    /** Answers the id of the server's new JDBC connection. */
    String open(Map<String, String> properties);

    /** Answers the JSON of the method's result, or the id of the new JDBC object the server holds. */
    String call(String objectId, String method, String[] parameterTypes, String arguments);

    void close();
}
