/*
 * Manages dynamic-password cards and the users they are bound to, in three tables where each
 * private key is stored DES-encrypted and Base64-encoded. Cards move through states 0 (created by
 * generateCardInfo), 1 (listed by enquiryCardInfos), 2 (bound to a user by linkCardToUser) and 3
 * (voided by invalidCardInfo). The data-changing public methods each take their own connection
 * from DBAccessService, pass it to the private load/add/update helpers so all their writes share
 * one transaction, then commit and release it in finally. initialize must run once before any card
 * is generated, because it creates the tables and seeds the card number sequence.
 */
package com.obmerex.echannels.dp.server;

import com.obmerex.echannels.dp.algorithm.DynamicPassword;
import com.obmerex.echannels.dp.base.DBAccessService;
import com.obmerex.echannels.dp.base.DynamicPasswordException;
import com.obmerex.util.crypt.Base64;
import com.obmerex.util.crypt.Des;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 动态口令密码服务器
 */
public class DynamicPasswordService extends DBAccessService {

	private int timeOffset; // 动态口令时间偏移量

	// user可以最大尝试错误的次数，达到此错误次数，该用户自动变为freezed故障状态。
	private int errorCount = 4;

	/**
	 * Key given to Des for every privateKey written or read, so rows written under one value can
	 * only be read back under the same value.
	 */
	private String encKey;
	
	public void setTimeOffset(int offset) {
		timeOffset = offset;
	}
	
	public void setErrorCount(int maxErrCount) {
		errorCount = maxErrCount;
	}

	// 加密私钥的密匙
	public void setEncKey(String key) {
		encKey = key;
	}

	/**
	 * Reserves cardCount consecutive card numbers by locking the sequenceID=2 row with SELECT ...
	 * FOR UPDATE, returning its current value as the first number and storing value plus cardCount
	 * as the next free one; with sequenceNo 1 and cardCount 5 it returns 1 and stores 6, so the
	 * cards are 1 to 5. Returns null when no connection or no sequence row is found.
	 */
	private BigDecimal generateCardNo(int cardCount, Connection dbCon) throws Exception {
		String sqlStr = "Select sequenceNo from DPSequenceNo where sequenceID=2 for update";
		boolean isNewCon = false;
		if (dbCon == null){
			dbCon = getDBConnection();
			isNewCon = true;
		}
		if (dbCon == null) {
			return null;
		}
		try {
			PreparedStatement pState = dbCon.prepareStatement(sqlStr);
			ResultSet res = pState.executeQuery();
			if (!res.next()) {
				res.close();
				pState.close();
				return null;
			}
			BigDecimal cardNo = res.getBigDecimal(1);
			BigDecimal dest = cardNo.add(new BigDecimal(cardCount));
			pState.close();
			sqlStr = "update DPSequenceNo set sequenceNo = ? where sequenceId=2";
			pState = dbCon.prepareStatement(sqlStr);
			pState.setBigDecimal(1, dest);
			pState.executeUpdate();
			pState.close();
			// Only a connection opened here is committed, so with a caller's connection the lock
			// and the update stay inside the caller's transaction.
			if (isNewCon) {
				dbCon.commit();
			}
			return cardNo;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			if (isNewCon) {
				releaseConnection(dbCon);
			}
		}
	}

