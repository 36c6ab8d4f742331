/*
 * A shared multi-select list of staff or departments. Subclasses fill ids from their intent and
 * call loadList, and each tap on a row toggles that row's id. The adapter reads list and ids on
 * every bind, so any change to either is followed by notifyDataSetChanged. By default complete
 * returns the ticked ids and names to the caller as comma-joined extras.
 */
package com.talvalor.officeeight.activity.mine.approval_flow;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.talvalor.officeeight.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 勾选列表（人员、部门）：item_add_pos_per 一项一行，按勾选的先后记下 id
 */
public abstract class ChooseListActivity extends FlowBaseActivity {

	/**
	 * Rows from the last loadList reply; the whole list is replaced on each load.
	 */
	List<Item> list = new ArrayList<>();
	/**
	 * Ticked ids in the order they were ticked. It may hold ids that are not in list, for example
	 * preset ids before the list arrives.
	 */
	List<String> ids = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_list);
		ListView lv = findViewById(R.id.lv);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener((parent, view, position, id) -> {
			String itemId = list.get(position).id;
			// remove returns false when the id was absent, so one call both unticks and decides
			// whether to append. Re-ticking moves an id to the end: with ids [11], tapping 14, 12
			// and then 11 leaves [14, 12].
			if (!ids.remove(itemId)) {
				ids.add(itemId);
			}
			adapter.notifyDataSetChanged();
		});
	}

	/**
	 * 加载列表：staff-list 或 depart-list
	 */
	protected void loadList(String api) {
		post(api, new RequestParams(), obj -> {
			// The field is reassigned rather than filled, which works because the adapter and the
			// click handler look up list each time.
			list = JSON.parseArray(obj.getString("result"), Item.class);
			adapter.notifyDataSetChanged();
		});
	}

	static List<String> split(String ids) {
		// Null or empty gives an empty list. The copy into an ArrayList is needed because
		// Arrays.asList is fixed-size and the click handler adds and removes ids; "3,1" becomes
		// [3, 1].
		return TextUtils.isEmpty(ids) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split(",")));
	}

	/**
	 * 返回勾选结果：key 为 id，val 为名称，都用逗号隔开
	 */
	@Override
	protected void complete() {
		// The outer loop runs over ids, so both extras follow tick order, and ids with no matching
		// row are dropped. With ids [12, 13] the result is key "12,13" and val holding the two
		// names in that same order.
		List<String> keys = new ArrayList<>();
		List<String> vals = new ArrayList<>();
		for (String id : ids) {
			for (Item item : list) {
				if (item.id.equals(id)) {
					keys.add(id);
					vals.add(item.name);
				}
			}
		}
		Intent intent = new Intent();
		intent.putExtra("key", TextUtils.join(",", keys));
		intent.putExtra("val", TextUtils.join(",", vals));
		setResult(RESULT_OK, intent);
		finish();
	}

	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The row position serves as the item id.
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_add_pos_per, viewGroup, false);
			}
			Item item = list.get(position);
			((TextView) view.findViewById(R.id.item_tv_dept)).setText(item.depart);
			((TextView) view.findViewById(R.id.item_tv_name)).setText(item.name);
			((TextView) view.findViewById(R.id.item_tv_pos)).setText(item.position);
			((CheckBox) view.findViewById(R.id.item_cb)).setChecked(ids.contains(item.id));
			return view;
		}
	};

	/**
	 * Filled by fastjson from the objects in the reply's result array, matching fields by name.
	 */
	public static class Item {
		public String id;
		public String name;
		public String depart;
		public String position;
	}
}
