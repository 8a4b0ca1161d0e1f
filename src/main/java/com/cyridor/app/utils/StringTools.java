/*
 * Holds a fixed two-level catalogue of job titles as public string arrays and gathers them into
 * lists that can be read by position. Each category has one array of sub-category labels, such as
 * productJobTitles, and one ArrayList holding the detail arrays for those labels in matching
 * order, so label i pairs with get(i) of that list. Every list starts empty and is filled only by
 * initGroups, so a caller must construct an instance and call initGroups once before reading any
 * list. Lists store the arrays themselves, so changing an array element is seen through its list.
 */
package com.cyridor.app.utils;

import java.util.ArrayList;

/**
 * 多级数据结构
 */
public class StringTools {

    //职位类别
    public String broadJobFamilies[]={"技术","产品","设计","运营","市场"};

    //----技术----
    public String techJobTitles[]={"后端开发","移动开发","测试","运维","数据","项目管理","硬件开发","前端开发","通信","高端技术","其他职位"};

    //各职位大类下的专业类别
    public String productJobTitles[]={"产品经理","产品设计师","高端产品职位","其他产品职位"};
    /**
     * Six labels paired by index with designJobGroups. initGroups adds designManagementTitles
     * before industrialDesignTitles, so label 3 (高端设计职位) maps to designManagementTitles and label
     * 4 (非视觉设计) maps to industrialDesignTitles, not to the arrays in declaration order.
     */
    public String designJobTitles[]={"视觉设计","交互设计","用户研究","高端设计职位","非视觉设计","其他设计职位"};
    /**
     * Five labels paired with the five arrays initGroups puts in operationsJobGroups, e.g. label 2
     * (客服) with customerServiceTitles.
     */
    public String operationsJobTitles[]={"运营","编辑","客服","高端运营职位","其他运营职位"};
    /**
     * Six labels paired with marketingJobGroups; label 3 (广告) maps to creativeAdTitles.
     */
    public String marketingJobTitles[]={"市场/营销","公关媒介","会务会展","广告","高端市场","其他市场"};
    /**
     * Six labels whose detail arrays go into generalJobGroups rather than a list named after hr,
     * so label 0 (人力资源) is read as generalJobGroups.get(0), which is hrTitles, and label 4
     * (高级管理职位) as get(4), executiveTitles.
     */
    public String hrJobTitles[]={"人力资源","行政","财务","法务","高级管理职位","其他职能职位"};
    /**
     * Three labels paired with salesJobGroups.
     */
    public String salesJobTitles[]={"销售","高端销售","其他销售职位"};
    /**
     * Shares 公关媒介, 会务会展 and 广告 with marketingJobTitles, so a label string alone does not identify
     * the top-level category; its position in primaryJobGroups does.
     */
    public String mediaJobTitles[]={"采编/写作/出版","公关媒介","会务会展","广告","影视媒体","其他传媒职位"};
    /**
     * Seven labels paired with the seven financeJobGroups arrays in the order initGroups adds
     * them.
     */
    public String financeJobTitles[]={"投融资","风控","税务审计","银行","互联网金融","保险","其他金融职位"};
    public String automotiveJobTitles[]={"汽车设计与研发","汽车销售与制造","其他汽车职位"};
    /**
     * Eight labels; educationJobGroups receives exactly eight arrays to match.
     */
    public String educationJobTitles[]={"教育产品研发","教育行政","教师","IT培训","职业培训","招生","教练","其他教育培训职位"};
    /**
     * Seven labels; 市场销售 at index 4 pairs with medicalManagementTitles.
     */
    public String medicalJobTitles[]={"医疗技术","护士/护理","医师/医生","健康整形","市场销售","健身","其他医疗健康类职位"};
    public String purchasingJobTitles[]={"采购","进出口贸易","其他采购/贸易职位"};
    public String logisticsJobTitles[]={"物流","仓储","运输","高端供应链职位","其他供应链职位"};
    /**
     * Six labels paired with realEstateJobGroups in add order.
     */
    public String realEstateJobTitles[]={"房地产规划开发","设计装修与市政建设","房地产经纪","物业管理","高端房地产职位","其他房地产职位"};
    public String consultingJobTitles[]={"咨询/调研","律师","翻译","高端咨询类职位","其他咨询类职位"};
    /**
     * Two labels paired with internshipTitles and otherInternTitles.
     */
    public String internJobTitles[]={"实习生/培训生/储备干部","其他实习/培训/储备职位"};
    /**
     * Single label paired with otherJobGroups, whose only entry is otherCategoryTitles.
     */
    public String otherJobTitles[]={"其他职位类别"};

