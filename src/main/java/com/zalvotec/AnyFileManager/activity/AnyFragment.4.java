package com.zalvotec.AnyFileManager.activity;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Action1;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.adapter.GFileAdapter;
import com.zalvotec.AnyFileManager.components.BeMediaPlayer;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.document.DirProcessorRunnable;
import com.zalvotec.AnyFileManager.utils.ActivityResultData;
import com.zalvotec.AnyFileManager.utils.PersistentAlphaAnimation;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("rawtypes")
public abstract class AnyFragment extends TabbedBaseContentFragment<AnyDocument,AnyApplication,AnyActivity<? extends AnyFragment,AnyDrawerFragment>> implements SeekBar.OnSeekBarChangeListener {


// Content
	public GFile dirApplications, dirNetwork, dirComputer;
	public ConnectionHolder defaultConHolder;
	public DB db = null;
	public BeMediaPlayer beMediaPlayer;


// Views
	EditText abs__search_src_text;
	protected ListView sidebarListView;
	protected EditText txtFilename;
	PersistentAlphaAnimation statusFader;
	PersistentAlphaAnimation statusProgressFader;
	PersistentAlphaAnimation statusTextFader;


// Internal
	public List<GFile> gridSelectedItems = new ArrayList<GFile>();
	protected ActivityResultData postponedActivityResultData = null;
	Thread.UncaughtExceptionHandler mDefaultHandler;
	String saveFilename = "";


// Lifecycle

