/*
 * Provides a settings panel for a camera. It has a tab bar, a title bar with a return button, and
 * one ListView whose rows come from CustomSettingListViewAdapter. Tapping a row opens a group or
 * an item's choice list, picks a choice, or runs an action. Before each drill-down the current
 * screen is pushed onto a stack of State snapshots, and the return button pops one of them.
 * Actions either ask for confirmation and then send a request through the shared CameraController,
 * or open dialogs for timecode entry, LUT download and removal, and profile export and import,
 * which run in background tasks. The host receives close, import and value-change notifications
 * through one CameraSettingViewCallback.
 */
package com.nordevik.custom;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.google.android.material.tabs.TabLayout;
import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.R;
import com.nordevik.eserials.controller.CameraController;
import com.nordevik.eserials.controller.CameraSettingSerializer;
import com.nordevik.utils.AsyncTask;
import com.nordevik.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

/**
 * The whole panel is one LinearLayout. How deep the user has navigated is held in mStateStacks and
 * mCurrentState, and the list content is held in mAdapter. It implements the adapter's listener so
 * that when the adapter applies a new array, it can scroll to the position the adapter reports.
 */
public class CustomSettingLayoutView extends LinearLayout implements CustomSettingListViewAdapter.AdapterChangedPoslListener {
    public static final String TAG="CustomSettingLayoutView";

    /**
     * Kept for building dialogs and toasts, reading strings and shared preferences, and finding
     * the LUT and profile directories.
     */
    Context mContext;

    ImageView mCloseBtn;

    TabLayout mTab;

    RelativeLayout mTitleBar;
    ImageView mTitleReturn;
    TextView mTitle;

    CustomSettingListViewAdapter mAdapter;
    ListView mList;

    /**
     * Key of the group opened most recently. It is empty at the top level, copied into each pushed
     * State, and restored from the State that is popped.
     */
    private String mCurrentGroup = "";
    /**
     * Key of the item whose choice list is open. When a choice row is tapped, this key is passed
     * to the pre and post change callbacks.
     */
    private String mCurrentItemKey = "";
    /**
     * Holds the most recent dialog. Most dialog builders below dismiss it before opening their
     * own, so a new dialog replaces the old one.
     */
    Dialog mAlertDialog;
    Handler mHander;

    /**
     * Spinner shared by the export and import tasks. It is created in onPreExecute and cleared to
     * null in onPostExecute.
     */
    CustomProgressDialog progressDlg;

    /**
     * Decides which top-level list the adapter shows. The tab listener and setInitStatus set it,
     * and saveCurrentState copies it into each snapshot.
     */
    private CustomSettingListViewAdapter.Type mListType;

    /**
     * May be null. Most uses check for that, but ImportProfileTask calls it directly, so
     * setOnCloseCb must be called before any import runs.
     */
    private CameraSettingViewCallback mCb;

    /**
     * Holds one State per drill-down step. saveCurrentState pushes a State before the list
     * changes, and restoreState pops it to go back one level.
     */
    Stack<State> mStateStacks = new Stack<>();
    /**
     * Always holds one of the three STATE_ values below, and it is saved and restored together
     * with each snapshot.
     */
    private int mCurrentState;
    /**
     * STATE_ALL is a tab's top-level list, STATE_GROUP is the inside of a group, and STATE_CHOICE
     * is an item's list of choices.
     */
    private static int STATE_ALL=0;
    private static int STATE_GROUP=1;
    private static int STATE_CHOICE=2;

