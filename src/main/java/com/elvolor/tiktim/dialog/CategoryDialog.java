/*
 * Lets the user pick one category from a list in an AlertDialog and reports the choice through
 * onCategorySelected. showCategories first builds and shows the dialog through showDialog, then
 * loads the categories with defaults from CategoryStore, sorts them by first character and binds
 * them to the ListView with CategoryAdapter. The categories list and selectedCategoryId are shared
 * by the row click listener and the adapter. The adapter checks the row whose id matches, and both
 * a row click and the row's radio button record the id, call the hook and dismiss the dialog.
 */
package com.elvolor.tiktim.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.database.CategoryStore;
import com.elvolor.tiktim.model.Tally;

import java.util.List;

/**
 * The type Category dialog.
 */
public class CategoryDialog {
    private final boolean compact;
    private final Context context;
    private List<Tally> categories;
    private View dialogView;
    private AlertDialog dialog;
    /**
     * Compared with each category's getId() to decide which row is marked.
     */
    private long selectedCategoryId = 0;
    private boolean overlay;

    /**
     * Instantiates a new Category dialog.
     *
     * @param context    the context
     * @param categoryId the category id
     * @param compact    the compact
     * @param overlay    the overlay
     */
    public CategoryDialog(Context context, long categoryId, boolean compact, boolean overlay) {
        this.context = context;
        this.selectedCategoryId = categoryId;
        this.compact = compact;
        this.overlay = false;
        this.overlay = overlay;
    }

    @SuppressLint("InflateParams")
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.categories));
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        dialogView = inflater.inflate(R.layout.dialog_show_categories, null);
        builder.setView(dialogView);

        builder.setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        // The cancel button's empty listener still closes the dialog, since AlertDialog buttons
        // dismiss it by default.
        dialog = builder.create();

        // With overlay set, the window type is changed before show() so the window is added with
        // that type: TYPE_APPLICATION_OVERLAY from API 26 (O) on, TYPE_SYSTEM_ALERT before it.
        if (overlay) {
            int type;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            dialog.getWindow().setType(type);
            dialog.show();
        } else
            dialog.show();
    }

    // Bubble sort by the first character of each label
    private void sortCategories() {
        // Compares only the char codes of the first letters and swaps only on strict greater, so
        // titles with the same first letter keep their stored order and uppercase sorts before
        // lowercase. For example, ["b", "A", "c"] becomes ["A", "b", "c"], since 'b' (98) > 'A'
        // (65). A null or empty title throws inside the try, and that pair is left as it is.
        Tally category;
        for (int i = 0; i < categories.size(); i++) {
            // Each pass i moves the largest remaining first letter to index size - i - 1, so the
            // inner bound shrinks by one per pass and j + 1 stays inside the list.
            for (int j = 0; j < categories.size() - i - 1; j++) {
                category = categories.get(j);
                try {
                    if (category.getTitle().charAt(0) > categories.get(j + 1).getTitle().charAt(0)) {
                        categories.set(j, categories.get(j + 1));
                        categories.set(j + 1, category);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Show categories.
     */
    public void showCategories() {
        // showDialog must run first, because it inflates the dialogView that findViewById reads
        // below; the list is filled only after the dialog is already visible.
        showDialog();
        CategoryStore categoryStore = new CategoryStore(context);
        categoryStore.open();
        // The returned list must allow set, since sortCategories swaps entries in place.
        categories = categoryStore.getAllWithDefaults();
        sortCategories();
        // The store is closed once the list is read; the rows keep using the Tally objects already
        // loaded.
        categoryStore.close();
        ListView listView = dialogView.findViewById(R.id.lv);
        CategoryAdapter adapter = new CategoryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads by position rather than id, because CategoryAdapter.getItemId returns 0
                // for every row. The id is stored before the hook runs, and the dialog is
                // dismissed only after it returns.
                selectedCategoryId = categories.get(position).getId();
                onCategorySelected(categories.get(position));
                dialog.dismiss();
            }
        });
    }

    /**
     * On category selected.
     *
     * @param category the category
     */
    public void onCategorySelected(Tally category) {
    }

    /**
     * Reads rows straight from the categories list, so it must be created after showCategories has
     * loaded that list.
     */
    private class CategoryAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        CategoryAdapter() {
            inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return categories.size();
        }

        /**
         * Returns the position itself, and getItemId returns 0; the click listeners look up
         * categories by position instead.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call without reusing convertView, so each row is set up
            // in full from the current selectedCategoryId.
            View view = inflater.inflate(R.layout.dialog_show_goals_adapter,
                    null);
            TextView categoryTextView = view.findViewById(R.id.tvTitle);
            RadioButton radioButton = view.findViewById(R.id.radioButton);
            categoryTextView.setText(categories.get(position).getTitle());
            // The row whose id equals selectedCategoryId gets a checked button and darker_gray
            // text, and every other row is unchecked in black. If no category has that id, no row
            // is checked.
            if (categories.get(position).getId() == selectedCategoryId) {
                radioButton.setChecked(true);
                categoryTextView.setTextColor(android.support.v4.content.ContextCompat.getColor(context,
                        R.color.darker_gray));
            } else {
                radioButton.setChecked(false);
                categoryTextView.setTextColor(android.support.v4.content.ContextCompat.getColor(context,
                        R.color.black));
            }

            // Radio-button path. It mirrors the row click in showCategories.
            radioButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedCategoryId = categories.get(position).getId();
                    onCategorySelected(categories.get(position));
                    dialog.dismiss();
                }
            });
            return view;
        }
    }
}
