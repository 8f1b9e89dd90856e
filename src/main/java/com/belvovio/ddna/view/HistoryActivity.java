/*
 * Loads the stored history and reverses its order. Each entry is shown as a two-line row: the type
 * label, then the name and the date formatted with the configured pattern and time zone. The empty
 * notice shows only when the loaded list has no entries.
 */
package com.belvovio.ddna.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvovio.ddna.R;
import com.belvovio.ddna.controller.extensions.DateTimeUtils;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.HistoryElement;

import java.util.Collections;
import java.util.List;

/**
 * The recorded operations (signatures, logins, PIN changes, timestamps), newest first.
 */
public class HistoryActivity extends TaskActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        injectTabBar(R.id.bottom_navigation, true);
        setupHeader(true);
        setupHeaderTitle(R.string.history_title);

        List<HistoryElement> history = PrefUtils.loadHistory();
        // Reverses the loaded list in place before the adapter gets it.
        Collections.reverse(history);
        findViewById(R.id.historyEmpty).setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);

        // Labels are looked up by the type's ordinal, so the array's order must match the order of
        // the type constants. A type whose ordinal is past the array's end throws.
        final String[] types = getResources().getStringArray(R.array.history_types);
        // Read once here rather than for every row.
        final String pattern = ConfigurationManager.getPatternDateFormatterForDateTime(this);
        final String timeZone = ConfigurationManager.getTimeZone(this);
        ((ListView) findViewById(R.id.historyList)).setAdapter(
                new ArrayAdapter<HistoryElement>(this, android.R.layout.simple_list_item_2, android.R.id.text1, history) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // ArrayAdapter inflates or reuses the row and puts the item's toString in
                        // text1; both text views are then overwritten.
                        View row = super.getView(position, convertView, parent);
                        HistoryElement element = getItem(position);
                        ((TextView) row.findViewById(android.R.id.text1)).setText(types[element.getType().ordinal()]);
                        ((TextView) row.findViewById(android.R.id.text2)).setText(
                                element.getName() + "  ·  " + DateTimeUtils.formatDateTime(element.getDate(), pattern, timeZone));
                        return row;
                    }
                });
    }
}
