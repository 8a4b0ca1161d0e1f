/*
 * Lets the user pick at most two job positions from eighteen industry categories and hands the
 * picks back to the screen that started it. onCreate fills one list of role arrays per category
 * and loads each category's cell labels, then initViews lays the labels out three to a row and
 * wires each cell to open a popup of that cell's roles. Taps in the popup go through toggleSkill,
 * which enforces the two-pick cap, while selectedSkills holds the current picks and is the same
 * list the grid adapter shows. Leaving through the back key or the title back button runs
 * confirmExit, and the right title text runs returnResult, which joins the picks with '/' and sets
 * result code 2.
 */
package com.cyridor.app.activity.personinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyridor.app.R;
import com.cyridor.app.TimeApplication;
import com.cyridor.app.utils.StringTools;
import com.cyridor.app.utils.ToastUtil;
import com.cyridor.app.widget.PopWindowUtil;
import com.cyridor.app.widget.XCFlowLayout;

import java.util.ArrayList;

public class SelectPositionActivity extends Activity {

	private LinearLayout headerLayout;
	private TextView titleText;
	private ImageView backButton;
	
	/**
	 * Grid of the current picks, fed by MyAdapter; tapping a pick's label removes it through
	 * removeItemListener.
	 */
	GridView selectedGrid;

	/**
	 * Shows how many picks exist against the cap of 2 by formatting R.string.text_num; initViews
	 * and removeItemListener refresh it after the count changes.
	 */
	TextView tipText;
	LinearLayout layout1;
	/**
	 * Category containers found in initViews; each add method fills one of them with rows of three
	 * cells, and skips addView when its container lookup returned null.
	 */
	private LinearLayout technologyLayout;//技术职能
	private LinearLayout productLayout;//产品职能
	private LinearLayout designLayout;//设计/创意职能
	private LinearLayout operatingLayout;//运营
	private LinearLayout marketLayout;//市场
	private LinearLayout managerLayout;//职能&管理
	private LinearLayout sellLayout;//销售
	private LinearLayout 	meiplayLayout;//传媒/娱乐
	private LinearLayout financialLayout;//金融/高级顾问
	private LinearLayout carLayout;//汽车
	private LinearLayout educationLayout;//教育/咨询
	private LinearLayout healthLayout;//医疗健康类
	private LinearLayout tradeLayout;//采购/贸易
	private LinearLayout logisticsLayout;//物流/物仓/运输
	private LinearLayout buildLayout;//房地产/建筑工程
	private LinearLayout askLayout;//咨询/翻译/律所
	private LinearLayout studentLayout;//实习生/培训生/储备
	private LinearLayout elseLayout;//其他

	
	/**
	 * Cell labels for each category, assigned from StringTools fields in onCreate. A cell's tag is
	 * the index of its label here, and the category's listener uses that same index to pick an
	 * array from the matching groups list, so each label array and its groups list must line up
	 * entry for entry and be of equal length.
	 */
	String[] technologyItems;
	String[] productItems;
	String[] designItems;
	String[] operatingItems;
	String[] marketItems;
	String[] managerItems;
	String[] sellItems;
	String[] meiplayItems;
	String[] financialItems;
	String[] carItems;
	String[] educationItems;
	String[] healthItems;
	String[] tradeItems;
	String[] logisticsItems;
	String[] buildItems;
	String[] askItems;
	String[] studentItems;
	String[] elseItems;

	
	/**
	 * Only made visible in initViews when there are no picks; otherwise its visibility is left as
	 * the layout defines it.
	 */
	TextView addButton;
	/**
	 * Bound to selectedSkills itself rather than a copy, so any change to selectedSkills shows in
	 * the grid after notifyDataSetChanged.
	 */
	MyAdapter adapter;
	
	/**
	 * Overlay that holds the role popup; showSkillPopup makes it visible and confirmListener hides
	 * it again.
	 */
	RelativeLayout popLayout;
	/**
	 * Flow container where showSkillPopup inflates one chip per role; the handler also puts the
	 * preloaded picks into this same container.
	 */
	private XCFlowLayout popFlowLayout;
	private TextView popTitle;
	private TextView popConfirmButton;
	private Animation slideAnimation;
	private int showSkillType;

	private TextView rightText;
	/**
	 * Display density read in onCreate; the handler multiplies dp sizes by it, so with density 2.0
	 * the 8dp padding becomes 16 px, the left margin 40 px and the top margin 20 px.
	 */
	float density;
	/**
	 * The list the caller passed in under workKey. It is null when the extra is absent,
	 * and confirmExit compares the current selection against it.
	 */
	private ArrayList<String> selectedList;
	
	/**
	 * Role arrays, one per popup. Their strings are shown as written, stored in selectedSkills as
	 * written and compared exactly against earlier picks, so editing a string changes what is
	 * returned and whether a caller's earlier pick is highlighted.
	 */
	public String[] programmingSkills = {"Java","C++","PHP数据挖掘","C","C#",".NET","Hadoop","Python","Delphi","VB","Perl","Ruby","Node.js","搜索算法","Golang","自然语言处理","推荐算法","Erlang"};
	public String[] webSkills = {"HTML5","Android","IOS","WP","Web前端","Flash","JavaScript","U3D","COCOS2DX"};
	public String[] testRoles = {"测试工程师","自动化测试","功能测试","性能测试","测试开发","移动端测试","游戏测试","硬件测试","软件测试"};
	public String[]  opsRoles = {"运维工程师","运维开发工程师","网络工程师","系统工程师","IT支持","系统管理员","网络安全","系统安全"};
	public String[] dataSkills = {"MySQL","SQLServer","Oracle","DB2","MongoDB","ETLHive","数据仓库","数据开发","数据挖掘","数据处理工程师","数据分析师","数据架构师"};
	public String[] projectRoles = {"项目经理","项目主管","项目助理","项目专员","实施顾问"};
	public String[] hardwareRoles ={"硬件","嵌入式","自动化","单片机","电路设计","驱动开发","系统集成","FPGA开发","DSP开发","ARM开发","PCB工艺","模具设计","热传导","材料工程师","精益工程师","射频工程师"};
	public String[] frontendSkills = {"Web前端","Javascript","Flash","HTML5"};
	public String[] telecomRoles = {"通信技术工程师","通信研发工程师","数据通信工程师","移动通信工程师","电信网络工程师","电信交换工程师","有线传输工程师","无限射频工程师","通信电源工程师","通信标准化工程师","通信项目专员","通信项目经理","核心网工程师","通信测试工程师","通信设备工程师","光通信工程师","光传输工程师","光网络工程师"};
	public String[] techManagerRoles = {"技术经理","技术总监","测试经理","架构师","CTO","运维总监","技术合伙人"};
	public String[] otherTechRoles = {"其他技术职位"};
	/**
	 * Filled by initRoleLists; entry k is the roles array shown when the k-th technology cell is
	 * tapped, so the order of the add calls decides which cell opens which popup.
	 */
	public ArrayList<String[]> techGroups=new ArrayList<String[]>();






	/**
	 * Product roles; these four arrays become the entries of productGroups in the order
	 * initRoleLists adds them.
	 */
	public String[] productRoles = {"产品经理","网页产品经理","移动产品经理","产品助理","数据产品经理","商产品经理","游戏策划"};
	public String[] webProductRoles = {"网页产品设计师","无线产品设计师"};
	public String[] productExecRoles = {"产品部经理","产品总监","游戏制作","产品VP"};
	public String[] otherProductRoles = {"其他产品职位"};
	/**
	 * Product popups, indexed by the product cell's tag; initRoleLists gives it four entries,
	 * indexes 0 to 3.
	 */
	public ArrayList<String[]> productGroups =new ArrayList<String[]>();








	/**
	 * Design roles; these arrays feed designGroups.
	 */
	public String[] visualDesignRoles = {"视觉设计师","网页设计师","Flash设计师","APP设计师","UI设计师","平面设计师","美术设计师(2D/3D)","广告设计师","多媒体设计师","原画师","游戏特效","游戏界面设计师","游戏场景","游戏角色","游戏动作","三维/CAD/制图","美工","包装设计"};
	public String[] interactionRoles = {"交互设计师","无线交互设计师","网页交互设计师","硬件交互设计师"};
	public String[] userResearchRoles = {"数据分析师","用户研究员","游戏数值策划","UX设计师","用户研究经理","用户研究总监"};
	public String[] fashionDesignRoles = {"服装设计","工业设计","橱柜设计","家具设计","家居设计","珠宝设计"};
	public String[] designManagerRoles = {"设计经理/主管","设计总监","视觉设计经理","视觉设计总监","交互设计经理/主管","监护设计总监"};
	public String[] otherDesignRoles = {"其他设计职位"};
	/**
	 * Design popups indexed by cell tag; initRoleLists adds designManagerRoles before
	 * fashionDesignRoles, so the popup order follows the add calls and not the order of these
	 * fields.
	 */
	public ArrayList<String[]> designGroups =new ArrayList<String[]>();







