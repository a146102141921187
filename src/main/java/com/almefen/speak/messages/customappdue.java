/*
 * Builds a list of user-installed apps, each shown with a selection state read from the "newpref"
 * preferences. onCreate scans the installed packages and skips system apps, this app's own package
 * and any package matched by checknormalapp. For each remaining package it makes a RowData with
 * the label, the package name and a selected flag; a non-null "newpref" string stored under the
 * package name means selected. The rows are handed to MyAdapter, which backs the list view.
 */
package com.almefen.speak.messages;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class customappdue extends Activity {

    public static final String[] titles = new String[] { "GOOGLE", "FACEBBOK", "TWITTER" };

    public static final String[] subtitle = new String[] {
            "google is large company",
            "Facebook is a socialsite networking",
            "Twitter is indian company"};

    public static final Integer[] images = {R.drawable.ilettn,
            R.drawable.ilettn,
            R.drawable.ilettn };
    ListView list;
    String[] ListViewItems = new String[]{};
    private List<String> mylyst;
    private ArrayAdapter<String> adapter;
    ListView listview;
    SparseBooleanArray sparseBooleanArray;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainrow);

        ArrayList<RowData> rowData= new ArrayList<RowData>();




        // Flags 0 asks only for basic package data; applicationInfo is all the loop reads from
        // each entry.
        List<PackageInfo> packs = getApplicationContext().getPackageManager().getInstalledPackages(0);
        for(int i=0;i<packs.size();i++) {
            PackageInfo p = packs.get(i);
            if(!isSystemPackage(p)){

                String appName = p.applicationInfo.loadLabel(getPackageManager()).toString();
                String pakname = p.applicationInfo.packageName.toString();
                if (pakname != null) {
                    // Uses contains, so any package whose name includes this app's package name is
                    // left out as well.
                    if (!pakname.contains("com.almefen.speak.messages")) {
                        // Packages matched by checknormalapp produce no row at all.
                        if (checknormalapp(pakname)) {
                        } else {

                            RowData wt = new RowData();
                            wt.setSubtitle(pakname);
                            wt.setTitle(appName);
                            // Only the presence of a stored string matters; its value is not read.
                            if (loadPreferencesData(pakname) != null) {
                                wt.setSelected(true);
                            }else {
                                wt.setSelected(false);

                            }

                            rowData.add(wt);
                        }
                    }
                }
            }
        }

        list = findViewById(R.id.list);
        MyAdapter adapter = new MyAdapter(this, rowData);

        list.setAdapter(adapter);




        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final TextView titlecat = (TextView) view;
                String item = titlecat.getText().toString();
            }
        });

    }
        /**
         * Returns the app's label, or the package name itself when the package is not installed.
         */
        public String getAppName(String packageName) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return appInfo == null ? packageName : "" + getPackageManager().getApplicationLabel(appInfo);
    }
    /**
     * Both loaders read the same "newpref" file and return null when the key is absent.
     */
    private String loadPreferencesData(String KEY) {
        SharedPreferences mPrefs=getSharedPreferences("newpref",MODE_PRIVATE);
        return mPrefs.getString(KEY, null);
    }

    private String loadPreferencescheck(String KEY) {
        SharedPreferences mPrefs=getSharedPreferences("newpref",MODE_PRIVATE);

        return mPrefs.getString(KEY, null);
    }
    /**
     * True when the FLAG_SYSTEM bit is set, which includes updated preinstalled apps.
     */
    private boolean isSystemPackage(PackageInfo pkgInfo) {
        return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * Mixes substring and exact tests. A package such as "com.example.mailbox" matches through
     * "mail", while an exact entry matches only that exact name, so a package that merely starts
     * with one is kept.
     */
    public boolean checknormalapp(String actualpackage){

        if(actualpackage.contains("telegram")
                || actualpackage.contains("hangouts")
                || actualpackage.equals("com.whatsapp")
                || actualpackage.equals("com.google.android.talk")
                || actualpackage.equals("com.google.android.gm")
                || actualpackage.contains("mail")
                || actualpackage.equals("com.twitter.android")
                || actualpackage.equals("com.viber.voip")
                || actualpackage.contains("facebook")
                ){
            return true;
        }else {

            return false;
        }
    }

}
