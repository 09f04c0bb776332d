/*
 * Supplies an AdapterView with one row per HostEntity and highlights at most one selected row.
 * update stores the selected index and triggers a redraw. getView then styles each row by
 * comparing its index with that stored index. Rows are recycled through a ViewHolder kept in the
 * view's tag.
 */
package cc.soft.screenhelper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.soft.screenhelper.R;
import cc.soft.screenhelper.bean.HostEntity;

import java.util.ArrayList;
import java.util.List;

public class CacheListAdapter extends BaseAdapter {

    private Context           context;  //运行上下文
    private List<HostEntity> deviceList = new ArrayList<>();  //设备信息集合
    private LayoutInflater    inflater;
    /**
     * Index of the highlighted row. -1 matches no row, so nothing is highlighted until update is
     * called.
     */
    private int position = -1;

    public CacheListAdapter (Context context, List<HostEntity> deviceList) {
        this.context = context;
        // Only the reference is stored, so later changes the caller makes to the list show up
        // after notifyDataSetChanged.
        this.deviceList = deviceList;
        inflater = LayoutInflater.from (context);
    }

    public void update (int position) {
        this.position = position;
        this.notifyDataSetChanged ();
    }

    @Override
    public int getCount () {
        return deviceList.size ();
    }

    /**
     * Returns no item. getView reads rows straight from deviceList by index instead.
     */
    @Override
    public Object getItem (int position) {
        return null;
    }

    @Override
    public long getItemId (int position) {
        return 0;
    }

    @Override
    public View getView (int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null view means no recycled row is available, so a new one is inflated and its child
        // views are looked up once and cached in the holder.
        if (view == null) {
            view = inflater.inflate (R.layout.cache_item_layout, null);
            holder = new ViewHolder ();
            holder.ivCheck = view.findViewById (R.id.ivCheck);
            holder.ivIcon = view.findViewById (R.id.ivIcon);
            holder.rlView = view.findViewById (R.id.rlView);
            holder.tvName = view.findViewById (R.id.tvName);
            view.setTag (holder);
        } else {
            holder = (ViewHolder) view.getTag ();
        }

        HostEntity bean = deviceList.get(i);
        holder.tvName.setText (bean.getClassName () == null ? "" : bean.getClassName ());
        // Both branches set all four styled properties because a recycled row may still carry the
        // other state. For example, after update(2), row 2 gets the white background and a visible
        // check, and a view reused from row 2 for row 5 is reset to transparent with the check
        // gone.
        if (position == i) {
            holder.rlView.setBackgroundColor (context.getResources ().getColor (R.color.white));
            holder.ivIcon.setBackgroundResource (R.drawable.cache_device_click);
            holder.tvName.setTextColor (context.getResources ().getColor (R.color.contact_default_gray_txt_color));
            holder.ivCheck.setVisibility (View.VISIBLE);
        } else {
            holder.rlView.setBackgroundColor (context.getResources ().getColor (R.color.transparent));
            holder.ivIcon.setBackgroundResource (R.drawable.cache_device_normal);
            holder.tvName.setTextColor (context.getResources ().getColor (R.color.white));
            holder.ivCheck.setVisibility (View.GONE);
        }
        return view;
    }

    public class ViewHolder {
        RelativeLayout rlView;
        ImageView      ivIcon, ivCheck;
        TextView       tvName;

    }
}
