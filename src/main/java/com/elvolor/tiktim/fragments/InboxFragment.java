/*
 * Shows the task inbox for a date range kept in the config and lets the user filter, sort, open,
 * multi-select and delete tasks. LoadTasksTask reads tasks for the stored range in the background
 * and installs a fresh TaskAdapter. Every data change on that adapter updates the empty text and
 * the toolbar subtitle. Picking a range in the drawer stores it, rebuilds the title and reloads.
 * ShowTaskFragment reports its outcome through static fields, which onViewCreated applies to the
 * row at selectedPosition. onCreate must run before onViewCreated, since it sets the context,
 * resources and config used by setup.
 */
package com.elvolor.tiktim.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.adapter.TodoCompactAdapter;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.settings.PreferenceHub;
import com.elvolor.tiktim.download.DelayedTask;
import com.elvolor.tiktim.views.TiktimListView;

import java.util.ArrayList;
import java.util.List;

public class InboxFragment extends Fragment {
	/**
	 * Set once the one-time setup in onViewCreated has run. Together with the kept rootView, it
	 * stops listeners and the first load from being installed again when the view is recreated.
	 */
	public boolean viewInitialized = false;
	public static boolean isCreated = false;
	@SuppressLint("StaticFieldLeak")
	public static DrawerLayout drawerLayout = null;
	/**
	 * Row index of the task last opened, so onViewCreated can remove or replace that row when
	 * ShowTaskFragment reports back.
	 */
	private int selectedPosition;
	private Context context;
	private android.support.v7.app.AppCompatActivity activity;
	private TiktimListView taskList;
	private SwipeRefreshLayout swipeRefresh;
	private TextView emptyText;
	/**
	 * Replaced by a new TaskAdapter after every finished load and null until the first load ends,
	 * which onOptionsItemSelected checks.
	 */
	private TaskAdapter adapter;
	private SettingsActivity settings;
	private PreferenceHub dataManager;
	private Resources resources;
	private View rootView;
	private Toolbar toolbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflateRootView(inflater, container);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.act_in_box, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// ShowTaskFragment reports back through static fields: 1 appends currentTask, 2 removes
		// the row at selectedPosition and 3 replaces it. This runs before the viewInitialized
		// check, so it also applies when the kept view comes back. onCreate resets resultCode to
		// 0.
		switch (ShowTaskFragment.resultCode) {
			case 1:
				adapter.add(ShowTaskFragment.currentTask);
				break;
			case 2:
				adapter.removeItem(selectedPosition);
				break;
			case 3:
				adapter.replaceItem(selectedPosition, ShowTaskFragment.currentTask);
				break;
		}

		// Clearing both after use makes each result apply only once, so a later recreation of the
		// view does not add or change a row again.
		ShowTaskFragment.resultCode = 0;
		ShowTaskFragment.currentTask = null;

		if (viewInitialized) {
			return;
		}

		viewInitialized = true;
		toolbar = rootView.findViewById(R.id.toolbar);
		toolbar.setTitle(buildTitle());
		activity.setSupportActionBar(toolbar);

