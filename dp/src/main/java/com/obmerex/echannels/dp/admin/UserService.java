/*
 * Manages user accounts in the dpSysUser table: sign-on checks, password reset and change,
 * creation, freezing and unfreezing, and lookup. Each public method gets a connection from
 * DBAccessService and loads the row with loadUserInfo. It then checks and edits the state and
 * counters in memory, writes the row with updateUserInfo or addUserInfo, commits, and releases the
 * connection in finally. The state field decides which operations are allowed: new users start at
 * 0, unfreezing moves 0 or 2 to 1, freezing moves 1 to 2, reset sets 3 and a password change sets
 * 4. Failures inside the try reach the caller as DynamicPasswordException, and outcomes are logged
 * when needLog is set.
 */
package com.obmerex.echannels.dp.admin;

import com.obmerex.echannels.dp.base.DBAccessService;
import com.obmerex.echannels.dp.base.DynamicPasswordException;
import com.obmerex.echannels.dp.base.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserService extends DBAccessService {
    
    /**
     * Gates both the building of strBuf and every Log.log call; strBuf is only non-null when this
     * is true, so the two checks must stay in step.
     */
    private static boolean needLog = true;

	public static void main(String[] args) {

	}
	
	//用户登录校验
	public int userSignOn(User user, String password) throws DynamicPasswordException{
		// Result codes: 1 when the password matches in state 1 or 3, 0 when it matches in state 4,
		// 2 when it does not match; other cases throw.
		int ret = 0;
		StringBuffer strBuf = null;
		if(needLog){
			strBuf = new StringBuffer("用户签到，用户号:");
			strBuf.append(user.userId);
		}

		// A null connection throws before the try, so nothing is logged and releaseConnection is
		// not reached.
		Connection aConn = getDBConnection();
		if(aConn == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try{
			User aUser = this.loadUserInfo(user.userId, aConn);
			if(aUser == null){
				throw new DynamicPasswordException("User not exist!");
			}
			// States 0 (not activated) and 2 (frozen) are rejected before the password is checked,
			// so a locked-out user gets an exception rather than code 2.
			if((aUser.state != 1) && (aUser.state != 3) && (aUser.state !=4))
				throw new DynamicPasswordException("Invalid User state!");
			
			// The caller's object is filled before the password check, so it is populated even
			// when ret is 2; lastActivateTime here is the previous time, since the row is
			// rewritten afterwards.
			user.actor = aUser.actor;
			user.userName = aUser.userName;
			user.state = aUser.state;
			user.lastActivateTime = aUser.lastActivateTime;
			user.orgId = aUser.orgId;
			
	
			if(!password.equals(aUser.password)){
				ret = 2;
				// Each wrong password adds one, and the count only resets on a correct one; e.g. a
				// stored count of 4 becomes 5 here, which passes 4 and freezes the user.
				aUser.errorCounter ++;
				if(aUser.errorCounter > 4)
					aUser.state = 2;
			}else{
				// A correct password always clears the counter, but only states 1 and 3 give 1, so
				// a user in state 4 signs on with 0.
				if((aUser.state != 1) && (aUser.state != 3))
					aUser.errorCounter = 0;
				else{ //密码正确，且状态为激活或密码重置
					aUser.errorCounter = 0;
					ret = 1;
				}
			}
			// updateUserInfo writes its own current time, so the stored time changes on every
			// attempt that reaches here, right or wrong.
			aUser.lastActivateTime = getCurDateTimeStr();
			this.updateUserInfo(aUser, aConn);
			aConn.commit();
			if(needLog){
				Log.log(aUser.userId, null, strBuf.toString());
			}
		} catch(DynamicPasswordException de){
			if(needLog){
				strBuf.append(" 失败!");
				strBuf.append(de.getMessage());
				Log.log(user.userId, null, strBuf.toString());
			}
			throw de;
		} catch(Exception e){
			if(needLog){
				strBuf.append(" 失败!");
				strBuf.append(e.getMessage());
				Log.log(user.userId, null, strBuf.toString());
			}
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		} finally{
			releaseConnection(aConn);
		}
		
		return ret;
	}
	
	//重置用户密码
	public void resetUser(String userId, String password, String teller) throws DynamicPasswordException{
		StringBuffer strBuf = null;
		if(needLog){
			strBuf = new StringBuffer("重置用户，用户号:");
			strBuf.append(userId);
		}
		
		Connection aConn = getDBConnection();
		if(aConn == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try{
			User aUser = this.loadUserInfo(userId, aConn);
			if(aUser == null){
				throw new DynamicPasswordException("User not exist!");
			}
			
			// Reset sets state 3 whatever the previous state, so it also lets a frozen (2) or
			// unactivated (0) user sign on without unfrozenUser.
			aUser.password = password;
			aUser.errorCounter = 0;
			aUser.lastActivateTime = getCurDateTimeStr();
			aUser.state = 3; //重置状态

			this.updateUserInfo(aUser, aConn);
			aConn.commit();
			if(needLog){
				Log.log(aUser.userId, null, strBuf.toString());
			}
		} catch(DynamicPasswordException de){
			if(needLog){
				strBuf.append(" 失败!");
				strBuf.append(de.getMessage());
				Log.log(userId, null, strBuf.toString());
			}
			throw de;
		} catch(Exception e){
			if(needLog){
				strBuf.append(" 失败!");
				strBuf.append(e.getMessage());
				Log.log(userId, null, strBuf.toString());
			}
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		}finally{
			releaseConnection(aConn);
		}
	}
	
	//修改用户密码
	public void changePassword(String userId, String oldPass, String newPass) throws DynamicPasswordException{
		StringBuffer strBuf = null;
		if(needLog){
			strBuf = new StringBuffer("修改用户密码，用户号:");
			strBuf.append(userId);
		}
		
		Connection aConn = getDBConnection();
		if(aConn == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try{
			User aUser = this.loadUserInfo(userId, aConn);
			if(aUser == null){
				throw new DynamicPasswordException("User not exist!");
			}
			
			//验证用户状态，如果是激活或重置状态，则可以修改密码
			if((aUser.state != 1) && (aUser.state != 3))
				throw new DynamicPasswordException("Invalid User State!");

			//验证旧密码
			if(aUser.password == null || aUser.password.equals(oldPass)){
				// A null stored password accepts any oldPass; on success the state becomes 4,
				// after which further changes are refused until a reset returns the user to state
				// 3.
				aUser.password = newPass;
				aUser.state = 4;

				this.updateUserInfo(aUser, aConn);
				aConn.commit();
				if(needLog){
					Log.log(aUser.userId, null, strBuf.toString());//记录日志
				}
			}
			else
				throw new DynamicPasswordException("Invalid password!");
		} catch(DynamicPasswordException de){
			if(needLog){
				strBuf.append(" 失败!");
				strBuf.append(de.getMessage());
				Log.log(userId, null, strBuf.toString());
			}
			throw de;
		} catch(Exception e){
			if(needLog){
				strBuf.append(" 失败!");
				strBuf.append(e.getMessage());
				Log.log(userId, null, strBuf.toString());
			}
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		}finally{
			releaseConnection(aConn);
		}
	}
	
	
	//增加新用户
	public void addUser(User user, String tellerId) throws DynamicPasswordException{
		StringBuffer strBuf = null;
		if(needLog){
			strBuf = new StringBuffer("添加新用户，用户号:");
			strBuf.append(user.userId);
		}
		
		Connection aConn = getDBConnection();
		if(aConn == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try{
			// Refuses an ID that already has a row; the new row's state and errorCounter come from
			// constants in addUserInfo, not from the passed User.
			User aUser = this.loadUserInfo(user.userId, aConn);
			if(aUser != null){
				throw new DynamicPasswordException("User still exist!");
			}

			this.addUserInfo(user, aConn);
			aConn.commit();
			if(needLog){
				Log.log(tellerId, null, strBuf.toString());
			}
		} catch(DynamicPasswordException de){
			if(needLog){
				strBuf.append(" 失败!");
				strBuf.append(de.getMessage());
				Log.log(tellerId, null, strBuf.toString());
			}
			throw de;
		} catch(Exception e){
			if(needLog){
				strBuf.append(" 失败!");
				strBuf.append(e.getMessage());
				Log.log(tellerId, null, strBuf.toString());
			}
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		}finally{
			releaseConnection(aConn);
		}
	}

	
	//激活用户，解冻用户
	public void unfrozenUser(String userId, String tellerId) throws DynamicPasswordException{
		StringBuffer strBuf = null;
		if(needLog){
			strBuf = new StringBuffer("激活用户，用户号:");
			strBuf.append(userId);
		}
		
		Connection aConn = getDBConnection();
		if(aConn == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try{
			// genUser comes back trimmed from loadUserInfo, so the self-activation check below
			// compares against the bare teller ID.
			User aUser = this.loadUserInfo(userId, aConn);
			if(aUser == null){
				throw new DynamicPasswordException("User not exist!");
			}
			
			//检验用户是否自己生成的，不可以激活自己生成的用户
			if(tellerId.equals(aUser.genUser))
				throw new DynamicPasswordException("You can't activate this user!");
			
			// Covers first activation (0) and unfreezing (2); errorCounter is kept, so a user
			// frozen by sign-on lockout returns to 1 with a count above 4 and is frozen again by
			// the next wrong password.
			if((aUser.state == 0) || (aUser.state == 2)){
				aUser.state = 1; //激活用户
			    updateUserInfo(aUser, aConn);
			    aConn.commit();
			    if(needLog){
			    	Log.log(tellerId, null, strBuf.toString());
			    }
			}
			else
				throw new DynamicPasswordException("Invalid user state!");
		} catch(DynamicPasswordException de){
			if(needLog){
				strBuf.append(" 失败!");
				strBuf.append(de.getMessage());
				Log.log(tellerId, null, strBuf.toString());
			}
			throw de;
		} catch(Exception e){
			if(needLog){
				strBuf.append(" 失败!");
				strBuf.append(e.getMessage());
				Log.log(tellerId, null, strBuf.toString());
			}
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		}finally{
			releaseConnection(aConn);
		}
	}

	
	//冻结用户
	public void frozenUser(String userId, String tellerId) throws DynamicPasswordException{
		StringBuffer strBuf = null;
		if(needLog){
			strBuf = new StringBuffer("冻结用户，用户号:");
			strBuf.append(userId);
		}
		
		Connection aConn = getDBConnection();
		if(aConn == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try{
			User aUser = this.loadUserInfo(userId, aConn);
			if(aUser == null){
				throw new DynamicPasswordException("User not exist!");
			}
			
			//检验用户状态
			if(aUser.state == 1){
				// Only state 1 can be frozen; users in state 3 or 4 are rejected.
				aUser.state = 2; //冻结用户
			    updateUserInfo(aUser, aConn);
			    aConn.commit();
			    if(needLog){
			    	Log.log(tellerId, null, strBuf.toString());
			    }
			}
			else
				throw new DynamicPasswordException("Invalid user state!");
		} catch(DynamicPasswordException de){
			if(needLog){
				strBuf.append(" 失败!");
				strBuf.append(de.getMessage());
				Log.log(tellerId, null, strBuf.toString());
			}
			throw de;
		} catch(Exception e){
			if(needLog){
				strBuf.append(" 失败!");
				strBuf.append(e.getMessage());
				Log.log(tellerId, null, strBuf.toString());
			}
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		}finally{
			releaseConnection(aConn);
		}
	}
	
	/**
	 * Returns the stored user, or null when no row matches; a missing user is not an error here,
	 * and the log entry carries no user ID.
	 */
	public User getUserInfo(String userId) throws DynamicPasswordException{
		StringBuffer strBuf = null;
		if(needLog){
			strBuf = new StringBuffer("激活用户，用号:");
			strBuf.append(userId);
		}
		
		Connection aConn = getDBConnection();
		if(aConn == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try{
			User aUser = this.loadUserInfo(userId, aConn);
			aConn.commit();
			
			if(needLog){
				Log.log(null, null, strBuf.toString());
			}
			return aUser;
		} catch(DynamicPasswordException de){
			if(needLog){
				strBuf.append(" 失败!");
				strBuf.append(de.getMessage());
				Log.log(null, null, strBuf.toString());
			}
			throw de;
		} catch(Exception e){
			if(needLog){
				strBuf.append(" 失败!");
				strBuf.append(e.getMessage());
				Log.log(null, null, strBuf.toString());
			}
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		}finally{
			releaseConnection(aConn);
		}
	}
	
//==========================内部方法========================
	private void addUserInfo(User aUser, Connection aConn) throws Exception{
		// The insert fixes state and errorCounter at 0, sets generateDateTime to now and leaves
		// lastActivateTime out; the caller commits.
		try{
			String aSqlStr;

			aSqlStr = "insert into dpSysUser ( " +
					"UserID, UserName, password, Actor, state, generateDateTime, " +
					" errorCounter, orgId, genUser" +
					" )  values (?, ?, ?, ?, 0, ?, 0, ?, ?)";
			PreparedStatement aPreState = aConn.prepareStatement(aSqlStr);
			aPreState.setString(1, aUser.userId);
			aPreState.setString(2, aUser.userName);
			aPreState.setString(3, aUser.password);
			aPreState.setInt(4, aUser.actor);
			aPreState.setString(5, getCurDateTimeStr());
			aPreState.setString(6, aUser.orgId);
			aPreState.setString(7, aUser.genUser);
			aPreState.execute();
			aPreState.close();
		
		} catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		
	}
	
	/**
	 * Returns null when no row matches and reads only the first row; userId comes from the
	 * argument, and userName, password and genUser are trimmed so trailing spaces do not break the
	 * comparisons in userSignOn, changePassword and unfrozenUser, while orgId is not trimmed.
	 */
	private User loadUserInfo(String userId, Connection aConn) throws Exception{
		User aUser = null;		
		try{
		    String aSqlStr;
		    aSqlStr = "Select UserID, UserName, password, Actor, state, generateDateTime, lastActivateTime, errorCounter, orgId, genUser from dpSysUser where UserId = ?";          
			PreparedStatement aPreState = aConn.prepareStatement(aSqlStr);
			aPreState.setString(1, userId);
			ResultSet aRes = aPreState.executeQuery();
			if(aRes.next()){
				aUser = new User();
				aUser.userId = userId;
				aUser.userName = aRes.getString("UserName");
				if(aUser.userName != null)
					aUser.userName = aUser.userName.trim();
				aUser.password = aRes.getString("password");
				if(aUser.password != null)
					aUser.password = aUser.password.trim();
				aUser.actor = aRes.getInt("Actor");
				aUser.state = aRes.getInt("state");
				aUser.generateDateTime = aRes.getString("generateDateTime");
				aUser.lastActivateTime = aRes.getString("lastActivateTime");
				aUser.errorCounter = aRes.getInt("errorCounter");
				aUser.orgId = aRes.getString("orgId");
				aUser.genUser = aRes.getString("genUser");
				if(aUser.genUser != null)
					aUser.genUser = aUser.genUser.trim();
			}
			
			aRes.close();
			aPreState.close();
						
		} catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		return aUser;
	}	
	
	/**
	 * Rewrites the editable columns by UserId; lastActivateTime always gets the current time
	 * rather than the object's field, and genUser and generateDateTime are never changed; the
	 * caller commits.
	 */
	private void  updateUserInfo(User aUser, Connection aConn) throws Exception{
		try{
            String aSqlStr;
            aSqlStr = "Update dpSysUser set UserName=?, password=?, Actor=?, state=?, " +
            		" lastActivateTime=?, errorCounter=?, orgId=? where UserId=? ";          
			PreparedStatement aPreState = aConn.prepareStatement(aSqlStr);
			aPreState.setString(1, aUser.userName);
			aPreState.setString(2, aUser.password);
			aPreState.setInt(3, aUser.actor);
			aPreState.setInt(4, aUser.state);
			aPreState.setString(5, getCurDateTimeStr());
			aPreState.setInt(6, aUser.errorCounter);
			aPreState.setString(7, aUser.orgId);
			aPreState.setString(8, aUser.userId);
			aPreState.execute();
			aPreState.close();
		} catch(Exception e){
			e.printStackTrace();
			throw e;
		}

	}
	
	/**
	 * Gives the 12-digit timestamp stored in rows, at minute resolution, so two writes in the same
	 * minute store the same value; a new SimpleDateFormat per call avoids sharing a formatter that
	 * is not thread-safe.
	 */
	private String getCurDateTimeStr() {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		Date curTime = Calendar.getInstance().getTime();
		String dateStr = sdf.format(curTime);
		return dateStr;
	}

}
