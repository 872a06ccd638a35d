/*
 * Shows local images in one grid in two modes: first a list of image folders built from the
 * MediaStore, then, after a folder is tapped, that folder's images headed by an "up" entry.
 * Switching modes swaps both the grid's adapter and its item-click listener. onClick and onClear
 * cast the current adapter to ImageListAdapter. Both queries run inside runnables posted to a
 * Handler that init creates on the UI thread. Tapping images toggles a multi-selection, and the
 * multi_transfer button passes the selected paths to ShareTabActivity.sendFiles. The scroll-pause
 * flags are kept across recreation through the saved state bundle.
 */
package cn.com.brasarix.multiscreen.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import cn.com.brasarix.multiscreen.adapter.ImageDirAdapter;
import cn.com.brasarix.multiscreen.adapter.ImageListAdapter;
import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.test.ImageDir;
import cn.com.brasarix.multiscreen.test.ImageItem;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片分页面.
 */
public class FragmentPage1 extends BaseFragment implements View.OnClickListener {
    public final String TAG = "LIST_IMAGE_ACTIVITY";

    private View rootView;
    private GridView gridView = null;
    private ProgressBar progressBar;
    /**
     * Created in init on the UI thread, so runnables posted to it from the worker threads run on
     * the UI thread.
     */
    private Handler handler;
    /**
     * Kept in a field so the folder view can be put back without querying again when the up entry
     * is tapped.
     */
    private ImageDirAdapter imageDirAdapter;
    // 点击图片文件夹(ImageDirAdapter)监听器.
    private ImageFolderOnClickListener imageFolderOnClickListener;

    protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

