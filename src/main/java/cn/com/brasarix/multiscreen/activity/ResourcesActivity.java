/*
 * Upload screen: a two-list file browser over external storage, plus a progress display for
 * uploads to the PC. showFolder rebuilds the folder and file lists for one directory and marks
 * files whose paths are in chosen, so ticks survive moving between folders; the file list's
 * listener keeps chosen in step with each tap. upload() sends chosen to MyService in one UPLOAD
 * intent and resets the counters. UploadReceiver then drives the progress bar and the done count
 * from the broadcasts until filefinish clears the ticks.
 */
package cn.com.brasarix.multiscreen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.brasarix.multiscreen.adapter.FolderListAdapter;
import cn.com.brasarix.multiscreen.adapter.MusicListAdapter;
import cn.com.brasarix.multiscreen.bean.Audio;
import cn.com.brasarix.multiscreen.bean.Folder;
import cn.com.brasarix.multiscreen.bean.Media;
import cn.com.brasarix.multiscreen.bean.MsgConstant;
import cn.com.brasarix.multiscreen.control.MyService;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.util.ToastUtils;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Resources: browse the phone's storage, tick files (in any number of folders) and upload them to
 * the PC through MyService UPLOAD. The upper list holds the current folder's parent and subfolders,
 * the lower list its files. Progress comes from MyService's filesize, fileprogress, fileok and
 * filefinish broadcasts.
 */
public class ResourcesActivity extends BaseActivity {

	private TextView tv_path;
	private TextView tv_status;
	private View button_back;
	private ListView folder_listview;
	private ListView file_listview;
	private ProgressBar progressBar;
	private Button btn_upload;

	/** Storage root; browsing never goes above it. */
	private File root;
	/**
	 * These lists back the two adapters. showFolder clears and refills them in place, so the
	 * adapters always point at the same lists.
	 */
	private ArrayList<Folder> folders = new ArrayList<Folder>();
	private List<Media> files = new ArrayList<Media>();
	private FolderListAdapter folderListAdapter;
	private MusicListAdapter fileListAdapter;

	/** Paths of the ticked files, in the order they were ticked; kept while browsing. */
	private ArrayList<String> chosen = new ArrayList<String>();

	/**
	 * True from upload() until the filefinish broadcast; while it is set, the upload button only
	 * shows a wait message.
	 */
	private boolean isUploading = false;
	/**
	 * uploadCount is the number of files in the current batch, and doneCount is how many fileok
	 * broadcasts have arrived for it.
	 */
	private int uploadCount;
	private int doneCount;