    /**
     * Takes the XML inflation signature. All the wiring happens here, in this order: tabs, title
     * bar, adapter, row clicks.
     */
    public CustomSettingLayoutView (Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // Passing this as the root attaches the inflated layout's children to this LinearLayout.
        // The view returned is this same object, so the lookups below search its own children.
        View view = inflate(getContext(), R.layout.control_setting_page, this);

        mCloseBtn = (ImageView)view.findViewById(R.id.setting_page_tile_close);
        mCloseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCb != null) mCb.onViewClose();
            }
        });
        mTab = (TabLayout)view.findViewById(R.id.setting_page_tab);
        // The indices 0, 1 and 2 given here are the positions onTabSelected checks. Tabs and
        // branches must stay in step.
        mTab.addTab(mTab.newTab().setText(R.string.act_label_setting_activity),0);
        mTab.addTab(mTab.newTab().setText(R.string.eagle_config_k_white_balance),1);
        mTab.addTab(mTab.newTab().setText(R.string.image_edit_tune_image_exposure),2);
        mTab.setTabGravity(TabLayout.GRAVITY_CENTER);
        mTab.setTabMode(TabLayout.MODE_FIXED);
        // Switching tabs changes only the list type and the title. The stack is left alone.
        // Drilling in hides the tab bar, so tabs are normally reachable only at the top level,
        // where the stack is empty.
        mTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // mTitle and mAdapter are assigned further down in the constructor. This works
                // because the listener runs only on later user selections, not when it is
                // registered.
                if (tab.getPosition() == 0) {
                    mListType = CustomSettingListViewAdapter.Type.SETTINGS;
                    mTitle.setText(R.string.act_label_setting_activity);

                } else if (tab.getPosition() == 1) {
                    mListType = CustomSettingListViewAdapter.Type.WHITE_BALANCE;
                    mTitle.setText(R.string.eagle_config_k_white_balance);
                } else if (tab.getPosition() == 2) {
                    mListType = CustomSettingListViewAdapter.Type.EXPOSURE;
                    mTitle.setText(R.string.image_edit_tune_image_exposure);
                }
                // The adapter rebuilds its rows for the new type. The tab for position 1, for
                // example, switches to the WHITE_BALANCE rows.
                mAdapter.setListType(mListType);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mTitleBar = (RelativeLayout)view.findViewById(R.id.setting_page_title_bar);
        mTitle =(TextView)view.findViewById(R.id.setting_page_title_name);
        mTitleReturn =(ImageView)view.findViewById(R.id.setting_page_tile_return);
        // Pops one navigation level. When nothing is stacked, the view closes through the callback
        // instead.
        mTitleReturn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"return to list "+mListType + " current state " + mCurrentState
                            + " mCurrentGroup " + mCurrentGroup);

                restoreState();
           }
        });

        mTitle.setText(R.string.act_label_setting_activity);
        mListType = CustomSettingListViewAdapter.Type.SETTINGS;

        // The panel starts at the top-level list of the SETTINGS tab with an empty stack.
        mCurrentState =  STATE_ALL;

        mAdapter = new CustomSettingListViewAdapter(context);
        mAdapter.setListType(mListType);

        mList = (ListView)view.findViewById(R.id.setting_page_list_view);

        mList.setAdapter(mAdapter);
        // Registers this view so that onNewAdapterArrayApplied is called with the position to
        // scroll to.
        mAdapter.setmPosListener(this);
        // Item types come from CustomSettingListViewAdapter: items open a choice list, groups open a
        // group, choices pick a value in the open choice list, and actions run.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                // The position is used as an adapter index, so the ItemData it returns belongs to
                // the list currently shown.
                CustomSettingListViewAdapter.ItemData item = (CustomSettingListViewAdapter.ItemData) mAdapter.getItem(position);
                Log.d(TAG, "PRESSED type " + item.type + "key " + item.key);
                // item types as used by CustomSettingListViewAdapter
                switch (item.type) {
                    case CustomSettingListViewAdapter.TYPE_ITEM:
                    case CustomSettingListViewAdapter.TYPE_LOCAL_ITEM:

                        // A disabled item ignores the tap completely: nothing is pushed and
                        // nothing changes.
                        if (item.enabled) {
                            // The snapshot is taken before anything changes, so going back
                            // restores this list and scrolls back to the tapped row.
                            saveCurrentState(position);
                            mCurrentState = STATE_CHOICE;
                            mTab.setVisibility(GONE);
                            mCloseBtn.setVisibility(GONE);
                            mTitleBar.setVisibility(VISIBLE);
                            mTitleReturn.setVisibility(VISIBLE);
                            mTitle.setText(item.display_id);
                            // The adapter replaces its rows with the choice list of the item at
                            // this position.
                            mAdapter.setListByItem(position);
                            // Choice items read this key later, so the key must belong to the choice
                            // list currently shown.
                            mCurrentItemKey = item.key;
                        }

                        break;
                    case CustomSettingListViewAdapter.TYPE_GROUP:
                    case CustomSettingListViewAdapter.TYPE_LOCAL_ITEM_GROUP:
                        // Groups have no enabled check, so tapping one always opens it.
                        saveCurrentState(position);
                        mCurrentState = STATE_GROUP;
                        // Saved so that later snapshots, and restoreState, can rebuild this
                        // group's list through setListByGroup.
                        mCurrentGroup = item.key;
                        mTab.setVisibility(GONE);
                        mCloseBtn.setVisibility(GONE);
                        mTitleBar.setVisibility(VISIBLE);
                        mTitleReturn.setVisibility(VISIBLE);
                        mTitle.setText(item.display_id);
                        mAdapter.setListByGroup(item.key);
                        break;
                    case CustomSettingListViewAdapter.TYPE_CHOICE:
                    case CustomSettingListViewAdapter.TYPE_LOCAL_CHOICE:
                        // The adapter change is bracketed by the two notifications for the same
                        // key. If a choice is tapped before any item was opened, the key is the
                        // empty string, which is not null, so the callbacks still run.
                        preChangeCheck(mCurrentItemKey);
                        mAdapter.setListChoice(position);
                        postChangeCheck(mCurrentItemKey);
                        break;
                    case CustomSettingListViewAdapter.TYPE_ACTION:
                        // The action key decides what runs. Unknown keys fall through
                        // executeAction without doing anything.
                        executeAction(item.key);
                        break;
                }
            }
        });

        mHander = new Handler();
    }

    @Override
    public void onNewAdapterArrayApplied(int pos) {
        if (mList != null) {
            mList.smoothScrollToPosition(pos);
            // The smooth scroll animates, while setSelection jumps at once, so the row ends up
            // shown either way.
            mList.setSelection(pos);
            Log.d(TAG, "scrolll pos " + pos);
        }
    }

    /**
     * Records how the screen looks before a drill-down, plus the tapped row. Tapping a group at
     * row 3 of the SETTINGS top level pushes a State with listPos 3, view_state STATE_ALL, type
     * SETTINGS, an empty group, the tab visible and the title bar as it was.
     */
    void saveCurrentState(int listPos) {
        State s = new State();
        s.listPos = listPos;
        s.group = mCurrentGroup;
        s.title_bar_visible = mTitleBar.getVisibility();
        s.title_bar_return_visible = mTitleReturn.getVisibility();
        s.tab_visible = mTab.getVisibility();
        s.title_text= mTitle.getText().toString();
        s.type = mListType;
        s.view_state=mCurrentState;
        mStateStacks.push(s);
    }
    /**
     * Pops one snapshot, restores the visibilities and the title, and rebuilds the adapter
     * according to the saved view state. STATE_ALL reloads the list type, and STATE_GROUP reloads
     * the saved group. An empty stack closes the view through the callback instead.
     */
    void restoreState() {
        if (mStateStacks.empty()){
            if (mCb != null) {
                mCb.onViewClose();
            }
        }
        else {
            State s = mStateStacks.pop();
            mTitleBar.setVisibility(s.title_bar_visible);
            mTitleReturn.setVisibility(s.title_bar_return_visible);
            mTab.setVisibility(s.tab_visible);
            // The close button takes the tab bar's saved visibility, since drilling in hides both
            // together. A saved VISIBLE tab brings the close button back as well.
            mCloseBtn.setVisibility(s.tab_visible);
            mTitle.setText(s.title_text);

            if (s.view_state == STATE_ALL)
                mAdapter.setListType(s.type);
            else if (s.view_state == STATE_GROUP){
                mAdapter.setListByGroup(s.group);
            }
            mCurrentState = s.view_state;
            mCurrentGroup = s.group;
            // Scrolls back to the row that was tapped to enter the level just left. If row 3
            // opened a group, returning scrolls to row 3.
            mList.smoothScrollToPosition(s.listPos);
        }
    }

    /**
     * One navigation snapshot. The visibility fields hold View visibility constants as
     * getVisibility returned them, and view_state holds a STATE_ value.
     */
    class State {
        int listPos;
        int title_bar_visible;
        int title_bar_return_visible;
        int tab_visible;
        String title_text;
        CustomSettingListViewAdapter.Type type;
        int view_state;
        private String group;
    }

    /**
     * Lets the host react to the view: closing, the start and end of a profile import, and the
     * moments before and after a choice changes a key.
     */
    public  interface CameraSettingViewCallback{
        void preImport();
        void postImport();
        void onViewClose();
        void preCheckForChangedKey(String key);
        void postCheckForChangedKey(String key);

    }

    /**
     * Stores the one receiver for all five callbacks and replaces any earlier one.
     */
    public void setOnCloseCb(CameraSettingViewCallback cb) {
        mCb = cb;
    }

    /**
     * Does nothing when there is no callback or the key is null.
     */
    void preChangeCheck(String key) {
        if (mCb != null && key != null) {
            mCb.preCheckForChangedKey(key);
        }
    }

    /**
     * Same guard as preChangeCheck. It is called right after the adapter has applied the new
     * choice.
     */
    void postChangeCheck(String key) {
        if (mCb != null && key != null) {
            mCb.postCheckForChangedKey(key);
        }
    }

    /**
     * Used by the host to start on a given list type. When showTabBar is false, the tab bar and
     * close button are hidden and the title bar is shown. Snapshots then record the tab bar as
     * GONE, so returning keeps it hidden. The title text is left unchanged.
     */
    public void setInitStatus(CustomSettingListViewAdapter.Type type, boolean showTabBar) {
        mListType = type;
        mAdapter.setListType(type);

        if (!showTabBar) {
            mTab.setVisibility(GONE);
            mTitleBar.setVisibility(VISIBLE);
            mCloseBtn.setVisibility(GONE);
        }
    }

    /**
     * Keys are compared ignoring case. Timecode reset, timecode-to-now, reset-all and format-card
     * first show a confirmation dialog, and the dialog calls exectueAction. The other actions open
     * their own dialogs, or, for time sync, call the camera directly.
     */
    private void executeAction(String key) {

        if (CustomSettingListViewAdapter.TIME_CODE_ACTION_RESET.equalsIgnoreCase(key)) {
            showDialog(mContext.getString(R.string.warning),
                    mContext.getString(R.string.time_code_reset_msg),
                    key);
        } else if (CustomSettingListViewAdapter.TIME_CODE_ACTION_CURRENT_TIME.equalsIgnoreCase(key)) {
            showDialog(mContext.getString(R.string.warning),
                    mContext.getString(R.string.time_code_set_current_msg),
                    key);
        } else if (CustomSettingListViewAdapter.TIME_CODE_ACTION_MAUNAL_INPUT.equalsIgnoreCase(key)) {
            initTimecodePicker();
        } else if (CustomSettingListViewAdapter.MANAGE_LUT_ACTION.equalsIgnoreCase(key)) {
            initManageLut();
        } else if (CustomSettingListViewAdapter.REMOVE_LUT_ACTION.equalsIgnoreCase(key)) {
            initRemoveLut();
        } else if (CustomSettingListViewAdapter.CAMERA_RESET_ALL_ACTION.equalsIgnoreCase(key)) {
            showDialog(mContext.getString(R.string.warning),
                    mContext.getString(R.string.reset_all_setting_msg),
                    key);
        } else if (CustomSettingListViewAdapter.SYNC_TIME_ACTION.equalsIgnoreCase(key)) {
            // Runs immediately, with no confirmation and no listener for the result.
            CameraController.getSharedCameraController().updateDateTimeWithCurrentTime();
        } else if (CustomSettingListViewAdapter.FORMAT_CARD_ACTION.equalsIgnoreCase(key)) {
            showDialog(mContext.getString(R.string.warning),
                    mContext.getString(R.string.format_card_msg),
                    key);
        }else if (CustomSettingListViewAdapter.EXPORT_PROFILE_ACTION.equalsIgnoreCase(key)) {
            initNewExportProfileDialog();
        }else if (CustomSettingListViewAdapter.IMPORT_PROFILE_ACTION.equalsIgnoreCase(key)) {
            // The import dialog lists the contents of the same profile directory the export writes
            // to.
            initNewImportProfileDialog(Utils.getProfilePath(mContext));
        }
    }

    /**
     * Confirmation dialog. OK passes the same action key to exectueAction, while Cancel or back
     * dismisses it and does nothing.
     */
    private void showDialog(String title, String msg, final String action) {

        CustomDialogBuilder builder = new CustomDialogBuilder(mContext, R.style.AlertDialogCustom);
        builder.setTitle(title);
        builder.setMessage(msg);

        // Closes any earlier dialog so only this confirmation stays open.
        if (mAlertDialog != null )
            mAlertDialog.dismiss();

        mAlertDialog = builder.setPositiveButton(mContext.getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                exectueAction(action);
            }
        })
                .setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                    }
                }).setCancelable(true)
                .show();
    }


    /**
     * Runs the confirmed actions through the shared CameraController. Each request reports back
     * through a listener, and a non-zero requestId shows the matching error toast. Keys not listed
     * here do nothing.
     */
    public  void exectueAction(String key) {
        if (CustomSettingListViewAdapter.TIME_CODE_ACTION_RESET.equalsIgnoreCase(key)) {
            CameraController.getSharedCameraController().resetTimecode(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int requestId, int retCode, Object object) {
                    if (requestId != 0) {
                        Toast.makeText(mContext,
                                R.string.time_code_setting_error,
                                Toast.LENGTH_SHORT).show();

                    }
                }
            });
        } else if (CustomSettingListViewAdapter.TIME_CODE_ACTION_CURRENT_TIME.equalsIgnoreCase(key)) {
            CameraController.getSharedCameraController().setTimeCodeCurrentTime(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int requestId, int retCode, Object object) {
                    if (requestId != 0) {
                        Toast.makeText(mContext,
                                R.string.time_code_setting_error,
                                Toast.LENGTH_SHORT).show();

                    }
                }
            });
        } else if (CustomSettingListViewAdapter.CAMERA_RESET_ALL_ACTION.equalsIgnoreCase(key)) {
            CameraController.getSharedCameraController().clearSettings(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int requestId, int retCode, Object object) {
                    if (requestId != 0) {
                        Toast.makeText(mContext,
                                R.string.reset_all_setting_error,
                                Toast.LENGTH_SHORT).show();

                    }
                }
            });
        } else if (CustomSettingListViewAdapter.FORMAT_CARD_ACTION.equalsIgnoreCase(key)) {

            CameraController.getSharedCameraController().formatCard(new CameraController.CameraRequestListener() {
                @Override
                public void OnRequestFinish(int requestId, int retCode, Object object) {
                    if (requestId != 0) {
                        Toast.makeText(mContext,
                                R.string.format_card_error,
                                Toast.LENGTH_SHORT).show();

                    }
                }
            });

        }
    }

    /// Export profile
    private void initNewExportProfileDialog() {
        // Reuses the new-folder layout to get a name field, filled in with export.profile.
        View dialogView = LayoutInflater.from(mContext).inflate(
                R.layout.dialog_create_new_folder, null);
        final EditText et = (EditText) dialogView
                .findViewById(R.id.folderName);
        et.setText("export.profile");
        // Puts the cursor after the trimmed text, so for export.profile it sits at index 14, the
        // end of the name.
        et.setSelection(et.getText().toString().trim().length());

        CustomDialogBuilder builder = new CustomDialogBuilder(mContext, R.style.AlertDialogCustom);

        // The profile directory is created before the dialog opens. mkdir creates only the last
        // path level.
        final String path = Utils.getProfilePath(mContext);
        File pfPath = new File(path);
        if (!pfPath.exists()) {
            pfPath.mkdir();
        }

        builder.setView(dialogView)
                .setTitle(R.string.export_action)
                .setPositiveButton(R.string.dialog_confirm_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank name such as three spaces trims to empty, and then nothing is
                        // exported.
                        String name = et.getText().toString().trim();
                        if (name == null || name.equals("")) {
                            return;
                        }
                        // On the device's POSIX file system a doubled slash resolves like a single
                        // one, so path//export.profile names a file inside the profile directory.
                        String filename = path + "//" + name;

                        exportTask = new ExportProfileTask();
                        exportTask.execute(filename);
                    }
                })
                .setNegativeButton(R.string.dialog_confirm_cancel, null);

        builder.show();
    }

    /**
     * Shows a non-cancelable spinner, writes the shared controller's settings to the given path on
     * a background thread, and then removes the spinner.
     */
    private class ExportProfileTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "ExportProfileTask preExecute");
            progressDlg = new CustomProgressDialog(mContext, R.style.AlertDialogCustom);
            progressDlg.setCancelable(false);
            progressDlg.setTitle(R.string.export_msg);
            progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDlg.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.d(TAG, "ExportProfileTask doing background");

            CameraSettingSerializer cs = new CameraSettingSerializer(CameraController
                    .getSharedCameraController());
            // params[0] is the full file path built in the export dialog.
            cs.saveToPath(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(TAG, "ExportProfileTask onPostExecute");
            // The shared spinner field is cleared so that it never points at a dismissed dialog.
            if (null != progressDlg) {
                progressDlg.dismiss();
                progressDlg=null;

            }
        }
    }

    /**
     * Lists every entry in the directory by name, with no filter for files or extensions. Tapping
     * one imports it and closes the list.
     */
    private void initNewImportProfileDialog(String path) {
        CustomDialogBuilder builder = new CustomDialogBuilder(mContext, R.style.AlertDialogCustom);
        builder.setTitle(R.string.import_action);
        if (mAlertDialog != null ) mAlertDialog.dismiss();

        ListView itemList = new ListView(mContext);

        File dir = new File(path);
        File[] files = dir.listFiles();
        ArrayList<String> fileNames = new ArrayList<>();

        // listFiles returns null when the path is not a readable directory. The list then stays
        // empty and the dialog shows no rows.
        if (!(files == null || files.length <=0)) {
            for (File f : files) {
                String name = f.getName();
                fileNames.add(name);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, android.R.id.text1, fileNames);

        itemList.setAdapter(adapter);

        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped name is joined to the directory with the same doubled slash used for
                // export.
                String name = (String) parent.getAdapter().getItem(position);
                String importFile = path + "//" + name;
                importTask = new ImportProfileTask();
                importTask.execute(importFile);

                // By the time a row can be tapped, the assignment below has finished, so
                // mAlertDialog is this list dialog.
                mAlertDialog.dismiss();


            }
        });

        mAlertDialog = builder.setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        }).setCancelable(true)
                .setView(itemList)
                .show();
    }

    /**
     * Reads a profile file into the shared controller on a background thread. The host is told
     * before and after.
     */
    private class ImportProfileTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "Import preExecute");
            progressDlg = new CustomProgressDialog(mContext, R.style.AlertDialogCustom);
            progressDlg.setCancelable(false);
            progressDlg.setTitle(R.string.import_msg);
            progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // preImport runs before the spinner appears, and postImport runs in onPostExecute
            // before the spinner is dismissed.
            mCb.preImport();
            progressDlg.show();

        }

        @Override
        protected Void doInBackground(String... params) {
            Log.d(TAG, "ExportProfileTask doing background");
            CameraSettingSerializer cs = new CameraSettingSerializer(CameraController.getSharedCameraController());
            // params[0] is the full path built from the tapped file name.
            cs.readFromPath(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d(TAG, "ExportProfileTask onPostExecute");
            mCb.postImport();

            if (null != progressDlg) {
                progressDlg.dismiss();
                progressDlg=null;
            }
        }
    }

    ExportProfileTask exportTask;
    ImportProfileTask importTask;

    /**
     * Builds four pickers: hours 0 to 23, minutes and seconds 0 to 59, and frames 0 to 29. When OK
     * is tapped, the chosen values are sent to the camera as a timecode.
     */
    private void initTimecodePicker() {

        final View timecodePicker = inflate(getContext(), R.layout.time_code_picker, null);

        final NumberPicker npHour = (NumberPicker) timecodePicker.findViewById(R.id.time_code_picker_hour);
        npHour.setMaxValue(23);
        npHour.setMinValue(0);

        // NumberPicker needs at least max minus min plus one labels, which is 24 for 0 to 23. Each
        // label adds a unit, so value 5 shows as "5 h".
        String[] hours = new String[24];
        for (int i = 0; i <= 23; i++) {
            hours[i] = String.valueOf(i) + " h";
        }

        npHour.setDisplayedValues(hours);

        final NumberPicker npMin = (NumberPicker) timecodePicker.findViewById(R.id.time_code_picker_min);
        npMin.setMaxValue(59);
        npMin.setMinValue(0);

        String[] mins = new String[60];
        for (int i = 0; i <= 59; i++) {
            mins[i] = String.valueOf(i) + " m";
        }

        npMin.setDisplayedValues(mins);

        final NumberPicker npSec = (NumberPicker) timecodePicker.findViewById(R.id.time_code_picker_sec);
        npSec.setMaxValue(59);
        npSec.setMinValue(0);
        String[] secs = new String[60];
        for (int i = 0; i <= 59; i++) {
            secs[i] = String.valueOf(i) + " s";
        }

        npSec.setDisplayedValues(secs);

        final NumberPicker npFrm = (NumberPicker) timecodePicker.findViewById(R.id.time_code_picker_frm);
        // Frames show as plain numbers, because no labels are set for them.
        npFrm.setMaxValue(29);
        npFrm.setMinValue(0);

        CustomDialogBuilder builder = new CustomDialogBuilder(mContext, R.style.AlertDialogCustom);

        // The previous dialog is closed, but this picker dialog is not stored in mAlertDialog.
        if (mAlertDialog != null ) mAlertDialog.dismiss();

        builder.setPositiveButton(mContext.getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {

                 // The pickers are read when OK is tapped, not when the dialog is built, and are
                 // passed in the order hour, minute, second, frame.
                 CameraController.getSharedCameraController().setTimecodeToTime(new CameraController.CameraRequestListener() {
                    @Override
                    public void OnRequestFinish(int requestId, int retCode, Object object) {
                        if (requestId != 0) {
                            Toast.makeText(mContext,
                                    R.string.time_code_setting_error,
                                    Toast.LENGTH_SHORT).show();

                        }
                    }
                },npHour.getValue(),npMin.getValue(), npSec.getValue(), npFrm.getValue());
            }
        })
                .setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                    }
                })
                .setView(timecodePicker)
                .setCancelable(true).show();
    }

    /**
     * Collects the names of regular files in the local LUT directory that end in ".cube", matched
     * with case. A missing or empty directory gives an empty list, which leads to the no-looks
     * toast.
     */
    private void initRemoveLut() {
        File dir = new File(Utils.getLutFileDir(mContext));
        ArrayList<String> names = new ArrayList<>();

        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {

                    if (files[i].isDirectory()) continue;

                    String fname = files[i].getName();
                    Log.e(TAG,"Iterate file name" + fname);
                    if (fname.endsWith(".cube")) {
                        names.add(fname);
                    }
                }
            }
        }

        buildRemoveLutDialog(names);
    }

    private void initManageLut() {
        // On success the camera's LUT list arrives as a String. Any other requestId, a retCode
        // other than 200, or a null object shows the read-error toast.
        CameraController.getSharedCameraController().getLutLists(new CameraController.CameraRequestListener() {
            @Override
            public void OnRequestFinish(int requestId, int retCode, Object object) {
                     if(requestId==0 && retCode==200 && object != null) {
                         {
                             Log.d(TAG,"luts :" + object);
                             String jsonStr = (String) object;
                             // A payload of two characters or fewer, such as [], opens no dialog
                             // and shows no toast.
                             if(jsonStr.length()>2) {
                                 // The payload is a bracketed list of quoted names, split on
                                 // commas. For ["a.cube","b.cube"], the first piece ["a.cube"
                                 // drops two leading characters and one trailing one, the last
                                 // piece "b.cube"] drops one leading and two trailing, and middle
                                 // pieces drop only their quotes. A lone piece ["a.cube"] drops
                                 // two of each.
                                 String[] names = jsonStr.split(",");
                                 ArrayList<String> rnames=new ArrayList<>();
                                 for (int i = 0; i < names.length; i++) {
                                     if (i == 0) {
                                         String a= names[i];
                                         int start = 2;
                                         // Trims only one character from a first piece that is
                                         // followed by others, because its closing bracket sits in
                                         // the last piece.
                                         int end = a.length() - (names.length == 1 ? 2 : 1);
                                         String luts = a.substring(start, end);
                                         rnames.add(luts);

                                     } else if (i == names.length - 1) {
                                         String a= names[i];
                                         int start = 1;
                                         int end = a.length() - 2;
                                         String luts = a.substring(start, end);
                                         rnames.add(luts);
                                     } else {
                                         String a= names[i];
                                         int start = 1;
                                         int end = a.length() - 1;
                                         String luts = a.substring(start, end);
                                         rnames.add(luts);
                                     }
                                 }
                                 // The dialog shows the parsed names, and OK downloads all of
                                 // them.
                                 buildLutDialog(rnames);
                             }
                         }
                     }else{
                         Toast.makeText(mContext,
                                 R.string.read_luts_error,
                                 Toast.LENGTH_SHORT).show();
                     }
            }
        });
    }

    /**
     * An empty list only shows a toast. Otherwise a multi-choice list opens, and Delete passes the
     * checked names to deleteLutFiles.
     */
    void buildRemoveLutDialog(ArrayList<String> files) {
        if (files.size() < 1) {
            Toast.makeText(mContext,
                    R.string.toast_no_ext_looks,
                    Toast.LENGTH_SHORT).show();

        } else {
            CustomDialogBuilder builder = new CustomDialogBuilder(mContext, R.style.AlertDialogCustom);
            builder.setTitle(R.string.remove_looks);

            final ArrayList<String> fileNames = files;

            if (mAlertDialog != null ) mAlertDialog.dismiss();

            final ListView itemList = new ListView(mContext);

            itemList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, fileNames);
            //Set the list items
            itemList.setAdapter(adapter);

            mAlertDialog = builder.setPositiveButton(mContext.getString(R.string.dialog_confirm_delete), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Reads which positions are checked. get returns false for unchecked ones, so
                    // with rows 0 and 2 checked, only those two names are deleted.
                    SparseBooleanArray checkItems = itemList.getCheckedItemPositions();
                    ArrayList<String> selectNames = new ArrayList<>();
                    for (int i = 0; i < fileNames.size(); i++)
                    {
                        if (checkItems.get(i))
                        {
                            String name = fileNames.get(i);
                            selectNames.add(name);
                        }
                    }

                    deleteLutFiles(selectNames);
                }
            }).setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                }
            })
                    .setCancelable(true)
                    .setView(itemList)
                    .show();
            mAlertDialog.show();


        }
    }
    /**
     * Shows the camera's LUT names as a plain list with no selection. OK downloads every listed
     * name, and Cancel closes the list.
     */
    void buildLutDialog(ArrayList<String> files)
    {

        CustomDialogBuilder builder = new CustomDialogBuilder(mContext, R.style.AlertDialogCustom);
        builder.setTitle(R.string.read_luts_msg);

        final ArrayList<String> fileNames = files;

        if (mAlertDialog != null )
            mAlertDialog.dismiss();

        ListView itemList = new ListView(mContext);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, android.R.id.text1, fileNames);
        //Set the list items
        itemList.setAdapter(adapter);

        mAlertDialog = builder.setPositiveButton(mContext.getString(R.string.dialog_confirm_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                downLoadLutfiles(fileNames);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.dialog_confirm_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        })
                .setCancelable(true)
                .setView(itemList)
                .show();
    }

    /**
     * Deletes each named file from the LUT directory. If any removed name matches the saved looks
     * preference, ignoring case, that preference is set to the switch-off string. The looks
     * choices are then rebuilt.
     */
    void deleteLutFiles(ArrayList<String> fileNames) {

        if (fileNames.size() == 0) return;

        boolean isTargetRemoved = false;
        String sharePerfLook = EagleSharedReference
                .getSharedReference(mContext)
                .getAppSharePreferenceString(EagleSharedReference.REF_KEY_LOOKS_TYPE);
        for (String name : fileNames)
        {
            String filePath = Utils.getLutFileDir(mContext) + "//" + name;

            File file = new File(filePath);
            if (file.exists())
            {
                file.delete();
            }

            // The name is compared even when the file no longer exists. Deleting "film.cube" while
            // the saved look is "Film.cube" still resets the preference.
            if (name.equalsIgnoreCase(sharePerfLook)) {
                isTargetRemoved = true;
            }
        }

        if (isTargetRemoved) {
            EagleSharedReference.getSharedReference(mContext)
                    .setAppSharePreferenceString(EagleSharedReference.REF_KEY_LOOKS_TYPE, mContext.getString(R.string.setting_switch_off));
        }

        // Rebuilds the looks choices so that deleted files drop out of the list.
        mAdapter.initLooksChoices();

    }

    /**
     * Downloads each named LUT from the camera at the saved IP (on its HTTP port, 8080 for a 127
     * address) into the LUT directory. Names that would resolve outside that directory are skipped.
     */
    void downLoadLutfiles(ArrayList<String> fileNames)
    {
        if (fileNames.size() == 0) return;

        // The camera address saved in preferences supplies the host part of each download URL.
        String ip=EagleSharedReference.getSharedReference(mContext).getAppSharePreferenceString(EagleSharedReference.REF_KEY_CAMERA_CURRENT_IP);
        String lutdir =Utils.getLutFileDir(mContext);
        File file=new File(lutdir);
        // The LUT directory is created if it is missing, since downloads are written straight into
        // it.
        if(!file.exists()) {file.mkdir();}
        DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        for (String name : fileNames)
        {
            // isFileInDir screens each name before a request is built.
            if (!isFileInDir(file, name)) {
                Log.w(TAG, "Skip lut file name : " + name);
                continue;
            }
            String filePath = Utils.getLutFileDir(mContext) + " //" + name;
            Log.d(TAG, "Start download file path : " + filePath);
            File file2=new File(filePath);
            PRDownloader.download("http://" + ip + ":" + (ip.startsWith("127") ? CameraController.EAGLE_PORT_USB
                    : CameraController.EAGLE_PORT) + "/3dlut/" + name, lutdir, name)
                    .build()
                    .start(new OnDownloadListener(){

                        @Override
                        public void onDownloadComplete() {
                            // Each finished file rebuilds the looks choices, so the list grows one
                            // download at a time.
                            Log.d(TAG,"DowloadComplete " + name );
                            mAdapter.initLooksChoices();
                        }

                        @Override
                        public void onError(com.downloader.Error error) {
                            // Failed downloads are only logged. The user is not told.
                            Log.d(TAG,"DowloadComplete " + name);
                        }
                    });
        }
    }

    /**
     * Resolves both paths canonically, which removes ".." and follows links, and accepts the name
     * only if it ends up strictly below the directory. With dir /x/luts, a.cube passes, while
     * ../b.cube resolves to /x/b.cube and fails. A name that resolves to the directory itself also
     * fails, because the base is checked with a trailing separator. A null or empty name, or an
     * IOException, returns false.
     */
    private static boolean isFileInDir(File dir, String name) {
        if (name == null || name.isEmpty()) return false;
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Passes straight through to the adapter, which decides which rows this affects.
     */
    public void disableSettingsModule() {
        mAdapter.disableSettingsModule();
    }

    /**
     * Asks the adapter to refresh its rows. The navigation stack and the current state are not
     * changed.
     */
    public void updateUI() {
        mAdapter.updateUI();
    }
}
