/*
 * History tab: it reads the transfer records from history.db through the generated DaoMaster and
 * HistoryDao classes, newest first, into a HistoryAdapter. The view, the adapter and the open
 * database helper are created once with the first view. onResume queries again and hands the rows
 * to the adapter, and onDestroy closes the helper.
 */
package cn.com.brasarix.multiscreen.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.com.brasarix.multiscreen.adapter.HistoryAdapter;
import cn.com.brasarix.multiscreen.db.DaoMaster;
import cn.com.brasarix.multiscreen.db.History;
import cn.com.brasarix.multiscreen.db.HistoryDao;
import cn.com.brasarix.multiscreen.phone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史分页面: the files sent and received (history.db), newest first, each with its progress.
 * The rows are read again each time the tab is shown, so transfers that went on meanwhile show
 * their current state.
 */
public class FragmentPage5 extends BaseFragment {
    private View rootView;
    private ListView listview;
    private HistoryAdapter historyAdapter;

    private DaoMaster.DevOpenHelper helper;
    private DaoMaster daoMaster;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_history_list, null);
            listview = (ListView) rootView.findViewById(R.id.transform_listview);
            // Starts empty; the rows arrive in onResume, which runs after the view exists.
            historyAdapter = new HistoryAdapter(getActivity(), new ArrayList<History>());
            listview.setAdapter(historyAdapter);

            helper = new DaoMaster.DevOpenHelper(getActivity(), "history.db", null);
            // One writable database is kept for the fragment's lifetime, and a new session is
            // opened on it for each query.
            daoMaster = new DaoMaster(helper.getWritableDatabase());
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * The tab host attaches this fragment again each time its tab is chosen, so this runs on every
     * showing as well as when the screen comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        historyAdapter.setDatas(loadHistory());
    }

    /**
     * All rows, newest first. A new session each time: a session's identity scope would hand back
     * the rows it read before, without the bytes FlashService wrote since.
     */
    private List<History> loadHistory() {
        HistoryDao historyDao = daoMaster.newSession().getHistoryDao();
        // A descending Timestamp order puts the latest transfer at index 0.
        return historyDao.queryBuilder().orderDesc(HistoryDao.Properties.Timestamp).list();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // helper is set only once a view has been built, so the null check covers a fragment
        // destroyed before it had a view.
        if (helper != null) {
            helper.close();
        }
    }
}