		// The navigation arrow follows the layout direction: left for LTR, right otherwise.
		if (new SettingsActivity(context).getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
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

		taskList = rootView.findViewById(R.id.lvTasks);
		emptyText = rootView.findViewById(R.id.tvInbox);
		drawerLayout = rootView.findViewById(R.id.drawer_layout);
		swipeRefresh = rootView.findViewById(R.id.swipe);
		swipeRefresh.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimary));
		// Pull-to-refresh reruns the load with the stored range, and onPostExecute stops the
		// spinner.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new LoadTasksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		ListView categoryList = rootView.findViewById(R.id.lvCategories);
		categoryList.setAdapter(new CategoryAdapter(context));
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				boolean refine = true;

				// Positions map to stored ranges in the order CategoryAdapter lists its labels: 0
				// is all (0), 1 is overdue (-1), then 7, 14 and 31. buildTitle reads the same
				// values back, and positions past 4 change nothing.
				switch (position) {
					case 0:
						dataManager.getConfig().setInboxRange(0);
						break;
					case 1:
						dataManager.getConfig().setInboxRange(-1);
						break;
					case 2:
						dataManager.getConfig().setInboxRange(7);
						break;
					case 3:
						dataManager.getConfig().setInboxRange(14);
						break;
					case 4:
						dataManager.getConfig().setInboxRange(31);
						break;
					default:
						refine = false;
				}

				// Example: tapping position 4 stores 31, so the title becomes the inBox string
				// plus " - " plus nextMonth. The drawer then closes through a DelayedTask of 150,
				// and the list reloads for that range.
				if (refine) {
					new DelayedTask(150L) {
						@Override
						public void onDelayElapsed() {
							drawerLayout.closeDrawer(Gravity.START);
						}
					}.execute();

					toolbar.setTitle(buildTitle());
					new LoadTasksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});

		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				selectedPosition = position;

				Bundle bundle = new Bundle();
				// Only the task id is passed on, taken from the Schedule at the tapped position in
				// the current adapter.
				bundle.putLong("id", adapter.getItems().get(position).getId());

				ShowTaskFragment showTask = new ShowTaskFragment();
				showTask.setArguments(bundle);

				AH.showFragment(showTask);
			}
		});

		taskList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

				switch (item.getItemId()) {
					case R.id.selectAll:

						// Select all toggles. If every row is already selected, the press clears
						// the adapter selection and ends the mode instead.
						if (adapter.isAllSelected()) {
							adapter.clearSelection();
							mode.finish();
						} else {
							// The list's own checks follow, so a later tap unchecks a selected row.
							for (int i = 0; i < adapter.getCount(); i++)
								taskList.setItemChecked(i, true);
							adapter.selectAll();
						}

						// The title is the localized count, two spaces, then the selected string,
						// for example "3  selected".
						mode.setTitle(settings.localizeNumber(adapter.getSelectedCount()) + "  " +
								resources.getString(R.string.selected));
						break;
					case R.id.delete:
						confirmDelete(mode);
						break;
				}

				// Returns false for every item, whether handled or not.
				return false;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.list_view_multi_selected, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Ending the mode, by the user or through confirmDelete, clears the adapter's
				// selection.
				adapter.clearSelection();
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// toggleSelected flips the row without looking at checked. The adapter's selection
				// therefore matches the list only while each check change arrives here exactly
				// once.
				adapter.toggleSelected(position);

				mode.setTitle(settings.localizeNumber(adapter.getSelectedCount()) + "  " +
						resources.getString(R.string.selected));
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
		});

		// The first load runs once per fragment, because of the viewInitialized guard above.
		new LoadTasksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// Context, activity, settings, dataManager and resources set here are read by
		// onViewCreated, the adapters and the load task.
		context = getContext();
		activity = (android.support.v7.app.AppCompatActivity) getActivity();
		settings = new SettingsActivity(context);
		dataManager = PreferenceHub.getInstance(context);
		// Language and digit style come from the config, so every count passed to localizeNumber
		// follows them.
		settings.setLanguage(dataManager.getConfig().getLanguage());
		settings.setUseLatinDigits(dataManager.getConfig().isLatinDigitsEnabled());
		isCreated = true;
		resources = context.getResources();

		// ShowTaskFragment Data
		ShowTaskFragment.resultCode = 0;
		ShowTaskFragment.currentTask = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (adapter == null && item.getItemId() != R.id.inbox) { // the first load has not finished
			Toast.makeText(context, resources.getString(R.string.pleaseWait), Toast.LENGTH_SHORT).show();
			return true;
		}
		// Sort items only call setSortOrder on the current adapter, while the inbox item toggles
		// the start drawer. It returns true for every item, so the event is always consumed.
		switch (item.getItemId()) {
			case R.id.date:
				adapter.setSortOrder("date");
				break;
			case R.id.inbox:
				if (drawerLayout.isDrawerOpen(Gravity.START)) {
					drawerLayout.closeDrawer(Gravity.START);
				} else {
					drawerLayout.openDrawer(Gravity.START);
				}
				break;
			case R.id.name:
				adapter.setSortOrder("name");
				break;
			case R.id.priority:
				adapter.setSortOrder("priority");
				break;
		}

		return true;
	}

	/**
	 * Inflates only on the first call and returns the same view afterwards. The view, its
	 * listeners and its list therefore survive the fragment's view being destroyed and recreated.
	 */
	public View inflateRootView(LayoutInflater inflater, ViewGroup container) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.pages_fragment_inbox_main, container, false);
		}

		return rootView;
	}

	/**
	 * Example: range 14 gives inBox + " - " + next2Week. A range outside the five cases leaves
	 * only the inBox string followed by " - ".
	 */
	private String buildTitle() {
		String title = resources.getString(R.string.inBox) + " - ";

		switch (dataManager.getConfig().getInboxRange()) {
			case 0:
				title += resources.getString(R.string.all);
				break;
			case 7:
				title += resources.getString(R.string.nextWeek);
				break;
			case 14:
				title += resources.getString(R.string.next2Week);
				break;
			case 31:
				title += resources.getString(R.string.nextMonth);
				break;
			case -1:
				title += resources.getString(R.string.overdue);
				break;
		}

		return title;
	}

	/**
	 * Returns true only when isDrawerOpen(START) held and closeDrawer(START) was then called.
	 */
	public boolean closeDrawerIfOpen() {
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
			return true;
		}

		return false;
	}

	/**
	 * Drawer rows for the five ranges. Their order must match the position switch in
	 * onViewCreated.
	 */
	private class CategoryAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> categories;

		CategoryAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			categories = new ArrayList<>();
			categories.add(resources.getString(R.string.all));
			categories.add(resources.getString(R.string.overdue));
			categories.add(resources.getString(R.string.nextWeek));
			categories.add(resources.getString(R.string.next2Week));
			categories.add(resources.getString(R.string.nextMonth));
		}

		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position itself and getItemId returns 0. The click listener
			// relies on position alone.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call without reusing convertView. The holder exists only
			// for this call.
			convertView = inflater.inflate(R.layout.adapter_list_view_inbox_categories, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.titleView = convertView.findViewById(R.id.tvTitle);
			viewHolder.titleView.setText(categories.get(position));

			return convertView;
		}

		private class ViewHolder {
			TextView titleView;
		}
	}

	/**
	 * Loads the tasks for the stored inbox range off the UI thread and shows them in a new
	 * adapter.
	 */
	private class LoadTasksTask extends AsyncTask {
		private TaskDao database;
		private List<Schedule> tasks;

		LoadTasksTask() {
			// The TaskDao is created on the thread that constructs the task, then reopened in
			// onPreExecute before the background read.
			database = new TaskDao(context);
		}

		protected Object doInBackground(Object... args) {
			// The range is read when the background step runs, so a range stored just before
			// execution is the one used.
			tasks = database.listTasksByRange(dataManager.getConfig().getInboxRange());

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			database.reopen();
		}

		@Override
		protected void onPostExecute(Object result) {
			database.notifyPendingCount();

			// Each finished load replaces the previous adapter, and its selection, with a new one
			// sorted by applySort before it is attached. When several loads overlap on the thread
			// pool, the last to finish sets the list.
			adapter = new TaskAdapter(context,
					R.layout.adapter_list_view_tasks_inbox, tasks);
			adapter.applySort();
			taskList.setAdapter(adapter);

			// Stops the spinner after every load, including loads not started by a pull.
			swipeRefresh.setRefreshing(false);
		}
	}

	/**
	 * Yes deletes the adapter's selected rows and then ends the mode, which clears the selection
	 * through onDestroyActionMode. No only closes the dialog and leaves the mode active.
	 */
	private void confirmDelete(final ActionMode mode) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
		builder.setMessage(resources.getString(R.string.areYouSure));
		builder.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				adapter.deleteSelected();
				mode.finish();
			}
		});
		builder.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		builder.create().show();
	}

	/**
	 * Every data change on this adapter also refreshes the empty text and the toolbar subtitle
	 * from getCount.
	 */
	private class TaskAdapter extends TodoCompactAdapter {
		TaskAdapter(Context context, int layoutResourceId, List<Schedule> objects) {
			super(context, layoutResourceId, objects);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			try {
				setEmptyVisibility(getCount());
				updateSubtitle(getCount());
			} catch (Exception e) {
				// failures while updating the header are ignored
			}
		}
	}

	/**
	 * The empty text is visible only when the count is 0.
	 */
	private void setEmptyVisibility(int items) {
		if (items == 0) {
			emptyText.setVisibility(View.VISIBLE);
		} else {
			emptyText.setVisibility(View.GONE);
		}
	}

	/**
	 * Example: 0 gives nothingToDo, 1 gives localized "1" plus thingToDo, and 5 gives localized
	 * "5" plus thingsToDo.
	 */
	private void updateSubtitle(int items) {
		String subtitle;

		if (items == 0) {
			subtitle = resources.getString(R.string.nothingToDo);
		} else if (items == 1) {
			subtitle = settings.localizeNumber(1) + " " +
					resources.getString(R.string.thingToDo);
		} else {
			subtitle = settings.localizeNumber(items) + " " +
					resources.getString(R.string.thingsToDo);
		}

		toolbar.setSubtitle(subtitle);
	}
}
