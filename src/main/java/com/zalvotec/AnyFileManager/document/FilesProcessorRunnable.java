package com.zalvotec.AnyFileManager.document;

import com.zalvotec.AnyFileManager.activity.AnyFragment;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.data.GFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies (DUPLICATE) or moves (MOVE) files and folders into the destination, or deletes them
 * (DELETE), through its connection holder, which is closed at the end. A copy into a folder that
 * holds the name gets a new name: "a.txt" becomes "a (2).txt".
 */
public abstract class FilesProcessorRunnable implements Runnable {
    final List<GFile> files;
    final GFile destination;
    final AnyFragment.UserAction action;
    ConnectionHolder holder;

    public FilesProcessorRunnable(List<GFile> files, GFile destination, AnyFragment.UserAction action) {
        this.files = files;
        this.destination = destination;
        this.action = action;
    }

    public void setConnectionHolder(ConnectionHolder holder) {
        this.holder = holder;
    }

    /** A file is begun; status is its new name */
    public abstract void onProgress(GFile f, String status);

    /** All is done, or stopped */
    public abstract void onEndProgress();

    public abstract void onError(Throwable e);

    @Override
    public void run() {
        try {
            if (action == AnyFragment.UserAction.DELETE) {
                for (GFile f : files)
                    if (!holder.isCanceled())
                        delete(f);
            } else
                process(files, destination);
        } catch (Throwable e) {
            onError(e);
        } finally {
            holder.close();
            onEndProgress();
        }
    }

    /** Copies or moves the sources into the folder; false when stopped */
    boolean process(List<GFile> sources, GFile into) throws IOException {
        List<String> taken = new ArrayList<>();
        for (GFile f : holder.list(into))
            taken.add(f.name);
        for (GFile f : sources) {
            if (holder.isCanceled())
                return false;
            String name = action == AnyFragment.UserAction.DUPLICATE ? newName(taken, f) : f.name;
            boolean exists = taken.contains(name);
            taken.add(name);
            GFile dst = into.getSubfile(name + (f.isDir ? GFile.s : ""));
            if (f.path.equals(dst.path))
                continue;
            onProgress(f, name);
            if (action == AnyFragment.UserAction.MOVE && f.conType.equals(dst.conType) && f.host.equals(dst.host)
                    && holder.rename(f, dst.path))
                continue;
            if (f.isDir) {
                if (!exists && !holder.mkdir(dst))
                    throw new IOException("Can not create " + dst.path);
                if (!process(holder.list(f), dst))
                    return false;
            } else if (!holder.copy(f, dst))
                return false;
            if (action == AnyFragment.UserAction.MOVE)
                delete(f);
        }
        return true;
    }

    /** The name, or when it is taken "name (2).ext", "name (3).ext", ... the first that is free */
    static String newName(List<String> taken, GFile f) {
        if (!taken.contains(f.name))
            return f.name;
        int dot = f.isDir ? -1 : f.name.lastIndexOf('.');
        String base = dot > 0 ? f.name.substring(0, dot) : f.name, ext = dot > 0 ? f.name.substring(dot) : "", name;
        for (int i = 2; taken.contains(name = base + " (" + i + ")" + ext); i++)
            ;
        return name;
    }

    void delete(GFile f) throws IOException {
        if (f.isDir)
            for (GFile child : holder.list(f))
                delete(child);
        onProgress(f, f.name);
        if (!holder.delete(f))
            throw new IOException("Can not delete " + f.path);
    }
}
