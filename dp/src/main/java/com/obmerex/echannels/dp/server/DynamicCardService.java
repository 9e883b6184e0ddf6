/*
 * Manages the lifecycle of printed dynamic-password cards and of the users bound to them, stored
 * in the CardInfo, UserInfo and DPSequenceNo tables over JDBC connections from the base class.
 * Cards take numbers from a locked sequence row and are built by DynamicCard. Each card is
 * inserted with state 0, set to 1 when downloaded for printing, 2 once bound to a user and 3 when
 * voided. Binding moves the card grid, DES-encrypted and Base64-encoded under the user's key, into
 * the user row and overwrites the card row's copy with '0' characters. Challenge and validation
 * calls lock the user row, decrypt the grid only in memory, update counters, lock state and the
 * pending challenge, then commit. Each public operation opens its own connection, commits on
 * success and releases it in finally, while the private row helpers work on the caller's
 * connection and leave committing to it.
 */
package com.obmerex.echannels.dp.server;

import com.obmerex.echannels.dp.algorithm.DynamicCard;
import com.obmerex.echannels.dp.base.DBAccessService;
import com.obmerex.echannels.dp.base.DynamicPasswordException;
import com.obmerex.echannels.dp.base.Log;
import com.obmerex.util.crypt.Base64;
import com.obmerex.util.crypt.Des;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Configuration fields are per instance and are read on every call, so a setter takes effect for
 * later operations. Only the logging switch is static and shared by all instances.
 */
public class DynamicCardService extends DBAccessService
{
	/**
	 * Static, so setNeedLog switches audit logging for every instance. Each msg buffer is built
	 * and appended only when this is true. Back-office operations log with the teller id, and
	 * customer operations log with the user id.
	 */
	private static boolean needLog = true;
	/**
	 * Number of units on a card. Multiplied by lenPerUnit it gives the card string length, e.g. 80
	 * * 2 = 160 characters, which is the length resetCardInfo writes. It is also stored as cardLen
	 * on new users.
	 */
	private int cardLength = 80;			// 卡长度
	private int lenPerUnit = 2;			// 每个元素的ASC字符数, 16进制时为2
	/**
	 * Passed to DynamicCard at generation and copied onto loaded CardInfo and UserInfo objects.
	 */
	private int columnNum = 10;
	/**
	 * Read only at generation, where it is handed to DynamicCard.setNeedRadomIdx.
	 */
	private boolean randomCardIdx = false;
	/**
	 * Passed to DynamicCard for generation, challenge building and validation.
	 */
	private int unitCount = 3;
	/**
	 * Also gates the maxUseCount check and is forwarded to DynamicCard when a challenge is built.
	 */
	private boolean allowRepeat = false;	// 是否允许在可接受的误差范围内, 一次动态密码可以反复使用
	/**
	 * Checked only when allowRepeat is true and this value is positive. The test is usedCounter >
	 * maxUseCount, so with 5 a user whose counter is 5 still gets a challenge and a counter of 6
	 * is refused.
	 */
	private int maxUseCount = 0;			// 最多可以使用多少次
	/**
	 * Zero or less turns the expiry check off. usedDays is whole days since generateDateTime, so
	 * with 720 a card at 720 days passes and one at 721 days is refused.
	 */
	private int expireDays = 720;			// 有效期限
	/**
	 * A failed validation that brings errorCounter up to this value sets state to 1. With 4, the
	 * first three failures leave the user usable and the fourth locks them.
	 */
	private int errorCount = 4;		// 口令锁定前的密码输入错误次数
	
	public void setCardLength(int len)
	{
		// Also changes the length of the '0' string written by resetCardInfo and the cardLen
		// stored for users added afterwards.
		this.cardLength = len;
	}
	
	public void setLenPerUnit(int value)
	{
		this.lenPerUnit = value;
	}
	
	public void setColumnNum(int value)
	{
		this.columnNum = value;
	}
	
	public void setUnitCount(int value)
	{
		this.unitCount = value;
	}

