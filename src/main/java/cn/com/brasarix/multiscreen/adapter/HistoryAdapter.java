/*
 * Binds file-transfer History records to list rows, with one row layout for sent entries and one
 * for received. getItemViewType and getViewTypeCount tell the list which layout a recycled row
 * holds, so getView can reuse the ViewHolder stored on convertView without inflating again. Each
 * bind fills in the time, a direction-specific label with the user name, the file name, an icon
 * chosen by file type and a progress percentage. setDatas swaps the whole list and refreshes it.
 */
package cn.com.brasarix.multiscreen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.brasarix.multiscreen.bean.Constants;
import cn.com.brasarix.multiscreen.db.History;
import cn.com.brasarix.multiscreen.phone.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {  
	private static final String TAG = HistoryAdapter.class.getSimpleName();
    private Context ctx;  
   
    private List<History> histories;//消息对象数组  
    private LayoutInflater mInflater;
    /**
     * One formatter is shared by every row, and it is used only in getView.
     */
    private SimpleDateFormat dateFormat;
    
    public HistoryAdapter(Context context, List<History> objects) {
    	this.ctx = context;
        histories = objects;
        mInflater = LayoutInflater.from(context);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public void setDatas(List<History> objects) {
    	this.histories = objects;
    	notifyDataSetChanged();
    }
    
    @Override  
    public int getCount() {  
        // histories must not be null. setDatas replaces it and refreshes the list.
        return histories.size();  
    }  
  
    @Override  
    public Object getItem(int position) {  
        return histories.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        return position;  
    }  
  
    @Override  
    public int getViewTypeCount() {  
         //这个是消息的种类，现在只有两种，发的和收的
        return 2;  
    }
    
    @Override  
    public int getItemViewType(int position) {
        History entity = histories.get(position);
         
        // Any direction other than IMVT_TO_MSG is treated as received, so the returned type is
        // always 0 or 1, the range getViewTypeCount declares; a type outside that range breaks
        // view recycling.
        if (entity.getDirection() == IMsgViewType.IMVT_TO_MSG) {
            return IMsgViewType.IMVT_TO_MSG;  
        }else{  
            return IMsgViewType.IMVT_FROM_MSG;  
        }
         
    }  
    
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
    	final History entity = histories.get(position);
        int direction = entity.getDirection();
        ViewHolder viewHolder = null;
        // This is the default icon, and it is kept when the file type matches none of the switch
        // cases below.
        int fileIcon = R.drawable.file_type_document; 
        //file size
        long currentBytes = entity.getCurrentBytes();
        long totalBytes = entity.getTotalBytes();
        // A recycled convertView already has the right layout, because the list hands back only
        // rows of the same view type, and that type follows direction.
        if (convertView == null) {  
            if (direction == IMsgViewType.IMVT_TO_MSG) {
                convertView = mInflater.inflate(R.layout.history_item_to, null);
            }else{  
                convertView = mInflater.inflate(R.layout.history_item_from, null);
            }  
            viewHolder = new ViewHolder();  
            viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.history_item_file_size_tv);
            viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.history_item_send_to_who_tv);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.history_item_file_name_tv);
            viewHolder.progressBar = (ProgressBar) convertView  
                    .findViewById(R.id.history_progressbar_normal); 
            viewHolder.frameLayout = (FrameLayout) convertView.findViewById(R.id.history_buble);
            viewHolder.iv_file_type = (ImageView) convertView.findViewById(R.id.history_item_file_icon_iv);
            viewHolder.direction = direction;
            convertView.setTag(viewHolder);  
        }else{  
            viewHolder = (ViewHolder) convertView.getTag();  
        }
        // The resource string is used as a format pattern, and the user name is filled into it
        // below.
        String sendTo = ctx.getResources().getString(R.string.send_to);
        if(direction == IMsgViewType.IMVT_FROM_MSG) {
        	sendTo = ctx.getResources().getString(R.string.recv_from);
        }
        viewHolder.tvSendTime.setText(dateFormat.format(entity.getTimestamp()));
        viewHolder.tvUserName.setText(String.format(sendTo, entity.getUserName()));
        viewHolder.tvContent.setText(entity.getFileName());
        // 1 图片, 2 音频, 3 视频, 4 文档
        switch(entity.getFileType()) {
        case Constants.History.FILE_TYPE_IMAGE:
        	fileIcon = R.drawable.file_type_image;
        	break; 
        case Constants.History.FILE_TYPE_AUDIO:
        	fileIcon = R.drawable.file_type_audio;
        	break;
        case Constants.History.FILE_TYPE_VIDEO:
        	fileIcon = R.drawable.file_type_video;
        	break;
        case Constants.History.FILE_TYPE_DOCUMENT:
        	fileIcon = R.drawable.file_type_document;
        	break;
        }
        viewHolder.iv_file_type.setImageResource(fileIcon);
        // Set on every bind, so a recycled row takes the same background whatever entry it showed
        // before.
        viewHolder.frameLayout.setBackgroundResource(R.drawable.history_send_bg_none);
        int progress;
        // A zero total is shown as complete, which also avoids dividing by zero.
        if(totalBytes == 0) {
        	progress = 100;
        } else {
        	// The multiplication is done in long before the division; for example, 512 of 2048
        	// bytes gives 51200 / 2048 = 25.
        	progress = (int) (100 * currentBytes / totalBytes);
        }
        viewHolder.progressBar.setProgress(progress);
        return convertView;  
    }  
   
  //消息的种类，现在只有发的和收的
    public interface IMsgViewType  
    {  
        /**
         * These values also serve as the view type numbers returned by getItemViewType, so they
         * must stay 0 and 1.
         */
        int IMVT_TO_MSG = 0;  
        int IMVT_FROM_MSG = 1;  
    } 
    /**
     * Kept in the row's tag, so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
    	/**发送时间*/
        public TextView tvSendTime;  
        /**用户名*/
        public TextView tvUserName;  
        /**内容*/
        public TextView tvContent;
        /**进度条*/
        public ProgressBar progressBar;
        /**气泡背景*/
        public FrameLayout frameLayout;
        /** file type icon */
        public ImageView iv_file_type;
        /**文件方向*/
        public int direction = 0;
    }
}
