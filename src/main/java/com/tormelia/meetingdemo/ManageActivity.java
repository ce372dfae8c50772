/*
 * Lets the user manage the images and slide files kept for this device on the file server at
 * TcpClient.serverIp, then closes. onCreate starts a background thread whose loadData fetches the
 * server's image list over HTTP into mediaList and allMedia, and scans external storage for .ppt
 * and .pptx files; the grid and the list are set up on the UI thread once each is ready. The
 * update button either uploads the one selected slide file, or works out which server images were
 * removed, posts their names for deletion and then uploads newly picked local images from
 * uploadIndex on. Each path that finishes the screen restores SensorServices.showResult if
 * onCreate consumed it and sets TcpServices.connected.
 */
package com.tormelia.meetingdemo;

import android.animation.Animator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.ScreenUtils;
import com.tormelia.meetingdemo.Manager.FullyGridLayoutManager;
import com.tormelia.meetingdemo.Services.SensorServices;
import com.tormelia.meetingdemo.Services.TcpServices;

import app.ui.adapter.ImageGridAdapter;
import app.ui.adapter.PptAdapter;
import app.build.model.DeviceState;
import app.build.model.PptItem;
import app.net.TcpClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageActivity extends AppCompatActivity {


    /*show image setting*/
    public int rotationCount=1;
    public ImageView loadingImage,updateImage; //加载动画 更新按钮
    public RecyclerView imageList;
    public LinearLayout addLayout;
    public LinearLayout allLayout;
    public ImageGridAdapter adapter;
    /**
     * Images shown in the grid. At first this is the server list; later it is replaced by the
     * picker result, which can mix server URLs with local file paths. The adapter and the picker
     * are both given this list.
     */
    public List<LocalMedia> mediaList = new ArrayList<>();
    /**
     * What the server held when the screen opened, in server order. UpdateValues compares
     * mediaList against it to find deleted images. Only parseImageList adds to it.
     */
    public List<LocalMedia> allMedia = new ArrayList<>();
    public TextView noPptText;
    /**
     * Chooses which branch UpdateValues takes. It is set by the two tab handlers.
     */
    public boolean isPptMode=false;
    public TextView titleText;
    /**
     * True when onCreate found SensorServices.showResult set and cleared it. Each closing path
     * then sets that flag back.
     */
    public boolean restartFromSensor=false;

    /**
     * Opens the image picker with the current grid preselected. Request code 188 must match the
     * case in onActivityResult, which replaces mediaList with the picker's result.
     */
    public ImageGridAdapter.OnAddClickListener mOnAddClickListener= () -> {

        PictureSelector.create(ManageActivity.this)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(30)// 可选择图片的数量
                .imageSpanCount(4)
                .selectionMedia(mediaList)
                .theme(R.style.picture_Sina_style)
                .forResult(188);
        };


    /*show ppt setting*/
    public int uploadIndex;
    public ListView pptList;
    public PptAdapter pptAdapter;
    /**
     * Number of slide files found. ShowPPTList shows the empty notice only when this is zero.
     */
    public int pptCount;
    public ArrayList<PptItem> pptItems = new ArrayList<>();
    /*
    重新请求图片路径，并刷新相册预览
     */
    public void fetchImageList(){
        // The list endpoint carries the device key and phone code in its path. Its JSON reply is
        // read by parseImageList.
        String url = "http://"+ TcpClient.serverIp +":3391/fileServer/getPicList_"+ TcpServices.deviceKey +"_" + MainActivity.phoneCode + "_images";
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        try {
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    DeviceState.log(e);
                    e.printStackTrace();
                    // Without the list the grid still comes up, with just the add button.
                    ManageActivity.this.runOnUiThread(ManageActivity.this::setupImageGrid);
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {

                    String responseData =  response.body().string();
                    // This exact body marks a device with no image folder yet, so it is not parsed
                    // as an image list and the grid starts empty.
                    if(!responseData.equals("{\"result\": \"path not exists\"}")){

                        // This runs on OkHttp's callback thread, so both lists are filled before
                        // the grid is built on the UI thread below.
                        ManageActivity.this.parseImageList(responseData);
                    }

                    ManageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ManageActivity.this.setupImageGrid();

                        }
                    });
                }
            });
        }catch (Exception e){

            DeviceState.log(e);
        }

    }
    /*
    显示所有关联的ppt文件
     */
    public void loadPptList(){
        // Walks all of external storage recursively on loadData's background thread; only the
        // list view is set up on the UI thread.
        ArrayList<String> pptPathList = findPptFiles("/storage/emulated/0");
        // Each found path becomes an unselected item. onPptItemSelected later keeps the selection
        // to a single item.
        for (int i = 0;i<pptPathList.size();i++){
            PptItem pptItem = new PptItem();
            pptItem.setSelected(false);
            pptItem.setPath(pptPathList.get(i));
            pptItems.add(pptItem);
        }
        pptAdapter = new PptAdapter(ManageActivity.this,R.layout.item_ppt,pptItems);
        pptCount=pptPathList.size();
        // This method runs on the loader thread, so the adapter and click handler are attached on
        // the UI thread.
        runOnUiThread(() -> {
            pptList.setAdapter(pptAdapter);
            pptList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ManageActivity.this.onPptItemSelected(parent,view,position,id);
                }
            });
        });
    }
    /*
    根据传递过来的数据 进行转化为图片预览的列表
     */
    public void parseImageList(String responseData){
        try {
            // The expected body is an object keyed "0", "1" and so on, each holding an object with
            // a name field. Keys are read in index order up to the object's size, so a gap or a
            // non-numeric key throws JSONException and keeps only the entries read so far.
            JSONObject jsonObject = new JSONObject(responseData);
            int i=0;
            int count = jsonObject.length();
            while (i<count){
                JSONObject entry = jsonObject.getJSONObject(""+i);
                String url = "http://"+ TcpClient.serverIp +":3393/"+ TcpServices.deviceKey+"/"+entry.getString("name");
                LocalMedia tempMedia = new LocalMedia();
                tempMedia.setPath(url);
                // The same object goes into both lists, so its path compares equal in the deletion
                // walk.
                mediaList.add(tempMedia);
                allMedia.add(tempMedia);
                i++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /*
    常规点击按钮事件
     */
    public  void ShowImageList(View view){
        // Switching tabs only changes visibility and mode; the data behind each view was loaded
        // once by loadData.
        isPptMode=false;
        noPptText.setVisibility(View.GONE);
        imageList.setVisibility(View.VISIBLE);
        pptList.setVisibility(View.GONE);
        updateImage.setVisibility(View.VISIBLE);
        addLayout.setVisibility(View.GONE);
    }
    public void ShowPPTList(View view){
        isPptMode=true;
        // The notice is only turned on here; ShowImageList hides it again.
        if(pptCount==0){
            noPptText.setVisibility(View.VISIBLE);
        }
        imageList.setVisibility(View.GONE);
        pptList.setVisibility(View.VISIBLE);
        updateImage.setVisibility(View.VISIBLE);
        addLayout.setVisibility(View.GONE);
    }
    /**
     * ShowAdd and BackSync swap the update button with the add panel.
     */
    public void ShowAdd(View view){
        updateImage.setVisibility(View.GONE);
        addLayout.setVisibility(View.VISIBLE);
    }
    public void BackSync(View view){
        updateImage.setVisibility(View.VISIBLE);
        addLayout.setVisibility(View.GONE);
    }
    public void CloseLibrary(View view){
        // Gives back the flag consumed in onCreate, so SensorServices finds it set again once this
        // screen closes.
        if(restartFromSensor){
            SensorServices.showResult = true;
        }
        TcpServices.connected = true;
        finish();
    }
    /*
    按钮点击触发的网络请求方法
     */

    private   void deleteServerFiles(String pathString){
        // pathString is the JSON object built in UpdateValues that maps allMedia indexes to file
        // names, e.g. {"1":"b.jpg"}. An empty object is still posted, so the upload step below
        // still runs.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(JSON, pathString);
        Request request = new Request.Builder()
                .url("http://"+ TcpClient.serverIp +":3391/fileServer/delFile_"+ TcpServices.deviceKey)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // On a network error the screen closes and no upload is made.
                runOnUiThread(()-> ManageActivity.this.CloseLibrary(null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                // When uploadIndex equals the list size, UpdateValues found no local image, so the
                // screen closes here. Otherwise the upload request closes the screen when it ends.
                if(uploadIndex==mediaList.size()){
                    if(ManageActivity.this.restartFromSensor){
                        SensorServices.showResult =true;
                    }
                    TcpServices.connected = true;
                    DeviceState.log("reset",""+ MainActivity.phoneCode);
                    runOnUiThread(()-> ManageActivity.this.finish());
                }else{
                    uploadImages();
                }
            }
        });
    }
    /*
    定义获取路径字符串中的第四个/的方法
     */
    private int findPathStart(String filePath){
        int i = 0;int len = filePath.length();
        int slashes=0;
        for (i = 0; i < len; i++) {
            char temp = filePath.charAt(i);
            if(temp=='/'){
                slashes++;
            }
            if(slashes==4){
                break;
            }

        }
        return i+1;
    }

    /**
     * Shared accumulator for the recursive search. Every call adds to and returns this same list,
     * so results from earlier calls stay in it.
     */
    public ArrayList<String> pptPaths = new ArrayList<>();
    public ArrayList<String> findPptFiles(String paths){
        File file = new File(paths);
        // listFiles() yields null for an unreadable directory, which adds nothing.
        File[] array = file.listFiles();
        if(array==null){
            return pptPaths;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i].isDirectory()) {
                // The return value of the recursive call is not needed, because that call adds to
                // pptPaths directly.
                findPptFiles(array[i].getAbsolutePath());
            } else {
                String filename = array[i].getName();
                // A name without a dot yields the whole name here, so it matches only a file named
                // ppt or pptx.
                String extension = filename.substring(filename.lastIndexOf(".") + 1);
                if (extension.equalsIgnoreCase("pptx") || extension.equalsIgnoreCase("ppt")) {
                    pptPaths.add(array[i].getAbsolutePath());
                }
            }
        }
        return pptPaths;
    }
    /*
    上传最新的图片列表路径的方法
     */
    void uploadImages(){
        // All images from uploadIndex to the end go into one multipart request. Each becomes a
        // picture part named after the text after its last '/', and uploadIndex ends equal to the
        // list size.
        MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image");
        OkHttpClient client = new OkHttpClient();
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        while (uploadIndex<mediaList.size()){
            String imgPath = mediaList.get(uploadIndex).getPath();
            File file = new File(imgPath);
            builder.addFormDataPart("picture",imgPath.substring( imgPath.lastIndexOf("/")+1),
                    RequestBody.create(MEDIA_TYPE_IMAGE,file));
            uploadIndex++;

        }
        RequestBody requestBody = builder.build();
        //通过url和builde来创建一个request
        Request request = new Request.Builder()
                .url("http://"+ TcpClient.serverIp +":3391/fileServer/uploadFile_"+ TcpServices.deviceKey+"_" + MainActivity.phoneCode + "_images")
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(()-> ManageActivity.this.CloseLibrary(null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Runs for any HTTP status. On a network failure the screen closes as with the
                // close button.
                response.close();
                if(ManageActivity.this.restartFromSensor){
                    SensorServices.showResult =true;
                }
                TcpServices.connected = true;
                DeviceState.log("reset",""+ MainActivity.phoneCode);
                runOnUiThread(()-> ManageActivity.this.finish());

            }
        });
    }
    public void UpdateValues(View view){
        new Thread(() -> {
            // Glide's disk cache has to be cleared off the main thread and clearMemory on it. This
            // drops cached copies of server images before the lists change.
            Glide.get(getBaseContext()).clearDiskCache();
        }).start();
        Glide.get(getBaseContext()).clearMemory();
        imageList.setVisibility(View.GONE);
        addLayout.setVisibility(View.GONE);
        allLayout.setVisibility(View.GONE);
        updateImage.setVisibility(View.GONE);
        pptList.setVisibility(View.GONE);
        // Every content view is hidden, so only the spinner started at the end shows until a
        // request callback finishes the screen.
        loadingImage.setVisibility(View.VISIBLE);



        /*
        分别判断是ppt更新还是image更新
         */
        if(isPptMode){
            MediaType PPT = MediaType.parse("application/vnd.ms-powerpoint");
            OkHttpClient client = new OkHttpClient();
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            /*
            添加ppt文件到请求体中
             */
            int i=0;
            // Only the first selected item is sent, and its part always carries the file name
            // ppt.ppt whatever the local name is.
            for (;i<pptItems.size();i++){
                if(pptItems.get(i).isSelected()){
                    File file = new File(pptItems.get(i).getPath());
                    builder.addFormDataPart("ppt","ppt.ppt",
                            RequestBody.create(PPT,file));
                    break;
                }
            }
            // With no file selected there is nothing to send, and the screen closes.
            if(i==pptItems.size()){
                CloseLibrary(view);
                return;
            }

            RequestBody requestBody = builder.build();
            //通过url和builde来创建一个request
            Request request = new Request.Builder()
                    .url("http://"+ TcpClient.serverIp +":3391/fileServer/uploadFile_"+ TcpServices.deviceKey+"_" + MainActivity.phoneCode + "_ppt")
                    .post(requestBody)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    runOnUiThread(()-> ManageActivity.this.CloseLibrary(null));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // The server's reply is only logged; the screen closes whatever the
                        // status.
                        DeviceState.log(response.body().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(ManageActivity.this.restartFromSensor){
                        SensorServices.showResult =true;
                    }
                    TcpServices.connected = true;
                    DeviceState.log("reset",""+ MainActivity.phoneCode);
                    runOnUiThread(()-> ManageActivity.this.finish());

                }
            });
        }else{
            // Builds a map from allMedia indexes to the file names of server images no longer in
            // mediaList. The walk expects mediaList to keep the server images in allMedia's order
            // and to put local picks, recognised by storage in the path, after them.
            int i=0;
            //check deletion media
            JSONObject jsonObject = new JSONObject();
            uploadIndex=0;
            // Example: with allMedia [A,B,C] and mediaList [A,C,L], A matches at 0. C skips B,
            // which is added as "1", and matches at 2. L stops the loop with uploadIndex 2, so B
            // is deleted and L is uploaded.
            while(uploadIndex<mediaList.size()){
                // The first local path ends the comparison; uploadIndex keeps its position for
                // uploadImages.
                boolean selectLocal = mediaList.get(uploadIndex).getPath().contains("storage");
                if(selectLocal){
                    break;
                }
                // Every server image passed over before the match is recorded for deletion under
                // its allMedia index.
                while(i<allMedia.size()){
                    if(allMedia.get(i).getPath().equals(mediaList.get(uploadIndex).getPath())){
                        i++;
                        break;
                    }
                    try {
                        int index = findPathStart(allMedia.get(i).getPath());
                        jsonObject.put(""+i,allMedia.get(i).getPath().substring(index));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    i++;
                }
                uploadIndex++;

            }
            // Server images after the last kept one are deleted too, or all of them if none was
            // kept.
            while(i<allMedia.size()){
                try {
                    int index = findPathStart(allMedia.get(i).getPath());
                    jsonObject.put(""+i,allMedia.get(i).getPath().substring(index));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                i++;
            }
            // Deletion runs first; its callback then uploads or closes, depending on uploadIndex.
            deleteServerFiles(jsonObject.toString());
        }

        startRotation();//启动加载图标动画
    }

    /*
    listview的点击回调函数
     */
    public void onPptItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Single choice: every item is cleared before the tapped one is marked, and positions
        // outside the list are ignored.
        if(position<pptItems.size()){
            for (int i =0;i<pptItems.size();i++){
                pptItems.get(i).setSelected(false);
            }
            pptItems.get(position).setSelected(true);
            pptAdapter.notifyDataSetChanged();
        }
    }
    /*
    初始化绑定控件
     */
    public void bindViews(){
        noPptText = findViewById(R.id.txt_noppt);
        loadingImage = findViewById(R.id.img_loading);
        imageList = findViewById(R.id.list_img);
        pptList = findViewById(R.id.list_ppt);
        addLayout = findViewById(R.id.linear_add);
        allLayout = findViewById(R.id.linear_all);
        titleText = findViewById(R.id.title);
        updateImage = findViewById(R.id.img_update);
    }
    /*
    设置网格布局
     */
    public void setupImageGrid(){
        // Called once, from fetchImageList's callbacks on the UI thread. The adapter keeps the
        // mediaList reference given here, so after mediaList is replaced the adapter has to be
        // given the new list.
        FullyGridLayoutManager manager = new FullyGridLayoutManager(ManageActivity.this,
                4, GridLayoutManager.VERTICAL, false);
        imageList.setLayoutManager(manager);
        imageList.addItemDecoration(new GridSpacingItemDecoration(4,
                ScreenUtils.dip2px(ManageActivity.this, 8), false));
        adapter = new ImageGridAdapter(ManageActivity.this, mOnAddClickListener);
        adapter.setMedias(mediaList);
        imageList.setAdapter(adapter);
    }

    /*
    加载图片列表和ppt列表
     */
    public  void loadData(){
        // Runs on the thread started in onCreate. The image request is queued from the UI thread
        // while the storage scan runs here, and the duration of each step is logged in
        // milliseconds.
        runOnUiThread(() -> {
            long st = System.currentTimeMillis();
            fetchImageList();
            DeviceState.log(System.currentTimeMillis()-st);
        });
        long st = System.currentTimeMillis();
        loadPptList();
        DeviceState.log(System.currentTimeMillis()-st);
    }
    /*
    启动旋转
     */
    public void startRotation(){
        // rotation() sets an absolute angle, so the target grows by 360 each turn: 360, 720, 1080,
        // each over 800 ms at constant speed. onAnimationEnd starts the next turn, so the image
        // keeps spinning until the activity finishes.
        loadingImage.animate().rotation(360*rotationCount).setDuration(800).setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ManageActivity.this.rotationCount++;
                ManageActivity.this.startRotation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //接收按照选择的图片
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case 188:
                    // 图片选择结果回调
                    mediaList = PictureSelector.obtainMultipleResult(data);
                    adapter.setMedias(mediaList);
                    adapter.notifyDataSetChanged();
                    break;
            }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 透明状态栏
        setContentView(R.layout.activity_manage);
        // Full screen with a translucent status bar and the screen held on. The sticky immersive
        // flags keep navigation hidden until the user swipes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // On API 28 and later the layout also extends into display cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // 主动提高亮度
        WindowManager.LayoutParams lp=getWindow().getAttributes();
        lp.screenBrightness=1;
        // 执行显示结果
        if (SensorServices.showResult){
            SensorServices.showResult = false;
            restartFromSensor=true;
        }
        bindViews();
        // 创建子线程，进行无阻塞数据刷新
        Thread thread =new Thread(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });
        thread.start();
    }
}
