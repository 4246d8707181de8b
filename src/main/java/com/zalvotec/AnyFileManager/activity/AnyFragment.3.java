package com.zalvotec.AnyFileManager.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.ClipboardManager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.components.actionbar.ListActionModeListener;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action;
import com.solvelin.appsupport.runnables.Action1;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.adapter.SidebarAdapter;
import com.zalvotec.AnyFileManager.components.BeMediaPlayer;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.connection.GConnectionHolder;
import com.zalvotec.AnyFileManager.data.GFile;
import com.zalvotec.AnyFileManager.data.LibraryGFile;
import com.zalvotec.AnyFileManager.db.DB;
import com.zalvotec.AnyFileManager.document.AnyDocument;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base fragment holding the document tabs, the sidebar with its multi-select action mode, back-key
 * and exit handling, and byte conversion helpers for Serializable and Parcelable objects.
 */
public abstract class AnyFragment extends TabbedBaseContentFragment<AnyDocument, AnyApplication, AnyActivity<? extends AnyFragment, AnyDrawerFragment>> implements SeekBar.OnSeekBarChangeListener {

   public DB         db                = null;
   GFile startFolder                   = null;

   public RelativeLayout mainLayout;
   public ConnectionHolder         defaultConHolder;
   public String[]                 connTypesValues;

   protected LinearLayout llSaveAsBar;
   Thread.UncaughtExceptionHandler mDefaultHandler;

   protected ListView sidebarListView;

   public ActivityManager  actMan;

   public GFile dirComputer,
                dirNetwork,
                dirApplications;

   public BeMediaPlayer beMediaPlayer;

   /**
    Removes useless words from the name such as: [BBC], 720p, etc.
    */
   private String extractName(String name) {
      D.i("");
      String str = name;
      // Underscore is a word character, so without this "720p_x" would not match as a whole word.
      // Hyphens and dots become spaces in the returned name too.
      str = str.replace('.', ' ').replace('_', ' ').replace('-', ' ');
      String extractedName = str;

      // Cuts the name at the first match: a listed release tag as a whole word, an opening bracket
      // or parenthesis, or any 19xx/20xx digit run. For example, "Movie.Name.2010.720p.mkv"
      // becomes "Movie Name 2010 720p mkv", the first match is "2010", and the result is "Movie
      // Name". The year part has no word boundary, so digits inside a longer number also match.
      Pattern patt = Pattern.compile("\\b(1080p|720p|RETAIL|ENGLISH|PACK|German|Bamboocha|TL|BLURAY|PROPER|BLUERAY|X264|PDTV|XVID|AC3|DIVX|DIVX6|HDTV|HATRED|Cracked|MULTI|ZRY|AVENGED|DEVIANCE|CPY|ASCENSION|PROCYON|FLT|FULL|REPACK|VERSION|OUTLAWS|FASISO|RIP|UNLEASHED|NOGRP|WARG|SKIDROW|RELOADED|RAZOR|RAZOR1911|VITALITY|GOW)\\b|\\[|\\(|(19|20)[\\d]{2}");

      D.w("pattern=" + patt);

      Matcher match = patt.matcher(str);

      D.w("matcher=" + match);

      if(match.find()) {
         D.w("matcher.start()=" + match.start());
         extractedName = extractedName.substring(0, match.start());
         str = extractedName;
      }
      D.w("str=" + str);
      str = str.trim();
      D.w("str=" + str);
      D.w("str.length()=" + str.length());
      // If the cut leaves nothing, for example a name starting with "[", the untouched input is
      // returned, dots and underscores included.
      if(str.length() != 0) name = str;
      D.w("str=" + name);
      return name;
   }

