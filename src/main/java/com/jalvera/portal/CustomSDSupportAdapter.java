/*
 * Adapter that builds rows of a support list from a two-dimensional string array, each row showing
 * a main text, a superscript text and a check icon. The constructor reads two sets of pixel sizes
 * once, a full-screen set and a normal set, and getView applies one of them according to
 * mFullScreen each time a row is bound. setCurrentPosition picks the row that gets the highlight
 * background and a visible check icon. Callers set the full-screen flag and the current position
 * before the list asks for its rows, since getView only reads them.
 */
package com.jalvera.portal;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvera.portal.common.FunctionBlocks;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.streaming.StreamingUtils;

public class CustomSDSupportAdapter extends BaseAdapter {
    private static String TAG = "jalvera.portal.CustomSDSupportAdapter";
    private LayoutInflater inflater;
    private Context context;
    /**
     * Each row is read by index, columns 0 to 3, so every row needs at least four entries; a
     * shorter row makes getView throw inside its try block, and that row keeps whatever text it
     * already had.
     */
    private String[][] mSupportList;
    /**
     * Each size below comes in a pair: the plain field is used when mFullScreen is true and the
     * _normal field otherwise; all are filled once in the constructor and never change afterwards.
     */
    private float supportListItemWidth = 0.0f;
    private float supportListItemWidth_normal = 0.0f;
    private float supportListItemHeight = 0.0f;
    private float supportListItemHeight_normal = 0.0f;
    private float supportListItemFontSize = 0.0f;
    private float supportListItemFontSize_normal = 0.0f;
    private float supportListItemCheckIcon_width = 0.0f;
    private float supportListItemCheckIcon_width_normal = 0.0f;
    private float supportListItemCheckIcon_height = 0.0f;
    private float supportListItemCheckIcon_height_normal = 0.0f;
    private float supportListItemCheckIcon_marginleft = 0.0f;
    private float supportListItemCheckIcon_marginleft_normal = 0.0f;
    private float supportListItemMainText_marginleft = 0.0f;
    private float supportListItemMainText_marginleft_normal = 0.0f;
    private float supportListItemUpperScriptText_marginleft = 0.0f;
    private float supportListItemUpperScriptText_marginleft_normal = 0.0f;
    private float supportListItemUpperScriptText_margintop = 0.0f;
    private float supportListItemUpperScriptText_margintop_normal = 0.0f;
    private float supportListItemUpperScriptTextFontSize = 0.0f;
    private float supportListItemUpperScriptTextFontSize_normal = 0.0f;
    /**
     * -1 means no row is selected, and getView then leaves every row's background and check icon
     * as they are.
     */
    private int nCurrentPosition = -1;
    private int nLastPosition = -1;
    /**
     * Read on every getView call, so switching it only takes effect for rows bound afterwards.
     */
    private boolean mFullScreen= false;