    //编程语言
    public String[] programmingLanguages={"Java","C++","PHP数据挖掘","C","C#",".NET","Hadoop","Python","Delphi","VB","Perl","Ruby","Node.js","搜索算法","Golang","自然语言处理","推荐算法","Erlang"};
    /**
     * Index 1 of techJobGroups, so it is the detail list for techJobTitles[1] (移动开发).
     */
    public String[] platformTechnologies={"HTML5","Android","IOS","WP","Web前端","Flash","JavaScript","U3D","COCOS2DX"};


    //测试专业类别
    public String testingJobTitles[]={"测试工程师","自动化测试","功能测试","性能测试","测试开发","移动端测试","游戏测试","硬件测试","软件测试"};

    //运维专业类别
    public String[] itOpsJobTitles={"运维工程师","运维开发工程师","网络工程师","系统工程师","IT支持","系统管理员","网络安全","系统安全"};

    //数据库，大数据，人工智能
    public String[] databaseSkills={"MySQL","SQLServer","Oracle","DB2","MongoDB","ETLHive","数据仓库","数据开发","数据挖掘","数据处理工程师","数据分析师","数据架构师"};

    //项目专业类型
    public String[] projectJobTitles={"项目经理","项目主管","项目助理","项目专员","实施顾问"};

    //硬件专业
    public String[] hardwareJobTitles={"硬件","嵌入式","自动化","单片机","电路设计","驱动开发","系统集成","FPGA开发","DSP开发","ARM开发","PCB工艺","模具设计","热传导","材料工程师","精益工程师","射频工程师"};

    //Web前端
    public String[] webFrontendSkills={"Web前端","Javascript","Flash","HTML5"};

    //通信
    public String telecomJobTitles[]={"通信技术工程师","通信研发工程师","数据通信工程师","移动通信工程师","电信网络工程师","电信交换工程师","有线传输工程师","无限射频工程师","通信电源工程师","通信标准化工程师","通信项目专员","通信项目经理","核心网工程师","通信测试工程师","通信设备工程师","光通信工程师","光传输工程师","光网络工程师"};

    //高端人才
    public String techManagementTitles[]={"技术经理","技术总监","测试经理","架构师","CTO","运维总监","技术合伙人"};

    //其他
    public String otherTechJobTitles[] = {"其他技术职位"};




    //所有技术岗位专业类别
    public ArrayList<String[]> techJobGroups =new ArrayList<String[]>();


    //---产品---
    public String productManagerTitles[]={"产品经理","网页产品经理","移动产品经理","产品助理","数据产品经理","商产品经理","游戏策划"};            //产品
    /**
     * Index 1 of productJobGroups, the detail list for productJobTitles[1] (产品设计师).
     */
    public String productDesignTitles[]={"网页产品设计师","无线产品设计师"};          //产品设计
    public String productLeadershipTitles[]={"产品部经理","产品总监","游戏制作","产品VP"};       //产品高级管理
    public String otherProductTitles[]={"其他产品职位"};       //其他
    /**
     * Empty until initGroups adds four arrays; a second initGroups call would append them again,
     * giving eight.
     */
    public ArrayList<String[]> productJobGroups =new ArrayList<String[]>();


    //---设计---
    public  String designerTitles[]={"视觉设计师","网页设计师","Flash设计师","APP设计师","UI设计师","平面设计师","美术设计师(2D/3D)","广告设计师","多媒体设计师","原画师","游戏特效","游戏界面设计师","游戏场景","游戏角色","游戏动作","三维/CAD/制图","美工","包装设计"}; //视觉设计
    public  String interactionDesignTitles[]={"交互设计师","无线交互设计师","网页交互设计师","硬件交互设计师"};        //交互设计
    public  String userResearchTitles[]={"数据分析师","用户研究员","游戏数值策划","UX设计师","用户研究经理","用户研究总监"};       //高级研究
    /**
     * Added at index 4 of designJobGroups even though declared before designManagementTitles; list
     * order, not field order, sets the pairing.
     */
    public  String industrialDesignTitles[]={"服装设计","工业设计","橱柜设计","家具设计","家居设计","珠宝设计"};          //高级独特
    /**
     * Added at index 3, paired with 高端设计职位.
     */
    public  String designManagementTitles[]={"设计经理/主管","设计总监","视觉设计经理","视觉设计总监","交互设计经理/主管","监护设计总监"};                //高级管理
    public  String otherDesignTitles[]={"其他设计职位"};                 //其他..

