/*
 * Lists local music in one ListView in two modes: folders that hold audio, then the tracks of a
 * tapped folder headed by an "Up" row. The folders are loaded once, on the calling thread, when
 * the view is first created. The folder list, its adapter and its listener are kept in fields, so
 * the folder mode comes back by swapping them in again. Tapping tracks toggles a multi-selection;
 * multi_transfer sends the selected paths through ShareTabActivity.sendFiles, while cancel and
 * onClear empty the selection.
 */
package cn.com.brasarix.multiscreen.activity;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.brasarix.multiscreen.adapter.FolderListAdapter;
import cn.com.brasarix.multiscreen.adapter.MusicListAdapter;
import cn.com.brasarix.multiscreen.bean.Audio;
import cn.com.brasarix.multiscreen.bean.Folder;
import cn.com.brasarix.multiscreen.bean.Media;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.provider.AudioProvider;
import cn.com.brasarix.multiscreen.util.FolderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentPage2 extends BaseFragment implements View.OnClickListener {
    private ListView listview;

    /**
     * The same list the folder adapter shows, so a click position indexes it directly.
     */
    private ArrayList<Folder> list;
    private FolderListAdapter folderListAdapter;
    private MusicFolderOnClickListener folderOnClickListener;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view and the folder query are created once and reused on later onCreateView calls.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_music_list, null);

            listview = (ListView) rootView.findViewById(R.id.local_music_list);
            list = loadMusicFolders();
            folderListAdapter = new FolderListAdapter(getActivity(), list);
            listview.setAdapter(folderListAdapter);
            folderOnClickListener = new MusicFolderOnClickListener();
            listview.setOnItemClickListener(folderOnClickListener);
        }
        // Detaching a reused view from an earlier container lets the caller attach it again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The cast assumes the list holds the track adapter installed by mp3List.
        MusicListAdapter musicListAdapter = (MusicListAdapter) listview.getAdapter();
        switch (v.getId()) {
            case R.id.cancel:
                musicListAdapter.clearSelected();
                hideMultiMenu();
                break;
            case R.id.multi_transfer:
                // For example, three selected tracks give three paths, which are copied into the
                // list handed to sendFiles.
                ArrayList<Audio> selected = musicListAdapter.getSelected();
                String[] selectedPath = new String[selected.size()];
                for (int i = 0; i < selectedPath.length; i++) {
                    selectedPath[i] = selected.get(i).getPath();
                }
                ArrayList<String> paths = new ArrayList<String>();
                paths.addAll(Arrays.asList(selectedPath));
                ((ShareTabActivity) getActivity()).sendFiles(this, paths);
                break;
        }
    }

    @Override
    public void onClear() {
        super.onClear();
        // Clears the track selection and hides the multi-select menu.
        MusicListAdapter musicListAdapter = (MusicListAdapter) listview.getAdapter();
        musicListAdapter.clearSelected();
        hideMultiMenu();
    }

    /**
     * This runs on the calling thread.
     */
    @SuppressLint("NewApi")
	public ArrayList<Folder> loadMusicFolders() {
        ArrayList<Folder> itemsList = new ArrayList<Folder>();
        // Above Honeycomb the MediaStore files table is queried directly; older systems fall back
        // to scanning the external storage root with FolderUtil.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            String num_of_songs = "num_of_songs";
            // Each result row carries one file's path, plus num_of_songs, the count of audio rows
            // that share its parent.
            String[] projection = {
                    MediaStore.Files.FileColumns.DATA,
                    "count(" + MediaStore.Files.FileColumns.PARENT + ") as " + num_of_songs
            };

            // 通过闭合括号注入 group by，按父目录统计音频数量
            String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                    + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO + " )  group by ( "
                    + MediaStore.Files.FileColumns.PARENT;
            Cursor cursor = getActivity().getContentResolver().query(
                    MediaStore.Files.getContentUri("external"), projection, selection, null, null
            );
            if (cursor != null) {
                int index_data = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                int index_num_of_songs = cursor.getColumnIndex(num_of_songs);
                while (cursor.moveToNext()) {
                    String filepath = cursor.getString(index_data);
                    Folder item = new Folder();
                    item.setNumOfTracks(cursor.getInt(index_num_of_songs));
                    // For example, /sdcard/Music/a.mp3 gives the folder path /sdcard/Music and the
                    // name Music; the track count comes from the grouped row.
                    String folderpath = filepath.substring(0,
                            filepath.lastIndexOf(File.separator)
                    );
                    String foldername = folderpath.substring(folderpath
                            .lastIndexOf(File.separator) + 1);
                    item.setFolderName(foldername);
                    item.setFolderPath(folderpath);
                    itemsList.add(item);
                }
                cursor.close();
            }

        } else {
            FolderUtil folderUtil = new FolderUtil();
            ArrayList<Folder> folders = folderUtil.getMusicFolders(Environment
                    .getExternalStorageDirectory().getAbsolutePath()
            );

            // A null or empty result leaves the list empty.
            if (folders != null && folders.size() > 0) {
                itemsList.addAll(folders);
            }

        }

        // Both branches return a non-null list, which may be empty.
        return itemsList;
    }

    private void mp3List(String path) {
        AudioProvider audioProvider = new AudioProvider(getActivity());
        List<Media> audios = audioProvider.getList(path);
        MusicListAdapter musicListAdapter;
        // The placeholder Media named Up is inserted at index 0, so track rows start at position 1
        // and MusicListOnClickListener reads position 0 as back.
        Media media = new Media();
        media.setDisplayName("Up");
        audios.add(0, media);
        // A new adapter for each folder, so any earlier selection is dropped.
        musicListAdapter = new MusicListAdapter(getActivity(), audios);
        listview.setAdapter(musicListAdapter);
        listview.setOnItemClickListener(new MusicListOnClickListener());
    }

    /**
     * FolderListAdapter的监听事件
     */
    private class MusicFolderOnClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the fragment's folder list, which is the same list the folder
            // adapter displays.
            mp3List(list.get(position).getFolderPath());
        }

    }

    /**
     * MusicListAdapter的监听事件.
     */
    private class MusicListOnClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The Up row puts back the stored folder adapter and listener without reloading, and
            // hides an open multi-select menu.
            if (position == 0) {
                listview.setAdapter(folderListAdapter);
                listview.setOnItemClickListener(folderOnClickListener);
                if (isMulShowed)
                    hideMultiMenu();
            } else {
                MusicListAdapter musicListAdapter = (MusicListAdapter) listview.getAdapter();
                musicListAdapter.changeSelection(view, position);
                int selectedSize = musicListAdapter.getSelectedSize();
                // The menu opens on the first toggle and closes once the selection drops to zero;
                // the label then shows the current count through the plural resource.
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
