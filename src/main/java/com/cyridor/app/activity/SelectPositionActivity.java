/*
 * Lets the user pick up to four job names from five categories and hands them back to the calling
 * activity as one comma-separated string. onCreate fills the per-category sub-job lists and the
 * five title arrays, then builds three-column rows of category titles. Tapping a title opens a
 * popup of that title's sub-jobs, whose chips toggle pending marks in status and size. The popup
 * confirm moves marked jobs into arrayList, which a grid adapter shows with delete buttons; a
 * Handler message shows the grid when the list stops being empty and hides it when it becomes
 * empty. The confirm button or the back key joins arrayList into the "result" extra and finishes.
 */
package com.cyridor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyridor.app.R;
import com.cyridor.app.utils.StringTools;
import com.cyridor.app.widget.XCFlowLayout;

import java.util.ArrayList;

public class SelectPositionActivity extends Activity {
	private LinearLayout layout_back;
	private TextView textView_tip;
	private TextView textView_confirm;// 确定保存按钮
	private RelativeLayout layout_pop;// 弹窗
	private TextView textView_pop_confirm;
	private TextView textView_pop_title;
	private GridView gridView;
	private LinearLayout layout_1;
	private LinearLayout layout_design;// 职位类型设计开发里的layout
	private LinearLayout layout_product;
	private LinearLayout layout_tec;
	private LinearLayout layout_operation;
	private LinearLayout layout_market;

	/**
	 * Flow container inside the popup; showPopLayout empties it and refills it with one chip per
	 * sub-job every time a popup opens.
	 */
	private XCFlowLayout layout_pop_item;

	private Animation expandAnim;

	/**
	 * Stays null until the handler builds it on the first commit into an empty list, so the notify
	 * calls in the confirm and delete listeners rely on that order.
	 */
	private MyAdapter adapter;// 适配器
	/**
	 * Sub-job arrays for the technology category; jobs_1_N is opened by the title at index N-1 of
	 * tec, through its position in arr_jobs_1.
	 */
	public String[] jobs_1_1 = { "Java", "C++", "PHP数据挖掘", "C", "C#", ".NET",
			"Hadoop", "Python", "Delphi", "VB", "Perl", "Ruby", "Node.js",
			"搜索算法", "Golang", "自然语言处理", "推荐算法", "Erlang" };
	public String[] jobs_1_2 = { "HTML5", "Android", "IOS", "WP", "Web前端",
			"Flash", "JavaScript", "U3D", "COCOS2DX" };
	public String[] jobs_1_3 = { "测试工程师", "自动化测试", "功能测试", "性能测试", "测试开发",
			"移动端测试", "游戏测试", "硬件测试", "软件测试" };
	public String[] jobs_1_4 = { "运维工程师", "运维开发工程师", "网络工程师", "系统工程师",
			"IT支持", "系统管理员", "网络安全", "系统安全" };
	public String[] jobs_1_5 = { "MySQL", "SQLServer", "Oracle", "DB2",
			"MongoDB", "ETLHive", "数据仓库", "数据开发", "数据挖掘", "数据处理工程师",
			"数据分析师", "数据架构师" };
	public String[] jobs_1_6 = { "项目经理", "项目主管", "项目助理", "项目专员", "实施顾问" };
	public String[] jobs_1_7 = { "硬件", "嵌入式", "自动化", "单片机", "电路设计", "驱动开发",
			"系统集成", "FPGA开发", "DSP开发", "ARM开发", "PCB工艺", "模具设计", "热传导", "材料工程师",
			"精益工程师", "射频工程师" };
	public String[] jobs_1_8 = { "Web前端", "Javascript", "Flash", "HTML5" };
	public String[] jobs_1_9 = { "通信技术工程师", "通信研发工程师", "数据通信工程师", "移动通信工程师",
			"电信网络工程师", "电信交换工程师", "有线传输工程师", "无限射频工程师", "通信电源工程师", "通信标准化工程师",
			"通信项目专员", "通信项目经理", "核心网工程师", "通信测试工程师", "通信设备工程师", "光通信工程师",
			"光传输工程师", "光网络工程师" };
	public String[] jobs_1_10 = { "技术经理", "技术总监", "测试经理", "架构师", "CTO",
			"运维总监", "技术合伙人" };
	public String[] jobs_1_11 = { "其他技术职位" };
	/**
	 * Entry i is the sub-array opened by tec[i]; listener_tec looks it up by the same index, so
	 * the add order in initJobs is what links a title to its popup.
	 */
	public ArrayList<String[]> arr_jobs_1 = new ArrayList<String[]>();

