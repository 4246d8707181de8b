package com.zalvotec.AnyFileManager.activity;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.VolumeInfo;
import com.solvelin.appsupport.runnables.Action1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.adapter.GFileAdapter;
import com.zalvotec.AnyFileManager.adapter.SidebarAdapter;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.data.AppGFile;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.data.ProcessGFile;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.document.DirProcessorRunnable;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AnyFragment extends TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>> implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * View Layer
	 */
	protected ListView sidebarListView;

	/**
	 * virtual connections
	 */
	public ConnectionHolder defaultConHolder;

	/**
	 * Drives
	 */
	public List<GFile> mDrives = null;

	public List<GFile> systemDrives = null;
	public List<GFile> mAllDrives = null;

	public GFile dirApplications;

	/**
	 * Sidebar
	 */
	protected SidebarAdapter sidebarAdapter = null;
	protected List<GFile> sidebarItems = new ArrayList<GFile>();

	/**
	 * Tab
	 */
	protected int curAllTabsIndex = -1; // the index from the adapter when the tabs context menu is shown

	// opened folder tabs
	public ArrayList<GFile> tabsFoldersItems = new ArrayList<GFile>();

	/**
	 * Grid
	 */
	// items currently selected in the grid
	public List<GFile> gridSelectedItems = new ArrayList<GFile>();

	protected enum MenuType{
		MainMenu,
		LayerMenu,
		OptionsMenu
	}

	public enum UserAction
	{
		NONE,
		MOVE,
		DUPLICATE,
		DELETE
	}

	class FilterOptionData
	{
		public int id;
		public SeekBar seek;

		public FilterOptionData(int id, SeekBar seek)
		{
			this.id = id;
			this.seek = seek;
		}
	}

	class StatusStep
	{
		// step state
		public int progress, maxProgress;

		// label of the step
		public String label;

		/**
		 * @param label
		 *            : Label - Describe action on the step
		 * @param maxProgress
		 *            : Indicate the maxProgress of the progress bar
		 */
		public StatusStep(String label, int maxProgress)
		{
			this.label = label;
			this.maxProgress = maxProgress;
		}

		@Override
		public String toString()
		{
			// Locale.ENGLISH keeps the digits ASCII, e.g. "{StatusStep Copy 3/10}".
			return String.format(Locale.ENGLISH, "{StatusStep %s %d/%d}", label, progress, maxProgress);
		}
	}

	public enum MSG
	{
		onProgress,
		onEndProgress,
		onError,
		onStartProgress
	}

	/**
	 * Sums over systemDrives only, filled in addDrive.
	 */
	long systemUsed = 0, systemTotal = 0;
	long biggest_total = 0;


	public enum TabMode
	{
		MULTI_WINDOWS,
		FULLSCREEN_WINDOW
	}
	// The current tab layout mode
	TabMode tabMode = TabMode.MULTI_WINDOWS;

	public int getColumnWith(String viewType)
	{
		// A null view type is a caller error. "thumb" gets the narrower width 99, and every other
		// type gets 145.
		if (viewType == null)
			throw new Error("viewType=" + viewType);

		if (viewType.equals("thumb"))
			return AH.px(ct, 99);
		else if (viewType.equals("tile"))
			return AH.px(ct, 145);
		else
			// list | detail
			return AH.px(ct, 145);
	}

	protected boolean isDrawerOpened()
	{
		return false;
	}

	protected void closeDrawer()
	{
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	public DirProcessorRunnable getNewDirProcessor(AnyDocument data, GFile file, Runnable2<AnyDocument, Throwable> error)
	{
		return new DirProcessorRunnable(data, file, error);
	}

	public boolean isOnSecondaryStorage(String path)
	{
		// mDrives must be filled by the drive scan before this is called.
		if (mDrives == null)
			throw new Error("invalid state: mDrives=" + mDrives);
		for (GFile drive : mDrives)
			if (drive.needsDocumentFilePermissions && path.startsWith(drive.path))
				return true;

		return false;
	}

	protected boolean isWritable(String dir)
	{
		File file = new File(dir);
		return file.canWrite();
	}

	protected void getDrive(VolumeInfo volumeInfo)
	{
		getDrive(volumeInfo, 0, "");
	}

	/**
	 * reads the size of a volume and adds it to the list of drives
	 */
	protected void getDrive(VolumeInfo volumeInfo, int depth, String forcedName)
	{
		try
		{
			StatFs stat = new StatFs(volumeInfo.path);

			long available;
			long total;
			// getFreeBytes and getTotalBytes need API 18. Older versions multiply in long, because
			// block counts times block size overflow int: 4096 * 1000000 = 4096000000.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				available = stat.getFreeBytes();
				total = stat.getTotalBytes();
			} else
			{
				long blockSize = stat.getBlockSize();
				available = blockSize * stat.getFreeBlocks();
				total = blockSize * stat.getBlockCount();
			}
			// progress on a drive GFile holds these used bytes, not a percentage.
			long used = total - available;

			if (volumeInfo.equals("/data"))
			{
				GFile dirDrive = dirApplications;
				dirDrive.progress = used;
				dirDrive.total = total;
				dirDrive.name = t(R.string.t_Installed_applications);
				dirDrive.parentPath = "Applications";
				dirDrive.parentName = "Applications";
				biggest_total = Math.max(biggest_total, dirDrive.total);
			} else if (total > 0)
			{
				// drive
				if (volumeInfo.isNonSystemDrive && !isWritable(volumeInfo.path) && !pathContainsFolder(volumeInfo.path, "storage")
						&& !pathContainsFolder(volumeInfo.path, "sdcard") && !pathContainsFolder(volumeInfo.path, "usb"))
					volumeInfo.isNonSystemDrive = false;

				if (volumeInfo.isNonSystemDrive)
				{
					// The second argument is true only when primary is explicitly false. A null
					// primary is treated like a primary volume here and as non-primary for
					// isPrimaryVolume.
					GFile dirDrive = new GFile(volumeInfo.path, volumeInfo.primary != null && !volumeInfo.primary, defaultConHolder);
					dirDrive.setIsDrive(true);
					dirDrive.progress = used;
					dirDrive.total = total;
					dirDrive.parentPath = "Drives";
					dirDrive.parentName = "Drives";
					dirDrive.iconAttrId = R.attr.diskIcon;
					dirDrive.isPrimaryVolume = volumeInfo.primary != null ? volumeInfo.primary : false;

					if (volumeInfo.name != null)
						dirDrive.name = volumeInfo.name;
					else
					{
						// An empty forcedName falls back to the removable-disk label.
						// getDrivesFromPath passes the capitalized folder name.
						if (forcedName.length() > 0)
							dirDrive.name = forcedName;
						else
							dirDrive.name = t(R.string.t_Removable_Disk);
						// The local-disk label wins over both forcedName and the removable-disk
						// default.
						if ((volumeInfo.primary != null && volumeInfo.primary) || volumeInfo.equals("/mnt/sdcard"))
							dirDrive.name = t(R.string.t_Local_Disk);
					}

					// mAllDrives must be non-null before this runs; otherwise the exception is
					// swallowed below and the volume is silently skipped.
					mAllDrives.add(dirDrive);
				} else
				{
					GFile dirDrive = new GFile(volumeInfo.path, volumeInfo.primary != null && !volumeInfo.primary, defaultConHolder);
					dirDrive.isNonSystemDrive = false;
					dirDrive.progress = used;
					dirDrive.total = total;
					mAllDrives.add(dirDrive);

					getDrivesFromPath(volumeInfo.path, depth);
				}
			}

		} catch (Throwable t)
		{
			// volumes that can't be read are skipped
		}
	}

	/**
	 * A drive already in mDrives is never added again. A system drive is also checked against
	 * systemDrives, so its bytes are added to systemUsed and systemTotal only once.
	 */
	protected void addDrive(GFile newDrive)
	{
		boolean exists = driveExists(newDrive, mDrives);

		if (!exists)
		{
			if (newDrive.isNonSystemDrive)
			{
				// biggest_total tracks the largest total among listed drives, including the
				// applications entry.
				biggest_total = Math.max(biggest_total, newDrive.total);
				mDrives.add(newDrive);
			} else
			{
				exists = driveExists(newDrive, systemDrives);
				if (!exists)
				{
					D.w("adding system drive: " + newDrive.path + ", " + GFileAdapter.fileSize(newDrive.total));
					systemDrives.add(newDrive);
					systemUsed += newDrive.progress;
					systemTotal += newDrive.total;
				}
			}
		}
	}

	boolean pathContainsFolder(String path, String folder)
	{
		// Matches a whole path segment only. For "usb", "/mnt/usb" and "/mnt/usb/a" match but
		// "/mnt/usbdisk" does not.
		return (path.endsWith("/" + folder) || path.contains("/" + folder + "/"));
	}

	void getDrivesFromPath(String path, final int depth)
	{
		// Recursion stops three levels below the starting volume: getDrive at depth 0 scans
		// children at depth 1, and so on, until depth 3 returns here.
		if (depth >= 3)
			return;
		// Only paths containing "usb" (any case) are scanned for nested volumes, so other system
		// mounts are never listed.
		if (path.toLowerCase(Locale.US).indexOf("usb") == -1)
			return;

		File[] files = new File(path).listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				getDrive(new VolumeInfo(file.getAbsolutePath(), true), depth + 1, Str.capitalize(file.getName()));
			}
		}
	}

	private boolean driveExists(GFile newDrive, List<GFile> list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			GFile curDrive = list.get(i);
			long free = Math.abs(curDrive.progress - newDrive.progress);
			// A drive counts as already known when its path matches, or when its total size is
			// equal and its used bytes differ by at most 1048576 (1024 * 1024, one MiB). This
			// catches the same volume mounted under two paths, e.g. 32000000000 total with
			// 1000000000 and 1000500000 used.
			if (curDrive.path.equals(newDrive.path) || (curDrive.total == newDrive.total && free <= 1048576)) // 1MB diff
				return true;
		}

		return false;
	}

	/**
	 * @return always 0 if the connType value isn't found
	 */
	public int getConTypeValueIndex(String connType)
	{
		for (int i = 0; i < connTypesValues.length; i++)
		{
			String value = connTypesValues[i];
			if (value.equals(connType))
				return i;
		}
		return 0;
	}
	public String[] connTypesValues;

	protected abstract void initCustomListeners();

	protected boolean isSearchAction()
	{
		return false;
	}

	protected void onWhatsNewClosed()
	{
		curTab.onFirstRefresh();
	}

	// fits the sidebar list height to its items
	protected void _adjustDrawerListHeight()
	{
		if (activity == null)
			return;

		if (sidebarItems != null)
		{
			ViewGroup.LayoutParams params = sidebarListView.getLayoutParams();
			View firstItem = sidebarListView.getChildAt(0);
			if (firstItem != null)
			{
				int itemHeight = firstItem.getHeight();
				int dividerHeight = sidebarListView.getDividerHeight();
				// Dividers sit only between rows: 5 rows of 48 px with 2 px dividers give 5 * 50 -
				// 2 = 248. The height is left unchanged until the first row has been laid out.
				params.height = sidebarItems.size() * (itemHeight + dividerHeight) - dividerHeight;
				sidebarListView.setLayoutParams(params);
			}
		}
		sidebarAdapter.notifyDataSetChanged();
	}

	@Override
	protected TabsAdapter<AnyDocument> getNewTabAdapter()
	{
		return new ActionBarTabsAdapter<>(tabs, tabsHaveIcons, (TabbedContentBaseActivity) activity, menuToolbar, new Action1<Integer>()
		{
			@Override
			public void call(Integer pos)
			{
				D.w("position=" + pos);
				// Positions past the last tab are ignored.
				if (pos < tabs.size())
					selectDoc(tabs.get(pos), false);
			}

		}, null);
	}



	protected final class NewTabActionMode extends ActionModeListener
	{
		public NewTabActionMode(ActionModeCompat mode)
		{
			super(mode, "newTab");
		}


		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			D.w("");

			// Inflate a menu resource providing context menu items
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.menu_newtab, menu);

			MenuItem item;

			// Multiscreen
			item = menu.findItem(R.id.action_MultiscreenAdd);
			listenTabsMultiscreenAddNew(item);

			item = menu.findItem(R.id.action_Fullscreen);
			listenTabsMultiscreenAddNewFullscreen(item);

			return true;
		}

		// Called to refresh the CAB
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			D.w("");

			// False tells the framework the menu was not changed.
			return false; // Return false if nothing is done
		}

		// Called when the user clicks a save button or presses enter
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			// nothing
			return true;
		}

	};


	protected final class TabsActionMode extends ActionModeListener
	{
		public TabsActionMode(ActionModeCompat mode)
		{
			super(mode, "tabs");
		}


		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			D.w("");

			// Inflate a menu resource providing context menu items
			MenuInflater inflater = activity.getMenuInflater();
			inflater.inflate(R.menu.menu_tabs, menu);

			MenuItem item;

			// Multiscreen
			item = menu.findItem(R.id.action_MultiscreenAdd);
			listenTabsMultiscreenAdd(item);

			item = menu.findItem(R.id.action_MultiscreenRemove);
			listenTabsMultiscreenRemove(item);

			item = menu.findItem(R.id.action_Fullscreen);
			listenTabsFullscreen(item);

			item = menu.findItem(R.id.action_Properties);
			listenTabsProperties(item);

			item = menu.findItem(R.id.action_Uninstal);
			listenTabsUninstal(item);

			item = menu.findItem(R.id.action_Close);
			listenTabsClose(item);

			// allow showing only visible windows
			boolean isTabItem = curAllTabsIndex < tabsFoldersItems.size();
			AnyDocument tabData = isTabItem ? tabs.get(curAllTabsIndex) : null;
			getMultiWindowsOpened();
			boolean isHidden = isTabItem && !tabData.isWndVisible();
			// A visible window is either windowed or fullscreen depending on tabMode. Remove shows
			// only for windowed tabs, and Add only for tabs that are not windowed.
			boolean isWindowed = isTabItem && tabData.isWndVisible() && tabMode != TabMode.FULLSCREEN_WINDOW;
			boolean isFullscreen = isTabItem && tabData.isWndVisible() && tabMode == TabMode.FULLSCREEN_WINDOW;

			// Multiscreen
			item = menu.findItem(R.id.action_MultiscreenRemove);
			item.setVisible(isTabItem && !isHidden && !isFullscreen);

			item = menu.findItem(R.id.action_MultiscreenAdd);
			item.setVisible(isTabItem && !isWindowed);

			// disable applying fullscreen for maximized windows
			item = menu.findItem(R.id.action_Fullscreen);
			item.setVisible(isTabItem && !isFullscreen);

			item = menu.findItem(R.id.action_Properties);
			item.setVisible(!isTabItem);

			item = menu.findItem(R.id.action_Uninstal);
			item.setVisible(!isTabItem);

			return true;
		}

		// Called to refresh the CAB
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			D.w("");

			return false; // Return false if nothing is done
		}

		// Called when the user clicks a save button or presses enter
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			return true;
		}

	}

	protected void _unsetClickListener(int i)
	{
	}

	protected void actionAutocrop()
	{
	}

	void restartLayersActionModeIfLayerSelected()
	{

	}

	void updateToolColor(int toolColor)
	{
	}

	protected boolean getDefaultSettingTasksOn()
	{
		return false;
	}

	protected final class GridActionMode extends ActionModeListener {
		public GridActionMode(ActionModeCompat mode)
		{
			super(mode, "grid");
		}

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Returning false cancels the action mode, so an empty selection never shows the grid
			// menu.
			if (gridSelectedItems.size() == 0)
			{
				A.sendDebugEvent("GridActionMode onCreateActionMode", "gridSelectedItems.size=0");
				return false;
			}

			// Inflate a menu resource providing context menu items
			MenuInflater inflater = activity.getMenuInflater();

			// don't allow all actions for processes
			if ((gridSelectedItems.get(0) instanceof AppGFile) || (gridSelectedItems.get(0) instanceof ProcessGFile))
			{
				inflater.inflate(R.menu.menu_grid_memory, menu);

				MenuItem item;

				item = menu.findItem(R.id.action_ProcessProperties);
				listenGridProcessProperties(item);

				item = menu.findItem(R.id.action_Uninstal);
				listenGridUninstal(item);

				item = menu.findItem(R.id.action_Close);
				listenGridClose(item);
				item.setVisible(false);

				return true;
			}

			inflater.inflate(R.menu.menu_grid, menu);

			MenuItem item;

			boolean isConnItem = gridSelectedItems.get(0).isConnection;
			boolean isDriveItem = gridSelectedItems.get(0).isDrive;
			// The comparison is case-sensitive and needs a non-null extention.
			boolean isZipItem = gridSelectedItems.get(0).extention.equals("zip");
			boolean isDirItem = gridSelectedItems.get(0).isDir;
			boolean isSQLiteItem = gridSelectedItems.get(0) instanceof LibraryGFile;
			boolean modalOpen = ((AnyApplication) app).modal != AnyActivity.Modal.NONE;

			// common options
			item = menu.findItem(R.id.action_Copy);
			listenGridCopy(item);
			item.setVisible(!isDriveItem);

			item = menu.findItem(R.id.action_Cut);
			listenGridCut(item);
			item.setVisible(!isDriveItem);

			item = menu.findItem(R.id.action_Delete);
			listenGridDelete(item);
			// Library items keep Delete and Rename even when flagged as drives.
			item.setVisible(isSQLiteItem || !isDriveItem);

			item = menu.findItem(R.id.action_SelectAll);
			listenGridSelectAll(item);

			item = menu.findItem(R.id.action_Archive);
			listenGridArchive(item);
			item.setVisible(!isConnItem && !isDriveItem);

			item = menu.findItem(R.id.action_Extract);
			listenGridExtract(item);
			item.setVisible(!isConnItem && !isDriveItem && isZipItem);

			item = menu.findItem(R.id.action_AddToFavorites);
			listenGridAddToFavorites(item);
			item.setVisible(!isSQLiteItem);

			item = menu.findItem(R.id.action_AddToLibrary);
			listenGridAddToLibrary(item);
			item.setVisible(!isSQLiteItem);

			item = menu.findItem(R.id.action_Edit);
			listenGridEdit(item);
			item.setVisible(!isConnItem && !isDriveItem && !isDirItem);

			item = menu.findItem(R.id.action_Rename);
			listenGridRename(item);
			item.setVisible(isSQLiteItem || !isDriveItem);

			item = menu.findItem(R.id.action_Share);
			listenGridShare(item);
			item.setVisible(!isConnItem && !isDriveItem && !isDirItem);

			item = menu.findItem(R.id.action_OpenWith);
			listenGridOpenWith(item);
			item.setVisible(!isConnItem && !isDriveItem && !isDirItem);

			item = menu.findItem(R.id.action_SetDefaultApp);
			listenGridSetDefaultApp(item);
			item.setVisible(!isConnItem && !isDriveItem && !isDirItem);

			item = menu.findItem(R.id.action_CopyLink);
			listenGridCopyLink(item);

			item = menu.findItem(R.id.action_SetFolderIcon);
			listenGridSetFolderIcon(item);
			item.setVisible(!isConnItem && isDirItem);

			// Multiscreen
			item = menu.findItem(R.id.action_MultiscreenAdd);
			listenGridMultiscreenAdd(item);
			// Adding a folder as a window is hidden while a modal is open.
			item.setVisible(isDirItem && !modalOpen);

			item = menu.findItem(R.id.action_OpenLocation);
			listenGridOpenLocation(item);
			item.setVisible(true);

			item = menu.findItem(R.id.action_Properties);
			listenGridProperties(item);

			return true;
		}
	}

}