	/**
	 * 批量生成动态口令卡
	 * 
	 * @param cardCount int
	 * 返回值：生成的第一张动态口令卡号，之后卡号由此卡号顺序生成，卡号由系统自动分配
	 * @return String
	 */
	public String generateCardInfo(int cardCount, String tellerId)
			throws DynamicPasswordException {
		String sqlStr = "insert into DPClientInfo "
				+ "(clientID, privateKey, counter, clientState, generateDateTime, genTeller)"
				+ " values (?, ?, ?, 0, ?, ?)";
		Connection dbCon = getDBConnection();
		if (dbCon == null) {
			throw new DynamicPasswordException("Failed to get DB connection!");
		}
		try {
			// Reserving numbers on the same connection puts the reservation and all inserts in one
			// transaction, so any failure rolls back both; a null from generateCardNo makes
			// toString throw and the batch is rolled back.
			BigDecimal cardNo = generateCardNo(cardCount, dbCon);
			String cardNoString = cardNo.toString();
			DynamicPassword dp = new DynamicPassword();
			PreparedStatement pState = dbCon.prepareStatement(sqlStr);
			// Every card in one batch gets the same yyyyMMddHHmm timestamp.
			String dateStr = getCurDateTimeStr();
			for (int i = 0; i < cardCount; i++) {
				// Each card gets a fresh key and counter from DynamicPassword; the key is stored
				// as the encrypted text of its decimal digits, and the SQL fixes clientState at 0.
				DynamicPasswordClient client = dp.generateClient();
				pState.setBigDecimal(1, cardNo);
				pState.setString(2, encryptCardString(String
						.valueOf(client.privateKey), encKey));
				pState.setInt(3, client.counter);
				pState.setString(4, dateStr);
				pState.setString(5, tellerId);
				pState.executeUpdate();
				cardNo = cardNo.add(new BigDecimal(1));
			}
			pState.close();
			dbCon.commit();
			// Returns the first number only; with cardCount 0 nothing is inserted, the sequence
			// value is rewritten unchanged, and that value is still returned.
			return cardNoString;
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				dbCon.rollback();
			} catch (Exception ex0) {
			}
			throw new DynamicPasswordException("DBError:" + ex);
		} finally {
			releaseConnection(dbCon);
		}

	}

	/**
	 * 将指定卡联系到某个用户上。若用户已经有卡，则更换用户原有卡，将指定卡与用户联系起来。
	 * 
	 * @param cardNo
	 *            String 动态口令卡的id
	 * @param userId
	 *            String 用户id
	 * @param userSecurity
	 *            String 未使用
	 */
	public void linkCardToUser(String cardNo, String userId, String userSecurity, String tellerId)
			throws DynamicPasswordException {
		Connection dbCon = getDBConnection();
		if (dbCon == null) {
			throw new DynamicPasswordException("Failed to get db Connection!");
		}
		try {
			DynamicPasswordClient client = loadClientInfo(cardNo, dbCon);
			if (client == null) {
				throw new DynamicPasswordException("Card not found!");
			}
			// Only cards already listed by enquiryCardInfos (state 1) can be linked; states 0, 2
			// and 3 are rejected, and this exception is caught below and rewrapped with a DBError
			// prefix.
			if (client.clientState != 1) {
				throw new DynamicPasswordException("Invalid card state: "
						+ client.clientState);
			}
			// check if the user already exists
			DynamicPasswordUser user = loadUserInfo(userId, dbCon);
			if (user != null) { // 已经存在用户
				// update the user info
				user.privateKey = client.privateKey;
				user.genTeller = tellerId;
				user.counter = client.counter;
				user.errorCounter = 0;
				user.state = 0;
				updateUserInfo(user, dbCon);
			} else {
				// A new user is inserted by addUserInfo, whose SQL fixes state and errorCounter at
				// 0.
				user = new DynamicPasswordUser();
				user.userId = userId;
				user.privateKey = client.privateKey;
				user.counter = client.counter;
				user.genTeller = tellerId;
				addUserInfo(user, dbCon);
			}
			// update the client info
			client.clientState = 2;
			client.usedTeller = tellerId;
			// Marks the card as linked (state 2) and stamps usedDateTime; the user and card writes
			// commit together, so a failure leaves neither in place.
			updateClientInfo(client, dbCon);
			dbCon.commit();

		} catch (Exception ex) {
			try {
				dbCon.rollback();
			} catch (Exception ex0) {
			}
			ex.printStackTrace();
			throw new DynamicPasswordException("DBError:" + ex);
		} finally {
			releaseConnection(dbCon);
		}
	}

	/**
	 * Read-only lookup that does not commit; returns null when no row matches userId, otherwise
	 * the user with its key already decrypted.
	 */
	public DynamicPasswordUser getUserInfo(String userId, String userSecurity)
			throws DynamicPasswordException {
		Connection dbCon = getDBConnection();
		if (dbCon == null) {
			throw new DynamicPasswordException("Failed to get db Connection!");
		}
		try {
			DynamicPasswordUser user = loadUserInfo(userId, dbCon);
			return user;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DynamicPasswordException(ex.getMessage());
		} finally {
			releaseConnection(dbCon);
		}
	}

	/**
	 * 根据指定卡号获取该卡相关信息
	 * 
	 * @param cardNo
	 *            String
	 *     若该卡存在，返回该卡上详细信息；若该卡不存在，返回null
	 * @return DynamicPasswordClient
	 */
	public DynamicPasswordClient getClientInfo(String cardNo)
			throws DynamicPasswordException {
		Connection dbCon = getDBConnection();
		if (dbCon == null) {
			throw new DynamicPasswordException("Failed to get db Connection!");
		}
		try {
			// cardNo must parse as a BigDecimal; a non-numeric value throws NumberFormatException,
			// which reaches the caller as a DynamicPasswordException.
			DynamicPasswordClient client = loadClientInfo(cardNo, dbCon);
			return client;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DynamicPasswordException(ex.getMessage());
		} finally {
			releaseConnection(dbCon);
		}
	}

	/**
	 * 从指定起始卡号开始，查询所有卡状态为0（未联结到用户）的卡信息，并将这些卡的状态置为1。
	 * 
	 * @param clientId
	 *            String 起始卡号
	 * @param number
	 *            int 未使用
	 * @return String : 各卡信息依次拼接的字符串，没有符合条件的卡时为空串
	 */
	public String enquiryCardInfos(String clientId, int number)
			throws DynamicPasswordException {
		Connection dbCon = getDBConnection();
		if (dbCon == null) {
			throw new DynamicPasswordException("Failed to get db Connection!");
		}
		try {
			StringBuffer buffer = new StringBuffer();
			String sqlStr = "update DPClientInfo "
					+ " set clientState=1 where clientId = ?";
			String sqlStr1 = "Select clientId, privateKey, counter, clientState from DPClientInfo "
					+ "where clientId >=? and clientState = 0";
			PreparedStatement pState = dbCon.prepareStatement(sqlStr1);
			// clientId is the lowest card number; every state-0 card numbered at or above it is
			// returned, in the order the database yields, since the query has no ORDER BY.
			pState.setBigDecimal(1, new BigDecimal(clientId));
			ResultSet res = pState.executeQuery();
			PreparedStatement updateState = dbCon.prepareStatement(sqlStr);
			// One object is reused for every row; only its toString output is kept, so overwriting
			// it on each row loses nothing.
			DynamicPasswordClient client = new DynamicPasswordClient();
			while (res.next()) {
				client.clientId = res.getString("clientId");
				String pkStr = decryptCardString(res.getString("privateKey"),
						encKey);
				client.privateKey =  Integer.parseInt(pkStr);
				client.counter = res.getInt("counter");
				client.clientState = res.getInt("clientState");
				// No separator is added between cards, so the caller splits the result by the
				// layout of DynamicPasswordClient.toString.
				buffer.append(client.toString());
				// Each listed card moves to state 1 in the same transaction, so a later call skips
				// it and linkCardToUser will accept it.
				updateState.setBigDecimal(1, res.getBigDecimal("clientId"));
				updateState.executeUpdate();
			}
			res.close();
			pState.close();
			updateState.close();
			dbCon.commit();
			return buffer.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DynamicPasswordException(ex.getMessage());
		} finally {
			releaseConnection(dbCon);
		}
	}

	/**
	 * @param cardNo
	 *            String 动态口令卡号。
	 * 将该卡标识为作废（状态3）。若该卡不存在，则抛出异常。
	 * @return DynamicPasswordClient 作废后的卡信息。
	 */
	public DynamicPasswordClient invalidCardInfo(String cardNo, String tellerId)
			throws DynamicPasswordException {
		Connection dbCon = getDBConnection();

		if (dbCon == null) {
			throw new DynamicPasswordException("Failed to get db Connection!");
		}
		try {
			DynamicPasswordClient client = loadClientInfo(cardNo, dbCon);
			if (client == null) {
				throw new DynamicPasswordException("Card not exist!");
			}
			// Any state, including 2 for a linked card, is overwritten with 3; the user row
			// holding that card's key is not changed.
			client.clientState = 3;
			updateClientInfo(client, dbCon);
			dbCon.commit();
			return client;
		} catch (DynamicPasswordException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DynamicPasswordException(ex.getMessage());
		} finally {
			releaseConnection(dbCon);
		}
	}

	/**
	 * 校验用户的动态口令密码。校验失败时错误次数加一，达到额定值时将该用户设置为故障状态。
	 * 
	 * @param userId
	 *            String
	 * @param userSecurity
	 *            String 未使用
	 * @param password
	 *            String 动态口令密码
	 * @return boolean
	 */
	public boolean validateUserPassword(String userId, String userSecurity,
			String password) throws DynamicPasswordException {
		Connection dbCon = getDBConnection();
		if (dbCon == null) {
			throw new DynamicPasswordException("Failed to get db Connection!");
		}
		try {
			DynamicPasswordUser user = loadUserInfo(userId, dbCon);
			if (user == null)
				throw new DynamicPasswordException("User not exist!");
			// 处于故障状态的用户不再进行口令校验。
			if (user.state == 1)
				return false;
			DynamicPassword dp = new DynamicPassword();
			// The validator is rebuilt from the stored key, as the bytes of its decimal text, and
			// from the stored counter.
			dp.setPrivateKey(String.valueOf(user.privateKey).getBytes());
			dp.setCounter(user.counter);
			boolean value = dp.validatePassword(password);
			if (value) {
				user.errorCounter = 0;
				user.state = 0;
				// The counter after validation is saved on both success and failure, so the next
				// check starts from where this one ended.
				user.counter = dp.getCounter();
			} else {
				// Failures count up until a success resets them; with the default errorCount of 4,
				// the fourth failure in a row sets state 1 and later calls return false without
				// checking.
				user.errorCounter++;
				// 当尝试错误次数达到额定值时，将该用户的状态设置为故障状态。
				if (user.errorCounter >= this.errorCount)
					user.state = 1;
				user.counter = dp.getCounter();
			}
			// updateUserInfo also stamps lastActivateTime, so a failed attempt refreshes it as
			// well.
			updateUserInfo(user, dbCon);
			dbCon.commit();
			return value;
		} catch (DynamicPasswordException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DynamicPasswordException(ex.getMessage());
		} finally {
			releaseConnection(dbCon);
		}

	}

	/**
	 * load user info from DB
	 * @param userId String
	 * @param dbCon Connection
	 * @return DynamicPasswordUser
	 */
	private DynamicPasswordUser loadUserInfo(String userId, Connection dbCon) throws Exception {
		DynamicPasswordUser user = null;
		String sqlStr = "Select UserID, privateKey, counter, generateDateTime, lastActivateTime, userState, errorCounter "
				+ " from DPUserInfo where UserID=?";
		try {
			PreparedStatement pState = dbCon.prepareStatement(sqlStr);
			pState.setString(1, userId);
			ResultSet res = pState.executeQuery();
			// No match leaves user null; the stored key must decrypt to decimal digits or
			// Integer.parseInt throws.
			if (res.next()) {
				user = new DynamicPasswordUser();
				user.userId = userId;
				String pkStr = decryptCardString(res.getString("privateKey"), encKey);
				user.privateKey = Integer.parseInt(pkStr);
				user.counter = res.getInt("counter");
				user.generateDateTime = res.getString("generateDateTime");
				user.lastActivateTime = res.getString("lastActivateTime");
				user.state = res.getInt("userState");
				user.errorCounter = res.getInt("errorCounter");
			}
			res.close();
			pState.close();
			return user;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * load client info from DB
	 * @param clientId String
	 * @param dbCon Connection
	 * @return DynamicPasswordClient
	 */
	private DynamicPasswordClient loadClientInfo(String clientId,
			Connection dbCon) throws Exception {
		try {
			DynamicPasswordClient client = null;
			String sqlStr = "Select clientId, privateKey, counter, generateDateTime, "
					+ "usedDateTime, genTeller, usedTeller, clientState from DPClientInfo "
					+ "where clientId=?";
			PreparedStatement pState = dbCon.prepareStatement(sqlStr);
			// clientID is a NUMERIC column, so the string is bound as a BigDecimal; a non-numeric
			// id throws before the query runs.
			pState.setBigDecimal(1, new BigDecimal(clientId));
			ResultSet res = pState.executeQuery();
			if (res.next()) {
				client = new DynamicPasswordClient();
				client.clientId = clientId;
				String ppk = res.getString("privateKey");
				ppk = decryptCardString(ppk, encKey);
				client.privateKey =  Integer.parseInt(ppk);
				client.counter = res.getInt("counter");
				client.generateDateTime = res.getString("generateDateTime");
				client.usedDateTime = res.getString("usedDateTime");
				client.genTeller = res.getString("genTeller");
				client.usedTeller = res.getString("usedTeller");
				client.clientState = res.getInt("clientState");
			}
			res.close();
			pState.close();
			return client;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

	}

	private void updateClientInfo(DynamicPasswordClient client, Connection dbCon)
			throws Exception {
		try {
			// Writes only clientState and usedDateTime, set to the current time; other fields of
			// the object are ignored, which lets both linking and voiding use this method.
			String sqlStr = "update DPClientInfo set "
					+ "usedDateTime = ?, clientState = ? "
					+ " where clientID=?";
			PreparedStatement pState = dbCon.prepareStatement(sqlStr);
			pState.setString(1, getCurDateTimeStr());
			pState.setInt(2, client.clientState);
			pState.setBigDecimal(3, new BigDecimal(client.clientId));
			pState.execute();
			pState.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * 用密匙对动态口令卡信息进行加密
	 * @param src String
	 * @param key String
	 * @return String
	 */
	private String encryptCardString(String src, String key){
		Des des = new Des();
		if (key == null)
			key = "";
		// DES encryption comes first and Base64 encoding second; decryptCardString undoes them in
		// reverse order.
		byte[] encData = des.encrypt(key, src.getBytes());
		Base64 base64 = new Base64();
		byte[] b64Data = base64.encode(encData);
		return new String(b64Data);
	}

	/**
	 * 用密匙对加密的动态口令卡信息进行解密
	 * @param src String
	 * @param key String
	 * @return String
	 */
	private String decryptCardString(String src, String key){
		Des des = new Des();
		if (key == null)
			key = "";
		Base64 base64 = new Base64();
		// Base64 is decoded first, then DES-decrypted with the same key that encryptCardString
		// used.
		byte[] b64Data = base64.decode(src.getBytes());
		byte[] decData = des.decrypt(key, b64Data);
		return new String(decData);
	}

	private void addUserInfo(DynamicPasswordUser user, Connection dbCon)
			throws Exception {
		try {
			String sqlStr = "insert into DPUserInfo "
					+ "( UserID, privateKey, counter, generateDateTime,  userState, errorCounter ) "
					+ " values (?, ?, ?, ?, 0, 0)";
			// userState and errorCounter are fixed at 0 in the SQL, and lastActivateTime is left
			// unset until the first updateUserInfo.
			PreparedStatement pState = dbCon.prepareStatement(sqlStr);
			pState.setString(1, user.userId);
			pState.setString(2, encryptCardString(String.valueOf(user.privateKey), this.encKey));
			pState.setInt(3, user.counter);
			pState.setString(4, getCurDateTimeStr());
			pState.execute();
			pState.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	private void updateUserInfo(DynamicPasswordUser user, Connection dbCon)
			throws Exception {
		try {
			// Rewrites every changeable column from the object and stamps lastActivateTime with
			// the current time; callers load the user first, so fields they do not touch are
			// written back as they were read.
			String sqlStr = "update DPUserInfo set "
					+ "privateKey = ?, counter =?, lastActivateTime=?, userState=?, "
					+ "errorCounter=? where UserID = ? ";
			PreparedStatement pState = dbCon.prepareStatement(sqlStr);
			pState.setString(1, encryptCardString(String.valueOf(user.privateKey), this.encKey));
			pState.setInt(2, user.counter);
			pState.setString(3, getCurDateTimeStr());
			pState.setInt(4, user.state);
			pState.setInt(5, user.errorCounter);
			pState.setString(6, user.userId);
			pState.execute();
			pState.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	public void frozenUser(String userId, String tellerId) throws DynamicPasswordException {
		Connection dbCon = getDBConnection();
		if (dbCon == null) {
			throw new DynamicPasswordException("Failed to get db Connection!");
		}
		try {
			DynamicPasswordUser user = loadUserInfo(userId, dbCon);
			if (user == null)
				throw new DynamicPasswordException("User not exist!");
			// State 1 is the same fault state that validateUserPassword sets, so checks return
			// false until unfrozenUser or linkCardToUser resets it.
			user.state = 1;
			updateUserInfo(user, dbCon);
			dbCon.commit();
		} catch (DynamicPasswordException de) {
			throw de;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DynamicPasswordException(ex.getMessage());
		} finally {
			releaseConnection(dbCon);
		}
	}

	public void unfrozenUser(String userId, String tellerId) throws DynamicPasswordException {
		Connection dbCon = getDBConnection();
		if (dbCon == null) {
			throw new DynamicPasswordException("Failed to get db Connection!");
		}
		try {
			DynamicPasswordUser user = loadUserInfo(userId, dbCon);
			if (user == null)
				throw new DynamicPasswordException("User not exist!");
			// Only the state is reset and errorCounter keeps its value: with errorCount 4 and
			// errorCounter already 4, the next failure raises it to 5 and freezes the user again.
			user.state = 0;
			updateUserInfo(user, dbCon);
			dbCon.commit();
		} catch (DynamicPasswordException de) {
			throw de;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new DynamicPasswordException(ex.getMessage());
		} finally {
			releaseConnection(dbCon);
		}
	}

	private String getCurDateTimeStr() {
		// Gives twelve characters at minute precision in the JVM default time zone, matching the
		// CHAR(12) date columns.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm");
		String dateStr = fmt.format(Calendar.getInstance().getTime());
		return dateStr;
	}

	public void initialize() {
		Connection dbCon = getDBConnection();
		try {
			// Each statement runs on its own and failures are only printed, so a rerun on an
			// existing schema fails the CREATE, ALTER and seed insert, the latter on the
			// sequenceID key, and the stored sequence value is kept; on a fresh schema numbering
			// starts at 1.
			String[] sqlStrs = {
					"CREATE TABLE DPClientInfo ( privateKey           CHAR(16) NOT NULL,"
							+ "clientID             NUMERIC(12) NOT NULL,"
							+ "counter              INTEGER NOT NULL,"
							+ "generateDateTime          CHAR(12),"
							+ "usedDateTime         CHAR(12),"
							+ "genTeller            CHAR(18),"
							+ "usedTeller           CHAR(18),"
							+ "clientState          INTEGER)",
					"ALTER TABLE DPClientInfo ADD PRIMARY KEY (clientID)",
					"CREATE TABLE DPSequenceNo ( SequenceNo           NUMERIC(12) NOT NULL,"
							+ "sequenceID           INTEGER NOT NULL)",
					"ALTER TABLE DPSequenceNo ADD PRIMARY KEY (sequenceID)",
					"insert into DPSequenceNo ( sequenceID, sequenceNo ) values (2, 1)",
					"CREATE TABLE DPUserInfo ( privateKey           CHAR(16) NOT NULL,"
							+ "UserID               CHAR(18) NOT NULL,"
							+ "counter              INTEGER NOT NULL,"
							+ "generateDateTime     CHAR(12),"
							+ "lastActivateTime     CHAR(12),"
							+ "userState            INTEGER,"
							+ "errorCounter         INTEGER)",
					"ALTER TABLE DPUserInfo ADD PRIMARY KEY (UserID)" };
			Statement state = dbCon.createStatement();
			for (int i = 0; i < sqlStrs.length; i++) {
				try {
					state.execute(sqlStrs[i]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			state.close();
			dbCon.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			releaseConnection(dbCon);
		}
	}

	/**
	 * Standalone entry point that only runs initialize; no encryption key is needed because no
	 * private keys are written.
	 */
	public static void main(String[] args) {
		DynamicPasswordService service = new DynamicPasswordService();
		service.initialize();
	}
}
