package com.zalvotec.AnyFileManager.server;

import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.helper.Constant;

import java.io.File;
import java.io.IOException;

/**
 * Streams files over HTTP on 127.0.0.1 to players that take only URLs:
 * GET /[size]/[conType]/[host][path] answers with the bytes of conType://host/path, read through
 * getConnectionListener(), or of the local file wwwroot/path when conType is "file".
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {
    final File wwwroot;

    public NanoHTTPD(int port, File wwwroot) throws IOException {
        super("127.0.0.1", port);
        this.wwwroot = wwwroot;
        start(SOCKET_READ_TIMEOUT, true);
    }

    /** Reaches the remote files */
    public abstract ConnectionHolder getConnectionListener();

    @Override
    public Response serve(IHTTPSession session) {
        try {
            String[] parts = session.getUri().split("/", 5);
            if (parts.length < 5)
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Expected /size/conType/host/path");
            long size = Long.parseLong(parts[1]);
            GFile f = parts[2].equals("file") ? new GFile(new File(wwwroot, parts[3] + "/" + parts[4]), false, null)
                    : new GFile(parts[2] + "://" + parts[3] + "/" + parts[4], false, null);
            ConnectionHolder holder = getConnectionListener();
            return newFixedLengthResponse(Response.Status.OK, Constant.getMIMEType(f), holder.getInputStream(f), size);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }
}