	/**
	 * Operations roles; these arrays feed operationGroups.
	 */
	public String[] operationRoles = {"用户运营","产品运营","数据运营","内容运营","活动运营","商家运营","品类运营","游戏运营","网络推广","网站运营","新媒体运营","社区运营","微信运营","微博运营","策略运营","线下拓展运营"};
	public String[] contentRoles = {"副主编","内容编辑","文案策划","网站编辑","记者","采编"};
	public String[] afterSalesRoles = {"售前咨询","售后客服","淘宝客服","客服经理"};
	public String[] opsManagerRoles = {"主编","运营总监","COO","客服总监","运营经理/主管"};
	public String[] otherOpsRoles = {"其他运营职位"};
	/**
	 * Operations popups indexed by the operating cell's tag, five entries after initRoleLists.
	 */
	public ArrayList<String[]> operationGroups =new ArrayList<String[]>();








	/**
	 * Marketing roles; these arrays feed marketingGroups.
	 */
	public String[] marketingRoles = {"市场营销","市场策划","市场顾问","市场推广","SEO","SEM","商务渠道","商业数据分析","活动策划","网络营销","海外市场","政府关系"};
	public String[] mediaRelationRoles = {"媒介经理","广告协调","品牌公关","媒介专员","活动策划执行","媒介策划"};
	public String[] eventRoles = {"会议活动销售", "会议活动策划","会议活动执行", "会展活动销售", "会展活动策划","会展活动执行"};
	public String[] creativeRoles = {"广告创意","美术指导","广告设计师","策划经理","文案","资深文案","广告制作","媒介投放","媒介合作","媒介顾问","广告审核"};
	public String[] marketingManagerRoles = {"市场总监","CMO","公关总监","媒介总监","创意总监"};
	public String[] otherMarketingRoles = {"其他市场职位"};
	/**
	 * Marketing popups indexed by the market cell's tag, six entries after initRoleLists.
	 */
	public ArrayList<String[]> marketingGroups =new ArrayList<String[]>();







	/**
	 * Function and management roles; these arrays feed functionGroups.
	 */
	public String[] hrRoles = {"人力资源","招聘","HRBP","人事/HR","培训经理","薪资福利经理","绩效考核经理"};
	public String[] adminRoles = {"助理/文员","前台","行政","总助","文秘","后勤","商务司机"};
	public String[] accountingRoles = {"会计","出纳","财务","结算","税务","审计","风控"};
	public String[] legalRoles = {"法务","律师","专利","法律顾问","法务专员","法务经理/主管"};
	public String[] executiveRoles = {"行政总监/经理","财务总监/经理","HRD/HRM","CFO","财务VP", "人力资源VP","CEO/总裁/总裁经理","副总裁/副总经理","事业部负责人","区域/分公司/代表处负责人","总裁/总经理/董事长助理","合伙人","创始人"};
	public String[] otherFunctionRoles = {"其他职能职位"};
	/**
	 * Function and management popups indexed by the manager cell's tag, six entries after
	 * initRoleLists.
	 */
	public ArrayList<String[]> functionGroups = new ArrayList<String[]>();






	/**
	 * Sales roles; these arrays feed salesGroups.
	 */
	public String[] salesRoles = {"销售专员","销售经理","客户代表","大客户代表","BD经理","商务渠道","渠道销售","代理商销售","销售助理","电话销售","销售顾问","商品经理","广告销售","网络销售","营销主管"};
	public String[] salesManagerRoles = {"销售总监","商务总监","区域总监","城市经理","销售VP"};
	public String[] otherSalesRoles = {"其他销售职位"};
	/**
	 * Sales popups indexed by the sell cell's tag, three entries after initRoleLists.
	 */
	public ArrayList<String[]> salesGroups =new ArrayList<String[]>();







	/**
	 * Media roles; these arrays feed mediaGroups.
	 */
	public String[] editorialRoles = {"记者","编辑","采编","撰稿人","出版发行","校对录入","总编"};
	public String[] mediaPlannerRoles = {"媒介经理","媒介专员","广告协调","品牌公关","活动策划执行","媒介策划"};
	public String[] eventPlannerRoles = {"会议活动销售", "会议活动策划","会议活动执行", "会展活动销售", "会展活动策划","会展活动执行"};
	public String[] creativeAdRoles = {"广告创意","美术指导","广告设计师","策划经理","文案","资深文案","广告创作","媒介投放","媒介合作","媒介顾问","广告审核"};
	public String[] filmRoles = {"助理","统筹制片人","执行制片人","导演/编导","摄影/摄像师","视频编辑","音频编辑","经纪人","后期制作","影视制作","影视发行","影视策划","支持人/主播/DJ","演员/配音/模特","化妆/造型/服装","放映管理","录音/音效",",制片人","编剧"};
	public String[] otherMediaRoles = {"其他传媒职位"};
	/**
	 * Media popups indexed by the meiplay cell's tag, six entries after initRoleLists.
	 */
	public ArrayList<String[]> mediaGroups =new ArrayList<String[]>();







	/**
	 * Finance roles; these arrays feed financeGroups.
	 */
	public String[] investmentRoles = {"投资经理","分析师","行业研究","资产管理","理财顾问","交易员","风控","合规稽查","审计","清算","投资总监","投资VP","投资合伙人","融资","并购","投后管理","投资助理","其他投融资职位"};
	public String[] riskControlRoles = {"风控","律师","资信评估","合规稽查"};
	public String[] auditRoles = {"审计","法务",",会计","清算"};
	public String[] creditRoles = {"信用卡销售","柜员","商务渠道","大堂经理","客户经理","信贷管理"};
	public String[] fintechRoles = {"经融产品经理","风控","催收员","分析师","投资经理","理财顾问"};
	public String[] insuranceRoles = {"保险业务","精算师","保险理赔"};
	public String[] otherFinanceRoles = {"其他金融职位"};
	/**
	 * Finance popups indexed by the financial cell's tag, seven entries after initRoleLists.
	 */
	public ArrayList<String[]> financeGroups =new ArrayList<String[]>();







	/**
	 * Automotive roles; these arrays feed carGroups.
	 */
	public String[] carDesignRoles = {"汽车设计","车身设计","底盘设计","机械设计","动力系统设计","电子工程设计","零部件设计","汽车工程项目管理","质量工程师"};
	public String[] carSalesRoles = {"汽车销售","汽车配件销售","汽车售后服务","汽车维修","汽车美容","汽车定损理赔","二手车评估师","4S店管理"};
	public String[] otherCarRoles = {"其他汽车职位"};
	/**
	 * Automotive popups indexed by the car cell's tag, three entries after initRoleLists.
	 */
	public ArrayList<String[]> carGroups =new ArrayList<String[]>();







	/**
	 * Education roles; these arrays feed educationGroups.
	 */
	public String[] courseDesignRoles = {"课程设计","课程编辑","教师","培训研究","培训师","培训策划","其他教育产品研发职位"};
	public String[] schoolRoles = {"校长","教务管理","教学管理","班主任/辅导员"};
	public String[] teacherRoles = {"教师","助教","高中教师","初中教师","小学教师","幼教","理科教师","文科教师","外语教师","音乐教师","美术教师","体育教师"};
	public String[] trainingRoles = {"JAVA培训讲师","Android培训讲师","ios培训讲师","PHP培训讲师",".NET培训讲师","C++培训讲师","Uniyt3D培训讲师","Web培训讲师","软件测试培训讲师","动漫培训讲师","UI培训讲师"};
	public String[] financeTrainingRoles = {"财会培训讲师","HR培训讲师","培训师"};
	public String[] admissionRoles = {"课程顾问","招生顾问","留学顾问"};
	public String[] sportsRoles = {"舞蹈教练","瑜伽教练","瘦身顾问","游泳教练","健身教练"};
	public String[] otherEducationRoles = {"其他教育培训职位"};
	/**
	 * Education popups indexed by the education cell's tag, eight entries after initRoleLists.
	 */
	public ArrayList<String[]> educationGroups =new ArrayList<String[]>();







