/*
 * Builds and holds every storage disk the app browses, in a fixed order in allDisks: a photos disk
 * over the local storage disk, two remote disks, the local disk, one local disk per external card,
 * then the DLNA disk. FavList gathers favorites from all disks and keeps them sorted by ascending
 * pos. A removal is passed back to the owning disk so its stored copy is deleted too. getDisk maps
 * an integer type code to one of the named disk fields.
 */
package com.galronor.android.library.photostudio.io;

import android.os.Build;

import com.galronor.android.library.photostudio.Globals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DiskArray {
	/**
	 * Favorites from all disks, kept ordered by pos whenever entries are added; removals are
	 * passed through to the disk that owns the favorite.
	 */
	public class FavList extends ArrayList<Disk.Favorite> {
		private static final long serialVersionUID = 1L;
		
		@Override
		public Disk.Favorite remove(int ix) {
			Disk.Favorite fav = super.remove(ix);
			// Also deletes the favorite on its disk, so it does not come back when clear() reloads
			// the list from the disks.
			fav.disk.deleteFavorite(fav);
			return fav;
		}
		@Override
		public boolean remove(Object fav) {
			if (!super.remove(fav)) return false;
			((Disk.Favorite)fav).disk.deleteFavorite((Disk.Favorite)fav);
			return true;
		}
		@Override
		public boolean add(Disk.Favorite lastFav) {
			if (!super.add(lastFav)) return false;
			// Re-sorts the whole list after each add, e.g. positions 1,5 plus a new 3 give 1,3,5.
			Collections.sort(this, mPosComparator);
			return true;
		}
		@Override
		public boolean addAll(Collection<? extends Disk.Favorite> source) {
			if (!super.addAll(source)) return false;
			Collections.sort(this, mPosComparator);
			return true;
		}
		@Override
		public void clear() {
			// Does not leave the list empty: each disk in allDisks resets its favorites and
			// appends them again.
			super.clear();
			for (Disk d : allDisks) {
				d.resetFavorites();
				d.addFavoritesTo(this);
			}
		}
		public void sort() {
			Collections.sort(this, mPosComparator);
		}
		/**
		 * Returns the largest pos while the list is sorted, or 0 when it is empty.
		 */
		public int getLastPos() {
			int sz = size();
			if (sz == 0) return 0;
			return get(sz-1).pos;
		}
	}

	/**
	 * Order is set in the constructor; the external card disks sit between diskLocal and diskDLNA.
	 */
	public List<Disk> allDisks = new ArrayList<Disk>(); // all disks
	public DiskPhotos diskPhotos;
	public DiskZonerama diskZonerama;
	public DiskFacebook diskFacebook;
	public DiskLocal diskLocal;
	public DiskDLNA diskDLNA;
	/**
	 * Null when getExternalFilesDirs reports no volume besides the first.
	 */
	private DiskLocal[] disksLocalExt;
	public FavList favorites = new FavList(); // all user favorites

	private Comparator<Disk.Favorite> mPosComparator = new Comparator<Disk.Favorite>() {
		@Override
		public int compare(Disk.Favorite lhs, Disk.Favorite rhs) {
			// Ascending pos.
			return lhs.pos-rhs.pos;
		}		
	};

	public DiskArray() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // up until kitkat, multiple storages could not be retrieved
			this.disksLocalExt = new DiskLocal[1];
			// Pre-KitKat, a single extra local disk rooted at "/".
			this.disksLocalExt[0] = new DiskLocal(new File("/"), false);
		} else {
			File[] sdCards = Globals.ctx.getExternalFilesDirs(null);
			// E.g. three returned dirs give two external disks, filled at cardIx 0 and 1 from
			// sdCards[1] and sdCards[2].
			final int COUNT_EXTERNAL = sdCards.length - 1;
			if (COUNT_EXTERNAL < 1)
				this.disksLocalExt = null;
			else {
				this.disksLocalExt = new DiskLocal[COUNT_EXTERNAL];
				for (int jx = 1, cardIx = 0; jx < sdCards.length; jx++, cardIx++) { // skipping first entry cause it's internal
					File path = sdCards[jx];
					File sdCard = getCardRoot(path);
					// A null entry or a path too shallow for getCardRoot falls back to "/".
					if (sdCard == null) sdCard = new File("/");
					this.disksLocalExt[cardIx] = new DiskLocal(sdCard, false);
				}
			}
		}
		
		// Built before diskPhotos, which is given diskLocal.
		this.diskLocal = new DiskLocal(FileUtils.getExternalStorageDir(), true);
		this.diskPhotos = new DiskPhotos(diskLocal);
		this.diskZonerama = new DiskZonerama();
		this.diskFacebook = new DiskFacebook();
		this.diskDLNA = new DiskDLNA();
		
		allDisks.add(diskPhotos);
		allDisks.add(diskZonerama);
		allDisks.add(diskFacebook);
		allDisks.add(diskLocal);
		if (disksLocalExt != null) for (Disk d : disksLocalExt) allDisks.add(d);
		allDisks.add(diskDLNA);
	}
	/**
	 * Any code not listed throws, so callers must pass one of these five values.
	 */
	public Disk getDisk(int diskType) {
		Disk retDisk;
		switch (diskType) {
			case 76:
				retDisk = diskLocal;
				break;
			case 80:
				retDisk = diskPhotos;
				break;
			case 68:
				retDisk = diskDLNA;
				break;
			case 90:
				retDisk = diskZonerama;
				break;
			case 70:
				retDisk = diskFacebook;
				break;
			default:
				throw new IllegalArgumentException("Unknown disk type: " + diskType);
		}
		return retDisk;
	}

	/**
	 * Climbs four parents from an app-specific files dir to the volume root, e.g.
	 * /storage/card/Android/data/app/files gives /storage/card; returns null if any step runs out.
	 */
	private File getCardRoot(File f) {
		if (f == null) return null;
		f = f.getParentFile();
		if (f == null) return null;
		f = f.getParentFile();
		if (f == null) return null;
		f = f.getParentFile();
		if (f == null) return null;
		return f.getParentFile();
	}
}