	@Override
	public void onResume(){
		super.onResume();
		updateTasks();
		tabsUpdateCurrentTab(null);
		if(app.modal == AnyActivity.Modal.DIALOG_SAVE){
			// Guards lastIndexOf below, which would throw on null.
			if(saveFilename == null) saveFilename = "";
			txtFilename.setText(saveFilename);

			// A dot at index 0 or no dot selects the whole name; otherwise only the part before
			// the last dot is selected. For example "photo.jpg" gives dotPos 5 and selects
			// "photo", while ".nomedia" selects everything.
			int dotPos = saveFilename.lastIndexOf(".");
			if(dotPos < 1)
				txtFilename.selectAll();
			else
				txtFilename.setSelection(0, dotPos);
			// The keyboard request runs 200 ms later from a posted runnable, after onResume has
			// returned, and looks the field up again by id.
			txtFilename.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					EditText et = (EditText) findViewById(R.id.txtFilename);
					imm.showSoftInput(et, 0);
				}
			}, 200);
		}
		// Drawer list height is adjusted one second after resume, from the UI queue.
		sidebarListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				_adjustDrawerListHeight();
			}
		}, 1000);
	}

	@Override
	public void onDestroy() {
		// All teardown is wrapped so that any failure here is only printed and super.onDestroy()
		// below still runs.
		try{
			if(beMediaPlayer.isMediaPreviewOn){
				beMediaPlayer.savePlayingPosition();
			}

			// The count is read once, so the loop makes exactly as many calls as there were tabs
			// at the start, each time closing whichever tab is last in the list at that moment.
			for(int i = 0, n = tabs.size(); i < n; i++)
				closeDocument(tabs.get(tabs.size()-1));

			unbindDrawables(findViewById(R.id.mainLayout));

			statusFader = null;
			statusProgressFader = null;
			statusTextFader = null;

			// Puts back the handler kept in mDefaultHandler, then drops the reference.
			Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
			mDefaultHandler = null;

			System.gc();
		}
		catch(Throwable e){
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}

	@Override
	public void onDetach(){
		D.i("");
		// After detach, getIntent() and other activity-based calls see null.
		activity = null;
		D.w("activity=" + activity);
		super.onDetach();
	}


// INTENT

	public void onNewIntent(Intent intent) {
		D.w("");
		_processIntent(intent);
	}

	/*
	 Receive activity result for subtasks; postponed until the fragment is initialised.
		List of requestCodes:
		8 = set folder icon
	*/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		D.i("requestCode=" + requestCode + ", resultCode=" + resultCode + ", initialised=" + initialised + ", data=" + data);
		super.onActivityResult(requestCode, resultCode, data);

		// Before initialisation only the most recent result is kept, because each new one
		// overwrites the single postponed field.
		if(initialised)
			_processActivityResult(requestCode, resultCode, data);
		else
			postponedActivityResultData = new ActivityResultData(requestCode, resultCode, data);
	}

	/**
	 * Null once the fragment is detached.
	 */
	Intent getIntent(){
	    return activity != null ? ((AnyActivity)activity).getIntent() : null;
	}

	protected void _processActivityResult(int requestCode, int resultCode, Intent data) {
		D.w("requestCode=" + requestCode);
		// Code 8 is the folder icon request. The selected item is cleared after use so a later
		// result cannot apply to it again.
		if(requestCode == 8 && resultCode == Activity.RESULT_OK){
			curTab.set_folder_icon(curTab.firstSelectedItem, data.getExtras().getString("url"));
			curTab.firstSelectedItem = null;
		}
	}

	/**
	 * Tries in order: a documents-provider lookup (API 19+ only), a MediaStore query for content
	 * URIs, a generic DATA query, then the URI's raw path. The first non-null result wins, and
	 * null comes back only for a null URI or when every step fails.
	 */
	protected String _getUriFilepath(Uri uri){
		if(uri != null){
			if (Build.VERSION.SDK_INT >= 19) {
				String filePath = _getDocumentContractPath(uri);
				if (filePath != null)
					return filePath;
			}

			if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
				String filePath = _getRealPathFromURI(uri);
				if (filePath != null)
					return filePath;
			}

			String filePath = _getPath(uri);
			if (filePath != null)
				return filePath;

			filePath = uri.getPath();
			if (filePath != null)
				return filePath;
		}
		return null;
	}

	/**
	 * File URIs return their path directly. Other URIs are queried for the first row's DATA
	 * column, and any failure gives null.
	 */
	public String _getRealPathFromURI(Uri contentUri) {
		if (contentUri == null) {
			return null;
		}

		if (contentUri.getScheme().equals("file")) {
			return contentUri.getPath();
		}

		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = ((Context) activity).getContentResolver().query(contentUri, proj, null, null, null);
			if(cursor == null)
				return null;
			if (cursor.moveToFirst())  {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				return cursor.getString(column_index);
			}
		} catch (Throwable e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Returns the DATA column of the first row. Any exception yields null.
	 */
	public String _getPath(Uri uri) {
		try{
			String[] projection = {MediaStore.Images.Media.DATA};
			Cursor cursor = ((Context)activity).getContentResolver().query(uri, projection, null, null, null);
			if(cursor != null){
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if(cursor.getColumnCount() > column_index){
					cursor.moveToFirst();
					return cursor.getString(column_index);
				}
				else{
					cursor.close();
				}
			}
		}
		catch(Throwable e){
		}

		return null;
	}

	/**
	 * Document ids are expected as "type:id", and only the part after the colon is used, so
	 * "image:42" queries _ID 42. Only the external images table is searched. Non-document URIs
	 * return null, and any other failure is printed and yields null.
	 */
	protected String _getDocumentContractPath(final Uri uri) {
		String filePath = null;
		Cursor cursor = null;
		try {
			String wholeID;
			try {
				wholeID = DocumentsContract.getDocumentId(uri);
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}

			// Split at colon, use second item in the array
			String id = wholeID.split(":")[1];

			String[] column = {MediaStore.Images.Media.DATA};

			// where id is equal to
			String sel = MediaStore.Images.Media._ID + "=?";

			cursor = ((Context)activity).getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);
			int columnIndex = cursor.getColumnIndex(column[0]);

			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			}
		}
		catch(Throwable e){
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return filePath;
	}




	protected void _processIntent(Intent intent) {
		_processIntent(intent, null);
	}
	protected void _processIntent(Intent intent, Integer playpos) {
		GFile file = getIntentFile(intent);

		if(file != null){
			// Media file
			boolean startPlay = true;
			beMediaPlayer.openMediaFile(file, startPlay);
		}

		// Log
		_logIntent(intent, file != null);
	}

	/**
	 * Get an existing file from the intent (shared stream or intent data), or null
	 */
	GFile getIntentFile(Intent intent){
		// Main-launch intents never yield a file. Send intents take EXTRA_STREAM, other actions
		// take the intent data. A file is returned only if the resolved path exists on disk.
		if(intent == null)
			return null;

		try{
			if (!Intent.ACTION_MAIN.equals(intent.getAction())) {

				// filepath processing
				String filepath = null;

				if (Intent.ACTION_SEND.equals(intent.getAction())){
					Bundle extras = intent.getExtras();
					Uri uri = (Uri)extras.get(Intent.EXTRA_STREAM);
					if(uri != null)
						filepath = _getRealPathFromURI(uri);
				}
				else{
					if (intent.getData() != null)
						filepath = _getUriFilepath(intent.getData());
				}

				D.w("filepath=" + filepath);

				if(!Str.isEmpty(filepath)){
					if (new File(filepath).exists()){
						return newGFile(filepath);
					}
				}
				else if(app.modal != AnyActivity.Modal.DIALOG_SAVE){
					msg("No image to open.");
					D.e("ERROR no filepath=" + filepath);
				}
			}
		}
		catch(Throwable e){
			e.printStackTrace();

			msg("Error reading image: " + e.getMessage());
		}

		return null;
	}

	protected void _logIntent(Intent intent, boolean isHandled) {
		// Main intents are described only once per install, tracked by a persisted setting. Other
		// actions are described every time.
		if (intent == null || intent.getAction() == null) return;
		if (Intent.ACTION_MAIN.equals(intent.getAction())) {
			if(getSettings().getBoolean("store_firstMainIntentLogged",false))
				return;
			else
				saveSetting("store_firstMainIntentLogged", true);
		}
		try{
			StringBuffer sb = new StringBuffer();
			sb.append(_cleanIntentString(intent.getAction()));
			sb.append(" (");
			sb.append("found=" + isHandled);
			if (intent.getFlags() != 0) {
				sb.append(", flags=" + Integer.toHexString(intent.getFlags()));
			}
			// extras
			Bundle extras = intent.getExtras();
			if (extras != null) {
				sb.append(", extras=[");
				Set<String> keys = extras.keySet();
				int i = 0;
				for (String key : keys) {
					if (i++ > 0) sb.append(", ");
					sb.append(_cleanIntentString(key)).append('=');
					Object obj = extras.get(key);
					if (obj == null || obj instanceof Integer || obj instanceof Boolean) {
						sb.append(_cleanIntentString(obj));
						continue;
					}
					if (obj instanceof String) {
						sb.append('"').append(_cleanIntentString(obj)).append('"');
						continue;
					}
					if (obj instanceof Uri) {
						// Media item numbers in URIs are replaced by "%d" so different items
						// produce the same text.
						String replacedPath2String = _cleanIntentString(obj).replaceAll("media/\\d+", "%d");
						sb.append("(Uri) ").append(replacedPath2String);
						continue;
					}
					sb.append("(")
							.append(obj.getClass().getName())
							.append(") ")
							.append(_cleanIntentString(obj));
				}
				sb.append(']');
			}
			// intent data
			if (intent.getData() != null)
				sb.append(", data=" + intent.getData());

			sb.append(')');
		}
		catch(Throwable e){
			handleProcessError(e);
		}
	}

	/**
	 * Null becomes the string "null". Standard intent prefixes are shortened, so
	 * "android.intent.action.VIEW" becomes "aia.VIEW", and line breaks are replaced so the value
	 * stays on one line.
	 */
	String _cleanIntentString(Object obj) {
		if (obj == null)
			return "" + obj;
		return obj.toString()
				.replaceAll("^android[.]intent[.]extra[.]", "aie.")
				.replaceAll("^android[.]intent[.]action[.]", "aia.")
				.replaceAll("\r\n|\r|\n", "\\n");
	}