	/**
	 * Medical and health roles; these arrays feed medicalGroups.
	 */
	public String[] medicalRoles = {"医学编辑","要学编辑","医疗健康师","药剂师","医疗器械研究","医学总监","医药研发","验光师","放射科医师","检验科医师","其他医疗技术职位"};
	public String[] nursingRoles = {"护士/护理"};
	public String[] doctorRoles = {"医师","中医","心理医生","牙科医生","康复治疗师"};
	public String[] therapyRoles = {"营养师","整形师","理疗师","针灸推拿","美容师/顾问"};
	public String[] medicalManagerRoles = {"医学总监","医药代表","医导","健康顾问","医美咨询"};
	public String[] fitnessRoles = {"瑜伽教练","瘦身顾问","游泳教练","美体教练","舞蹈教练","健身教练"};
	public String[] otherMedicalRoles = {"其他医疗健康类职位"};
	/**
	 * Medical popups indexed by the health cell's tag, seven entries after initRoleLists.
	 */
	public ArrayList<String[]> medicalGroups =new ArrayList<String[]>();







	/**
	 * Purchasing and trade roles; these arrays feed purchaseGroups.
	 */
	public String[] purchaseRoles = {"采购总监","采购经理","采购专员","买手","采购工程师"};
	public String[] foreignTradeRoles = {"外贸经理","外贸专员","外贸业务员","贸易跟单"};
	public String[] otherPurchaseRoles = {"其他采购/贸易职位"};
	/**
	 * Purchasing popups indexed by the trade cell's tag, three entries after initRoleLists.
	 */
	public ArrayList<String[]> purchaseGroups =new ArrayList<String[]>();






	/**
	 * Logistics and supply roles; these arrays feed supplyGroups.
	 */
	public String[] supplyChainRoles = {"供应链专员","供应链经理","物流专员","物流经理","物流运营","物流跟单","贸易跟单","物仓调度","物仓项目","运输经理/主管","货运代理专员","货运代理经理","水/空/陆运操作","报关员","报验员","核销员","单证员"};
	public String[] warehouseRoles = {"仓储物料经理","仓储物料专员","仓储物料项目","储管理仓库文员","配/理/拣/发货"};
	public String[] deliveryRoles = {"货运司机","集装箱管理","配送","快递"};
	public String[] supplyManagerRoles = {"供应链总监","物流总监"};
	public String[] otherSupplyRoles = {"其他供应链职位"};
	/**
	 * Logistics popups indexed by the logistics cell's tag, five entries after initRoleLists.
	 */
	public ArrayList<String[]> supplyGroups =new ArrayList<String[]>();






	/**
	 * Real estate and construction roles; these arrays feed realEstateGroups.
	 */
	public String[] realEstateStrategyRoles = {"房产策划","地产项目管理","地产招投标"};
	public String[] constructionRoles = {"高级建筑工程师","建筑工程师","建筑设计师","土木/土建/结构工程师","室内设计","园林设计","城市规划设计","工程监理","工程造价","预结算","工程资料管理","建筑施工现管理"};
	public String[] propertyAgentRoles = {"地产置业顾问","地产评估","地产中介"};
	public String[] propertyMgmtRoles = {"物业管理","物业租赁销售","物业招商管理"};
	public String[] realEstateManagerRoles = {"地产项目总监","地产策划总监","地产投标总监","物业总监","房地产销售总监"};
	public String[] otherRealEstateRoles = {"其他房地产职位"};
	/**
	 * Real estate popups indexed by the build cell's tag, six entries after initRoleLists.
	 */
	public ArrayList<String[]> realEstateGroups =new ArrayList<String[]>();






	/**
	 * Consulting, legal and translation roles; these arrays feed consultingGroups.
	 */
	public String[] consultingRoles = {"企业管理咨询","数据分析师","财务咨询顾问","IT咨询顾问","人力咨询顾问","咨询项目管理","战略咨询","猎头顾问","市场调研","其他咨询顾问"};
	public String[] lawFirmRoles = {"事务所律师","公司法务"};
	public String[] translationRoles = {"英语翻译","日语翻译","韩语/朝鲜语翻译","法语翻译","德语翻译","俄语翻译","西班牙语翻译","其他翻译语种"};
	public String[] consultingManagerRoles = {"咨询总监","咨询经理","高级翻译","同声传译"};
	public String[] otherConsultingRoles = {"其他咨询类职位"};
	/**
	 * Consulting popups indexed by the ask cell's tag, five entries after initRoleLists.
	 */
	public ArrayList<String[]> consultingGroups =new ArrayList<String[]>();






	/**
	 * Intern and trainee roles; these arrays feed internGroups.
	 */
	public String[] internRoles = {"实习生","管理培训生","储备干部"};
	public String[] otherInternRoles = {"其他实习/培训/储备职位"};
	/**
	 * Intern popups indexed by the student cell's tag, two entries after initRoleLists.
	 */
	public ArrayList<String[]> internGroups =new ArrayList<String[]>();
	public String[] otherCategoryRoles = {"其他职位类别"};
	/**
	 * Holds the single otherCategoryRoles array, so the 'else' cell with tag 0 is the only one
	 * with a popup to open.
	 */
	public ArrayList<String[]> otherGroups =new ArrayList<String[]>();

	/**
	 * Only appends, so it must run once per activity instance; onCreate calls it before any
	 * listener can fire. A second call would double every list, and the arrays added again would
	 * sit at indexes no cell tag reaches.
	 */
	public void initRoleLists()
	{

		// Eleven technology arrays, indexes 0 to 10; the technology label at index k opens the
		// array added k-th here.
		techGroups.add(programmingSkills) ;
		techGroups.add(webSkills);
		techGroups.add(testRoles);
		techGroups.add(opsRoles);
		techGroups.add(dataSkills);
		techGroups.add(projectRoles);
		techGroups.add(hardwareRoles);
		techGroups.add(frontendSkills);
		techGroups.add(telecomRoles);
		techGroups.add(techManagerRoles);
		techGroups.add(otherTechRoles);

		// Four product arrays, indexes 0 to 3.
		productGroups.add(productRoles);
		productGroups.add(webProductRoles);
		productGroups.add(productExecRoles);
		productGroups.add(otherProductRoles);

		// Six design arrays; note the manager array goes in at index 3 and fashion at index 4.
		designGroups.add(visualDesignRoles);
		designGroups.add(interactionRoles);
		designGroups.add(userResearchRoles);
		designGroups.add(designManagerRoles);
		designGroups.add(fashionDesignRoles);
		designGroups.add(otherDesignRoles);

		// Five operations arrays, indexes 0 to 4.
		operationGroups.add(operationRoles);
		operationGroups.add(contentRoles);
		operationGroups.add(afterSalesRoles);
		operationGroups.add(opsManagerRoles);
		operationGroups.add(otherOpsRoles);

		// Six marketing arrays, indexes 0 to 5.
		marketingGroups.add(marketingRoles);
		marketingGroups.add(mediaRelationRoles);
		marketingGroups.add(eventRoles);
		marketingGroups.add(creativeRoles);
		marketingGroups.add(marketingManagerRoles);
		marketingGroups.add(otherMarketingRoles);

		// Six function and management arrays, indexes 0 to 5.
		functionGroups.add(hrRoles);
		functionGroups.add(adminRoles);
		functionGroups.add(accountingRoles);
		functionGroups.add(legalRoles);
		functionGroups.add(executiveRoles);
		functionGroups.add(otherFunctionRoles);

		// Three sales arrays, indexes 0 to 2.
		salesGroups.add(salesRoles);
		salesGroups.add(salesManagerRoles);
		salesGroups.add(otherSalesRoles);

		// Six media arrays, indexes 0 to 5.
		mediaGroups.add(editorialRoles);
		mediaGroups.add(mediaPlannerRoles);
		mediaGroups.add(eventPlannerRoles);
		mediaGroups.add(creativeAdRoles);
		mediaGroups.add(filmRoles);
		mediaGroups.add(otherMediaRoles);


		// Seven finance arrays, indexes 0 to 6.
		financeGroups.add(investmentRoles);
		financeGroups.add(riskControlRoles);
		financeGroups.add(auditRoles);
		financeGroups.add(creditRoles);
		financeGroups.add(fintechRoles);
		financeGroups.add(insuranceRoles);
		financeGroups.add(otherFinanceRoles);


		// Three automotive arrays, indexes 0 to 2.
		carGroups.add(carDesignRoles);
		carGroups.add(carSalesRoles);
		carGroups.add(otherCarRoles);


		// Eight education arrays, indexes 0 to 7.
		educationGroups.add(courseDesignRoles);
		educationGroups.add(schoolRoles);
		educationGroups.add(teacherRoles);
		educationGroups.add(trainingRoles);
		educationGroups.add(financeTrainingRoles);
		educationGroups.add(admissionRoles);
		educationGroups.add(sportsRoles);
		educationGroups.add(otherEducationRoles);


		// Seven medical arrays, indexes 0 to 6.
		medicalGroups.add(medicalRoles);
		medicalGroups.add(nursingRoles);
		medicalGroups.add(doctorRoles);
		medicalGroups.add(therapyRoles);
		medicalGroups.add(medicalManagerRoles);
		medicalGroups.add(fitnessRoles);
		medicalGroups.add(otherMedicalRoles);


		// Three purchasing arrays, indexes 0 to 2.
		purchaseGroups.add(purchaseRoles);
		purchaseGroups.add(foreignTradeRoles);
		purchaseGroups.add(otherPurchaseRoles);


		// Five logistics arrays, indexes 0 to 4.
		supplyGroups.add(supplyChainRoles);
		supplyGroups.add(warehouseRoles);
		supplyGroups.add(deliveryRoles);
		supplyGroups.add(supplyManagerRoles);
		supplyGroups.add(otherSupplyRoles);


		// Six real estate arrays, indexes 0 to 5.
		realEstateGroups.add(realEstateStrategyRoles);
		realEstateGroups.add(constructionRoles);
		realEstateGroups.add(propertyAgentRoles);
		realEstateGroups.add(propertyMgmtRoles);
		realEstateGroups.add(realEstateManagerRoles);
		realEstateGroups.add(otherRealEstateRoles);


		// Five consulting arrays, indexes 0 to 4.
		consultingGroups.add(consultingRoles);
		consultingGroups.add(lawFirmRoles);
		consultingGroups.add(translationRoles);
		consultingGroups.add(consultingManagerRoles);
		consultingGroups.add(otherConsultingRoles);


		// Two intern arrays, indexes 0 and 1.
		internGroups.add(internRoles);
		internGroups.add(otherInternRoles);


		otherGroups.add(otherCategoryRoles);

	}