    /**
     * Receives six arrays from initGroups in the order designer, interaction, user research,
     * management, industrial, other.
     */
    public ArrayList<String[]> designJobGroups=new ArrayList<String[]>();


    //--运营---
    public  String operationsTitles[]={"用户运营","产品运营","数据运营","内容运营","活动运营","商家运营","品类运营","游戏运营","网络推广","网站运营","新媒体运营","社区运营","微信运营","微博运营","策略运营","线下拓展运营"};        //运营
    public  String editorialTitles[]={"副主编","内容编辑","文案策划","网站编辑","记者","采编"};                      //编辑运营
    public  String customerServiceTitles[]={"售前咨询","售后客服","淘宝客服","客服经理"};            //客服运营
    public  String operationsManagementTitles[]={"主编","运营总监","COO","客服总监","运营经理/主管"};                            //高级管理
    public  String otherOperationsTitles[]={"其他运营职位"};                                            //其他
    /**
     * Holds references to the five operations arrays after initGroups, not copies, so editing e.g.
     * editorialTitles[0] changes what get(1) returns.
     */
    public ArrayList<String[]> operationsJobGroups=new ArrayList<String[]>();



    //--市场--
    public  String marketingTitles[]={"市场营销","市场策划","市场顾问","市场推广","SEO","SEM","商务渠道","商业数据分析","活动策划","网络营销","海外市场","政府关系"};    //市场
    /**
     * Same entries as pressRelationsTitles in a different order, but a separate array, so edits to
     * one do not reach the other.
     */
    public  String mediaRelationsTitles[]={"媒介经理","广告协调","品牌公关","媒介专员","活动策划执行","媒介策划"};                //公关 传媒
    public  String eventMarketingTitles[]={"会议活动销售","会议活动策划","会议活动执行","会展活动销售","会展活动策划","会展活动执行"};    //会议和会展
    public  String creativeAdTitles[]={"广告创意","美术指导","广告设计师","策划经理","文案","资深文案","广告制作","媒介投放","媒介合作","媒介顾问","广告审核"};  //广告创意
    public  String marketingManagementTitles[]={"市场总监","CMO","公关总监","媒介总监","创意总监"};                //高级管理
    public  String otherMarketingTitles[]={"其他市场职位"};         //其他
    /**
     * Filled with six arrays; index 3 is creativeAdTitles.
     */
    public ArrayList<String[]> marketingJobGroups= new ArrayList<String[]>();


    //--人事--
    public  String hrTitles[]={"人力资源","招聘","HRBP","人事/HR","培训经理","薪资福利经理","绩效考核经理"};       //人事
    public  String administrativeTitles[]={"助理/文员","前台","行政","总助","文秘","后勤","商务司机"};        //行政
    /**
     * 风控 also appears in investmentTitles, riskControlTitles and financialProductTitles, so a
     * search by title value can match several groups and the first hit depends on scan order.
     */
    public  String accountingTitles[]={"会计","出纳","财务","结算","税务","审计","风控"};                 //会计出入
    public  String legalTitles[]={"法务","律师","专利","法律顾问","法务专员","法务经理/主管"};              //法务
    /**
     * At 13 entries the largest array in generalJobGroups; index 4, paired with 高级管理职位.
     */
    public  String executiveTitles[]={"行政总监/经理","财务总监/经理","HRD/HRM","CFO","财务VP","人力资源VP","CEO/总裁/总裁经理","副总裁/副总经理","事业部负责人","区域/分公司/代表处负责人","总裁/总经理/董事长助理","合伙人","创始人"};   //高管
    public  String otherGeneralTitles[]={"其他职能职位"};          //其他

