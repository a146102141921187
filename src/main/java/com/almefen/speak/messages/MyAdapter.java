/*
 * Binds each RowData to a row view, reusing a recycled one when the list offers it. A tap on the
 * row's check box updates that RowData and adds or removes a "newpref" entry keyed by the row's
 * subtitle.
 */
package com.almefen.speak.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the apps of customappdue. A ticked app is stored under its package name in "newpref",
 * where rwsere looks for the apps to read.
 */
public class MyAdapter extends ArrayAdapter<RowData> {

    public MyAdapter(Context context, ArrayList<RowData> rows) {
        super(context, R.layout.rowapp, rows);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled view when there is one; otherwise inflates with attachToRoot false
        // because the list attaches the row itself.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.rowapp, parent, false);
        }
        final RowData data = getItem(position);
        ((TextView) row.findViewById(R.id.title)).setText(data.getTitle());
        ((TextView) row.findViewById(R.id.subtitle)).setText(data.getSubtitle());
        CheckBox check = row.findViewById(R.id.check);
        // Set before the new listener is attached, so a recycled view shows this row's state and
        // not the previous row's.
        check.setChecked(data.isSelected());
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already toggled the box, so this reads the new state.
                boolean selected = ((CheckBox) v).isChecked();
                data.setSelected(selected);
                SharedPreferences.Editor editor = getContext().getSharedPreferences("newpref", Context.MODE_PRIVATE).edit();
                if (selected) {
                    // The subtitle is the key, so rows with the same subtitle share one entry, and
                    // unticking any of them removes it.
                    editor.putString(data.getSubtitle(), "on");
                } else {
                    editor.remove(data.getSubtitle());
                }
                // apply writes to disk later; readers of the same preferences object see the
                // change at once.
                editor.apply();
            }
        });
        return row;
    }
}
