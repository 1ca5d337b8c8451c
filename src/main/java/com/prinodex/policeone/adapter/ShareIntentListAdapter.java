package com.prinodex.policeone.adapter;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinodex.policeone.R;

/**
 * Used to display selectable share list.
 *
 */
public class ShareIntentListAdapter extends ArrayAdapter
{

    private Context context;
    private int layoutId;
    /**
     * Expected to hold ResolveInfo entries, since getView casts each one.
     */
    private Object[] items;

    /**
     * Constructs a new adapter.
     *
     * @param context The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when
     *                 instantiating views.
     * @param objects The objects to represent in the ListView.
     */
    public ShareIntentListAdapter(Context context,
                                  int resource,
                                  Object[] objects)
    {
        super(context, resource, objects);
        this.context = context;
        items = objects;
        layoutId = resource;
    }

    /**
     * Gets a View that displays the data at the specified position in the data set.
     *
     * @param position The position of the item within the adapter's data set of the item whose
     *                 view we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible
     *                    to convert this view to display the correct data, this method can create
     *                    a new view.
     * @param parent The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView is ignored and a new row is inflated on every call, so no state carries over
        // between rows. The layout must contain share_item_title and share_item_image.
        convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // Any element that is not a ResolveInfo throws ClassCastException here.
        ResolveInfo item = (ResolveInfo)items[position];

        TextView titleTextView = convertView.findViewById(R.id.share_item_title);
        // Label and icon are loaded through the PackageManager on every bind, with no caching.
        titleTextView.setText(item.loadLabel(context.getPackageManager()).toString());

        ImageView shareIconView = convertView.findViewById(R.id.share_item_image);
        shareIconView.setImageDrawable(item.loadIcon(context.getPackageManager()));

        return convertView;
    }
}