    /**
     * Detail list for hrJobTitles: six arrays in label order.
     */
    public ArrayList<String[]> generalJobGroups=new ArrayList<String[]>();


    //---销售---
    public  String salesTitles[]={"销售专员","销售经理","客户代表","大客户代表","BD经理","商务渠道","渠道销售","代理商销售","销售助理","电话销售","销售顾问","商品经理","广告销售","网络销售","营销主管"};      //销售
    public  String salesManagementTitles[]={"销售总监","商务总监","区域总监","城市经理","销售VP"};
    public  String otherSalesTitles[]={"其他销售职位"};
    /**
     * Three arrays; index 1, salesManagementTitles, pairs with 高端销售.
     */
    public ArrayList<String[]> salesJobGroups=new ArrayList<String[]>();


    //-- 传媒 --
    public  String journalismTitles[]={"记者","编辑","采编","撰稿人","出版发行","校对录入","总编"};          //新闻出版
    public  String pressRelationsTitles[]={"媒介经理","媒介专员","广告协调","品牌公关","活动策划执行","媒介策划"};            //公关
    public  String eventPlanningTitles[]={"会议活动销售","会议活动策划","会议活动执行","会展活动销售","会展活动策划","会展活动执行"};   //会议会展
    public  String creativeProductionTitles[]={"广告创意","美术指导","广告设计师","策划经理","文案","资深文案","广告创作","媒介投放","媒介合作","媒介顾问","广告审核"};        //广告创意
    /**
     * Index 4 of mediaJobGroups, paired with 影视媒体; holds 19 entries.
     */
    public  String filmProductionTitles[]={"助理","统筹制片人","执行制片人","导演/编导","摄影/摄像师","视频编辑","音频编辑","经纪人","后期制作","影视制作","影视发行","影视策划","支持人/主播/DJ","演员/配音/模特","化妆/造型/服装","放映管理","录音/音效",",制片人","编剧"};      //演艺
    public  String otherMediaTitles[]={"其他传媒职位"};        //其他
    /**
     * Six arrays in the label order of mediaJobTitles.
     */
    public  ArrayList<String[]> mediaJobGroups=new ArrayList<String[]>();



    //-- 金融投融 --
    public  String investmentTitles[]={"投资经理","分析师","行业研究","资产管理","理财顾问","交易员","风控","合规稽查","审计","清算","投资总监","投资VP","投资合伙人","融资","并购","投后管理","投资助理","其他投融资职位"};                      //投融
    public  String riskControlTitles[]={"风控","律师","资信评估","合规稽查"};                 //风控
    /**
     * Index 2 of financeJobGroups, paired with 税务审计.
     */
    public  String auditTitles[]={"审计","法务",",会计","清算"};                         //审计
    public  String creditCardSalesTitles[]={"信用卡销售","柜员","商务渠道","大堂经理","客户经理","信贷管理"};       //信用卡
    public  String financialProductTitles[]={"经融产品经理","风控","催收员","分析师","投资经理","理财顾问"};  //金融产品
    public  String insuranceTitles[]={"保险业务","精算师","保险理赔"};                    //保险
    public  String otherFinanceTitles[]={"其他金融职位"};                            //其他

    /**
     * Seven arrays; get(6) is otherFinanceTitles, paired with 其他金融职位.
     */
    public  ArrayList<String[]> financeJobGroups=new ArrayList<String[]>();


    //-- 汽车 --
    public  String automotiveDesignTitles[]={"汽车设计","车身设计","底盘设计","机械设计","动力系统设计","电子工程设计","零部件设计","汽车工程项目管理","质量工程师"};      //汽车设计
    public  String automotiveSalesTitles[]={"汽车销售","汽车配件销售","汽车售后服务","汽车维修","汽车美容","汽车定损理赔","二手车评估师","4S店管理"};            //汽车销售
    public  String otherAutomotiveTitles[]={"其他汽车职位"};                                                   //其他
    /**
     * Three arrays: design, sales, other, matching automotiveJobTitles.
     */
    public  ArrayList<String[]> automotiveJobGroups=new  ArrayList<String[]>();


