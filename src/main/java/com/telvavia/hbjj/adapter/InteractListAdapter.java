/*
 * Binds a list of string-keyed maps to rows of the adapter_interact_list layout, one map per row.
 * getView inflates a row only when no recycled view is offered and keeps the row's child views in
 * a ViewHolder stored as the view's tag. It then fills title, address, nickname, two time fields,
 * an avatar and a grid of attached images from the map at that position. One AsyncImageLoader is
 * shared by all rows for avatars, and each bind gives the image grid a new ImagehorListAdapter.
 */
package com.telvavia.hbjj.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavia.hbjj.R;
import com.telvavia.hbjj.base.RemoteImageView;
import com.telvavia.hbjj.tools.AsyncImageLoader;

import java.util.HashMap;
import java.util.LinkedList;

public class InteractListAdapter extends BaseAdapter
{
  /**
   * Rows read by getCount and getView; each map is read for the keys inputtime, title, address,
   * nickname, userface and image.
   */
  LinkedList<HashMap<String, Object>> mdatas;
  Context mContext;
  /**
   * Reassigned on every getView call, so it only refers to the holder of the row currently being
   * bound.
   */
  ViewHolder holder;
  AsyncImageLoader imageLoader;

  public InteractListAdapter(Context context, LinkedList<HashMap<String, Object>> datas){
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
    // Returns the position itself rather than the row's map.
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
    String time1;
    View view = convertView; 
    if (view == null) {
      holder =new ViewHolder();
      view = LayoutInflater.from(mContext).inflate(R.layout.adapter_interact_list, null);
      holder.title = (TextView) view.findViewById(R.id.title);
      holder.address = (TextView) view.findViewById(R.id.address);
      holder.time2 = (TextView) view.findViewById(R.id.time2);
      holder.nickname = (TextView) view.findViewById(R.id.nickname);
      holder.time1 = (TextView) view.findViewById(R.id.time1);
      holder.box = (LinearLayout)view.findViewById(R.id.box);
      holder.images = (GridView)view.findViewById(R.id.images);
      holder.userface = (RemoteImageView) view.findViewById(R.id.userface);
          
      view.setTag(holder);             
    } else {
      holder = (ViewHolder) view.getTag();
    }
        
    HashMap<String, Object> map=mdatas.get(position);
    // A missing key becomes the text "null" through String.valueOf.
    String inputtime = String.valueOf(map.get("inputtime"));
    holder.time2.setText(inputtime);
    // Values shorter than 11 characters are shown whole in time1; longer ones drop their first 11
    // characters, so a 19-character value keeps its last 8.
    if(inputtime.length() < 11){
      time1 = inputtime;
      holder.time1.setText(time1);
    }else {
      time1 = inputtime.substring(11);
      holder.time1.setText(time1);
    }
    holder.title.setText(String.valueOf(map.get("title")));
    holder.address.setText(String.valueOf(map.get("address")));

    if(!String.valueOf(map.get("nickname")).equals("")){
      holder.nickname.setText(String.valueOf(map.get("nickname")));
    }else {
      holder.nickname.setText("匿名用户");
    }

    final String userface = String.valueOf(map.get("userface"));
    // The URL is stored as the avatar view's tag so a late download can tell whether this view
    // still shows the same row after recycling.
    holder.userface.setTag(userface);
    // The default avatar is set first, so a recycled row does not keep the previous entry's
    // picture while loading.
    holder.userface.setImageResource(R.drawable.sys_userface);
    if(userface !=null && !userface.equals("")){
      // A non-null return is applied at once below; otherwise the callback sets the bitmap later,
      // but only if the view's tag still equals this URL.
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

    

    // 如果没有图
    String image = String.valueOf(map.get("image"));
    // A missing or empty image value hides the grid.
    if(map.get("image")==null || image.length()<=0){
      holder.images.setVisibility(View.GONE);
    }else {

      // Entries are separated by "|": "a.jpg|b.jpg" gives two maps with key "url", and since
      // String.split drops trailing empty pieces, "a.jpg|" gives one.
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

    return view;
  }

  /**
   * Holds child views looked up once per inflated row, so rebinding a recycled row skips
   * findViewById.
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

  }

}
