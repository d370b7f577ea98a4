/*
 * Lets the user pick a place on an AMap 2D map and returns it to the caller as a LocationInfo
 * result extra. When the camera settles, onCameraChangeFinish either starts a device location
 * lookup (while latitude is still 0) or reverse-geocodes the map centre into the list header and
 * runs a nearby POI search. Typing in the search box runs a keyword search after a 350 ms
 * debounce, or the nearby search again once the box is empty. POI pages arrive in onPoiSearched
 * and pass through mTempData into mData and the adapter, which requests further pages through
 * fetchMoreData. Tapping a row recentres the map without searching again, and the send button
 * returns the chosen row or the header address.
 */
package com.jalrodex.business.service.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.jalrodex.business.service.R;
import com.jalrodex.business.service.models.SearchAddressInfo;
import com.jalrodex.business.service.models.message.messageInfo.LocationInfo;
import com.jalrodex.business.service.utils.MapUtils;
import com.jalrodex.business.service.utils.ServiceUtils;
import com.jalrodex.common.ui.BaseActivity;
import com.jalrodex.common.ui.annotation.common.annotations.ContentView;
import com.jalrodex.common.ui.annotation.common.annotations.ViewById;
import com.jalrodex.loadmore.mamager.JalroDexBaseAdapter;
import com.jalrodex.loadmore.mamager.JalroDexHolder;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.layout_send_location)
public class ChatSendLocationActivity extends BaseActivity implements GeocodeSearch.OnGeocodeSearchListener,
        AMap.OnMapClickListener, AMap.OnCameraChangeListener,
        PoiSearch.OnPoiSearchListener, AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Page numbers start at 0. Page 0 means a fresh search that resets the list, and any higher
     * page is appended by load-more.
     */
    private static final int CURRENT_PAGE_DEFULT = 0;
    /**
     * Page size for every query; result pages longer than this are cut to it in handlerPoiResult.
     */
    private static final int PAGE_SET = 10;
    /**
     * Radius given to PoiSearch.SearchBound around mFinalChoosePosition for nearby and
     * city-limited searches.
     */
    private static final int RANGE_FOR_POI_SEARCH = 10000;
    /**
     * Debounce delay in milliseconds between the last edit of the search box and the search it
     * triggers.
     */
    private static final long DELAY_TIME = 350;
    /**
     * Result code that both onRegeocodeSearched and onPoiSearched treat as success; any other code
     * takes the failure branch.
     */
    private static final int RESULR_BACK_CODE = 1000;
    /**
     * Zoom level used when centring on the device fix, on the position button and on a tapped row.
     */
    private static final int FIRST_AMPLIFICATION_FACTOR = 18;
    /**
     * Radius passed to RegeocodeQuery when turning the map centre into an address.
     */
    private static final int GEOCODER_COVER_RANGE = 200;
    /**
     * List position of the header view; also the position setSelection scrolls to when a new
     * search starts.
     */
    private static final int FOCUS_ON_LV_HEAD_POSITION = 0;
    /**
     * Error code of an AMapLocation that counts as a successful fix.
     */
    private static final int AMAPLOCATION_SUCCESS_CODE = 0;
    @ViewById(R.id.tv_send_location)
    private TextView tvSendLocation;
    @ViewById(R.id.toolbar)
    private Toolbar toolbar;
    @ViewById(R.id.list_send_destination)
    private ListView mList;
    @ViewById(R.id.search_location)
    private EditText etSendLocation;
    @ViewById(R.id.map_view)
    private MapView mapView;
    @ViewById(R.id.position_btn)
    private ImageButton btnPosition;
    @ViewById(R.id.center_img)
    private ImageView centerImage;
    @ViewById(R.id.notice_to_no_search_result)
    private RelativeLayout noticeText;
    @ViewById(R.id.pb_progress)
    private ProgressBar progressBar;

    /**
     * Set only by haveSuggestionCity and kept between searches; it is the city passed to
     * doSearchQueryByKeyWordOnBound.
     */
    private String city;//限定搜索的城市名
    /**
     * Page last requested through load-more: fetchMoreData increments it, doBeforePoiSearch resets
     * it to 0 and a failed load-more steps it back.
     */
    private int currentPage = CURRENT_PAGE_DEFULT;
    /**
     * Latest query sent. onPoiSearched drops any response whose query does not match it, so
     * replies to superseded searches are ignored.
     */
    private PoiSearch.Query query;
    private PoiSearch poiSearch;
    private AddressAdapter addressAdapter;
    private GeocodeSearch geocoderSearch;
    private Animation centerAnimation;
    private String defaultCity;

    /**
     * Cleared by a row tap so the camera move that follows only redraws the list instead of
     * geocoding and searching again; changeState sets it back to true.
     */
    private boolean isHandDrag = true;
    private SupportMapFragment mapFragment;
    private AMap aMap;
    private boolean isFirstLoad = true;
    /**
     * Callback the adapter passes into fetchMoreData; null until the first load-more, so
     * first-page results never go through it.
     */
    private JalroDexBaseAdapter.LoadMoreCallBack<SearchAddressInfo> searchAddressInfoLoadMoreCallBack;
    /**
     * Every row loaded for the current search, across pages. Row selection flags live here and
     * onItemClick indexes it as list position minus one.
     */
    private ArrayList<SearchAddressInfo> mData = new ArrayList<>();
    /**
     * Rows of the most recent page only: on page 0 they become the adapter data, on later pages
     * they go to the load-more callback.
     */
    private ArrayList<SearchAddressInfo> mTempData = new ArrayList<>();
    /**
     * Address of the map centre from reverse geocoding, shown in the header and used by
     * sendLocaton when no row is chosen.
     */
    private SearchAddressInfo mAddressInfoFirst = null;
    /**
     * Last device fix; a latitude of 0 is read by onCameraChangeFinish as not yet located.
     */
    private double latitude;
    private double longitude;
    /**
     * Centre for nearby and city-limited searches; updated when the camera settles and when a row
     * is tapped.
     */
    private LatLng mFinalChoosePosition;
    private View headView;
    private TextView headAddress;
    private ImageView headCheck;
    /**
     * Raw text captured by the watcher for the debounced run, not trimmed.
     */
    private String editString;

    /**
     * Debounced search. Non-empty text runs a page-0 keyword search with the trimmed box text;
     * empty text runs the nearby search and shows the list again. A box with only spaces passes
     * the isEmpty check and searches with an empty keyword.
     */
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            if (!editString.isEmpty()) {
                doBeforePoiSearch();
                doSearchQueryByKeyWord(etSendLocation.getText().toString().trim(), PAGE_SET, CURRENT_PAGE_DEFULT);
            } else {
                doBeforePoiSearch();
                doSearchQueryByPosition(PAGE_SET, CURRENT_PAGE_DEFULT);
                noticeText.setVisibility(View.INVISIBLE);
                mList.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Must run before every page-0 search so new results replace, rather than append to, the rows
     * of the previous search.
     */
    private void doBeforePoiSearch() {
        mData.clear();
        currentPage = CURRENT_PAGE_DEFULT;
    }
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Removing the pending run before posting it again means only the last edit within 350 ms
        // searches: three letters typed 100 ms apart give one search, 350 ms after the third.
        @Override
        public void afterTextChanged(Editable s) {
            if (run != null) {
                uiHandler.removeCallbacks(run);
            }
            editString = s.toString();
            uiHandler.postDelayed(run, DELAY_TIME);
        }
    };

    //Activity流程-onCreate()
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The header is inflated before the list setup because addHeaderView needs the view, and
        // listeners are attached after the adapter exists.
        super.onCreate(savedInstanceState);
        setupToolbar();
        initHeadView();
        initMap();
        initSelecteAddressListView();
        initListener();
        mapView.onCreate(savedInstanceState);
    }
    //初始化头view
    private void initHeadView() {
        // Header row at list position 0 that shows the reverse-geocoded centre address.
        headView = View.inflate(this, R.layout.send_location_head_view, null);
        headAddress = headView.findViewById(R.id.address);
        headCheck = headView.findViewById(R.id.check);
    }

    //初始化监听
    private void initListener() {
        tvSendLocation.setOnClickListener(this);
        btnPosition.setOnClickListener(this);
        mList.setOnItemClickListener(this);
        etSendLocation.addTextChangedListener(watcher);
        // Returning false leaves the editor action to default handling; searching is driven by the
        // text watcher only.
        etSendLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
    }

    //初始化地图选址listview配置
    private void initSelecteAddressListView() {
        addressAdapter = new AddressAdapter(ChatSendLocationActivity.this);
        // The header is added before setAdapter, which older ListView versions require; dividers
        // stay off until a first page has loaded.
        mList.addHeaderView(headView, null, true);
        mList.setHeaderDividersEnabled(false);
        mList.setAdapter(addressAdapter);
    }

    //初始化toolbar
    private void setupToolbar() {
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //初始化地图
    private void initMap() {
        // latitude and longitude are still 0 here, so the camera opens at (0,0) and the next
        // onCameraChangeFinish starts a location lookup instead of a search.
        centerAnimation = AnimationUtils.loadAnimation(this, R.anim.center_anim);
        if (aMap == null) {
            aMap = mapView.getMap();
            UiSettings uiSettings = aMap.getUiSettings();
            uiSettings.setScaleControlsEnabled(true);
            uiSettings.setZoomControlsEnabled(false);
            aMap.setOnMapClickListener(this);
            aMap.setOnCameraChangeListener(this);
            mFinalChoosePosition = new LatLng(latitude, longitude);
            isFirstLoad = false;
        }
        geocoderSearch = new GeocodeSearch(this.getApplicationContext());
        geocoderSearch.setOnGeocodeSearchListener(this);
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 20));
    }

    //发送座标
    private void sendLocaton() {
        // Takes the last flagged row in mData; onItemClick flags at most one. With no flagged row
        // and the list visible it falls back to the header address, so tapping the header, which
        // clears all flags, also sends the header.
        SearchAddressInfo addressInfo = null;
        for (SearchAddressInfo info : mData) {
            if (info.isChoose) {
                addressInfo = info;
            }
        }
        if (mList.getVisibility() == View.VISIBLE && addressInfo == null) {
            addressInfo = mAddressInfoFirst;
        }
        if (addressInfo != null) {
            putIntentExtra(addressInfo);
        } else {
            showToast(R.string.please_selecte_location);
        }
    }

    /**
     * 返回结果
     */
    private void putIntentExtra(SearchAddressInfo addressInfo) {
        // Address comes from addressName and the POI name from title; for the header entry both
        // hold the same spliced address. The launching intent is reused as the result intent.
        if (addressInfo != null) {
            LocationInfo locationInfo = new LocationInfo();
            locationInfo.setAddress(addressInfo.addressName);
            locationInfo.setLat(addressInfo.latLonPoint.getLatitude());
            locationInfo.setLon(addressInfo.latLonPoint.getLongitude());
            locationInfo.setPoi(addressInfo.title);
            Intent intent = getIntent();
            intent.putExtra("locationinfo", locationInfo);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Poi列表不为空 做的任务
     */
    private void poiItemIsNotEmptyToDo() {
        mList.setVisibility(View.VISIBLE);
        noticeText.setVisibility(View.INVISIBLE);
    }

    /**
     * Poi列表为空 做的任务
     *
     * @param pageNum 当前页码
     */
    private void poiItemIsEmptyToDo(int pageNum) {
        // Only an empty first page shows the no-result notice and hides the list; an empty later
        // page leaves already loaded rows visible.
        if (isFirstLoad) {
            noticeText.setVisibility(View.INVISIBLE);
        }
        if (pageNum == CURRENT_PAGE_DEFULT) {
            noticeText.setVisibility(View.VISIBLE);
            mList.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 通过座标得到名称地址
     *
     * @param latLonPoint 座标
     */
    public void getAddressFromLonLat(LatLng latLonPoint) {
        // Asynchronous; the address arrives in onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(convertToLatLonPoint(latLonPoint), GEOCODER_COVER_RANGE,
                GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }

    /**
     * 拼接地址,相邻两段相同时省略重复的一段
     *
     * @param addressHead 第一段
     * @param addressNeck 第二段
     * @param addressBody 第三段
     * @param addressFoot 第四段
     * @return 拼接后的地址
     */
    public String getSpliceAddress(String addressHead, String addressNeck, String addressBody, String addressFoot) {
        // The foot is decided first, so each part is compared with its neighbour's value before
        // that neighbour is blanked. ("A","A","B","B") gives "AB": foot equals body and is
        // dropped, body differs from neck and stays, neck equals head and is dropped. Only
        // adjacent repeats are removed, so ("A","B","A","C") stays "ABAC". equals is called on
        // head, neck and foot, so those must not be null.
        addressFoot = addressFoot.equals(addressBody) ? "" : addressFoot;
        addressBody = addressNeck.equals(addressBody) ? "" : addressBody;
        addressNeck = addressHead.equals(addressNeck) ? "" : addressNeck;
        return addressHead + addressNeck + addressBody + addressFoot;
    }

    /**
     * 以选中的位置为中心进行查询
     *
     * @param pageSize 每页条数
     * @param number   页码
     */
    private void doSearchQueryByPosition(int pageSize, int number) {
        // Nearby search: an empty keyword with the type filter, no city, limited to the circle
        // around mFinalChoosePosition. A new PoiSearch is built each time, and replacing the query
        // field makes older replies fail the match in onPoiSearched.
        reflashState(number);
        query = new PoiSearch.Query("", getString(R.string.poi_type_str), "");
        query.setPageSize(pageSize);// 设置每页最多返回多少条poiitem
        query.setPageNum(number);// 设置查询页码
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.setBound(new PoiSearch.SearchBound(convertToLatLonPoint(mFinalChoosePosition), RANGE_FOR_POI_SEARCH, true));
        poiSearch.searchPOIAsyn();// 异步poi查询
    }

    /**
     * 开始进行poi关键字搜索
     *
     * @param string   关键字
     * @param pageSize 每页条数
     * @param number   页码
     */
    protected void doSearchQueryByKeyWord(String string, int pageSize, int number) {
        // Unbounded keyword search without a city; a reply that carries suggestion cities is
        // redirected by haveSuggestionCity.
        reflashState(number);
        string = TextUtils.isEmpty(string) ? "" : string;
        query = new PoiSearch.Query(string, getString(R.string.poi_type_str), "");
        query.setPageSize(pageSize);// 设置每页最多返回多少条poiitem
        query.setPageNum(number);// 设置查询页码
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();// 异步poi查询
    }

    /**
     * 限定城市和范围的关键字搜索
     *
     * @param string   关键字
     * @param pageSize 每页条数
     * @param number   页码
     */
    protected void doSearchQueryByKeyWordOnBound(String string, int pageSize, int number) {
        // Keyword search limited to both the city chosen in haveSuggestionCity and the circle
        // around mFinalChoosePosition.
        reflashState(number);
        string = TextUtils.isEmpty(string) ? "" : string;
        query = new PoiSearch.Query(string, getString(R.string.poi_type_str), city);
        query.setPageSize(pageSize);// 设置每页最多返回多少条poiitem
        query.setPageNum(number);// 设置查询页码
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.setBound(new PoiSearch.SearchBound(convertToLatLonPoint(mFinalChoosePosition), RANGE_FOR_POI_SEARCH, true));
        poiSearch.searchPOIAsyn();// 异步poi查询
    }

    /**
     * 重置设置
     *
     * @param number 页码
     */
    private void reflashState(int number) {
        // Only page 0 resets the view: progress shown, list and notice hidden, load-more footer
        // off, data marked incomplete and the list scrolled to the header. Later pages keep the
        // list as it is while loading.
        if (number == CURRENT_PAGE_DEFULT) {
            addressAdapter.setShowLoadMoreItem(false);
            progressBar.setVisibility(View.VISIBLE);
            noticeText.setVisibility(View.INVISIBLE);
            mList.setVisibility(View.INVISIBLE);
            addressAdapter.setDataComplete(false);
            mList.setSelection(FOCUS_ON_LV_HEAD_POSITION);
        }
    }

    /**
     * 座标转换
     *
     * @param mLatlon 地图座标
     * @return 搜索用座标
     */
    public static LatLonPoint convertToLatLonPoint(LatLng mLatlon) {
        return new LatLonPoint(mLatlon.latitude, mLatlon.longitude);
    }

    //定位当前位置
    private void initLocation() {
        // The fix arrives asynchronously in MyLonLatListener.
        MapUtils mapUtils = new MapUtils();
        mapUtils.getLonLat(this,new MyLonLatListener());
    }

    //座标转换
    public LatLng convertToLatLng(LatLonPoint latLonPoint) {
        return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
    }

    //按钮点击回调
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //返回当前定位点
            case R.id.position_btn:
                // Animates back to the last device fix; before any fix this is (0,0).
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), FIRST_AMPLIFICATION_FACTOR));
                break;
            //发送定位点
            case R.id.tv_send_location:
                sendLocaton();
                break;
        }
    }

    //列表点击回调
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Nothing is selectable until a POI page has loaded, nor the header before an address is
        // known. Position 0 is the header (mAddressInfoFirst), so list entries sit one below their
        // mData index.
        if (mData == null || mData.size() == 0) return;
        if (position == FOCUS_ON_LV_HEAD_POSITION) {
            if (mAddressInfoFirst == null) return;
            mFinalChoosePosition = convertToLatLng(mAddressInfoFirst.latLonPoint);
        } else {
            mFinalChoosePosition = convertToLatLng(mData.get(position - 1).latLonPoint);
        }
        // Every flag is cleared before one is set, and bindData reads the flags, so at most one
        // row shows as chosen.
        headCheck.setVisibility(View.INVISIBLE);
        for (int i = 0; i < mData.size(); i++) {
            mData.get(i).isChoose = false;
        }
        if (position == FOCUS_ON_LV_HEAD_POSITION) {
            headCheck.setVisibility(View.VISIBLE);
            headView.setBackgroundColor(0xffdaedff);
            headAddress.setTextColor(0xff2f83ef);
        } else {
            headView.setBackgroundColor(0x00000000);
            headAddress.setTextColor(0xff000000);
            mData.get(position - 1).isChoose = true;
        }
        // With isHandDrag false, the camera move below settles into the branch of
        // onCameraChangeFinish that only redraws the list. Tapping position 3 flags mData index 2,
        // recentres the map, then changeState re-arms dragging.
        isHandDrag = false;
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mFinalChoosePosition.latitude, mFinalChoosePosition.longitude), FIRST_AMPLIFICATION_FACTOR));
    }

    //地图座标改变动作重载,此处设置改变时动作状态
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    //地图改变完成离开的回调
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // While no fix exists (latitude 0), any settled camera starts location lookup; the map is
        // searched only after MyLonLatListener has moved it to the fix.
        if (cameraPosition == null) return;
        //尚未定位时先进行定位
        if (latitude == 0){
            initLocation();
        }else {
            // The settled centre becomes the search origin after both drags and row taps.
            mFinalChoosePosition = cameraPosition.target;
            centerImage.startAnimation(centerAnimation);
            if (isHandDrag || isFirstLoad) {
                // A drag or first load geocodes the new centre for the header and starts a page-0
                // nearby search.
                getAddressFromLonLat(cameraPosition.target);
                // Clearing non-empty search text fires the watcher, whose debounced run does the
                // nearby search, so returning here avoids running it twice.
                if (clearSearchText()) {
                    return;
                }
                doBeforePoiSearch();
                doSearchQueryByPosition(PAGE_SET, CURRENT_PAGE_DEFULT);
                mList.setSelection(FOCUS_ON_LV_HEAD_POSITION);
            } else {
                addressAdapter.notifyDataSetChanged();
            }
            changeState();
        }

    }

    /**
     * 搜索框有内容时清空搜索框内容
     *
     * @return 是否清空过搜索框
     */
    private boolean clearSearchText() {
        // setText("") goes through the text watcher, which posts the debounced search with empty
        // text.
        boolean flag = false;
        if (etSendLocation.getText().length() != 0) {
            etSendLocation.setText("");
            changeState();
            flag = true;
        }
        return flag;
    }

    /**
     * 改变动作状态
     */
    private void changeState() {
        isHandDrag = true;
        isFirstLoad = false;
    }

    //地图点击回调
    @Override
    public void onMapClick(LatLng latLng) {
    }

    //根据座标查询中心点的地址
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Success also needs a formatted address; the header text itself is spliced from district,
        // township, street and street number.
        if (rCode == RESULR_BACK_CODE) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                String addressName = getSpliceAddress(result.getRegeocodeAddress().getDistrict(),
                        result.getRegeocodeAddress().getTownship(),
                        result.getRegeocodeAddress().getStreetNumber().getStreet(),
                        result.getRegeocodeAddress().getStreetNumber().getNumber()
                );
                if (addressName != null && !addressName.isEmpty()) {
                    // The entry takes the point that was looked up, which a later drag or row
                    // click may have moved on from. defaultCity is later used to choose among
                    // suggestion cities.
                    mAddressInfoFirst = new SearchAddressInfo(addressName, addressName, false, result.getRegeocodeQuery().getPoint());
                    defaultCity = result.getRegeocodeAddress().getCity();
                    headAddress.setText(addressName);
                }

            } else {
                ServiceUtils.showToast(R.string.not_search);
            }
        } else {
            ServiceUtils.showToast(R.string.not_search);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // List and notice are both shown first; handlerPoiResult then hides whichever does not
        // apply.
        progressBar.setVisibility(View.GONE);
        noticeText.setVisibility(View.VISIBLE);
        mList.setVisibility(View.VISIBLE);
        //只处理成功且与当前查询一致、没有建议城市的结果
        if (rCode == RESULR_BACK_CODE) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Replies to a query that has since been replaced are ignored here.
                if (result.getQuery().queryEquals(query)) {// 是否是同一条
                    if (!haveSuggestionCity(result)) {
                        handlerPoiResult(result);
                    }
                }
            }
        } else {
            // A failed search rolls back the load-more page only once a load-more callback exists;
            // a failed first page just ends the progress bar.
            callbackLoadMoreOnFaile();
        }
    }

    /**
     * Returns true when AMap offers suggestion cities. The current result is then discarded and
     * the same keyword and page are searched again, limited to one city. The city is the
     * suggestion whose name appears in defaultCity (if an address is known), else the first
     * suggestion. A city set by an earlier search is kept unless a suggestion matches.
     */
    private boolean haveSuggestionCity(PoiResult result) {
        boolean flag = false;
        // 是否有建议城市数据
        List<SuggestionCity> suggestionCities = result.getSearchSuggestionCitys();
        if (suggestionCities != null && suggestionCities.size() > 0) {
            flag = true;
            for (SuggestionCity suggestionCity:suggestionCities){
                String cityName = suggestionCity.getCityName();
                // The loop does not stop at a match, so the last suggestion whose name is
                // contained in defaultCity wins.
                if (defaultCity != null && defaultCity.contains(cityName)){
                    city = cityName;
                }
            }
            city = TextUtils.isEmpty(city) ? suggestionCities.get(0).getCityName():city;
            doBeforePoiSearch();
            // 限定地点搜索
            doSearchQueryByKeyWordOnBound(query.getQueryString(),query.getPageSize(),query.getPageNum());
        }
        return flag;
    }

    private void handlerPoiResult(PoiResult result) {
        if (result!=null){
            List<PoiItem> poiItems = result.getPois();// 取得当前页的poiitem数据，页数从数字0开始
            int pageNum = result.getQuery().getPageNum();// 当前页面
            if (poiItems != null && poiItems.size() > 0) {
                // A page longer than PAGE_SET is cut to PAGE_SET items.
                if (poiItems.size()>PAGE_SET){
                    poiItems = poiItems.subList(0,PAGE_SET);
                }
                poiItemIsNotEmptyToDo();
                // Order matters: addDataToTempData builds the rows and, on page 0, hands them to
                // the adapter; later pages reach it through the callback; mData is appended last
                // so its indices match adapter positions.
                addDataToTempData(poiItems, pageNum);
                callbackLoadMoreOnSuccess(pageNum);
                mData.addAll(mTempData);
            } else {
                poiItemIsEmptyToDo(pageNum);
                // An empty page hands on no rows, not the previous page's.
                mTempData.clear();
                callbackLoadMoreOnSuccess(pageNum);
            }
        }
    }

    /**
     * Page 0 skips the callback because addDataToTempData already set the adapter data; later
     * pages, even empty ones, hand mTempData to load-more.
     */
    private void callbackLoadMoreOnSuccess(int pageNum) {
        if (mTempData==null){
            mTempData = new ArrayList<>();
        }
        if (searchAddressInfoLoadMoreCallBack != null && pageNum != CURRENT_PAGE_DEFULT){
            searchAddressInfoLoadMoreCallBack.onSuccess(mTempData);
        }
    }

    private void callbackLoadMoreOnFaile() {
        if (searchAddressInfoLoadMoreCallBack != null){
            searchAddressInfoLoadMoreCallBack.onFailure("");
            // Stepping the page back lets the next load-more request the same page again.
            currentPage--;
        }
    }

    //poi返回数据格式
    private void addDataToTempData(List<PoiItem> poiItems, int pageNum) {
        // Title is the POI name; the second line splices province, city, district and snippet,
        // dropping adjacent repeats.
        mTempData.clear();
        for (int i = 0; i < poiItems.size(); i++) {
            PoiItem poiItem = poiItems.get(i);
            String otherAddressName = getSpliceAddress(poiItem.getProvinceName(),
                    poiItem.getCityName(),
                    poiItem.getAdName(),
                    poiItem.getSnippet());
            SearchAddressInfo addressInfo = new SearchAddressInfo(poiItem.getTitle(), otherAddressName, false, poiItem.getLatLonPoint());
            mTempData.add(addressInfo);
        }
        // On the first page the header, the reverse-geocoded address, starts as the selected
        // entry. Picking a list item clears it. The address may not have arrived yet (it then
        // fills the header when it does) or not at all.
        if (pageNum == CURRENT_PAGE_DEFULT) {
            headCheck.setVisibility(View.VISIBLE);
            headView.setBackgroundColor(0xffdaedff);
            headAddress.setTextColor(0xff2f83ef);
            headAddress.setText(mAddressInfoFirst == null ? "" : mAddressInfoFirst.addressName);
            // Header dividers, turned off at setup, go on once a first page has loaded.
            mList.setHeaderDividersEnabled(true);
            addressAdapter.setData(mTempData);
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) {
    }

    //加载更多数据
    private void fetchMoreData(JalroDexBaseAdapter.LoadMoreCallBack<SearchAddressInfo> callBack) {
        // The page number rises before the request, so the first load-more asks for page 1. query
        // must already exist, so a search has to have run first.
        this.searchAddressInfoLoadMoreCallBack = callBack;
        currentPage++;
        // The search kind is taken from the last query: a keyword without a city goes unbounded, a
        // keyword with a city stays city-limited, and an empty keyword runs the nearby search. The
        // keyword is re-read from the box.
        if (!query.getQueryString().isEmpty()){
            if (query.getCity().isEmpty()){
                doSearchQueryByKeyWord(etSendLocation.getText().toString().trim(), PAGE_SET, currentPage);
            }else {
                doSearchQueryByKeyWordOnBound(etSendLocation.getText().toString().trim(), PAGE_SET, currentPage);
            }
        }else {
            doSearchQueryByPosition(PAGE_SET, currentPage);
        }
        noticeText.setVisibility(View.INVISIBLE);
        mList.setVisibility(View.VISIBLE);
    }

    //列表适配器
    private class AddressAdapter extends JalroDexBaseAdapter<SearchAddressInfo> {
        AddressAdapter(Context context) {
            super(context);
        }

        @Override
        protected boolean isSupportLoadMore() {
            // Load-more is on, and the adapter forwards each request to fetchMoreData through
            // onLoadMore.
            return true;
        }

        @Override
        protected int getPageSize() {
            // Same page size the searches use.
            return PAGE_SET;
        }

        @Override
        protected void onLoadMore(LoadMoreCallBack<SearchAddressInfo> callback) {
            fetchMoreData(callback);
        }

        @Override
        protected JalroDexHolder getItemHolder(int position) {
            return new AddressHolder();
        }
    }

    //列表holder
    private class AddressHolder extends JalroDexHolder<SearchAddressInfo> {
        /**
         * Row view references filled in by inflateAndFindView and reused by bindData.
         */
        View view;
        TextView address;
        TextView des;
        ImageView check;

        @NonNull
        @Override
        public View inflateAndFindView(int position) {
            view = View.inflate(ChatSendLocationActivity.this, R.layout.item_adapter, null);
            address = view.findViewById(R.id.address);
            des = view.findViewById(R.id.des);
            check = view.findViewById(R.id.check);
            return view;
        }

        @Override
        public void bindData(int position, SearchAddressInfo addressInfo) {
            // A chosen row gets the same highlight colours as the selected header; every other row
            // is reset, since views may be rebound.
            if (addressInfo.isChoose) {
                view.setBackgroundColor(0xffdaedff);
                address.setTextColor(0xff2f83ef);
                des.setTextColor(0xff2f83ef);
                check.setVisibility(View.VISIBLE);
            } else {
                view.setBackgroundColor(0x00000000);
                address.setTextColor(0xff000000);
                des.setTextColor(0xff000000);
                check.setVisibility(View.INVISIBLE);
            }
            address.setText(addressInfo.title);
            des.setText(addressInfo.addressName);
        }
    }

    //加载地址座标回调处理
    private class MyLonLatListener implements MapUtils.LonLatListener {
        @Override
        public void getLonLat(AMapLocation amapLocation) {
            // A null location is ignored, and a failed fix is logged and shown as a toast.
            if (amapLocation!=null) {
                // 定位成功回调信息，设置相关消息
                if(amapLocation.getErrorCode() == AMAPLOCATION_SUCCESS_CODE) {
                    amapLocation.getLocationType();//获取当前定位结果来源，如网络定位结果，详见定位类型表

                    // Storing a non-zero latitude lets the camera move below settle into the
                    // geocode and search path of onCameraChangeFinish.
                    latitude = amapLocation.getLatitude();//获取纬度
                    longitude = amapLocation.getLongitude();//获取经度
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude), FIRST_AMPLIFICATION_FACTOR));
                    // The marker stays at the device fix while the centre image tracks the chosen
                    // point.
                    aMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).anchor(0.5f,-0.2f).
                            icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.mipmap.check))));
                    amapLocation.getAccuracy();//获取精度信息
                } else {
                    //显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
                    Log.e("AmapError","location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                    ServiceUtils.showToast(R.string.not_location);
                }
            }
        }
    }

    /**
     * MapView needs the activity lifecycle forwarded to it; this and the next three overrides do
     * that after the superclass call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
