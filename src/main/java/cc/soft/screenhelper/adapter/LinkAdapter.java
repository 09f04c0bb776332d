/*
 * Lists discovered hosts with a name, an IP and a link button, and marks the host whose IP matches
 * the open client socket as connected. The hosting Context must implement LinkCallBack: the
 * constructor casts it, and each row's link button reports its position back through linkListener.
 * Connection state is read from the ClientSocketUtils singleton each time a row is drawn, so a
 * change in connection only shows once rows are redrawn.
 */
package cc.soft.screenhelper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.soft.screenhelper.R;
import cc.soft.screenhelper.bean.HostEntity;
import cc.soft.screenhelper.utils.ClientSocketUtils;

import java.util.ArrayList;
import java.util.List;

public class LinkAdapter extends BaseAdapter {

    private Context                              context;  //运行上下文
    private List<HostEntity>   deviceList = new ArrayList<> ();  //设备信息集合
    private LayoutInflater                       inflater;
    private LinkCallBack listener;

    public interface LinkCallBack {
        void linkListener (int position);
    }

    public LinkAdapter (Context context, List<HostEntity> deviceList) {
        this.context = context;
        this.deviceList = deviceList;
        inflater = LayoutInflater.from (context);
        // Throws ClassCastException if the context does not implement LinkCallBack, so the adapter
        // can only be built from such a context.
        listener = (LinkCallBack) context;
    }

    @Override
    public int getCount () {
        // A null list is treated as empty, giving zero rows.
        return deviceList == null ? 0 : deviceList.size ();
    }

    @Override
    public Object getItem (int position) {
        return null;
    }

    @Override
    public long getItemId (int position) {
        return 0;
    }

    @Override
    public View getView (final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate (R.layout.link_item_layout, null);
            holder = new ViewHolder ();
            holder.rlView = view.findViewById (R.id.rlView);
            holder.tvName = view.findViewById (R.id.tvName);
            holder.tvIp = view.findViewById (R.id.tvIp);
            holder.tvLink = view.findViewById (R.id.tvLink);
            view.setTag (holder);
        } else {
            holder = (ViewHolder) view.getTag ();
        }

        HostEntity bean = deviceList.get(i);
        holder.tvIp.setText ("IP: " + bean.getIp ());

        // Falls back to the IP when the host has no class name, so every row shows some label.
        holder.tvName.setText (bean.getClassName () == null ? bean.getIp () : bean.getClassName ());
        // A row shows as connected only when a socket exists, is not closed, and its IP equals
        // this host's IP. Both other paths apply the same unconnected style, which also resets a
        // recycled row that was last drawn as connected.
        if (ClientSocketUtils.getInstance ().getmClientSocket () != null && !ClientSocketUtils.getInstance ().getmClientSocket ().isClosed ()) {
            if (ClientSocketUtils.getInstance ().getIp ().equals (bean.getIp ())) {
                holder.rlView.setBackgroundColor (context.getResources ().getColor (R.color.white));
                holder.tvName.setTextColor (context.getResources ().getColor (R.color.contact_default_gray_txt_color));
                holder.tvIp.setTextColor (context.getResources ().getColor (R.color.contact_default_gray_txt_color));
                holder.tvLink.setTextColor (context.getResources ().getColor (R.color.contact_default_gray_txt_color));
                holder.tvLink.setText ("已连接");
            } else {
                holder.rlView.setBackgroundColor (context.getResources ().getColor (R.color.transparent));
                holder.tvName.setTextColor (context.getResources ().getColor (R.color.white));
                holder.tvIp.setTextColor (context.getResources ().getColor (R.color.white));
                holder.tvLink.setTextColor (context.getResources ().getColor (R.color.white));
                holder.tvLink.setText ("连接");
            }
        } else {
            holder.rlView.setBackgroundColor (context.getResources ().getColor (R.color.transparent));
            holder.tvName.setTextColor (context.getResources ().getColor (R.color.white));
            holder.tvIp.setTextColor (context.getResources ().getColor (R.color.white));
            holder.tvLink.setTextColor (context.getResources ().getColor (R.color.white));
            holder.tvLink.setText ("连接");
        }
        // A new listener is attached on every bind, so a recycled row reports its current position
        // i rather than the one it was created for.
        holder.tvLink.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view) {
                if (listener != null)
                    listener.linkListener (i);
            }
        });

        return view;
    }

    public class ViewHolder {
        RelativeLayout rlView;
        TextView       tvName, tvIp, tvLink;

    }
}
