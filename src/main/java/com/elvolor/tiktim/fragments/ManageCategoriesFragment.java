/*
 * Shows the stored categories (Tally objects) in a list and lets the user add, rename and delete
 * them, with each change written to a CategoryStore. onCreate captures the context, activity,
 * store and settings that the later steps depend on. onCreateView inflates the layout only once.
 * onViewCreated wires the toolbar, swipe-to-refresh and row clicks on its first run, and on every
 * run starts LoadCategoriesTask. That task reads all categories on a background thread, then
 * builds a new CategoryAdapter over the loaded list. The adapter's edit methods change that list,
 * write the change to the store and update the empty-state view, while the static fields record
 * the last action for code that has no reference to this fragment.
 */
package com.elvolor.tiktim.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.download.DelayedTask;
import com.elvolor.tiktim.database.CategoryStore;
import com.elvolor.tiktim.model.Tally;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;
import com.elvolor.tiktim.views.TiktimListView;

import java.util.List;

public class ManageCategoriesFragment extends android.support.v4.app.Fragment {

    private TextView emptyView;
    private TiktimListView listView;
    public View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private android.support.v7.app.AppCompatActivity activity;
    private Context context;
    private CategoryStore database;
    /**
     * This is static, so it outlives the fragment instance. onCreate sets it to 4, and only a
     * confirmed delete sets it to 2.
     */
    public static int lastAction;
    /**
     * Holds the deleted category's getId() value.
     */
    public static long deletedCategoryId = 0L;
    /**
     * This guards the one-time wiring in onViewCreated. Nothing shown resets it, so a reused
     * rootView is not wired twice.
     */
    public boolean initialized = false;
    /**
     * This is null until the first LoadCategoriesTask finishes, and each reload replaces it with a
     * new adapter.
     */
    private CategoryAdapter adapter;

    private SettingsActivity settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        // The view is inflated once and then reused, which is why the setup in onViewCreated is
        // guarded by initialized.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.pages_fragment_manage_categories_main, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!initialized) {
            initialized = true;

            Toolbar toolbar = view.findViewById(R.id.toolbar);

            // Here view and rootView are the same object, because onCreateView returns rootView.
            listView = rootView.findViewById(R.id.lvCategories);
            emptyView = rootView.findViewById(R.id.tvClipboard);

