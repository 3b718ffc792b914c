/*
 * Shows one text cell per launcher ID in a grid or list, taking each cell's label from a string
 * array. The ID itself is the index into that array.
 */
package com.lanvovex.go.golden.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvovex.go.golden.R;

import java.util.List;

/**
 * The apply grid's cells: one per launcher item ID, named from R.array.launcher_names.
 */
public class ApplyMenuAdapter extends ArrayAdapter<Integer> {

    private final String[] launcherNames;

    public ApplyMenuAdapter(Context context, List<Integer> launcherIds) {
        super(context, android.R.layout.simple_list_item_1, launcherIds);
        launcherNames = context.getResources().getStringArray(R.array.launcher_names);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) super.getView(position, convertView, parent);
        // getItem returns the stored ID, not the position. An ID past the end of launcherNames
        // throws ArrayIndexOutOfBoundsException. For example, an ID of 10 fails against a ten-name
        // array.
        cell.setText(launcherNames[getItem(position)]);
        return cell;
    }
}
