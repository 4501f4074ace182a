package obrevia.ie.firmwareupdater;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter Class for communication mode list from which user can select communication mode
 */

public class CommunicationModeListArrayAdapter extends ArrayAdapter<String> {

    /**
     * The collapsed spinner uses the same layout as the other adapter, and its text goes into
     * R.id.spinnerText.
     */
    private static final int resourceId = R.layout.spinner;
    private static final int dropDownResourceId = R.layout.spinner_custom_drop_down_item;

    public static final String BLUETOOTH_CLASSIC = "Bluetooth classic";
    public static final String BLUETOOTH_LOW_ENERGY = "Bluetooth low energy";

    /**
     * This list holds the same items as the adapter and in the same order. Views and
     * getItemByPosition read from it by position, so it must stay in step with the adapter's own
     * items.
     */
    private List<String> communicationModeList;
    private Context context;

    /**
     * Class constructor
     * @param context context in which list adapter class is used
     */
    public CommunicationModeListArrayAdapter(Context context) {
        super(context, resourceId);
        this.communicationModeList = new ArrayList<>();
        this.context = context;
        // Position 0 is a prompt and not a mode, so the real modes sit at positions 1 and 2.
        this.communicationModeList.add("Please select communication mode");
        this.add("Please select communication mode");
        this.communicationModeList.add(BLUETOOTH_CLASSIC);
        this.add(BLUETOOTH_CLASSIC);
        this.communicationModeList.add(BLUETOOTH_LOW_ENERGY);
        this.add(BLUETOOTH_LOW_ENERGY);
    }

    /**
     * Get individual view for spinner
     * @param position   position of item in spinner
     * @param view   view item
     * @param parent   parent view
     * @return View of spinner
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The cast requires the adapter to be built with an Activity; any other Context throws
        // ClassCastException here.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View convertView = inflater.inflate(resourceId, parent, false);
        TextView txt = convertView.findViewById(R.id.spinnerText);
        txt.setText(communicationModeList.get(position));
        return convertView;
    }

    /**
     * Get individual view for spinner drop down item
     * @param position position of drop down item in spinner drop down list
     * @param convertView   drop down view item
     * @param parent   parent view
     * @return View of drop down spinner list view item
     */
    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        // Recycled rows get their holder from the tag, so every row passed back in must have been
        // inflated by this branch.
        if(row == null)
        {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            row = inflater.inflate(dropDownResourceId, parent, false);
            holder = new ViewHolder();
            holder.itemView = row;
            holder.nameTextView = row.findViewById(R.id.tv);
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }
        holder.nameTextView.setText(communicationModeList.get(position));

        return row;
    }

    /**
     * Get item from communication mode list based on its position in list
     * @param position   item position in list
     * @return communication mode object
     */
    public String getItemByPosition(int position) {
        return communicationModeList.get(position);
    }

    /**
     * Get entire communication mode list
     * @return list of communication modes
     */
    public List<String> getAll() {
        // This returns the live list, so changes made through it are not mirrored in the adapter's
        // own items.
        return communicationModeList;
    }

    /**
     * Class for holding views for holding drop down view items
     */
    static class ViewHolder {
        View itemView;
        TextView nameTextView;
    }
}
