/*
 * Binds a list of maps to rows of the tag_myztc_list layout. Each row shows a title, address,
 * nickname, two time fields, an avatar, a grid of attached images and a line of reply counts. Rows
 * are recycled through a ViewHolder kept as the view's tag; avatars come from one shared
 * AsyncImageLoader, and each bind gives the image grid a new ImagehorListAdapter. Tapping a row's
 * box opens MyztcReplyActivity and passes the row's fields in a Bundle.
 */
package com.telvavia.hbjj.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavia.hbjj.MyztcReplyActivity;
import com.telvavia.hbjj.R;
import com.telvavia.hbjj.base.RemoteImageView;
import com.telvavia.hbjj.tools.AsyncImageLoader;

import java.util.HashMap;
import java.util.LinkedList;

public class MyztcListAdapter extends BaseAdapter
{
  LinkedList<HashMap<String, Object>> mdatas;
  Context mContext;
  /**
   * Reassigned on every getView call and only valid for the row being bound.
   */
  ViewHolder holder;
  AsyncImageLoader imageLoader;

  public MyztcListAdapter(Context context, LinkedList<HashMap<String, Object>> datas){
    mContext = context;
    mdatas = datas;
    imageLoader = new AsyncImageLoader(mContext);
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
      holder.box = (LinearLayout)view.findViewById(R.id.box);
      holder.replynum = (TextView)view.findViewById(R.id.replynum);
      holder.images = (GridView)view.findViewById(R.id.images);
      holder.userface = (RemoteImageView) view.findViewById(R.id.userface);
          
      view.setTag(holder);             
    } else {
      holder = (ViewHolder) view.getTag();
    }
        
    // Declared final, like inputtime and time1, because the click listener below reads them.
    final HashMap<String, Object> map=mdatas.get(position);
    final String inputtime = String.valueOf(map.get("inputtime"));
    // Requires at least 11 characters and drops the first 11, so a 19-character value keeps its
    // last 8.
    final String time1 = inputtime.substring(11);
    holder.title.setText(String.valueOf(map.get("title")));
    holder.address.setText(String.valueOf(map.get("address")));
    holder.time2.setText(inputtime);
    // An empty nickname is replaced by a fixed anonymous label.
    if(!String.valueOf(map.get("nickname")).equals("")){
      holder.nickname.setText(String.valueOf(map.get("nickname")));
    }else {
      holder.nickname.setText("匿名用户");
    }
    holder.time1.setText(time1);

    final String userface = String.valueOf(map.get("userface"));
    // The URL tag lets the async callback ignore views that were recycled for another row before
    // the download finished.
    holder.userface.setTag(userface);
    holder.userface.setImageResource(R.drawable.sys_userface);
    if(userface !=null && !userface.equals("")){
      // A directly returned bitmap is applied at once; otherwise the callback sets it later if the
      // tag still matches.
      Bitmap bitmap = imageLoader.loadImage(holder.userface,userface,new AsyncImageLoader.ImageDownloadCallBack() {
        @Override
        public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
          if(imageView.getTag()!=null && imageView.getTag().equals(userface)){
            imageView.setImageBitmap(bitmap);
          }
        }
      });
      if(bitmap!=null){
        holder.userface.setImageBitmap(bitmap);
      }
    }

    String image = String.valueOf(map.get("image"));
    // An empty value hides the grid; otherwise each "|"-separated piece becomes one map with key
    // "url", so "a.jpg|b.jpg" yields two grid items.
    if(image==null || image.length()<=0){
      holder.images.setVisibility(View.GONE);
    }else {
      String[] imagearr = image.split("\\|");
      int imageNum = imagearr.length;
      LinkedList<HashMap<String,Object>> datas = new LinkedList<HashMap<String,Object>>();
      for (int i = 0;i<imageNum;i++) {
        HashMap<String,Object> imageMap = new HashMap <String ,Object>();
        imageMap.put("url",imagearr[i]); 
        datas.add(imageMap);
      }
          
      holder.images.setVisibility(View.VISIBLE);
      holder.images.setAdapter(new ImagehorListAdapter(mContext,datas));
    }

  
    // The listener is set again on each bind, so a recycled row opens the entry it currently
    // shows.
    holder.box.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent=new Intent(mContext,MyztcReplyActivity.class);
        Bundle bundle=new Bundle();

        bundle.putString("guestid", String.valueOf(map.get("guestid")));
        bundle.putString("userface", String.valueOf(map.get("userface")));
        bundle.putString("nickname", String.valueOf(map.get("nickname")));
        // time1 is the shortened time and time2 the full inputtime value, matching the row's two
        // time fields.
        bundle.putString("time1", time1);
        bundle.putString("title",String.valueOf(map.get("title")));
        bundle.putString("time2", inputtime);
        bundle.putString("address", String.valueOf(map.get("address")));

        intent.putExtras(bundle);
        mContext.startActivity(intent);
      }
    });

    StringBuilder stringBuilder = new StringBuilder();
    String sysreply = String.valueOf(map.get("sysreply"));
    String userreply = String.valueOf(map.get("userreply"));
    // Built as HTML so the counts can be coloured: sysreply "3" and userreply "0" give the prefix,
    // then the system part with 3 in the highlight colour and the user part with a grey 0.
    stringBuilder.append("回复：");

    // An empty or "0" count falls back to a grey 0; any other value, even non-numeric text, is
    // shown highlighted.
    if(sysreply != null && sysreply.length()>0 && !sysreply.equals("0")){
      stringBuilder.append("系统(<font color=\"#ef4f00\">"+sysreply+"</font>)");
    }else {
      stringBuilder.append("系统(<font color=\"#9a9a9a\">"+0+"</font>)");
    }
    if(userreply != null && userreply.length()>0 && !userreply.equals("0")){
      stringBuilder.append("用户(<font color=\"#ef4f00\">"+userreply+"</font>)");
    }else {
      stringBuilder.append("用户(<font color=\"#9a9a9a\">"+0+"</font>)");
    }
    holder.replynum.setText(Html.fromHtml(stringBuilder.toString()));

    return view;
  }
  /**
   * Holds child views looked up once per inflated row and stored in that row's tag.
   */
  class ViewHolder{
    TextView title;
    TextView address;
    TextView time2;
    TextView nickname;
    RemoteImageView userface;
    String userfaceString;
    LinearLayout box;
    GridView images;
    TextView time1;
    TextView replynum;
  }
}