	// 从序列表中分配一段卡号, 返回起始卡号
	private  BigDecimal generateCardNo(int count, Connection connection) throws Exception
	{
		// Reserves count consecutive numbers. It reads the single sequence row with FOR UPDATE, so
		// concurrent reservations wait on that lock, stores start + count, and returns the old
		// value as the first number. E.g. with sequenceNo 1001 and count 5 it returns 1001, cards
		// 1001 to 1005 are used, and 1006 is stored.
		BigDecimal cardNo = null;
		String sqlStr = "Select sequenceNo from DPSequenceNo where sequenceID=1 for update";
		boolean isNewConnection = false;
		// With a caller's connection the update is left for the caller to commit, so the reserved
		// range and the card inserts commit together. With no connection passed, one is obtained
		// here, committed and released.
		if (connection == null)
		{
			connection = getDBConnection();
			isNewConnection = true;
		}
		if ( connection == null)
			return null;
		try
		{
			PreparedStatement pState = connection.prepareStatement( sqlStr);
			ResultSet res = pState.executeQuery();
			// A missing sequence row yields null, and commit is called here even when the
			// connection belongs to the caller.
			if ( !res.next())
			{
				res.close();
				pState.close();
				connection.commit();
				return null;
			}
			cardNo = res.getBigDecimal(1);
			BigDecimal dest = cardNo.add( new BigDecimal( count));
			pState.close();
			sqlStr = "update DPSequenceNo set sequenceNo = ? where sequenceId=1";
			pState = connection.prepareStatement( sqlStr);
			pState.setBigDecimal( 1, dest);
			pState.executeUpdate();
			pState.close();
			if ( isNewConnection)
			{
				connection.commit();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if (isNewConnection)
				this.releaseConnection( connection);
		}
		return cardNo;
	}
	
	// 生成动态卡片
	public String generateCardInfo(int count, String tellerId, String key) throws DynamicPasswordException
	{
		// msg stays null when logging is off, and every append to it is guarded by the same flag.
		StringBuffer msg = null;
		if (needLog)
			msg = new StringBuffer("生成").append(count).append("个新卡信息");
		String sqlStr = "insert into CardInfo (cardNo, cardString, cardIdxStr, generateDateTime, cardState, genTeller) values (?, ?, ?, ?, 0, ?)";
		Connection connection = getDBConnection();
		if (connection == null)
			throw new DynamicPasswordException("Failed to get DB connection!");
		try
		{
			// Numbers are reserved on the same connection before any insert, so the sequence
			// advance and the whole batch are committed by the single commit below.
			BigDecimal cardNo = generateCardNo(count, connection);
			// Captured before the loop advances cardNo, so this is the first card number returned
			// to the caller.
			String cardNoStr = cardNo.toString();
			DynamicCard card = new DynamicCard();
			card.setCardLength( this.cardLength);
			card.setLenPerUnit( this.lenPerUnit);
			card.setUnitCount( this.unitCount);
			card.setColumnNum(this.columnNum);
			card.setNeedRadomIdx( this.randomCardIdx);
			PreparedStatement pState = connection.prepareStatement( sqlStr);
			// The timestamp is taken once and shared by every card in the batch.
			String dateStr = this.getCurDateTimeStr();
			for ( int i = 0; i < count; i++)
			{
				// One configured DynamicCard produces a new card per iteration, and its idxStr is
				// stored as cardIdxStr.
				CardInfo cardInfo = card.generateCard();
				// With a key, each card string is DES-encrypted and Base64-encoded before it is
				// stored. linkCardToUser then needs the same key as encKey to read it.
				if (key != null)
					cardInfo.cardString = this.encryptCardString( cardInfo.cardString, key);
				pState.setBigDecimal( 1, cardNo);
				pState.setString( 2, cardInfo.cardString);
				pState.setString( 3, cardInfo.idxStr);
				pState.setString( 4, dateStr);
				pState.setString( 5, tellerId);
				pState.executeUpdate();
				cardNo = cardNo.add( new BigDecimal( 1));
			}
			pState.close();
			connection.commit();
			if (needLog)
			{
				msg.append(" 起始卡号：").append(cardNoStr);
				Log.log( tellerId, null, msg.toString());
			}
			return cardNoStr;
		}
		catch (Exception e)
		{
			if (needLog)
			{
				msg.append(" 失败!").append(e.getMessage());
				Log.log( tellerId, null, msg.toString());
			}
			e.printStackTrace();
			// Every failure is wrapped with a DBError: prefix followed by the original exception's
			// text.
			throw new DynamicPasswordException(new StringBuffer("DBError:").append(e).toString());
		}
		finally
		{
			this.releaseConnection( connection);
		}
	}
	
	/**
	 * Stores card strings unencrypted. This matches the four-argument linkCardToUser, which passes
	 * no decryption key.
	 */
	public String generateCardInfo(int count, String tellerId) throws DynamicPasswordException
	{
		return this.generateCardInfo( count, tellerId, null);
	}
	
	// 把卡与用户关联的过程
	public void linkCardToUser(String cardNo, String userId, String encKey, String newEncKey, String tellerId) throws DynamicPasswordException
	{
		// Binds the card in one transaction. It checks the card, moves its grid into the user row
		// under newEncKey, marks the card bound and wipes its grid, then commits once.
		StringBuffer msg = null;
		if (needLog)
			msg = new StringBuffer("关联卡号到客户号 卡号:").append(cardNo).append(" 客户号:").append(userId);
		Connection connection = getDBConnection();
		if ( connection == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try
		{
			CardInfo card = this.loadCardInfo(cardNo, connection);
			if ( card == null)
				throw new DynamicPasswordException("Card not found!");
			// Only state 1, downloaded for printing, can be bound. A fresh (0), already bound (2)
			// or voided (3) card is refused.
			if ( card.cardState != 1)
				throw new DynamicPasswordException(new StringBuffer("Invalid card state: " ).append( card.cardState).toString());
			if (encKey != null)
				card.cardString = this.decryptCardString( card.cardString, encKey);
			// loadUserInfo locks the user row with FOR UPDATE until the commit below.
			UserInfo user = this.loadUserInfo(userId, connection);
			
			// An existing user gets a full reset: a new grid and index string, zero counters,
			// state 0 and no pending challenge. reBindUserInfo also restarts generateDateTime,
			// which the expiry check measures from.
			if ( user != null)
			{
				user.cardString = this.encryptCardString( card.cardString, newEncKey);
				user.cardIdxStr = card.idxStr;
				user.genTeller = tellerId;
				user.lastSerial = null;
				user.errorCounter = 0;
				user.usedCounter = 0;
				user.state = 0;
				user.generateDateTime = this.getCurDateTimeStr();
				user.cardInfo = null;
				this.reBindUserInfo( user, connection);
			}
			else
			{
				// addUserInfo's SQL inserts the new row with state 0 and errorCounter 0.
				// usedCounter and lastSerial stay NULL in the table, and loadUserInfo reads them
				// back as 0 and null.
				user = new UserInfo();
				user.userId = userId;
				user.cardString = this.encryptCardString( card.cardString, newEncKey);
				user.cardIdxStr = card.idxStr;
				user.genTeller = tellerId;
				user.cardInfo = null;
				this.addUserInfo( user, connection);
			}
			
			// State 2 marks the card bound. resetCardInfo also overwrites the stored grid with
			// zeros, so the grid remains only in the user row.
			card.cardState = 2;
			card.usedTeller = tellerId;
			this.resetCardInfo( card, connection);
			
			connection.commit();
			if (needLog)
				Log.log( tellerId, null, msg.toString());
		}
		catch (Exception e)
		{
			if (needLog)
			{
				msg.append(" 失败!").append(e.getMessage());
				Log.log( tellerId, null, msg.toString());
			}
			e.printStackTrace();
			throw new DynamicPasswordException(new StringBuffer("DBError:").append(e).toString());
		}
		finally
		{
			this.releaseConnection( connection);
		}
	}

	/**
	 * Passes null as encKey, so the card string is used as stored, matching cards generated
	 * without a key. password becomes the user's encryption key.
	 */
	public void linkCardToUser(String cardNo, String userId, String password, String tellerId) throws DynamicPasswordException
	{
		this.linkCardToUser( cardNo, userId, null, password, tellerId);
	}
	
	public UserInfo getUserInfo(String userId, String password) throws DynamicPasswordException
	{
		// Returns the user with cardString decrypted under password, or null for an unknown user.
		// Nothing is written back or committed.
		Connection connection = this.getDBConnection();
		if ( connection == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try
		{
			UserInfo user = this.loadUserInfo( userId, connection);
			if ( user != null)
			{
				user.cardString = this.decryptCardString( user.cardString, password);
			}
			return user;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		}
		finally
		{
			this.releaseConnection(connection);
		}
	}

	public CardInfo getCardInfo(String cardNo) throws DynamicPasswordException
	{
		// Returns null for an unknown number. cardNo must parse as a decimal number, otherwise
		// BigDecimal throws and the error surfaces as a DynamicPasswordException.
		Connection connection = this.getDBConnection();
		if ( connection == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try
		{
			CardInfo card = this.loadCardInfo(cardNo, connection);
			return card;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		}
		finally
		{
			this.releaseConnection(connection);
		}
	}
	
	public String enquiryCardInfos(String cardNo, int count, String tellerId) throws DynamicPasswordException
	{
		// Collects up to count undownloaded (state 0) cards, numbered from cardNo upward in number
		// order. It returns their toString texts concatenated and marks each returned card state 1
		// in the same transaction.
		StringBuffer msg = null;
		if (needLog)
			msg = new StringBuffer("下载制卡信息 起始卡号：").append(cardNo).append(", 数量：").append(count);
		Connection connection = this.getDBConnection();
		if ( connection == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		PreparedStatement updateState = null;
		try
		{
			StringBuffer buffer = new StringBuffer();
			String sqlStr = "update CardInfo  set cardState=1 where cardNo = ?";
			// Cards in the range that are already downloaded, bound or voided are skipped, so the
			// returned numbers need not be consecutive.
			String sqlStr1 = "Select cardNo, cardString, cardIdxStr, generateDateTime, usedDateTime, genTeller, usedTeller, cardState from CardInfo where cardNo >=? and cardState=0 order by cardNo";
			PreparedStatement pState = connection.prepareStatement( sqlStr1);
			pState.setBigDecimal( 1, new BigDecimal(cardNo));
			ResultSet res = pState.executeQuery();
			updateState = connection.prepareStatement( sqlStr);
			Vector cards = new Vector();
			int c = 0;
			while ( res.next())
			{
				CardInfo card = new CardInfo();
				card.cardNo = res.getString("cardNo");
				card.cardString = res.getString("cardString");
				card.idxStr = res.getString("cardIdxStr");
				card.generateDateTime = res.getString("generateDateTime");
				card.usedDateTime = res.getString("usedDateTime");
				card.genTeller = res.getString("genTeller");
				card.usedTeller = res.getString("usedTeller");
				card.cardState = res.getInt("cardState");
				// Layout fields come from this service's configuration, not from the row.
				card.cardLength = this.cardLength;
				card.columnNum = this.columnNum;
				card.unit = this.lenPerUnit;
				buffer.append(card.toString());
				
				cards.addElement( card);
				c++;
				// The limit is checked after a card is appended. So count 3 returns at most three
				// cards, and a count of zero or less still returns the first match.
				if ( c >= count)
				{
					break;
				}
			}
			
			res.close();
			pState.close();
			// 将该卡状态置为已下载
			for ( int i = 0; i < cards.size(); i++)
			{
				CardInfo card = (CardInfo)cards.elementAt(i);
				updateState.setString( 1, card.cardNo);
				updateState.executeUpdate();
			}
			updateState.close();
			connection.commit();
			if (needLog)
			{
				// The actual number can be below the requested count when fewer undownloaded cards
				// exist.
				msg.append(", 实际下载数量:").append(cards.size());
				Log.log( tellerId, null, msg.toString());
			}
			return buffer.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (needLog)
			{
				msg.append(" 失败! ").append(e.getMessage());
				Log.log(tellerId, null, msg.toString());
			}
			throw new DynamicPasswordException(e.getMessage());
		}
		finally
		{
			this.releaseConnection(connection);
		}
	}

	public CardInfo invalidCardInfo(String cardNo, String tellerId) throws DynamicPasswordException
	{
		// Sets state 3 whatever the current state is, and updateCardInfo stamps usedDateTime with
		// the current time. The card is returned with its new state.
		StringBuffer msg = null;
		if (needLog)
			msg = new StringBuffer("作废卡 卡号:").append(cardNo);
		Connection connection = this.getDBConnection();
		if ( connection == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try
		{
			CardInfo card = this.loadCardInfo(cardNo, connection);
			if ( card == null)
				throw new DynamicPasswordException("Card not exist!");
			
			card.cardState = 3;
			this.updateCardInfo( card, connection);
			connection.commit();
			if (needLog)
			{
				Log.log(tellerId, null, msg.toString());
			}
			return card;
		}
		catch (DynamicPasswordException de)
		{
			// This service's own exceptions, such as the missing-card one, are rethrown unchanged
			// so their message reaches the caller. Other failures are wrapped with their message
			// only.
			if (needLog)
			{
				msg.append(" 失败!").append(de.getMessage());
				Log.log(tellerId, null, msg.toString());
			}
			throw de;
		}
		catch (Exception e)
		{
			if (needLog)
			{
				msg.append(" 失败!").append(e.getMessage());
				Log.log(tellerId, null, msg.toString());
			}
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		}
		
		finally
		{
			this.releaseConnection(connection);
		}
	}

	public void batchInvalidCardInfo(String cardNo, String endCardNo, String tellerId) throws DynamicPasswordException
	{
		// Voids every card whose number lies between the two bounds inclusive, in any state, with
		// a single update. usedDateTime is not touched, only failures are logged, and a start
		// above the end matches no row.
		StringBuffer msg = null;
		if (needLog)
			msg = new StringBuffer("批量作废卡  开始卡号:").append(cardNo).append(" 结束卡号：").append(endCardNo);
		Connection connection = this.getDBConnection();
		if ( connection == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try
		{
			String sqlStr = "update cardInfo set cardState= 3 where cardNo >= ? and cardNo <= ?";
			PreparedStatement pState = connection.prepareStatement( sqlStr);
			pState.setBigDecimal( 1, new BigDecimal(cardNo));
			pState.setBigDecimal( 2, new BigDecimal(endCardNo));
			pState.execute();
			pState.close();
			connection.commit();
		}
		catch (Exception e)
		{
			if (needLog)
			{
				msg.append(" 失败!").append(e.getMessage());
				Log.log(tellerId, null, msg.toString());
			}
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		}
		finally
		{
			this.releaseConnection(connection);
		}
	}

	// 生成用户的请求串, 动态密码的索引
	public UserInfo generateUserPasswordIdx(String userId, String key, String clientAddr) throws DynamicPasswordException
	{
		// Produces the challenge, the index string the user must answer. It refuses unknown,
		// locked, expired or over-used users, reuses a pending lastSerial if there is one, and
		// otherwise asks DynamicCard for a new one. The result is stored so that validation checks
		// against it.
		StringBuffer msg = null;
		if (needLog)
			msg = new StringBuffer("生成用户的请求密码索引串").append(" From [").append(clientAddr).append("] ");
		Connection connection = this.getDBConnection();
		if ( connection == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try
		{
			UserInfo user = loadUserInfo(userId, connection);
			if ( user == null)
				throw new DynamicPasswordException( new StringBuffer("User [").append(userId).append("]not exist!").toString());
			
			if ( user.state != 0)
				throw new DynamicPasswordException("User was locked!");
			
			if ( this.expireDays > 0)
			{
				SimpleDateFormat fmt = new SimpleDateFormat( "yyyyMMddHHmm");
				// generateDateTime must be in yyyyMMddHHmm form. A parse failure reaches the
				// generic catch and is reported as DB access error.
				Date createDate = fmt.parse(user.generateDateTime);
				Date date = Calendar.getInstance().getTime();
				// Milliseconds since creation are divided by 86,400,000 and truncated, so 720 days
				// and 23 hours counts as 720.
				int usedDays = (int) ((date.getTime() - createDate.getTime()) / (24L * 60 * 60 * 1000));
				if (usedDays > this.expireDays)
					throw new DynamicPasswordException("User card expired!");
			}
			if ( this.allowRepeat && this.maxUseCount > 0 && user.usedCounter > this.maxUseCount)
				throw new DynamicPasswordException("User card has been used over max times!");
			
			String idxStr = null;
			// A pending challenge is reused until a successful validation, unfreezing or rebinding
			// clears it, so asking again does not give a different index.
			if ( user.lastSerial != null)
				idxStr = user.lastSerial;
			else
			{
				CardInfo card = new CardInfo();
				card.cardString = this.decryptCardString( user.cardString, key);
				DynamicCard dc = new DynamicCard();
				dc.setCardLength( this.cardLength);
				dc.setLenPerUnit(lenPerUnit);
				dc.setUnitCount(unitCount);
				dc.setAllowRepeat( this.allowRepeat);
				idxStr = dc.generateReqSerial( user);
				user.lastSerial = idxStr;
			}
			// Saved even when the challenge was reused, which also refreshes lastActivateTime.
			updateUserInfo( user, connection);
			connection.commit();
			if (needLog)
			{
				msg.append( idxStr);
				Log.log( null, userId, msg.toString());
			}
			// The returned user still holds the encrypted cardString as loaded.
			return user;
		}
		catch (DynamicPasswordException de)
		{
			if (needLog)
			{
				msg.append(" 失败!").append(de.getMessage());
				Log.log(null, userId, msg.toString());
			}
			de.printStackTrace();
			throw de;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Every exception outside this service's own type, whether SQL or parse, is reported
			// with the same fixed message.
			throw new DynamicPasswordException("DB access error");
		}
		finally
		{
			this.releaseConnection(connection);
		}
	}
	
	// 修改保护密码
	public void changeKey(String userId, 
								String oldKey,
								String newKey,
								String clientAddr) throws DynamicPasswordException
	{
		// Re-encrypts the stored grid: it decrypts with oldKey, encrypts with newKey and writes
		// the result back. Counters and state are written back unchanged.
		StringBuffer msg = null;
		if (needLog)
			msg = new StringBuffer("修改保护密码").append(" From [").append(clientAddr).append("] ");
		Connection connection = this.getDBConnection();
		if ( connection == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try
		{
			UserInfo user = this.loadUserInfo(userId, connection);
			if ( user == null)
				throw new DynamicPasswordException("User not exist!");
			user.cardString = this.decryptCardString( user.cardString, oldKey);
			user.cardString = this.encryptCardString( user.cardString, newKey);
			updateUserInfo( user, connection);
			connection.commit();
			if (needLog)
			{
				msg.append("OK");
				Log.log( null, userId, msg.toString());
			}
		}
		catch (DynamicPasswordException de)
		{
			if (needLog)
			{
				msg.append("失败: ").append(de);
				Log.log( null, userId, msg.toString());
			}
			throw de;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (needLog)
			{
				msg.append("失败: ").append(e);
				Log.log( null, userId, msg.toString());
			}
			throw new DynamicPasswordException( e.getMessage());
		}
		finally
		{
			this.releaseConnection(connection);
		}
	}
	
	// 校验用户输入的密码是否合法
	public boolean validateUserPassword(String userId, 
										String key,
										String password,
										String clientAddr) throws DynamicPasswordException
	{
		// Checks a typed dynamic password against the user's pending challenge and updates the
		// counters. The user row stays locked from loadUserInfo until the commit.
		StringBuffer msg = null;
		if (needLog)
			msg = new StringBuffer("校验客户输入的动态密码").append(" From [").append(clientAddr).append("] 客户号:").append(userId);
		boolean value = false;
		Connection connection = this.getDBConnection();
		if ( connection == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try
		{
			UserInfo user = loadUserInfo(userId, connection);
			
			if ( user == null)
				throw new DynamicPasswordException("User not exist!");
			
			if ( user.state != 0)
				throw new DynamicPasswordException("User was locked!");
			
			// The ciphertext is saved so that the plain grid is used only by DynamicCard. The
			// encrypted value is put back before updateUserInfo writes cardString.
			String cardString = user.cardString;
			user.cardString = this.decryptCardString( user.cardString, key);
			DynamicCard dc = new DynamicCard();
			dc.setCardLength( this.cardLength);
			dc.setLenPerUnit(lenPerUnit);
			dc.setUnitCount(this.unitCount);
			value = dc.validatePassward( user, password);
			user.cardString = cardString;
			// Every attempt, right or wrong, counts toward usedCounter, which the maxUseCount
			// check reads.
			user.usedCounter++;
			if ( value == true)
			{
				user.errorCounter = 0;
				user.state = 0;
				// Clearing lastSerial makes the next challenge request generate a fresh index.
				user.lastSerial = null;
			}
			else
			{
				user.errorCounter++;
				// The lock is set at the attempt that reaches errorCount. Later calls are refused
				// by the state check above before any counter changes.
				if (user.errorCounter >= this.errorCount)
					user.state = 1;
			}
			updateUserInfo( user, connection);
			connection.commit();
			if (needLog)
			{
				msg.append(" ").append(value);
				Log.log( null, userId, msg.toString());
			}
		}
		catch (DynamicPasswordException de)
		{
			if (needLog)
			{
				msg.append(" 失败!").append(de.getMessage());
				Log.log(null, userId, msg.toString());
			}
			throw de;
		}
		catch (Exception e)
		{
			if (needLog)
			{
				msg.append(" 失败!").append(e.getMessage());
				Log.log( null, userId, msg.toString());
			}
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		}
		finally
		{
			this.releaseConnection(connection);
		}
		// Returned only after a successful commit. Failures throw instead of returning false.
		return value;
	}
	
	public boolean validateUserPassword(String userId, 
			String key,
			String password,
			String idxStr,
			String clientAddr) throws DynamicPasswordException
	{
		// Works like the four-argument version, except that a non-empty idxStr from the caller
		// replaces the stored lastSerial as the challenge being checked.
		StringBuffer msg = null;
		if (needLog)
			msg = new StringBuffer("校验客户输入的动态密码").append(" From [").append(clientAddr).append("] 客户号:").append(userId);
		boolean value = false;
		Connection connection = this.getDBConnection();
		if ( connection == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try
		{
			UserInfo user = loadUserInfo(userId, connection);
			
			if ( user == null)
				throw new DynamicPasswordException("User not exist!");
			
			if ( user.state != 0)
				throw new DynamicPasswordException("User was locked!");
			
			String cardString = user.cardString;
			user.cardString = this.decryptCardString( user.cardString, key);
			DynamicCard dc = new DynamicCard();
			dc.setCardLength( this.cardLength);
			dc.setLenPerUnit(lenPerUnit);
			dc.setUnitCount(this.unitCount);
			if ( idxStr != null && idxStr.length() > 0)
				user.lastSerial = idxStr;
			value = dc.validatePassward( user, password);
			user.cardString = cardString;
			user.usedCounter++;
			if ( value == true)
			{
				user.errorCounter = 0;
				user.state = 0;
				user.lastSerial = null;
			}
			else
			{
				user.errorCounter++;
				if (user.errorCounter >= this.errorCount)
					user.state = 1;
			}
			updateUserInfo( user, connection);
			connection.commit();
			if (needLog)
			{
				msg.append(" ").append(value);
				Log.log( null, userId, msg.toString());
			}
		}
		catch (DynamicPasswordException de)
		{
			if (needLog)
			{
				msg.append(" 失败!").append(de.getMessage());
				Log.log(null, userId, msg.toString());
			}
			throw de;
		}
		catch (Exception e)
		{
			if (needLog)
			{
				msg.append(" 失败!").append(e.getMessage());
				Log.log( null, userId, msg.toString());
			}
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		}
		finally
		{
			this.releaseConnection(connection);
		}
		return value;
	}
	
	private UserInfo loadUserInfo(String userId, Connection connection) throws Exception
	{
		// Reads one user row with FOR UPDATE, so other writers to that row wait until the caller's
		// transaction ends. Returns null when no row matches. lenPerUnit and columnNum come from
		// this service rather than the row, and NULL integer columns read as 0.
		UserInfo user = null;
		String sqlStr = "Select UserID, cardString, cardInfo, cardIdxStr, lastSerial, generateDateTime, lastActivateTime, state, errorCounter, usedCounter, cardLen  from UserInfo where UserID=? for update";
		try
		{
			PreparedStatement pState = connection.prepareStatement( sqlStr);
			pState.setString(1, userId);
			ResultSet res = pState.executeQuery();
			if ( res.next())
			{
				user = new UserInfo();
				user.userId = userId;
				user.cardString = res.getString("cardString");
				user.cardInfo = res.getString("cardInfo");
				user.cardIdxStr = res.getString("cardIdxStr");
				user.lastSerial = res.getString("lastSerial");
				user.generateDateTime = res.getString( "generateDateTime");
				user.lastActivateTime = res.getString("lastActivateTime");
				user.state = res.getInt("state");
				user.errorCounter = res.getInt("errorCounter");
				user.usedCounter = res.getInt("usedCounter");
				user.cardLen = res.getInt("cardLen");
				user.lenPerUnit = this.lenPerUnit;
				user.columnNum = this.columnNum;
			}
			res.close();
			pState.close();
			return user;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	private CardInfo loadCardInfo(String cardNo, Connection connection) throws Exception
	{
		// Looks up a card by numeric card number without a row lock and returns null when it is
		// absent. columnNum and unit are filled from configuration.
		CardInfo card = null;
		String sqlStr = "Select cardNo, cardString, cardIdxStr, generateDateTime, usedDateTime, genTeller, usedTeller, cardState from CardInfo where cardNo=?";
		try
		{
			PreparedStatement pState = connection.prepareStatement( sqlStr);
			pState.setBigDecimal( 1, new BigDecimal( cardNo));
			ResultSet res = pState.executeQuery();
			if ( res.next())
			{
				card = new CardInfo();
				card.cardNo = cardNo;
				card.cardString = res.getString("cardString");
				card.idxStr = res.getString("cardIdxStr");
				card.generateDateTime = res.getString("generateDateTime");
				card.usedDateTime = res.getString("usedDateTime");
				card.genTeller = res.getString("genTeller");
				card.usedTeller = res.getString("usedTeller");
				card.cardState = res.getInt("cardState");
				card.columnNum = this.columnNum;
				card.unit = this.lenPerUnit;
			}
			res.close();
			pState.close();
			return card;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	private void updateCardInfo(CardInfo card, Connection connection) throws Exception
	{
		// Writes only the state and usedDateTime (the current time), leaving the card string as it
		// is.
		try
		{
			String sqlStr = "update CardInfo set usedDateTime = ?, cardState = ?  where cardNo=?";
			PreparedStatement pState = connection.prepareStatement( sqlStr);
			pState.setString( 1, this.getCurDateTimeStr());
			pState.setInt( 2, card.cardState);
			pState.setBigDecimal( 3, new BigDecimal( card.cardNo));
			pState.execute();
			pState.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	private void resetCardInfo(CardInfo card, Connection connection) throws Exception
	{
		// Works like updateCardInfo but also replaces cardString with cardLength * lenPerUnit '0'
		// characters, 160 with the defaults, so the grid no longer sits in the card row.
		try
		{
			byte[] cardStringBuf = new byte[this.cardLength * this.lenPerUnit];
			for ( int i = 0; i < this.cardLength * this.lenPerUnit; i++)
				cardStringBuf[i] = '0';
			
			String sqlStr = "update CardInfo set usedDateTime = ?, cardState = ?, cardString=? where cardNo=?";
			PreparedStatement pState = connection.prepareStatement( sqlStr);
			pState.setString( 1, this.getCurDateTimeStr());
			pState.setInt( 2, card.cardState);
			pState.setString( 3, new String(cardStringBuf));
			pState.setBigDecimal( 4, new BigDecimal( card.cardNo));
			pState.execute();
			pState.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	private String encryptCardString(String src, String key)
	{
		// The bytes of src in the platform default charset are DES-encrypted under key, then
		// Base64-encoded into text for the VARCHAR columns. A null key is replaced by an empty
		// string, the same substitution decryptCardString makes.
		Des des = new Des();
		if ( key == null)
			key = "";
		byte[] encData = des.encrypt( key, src.getBytes());
		Base64 base64 = new Base64();
		byte[] b64Data = base64.encode( encData);
		return new String( b64Data);
	}

	private String decryptCardString(String src, String key)
	{
		// Reverses encryptCardString. It Base64-decodes, DES-decrypts under key (a null key is
		// handled the same way), then decodes the bytes with the platform default charset.
		Des des = new Des();
		if ( key == null)
			key = "";
		Base64 base64 = new Base64();
		byte[] b64Data = base64.decode(src.getBytes());
		byte[] decData = des.decrypt( key, b64Data);
		
		return new String( decData);
	}
	
	private void addUserInfo(UserInfo user, Connection connection) throws Exception
	{
		// Inserts a new user with generateDateTime set to now, state 0, errorCounter 0 and cardLen
		// from this service. A duplicate UserID violates the primary key, and the exception
		// propagates.
		try
		{
			String sqlStr = "insert into UserInfo ( UserID, cardString, cardIdxStr, generateDateTime,  state, errorCounter, cardLen, genTeller )  values (?, ?, ?, ?, 0, 0, ?, ?)";
			PreparedStatement pState = connection.prepareStatement( sqlStr);
			pState.setString( 1, user.userId);
			pState.setString( 2, user.cardString);
			pState.setString( 3, user.cardIdxStr);
			pState.setString( 4, this.getCurDateTimeStr());
			pState.setInt( 5, this.cardLength);
			pState.setString( 6, user.genTeller);
			pState.execute();
			pState.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	private void reBindUserInfo(UserInfo user, Connection connection) throws Exception
	{
		// Full rewrite used when rebinding. Unlike updateUserInfo, it also sets cardIdxStr and
		// genTeller, and it always sets generateDateTime to now regardless of
		// user.generateDateTime.
		try
		{
			String sqlStr = "update UserInfo set cardString = ?, cardInfo = ?, cardIdxStr= ?, lastSerial =?, lastActivateTime=?, state=?, errorCounter=?, usedCounter=?, genTeller= ?, generateDateTime=?  where UserID = ? ";
			PreparedStatement pState = connection.prepareStatement( sqlStr);
			pState.setString( 1, user.cardString);
			pState.setString( 2, user.cardInfo);
			pState.setString( 3, user.cardIdxStr);
			pState.setString( 4, user.lastSerial);
			pState.setString( 5, this.getCurDateTimeStr());
			pState.setInt( 6, user.state);
			pState.setInt( 7, user.errorCounter);
			pState.setInt( 8, user.usedCounter);
			pState.setString( 9, user.genTeller);
			pState.setString( 10, this.getCurDateTimeStr());
			pState.setString( 11, user.userId);
			pState.execute();
			pState.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	private void updateUserInfo(UserInfo user, Connection connection) throws Exception
	{
		// Routine save after checks and state changes. It writes the grid, cardInfo, pending
		// challenge, state and counters and stamps lastActivateTime with now. cardIdxStr,
		// generateDateTime and genTeller are left untouched.
		try
		{
			String sqlStr = "update UserInfo set cardString = ?, cardInfo = ?, lastSerial =?, lastActivateTime=?, state=?, errorCounter=?, usedCounter=?  where UserID = ? ";
			PreparedStatement pState = connection.prepareStatement( sqlStr);
			pState.setString( 1, user.cardString);
			pState.setString( 2, user.cardInfo);
			pState.setString( 3, user.lastSerial);
			pState.setString( 4, this.getCurDateTimeStr());
			pState.setInt( 5, user.state);
			pState.setInt( 6, user.errorCounter);
			pState.setInt( 7, user.usedCounter);
			pState.setString( 8, user.userId);
			pState.execute();
			pState.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	// 将客户状态置为锁定
	public void frozenUser(String userId, String tellerId) throws DynamicPasswordException
	{
		// Sets state 1, the same state the error limit sets, so challenge requests and validations
		// are refused until unfrozenUser. Counters and the pending challenge are kept.
		StringBuffer msg = null;
		if (needLog)
			msg = new StringBuffer("冻结客户 客户编号:").append(userId);
		Connection connection = this.getDBConnection();
		if ( connection == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try
		{
			UserInfo user = loadUserInfo(userId, connection);
			if ( user == null)
				throw new DynamicPasswordException("User not exist!");
			user.state = 1;
			updateUserInfo( user, connection);
			connection.commit();
			if (needLog)
			{
				Log.log(tellerId, null, msg.toString());
			}
		}
		catch (DynamicPasswordException de)
		{
			if (needLog)
			{
				msg.append(" 失败!").append(de.getMessage());
				Log.log(tellerId, null, msg.toString());
			}
			throw de;
		}
		catch (Exception e)
		{
			if (needLog)
			{
				msg.append(" 失败!").append(e.getMessage());
				Log.log(tellerId, null, msg.toString());
			}
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		}
		finally
		{
			this.releaseConnection(connection);
		}
	}
	
	// 将客户状态置为正常
	public void unfrozenUser(String userId, String tellerId) throws DynamicPasswordException
	{
		// Restores state 0, zeroes errorCounter so the user again gets the full errorCount
		// attempts, and clears the pending challenge. usedCounter is kept.
		StringBuffer msg = null;
		if (needLog)
			msg = new StringBuffer("解冻客户 客户号:").append(userId);
		Connection connection = this.getDBConnection();
		if ( connection == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try
		{
			UserInfo user = loadUserInfo(userId, connection);
			if ( user == null)
				throw new DynamicPasswordException("User not exist!");
			user.errorCounter = 0;
			user.state = 0;
			user.lastSerial = null;
			updateUserInfo( user, connection);
			connection.commit();
			if (needLog)
			{
				Log.log(tellerId, null, msg.toString());
			}
		}
		catch (DynamicPasswordException de)
		{
			if (needLog)
			{
				msg.append(" 失败!").append(de.getMessage());
				Log.log(tellerId, null, msg.toString());
			}
			throw de;
		}
		catch (Exception e)
		{
			if (needLog)
			{
				msg.append(" 失败!").append(e.getMessage());
				Log.log(tellerId, null, msg.toString());
			}
			e.printStackTrace();
			throw new DynamicPasswordException(e.getMessage());
		}
		finally
		{
			this.releaseConnection(connection);
		}
	}
	
	private String getCurDateTimeStr()
	{
		// Minute precision, 12 characters, matching the CHAR(12) date columns and the pattern the
		// expiry check parses. A new formatter per call means no SimpleDateFormat instance, which
		// is not thread-safe, is shared between threads.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmm");
		String dateStr = fmt.format( Calendar.getInstance().getTime());
		return dateStr;
	}
	
	public void addUserTable()
	{
		// Creates the system user table with its key and two initial rows. Each statement runs in
		// its own try, so a failing one, for instance when the table already exists, is printed
		// and the rest still run before the single commit.
		Connection connection = this.getDBConnection();
		try
		{
			String[] sqlStrs = {
					"create table dpSysUser ( UserID\t\t\t\tCHAR(18) not null," +
					"UserName\t\t\tvarchar2(50)," +
					"password\t\t\tchar(32)," +
					"state\t\t\t\t\tinteger," +
					"genuser\t\t\t\tchar(18)," +
					"lastActivateTime\tchar(12)," +
					"actor\t\t\t\t\t\t\tinteger," +
					"orgid\t\t\t\t\t\t\tchar(10)," +
					"generateDateTime\tchar(12)," +
					"errorCounter\t\tinteger)", 
					"alter table dpSysUser add ( primary key (UserID))",
					"insert into dpSysUser (UserId, userName, password, state, actor) values( 'admin1', 'admin1', 'FBFnigueJe4vfIsveskranSz<cU=', 0, 0)",
					"insert into dpSysUser (UserId, userName, password, state, actor) values( 'admin2', 'admin2', 'FBFnigueJe4vfIsveskranSz<cU=', 0, 0)"
					
			};
			
			Statement state = connection.createStatement();
			for (int i = 0; i  < sqlStrs.length; i++)
			{
				try
				{
					state.execute(sqlStrs[i]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			state.close();
			connection.commit();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.releaseConnection(connection);
		}
	}
	
	public void initialize()
	{
		// Creates CardInfo, DPSequenceNo and UserInfo with primary keys and seeds sequence row 1
		// with 1, so the first generated card gets number 1. Statements fail independently, so
		// rerunning prints errors for existing objects and does not reset the sequence.
		Connection connection = this.getDBConnection();
		try
		{
			String[] sqlStrs = {
					"CREATE TABLE CardInfo (" + 
					"cardNo               NUMERIC(12) NOT NULL," +
					"cardString           VARCHAR(256) NOT NULL, " +
					"generateDateTime     CHAR(12),"+
					"usedDateTime         CHAR(12),"+
					"genTeller            CHAR(18),"+
					"usedTeller           CHAR(18),"+
					"CardIdxStr\t\t\t\tvarchar(50),"+
					"cardState            INTEGER)",
					"ALTER TABLE CardInfo ADD PRIMARY KEY (cardNo)", 
					"CREATE TABLE DPSequenceNo ( " + 
					"SequenceNo           NUMERIC(12) NOT NULL," +
					"sequenceID           INTEGER NOT NULL)",
					"ALTER TABLE DPSequenceNo ADD PRIMARY KEY (sequenceID)",
					"insert into DPSequenceNo ( sequenceID, sequenceNo ) values (1, 1)",
					
					"CREATE TABLE UserInfo ( " + 
					"UserID               char(18) NOT NULL,"+
					"cardString           VARCHAR(255),"+
					"cardInfo             VARCHAR(255),"+
					"cardIdxStr\t\t\t\tvarchar(50),"+
					"lastSerial           VARCHAR(20),"+
					"generateDateTime     CHAR(12),"+
					"lastActivateTime     CHAR(12),"+
					"state                INTEGER,"+
					"errorCounter         INTEGER,"+
					"usedCounter\t         INTEGER,"+
					"cardLen              INTEGER,"+
					"genTeller            CHAR(18))",
					"ALTER TABLE UserInfo ADD PRIMARY KEY (UserID)"
			};
			
			Statement state = connection.createStatement();
			for (int i = 0; i  < sqlStrs.length; i++)
			{
				try
				{
					state.execute(sqlStrs[i]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			state.close();
			connection.commit();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.releaseConnection(connection);
		}
	}
	
	public void setErrorCount(int value)
	{
		// Read at each failed validation, so a change applies to the next failure. A value of 1
		// locks the user on the first wrong password.
		this.errorCount = value;
	}
	
	public void setMaxUseCount(int value)
	{
		// Zero turns the use limit off.
		this.maxUseCount = value;
	}
	
	public void setExpireDays(int value)
	{
		// Zero or a negative value disables the expiry check.
		this.expireDays = value;
	}
	
	public void setAllowRepeat(boolean value)
	{
		// Also forwarded to DynamicCard whenever a challenge is built.
		this.allowRepeat = value;
	}
	
	public static void main(String[] args)
	{
		// Builds the schema: the card, sequence and user tables first, then the system user table.
		DynamicCardService service = new DynamicCardService();
		service.initialize();
		service.addUserTable();
	}

	public static void setNeedLog(boolean needLog)
	{
		// Affects every instance at once, since the flag is static.
		DynamicCardService.needLog = needLog;
	}
	
	// 生成用户的请求串, 动态密码的索引
	public UserInfo getUserPasswordIdx(String userId, String key) throws DynamicPasswordException
	{
		// Applies the same checks and challenge handling as generateUserPasswordIdx. Here the grid
		// is decrypted with key before the challenge step and set on the returned user only after
		// the commit, so the row keeps its encrypted value.
		StringBuffer msg = null;
		if (needLog)
			msg = new StringBuffer("生成用户的请求密码索引串 ");
		Connection connection = this.getDBConnection();
		if ( connection == null)
			throw new DynamicPasswordException("Failed to get db Connection!");
		try
		{
			UserInfo user = loadUserInfo(userId, connection);
			if ( user == null)
				throw new DynamicPasswordException( new StringBuffer("User [").append(userId).append("]not exist!").toString());
			
			if ( user.state != 0)
				throw new DynamicPasswordException("User was locked!");
			
			if ( this.expireDays > 0)
			{
				SimpleDateFormat fmt = new SimpleDateFormat( "yyyyMMddHHmm");
				Date createDate = fmt.parse(user.generateDateTime);
				Date date = Calendar.getInstance().getTime();
				int usedDays = (int) ((date.getTime() - createDate.getTime()) / (24L * 60 * 60 * 1000));
				if (usedDays > this.expireDays)
					throw new DynamicPasswordException("User card expired!");
			}
			if ( this.allowRepeat && this.maxUseCount > 0 && user.usedCounter > this.maxUseCount)
				throw new DynamicPasswordException("User card has been used over max times!");
			
			String idxStr = null;
			// Decrypting before the lastSerial branch means that a reused pending challenge is
			// also returned with the plain grid.
			String cardString = this.decryptCardString( user.cardString, key);
			if ( user.lastSerial != null)
				idxStr = user.lastSerial;
			else
			{
				DynamicCard dc = new DynamicCard();
				dc.setCardLength( this.cardLength);
				dc.setLenPerUnit(lenPerUnit);
				dc.setUnitCount(this.unitCount);
				dc.setAllowRepeat( this.allowRepeat);
				idxStr = dc.generateReqSerial( user);
				user.lastSerial = idxStr;
			}
			updateUserInfo( user, connection);
			connection.commit();
			if (needLog)
			{
				msg.append( idxStr);
				Log.log( null, userId, msg.toString());
			}
			user.cardString = cardString;
			return user;
		}
		catch (DynamicPasswordException de)
		{
			if (needLog)
			{
				msg.append(" 失败!").append(de.getMessage());
				Log.log(null, userId, msg.toString());
			}
			de.printStackTrace();
			throw de;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new DynamicPasswordException("DB access error");
		}
		finally
		{
			this.releaseConnection(connection);
		}
	}
	
	public void setRandomCardIdx( boolean value)
	{
		this.randomCardIdx = value;
	}
	
}// end of class
