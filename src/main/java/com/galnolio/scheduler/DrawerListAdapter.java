/*
 * An adapter for the navigation drawer list that restyles each row the superclass builds. The row
 * at the ListView's checked position gets the selected background and every other row the normal
 * one. All rows get the same asset font, text size, padding and colour.
 */
package com.galnolio.scheduler;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class DrawerListAdapter extends ArrayAdapter {

    private Context context;

    public DrawerListAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = super.getView(position, convertView, parent);
        // Expects the row layout to contain a TextView with id android.R.id.text1, and the cast
        // below expects the parent to be a ListView.
        TextView textView = (TextView) view.findViewById(android.R.id.text1);

        // Both branches set a background because convertView may be a recycled row that still
        // carries the other background.
        if (position == ((ListView) parent).getCheckedItemPosition())
            textView.setBackgroundResource(R.drawable.drawer_list_item_selected);
        else
            textView.setBackgroundResource(R.drawable.bg_drawer_list_item);
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
        textView.setTextSize(17f);
        // setPadding takes pixels, so these values do not scale with screen density.
        textView.setPadding(15, 10, 15, 10);
        int textColor = context.getResources().getColor(R.color.material_blue_grey_950);
        textView.setTextColor(textColor);
        return view;

    }

}
