/*
 * Edits one existing approval flow, identified by the node_name_id extra. On start it fetches the
 * flow's detail and shows name, steps, notice person, departments and applicable request types,
 * keeping their ids and names in string fields. Name and steps are edited in child screens whose
 * results trigger a reload. Notice person and departments come back as key/val extras, and types
 * are picked in a dialog backed by a list loaded once after the first detail load. The done button
 * sends departments, notice person and types to the server, and delete asks for confirmation
 * first; both close the screen with RESULT_OK on success.
 */
package com.talvalor.officeeight.activity.mine.approval_flow;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talvalor.officeeight.R;
import com.talvalor.officeeight.application.BaseActivity;
import com.talvalor.officeeight.util.JsonUtil;
import com.talvalor.officeeight.util.SharedPrefUtil;
import com.talvalor.officeeight.view.mListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**修改审批流程
 */
public class UpdataApprovalFlowActivity extends BaseActivity implements View.OnClickListener
{
    private LinearLayout ly_goback;
    private TextView title, title_right_txt;
    private TextView tv_flow_name, tv_approva_buzhou, tv_notice_per, tv_usedept, tv_use_apply, tv_delete;
    /**
     * Id of the flow being edited; every request made by this screen sends it.
     */
    private String node_name_id = "";
    /**
     * Stays empty until the first successful detail load; LoadData treats a non-empty value as a
     * reload after editing the name or steps.
     */
    String node_name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updata_approval_flow);
        // Read before initView because LoadData, started from there, sends it.
        node_name_id = getIntent().getStringExtra("node_name_id");
        // Must be set before LoadUseType builds MyAdapter from it, which happens only after the
        // asynchronous detail load returns.
        context = this;
        initView();
    }

    /**
     * Initialization views
     */
    private void initView()
    {
        ly_goback = findViewById(R.id.titlebar_left_ll);
        ly_goback.setVisibility(View.VISIBLE);
        title = findViewById(R.id.titlebar_title);
        title.setText("编辑流程");
        title_right_txt = findViewById(R.id.titlebar_right_Txt);
        title_right_txt.setVisibility(View.VISIBLE);
        title_right_txt.setText("完成");

        tv_flow_name = findViewById(R.id.tv_flow_name);
        tv_approva_buzhou = findViewById(R.id.tv_approva_buzhou);
        tv_notice_per = findViewById(R.id.tv_notice_per);
        tv_usedept = findViewById(R.id.tv_usedept);
        tv_use_apply = findViewById(R.id.tv_use_apply);
        tv_delete = findViewById(R.id.tv_delete);

        tv_flow_name.setOnClickListener(this);
        tv_approva_buzhou.setOnClickListener(this);
        tv_notice_per.setOnClickListener(this);
        tv_usedept.setOnClickListener(this);
        tv_use_apply.setOnClickListener(this);
        ly_goback.setOnClickListener(this);
        title_right_txt.setOnClickListener(this);
        tv_delete.setOnClickListener(this);

        // Loading starts only after every view is found, since the response handler writes to
        // these TextViews.
        LoadData();
    }

    /**
     * 刷新流程数据
     */
    private void LoadData()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String url = "http://api.example/apis/examination-node/node-detail";
        params.put("user_id", SharedPrefUtil.getUserID());
        params.put("company_id", SharedPrefUtil.getCompID());
        params.put("node_name_id", node_name_id);
        // The dialog covers the screen until a callback dismisses it; both callbacks dismiss it
        // first, so a parse failure still removes it.
        final ProgressDialog dlg = ProgressDialog.show(this, "", "请稍等");
        client.post(url, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                dlg.dismiss();
                try
                {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    if (JsonUtil.isSuccess(obj))
                    {
                        JSONObject result = obj.getJSONObject("result");
                        boolean reload = !"".equals(node_name); // 改名称、改步骤后的重载：未提交的通知人、部门、类型不覆盖

                        // org.json getString throws JSONException when a key is missing, which
                        // skips every later field; an empty name leaves the current text.
                        if (!"".equals(result.getString("node_name"))  && result.getString("node_name")!=null )
                        {
                            tv_flow_name.setText(result.getString("node_name"));
                            node_name = result.getString("node_name");
                        }

                        if (!"".equals(result.getString("buzhou")) && result.getString("buzhou")!= null)
                        {
                            tv_approva_buzhou.setText(result.getString("buzhou"));
                        }
                        // On a reload the method stops here, so notice person, departments and
                        // types picked but not yet submitted survive; this also keeps LoadUseType
                        // from running again.
                        if (reload) return;
                        // Unlike the other fields, tips is applied even when empty, so an empty
                        // server value clears the notice person text.
                        if (result.getString("tips")!= null)
                        {
                            tv_notice_per.setText(result.getString("tips"));
                            noticePersonalName = result.getString("tips");
                        }
                        if (!"".equals(result.getString("departs")) && result.getString("departs")!= null)
                        {
                            tv_usedept.setText(result.getString("departs"));
                            useDeptarName = result.getString("departs");
                        }
                        if (!"".equals(result.getString("bill_types"))&& result.getString("bill_types") != null)
                        {
                            tv_use_apply.setText(result.getString("bill_types"));
                            useTypeName = result.getString("bill_types");
                        }
                        // The id strings are comma-separated lists paired with the names above;
                        // submitData sends them unchanged.
                        useDeptartIds =  result.getString("departs_id");
                        noticePersonalId = result.getString("zhihui_id");
                        useTypeIds = result.getString("bill_types_id");
                        if (adapter == null) LoadUseType(); // 类型列表按本流程的类型打勾，须在流程数据之后加载
                    } else
                    {
                        // The server reported a failure; JsonUtil shows its message.
                        JsonUtil.toastWrongMsg(UpdataApprovalFlowActivity.this, obj);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                dlg.dismiss();
                Toast.makeText(UpdataApprovalFlowActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 点击事件
     *
     * @param view
     */
    @Override
    public void onClick(View view)
    {
        // One Intent is built per click; only the branches that start an activity use it.
        Intent intent = new Intent();
        switch (view.getId())
        {
            case R.id.tv_flow_name:
                //跳转：修改流程名称
                intent.putExtra("flag", "1");
                intent.putExtra("node_name_id", node_name_id);
                intent.putExtra("node_name", node_name);
                intent.setClass(this, AddApprovalFlowNameActivity.class);
                // Request code 300 is shared with the steps screen; either result reloads the flow
                // from the server rather than reading extras.
                startActivityForResult(intent, 300);
                break;
            case R.id.tv_approva_buzhou:
                //跳转：修改审批步骤
                intent.putExtra("flag", "1");
                intent.putExtra("node_name_id", node_name_id);
                intent.setClass(this, AddApprovalPersonalActivity.class);
                startActivityForResult(intent, 300);
                break;
            case R.id.tv_notice_per:
                //跳转：修改通知人
                intent.putExtra("flag", "1");
                intent.putExtra("noticePersonalId", noticePersonalId);
                intent.putExtra("noticePersonalName", noticePersonalName);
                intent.setClass(this, ChooseNoticepersonalActivity.class);
                // Code 400 returns the chosen people as key/val extras, which onActivityResult
                // handles.
                startActivityForResult(intent, 400);
                break;
            case R.id.tv_usedept:
                //跳转：修改流程适用部门
                intent.putExtra("useDeptartIds", useDeptartIds);
                intent.putExtra("useDeptarName", useDeptarName);
                intent.setClass(this,ChooseUseDepartActivity.class);
                // Code 500 returns departments as key/val extras, the same way as code 400.
                startActivityForResult(intent,500);
                break;
            case R.id.tv_use_apply:
                //修改流程适用申请
                typeDialog();
                break;
            case R.id.titlebar_left_ll:
                // Leaving without saving still returns RESULT_OK, the same result as a successful
                // save or delete.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.titlebar_right_Txt:
                //完成按钮，先检查本次修改时候有漏选，若无提交数据
                if (TextUtils.isEmpty(tv_usedept.getText().toString().trim()))
                {
                    toast("适用部门不能为空！");
                }
                else if (TextUtils.isEmpty(tv_use_apply.getText().toString().trim()))
                {
                    toast("适用类型不能为空！");
                }
                else
                {
                    submitData();
                }
                break;
            case R.id.tv_delete:
                //删除本流程，默认删除的是NodeName
                dialogDelete();
                break;
        }
    }

    /**
     * 删除审批流程弹框
     */
    private void dialogDelete()
    {
        View view = View.inflate(this, R.layout.dialog_del, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        Button tv_left = view.findViewById(R.id.tv_left);
        Button tv_right = view.findViewById(R.id.tv_right);
        tv_title.setText("确定删除吗");

        final Dialog dialog = new Dialog(this, R.style.friend_dialog);
        dialog.setContentView(view);
        dialog.show();
        tv_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.cancel();
            }
        });
        tv_right.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The dialog closes immediately; deleteData shows its own progress dialog and
                // finishes the activity only on success.
                deleteData();
                dialog.cancel();
            }
        });
    }

    /**
     * 删除节点
     */
    private void deleteData()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String url = "http://api.example/apis/examination-node/delete-node-name";
        params.put("node_name_id", node_name_id);
        params.put("user_id", SharedPrefUtil.getUserID());
        params.put("company_id", SharedPrefUtil.getCompID());
        final ProgressDialog dlg = ProgressDialog.show(this, "", "请稍等");
        // Unlike the detail load, delete and modify are sent as GET with the same user and company
        // ids.
        client.get(url, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                dlg.dismiss();
                try
                {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    if (JsonUtil.isSuccess(obj))
                    {
                        // Closes with RESULT_OK, the same result as a save.
                        setResult(RESULT_OK);
                        finish();
                    } else
                    {
                        JsonUtil.toastWrongMsg(UpdataApprovalFlowActivity.this, obj);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                dlg.dismiss();
                toast("请检查网络");
            }
        });
    }

    /**
     * 提交所有的数据
     * 部门，申请类型，通知人
     */
    private void submitData()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String url = "http://api.example/apis/examination-node/modify-node";
        params.put("user_id", SharedPrefUtil.getUserID());
        params.put("company_id", SharedPrefUtil.getCompID());
        params.put("node_name_id", node_name_id);
        // Name and steps are not sent here; only departments, notice person and types go out, as
        // comma-separated id strings.
        params.put("departments",  useDeptartIds);
        params.put("zhihui_id", noticePersonalId);
        params.put("types", useTypeIds);
        final ProgressDialog dlg = ProgressDialog.show(this, "", "请稍等");
        client.get(url, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                dlg.dismiss();
                try
                {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    if (JsonUtil.isSuccess(obj))
                    {
                        setResult(RESULT_OK);
                        finish();
                    } else
                    {
                        JsonUtil.toastWrongMsg(UpdataApprovalFlowActivity.this, obj);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                dlg.dismiss();
                toast("请检查网络");
            }
        });
    }

    /**
     * List of the most recently opened type dialog; it stays null until typeDialog first runs.
     */
    mListView lv;
    /**
     * Set in onCreate and used to build MyAdapter.
     */
    Context context;
    /**
     * Null until the type list loads; if typeDialog runs before that, the dialog shows an empty
     * list.
     */
    MyAdapter adapter;

    /**
     * 选择适用类型对话框
     */
    private void typeDialog()
    {
        View view = View.inflate(this, R.layout.dialog_flow_tyep, null);
        lv = view.findViewById(R.id.lv);
        // Every opening reuses the same adapter and selection state, so checks made earlier
        // persist until submit.
        lv.setAdapter(adapter);
        TextView tv_complete = view.findViewById(R.id.tv_complete);
        final Dialog dialog = new Dialog(this, R.style.friend_dialog);
        dialog.setContentView(view);
        dialog.show();
        tv_complete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With nothing selected, the previous text and useTypeIds stay as they were, so
                // the types cannot be cleared from here.
                if (type_IDs.size() != 0)
                {
                    // Ids and names are joined in the order they were checked, e.g. type_IDs
                    // ["3","7"] and type_names ["A","B"] give useTypeIds "3,7" and the text "A,B".
                    String keys = type_IDs.get(0), vals = type_names.get(0);
                    for (int i = 1; i < type_IDs.size(); i++)
                    {
                        keys += "," + type_IDs.get(i);
                        vals += "," + type_names.get(i);
                    }
                    // Only the text and useTypeIds change; useTypeName keeps its loaded value.
                    tv_use_apply.setText(vals);
                    useTypeIds = keys;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Ids and names of the checked types, kept in parallel and in the order they were checked.
     */
    List<String> type_IDs = new ArrayList<>();
    List<String> type_names = new ArrayList<>();
    /**
     * Positions in typeList that are checked; getView reads it to set each checkbox.
     */
    HashMap<Integer, Boolean> state = new HashMap<>();
    /**
     * After dealData, this is keyed by the numeric type id of each checked type.
     */
    HashMap<Integer, Boolean> stateDept = new HashMap<>();
    /**
     * Replaced by the parsed server list; MyAdapter is given this same list.
     */
    List<Item> typeList = new ArrayList<>();

    /**
     * Fetches every bill type for the company, then marks the flow's current types through
     * dealData.
     */
    private void LoadUseType()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String url = "http://api.example/apis/examination-node/bill-type-list";
        params.put("user_id", SharedPrefUtil.getUserID());
        params.put("company_id", SharedPrefUtil.getCompID());
        client.post(url, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                try
                {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    if (JsonUtil.isSuccess(obj))
                    {
                        // fastjson maps each array element onto Item by its name and type fields.
                        typeList = JSON.parseArray(obj.getString("result"), Item.class);
                        adapter = new MyAdapter(context, typeList);
                        dealData(lv);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                // The error body is read as JSON with a message field; a null or non-JSON body
                // throws and is only printed.
                try
                {
                    String msg = new JSONObject(new String(responseBody)).getString("message");
                    toast(msg);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Seeds the selection from the flow's saved types. Example: useTypeIds "2,5", useTypeName
     * "A,B" and typeList types "1","2","5" give type_IDs [2,5], type_names [A,B], state {1,2} and
     * stateDept {2,5}.
     */
    private void dealData(mListView lv)
    {
        String[] idStr = useTypeIds.split(",");
        String[] nameStr = useTypeName.split(",");
        // Splitting an empty string yields one empty element, so these checks keep an empty id or
        // name out of the lists.
        if (!"".equals(useTypeIds))
        {
            for (int i = 0; i < idStr.length; i++)
            {
                type_IDs.add(idStr[i]);
            }
        }
        if (!"".equals(useTypeName))
        {
            for (int i = 0; i < nameStr.length; i++)
            {
                type_names.add(nameStr[i]);
            }
        }

        // Matching compares the type string of each item with each saved id.
        for (int i = 0; i < typeList.size(); i++)
        {
            for (int j = 0; j < idStr.length; j++)
            {
                if (idStr[j].equals(typeList.get(i).type))
                {
                    state.put(i, true);
                }
            }
            // Integer.parseInt throws NumberFormatException for a non-numeric type, which
            // LoadUseType's handler catches.
            stateDept.put(Integer.parseInt(typeList.get(i).type), true);
        }
        // A second pass drops every type that the first pass did not mark, leaving only the
        // checked ids in stateDept.
        for (int i = 0; i < typeList.size(); i++)
        {
            if (state.get(i) == null)
            {
                stateDept.remove(Integer.parseInt(typeList.get(i).type));
            }
        }
        lv.setAdapter(adapter);
    }

    /**
     * One bill type from the server: its display name and the id string carried in useTypeIds.
     */
    public static class Item
    {
        public String name;
        public String type;
    }

    /**
     * Current selections as comma-separated ids and display names; they are set by LoadData, child
     * results and the type dialog, and read by submitData and the pickers.
     */
    String useDeptartIds = "";
    String useDeptarName ="";
    String noticePersonalId ="";
    String noticePersonalName="";
    String useTypeIds = "";
    String useTypeName = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen changes nothing.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // The flow is fetched again instead of reading extras; local picks survive because
                // node_name is already set.
                case 300:
                    LoadData();
                    break;
                case 400:
                    // A null Intent leaves the previous selection in place.
                    if (data != null)
                    {
                        noticePersonalId = data.getStringExtra("key");
                        noticePersonalName = data.getStringExtra("val");
                        tv_notice_per.setText(noticePersonalName);
                    }
                    break;
                case 500:
                    if (data != null)
                    {
                        useDeptartIds = data.getStringExtra("key");
                        useDeptarName = data.getStringExtra("val");
                        tv_usedept.setText(useDeptarName);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lists the bill types with a checkbox each; checking or unchecking updates state, type_IDs
     * and type_names directly.
     */
    public class MyAdapter extends BaseAdapter
    {
        Context mContext;
        List<Item> mList;

        MyAdapter(Context context, List<Item> list)
        {
            super();
            this.mList = list;
            this.mContext = context;
        }

        /**
         * Empties the shared list, which is typeList itself when the adapter is built by
         * LoadUseType, and notifies through the outer adapter field.
         */
        public void clear()
        {
            mList.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public Object getItem(int i)
        {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup)
        {
            final ViewHolder holder;
            // Reads typeList rather than mList; both refer to the same list after LoadUseType.
            final Item item = typeList.get(position);
            if (view == null)
            {
                // The row layout has extra views; only the name and checkbox are filled and
                // tv_dept is hidden.
                view = LayoutInflater.from(mContext).inflate(R.layout.item_add_pos_per, null);
                holder = new ViewHolder();
                holder.tv_dept = view.findViewById(R.id.item_tv_dept);
                holder.tv_name = view.findViewById(R.id.item_tv_name);
                holder.tv_pos = view.findViewById(R.id.item_tv_pos);
                holder.cb = view.findViewById(R.id.item_cb);
                holder.item_ll = view.findViewById(R.id.item_ll);
                view.setTag(holder);
            } else
            {
                holder = (ViewHolder) view.getTag();
            }

            holder.tv_dept.setVisibility(View.GONE);
            holder.tv_name.setText(item.name);
            // The checkbox follows state by position, so a recycled row shows the correct value.
            holder.cb.setChecked(state.get(position) != null);

            // The listener is replaced on every bind, so it captures this row's position and item.
            holder.item_ll.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (holder.cb.isChecked())
                    {
                        holder.cb.setChecked(false);
                        // List.remove(Object) drops the first equal entry, so ids and names stay
                        // paired as long as each is unique.
                        type_IDs.remove(item.type);
                        type_names.remove(item.name);
                        state.remove(position);
                    } else
                    {
                        holder.cb.setChecked(true);
                        state.put(position, true);
                        type_names.add(item.name);
                        type_IDs.add(item.type);
                    }
                }
            });
            return view;
        }
    }

    /**
     * Caches the row views so getView avoids repeated findViewById calls.
     */
    private static class ViewHolder
    {
        TextView tv_dept, tv_name, tv_pos;
        LinearLayout item_ll;
        CheckBox cb;
    }
}
