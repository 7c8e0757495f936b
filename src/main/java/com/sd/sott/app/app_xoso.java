package com.sd.sott.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sd.sott.R;
import com.sd.sott.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search over the store's apps. The result list, its rows, the icon loader and the tap that opens
 * apk are the category list's own, from app.
 */
public class app_xoso extends app {
    private EditText etKeyword;
    private Button btnSearch;
    private String keyword = "";

    @Override
    void initScreen() {
        setContentView(R.layout.app_xoso);
        initList();
        emptyText = "没有找到相关应用";
        etKeyword = (EditText) findViewById(R.id.etKeyword);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new SearchClickListener());
    }

    /**
     * The apps whose name holds the keyword, ignoring case, in the store's order.
     */
    @Override
    JSONArray loadApps() throws Exception {
        JSONArray apps = api.getInstance().getFullResponse().getJSONArray("apps");
        JSONArray result = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject appObj = apps.getJSONObject(i);
            if (appObj.optString("name", "").toLowerCase().contains(keyword)) {
                result.put(appObj);
            }
        }
        return result;
    }

    class SearchClickListener implements View.OnClickListener {
        private final app_xoso activity = app_xoso.this;

        @Override
        public void onClick(View v) {
            String text = activity.etKeyword.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(activity, "请输入要搜索的应用名称", Toast.LENGTH_SHORT).show();
                return;
            }
            activity.keyword = text.toLowerCase();
            activity.new LoadAppTask().execute();
        }
    }
}
