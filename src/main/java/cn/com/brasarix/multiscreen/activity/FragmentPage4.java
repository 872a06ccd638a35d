/*
 * File tab of the share screen, with two modes on one ListView. It starts in folder mode: init()
 * walks external storage on a worker thread, collects every non-hidden folder that directly holds
 * non-hidden files, sorts them by path and posts them into list on the UI thread. Tapping a folder
 * swaps in a new MusicListAdapter of that folder's files, with an "Up" row at index 0; tapping Up
 * restores the folder adapter and its listener. In file mode, taps tick files, and the multi menu
 * sends or clears them as in the other tabs.
 */
package cn.com.brasarix.multiscreen.activity;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.com.brasarix.multiscreen.adapter.FolderListAdapter;
import cn.com.brasarix.multiscreen.adapter.MusicListAdapter;
import cn.com.brasarix.multiscreen.bean.Audio;
import cn.com.brasarix.multiscreen.bean.Folder;
import cn.com.brasarix.multiscreen.bean.Media;
import cn.com.brasarix.multiscreen.phone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件分页面: every folder of external storage that holds files, then the files of one folder to
 * tick and send. Hidden files and folders (name starting with ".") are left out.
 */
public class FragmentPage4 extends BaseFragment implements View.OnClickListener {
    private ListView listview;
    private ProgressBar progressBar;
    private Handler handler;

