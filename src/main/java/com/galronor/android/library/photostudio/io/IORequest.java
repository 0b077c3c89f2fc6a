/*
 * Holds the requests and replies of file operations as plain data. Each request extends Req, which
 * carries an int operation type, the disk to act on and an optional Handler. Each subclass adds
 * the arguments of one operation, such as a file and a new name, or a file list with a rotation
 * direction. Prg reports progress as counts, and Res reports the outcome with the failed file and
 * error text. The classes do nothing beyond their constructors.
 */
package com.galronor.android.library.photostudio.io;

import android.app.Fragment;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * The request and result types passed between IOQueue callers and IOWorker.
 */
public abstract class IORequest {

    static class Req {

        int type;
        Disk disk;
        /**
         * Held weakly so that a request does not keep its Handler reachable. It is null when no
         * handler was given, and get() can also return null once the handler is collected, so
         * readers must check both.
         */
        WeakReference<Handler> handlerRef;

        Req(int type, Disk disk, Handler handler) {
            this.type = type;
            this.disk = disk;
            this.handlerRef = handler == null ? null : new WeakReference<Handler>(handler);
        }
    }

    static class ReqLogin extends Req {

        Fragment fragment;
        boolean allowLoginUI;

        ReqLogin(int type, Disk disk, Handler handler, Fragment fragment, boolean allowLoginUI) {
            super(type, disk, handler);
            this.fragment = fragment;
            this.allowLoginUI = allowLoginUI;
        }
    }

    static class ReqDelete extends Req {

        FileData file;

        ReqDelete(int type, Disk disk, FileData file, Handler handler) {
            super(type, disk, handler);
            this.file = file;
        }
    }

    static class ReqRotate extends Req {

        int direction;
        FileData file;

        ReqRotate(int type, Disk disk, int direction, FileData file, Handler handler) {
            super(type, disk, handler);
            this.direction = direction;
            this.file = file;
        }
    }

    static class ReqGotoFav extends Req {

        Disk.Favorite favorite;

        public ReqGotoFav(int type, Disk disk, Disk.Favorite favorite, Handler handler) {
            super(type, disk, handler);
            this.favorite = favorite;
        }
    }

    static class ReqExpand extends Req {

        DirTree.DirData dir;

        ReqExpand(int type, Disk disk, DirTree.DirData dir, Handler handler) {
            super(type, disk, handler);
            this.dir = dir;
        }

    }

    static class ReqMultiOp extends Req {

        /**
         * Operations on many files share this list; ReqCpMv and ReqMultiRotate extend it with a
         * destination or a direction.
         */
        Disk.FileList files;

        ReqMultiOp(int type, Disk disk, Disk.FileList files, Handler handler) {
            super(type, disk, handler);
            this.files = files;
        }
    }

    static class ReqCpMv extends ReqMultiOp {

        Disk srcDisk;
        FileData destDir;

        /**
         * The parameters run srcDisk, files, disk, but the inherited disk field takes the second
         * Disk argument, so swapping the two Disk arguments changes which disk each field holds.
         */
        ReqCpMv(int type, Disk srcDisk, Disk.FileList files, Disk disk, FileData destDir, Handler handler) {
            super(type, disk, files, handler);
            this.srcDisk = srcDisk;
            this.destDir = destDir;
        }
    }

    static class ReqMultiRotate extends ReqMultiOp {

        int direction;
        ReqMultiRotate(int type, Disk disk, int direction, Disk.FileList files, Handler handler) {
            super(type, disk, files, handler);
            this.direction = direction;
        }
    }

    static class ReqMkdir extends Req {

        String name;
        FileData destDir;

        /**
         * The name comes before the disk here, unlike the other request constructors.
         */
        ReqMkdir(int type, String name, Disk disk, FileData destDir, Handler handler) {
            super(type, disk, handler);
            this.name = name;
            this.destDir = destDir;
        }
    }

    static class ReqRename extends Req {

        String name;
        FileData file;

        ReqRename(int type, Disk disk, String name, FileData file, Handler handler) {
            super(type, disk, handler);
            this.name = name;
            this.file = file;
        }
    }

    public static class Prg {

        public int type, total, current;

        /**
         * The arguments come as total, then current; for example Prg(t, 10, 3) sets total 10 and
         * current 3.
         */
        Prg(int type, int total, int current) {
            this.type = type;
            this.total = total;
            this.current = current;
        }
    }

    public static class Res {

        public int type;
        public int current, total;
        public FileData failedFile;
        public String errString;

        /**
         * Like Prg, this takes total before current, while the fields declare current first;
         * passing them in field order would swap the counts.
         */
        Res(int type, int total, int current, FileData failedFile, String errString) {
            this.type = type;
            this.total = total;
            this.current = current;
            this.failedFile = failedFile;
            this.errString = errString;
        }
    }
}
