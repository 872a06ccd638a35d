/*
 * Video tab of the share screen: it lists the videos from the MediaStore, lets the user tick them
 * and hands the ticked paths to ShareTabActivity.sendFiles. The list and its MusicListAdapter are
 * built with the first view. From then on, the adapter's selection is the state shared by the item
 * listener, the multi menu's buttons and onClear. Ticking shows the multi menu with a count on
 * multi_transfer; cancel or onClear clears the ticks and hides it.
 */
package cn.com.brasarix.multiscreen.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.brasarix.multiscreen.adapter.MusicListAdapter;
import cn.com.brasarix.multiscreen.bean.Audio;
import cn.com.brasarix.multiscreen.bean.Media;
import cn.com.brasarix.multiscreen.phone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频分页面: every video the MediaStore knows, newest first, to tick and send.
 */
public class FragmentPage3 extends BaseFragment implements View.OnClickListener {
    private ListView listview;

    private MusicListAdapter videoListAdapter;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Built once and reused when the tab is shown again, like FragmentPage1 and 2.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_video_list, null);

            listview = (ListView) rootView.findViewById(R.id.jievideolistfile);
            videoListAdapter = new MusicListAdapter(getActivity(), getVideoList());
            listview.setAdapter(videoListAdapter);
            listview.setOnItemClickListener(new VideoListOnClickListener());
        }
        // The cached view may still be attached to the container from an earlier showing. It is
        // detached first, since a view that already has a parent cannot be added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * The videos on external storage as Audio entries (display name and path), newest first.
     * Empty, never null, when there are none.
     */
    private List<Media> getVideoList() {
        List<Media> videos = new ArrayList<Media>();
        String[] columns = new String[] {
            MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA
        };
        // Only the name and path are read. The newest-first order comes from sorting by DATE_ADDED
        // in the query itself, so the list needs no sort of its own.
        Cursor cursor = getActivity().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Video.Media.DATE_ADDED + " desc");
        // A null cursor leaves the list empty instead of failing.
        if (cursor != null) {
            // The indexes are looked up once, outside the loop; both columns are in the projection
            // above.
            int nameIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
            int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            while (cursor.moveToNext()) {
                Audio video = new Audio();
                video.setDisplayName(cursor.getString(nameIndex));
                video.setPath(cursor.getString(dataIndex));
                videos.add(video);
            }
            cursor.close();
        }
        return videos;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                videoListAdapter.clearSelected();
                hideMultiMenu();
                break;
            case R.id.multi_transfer:
                // Only the paths of the ticked entries go to the host activity's sendFiles, with
                // this fragment passed as the first argument.
                ArrayList<Audio> selected = videoListAdapter.getSelected();
                ArrayList<String> paths = new ArrayList<String>();
                for (Audio video : selected) {
                    paths.add(video.getPath());
                }
                ((ShareTabActivity) getActivity()).sendFiles(this, paths);
                break;
        }
    }

    @Override
    public void onClear() {
        // The ticks and the menu are cleared together, so the bar never shows a count for a
        // selection that is gone.
        super.onClear();
        videoListAdapter.clearSelected();
        hideMultiMenu();
    }

    /**
     * MusicListAdapter的监听事件: a tap ticks or unticks the video.
     */
    private class VideoListOnClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // changeSelection runs for the tapped row first, so the count read next already
            // reflects this tap.
            videoListAdapter.changeSelection(view, position);
            int selectedSize = videoListAdapter.getSelectedSize();
            // Same order as FragmentPage1 and 2: show the bar first so multi_transfer exists,
            // then hide it again if nothing remains selected.
            if (!isMulShowed)
                showMultiMenu();
            if (selectedSize == 0)
                hideMultiMenu();
            // The plural form follows the count: e.g. 1 ticked video picks the singular text and 3
            // the plural, with the number filled in as the argument.
            multi_transfer.setText(getResources().getQuantityString(R.plurals.ensure_upload,
                    selectedSize, selectedSize));
        }

    }
}
