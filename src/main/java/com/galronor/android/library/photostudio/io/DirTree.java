/*
 * Keeps an in-memory tree of directory nodes under a root, tracks which node is current, and flags
 * every node on the path from the current node up to the root. Disk listings become child nodes
 * through setChildren, which keeps only directories, and each node's totalChildren counts all
 * descendants it holds. rebuildFrom resets the tree and re-lists each level from the root down to
 * a given directory. Expand and collapse change a node's state, and asArray flattens the expanded
 * nodes in depth-first order.
 */
package com.galronor.android.library.photostudio.io;

import android.os.Handler;

import com.galronor.android.library.common.xcpt.ZException;
import com.galronor.android.photostudio.R;

import java.util.ArrayList;

public class DirTree {

	public DirData mRoot = new DirData();
	private DirData mCurDir = mRoot;
	private Disk mDisk;

	DirTree(Disk disk) {
		mDisk = disk;
	}

	/**
	 * Only the root's file is copied, so the new tree starts with no children and with its own
	 * root as the current directory.
	 */
	DirTree(DirTree source) {
		mDisk = source.mDisk;
		mRoot.file = source.mRoot.file;
	}

	void setRoot(FileData root) {
		mRoot.children = null;
		mRoot.totalChildren = 0;
		mRoot.inCurrentPath = true;
		mRoot.file = root;
		mCurDir = mRoot;
	}

	void cdRoot() {
		mRoot.setAsCurrent();
	}

	void cdUp() {
		if (mCurDir.parent == null)
			return;
		mCurDir.parent.setAsCurrent();
	}

	/**
	 * The current node must already have its children loaded, and the target is matched by
	 * identity (==), not by equals; any other case throws.
	 */
	void cd(FileData dir) {
		if (mCurDir.children == null)
			throw new IllegalStateException();
		mCurDir.state = 2;
		for (DirData subdir : mCurDir.children) {
			if (subdir.file == dir) {
				subdir.setAsCurrent();
				return;
			}
		}
		throw new IllegalStateException();
	}

	void setCurrentChildren(Disk.FileList files) {
		mCurDir.setChildren(files);
	}

	void rebuildFrom(FileData fd) throws ZException {
		if (fd == null) {
			// A null target with a root set resets the tree to that root but still reports the
			// missing directory.
			if (mRoot.file == null) {
				setRoot(null);
				return;
			}
			setRoot(mRoot.file);
			throw new ZException(R.string.de_nodir);
		}

		if (fd.equals(mRoot.file)) {
			setRoot(fd);
			return;
		}

		setRoot(mRoot.file);
		DirData dir = rebuild(fd);
		dir.setAsCurrent();
	}

	/**
	 * Recurses up to the ancestor directly under the root, then lists each parent on the way back
	 * down. For root R and fd R/a/b: rebuild(b) calls rebuild(a), which lists R and finds a; back
	 * in rebuild(b), a is listed and b is returned.
	 */
	private DirData rebuild(FileData fd) throws ZException {
		DirData parent;
		if (fd.parent == null) {
			if (mRoot.file != null)
				throw new ZException(R.string.de_nodir);
			setRoot(null);
			parent = mRoot;
		} else if (fd.parent.equals(mRoot.file)) {
			setRoot(fd.parent);
			parent = mRoot;
		} else {
			// A parent with no parent that is not the root means fd lies outside this tree, unless
			// the root is the top (null) itself.
			if (fd.parent.parent == null && mRoot.file != null)
				throw new ZException(R.string.de_nodir);
			parent = rebuild(fd.parent);
		}
		parent.setChildren(mDisk.doLs(parent.file, true));
		parent.state = 2;
		DirData dir = null;
		if (parent.children != null)
			for (DirData child : parent.children)
				if (child.file.equals(fd)) {
					// Stores the caller's object so that identity checks such as the one in cd
					// match it.
					child.file = fd;
					dir = child;
					break;
				}
		if (dir == null) { // a dir that its parent does not list (the cloud tab) is still where fd leads
			if (parent.children == null) parent.children = new ArrayList<DirData>();
			parent.children.add(dir = new DirData(parent, fd));
			parent.adjustTotals(parent, 1);
		}
		return dir;
	}