    //-- 教育培训 --
    public  String courseDesignTitles[]={"课程设计","课程编辑","教师","培训研究","培训师","培训策划","其他教育产品研发职位"};            //教学专员
    public  String schoolAdminTitles[]={"校长","教务管理","教学管理","班主任/辅导员"};                                             //高端管理
    public  String teacherTitles[]={"教师","助教","高中教师","初中教师","小学教师","幼教","理科教师","文科教师","外语教师","音乐教师","美术教师","体育教师"};     //教师
    public  String trainingInstructorTitles[]={"JAVA培训讲师","Android培训讲师","ios培训讲师","PHP培训讲师",".NET培训讲师","C++培训讲师","Uniyt3D培训讲师","Web培训讲师","软件测试培训讲师","动漫培训讲师","UI培训讲师"};                                   //技能培训专员
    public  String trainingSpecialistTitles[]={"财会培训讲师","HR培训讲师","培训师"};                                                    //全能培训专员
    public  String educationAdvisorTitles[]={"课程顾问","招生顾问","留学顾问"};                                             //招生顾问
    public  String fitnessCoachTitles[]={"舞蹈教练","瑜伽教练","瘦身顾问","游泳教练","健身教练"};                                    //保健顾问
    public  String otherEducationTitles[]={"其他教育培训职位"};                                                              //其他
    /**
     * Eight arrays; fitnessCoachTitles sits at index 6, paired with 教练.
     */
    public  ArrayList<String[]> educationJobGroups=new ArrayList<String[]>();


    //-- 医疗保健 --
    public  String medicalTechTitles[]={"医学编辑","要学编辑","医疗健康师","药剂师","医疗器械研究","医学总监","医药研发","验光师","放射科医师","检验科医师","其他医疗技术职位"};   //医疗技术
    public  String nursingTitles[]={"护士/护理"};                    //护理
    public  String physicianTitles[]={"医师","中医","心理医生","牙科医生","康复治疗师"};                 //医师
    public  String therapyTitles[]={"营养师","整形师","理疗师","针灸推拿","美容师/顾问"};           //理疗
    public  String medicalManagementTitles[]={"医学总监","医药代表","医导","健康顾问","医美咨询"};      //高管
    /**
     * Overlaps fitnessCoachTitles in several entries but is its own array; index 5 of
     * medicalJobGroups, paired with 健身.
     */
    public  String wellnessTrainerTitles[]={"瑜伽教练","瘦身顾问","游泳教练","美体教练","舞蹈教练","健身教练"}; //健身
    public  String otherMedicalTitles[]={"其他医疗健康类职位"};                                     //其他
    /**
     * Seven arrays; nursingTitles at index 1 holds a single entry.
     */
    public  ArrayList<String[]> medicalJobGroups=new  ArrayList<String[]>();


    //-- 采购/贸易 --
    public  String purchasingTitles[]={"采购总监","采购经理","采购专员","买手","采购工程师"};              //采购
    public  String foreignTradeTitles[]={"外贸经理","外贸专员","外贸业务员","贸易跟单"};                 //外贸
    public  String otherPurchasingTitles[]={"其他采购/贸易职位"};                                  //其他
    /**
     * Three arrays paired with purchasingJobTitles.
     */
    public  ArrayList<String[]> purchasingJobGroups=new ArrayList<String[]>();


    //-- 物流/供应链 --
    public  String supplyChainTitles[]={"供应链专员","供应链经理","物流专员","物流经理","物流运营","物流跟单","贸易跟单","物仓调度","物仓项目","运输经理/主管","货运代理专员","货运代理经理","水/空/陆运操作","报关员","报验员","核销员","单证员"};                  //物流
    public  String warehouseTitles[]={"仓储物料经理","仓储物料专员","仓储物料项目","储管理仓库文员","配/理/拣/发货"};         //仓库
    public  String transportationTitles[]={"货运司机","集装箱管理","配送","快递"};                //运输
    public  String logisticsManagementTitles[]={"供应链总监","物流总监"};                      //高端管理
    public  String otherLogisticsTitles[]={"其他供应链职位"};                                //其他
    /**
     * Five arrays; index 3, logisticsManagementTitles, pairs with 高端供应链职位.
     */
    public  ArrayList<String[]> logisticsJobGroups=new ArrayList<String[]>();



