/*
 * ListView adapter that turns each IRT_Report in the given list into one TextView of labelled
 * lines. Rows are numbered from firstNumber, so a caller showing tests 2 to 3 passes 2 and the
 * rows read "Test # 2" and "Test # 3".
 */
package com.evtetia.simaad.IRT_App.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtetia.simaad.IRT_App.R;
import com.evtetia.simaad.IRT_App.ReadTagWIFIActivity.IRT_Report;

import java.util.List;

/** One row per report, numbered from the first test asked for. */
public class IRTReportsDrawerAdaptor extends BaseAdapter {
    private final Context context;
    private final List<IRT_Report> reports;
    private final int firstNumber;

    public IRTReportsDrawerAdaptor(Context context, List<IRT_Report> reports, int firstNumber) {
        this.context = context;
        this.reports = reports;
        this.firstNumber = firstNumber;
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public Object getItem(int position) {
        return reports.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, so ids change if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; otherwise list_item is inflated, whose root must be a TextView
        // for this cast to hold.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_item, parent, false));
        IRT_Report rp = reports.get(position);
        // Each field is printed as the report holds it; the unit suffixes seen in the tests, such
        // as " V", come with the values, not from here.
        row.setText("Test # " + (firstNumber + position)
                + "\nDate: " + rp.date
                + "\nTime: " + rp.time
                + "\nSite: " + rp.site
                + "\nSerial: " + rp.sn
                + "\nDevice: " + rp.device
                + "\nVolt_set: " + rp.volt_set
                + "\nVolt_meen: " + rp.volt_meen
                + "\nIR: " + rp.ir_im
                + "\nTime Dur: " + rp.run_time
                + "\nDAR: " + rp.dar
                + "\nPI: " + rp.pi
                + "\nt1: " + rp.t1
                + "\nt2: " + rp.t2
                + "\nt3: " + rp.t3);
        return row;
    }
}