    public CustomSDSupportAdapter(Context context, String[][] SupportList)
    {

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.mSupportList = SupportList;
        // Every size is fetched through StreamingUtils.getDimenFloatValue with a dimension
        // resource id and a float; the boolean is true for heights, font sizes and top margins and
        // false for widths and left margins.
        supportListItemWidth = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_width, 230.0f, false);
        supportListItemWidth_normal = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_width_normal, 150.0f, false);
        supportListItemHeight = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_height, 70.0f, true);
        supportListItemHeight_normal = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_height_normal, 46.0f, true);
        supportListItemFontSize = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_fontsize, 22.0f, true);
        supportListItemFontSize_normal = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_fontsize_normal, 14.0f, true);
        supportListItemCheckIcon_width = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_checkicon_width, 14.0f, false);
        supportListItemCheckIcon_width_normal = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_checkicon_width_normal, 10.0f, false);
        Logger.getInstance().d(TAG, "supportListItemCheckIcon_width_normal " + supportListItemCheckIcon_width_normal);
        supportListItemCheckIcon_height = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_checkicon_height, 12.0f, true);
        supportListItemCheckIcon_height_normal = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_checkicon_height_normal, 8.0f, true);
        Logger.getInstance().d(TAG, "supportListItemCheckIcon_height_normal " + supportListItemCheckIcon_height_normal);
        supportListItemCheckIcon_marginleft = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_checkicon_marginleft, 13.0f, false);
        Logger.getInstance().d(TAG, "supportListItemCheckIcon_marginleft " + supportListItemCheckIcon_marginleft);
        supportListItemCheckIcon_marginleft_normal = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_checkicon_marginleft_normal, 10.0f, false);
        supportListItemMainText_marginleft = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_maintext_marginleft, 40.0f, false);
        supportListItemMainText_marginleft_normal = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_maintext_marginleft_normal, 27.0f, false);
        Logger.getInstance().d(TAG, "supportListItemMainText_marginleft_normal " + supportListItemMainText_marginleft_normal);
        supportListItemUpperScriptText_marginleft = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_upperscript_marginleft, 138.0f, false);
        supportListItemUpperScriptText_marginleft_normal = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_upperscript_marginleft_normal, 90.0f, false);
        supportListItemUpperScriptText_margintop = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_upperscript_margintop, 13.0f, true);
        supportListItemUpperScriptText_margintop_normal = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_upperscript_margintop_normal, 8.0f, true);
        Logger.getInstance().d(TAG, "supportListItemUpperScriptText_margintop_normal " + supportListItemUpperScriptText_margintop_normal);
        supportListItemUpperScriptTextFontSize = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_upperscript_fontsize, 14.0f, true);
        supportListItemUpperScriptTextFontSize_normal = StreamingUtils.getDimenFloatValue(this.context, R.dimen.supportlist_item_upperscript_fontsize_normal, 9.0f, true);
        Logger.getInstance().d(TAG, "supportListItemUpperScriptTextFontSize_normal " + supportListItemUpperScriptTextFontSize_normal);
    }

    /**
     * The previous selection is kept in nLastPosition before being overwritten; getView only
     * compares rows against nCurrentPosition.
     */
    public void setCurrentPosition(int nPosition) {
        Logger.getInstance().d(TAG, "setCurrentPosition = " + nPosition);
        nLastPosition = nCurrentPosition;
        nCurrentPosition = nPosition;
    }

    public void setFullScreen(boolean bFullScreen) {
        mFullScreen = bFullScreen;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the adapter can be built before data exists.
        if (mSupportList != null) {
            Logger.getInstance().d(TAG, "getCount = " +  mSupportList.length);
            return mSupportList.length;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    class ViewHolder {
        RelativeLayout listItemLayout;
        ImageView checkIcon;
        TextView mainText;
        TextView superscript;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Log.v(TAG, "getView = " + position);
        ViewHolder holder;
        View v = view;
        // Row views are recycled: a new view is inflated and its child views cached in a
        // ViewHolder tag only when no old view is passed in, otherwise the cached holder is reused
        // and every size and text is rebound below.
        if (v == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.listitemview, null);
            holder.listItemLayout = (RelativeLayout) v.findViewById(R.id.listitemLayout);
            holder.checkIcon = (ImageView) v.findViewById(R.id.checkIcon);
            holder.mainText = (TextView) v.findViewById(R.id.mainText);
            holder.superscript = (TextView) v.findViewById(R.id.superscript);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        try {
            // The casts need each view's parent to be a RelativeLayout; a different parent throws
            // ClassCastException, which the catch below swallows, leaving the row unstyled and
            // without text.
            RelativeLayout.LayoutParams paramsListItemLayout = (RelativeLayout.LayoutParams) holder.listItemLayout.getLayoutParams();
            RelativeLayout.LayoutParams paramsCheckIcon = (RelativeLayout.LayoutParams) holder.checkIcon.getLayoutParams();
            RelativeLayout.LayoutParams paramsMainText = (RelativeLayout.LayoutParams) holder.mainText.getLayoutParams();
            RelativeLayout.LayoutParams paramsSuperScript = (RelativeLayout.LayoutParams) holder.superscript.getLayoutParams();

            // Both branches set the same properties from different sets, so a recycled row never
            // keeps sizes from the other mode.
            if (mFullScreen == true) {
                // 목록 sub layout
                paramsListItemLayout.height = (int) supportListItemHeight;
                // Sizes are truncated to whole pixels, so a value of 22.7 becomes 22.
                paramsListItemLayout.width = (int) supportListItemWidth;

                // 목록 check icon
                paramsCheckIcon.width = (int) supportListItemCheckIcon_width;
                paramsCheckIcon.height = (int) supportListItemCheckIcon_height;
                paramsCheckIcon.setMargins((int) supportListItemCheckIcon_marginleft, 0,0,0);

                // main text
                paramsMainText.setMargins((int) supportListItemMainText_marginleft, 0,0,0);
                // Font sizes are given in raw pixels, matching the pixel values read in the
                // constructor, so no further scaling by the system applies.
                holder.mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) supportListItemFontSize);

                // super script
                paramsSuperScript.setMargins((int) supportListItemUpperScriptText_marginleft, (int) supportListItemUpperScriptText_margintop,0,0);
                holder.superscript.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) supportListItemUpperScriptTextFontSize);
            } else {
                // main layout
                paramsListItemLayout.height = (int) supportListItemHeight_normal;
                paramsListItemLayout.width = (int) supportListItemWidth_normal;

                // 목록 check icon
                paramsCheckIcon.width = (int) supportListItemCheckIcon_width_normal;
                paramsCheckIcon.height = (int) supportListItemCheckIcon_height_normal;
                paramsCheckIcon.setMargins((int) supportListItemCheckIcon_marginleft_normal, 0,0,0);

                // main text
                paramsMainText.setMargins((int) supportListItemMainText_marginleft_normal, 0,0,0);
                holder.mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) supportListItemFontSize_normal);

                // super script
                paramsSuperScript.setMargins((int) supportListItemUpperScriptText_marginleft_normal, (int) supportListItemUpperScriptText_margintop_normal,0,0);
                holder.superscript.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) supportListItemUpperScriptTextFontSize_normal);
            }

            // The edited parameter objects are assigned back so that the new sizes and margins
            // take effect on the next layout pass.
            holder.listItemLayout.setLayoutParams(paramsListItemLayout);
            holder.checkIcon.setLayoutParams(paramsCheckIcon);
            holder.mainText.setLayoutParams(paramsMainText);
            holder.superscript.setLayoutParams(paramsSuperScript);

            String mainTextContents = "";
            String superScriptContents = "";
            String mainUpperText = "";

            // When the low-FPS function block is enabled, column 2 is left out of the main text
            // entirely.
            if (Utils.isFeatureEnabled(FunctionBlocks.FBTypes.FUNCTIONBLOCK_STREAMINGLOWFPS.getValue(), context) == true)
                mainUpperText = "";
            else
                mainUpperText = mSupportList[position][2];

            // Example: a row {"A", "B", "C", "D"} gives main text "AB C" and superscript "D"; with
            // the low-FPS block enabled the main text is "AB " with the trailing space kept.
            mainTextContents = mSupportList[position][0] + mSupportList[position][1] + " " +
                    mainUpperText +
                    "";
            superScriptContents = mSupportList[position][3];

            holder.mainText.setText(mainTextContents);
            holder.superscript.setText(superScriptContents);
        } catch (Exception e) {
            // Any failure while styling or filling a row is only printed, so getView still returns
            // the view and the selection colouring below still runs.
            e.printStackTrace();
        }

        // This block runs outside the try, so selection colouring is applied even when filling the
        // row failed.
        if (nCurrentPosition != -1) {
            if(position == nCurrentPosition) {
                // The selected row gets the lighter highlight colour and its check icon is shown.
                v.setBackgroundColor(Color.parseColor("#475662"));
                holder.checkIcon.setVisibility(View.VISIBLE);
            }
            else {
                // Every other row gets the base colour and an invisible check icon, which keeps
                // its space so the text does not shift between selected and unselected rows.
                v.setBackgroundColor(Color.parseColor("#2b3d4b"));
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }
        }

        return v;
    }
}