    //-- 房地产 --
    public  String realEstatePlanningTitles[]={"房产策划","地产项目管理","地产招投标"}; //房产规划
    public  String constructionTitles[]={"高级建筑工程师","建筑工程师","建筑设计师","土木/土建/结构工程师","室内设计","园林设计","城市规划设计","工程监理","工程造价","预结算","工程资料管理","建筑施工现管理"};             //建筑工程
    public  String realEstateAgentTitles[]={"地产置业顾问","地产评估","地产中介"};                                               //房地产代理
    public  String propertyManagementTitles[]={"物业管理","物业租赁销售","物业招商管理"};                                    //物业
    public  String realEstateManagementTitles[]={"地产项目总监","地产策划总监","地产投标总监","物业总监","房地产销售总监"};   //高管
    public  String otherRealEstateTitles[]={"其他房地产职位"};                                                             //其他
    /**
     * Six arrays; index 1, constructionTitles, pairs with 设计装修与市政建设.
     */
    public  ArrayList<String[]> realEstateJobGroups=new ArrayList<String[]>();

    //-- 咨询 --
    public  String consultingTitles[]={"企业管理咨询","数据分析师","财务咨询顾问","IT咨询顾问","人力咨询顾问","咨询项目管理","战略咨询","猎头顾问","市场调研","其他咨询顾问"};      //咨询
    public  String lawFirmTitles[]={"事务所律师","公司法务"};                   //律所
    public  String translationTitles[]={"英语翻译","日语翻译","韩语/朝鲜语翻译","法语翻译","德语翻译","俄语翻译","西班牙语翻译","其他翻译语种"};     //翻译
    public  String consultingManagementTitles[]={"咨询总监","咨询经理","高级翻译","同声传译"};         //高管
    public  String otherConsultingTitles[]={"其他咨询类职位"};                              //其他
    /**
     * Five arrays; translationTitles at index 2 pairs with 翻译.
     */
    public  ArrayList<String[]> consultingJobGroups=new ArrayList<String[]>();


    //-- 实习 --
    public  String internshipTitles[]={"实习生","管理培训生","储备干部"};            //实习生
    public  String otherInternTitles[]={"其他实习/培训/储备职位"};                 //其他
    /**
     * Two arrays: internshipTitles, then otherInternTitles.
     */
    public  ArrayList<String[]> internJobGroups=new ArrayList<String[]>();


    //-- 其他 --
    public  String otherCategoryTitles[]={"其他职位类别"};
    /**
     * One array, otherCategoryTitles.
     */
    public  ArrayList<String[]> otherJobGroups=new ArrayList<String[]>();



    //--标签--

    //二级标签-- 按职位大类
    public String techSkillCategories[]={"技术","产品","设计","运营","市场"};

    //-技术--
    public String techSkills[]={"Java","ios","后端开发","Android","Javascript","数据库","移动开发","HTML&CSS","系统架构","Web前端","PHP","HTML5","C&C++","Linux","前端开发","需求分析","解决方案",".NET","JS","C#","Python","数据挖掘","Swift","企业软件","Flash","Hadoop","项目实施","Node.js","游戏开发","Unity3D","Cocos2d-X","机器学习","系统集成","全栈","通信","ERP","ASP","图像算法","Shell","推荐算法","中间件","搜索算法","网络优化","自然语言处理","Dolang","视频算法","Ruby","GO","光通信","信息检索","Delphi","SPA","VB","广告算法","语音算法","VOIP","Perl","NLP","erlang","WP"};

    //--产品--
    public String productSkills[]={"数据分析","项目管理","产品经理","APP","移动产品","交互设计","用户研究","产品设计师","产品助理","电子商务","O2O","产品总监","互联网金融","网页产品","智能硬件","社交","商业产品","游戏策划","数据运营","客户端","手机游戏","在线教育","游戏","无线产品","在线旅游","数值策划","游戏制作人","视频","产品总裁","客户端游戏","网页游戏","SNS","搜索","LBS","游戏总监"};

