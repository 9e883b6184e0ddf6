package examples;

import com.ibm.dse.base.Tag;
import com.obmerex.echannels.dp.btt.DPService;
import com.obmerex.echannels.dp.server.DynamicCardBean;
import com.obmerex.echannels.dp.server.DynamicCardService;
import com.obmerex.echannels.dp.server.DynamicUserBean;

import java.util.StringTokenizer;

/**
 * BTT's DPService in local mode: the toolkit's part (the Tag and initializeFrom), then a card
 * issued, downloaded and bound with DynamicCardService, the challenge rendered with
 * DynamicCardBean, answered from the card and checked, then checked once more with a wrong answer.
 */
public class DPServiceExample {

	public static void main(String[] args) throws Exception {
		// what the toolkit does with the service's definition
		Tag tag = new Tag();
		tag.addAttr("remoteAccess", "false");
		tag.addAttr("dbResource", "jdbc/dp");
		tag.addAttr("dbResourceVersion", "V5.0");
		tag.addAttr("unitCount", "3");
		tag.addAttr("errorCount", "4");
		DPService dpService = new DPService();
		dpService.initializeFrom(tag);

		DynamicCardService cardService = new DynamicCardService();
		cardService.setRandomCardIdx(true);
		cardService.initialize();
		String cardNo = cardService.generateCardInfo(1, "teller1");
		System.out.println(cardService.enquiryCardInfos(cardNo, 1, "teller1"));
		String cardString = cardService.getCardInfo(cardNo).cardString;
		String userId = new DynamicUserBean().getUserId(null);
		cardService.linkCardToUser(cardNo, userId, "key1", "teller1");

		String challenge = dpService.generateUserPasswordIdx(userId, "key1");
		System.out.println("Challenge for " + userId + ": " + challenge);
		StringTokenizer st = new StringTokenizer(challenge, ";");
		String serial = st.nextToken();
		String labels = st.nextToken();

		DynamicCardBean.cardLen = 80;
		DynamicCardBean.lenPerUnit = 2;
		DynamicCardBean.columnNum = 10;
		DynamicCardBean bean = new DynamicCardBean();
		System.out.println(bean.getUserInputTable(serial, labels, "dpInput"));

		// the customer types the challenged cells; the page posts them as passField0..
		String params = bean.getUserInputParam(serial, cardString);
		System.out.println(params);
		StringBuffer answer = new StringBuffer();
		StringTokenizer fields = new StringTokenizer(params, "&");
		while (fields.hasMoreTokens()) {
			String field = fields.nextToken();
			answer.append(field.substring(field.indexOf('=') + 1));
		}
		System.out.println("Right answer " + answer + ": " + dpService.validateUserPassword(userId, "key1", answer.toString()));

		dpService.generateUserPasswordIdx(userId, "key1");
		System.out.println("Wrong answer ZZZZZZ: " + dpService.validateUserPassword(userId, "key1", "ZZZZZZ"));
	}
}
