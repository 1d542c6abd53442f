/*
 * Backs a chat list view with MKIMMessage rows and adapts the row layout to the player
 * orientation. Callers fill the list with setMessages, append, appendList or insertTop, and each
 * of these refreshes the view. getView draws a row as the sender name (read from the message's
 * extra JSON), the body and a formatted timestamp. setDirection chooses between two row layouts.
 * It also forces rows to be inflated again so that recycled views built for the other orientation
 * are not reused.
 */
package com.torderio.china.eshowcase.phone.live;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.live.utils.SystemUtil;
import com.torderio.china.eshowcase.phone.live.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import mk.mkimlibrary.DateUtil;
import mk.mkimlibrary.entity.MKIMMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter {
    Gson gson = new Gson();

    private List<MKIMMessage> messages;
    /**
     * True selects the item_chat_room row layout; false selects item_chat_room_hortional.
     */
    private boolean direction = true;
    /**
     * While true, getView drops the recycled view, so every row is inflated with the layout for
     * the current direction.
     */
    private boolean updateLayout = true;
    /**
     * The direction last passed to setDirection, used to detect a change of orientation.
     */
    private boolean orication_current = true;
    private String cdnUrl;

    public MessageAdapter(Context context){
        EOSMap env = (EOSMap) GlobalSandbox.sandbox().get("env");
        if (env != null){
            // cdnUrl stays null when the sandbox has no "env" map.
            cdnUrl = SystemUtil.getCDNUrl(context, (String) env.get("server"));
        }
    }

    /**
     * A null list is ignored and the current rows stay. The caller's list is kept by reference, so
     * later appends also change that list.
     */
    public void setMessages(List<MKIMMessage> messages){
        if(messages==null)return;
        this.messages=messages;
        notifyDataSetChanged();
    }

    /**
     * The backing list is created lazily on the first append if none was set.
     */
    public void append(MKIMMessage message){
        if(message==null)return;
        if(messages!=null){
            messages.add(message);
        }else {
            messages = new ArrayList<MKIMMessage>();
            messages.add(message);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(messages!=null){
            return messages.size();
        }
        return 0;
     }

    @Override
    public Object getItem(int i) {
        if(messages!=null){
            return messages.get(i);
        }
        return null;
    }

    /**
     * Uses the message offset as the row id rather than the position.
     */
    @Override
    public long getItemId(int i) {
        if(messages!=null){
            return messages.get(i).getOffset();
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(updateLayout){
            convertView =null;
        }
        Holder holder;
        if(convertView==null){
            if (direction){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_room,null);
            }else{
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_room_hortional,null);
            }
            holder = new Holder();
            holder.msg = (TextView) convertView.findViewById(R.id.msg);
            holder.nick = (TextView) convertView.findViewById(R.id.nick);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }

        // messages is non-null here, because getCount returns 0 when it is null and no rows are
        // requested.
        MKIMMessage message = messages.get(position);

        String extra = message.getExtra();
        String name = "";
        // Malformed extra JSON is only logged; the name stays empty and the nick view is hidden.
        if (!TextUtils.isEmpty(extra)) {
            try {
                JSONObject json = new JSONObject(extra);
                if (json.has("name"))
                    name = json.optString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        holder.nick.setText(name);
        if (!TextUtils.isEmpty(name))
            holder.nick.setVisibility(View.VISIBLE);
        else
            holder.nick.setVisibility(View.GONE);
        holder.msg.setText(message.getBody());
        holder.time.setText(DateUtil.getDateFormatByTimeStamp(message.getTimestamp()));
        // The avatar is always hidden.
        holder.avatar.setVisibility(View.GONE);
        return convertView;
    }

    class Holder{
        TextView msg;
        TextView nick;
        TextView time;
        CircleImageView avatar;
    }

    /**
     * Example: if the current direction is true, setDirection(false) sets updateLayout. The
     * refresh then re-inflates every visible row with the horizontal layout.
     */
    public void setDirection(boolean direction) {
        this.direction = direction;
        if(orication_current != direction)
            updateLayout = true;
        orication_current = direction;
        notifyDataSetChanged();
    }

    public void appendList(List<MKIMMessage> messges){
        if(messges==null)return;
        if(this.messages == null){
            this.messages = new ArrayList<MKIMMessage>();
        }
        messages.addAll(messges);
        notifyDataSetChanged();
    }

    /**
     * Prepends a batch so it sits above the existing rows.
     */
    public void insertTop(List<MKIMMessage> messges){
        if(messges==null)return;
        if(this.messages == null){
            this.messages = new ArrayList<MKIMMessage>();
        }
        messages.addAll(0,messges);
        notifyDataSetChanged();
    }

    /**
     * Returns the offset of the first (top) row, or 0 when there are no rows.
     */
    public int getOffSet(){
        if(this.messages == null || this.messages.size() == 0)
            return 0;
        else
            return this.messages.get(0).getOffset();

    }


}
