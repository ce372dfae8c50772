/*
 * Shows two paged lists of server-hosted pictures, a PPT set and an optional image set, and moves
 * a selection within them in response to broadcast commands, reporting each move through
 * DeviceState. On creation it chains three HTTP requests: the default list, then the PPT list,
 * then the image list, each started from the previous response. applyLists then parses the results
 * into padded item lists and builds one ViewPager page of six rows per group. The broadcast
 * receiver moves the selection using the page fields and currentPosition, whose value modulo 6 is
 * the row, and reloads the enlarged picture in showImage. isPptMode decides which list, pager and
 * counters parseList, setPagerItem, scrollCurrentPager and the receiver act on at the moment they
 * run.
 */
package com.tormelia.meetingdemo;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.tormelia.meetingdemo.CustomizeControl.NoChangeViewPager;
import com.tormelia.meetingdemo.Services.TcpServices;

import app.build.model.DeviceState;
import app.build.model.MediaItem;
import app.net.GestureListener;
import app.net.TcpClient;
import app.ui.adapter.ImagePagerAdapter;
import app.ui.adapter.LoopImageAdapter;

import e.e.a.k.m;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Back is swallowed, so this screen is left only through CloseAndUpload or a REFIND or RESET
 * broadcast, each of which calls finish.
 */
public class ImageListActivity extends AppCompatActivity {

    public NoChangeViewPager pptPager;
    public NoChangeViewPager imagePager;

    public ImageView showImage;
    public ImageView clickImage;

    public ImageView bgPpt;
    public ImageView bgImage;
    public RelativeLayout switchLayout;

    /**
     * Holds one layout manager and one RecyclerView per pager page, indexed by page number.
     * setupPptPager sizes both arrays to pptPages before setupPptList fills slot i, and
     * imageLayoutManagers and imageRecyclers below follow the same rule.
     */
    public LinearLayoutManager[] pptLayoutManagers;
    public RecyclerView[] pptRecyclers;

    public LinearLayoutManager[] imageLayoutManagers;
    public RecyclerView[] imageRecyclers;

    /**
     * Holds the last row (0 to 5) a scroll listener saw. One field serves every PPT page, so a
     * listener reports only when its row differs from the last row seen on any page.
     */
    public int lastPptRow = 0;
    public int lastImageRow = 0;
    /**
     * Counts only the real entries from the server, not the placeholders parseList appends. RIGHT
     * uses it to find the last real item when it wraps.
     */
    public int pptCount; // ppt张数
    public int imageCount; // 图片张数
    /**
     * Number of six-row pages, set by parseList to the padded list size divided by 6. It stays 0
     * for an empty list because parseList returns before setting it.
     */
    public int pptPages;
    public int imagePages;
    /**
     * Index of the page being shown. The receiver changes it on wraps and the pager listener sets
     * it on swipes.
     */
    public int pptPage = 0;
    public int imagePage = 0;
    public GestureDetector gestureDetector;
    public long lastTouchTime;
    public List<MediaItem> pptItems = new ArrayList<>();
    /**
     * Runs parallel to pptItems and holds the 1-based number reported for each entry. The
     * numbering continues past the real items through the placeholders, so entry k holds k + 1.
     */
    public List<Integer> pptIndices = new ArrayList<>();
    public List<MediaItem> imageItems = new ArrayList<>();
    public List<Integer> imageIndices = new ArrayList<>();

    /**
     * True from a CLICK until the next CLICK_SHOW, UP or DOWN. While it is set, the scroll
     * listeners and pager listeners report nothing.
     */
    public boolean isClicking = false;
    /**
     * Starts true. applyLists clears it only while parsing the image list, and Switch2Image and
     * Switch2PPT set it when the user switches groups.
     */
    public boolean isPptMode = true;
    /**
     * Selection value kept near 600. Its remainder modulo 6 is the row on the current page, and
     * page * 6 + row indexes the item lists. Before any CLICK it is 0, which is row 0.
     */
    public int currentPosition;
    /**
     * Raw response bodies of the three list requests. applyLists compares them with the exact
     * not-found reply text and with "{}" to decide which ones to use.
     */
    public String pptJson;
    public String defaultJson;
    public String imageJson;

    /**
     * Finishes this screen and reports 1, plus the phone code under "removephone". It then clears
     * TcpServices.connected and opens ManageActivity. The View parameter matches the signature of
     * a layout onClick handler.
     */
    public void CloseAndUpload(View view) {
        finish();
        DeviceState.report(1);
        DeviceState.report("removephone", "" + MainActivity.phoneCode);
        TcpServices.connected = false;
        Intent intent = new Intent(ImageListActivity.this, ManageActivity.class);
        startActivity(intent);
    }

