/*
 * Binds a list of maps to rows of the tag_myztc_list layout for reply entries, showing title,
 * address, nickname, two time fields and an avatar. Rows are recycled through a ViewHolder in the
 * view's tag. The avatar view is looked up on every bind and gets either a default drawable or the
 * row's URL through RemoteImageView.setImageUrl.
 */
package com.telvavia.hbjj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvavia.hbjj.R;
import com.telvavia.hbjj.base.RemoteImageView;

import java.util.HashMap;
import java.util.LinkedList;

public class MyztcReplyAdapter extends BaseAdapter{
  LinkedList<HashMap<String, Object>> mdatas;
  Context mContext;
  /**
   * Reassigned on every getView call and only valid for the row being bound.
   */
  ViewHolder holder;

  public MyztcReplyAdapter(Context context, LinkedList<HashMap<String, Object>> datas){
    mContext = context;
    mdatas = datas;
  }

  @Override
  public int getCount()
  {
    return mdatas.size();
  }

  @Override
  public Object getItem(int position)
  {
    // Returns the position itself, not the map.
    return position;
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View view = convertView; 
    if (view == null) {
      holder =new ViewHolder();
      view = LayoutInflater.from(mContext).inflate(R.layout.tag_myztc_list, null);
      holder.title = (TextView) view.findViewById(R.id.title);
      holder.address = (TextView) view.findViewById(R.id.address);
      holder.time2 = (TextView) view.findViewById(R.id.time2);
      holder.nickname = (TextView) view.findViewById(R.id.nickname);
      holder.time1 = (TextView) view.findViewById(R.id.time1);
          
      view.setTag(holder);             
    } else {
      holder = (ViewHolder) view.getTag();
    }
    // The avatar view is found again on each bind rather than cached in the holder.
    RemoteImageView img_userface = (RemoteImageView) view.findViewById(R.id.userface);
        
    final HashMap<String, Object> map=mdatas.get(position);
    final String inputtime = String.valueOf(map.get("inputtime"));
    // Requires at least 11 characters; a 19-character value keeps its last 8.
    final String time1 = inputtime.substring(11);
    holder.title.setText(String.valueOf(map.get("title")));
    holder.address.setText(String.valueOf(map.get("address")));
    holder.time2.setText(inputtime);
    if(!String.valueOf(map.get("nickname")).equals("")){
      // A replyway of "1" adds a fixed system marker to the nickname; an empty nickname becomes a
      // fixed anonymous label whatever replyway is.
      if(String.valueOf(map.get("replyway")).equals("1")){
        holder.nickname.setText(String.valueOf(map.get("nickname"))+"(系统)");
      }
      else {
        holder.nickname.setText(String.valueOf(map.get("nickname")));
      }
    }else {
      holder.nickname.setText("匿名用户");
    }
    holder.time1.setText(time1);

    String userface = String.valueOf(map.get("userface"));
    // String.valueOf turns a missing userface into the text "null", and an empty one is set to
    // "null" here too, so both reach the default drawable below.
    if(userface!=null && userface.length()>0){
      holder.userfaceString = userface;
    }else {
      holder.userfaceString = "null";
    }
    if(holder.userfaceString == null || holder.userfaceString.length()<=0 || holder.userfaceString.equals("null")){
      img_userface.setImageResource(R.drawable.sys_userface);
    }else {
      // Any other value is passed to the view as a URL.
      img_userface.setImageUrl(userface);
    }
          
    return view;
  }
  class ViewHolder{
    TextView title;
    TextView address;
    TextView time2;
    TextView nickname;
    RemoteImageView userface;
    String userfaceString;
    TextView time1;
  }
}