	public String[] jobs_2_1 = { "产品经理", "网页产品经理", "移动产品经理", "产品助理", "数据产品经理",
			"商产品经理", "游戏策划" };
	public String[] jobs_2_2 = { "网页产品设计师", "无线产品设计师" };
	public String[] jobs_2_3 = { "产品部经理", "产品总监", "游戏制作", "产品VP" };
	public String[] jobs_2_4 = { "其他产品职位" };
	public ArrayList<String[]> arr_jobs_2 = new ArrayList<String[]>();

	public String[] jobs_3_1 = { "视觉设计师", "网页设计师", "Flash设计师", "APP设计师",
			"UI设计师", "平面设计师", "美术设计师(2D/3D)", "广告设计师", "多媒体设计师", "原画师",
			"游戏特效", "游戏界面设计师", "游戏场景", "游戏角色", "游戏动作", "三维/CAD/制图", "美工",
			"包装设计" };
	public String[] jobs_3_2 = { "交互设计师", "无线交互设计师", "网页交互设计师", "硬件交互设计师" };
	public String[] jobs_3_3 = { "数据分析师", "用户研究员", "游戏数值策划", "UX设计师",
			"用户研究经理", "用户研究总监" };
	public String[] jobs_3_4 = { "服装设计", "工业设计", "橱柜设计", "家具设计", "家居设计",
			"珠宝设计" };
	public String[] jobs_3_5 = { "设计经理/主管", "设计总监", "视觉设计经理", "视觉设计总监",
			"交互设计经理/主管", "监护设计总监" };
	public String[] jobs_3_6 = { "其他设计职位" };
	/**
	 * initJobs adds these in the order 3_1, 3_2, 3_3, 3_5, 3_4, 3_6, so design title index 3 opens
	 * jobs_3_5 and index 4 opens jobs_3_4.
	 */
	public ArrayList<String[]> arr_jobs_3 = new ArrayList<String[]>();

	public String[] jobs_4_1 = { "用户运营", "产品运营", "数据运营", "内容运营", "活动运营",
			"商家运营", "品类运营", "游戏运营", "网络推广", "网站运营", "新媒体运营", "社区运营", "微信运营",
			"微博运营", "策略运营", "线下拓展运营" };
	public String[] jobs_4_2 = { "副主编", "内容编辑", "文案策划", "网站编辑", "记者", "采编" };
	public String[] jobs_4_3 = { "售前咨询", "售后客服", "淘宝客服", "客服经理" };
	public String[] jobs_4_4 = { "主编", "运营总监", "COO", "客服总监", "运营经理/主管" };
	public String[] jobs_4_5 = { "其他运营职位" };
	public ArrayList<String[]> arr_jobs_4 = new ArrayList<String[]>();

	public String[] jobs_5_1 = { "市场营销", "市场策划", "市场顾问", "市场推广", "SEO", "SEM",
			"商务渠道", "商业数据分析", "活动策划", "网络营销", "海外市场", "政府关系" };
	public String[] jobs_5_2 = { "媒介经理", "广告协调", "品牌公关", "媒介专员", "活动策划执行", "媒介策划" };
	public String[] jobs_5_3 = { "会议活动销售", "会议活动策划", "会议活动执行", "会展活动销售",
			"会展活动策划", "会展活动执行" };
	public String[] jobs_5_4 = { "广告创意", "美术指导", "广告设计师", "策划经理", "文案", "资深文案",
			"广告制作", "媒介投放", "媒介合作", "媒介顾问", "广告审核" };
	public String[] jobs_5_5 = { "市场总监", "CMO", "公关总监", "媒介总监", "创意总监" };
	public String[] jobs_5_6 = { "其他市场职位" };
	public ArrayList<String[]> arr_jobs_5 = new ArrayList<String[]>();

