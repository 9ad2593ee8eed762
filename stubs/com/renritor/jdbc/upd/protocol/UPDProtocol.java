// Stand-in for the UPD driver library's protocol: JDBC objects held by the server, called by id.
package com.renritor.jdbc.upd.protocol;

import java.util.Map;

public interface UPDProtocol {

    /** Opens the server's JDBC connection and answers its object id. */
    String open(Map<String, String> properties);

    /**
     * Runs one JDBC method on the server's object with that id (arguments: a JSON array) and answers
     * the JSON of the result, or the id of the new JDBC object that the server now holds.
     */
    String call(String objectId, String method, String[] parameterTypes, String arguments);

    void close();
}
