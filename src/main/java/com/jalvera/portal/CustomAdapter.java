/*
 * Supplies list rows for a CopyOnWriteArrayList of DeviceData, showing each device's name coloured
 * by connection state and a marker image on the selected row. setCurrentPosition records the
 * selected index, and getView reads it when each row is drawn. updateDataSet swaps the list
 * reference that getCount and getView read.
 */
package com.jalvera.portal;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvera.portal.common.Logger;
import com.jalvera.portal.streaming.StreamingUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class CustomAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private CopyOnWriteArrayList<DeviceData> mDeviceList;

    /**
     * Both start at -1, meaning no row is selected.
     */
    private int nCurrentPosition = -1;
    private int nLastPosition = -1;
    private Context context;

    private static String TAG = "jalvera.portal.CustomAdapter";

    public CustomAdapter(Context applicationContext, CopyOnWriteArrayList<DeviceData> list) {
        this.context = applicationContext;
        inflater = (LayoutInflater.from(applicationContext));
        this.mDeviceList = list;
    }

    /**
     * Only records the index; rows change when getView next runs for them.
     */
    public void setCurrentPosition(int pos) {
        Logger.getInstance().d(TAG,"setCurrentPosition = " + pos);
        nLastPosition = nCurrentPosition;
        nCurrentPosition = pos;
    }

    @Override
    public int getCount() {
        if(mDeviceList != null) {
            return mDeviceList.size();
        }
        return 0;
    }

    public void updateDataSet(CopyOnWriteArrayList<DeviceData> list) {
        mDeviceList = list;
    }

    /**
     * Rows are not exposed as items: getItem always returns null and getItemId always returns 0.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder holder = null;
        // A new row is inflated and sized only when no recycled view is passed. The holder is
        // stored in the view's tag, so recycled rows skip the lookups and sizing.
        if (view == null) {

            holder = new ViewHolder();

            view = inflater.inflate(R.layout.deviceitemview, null);
            holder.textView = (TextView) view.findViewById(R.id.textView);
            // Sizes come from dimension resources through StreamingUtils and are truncated to
            // whole pixels, and the text size is applied as raw pixels.
            float size = StreamingUtils.getDimenFloatValue(context, R.dimen.divice_item_text_size,22.0f, true);
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)size);
            holder.imageViewBlue = (ImageView) view.findViewById(R.id.imageViewBlue);
            RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) holder.imageViewBlue.getLayoutParams();
            int bluesize = (int)StreamingUtils.getDimenFloatValue(context, R.dimen.divice_item_image_size,44.0f, true);
            mLayoutParams.width = bluesize;
            mLayoutParams.height = bluesize;
            holder.imageViewBlue.setLayoutParams(mLayoutParams);

            holder.viewSquare = (ImageView) view.findViewById(R.id.imageStaff);
            RelativeLayout.LayoutParams mImageStaffParams = (RelativeLayout.LayoutParams) holder.viewSquare.getLayoutParams();
            int staffSize = (int)StreamingUtils.getDimenFloatValue(context, R.dimen.divice_item_image_staff_size, 70.0f, true);
            mImageStaffParams.width = staffSize;
            mImageStaffParams.height = staffSize;
            holder.viewSquare.setLayoutParams(mImageStaffParams);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Reading the list can throw if it shrank after getCount was called; the exception is
        // printed and the row keeps its previous text.
        try {
            DeviceData deviceData = mDeviceList.get(i);
            if(deviceData != null) {
                holder.textView.setText(deviceData.getName());
                if(deviceData.isConnected()) {
                    holder.textView.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    holder.textView.setTextColor(Color.parseColor("#979090"));
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // With no selection, the marker's visibility is left as it was, so a recycled row keeps
        // whatever state it last had.
        if(nCurrentPosition != -1) {
            if(i == nCurrentPosition) {
                holder.imageViewBlue.setVisibility(View.VISIBLE);
            }else {
                holder.imageViewBlue.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    class ViewHolder {
        TextView textView;
        ImageView imageViewBlue;
        ImageView viewSquare;
    }
}
