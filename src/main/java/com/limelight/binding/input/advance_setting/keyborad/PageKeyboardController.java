/*
 * Runs a keyboard-layout library page inside the super-page system. It inflates the page, wires
 * the three tab labels and the search box, and fills a grid with KeyboardItem lists, taken from
 * the local config database on tab 2 and from KeyboardService on tabs 0 and 1. currentPage is the
 * shared state: tab clicks set it, refresh recolors the labels from it, and loadData and search
 * read it to pick the source. Item taps come back through the adapter callbacks, which open a
 * preview, import a remote config and record its id in shared preferences, or upload a local
 * config for a logged-in user. Network callbacks post to the Activity's UI thread before touching
 * views or showing toasts.
 */
package com.limelight.binding.input.advance_setting.keyborad;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.limelight.LimeLog;
import com.limelight.R;
import com.limelight.binding.input.advance_setting.ControllerManager;
import com.limelight.binding.input.advance_setting.superpage.SuperPageLayout;
import com.limelight.moonlight.base.UserManager;
import com.limelight.moonlight.model.adapter.KeyboardItem;
import com.limelight.moonlight.service.KeyboardService;
import com.limelight.moonlight.ui.adapter.KeyboardIAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the listener for every KeyboardIAdapter built here, and each adapter is given the page
 * number it was built for.
 */
public class PageKeyboardController implements KeyboardIAdapter.OnClickListener {

    private SuperPageLayout pageKeyboard;
/** 返回按钮 */
    private TextView key_library_goback;
/** 推荐 */
    private TextView key_library_suggest;
/** 广场 */
    private TextView key_library_share;
/** 我的 */
    private TextView key_library_my;
/** 搜索 */
    private EditText et_search;
/** 列表 */
    GridView key_library_list;
/** 上个页面 */
    private SuperPageLayout prePage;
/** 总控制器 */
    ControllerManager controllerManager;
/** App context */
    Context context;
/** 按键配置管理服务 */
    private KeyboardService keyboardService=new KeyboardService();
/** 当前页面：0：推荐，1：广场，2：我的 */
    int currentPage = 0;
    private int currentSelect = 0;
    KeyboardIAdapter keyboardIAdapter;

    public PageKeyboardController(ControllerManager controllerManager,Context context){
        prePage = (SuperPageLayout) LayoutInflater.from(context).inflate(R.layout.page_window, null);
        this.controllerManager=controllerManager;
        this.context=context;
        pageKeyboard = (SuperPageLayout) LayoutInflater.from(context).inflate(R.layout.page_key_library, null);
        key_library_list = pageKeyboard.findViewById(R.id.key_library_list);
        key_library_goback = pageKeyboard.findViewById(R.id.key_library_goback);
        key_library_suggest = pageKeyboard.findViewById(R.id.key_library_suggest);
        key_library_share = pageKeyboard.findViewById(R.id.key_library_share);
        key_library_my = pageKeyboard.findViewById(R.id.key_library_my);
        et_search=pageKeyboard.findViewById(R.id.et_search);
        // Runs only after all view lookups, because loadData sets the adapter on key_library_list.
        // With currentPage still 0, this starts a remote search with an empty keyword.
        loadData();
        registerClickEvent();
    }

    private void loadData(){
        // The "my" tab lists the whole local set. That matches search("") on this tab, since every
        // name contains the empty string.
        if(currentPage==2){
            List<KeyboardItem> keyboardItems =controllerManager.getSuperConfigDatabaseHelper().getMyKeyboardList();
            keyboardIAdapter=new KeyboardIAdapter(context,keyboardItems,this, currentPage);
            key_library_list.setAdapter(keyboardIAdapter);
        }else{
            search("");
        }
    }
    private void registerClickEvent() {
        key_library_goback.setOnClickListener(v -> returnPrePage());
        key_library_suggest.setOnClickListener(v  ->
        {
            // Each tab click sets currentPage first, because refresh and loadData both read it.
            // Text already typed in et_search is not reapplied: the tab reloads with an empty
            // keyword, and clicking the active tab simply reloads it.
            currentPage=0;
            refresh();
            loadData();
        });
        key_library_share.setOnClickListener(v  ->
        {
            currentPage=1;
            refresh();
            loadData();
        });
        key_library_my.setOnClickListener(v -> {
            currentPage=2;
            refresh();
            loadData();
        });
        // Returning false leaves the editor action unconsumed, so the default handling still runs.
        et_search.setOnEditorActionListener((v,actionId,event)->{
            String keyword=et_search.getText().toString();
            LimeLog.debug("[INFO] 搜索内容："+keyword);
            search(keyword);
            return false;
        });
    }

