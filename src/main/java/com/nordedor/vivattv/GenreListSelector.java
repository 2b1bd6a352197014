/*
 * Lets the user pick one genre from the list passed in the launching Intent under "genre_list" and
 * hands it back to the caller. Tapping a row finishes with RESULT_OK and that string under
 * "genre_value". Without the extra, the list stays empty and leaving returns the default cancelled
 * result.
 */
package com.nordedor.vivattv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

public class GenreListSelector extends ActionBarActivity {

    ListView listView;
    ArrayList<String> arrayList;
    VivatTV vivatTV;
    Map<String,String> genreList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre_list_selector);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The action bar is hidden, leaving only the list.
        actionBar.hide();
        arrayList = getIntent().getStringArrayListExtra("genre_list");
        if(arrayList != null){
            listView = (ListView)findViewById(R.id.genrelistselector_ListView);
            ArrayAdapter adapter = new ArrayAdapter<String>(this,
                    R.layout.genre_list_item,
                    arrayList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent();
                    // position indexes arrayList directly, since the adapter shows it in the same
                    // order.
                    intent.putExtra("genre_value",arrayList.get(position));
                    setResult(RESULT_OK,intent);
                    finish();
                }
            });
        }

    }
}