   public <T> void showListDialog(String title, final List<T> list, BaseAdapter adapter, final Action1<T> onSelectFunc) {
      A.sendBehaviorEvent("list dialog", "open", false, 0.1f);
      AlertDialog.Builder builder = new AlertDialog.Builder(ct);
      LayoutInflater inflater = LayoutInflater.from(ct);

      final View layout = inflater.inflate(R.layout.open_with, null);
      final ListView extensions_apps = (ListView) layout.findViewById(R.id.openwith_apps);

      extensions_apps.setAdapter(adapter);

      builder.setTitle(title);
      // Pass null as the parent view because its going in the dialog layout
      builder.setView(layout);
      builder.setPositiveButton(
            R.string.t_Close,
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
               }
            }
      );

      // Create and show the alert dialog
      final AlertDialog dialog = builder.create();
      dialog.show();
      // Set after show(). A click closes the dialog first and then passes the item, cast without a
      // check, so the adapter's items must be of type T.
      extensions_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, final View view,
                                 final int position, long id) {
            D.i("");
            dialog.cancel();
            onSelectFunc.call((T) extensions_apps.getItemAtPosition(position));
         }
      });
   }

   /**
    * Kept index-aligned with tabs: closeDocument removes the entry at the closed document's index.
    */
   public ArrayList<GFile> tabsFoldersItems = new ArrayList<>();

   public List<GFile> gridSelectedItems = new ArrayList<>();

   protected SidebarAdapter sidebarAdapter = null;
   protected List<GFile> sidebarItems = new ArrayList<>();

   protected ArrayList<GFile> tabsAllItems = new ArrayList<>();
   /**
    * -1 means no entry of tabsAllItems is current.
    */
   protected int curAllTabsIndex = -1;

   public void updateActionBarTitleOnly() {
      String t = ((AnyActivity) activity).getActionbarTitle();
      if(curTab != null) {
         // A pending open or save dialog takes precedence over the selection title.
         if(((AnyApplication) app).modal != AnyActivity.Modal.NONE) {
            if(((AnyApplication) app).modal == AnyActivity.Modal.DIALOG_SAVE) t = "Save File";
            else t = "Open File";
         } else if(actionModeCompat.isActionModeOpened()) {
            String curSize = "";
            String addSize = "";

            int curSelectedSize = 0, addSelectedSize = 0;
            if(((AnyDocument) curTab).items != null)
               for(int i = 0; i < ((AnyDocument) curTab).items.size(); i++) {
                  if (((AnyDocument) curTab).items.get(i).selected) {
                     ++curSelectedSize;
                     if (((AnyDocument) curTab).items.get(i).fileSize > 0) {
                        addSelectedSize += ((AnyDocument) curTab).items.get(i).fileSize;
                     }
                     else
                        addSize = "+";

                  }
               }
            if(curSelectedSize > 0) {
               if(gridSelectedItems.size() == 1) {
                  GFile f = gridSelectedItems.get(0);
                  t = f.name;
               } else {
                  // Example: three selected items of 1000, 2000 and unknown size show the count,
                  // the label shortened by AH.shrink, the formatted size of 3000 bytes and a
                  // trailing "+". The count comes from gridSelectedItems, not from
                  // curSelectedSize.
                  t = gridSelectedItems.size() + " " + (addSelectedSize > 0 ? AH.shrink(t(R.string.t_selected), 5) : t(R.string.t_selected)) + (addSelectedSize > 0 ? (", " + F.getFileSize(addSelectedSize) + addSize) : curSize);
               }
            }
         }
      }

      if(actionModeCompat.isActionModeOpened()) {
         actionModeCompat.getActionModeListener().actionMode.setTitle(t);
      } else
         setTitle(t);
   }

   public void setTitle(String title) {
      menuToolbar.setTitle(title);
   }

   public MenuItem setContextListener(MenuItem menuitem) {

      menuitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            return onContextItemSelected(item);
         }
      });
      return menuitem;
   }

   /**
    * @param o Serializable or Parcelable
    * @return bytes
    */
   public byte[] objectToBytes(Object o) throws IOException {

      // Serializable is tested first, so an object that is both goes through Java serialization.
      // Null matches neither test, and the message below then reads o's class. Anything else
      // yields null after the message.
      if(Serializable.class.isInstance(o)) return ser((Object) o);
      else if(Parcelable.class.isInstance(o)) {
         byte[] arr = parcelableToBytes((Parcelable) o);
         return arr;
      }

      msg("ERROR: Argument must be Serializable or Parcelable, but it is " + o.getClass().getName());
      return null;
   }

   /**
    * Converts a Parcelable into an array of bytes
    */
   public byte[] parcelableToBytes(Parcelable parc) throws IOException {
      Parcel p = Parcel.obtain();
      parc.writeToParcel(p, 0);
      // The bytes are in Parcel's in-process format and only suit bytesToParcel, not long-term
      // storage.
      byte[] parcArr = p.marshall();
      p.recycle();
      return parcArr;
   }

   protected Parcel bytesToParcel(byte[] parcArr) throws IOException, ClassNotFoundException {
      Parcel p = Parcel.obtain();
      p.unmarshall(parcArr, 0, parcArr.length);
      // unmarshall leaves the position at the end of the data, so reads would find nothing without
      // the rewind. The caller gets the Parcel from obtain().
      p.setDataPosition(0);
      return p;
   }

   public byte[] ser(Object object) throws IOException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bos);
      out.writeObject(object);
      return bos.toByteArray();
   }

   protected Rect bytesToRect(byte[] objectArr) throws IOException, ClassNotFoundException {
      Parcel p1 = bytesToParcel(objectArr);
      // The bytes must come from parcelableToBytes of a Rect, since CREATOR reads the fields back
      // in the order writeToParcel wrote them.
      Rect rectIn = Rect.CREATOR.createFromParcel(p1);
      return rectIn;
   }

   protected RectF bytesToRectF(byte[] objectArr) throws IOException, ClassNotFoundException {
      Parcel p1 = bytesToParcel(objectArr);
      RectF rectIn = RectF.CREATOR.createFromParcel(p1);
      return rectIn;
   }

   protected Object unser(byte[] objectArr) throws IOException, ClassNotFoundException {
      // Null input yields null rather than an exception.
      if(objectArr == null) return null;
      ByteArrayInputStream bis = new ByteArrayInputStream(objectArr);
      ObjectInputStream in = new ObjectInputStream(bis);
      return in.readObject();
   }

   // Tabs system
   @Override
   public void closeCurrentTab() {
      D.w("");

      closeDocument(curTab);
   }

   @Override
   public void closeDocument(AnyDocument doc) {
      // A null doc ends in an Error. A doc missing from tabs gives index -1, and remove(-1)
      // throws.
      if(doc == null) throw new Error("invalid tab=" + doc);

      int i = tabs.indexOf(doc);
      // Removed before super.closeDocument drops doc from tabs, while the index still matches.
      tabsFoldersItems.remove(i);

      super.closeDocument(doc);

      tabsUpdateAllTabs();
      updateActionBar();

      // no more tabs, create new one
      if(!exiting && tabs.size() == 0) {
         addNewDocAndTabMaximized();
      }
   }

   public void closeTab(int pos) {
      D.w("index=" + pos);
      // Positions below the document count are documents. Higher positions are tabsAllItems
      // entries whose host is passed to killProcess before the task list is refreshed.
      if(pos < tabsFoldersItems.size()) {
         closeDocument(tabs.get(pos));
      } else {
         curTab.killProcess(tabsAllItems.get(pos).host);
         updateTasks();
         tabsUpdateAllTabs();
      }
   }

   @Override
   protected void selectPreviousTab() {
      selectPreviousTab(null);
   }

   /**
    * Selects the last visible tab other than the given one.
    * If there is none, the given tab stays selected and visible.
    */
   protected void selectPreviousTab(AnyDocument doc) {
      AnyDocument prevDoc = getLastVisibleTab(doc);
      // getLastVisibleTab can return doc itself. That case falls to the next branch, which keeps
      // doc current and visible.
      if(prevDoc != null && prevDoc != doc) {
         selectDoc(prevDoc, false, false);
      } else if(doc != null) { // no more visible tabs
         setCurTab(doc);
         // setCurTab here bypasses selectDoc, so the all-tabs index is synced by hand.
         curAllTabsIndex = curTabIndex;

         doc.setWindowVisible(true);

         msg("Can not minimize last visible window");
      } else if(tabs.size() > 0) selectDoc(tabs.get(tabs.size() - 1), false, false);
      else
         throw new Error("invalid state: doc=" + doc + ", prevDoc=" + prevDoc + ", s=" + tabs.size());
   }

   protected AnyDocument getLastVisibleTab(AnyDocument doc) {
      int pos = -1;
      int s = tabs.size();
      // Scans from the end and returns the highest-index visible tab, or null when none is
      // visible.
      for(int i = s - 1; i >= 0; --i) {
         AnyDocument t = tabs.get(i);
         if(t.isWndVisible()) {
            pos = i;
            break;
         }
      }
      if(pos > -1) return tabs.get(pos);
      return null;
   }

   boolean handleBackPressed() {
      // Order matters: drawer, fullscreen media and action mode each take one back press before
      // navigation. Only the action-mode and upward branches return true; the others act and still
      // return false.
      if(!initialised) exit();
      else if(isDrawerOpened()) closeDrawer();
      else if(beMediaPlayer.isMediaFullscreen) beMediaPlayer.toggleFullScreen(false);
      else if(actionModeCompat.isActionModeOpened()) {
         closeActionMode();
         return true;
      }
      else if(curTab != null && !backKeyLongPressed) return curTab.upward();
      else backKeyLongPressed = false;

      return false;
   }

   protected boolean backKeyLongPressed = false;
   public boolean onKeyLongPress(int keyCode, KeyEvent event) {
      if(keyCode != KeyEvent.KEYCODE_BACK) return false;

      // exit the application
      backKeyLongPressed = true;
      safelyExit();
      return true;
   }

   public void safelyExit() {
      D.w("");
      exit();
   }

   public void exit() {
      D.w("");
      D.printCallers();
      // Set before finish() so closing the last tab during teardown does not open a new one.
      exiting = true;
      ((AnyActivity) activity).finish();
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      actionModeCompat = new ActionModeCompat(AnyFragment.this.activity);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      _loadSettings();

      // The retained fragment keeps tabs and player state across recreation, which is why
      // onCreateView re-syncs views with them.
      setRetainInstance(true);

      // The previous handler is saved before being replaced, so it still runs after this one.
      mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
         @Override
         public void uncaughtException(Thread thread, Throwable uncaughtException) {
            // A failure while reporting must not stop the chain to the previous handler.
            try {
               handleProcessError(uncaughtException, "UNCAUGHT");
            } catch(Throwable t) {
               t.printStackTrace();
            }
            if(mDefaultHandler != null) {
               mDefaultHandler.uncaughtException(thread, uncaughtException);
            }
         }
      });
   }

   @Override
   public int getFragmentLayoutId() {
      return R.layout.main_frag;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      defaultConHolder = new GConnectionHolder(this);
      super.onCreateView(inflater, container, savedInstanceState);
      db = new DB(activity);
      dirNetwork = new GFile("dir://network", false, t(R.string.t_Network), true, defaultConHolder, true, R.attr.networkIcon);
      dirComputer = new GFile("dir://computer", false, t(R.string.t_app_title), true, defaultConHolder, true, R.attr.computerIcon);
      dirApplications = new GFile("/data", false, t(R.string.t_Applications), true, defaultConHolder, false, R.attr.applicationsIcon);
      // /data gets an empty info text when it is not a drive.
      if(!dirApplications.isDrive) dirApplications.info = "";

      connTypesValues = getResources().getStringArray(R.array.conn_types_values);

      // INIT INTENT FILE
      initModalData();

      GFile intentFile = getIntentFile(getIntent());

      if(intentFile != null) startFolder = intentFile.getParentFile();
      // Drives and sidebar are refreshed early only for a start folder other than the computer
      // root.
      if(startFolder != null && startFolder != dirComputer) updateDrivesAndSidebarItems();

      actMan = (ActivityManager) ((AnyActivity) activity).getSystemService(Context.ACTIVITY_SERVICE);
      updateTasks();

      if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
         mainLayout.setPadding(0, 0, 0, 0);
      }

      sidebarAdapter = new SidebarAdapter(activity, sidebarItems);

      // super.onCreateView must have set sidebarListView from the layout.
      if(sidebarListView == null) throw new Error("invalid sidebarListView=" + sidebarListView);

      sidebarAdapter.rebuildViews(sidebarListView);
      sidebarListView.setAdapter(sidebarAdapter);

      actionModeCompat.prepareListViewForMultiSelect(new ActionModeCompat.OnListItemClickListener<GFile>() {
         @Override
         public void onListItemClick(GFile item) {
            // Sidebar entries with an empty path do not open anything.
            if(item.path.length() > 0) sidebarOpen(item);
         }
      }, new ListActionModeListener(actionModeCompat, "sidebar", sidebarListView, sidebarAdapter, true) {
         @Override
         public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            D.w("");
            ((AnyActivity) AnyFragment.this.activity).getMenuInflater().inflate(R.menu.menu_sidebar, menu);
            listenSidebarMenuItem(menu.findItem(R.id.action_Delete), "Delete", new Action() {
               @Override
               public void call() {
                  deleteLibraryItems(getSelectedItems(GFile.class));
                  closeListActionMode();
               }
            });
            listenSidebarMenuItem(menu.findItem(R.id.action_SelectAll), "Select All", new Action() {
               @Override
               public void call() {
                  selectAll();
               }
            });

            listenSidebarMenuItem(menu.findItem(R.id.action_Rename), "Rename", new Action() {
               @Override
               public void call() {
                  // Rename and Copy Link act only on the first selected item.
                  renameLibraryItem(getSelectedItems(GFile.class).get(0));
                  closeListActionMode();
               }
            });

            listenSidebarMenuItem(menu.findItem(R.id.action_CopyLink), "Copy Link", new Action() {
               @Override
               public void call() {
                  GFile f = getSelectedItems(GFile.class).get(0);
                  ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                  clipboard.setText(f.path);
                  msg("File path address copied to clipboard");
                  closeListActionMode();
               }
            });

            MenuItem newLib = menu.findItem(R.id.action_NewSubLibrary);
            // New SubLibrary is offered only when the first selected item is a LibraryGFile.
            newLib.setVisible(getSelectedItems(GFile.class).get(0) instanceof LibraryGFile);
            listenSidebarMenuItem(newLib, "New SubLibrary", new Action() {
               @Override
               public void call() {
                  final GFile libraryItem = getSelectedItems(GFile.class).get(0);
                  closeListActionMode();
                  DialogPrompt.show(AnyFragment.this.ct,
                        "Create a library",
                        t(R.string.t_NewLibrary),
                        false,
                        new Function1<Boolean, String>() {
                           public Boolean run(String s) {
                              String name = s.trim();
                              // A blank or whitespace-only name returns false and creates nothing.
                              if(name.length() == 0) {
                                 msg("Please fill in the name.");
                                 return false;
                              }

                              // INSERT INTO PARENT LIBRARY
                              Cursor c = db.query("SELECT * FROM libraries WHERE id=" + libraryItem.id);
                              ContentValues cv = new ContentValues();
                              cv.put(DB.ColLibraries.name_parent_id, libraryItem.id);
                              cv.put(DB.ColLibraries.name_level, c.getInt(DB.ColLibraries.index_level) + 1);
                              cv.put(DB.ColLibraries.name_name, name);
                              cv.put(DB.ColLibraries.name_path, "library://" + name);
                              cv.put(DB.ColLibraries.name_type, DB.TYPE.LIBRARY);
                              db.insert("libraries", cv);
                              c.close();

                              updateSidebar();

                              msg("Library created");
                              closeListActionMode();
                              return true;
                           }
                        }
                  );
               }
            });

            listenSidebarMenuItem(menu.findItem(R.id.action_MultiscreenAdd), "Multiscreen Add", new Action() {
               @Override
               public void call() {
                  for(GFile f : getSelectedItems(GFile.class)) {
                     D.w("listenMultiscreenAdd f.path=" + f.path);
                     // Files are skipped; each selected folder opens in a new tab.
                     if(f.isFile()) continue;
                     addNewDocAndTab("", f.path, false, false, true);
                  }
                  closeListActionMode();
                  closeDrawer();
               };
            });

            return true;
         }
      });

      reloadConnections();

      if(((AnyApplication) app).modal != AnyActivity.Modal.NONE) {
         if(((AnyApplication) app).modal == AnyActivity.Modal.DIALOG_SAVE) llSaveAsBar.setVisibility(View.VISIBLE);
         else llSaveAsBar.setVisibility(View.GONE);
      }
      else llSaveAsBar.setVisibility(View.GONE);
      hideKeyboard();

      if(tabs.size() > 0) for(AnyDocument tab : tabs) {
         // Retained tabs outlive their views, so each view's visibility is reset from the tab's
         // window flag.
         tab.setVisibility(tab.isWndVisible());
         tab.setVisibility(tab.isWndVisible());
      }

      initCustomListeners();

      // Only when initialisedFirstTime is set are the action bar, document visibility and media
      // preview restored from the retained state.
      if(initialisedFirstTime) {
         updateActionBar();
         updateDocVisibilityAndBkgr();
         if(beMediaPlayer.isMediaPreviewOn) beMediaPlayer.resumePlayback();
      }
      return fragRootLayout;
   }

   @Override
   public void onViewStateRestored(Bundle savedInstanceState) {
      super.onViewStateRestored(savedInstanceState);

      // mainLayout is looked up here, which runs after onCreateView has returned.
      mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
   }
}
