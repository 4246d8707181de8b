/*
 * Adds nothing to DirProcessorRunnable. The constructor passes its arguments through, so reading,
 * searching and progress work exactly as in the base class.
 */
package com.zalvotec.Manager;

import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.document.DirProcessorRunnable;

/**
 * Reads folders for the Manager's documents.
 */
public class ManagerDirProcessorRunnable extends DirProcessorRunnable {
    public ManagerDirProcessorRunnable(AnyDocument doc, GFile dir, Runnable2<AnyDocument, Throwable> onDirProcessed) {
        super(doc, dir, onDirProcessed);
    }
}