    /**
     * Defaults handed to PauseOnScrollListener: loading continues during a drag but pauses during
     * a fling; onViewStateRestored may replace both.
     */
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        System.out.println("onCreateView");
        // The inflated view is kept across onCreateView calls, so init and the folder query run
        // once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_image_dir, null);
            gridView = (GridView) rootView.findViewById(R.id.dirlist);
            progressBar = (ProgressBar) rootView.findViewById(R.id.loading);
            init();
        }

        // A reused rootView may still be attached to an earlier container; detaching it first lets
        // the caller attach it again without an IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }


    private void init() {
        handler = new Handler();
        gridView.setFastScrollEnabled(true);
        imageDirAdapter = new ImageDirAdapter(getActivity().getApplication());
        imageFolderOnClickListener = new ImageFolderOnClickListener();
        // The folder listener is stored in a field so ImageListOnClickListener can reinstall this
        // exact instance.
        gridView.setOnItemClickListener(imageFolderOnClickListener);
        gridView.setAdapter(imageDirAdapter);
        // Stays visible until the posted runnable has filled the adapter and hides it.
        progressBar.setVisibility(View.VISIBLE);
        // 线程加载图片文件夹列表
        new Thread() {
            public void run() {
                // The background thread only posts to the UI-thread handler. getDirList, the
                // adapter update and hiding the progress bar all run on the UI thread, where view
                // changes are allowed. Its own looper is quit at once, so the thread ends.
                Looper.prepare();
                handler.post(new Runnable() {
                    public void run() {
                        imageDirAdapter.addAll(getDirList());
                        imageDirAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        }.start();
    }

    /**
     * 选中图片文件夹的监听事件，获取图片列表
     * 
     * @param dirId 文件夹id
     */
    private void getImageList(final String dirId) {
        // A new adapter for each folder, so the previous folder's images and selection are
        // dropped.
        final ImageListAdapter imageListAdapter = new ImageListAdapter(
                getActivity().getApplication()
        );
        gridView.setAdapter(imageListAdapter);
        gridView.setOnItemClickListener(new ImageListOnClickListener());
        new Thread() {
            public void run() {
                Looper.prepare();
                // As in init, the query runs inside the posted runnable, and so on the UI thread.
                handler.post(new Runnable() {
                    public void run() {
                        imageListAdapter.addAll(getImgList(dirId));
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        }.start();
    }

    /**
     * 获取本地图片文件夹列表
     */
    private ArrayList<ImageDir> getDirList() {
        // Keyed by bucket id so each folder appears once while its images are counted.
        Map<String, ImageDir> map = new HashMap<String, ImageDir>();
        try {
            String[] columns = new String[] {
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.SIZE
            };
            Cursor imagecursor = getActivity().managedQuery(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, "date_modified desc");
            if (imagecursor != null && imagecursor.getCount() > 0) {
                int dataIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int bucketIdIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int bucketNameIndex = imagecursor
                        .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int sizeIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.SIZE);
                while (imagecursor.moveToNext()) {
                    ImageDir dir;
                    String bucketId = imagecursor.getString(bucketIdIndex);
                    String imagePath = imagecursor.getString(dataIndex);
                    long imageSize = imagecursor.getLong(sizeIndex);
                    // Rows that report zero bytes are skipped and count toward no folder.
                    if (imageSize == 0)
                        continue;
                    // Rows arrive newest-modified first, so the first row seen for a bucket
                    // supplies its cover image and name; later rows only raise the count. For
                    // example, rows for bucket A with sizes 10, 0 and 20 give one ImageDir with
                    // two images.
                    if (map.containsKey(bucketId)) {
                        dir = map.get(bucketId);
                    } else {
                        dir = new ImageDir();
                        dir.setId(bucketId);
                        dir.setName(imagecursor.getString(bucketNameIndex));
                        dir.setFrontImage(imagePath);
                        map.put(bucketId, dir);
                    }
                    dir.addImage();
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the folders collected so far are still returned.
            Log.e(TAG, "query dir list error!", e);
        }
        // Values come out in HashMap iteration order, so the folder list is not sorted by date or
        // name.
        return new ArrayList<ImageDir>(map.values());
    }

    /**
     * 获取文件夹内图片列表
     * @param dirId 文件夹id
     */
    private ArrayList<ImageItem> getImgList(String dirId) {
        ArrayList<ImageItem> imageList = new ArrayList<ImageItem>();
        // Index 0 is always this up entry, which ImageListOnClickListener treats as going back to
        // the folder list. It is added before the query, so an empty or failed query still yields
        // a one-item list.
        ImageItem imageItem = new ImageItem(getActivity().getFilesDir().getAbsolutePath()
                + "/up.png");
        imageList.add(imageItem);
        try {
            String[] columns = new String[] { MediaStore.Images.Media.DATA };
            // Matches rows whose bucket id equals dirId, the id that getDirList stored on the
            // ImageDir.
            String selection = MediaStore.Images.Media.BUCKET_ID + " = " + dirId;
            Cursor imagecursor = getActivity().managedQuery(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, null,
                    "date_added desc");
            if (imagecursor != null && imagecursor.getCount() > 0) {
                // Rows come newest-added first, and each DATA path is appended after the up entry.
                if (imagecursor.moveToFirst()) {
                    int dataIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    do {
                        String path = imagecursor.getString(dataIndex);
                        imageList.add(new ImageItem(path));
                    } while (imagecursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "query data error!", e);
        }
        return imageList;
    }

    @Override
    public void onClick(View v) {
        // The cast assumes the grid holds the adapter installed by getImageList.
        ImageListAdapter imageListAdapter = (ImageListAdapter) gridView.getAdapter();
        switch (v.getId()) {
            case R.id.cancel:
                imageListAdapter.clearSelected();
                hideMultiMenu();
                break;
            case R.id.multi_transfer:
                // For example, two selected items give a two-element path array, which is copied
                // into the list passed to sendFiles along with this fragment.
                ArrayList<ImageItem> selected = imageListAdapter.getSelected();
                String[] selectedPath = new String[selected.size()];
                for (int i = 0; i < selectedPath.length; i++)
                    selectedPath[i] = selected.get(i).getSdcardPath();
                ArrayList<String> paths = new ArrayList<String>();
                paths.addAll(Arrays.asList(selectedPath));
                ((ShareTabActivity) getActivity()).sendFiles(this, paths);
                break;
        }
    }

    @Override
    public void onClear() {
        super.onClear();
        // Drops the selection in the current image list and hides the multi-select menu.
        ImageListAdapter imageListAdapter = (ImageListAdapter) gridView.getAdapter();
        imageListAdapter.clearSelected();
        hideMultiMenu();
    }


    /**
     * ImageDirAdapter的监听事件
     */
    private class ImageFolderOnClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped folder's bucket id drives the per-folder query; getImageList also
            // replaces the grid's adapter and listener.
            ImageDir imageDir = imageDirAdapter.getItem(position);
            getImageList(imageDir.getId());
            Log.i(TAG,
                    String.format("Put dirid:%s, dirName:%s", imageDir.getId(), imageDir.getName())
            );
        }
    }

    /**
     * ImageListAdapter的监听事件.
     */
    private class ImageListOnClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ImageListAdapter imageListAdapter = (ImageListAdapter) gridView.getAdapter();
            // Position 0 is the up entry added by getImgList. The stored folder adapter and
            // listener go back in without a new query, and an open multi-select menu is hidden.
            if (position == 0) {
                gridView.setAdapter(imageDirAdapter);
                gridView.setOnItemClickListener(imageFolderOnClickListener);
                if (isMulShowed)
                    hideMultiMenu();
            } else {
                imageListAdapter.changeSelection(view, position);
                // The menu opens on the first toggle and closes again when a toggle leaves nothing
                // selected. For example, selecting and then deselecting one image shows the menu,
                // then hides it.
                int selectedSize = imageListAdapter.getSelectedSize();
                if (!isMulShowed)
                    showMultiMenu();
                if (selectedSize == 0)
                    hideMultiMenu();
                // The plural resource receives the count both as its quantity and as its format
                // argument.
                multi_transfer.setText(getResources().getQuantityString(R.plurals.ensure_upload,
                        selectedSize, selectedSize));
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so onViewStateRestored can bring the flags back after the fragment is recreated.
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on every resume, built from the current flags, which onViewStateRestored has
        // already set earlier in the lifecycle.
        applyScrollListener();
    }

    private void applyScrollListener() {
        // Pauses the app's image loader while the grid scrolls or flings, as the two flags select.
        gridView.setOnScrollListener(new PauseOnScrollListener(((MyApp)getActivity().getApplication()).getImageLoader(), pauseOnScroll, pauseOnFling));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Missing keys fall back to the same defaults as the field initialisers.
            pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
        }
    }
}