    private ArrayList<Folder> list;
    private FolderListAdapter folderListAdapter;
    private FileFolderOnClickListener folderOnClickListener;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Built once, like FragmentPage1 and 2; the view is reused when the tab is shown again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_file_explorer, null);

            listview = (ListView) rootView.findViewById(R.id.file_listview);
            progressBar = (ProgressBar) rootView.findViewById(R.id.loading);
            list = new ArrayList<Folder>();
            folderListAdapter = new FolderListAdapter(getActivity(), list);
            listview.setAdapter(folderListAdapter);
            folderOnClickListener = new FileFolderOnClickListener();
            listview.setOnItemClickListener(folderOnClickListener);
            // Runs only with the first view, so the storage walk happens once per fragment
            // instance, not on every showing of the tab.
            init();
        }
        // Detached from any earlier container, since a view that already has a parent cannot be
        // added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Walks external storage on a worker thread; the folders found are added on the UI thread.
     */
    private void init() {
        // Created here on the UI thread, so runnables posted from the worker thread run on the UI
        // thread, where list and the adapter may be touched.
        handler = new Handler();
        progressBar.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                final File root = Environment.getExternalStorageDirectory();
                // Filled only by the worker thread; list itself changes only inside the posted
                // runnable, so the adapter never sees a half-built list.
                final ArrayList<Folder> folders = new ArrayList<Folder>();
                findFolders(root, root, folders);
                // Sorting by full path, ignoring case, puts a folder before its subfolders, e.g.
                // .../DCIM before .../DCIM/Camera.
                Collections.sort(folders, new Comparator<Folder>() {
                    @Override
                    public int compare(Folder a, Folder b) {
                        return a.getFolderPath().compareToIgnoreCase(b.getFolderPath());
                    }
                });
                handler.post(new Runnable() {
                    public void run() {
                        list.addAll(folders);
                        folderListAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        }.start();
    }

    /**
     * Adds dir to folders when it holds files, then searches its subfolders. A folder is named by
     * its path below root ("/" for root itself), so same-named folders stay apart.
     */
    private void findFolders(File root, File dir, List<Folder> folders) {
        File[] children = dir.listFiles();
        // listFiles returns null when dir cannot be read, so that folder and everything under it
        // are skipped.
        if (children == null) {
            return;
        }
        int count = 0;
        for (File child : children) {
            // Hidden entries are skipped before the directory test, so a hidden folder is not
            // searched at all.
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                // Recursion comes first, so subfolders are added before their parent; the later
                // sort restores path order.
                findFolders(root, child, folders);
            } else {
                // Only non-directory entries directly in dir are counted; files deeper down count
                // for their own folders.
                count++;
            }
        }
        if (count > 0) {
            Folder folder = new Folder();
            // Strips the root's path: e.g. root /storage/x and dir /storage/x/DCIM/Camera give
            // "/DCIM/Camera", which is stored without the leading separator as "DCIM/Camera". The
            // root itself leaves an empty name and is shown as the separator.
            String name = dir.getPath().substring(root.getPath().length());
            folder.setFolderName(name.length() == 0 ? File.separator : name.substring(1));
            folder.setFolderPath(dir.getPath());
            folder.setNumOfTracks(count);
            folders.add(folder);
        }
    }

    @Override
    public void onClick(View v) {
        // The bar only appears from the file list, so the list then holds a MusicListAdapter.
        MusicListAdapter fileListAdapter = (MusicListAdapter) listview.getAdapter();
        switch (v.getId()) {
            case R.id.cancel:
                fileListAdapter.clearSelected();
                hideMultiMenu();
                break;
            case R.id.multi_transfer:
                ArrayList<Audio> selected = fileListAdapter.getSelected();
                ArrayList<String> paths = new ArrayList<String>();
                for (Audio file : selected) {
                    paths.add(file.getPath());
                }
                ((ShareTabActivity) getActivity()).sendFiles(this, paths);
                break;
        }
    }

    @Override
    public void onClear() {
        super.onClear();
        MusicListAdapter fileListAdapter = (MusicListAdapter) listview.getAdapter();
        fileListAdapter.clearSelected();
        hideMultiMenu();
    }

    /**
     * Shows the files directly in path, by name, after an "Up" entry at index 0.
     */
    private void fileList(String path) {
        // "Up" is a plain Media with no path. It takes index 0, so file i in the sorted order sits
        // at position i + 1.
        List<Media> files = new ArrayList<Media>();
        Media media = new Media();
        media.setDisplayName("Up");
        files.add(media);
        File[] children = new File(path).listFiles();
        if (children != null) {
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File child : children) {
                if (child.isFile() && !child.getName().startsWith(".")) {
                    Audio file = new Audio();
                    file.setDisplayName(child.getName());
                    file.setPath(child.getPath());
                    files.add(file);
                }
            }
        }
        // A new adapter is made each time a folder is opened, so ticks from a previously opened
        // folder do not carry over.
        listview.setAdapter(new MusicListAdapter(getActivity(), files));
        // The listener changes with the adapter, so a tap counts as a file tap while this list
        // shows and as a folder tap again after Up.
        listview.setOnItemClickListener(new FileListOnClickListener());
    }

    /**
     * FolderListAdapter的监听事件
     */
    private class FileFolderOnClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            fileList(list.get(position).getFolderPath());
        }

    }

    /**
     * MusicListAdapter的监听事件.
     */
    private class FileListOnClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the "Up" entry inserted by fileList.
            if (position == 0) {
                // Restores the adapter and listener kept from the first build, so the storage walk
                // is not repeated. The file adapter is dropped, and its ticks with it.
                listview.setAdapter(folderListAdapter);
                listview.setOnItemClickListener(folderOnClickListener);
                if (isMulShowed)
                    hideMultiMenu();
            } else {
                MusicListAdapter fileListAdapter = (MusicListAdapter) listview.getAdapter();
                fileListAdapter.changeSelection(view, position);
                int selectedSize = fileListAdapter.getSelectedSize();
                // As in the video tab, the bar is shown first so that multi_transfer exists, then
                // hidden again when nothing is left ticked.
                if (!isMulShowed)
                    showMultiMenu();
                if (selectedSize == 0)
                    hideMultiMenu();
                multi_transfer.setText(getResources().getQuantityString(R.plurals.ensure_upload,
                        selectedSize, selectedSize));
            }
        }

    }
}
