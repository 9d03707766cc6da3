/*
 * Static configuration for the app: server address prefixes, the main-screen arrays, and two
 * nested holders, base for app constants and url for endpoint addresses. The texts and images
 * arrays each hold 13 entries, so index i of texts labels the icon at index i of images. Every
 * endpoint string is built by concatenation during class initialization, so all of them are fixed
 * once L and L.url have loaded.
 */
package com.telvavia.hbjj.base;

import android.graphics.Color;

import com.telvavia.hbjj.R;

public final class L {
	
	/**
	 * Public and not final, but reassigning it later does not change url, MemberUrl or ServiceUrl,
	 * which copied its value when L was initialized.
	 */
	public static String domain="http://app.traffic-info.example:8001/";
	
	/**
	 * A separate literal, not derived from domain, so changing domain never moves the addresses
	 * built on this prefix.
	 */
	private static String baseURL="http://app.traffic-info.example:8001/phone/";
	
	/**
	 * Must stay declared below domain: static initializers run in textual order and read domain by
	 * simple name, and a forward reference here would not compile. Example: domain plus
	 * "phone/szjj/" gives the prefix used by checkVersion, getSlide and show.
	 */
	private static String url=domain+"phone/szjj/";
	
	/**
	 * Prefix for the login, registration, profile, reminder and point-record endpoints in L.url.
	 */
	private static String MemberUrl=domain+"phone/szjj_member/";
	
	/**
	 * Read only by the telphone endpoint.
	 */
	private static String ServiceUrl=domain+"phone/szjj_service/";
	
	//引导页面
	public final static int[] welcome=new int[]{
			R.drawable.p1,
			R.drawable.p2,
			R.drawable.p3,
			R.drawable.p4
		};
	//主界面标题
	public final static String[] texts=new String[]{
		"实时路况",
		"机动车查询",
		"驾驶证查询",
		"权威发布",
		"交警在线",
		"交管热线",
		"出行参考",
		"事故处理",
		"网上车管所",
		"驾考预约",
		"精彩互动",
		"视频直播",
		"缴纳罚款"
	};
	//主界面ICON
	public final static int[] images=new int[]{
			R.drawable.a_sslk,
			R.drawable.a_jdcwfcx,
			R.drawable.a_jsrwfcx,
			R.drawable.a_qwfb,
			R.drawable.a_myztc,
			R.drawable.a_jgrx,
			R.drawable.a_cxck,
			R.drawable.a_sgcl,
			R.drawable.a_wscgs,
			R.drawable.a_xsxt,
			R.drawable.a_jchd,
			R.drawable.a_spzb,
			R.drawable.a_jnfk
	};
	//主界面ICON背景色
	public final static int[] iconbg=new int[]{
		    Color.rgb(0x38, 0xB2, 0xE5),
			Color.rgb(0x02, 0x46, 0x85),
			Color.rgb(0xEA, 0x9A, 0x11),
			Color.rgb(0xEA, 0x9A, 0x11),
			Color.rgb(0x51, 0xAF, 0x1D),
			Color.rgb(0x76, 0x31, 0xA5),
			Color.rgb(0x70, 0x16, 0x60),
			Color.rgb(0x38, 0xB2, 0xE5),
			Color.rgb(0x51, 0xAF, 0x1D),			
			Color.rgb(0x02, 0x46, 0x85),
			Color.rgb(0x76, 0x31, 0xA5)
	};
	
	/**
	 * Holds app-wide constants; BaseAuthCode.keyEncrypt reads pubKey from here when it is given no
	 * key.
	 */
	public final static class base{
		public static final String versionName="2.4.6.2";
		public static final String mainIconNew="0,4,5";
		public static final String appName = "畅行助手";
		public static final String charset="utf-8";	
		public static final String savefolder="com.telvavia.hbjj";
		/**
		 * Read once at class load: the "hbjj.pubKey" system property wins if it is set, otherwise
		 * the embedded hex string is the default.
		 */
		public static final String pubKey=System.getProperty("hbjj.pubKey", "30819f300d06092a864886f70d010101050003818d003081890281810097a387cdf6206b679cb07a160ff50384872ff0414f9ee5012c7517e35f53c9ad49e10eb39fe888e0bc7ae32ab962468a36e976fe77fe66c3ea8c5af2888fe60def7324759b35e17762735847c0a0ca1cf468c83bd171ffcd2fe682caf44fd257b9be22028cd04e73252dcfc05c392dd9e7931f9ac4eb612c96987b5b94f631550203010001");
	}
	/**
	 * Shares its name with the private String field url. In expressions such as L.url +
	 * "checkVersion", Java resolves the name to the field and not to this class, because a
	 * variable takes precedence over a type.
	 */
	public final static class url{
		public static final String checkVersion=L.url+"checkVersion";
		public static final String updateLog=L.url+"updateLog";
		/**
		 * Built on baseURL rather than the szjj prefix, so it lands under the interact path
		 * alongside interact_add and interactshow.
		 */
		public static final String imageupdatepath=L.baseURL+"szjj_interact/imageUpdatePath";
		/**
		 * 轮播图
		 */
		public static final String sgallery=L.url+"getSlide";
		/**
		 * 获取栏目列表
		 */
		public static final String category=L.url+"getCategory";
		/**
		 * 获取栏目内容列表
		 */
		public static final String content=L.url+"show";
		/**
		 * 实时路况
		 */
		public static final String sslk=L.url+"sslk";
		/**
		 * 留言本添加
		 */
		public static final String guest_add=L.baseURL+"szjj_guestbook/add";
		/**
		 * 互动回复添加
		 */
		public static final String interact_add=L.baseURL+"szjj_interact/add";
		/**
		 * 互动主题列表
		 */
		public static final String interact=L.baseURL+"szjj_interact/lists";
		/**
		 * 互动主题显示
		 */
		public static final String interactshow=L.baseURL+"szjj_interact/show";
		/**
		 * 互动主题上一页和下一页
		 */
		public static final String interactNextBy=L.baseURL+"szjj_interact/nextby";
		
