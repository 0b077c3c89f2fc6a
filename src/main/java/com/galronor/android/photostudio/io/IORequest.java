package com.galronor.android.photostudio.io;

import android.app.Fragment;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Holds the operation codes and the request/result types passed between IOQueue callers and
 * IOWorker.
 */
public abstract class IORequest {
	/**
	 * Clear the disk.
	 */
	public static final int OP_CLEAR = 256;
	/**
	 * Mount the filesystem.
	 */
	public static final int OP_MOUNT = 257;
	/**
	 * List current dir contents.
	 */
	public static final int OP_LS = 259;
	/**
	 * Delete a single file.
	 */
	public static final int OP_DELETE = 260;
	/**
	 * Go to the path pointed by the favorite.
	 */
	public static final int OP_GOTOFAV = 262;
	/**
	 * Remove a list of files.
	 */
	public static final int OP_RM = 385;
	/**
	 * Copy a list of files.
	 */
	public static final int OP_CP = 386;
	/**
	 * Move a list of files.
	 */
	public static final int OP_MV = 387;
	/**
	 * Create the given directory.
	 */
	public static final int OP_MKDIR = 388;
	/**
	 * Rename the given file.
	 */
	public static final int OP_RENAME = 389;
	/**
	 * Rotate a multiple of files
	 */
	public static final int OP_MROTATE = 390;
	/**
	 * Login to disk.
	 */
	public static final int OP_LOGIN = 258;
	/**
	 * Rotate an image file by the specified direction.
	 */
	public static final int OP_ROTATE = 261;
	/**
	 * Refresh.
	 */
	public static final int OP_REFRESH = 263;
	/**
	 * Get list of DLNA renderers.
	 */
	public static final int OP_RENDERERS = 264;
	/**
	 * Progress flag
	 */
	public static final int OP_PROGRESS = 64;
	/**
	 * Adding the progress flag marks progress updates for an op, e.g. OP_RM 385 | 64 = 449. Bit 64
	 * is clear in every base code, so the flag never collides with one.
	 */
	public static final int OP_RM_PRG = OP_RM | OP_PROGRESS;
	public static final int OP_CP_PRG = OP_CP | OP_PROGRESS;
	public static final int OP_MV_PRG = OP_MV | OP_PROGRESS;
	public static final int OP_MROTATE_PRG = OP_MROTATE | OP_PROGRESS;
	/**
	 * Background IO flag
	 */
	public static final int OP_BACKGROUND = 128;

	/**
	 * Send image or video to renderer.
	 */
	public static final int OP_RENDER_DLNA = 2049;
	/**
	 * Send image or video to receiver via Google Cast.
	 */
	public static final int OP_RENDER_CAST = 2050;

	/**
	 * The type decides which subclass IOWorker casts the request to, so type and subclass must
	 * match.
	 */
	static class Req {
		/**
		 * The request type - one of the OP_ constants
		 */
		int type;
		/**
		 * The disk on which the op. is performed - for OP_CP/MV, it's the
		 * destination disk
		 */
		Disk disk;

		Req(int type, Disk disk) {
			this.type = type;
			this.disk = disk;
		}
	}

	/**
	 * The handler is held weakly so a queued request does not keep it alive; handlerRef is null
	 * when no handler is given.
	 */
	static class ReqHandler extends Req {
		WeakReference<Handler> handlerRef;

		ReqHandler(int type, Disk disk, Handler handler) {
			super(type, disk);
			handlerRef = (handler == null) ? null : new WeakReference<Handler>(
					handler);
		}
	}

	static class ReqLogin extends ReqHandler {
		Fragment fragment;
		boolean allowLoginUI;
		ReqLogin(int type, Disk disk, Handler handler, Fragment fragment, boolean allowLoginUI) {
			super(type, disk, handler);
			this.fragment = fragment;
			this.allowLoginUI = allowLoginUI;
		}
	}

	static class ReqDelete extends ReqHandler {
		Disk.FileData file;

		ReqDelete(int type, Disk disk, Disk.FileData file, Handler handler) {
			super(type, disk, handler);
			this.file = file;
		}
	}

