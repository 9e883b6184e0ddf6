package com.obmerex.echannels.dp.admin;

public class User {
	
	public String userId;	//用户ID
	public String password;	//密码
	public String userName;	//用户姓名
	public int actor; 	//角色
	public int state; 	//状态（0 - 注册未激活，1 - 激活）2-冻结
	public String generateDateTime; 	//生成时间
	public String lastActivateTime; 	//最后使用时间
	public int errorCounter; 	//出错次数
	public String orgId; 	//机构ID
	public String genUser; 	//生成柜员

	public static void main(String[] args) {

	}
}