    //--设计--
    public String designSkills[]={"平面设计","UI","网页设计","视觉","APP设计","广告设计","电商美工","美术设计","手绘","交互","3D设计","包转设计","用户体验","网店设计","插画","原画","移动交互","Flash","UE","动画","网页交互","游戏角色","结构设计","影视动画","外观设计","工业设计","游戏场景","多媒体","游戏界面","UX设计","美工","游戏设计","数值策划","游戏特效","U3D","游戏动作","CAD/制图","无线交互","Solidworks","ProE","硬件交互"};

    //--运营--
    public String operationSkills[]={"活动策划","数据分析","微信运营","运营","新媒体运营","app运营","产品运营","用户运营","内容运营","微博运营","线下拓展","APP运营","品牌运营","O2O运营","SEM","网站运营","社区运营","网络运营","效果跟踪","策略运营","品类运营","游戏运营"};

    //--市场--
    public String marketingSkills[]={"市场推广","活动策划","数据分析","市场","微信运营","BD","文案","活动执行","市场策划","APP推广","网络营销","渠道","商务","市场分析","品牌","地推","公关","新媒体","SEO","微博运营","品牌公关","市场顾问","媒介","广告策划","广告创意","SEM","促销","会展","互联网广告","平面广告","行业分析","政府关系","区域","海外市场","调研","AE","PR","户外广告","广告协调","视频广告","电视广告","AM","SAE","AD","SAD","AAE"};





