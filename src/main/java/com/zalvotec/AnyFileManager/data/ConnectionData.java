package com.zalvotec.AnyFileManager.data;

/**
 * A row of the connections table.
 */
public class ConnectionData {
    public String id, name, domain, conType, prefix, host, user, pass, remoteFolder;
}