// MENU CALLBACKS

	protected MenuItem listenRefresh(MenuItem item) {
		return listenMainMenuItem(item, "Refresh", new Action() {
			@Override
			public void call() {
				if (curTab != null)
					curTab.refresh();
			}
		});
	}

	protected MenuItem listenCancel(MenuItem item) {
		return listenMainMenuItem(item, "Cancel", new Action() {
			@Override
			public void call() {
				menu_2.findItem(R.id.action_Cancel).setVisible(false);
				menu_2.findItem(R.id.action_Search).setVisible(true);
			}
		});
	}

	protected MenuItem listenSearchSelectAll(MenuItem item) {
		return listenMainMenuItem(item, "Cancel", new Action() {
			@Override
			public void call() {
				abs__search_src_text.selectAll();
				abs__search_src_text.postDelayed(new Runnable() {
					@Override
					public void run() {
						abs__search_src_text.selectAll();
					}
				}, 500);
			}
		});
	}

	protected MenuItem listenSearchCopy(MenuItem item) {
		return listenMainMenuItem(item, "Cancel", new Action() {
			@Override
			public void call() {
				GFile dir = curTab.getDir();
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(dir.path);
				msg("File path address copied to clipboard");
			}
		});
	}

	protected MenuItem listenSearchPaste(MenuItem item) {
		return listenMainMenuItem(item, "Cancel", new Action() {
			@Override
			public void call() {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				abs__search_src_text.setText(clipboard.getText());
			}
		});
	}


	protected MenuItem listenClose(MenuItem item, boolean applyToAll) {
		return listenMainMenuItem(item, "Close", new Action() {
			@Override
			public void call() {
				closeCurrentTab();
			}
		});
	}

	protected MenuItem listenSettings(MenuItem item) {
		return listenMainMenuItem(item, "Settings", new Action() {
			@Override
			public void call() {
				((AnyActivity)activity).openSettings();
			}
		});
	}

	protected MenuItem listenNewFolder(MenuItem item) {
		return listenGridMenuItem(item, "New Folder", new Action() {
			@Override
			public void call() {
				D.w("");
                DialogPrompt.show(ct, t(R.string.t_dialog_create_folder_title), "New folder", false, new Function1<Boolean, String>() {
					@Override
					public Boolean run(String name) {
						// The name is trimmed first, so a name of only spaces is rejected as
						// empty.
						name = name.trim();
						boolean isOK = true;
						if (name.length() == 0) {
							msg(t(R.string.t_Please_fill_in_the_X, t(R.string.t_Name)));
							isOK = false;
						}
						else {
							D.w("curTab.getDir().path=" + curTab.getDir().path);
							GFile dstFolder = getWritableFolder(curTab.getDir());
							D.w("dstFolder=" + (dstFolder != null ? dstFolder.path : dstFolder));
							if (dstFolder == null) {
								msg(R.string.t_Can_not_save_here);
								isOK = false;
							}
							else {
								// The name is appended with no separator, so the folder path has
								// to end with one already.
								String path = dstFolder.path + name;
								GFile dstf = newGFile(path);
								curTab.createFolder(dstf);
							}
						}
						return isOK;
					}
				});
			}
		});
	}

	/* Folder in which new items can be created for the given dir, or null if there is none */
	public GFile getWritableFolder(GFile dir) {
		// The virtual roots are matched by identity and never accept new items.
		if(dir == dirComputer){
			return null;
		}
		else if(dir == dirNetwork || dir == dirApplications){
			return null;
		}
		else if(dir instanceof LibraryGFile){
			// Created libraries use their first user folder
			GFile ufolder = null;
			List<GFile> ufolders = DirProcessorRunnable.getLibraryUserFolders(this, dir);
			if(ufolders.size() > 0)
				ufolder = ufolders.get(0);
			if(ufolder != null) return ufolder;

			// System libraries
			String type = DirProcessorRunnable.getSystemDirType(dir);
			D.w("type=" + type);
			if(type != null){
				File f = Environment.getExternalStoragePublicDirectory(type);
				return new GFile(f, isOnSecondaryStorage(f.getAbsolutePath()), defaultConHolder);
			}

			return null;
		}
		else{
			// A plain directory is its own target.
			return dir;
		}
	}

	protected MenuItem listenNewRootLibrary(MenuItem item) {
		return listenGridMenuItem(item, "New Root Library", new Action() {
			@Override
			public void call() {
				DialogPrompt.show(ct, "Create a library", "New Library", false, new Function1<Boolean, String>() {
					@Override
					public Boolean run(String name) {
						name = name.trim();
						if(name.length() == 0){
							msg("Please fill in the name.");
							return false;
						}
						else {
							ContentValues cv = new ContentValues();
							cv.put(DB.ColLibraries.name_parent_id, 0);
							cv.put(DB.ColLibraries.name_level, 0);
							cv.put(DB.ColLibraries.name_name, name);
							cv.put(DB.ColLibraries.name_path, "library://" + name);
							cv.put(DB.ColLibraries.name_type, DB.TYPE.LIBRARY);
							db.insert("libraries", cv);

							updateLibraryLists();

							msg(R.string.t_Library_created);
							return true;
						}
					}
				});
			}
		});
	}

	protected MenuItem listenPaste(MenuItem item) {
		return listenGridMenuItem(item, "Paste", new Action() {
			@Override
			public void call() {
				processFiles();
			}
		});
	}

	/**
	 * Each file is stored one level below the library, so a library at level 0 gets children at
	 * level 1. The parent row is re-read for every file and closed before the insert, and the
	 * sidebar refreshes after each insert.
	 */
	protected void addToLibrary(Integer libraryId, List<GFile> files){
		for(GFile f : files){
			ContentValues cv = new ContentValues();
			Cursor libraryMu = db.getRow("libraries", libraryId.intValue());

			cv.put(DB.ColLibraries.name_parent_id, libraryId);
			cv.put(DB.ColLibraries.name_level, libraryMu.getInt(DB.ColLibraries.index_level) + 1);
			cv.put(DB.ColLibraries.name_name, f.name);
			cv.put(DB.ColLibraries.name_path, f.path);
			cv.put(DB.ColLibraries.name_type, f.isDir ? DB.TYPE.FOLDER : DB.TYPE.FILE);

			libraryMu.close();
			db.insert("libraries", cv);

			updateSidebar();
		}
	}

	protected MenuItem listenGridAddToFavorites(MenuItem item) {
		return listenGridMenuItem(item, "Add To Favorites", new Action() {
			@Override
			public void call() {
				addToLibrary(db.getLibraryRow(db.cvFavorites).getInt(DB.ColLibraries.index_id), gridSelectedItems);

				closeActionMode();
				msg("Shortcut added to favorites");
			}
		});
	}
	protected MenuItem listenGridAddToLibrary(MenuItem item) {
		return listenGridMenuItem(item, "Add To Library", new Action() {
			@Override
			public void call() {
				List<GFile> librarys = new ArrayList<GFile>();
				GFileAdapter adapter = new GFileAdapter(activity, null, librarys);
				// Only library and system-library rows are offered as targets.
				updateLibraryItems(librarys, defaultConHolder, 0, true, "type in("+DB.TYPE.LIBRARY+", "+DB.TYPE.SYSTEM_LIBRARY+")", 1);

				showListDialog("Libraries", librarys, adapter, new Action1<GFile>() {
					@Override
					public void call(GFile library) {
						// The library id must be a numeric string, otherwise parseInt throws.
						int libraryId = Integer.parseInt(library.id);
						addToLibrary(libraryId, gridSelectedItems);
						closeActionMode();
					}
				});
			}
		});
	}

	protected MenuItem listenNewTextFile(MenuItem item) {
		return listenGridMenuItem(item, "New Text File", new Action() {
			@Override
			public void call() {
                DialogPrompt.show(ct, t(R.string.t_dialog_new_txt_title), t(R.string.t_dialog_new_txt_name), false, new Function1<Boolean, String>() {
					@Override
					public Boolean run(String name) {
						// An empty name returns false without a message. The name is used
						// untrimmed.
						boolean isOK = false;
						if (name.length() == 0) {
						}
						else {
							GFile dstFolder = getWritableFolder(curTab.getDir());
							D.w("dstFolder=" + (dstFolder != null ? dstFolder.path : dstFolder));
							if (dstFolder == null) {
								msg(R.string.t_Can_not_save_here);
							}
							else {
								isOK = true;
								GFile dst = dstFolder.getSubfile(name);
								curTab.createTxtFile(dst);
							}
						}
						return isOK;
					}
				});
			}
		});
	}
}