    // 切换至图片模式
    public void Switch2Image(View view) {
        // Only the visibility and the mode flag change here. currentPosition is shared by both
        // groups and is not reset, so the next command starts from the row last selected in either
        // group. This method reports "switch" with 2, and Switch2PPT reports it with 1.
        isPptMode = false;
        bgPpt.setVisibility(View.GONE);
        bgImage.setVisibility(View.VISIBLE);
        imagePager.setVisibility(View.VISIBLE);
        pptPager.setVisibility(View.GONE);
        DeviceState.report("switch", 2);
    }

    // 切换至PPT模式
    public void Switch2PPT(View view) {
        isPptMode = true;
        bgPpt.setVisibility(View.VISIBLE);
        bgImage.setVisibility(View.GONE);
        imagePager.setVisibility(View.GONE);
        pptPager.setVisibility(View.VISIBLE);
        DeviceState.report("switch", 1);
    }

    public void initViews() {
        // The detector receives every touch on clickImage through the listener set below;
        // GestureListener decides what to do with them.
        gestureDetector = new GestureDetector(new GestureListener(getBaseContext()));

        pptPager = findViewById(R.id.pager_ppt);
        imagePager = findViewById(R.id.pager_image);

        showImage = findViewById(R.id.img_show);
        clickImage = findViewById(R.id.img_click);
        showImage.setBackgroundColor(Color.BLACK);

        bgPpt = findViewById(R.id.img_bg_1);
        bgImage = findViewById(R.id.img_bg_2);

        switchLayout = findViewById(R.id.relative_switch);

        // Returning true consumes each event, so while clickImage is visible no view beneath it
        // receives the touches.
        clickImage.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });
    }

    /**
     * Registered in onCreate for nine actions. Each case updates the selection state and sets
     * needChange when showImage must be reloaded once the switch ends.
     */
    public BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needChange = false;
            switch (intent.getAction()) {
                case "com.tormelia.meeting.REFIND":
                    finish();
                    break;
                case "com.tormelia.meeting.CLICK":
                    isClicking = true;
                    needChange = true;
                    // The "pic" extra becomes the new selection, and its remainder modulo 6 is the
                    // row. For example, 603 selects row 3 of the current page.
                    currentPosition = intent.getExtras().getInt("pic");
                    if(isPptMode) {
                        // Reports the 1-based number of the clicked entry. For example, row 3 on
                        // page 1 is index 9, so 10 is reported.
                        DeviceState.report("click", pptIndices.get(currentPosition % 6 + pptPage * 6));
                    }else {
                        DeviceState.report("click", imageIndices.get(currentPosition % 6 + imagePage * 6));
                    }
                    if (isPptMode) {
                        // While the enlarged view is open the current pager can't be swiped, so
                        // the page used in the index stays fixed.
                        pptPager.setNoScroll(true);
                    } else {
                        imagePager.setNoScroll(true);
                    }
                    showImage.setVisibility(View.VISIBLE);
                    clickImage.setVisibility(View.VISIBLE);
                    break;
                case "com.tormelia.meeting.CLICK_SHOW":
                case "com.tormelia.meeting.UP":
                case "com.tormelia.meeting.DOWN":
                    // All three actions close the enlarged view the same way. needChange still
                    // reloads showImage even though it is now hidden.
                    isClicking = false;
                    needChange = true;
                    DeviceState.report("tosmall", -1);
                    if (isPptMode) {
                        pptPager.setNoScroll(false);
                    } else {
                        imagePager.setNoScroll(false);
                    }
                    showImage.setVisibility(View.GONE);
                    clickImage.setVisibility(View.GONE);
                    break;
                // Hides the enlarged view without clearing isClicking, unlocking the pager or
                // reloading the picture.
                case "com.tormelia.meeting.TOSMALL":
                    showImage.setVisibility(View.GONE);
                    clickImage.setVisibility(View.GONE);
                    break;
                case "com.tormelia.meeting.RIGHT":
                    needChange = true;
                    // Scrolls the current page's list up by 600 pixels (two steps of 300) before
                    // the selection moves back one row.
                    scrollCurrentPager(-2);
                    if (currentPosition % 6 == 0) {
                        // On row 0 the selection wraps to the previous page. 606 is a multiple of
                        // 6, so the decrement below leaves 605, which is row 5.
                        currentPosition = 606;
                        if (isPptMode) {
                            // Steps back one page and wraps from page 0 to the last page. With 3
                            // pages, page 0 becomes 2 and page 2 becomes 1.
                            pptPage = (pptPage - 1) < 0 ? pptPages - 1 : (pptPage - 1) % pptPages;
                            setPagerItem(pptPage);
                        } else {
                            imagePage = (imagePage - 1) < 0 ? imagePages - 1 : (imagePage - 1) % imagePages;
                            setPagerItem(imagePage);
                        }
                    }
                    currentPosition--;
                    if (isPptMode) {
                        // A placeholder means the wrap reached padding, so the selection jumps to
                        // the last real item, on page (pptCount - 1) / 6. The row is (pptCount +
                        // 599) % 6 = (pptCount - 1) % 6. For example, with 14 items the page is 2
                        // and the row is 613 % 6 = 1, so the index is 2 * 6 + 1 = 13, the 14th item.
                        if (pptItems.get(pptPage * 6 + currentPosition % 6).isPlaceholder()) {
                            pptPage = (pptCount - 1) / 6;
                            currentPosition = pptCount + 599;
                            setPagerItem(pptPage);
                        }
                        // The negative sign marks a backward move. With pptPage 1 and row 4 the
                        // index is 10, so -11 is reported.
                        DeviceState.report("scroll", -pptIndices.get(currentPosition % 6 + pptPage * 6));
                    } else {
                        if (imageItems.get(imagePage * 6 + currentPosition % 6).isPlaceholder()) {
                            // With six images or fewer every real item sits on page 0, because
                            // parseList pads short lists to two pages. For example, with 4 images
                            // currentPosition becomes 603, row 3, which is the fourth image.
                            if (imageCount <= 6) {
                                imagePage = 0;
                                currentPosition = imageCount + 599;
                                setPagerItem(imagePage);
                            } else {
                                imagePage = imagePages - 1;
                                currentPosition = imageCount + 599;
                                setPagerItem(imagePage);
                            }
                        }
                        DeviceState.report("scroll", -imageIndices.get(currentPosition % 6 + imagePage * 6));
                    }
                    break;
                case "com.tormelia.meeting.LEFT":
                    needChange = true;
                    // Mirrors RIGHT: scrolls the list down by 600 pixels before the selection
                    // moves forward.
                    scrollCurrentPager(2);
                    // On row 5 the page advances, wrapping from the last page to 0. Setting 599
                    // and then incrementing gives 600, which is row 0.
                    if (currentPosition % 6 == 5) {
                        if (isPptMode) {
                            pptPage = (pptPage + 1) % pptPages;
                            setPagerItem(pptPage);
                        } else {
                            imagePage = (imagePage + 1) % imagePages;
                            setPagerItem(imagePage);
                        }
                        currentPosition = 599;
                    }
                    currentPosition++;
                    if (isPptMode) {
                        // A placeholder means the real items are used up, so the selection returns
                        // to row 0 of page 0. For example, 14 items are padded to 18; LEFT from
                        // index 13 reaches index 14, a placeholder, and goes back to index 0.
                        if (pptItems.get(pptPage * 6 + currentPosition % 6).isPlaceholder()) {
                            setPagerItem(0);
                            pptPage = 0;
                            currentPosition = 600;
                        }
                        // A forward move is reported as a positive number; row 0 on page 0 reports
                        // 1.
                        DeviceState.report("scroll", pptIndices.get(currentPosition % 6 + pptPage * 6));
                    } else {
                        if (imageItems.get(imagePage * 6 + currentPosition % 6).isPlaceholder()) {
                            setPagerItem(0);
                            imagePage = 0;
                            currentPosition = 600;
                        }
                        DeviceState.report("scroll", imageIndices.get(currentPosition % 6 + imagePage * 6));
                    }
                    break;
                // needChange is set, so showImage is still reloaded from the current selection
                // after finish is called.
                case "com.tormelia.meeting.RESET":
                    finish();
                    needChange = true;
                    break;
                // Each of the nine actions registered in onCreate has its own case. Any other
                // action only triggers a reload.
                default:
                    needChange = true;
                    break;
            }
            // Every branch that moves or opens the selection reloads showImage from the current
            // page and row with a 600 ms cross-fade. R.drawable.load is the placeholder while it
            // loads.
            if (needChange) {
                DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder(600).setCrossFadeEnabled(true).build();
                if (isPptMode) {
                    // Loads the picture with the same page * 6 + row index the reports use, so
                    // showImage always matches the number last reported.
                    Glide.with(context)
                            .load(pptItems.get(pptPage * 6 + currentPosition % 6).getUrl())
                            .placeholder(R.drawable.load)
                            .transition(DrawableTransitionOptions.with(factory))
                            .into(showImage);
                } else {
                    Glide.with(context)
                            .load(imageItems.get(imagePage * 6 + currentPosition % 6).getUrl())
                            .placeholder(R.drawable.load)
                            .transition(DrawableTransitionOptions.with(factory))
                            .into(showImage);
                }
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public void setupPptList(View view, int page) {
        // This layout manager always reports vertical scrolling as allowed, so the list accepts
        // the scrollBy calls from scrollCurrentPager.
        pptLayoutManagers[page] = new LinearLayoutManager(this, RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        // Every inflated page has a RecyclerView with the same id. Searching the page view rather
        // than the activity picks the one belonging to this page.
        pptRecyclers[page] = view.findViewById(R.id.recycl_list_img);
        pptRecyclers[page].setLayoutManager(pptLayoutManagers[page]);
        // The adapter receives the whole item list and the page number; LoopImageAdapter decides
        // which entries that page displays.
        LoopImageAdapter adapter = new LoopImageAdapter(this, pptItems, page);
        pptRecyclers[page].setAdapter(adapter);
        // Starts at position 599, the same base the receiver uses. The listener maps a first
        // visible position of 599 to row 0.
        pptRecyclers[page].scrollToPosition(599);
        pptRecyclers[page].addOnScrollListener(new RecyclerView.OnScrollListener() {
            public int lastDy;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Adds one to the first visible position and takes the result modulo 6. A first
                // visible position of 599 gives row 0, and 602 gives row 3.
                int cur = (pptLayoutManagers[page].findFirstVisibleItemPosition() + 1) % 6;
                if (cur != lastPptRow) {
                    lastPptRow = cur;
                    // While the enlarged view is open a row change is recorded but not reported.
                    if (!isClicking) {
                        int count = pptIndices.get(cur + pptPage * 6);
                        // A negative dy means scrolling toward earlier rows, reported as a
                        // negative number. For example, row 2 on page 0 reports -3.
                        if (dy < 0) {
                            DeviceState.report("scroll", -count);
                        } else {
                            DeviceState.report("scroll", count);
                        }
                    }
                }
                lastDy = dy;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupImageList(View view, int page) {
        imageLayoutManagers[page] = new LinearLayoutManager(this, RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return true;
            }
        };
        imageRecyclers[page] = view.findViewById(R.id.recycl_list_img);
        imageRecyclers[page].setLayoutManager(imageLayoutManagers[page]);
        LoopImageAdapter adapter = new LoopImageAdapter(this, imageItems, page);
        imageRecyclers[page].setAdapter(adapter);
        imageRecyclers[page].scrollToPosition(599);
        imageRecyclers[page].addOnScrollListener(new RecyclerView.OnScrollListener() {
            public int lastDy;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Works like the PPT listener: the row is the first visible position plus one,
                // modulo 6, so 601 gives row 2.
                int cur = (imageLayoutManagers[page].findFirstVisibleItemPosition() + 1) % 6;
                if (cur != lastImageRow) {
                    lastImageRow = cur;
                    if (!isClicking) {
                        int count = imageIndices.get(cur + imagePage * 6);
                        if (dy < 0) {
                            DeviceState.report("scroll", -count);
                        } else {
                            DeviceState.report("scroll", count);
                        }
                    }
                }
                lastDy = dy;
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Scrolls 300 pixels per step, so the ±2 passed by the receiver moves ±600. It uses the
     * current page's recycler, so the pager must already be built.
     */
    public void scrollCurrentPager(int offset) {
        if (isPptMode) {
            pptRecyclers[pptPage].scrollBy(0, offset * 300);
        } else {
            imageRecyclers[imagePage].scrollBy(0, offset * 300);
        }
    }

    public void setPagerItem(int index) {
        if (isPptMode) {
            // Passing false switches pages without animation. The pager's onPageSelected still
            // runs and, when not clicking, reports "change".
            pptPager.setCurrentItem(index, false);
        } else {
            imagePager.setCurrentItem(index, false);
        }
    }

    public void applyLists() {
        // The PPT group falls back to defaultJson when the PPT response is the not-found reply or
        // "{}". isPptMode is true here, so parseList fills the PPT fields.
        parseList(!pptJson.equals("{\"result\": \"path not exists\"}") && !pptJson.equals("{}") ? pptJson : defaultJson);
        Runnable runnable;
        // Without an image list, the switch control is hidden and only the PPT pager is built.
        if (imageJson.equals("{\"result\": \"path not exists\"}") || imageJson.equals("{}")) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    switchLayout.setVisibility(View.GONE);
                    setupPptPager();
                }
            };
        } else {
            // parseList picks its target lists from isPptMode, so the flag is cleared just for
            // this call and set back to true below.
            isPptMode = false;
            parseList(imageJson);
            runnable = new Runnable() {
                @Override
                public void run() {
                    switchLayout.setVisibility(View.VISIBLE);
                    setupPptPager();
                    setupImagePager();
                }
            };
        }
        // applyLists runs on an OkHttp callback thread, so all view and pager setup is posted to
        // the UI thread. isPptMode is restored right after posting, and the posted code does not
        // read it.
        runOnUiThread(runnable);
        isPptMode = true;
    }

    public void setupPptPager() {
        ArrayList<View> views = new ArrayList<>();
        // Both arrays are replaced here and must exist before setupPptList writes slot i.
        pptLayoutManagers = new LinearLayoutManager[pptPages];
        pptRecyclers = new RecyclerView[pptPages];
        for (int i = 0; i < pptPages; i++) {
            View view = getLayoutInflater().inflate(R.layout.pager_list_img, null);
            setupPptList(view, i);
            views.add(view);
        }
        // ImagePagerAdapter gets the views in page order, so pager position i is the list built
        // for page i.
        pptPager.setAdapter(new ImagePagerAdapter(views));
        pptPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page changes arriving during an enlarged view are ignored; RIGHT and LEFT set
                // pptPage themselves.
                if(isClicking){
                    return;
                }
                pptPage = position;
                DeviceState.report("change", pptPage);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void setupImagePager() {
        ArrayList<View> views = new ArrayList<>();
        imageLayoutManagers = new LinearLayoutManager[imagePages];
        imageRecyclers = new RecyclerView[imagePages];
        for (int i = 0; i < imagePages; i++) {
            View view = getLayoutInflater().inflate(R.layout.pager_list_img, null);
            setupImageList(view, i);
            views.add(view);
        }
        imagePager.setAdapter(new ImagePagerAdapter(views));
        imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(isClicking){
                    return;
                }
                imagePage = position;
                DeviceState.report("change", imagePage);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void requestPptFile() {
        try {
            OkHttpClient client = new OkHttpClient();
            // Builds the PPT list URL from the server address, device key, phone code and the
            // suffix "_ppt". requestImagesFile uses "_images" instead, and requestImageList adds
            // neither the phone code nor a suffix.
            String url = "http://" + TcpClient.serverIp + ":3391/fileServer" +
                    "/getPicList_" +
                    TcpServices.deviceKey +
                    "_" +
                    MainActivity.phoneCode +
                    "_ppt"
                    ;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Call call = client.newCall(request);
            // enqueue runs the call on OkHttp's threads, so both callbacks run off the main
            // thread. On failure the chain stops there: requestImagesFile and applyLists don't
            // run, and no pager is built.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    DeviceState.report(e);
                    e.printStackTrace();
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    // Reads the whole body and only then starts the image request, which keeps the
                    // requests in strict order.
                    pptJson = response.body().string();
                    requestImagesFile();
                }
            });
        } catch (Exception e) {
            DeviceState.report(e);
            e.printStackTrace();
        }
    }

    public void requestImagesFile() {
        try {
            OkHttpClient client = new OkHttpClient();
            String url = "http://" + TcpClient.serverIp + ":3391/fileServer" +
                    "/getPicList_" +
                    TcpServices.deviceKey +
                    "_" +
                    MainActivity.phoneCode +
                    "_images"
                    ;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    DeviceState.report(e);
                    e.printStackTrace();
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    // This is the last response in the chain. Because each request starts only
                    // from the previous onResponse, applyLists finds all three strings set.
                    imageJson = response.body().string();
                    applyLists();
                }
            });
        } catch (Exception e) {
            DeviceState.report(e);
            e.printStackTrace();
        }
    }

    public void parseList(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // Expects keys "0" through count - 1, each holding an object with a "name". An empty
            // object returns here and leaves the lists and page count untouched.
            int count = object.length();
            if (count == 0) {
                return;
            }
            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = object.getJSONObject("" + i);
                // The picture URL combines the server address, the device key and the entry's
                // name.
                String url = "http://" + TcpClient.serverIp + ":3393/" + TcpServices.deviceKey + "/" + jsonObject.getString("name");
                MediaItem item = new MediaItem(url, jsonObject.getString("name"), false);
                // Entries go to the group named by isPptMode at the moment of the call, and are
                // appended to what the lists already hold.
                if (isPptMode) {
                    pptIndices.add(i + 1);
                    pptItems.add(item);
                } else {
                    imageIndices.add(i + 1);
                    imageItems.add(item);
                }
            }
            // 用占位项补齐整页，不足一页时补至两页
            if (isPptMode) {
                pptCount = count;
                // A list of one to six items is padded to twelve entries, two pages; 4 items get 8
                // placeholders. Longer lists are padded up to the next multiple of six, so 14
                // items get 4 and become 18.
                if (count <= 6 && count > 0) {
                    for (int m = 12 - count, j = 0; m > 0; j++, m--) {
                        pptIndices.add(count + j + 1);
                        pptItems.add(new MediaItem("", "", true));
                    }
                } else {
                    if (count % 6 != 0) {
                        int remain = count % 6;
                        for (int j = 0; j < 6 - remain; j++) {
                            pptIndices.add(count + j + 1);
                            pptItems.add(new MediaItem("", "", true));
                        }
                    }
                }
            }else {
                imageCount = count;
                if (count <= 6 && count > 0) {
                    for (int m = 12 - count, j = 0; m > 0; j++, m--) {
                        imageIndices.add(count + j + 1);
                        imageItems.add(new MediaItem("", "", true));
                    }
                } else {
                    if (count % 6 != 0) {
                        int remain = count % 6;
                        for (int j = 0; j < 6 - remain; j++) {
                            imageIndices.add(count + j + 1);
                            imageItems.add(new MediaItem("", "", true));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After padding the size is a multiple of six, so the division is exact: 12 entries give 2
        // pages and 18 give 3.
        if(isPptMode) {
            pptPages = pptItems.size() / 6;
        }else {
            imagePages = imageItems.size() / 6;
        }
    }

    /**
     * First request of the chain: the device's default list, with no phone code. applyLists uses
     * it as the PPT fallback.
     */
    public void requestImageList () {
        try {
            OkHttpClient client = new OkHttpClient();
            String url = "http://" + TcpClient.serverIp + ":3391/fileServer" +
                    "/getPicList_" +
                    TcpServices.deviceKey
                    ;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(@NotNull Call call, @NotNull IOException e) {
                    DeviceState.report(e);
                    e.printStackTrace();
                }

                @Override
                public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                    // The default list is stored first, and then the PPT request begins.
                    defaultJson = response.body().string();
                    requestPptFile();
                }
            });
        } catch (Exception e) {
            DeviceState.report(e);
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_list);
        // Keeps the screen on and shows the window full screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Sets window brightness to the maximum value of 1.0.
        getWindow().getAttributes().screenBrightness = 1.0f;
        // Hides the status and navigation bars. Sticky immersive mode lets a swipe show them
        // briefly before they hide again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // On Android 9 and later, lets content extend into a display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }

        m.d(this);

        // The same receiver object is registered once per action, each time with its own filter.
        registerCommandReceiver("com.tormelia.meeting.REFIND");
        registerCommandReceiver("com.tormelia.meeting.CLICK");
        registerCommandReceiver("com.tormelia.meeting.CLICK_SHOW");
        registerCommandReceiver("com.tormelia.meeting.RIGHT");
        registerCommandReceiver("com.tormelia.meeting.LEFT");
        registerCommandReceiver("com.tormelia.meeting.UP");
        registerCommandReceiver("com.tormelia.meeting.DOWN");
        registerCommandReceiver("com.tormelia.meeting.TOSMALL");
        registerCommandReceiver("com.tormelia.meeting.RESET");

        // Views are initialised first because the request chain ends by posting setup that uses
        // pptPager, imagePager and switchLayout.
        initViews();
        requestImageList();
    }

    private void registerCommandReceiver(String action) {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, commandReceiver, new IntentFilter(action),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // One unregisterReceiver call removes the receiver from all nine filters registered in
        // onCreate.
        unregisterReceiver(commandReceiver);
        super.onDestroy();
    }
}