	private UploadReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resources);
		findViews();
		setParams();
		addListeners();

		mReceiver = new UploadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MsgConstant.BROADCAST_FILE_SIZE);
		filter.addAction(MsgConstant.BROADCAST_FILE_PROGRESS);
		filter.addAction(MsgConstant.BROADCAST_FILE_OK);
		filter.addAction(MsgConstant.BROADCAST_FILE_FINISH);
		// Registered before the first listing and kept until onDestroy, so progress keeps arriving
		// while the screen is paused.
		registerReceiver(mReceiver, filter);

		showFolder(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	private void findViews() {
		button_back = findViewById(R.id.button_back);
		tv_path = (TextView) findViewById(R.id.mPath);
		folder_listview = (ListView) findViewById(R.id.dirlist);
		file_listview = (ListView) findViewById(R.id.file_listview);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		tv_status = (TextView) findViewById(R.id.file_text);
		btn_upload = (Button) findViewById(R.id.btn_upload_file);
	}

	private void setParams() {
		root = Environment.getExternalStorageDirectory();
		folderListAdapter = new FolderListAdapter(this, folders);
		folder_listview.setAdapter(folderListAdapter);
		fileListAdapter = new MusicListAdapter(this, files);
		file_listview.setAdapter(fileListAdapter);
		updateUploadButton();
	}

	private void addListeners() {
		button_back.setOnClickListener(this);
		btn_upload.setOnClickListener(this);
		folder_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The parent row carries the parent's path, so the same call moves up as well as
				// down.
				showFolder(new File(folders.get(position).getFolderPath()));
			}
		});
		file_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				fileListAdapter.changeSelection(view, position);
				// position indexes files directly, since files backs fileListAdapter, and
				// isSeleted is read after changeSelection has run for this row.
				Audio file = (Audio) files.get(position);
				if (file.isSeleted) {
					// chosen stores paths rather than rows, because showFolder rebuilds the row
					// objects on every visit.
					chosen.add(file.getPath());
				} else {
					chosen.remove(file.getPath());
				}
				updateUploadButton();
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_upload_file:
			// The checks run in this order: a running upload blocks a new one even when files are
			// ticked, and otherwise an empty chosen only shows a hint.
			if (isUploading) {
				ToastUtils.showToast(this, getString(R.string.toast_wait_upload_finish),
						Toast.LENGTH_SHORT);
			} else if (chosen.size() == 0) {
				ToastUtils.showToast(this, getString(R.string.choose_file_title),
						Toast.LENGTH_SHORT);
			} else {
				upload();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks MyService to upload the ticked files: "json" is the request for the PC
	 * ({"type":"file","data":{"file_count":n}}), "data" the paths in that order.
	 */
	private void upload() {
		JSONObject request = new JSONObject();
		try {
			JSONObject data = new JSONObject();
			// E.g. three ticked files give {"type":"file","data":{"file_count":3}}, and the three
			// paths follow in the "data" extra.
			data.put("file_count", chosen.size());
			request.put("type", "file");
			request.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(this, MyService.class);
		intent.setAction("cn.com.brasarix.multiscreen.UPLOAD");
		intent.putExtra("json", request.toString());
		// A copy, so ticking or unticking while the upload runs does not change the list handed to
		// the service.
		intent.putExtra("data", new ArrayList<String>(chosen));
		startService(intent);

		isUploading = true;
		// The receiver runs on the main thread, so no broadcast is handled before this method
		// returns and these counters are set.
		uploadCount = chosen.size();
		doneCount = 0;
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		showDone();
	}

	/**
	 * Lists dir: its parent first (unless dir is the root), then its subfolders, and its files in
	 * the lower list, all by name. Ticks of files chosen earlier show again.
	 */
	private void showFolder(File dir) {
		tv_path.setText(dir.getPath());
		folders.clear();
		files.clear();
		// No parent row is added at the root, which is what keeps browsing from going above it.
		if (!dir.equals(root)) {
			folders.add(newFolder(getString(R.string.back_to_parentpath), dir.getParentFile()));
		}
		File[] children = dir.listFiles();
		if (children != null) {
			Arrays.sort(children, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File child : children) {
				// 跳过隐藏文件
				if (child.getName().startsWith(".")) {
					continue;
				}
				if (child.isDirectory()) {
					folders.add(newFolder(child.getName(), child));
				} else {
					Audio file = new Audio();
					file.setDisplayName(child.getName());
					file.setPath(child.getPath());
					// Restores the tick of a file chosen on an earlier visit; e.g. tick a.jpg,
					// open a subfolder, come back, and a.jpg shows as ticked again.
					file.isSeleted = chosen.contains(child.getPath());
					files.add(file);
				}
			}
		}
		folderListAdapter.notifyDataSetChanged();
		fileListAdapter.notifyDataSetChanged();
		folder_listview.setSelection(0);
		file_listview.setSelection(0);
	}

	/**
	 * A folder row; its count is the number of files directly in dir.
	 */
	private Folder newFolder(String name, File dir) {
		Folder folder = new Folder();
		folder.setFolderName(name);
		folder.setFolderPath(dir.getPath());
		int count = 0;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// Only non-hidden plain files are counted, matching what showFolder would list for
				// that folder.
				if (child.isFile() && !child.getName().startsWith(".")) {
					count++;
				}
			}
		}
		folder.setNumOfTracks(count);
		return folder;
	}

	private void updateUploadButton() {
		btn_upload.setText(getString(R.string.btn_upload_file, chosen.size()));
	}

	private void showDone() {
		// E.g. 2 of 5 files done shows the share_progress text followed by "2 / 5".
		tv_status.setText(getString(R.string.share_progress) + doneCount + " / " + uploadCount);
	}

	/**
	 * MyService's upload broadcasts, in this order for each file: filesize (int "length"), any
	 * number of fileprogress (int "read", the bytes just sent), fileok; then one filefinish.
	 */
	class UploadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (MsgConstant.BROADCAST_FILE_SIZE.equals(action)) {
				// 进度条显示当前文件的进度
				progressBar.setMax(intent.getIntExtra("length", 0));
				progressBar.setProgress(0);
			} else if (MsgConstant.BROADCAST_FILE_PROGRESS.equals(action)) {
				// Reads add up: e.g. with a length of 1000, reads of 400 and 600 fill the bar.
				progressBar.incrementProgressBy(intent.getIntExtra("read", 0));
			} else if (MsgConstant.BROADCAST_FILE_OK.equals(action)) {
				doneCount++;
				showDone();
			} else if (MsgConstant.BROADCAST_FILE_FINISH.equals(action)) {
				isUploading = false;
				progressBar.setVisibility(View.GONE);
				tv_status.setText(R.string.upload_finish);
				ToastUtils.showToast(ResourcesActivity.this, getString(R.string.upload_finish),
						Toast.LENGTH_SHORT);
				// The selection is cleared only after the whole batch, so the ticks stay visible
				// while the files are sent.
				chosen.clear();
				// This clears the rows of the folder on screen. Files in other folders show no
				// ticks when listed again, because chosen is now empty.
				fileListAdapter.clearSelected();
				updateUploadButton();
			}
		}
	}
}