	/**
	 * Order matters here: window feature and theme before the layout, role lists and label arrays
	 * before initViews, because initViews lays out cells from the label arrays and wires them to
	 * listeners that read the role lists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android only accepts a window feature request before content is set, so this must stay
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set before setContentView so the views inflated from the layout pick up this theme.
		setTheme(R.style.theme_publish_pt);
		setContentView(R.layout.select_position);
		// Read before initViews, since initViews may post the message whose handler uses density
		// for padding and margins.
		density = getResources().getDisplayMetrics().density;

		initRoleLists();
		
		 // Every label array must be assigned before initViews, because each add method reads its
		 // array's length; each line reads its field from a new StringTools instance.
		 technologyItems = new StringTools().techJobTitles;
		 productItems  = new StringTools().productJobTitles;
		 designItems = new StringTools().designJobTitles;
		 operatingItems = new StringTools().operationsJobTitles;
		 marketItems = new StringTools().marketingJobTitles;
		 managerItems = new StringTools().hrJobTitles;
		 sellItems = new StringTools().salesJobTitles;
		 meiplayItems = new StringTools().mediaJobTitles;
		 financialItems= new StringTools().financeJobTitles;
		 carItems = new StringTools().automotiveJobTitles;
		 educationItems = new StringTools().educationJobTitles;
		 healthItems = new StringTools().medicalJobTitles;
		 tradeItems = new StringTools().purchasingJobTitles;
		 logisticsItems = new StringTools().logisticsJobTitles;
		 buildItems = new StringTools().realEstateJobTitles;
		 askItems = new StringTools().consultingJobTitles;
		 studentItems = new StringTools().internJobTitles;
		 elseItems = new StringTools().otherJobTitles;

		initViews();
	}

	/**
	 * Looks up every view from the layout set in onCreate, wires the title buttons, loads any
	 * picks passed in by the caller, then builds all eighteen category grids.
	 */
	private void initViews()
	{
		titleText = (TextView)findViewById(R.id.title_text);
		titleText.setText("选择职位页");
		backButton = (ImageView)findViewById(R.id.btn_back);
		// The title back button takes the same path as the back key, so both may show the save
		// dialog.
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmExit();
			}
		});
        selectedGrid = (GridView)findViewById(R.id.select_position_gridview_my);
        // selectedSkills is an instance field initialized at construction, so it already exists
        // here even though its declaration sits further down the class.
        adapter = new MyAdapter(selectedSkills);
        selectedGrid.setAdapter(adapter);
        tipText = (TextView)findViewById(R.id.select_position_tip);

        layout1 = (LinearLayout)findViewById(R.id.select_position_layout_1);
        designLayout = (LinearLayout)findViewById(R.id.select_position_design);//设计/创意
        productLayout = (LinearLayout)findViewById(R.id.select_position_product);//产品
        technologyLayout = (LinearLayout)findViewById(R.id.select_position_technology);//技术
        operatingLayout = (LinearLayout)findViewById(R.id.select_position_operating);//运营
        marketLayout = (LinearLayout)findViewById(R.id.select_position_market);//市场
        managerLayout = (LinearLayout)findViewById(R.id.select_position_manger);//职能
        sellLayout = (LinearLayout)findViewById(R.id.select_position_sell);//销售
        meiplayLayout = (LinearLayout)findViewById(R.id.select_position_meiplay);//传媒
        financialLayout = (LinearLayout)findViewById(R.id.select_position_financial);//金融类
        carLayout = (LinearLayout)findViewById(R.id.select_position_car);//汽车
        educationLayout = (LinearLayout)findViewById(R.id.select_position_education);//教育
        healthLayout = (LinearLayout)findViewById(R.id.select_position_health);//医疗
        tradeLayout = (LinearLayout)findViewById(R.id.select_position_trade);//贸易
        logisticsLayout = (LinearLayout)findViewById(R.id.select_position_logistics);//物流
        buildLayout = (LinearLayout)findViewById(R.id.select_position_bulid);//房地产
        askLayout = (LinearLayout)findViewById(R.id.select_position_ask);//律师
        studentLayout = (LinearLayout)findViewById(R.id.select_position_student);//实习生
        elseLayout = (LinearLayout)findViewById(R.id.select_position_else);//其他行业
        addButton = (TextView)findViewById(R.id.tv_select_position_add);
        rightText = (TextView)findViewById(R.id.publish_title_bar_right_text);
        // The right title text returns the current picks at once through returnResult, without the
        // save question confirmExit may ask.
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(getResources().getString(R.string.act_paysuc_title));
        rightText.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});

        popLayout = (RelativeLayout)findViewById(R.id.select_position_pop_layout);
        popFlowLayout = (XCFlowLayout) findViewById(R.id.select_position_pop_item_layout);
        popTitle = (TextView)findViewById(R.id.select_position_pop_title);
        popConfirmButton = (TextView)findViewById(R.id.select_position_pop_confirm_btn);
        // The confirm button's listener receives this activity.
        popConfirmButton.setOnClickListener(new PopupConfirmClickListener(this));
        // Null when the caller put no list under workKey; confirmExit later compares the picks
        // against this value.
        selectedList = getIntent().getStringArrayListExtra(MyselfInfoEditActivity.workKey);
        // When the caller passed picks they are copied in at once, and a message with arg1 1 is
        // queued so the handler rebuilds the chips; the handler runs it later on its looper, after
        // initViews has returned.
        if(selectedList!=null && selectedList.size()>0){
        	selectedSkills.clear();
        	selectedSkills.addAll(selectedList);
        	Message msg = new Message();
        	msg.arg1 = 1;
        	handler.sendMessage(msg);
        }
        
        // With picks preloaded the count is above zero, so addButton is not touched.
        if(selectedSkills.size() == 0)//没有选中，显示－－添加
        	addButton.setVisibility(View.VISIBLE);
        // Passes the pick count and the cap 2, the same cap toggleSkill enforces; with one
        // preloaded pick the count argument is 1.
        tipText.setText(String.format(getString(R.string.text_num),selectedSkills.size(),2));

		// Each call fills only its own container and reads only its own label array and listener,
		// so the calls do not depend on each other's order.
		addTechnologyItems();
		addProductItems();
		addDesignItems();
		addOperatingItems();
		addMarketItems();
		addManagerItems();
		addSellItems();
		addMeiplayItems();
		addFinancialItems();
		addCarItems();
		addEducationItems();
		addHealthItems();
		addTradeItems();
		addLogisticsItems();
		addBuildItems();
		addAskItems();
		addStudentItems();
		addElseItems();
    }

	/**
	 * Lays out technologyItems in rows of three cells inside technologyLayout. Each visible cell
	 * gets its label index as a String tag and techItemListener, which turns the tag back into an
	 * index into techGroups.
	 */
	private void addTechnologyItems()
	{
		// Uses the application context, so inflated rows do not take this activity's theme.
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		// For 7 labels: i=0 and i=3 give full rows 0-2 and 3-5, i=6 gives a one-cell row, and i
		// becomes 13 and ends the loop. For 6 labels the two full rows leave length-i at 0 and the
		// else branch breaks. For 0 labels the first pass breaks and the container stays empty.
		for(int i = 0; i<=technologyItems.length;) {
			if(technologyItems.length-i>=3) {
			    // Inflated with no parent, so the row's own root layout attributes are not
			    // applied; addView gives it the container's default layout params.
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(technologyItems[i+0]);
				item2.setText(technologyItems[i+1]);
				item3.setText(technologyItems[i+2]);
				// Tags are Strings because the listener casts getTag to String before parsing; a
				// tag of any other type would throw ClassCastException there.
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(techItemListener);
				item2.setOnClickListener(techItemListener);
				item3.setOnClickListener(techItemListener);
				// Advances past the three labels just placed, so the next pass looks at the
				// following row.
				i+=3;
				if(technologyLayout!=null)	technologyLayout.addView(view);
			}
			else if(technologyItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				// The unused cells keep their space so the last row's cells
				// line up with the columns above; GONE would let them stretch.
				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				// Here remainderCount is always 1 or 2, so exactly those two cases are handled;
				// the third cell stays invisible either way.
				final int remainderCount = technologyItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(technologyItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(techItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(technologyItems[i+0]);
					item2.setText(technologyItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(techItemListener);
					item2.setOnClickListener(techItemListener);
				}

				// Moves i to at least the array length, so the next pass either fails the loop
				// test or lands in the break branch; for 2 labels i goes from 0 to 2 and the break
				// stops it.
				i+=technologyItems.length;
				
				if(technologyLayout!=null)	technologyLayout.addView(view);
			}
			else{
				break;
			}
		}
	}
	/**
	 * Same row-of-three layout as addTechnologyItems for productItems into productLayout, wired to
	 * productItemListener. If there are four labels, matching the four productGroups entries, this
	 * makes one full row and a second row holding only index 3.
	 */
	private void addProductItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=productItems.length;) {
			if(productItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(productItems[i+0]);
				item2.setText(productItems[i+1]);
				item3.setText(productItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(productItemListener);
				item2.setOnClickListener(productItemListener);
				item3.setOnClickListener(productItemListener);
				i+=3;
				if(productLayout!=null)	productLayout.addView(view);
			}
			else if(productItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = productItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(productItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(productItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(productItems[i+0]);
					item2.setText(productItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(productItemListener);
					item2.setOnClickListener(productItemListener);
				}

				i+=productItems.length;
				
				if(productLayout!=null)	productLayout.addView(view);
			}
			else{
				break;
			}
		}
	}
	
	/**
	 * Same row-of-three layout for designItems into designLayout, wired to designItemListener.
	 * With six labels, matching designGroups, the two full rows use every label and the next pass
	 * reaches the break.
	 */
	private void addDesignItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=designItems.length;) {
			if(designItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(designItems[i+0]);
				item2.setText(designItems[i+1]);
				item3.setText(designItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(designItemListener);
				item2.setOnClickListener(designItemListener);
				item3.setOnClickListener(designItemListener);
				i+=3;
				if(designLayout!=null)	designLayout.addView(view);
			}
			else if(designItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = designItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(designItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(designItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(designItems[i+0]);
					item2.setText(designItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(designItemListener);
					item2.setOnClickListener(designItemListener);
				}

				i+=designItems.length;
				
				if(designLayout!=null)	designLayout.addView(view);
			}
			else{
				break;
			}
		}
	}
	
	/**
	 * Same row-of-three layout for operatingItems into operatingLayout, wired to
	 * operatingItemListener. With five labels, matching operationGroups, one full row is followed
	 * by a row with cells for indexes 3 and 4.
	 */
	private void addOperatingItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=operatingItems.length;) {
			if(operatingItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(operatingItems[i+0]);
				item2.setText(operatingItems[i+1]);
				item3.setText(operatingItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(operatingItemListener);
				item2.setOnClickListener(operatingItemListener);
				item3.setOnClickListener(operatingItemListener);
				i+=3;
				if(operatingLayout!=null)	operatingLayout.addView(view);
			}
			else if(operatingItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = operatingItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(operatingItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(operatingItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(operatingItems[i+0]);
					item2.setText(operatingItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(operatingItemListener);
					item2.setOnClickListener(operatingItemListener);
				}

				i+=operatingItems.length;
				
				if(operatingLayout!=null)	operatingLayout.addView(view);
			}
			else{
				break;
			}
		}
	}
	
	/**
	 * Same row-of-three layout for marketItems into marketLayout, wired to marketItemListener; six
	 * labels would give two full rows.
	 */
	private void addMarketItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=marketItems.length;) {
			if(marketItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(marketItems[i+0]);
				item2.setText(marketItems[i+1]);
				item3.setText(marketItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(marketItemListener);
				item2.setOnClickListener(marketItemListener);
				item3.setOnClickListener(marketItemListener);
				i+=3;
				if(marketLayout!=null)	marketLayout.addView(view);
			}
			else if(marketItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = marketItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(marketItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(marketItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(marketItems[i+0]);
					item2.setText(marketItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(marketItemListener);
					item2.setOnClickListener(marketItemListener);
				}

				i+=marketItems.length;
				
				if(marketLayout!=null)	marketLayout.addView(view);
			}
			else{
				break;
			}
		}
	}
	
	/**
	 * Same row-of-three layout for managerItems into managerLayout, wired to managerItemListener,
	 * whose indexes reach functionGroups; six labels would give two full rows.
	 */
	private void addManagerItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=managerItems.length;) {
			if(managerItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(managerItems[i+0]);
				item2.setText(managerItems[i+1]);
				item3.setText(managerItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(managerItemListener);
				item2.setOnClickListener(managerItemListener);
				item3.setOnClickListener(managerItemListener);
				i+=3;
				if(managerLayout!=null)	managerLayout.addView(view);
			}
			else if(managerItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = managerItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(managerItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(managerItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(managerItems[i+0]);
					item2.setText(managerItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(managerItemListener);
					item2.setOnClickListener(managerItemListener);
				}

				i+=managerItems.length;
				
				if(managerLayout!=null)	managerLayout.addView(view);
			}
			else{
				break;
			}
		}
	}
	
	/**
	 * Same row-of-three layout for sellItems into sellLayout, wired to sellItemListener. With
	 * three labels, matching salesGroups, one full row is built, then i equals 3, length-i is 0
	 * and the loop breaks.
	 */
	private void addSellItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=sellItems.length;) {
			if(sellItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(sellItems[i+0]);
				item2.setText(sellItems[i+1]);
				item3.setText(sellItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(sellItemListener);
				item2.setOnClickListener(sellItemListener);
				item3.setOnClickListener(sellItemListener);
				i+=3;
				if(sellLayout!=null)	sellLayout.addView(view);
			}
			else if(sellItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = sellItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(sellItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(sellItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(sellItems[i+0]);
					item2.setText(sellItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(sellItemListener);
					item2.setOnClickListener(sellItemListener);
				}

				i+=sellItems.length;
				
				if(sellLayout!=null)	sellLayout.addView(view);
			}
			else{
				break;
			}
		}
	}
	
	/**
	 * Same row-of-three layout for meiplayItems into meiplayLayout, wired to meiplayItemListener,
	 * whose indexes reach mediaGroups.
	 */
	private void addMeiplayItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=meiplayItems.length;) {
			if(meiplayItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(meiplayItems[i+0]);
				item2.setText(meiplayItems[i+1]);
				item3.setText(meiplayItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(meiplayItemListener);
				item2.setOnClickListener(meiplayItemListener);
				item3.setOnClickListener(meiplayItemListener);
				i+=3;
				if(meiplayLayout!=null)	meiplayLayout.addView(view);
			}
			else if(meiplayItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = meiplayItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(meiplayItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(meiplayItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(meiplayItems[i+0]);
					item2.setText(meiplayItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(meiplayItemListener);
					item2.setOnClickListener(meiplayItemListener);
				}

				i+=meiplayItems.length;
				
				if(meiplayLayout!=null)	meiplayLayout.addView(view);
			}
			else{
				break;
			}
		}
	}
	
	/**
	 * Same row-of-three layout for financialItems into financialLayout, wired to
	 * financialItemListener. With seven labels, matching financeGroups, two full rows come first
	 * and index 6 gets a row of its own.
	 */
	private void addFinancialItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=financialItems.length;) {
			if(financialItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(financialItems[i+0]);
				item2.setText(financialItems[i+1]);
				item3.setText(financialItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(financialItemListener);
				item2.setOnClickListener(financialItemListener);
				item3.setOnClickListener(financialItemListener);
				i+=3;
				if(financialLayout!=null)	financialLayout.addView(view);
			}
			else if(financialItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = financialItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(financialItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(financialItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(financialItems[i+0]);
					item2.setText(financialItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(financialItemListener);
					item2.setOnClickListener(financialItemListener);
				}

				i+=financialItems.length;
				
				if(financialLayout!=null)	financialLayout.addView(view);
			}
			else{
				break;
			}
		}
	}

	/**
	 * Same row-of-three layout for carItems into carLayout, wired to carItemListener; three labels
	 * make exactly one full row.
	 */
	private void addCarItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=carItems.length;) {
			if(carItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(carItems[i+0]);
				item2.setText(carItems[i+1]);
				item3.setText(carItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(carItemListener);
				item2.setOnClickListener(carItemListener);
				item3.setOnClickListener(carItemListener);
				i+=3;
				if(carLayout!=null)	carLayout.addView(view);
			}
			else if(carItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = carItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(carItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(carItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(carItems[i+0]);
					item2.setText(carItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(carItemListener);
					item2.setOnClickListener(carItemListener);
				}

				i+=carItems.length;
				
				if(carLayout!=null)	carLayout.addView(view);
			}
			else{
				break;
			}
		}
	}
	
	/**
	 * Same row-of-three layout for educationItems into educationLayout, wired to
	 * educationItemListener. With eight labels, matching educationGroups, rows hold 0-2 and 3-5,
	 * and the last row shows cells for 6 and 7 with the third cell invisible.
	 */
	private void addEducationItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=educationItems.length;) {
			if(educationItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(educationItems[i+0]);
				item2.setText(educationItems[i+1]);
				item3.setText(educationItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(educationItemListener);
				item2.setOnClickListener(educationItemListener);
				item3.setOnClickListener(educationItemListener);
				i+=3;
				if(educationLayout!=null)	educationLayout.addView(view);
			}
			else if(educationItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = educationItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(educationItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(educationItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(educationItems[i+0]);
					item2.setText(educationItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(educationItemListener);
					item2.setOnClickListener(educationItemListener);
				}

				i+=educationItems.length;
				
				if(educationLayout!=null)	educationLayout.addView(view);
			}
			else{
				break;
			}
		}
	}
	
	/**
	 * Same row-of-three layout for healthItems into healthLayout, wired to healthItemListener,
	 * whose indexes reach medicalGroups; seven labels would end with a one-cell row.
	 */
	private void addHealthItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=healthItems.length;) {
			if(healthItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(healthItems[i+0]);
				item2.setText(healthItems[i+1]);
				item3.setText(healthItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(healthItemListener);
				item2.setOnClickListener(healthItemListener);
				item3.setOnClickListener(healthItemListener);
				i+=3;
				if(healthLayout!=null)	healthLayout.addView(view);
			}
			else if(healthItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = healthItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(healthItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(healthItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(healthItems[i+0]);
					item2.setText(healthItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(healthItemListener);
					item2.setOnClickListener(healthItemListener);
				}

				i+=healthItems.length;
				
				if(healthLayout!=null)	healthLayout.addView(view);
			}
			else{
				break;
			}
		}
	}
	
	/**
	 * Same row-of-three layout for tradeItems into tradeLayout, wired to tradeItemListener, whose
	 * indexes reach purchaseGroups.
	 */
	private void addTradeItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=tradeItems.length;) {
			if(tradeItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(tradeItems[i+0]);
				item2.setText(tradeItems[i+1]);
				item3.setText(tradeItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(tradeItemListener);
				item2.setOnClickListener(tradeItemListener);
				item3.setOnClickListener(tradeItemListener);
				i+=3;
				if(tradeLayout!=null)	tradeLayout.addView(view);
			}
			else if(tradeItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = tradeItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(tradeItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(tradeItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(tradeItems[i+0]);
					item2.setText(tradeItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(tradeItemListener);
					item2.setOnClickListener(tradeItemListener);
				}

				i+=tradeItems.length;
				
				if(tradeLayout!=null)	tradeLayout.addView(view);
			}
			else{
				break;
			}
		}
	}




	/**
	 * Same row-of-three layout for logisticsItems into logisticsLayout, wired to
	 * logisticsItemListener, whose indexes reach supplyGroups; five labels would give one full row
	 * and a two-cell row.
	 */
	private void addLogisticsItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=logisticsItems.length;) {
			if(logisticsItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(logisticsItems[i+0]);
				item2.setText(logisticsItems[i+1]);
				item3.setText(logisticsItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(logisticsItemListener);
				item2.setOnClickListener(logisticsItemListener);
				item3.setOnClickListener(logisticsItemListener);
				i+=3;
				if(logisticsLayout!=null)	logisticsLayout.addView(view);
			}
			else if(logisticsItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = logisticsItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(logisticsItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(logisticsItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(logisticsItems[i+0]);
					item2.setText(logisticsItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(logisticsItemListener);
					item2.setOnClickListener(logisticsItemListener);
				}

				i+=logisticsItems.length;
				
				if(logisticsLayout!=null)	logisticsLayout.addView(view);
			}
			else{
				break;
			}
		}
	}






	/**
	 * Same row-of-three layout for buildItems into buildLayout, wired to buildItemListener, whose
	 * indexes reach realEstateGroups.
	 */
	private void addBuildItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=buildItems.length;) {
			if(buildItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(buildItems[i+0]);
				item2.setText(buildItems[i+1]);
				item3.setText(buildItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(buildItemListener);
				item2.setOnClickListener(buildItemListener);
				item3.setOnClickListener(buildItemListener);
				i+=3;
				if(buildLayout!=null)	buildLayout.addView(view);
			}
			else if(buildItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = buildItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(buildItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(buildItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(buildItems[i+0]);
					item2.setText(buildItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(buildItemListener);
					item2.setOnClickListener(buildItemListener);
				}

				i+=buildItems.length;
				
				if(buildLayout!=null)	buildLayout.addView(view);
			}
			else{
				break;
			}
		}
	}






	/**
	 * Same row-of-three layout for askItems into askLayout, wired to askItemListener, whose
	 * indexes reach consultingGroups.
	 */
	private void addAskItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=askItems.length;) {
			if(askItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(askItems[i+0]);
				item2.setText(askItems[i+1]);
				item3.setText(askItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(askItemListener);
				item2.setOnClickListener(askItemListener);
				item3.setOnClickListener(askItemListener);
				i+=3;
				if(askLayout!=null)	askLayout.addView(view);
			}
			else if(askItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = askItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(askItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(askItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(askItems[i+0]);
					item2.setText(askItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(askItemListener);
					item2.setOnClickListener(askItemListener);
				}

				i+=askItems.length;
				
				if(askLayout!=null)	askLayout.addView(view);
			}
			else{
				break;
			}
		}
	}






	/**
	 * Same row-of-three layout for studentItems into studentLayout, wired to studentItemListener.
	 * With two labels, matching internGroups, the first pass already takes the remainder branch
	 * with remainderCount 2, i becomes 2, and the next pass breaks.
	 */
	private void addStudentItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=studentItems.length;) {
			if(studentItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(studentItems[i+0]);
				item2.setText(studentItems[i+1]);
				item3.setText(studentItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(studentItemListener);
				item2.setOnClickListener(studentItemListener);
				item3.setOnClickListener(studentItemListener);
				i+=3;
				if(studentLayout!=null)	studentLayout.addView(view);
			}
			else if(studentItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = studentItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(studentItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(studentItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(studentItems[i+0]);
					item2.setText(studentItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(studentItemListener);
					item2.setOnClickListener(studentItemListener);
				}

				i+=studentItems.length;
				
				if(studentLayout!=null)	studentLayout.addView(view);
			}
			else{
				break;
			}
		}
	}






	/**
	 * Same row-of-three layout for elseItems into elseLayout, wired to elseItemListener. With one
	 * label, matching the one otherGroups entry, the first pass builds a one-cell row, i becomes
	 * 1, and the next pass breaks.
	 */
	private void addElseItems()
	{
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		for(int i = 0; i<=elseItems.length;) {
			if(elseItems.length-i>=3) {
			    View view = mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);
				item1.setText(elseItems[i+0]);
				item2.setText(elseItems[i+1]);
				item3.setText(elseItems[i+2]);
				item1.setTag(""+(i+0));
				item2.setTag(""+(i+1));
				item3.setTag(""+(i+2));
				item1.setOnClickListener(elseItemListener);
				item2.setOnClickListener(elseItemListener);
				item3.setOnClickListener(elseItemListener);
				i+=3;
				if(elseLayout!=null)	elseLayout.addView(view);
			}
			else if(elseItems.length-i>0){
				View view= mInflater.inflate(R.layout.select_position_layout_item, null);
				TextView item1= (TextView) view.findViewById(R.id.select_position_layout_item_text1);
				TextView item2 = (TextView) view.findViewById(R.id.select_position_layout_item_text2);
				TextView item3 = (TextView) view.findViewById(R.id.select_position_layout_item_text3);

				item1.setVisibility(View.INVISIBLE);
				item2.setVisibility(View.INVISIBLE);
				item3.setVisibility(View.INVISIBLE);

				final int remainderCount = elseItems.length-i ;
				if (remainderCount == 1) {
					item1.setVisibility(View.VISIBLE);
					item1.setText(elseItems[i+0]);
					item1.setTag(""+(i + 0));
					item1.setOnClickListener(elseItemListener);
				}else if (remainderCount == 2) {
					item1.setVisibility(View.VISIBLE);
					item2.setVisibility(View.VISIBLE);
					item1.setText(elseItems[i+0]);
					item2.setText(elseItems[i+1]);
					item1.setTag(""+(i + 0));
					item2.setTag(""+(i + 1));
					item1.setOnClickListener(elseItemListener);
					item2.setOnClickListener(elseItemListener);
				}

				i+=elseItems.length;
				
				if(elseLayout!=null)	elseLayout.addView(view);
			}
			else{
				break;
			}
		}
	}
	/**
	 * Current picks in the order they were added; the grid adapter holds this very list,
	 * returnResult joins it, and confirmExit compares it with the caller's list.
	 */
	ArrayList<String> selectedSkills = new ArrayList<String>();


	/**
	 * Hides the popup overlay and leaves the picks and popup flags as they are.
	 */
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		public void onClick(View v) {
			popLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Parses the cell's String tag back to the label index and opens that techGroups entry; a
	 * label index with no matching entry throws IndexOutOfBoundsException.
	 */
	private View.OnClickListener techItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("技术职能",techGroups.get(index));
		}
	};
	/**
	 * Product cell tap: the tag index selects a productGroups array for the popup.
	 */
	private View.OnClickListener productItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("产品职能",productGroups.get(index));
		}
	};
	/**
	 * Design cell tap: the tag index selects a designGroups array, in the order initRoleLists
	 * added them.
	 */
	private View.OnClickListener designItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("设计/创意职能",designGroups.get(index));
		}
	};
	/**
	 * Operations cell tap: the tag index selects an operationGroups array.
	 */
	private View.OnClickListener operatingItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("运营",operationGroups.get(index));
		}
	};
	/**
	 * Marketing cell tap: the tag index selects a marketingGroups array.
	 */
	private View.OnClickListener marketItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("市场",marketingGroups.get(index));
		}
	};
	/**
	 * Function and management cell tap: the tag index selects a functionGroups array.
	 */
	private View.OnClickListener managerItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("职能&管理",functionGroups.get(index));
		}
	};
	/**
	 * Sales cell tap: the tag index selects a salesGroups array.
	 */
	private View.OnClickListener sellItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("销售",salesGroups.get(index));
		}
	};
	/**
	 * Media cell tap: the tag index selects a mediaGroups array.
	 */
	private View.OnClickListener meiplayItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("传媒/娱乐",mediaGroups.get(index));
		}
	};
	/**
	 * Finance cell tap: the tag index selects a financeGroups array.
	 */
	private View.OnClickListener financialItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("金融/高级顾问",financeGroups.get(index));
		}
	};
	/**
	 * Automotive cell tap: the tag index selects a carGroups array.
	 */
	private View.OnClickListener carItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("汽车",carGroups.get(index));
		}
	};
	/**
	 * Education cell tap: the tag index selects an educationGroups array.
	 */
	private View.OnClickListener educationItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("教育/咨询",educationGroups.get(index));
		}
	};
	/**
	 * Health cell tap: the tag index selects a medicalGroups array.
	 */
	private View.OnClickListener healthItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("医疗健康类",medicalGroups.get(index));
		}
	};
	/**
	 * Trade cell tap: the tag index selects a purchaseGroups array.
	 */
	private View.OnClickListener tradeItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("采购/贸易",purchaseGroups.get(index));
		}
	};

	/**
	 * Logistics cell tap: the tag index selects a supplyGroups array.
	 */
	private View.OnClickListener logisticsItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("物流/物仓/运输",supplyGroups.get(index));
		}
	};
	/**
	 * Construction cell tap: the tag index selects a realEstateGroups array.
	 */
	private View.OnClickListener buildItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("房地产/建筑工程",realEstateGroups.get(index));
		}
	};
	/**
	 * Consulting cell tap: the tag index selects a consultingGroups array.
	 */
	private View.OnClickListener askItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("咨询/翻译/律所",consultingGroups.get(index));
		}
	};
	/**
	 * Intern cell tap: the tag index selects an internGroups array.
	 */
	private View.OnClickListener studentItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("实习生/培训生/储备",internGroups.get(index));
		}
	};
	/**
	 * Other cell tap: only tag 0 has an entry in otherGroups.
	 */
	private View.OnClickListener elseItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			showSkillPopup("其他",otherGroups.get(index));
		}
	};

	/**
	 * toggleSkill adds one when it turns a popup chip on and takes one away when it turns one off;
	 * the cap test adds it to the size of selectedSkills.
	 */
	int selectedCount = 0;
	/**
	 * One flag per entry of the open popup, 1 while that chip is toggled on; showSkillPopup
	 * allocates a new array for every popup.
	 */
	int[] selectedFlags;
	/**
	 * The roles array of the open popup, set by showSkillPopup; its indexes match selectedFlags
	 * and the chip tags.
	 */
	String popItems[];

	
	/**
	 * Chip tags hold the chip's index in the popup array; the tapped TextView is passed along so
	 * toggleSkill can restyle it.
	 */
	private View.OnClickListener popItemListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int selectedToggleTag = Integer.parseInt((String) v.getTag());
			toggleSkill(selectedToggleTag,(TextView) v);
		}
	};
	/**
	 * The tag is a list position, and because index is an int, remove(int) removes by position
	 * rather than by value; the tip count and the grid are then refreshed.
	 */
	private View.OnClickListener removeItemListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag());
			selectedSkills.remove(index);
			tipText.setText(String.format(getString(R.string.text_num),selectedSkills.size(),2));
			adapter.notifyDataSetChanged();
		}
	};
	/**
	 * Adapter over the picks list; each cell shows one pick, and tapping its label removes that
	 * pick.
	 */
	class MyAdapter extends BaseAdapter{
		private ArrayList<String> items = new ArrayList<String>();

		public MyAdapter(ArrayList<String> array){
			// Keeps the caller's list reference, so the adapter and selectedSkills are one list
			// and the list created in the field initializer is dropped.
			items = array;
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the pick string.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
			// A holder is created only when a new cell is inflated; recycled cells reuse the
			// holder stored in their tag.
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.skill_gridview_item, null);
				final ViewHolder mHolder = new ViewHolder();
				mHolder.icon = (ImageView)convertView.findViewById(R.id.skill_gridview_item_del);
				mHolder.label = (TextView)convertView.findViewById(R.id.skill_gridview_item_text);
				convertView.setTag(mHolder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// The tag is set on every bind because a recycled cell may last have shown a different
			// position, and removeItemListener removes whatever position the tag holds.
			holder.label.setTag(""+position);
			holder.label.setOnClickListener(removeItemListener);
			holder.label.setText(items.get(position));
			return convertView;
		}
		
	}
	private class ViewHolder{
		ImageView icon;
		TextView label;
	}
	/**
	 * Opens the popup for one roles array: new selection flags, old chips cleared, then one chip
	 * per role with any already-picked role highlighted.
	 */
	void showSkillPopup(String title,String[] array) {
		// Flags start at 0 for every entry, including roles already in selectedSkills.
		selectedFlags = new int[array.length];
		for (int i = 0; i < array.length; i++) {
			selectedFlags[i] = 0;
		}
		popItems = array;
		// Chips from the previous popup, or from the handler, are removed before the new ones go
		// in.
		if (popFlowLayout.getChildCount() > 0) {
			popFlowLayout.removeAllViews();
		}
		popLayout.setVisibility(View.VISIBLE);
		popTitle.setText(title);
		// One shared params object with wrap-content size and no margins is used for every chip.
		ViewGroup.MarginLayoutParams fl = new ViewGroup.MarginLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 导入布局管理器
		LayoutInflater mInflater = LayoutInflater
				.from(getApplicationContext());
		for (int i = 0; i < array.length; i++) {
			 // 循环导入布局文件  
			View convertView;
			convertView = mInflater.inflate(R.layout.skill_layout_item, null);

			TextView mTextView = (TextView) convertView
					.findViewById(R.id.skill_layout_item_text);
			// Match is by exact string, so a role picked earlier is shown in blue with the second
			// background.
			if (selectedSkills.contains(array[i])) {
				mTextView.setTextColor(getResources().getColor(
						R.color.main_blue));
				mTextView
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.skill_layout_item_text_bg2));
			}
			mTextView.setText(array[i]);
			// The chip's index in array, read back by popItemListener.
			mTextView.setTag("" + i);
			mTextView.setOnClickListener(popItemListener);
			if (popFlowLayout != null)
				popFlowLayout.addView(convertView, fl);
		}
		
		popLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// keeps clicks on the popup background from reaching the views beneath
			}
		});
	}

	/**
	 * Toggles one popup chip and keeps the number of picks at 2 or fewer. For example, with one
	 * pick already in selectedSkills and selectedCount 0, the first tap passes 1+0<2 and raises
	 * selectedCount to 1; the next tap on another chip fails 1+1<2 and only shows the toast.
	 */
	void toggleSkill(int selectedToggleTag,TextView v) {
		if (selectedFlags[selectedToggleTag] == 0) {
			// The cap counts both the picks already stored and the chips turned on so far.
			if (selectedSkills.size() + selectedCount < 2) {
				selectedCount++;
				selectedFlags[selectedToggleTag] = 1;
				v.setTextColor(getResources().getColor(R.color.main_blue));
				v.setBackgroundDrawable(getResources()
						.getDrawable(
								R.drawable.skill_layout_item_text_bg2));
			} else {
				// At the cap the flag stays 0 and the chip keeps its look; a toast with
				// R.string.toast_length2 is shown through the application context.
				selectedFlags[selectedToggleTag] = 0;
				ToastUtil.show(TimeApplication.getInstance().getApplicationContext(), 
						TimeApplication.getInstance().getApplicationContext().getResources().getString(
								R.string.toast_length2));
			}
		} else {
			// Turning a chip off lowers the counter and restores the light gray text and the first
			// background.
			selectedCount--;
			selectedFlags[selectedToggleTag] = 0;

			v.setTextColor(getResources().getColor(
					R.color.light_gray));
			v.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.skill_layout_item_text_bg1));
		}
	}
	
	/**
	 * Created when the activity is constructed, so it runs messages on that thread's looper;
	 * initViews posts the arg1 1 message after copying the caller's picks.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			// Only arg1 1 is handled; any other message is ignored.
			if(msg.arg1 == 1)
			{
				if (popFlowLayout != null)
					popFlowLayout.removeAllViews();
				// Cleared first so that re-adding from selectedList leaves the picks equal to the
				// caller's list, in its order, rather than holding each one twice.
				selectedSkills.clear();
				for(int i = 0; i < selectedList.size(); i++)
				{
					TextView tv = new TextView(SelectPositionActivity.this);
					tv.setText(selectedList.get(i));
					tv.setGravity(Gravity.CENTER);
					// 8dp of padding on every side, converted with density.
					tv.setPadding((int)(density * 8), (int)(density * 8), 
							(int)(density * 8), (int)(density * 8));
					tv.setBackgroundResource(R.drawable.bangdan_bg02);
					tv.setTextColor(getResources().getColor(R.color.blue_bg_light));
					ViewGroup.MarginLayoutParams fl = new ViewGroup.MarginLayoutParams
					(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					int leftMargin = (int)( density * 20);
					int topMargin = (int)(density * 10);
					
					// 20dp left and 10dp top margin, with none on the right or bottom.
					fl.setMargins(leftMargin, topMargin, 0, 0);
					tv.setOnClickListener(removeItemListener);
					// The tag is the position in selectedList, which removeItemListener uses as a
					// position in selectedSkills.
					tv.setTag(""+i);
					if(popFlowLayout != null)
						popFlowLayout.addView(tv,fl);
					selectedSkills.add(selectedList.get(i));
				}
			}
		}
	};
	/**
	 * The back key goes through the same exit check as the title bar's back button, and the
	 * event is consumed so the default handling does not finish the activity first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK ) { 
			confirmExit(); 
			return true;
		}
		// Every other key keeps its default handling.
		return super.onKeyDown(keyCode,event); 
	}
	 
	/**
	 * With no picks, or with picks equal to the caller's list, the activity just finishes;
	 * otherwise the user is asked whether to save.
	 */
	final void confirmExit()
	{
		// With every pick removed the activity finishes without calling setResult, even when the
		// caller had passed picks.
		if(selectedSkills.size() > 0)
		{
			// ArrayList.equals compares element by element in order, so ["A","B"] against
			// ["B","A"] counts as changed; a null selectedList never equals, so the dialog is
			// shown.
			if(!selectedSkills.equals(selectedList))
			{
				// rightBtn (确定) returns the selection through returnResult; leftBtn (取消) finishes
				// without setting a result.
				PopWindowUtil.showCenterPop(getWindow().getDecorView().getRootView(),
						"", "要保存数据吗?","取消", "确定", 1,  new PopWindowUtil.PopOnClickListener() {
					@Override
					public void rightBtn() {
						returnResult();
					}
					@Override
					public void leftBtn() {
						SelectPositionActivity.this.finish();
					}
				});
			}else
			{
				// Picks match the caller's list, so there is nothing to save.
				SelectPositionActivity.this.finish();
			}
		}else
		{
			SelectPositionActivity.this.finish();
		}
	}
	/**
	 * Built by returnResult, which appends to it.
	 */
	private String resultText = "";
	/**
	 * Joins the picks with '/' into one string, puts it under the "result" extra, sets result code
	 * 2 and finishes.
	 */
	final void returnResult()
	{
		if(selectedSkills.size() > 0)
		{
			// Every pick but the last is followed by a '/', so ["Java","PHP"] becomes "Java/PHP"
			// and a single pick ["Java"] becomes "Java".
			for(int i = 0; i < selectedSkills.size(); i++)
			{
				if( i == selectedSkills.size() - 1 )
				{
					resultText += selectedSkills.get(i);
				}else
				{
					resultText += selectedSkills.get(i) + "/";
				}
			}
			
		}else
		{
			resultText = "";
		}
		Intent intent = new Intent();
		intent.putExtra("result", resultText);
		// The caller receives 2 as the result code along with the "result" extra.
		setResult(2, intent);
		SelectPositionActivity.this.finish();
	}
}