    /**
     * Fills every list field by appending array references in a fixed order: first the 18
     * top-level label arrays into primaryJobGroups, then each category's detail arrays into its
     * own list. The order of the add calls is what pairs a label with its detail array, so
     * inserting or moving a call shifts every later index in that list. There is no guard against
     * repeat calls; each call appends again, so every list grows by the same count each time. All
     * fields it reads are initialised before any method can run, including primaryJobGroups
     * declared below it.
     */
    public void initGroups(){
        // primaryJobGroups index i gets the i-th category's label array, e.g. index 5 is
        // hrJobTitles and index 17 is otherJobTitles.
        primaryJobGroups.add(techJobTitles);
        primaryJobGroups.add(productJobTitles);
        primaryJobGroups.add(designJobTitles);
        primaryJobGroups.add(operationsJobTitles);
        primaryJobGroups.add(marketingJobTitles);
        primaryJobGroups.add(hrJobTitles);
        primaryJobGroups.add(salesJobTitles);
        primaryJobGroups.add(mediaJobTitles);
        primaryJobGroups.add(financeJobTitles);
        primaryJobGroups.add(automotiveJobTitles);
        primaryJobGroups.add(educationJobTitles);
        primaryJobGroups.add(medicalJobTitles);
        primaryJobGroups.add(purchasingJobTitles);
        primaryJobGroups.add(logisticsJobTitles);
        primaryJobGroups.add(realEstateJobTitles);
        primaryJobGroups.add(consultingJobTitles);
        primaryJobGroups.add(internJobTitles);
        primaryJobGroups.add(otherJobTitles);
        // Eleven adds matching the eleven techJobTitles labels, e.g. get(4), databaseSkills, pairs
        // with 数据.
        techJobGroups.add(programmingLanguages);
        techJobGroups.add(platformTechnologies);
        techJobGroups.add(testingJobTitles);
        techJobGroups.add(itOpsJobTitles);
        techJobGroups.add(databaseSkills);
        techJobGroups.add(projectJobTitles);
        techJobGroups.add(hardwareJobTitles);
        techJobGroups.add(webFrontendSkills);
        techJobGroups.add(telecomJobTitles);
        techJobGroups.add(techManagementTitles);
        techJobGroups.add(otherTechJobTitles);
        productJobGroups.add(productManagerTitles);
        productJobGroups.add(productDesignTitles);
        productJobGroups.add(productLeadershipTitles);
        productJobGroups.add(otherProductTitles);
        // designManagementTitles is added before industrialDesignTitles to follow designJobTitles,
        // where 高端设计职位 precedes 非视觉设计.
        designJobGroups.add(designerTitles);
        designJobGroups.add(interactionDesignTitles);
        designJobGroups.add(userResearchTitles);
        designJobGroups.add(designManagementTitles);
        designJobGroups.add(industrialDesignTitles);
        designJobGroups.add(otherDesignTitles);
        operationsJobGroups.add(operationsTitles);
        operationsJobGroups.add(editorialTitles);
        operationsJobGroups.add(customerServiceTitles);
        operationsJobGroups.add(operationsManagementTitles);
        operationsJobGroups.add(otherOperationsTitles);
        marketingJobGroups.add(marketingTitles);
        marketingJobGroups.add(mediaRelationsTitles);
        marketingJobGroups.add(eventMarketingTitles);
        marketingJobGroups.add(creativeAdTitles);
        marketingJobGroups.add(marketingManagementTitles);
        marketingJobGroups.add(otherMarketingTitles);
        // The detail arrays for hrJobTitles land in generalJobGroups.
        generalJobGroups.add(hrTitles);
        generalJobGroups.add(administrativeTitles);
        generalJobGroups.add(accountingTitles);
        generalJobGroups.add(legalTitles);
        generalJobGroups.add(executiveTitles);
        generalJobGroups.add(otherGeneralTitles);
        salesJobGroups.add(salesTitles);
        salesJobGroups.add(salesManagementTitles);
        salesJobGroups.add(otherSalesTitles);
        mediaJobGroups.add(journalismTitles);
        mediaJobGroups.add(pressRelationsTitles);
        mediaJobGroups.add(eventPlanningTitles);
        mediaJobGroups.add(creativeProductionTitles);
        mediaJobGroups.add(filmProductionTitles);
        mediaJobGroups.add(otherMediaTitles);
        financeJobGroups.add(investmentTitles);
        financeJobGroups.add(riskControlTitles);
        financeJobGroups.add(auditTitles);
        financeJobGroups.add(creditCardSalesTitles);
        financeJobGroups.add(financialProductTitles);
        financeJobGroups.add(insuranceTitles);
        financeJobGroups.add(otherFinanceTitles);
        automotiveJobGroups.add(automotiveDesignTitles);
        automotiveJobGroups.add(automotiveSalesTitles);
        automotiveJobGroups.add(otherAutomotiveTitles);
        educationJobGroups.add(courseDesignTitles);
        educationJobGroups.add(schoolAdminTitles);
        educationJobGroups.add(teacherTitles);
        educationJobGroups.add(trainingInstructorTitles);
        educationJobGroups.add(trainingSpecialistTitles);
        educationJobGroups.add(educationAdvisorTitles);
        educationJobGroups.add(fitnessCoachTitles);
        educationJobGroups.add(otherEducationTitles);
        // Medical block: seven adds matching the seven medicalJobTitles labels.
        medicalJobGroups.add(medicalTechTitles);
        medicalJobGroups.add(nursingTitles);
        medicalJobGroups.add(physicianTitles);
        medicalJobGroups.add(therapyTitles);
        medicalJobGroups.add(medicalManagementTitles);
        medicalJobGroups.add(wellnessTrainerTitles);
        medicalJobGroups.add(otherMedicalTitles);
        purchasingJobGroups.add(purchasingTitles);
        purchasingJobGroups.add(foreignTradeTitles);
        purchasingJobGroups.add(otherPurchasingTitles);
        logisticsJobGroups.add(supplyChainTitles);
        logisticsJobGroups.add(warehouseTitles);
        logisticsJobGroups.add(transportationTitles);
        logisticsJobGroups.add(logisticsManagementTitles);
        logisticsJobGroups.add(otherLogisticsTitles);
        realEstateJobGroups.add(realEstatePlanningTitles);
        realEstateJobGroups.add(constructionTitles);
        realEstateJobGroups.add(realEstateAgentTitles);
        realEstateJobGroups.add(propertyManagementTitles);
        realEstateJobGroups.add(realEstateManagementTitles);
        realEstateJobGroups.add(otherRealEstateTitles);
        consultingJobGroups.add(consultingTitles);
        consultingJobGroups.add(lawFirmTitles);
        consultingJobGroups.add(translationTitles);
        consultingJobGroups.add(consultingManagementTitles);
        consultingJobGroups.add(otherConsultingTitles);
        internJobGroups.add(internshipTitles);
        internJobGroups.add(otherInternTitles);
        // Last add; after it each category list holds as many arrays as its label array has
        // entries.
        otherJobGroups.add(otherCategoryTitles);
    }


    //各职位大类下的专业类别
    public ArrayList<String[]> primaryJobGroups=new ArrayList<String[]>();

}
