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

import obrevia.ie.firmwareupdater.Data.FirmwareData;

/**
 * Adapter Class for Firmware selection list
 *
 */

public class FirmwareListArrayAdapter extends ArrayAdapter<FirmwareData>{

    /**
     * Both spinner adapters share these layouts, so a change to either layout affects both.
     */
    private static final int resourceId = R.layout.spinner;
    private static final int dropDownResourceId = R.layout.spinner_custom_drop_down_item;

    /**
     * This list holds the same items as the adapter and in the same order, and views read titles
     * from it by position. It must be changed only together with the adapter's items, as addAll
     * does.
     */
    private List<FirmwareData> firmwareDataList;
    private Context context;

    /**
     * Class constructor
     * @param context context in which list adapter class is used
     */
    public FirmwareListArrayAdapter(Context context) {
        // The adapter starts empty and shows nothing, not even the prompt, until addAll is called.
        super(context, resourceId);
        this.firmwareDataList = new ArrayList<>();
        this.context = context;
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
        txt.setText(firmwareDataList.get(position).getTitle());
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
        holder.nameTextView.setText(firmwareDataList.get(position).getTitle());

        return row;
    }

    /**
     * Get firmware from firmware list based on its position in list
     * @param position   item position in list
     * @return FirmwareData data
     */
    public FirmwareData getItemByPosition(int position) {
        return firmwareDataList.get(position);
    }

    /**
     * Get entire list of FirmwareData
     * @return entire list of firmwareData
     */
    public List<FirmwareData> getAll() {
        // This returns the live list, including the prompt item at position 0.
        return firmwareDataList;
    }

    /**
     * Add List of FirmwareData to Firmware target list
     * @param firmwareList List of firmwareData
     */
    public void addAll(List<FirmwareData> firmwareList) {
        // This replaces the contents instead of appending. A prompt item with only a title goes at
        // position 0, so argument item i ends up at position i + 1. For example, 3 firmwares give
        // 4 rows, with the firmwares at positions 1 to 3.
        FirmwareData firmwareData = new FirmwareData();
        firmwareData.setTitle("Please select target firmware");
        // Both lists are cleared and refilled together so their positions stay aligned.
        firmwareDataList.clear();
        firmwareDataList.add(firmwareData);
        this.clear();
        this.add(firmwareData);
        // An empty argument leaves only the prompt, and a null argument throws
        // NullPointerException.
        for (FirmwareData firmware : firmwareList){

            firmwareDataList.add(firmware);
            add(firmware);
        }

    }

    /**
     * Class for holding views for holding drop down view items
     */
    static class ViewHolder {
        View itemView;
        TextView nameTextView;
    }

}
