/*
 * Carries out file operations on local files directly, and on FTP servers through logged-in
 * connections cached per host. ftp() finds or logs in the connection for a file's host. Each
 * remote operation that goes through it then holds that connection's lock, so threads do not
 * interleave commands on one control channel. Downloads log in separately and disconnect when
 * their stream closes. Uploads send TYPE, PASV and STOR by hand over the control channel and open
 * the data socket themselves.
 */
package com.zalvotec.AnyFileManager.connection;

import com.zalvotec.AnyFileManager.activity.AnyFragment;
import com.zalvotec.AnyFileManager.data.ConnectionData;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.helper.F;

import net.sf.jftp.net.BasicConnection;
import net.sf.jftp.net.FtpConnection;
import net.sf.jftp.net.FtpConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reaches local files and the FTP servers of the saved connections, logging in with the user and
 * password saved for the host. Each holder has its own FTP connections.
 */
public class GConnectionHolder extends ConnectionHolder {
    final AnyFragment fragment;
    /**
     * Logged-in connections keyed by host including any port, e.g. "host:2121"; filled by ftp()
     * and emptied by close().
     */
    final Map<String, FtpConnection> connections = new HashMap<>();
    FtpConnection basicCon;

    public GConnectionHolder(AnyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public BasicConnection getBasicCon() {
        return basicCon;
    }

    /** The open connection to the file's host, logged in */
    synchronized FtpConnection ftp(GFile f) throws IOException {
        FtpConnection c = connections.get(f.host);
        // A dropped connection is replaced by a fresh login under the same key.
        if (c == null || !c.isConnected()) {
            connections.put(f.host, c = login(f));
        }
        return basicCon = c;
    }

    FtpConnection login(GFile f) throws IOException {
        if (!f.conType.equals("ftp"))
            throw new IOException("Can not open " + f.path);
        // The user and password come from the saved connection for this type and host; without
        // one, no server is contacted.
        ConnectionData cd = fragment.getConnectionData(f.conType, f.host);
        if (cd == null)
            throw new IOException("No saved connection for " + f.host);
        int colon = f.host.lastIndexOf(':');
        // LIST is a static field of FtpConnection, so this setting holds for every connection, not
        // only this one.
        FtpConnection.LIST = "LIST";
        // A port after the last colon is used, e.g. "host:2121" connects to host on port 2121;
        // otherwise port 21 is used.
        FtpConnection c = new FtpConnection(colon > 0 ? f.host.substring(0, colon) : f.host,
                colon > 0 ? Integer.parseInt(f.host.substring(colon + 1)) : 21, "/");
        int result = c.login(cd.user, cd.pass);
        if (result == FtpConstants.WRONG_LOGIN_DATA)
            throw new IOException("Wrong user or password for " + f.host);
        if (result != FtpConstants.LOGIN_OK)
            throw new IOException("Can not connect to " + f.host);
        return c;
    }

    /** Logs out of the FTP connections that this holder opened; they log in again when used */
    @Override
    public synchronized void close() {
        // Each connection is disconnected under its own lock, so an operation already holding that
        // lock finishes first.
        for (FtpConnection c : connections.values())
            synchronized (c) {
                c.disconnect();
            }
        connections.clear();
    }

    @Override
    public List<GFile> list(GFile dir) throws IOException {
        List<GFile> list = new ArrayList<>();
        // A local folder has a File; a remote one has none.
        if (dir.file != null) {
            File[] files = dir.file.listFiles();
            if (files == null)
                throw new IOException("Can not read " + dir.path);
            for (File f : files)
                list.add(new GFile(f, dir.needsDocumentFilePermissions, dir.connHolder));
            return list;
        }
        FtpConnection c = ftp(dir);
        synchronized (c) {
            if (!c.chdir(dir.rootPath))
                throw new IOException("Can not open " + dir.path);
            c.list();
            // sortLs and sortSize are parallel arrays: sizes[i] belongs to names[i]. Each name is
            // appended to the folder's path, which ends with the separator; a name ending in the
            // separator makes a folder, whose size is not parsed.
            String[] names = c.sortLs(), sizes = c.sortSize();
            for (int i = 0; i < names.length; i++) {
                GFile f = new GFile(dir.path + names[i], false, dir.connHolder);
                if (!f.isDir)
                    f.fileSize = Long.parseLong(sizes[i]);
                list.add(f);
            }
        }
        return list;
    }

    /** A remote file is read through a connection of its own, closed with the stream. */
    @Override
    public InputStream getInputStream(GFile f) throws IOException {
        if (f.file != null)
            return new FileInputStream(f.file);
        // A login of its own keeps a long download from holding the shared connection's lock. The
        // folder changed to next is the path up to its last slash, so "/pub/a.txt" changes to
        // "/pub/".
        final FtpConnection c = login(f);
        // a download right after the login gets no data until the connection has changed folder
        c.chdir(f.rootPath.substring(0, f.rootPath.lastIndexOf('/') + 1));
        InputStream in = c.getDownloadInputStream(f.rootPath);
        if (in == null)
            throw new IOException("Can not read " + f.path);
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                super.close();
                c.disconnect();
            }
        };
    }

    @Override
    public void write(GFile f, InputStream in) throws IOException {
        if (f.file != null) {
            OutputStream out = new FileOutputStream(f.file);
            try {
                F.pipe(in, out);
            } finally {
                out.close();
            }
            return;
        }
        FtpConnection c = ftp(f);
        synchronized (c) {
            command(c, "TYPE I");
            String pasv = command(c, "PASV");
            String[] n = pasv.substring(pasv.indexOf('(') + 1, pasv.indexOf(')')).split(",");
            Socket data = new Socket(n[0] + "." + n[1] + "." + n[2] + "." + n[3], Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]));
            try {
                // A 1xx reply means the server opened the transfer and waits for data; any other
                // reply fails before anything is sent.
                if (!command(c, "STOR " + f.rootPath).startsWith("1"))
                    throw new IOException("Can not write " + f.path);
                F.pipe(in, data.getOutputStream());
            } finally {
                // Closing the data socket ends the file, after which the server sends its final
                // reply.
                data.close();
            }
            // Only a 2xx completion reply counts as the whole file having arrived.
            if (!reply(c).startsWith("2"))
                throw new IOException("Can not write " + f.path);
        }
    }

    static String command(FtpConnection c, String command) throws IOException {
        OutputStream out = c.getCommandOutputStream();
        out.write((command + "\r\n").getBytes());
        out.flush();
        return reply(c);
    }

    /** The last line of the server's reply */
    static String reply(FtpConnection c) throws IOException {
        String line;
        do {
            // A multi-line reply puts a hyphen after the three-digit code on every line but the
            // last, e.g. "150-..." then "150 ...". Lines shorter than four characters are skipped
            // too, so only the final line is returned.
            line = c.getCommandInputReader().readLine();
            if (line == null)
                throw new IOException("Connection closed");
        } while (line.length() < 4 || line.charAt(3) == '-');
        return line;
    }

    @Override
    public boolean mkdir(GFile dir) throws IOException {
        if (dir.file != null)
            return dir.file.mkdirs();
        FtpConnection c = ftp(dir);
        synchronized (c) {
            return c.mkdir(dir.rootPath);
        }
    }

    @Override
    public boolean delete(GFile f) throws IOException {
        if (f.file != null)
            return f.file.delete();
        FtpConnection c = ftp(f);
        synchronized (c) {
            // the server keeps a folder while the session is in it
            if (f.isDir)
                c.chdir(f.getParentFile().rootPath);
            return c.removeFileOrDir(f.rootPath) == FtpConstants.REMOVE_SUCCESSFUL;
        }
    }

    @Override
    public boolean rename(GFile f, String toPath) throws IOException {
        if (f.file != null)
            return f.file.renameTo(new File(toPath));
        FtpConnection c = ftp(f);
        synchronized (c) {
            return c.rename(f.rootPath, new GFile(toPath, false, null).rootPath);
        }
    }
}
