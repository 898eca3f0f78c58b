/*
 * Stand-in for Play services' open source licences screen: lists the libraries that the app ships
 * with and the licence of each.
 */
package com.google.android.gms.oss.licenses;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

public class OssLicensesMenuActivity extends ListActivity {

    /**
     * A fixed list, where the real screen shows licences generated at build time.
     */
    public static final String[] LIBRARIES = {
            "AndroidX (appcompat, fragment, loader, drawerlayout, cursoradapter, localbroadcastmanager): Apache License 2.0",
            "RxJava 2: Apache License 2.0",
            "RxAndroid 2: Apache License 2.0",
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, LIBRARIES));
    }
}