    /**
     * The "my" tab filters the local database by name. Other tabs ask the service; both callbacks
     * post to the UI thread before touching views, so context must be an Activity, or the cast
     * throws. Each result replaces the adapter rather than appending to it, unless the user has
     * left the tab it was asked for.
     */
    private void search(String keyword){
        if (currentPage == 2) {
            List<KeyboardItem> mine = new ArrayList<>();
            for (KeyboardItem item : controllerManager.getSuperConfigDatabaseHelper().getMyKeyboardList()) {
                // This is a case-sensitive substring match on the name, so an empty keyword keeps
                // every item.
                if (item.getName().contains(keyword)) {
                    mine.add(item);
                }
            }
            keyboardIAdapter = new KeyboardIAdapter(context, mine, this, currentPage);
            key_library_list.setAdapter(keyboardIAdapter);
            return;
        }
        // The tab is captured so the callback can compare it with currentPage later. Example:
        // switching 0 to 1 and back to 0 before both tab-0 replies land lets both pass the check,
        // and whichever arrives last fills the grid.
        int page = currentPage;
        keyboardService.getKeyboardList(keyword, page, new KeyboardService.KeyboardItemCallback() {
            @Override
            public void onSuccess(List<KeyboardItem> keyboards) {
                ((Activity)context).runOnUiThread(() -> {
                    if (page != currentPage) {
                        return;
                    }
                    keyboardIAdapter=new KeyboardIAdapter(context,keyboards,PageKeyboardController.this, page);
                    key_library_list.setAdapter(keyboardIAdapter);
                });
            }

            @Override
            public void onFailure(String errorMessage) {
                ((Activity)context).runOnUiThread(() -> {
                    // On failure the grid keeps its previous adapter, and the toast shows even if
                    // the user has since changed tabs.
                    Toast.makeText(context,errorMessage,Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    public void refresh(){
        // Highlights the active tab with tv_clicked and the rest with tv_default. Any value other
        // than 0 or 1 highlights the "my" tab.
        if (currentPage==0){
            key_library_suggest.setTextColor(context.getResources().getColor(R.color.tv_clicked));
            key_library_share.setTextColor(context.getResources().getColor(R.color.tv_default));
            key_library_my.setTextColor(context.getResources().getColor(R.color.tv_default));
        }
        else if (currentPage==1){
            key_library_suggest.setTextColor(context.getResources().getColor(R.color.tv_default));
            key_library_share.setTextColor(context.getResources().getColor(R.color.tv_clicked));
            key_library_my.setTextColor(context.getResources().getColor(R.color.tv_default));
        }
        else{
            key_library_suggest.setTextColor(context.getResources().getColor(R.color.tv_default));
            key_library_share.setTextColor(context.getResources().getColor(R.color.tv_default));
            key_library_my.setTextColor(context.getResources().getColor(R.color.tv_clicked));
        }
    }


    public void open() {
        // Shows this page, then installs its return listener. Leaving the page refreshes the
        // controller manager's layout and switches the super-page controller to its empty page.
        controllerManager.getSuperPagesController().openNewPage(pageKeyboard);
        pageKeyboard.setPageReturnListener(new SuperPageLayout.ReturnListener() {

            @Override
            public void returnCallBack() {
                // 修改布局信息
                controllerManager.refreshLayout();
                // 打开页面
                controllerManager.getSuperPagesController().openNewPage(controllerManager.getSuperPagesController().getPageNull());
            }
        });
    }


    public void returnPrePage() {
        // The back button goes to the super menu page through the controller manager, not to
        // prePage.
        controllerManager.getPageSuperMenuController().open();
    }

    public SuperPageLayout getPageKeyboard() {
        return pageKeyboard;
    }

    @Override
    public void onClickListener(KeyboardItem item,int page) {
        // The page comes from the adapter, not from currentPage. Pages 0 and 1 hold remote items,
        // so the full config is fetched by id before the preview opens. Any other page exports the
        // config from the local database under the same id.
        if(page==0||page==1){
            keyboardService.getKeyboardById(item.getId(), new KeyboardService.KeyboardStringCallback() {
                @Override
                public void onSuccess(String config) {
                    ((Activity)context).runOnUiThread(() -> {
                        controllerManager.getPageWatchKeyboardController().open(config);
                    });
                }
                @Override
                public void onFailure(String error) {
                    ((Activity)context).runOnUiThread(() -> {
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }else{
            controllerManager.getPageWatchKeyboardController().open((controllerManager.getSuperConfigDatabaseHelper().exportConfig(item.getId())));
        }

    }

    @Override
    public void onClickUsedListener(KeyboardItem item) {
        // The config is fetched from the service whatever the tab, then imported into the local
        // database on the UI thread.
        keyboardService.getKeyboardById(item.getId(), new KeyboardService.KeyboardStringCallback() {
            @Override
            public void onSuccess(String config) {
                ((Activity)context).runOnUiThread(() -> {
                    Long configId = controllerManager.getSuperConfigDatabaseHelper().importConfig(config);
                    // importConfig reports errors as negative ids: -1 and -2 give a read-failure
                    // toast, and -3 a version-mismatch toast. Any other value is treated as the
                    // new config's id.
                    if(configId == -1 || configId == -2) {
                        Toast.makeText(context, "读取配置文件失败", Toast.LENGTH_SHORT).show();
                    } else if(configId == -3) {
                        Toast.makeText(context, "配置文件版本不匹配", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "导入配置文件成功", Toast.LENGTH_SHORT).show();
                        // Records the imported id under current_config_id in the default shared
                        // preferences. apply writes it asynchronously.
                        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        android.content.SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("current_config_id", configId);
                        edit.apply();
                    }
                });
            }
            @Override
            public void onFailure(String error) {
                ((Activity)context).runOnUiThread(() -> {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                });
            }
        });

    }

    @Override
    public void onClickUploadListener(KeyboardItem item) {
        // The export runs before the login check. A logged-out tap therefore reads the database
        // but sends nothing and shows no message.
        String config=controllerManager.getSuperConfigDatabaseHelper().exportConfig(item.getId());
        if(!UserManager.isLoggedIn()) {return;}
        // Sends the exported config with the item's name and the logged-in user's id. The success
        // toast tells the user the upload awaits review.
        keyboardService.uploadKeyboard(config, item.getName(), UserManager.getUserInfo().getUserId(), new KeyboardService.KeyboardUploadCallback() {
            @Override
            public void onSuccess(Boolean isSuccess) {
                ((Activity)context).runOnUiThread(() -> {
                    Toast.makeText(context, "上传成功，等待审核", Toast.LENGTH_SHORT).show();
                });
            }
            @Override
            public void onFailure(String error) {
                ((Activity)context).runOnUiThread(() -> {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
}
