/*
 * Shows the user's sold orders in five swipeable pages inside a ViewPager, each a pull-to-refresh
 * list with a load-more footer, filled by its own PTOrders query (all, pay, takers, reviews,
 * refunds). onActivityCreated wires the header, builds the five pages and starts MyThread.
 * MyThread's five first-page requests each bump the shared looking counter, and once all five have
 * answered, initDataView posts DEMAXIYA to myHandler, which builds the five SoldAdapters and
 * redraws the badges and the pager. After that, pull-to-refresh and load-more act only on the tab
 * named by pagePosition and its page index, and the isRefresh flag refuses load-more while a
 * refresh is pending. A matching broadcast, or an OK result for DEMAXIYASTART, reloads all five
 * lists through showRefresh and setRefresh.
 */
package com.cyridor.app.fx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.DemoApplication;
import com.cyridor.app.R;
import com.cyridor.app.adapter.SoldAdapter;
import com.cyridor.app.model.PTOrders;
import com.cyridor.app.utils.DensityUtil;
import com.cyridor.app.widget.LoadMoreToListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements three listeners itself: onClick for the five header cells, loadMore for the five list
 * footers and onRefresh for the five swipe layouts. Because one method serves all five sources,
 * each callback branches on the view id or on pagePosition to know which tab it is working on.
 */
