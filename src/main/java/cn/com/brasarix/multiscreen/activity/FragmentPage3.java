package cn.com.brasarix.multiscreen.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

    // 用于存放主界面tab_content的view
    private View tabView;
    private boolean isMulShowed = false;
    private RelativeLayout multiLayout;
    private RelativeLayout.LayoutParams layoutParams;
    private TextView multi_transfer;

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

            layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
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
        Cursor cursor = getActivity().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Video.Media.DATE_ADDED + " desc");
        if (cursor != null) {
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

    /**
     * 展示文件传输按钮，并进入动画.
     */
    private void showMultiMenu() {
        Animation animationIn = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_in_bottom
        );
        if (multiLayout == null) {
            multiLayout = (RelativeLayout) ((LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.multi_bottom_layout, null, false);
        }
        View cancel = multiLayout.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        multi_transfer = (TextView) multiLayout.findViewById(R.id.multi_transfer);
        multi_transfer.setOnClickListener(this);

        final LinearLayout container = (LinearLayout) getActivity()
                .findViewById(R.id.main_tab_layout);
        tabView = container.getChildAt(container.getChildCount() - 1);
        container.removeView(tabView);
        container.addView(multiLayout, layoutParams);
        multiLayout.startAnimation(animationIn);
        isMulShowed = true;
    }

    /**
     * 隐藏文件传输按钮，并播放退出动画.
     */
    private void hideMultiMenu() {
        if (multiLayout != null) {
            Animation animationOut = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_out_bottom
            );
            final LinearLayout container = (LinearLayout) getActivity()
                    .findViewById(R.id.main_tab_layout);
            multiLayout.startAnimation(animationOut);
            container.removeView(multiLayout);
            container.addView(tabView, layoutParams);
        }
        isMulShowed = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                videoListAdapter.clearSelected();
                hideMultiMenu();
                break;
            case R.id.multi_transfer:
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
            videoListAdapter.changeSelection(view, position);
            int selectedSize = videoListAdapter.getSelectedSize();
            // Same order as FragmentPage1 and 2: show the bar first so multi_transfer exists,
            // then hide it again if nothing remains selected.
            if (!isMulShowed)
                showMultiMenu();
            if (selectedSize == 0)
                hideMultiMenu();
            multi_transfer.setText(getResources().getQuantityString(R.plurals.ensure_upload,
                    selectedSize, selectedSize));
        }

    }
}