		/**
		 * 机动车查询
		 */
		public static final String jdccx=L.url+"srhJdc";
		
		/**
		 * 机动车验证码
		 */
		public static final String jdccx_yzm=L.url+"getYzmImagee";
		
		/**
		 * 获取违法代码
		 */
		public static final String wfdm=L.url+"getWfdm";
		
		/**
		 * 机动车验证码图片
		 */
		public static final String jdccx_yzmImage=L.url+"getYzmImagee";
		
		/**
		 * 留言本列表
		 */
		public static final String guestlist=L.baseURL+"szjj_guestbook/lists";
		
		/**
		 * 留言本显示
		 */
		public static final String guestshow=L.baseURL+"szjj_guestbook/show";
		
		/**
		 * 留言本回复
		 */
		public static final String guestreply=L.baseURL+"szjj_guestbook/reply";
		
		/**
		 * 社区交警提交留言
		 */
		public static final String communite_add=baseURL+"szjj_communite/add";
		
		/**
		 * 公布电话
		 */
		public static final String telphone=L.ServiceUrl+"telphone";
		
		/**
		 * 约谈承诺书
		 */
		public static final String qzyybm_clause=L.baseURL+"szjj_formguide/qzyybm_clause";
		
		/**
		 * 约谈申请
		 */
		public static final String qzyybm=L.baseURL+"szjj_formguide/qzyybm";
		
		/**
		 * 会员登录
		 */
		public static final String memberLogin=MemberUrl+"login";
		/**
		 * 会员注册
		 */
		public static final String memberRegister=MemberUrl+"register";
		/**
		 * 设置昵称
		 */
		public static final String memberSetNickname=MemberUrl+"setNickname";
		/**
		 * 设置手机
		 */
		public static final String memberSetPhone=MemberUrl+"setPhone";
		/**
		 * 设置所在地区
		 */
		public static final String memberSetCity=MemberUrl+"setCity";
		/**
		 * 获取会员信息
		 */
		public static final String memberInfo=MemberUrl+"getMemberInfo";
		
		/**
		 * 编辑会员
		 **/
		public static final String memberedit=MemberUrl+"editMember";
		
		/**
		 * 修改密码
		 */
		public static final String membereditpasswd=MemberUrl+"editPasswd";
		
		/**
		 * 设置会员违法提醒
		 **/
		public static final String setmemberWeiFaTiXing=MemberUrl+"setWeiFaTiXing";
		
		/**
		 * 获取会员违法提醒
		 **/
		public static final String getmemberWeiFaTiXing=MemberUrl+"getWeiFaTiXing";
		
		/**
		 * 删除会员违法提醒
		 **/
		public static final String delmemberWeiFaTiXing=MemberUrl+"delWeiFaTiXing";
		
		/**
		 * 会员商品列表
		 **/
		public static final String member_shoplist=baseURL+"szjj_mshop/shopList";
		
		/**
		 * 会员商品列表S
		 **/
		public static final String member_shoplists=baseURL+"szjj_mshop/shopLists";
		
		/**
		 * 会员商品显示
		 **/
		public static final String member_shopshow=baseURL+"szjj_mshop/shopShow";
		/**
		 * 商品兑换
		 **/
		public static final String member_shopduihuan=baseURL+"szjj_mshop/duihuan";	
		
		/**
		 * 用户积分记录
		 */
		public static final String member_point=L.MemberUrl + "getPointRecord";
		
		/**
		 * 用户兑换记录
		 */
		public static final String member_record=L.MemberUrl + "getRecord";
		
		
		/**
		 * 摇一摇
		 */
		public static final String yaoyao=L.baseURL + "szjj_yaoyao/sensor";
		
		/**
		 * 获取奖品
		 */
		public static final String yaoyao_jiangpin=L.baseURL + "szjj_yaoyao/jiangpin";
		
		/**
		 * 获取活动时间
		 */
		public static final String yaoyao_shijian=L.baseURL + "szjj_yaoyao/shijian";
		
		/**
		 * 获取中奖记录
		 */
		public static final String yaoyao_zhongjiang=L.baseURL + "szjj_yaoyao/zhongjiang";
		
		/**
		 * 摇一摇_兑奖初始
		 */
		public static final String yaoyao_jiangpin_show=L.baseURL+"szjj_yaoyao/jiangpin_show";
		
		/**
		 * 摇一摇_兑奖初始切换
		 */
		public static final String yaoyao_jiangpin_show_getnext=L.baseURL+"szjj_yaoyao/jiangpin_show_getnext";
		
		/**
		 * 摇一摇_兑奖
		 */
		public static final String yaoyao_jiangpin_show_duijiang=L.baseURL+"szjj_yaoyao/jiangpin_show_duijiang";
		
		/**
		 * 活动报名
		 */
		public static final String product=L.baseURL + "szjj_product/lists";
		
		/**
		 * 活动报名详细
		 */
		public static final String product_show=L.baseURL + "szjj_product/show";
		/**
		 * 活动报名所有详细
		 */
		public static final String product_showall=L.baseURL + "szjj_product/show_all";
		
		/**
		 * 活动报名提交
		 */
		public static final String product_baoming=L.baseURL + "szjj_product/baoming";
		

	}


  


}