	/**
	 * Appends each sub-array to its category list in the order written; must run once before any
	 * title is tapped, because the category listeners call get on these lists with a title's
	 * index.
	 */
	public void initJobs() {

		arr_jobs_1.add(jobs_1_1);
		arr_jobs_1.add(jobs_1_2);
		arr_jobs_1.add(jobs_1_3);
		arr_jobs_1.add(jobs_1_4);
		arr_jobs_1.add(jobs_1_5);
		arr_jobs_1.add(jobs_1_6);
		arr_jobs_1.add(jobs_1_7);
		arr_jobs_1.add(jobs_1_8);
		arr_jobs_1.add(jobs_1_9);
		arr_jobs_1.add(jobs_1_10);
		arr_jobs_1.add(jobs_1_11);

		arr_jobs_2.add(jobs_2_1);
		arr_jobs_2.add(jobs_2_2);
		arr_jobs_2.add(jobs_2_3);
		arr_jobs_2.add(jobs_2_4);

		arr_jobs_3.add(jobs_3_1);
		arr_jobs_3.add(jobs_3_2);
		arr_jobs_3.add(jobs_3_3);
		arr_jobs_3.add(jobs_3_5);
		arr_jobs_3.add(jobs_3_4);
		arr_jobs_3.add(jobs_3_6);

		arr_jobs_4.add(jobs_4_1);
		arr_jobs_4.add(jobs_4_2);
		arr_jobs_4.add(jobs_4_3);
		arr_jobs_4.add(jobs_4_4);
		arr_jobs_4.add(jobs_4_5);

		arr_jobs_5.add(jobs_5_1);
		arr_jobs_5.add(jobs_5_2);
		arr_jobs_5.add(jobs_5_3);
		arr_jobs_5.add(jobs_5_4);
		arr_jobs_5.add(jobs_5_5);
		arr_jobs_5.add(jobs_5_6);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_position);
		// Fills the category lists here; they are read only later, when a title is tapped.
		initJobs();
		// The five title arrays must be assigned before initView, since each init*View method
		// reads their length and entries to build rows and would fail on a null array.
		tec = new StringTools().techJobTitles;
		pro = new StringTools().productJobTitles;
		design = new StringTools().designJobTitles;
		operating = new StringTools().operationsJobTitles;
		market = new StringTools().marketingJobTitles;
		initView();
	}

	/**
	 * Binds views and listeners, then builds the five category grids; chip listeners are not
	 * attached here but in showPopLayout, each time a popup is built.
	 */
	private void initView() {
		layout_back = (LinearLayout) findViewById(R.id.select_position_back_layout);
		layout_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		gridView = (GridView) findViewById(R.id.select_position_gridview_my);
		textView_tip = (TextView) findViewById(R.id.select_position_tip);
		layout_1 = (LinearLayout) findViewById(R.id.select_position_layout_1);

		layout_design = (LinearLayout) findViewById(R.id.select_position_design);
		layout_product = (LinearLayout) findViewById(R.id.select_position_product);
		layout_tec = (LinearLayout) findViewById(R.id.select_position_technology);
		layout_operation = (LinearLayout) findViewById(R.id.select_position_operating);
		layout_market = (LinearLayout) findViewById(R.id.select_position_market);
		textView_confirm = (TextView) findViewById(R.id.select_position_confirm_btn);
		textView_confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Joins committed picks with commas and no trailing comma, e.g. [Java, C] gives
				// "Java,C"; with no picks nothing is appended. result is a field that is appended
				// to, not reset, and starts as the empty string.
				if (arrayList.size() > 0) {
					for (int i = 0; i < arrayList.size(); i++) {
						if (i == arrayList.size() - 1) {
							result += arrayList.get(i);
						} else {
							result += (arrayList.get(i) + ",");
						}
					}
				}
				Intent intent = new Intent();
				intent.putExtra("result", result);
				// The caller receives result code 2 with the joined string under the "result"
				// extra.
				SelectPositionActivity.this.setResult(2, intent);

				SelectPositionActivity.this.finish();
			}
		});
		layout_pop = (RelativeLayout) findViewById(R.id.select_position_pop_layout);
		layout_pop_item = (XCFlowLayout) findViewById(R.id.select_position_pop_item_layout);
		textView_pop_title = (TextView) findViewById(R.id.select_position_pop_title);
		textView_pop_confirm = (TextView) findViewById(R.id.select_position_pop_confirm_btn);
		// The popup's confirm chip commits the marks; it is wired once here and reads status and
		// current_arr as set by the latest showPopLayout.
		textView_pop_confirm.setOnClickListener(listener_pop_confirm);
		// Each call appends rows to its own container, so calling these a second time would add a
		// duplicate set of rows.
		initTechnologyView();
		initProductView();
		initDesignView();
		initOperatingView();
		initMarketView();

	}

	/**
	 * Builds the technology rows from tec: each full row takes three consecutive titles, and a
	 * final row with one or two titles hides its unused cells. If tec held 11 titles, rows would
	 * start at 0, 3 and 6, flag_tect would reach 9, two titles would remain, and a fourth row
	 * would show two cells and then break.
	 */
	private void initTechnologyView() {
		int flag_tect = 0;
		LayoutInflater layoutInflater = LayoutInflater
				.from(getApplicationContext());
		// one row of three items per pass; the last partial row ends the loop
		while (tec.length >= flag_tect) {
			if (tec.length - flag_tect >= 3) {
				View view = layoutInflater.inflate(
						R.layout.select_position_layout_item, null);
				TextView textView1 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text1);
				TextView textView2 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text2);
				TextView textView3 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text3);
				textView1.setText(tec[flag_tect + 0]);
				textView2.setText(tec[flag_tect + 1]);
				textView3.setText(tec[flag_tect + 2]);
				// The tag carries the title's index as a string; listener_tec parses it to pick
				// both the popup title from tec and the sub-array from arr_jobs_1.
				textView1.setTag(flag_tect + 0 + "");
				textView2.setTag(flag_tect + 1 + "");
				textView3.setTag(flag_tect + 2 + "");
				textView1.setOnClickListener(listener_tec);
				textView2.setOnClickListener(listener_tec);
				textView3.setOnClickListener(listener_tec);
				flag_tect += 3;
				layout_tec.addView(view);
			} else if (tec.length - flag_tect > 0) {
				View view = layoutInflater.inflate(
						R.layout.select_position_layout_item, null);
				TextView textView1 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text1);
				TextView textView2 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text2);
				TextView textView3 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text3);
				// INVISIBLE rather than GONE keeps the hidden cells' space, so the visible cells
				// stay aligned with the columns of the full rows above.
				textView1.setVisibility(View.INVISIBLE);
				textView2.setVisibility(View.INVISIBLE);
				textView3.setVisibility(View.INVISIBLE);
				int flag = tec.length - flag_tect;
				if (flag == 1) {
					textView1.setVisibility(View.VISIBLE);
					textView1.setText(tec[flag_tect + 0]);
					textView1.setTag(flag_tect + 0 + "");
					textView1.setOnClickListener(listener_tec);
				} else if (flag == 2) {
					textView1.setVisibility(View.VISIBLE);
					textView2.setVisibility(View.VISIBLE);
					textView1.setText(tec[flag_tect + 0]);
					textView1.setTag(flag_tect + 0 + "");
					textView2.setText(tec[flag_tect + 1]);
					textView2.setTag(flag_tect + 1 + "");
					textView1.setOnClickListener(listener_tec);
					textView2.setOnClickListener(listener_tec);
				}
				int flag_break = tec.length;
				layout_tec.addView(view);
				break;
			} else {
				break;
			}

		}
	}

	/**
	 * Same three-per-row layout as the technology rows, reading pro, filling layout_product and
	 * wiring listener_pro, so each tag indexes pro and arr_jobs_2.
	 */
	private void initProductView() {
		int flag_pro = 0;
		LayoutInflater layoutInflater = LayoutInflater
				.from(getApplicationContext());
		while (pro.length >= flag_pro) {
			if (pro.length - flag_pro >= 3) {

				View view = layoutInflater.inflate(
						R.layout.select_position_layout_item, null);
				TextView textView1 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text1);
				TextView textView2 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text2);
				TextView textView3 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text3);
				textView1.setText(pro[flag_pro + 0]);
				textView2.setText(pro[flag_pro + 1]);
				textView3.setText(pro[flag_pro + 2]);
				textView1.setTag(flag_pro + 0 + "");
				textView2.setTag(flag_pro + 1 + "");
				textView3.setTag(flag_pro + 2 + "");
				textView1.setOnClickListener(listener_pro);
				textView2.setOnClickListener(listener_pro);
				textView3.setOnClickListener(listener_pro);
				flag_pro += 3;
				layout_product.addView(view);
			} else if (pro.length - flag_pro > 0) {
				View view = layoutInflater.inflate(
						R.layout.select_position_layout_item, null);
				TextView textView1 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text1);
				TextView textView2 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text2);
				TextView textView3 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text3);
				textView1.setVisibility(View.INVISIBLE);
				textView2.setVisibility(View.INVISIBLE);
				textView3.setVisibility(View.INVISIBLE);
				int flag = pro.length - flag_pro;
				if (flag == 1) {
					textView1.setVisibility(View.VISIBLE);
					textView1.setText(pro[flag_pro + 0]);
					textView1.setTag(flag_pro + 0 + "");
					textView1.setOnClickListener(listener_pro);
				} else if (flag == 2) {
					textView1.setVisibility(View.VISIBLE);
					textView2.setVisibility(View.VISIBLE);
					textView1.setText(pro[flag_pro + 0]);
					textView1.setTag(flag_pro + 0 + "");
					textView2.setText(pro[flag_pro + 1]);
					textView2.setTag(flag_pro + 1 + "");
					textView1.setOnClickListener(listener_pro);
					textView2.setOnClickListener(listener_pro);
				}
				int flag_break = pro.length;

				layout_product.addView(view);
				break;
			} else {
				break;
			}

		}

	}

	/**
	 * Same row layout for the design titles; tags index design and arr_jobs_3, whose order differs
	 * from the jobs_3_N numbering.
	 */
	private void initDesignView() {
		int flag_design = 0;
		LayoutInflater layoutInflater = LayoutInflater
				.from(getApplicationContext());
		while (design.length >= flag_design) {
			if (design.length - flag_design >= 3) {

				View view = layoutInflater.inflate(
						R.layout.select_position_layout_item, null);
				TextView textView1 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text1);
				TextView textView2 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text2);
				TextView textView3 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text3);
				textView1.setText(design[flag_design + 0]);
				textView2.setText(design[flag_design + 1]);
				textView3.setText(design[flag_design + 2]);
				textView1.setTag(flag_design + 0 + "");
				textView2.setTag(flag_design + 1 + "");
				textView3.setTag(flag_design + 2 + "");
				textView1.setOnClickListener(listener_design);
				textView2.setOnClickListener(listener_design);
				textView3.setOnClickListener(listener_design);
				flag_design += 3;
				layout_design.addView(view);
			} else if (design.length - flag_design > 0) {
				View view = layoutInflater.inflate(
						R.layout.select_position_layout_item, null);
				TextView textView1 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text1);
				TextView textView2 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text2);
				TextView textView3 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text3);
				textView1.setVisibility(View.INVISIBLE);
				textView2.setVisibility(View.INVISIBLE);
				textView3.setVisibility(View.INVISIBLE);
				int flag = design.length - flag_design;
				if (flag == 1) {
					textView1.setVisibility(View.VISIBLE);
					textView1.setText(design[flag_design + 0]);
					textView1.setTag(flag_design + 0 + "");
					textView1.setOnClickListener(listener_design);
				} else if (flag == 2) {
					textView1.setVisibility(View.VISIBLE);
					textView2.setVisibility(View.VISIBLE);
					textView1.setText(design[flag_design + 0]);
					textView1.setTag(flag_design + 0 + "");
					textView2.setText(design[flag_design + 1]);
					textView2.setTag(flag_design + 1 + "");
					textView1.setOnClickListener(listener_design);
					textView2.setOnClickListener(listener_design);
				}
				int flag_break = design.length;

				layout_design.addView(view);
				break;
			} else {
				break;
			}

		}

	}

	/**
	 * Same row layout for the operations titles; tags index operating and arr_jobs_4.
	 */
	private void initOperatingView() {
		int flag_operating = 0;
		LayoutInflater layoutInflater = LayoutInflater
				.from(getApplicationContext());
		while (operating.length >= flag_operating) {
			if (operating.length - flag_operating >= 3) {

				View view = layoutInflater.inflate(
						R.layout.select_position_layout_item, null);
				TextView textView1 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text1);
				TextView textView2 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text2);
				TextView textView3 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text3);
				textView1.setText(operating[flag_operating + 0]);
				textView2.setText(operating[flag_operating + 1]);
				textView3.setText(operating[flag_operating + 2]);
				textView1.setTag(flag_operating + 0 + "");
				textView2.setTag(flag_operating + 1 + "");
				textView3.setTag(flag_operating + 2 + "");
				textView1.setOnClickListener(listener_operating);
				textView2.setOnClickListener(listener_operating);
				textView3.setOnClickListener(listener_operating);
				flag_operating += 3;
				layout_operation.addView(view);
			} else if (operating.length - flag_operating > 0) {
				View view = layoutInflater.inflate(
						R.layout.select_position_layout_item, null);
				TextView textView1 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text1);
				TextView textView2 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text2);
				TextView textView3 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text3);
				textView1.setVisibility(View.INVISIBLE);
				textView2.setVisibility(View.INVISIBLE);
				textView3.setVisibility(View.INVISIBLE);
				int flag = operating.length - flag_operating;
				if (flag == 1) {
					textView1.setVisibility(View.VISIBLE);
					textView1.setText(operating[flag_operating + 0]);
					textView1.setTag(flag_operating + 0 + "");
					textView1.setOnClickListener(listener_operating);
				} else if (flag == 2) {
					textView1.setVisibility(View.VISIBLE);
					textView2.setVisibility(View.VISIBLE);
					textView1.setText(operating[flag_operating + 0]);
					textView1.setTag(flag_operating + 0 + "");
					textView2.setText(operating[flag_operating + 1]);
					textView2.setTag(flag_operating + 1 + "");
					textView1.setOnClickListener(listener_operating);
					textView2.setOnClickListener(listener_operating);
				}
				int flag_break = operating.length;

				layout_operation.addView(view);
				break;
			} else {
				break;
			}

		}

	}

	/**
	 * Same row layout for the marketing titles; tags index market and arr_jobs_5.
	 */
	private void initMarketView() {
		int flag_market = 0;
		LayoutInflater layoutInflater = LayoutInflater
				.from(getApplicationContext());
		while (market.length >= flag_market) {
			if (market.length - flag_market >= 3) {

				View view = layoutInflater.inflate(
						R.layout.select_position_layout_item, null);
				TextView textView1 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text1);
				TextView textView2 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text2);
				TextView textView3 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text3);
				textView1.setText(market[flag_market + 0]);
				textView2.setText(market[flag_market + 1]);
				textView3.setText(market[flag_market + 2]);
				textView1.setTag(flag_market + 0 + "");
				textView2.setTag(flag_market + 1 + "");
				textView3.setTag(flag_market + 2 + "");
				textView1.setOnClickListener(listener_market);
				textView2.setOnClickListener(listener_market);
				textView3.setOnClickListener(listener_market);
				flag_market += 3;
				layout_market.addView(view);
			} else if (market.length - flag_market > 0) {
				View view = layoutInflater.inflate(
						R.layout.select_position_layout_item, null);
				TextView textView1 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text1);
				TextView textView2 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text2);
				TextView textView3 = (TextView) view
						.findViewById(R.id.select_position_layout_item_text3);
				textView1.setVisibility(View.INVISIBLE);
				textView2.setVisibility(View.INVISIBLE);
				textView3.setVisibility(View.INVISIBLE);
				int flag = market.length - flag_market;
				if (flag == 1) {
					textView1.setVisibility(View.VISIBLE);
					textView1.setText(market[flag_market + 0]);
					textView1.setTag(flag_market + 0 + "");
					textView1.setOnClickListener(listener_market);
				} else if (flag == 2) {
					textView1.setVisibility(View.VISIBLE);
					textView2.setVisibility(View.VISIBLE);
					textView1.setText(market[flag_market + 0]);
					textView1.setTag(flag_market + 0 + "");
					textView2.setText(market[flag_market + 1]);
					textView2.setTag(flag_market + 1 + "");
					textView1.setOnClickListener(listener_market);
					textView2.setOnClickListener(listener_market);
				}
				int flag_break = market.length;

				layout_market.addView(view);
				break;
			} else {
				break;
			}

		}

	}

	/**
	 * Commits the open popup's marks into arrayList, then either starts the grid through the
	 * handler or refreshes the existing adapter.
	 */
	private OnClickListener listener_pop_confirm = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Count before this commit; 0 means no live grid is showing, which decides between
			// building an adapter and notifying the current one.
			int length = arrayList.size();

			// Appends every job marked 1 and not already committed, in popup order.
			for (int i = 0; i < status.length; i++) {
				// The contains check keeps a name that appears in two sub-arrays, such as one
				// shared by jobs_1_2 and jobs_1_8, from being committed twice.
				if (status[i] == 1 && !arrayList.contains(current_arr[i])) {
					arrayList.add(current_arr[i]);
				}
			}

			// This check runs after the append above; when it fails only the toast shows and the
			// popup stays open.
			if (arrayList.size() > 4) {
				Toast.makeText(getApplicationContext(), "最多只能选择4个",
						Toast.LENGTH_SHORT).show();
			} else {
				if (arrayList.size() >= 0) {
					// Empty before this commit: the handler shows layout_1 and builds a new
					// adapter over arrayList, even if no chip was marked.
					if (length == 0) {
						// The handler was created on the main thread, so the message is handled
						// there after this click returns.
						Message msg = new Message();
						msg.arg1 = 1;
						handler.sendMessage(msg);

					} else {
						// The adapter wraps arrayList itself, so a refresh is enough to show the
						// newly added names.
						adapter.notifyDataSetInvalidated();
						textView_tip.setText("最多可选4个技能，已选"
								+ arrayList.size() + "个");
					}
				}
				layout_pop.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Source array of the open popup; status[i] is the mark for current_arr[i], so both are
	 * replaced together in showPopLayout.
	 */
	private String[] current_arr;// 正在使用的数组

	/**
	 * Opens the popup for one category title: resets the marks, clears old chips, and adds one
	 * chip per entry of str_arr with its index as tag.
	 */
	private void showPopLayout(String title, String[] str_arr) {
		// A new array sized to this popup drops the marks of any earlier popup, so the confirm
		// listener sees only this popup's choices.
		status = new int[str_arr.length];
		for (int i = 0; i < str_arr.length; i++) {
			status[i] = 0;
		}
		current_arr = str_arr;
		if (layout_pop_item.getChildCount() > 0) {
			layout_pop_item.removeAllViews();
		}
		layout_pop.setVisibility(View.VISIBLE);
		textView_pop_title.setText(title);
		// One MarginLayoutParams instance is shared by every chip added below.
		MarginLayoutParams lp = new MarginLayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutInflater layoutInflater = LayoutInflater
				.from(getApplicationContext());
		for (int i = 0; i < str_arr.length; i++) {
			View view = layoutInflater.inflate(R.layout.skill_layout_item, null);
			TextView textView = (TextView) view
					.findViewById(R.id.skill_layout_item_text);
			textView.setText(str_arr[i]);
			// listener_pop parses this index to find the chip's slot in status.
			textView.setTag(i + "");
			textView.setOnClickListener(listener_pop);
			layout_pop_item.addView(view, lp);
		}

		// swallow clicks so they don't reach the views beneath the popup
		layout_pop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				return;
			}
		});

	}

	private String[] tec;

	private String[] pro;
	private String[] design;
	private String[] operating;
	private String[] market;
	private int screenWidth;
	float density;
	/**
	 * Opens a popup only while fewer than four picks are committed. size is zeroed because a
	 * freshly built popup has no marks, and listener_pop counts against it.
	 */
	private View.OnClickListener listener_tec = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (arrayList.size() < 4) {
				size = 0;
				// The tag was set to the title's index when the rows were built, so it indexes
				// both tec and arr_jobs_1.
				int flag_tec = Integer.parseInt(v.getTag().toString());
				showPopLayout(tec[flag_tec], arr_jobs_1.get(flag_tec));
			} else {
				Toast.makeText(getApplicationContext(), "最多只能选择4个",
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Same gate and popup as listener_tec, using pro and arr_jobs_2.
	 */
	private View.OnClickListener listener_pro = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (arrayList.size() < 4) {
				size = 0;
				int flag_pro = Integer.parseInt(v.getTag().toString());
				showPopLayout(pro[flag_pro], arr_jobs_2.get(flag_pro));
			} else {
				Toast.makeText(getApplicationContext(), "最多只能选择4个",
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Same gate and popup, using design and arr_jobs_3.
	 */
	private View.OnClickListener listener_design = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (arrayList.size() < 4) {
				size = 0;
				int flag_design = Integer.parseInt(v.getTag().toString());
				showPopLayout(design[flag_design], arr_jobs_3.get(flag_design));
			} else {
				Toast.makeText(getApplicationContext(), "最多只能选择4个",
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Same gate and popup, using operating and arr_jobs_4.
	 */
	private View.OnClickListener listener_operating = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (arrayList.size() < 4) {
				size = 0;
				int flag_operating = Integer.parseInt(v.getTag().toString());
				showPopLayout(operating[flag_operating],
						arr_jobs_4.get(flag_operating));
			} else {
				Toast.makeText(getApplicationContext(), "最多只能选择4个",
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Same gate and popup, using market and arr_jobs_5.
	 */
	private View.OnClickListener listener_market = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (arrayList.size() < 4) {
				size = 0;
				int flag_market = Integer.parseInt(v.getTag().toString());
				showPopLayout(market[flag_market], arr_jobs_5.get(flag_market));
			} else {
				Toast.makeText(getApplicationContext(), "最多只能选择4个",
						Toast.LENGTH_SHORT).show();
			}

		}
	};
	/**
	 * One entry per chip of the open popup: 1 when marked, 0 otherwise; read by the popup confirm
	 * to decide what to commit.
	 */
	private int status[];// 状态
	/**
	 * Committed picks; the adapter holds this same list, and the confirm button and back key join
	 * it into result.
	 */
	private ArrayList<String> arrayList = new ArrayList<String>();// 数据集合
	/**
	 * Number of chips marked in the open popup, not committed picks; together with
	 * arrayList.size() it enforces the four-pick limit.
	 */
	private int size = 0;// 当前选中的数量
	/**
	 * Appended to by the confirm button and the back key before finishing.
	 */
	private String result = "";
	/**
	 * Toggles one chip's mark. Marking is allowed only while committed plus pending stays under
	 * four: with 3 committed and size 0, one chip can be marked (3+0<4), and the next attempt
	 * fails since 3+1 is not below 4.
	 */
	private android.view.View.OnClickListener listener_pop = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int flag_pop = Integer.parseInt(v.getTag().toString());
			TextView textView = (TextView) v;
			if (status[flag_pop] == 0) {
				if ((arrayList.size() + size) < 4) {
					size++;
					status[flag_pop] = 1;
					textView.setTextColor(getResources().getColor(
							R.color.white_y));
					textView.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.skill_layout_item_text_bg2));
				} else {
					// The mark stays 0 and the chip keeps its unmarked look.
					status[flag_pop] = 0;
					Toast.makeText(getApplicationContext(), "最多只能选择4个",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Unmarking frees one pending slot, so another chip can be marked.
				size--;
				status[flag_pop] = 0;
				textView.setTextColor(getResources().getColor(
						R.color.wheel_textcolor));
				textView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.skill_layout_item_text_bg1));
			}
		}
	};

	/**
	 * Removes a committed pick by the grid position stored in the delete icon's tag.
	 */
	private android.view.View.OnClickListener listener_del = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int flag = Integer.parseInt(v.getTag().toString());
			// remove(int) removes by index and shifts later picks down by one; getView rewrites
			// every tag on rebind, so positions match again after the refresh.
			arrayList.remove(flag);
			if (arrayList.size() > 0) {
				adapter.notifyDataSetInvalidated();
				textView_tip.setText("最多可选4个技能，已选" + arrayList.size() + "个");
			} else {
				textView_tip.setText("最多可选4个技能，已选" + arrayList.size() + "个");
				Message msg = new Message();
				msg.arg1 = 2;
				handler.sendMessage(msg);
			}
		}
	};
	/**
	 * Message arg1 1 shows the pick grid with a new adapter and updates the tip; any other value
	 * hides the grid.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				layout_1.setVisibility(View.VISIBLE);
				adapter = new MyAdapter(arrayList);
				gridView.setAdapter(adapter);
				textView_tip.setText("最多可选4个技能，已选" + arrayList.size() + "个");
			} else {
				layout_1.setVisibility(View.GONE);
			}
		};
	};

	/**
	 * Grid adapter over the committed picks; each cell shows a name and a delete icon wired to
	 * listener_del.
	 */
	private class MyAdapter extends BaseAdapter {
		private ArrayList<String> arr = new ArrayList<String>();

		public MyAdapter(ArrayList<String> arr) {
			// Keeps the reference rather than a copy, so changes to arrayList are what the grid
			// shows after a notify.
			this.arr = arr;
		}

		@Override
		public int getCount() {
			return arr.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the name; callers needing the name must read the list.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			LayoutInflater layoutInflater = LayoutInflater
					.from(getApplicationContext());
			// Inflates and caches a holder only for new cells; recycled cells reuse the holder
			// stored in their tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.skill_gridview_item, null);
				viewHolder = new ViewHolder();
				viewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.skill_gridview_item_del);
				viewHolder.textView = (TextView) convertView
						.findViewById(R.id.skill_gridview_item_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Rewritten on every bind, so a recycled cell's delete icon points at its current
			// position.
			viewHolder.imageView.setTag(position + "");
			viewHolder.imageView.setOnClickListener(listener_del);
			viewHolder.textView.setText(arr.get(position));
			return convertView;
		}
	}

	/**
	 * Caches a cell's two child views so recycled cells skip findViewById.
	 */
	private class ViewHolder {
		TextView textView;
		ImageView imageView;
	}

	/**
	 * On back, stores the same comma-joined result as the confirm button under result code 2 and
	 * finishes, then still passes the key to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (arrayList.size() > 0) {
				for (int i = 0; i < arrayList.size(); i++) {
					if (i == arrayList.size() - 1) {
						result += arrayList.get(i);
					} else {
						result += (arrayList.get(i) + ",");
					}
				}
			}
			Intent intent = new Intent();
			intent.putExtra("result", result);
			SelectPositionActivity.this.setResult(2, intent);

			SelectPositionActivity.this.finish();
		}

		return super.onKeyDown(keyCode, event);
	}
}