	static class ReqUpload extends ReqHandler {
		Disk.FileData file;

		ReqUpload(int type, Disk disk, Disk.FileData file, Handler handler) {
			super(type, disk, handler);
			this.file = file;
		}
	}

	static class ReqRotate extends ReqHandler {
		Disk.FileData file;
		int direction;

		ReqRotate(int type, Disk disk, int direction, Disk.FileData file,
				Handler handler) {
			super(type, disk, handler);
			this.direction = direction;
			this.file = file;
		}
	}

	static class ReqGotoFav extends ReqHandler {
		Disk.Favorite favorite;

		public ReqGotoFav(int type, Disk disk, Disk.Favorite favorite,
				Handler handler) {
			super(type, disk, handler);
			this.favorite = favorite;
		}
	}

	/**
	 * Multi-file ops take no handler of their own; they report through the queue's refOrgHandler.
	 */
	static class ReqMultiOp extends Req {
		Disk.FileList files;

		ReqMultiOp(int type, Disk disk, Disk.FileList files) {
			super(type, disk);
			this.files = files;
		}
	}

	/**
	 * Req.disk is the destination and srcDisk the source, so a copy or move can cross disks.
	 */
	static class ReqCpMv extends ReqMultiOp {
		/**
		 * For OP_CP/OP_MV, the source Disk
		 */
		Disk srcDisk;
		/**
		 * For OP_CP/OP_MV, the destination directory
		 */
		Disk.FileData destDir;

		/**
		 * The parameter order differs from the fields: dstDisk becomes Req.disk.
		 */
		ReqCpMv(int type, Disk srcDisk, Disk.FileList files, Disk dstDisk,
				Disk.FileData destDir) {
			super(type, dstDisk, files);
			this.srcDisk = srcDisk;
			this.destDir = destDir;
		}
	}

	static class ReqMultiRotate extends ReqMultiOp {
		int direction;

		ReqMultiRotate(int type, Disk disk, int direction, Disk.FileList files) {
			super(type, disk, files);
			this.direction = direction;
		}
	}

	static class ReqMv extends ReqCpMv {
		WeakReference<Handler> fragmentHandlerRef;

		ReqMv(int type, Disk srcDisk, Disk.FileList files, Disk dstDisk, Disk.FileData destDir, WeakReference<Handler> fragmentHandlerRef) {
			super(type, srcDisk, files, dstDisk, destDir);
			this.fragmentHandlerRef = fragmentHandlerRef;
		}
	}

	/**
	 * Carries no handler; the result is delivered through the queue.
	 */
	static class ReqMkdir extends Req {
		String name;
		Disk.FileData destDir;

		ReqMkdir(int type, String name, Disk dstDisk, Disk.FileData destDir) {
			super(type, dstDisk);
			this.name = name;
			this.destDir = destDir;
		}
	}

	static class ReqRename extends Req {
		String name;
		Disk.FileData file;

		ReqRename(int type, Disk dstDisk, String name, Disk.FileData file) {
			super(type, dstDisk);
			this.name = name;
			this.file = file;
		}
	}
	/**
	 * Progress class - contains info about progress
	 */
	public static class Prg {
		/**
		 * The current progress state and its total
		 */
		public int current, total, type;

		Prg(int type, int total, int current) {
			this.type = type;
			this.total = total;
			this.current = current;
		}
	}

	/**
	 * Response class - contains info about the result of the request
	 */
	public static class Res {
		/**
		 * The request type
		 */
		public int type;
		/**
		 * The number of files we needed to process and the current state.
		 */
		public int current, total;
		/**
		 * The failed file for ops. like rm/cp/mv.
		 */
		public Disk.FileData failedFile;
		/**
		 * The error string.
		 */
		public String errString;

		/**
		 * A failure carries errString and names failedFile. current then counts the files finished
		 * before it, e.g. total 5, current 2 means the third file failed.
		 */
		Res(int type, int total, int current, Disk.FileData failedFile,
				String errString) {
			this.type = type;
			this.total = total;
			this.current = current;
			this.failedFile = failedFile;
			this.errString = errString;
		}
	}
}
