package com.galronor.android.photostudio.io;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The disk array. Stores instances of all available disks.
 */
public class DiskArray {
	/** List of all local disks */
	public List<Disk>			localDisks;
	/** List of all remote disks */
	public List<Disk>			remoteDisks;
	/** List of all local and remote disks together */
	public List<Disk>			allDisks;
	/** List of all favorites */
	public FavList				favorites;

	private DiskLocal			diskLocal;
	private DiskZonerama		diskZonerama;
	private DiskFacebook		diskFacebook;
	private DiskDLNA			diskDLNA;
	private DiskMedia			diskMedia;
	private DiskMediaFlat		diskMediaFlat;



	/**
	 * Creates and initializes the Disk Array
	 */
	public DiskArray() {
		localDisks = new ArrayList<Disk>();
		remoteDisks = new ArrayList<Disk>();
		allDisks = new ArrayList<Disk>();
		favorites = new FavList();
		diskZonerama = new DiskZonerama();
		diskFacebook = new DiskFacebook();
		diskDLNA = new DiskDLNA();

		//add all remote disks into the array
		remoteDisks.add(diskZonerama);
		remoteDisks.add(diskFacebook);
		remoteDisks.add(diskDLNA);

		//create local disks
		diskLocal = new DiskLocal();
		diskMedia = new DiskMedia();
		diskMediaFlat = new DiskMediaFlat();

		//add all of them into local disks array
		localDisks.add(diskLocal);
		localDisks.add(diskMedia);
		localDisks.add(diskMediaFlat);

		//add and connect all the disks *array lists*
		allDisks.addAll(remoteDisks);
		allDisks.addAll(localDisks);

		//collect favorites
		for(Disk disk : allDisks)
			disk.addFavoritesTo(favorites);
		// Leaves the list ordered by ascending pos, which getLastPos relies on.
		favorites.sort();
	}

	/**
	 * Returns disk by its type
	 * @param diskType disk type
	 * @return reference to coresponding disk instance
	 */
	public Disk getDisk(int diskType) {
		Disk retDisk;
		switch (diskType) {
			case 76:
				retDisk = diskLocal;
				break;
			case 77:
				retDisk = diskMedia;
				break;
			case 109:
				retDisk = diskMediaFlat;
				break;
			case DiskDLNA.DISKTYPE:
				retDisk = diskDLNA;
				break;
			case 90:
				retDisk = diskZonerama;
				break;
			case 70:
				retDisk = diskFacebook;
				break;
			default:
				// Any type without a case here throws, so a new disk needs a case as well as a
				// field.
				throw new IllegalArgumentException("Unknown disk type: " + diskType);
		}
		return retDisk;
	}



	/**
	 * The favorites list.
	 */
	public class FavList extends ArrayList<Disk.Favorite> {
		private static final long serialVersionUID = 1L;

		/**
		 * Deletes an element from the list (without sorting)
		 */
		@Override
		public Disk.Favorite remove(int index) {
			// Removing by index also deletes the favorite from its owning disk, so dropping it
			// from the list is enough.
			Disk.Favorite fav = super.remove(index);
			fav.disk.deleteFavorite(fav);
			return fav;
		}

		/**
		 * Deletes an element from the list (without sorting)
		 */
		@Override
		public boolean remove(Object object) {
			// Only an object that was actually in the list is cast and deleted from its disk. A
			// false return leaves every disk untouched.
			if (!super.remove(object))
				return false;
			Disk.Favorite fav = (Disk.Favorite)object;
			fav.disk.deleteFavorite(fav);
			return true;
		}

		/**
		 * Adds an element to the list maintaining the list sorted
		 */
		@Override
		public boolean add(Disk.Favorite object) {
			if (!super.add(object))
				return false;
			// The whole list is re-sorted after each single add to keep it in pos order.
			Collections.sort(this, mPosComparator);
			return true;
		}

		/**
		 * Adds multiple elements to the list maintaining the list sorted
		 */
		@Override
		public boolean addAll(Collection<? extends Disk.Favorite> c) {
			if (!super.addAll(c))
				return false;
			Collections.sort(this, mPosComparator);
			return true;
		}

		/**
		 * Clears the list and re-fills it from all disks
		 */
		@Override
		public void clear() {
			// Every disk resets and re-adds its favorites, so clear() leaves the list refilled
			// rather than empty.
			super.clear();
			for (Disk disk : allDisks) {
				disk.resetFavorites();
				disk.addFavoritesTo(this);
			}
		}

		/**
		 * Sorts the list by positions in ascending order
		 */
		public void sort() {
			Collections.sort(this, mPosComparator);
		}

		/**
		 * Returns position of the last element
		 * @return last element position or zero if empty
		 */
		public int getLastPos() {
			final int	cnt = this.size();
			// Because the list is sorted by pos, the last element holds the highest pos. An empty
			// list gives 0.
			return (cnt == 0) ? 0 : this.get(cnt-1).pos;
		}
	}

	private Comparator<Disk.Favorite>	mPosComparator = new Comparator<Disk.Favorite>() {
		@Override
		public int compare(Disk.Favorite lhs, Disk.Favorite rhs) {
			// Ascending by pos: pos 3 against 5 gives -2, so 3 sorts first.
			return (lhs.pos - rhs.pos);
		}
	};

	/**
	 * Empties cached file lists of local disks. Called on new photo taken
	 */
	public void onNewPhoto() {
		// Dropping the cached listings makes the next listing of each local disk rescan and show
		// the new photo.
		diskLocal.mList = null;
		diskMedia.mList = null;
		diskMediaFlat.mList = null;
	}
}