	public class DirData {
		public String name;
		public FileData file;
		public boolean inCurrentPath;
		public int level;
		// 0 = collapsed, 1 = expanding, 2 = expanded
		public int state = 0;
		private int totalChildren;
		private ArrayList<DirData> children;
		private DirData parent;

		private DirData() {
			inCurrentPath = true;
		}

		void setChildren(Disk.FileList view) {
			// The old subtree's count is removed from this node and every ancestor before the
			// children are replaced.
			if (totalChildren != 0) {
				adjustTotals(this, -totalChildren);
				children = null;
			}
			if (view == null || view.size() == 0)
				return;
			ArrayList<DirData> children = new ArrayList<DirData>();
			for (FileData fd : view)
				if (fd.isDir)
					children.add(new DirData(this, fd));
			this.children = children;
			adjustTotals(this, children.size());
		}

		/**
		 * Keeps the totals consistent up the chain, e.g. three new subdirectories under a level-2
		 * node add 3 to it, to its parent and to the root.
		 */
		private void adjustTotals(DirData dd, int adjust) {
			while (dd != null) {
				dd.totalChildren += adjust;
				dd = dd.parent;
			}
		}

		private DirData(DirData parent, FileData fd) {
			name = fd.name;
			level = parent != null ? parent.level + 1 : 0;
			file = fd;
			this.parent = parent;
		}

		private void setAsCurrent() {
			DirData dd = mCurDir;
			while (dd != null) {
				dd.inCurrentPath = false;
				dd = dd.parent;
			}
			mCurDir = this;
			dd = mCurDir;
			while (dd != null) {
				dd.inCurrentPath = true;
				dd = dd.parent;
			}
		}

		public void reExpand(Handler handler) {
			state = 1;
			mDisk.expand(this, handler);
		}

		public boolean expand(Handler handler) {
			if (state != 0)
				return false;
			// Nodes on the current path other than the current one, or any node whose descendants
			// are already held, expand without a listing; otherwise Disk is asked to list and the
			// state stays 1.
			if (inCurrentPath && (!isCurrent() || totalChildren > 0)) {
				// expand locally
				state = 2;
				return true;
			}
			// need to go down
			state = 1;
			mDisk.expand(this, handler);
			return false;
		}

		public boolean collapse() {
			if (state != 2)
				return false;
			// Nodes on the current path keep their children; other nodes drop their subtree and
			// its totals.
			if (inCurrentPath) {
				state = 0;
				return true;
			}
			adjustTotals(this, -totalChildren);
			children = null;
			state = 0;
			return false;
		}

		public boolean isRoot() {
			return parent == null;
		}

		public boolean isCurrent() {
			return this == mCurDir;
		}

		public void cd() {
			setAsCurrent();
		}
	}

	public DirArray asArray() {
		// The root's total counts every held descendant, so the expanded subset always fits, and
		// size records how many slots were filled.
		DirArray arr = new DirArray(mRoot.totalChildren);
		if (mRoot.state != 2 || mRoot.children == null)
			return arr;
		int i = 0;
		for (DirData dd : mRoot.children)
			i = fillArray(arr, i, dd);
		arr.size = i;
		return arr;
	}

	private int fillArray(DirArray arr, int idx, DirData dd) {
		// If the current node is not visible, idxCurrent keeps its default of 0.
		if (dd == mCurDir)
			arr.idxCurrent = idx;
		arr.data[idx++] = dd;
		if (dd.state == 2 && dd.children != null)
			for (DirData d : dd.children)
				idx = fillArray(arr, idx, d);
		return idx;
	}

	public class DirArray {
		public DirData data[];
		public int size;
		public int idxCurrent;

		private DirArray(int initialSize) {
			data = new DirData[initialSize];
		}
	}
}
