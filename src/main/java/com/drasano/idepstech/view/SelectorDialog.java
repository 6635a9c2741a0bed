package com.drasano.idepstech.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * A list with the selected entry checked. A tap selects an entry and dismisses; callers read
 * getSelectId()/getItemName() in their OnDismissListener (the first selection until a tap).
 */
public class SelectorDialog extends Dialog {
    private final List<String> items;
    private int selectId;

    public SelectorDialog(Context context, List<String> items, int selected) {
        super(context);
        this.items = items;
        selectId = selected;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items));
        list.setItemChecked(selected, true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            selectId = position;
            dismiss();
        });
        setContentView(list);
    }

    public int getSelectId() {
        return selectId;
    }

    public String getItemName() {
        return items.get(selectId);
    }
}