public class FragmentSold extends Fragment implements View.OnClickListener, LoadMoreToListView.OnLoadMore, SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = "FragmentSold";
    private ViewPager pager;
    /**
     * Created in initTab, after initList has filled viewList and started MyThread; the DEMAXIYA
     * and REFRESH_COMPLETE cases call notifyDataSetChanged on it after updating the lists.
     */
    private MyAdapter pagerAdapter;
    /**
     * Holds the five page views in tab order: 0 all, 1 pay, 2 takers, 3 reviews, 4 refunds.
     * MyAdapter serves positions straight from this list, so its order must match the header
     * arrays and every pagePosition switch in this class.
     */
    private List<View> viewList;
    private LinearLayout main_view;
    private View view_tab, view_all;
    /**
     * Screen width in pixels, read once in initTab; the tab indicator is one fifth of it wide and
     * moves in fifths of it.
     */
    private int winWidth;
    private View[] views;
    /**
     * Header arrays indexed like the pages. textviews holds the tab titles and textRedviews the
     * count badges; setRedText only ever writes badges 1 to 4, so badge 0 keeps whatever the
     * layout gives it.
     */
    private TextView[] textviews, textRedviews;
    private List<ImageView> imageViewList;
    /**
     * Fields pair up by tab rather than by name: list_order, ordersTaking, orderAdapter and
     * swipe_refresh_order all belong to tab 2, while list_evaluate, ordersEvaluate,
     * evaluateAdapter and swipe_refresh_evaluate belong to tab 3.
     */
    private LoadMoreToListView list_order, list_all, list_pay, list_evaluate, list_refund;
    private List<PTOrders> orders, ordersPay, ordersTaking, ordersEvaluate, ordersRefund;
    private SoldAdapter orderAdapter, allAdapter, payAdapter, refundAdapter, evaluateAdapter;
    private SwipeRefreshLayout swipe_refresh_all, swipe_refresh_pay, swipe_refresh_order, swipe_refresh_evaluate, swipe_refresh_refund;
    /**
     * Overlay shown by initList for the first load. It is hidden again by the DEMAXIYA case or by
     * an empty reply to the first all-orders request.
     */
    private RelativeLayout waiting;
    /**
     * index records the tab last chosen by a header click. pagePosition records the page last
     * reported by onPageSelected, and it decides which tab onRefresh, loadMore and showRefresh act
     * on. Both start at 0.
     */
    private int index, pagePosition;

    /**
     * Set by onRefresh. Cleared by onRefresh's delayed runnable, by setRefresh and at the end of
     * MyThread.run. Read by loadMore, by initDataView and by the empty branch of MyThread's first
     * callback.
     */
    private boolean isRefresh = false;
    /**
     * Message codes for myHandler. The four values are distinct so that the single switch can tell
     * them apart. DEMAXIYASTART also serves as the request code that onActivityResult answers with
     * a full reload.
     */
    private static final int REFRESH_COMPLETE = 0X111;
    private static final int REFRESH_COMPLETE_UP = REFRESH_COMPLETE + 1;
    protected static final int DEMAXIYA = 0X101;
    public static final int DEMAXIYASTART = DEMAXIYA + 1;
    /**
     * Built with the no-argument constructor, so handleMessage runs on the looper of the thread
     * that constructs the fragment. initDataView reaches the adapter rebuild only by sending a
     * message here.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //分页刷新已完成
                case REFRESH_COMPLETE:
                    // Notifies the five existing adapters in place, so this case expects DEMAXIYA
                    // to have built them already. With an empty all list it skips the redraw and
                    // only stops the five spinners.
                    if (orders != null && orders.size() > 0) {
                        allAdapter.notifyDataSetChanged();
                        payAdapter.notifyDataSetChanged();
                        orderAdapter.notifyDataSetChanged();
                        evaluateAdapter.notifyDataSetChanged();
                        refundAdapter.notifyDataSetChanged();

                        setRedText();
                        pagerAdapter.notifyDataSetChanged();
                    }
                    swipe_refresh_all.setRefreshing(false);
                    swipe_refresh_pay.setRefreshing(false);
                    swipe_refresh_order.setRefreshing(false);
                    swipe_refresh_evaluate.setRefreshing(false);
                    swipe_refresh_refund.setRefreshing(false);
                    break;
                //分页加载无更多数据
                case REFRESH_COMPLETE_UP:
                    // Closes only the all tab's footer and shows the no-data toast, whichever tab
                    // is on screen.
                    list_all.onLoadComplete();
                    DemoApplication.showToast(getActivity(), getString(R.string.not_data), true);
                    break;
                // Sent by initDataView once all five first-page replies are in. The overlay and
                // the all tab spinner are hidden even if the fragment has lost its activity; the
                // rebuild below needs getActivity() for the context and inflater, so it is skipped
                // when that is null.
                case DEMAXIYA:
                    waiting.setVisibility(View.GONE);// 等待动画
                    swipe_refresh_all.setRefreshing(false);
                    if (getActivity() != null) {
                        Log.i(TAG, "getApplicationContext: " + getActivity().getApplicationContext());
                        Log.i(TAG, "orders: " + orders);
                        Log.i(TAG, "FragmentSold.this: " + FragmentSold.this);
                        Log.i(TAG, "mySystemTimeOffset: " + mySystemTimeOffset);

                        //所有订单集合
                        allAdapter = new SoldAdapter(getActivity().getApplicationContext(), orders, 1, FragmentSold.this, mySystemTimeOffset);
                        allAdapter.setLayoutInflater(getActivity());
                        list_all.setAdapter(allAdapter);
                        allAdapter.notifyDataSetChanged();

                        // Each tab gets a fresh SoldAdapter over its own list. The number 1 to 5
                        // follows the page order, and each adapter also gets this fragment and the
                        // shared time offset. A second DEMAXIYA replaces all five adapters rather
                        // than reusing the old ones.
                        payAdapter = new SoldAdapter(getActivity().getApplicationContext(), ordersPay, 2, FragmentSold.this, mySystemTimeOffset);
                        payAdapter.setLayoutInflater(getActivity());
                        list_pay.setAdapter(payAdapter);
                        payAdapter.notifyDataSetChanged();

                        orderAdapter = new SoldAdapter(getActivity().getApplicationContext(), ordersTaking, 3, FragmentSold.this, mySystemTimeOffset);
                        orderAdapter.setLayoutInflater(getActivity());
                        list_order.setAdapter(orderAdapter);
                        orderAdapter.notifyDataSetChanged();

                        evaluateAdapter = new SoldAdapter(getActivity().getApplicationContext(), ordersEvaluate, 4, FragmentSold.this, mySystemTimeOffset);
                        evaluateAdapter.setLayoutInflater(getActivity());
                        list_evaluate.setAdapter(evaluateAdapter);
                        evaluateAdapter.notifyDataSetChanged();

                        refundAdapter = new SoldAdapter(getActivity().getApplicationContext(), ordersRefund, 5, FragmentSold.this, mySystemTimeOffset);
                        refundAdapter.setLayoutInflater(getActivity());
                        list_refund.setAdapter(refundAdapter);
                        refundAdapter.notifyDataSetChanged();

                        // Runs after all five lists are bound, so the badge counts match the data
                        // just shown.
                        setRedText();

                        // MyAdapter answers POSITION_NONE for every page, so this makes the pager
                        // drop and re-add each live page view.
                        pagerAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. The child views are looked up later in
        // onActivityCreated through getView().
        View view = inflater.inflate(R.layout.fragment_sold, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // From now on, any broadcast with this action reloads all five lists. The registration is
        // on the activity, and onDestroy undoes it on the same activity.
        IntentFilter filter = new IntentFilter("OrderFormActivity.broadcast.notify");
        getActivity().registerReceiver(broadcastReceiver, filter);
        // The call order matters. init finds waiting and the header arrays that initList and the
        // callbacks use. initList fills viewList and starts the first load. initTab then builds
        // the pager adapter, which reads viewList.
        init(getView());
        initList(getView());
        initTab(getView());
    }

    /**
     * Looks up the header pieces and keeps them in arrays indexed by tab number, so a tab number
     * reaches its title and badge directly.
     */
    private void init(View view) {
        main_view = (LinearLayout) view.findViewById(R.id.main_view);
        //红点
        textRedviews = new TextView[5];
        textRedviews[0] = (TextView) view.findViewById(R.id.tv_all_sum);
        textRedviews[1] = (TextView) view.findViewById(R.id.tv_pay_sum);
        textRedviews[2] = (TextView) view.findViewById(R.id.tv_order_sum);
        textRedviews[3] = (TextView) view.findViewById(R.id.tv_evaluate_sum);
        textRedviews[4] = (TextView) view.findViewById(R.id.tv_refund_sum);
        //标题栏
        RelativeLayout rl_all = (RelativeLayout) view.findViewById(R.id.rl_all);
        RelativeLayout rl_pay = (RelativeLayout) view.findViewById(R.id.rl_pay);
        RelativeLayout rl_order = (RelativeLayout) view.findViewById(R.id.rl_order);
        RelativeLayout rl_evaluate = (RelativeLayout) view.findViewById(R.id.rl_evaluate);
        RelativeLayout rl_refund = (RelativeLayout) view.findViewById(R.id.rl_refund);
        //等待动画
        waiting = (RelativeLayout) view.findViewById(R.id.waiting);
        //标题名
        textviews = new TextView[5];
        textviews[0] = (TextView) view.findViewById(R.id.tv_all);
        textviews[1] = (TextView) view.findViewById(R.id.tv_pay);
        textviews[2] = (TextView) view.findViewById(R.id.tv_order);
        textviews[3] = (TextView) view.findViewById(R.id.tv_evaluate);
        textviews[4] = (TextView) view.findViewById(R.id.tv_refund);
        //滑动标题
        views = new View[5];
        views[0] = view.findViewById(R.id.view_all);
        views[1] = view.findViewById(R.id.view_pay);
        views[2] = view.findViewById(R.id.view_order);
        views[3] = view.findViewById(R.id.view_evaluate);
        views[4] = view.findViewById(R.id.view_refund);

        // Every header cell shares this fragment's onClick, which maps the clicked view id to a
        // tab number.
        rl_all.setOnClickListener(this);
        rl_pay.setOnClickListener(this);
        rl_order.setOnClickListener(this);
        rl_evaluate.setOnClickListener(this);
        rl_refund.setOnClickListener(this);

        // Builds five image views showing the launcher icon and keeps them in imageViewList.
        imageViewList = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            //销售栏默认图片
            ImageView iv = new ImageView(getContext());
            iv.setImageResource(R.drawable.ic_launcher);
            imageViewList.add(iv);
        }

        // Copied once, during setup, from FragmentMyself. Every SoldAdapter built later gets this
        // copy, so a later change on FragmentMyself is not seen here until init runs again.
        mySystemTimeOffset = FragmentMyself.systemTimeOffset;
    }

    /**
     * Called by whichever swipe layout was pulled, but acts on pagePosition. The current tab's
     * list is emptied and shown empty at once; after a delay, its first (index + 1) * loadPageSize
     * rows are fetched again. Example: with pagePayIndex 2 and loadPageSize 5, the request asks
     * from 0 for 15 rows, which covers the three pages loaded so far.
     */
    @Override
    public void onRefresh() {
        // This stays true until the delayed request below is issued. Until then loadMore only
        // ends the footer with the no-data toast, and initDataView sends no rebuild once the
        // adapters are built.
        isRefresh = true;
        switch (pagePosition) {
            case 0:
                // The list is cleared before the refetch because the reply is added with add or
                // addAll; without the clear, the old rows would stay and appear twice.
                if (orders != null && orders.size() > 0) {
                    orders.clear();
                    allAdapter.notifyDataSetChanged();
                }
                // The request goes out after 2.2 s on this tab, 1.5 s on the pay tab and 2 s on
                // the others. The spinner keeps turning until the callback stops it, whether or
                // not the reply has rows.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //所有订单集合
                        PTOrders.getMySoldOrdersAll(0, (pageAllIndex + 1) * loadPageSize, new PTOrders.GetCallback() {
                            @Override
                            public void getCallback(List<PTOrders> listPTOrders) {
                                if (listPTOrders != null && listPTOrders.size() > 0) {
                                    Log.i(TAG, "listPTOrders.size()>0   listPTOrders： " + listPTOrders.toString());
                                    Log.i(TAG, "listPTOrders.size()>0   size： " + listPTOrders.size() + "    pageAllIndex=" + pageAllIndex);
                                    // Walks the reply from last to first and skips orders whose
                                    // status is -1, as the other all-list loaders do. The sort
                                    // afterwards puts the list in PTOrders' natural order, so here
                                    // the reverse walk does not decide the final order.
                                    for (int i = listPTOrders.size() - 1; i >= 0; i--) {
                                        PTOrders order = listPTOrders.get(i);
                                        if (order.getStatus() != -1) {
                                            orders.add(order);//降序插入
                                        }
                                    }
                                    Collections.sort(orders);
                                    if (orders.size() > 0) {
                                        Log.i(TAG, "最后一个  order ：" + orders.get(orders.size() - 1));
                                    }
                                    allAdapter.notifyDataSetChanged();
                                    swipe_refresh_all.setRefreshing(false);
                                } else {
                                    Log.i(TAG, "listPTOrders.size()<0 ");
                                    swipe_refresh_all.setRefreshing(false);
                                }
                            }
                        });
                        // isRefresh drops as soon as the request is sent, not when it answers, so
                        // load-more is accepted again while the reply may still be on its way.
                        FragmentSold.this.isRefresh = false;
                    }
                }, 2200);

                break;
            case 1:
                if (ordersPay != null && ordersPay.size() > 0) {
                    ordersPay.clear();
                    payAdapter.notifyDataSetChanged();
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The pay, takers, reviews and refunds tabs take the reply whole, with no
                        // status filter, and then sort their list.
                        PTOrders.getMySoldOrdersPay(0, (pagePayIndex + 1) * loadPageSize, new PTOrders.GetCallback() {
                            @Override
                            public void getCallback(List<PTOrders> listPTOrders) {
                                if (listPTOrders != null && listPTOrders.size() > 0) {
                                    ordersPay.addAll(listPTOrders);
                                    Collections.sort(ordersPay);
                                    payAdapter.notifyDataSetChanged();
                                    swipe_refresh_pay.setRefreshing(false);
                                } else {
                                    swipe_refresh_pay.setRefreshing(false);
                                }
                            }
                        });
                        FragmentSold.this.isRefresh = false;
                    }
                }, 1500);

                break;
            case 2:

                if (ordersTaking != null && ordersTaking.size() > 0) {
                    ordersTaking.clear();
                    orderAdapter.notifyDataSetChanged();
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //已接单
                        PTOrders.getMySoldOrdersTakers(0, (pageTakersIndex + 1) * loadPageSize, new PTOrders.GetCallback() {
                            @Override
                            public void getCallback(List<PTOrders> listPTOrders) {
                                if (listPTOrders != null && listPTOrders.size() > 0) {
                                    ordersTaking.addAll(listPTOrders);
                                    Collections.sort(ordersTaking);
                                    orderAdapter.notifyDataSetChanged();
                                    swipe_refresh_order.setRefreshing(false);
                                } else {
                                    swipe_refresh_order.setRefreshing(false);
                                }
                            }
                        });
                        FragmentSold.this.isRefresh = false;
                    }
                }, 2000);

                break;
            case 3:

                if (ordersEvaluate != null && ordersEvaluate.size() > 0) {
                    ordersEvaluate.clear();
                    evaluateAdapter.notifyDataSetChanged();
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //待评论
                        PTOrders.getMySoldOrdersReviews(0, (pageReviewsIndex + 1) * loadPageSize, new PTOrders.GetCallback() {
                            @Override
                            public void getCallback(List<PTOrders> listPTOrders) {
                                if (listPTOrders != null && listPTOrders.size() > 0) {
                                    ordersEvaluate.addAll(listPTOrders);
                                    Collections.sort(ordersEvaluate);
                                    evaluateAdapter.notifyDataSetChanged();
                                    swipe_refresh_evaluate.setRefreshing(false);
                                } else {
                                    swipe_refresh_evaluate.setRefreshing(false);
                                }
                            }
                        });
                        FragmentSold.this.isRefresh = false;
                    }
                }, 2000);

                break;
            case 4:

                if (ordersRefund != null && ordersRefund.size() > 0) {
                    ordersRefund.clear();
                    refundAdapter.notifyDataSetChanged();
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //退款中
                        PTOrders.getMySoldOrdersRefunds(0, (pageRefundIndex + 1) * loadPageSize, new PTOrders.GetCallback() {
                            @Override
                            public void getCallback(List<PTOrders> listPTOrders) {
                                if (listPTOrders != null && listPTOrders.size() > 0) {
                                    ordersRefund.addAll(listPTOrders);
                                    Collections.sort(ordersRefund);
                                    refundAdapter.notifyDataSetChanged();
                                    swipe_refresh_refund.setRefreshing(false);
                                } else {
                                    swipe_refresh_refund.setRefreshing(false);
                                }
                            }
                        });
                        FragmentSold.this.isRefresh = false;
                    }
                }, 2000);

                break;
        }
    }

    /**
     * pageSize sets the size of MyThread's first load. loadPageSize sets each load-more page and,
     * multiplied by index + 1, each refresh. The five indices count the extra pages fetched per
     * tab; only loadMore changes them and only upward, so every refresh reloads the grown amount.
     */
    private int pageSize = 5, loadPageSize = 5, pageAllIndex = 0, pagePayIndex = 0, pageTakersIndex = 0, pageReviewsIndex = 0, pageRefundIndex = 0;

    /**
     * Runs when the current tab's footer asks for more. The page index is raised before the
     * delayed request, so the first load-more on a tab asks for index 1 with loadPageSize rows. A
     * reply with rows is appended and the footer closed; a null or empty reply closes the footer
     * and shows the no-data toast.
     */
    @Override
    public void loadMore() {
        switch (pagePosition) {
            case 0:

                // While a refresh is pending, the request is refused but the footer is still
                // closed, so no page is appended to a list that is being rebuilt.
                if (isRefresh) {
                    list_all.onLoadComplete();
                    DemoApplication.showToast(getActivity(), getString(R.string.not_data), true);
                    return;
                }

                // Raised before the request and not lowered when the reply is empty. Each further
                // pull past the end therefore asks for a still higher index, and later refreshes
                // fetch correspondingly more rows.
                pageAllIndex++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //所有订单集合
                        PTOrders.getMySoldOrdersAll(pageAllIndex, loadPageSize, new PTOrders.GetCallback() {
                            @Override
                            public void getCallback(List<PTOrders> listPTOrders) {
                                if (listPTOrders != null && listPTOrders.size() > 0) {
                                    Log.i(TAG, "listPTOrders.size()>0   listPTOrders： " + listPTOrders.toString());
                                    Log.i(TAG, "listPTOrders.size()>0   size： " + listPTOrders.size() + "    pageAllIndex=" + pageAllIndex);
                                    // Uses the same reverse walk and status filter as the refresh
                                    // path but does not sort afterwards. The new rows therefore
                                    // sit at the end of the list, in the reverse of the order
                                    // received.
                                    for (int i = listPTOrders.size() - 1; i >= 0; i--) {
                                        PTOrders order = listPTOrders.get(i);
                                        if (order.getStatus() != -1) {
                                            orders.add(order);//降序插入
                                        }
                                    }
                                    if (orders.size() > 0) {
                                        Log.i(TAG, "最后一个  order ：" + orders.get(orders.size() - 1));
                                    }
                                    allAdapter.notifyDataSetChanged();
                                    list_all.onLoadComplete();
                                } else {
                                    Log.i(TAG, "listPTOrders.size()<0 ");
                                    list_all.onLoadComplete();
                                    DemoApplication.showToast(getActivity(), R.string.not_data, true);
                                }
                            }
                        });
                    }
                }, 2000);

                break;
            case 1:

                if (isRefresh) {
                    list_pay.onLoadComplete();
                    DemoApplication.showToast(getActivity(), getString(R.string.not_data), true);
                    return;
                }

                pagePayIndex++;
                //获取下一页的数据
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //待付款
                        PTOrders.getMySoldOrdersPay(pagePayIndex, loadPageSize, new PTOrders.GetCallback() {
                            @Override
                            public void getCallback(List<PTOrders> listPTOrders) {
                                if (listPTOrders != null && listPTOrders.size() > 0) {
                                    // Appended without a sort, unlike the refresh and first-load
                                    // paths, so the new page stays at the end of the list.
                                    ordersPay.addAll(listPTOrders);
                                    payAdapter.notifyDataSetChanged();
                                    list_pay.onLoadComplete();
                                } else {
                                    list_pay.onLoadComplete();
                                    DemoApplication.showToast(getActivity(), R.string.not_data, true);
                                }
                            }
                        });
                    }
                }, 2000);

                break;
            case 2:

                if (isRefresh) {
                    list_order.onLoadComplete();
                    DemoApplication.showToast(getActivity(), getString(R.string.not_data), true);
                    return;
                }

                pageTakersIndex++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //已接单
                        PTOrders.getMySoldOrdersTakers(pageTakersIndex, loadPageSize, new PTOrders.GetCallback() {
                            @Override
                            public void getCallback(List<PTOrders> listPTOrders) {
                                if (listPTOrders != null && listPTOrders.size() > 0) {
                                    ordersTaking.addAll(listPTOrders);
                                    orderAdapter.notifyDataSetChanged();
                                    list_order.onLoadComplete();
                                } else {
                                    list_order.onLoadComplete();
                                    DemoApplication.showToast(getActivity(), R.string.not_data, true);
                                }
                            }
                        });
                    }
                }, 2000);

                break;
            case 3:

                if (isRefresh) {
                    list_evaluate.onLoadComplete();
                    DemoApplication.showToast(getActivity(), getString(R.string.not_data), true);
                    return;
                }

                pageReviewsIndex++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //待评论
                        PTOrders.getMySoldOrdersReviews(pageReviewsIndex, loadPageSize, new PTOrders.GetCallback() {
                            @Override
                            public void getCallback(List<PTOrders> listPTOrders) {
                                if (listPTOrders != null && listPTOrders.size() > 0) {
                                    ordersEvaluate.addAll(listPTOrders);
                                    evaluateAdapter.notifyDataSetChanged();
                                    list_evaluate.onLoadComplete();
                                } else {
                                    list_evaluate.onLoadComplete();
                                    DemoApplication.showToast(getActivity(), R.string.not_data, true);
                                }
                            }
                        });
                    }
                }, 2000);
                break;
            case 4:

                if (isRefresh) {
                    list_refund.onLoadComplete();
                    DemoApplication.showToast(getActivity(), getString(R.string.not_data), true);
                    return;
                }


                // Follows the same pattern as the other tabs: refuse while refreshing, raise the
                // tab's index, fetch after 2 s, then append or report no data.
                pageRefundIndex++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //退款中
                        PTOrders.getMySoldOrdersRefunds(pageRefundIndex, loadPageSize, new PTOrders.GetCallback() {
                            @Override
                            public void getCallback(List<PTOrders> listPTOrders) {
                                if (listPTOrders != null && listPTOrders.size() > 0) {
                                    ordersRefund.addAll(listPTOrders);
                                    refundAdapter.notifyDataSetChanged();
                                    list_refund.onLoadComplete();
                                } else {
                                    list_refund.onLoadComplete();
                                    DemoApplication.showToast(getActivity(), R.string.not_data, true);
                                }
                            }
                        });
                    }
                }, 2000);

                break;
        }
    }

    /**
     * Builds the five pages from one layout and hooks each list and swipe layout to this fragment.
     * It creates the five backing lists before starting MyThread, because the callbacks add into
     * them. The overlay and the all tab spinner stay up until DEMAXIYA or an empty all-orders
     * reply hides them.
     */
    private void initList(View view) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        viewList = new ArrayList<>();

        // Each inflate produces a separate copy, so the same ids resolve to a distinct list and
        // swipe layout in every page.
        View view_all = inflater.inflate(R.layout.fragment_order_refresh, null);
        View view_pay = inflater.inflate(R.layout.fragment_order_refresh, null);
        View view_order = inflater.inflate(R.layout.fragment_order_refresh, null);
        View view_evaluate = inflater.inflate(R.layout.fragment_order_refresh, null);
        View view_refund = inflater.inflate(R.layout.fragment_order_refresh, null);

        list_all = (LoadMoreToListView) view_all.findViewById(R.id.list_sold);
        list_pay = (LoadMoreToListView) view_pay.findViewById(R.id.list_sold);
        list_order = (LoadMoreToListView) view_order.findViewById(R.id.list_sold);
        list_evaluate = (LoadMoreToListView) view_evaluate.findViewById(R.id.list_sold);
        list_refund = (LoadMoreToListView) view_refund.findViewById(R.id.list_sold);

        // 加载更多的监听
        list_all.setLoadMoreListen(this);
        list_pay.setLoadMoreListen(this);
        list_order.setLoadMoreListen(this);
        list_evaluate.setLoadMoreListen(this);
        list_refund.setLoadMoreListen(this);


        swipe_refresh_all = (SwipeRefreshLayout) view_all.findViewById(R.id.swipe_refresh);
        swipe_refresh_pay = (SwipeRefreshLayout) view_pay.findViewById(R.id.swipe_refresh);
        swipe_refresh_order = (SwipeRefreshLayout) view_order.findViewById(R.id.swipe_refresh);
        swipe_refresh_evaluate = (SwipeRefreshLayout) view_evaluate.findViewById(R.id.swipe_refresh);
        swipe_refresh_refund = (SwipeRefreshLayout) view_refund.findViewById(R.id.swipe_refresh);


        swipe_refresh_all.setOnRefreshListener(this);
        swipe_refresh_pay.setOnRefreshListener(this);
        swipe_refresh_order.setOnRefreshListener(this);
        swipe_refresh_evaluate.setOnRefreshListener(this);
        swipe_refresh_refund.setOnRefreshListener(this);


        //设置从30dp处开始加载刷新图标
        int refreshBegin = DensityUtil.dip2px(getActivity(), 30 * 1.0f);
        swipe_refresh_all.setProgressViewOffset(false, 0, refreshBegin);
        swipe_refresh_pay.setProgressViewOffset(false, 0, refreshBegin);
        swipe_refresh_order.setProgressViewOffset(false, 0, refreshBegin);
        swipe_refresh_evaluate.setProgressViewOffset(false, 0, refreshBegin);
        swipe_refresh_refund.setProgressViewOffset(false, 0, refreshBegin);

        //设置刷新挂件的颜色
        swipe_refresh_all.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_blue_bright);
        swipe_refresh_pay.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_blue_bright);
        swipe_refresh_order.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_blue_bright);
        swipe_refresh_evaluate.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_blue_bright);
        swipe_refresh_refund.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_blue_bright);

        // Created before MyThread starts, because its callbacks add into these same list objects.
        // The adapters built in the DEMAXIYA case are later handed these same references.
        orders = new ArrayList<PTOrders>();
        ordersPay = new ArrayList<PTOrders>();
        ordersTaking = new ArrayList<PTOrders>();
        ordersEvaluate = new ArrayList<PTOrders>();
        ordersRefund = new ArrayList<PTOrders>();


        //等待动画
        waiting.setVisibility(View.VISIBLE);
        swipe_refresh_all.setRefreshing(true);//进来数据加载，在手势刷新
        //新起线程，避免阻塞ui
        new MyThread().start();


        // The pages are added in tab order after the first load has started. MyAdapter's positions
        // follow this order.
        viewList.add(view_all);
        viewList.add(view_pay);
        viewList.add(view_order);
        viewList.add(view_evaluate);
        viewList.add(view_refund);
    }

    /**
     * Sizes the tab indicator to a fifth of the screen width and moves it along as the pager
     * scrolls.
     */
    private void initTab(View view) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        winWidth = outMetrics.widthPixels;

        view_tab = view.findViewById(R.id.view_tab);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view_tab.getLayoutParams();
        // Example: a 1080 px wide screen gives an indicator 216 px wide.
        params.width = winWidth / 5;
        view_tab.setLayoutParams(params);

        pager = (ViewPager) view.findViewById(R.id.vp);
        pagerAdapter = new MyAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view_tab.getLayoutParams();
                // Moves the indicator by a fifth of the swipe offset. Example: on a 1080 px screen
                // at position 1, 540 px into the swipe, the margin is 216 + 108 = 324 px, halfway
                // between tabs 1 and 2.
                params.leftMargin = winWidth * position / 5 + positionOffsetPixels / 5;
                view_tab.setLayoutParams(params);
                // Colours the titles by the page on the left of the swipe, so mid-swipe the title
                // of the page being left stays highlighted.
                setTxetColor(position);
            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected  position =" + position);
                // Only a settled page updates pagePosition; onRefresh, loadMore and showRefresh
                // all read it from here.
                pagePosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    /**
     * Shows the given spinner at once and after 2 s reloads all five lists, whichever tab's
     * spinner was passed in. Each list is cleared, its adapter notified if already built, and then
     * refetched from 0 with (index + 1) * loadPageSize rows so the pages already loaded come back.
     * Each callback stops its own tab's spinner. Unlike MyThread, this path notifies the adapters
     * in place rather than rebuilding them.
     */
    private void setRefresh(final SwipeRefreshLayout swipe_refresh) {
        swipe_refresh.setRefreshing(true);
        swipe_refresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each list is cleared only if it has rows, and its adapter is notified only if it
                // exists. The null checks let the clearing run before DEMAXIYA has built any
                // adapter.
                if (orders != null && orders.size() > 0) {
                    orders.clear();
                    if (allAdapter != null) {
                        allAdapter.notifyDataSetChanged();
                    }
                }
                if (ordersPay != null && ordersPay.size() > 0) {
                    ordersPay.clear();
                    if (payAdapter != null) {
                        payAdapter.notifyDataSetChanged();
                    }
                }
                if (ordersTaking != null && ordersTaking.size() > 0) {
                    ordersTaking.clear();
                    if (orderAdapter != null) {
                        orderAdapter.notifyDataSetChanged();
                    }
                }
                if (ordersEvaluate != null && ordersEvaluate.size() > 0) {
                    ordersEvaluate.clear();
                    if (evaluateAdapter != null) {
                        evaluateAdapter.notifyDataSetChanged();
                    }
                }
                if (ordersRefund != null && ordersRefund.size() > 0) {
                    ordersRefund.clear();
                    if (refundAdapter != null) {
                        refundAdapter.notifyDataSetChanged();
                    }
                }
                //所有订单集合
                PTOrders.getMySoldOrdersAll(0, (pageAllIndex + 1) * loadPageSize, new PTOrders.GetCallback() {
                    @Override
                    public void getCallback(List<PTOrders> listPTOrders) {
                        if (listPTOrders != null && listPTOrders.size() > 0) {
                            Log.i(TAG, "listPTOrders.size()>0   listPTOrders： " + listPTOrders.toString());
                            Log.i(TAG, "listPTOrders.size()>0   size： " + listPTOrders.size() + "    pageAllIndex=" + pageAllIndex);
                            // Applies the same reverse walk and status -1 filter to the all list
                            // as the other all-list paths, then sorts it.
                            for (int i = listPTOrders.size() - 1; i >= 0; i--) {
                                PTOrders order = listPTOrders.get(i);
                                if (order.getStatus() != -1) {
                                    orders.add(order);//降序插入
                                }
                            }
                            Collections.sort(orders);
                            if (orders.size() > 0) {
                                Log.i(TAG, "最后一个  order ：" + orders.get(orders.size() - 1));
                            }
                            allAdapter.notifyDataSetChanged();
                            swipe_refresh_all.setRefreshing(false);
                        } else {
                            Log.i(TAG, "listPTOrders.size()<0 ");
                            swipe_refresh_all.setRefreshing(false);
                        }
                    }
                });

                //待付款
                PTOrders.getMySoldOrdersPay(0, (pagePayIndex + 1) * loadPageSize, new PTOrders.GetCallback() {
                    @Override
                    public void getCallback(List<PTOrders> listPTOrders) {
                        if (listPTOrders != null && listPTOrders.size() > 0) {
                            ordersPay.addAll(listPTOrders);
                            Collections.sort(ordersPay);
                            payAdapter.notifyDataSetChanged();
                            swipe_refresh_pay.setRefreshing(false);
                        } else {
                            swipe_refresh_pay.setRefreshing(false);
                        }
                    }
                });

                //已接单
                PTOrders.getMySoldOrdersTakers(0, (pageTakersIndex + 1) * loadPageSize, new PTOrders.GetCallback() {
                    @Override
                    public void getCallback(List<PTOrders> listPTOrders) {
                        if (listPTOrders != null && listPTOrders.size() > 0) {
                            ordersTaking.addAll(listPTOrders);
                            Collections.sort(ordersTaking);
                            orderAdapter.notifyDataSetChanged();
                            swipe_refresh_order.setRefreshing(false);
                        } else {
                            swipe_refresh_order.setRefreshing(false);
                        }
                    }
                });

                //待评论
                PTOrders.getMySoldOrdersReviews(0, (pageReviewsIndex + 1) * loadPageSize, new PTOrders.GetCallback() {
                    @Override
                    public void getCallback(List<PTOrders> listPTOrders) {
                        if (listPTOrders != null && listPTOrders.size() > 0) {
                            ordersEvaluate.addAll(listPTOrders);
                            Collections.sort(ordersEvaluate);
                            if (evaluateAdapter != null) {
                                evaluateAdapter.notifyDataSetChanged();
                            }
                            swipe_refresh_evaluate.setRefreshing(false);
                        } else {
                            swipe_refresh_evaluate.setRefreshing(false);
                        }
                    }
                });

                //退款中
                PTOrders.getMySoldOrdersRefunds(0, (pageRefundIndex + 1) * loadPageSize, new PTOrders.GetCallback() {
                    @Override
                    public void getCallback(List<PTOrders> listPTOrders) {
                        if (listPTOrders != null && listPTOrders.size() > 0) {
                            ordersRefund.addAll(listPTOrders);
                            Collections.sort(ordersRefund);
                            refundAdapter.notifyDataSetChanged();
                            swipe_refresh_refund.setRefreshing(false);
                        } else {
                            swipe_refresh_refund.setRefreshing(false);
                        }
                    }
                });

                // As in onRefresh, the flag is cleared once the five requests are sent, before any
                // of them has answered.
                FragmentSold.this.isRefresh = false;
            }
        }, 2000);
    }


    /**
     * Set in init and passed to every SoldAdapter that the DEMAXIYA case builds.
     */
    private long mySystemTimeOffset;

    /**
     * Runs the first load on a thread of its own: it clears the lists, then fires the five
     * first-page requests of pageSize rows each. Each callback adds its rows, bumps looking and
     * calls initDataView, and whichever reply arrives fifth triggers the rebuild.
     */
    private class MyThread extends Thread {
        @Override
        public void run() {

            if (orders != null && orders.size() > 0) {
                orders.clear();
            }
            if (ordersPay != null && ordersPay.size() > 0) {
                ordersPay.clear();
            }
            if (ordersTaking != null && ordersTaking.size() > 0) {
                ordersTaking.clear();
            }
            if (ordersEvaluate != null && ordersEvaluate.size() > 0) {
                ordersEvaluate.clear();
            }
            if (ordersRefund != null && ordersRefund.size() > 0) {
                ordersRefund.clear();
            }


            //所有订单集合
            PTOrders.getMySoldOrdersAll(0, pageSize, new PTOrders.GetCallback() {
                @Override
                public void getCallback(List<PTOrders> listPTOrders) {
                    if (listPTOrders != null && listPTOrders.size() > 0) {
                        Log.i(TAG, "getMySoldOrdersAll  listPTOrders: " + listPTOrders.toString());
                        Log.i(TAG, "getMySoldOrdersAll  listPTOrders.size()=" + listPTOrders.size());
                        // Because the sort sits inside the loop, the list is back in natural order
                        // after every insert, so the reverse walk does not affect the result.
                        for (int i = listPTOrders.size() - 1; i >= 0; i--) {
                            PTOrders order = listPTOrders.get(i);
                            if (order.getStatus() != -1) {
                                orders.add(order);//降序插入
                                Collections.sort(orders);
                            }
                        }
                    } else {
                        // A null or empty all-orders reply hides the overlay and stops the all tab
                        // spinner directly. When isRefresh is set, it also stops the other four
                        // spinners.
                        waiting.setVisibility(View.GONE);
                        swipe_refresh_all.setRefreshing(false);
                        if (isRefresh) {
                            swipe_refresh_all.setRefreshing(false);
                            swipe_refresh_pay.setRefreshing(false);
                            swipe_refresh_order.setRefreshing(false);
                            swipe_refresh_evaluate.setRefreshing(false);
                            swipe_refresh_refund.setRefreshing(false);
                        }
                        Log.i(TAG, "售出 getCallback=null");
                        if (orders != null) {
                            Log.i(TAG, "售出  orders.size()=" + orders.size());
                        } else {
                            Log.i(TAG, "售出  orders.size()=null");
                        }
                    }
                    // looking is raised in both branches, so an empty or null reply still counts,
                    // and the total can reach 5 even when some tabs have no orders.
                    looking++;
                    initDataView();
                }
            });


            PTOrders.getMySoldOrdersPay(0, pageSize, new PTOrders.GetCallback() {
                @Override
                public void getCallback(List<PTOrders> listPTOrders) {
                    if (listPTOrders != null && listPTOrders.size() > 0) {
                        Log.i(TAG, "getMySoldOrdersPay  listPTOrders: " + listPTOrders.toString());
                        Log.i(TAG, "getMySoldOrdersPay  listPTOrders.size()=" + listPTOrders.size());
                        ordersPay.addAll(listPTOrders);
                        Collections.sort(ordersPay);
                    } else {
                        Log.i(TAG, "getMySoldOrdersPay listPTOrders.size()= null");
                    }

                    looking++;
                    initDataView();
                }
            });

            PTOrders.getMySoldOrdersTakers(0, pageSize, new PTOrders.GetCallback() {
                @Override
                public void getCallback(List<PTOrders> listPTOrders) {
                    if (listPTOrders != null && listPTOrders.size() > 0) {
                        Log.i(TAG, "getMySoldOrdersTakers  listPTOrders: " + listPTOrders.toString());
                        Log.i(TAG, "getMySoldOrdersTakers  listPTOrders.size()=" + listPTOrders.size());
                        ordersTaking.addAll(listPTOrders);
                        Collections.sort(ordersTaking);
                    } else {
                        Log.i(TAG, "getMySoldOrdersTakers listPTOrders.size()= null");
                    }

                    looking++;
                    initDataView();
                }
            });

            PTOrders.getMySoldOrdersReviews(0, pageSize, new PTOrders.GetCallback() {
                @Override
                public void getCallback(List<PTOrders> listPTOrders) {
                    if (listPTOrders != null && listPTOrders.size() > 0) {
                        Log.i(TAG, "getMySoldOrdersReviews  listPTOrders: " + listPTOrders.toString());
                        Log.i(TAG, "getMySoldOrdersReviews  listPTOrders.size()=" + listPTOrders.size());
                        ordersEvaluate.addAll(listPTOrders);
                        Collections.sort(ordersEvaluate);
                    } else {
                        Log.i(TAG, "getMySoldOrdersReviews listPTOrders.size()= null");
                    }

                    looking++;
                    initDataView();
                }
            });

            PTOrders.getMySoldOrdersRefunds(0, pageSize, new PTOrders.GetCallback() {
                @Override
                public void getCallback(List<PTOrders> listPTOrders) {
                    if (listPTOrders != null && listPTOrders.size() > 0) {
                        Log.i(TAG, "getMySoldOrdersRefunds  listPTOrders: " + listPTOrders.toString());
                        Log.i(TAG, "getMySoldOrdersRefunds  listPTOrders.size()=" + listPTOrders.size());
                        ordersRefund.addAll(listPTOrders);
                        Collections.sort(ordersRefund);
                    } else {
                        Log.i(TAG, "getMySoldOrdersRefunds listPTOrders.size()= null");
                    }
                    looking++;
                    initDataView();
                }
            });

            // Set false right after the five requests are sent, so initDataView reads false unless
            // a refresh started in the meantime.
            FragmentSold.this.isRefresh = false;
        }
    }

    /**
     * Shared count of answered first-load requests; initDataView is the only place that resets it.
     */
    private int looking = 0;

    // 五个请求都返回后再刷新界面
    private void initDataView() {
        // Each of the five first-page callbacks in MyThread adds one to looking, so the count
        // reaches 5 only after every list has its data. It is then reset to 0 so a later MyThread
        // run can count again. While isRefresh is true, the rebuild message is sent only if the
        // adapters are not built yet.
        if (looking == 5) {
            looking = 0;
            if (!isRefresh || allAdapter == null) {
                Log.i(TAG, "售出  orders=" + orders.toString());
                // The rebuild is sent as a message rather than run inline, so it happens on
                // myHandler's thread whichever thread delivered the callback.
                Message message = new Message();
                message.what = DEMAXIYA;
                myHandler.sendMessage(message);
            }
        }
    }

    /**
     * Sorts all five lists and posts REFRESH_COMPLETE. That case only notifies the existing
     * adapters and stops the spinners; it does not rebuild the adapters.
     */
    private void returnRefresh() {
        Collections.sort(orders);
        Collections.sort(ordersPay);
        Collections.sort(ordersTaking);
        Collections.sort(ordersEvaluate);
        Collections.sort(ordersRefund);

        Log.i(TAG, "购买  orders=" + orders.toString());
        Message message = new Message();
        message.what = REFRESH_COMPLETE;
        myHandler.sendMessage(message);
    }

    /**
     * Highlights the title at index and resets the others. For tabs 1 to 4 it also hides the count
     * badge, so a badge disappears once its page scrolls into view; tab 0's badge is left as it
     * is.
     */
    private void setTxetColor(int index) {
        for (int i = 0; i < textviews.length; i++) {
            if (i == index) {
                textviews[index].setTextColor(getResources().getColor(R.color.main_text_bg));
            } else {
                textviews[i].setTextColor(getResources().getColor(R.color.body_main_bg));
            }
        }

        if (index > 0) {
            textRedviews[index].setVisibility(View.GONE);
        }
    }

    /**
     * Gives each of tabs 1 to 4 a badge showing its list size, so three pay orders show "3", and
     * hides the badge when the list is empty. This can re-show badges that setTxetColor or
     * setTabColor hid. The all tab's badge is not touched here.
     */
    private void setRedText() {
        if (ordersPay != null && ordersPay.size() > 0) {
            textRedviews[1].setText("" + ordersPay.size());
            textRedviews[1].setVisibility(View.VISIBLE);
        } else {
            textRedviews[1].setVisibility(View.GONE);
        }
        if (ordersTaking != null && ordersTaking.size() > 0) {
            textRedviews[2].setText("" + ordersTaking.size());
            textRedviews[2].setVisibility(View.VISIBLE);
        } else {
            textRedviews[2].setVisibility(View.GONE);
        }
        if (ordersEvaluate != null && ordersEvaluate.size() > 0) {
            textRedviews[3].setText("" + ordersEvaluate.size());
            textRedviews[3].setVisibility(View.VISIBLE);
        } else {
            textRedviews[3].setVisibility(View.GONE);
        }

        if (ordersRefund != null && ordersRefund.size() > 0) {
            textRedviews[4].setText("" + ordersRefund.size());
            textRedviews[4].setVisibility(View.VISIBLE);
        } else {
            textRedviews[4].setVisibility(View.GONE);
        }
    }

    /**
     * Picks the current tab's spinner for the animation, but setRefresh reloads all five lists
     * regardless. A pagePosition outside 0 to 4 does nothing.
     */
    private void showRefresh() {
        if (pagePosition == 0) {
            setRefresh(swipe_refresh_all);
        } else if (pagePosition == 1) {
            setRefresh(swipe_refresh_pay);
        } else if (pagePosition == 2) {
            setRefresh(swipe_refresh_order);
        } else if (pagePosition == 3) {
            setRefresh(swipe_refresh_evaluate);
        } else if (pagePosition == 4) {
            setRefresh(swipe_refresh_refund);
        }
    }


    /**
     * Only DEMAXIYASTART together with RESULT_OK triggers a full reload. Every other request code,
     * and a cancelled result, is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "requestCode=" + requestCode + "   ,resultCode=" + resultCode);
        switch (requestCode) {
            case DEMAXIYASTART:
                if (resultCode == Activity.RESULT_OK) {
                    showRefresh();
                }
                break;
        }

    }

    /**
     * Maps each header cell to its tab number and hands it to setTabColor. The pager's page
     * listener then moves the indicator and updates pagePosition.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.rl_order:
                index = 2;
                setTabColor(index);
                break;
            case R.id.rl_all:
                index = 0;
                setTabColor(index);
                break;
            case R.id.rl_pay:
                index = 1;
                setTabColor(index);
                break;
            case R.id.rl_evaluate:
                index = 3;
                setTabColor(index);
                break;
            case R.id.rl_refund:
                index = 4;
                setTabColor(index);
                break;
        }
    }

    /**
     * Tabs 1 to 4 are switched to with the pager's default scrolling and hide their badge at once.
     * Tab 0 is switched to with explicit smooth scrolling, and no badge is hidden.
     */
    private void setTabColor(int index) {
        if (index > 0) {
            pager.setCurrentItem(index);
            textRedviews[index].setVisibility(View.GONE);
        } else {
            pager.setCurrentItem(0, true);
        }
    }

    /**
     * Serves the prebuilt page views from viewList instead of creating new ones. A page view is
     * added to the container when the pager asks for it and removed when the pager lets it go, so
     * the same view object returns each time.
     */
    private class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Returning POSITION_NONE for every page makes each notifyDataSetChanged destroy and
         * re-instantiate all live pages, which re-adds the same views from viewList.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            return viewList.get(position);
        }

    }

    /**
     * Any broadcast matching the filter set in onActivityCreated reloads all five lists, animating
     * the current tab's spinner. The intent's extras are not read.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "broadcastReceiver");
            showRefresh();
        }
    };


    /**
     * Removes any DEMAXIYA message still queued, so a rebuild already posted does not run. It then
     * unregisters the receiver from the activity, which requires getActivity() to still return the
     * activity it was registered on.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        myHandler.removeMessages(DEMAXIYA);
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}