            swipeRefresh = rootView.findViewById(R.id.swipe);
            // Relies on context, activity and settings having been assigned in onCreate before
            // this runs.
            swipeRefresh.setColorSchemeColors(android.support.v4.content.ContextCompat
                    .getColor(context, R.color.colorPrimary));
            swipeRefresh.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    // A pull reloads the whole list from the store and replaces the adapter;
                    // onPostExecute turns the spinner off.
                    new LoadCategoriesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // refresh code
                }
            });

            toolbar.setTitle(context.getResources().getString(R.string.manageCategories_));

            activity.setSupportActionBar(toolbar);
            // The back arrow follows the layout direction: left for LTR, right otherwise.
            if (settings.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_right);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
                    // Row positions are indices into adapter.categories, because getItem returns
                    // only the position. The Tally itself is passed, so a rename edits that same
                    // object.
                    showCategoryDialog(index, adapter.categories.get(index));
                }
            });
        }

        // This runs on every onViewCreated, even once initialized is true, so coming back to the
        // fragment re-reads the store.
        new LoadCategoriesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unlike CategoryAdapter.addCategory, which the dialog uses, this cuts the label with
     * SettingsActivity.truncateToLimit. It uses the adapter's list, so it needs a finished load
     * first.
     */
    public void addCategory(String label) {
        Tally tally = new Tally();
        tally.setTitle(SettingsActivity.truncateToLimit(label));
        adapter.categories.add(tally);
        database.open();
        database.insertCategory(tally);
        database.close();
        adapter.notifyDataSetChanged();
    }

    /**
     * One dialog serves both modes. OK applies the edit through the adapter, so the list, store
     * and empty view stay in step. Both buttons queue a DelayedTask that toggles and then hides
     * the keyboard.
     */
    private void showCategoryDialog(final int index, final Tally category) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        // An index of -1 means a new category is added; otherwise the given
        // category is renamed.
        if (index == -1) {
            builder.setTitle(context.getResources().getString(R.string.addCategory));
        } else {
            builder.setTitle(context.getResources().getString(R.string.renameCategory));
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_edit_text, null);
        final EditText input = dialogLayout.findViewById(R.id.etTitle);
        // In edit mode the current label is shown.
        if (index >= 0) input.setText(category.getTitle());

        builder.setView(dialogLayout);
        builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (index >= 0) {
                    // The title is set on the instance already in the list, and setCategoryAt then
                    // stores the same object back and persists it.
                    category.setTitle(input.getText().toString());
                    adapter.setCategoryAt(index, category);
                } else {
                    adapter.addCategory(input.getText().toString());
                }

                new DelayedTask(150L) {
                    @Override
                    public void onDelayElapsed() {
                        AH.toggleKeyboard();
                        AH.hideKeyboard();
                    }
                }.execute();
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new DelayedTask(150L) {
                    @Override
                    public void onDelayElapsed() {
                        AH.toggleKeyboard();
                        AH.hideKeyboard();
                    }
                }.execute();
            }
        });

        final android.support.v7.app.AlertDialog dialog = builder.create();
        // A tap outside does not close the dialog, so closing goes through OK or Cancel, whose
        // handlers hide the keyboard.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // getButton is called after show(), once the buttons exist. In add mode OK starts disabled
        // because the field is empty. In rename mode it stays enabled because the current title is
        // filled in.
        if (index < 0) {
            // Change button state
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }

        // Add text listeners to edit text
        // Trim space
        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // The first character of the string cannot be a space
                    // If it is, we delete it.
                    if (start == 0) {
                        // Typing a single space into an empty field gives start 0 and s " ", so
                        // the field is cleared and s becomes "". A leading space typed before
                        // existing text, such as " abc", has length 4 and is kept. The empty catch
                        // absorbs the exception charAt(0) throws when the text is empty, including
                        // the nested call caused by setText(null).
                        if (s.charAt(0) == ' ' && s.length() == 1) {
                            input.setText(null);
                            s = "";
                        }
                    }
                } catch (Exception e) {
                }
                // OK is enabled exactly when the text is non-empty. For example, "a" enables it,
                // and deleting back to "" disables it.
                if (TextUtils.isEmpty(s)) {
                    // Change button state
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    // Change button state
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
        // post defers showKeyboard until after the current UI-thread work, so it runs once the
        // just-shown dialog is in place.
        input.post(new Runnable() {
            @Override
            public void run() {
                AH.showKeyboard();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                // -1 selects add mode. The null category is never read in that mode.
                showCategoryDialog(-1, null);
                break;
        }
        // true is returned for every item, not only R.id.add.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the add action never appears.
        setHasOptionsMenu(true);

        // onCreate runs before onCreateView and onViewCreated, so these fields are set by the time
        // the view setup and the load task use them.
        context = getContext();
        activity = (android.support.v7.app.AppCompatActivity) getActivity();

        database = new CategoryStore(context);

        settings = new SettingsActivity(context);
        // Here settings is used only for its layout direction, which picks the toolbar arrow.
        settings.setLanguage(PreferenceHub.getInstance(context).getConfig().getLanguage());


        // This is reset to 4 on every creation of the fragment.
        lastAction = 4;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.manage_categories, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The task opens its own CategoryStore, shadowing the fragment's database field, and keeps the
     * result in categories for onPostExecute.
     */
    private class LoadCategoriesTask extends AsyncTask<Object, Void, Object> {
        private List<Tally> categories;
        private CategoryStore database = new CategoryStore(context);

        @Override
        protected Object doInBackground(Object[] params) {
            database.open();
            // doInBackground runs off the UI thread. The list is handed to the views only in
            // onPostExecute, which runs on the UI thread.
            categories = database.getAll();
            database.close();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The adapter wraps the loaded list itself, so later adapter edits change this same
            // list.
            adapter = new CategoryAdapter(context, categories);
            listView.setAdapter(adapter);
            swipeRefresh.setRefreshing(false);

            // This follows the same empty/non-empty rule as CategoryAdapter.notifyDataSetChanged.
            if (adapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter edits its list and writes each change through the fragment's database field.
     * Each edit ends in the overridden notifyDataSetChanged, which also toggles emptyView.
     */
    private class CategoryAdapter extends BaseAdapter {
        private final Context context;
        private final List<Tally> categories;
        private final LayoutInflater inflater;

        CategoryAdapter(Context c, List<Tally> listValues) {
            context = c;
            categories = listValues;
            inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return categories.size();
        }

        /**
         * getItem returns the position rather than the Tally, and getItemId is always 0. Callers
         * therefore read categories directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return 0;
        }

        private class ViewHolder {
            TextView title;
            FrameLayout removeButton;
            View divider;
        }

        public View getView(final int position, View contentView, ViewGroup parent) {
            // A fresh row is inflated on each call and contentView is ignored. The ViewHolder only
            // groups the lookups and is not kept as a tag.
            contentView = inflater.inflate(R.layout.adapter_list_view_categories_main, null);
            final ViewHolder holder = new ViewHolder();
            holder.title = contentView.findViewById(R.id.tvTitle);
            holder.removeButton = contentView.findViewById(R.id.icRemove);
            holder.divider = contentView.findViewById(R.id.view);

            // Check if current position is the last. If it is, hide the divider
            if (position == categories.size() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            holder.title.setText(categories.get(position).getTitle());

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The selected category id is cleared in the config as soon as remove is
                    // tapped, before the answer and whatever it is.
                    PreferenceHub.getInstance(context).getConfig().setSelectedCategoryId(0L);

                    confirmDelete(categories.get(position));
                }
            });

            return contentView;
        }

        private void confirmDelete(final Tally category) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
            builder.setMessage(context.getResources().getString(R.string.theCategoryWillBeDeleted));
            builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // remove(Object) drops the first element equal to category. The store delete
                    // follows, then the views update.
                    categories.remove(category);

                    database.open();
                    database.deleteCategory(category);
                    database.close();
                    notifyDataSetChanged();
                    // The static fields are updated only after the store delete has run.
                    lastAction = 2;
                    deletedCategoryId = category.getId();
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.create().show();
        }

        /**
         * index must be valid for categories, otherwise List.set throws before the store is
         * touched.
         */
        public void setCategoryAt(int index, Tally category) {
            categories.set(index, category);
            database.open();
            database.updateCategory(category);
            database.close();
            notifyDataSetChanged();
        }

        /**
         * Unlike the fragment's addCategory, the label is stored as given, without truncation.
         */
        public void addCategory(String label) {
            Tally tally = new Tally();
            tally.setTitle(label);
            categories.add(tally);
            database.open();
            database.insertCategory(tally);
            database.close();
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            if (categories.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else emptyView.setVisibility(View.GONE);
        }
    }
}
